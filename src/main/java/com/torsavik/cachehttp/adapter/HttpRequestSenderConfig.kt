/*
 * Supplies an HttpRequestSender through build, which may return null.
 */
package com.torsavik.cachehttp.adapter

interface HttpRequestSenderConfig {
    fun build(): HttpRequestSender?
}
