/*
 * Callbacks that LogUtil forwards each log call to, once one is set in CacheHttpConfig.
 */
package com.torsavik.cachehttp.util

/**
 * Description: log输出借口,对应类似的都是直接调用logutil 方法
 */
interface LogListener {
    fun d(tag: String, s: String)
    fun d(tag: String, s: Long)
    fun i(tag: String, s: String)
    fun w(tag: String, s: String)
    fun printStackTrace(e: Throwable)
}
