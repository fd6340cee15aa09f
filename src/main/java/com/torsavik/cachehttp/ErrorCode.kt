/*
 * Maps each failure kind to a distinct negative code and a user-facing message; the two timeout
 * entries differ only in their bracketed code.
 */
package com.torsavik.cachehttp

enum class ErrorCode(val code : Int, val msg: String) {
    /**
     * 未知错误
     */
    UNKNOWN(-1, "请求失败,稍后重试"),

    /**
     * 响应包为空
     */
    RESPONSE_NULL(-2, "请求失败,回包是空"),

    /**
     * 缓存没找到
     */
    NO_CACHE(-3, "没有找到缓存"),

    /**
     * 响应失败
     */
    RESPONSE_FAILED(-4, "请求失败,"),

    /**
     * 网络未连接
     */
    DISCONNECT(-5, "网络未连接，请检查网络后重试"),


    /**
     * 请求超时
     */
    SOCKETTIMEOUT(-6, "请求超时,请检查网络后重试(-6)"),
    CONNECTEXCEPTION(-7, "请求超时,请检查网络后重试(-7)")
}
