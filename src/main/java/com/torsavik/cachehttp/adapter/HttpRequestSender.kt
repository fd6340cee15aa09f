/*
 * Abstracts an HTTP transport: callers send a GET or POST with headers, an expected response Type
 * and a callback that is told when the request starts and then of success or failure.
 */
package com.torsavik.cachehttp.adapter

import java.lang.reflect.Type

interface HttpRequestSender {
    /**
     * post请求
     */
    fun post(api: String, headers: Map<String, String?>, data: ByteArray, rspType: Type, httpRequestCallback: HttpRequestCallback)

    /**
     * get请求
     */
    operator fun get(api: String, headers: Map<String, String?>, rspType: Type, httpRequestCallback: HttpRequestCallback)

    /**
     * 封装的请求回调
     */
    interface HttpRequestCallback {
        /**
         * 请求开始时的回调
         */
        fun onReqStart()

        /**
         * 成功回调
         */
        fun onSuccess(respSize: Long, headers: Map<String, String>, bytes: ByteArray)

        /**
         * 失败回调
         */
        fun onFail(singleValueHeader: Map<String, String>, statusCode: Int, msg: String)
    }
}
