/*
 * Common JSON fields; result starts at UNKNOWN's -1, so isSuccess is true only after result is set
 * to 0.
 */
package com.torsavik.cachehttp

/**
 * 描述：网络请求回包的统一基类，针对于返回json的基础字段
 */
open class HttpResponse : BaseHttpResponse(){
    open var result: Int = ErrorCode.UNKNOWN.code
    open var errmsg: String = ""

    @Transient
    var isFromCache = false

    /**
     * result == 0 时视为回包成功
     */
    open fun isSuccess() : Boolean {
        return result == 0
    }
}
