/*
 * Callback for a Retrofit call's outcome: an untyped response, or a failure with a code, a message
 * and a cause.
 */
package com.torsavik.cachehttp.intercept

import retrofit2.Call

/**
 * 请求完成监听
 */
interface RequestFinishListener {

    fun onResponse(call: Call<*>, response: Any)

    fun onFailure(call: Call<*>, code : Int, msg : String, t : Throwable)
}
