package app.channel;

import android.content.Intent;

import com.example.selrenix.MainActivity;
import com.example.selrenix.T4ProxyForegroundService;

import java.util.ArrayList;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import kotlin.jvm.internal.Intrinsics;

import services.ProxyServiceStarter;

/**
 * Serves method calls for one of several channels, with the kind selecting the method set. Names
 * outside that set get notImplemented.
 */
public final class ChannelCallHandler implements MethodCallHandler {
    public final int kind;
    public final MainActivity activity;

    public ChannelCallHandler(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, Result methodResult) {
        switch (this.kind) {
            case 0:
                if (Intrinsics.areEqual(methodCall.method, "importListenerReady")) {
                    // Marks the listener ready, then copies and clears the pending list. Each
                    // queued path is returned once, in this reply.
                    this.activity.eventSinkActive = true;
                    ArrayList arrayList = this.activity.pendingPaths;
                    ArrayList arrayList2 = new ArrayList(arrayList);
                    arrayList.clear();
                    ((Result) methodResult).success(arrayList2);
                    this.activity.flushPendingPaths();
                    return;
                }
                ((Result) methodResult).notImplemented();
                return;
            case 1:
                String str = methodCall.method;
                if (Intrinsics.areEqual(str, "startForegroundService")) {
                    Integer port = (Integer) methodCall.argument("port");
                    // A missing port argument falls back to 19998.
                    int intValue = port != null ? port.intValue() : 19998;
                    MainActivity mainActivity = this.activity;
                    ProxyServiceStarter.start(intValue, mainActivity);
                    ((Result) methodResult).success(Boolean.TRUE);
                    return;
                }
                if (Intrinsics.areEqual(str, "stopForegroundService")) {
                    MainActivity mainActivity2 = this.activity;
                    Intent intent = new Intent(mainActivity2, (Class<?>) T4ProxyForegroundService.class);
                    // Stopping sends an intent with the stop action through startService instead
                    // of calling stopService. The service receives the action and handles its own
                    // shutdown.
                    intent.setAction("com.example.selrenix.T4_PROXY_STOP");
                    mainActivity2.startService(intent);
                    ((Result) methodResult).success(Boolean.TRUE);
                    return;
                }
                ((Result) methodResult).notImplemented();
                return;
            case 2:
                if (!Intrinsics.areEqual(methodCall.method, "decodeToPng")) {
                    ((Result) methodResult).notImplemented();
                    return;
                }
                Object arguments = methodCall.arguments;
                // Arguments must be a raw byte array. Any other type, null, or an empty array is
                // rejected with BAD_ARGUMENTS before anything is queued.
                byte[] bArr = arguments instanceof byte[] ? (byte[]) arguments : null;
                if (bArr == null || bArr.length == 0) {
                    ((Result) methodResult).error("BAD_ARGUMENTS", "missing image bytes", null);
                    return;
                } else {
                    // Decoding runs on the activity's executor, not the calling thread. The queued
                    // task sends the reply.
                    this.activity.executor.execute(new TaskRunnable(0, this.activity, bArr, (Result) methodResult));
                    return;
                }
            default:
                // Every other kind hands the call to the activity's general handler.
                this.activity.handleMethodCall(methodCall, (Result) methodResult);
                return;
        }
    }
}
