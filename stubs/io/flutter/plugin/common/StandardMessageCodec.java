// Stand-in for the Flutter embedding (not served): the in-process messenger passes values as they are.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
