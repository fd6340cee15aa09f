/*
 * Declares callbacks, with no arguments, for reporting cache use and cache hits.
 */
package com.torsavik.cachehttp.report

/**
 * 缓存命中数据上报
 * */
interface CacheHintReport {
    fun cacheThenNetwork()
    fun simpleCacheHintInCacheThenNetwork()
    fun cacheHintInCacheThenNetwork()
    fun firstCache()
    fun cacheHintInFirstCache()
}
