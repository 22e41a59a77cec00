package app.bridge;

import android.view.View;

import com.example.peekpro.music.DesktopLyricsService;

/**
 * Index 0 enlarges the text by 2, any other index shrinks it by 2. The size stays within 12..28,
 * and a step past a bound stops at the bound. For example, 27 becomes 28 and 13 becomes 12.
 */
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
                DesktopLyricsService growService = this.service;
                float currentSize = growService.textSize;
                float f = 28.0f;
                float f2 = currentSize + 2.0f;
                if (f2 <= 28.0f) {
                    f = f2;
                }
                growService.textSize = f;
                growService.updateLyrics();
                growService.saveSettings();
                return;
            default:
                DesktopLyricsService shrinkService = this.service;
                float previousSize = shrinkService.textSize;
                float f3 = 12.0f;
                float f4 = previousSize - 2.0f;
                if (f4 >= 12.0f) {
                    f3 = f4;
                }
                shrinkService.textSize = f3;
                shrinkService.updateLyrics();
                shrinkService.saveSettings();
                return;
        }
    }
}
