/*
 * Applies a fixed lyric color tied to the tapped swatch. It stores the color on the service,
 * redraws the lyrics in it, highlights the control at this listener's index and saves the
 * settings.
 */
package app.bridge;

import android.view.View;

import com.example.peekpro.music.DesktopLyricsService;

public final class SettingClickListener implements View.OnClickListener {
    public final DesktopLyricsService service;
    public final int color;
    public final int index;

    public SettingClickListener(DesktopLyricsService service, int color, int index) {
        this.service = service;
        this.color = color;
        this.index = index;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.service.lyricColor = this.color;
        this.service.updateLyrics();
        this.service.highlightControl(this.index);
        this.service.saveSettings();
    }
}
