/*
 * Holds a public and private key as an immutable pair with value semantics: two instances are
 * equal only when both keys are equal by Intrinsics.areEqual, and the hash combines both keys'
 * hashes.
 */
package app.channel;

import java.security.PrivateKey;
import java.security.PublicKey;

import kotlin.jvm.internal.Intrinsics;

public final class ActivationBindingKeys {
    public final PrivateKey privateKey;

    public final PublicKey publicKey;

    public ActivationBindingKeys(PublicKey publicKey, PrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ActivationBindingKeys)) {
            return false;
        }
        ActivationBindingKeys activationBindingKeys = (ActivationBindingKeys) other;
        return Intrinsics.areEqual(this.publicKey, activationBindingKeys.publicKey) && Intrinsics.areEqual(this.privateKey, activationBindingKeys.privateKey);
    }

    @Override
    public int hashCode() {
        // Calls hashCode on both keys directly, so a null key throws here even though equals
        // accepts it; for example a private hash of 5 and a public hash of 2 give 5 + 62 = 67.
        return this.privateKey.hashCode() + (this.publicKey.hashCode() * 31);
    }

    @Override
    public String toString() {
        return "ActivationBindingKeys(publicKey=" + this.publicKey + ", privateKey=" + this.privateKey + ")";
    }
}
