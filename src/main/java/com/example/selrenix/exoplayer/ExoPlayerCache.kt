/*
 * The cache is built on the first call and reused for the life of the process. Every factory that
 * buildDataSourceFactory returns reads through that one cache before its upstream.
 */
package com.example.selrenix.exoplayer

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

/**
 * 播放器磁盘缓存：一个进程内共用的 SimpleCache，置于上游数据源之前
 */
@OptIn(UnstableApi::class)
object ExoPlayerCache {
    private const val CACHE_DIR = "exoplayer_cache"
    /**
     * 512 MiB. Past this size the least recently used content is evicted.
     */
    private const val MAX_CACHE_BYTES = 512L * 1024 * 1024

    @Volatile
    private var cache: SimpleCache? = null

    /**
     * Synchronized so two first calls cannot build two SimpleCache instances; SimpleCache allows
     * only one instance per directory.
     */
    @Synchronized
    private fun cache(context: Context): SimpleCache {
        return cache ?: SimpleCache(
            File(context.cacheDir, CACHE_DIR),
            LeastRecentlyUsedCacheEvictor(MAX_CACHE_BYTES),
            StandaloneDatabaseProvider(context)
        ).also { cache = it }
    }

    fun buildDataSourceFactory(context: Context, upstream: DataSource.Factory): DataSource.Factory {
        return CacheDataSource.Factory()
            .setCache(cache(context.applicationContext))
            .setUpstreamDataSourceFactory(upstream)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }
}
