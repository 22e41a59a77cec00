/*
 * Carries two untyped operands and a type code, and implements six callback interfaces so one
 * class can stand in for many small forwarding lambdas. Each interface method switches on type, or
 * has no switch, and casts first and second to the types its branch needs. The type therefore
 * fixes which one interface method an instance is meant for and how its two slots must be filled.
 * Most branches pass first as the owning object and second as the payload, with the interface's
 * own arguments appended last.
 */
package androidx.media3.session;

import android.app.PendingIntent;
import android.os.RemoteException;
import android.view.Surface;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Rating;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;

public final class ForwardingTask implements Consumer, MediaControllerImplBase.RemoteSessionTask, ListenerSet.Event, MediaControllerStub.ControllerTask, MediaSessionImpl.RemoteControllerTask, MediaSessionStub.SessionTask {
    public final int type;
    public final Object first;
    public final Object second;

    /**
     * No check ties type to the operand classes. A mismatch only shows as ClassCastException when
     * the matching interface method runs.
     */
    public ForwardingTask(Object first, Object second, int type) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    /**
     * Fixes type at 17 and stores the arguments crosswise: the Rating goes into first and the
     * String into second, the layout the type-17 branch of the SessionTask run reads back.
     */
    public ForwardingTask(String string, Rating rating) {
        this.type = 17;
        this.second = string;
        this.first = rating;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object obj) {
        // Only type 8 takes the MediaControllerImplBase path. Every other type is treated as the
        // legacy controller's ControllerInfo with an Integer payload.
        switch (this.type) {
            case 8:
                MediaControllerImplBase.f((MediaItem) this.first, (Integer) this.second, (Player.Listener) obj);
                break;
            default:
                MediaControllerImplLegacy.r((MediaControllerImplLegacy.ControllerInfo) this.first, (Integer) this.second, (Player.Listener) obj);
                break;
        }
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object obj) {
        // Types 0, 1, 2, 9, 11, 15 and 16 have explicit branches. Any other code, such as 10,
        // lands in the default, which requires first to be a MediaSessionStub and second a
        // Surface.
        switch (this.type) {
            case 0:
                MediaBrowserImplLegacy$2.a((MediaBrowserImplLegacy$2) this.first, (String) this.second, (MediaBrowser.Listener) obj);
                break;
            case 1:
                MediaControllerImplBase.o1((MediaControllerImplBase) this.first, (SessionError) this.second, (MediaController.Listener) obj);
                break;
            case 2:
                MediaControllerImplBase.k((MediaControllerImplBase) this.first, (SessionCommands) this.second, (MediaController.Listener) obj);
                break;
            case 9:
                MediaControllerImplBase.I0((MediaControllerImplBase) this.first, (PendingIntent) this.second, (MediaController.Listener) obj);
                break;
            case 11:
                MediaControllerImplLegacy.s((MediaControllerImplLegacy) this.first, (MediaControllerImplLegacy.LegacyPlayerInfo) this.second, (MediaController.Listener) obj);
                break;
            case 15:
                MediaSessionStub.O0((MediaSessionStub) this.first, (TrackSelectionParameters) this.second, (PlayerWrapper) obj);
                break;
            case 16:
                MediaSessionStub.X((MediaSessionStub) this.first, (MediaSession.ControllerInfo) this.second, (PlayerWrapper) obj);
                break;
            // The two session-stub branches above and this default apply the payload to the
            // PlayerWrapper passed in, while the earlier branches notify a browser or controller
            // listener.
            default:
                MediaSessionStub.h0((MediaSessionStub) this.first, (Surface) this.second, (PlayerWrapper) obj);
                break;
        }
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int i) throws RemoteException {
        // Types 3 to 6 map to track parameters, rating, playback parameters and surface. Any other
        // type sends second as MediaMetadata to P0.
        switch (this.type) {
            case 3:
                MediaControllerImplBase.m0((MediaControllerImplBase) this.first, (TrackSelectionParameters) this.second, iMediaSession, i);
                break;
            case 4:
                MediaControllerImplBase.T0((MediaControllerImplBase) this.first, (Rating) this.second, iMediaSession, i);
                break;
            case 5:
                MediaControllerImplBase.r1((MediaControllerImplBase) this.first, (PlaybackParameters) this.second, iMediaSession, i);
                break;
            case 6:
                MediaControllerImplBase.N0((MediaControllerImplBase) this.first, (Surface) this.second, iMediaSession, i);
                break;
            default:
                MediaControllerImplBase.P0((MediaControllerImplBase) this.first, (MediaMetadata) this.second, iMediaSession, i);
                break;
        }
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb controllerCb, int i) {
        // Has no switch, so both slots must hold PlayerWrapper instances whenever this interface
        // is used.
        MediaSessionImpl.r((PlayerWrapper) this.first, (PlayerWrapper) this.second, controllerCb, i);
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public final Object run(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int i) {
        // Types 14 and the default wrap an inner SessionTask in first with a player task in
        // second. They differ only in the player task's interface, MediaItemPlayerTask versus
        // MediaItemsWithStartPositionPlayerTask. Type 17 uses the crosswise Rating and String
        // layout from the second constructor.
        switch (this.type) {
            case 14:
                return MediaSessionStub.s0((MediaSessionStub.SessionTask) this.first, (MediaSessionStub.MediaItemPlayerTask) this.second, mediaSessionImpl, controllerInfo, i);
            case 17:
                return MediaSessionStub.U((String) this.second, (Rating) this.first, mediaSessionImpl, controllerInfo, i);
            default:
                return MediaSessionStub.g0((MediaSessionStub.SessionTask) this.first, (MediaSessionStub.MediaItemsWithStartPositionPlayerTask) this.second, mediaSessionImpl, controllerInfo, i);
        }
    }

    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public final void run(MediaControllerImplBase mediaControllerImplBase) {
        // Has no switch: first must be a PlayerInfo and second its BundlingExclusions.
        MediaControllerStub.X((PlayerInfo) this.first, (PlayerInfo.BundlingExclusions) this.second, mediaControllerImplBase);
    }
}
