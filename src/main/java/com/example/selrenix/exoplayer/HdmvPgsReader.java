/*
 * Reassembles HDMV PGS subtitle segments carried in PES packets into whole samples for a text
 * track whose sample MIME type is application/pgs. packetStarted decides whether a packet opens a
 * new sample or continues the open one, consume appends payload bytes while a sample is open, and
 * packetFinished emits the buffer once a walk over its segment headers finds a complete set with
 * an end segment. The fields sampleBuffer, writingSample and sampleTimeUs hold the open sample's
 * state; each emit and each seek resets all three. createTracks must run first, or emitted samples
 * are not written anywhere.
 */
package com.example.selrenix.exoplayer;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.ts.ElementaryStreamReader;
import androidx.media3.extractor.ts.TsPayloadReader;

import java.io.ByteArrayOutputStream;

/**
 * HDMV PGS 字幕读取器
 * 
 * 用于处理 ISO/Blu-ray 格式的 HDMV PGS（Presentation Graphic Stream）字幕
 * 
 * 核心功能：
 * 1. 将 PES 包中的 PGS 段累积为完整样本
 * 2. 创建 application/pgs 字幕轨道并输出样本
 */
@UnstableApi
public final class HdmvPgsReader implements ElementaryStreamReader {
    // ! PGS 数据结束标记：当 segmentType == 0x80 时，表示数据传输完毕
    private static final int PGS_SECTION_END = 0x80;

    /**
     * Copied into the track Format in createTracks, together with containerMimeType.
     */
    private final String language;
    private final String containerMimeType;
    /**
     * Concatenated raw segments of the open sample. The 16 KB capacity is only a starting size,
     * and the stream grows as needed.
     */
    private final ByteArrayOutputStream sampleBuffer;

    /**
     * Null until createTracks runs.
     */
    private TrackOutput output;
    /**
     * PES timestamp of the open sample, or TIME_UNSET when no packet has supplied one yet.
     */
    private long sampleTimeUs;
    /**
     * consume discards data while this is false, that is before the first packetStarted, after an
     * emit and after a seek.
     */
    private boolean writingSample;

    /**
     * 构造函数
     * 
     * @param language 字幕语言标签
     * @param containerMimeType 容器 MIME 类型
     */
    public HdmvPgsReader(String language, String containerMimeType) {
        this.language = language;
        this.containerMimeType = containerMimeType;
        this.sampleTimeUs = C.TIME_UNSET;
        // 初始缓冲区 16KB
        this.sampleBuffer = new ByteArrayOutputStream(16 * 1024);
    }

    /**
     * 发送采样数据
     * 
     * 将缓冲区中的 PGS 数据作为一个完整的样本发送
     */
    private void emitSample() {
        byte[] data = sampleBuffer.toByteArray();
        // An empty buffer writes no sample and only clears the state.
        if (data.length == 0) {
            sampleBuffer.reset();
            writingSample = false;
            sampleTimeUs = C.TIME_UNSET;
            return;
        }

        ParsableByteArray sampleData = new ParsableByteArray(data);
        if (output != null) {
            output.sampleData(sampleData, data.length);
        }
        if (output != null) {
            // A sample with no known timestamp is written at time 0. Every sample is marked as a
            // key frame, and its size equals the number of bytes just written, with offset 0.
            long timeUs = (sampleTimeUs == C.TIME_UNSET) ? 0L : sampleTimeUs;
            output.sampleMetadata(timeUs, C.BUFFER_FLAG_KEY_FRAME, data.length, 0, null);
        }

        sampleBuffer.reset();
        writingSample = false;
        sampleTimeUs = C.TIME_UNSET;
    }

    /**
     * 完成包处理
     * 
     * 当一个 PES 包处理完成或输入结束时调用
     * 
     * @param isEndOfInput 是否到达输入流末尾
     */
    private void finishPacket(boolean isEndOfInput) {
        // Nothing is buffered, so the reader stays closed until the next packetStarted.
        if (!writingSample || sampleBuffer.size() <= 0) {
            writingSample = false;
            return;
        }

        // 到达输入末尾时，即使样本不完整也将当前缓冲区发出
        if (isEndOfInput || isCompletePgsSample()) {
            // An incomplete sample that is not at end of input stays buffered so that later
            // packets can extend it.
            emitSample();
        }
    }

