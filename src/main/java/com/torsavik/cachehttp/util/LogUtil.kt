/*
 * Forwards each log call to CacheHttpConfig.logListener and silently drops it while that listener
 * is null. The listener is read again on every call, so it can be set or replaced at any time.
 */
package com.torsavik.cachehttp.util

import com.torsavik.cachehttp.CacheHttpConfig

object LogUtil {

    fun d(tag: String, s: String) {
        // The local copy is both checked and used, so a single read of the listener serves both
        // steps.
        val logListener = CacheHttpConfig.logListener
        if (logListener != null) {
            logListener.d(tag, s)
        }
    }

    fun d(tag: String, s: Long) {
        val logListener = CacheHttpConfig.logListener
        if (logListener != null) {
            logListener.d(tag, s)
        }
    }

    fun i(tag: String, s: String) {
        val logListener = CacheHttpConfig.logListener
        if (logListener != null) {
            logListener.i(tag, s)
        }
    }

    fun w(tag: String, s: String) {
        val logListener = CacheHttpConfig.logListener
        if (logListener != null) {
            logListener.w(tag, s)
        }
    }

    /**
     * Only the throwable is passed on, with no tag.
     */
    fun printStackTrace(e: Throwable) {
        val logListener = CacheHttpConfig.logListener
        if (logListener != null) {
            logListener.printStackTrace(e)
        }
    }
}
