/*
 * Implements several small Kotlin functions in one class, with the kind fixed at construction
 * choosing the behavior. Kinds 0 and 1 hex-format a byte, and kinds 2 and 3 format it through
 * NativeBootGuard. Kinds 4 and 5 render a map entry as a JSON pair, and kind 6 formats a rect map.
 * Kinds 7 to 10 return fixed Unit or Boolean values, and the default passes a CoroutineDispatcher
 * through.
 */
package app.channel;

import com.example.selrenix.NativeBootGuard;
import com.example.selrenix.exoplayer.ExoPlayerManager;

import java.util.Locale;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.CoroutineDispatcher;

public final class ValueMapper implements Function1 {
    public final int kind;

    public ValueMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object input) {
        switch (this.kind) {
            case 0:
                // Masking with 255 maps a negative byte into 0 to 255 before formatting, so -1
                // becomes FF instead of a sign-extended value, and 10 becomes 0A.
                return String.format(Locale.US, "%02X", ((Byte) input) & 255);
            case 1:
                return String.format(Locale.US, "%02X", ((Byte) input) & 255);
            case 2:
                return NativeBootGuard.formatByte((Byte) input);
            case 3:
                return NativeBootGuard.formatGuardByte((Byte) input);
            case 4:
                {
                    Map.Entry entry = (Map.Entry) input;
                    Object key = entry.getKey();
                    Object value = entry.getValue();
                    // Both key and value are cast to String, so a non-String entry throws
                    // ClassCastException; key a and value b give "a":"b" after escaping.
                    return "\"" + ProxyHandler.escapeJson((String) key) + "\":\"" + ProxyHandler.escapeJson((String) value) + "\"";
                }
            case 5:
                {
                    Map.Entry entry = (Map.Entry) input;
                    Object key = entry.getKey();
                    Object value = entry.getValue();
                    return "\"" + ProxyHandler.escapeJson((String) key) + "\":\"" + ProxyHandler.escapeJson((String) value) + "\"";
                }
            case 6:
                return ExoPlayerManager.formatRect((Map) input);
            case 7:
                return Unit.INSTANCE;
            case 8:
                return Unit.INSTANCE;
            case 9:
                return Boolean.FALSE;
            case 10:
                return Boolean.TRUE;
            default:
                // Returns the input only when it is a CoroutineDispatcher and null otherwise,
                // acting as a typed filter.
                if (input instanceof CoroutineDispatcher) {
                    return input;
                }
                return null;
        }
    }

    public ValueMapper(ProxyHandler proxyHandler, int kind) {
        this.kind = kind;
    }
}
