package com.torsavik.cachehttp.cache

/**
 * 缓存模式
 */
enum class CacheMode {
    /**
     * 仅请求网络
     */
    NetworkOnly,

    /**
     * 请求网络, 成功的回包写入缓存
     */
    NetworkWithSave,

    /**
     * 仅读取缓存
     */
    CacheOnly,

    /**
     * 先读取缓存再请求网络
     */
    CacheThenNetwork,

    /**
     * 优先使用缓存, 没有缓存时请求网络
     */
    FirstCache
}
