package segmentation;

import api.Segmenter;
import vision.AbstractSegmenter;

import java.util.concurrent.Executor;

/** The internal image segmenter that consumes data and runs segmentation. */
public final class SegmenterImpl extends AbstractSegmenter implements Segmenter {

  /**
   * Passes the segmenter and the executor it runs on straight to the base class.
   */
  public SegmenterImpl(ImageSegmenter imageSegmenter, Executor executor) {
    super(imageSegmenter, executor);
  }
}
