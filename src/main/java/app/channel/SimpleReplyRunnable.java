/*
 * When run, sends a constant reply to a Flutter Result, with the kind choosing which one. Kinds 0
 * and 2 report success as a map or a bare true, kind 1 sends an INVALID_INPUT error, and kind 3
 * sends notImplemented. Kinds 4 and 5 send a null success, and all other kinds send an empty map.
 */
package app.channel;

import io.flutter.plugin.common.MethodChannel.Result;

import kotlin.collections.MapsKt;

import kotlin.Pair;

import java.util.HashMap;

public final class SimpleReplyRunnable implements Runnable {
    public final int kind;
    public final Result result;

    public SimpleReplyRunnable(Result result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.result.success(MapsKt.mapOf(new Pair("success", Boolean.TRUE)));
                return;
            case 1:
                this.result.error("INVALID_INPUT", "API URL 或代码不能为空", null);
                return;
            case 2:
                this.result.success(Boolean.TRUE);
                return;
            case 3:
                this.result.notImplemented();
                return;
            case 4:
                this.result.success(null);
                return;
            case 5:
                this.result.success(null);
                return;
            case 6:
                // A new empty map is built on each run, so replies never share a map instance.
                this.result.success(new HashMap());
                return;
            case 7:
                this.result.success(new HashMap());
                return;
            default:
                this.result.success(new HashMap());
                return;
        }
    }
}
