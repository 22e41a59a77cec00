/*
 * Line callback that ProcessStreamReader applies to each line of process output. Type 0 logs a
 * line to Logcat under PhpPlugin only when it contains "Error" or "error"; any other type passes
 * every line to AppLog.logLine with a "[PHP:id Error] " prefix. It returns Unit, the value
 * Kotlin's forEachLine expects from its callback.
 */
package app.jarplugin;

import android.util.Log;

import app.log.AppLog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class PhpLogLineHandler implements Function1 {
    public final int type;
    public final int instanceId;

    public PhpLogLineHandler(int instanceId, int type) {
        this.type = type;
        this.instanceId = instanceId;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object text) {
        String line = (String) text;
        switch (this.type) {
            case 0:
                // Both checks are case-sensitive, so a line containing only "ERROR" is not logged.
                if (StringsKt.contains(line, "Error", false) || StringsKt.contains(line, "error", false)) {
                    Log.d("PhpPlugin", "[PHP:" + this.instanceId + "] " + line);
                }
                break;
            default:
                AppLog.logLine(new StringBuilder("[PHP:").append(this.instanceId).append(" Error] "), line, "PhpPlugin");
                break;
        }
        return Unit.INSTANCE;
    }
}
