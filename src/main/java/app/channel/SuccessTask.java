/*
 * Sends the stored map as the success value of a method-channel Result when run; PythonTask posts
 * it with its success, error and data map.
 */
package app.channel;

import java.util.Map;

import io.flutter.plugin.common.MethodChannel.Result;

/**
 * 成功回调 Runnable
 */
public final class SuccessTask implements Runnable {
    public final int kind;
    public final Result result;
    public final Map data;

    public SuccessTask(Result result, Map data, int kind) {
        this.kind = kind;
        this.result = result;
        this.data = data;
    }

    @Override
    public final void run() {
        result.success(data);
    }
}
