package app.channel;

import com.example.selrenix.NativeBootGuard;
import com.example.selrenix.exoplayer.ExoPlayerManager;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.CoroutineDispatcher;

/**
 * One mapping function per kind, fixed at construction. The argument must be the type that kind
 * casts to, or invoke throws ClassCastException.
 */
public final class ValueMapper implements Function1 {
    public final int kind;

    public ValueMapper(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.kind;
        Unit unit = Unit.INSTANCE;
        switch (i) {
            case 0:
                Byte b6 = (Byte) obj;
                // Masking with 255 turns the signed byte into 0..255, so the result is always two
                // uppercase hex digits. For example, -1 gives "FF" and 10 gives "0A".
                String format = String.format(Locale.US, "%02X", Arrays.copyOf(new Object[]{Integer.valueOf(b6.byteValue() & 255)}, 1));
                return format;
            case 1:
                Byte b7 = (Byte) obj;
                String format2 = String.format(Locale.US, "%02X", Arrays.copyOf(new Object[]{Integer.valueOf(b7.byteValue() & 255)}, 1));
                return format2;
            case 2:
                return NativeBootGuard.formatByte((Byte) obj);
            case 3:
                return NativeBootGuard.formatGuardByte((Byte) obj);
            case 4:
                Map.Entry entry = (Map.Entry) obj;
                Object key = entry.getKey();
                Object value = entry.getValue();
                // Key and value must both be Strings. Each entry becomes one JSON member of the
                // form "key":"value", with both sides escaped.
                return "\"" + ProxyHandler.escapeJson((String) key) + "\":\"" + ProxyHandler.escapeJson((String) value) + "\"";
            case 5:
                Map.Entry entry2 = (Map.Entry) obj;
                Object key2 = entry2.getKey();
                Object value2 = entry2.getValue();
                return "\"" + ProxyHandler.escapeJson((String) key2) + "\":\"" + ProxyHandler.escapeJson((String) value2) + "\"";
            case 6:
                return ExoPlayerManager.formatHeaders((Map) obj);
            case 7:
                return unit;
            case 8:
                return unit;
            case 9:
                return Boolean.FALSE;
            case 10:
                return Boolean.TRUE;
            // Any other kind passes a Dispatcher through unchanged and maps everything else, null
            // included, to null.
            default:
                if (obj instanceof CoroutineDispatcher) {
                    return (CoroutineDispatcher) obj;
                }
                return null;
        }
    }

    /**
     * The ProxyHandler argument is not kept; only the kind is stored.
     */
    public ValueMapper(ProxyHandler proxyHandler, int i) {
        this.kind = i;
    }
}
