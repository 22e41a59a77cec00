package tasks

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.support.v4.media.MediaMetadataCompat
import android.util.Log
import com.example.peekpro.music.MusicNotificationService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

/**
 * Loads the artwork at artworkUrl off the main thread, puts it into the metadata as the album art, publishes the
 * metadata again and updates the notification. A failed load leaves the metadata without artwork.
 */
class ArtworkLoadTask(
    private val service: MusicNotificationService,
    private val artworkUrl: String,
    private val metadata: MediaMetadataCompat.Builder,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val bitmap: Bitmap = withContext(Dispatchers.IO) {
            try {
                URL(artworkUrl).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                Log.w("MusicNotification", "Artwork load failed: $artworkUrl", e)
                null
            }
        } ?: return
        metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
        service.mediaSession.setMetadata(metadata.build())
        service.updateNotification()
    }
}
