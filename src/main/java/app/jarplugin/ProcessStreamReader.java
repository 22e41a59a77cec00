/*
 * Drains one output stream of a process line by line as UTF-8, handing each line to a
 * PhpLogLineHandler tagged with the instance id. Type 0 reads standard output with handler type 0,
 * which keeps only lines containing Error or error; any other type reads standard error with
 * handler type 1, which logs every line. run returns only when the stream ends or reading fails.
 */
package app.jarplugin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;

public final class ProcessStreamReader implements Runnable {
    public final int type;
    public final Process process;
    public final int instanceId;

    public ProcessStreamReader(Process process, int instanceId, int type) {
        this.type = type;
        this.process = process;
        this.instanceId = instanceId;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                try {
                    InputStream inputStream = this.process.getInputStream();
                    if (inputStream != null) {
                        TextStreamsKt.forEachLine(new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8), 8192), new PhpLogLineHandler(this.instanceId, 0));
                    }
                } catch (Exception ignored) {
                    break;
                }
                break;
            default:
                try {
                    InputStream errorStream = this.process.getErrorStream();
                    if (errorStream != null) {
                        TextStreamsKt.forEachLine(new BufferedReader(new InputStreamReader(errorStream, Charsets.UTF_8), 8192), new PhpLogLineHandler(this.instanceId, 1));
                    }
                } catch (Exception ignored) {
                    break;
                }
                break;
        }
    }
}
