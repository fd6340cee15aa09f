/*
 * Reporting callbacks for counting cache-then-network requests and the cache hits within them.
 */
package com.torsavik.cachehttp.report

/**
 * 提供上报接口，用于统计
 */
interface CacheHintReport {
    fun cacheThenNetwork()
    fun cacheHintInCacheThenNetwork()
}
