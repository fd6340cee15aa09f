/*
 * Negative failure codes, each paired with a user-facing message.
 */
package com.torsavik.cachehttp

enum class ErrorCode(val code:Int, val msg:String) {

    UNKNOWN(-1,"请求失败,未知错误"),
    RESPONSE_NULL(-2,"请求失败,回包是空"),
    NO_CACHE(-3,"没有找到缓存"),
    RESPONSE_FAILED(-4,"请求失败,"),
    DISCONNECT(-5,"网络未连接，请检查网络后重试"),
}
