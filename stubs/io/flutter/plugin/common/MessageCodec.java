// Stand-in for the Flutter embedding (not served): the in-process messenger passes values as they are.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
