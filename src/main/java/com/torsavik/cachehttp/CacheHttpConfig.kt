/*
 * Process-wide singleton of mutable settings that other code reads through its public vars. init
 * stores the application context, disk location, size limit and cache version. init and
 * logListener both return the object itself, so setup calls can be chained. Each field keeps its
 * default until it is set, and no access is synchronized.
 */
package com.torsavik.cachehttp

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context

import com.torsavik.cachehttp.report.CacheHintReport
import com.torsavik.cachehttp.util.LogListener

import io.reactivex.Observable

import java.io.File

/**
 *@Desc 用于初始化公共的东西
 */
@SuppressLint("StaticFieldLeak")
object CacheHttpConfig {

    var application: Application? = null
    var diskDir: File? = null
    var diskMaxSize: Long = 50 * 1024 * 1024 //默认50M的缓存大小
    var cacheVersion: Int = 201105//通过版本号来区分缓存文件是否需要删除
    var logListener: LogListener? = null
    var cacheParse : CacheParse? = null//提供自定义缓存解析的能力

    /**
     * 网络请求的拦截
     */
    var netWorkRequestIntercept: Observable<Boolean>? = null


    var cacheHintReport : CacheHintReport? = null

    /**
     * @param context
     * @param diskDir 缓存在本地的路径
     * @param diskMaxSize 缓存最大的空间（默认50M）
     */
    fun init(context: Context, diskDir: File, diskMaxSize: Long, cacheVersion: Int): CacheHttpConfig {
        // The cast throws ClassCastException if the application context is not an Application.
        this.application = context.applicationContext as Application
        this.diskDir = diskDir
        this.diskMaxSize = diskMaxSize
        this.cacheVersion = cacheVersion
        return this
    }

    fun logListener(logListener: LogListener) : CacheHttpConfig {
        this.logListener = logListener
        return this
    }
}
