/*
 * Holds a mutable default name for the custom cache user id header.
 */
package com.torsavik.cachehttp.session

/**
 * 这里配置自定义http要添加的头部(默认)
 */
object SelfHttpHeads {
    var cacheUserId:String = "CacheUserId"

}
