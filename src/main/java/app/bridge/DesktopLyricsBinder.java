/*
 * Binder subclass that only holds a reference to a lyrics service, so whoever receives this binder
 * can reach that service directly.
 */
package app.bridge;

import android.os.Binder;

import com.example.peekpro.music.DesktopLyricsService;

public final class DesktopLyricsBinder extends Binder {
    public final DesktopLyricsService service;

    public DesktopLyricsBinder(DesktopLyricsService service) {
        this.service = service;
    }
}
