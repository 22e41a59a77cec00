/*
 * Implements seven callback interfaces on a type whose only state is an opcode, so none of the
 * shared actions need captured values. Some methods ignore the opcode entirely, and the others
 * each match a different subset of values. An instance built for one interface can therefore do
 * something unrelated if it is passed to another. Most Consumer branches call a PlayerWrapper
 * method directly; the rest delegate to static helpers, including ones in MediaControllerImplBase,
 * MediaControllerStub, MediaSessionStub, MediaUtils and DefaultMediaNotificationProvider.
 */
package androidx.media3.session;

import android.os.RemoteException;

import androidx.media3.common.Player;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;

import java.util.List;

// Argument-free player, listener and notification actions, selected by opcode.
public final class PlayerCommandTask implements ListenerSet.Event, MediaControllerStub.ControllerTask, MediaSessionImpl.RemoteControllerTask, Consumer, MediaSessionStub.MediaItemsWithStartPositionPlayerTask, MediaSessionStub.MediaItemPlayerTask, DefaultMediaNotificationProvider.NotificationIdProvider {
    public final int opcode;

    public PlayerCommandTask(int i) {
        this.opcode = i;
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controllerCb, int i) throws RemoteException {
        controllerCb.onRenderedFirstFrame(i);
    }

    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public void run(MediaControllerImplBase mediaControllerImplBase) {
        // Opcode 2 calls the controller's own onRenderedFirstFrame; any other value uses
        // MediaControllerStub's default helper.
        switch (this.opcode) {
            case 2:
                mediaControllerImplBase.onRenderedFirstFrame();
                break;
            default:
                MediaControllerStub.notifyControllerDefault(mediaControllerImplBase);
                break;
        }
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object obj) {
        // Only 0 is distinct; all other opcodes take the default listener helper.
        switch (this.opcode) {
            case 0:
                MediaControllerImplBase.invokePlayerListenerOpcode0((Player.Listener) obj);
                break;
            default:
                MediaControllerImplBase.invokePlayerListenerDefault((Player.Listener) obj);
                break;
        }
    }

    @Override // androidx.media3.session.DefaultMediaNotificationProvider.NotificationIdProvider
    public int getNotificationId(MediaSession mediaSession) {
        // Opcode 23 uses the provider's per-session helper; any other opcode uses the Builder's
        // default-id helper, which also receives the session.
        switch (this.opcode) {
            case 23:
                return DefaultMediaNotificationProvider.getNotificationIdForSession(mediaSession);
            default:
                return DefaultMediaNotificationProvider.Builder.getDefaultNotificationId(mediaSession);
        }
    }

    @Override // androidx.media3.session.MediaSessionStub.MediaItemsWithStartPositionPlayerTask
    public void run(PlayerWrapper playerWrapper, MediaSession.MediaItemsWithStartPosition mediaItemsWithStartPosition) {
        MediaUtils.setMediaItemsWithStartIndexAndPosition(playerWrapper, mediaItemsWithStartPosition);
    }

    @Override // androidx.media3.session.MediaSessionStub.MediaItemPlayerTask
    public void run(PlayerWrapper playerWrapper, MediaSession.ControllerInfo controllerInfo, List list) {
        // Only opcode 18 is distinct; all others use the default helper.
        switch (this.opcode) {
            case 18:
                MediaSessionStub.runMediaItemTaskOpcode18(playerWrapper, controllerInfo, list);
                break;
            default:
                MediaSessionStub.runMediaItemTaskDefault(playerWrapper, controllerInfo, list);
                break;
        }
    }

    @Override // androidx.media3.common.util.Consumer
    public void accept(Object obj) {
        // Opcodes 4, 6 and 19, and any unmatched value, all call prepare(). For example, opcode 0
        // or 2, which other methods use, would prepare the player if passed here. Opcodes 5, 7 to
        // 17, 20 and 21 each have their own action.
        switch (this.opcode) {
            case 4:
            case 6:
            default:
                ((PlayerWrapper) obj).prepare();
                break;
            case 5:
                ((PlayerWrapper) obj).clearMediaItems();
                break;
            case 7:
                ((PlayerWrapper) obj).mute();
                break;
            case 8:
                ((PlayerWrapper) obj).pause();
                break;
            case 9:
                ((PlayerWrapper) obj).seekToNextMediaItem();
                break;
            case 10:
                MediaSessionStub.applyToPlayerOpcode10((PlayerWrapper) obj);
                break;
            case 11:
                ((PlayerWrapper) obj).seekBack();
                break;
            case 12:
                ((PlayerWrapper) obj).seekToPrevious();
                break;
            case 13:
                ((PlayerWrapper) obj).seekToPreviousMediaItem();
                break;
            case 14:
                MediaSessionStub.applyToPlayerOpcode14((PlayerWrapper) obj);
                break;
            case 15:
                ((PlayerWrapper) obj).seekForward();
                break;
            case 16:
                ((PlayerWrapper) obj).seekToNext();
                break;
            case 17:
                MediaSessionStub.applyToPlayerOpcode17((PlayerWrapper) obj);
                break;
            case 19:
                ((PlayerWrapper) obj).prepare();
                break;
            case 20:
                ((PlayerWrapper) obj).stop();
                break;
            case 21:
                ((PlayerWrapper) obj).unmute();
                break;
        }
    }
}
