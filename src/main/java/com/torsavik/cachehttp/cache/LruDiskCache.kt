/*
 * Stores objects in a DiskLruCache holding one value per key, with the IDiskConverter turning them
 * into bytes and back. A read loads from a snapshot that is closed afterwards, and a save commits
 * only when the converter reports success.
 */
package com.torsavik.cachehttp.cache

import com.jakewharton.disklrucache.DiskLruCache
import com.torsavik.cachehttp.cache.converter.IDiskConverter
import java.io.File

/**
 * 磁盘LRU缓存, 最多占用 diskMaxSize 字节; 数据经 IDiskConverter 读写
 * 版本号不同时, DiskLruCache 会清空原有的缓存
 */
class LruDiskCache(private val diskConverter: IDiskConverter,
                   diskDir: File,
                   cacheVersion: Int,
                   diskMaxSize: Long) {

    private val diskLruCache: DiskLruCache = DiskLruCache.open(diskDir, cacheVersion, 1, diskMaxSize)

    /**
     * 没有缓存时返回null
     */
    fun <T> get(key: String, clazz: Class<T>): T? {
        val snapshot = diskLruCache.get(key) ?: return null
        return snapshot.use { diskConverter.load(it.getInputStream(0), clazz) }
    }

    fun save(key: String, value: Any): Boolean {
        // DiskLruCache gives null while another edit of the same key is still open, so the save
        // then returns false.
        val editor = diskLruCache.edit(key) ?: return false
        val written = editor.newOutputStream(0).use { diskConverter.writer(it, value) }
        if (written) editor.commit() else editor.abort()
        return written
    }
}
