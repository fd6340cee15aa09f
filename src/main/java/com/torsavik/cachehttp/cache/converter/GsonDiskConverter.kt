/*
 * Reads and writes cached values as UTF-8 JSON through one Gson instance. Loading lets Gson errors
 * reach the caller, while writing catches any Throwable, logs it and returns false.
 */
package com.torsavik.cachehttp.cache.converter

import com.google.gson.Gson
import com.torsavik.cachehttp.util.LogUtil
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter

/**
 * 用Gson读写存储介质中的数据
 */
class GsonDiskConverter : IDiskConverter {

    private val gson = Gson()

    override fun <T> load(source: InputStream, type: Class<T>): T =
            gson.fromJson(InputStreamReader(source, Charsets.UTF_8), type)

    override fun writer(sink: OutputStream, data: Any): Boolean {
        return try {
            val writer = OutputStreamWriter(sink, Charsets.UTF_8)
            gson.toJson(data, writer)
            // Pushes the writer's buffered characters into sink before the caller closes it.
            writer.flush()
            true
        } catch (e: Throwable) {
            LogUtil.printStackTrace(e)
            false
        }
    }
}
