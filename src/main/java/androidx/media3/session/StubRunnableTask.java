/*
 * Packs five untyped arguments with an opcode so that a call into a legacy library stub, a
 * notification manager or a legacy session stub can run later as a Runnable. The constructor
 * stores the arguments in order. Each case then casts the slots to the types its helper needs, and
 * the order in which slots are passed differs between cases.
 */
package androidx.media3.session;

import android.os.Bundle;

import androidx.media3.common.util.ConditionVariable;
import androidx.media3.session.legacy.MediaSessionManager;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

// Runs a callback with five untyped arguments, selected by opcode.
public final class StubRunnableTask implements Runnable {
    public final Object fifth;
    public final Object first;
    public final Object fourth;
    public final Object second;
    public final Object third;
    public final int opcode;

    /**
     * Slots map one to one to the arguments. Nothing checks them against the opcode, so a mismatch
     * fails only as a ClassCastException in run().
     */
    public StubRunnableTask(Object obj, Object obj2, Object obj3, Object obj4, Object obj5, int i) {
        this.opcode = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
        this.fourth = obj4;
        this.fifth = obj5;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.opcode) {
            case 0:
                MediaLibraryServiceLegacyStub.collectItemsIntoFuture((MediaLibraryServiceLegacyStub) this.first, (AtomicInteger) this.second, (ImmutableList) this.third, (ArrayList) this.fourth, (SettableFuture) this.fifth);
                break;
            case 1:
                MediaLibraryServiceLegacyStub.runRequestWithCondition((MediaLibraryServiceLegacyStub) this.first, (MediaSessionManager.RemoteUserInfo) this.second, (Bundle) this.third, (AtomicReference) this.fourth, (ConditionVariable) this.fifth);
                break;
            case 2:
                MediaNotificationManager.sendCommandWithSession((MediaNotificationManager) this.first, (MediaSession) this.second, (String) this.third, (Bundle) this.fourth, (MediaController) this.fifth);
                break;
            default:
                // Any opcode other than 0 to 2 lands here, and the slot order differs from the
                // call order. The ControllerInfo is read from second, the AtomicReference from
                // third and the RemoteUserInfo from fourth.
                MediaSessionServiceLegacyStub.storeControllerResult((MediaSessionServiceLegacyStub) this.first, (AtomicReference) this.third, (MediaSessionManager.RemoteUserInfo) this.fourth, (MediaSession.ControllerInfo) this.second, (ConditionVariable) this.fifth);
                break;
        }
    }
}
