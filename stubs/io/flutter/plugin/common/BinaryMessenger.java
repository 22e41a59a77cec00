// Stand-in for the Flutter embedding (not served): an in-process messenger. Messages are the decoded values
// themselves (no codec on the wire); the Dart side is whatever registered with DartExecutor.setDartSide.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Answer to one message: the value the other side replied, or null. */
    interface Reply {
        void reply(Object reply);
    }

    /** A native handler of one channel's messages. */
    interface MessageHandler {
        void onMessage(Object message, Reply reply);
    }

    /** Native to Dart. */
    void send(String channel, Object message, Reply reply);

    void setMessageHandler(String channel, MessageHandler handler);
}
