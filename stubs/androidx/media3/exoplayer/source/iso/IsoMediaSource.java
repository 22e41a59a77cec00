// Stand-in for the media3 fork's IsoMediaSource (see the class comment).
package androidx.media3.exoplayer.source.iso;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

/**
 * Stands in for the media3 fork's IsoMediaSource (ISO/BDMV/DVD images; the fork is not served):
 * a plain one that reads the image as a progressive stream with the default extractors, so a
 * stream those extractors know plays and a real disc image ends in a playback error.
 */
public final class IsoMediaSource {
    private IsoMediaSource() {
    }

    public static final class Factory {
        private final ProgressiveMediaSource.Factory progressive;

        public Factory(DataSource.Factory dataSourceFactory) {
            progressive = new ProgressiveMediaSource.Factory(dataSourceFactory);
        }

        public MediaSource createMediaSource(MediaItem mediaItem) {
            return progressive.createMediaSource(mediaItem);
        }
    }
}
