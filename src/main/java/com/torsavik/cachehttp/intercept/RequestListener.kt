/*
 * Listens to a Retrofit Call's lifecycle: it is told when the call is ready, with its CacheMode
 * and whether caching is supported, then gets a response object or a failure.
 */
package com.torsavik.cachehttp.intercept

import com.torsavik.cachehttp.cache.CacheMode
import retrofit2.Call

interface RequestListener {

    /**
     * cacheMode : 如果不支持缓存,也是NO_CACHE
     * */
    fun onRequestReady(call: Call<*>, cacheMode: CacheMode, isSupportCache: Boolean)

    fun onResponse(call: Call<*>, response: Any)

    fun onFailure(call: Call<*>, code: Int, msg: String, t: Throwable)
}
