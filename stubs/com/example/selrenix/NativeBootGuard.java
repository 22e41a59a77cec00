// Stand-in for NativeBootGuard, the program's native boot guard library (JNI, not available): it
// issues no ticket and no proof material, so every call refuses.
package com.example.selrenix;

import android.content.Context;

public final class NativeBootGuard {
    private NativeBootGuard() {
    }

    public static String issueTicket(Context context, String buildNonce, String grantDigest, String stateDigest, String binding) {
        throw new IllegalStateException("NativeBootGuard unavailable: no ticket issued");
    }

    public static String appProofMaterial(Context context) {
        throw new IllegalStateException("NativeBootGuard unavailable: no proof material");
    }
}
