// Stand-in for the Flutter embedding (not served): a stream of events to Dart over the in-process messenger.
// Dart listens by sending the call "listen" (and "cancel") on the channel; each event reaches Dart as the call
// "event" with the event as its argument ("error" and "endOfStream" likewise).
package io.flutter.plugin.common;

public final class EventChannel {
    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public EventChannel(BinaryMessenger messenger, String name, Object codec) {
        this(messenger, name);
    }

    public void setStreamHandler(StreamHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        MethodChannel toDart = new MethodChannel(messenger, name);
        messenger.setMessageHandler(name, (message, reply) -> {
            MethodCall call = (MethodCall) message;
            if ("listen".equals(call.method)) {
                handler.onListen(call.arguments, new EventSink() {
                    public void success(Object event) { toDart.invokeMethod("event", event); }

                    public void error(String code, String msg, Object details) {
                        toDart.invokeMethod("error", java.util.Arrays.asList(code, msg, details));
                    }

                    public void endOfStream() { toDart.invokeMethod("endOfStream", null); }
                });
            } else {
                handler.onCancel(call.arguments);
            }
            reply.reply(new MethodChannel.Reply("success", null, null, null));
        });
    }
}
