/*
 * Steps the overlay's lyric text size by 2 on each tap, up for index 0 and down for any other
 * index, and keeps the result within 12 to 28. It then redraws the lyrics and saves the settings.
 */
package app.bridge;

import android.view.View;

import com.example.peekpro.music.DesktopLyricsService;

public final class FontSizeClickListener implements View.OnClickListener {
    public final int index;
    public final DesktopLyricsService service;

    public FontSizeClickListener(DesktopLyricsService service, int index) {
        this.index = index;
        this.service = service;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.index) {
            case 0:
                float currentSize = this.service.textSize;
                float grownSize = 28.0f;
                float enlarged = currentSize + 2.0f;
                // Past the cap, the size snaps to the limit instead of being refused: 27 + 2 = 29
                // becomes 28.
                if (enlarged <= 28.0f) {
                    grownSize = enlarged;
                }
                this.service.textSize = grownSize;
                this.service.updateLyrics();
                this.service.saveSettings();
                return;
            default:
                float previousSize = this.service.textSize;
                float shrunkSize = 12.0f;
                float reduced = previousSize - 2.0f;
                // 13 - 2 = 11 becomes 12. A size already below 12, such as 10, is raised straight
                // to 12.
                if (reduced >= 12.0f) {
                    shrunkSize = reduced;
                }
                this.service.textSize = shrunkSize;
                this.service.updateLyrics();
                this.service.saveSettings();
                return;
        }
    }
}
