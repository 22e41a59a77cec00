// Stand-in for ML Kit's selfie segmenter (see the class comment).
package com.google.mlkit.vision.segmentation;

import android.graphics.Bitmap;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stands in for ML Kit's selfie segmenter (com.google.mlkit:segmentation-selfie: not served, and
 * its mediapipe graph is native code). A plain one: the frame's border colour (the mean of its
 * edge pixels) is taken as the background, and every pixel that differs from it is marked person.
 */
public final class Segmenter implements Closeable {
    private static final int TOLERANCE = 96; // sum of the absolute R, G and B differences

    private volatile boolean closed;

    public SegmentationMask process(Bitmap bitmap) {
        if (closed) {
            throw new IllegalStateException("This detector is already closed!");
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        long r = 0, g = 0, b = 0, n = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (y == 0 || y == height - 1 || x == 0 || x == width - 1) {
                    int p = pixels[y * width + x];
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
            }
        }
        n = Math.max(n, 1);
        int br = (int) (r / n), bg = (int) (g / n), bb = (int) (b / n);
        ByteBuffer buffer = ByteBuffer.allocateDirect(pixels.length * 4).order(ByteOrder.nativeOrder());
        for (int p : pixels) {
            int diff = Math.abs(((p >> 16) & 0xff) - br) + Math.abs(((p >> 8) & 0xff) - bg) + Math.abs((p & 0xff) - bb);
            buffer.putFloat(diff > TOLERANCE ? 1f : 0f);
        }
        buffer.rewind();
        return new SegmentationMask(buffer, width, height);
    }

    @Override
    public void close() {
        closed = true;
    }
}
