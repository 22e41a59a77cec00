/*
 * Runs a single-input, single-output graph that turns an image frame into a mask result, and
 * records analytics about each run. initializeGraph must build the runner before runSegmentation,
 * which requires graphRunner to be non-null. runSegmentation converts the frame to a Bitmap and
 * sends the current sequenceId on "seq_id". It then runs the graph on that bitmap and wraps the
 * MaskOutput. reportLatency covers successful runs and runs whose graph step throws
 * SegmentationException, and firstFrame tags the stats of every run up to the first success.
 * scheduleTask needs activeCount above zero and passes work through taskQueue.
 */
package segmentation;

import analytics.AggregatedStats;
import analytics.ErrorCode;
import analytics.FixedList;
import analytics.ImageFormatType;
import analytics.ImageInfo;
import analytics.InferenceStats;
import analytics.LatencyLogTask;
import analytics.LogEventName;
import analytics.MetadataHolder;
import analytics.ProtoBuilder;
import analytics.ReportResultListener;
import analytics.SdkKind;
import analytics.SegmentationEvent;
import analytics.SegmentationLogger;
import analytics.StatsBuilder;

import api.SegmentationResult;

import collect.OutputCollector;

import compat.LogRunnable;

import config.SegmenterOptions;

import errors.SegmentationException;

import frames.ImageFrame;

import graph.GraphConfig;
import graph.GraphSession;
import graph.IntegerOption;
import graph.TimedBitmap;

import holders.ChannelContainer;

import mask.MaskOutput;

import metadata.MetadataUtils;

import parsing.JsonTokenReader;

import sdk.BackgroundExecutor;
import sdk.Host;
import sdk.ReleasableRunner;
import sdk.ScheduledTask;
import sdk.TaskQueue;

import tasks.CompletionHelper;
import tasks.Task;
import tasks.TaskExecutor;
import tasks.TaskListener;
import tasks.Tasks;

import telemetry.TelemetryClient;

import util.Callback;
import util.LatencyRecord;
import util.MultiRequest;
import util.Preconditions;

import widget.TaggedHolder;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.media.session.t_2;
import android.util.Log;

import com.google.android.gms.internal.mlkit_vision_mediapipe.M0_2;
import com.google.android.gms.internal.mlkit_vision_mediapipe.zzhp;
import com.google.android.gms.internal.mlkit_vision_mediapipe.zzhu;
import com.google.android.gms.internal.mlkit_vision_mediapipe.zzhv;
import com.google.android.gms.internal.mlkit_vision_mediapipe.zzhx;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs the mediapipe segmentation graph on image frames and reports inference statistics.
 */
public final class ImageSegmenter {
  /**
   * Stays null until initializeGraph builds it, and only then does runSegmentation get past its
   * null checks.
   */
  public t_2 graphRunner;
  /**
   * Only read here: scheduleTask refuses to run unless this count is positive.
   */
  public final AtomicInteger activeCount = new AtomicInteger(0);
  public final AtomicBoolean started = new AtomicBoolean(false);
  /**
   * Every task accepted by scheduleTask is submitted here together with the executor that should
   * run it.
   */
  public final TaskQueue taskQueue = new TaskQueue(0);
  /**
   * True until the first successful runSegmentation, so the first frame's stats are tagged apart
   * from later ones.
   */
  public boolean firstFrame = true;
  /**
   * Bumped each time initializeGraph builds a new runner, so the first graph sends 1 with every
   * frame.
   */
  public int sequenceId = 0;
  public final Host host;
  public final SegmenterOptions options;
  /**
   * Derived from the options once and attached to every analytics event this class sends.
   */
  public final MetadataHolder metadata;
  public final SegmentationLogger eventLogger;
  /**
   * reportLatency reads primary as the TelemetryClient and secondary as an AtomicLong holding the
   * last report time, where -1 means never reported.
   */
  public final ChannelContainer statsTracker;

  public ImageSegmenter(Host host, SegmenterOptions options, SegmentationLogger eventLogger) {
    this.host = host;
    this.options = options;
    this.metadata = MetadataUtils.toMetadata(options);
    this.eventLogger = eventLogger;
    this.statsTracker = new ChannelContainer(host.getContext());
  }

