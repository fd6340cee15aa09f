/*
 * Declares per-URL counters for cache hits and requests in cache-then-network mode.
 */
package com.torsavik.cachehttp.util

interface CacheReport {

    fun cacheHintCountInCacheThenNetwork(url:String)

    fun cacheThenNetworkRequestCount(url: String)
}
