/*
 * Adapts a ControllerInfo into a Guava Function over Bundles so it can be passed where a Function
 * is needed. apply() casts its input to Bundle and returns whatever the opcode's MediaSessionStub
 * converter returns for that controller.
 */
package androidx.media3.session;

import android.os.Bundle;

import com.google.common.base.Function;

// Maps a bundle for a controller, selected by opcode.
public final class ControllerBundleFunction implements Function {
    public final int opcode;
    public final MediaSession.ControllerInfo info;

    public ControllerBundleFunction(MediaSession.ControllerInfo controllerInfo, int i) {
        this.opcode = i;
        this.info = controllerInfo;
    }

    @Override // com.google.common.base.Function
    public final Object apply(Object obj) {
        // Opcodes 0 to 3 each have their own converter; any other value uses the default one. An
        // input that is not a Bundle fails with a ClassCastException.
        switch (this.opcode) {
            case 0:
                return MediaSessionStub.convertBundleOpcode0(this.info, (Bundle) obj);
            case 1:
                return MediaSessionStub.convertBundleOpcode1(this.info, (Bundle) obj);
            case 2:
                return MediaSessionStub.convertBundleOpcode2(this.info, (Bundle) obj);
            case 3:
                return MediaSessionStub.convertBundleOpcode3(this.info, (Bundle) obj);
            default:
                return MediaSessionStub.convertBundleDefault(this.info, (Bundle) obj);
        }
    }
}
