/*
 * Adapts ImageDecoder's header callback by passing the decoder, image info and source straight to
 * MainActivity.configureDecoder.
 */
package app.channel;

import android.graphics.ImageDecoder;

import com.example.selrenix.MainActivity;

public final class HeaderDecodedListener implements ImageDecoder.OnHeaderDecodedListener {
    @Override
    public final void onHeaderDecoded(ImageDecoder imageDecoder, ImageDecoder.ImageInfo imageInfo, ImageDecoder.Source source) {
        MainActivity.configureDecoder(imageDecoder, imageInfo, source);
    }
}
