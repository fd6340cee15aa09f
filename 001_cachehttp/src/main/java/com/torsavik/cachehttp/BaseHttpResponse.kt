package com.torsavik.cachehttp

/**
 * 网络请求返回结果
 */
open class BaseHttpResponse {

    /**
     * 原始回包字符串
     */
    var rspString = ""

}
