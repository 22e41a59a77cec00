/*
 * Captures a legacy library request so it can be handled later as a Runnable: the stub, the
 * caller, the browser result, a string and a bundle. run() hands all five to one of three
 * MediaLibraryServiceLegacyStub handlers, bundle first. Both constructors fill the same fields;
 * they differ only in parameter order and in whether the opcode is fixed.
 */
package androidx.media3.session;

import android.os.Bundle;

import androidx.media3.session.legacy.MediaBrowserServiceCompat;
import androidx.media3.session.legacy.MediaSessionManager;

// Legacy library request carrying a bundle and a string, selected by opcode.
public final class LegacyStubBundleTask implements Runnable {
    public final int opcode;
    public final Bundle bundle;
    public final MediaLibraryServiceLegacyStub stub;
    public final String text;
    public final MediaBrowserServiceCompat.Result result;
    public final MediaSessionManager.RemoteUserInfo userInfo;

    /**
     * Bundle-first constructor that always builds an opcode-2 task. run() routes that to the
     * default handler, since only 0 and 1 have cases.
     */
    public LegacyStubBundleTask(Bundle bundle, MediaLibraryServiceLegacyStub mediaLibraryServiceLegacyStub, MediaBrowserServiceCompat.Result result, MediaSessionManager.RemoteUserInfo remoteUserInfo, String str) {
        this.opcode = 2;
        this.stub = mediaLibraryServiceLegacyStub;
        this.userInfo = remoteUserInfo;
        this.result = result;
        this.bundle = bundle;
        this.text = str;
    }

    /**
     * General constructor taking the stub first and the opcode last. Passing 2, or any value other
     * than 0 and 1, reaches the same handler as the bundle-first constructor.
     */
    public LegacyStubBundleTask(MediaLibraryServiceLegacyStub mediaLibraryServiceLegacyStub, MediaSessionManager.RemoteUserInfo remoteUserInfo, MediaBrowserServiceCompat.Result result, String str, Bundle bundle, int i) {
        this.opcode = i;
        this.stub = mediaLibraryServiceLegacyStub;
        this.userInfo = remoteUserInfo;
        this.result = result;
        this.text = str;
        this.bundle = bundle;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.opcode) {
            case 0:
                MediaLibraryServiceLegacyStub.handleBundleRequestOpcode0(this.bundle, this.stub, this.result, this.userInfo, this.text);
                break;
            case 1:
                MediaLibraryServiceLegacyStub.handleBundleRequestOpcode1(this.bundle, this.stub, this.result, this.userInfo, this.text);
                break;
            default:
                MediaLibraryServiceLegacyStub.handleBundleRequestDefault(this.bundle, this.stub, this.result, this.userInfo, this.text);
                break;
        }
    }
}
