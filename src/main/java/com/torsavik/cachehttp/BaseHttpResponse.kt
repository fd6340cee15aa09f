/*
 * Base class for successful responses, holding the raw response text in a transient field.
 */
package com.torsavik.cachehttp

/**
 * 描述：网络请求成功回包的基类
 */
open class BaseHttpResponse {
    @Transient
    var rspString: String = ""
}
