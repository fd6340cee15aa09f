/*
 * Process-wide singleton holding the HTTP cache settings and the log listener; init and
 * logListener each return the same object, so the calls can be chained.
 */
package com.torsavik.cachehttp

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import com.torsavik.cachehttp.util.LogListener
import java.io.File

@SuppressLint("StaticFieldLeak")
object CacheHttpConfig {
    var application: Application? = null
    var diskDir: File? = null
    /**
     * Defaults to 52,428,800 bytes (50 × 1024 × 1024) until init sets it.
     */
    var diskMaxSize = (50 * 1024 * 1024).toLong()
    var cacheVersion = 201105

    /**
     * 打印日志
     */
    var logListener: LogListener? = null


    fun init(context: Context, diskDir: File, diskMaxSize: Long, cacheVersion: Int): CacheHttpConfig {
        // Stores the application context, not the context the caller passed in.
        this.application = context.applicationContext as Application
        this.diskDir = diskDir
        this.diskMaxSize = diskMaxSize
        this.cacheVersion = cacheVersion
        return this
    }

    /**
     * 设置日志监听
     */
    fun logListener(logListener: LogListener): CacheHttpConfig {
        this.logListener = logListener
        return this
    }
}