  /**
   * Returns a Task that completes through the CompletionHelper wired into the queued job. The
   * TaggedHolder(9) built here nests a TaggedHolder(12) whose delegate is a fresh Task, and the
   * helper is built over that inner holder.
   */
  public final Task scheduleTask(Executor executor, Callable task, TaggedHolder releaseTask) {
    Preconditions.checkState(activeCount.get() > 0);
    // releaseTask must hold a Task as its delegate. If that task is already canceled, nothing is
    // queued and an already-canceled Task is returned instead.
    if (((Task) releaseTask.delegate).isCanceled()) {
      Task finishedTask = new Task();
      finishedTask.cancel();
      return finishedTask;
    }

    TaggedHolder wrappedOnCanceledListener = new TaggedHolder(9);
    CompletionHelper completionHelper =
        new CompletionHelper((TaggedHolder) wrappedOnCanceledListener.delegate);
    ReleasableRunner bufferingExecutor =
        new ReleasableRunner(executor, releaseTask, wrappedOnCanceledListener, completionHelper);
    ScheduledTask bufferingTask =
        new ScheduledTask(this, releaseTask, wrappedOnCanceledListener, task, completionHelper);
    taskQueue.submit(bufferingTask, bufferingExecutor);
    return completionHelper.task;
  }

  /**
   * Synchronized and idempotent: once a runner exists, later calls return at once without bumping
   * sequenceId or logging another load event.
   */
  public final synchronized void initializeGraph() {
    if (graphRunner != null) {
      return;
    }
    sequenceId += 1;
    logEvent(LogEventName.ON_DEVICE_SEGMENTATION_LOAD);
    // Initialize the mediapipe graph with its side packets.
    HashMap inputSidePackets = new HashMap<>();
    inputSidePackets.put("combine_with_previous_ratio", new IntegerOption(1));
    inputSidePackets.put("use_optimal_output_mask_size", new IntegerOption(0));

    // One input stream and one output stream. runSegmentation always passes a one-element input
    // list, matching "input_frames".
    GraphConfig graphConfig =
        new GraphConfig(
            host,
            new FixedList(new Object[] {"input_frames"}, 1),
            new FixedList(new Object[] {"output_frames"}, 1),
            inputSidePackets);
    graphRunner = new t_2(graphConfig);
    // Early-initialize the mediapipe graph.
    this.graphRunner.U();
  }

