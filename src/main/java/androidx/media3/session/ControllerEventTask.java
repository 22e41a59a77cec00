/*
 * Shares one captured int value and one controller across two dispatch paths, each selected by a
 * numeric type. As a ListenerSet.Event, invoke hands the value and a Player.Listener to a
 * MediaControllerImplBase routine. As a RemoteSessionTask, run hands the value, the IMediaSession
 * and its int to another routine. The two switches cover disjoint type codes, so a type chosen for
 * one path falls to the other path's default.
 */
package androidx.media3.session;

import android.os.RemoteException;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

public final class ControllerEventTask implements MediaControllerImplBase.RemoteSessionTask, ListenerSet.Event {
    public final int type;
    public final MediaControllerImplBase controller;
    public final int value;

    /**
     * Parameters arrive as value, type, controller, an order unlike the field order, so callers
     * must pass the int value first and the type second.
     */
    public ControllerEventTask(int value, int type, MediaControllerImplBase controller) {
        this.type = type;
        this.controller = controller;
        this.value = value;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object obj) {
        // Only 3, 4, 6, 7 and 9 have their own cases. Every other type, including the codes run()
        // uses such as 0 or 5, calls i1. The listener argument is cast unchecked, so a
        // non-Player.Listener object throws ClassCastException.
        switch (this.type) {
            case 3:
                MediaControllerImplBase.y1(this.controller, this.value, (Player.Listener) obj);
                break;
            case 4:
                MediaControllerImplBase.C0(this.controller, this.value, (Player.Listener) obj);
                break;
            case 6:
                MediaControllerImplBase.G0(this.controller, this.value, (Player.Listener) obj);
                break;
            case 7:
                MediaControllerImplBase.O(this.controller, this.value, (Player.Listener) obj);
                break;
            case 9:
                MediaControllerImplBase.l(this.controller, this.value, (Player.Listener) obj);
                break;
            default:
                MediaControllerImplBase.i1(this.controller, this.value, (Player.Listener) obj);
                break;
        }
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int i) throws RemoteException {
        // Only 0, 1, 2, 5 and 8 have their own cases. Any other type, including listener codes
        // such as 3 or 4, calls y. For example, type 4 reaches C0 through invoke but y through
        // run.
        switch (this.type) {
            case 0:
                MediaControllerImplBase.e(this.controller, this.value, iMediaSession, i);
                break;
            case 1:
                MediaControllerImplBase.V0(this.controller, this.value, iMediaSession, i);
                break;
            case 2:
                MediaControllerImplBase.x1(this.controller, this.value, iMediaSession, i);
                break;
            case 5:
                MediaControllerImplBase.Q0(this.controller, this.value, iMediaSession, i);
                break;
            case 8:
                MediaControllerImplBase.h1(this.controller, this.value, iMediaSession, i);
                break;
            default:
                MediaControllerImplBase.y(this.controller, this.value, iMediaSession, i);
                break;
        }
    }
}
