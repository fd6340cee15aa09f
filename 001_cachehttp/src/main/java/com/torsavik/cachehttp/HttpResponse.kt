/*
 * Result starts at UNKNOWN's -1, and isSuccess is true only when result is 0.
 */
package com.torsavik.cachehttp

/**
 * 网络请求返回结果
 * 包含result和errmsg
 */
open class HttpResponse : BaseHttpResponse() {

    var result = ErrorCode.UNKNOWN.code
    var errmsg = ""

    var isFromCache = false

    open fun isSuccess(): Boolean {
        return result == 0
    }
}
