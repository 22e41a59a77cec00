package app.channel;

import app.jarplugin.JarLoaderPlugin;
import app.jarplugin.PhpPlugin;

import com.example.selrenix.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * A Runnable whose three untyped fields are cast differently per kind. Callers must supply objects
 * in the order each case expects. A mismatch fails when the task runs, not when it is built.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public TaskRunnable(int kind, Object first, Object second, Object third) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Kind 0 decodes the bytes to PNG; decodeImageToPng sends the reply itself.
                MainActivity.decodeImageToPng((MainActivity) this.first, (byte[]) this.second, (Result) this.third);
                return;
            case 1:
                JarLoaderPlugin.handleMethodCall((MethodCall) this.first, (JarLoaderPlugin) this.second, (Result) this.third);
                return;
            case 2:
                PhpPlugin phpPlugin = (PhpPlugin) this.first;
                String code = (String) this.second;
                Result result = (Result) this.third;
                Map reply = null;
                // Without an installed PHP the reply is an error text under the same key as normal
                // output, not an exception.
                if (!phpPlugin.isInstalled()) {
                    reply = MapsKt.mapOf(new Pair("textOutputOrError", "Error: PHP 未安装"));
                } else {
                    try {
                        // The code is passed with -r and runs in the PHP directory. Plugin
                        // environment entries overwrite inherited variables of the same name.
                        // Errors share the output pipe, so a full error pipe can't stall PHP.
                        ProcessBuilder builder = new ProcessBuilder(phpPlugin.getPhpPath(), "-r", code).directory(new File(phpPlugin.getPhpDir())).redirectErrorStream(true);
                        builder.environment().putAll(phpPlugin.buildEnvironment());
                        Process process = builder.start();
                        InputStream inputStream = process.getInputStream();
                        Charset charset = Charsets.UTF_8;
                        // The output, errors included in the order written, is read to the end as
                        // UTF-8 (the error stream is then empty), and only then does the thread
                        // wait for exit.
                        String output = TextStreamsKt.readText(new BufferedReader(new InputStreamReader(inputStream, charset), 8192));
                        InputStream errorStream = process.getErrorStream();
                        String errorOutput = TextStreamsKt.readText(new BufferedReader(new InputStreamReader(errorStream, charset), 8192));
                        process.waitFor();
                        // Output and error text are joined and trimmed. For example, "ok\n" with
                        // empty stderr gives "ok".
                        reply = MapsKt.mapOf(new Pair("textOutputOrError", StringsKt.trim((CharSequence) (output + errorOutput)).toString()));
                    } catch (Exception e) {
                        // Any failure while starting or reading becomes "Error: " followed by the
                        // exception message.
                        reply = MapsKt.mapOf(new Pair("textOutputOrError", "Error: " + e.getMessage()));
                    }
                }
                // Every path above sets the reply, so the callback is answered once, on the plugin's
                // main handler.
                phpPlugin.mainHandler.post(new SuccessTask(result, reply, 1));
                return;
        }
    }
}
