/*
 * Receives a Retrofit call's response, or its failure code, message and throwable.
 */
package com.torsavik.cachehttp

import retrofit2.Call

interface HttpRspCallBack<T> {
    fun onResponse(call: Call<T>, response: T)
    fun onFailure(call: Call<T>, code:Int, msg: String,t: Throwable)
}
