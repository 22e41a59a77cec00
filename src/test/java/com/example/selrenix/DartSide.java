/*
 * Attaches itself to an engine's DartExecutor as its Dart side. Test calls go in through
 * sendFromDart, and every method call the native code sends out is recorded in received and passed
 * to the listener. The two waiting methods poll while idling Robolectric's main looper, since
 * tasks posted there run only when the test thread advances it.
 */
package com.example.selrenix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** Plays the Dart side of an engine, for the start console and the tests: calls in, and records what comes out. */
public final class DartSide implements DartExecutor.DartSide {
    /** One native-to-Dart call. */
    public static final class Received {
        public final String channel;
        public final String method;
        public final Object arguments;

        Received(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return channel + " " + method + " " + Values.show(arguments);
        }
    }

    /**
     * Copy-on-write, so polling loops can iterate it while onMessage appends, and tests can clear
     * it.
     */
    public final List<Received> received = new CopyOnWriteArrayList<>();
    private final DartExecutor executor;
    /**
     * A no-op by default; volatile so a listener set on one thread is seen when messages arrive.
     */
    private volatile Consumer<Received> listener = r -> { };

    public DartSide(FlutterEngine engine) {
        executor = engine.getDartExecutor();
        executor.setDartSide(this);
    }

    public void setListener(Consumer<Received> listener) {
        this.listener = listener;
    }

    @Override
    public void onMessage(String channel, Object message, BinaryMessenger.Reply reply) {
        MethodCall call = (MethodCall) message;
        Received r = new Received(channel, call.method, call.arguments);
        received.add(r);
        listener.accept(r);
        // Calls that expect an answer get a success with no value, so native code waiting on Dart
        // can continue.
        if (reply != null) {
            reply.reply(new MethodChannel.Reply("success", null, null, null));
        }
    }

    /** Calls a method on a channel and runs the main looper until the reply comes (null: no handler). */
    public MethodChannel.Reply call(String channel, String method, Object arguments) {
        return call(channel, method, arguments, 20_000);
    }

    public MethodChannel.Reply call(String channel, String method, Object arguments, long timeoutMs) {
        AtomicReference<Object> reply = new AtomicReference<>();
        // A fresh array serves as a sentinel no reply can equal, not even null from a channel with
        // no handler, so the loop tells no answer yet from a null answer.
        Object[] none = new Object[1];
        reply.set(none);
        executor.sendFromDart(channel, new MethodCall(method, arguments), r -> reply.set(r == null ? null : r));
        long end = System.currentTimeMillis() + timeoutMs;
        while (reply.get() == none) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no reply to " + channel + " " + method + " in " + timeoutMs + " ms");
            }
            idle(10);
        }
        return (MethodChannel.Reply) reply.get();
    }

    /** Waits for the first native-to-Dart call of that method that has come or comes. */
    public Received await(String method, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Scans the whole history, so a call recorded before await began is returned at once.
            for (Received r : received) {
                if (r.method.equals(method)) {
                    return r;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Dart got no " + method + " in " + timeoutMs + " ms; got " + received);
            }
            idle(10);
        }
    }

    /** Runs the main looper for about that long, moving its clock along. */
    public static void idle(long ms) {
        // idleFor moves Robolectric's clock and runs main-looper tasks that fall due; the real
        // sleep, at most 5 ms, gives background threads time to post results.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(Math.min(ms, 5));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
