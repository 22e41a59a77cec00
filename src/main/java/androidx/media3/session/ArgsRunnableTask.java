/*
 * Packs up to four arguments and an opcode so that one Runnable type can defer any one of eleven
 * static calls on session, library-service, notification and stub classes. run() casts the stored
 * Objects to the types that the chosen call needs. Which field holds which argument depends on the
 * opcode, so a creator must put each value in the slot its case reads. The fields are final, so
 * the slot mapping is fixed at construction and the task can be run later without further setup.
 */
package androidx.media3.session;

import android.os.Bundle;

import androidx.media3.common.Player;
import androidx.media3.common.util.Consumer;
import androidx.media3.session.legacy.MediaBrowserServiceCompat;
import androidx.media3.session.legacy.MediaSessionManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import support.ControllerInfoHolder;

// Runs a callback with four untyped arguments, selected by opcode.
public final class ArgsRunnableTask implements Runnable {
    /**
     * All slots are typed Object. A value of the wrong type for the opcode's case shows up only as
     * a ClassCastException inside run().
     */
    public final Object first;
    public final Object fourth;
    public final int opcode;
    public final Object second;
    public final Object third;

    /**
     * Always builds an opcode-3 task, with the String in third and the Bundle in fourth, which is
     * the order case 3 reads them.
     */
    public ArgsRunnableTask(MediaNotificationManager mediaNotificationManager, MediaController mediaController, String str, Bundle bundle) {
        this.opcode = 3;
        this.first = mediaNotificationManager;
        this.second = mediaController;
        this.third = str;
        this.fourth = bundle;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Any opcode outside 0 to 9 falls to the default branch, which reads the slots as a
        // MediaSessionStub, a MediaSessionImpl, an IMediaController and a ControllerInfo.
        switch (this.opcode) {
            case 0:
                MediaLibraryServiceLegacyStub.handleRequestWithBundle((MediaLibraryServiceLegacyStub) this.first, (MediaSessionManager.RemoteUserInfo) this.second, (Bundle) this.fourth, (String) this.third);
                break;
            case 1:
                MediaLibraryServiceLegacyStub.handleRequestWithResult((MediaLibraryServiceLegacyStub) this.first, (MediaSessionManager.RemoteUserInfo) this.second, (MediaBrowserServiceCompat.Result) this.fourth, (String) this.third);
                break;
            case 2:
                MediaLibrarySessionImpl.handleStringResult((MediaLibrarySessionImpl) this.first, (ListenableFuture) this.second, (MediaSession.ControllerInfo) this.fourth, (String) this.third);
                break;
            case 3:
                MediaNotificationManager.sendCommandToController((MediaNotificationManager) this.first, (MediaController) this.second, (String) this.third, (Bundle) this.fourth);
                break;
            case 4:
                MediaNotificationManager.attachControllerListener((MediaNotificationManager) this.first, (ListenableFuture) this.second, (MediaNotificationManager.MediaControllerListener) this.fourth, (MediaSession) this.third);
                break;
            case 5:
                MediaSessionImpl.dispatchRemoteControllerTaskWithHolder((MediaSessionImpl) this.first, (ControllerInfoHolder) this.second, (MediaSession.ControllerInfo) this.fourth, (MediaSessionImpl.RemoteControllerTask) this.third);
                break;
            case 6:
                MediaSessionImpl.applyAvailableCommands((MediaSessionImpl) this.first, (MediaSession.ControllerInfo) this.second, (SessionCommands) this.fourth, (Player.Commands) this.third);
                break;
            case 7:
                MediaSessionLegacyStub.ControllerLegacyCbForBroadcast.collectResults((MediaSessionLegacyStub.ControllerLegacyCbForBroadcast) this.first, (AtomicInteger) this.second, (List) this.fourth, (ArrayList) this.third);
                break;
            case 8:
                // Here the ControllerInfo comes from fourth and the task from second. With the
                // general constructor, a creator passes impl, task, ControllerInfo, list, because
                // the third argument is stored in fourth.
                MediaSessionStub.runMediaItemPlayerTask((MediaSessionImpl) this.first, (MediaSession.ControllerInfo) this.fourth, (MediaSessionStub.MediaItemPlayerTask) this.second, (List) this.third);
                break;
            case 9:
                MediaSessionStub.completeFutureWithConsumer((MediaSessionImpl) this.first, (SettableFuture) this.second, (Consumer) this.fourth, (ListenableFuture) this.third);
                break;
            default:
                MediaSessionStub.runWithController((MediaSessionStub) this.first, (MediaSession.ControllerInfo) this.fourth, (MediaSessionImpl) this.second, (IMediaController) this.third);
                break;
        }
    }

    /**
     * The slots are crossed: obj3 is stored in fourth and obj4 in third. For example, new
     * ArgsRunnableTask(a, b, c, d, 0) runs case 0 with c as the Bundle and d as the String.
     */
    public ArgsRunnableTask(Object obj, Object obj2, Object obj3, Object obj4, int i) {
        this.opcode = i;
        this.first = obj;
        this.second = obj2;
        this.fourth = obj3;
        this.third = obj4;
    }
}
