package app.jarplugin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;

/**
 * Type 0 reads the process's standard output and any other type reads its error stream. Each line
 * goes to PhpLogLineHandler with the same kind.
 */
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
                Process outputProcess = this.process;
                int outputId = this.instanceId;
                try {
                    InputStream inputStream = outputProcess.getInputStream();
                    if (inputStream != null) {
                        Charset charset = Charsets.UTF_8;
                        TextStreamsKt.forEachLine(new BufferedReader(new InputStreamReader(inputStream, charset), 8192), new PhpLogLineHandler(outputId, 0));
                    }
                } catch (Exception ignored) {
                    break;
                }
                break;
            default:
                Process errorProcess = this.process;
                int errorId = this.instanceId;
                try {
                    InputStream errorStream = errorProcess.getErrorStream();
                    if (errorStream != null) {
                        Charset charset = Charsets.UTF_8;
                        TextStreamsKt.forEachLine(new BufferedReader(new InputStreamReader(errorStream, charset), 8192), new PhpLogLineHandler(errorId, 1));
                    }
                } catch (Exception ignored) {
                    break;
                }
                break;
        }
    }
}
