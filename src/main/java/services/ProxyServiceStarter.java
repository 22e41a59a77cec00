/*
 * Builds an explicit intent for the proxy service, carrying the start action and the port, and
 * starts it through ContextCompat. ContextCompat uses startForegroundService from Android 8.0 on
 * and startService before that.
 */
package services;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.example.selrenix.T4ProxyForegroundService;

/**
 * Starts T4ProxyForegroundService in the foreground with the given port.
 */
public final class ProxyServiceStarter {
    private ProxyServiceStarter() {
    }

    public static void start(int port, Context context) {
        Intent intent = new Intent(context, T4ProxyForegroundService.class);
        intent.setAction(T4ProxyForegroundService.ACTION_START);
        intent.putExtra(T4ProxyForegroundService.EXTRA_PORT, port);
        ContextCompat.startForegroundService(context, intent);
    }
}