    /**
     * 判断缓冲区中是否包含完整的 PGS 样本
     * 
     * 通过解析 PGS 段头来判断是否所有段都已到达
     * 
     * @return 如果样本完整返回 true，否则返回 false
     */
    private boolean isCompletePgsSample() {
        // Example: the bytes 16 00 02 aa bb 80 00 00 contain a segment of type 0x16 with length 2,
        // so the next header starts at 5, followed by type 0x80 with length 0, which ends at 8,
        // the buffer length. The method returns true.
        byte[] data = sampleBuffer.toByteArray();
        if (data.length < 3) {
            return false;
        }
        boolean hasEnd = false;
        int offset = 0;
        while (offset + 3 <= data.length) {
            int segmentType = data[offset] & 0xFF;
            // ! PGS 段头：1 字节段类型 + 2 字节长度（大端序）
            int segmentLength = ((data[offset + 1] & 0xFF) << 8) | (data[offset + 2] & 0xFF);
            int nextOffset = offset + 3 + segmentLength;
            // The last segment's declared length reaches past the bytes received so far, so more
            // data is still due.
            if (nextOffset > data.length) {
                return false;
            }
            // ! PGS 数据结束标记：当 segmentType == 0x80 时，表示数据传输完毕
            if (segmentType == PGS_SECTION_END) {
                hasEnd = true;
            }
            offset = nextOffset;
        }
        // Returns false when one or two bytes trail the last whole segment, because offset then
        // stops short of the length. An end segment followed by further whole segments still
        // counts as complete.
        return hasEnd && offset == data.length;
    }

    @Override
    public void consume(ParsableByteArray data) {
        if (!writingSample || data.bytesLeft() <= 0) {
            return;
        }
        byte[] chunk = new byte[data.bytesLeft()];
        data.readBytes(chunk, 0, chunk.length);
        sampleBuffer.write(chunk, 0, chunk.length);
    }

    @Override
    public void createTracks(ExtractorOutput extractorOutput, TsPayloadReader.TrackIdGenerator idGenerator) {
        // generateNewId must come before getTrackId and getFormatId, which read the id it
        // produces.
        idGenerator.generateNewId();
        output = extractorOutput.track(idGenerator.getTrackId(), C.TRACK_TYPE_TEXT);
        output.format(new Format.Builder()
            .setId(idGenerator.getFormatId())
            .setContainerMimeType(containerMimeType)
            .setSampleMimeType(MimeTypes.APPLICATION_PGS)
            .setLanguage(language)
            .build());
    }

    @Override
    public void packetStarted(long pesTimeUs, int dataAlignmentIndicator) {
        // Only the PES data alignment flag matters here; the other bits of dataAlignmentIndicator
        // are ignored.
        boolean dataAligned = (dataAlignmentIndicator & TsPayloadReader.FLAG_DATA_ALIGNMENT_INDICATOR) != 0;

        // 数据对齐的新包到来时，如果缓冲区中的样本已经完整，立即结束它
        if (dataAligned && sampleBuffer.size() > 0 && isCompletePgsSample()) {
            // Closes a completed sample at an aligned boundary, so the new packet's bytes start a
            // fresh sample.
            emitSample();
        }

        // A non-aligned packet, or any packet while an incomplete sample is buffered, continues the
        // open sample and keeps the earliest known timestamp.
        if (writingSample && (!dataAligned || sampleBuffer.size() > 0)) {
            // ! 非对齐的后续 PES 包或未完整样本的后续段视为当前样本的延续，只补全时间戳
            if (sampleTimeUs == C.TIME_UNSET && pesTimeUs != C.TIME_UNSET) {
                // A later packet fills in the timestamp only when the sample has none, so the
                // first known time is kept.
                sampleTimeUs = pesTimeUs;
            }
        } else {
            // ! 开始一个新样本
            writingSample = true;
            // Runs when no sample is open, or when an aligned packet finds the buffer empty. For
            // example, right after an emit, an aligned packet at 2,000,000 µs opens a new sample
            // with that time.
            sampleTimeUs = pesTimeUs;
        }
    }

    @Override
    public void packetFinished(boolean isEndOfInput) {
        finishPacket(isEndOfInput);
    }

    @Override
    public void seek() {
        // A seek drops any partly assembled sample without emitting it.
        writingSample = false;
        sampleTimeUs = C.TIME_UNSET;
        sampleBuffer.reset();
    }
}
