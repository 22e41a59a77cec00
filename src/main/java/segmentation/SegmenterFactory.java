package segmentation;

import analytics.LoggerHolder;

import config.SegmenterOptions;

import sdk.Host;
import sdk.Transformer;

/**
 * Creates components of the internal image segmenter that consumes data and runs segmentation.
 */
public final class SegmenterFactory extends Transformer {

  public final Host host;

  public SegmenterFactory(Host host) {
    super();
    this.host = host;
  }

  /**
   * The input must be a SegmenterOptions, or the cast throws ClassCastException. Each call builds
   * a new ImageSegmenter.
   */
  @Override
  public final Object create(Object input) {
    return new ImageSegmenter(host, (SegmenterOptions) input, LoggerHolder.get());
  }
}
