/*
 * Fills the overlay's two lyric views. The primary text and its scale come from a snapshot taken
 * when the task was built, while the secondary text is read from the service when the task runs.
 * The snapshot line is the one drawn with karaoke highlighting whenever karaoke is active.
 * changedPrimary and whether a secondary line exists decide which view shows it.
 */
package app.bridge;

import android.view.View;

import com.example.peekpro.music.DesktopKaraokeTextView;
import com.example.peekpro.music.DesktopLyricsService;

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
        if (this.changedPrimary) {
            boolean isKaraokeActive = this.service.isKaraokeActive();
            this.service.updateLyricView(this.primaryView, this.primaryTextSnapshot, true, isKaraokeActive, this.primarySnapshotScale);
            // An empty secondary line hides the second view with GONE so it takes no space.
            if (this.service.secondaryText.length() == 0) {
                this.secondaryView.setVisibility(View.GONE);
                return;
            }
            this.secondaryView.setVisibility(View.VISIBLE);
            this.service.updateLyricView(this.secondaryView, this.service.secondaryText, false, false, 0.0f);
            return;
        }
        // With changedPrimary false and an upcoming line, the lines swap places: the top view
        // shows the upcoming line plain and the bottom view shows the current line highlighted.
        // With no upcoming line, the current line stays in the top view.
        if (this.service.secondaryText.length() == 0) {
            this.service.updateLyricView(this.primaryView, this.primaryTextSnapshot, true, this.service.isKaraokeActive(), this.primarySnapshotScale);
            this.secondaryView.setVisibility(View.GONE);
            return;
        }
        this.service.updateLyricView(this.primaryView, this.service.secondaryText, false, false, 0.0f);
        this.secondaryView.setVisibility(View.VISIBLE);
        this.service.updateLyricView(this.secondaryView, this.primaryTextSnapshot, true, this.service.isKaraokeActive(), this.primarySnapshotScale);
    }
}
