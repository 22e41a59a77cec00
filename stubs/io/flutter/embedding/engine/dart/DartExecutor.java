// Stand-in for the Flutter embedding (not served): the engine's messenger. Native handlers are kept by channel;
// the Dart side (the start console or a test) registers itself with setDartSide and calls in with sendFromDart.
// As in the engine, messages to Dart and replies go on the main thread only: elsewhere they throw and are lost.
package io.flutter.embedding.engine.dart;

import android.os.Looper;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    /** The Dart side: receives every native-to-Dart message. */
    public interface DartSide {
        void onMessage(String channel, Object message, Reply reply);
    }

    private final Map<String, MessageHandler> handlers = new ConcurrentHashMap<>();
    private volatile DartSide dartSide;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    /** Dart to native: the reply gets null when no handler is set on the channel. */
    public void sendFromDart(String channel, Object message, Reply reply) {
        MessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, r -> {
                ensureRunningOnMainThread();
                reply.reply(r);
            });
        }
    }

    private static void ensureRunningOnMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Methods marked with @UiThread must be executed on the main thread. Current thread: "
                    + Thread.currentThread().getName());
        }
    }

    @Override
    public void send(String channel, Object message, Reply reply) {
        ensureRunningOnMainThread();
        DartSide side = dartSide;
        if (side != null) {
            side.onMessage(channel, message, reply);
        } else if (reply != null) {
            reply.reply(null);
        }
    }

    @Override
    public void setMessageHandler(String channel, MessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }
}