  /** Runs segmentation on the given frame. */
  public final SegmentationResult runSegmentation(ImageFrame image) {
    try {
      // Start of the latency window, in elapsed-realtime milliseconds. It is passed to every
      // reportLatency call below.
      long inferenceStartTimeMillis = SystemClock.elapsedRealtime();
      M0_2 conversionTrace = M0_2.d("ImageConvertNativeUtils#getRgbBuffer");
      conversionTrace.a();
      conversionTrace.close();
      // Nanoseconds divided by 1000 give microseconds, e.g. 5_000_000_000 ns becomes 5_000_000 µs.
      // The same timestamp goes on both the seq_id packet and the bitmap packet.
      long frameTimestampUs = SystemClock.elapsedRealtimeNanos() / 1000L;
      Bitmap scaledBitmap;
      // Convert frame to a bitmap.
      if (image.bitmap != null) {
        // The frame is in Bitmap format.
        scaledBitmap =
            Bitmap.createBitmap(
                image.bitmap,
                /* x= */ 0,
                /* y= */ 0,
                image.width,
                image.height);
      } else {
        switch (image.format) {
          case -1:
            Bitmap bitmap = image.bitmap;
            Preconditions.checkNotNull(bitmap);
            scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, image.width, image.height);
            break;
          case 17: // NV21
          case 35: // YUV_420_888
          case 842094169: // YV12
            // These formats carry no data to convert here, so the null check fails.
            Preconditions.checkNotNull(null);
            throw null;
          default:
            // This SegmentationException is thrown outside the inner try below, so no latency is
            // reported for it.
            throw new SegmentationException("Unsupported image format");
        }
      }

      TimedBitmap bitmapMediapipePacket = new TimedBitmap(frameTimestampUs, scaledBitmap);

      // Send the sequence id for this frame.
      t_2 runner = graphRunner;
      Preconditions.checkNotNull(runner);
      int sequence = sequenceId;
      // When the runner's g flag is set, it refuses all further input. When f is still null, U()
      // is called again before the session is used.
      if (((AtomicBoolean) runner.g).get()) {
        throw new SegmentationException("close() already called, can't send any more inputs.");
      }
      if (runner.f == null) {
        runner.U();
      }
      GraphSession session = (GraphSession) runner.f;
      Preconditions.checkNotNull(session);
      zzhx packetCreator = session.packetCreator;
      Preconditions.checkNotNull(packetCreator);
      // The packet carries the sequenceId read above, so every frame from one runner carries the
      // same id.
      zzhv sequencePacket = packetCreator.zzd(sequence);
      try {
        zzhp graph = session.graph;
        Preconditions.checkNotNull(graph);
        graph.zzc("seq_id", sequencePacket, frameTimestampUs);
      } catch (zzhu e) {
        sequencePacket.zze();
        Log.e("d", "Mediapipe error: ", e);
        String message = String.valueOf(e.getMessage());
        throw new SegmentationException("Mediapipe failed with message: ".concat(message));
      }

      // Only failures in this block are reported with MEDIAPIPE_ERROR before being rethrown.
      try {
        t_2 outputRunner = graphRunner;
        Preconditions.checkNotNull(outputRunner);
        FixedList inputs = new FixedList(new Object[] {bitmapMediapipePacket}, 1);
        OutputCollector outputCollector = new OutputCollector();
        // The closed-flag check and lazy U() call are repeated for the run step.
        if (((AtomicBoolean) outputRunner.g).get()) {
          throw new SegmentationException("close() already called, can't send any more inputs.");
        }
        if (outputRunner.f == null) {
          outputRunner.U();
        }
        M0_2 runTrace = M0_2.d("MediaPipeGraphRunner#run");
        runTrace.a();
        Object output;
        // On failure the trace is still closed, and any error from closing is attached as
        // suppressed, as try-with-resources would do.
        try {
          GraphSession runSession = (GraphSession) outputRunner.f;
          Preconditions.checkNotNull(runSession);
          output = runSession.run(inputs, outputCollector);
        } catch (Throwable t) {
          try {
            runTrace.close();
          } catch (Throwable suppressed) {
            t.addSuppressed(suppressed);
          }
          throw t;
        }
        runTrace.close();
        // Any other output type throws ClassCastException, which is not caught by the
        // SegmentationException handler and so is not reported.
        MaskOutput outputPacket = (MaskOutput) output;

        // Reporting happens before firstFrame is cleared, so the first successful run is logged
        // with firstFrame true.
        reportLatency(ErrorCode.NO_ERROR, image, inferenceStartTimeMillis);
        this.firstFrame = false;
        return new SegmentationResult(outputPacket);
      } catch (SegmentationException e) {
        reportLatency(ErrorCode.MEDIAPIPE_ERROR, image, inferenceStartTimeMillis);
        throw e;
      }
    } catch (Throwable thrown) {
      // sneakyThrow rethrows the throwable as it is, checked ones included. Its return type only
      // lets the call sit in a throw statement.
      throw sneakyThrow(thrown);
    }
  }

  // Reports latency statistics to the logging/metrics backplane.
  public final void reportLatency(
      ErrorCode status, ImageFrame inputImage, long inferenceStartTimeMillis) {

    // Elapsed time since the caller's start mark, e.g. start 1_000 and now 1_250 give 250 ms.
    long totalMillis = SystemClock.elapsedRealtime() - inferenceStartTimeMillis;
    SegmentationLogger logger = eventLogger;
    // First we report an event with detailed metrics,
    // including the image format and size.
    LogEventName eventName = LogEventName.ON_DEVICE_SEGMENTATION_INFERENCE;
    long now = SystemClock.elapsedRealtime();
    // The detailed event is rate-limited per event name. Storing now right after passing the check
    // makes the next call compare against this time.
    if (logger.shouldLog(eventName, now)) {
      logger.lastLogTimes.put(eventName, now);
      ProtoBuilder builder = new ProtoBuilder();
      builder.marker = SdkKind.TYPE_THICK;
      StatsBuilder inferenceEventStatsBuilder = new StatsBuilder();
      ProtoBuilder ocrInferenceStatsEntry = new ProtoBuilder();
      // The mask clears the sign bit, e.g. -1 would become Long.MAX_VALUE.
      ocrInferenceStatsEntry.durationMs = 0x7fffffffffffffffL & totalMillis;
      ocrInferenceStatsEntry.status = status;
      ocrInferenceStatsEntry.marker = this.firstFrame;
      ocrInferenceStatsEntry.extra = ocrInferenceStatsEntry.payload = Boolean.TRUE;
      inferenceEventStatsBuilder.stats = new InferenceStats(ocrInferenceStatsEntry);

      // Size is the bitmap's allocation byte count for format -1. Codes 17, 35 and 842094169 fail
      // their null checks, and any other code reports size 0.
      int format = inputImage.format;
      int imageSizeSum;
      if (format == -1) {
        Bitmap bitmap = inputImage.bitmap;
        Preconditions.checkNotNull(bitmap);
        imageSizeSum = bitmap.getAllocationByteCount();
      } else {
        if (format == 17 || format == 842094169) {
          Preconditions.checkNotNull(null);
          throw null;
        }
        if (format == 35) {
          Preconditions.checkNotNull(null);
          throw null;
        }
        imageSizeSum = 0;
      }
      ChannelContainer sampleInfoBuilder = new ChannelContainer(28);
      ImageFormatType imageFormat;
      // Code 16 maps to NV16 here, but the size branch above records it as 0 bytes.
      switch (format) {
        case -1:
          imageFormat = ImageFormatType.BITMAP;
          break;
        case 35:
          imageFormat = ImageFormatType.YUV_420_888;
          break;
        case 842094169:
          imageFormat = ImageFormatType.YV12;
          break;
        case 16:
          imageFormat = ImageFormatType.NV16;
          break;
        case 17:
          imageFormat = ImageFormatType.NV21;
          break;
        default:
          imageFormat = ImageFormatType.UNKNOWN_FORMAT;
          break;
      }
      sampleInfoBuilder.primary = imageFormat;
      // The int mask clears the sign bit, so the size field is never negative.
      sampleInfoBuilder.secondary = imageSizeSum & 0x7fffffff;
      inferenceEventStatsBuilder.details = new ImageInfo(sampleInfoBuilder);
      inferenceEventStatsBuilder.metadata = metadata;
      builder.payload = new SegmentationEvent(inferenceEventStatsBuilder);
      JsonTokenReader eventSupplier = new JsonTokenReader(builder, 0);
      String sessionId = logger.getSessionId();
      // The event is built here but sent on the shared background executor, so this method does
      // not wait for it.
      BackgroundExecutor.INSTANCE.execute(
          new LogRunnable(logger, eventSupplier, eventName, sessionId, 1));
    }
    // Then we report aggregated stats for the call.
    StatsBuilder inferenceEventStatsBuilder = new StatsBuilder();
    inferenceEventStatsBuilder.metadata = metadata;
    inferenceEventStatsBuilder.stats = status;
    inferenceEventStatsBuilder.details = this.firstFrame;
    AggregatedStats onDeviceSegmentationLoggingEvent =
        new AggregatedStats(inferenceEventStatsBuilder);
    Callback updateLatenciesCallback = new Callback();
    BackgroundExecutor.INSTANCE.execute(
        new LatencyLogTask(
            eventLogger,
            onDeviceSegmentationLoggingEvent,
            totalMillis,
            updateLatenciesCallback));
    // Finally we send a latency record, at most once every 30 minutes.
    long fromMillis = System.currentTimeMillis();
    // This is the start of the run in wall-clock time, e.g. fromMillis 10_000 and totalMillis 250
    // give toMillis 9_750.
    long toMillis = fromMillis - totalMillis;
    int errorCode = status.code;
    ChannelContainer tracker = statsTracker;
    // Locking the tracker keeps the time check and the send together for concurrent callers.
    synchronized (tracker) {
      AtomicLong lastReportTime = (AtomicLong) tracker.secondary;
      long nowElapsed = SystemClock.elapsedRealtime();
      // Sends only if nothing was reported yet (-1) or more than 1_800_000 ms have passed since
      // lastReportTime. This method does not update lastReportTime itself; the listener receives
      // tracker and nowElapsed.
      if (lastReportTime.get() == -1L
          || nowElapsed - ((AtomicLong) tracker.secondary).get()
              > TimeUnit.MINUTES.toMillis(30L)) {
        Task reportTask =
            ((TelemetryClient) tracker.primary)
                .log(
                    new MultiRequest(
                        0,
                        Arrays.asList(
                            new LatencyRecord[] {
                              new LatencyRecord(
                                  24314, errorCode, 0, toMillis, fromMillis, null, null, 0, -1)
                            })));
        ReportResultListener resultListener = new ReportResultListener(tracker, nowElapsed);
        TaskExecutor taskExecutor = Tasks.DEFAULT_EXECUTOR;
        TaskListener taskListener = new TaskListener(taskExecutor, resultListener);
        reportTask.listeners.add(taskListener);
        reportTask.notifyListeners();
      }
    }
  }

  /**
   * Sends an event carrying only the metadata, on the background executor. Unlike the detailed
   * event in reportLatency, it is not rate-limited.
   */
  public final void logEvent(LogEventName logEvent) {
    ProtoBuilder builder = new ProtoBuilder();
    builder.marker = SdkKind.TYPE_THICK;
    // Publish the analytics event for on-device model load.
    StatsBuilder graphLoadEventStatsBuilder = new StatsBuilder();
    graphLoadEventStatsBuilder.metadata = metadata;
    builder.payload = new SegmentationEvent(graphLoadEventStatsBuilder);
    JsonTokenReader eventSupplier = new JsonTokenReader(builder, 0);
    SegmentationLogger logger = eventLogger;
    String sessionId = logger.getSessionId();
    LogRunnable logTask = new LogRunnable(logger, eventSupplier, logEvent, sessionId, 1);
    BackgroundExecutor.INSTANCE.execute(logTask);
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
