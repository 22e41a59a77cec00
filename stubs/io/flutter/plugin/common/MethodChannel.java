// Stand-in for the Flutter embedding (not served): a named channel of method calls over the in-process messenger.
package io.flutter.plugin.common;

public class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** What a call's Result carried, as it travels back over the messenger. */
    public static final class Reply {
        public final String kind; // "success", "error" or "notImplemented"
        public final Object value;
        public final String errorCode;
        public final String errorMessage;

        public Reply(String kind, Object value, String errorCode, String errorMessage) {
            this.kind = kind;
            this.value = value;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public void deliverTo(Result result) {
            if (result == null) {
                return;
            }
            switch (kind) {
                case "success": result.success(value); break;
                case "error": result.error(errorCode, errorMessage, value); break;
                default: result.notImplemented();
            }
        }

        @Override
        public String toString() {
            if (kind.equals("success")) {
                return "success " + value;
            }
            return kind.equals("error") ? "error " + errorCode + ": " + errorMessage : "notImplemented";
        }
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /**
     * The codec is ignored, since values cross the in-process messenger unencoded, where Flutter's
     * channel encodes every message with it.
     */
    public MethodChannel(BinaryMessenger messenger, String name, Object codec) {
        this(messenger, name);
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (message, reply) -> {
            MethodCall call = (MethodCall) message;
            Result result = new Result() {
                private boolean done;

                private void send(Reply r) {
                    if (done) {
                        throw new IllegalStateException("Reply already submitted");
                    }
                    done = true;
                    reply.reply(r);
                }

                public void success(Object value) { send(new Reply("success", value, null, null)); }

                public void error(String code, String msg, Object details) { send(new Reply("error", details, code, msg)); }

                public void notImplemented() { send(new Reply("notImplemented", null, null, null)); }
            };
            try {
                handler.onMethodCall(call, result);
            } catch (RuntimeException e) {
                // Flutter also logs the exception and puts its stack trace in the error envelope;
                // this stub sends only the message, with null details.
                result.error("error", e.getMessage(), null);
            }
        });
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, arguments), reply -> {
            if (reply instanceof Reply) {
                ((Reply) reply).deliverTo(callback);
            } else if (callback != null) {
                callback.notImplemented();
            }
        });
    }
}
