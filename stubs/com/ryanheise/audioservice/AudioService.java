// Stand-in for audio_service's AudioService (a Flutter pub plugin, not served): a plain service that the
// program stops on exit; it plays nothing.
package com.ryanheise.audioservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
