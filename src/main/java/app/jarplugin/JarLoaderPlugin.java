/*
 * Flutter method calls are handled off the main thread and answered on it. onMethodCall does no
 * work itself; it hands the call, this plugin and the Result to a TaskRunnable on the cached pool.
 * handleMethodCall does the work against the shared JarLoader singleton and posts every reply
 * through mainHandler: the value, notImplemented or an error. JarLoader gets the application
 * context on attach, before the channel can deliver a call.
 */
package app.jarplugin;

import android.os.Handler;
import android.os.Looper;

import app.channel.ErrorTask;
import app.channel.TaskRunnable;

import com.selrenix.jar.JarLoader;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Channel com.selrenix/jar_loader: loads spider JARs (JarLoader) and calls their spider. Each call runs on a
 * worker; the reply is posted back to the main thread, a failure as JAR_ERROR.
 */
public final class JarLoaderPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public MethodChannel channel;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A cached pool starts a new thread whenever all threads are busy, so concurrent calls run in
     * parallel and their replies can come back in any order.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // The context is set before the handler is registered, so no call can reach JarLoader
        // without it.
        JarLoader.get().setContext(binding.getApplicationContext());
        channel = new MethodChannel(binding.getBinaryMessenger(), "com.selrenix/jar_loader");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        // Nothing is answered here; the Result is completed later, after a post to mainHandler.
        executor.execute(new TaskRunnable(1, call, this, result));
    }

    /**
     * loadJar {jarPath | jarData} answers {jarKey, apiClassName}, or null when the JAR holds no spider;
     * callSpider {jarKey, method, args: List} answers what the spider's method returned.
     */
    @SuppressWarnings("unchecked")
    public static void handleMethodCall(MethodCall call, JarLoaderPlugin plugin, Result result) {
        try {
            Object reply;
            switch (call.method) {
                case "loadJar": {
                    // Either argument may be absent. A null info from the loader becomes a null
                    // reply.
                    String[] info = JarLoader.get().load(call.argument("jarPath"), call.argument("jarData"));
                    Map<String, Object> map = null;
                    if (info != null) {
                        map = new LinkedHashMap<>();
                        map.put("jarKey", info[0]);
                        map.put("apiClassName", info[1]);
                    }
                    reply = map;
                    break;
                }
                case "callSpider": {
                    List<Object> args = call.argument("args");
                    // A missing args list becomes an empty list, so the spider method always
                    // receives a list.
                    reply = JarLoader.get().invoke(call.argument("jarKey"), call.argument("method"),
                            args != null ? args : new ArrayList<>());
                    break;
                }
                default:
                    // notImplemented is also posted, because this runs on a worker thread. The
                    // return skips the success post below.
                    plugin.mainHandler.post(result::notImplemented);
                    return;
            }
            // Maps and null pass through unchanged; any other value is sent as its toString. For
            // example, an Integer 3 reaches Dart as "3".
            Object value = reply instanceof Map || reply == null ? reply : reply.toString();
            plugin.mainHandler.post(() -> result.success(value));
        } catch (Throwable e) {
            // Reflection wraps an exception from the spider in InvocationTargetException, so the
            // cause is unwrapped to report the spider's own error. Catching Throwable means an
            // Error also gets answered and no Result is left pending.
            Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            plugin.mainHandler.post(new ErrorTask(result, cause, 1));
        }
    }
}
