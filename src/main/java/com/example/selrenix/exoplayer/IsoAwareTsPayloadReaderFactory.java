package com.example.selrenix.exoplayer;

import android.util.SparseArray;

import androidx.annotation.Nullable;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.extractor.ts.PesReader;
import androidx.media3.extractor.ts.TsPayloadReader;

/**
 * 自定义TS有效载荷读取器工厂
 * 
 * 扩展默认工厂类的功能，添加对ISO/Blu-ray流类型的支持：
 * - HDMV_DTS (0x82)
 * - DTS_HD (0x86)
 * - DTS (0x8A)
 * - HDMV_PGS (0x90): HDMV PGS 字幕
 * 
 * 核心功能：
 * 1. 为DTS、DTS-HD、HDMV DTS流类型创建IsoDtsCoreReader
 * 2. 为HDMV PGS字幕流创建HdmvPgsReader
 * 3. 其他流类型交给默认工厂处理
 */
@UnstableApi
public final class IsoAwareTsPayloadReaderFactory implements TsPayloadReader.Factory {
    
    // ! TS 流类型编号
    public static final int TS_STREAM_TYPE_HDMV_DTS = 0x82; // * HDMV 格式 DTS
    public static final int TS_STREAM_TYPE_DTS_HD = 0x86;   // * DTS-HD
    public static final int TS_STREAM_TYPE_DTS = 0x8A;      // * DTS
    public static final int TS_STREAM_TYPE_HDMV_PGS = 0x90; // * HDMV PGS 字幕
    
    /**
     * Every stream type not handled below goes to this factory unchanged.
     */
    private final TsPayloadReader.Factory delegate;
    
    /**
     * 构造函数
     * 
     * @param delegate 默认的TS有效载荷读取器工厂，用于处理不支持的流类型
     */
    public IsoAwareTsPayloadReaderFactory(TsPayloadReader.Factory delegate) {
        this.delegate = delegate;
    }
    
    @Override
    public SparseArray<TsPayloadReader> createInitialPayloadReaders() {
        // The initial readers are the delegate's own, so program table parsing is unaffected.
        return delegate.createInitialPayloadReaders();
    }
    
    @Nullable
    @Override
    public TsPayloadReader createPayloadReader(int streamType, TsPayloadReader.EsInfo esInfo) {
        // ! 根据流类型创建相应的读取器
        switch (streamType) {
            // Each call builds a new reader, so every elementary stream gets its own instance and
            // its own buffered state.
            case TS_STREAM_TYPE_HDMV_DTS:
                // * HDMV DTS 使用我们自定义的 IsoDtsCoreReader
                return new PesReader(
                    new IsoDtsCoreReader(esInfo.language, esInfo.getRoleFlags(), MimeTypes.VIDEO_MP2T)
                );
            case TS_STREAM_TYPE_HDMV_PGS:
                // * ISO/Blu-ray 的 HDMV PGS 使用我们自定义的 HDMV 字幕读取器
                return new PesReader(new HdmvPgsReader(esInfo.language, MimeTypes.VIDEO_MP2T));
            case TS_STREAM_TYPE_DTS_HD: // fall through
            case TS_STREAM_TYPE_DTS:
                // * DTS / DTS-HD 统一交给自定义 Reader
                return new PesReader(
                    new IsoDtsCoreReader(esInfo.language, esInfo.getRoleFlags(), MimeTypes.VIDEO_MP2T)
                );
            // The delegate may return null, which leaves that stream unread.
            default:
                // ! 对于其他流类型，使用默认处理
                return delegate.createPayloadReader(streamType, esInfo);
        }
    }
}
