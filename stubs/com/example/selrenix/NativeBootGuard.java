// Stand-in for NativeBootGuard, the program's native boot guard library (JNI, not available): it
// issues no ticket and no proof material, so every call refuses; only its byte formatters work.
package com.example.selrenix;

import android.content.Context;
import java.util.Locale;

public final class NativeBootGuard {
    private NativeBootGuard() {
    }

    public static String issueTicket(Context context, String buildNonce, String grantDigest, String stateDigest, String binding) {
        throw new IllegalStateException("NativeBootGuard unavailable: no ticket issued");
    }

    public static String appProofMaterial(Context context) {
        throw new IllegalStateException("NativeBootGuard unavailable: no proof material");
    }

    /** Two lowercase hex digits of a digest byte. */
    public static String formatByte(Byte b) {
        return String.format(Locale.US, "%02x", b & 255);
    }

    /** Two uppercase hex digits of a guard byte. */
    public static String formatGuardByte(Byte b) {
        return String.format(Locale.US, "%02X", b & 255);
    }
}
