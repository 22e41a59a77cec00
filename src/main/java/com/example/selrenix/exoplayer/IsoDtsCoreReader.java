/*
 * Buffers DTS elementary stream bytes across consume calls and scans them for sync words. It
 * writes each complete core frame, with its timestamp, to one audio track. createTracks must run
 * before anything is emitted; until then bytes only pile up in pending. PES times from
 * packetStarted set the sample clock, and each emitted frame moves it forward by its own duration.
 * Bytes of an incomplete frame carry over to the next scan, while seek and end of input discard
 * them.
 */
package com.example.selrenix.exoplayer;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.DtsUtil;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.ts.ElementaryStreamReader;
import androidx.media3.extractor.ts.TsPayloadReader;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Objects;

/** Reads a DTS elementary stream and outputs only its core frames as plain DTS samples. */
@UnstableApi
public final class IsoDtsCoreReader implements ElementaryStreamReader {
    /**
     * This many bytes are copied as the header handed to DtsUtil for frame size, format and sample
     * count. A frame must be larger than this to be accepted.
     */
    private static final int CORE_HEADER_SIZE = 18;
    /**
     * Cap on bytes carried between scans; above it only the last SYNC_WORD_SIZE - 1 bytes survive.
     */
    private static final int MAX_PENDING_BYTES = 2 * 1024 * 1024;
    private static final int SYNC_WORD_SIZE = 4;

    private final String containerMimeType;

    private final String language;
    private final int roleFlags;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream(64 * 1024);

    private Format format;
    private String formatId;
    private TrackOutput output;
    /**
     * Time for the next sample. TIME_UNSET means no PES time has arrived yet, and frames are then
     * stamped 0.
     */
    private long nextSampleTimeUs = C.TIME_UNSET;

    public IsoDtsCoreReader(String language, int roleFlags, String containerMimeType) {
        this.language = language;
        this.roleFlags = roleFlags;
        this.containerMimeType = containerMimeType;
    }

    @Override
    public void seek() {
        // Drops any partial frame so bytes from before the seek are never joined to bytes after
        // it.
        pending.reset();
        nextSampleTimeUs = C.TIME_UNSET;
    }

    @Override
    public void createTracks(ExtractorOutput extractorOutput, TsPayloadReader.TrackIdGenerator idGenerator) {
        // generateNewId has to come first, because the format and track ids read next belong to
        // the new id.
        idGenerator.generateNewId();
        formatId = idGenerator.getFormatId();
        output = extractorOutput.track(idGenerator.getTrackId(), C.TRACK_TYPE_AUDIO);
    }

    @Override
    public void packetStarted(long pesTimeUs, int flags) {
        // An unset PES time keeps the running time advanced by earlier frames.
        if (pesTimeUs != C.TIME_UNSET) {
            nextSampleTimeUs = pesTimeUs;
        }
    }

    @Override
    public void consume(ParsableByteArray data) {
        int size = data.bytesLeft();
        if (size <= 0) {
            return;
        }
        byte[] bytes = new byte[size];
        data.readBytes(bytes, 0, size);
        pending.write(bytes, 0, size);
        emitAvailableCoreFrames();
    }

    @Override
    public void packetFinished(boolean isEndOfInput) {
        // Only the end of input clears the buffer; otherwise a partial frame waits for the next
        // packet.
        finishPacket(/* flush= */ isEndOfInput);
    }

    private void finishPacket(boolean flush) {
        emitAvailableCoreFrames();
        if (flush) {
            pending.reset();
        }
    }

