package app.bridge;

import com.example.peekpro.music.DesktopKaraokeTextView;
import com.example.peekpro.music.DesktopLyricsService;

/**
 * Applies a lyric change to the two views. The current line alternates between the primary and
 * secondary view depending on changedPrimary.
 */
public final class KaraokeTextUpdateTask implements Runnable {
    public final boolean changedPrimary;
    public final DesktopLyricsService service;
    public final DesktopKaraokeTextView primaryView;
    public final String primaryTextSnapshot;
    public final float primarySnapshotScale;
    public final DesktopKaraokeTextView secondaryView;

    public KaraokeTextUpdateTask(boolean changedPrimary, DesktopLyricsService service, DesktopKaraokeTextView primaryView, String primaryTextSnapshot, float primarySnapshotScale, DesktopKaraokeTextView secondaryView) {
        this.changedPrimary = changedPrimary;
        this.service = service;
        this.primaryView = primaryView;
        this.primaryTextSnapshot = primaryTextSnapshot;
        this.primarySnapshotScale = primarySnapshotScale;
        this.secondaryView = secondaryView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The primary view shows the snapshot with karaoke. The secondary view shows secondaryText
        // without highlight, or is hidden when that text is empty.
        if (this.changedPrimary) {
            int i = DesktopLyricsService.INITIAL_STATE;
            boolean isKaraokeActive = this.service.isKaraokeActive();
            this.service.updateLyricView(this.primaryView, this.primaryTextSnapshot, true, isKaraokeActive, this.primarySnapshotScale);
            if (this.service.secondaryText.length() == 0) {
                this.secondaryView.setVisibility(8);
                return;
            }
            this.secondaryView.setVisibility(0);
            DesktopLyricsService lyricsService = this.service;
            DesktopKaraokeTextView secondary = this.secondaryView;
            lyricsService.updateLyricView(secondary, lyricsService.secondaryText, false, false, 0.0f);
            return;
        }
        // With no secondary text, the current line stays in the primary view and the secondary
        // view is hidden.
        if (this.service.secondaryText.length() == 0) {
            DesktopLyricsService lyricsService = this.service;
            DesktopKaraokeTextView primary = this.primaryView;
            lyricsService.updateLyricView(primary, this.primaryTextSnapshot, true, lyricsService.isKaraokeActive(), this.primarySnapshotScale);
            this.secondaryView.setVisibility(8);
            return;
        }
        // Otherwise the roles swap: the primary view shows secondaryText plainly, and the
        // secondary view shows the highlighted snapshot.
        this.service.updateLyricView(this.primaryView, this.service.secondaryText, false, false, 0.0f);
        this.secondaryView.setVisibility(0);
        DesktopLyricsService lyricsService = this.service;
        DesktopKaraokeTextView secondary = this.secondaryView;
        lyricsService.updateLyricView(secondary, this.primaryTextSnapshot, true, lyricsService.isKaraokeActive(), this.primarySnapshotScale);
    }
}
