/*
 * Routes Flutter method-channel calls to the activity, with the kind fixed at construction
 * choosing which methods this handler answers. Kind 0 serves the import-listener handshake, kind 1
 * starts or stops the proxy foreground service, and kind 2 queues PNG decoding of image bytes. Any
 * other kind delegates to the activity's own handleMethodCall. In kinds 0 to 2, unknown method
 * names get notImplemented.
 */
package app.channel;

import android.content.Intent;

import com.example.selrenix.MainActivity;
import com.example.selrenix.T4ProxyForegroundService;

import java.util.ArrayList;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import services.ProxyServiceStarter;

public final class ChannelCallHandler implements MethodCallHandler {
    public final int kind;
    public final MainActivity activity;

    public ChannelCallHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCall call, Result result) {
        switch (this.kind) {
            case 0:
                if ("importListenerReady".equals(call.method)) {
                    // The pending list is copied before it is cleared so the reply still carries
                    // those paths while the shared list is emptied, and flushPendingPaths runs
                    // only after the reply is sent.
                    this.activity.importListenerReady = true;
                    ArrayList<String> pending = this.activity.pendingPaths;
                    ArrayList<String> paths = new ArrayList<>(pending);
                    pending.clear();
                    result.success(paths);
                    this.activity.flushPendingPaths();
                    return;
                }
                result.notImplemented();
                return;
            case 1:
                String method = call.method;
                if ("startForegroundService".equals(method)) {
                    Integer portArgument = call.argument("port");
                    // A missing port argument falls back to 19998; for example, a call with no
                    // arguments starts the proxy on port 19998.
                    int port = portArgument != null ? portArgument : 19998;
                    ProxyServiceStarter.start(port, this.activity);
                    result.success(Boolean.TRUE);
                    return;
                }
                if ("stopForegroundService".equals(method)) {
                    Intent intent = new Intent(this.activity, T4ProxyForegroundService.class);
                    // The stop request is sent through startService with ACTION_STOP, so the
                    // service receives it as an intent.
                    intent.setAction(T4ProxyForegroundService.ACTION_STOP);
                    this.activity.startService(intent);
                    result.success(Boolean.TRUE);
                    return;
                }
                result.notImplemented();
                return;
            case 2:
                if (!"decodeToPng".equals(call.method)) {
                    result.notImplemented();
                    return;
                }
                Object arguments = call.arguments;
                // Only a raw byte array is accepted; any other argument type, null, or an empty
                // array is rejected with BAD_ARGUMENTS before any work is queued.
                byte[] imageBytes = arguments instanceof byte[] ? (byte[]) arguments : null;
                if (imageBytes == null || imageBytes.length == 0) {
                    result.error("BAD_ARGUMENTS", "missing image bytes", null);
                    return;
                } else {
                    // Decoding runs on the activity's executor instead of the calling thread, and
                    // the queued task holds the result to reply later.
                    this.activity.executor.execute(new TaskRunnable(0, this.activity, imageBytes, result));
                    return;
                }
            default:
                this.activity.handleMethodCall(call, result);
                return;
        }
    }
}
