/*
 * Checks connectivity through the application held by CacheHttpConfig, returning false when there
 * is no application, no ConnectivityManager or no connected active network.
 */
package com.torsavik.cachehttp.util

import android.content.Context
import android.net.ConnectivityManager
import com.torsavik.cachehttp.CacheHttpConfig

object Utils {

    /**
     * CacheHttpConfig.application 的当前网络是否已连接
     */
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(): Boolean {
        val connectivityManager = CacheHttpConfig.application
                ?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return connectivityManager?.activeNetworkInfo?.isConnected == true
    }
}