    private void emitAvailableCoreFrames() {
        // Without a track there is nowhere to write, so bytes stay in pending until createTracks
        // runs.
        if (output == null) {
            return;
        }

        byte[] bytes = pending.toByteArray();
        int offset = 0;
        while (offset + SYNC_WORD_SIZE <= bytes.length) {
            int found = findNextDtsSync(bytes, offset);
            if (found < 0) {
                // No sync word was found in the rest. The last 3 bytes are kept because a word
                // split across calls could start there; the scan never tests them.
                keepTail(bytes, SYNC_WORD_SIZE - 1);
                return;
            }
            offset = found;
            // There are too few bytes to read the header, so everything from the sync word is kept
            // for the next call.
            if (offset + CORE_HEADER_SIZE > bytes.length) {
                keepFrom(bytes, offset);
                return;
            }

            int syncword = readInt(bytes, offset);
            // Sync words of other DTS frame types are skipped one byte at a time.
            if (DtsUtil.getFrameType(syncword) != DtsUtil.FRAME_TYPE_CORE) {
                offset++;
                continue;
            }

            byte[] coreHeader = Arrays.copyOfRange(bytes, offset, offset + CORE_HEADER_SIZE);
            int coreFrameSize = DtsUtil.getDtsFrameSize(coreHeader);
            // A size no larger than the header gives no usable frame, so the search resumes one
            // byte later.
            if (coreFrameSize <= CORE_HEADER_SIZE) {
                offset++;
                continue;
            }
            // The frame is incomplete, so it is kept whole and emitted once the rest has arrived.
            if (offset + coreFrameSize > bytes.length) {
                keepFrom(bytes, offset);
                return;
            }

            Format coreFormat =
                    DtsUtil.parseDtsFormat(
                            coreHeader,
                            formatId,
                            language,
                            roleFlags,
                            containerMimeType,
                            null);
            // A new format is sent only for the first frame, or when the parsed core's channel
            // count, sample rate or MIME type differs from the last format sent.
            if (format == null
                    || format.channelCount != coreFormat.channelCount
                    || format.sampleRate != coreFormat.sampleRate
                    || !Objects.equals(format.sampleMimeType, coreFormat.sampleMimeType)) {
                // Output the core as plain DTS.
                format =
                        coreFormat
                                .buildUpon()
                                .setSampleMimeType(MimeTypes.AUDIO_DTS)
                                .build();
                output.format(format);
            }

            byte[] frame = Arrays.copyOfRange(bytes, offset, offset + coreFrameSize);
            output.sampleData(new ParsableByteArray(frame), coreFrameSize);
            // Every frame is flagged as a key frame.
            long pts = nextSampleTimeUs == C.TIME_UNSET ? 0L : nextSampleTimeUs;
            output.sampleMetadata(pts, C.BUFFER_FLAG_KEY_FRAME, coreFrameSize, 0, null);
            int sampleRate = format != null ? format.sampleRate : Format.NO_VALUE;
            if (sampleRate != Format.NO_VALUE && sampleRate > 0) {
                // For example, a header giving 512 samples at 48000 Hz advances the time by 512 *
                // 1000000 / 48000, about 10666 us.
                nextSampleTimeUs =
                        pts
                                + Util.sampleCountToDurationUs(
                                        DtsUtil.parseDtsAudioSampleCount(coreHeader), sampleRate);
            }
            offset += coreFrameSize;
        }

        // Keeps the bytes after the last emitted frame; if offset equals the length, pending ends
        // up empty.
        keepFrom(bytes, offset);
        byte[] remaining = pending.toByteArray();
        if (remaining.length > MAX_PENDING_BYTES) {
            keepTail(remaining, SYNC_WORD_SIZE - 1);
        }
    }

    /**
     * Returns the first offset at or after startOffset where the big-endian word is any known DTS
     * frame type, or -1 if there is none. The caller checks for a core frame.
     */
    private int findNextDtsSync(byte[] bytes, int startOffset) {
        for (int offset = startOffset; offset + SYNC_WORD_SIZE <= bytes.length; offset++) {
            if (DtsUtil.getFrameType(readInt(bytes, offset)) != DtsUtil.FRAME_TYPE_UNKNOWN) {
                return offset;
            }
        }
        return -1;
    }

    private static int readInt(byte[] bytes, int offset) {
        // Big-endian 32-bit word.
        return ((bytes[offset] & 0xFF) << 24)
                | ((bytes[offset + 1] & 0xFF) << 16)
                | ((bytes[offset + 2] & 0xFF) << 8)
                | (bytes[offset + 3] & 0xFF);
    }

    /**
     * Replaces pending with bytes from offset to the end.
     */
    private void keepFrom(byte[] bytes, int offset) {
        pending.reset();
        if (offset < bytes.length) {
            pending.write(bytes, offset, bytes.length - offset);
        }
    }

    /**
     * Replaces pending with at most the last tailSize bytes of the array.
     */
    private void keepTail(byte[] bytes, int tailSize) {
        pending.reset();
        int length = Math.min(bytes.length, tailSize);
        if (length > 0) {
            pending.write(bytes, bytes.length - length, length);
        }
    }
}
