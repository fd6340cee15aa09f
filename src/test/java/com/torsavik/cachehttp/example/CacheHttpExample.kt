/*
 * Sends one request through RetrofitCacheHttp twice: the first pass saves the network answer, and
 * the second reads it back from the cache. Each pass prints the title and isFromCache. The server
 * is given a single response, so the CacheOnly pass can succeed only from the saved entry.
 */
package com.torsavik.cachehttp.example

import android.os.Looper
import com.torsavik.cachehttp.CacheHttpConfig
import com.torsavik.cachehttp.HttpResponse
import com.torsavik.cachehttp.HttpRspCallBack
import com.torsavik.cachehttp.RetrofitCacheHttp
import com.torsavik.cachehttp.cache.CacheMode
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import java.nio.file.Files

/**
 * An app's part, played under Robolectric: a Retrofit service against an HTTP server on this
 * machine, called once with NetworkWithSave and once with CacheOnly.
 */
@RunWith(RobolectricTestRunner::class)
class CacheHttpExample {

    class News : HttpResponse() {
        var title: String? = null
    }

    interface NewsApi {
        @GET("news")
        fun news(): Call<News>
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // A fresh temporary directory means that no earlier entry can answer the CacheOnly pass.
        CacheHttpConfig.init(app, Files.createTempDirectory("example-cache").toFile(), 10 * 1024 * 1024, 1)

        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("""{"result":0,"errmsg":"","title":"Hello, cache"}"""))
        server.start()
        val api = Retrofit.Builder()
                .baseUrl(server.url("/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(NewsApi::class.java)

        // The passes run in this order, and each waits for its result, so NetworkWithSave has
        // written before CacheOnly reads.
        for (mode in listOf(CacheMode.NetworkWithSave, CacheMode.CacheOnly)) {
            var done = false
            // Both callbacks set done, so either a response or a failure ends the wait below.
            RetrofitCacheHttp.enqueue(api.news(), mode, object : HttpRspCallBack<News> {
                override fun onResponse(call: Call<News>, response: News) {
                    println("$mode: title=${response.title}, fromCache=${response.isFromCache}")
                    done = true
                }

                override fun onFailure(call: Call<News>, code: Int, msg: String, t: Throwable) {
                    println("$mode: failed $code $msg")
                    done = true
                }
            })
            // Idling the main looper lets the posted callback run; the short sleep gives the
            // background request time to progress.
            while (!done) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }
        server.shutdown()
    }
}
