/*
 * Robolectric tests drive RetrofitCacheHttp against a MockWebServer, checking each CacheMode,
 * custom cache keys, a custom CacheParse, the request intercept, error codes and cache versions.
 * Before each test, setUp configures CacheHttpConfig with a shared temporary directory and a
 * listener that collects log text, and it starts the server. After each test, tearDown clears the
 * global hooks that a test may set. Callbacks run when the main looper is idled, so the await
 * helper idles it in a loop until a condition holds.
 */
package com.torsavik.cachehttp

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import com.google.gson.Gson
import com.torsavik.cachehttp.cache.CacheMode
import com.torsavik.cachehttp.cache.LruDiskCache
import com.torsavik.cachehttp.cache.converter.GsonDiskConverter
import com.torsavik.cachehttp.report.CacheHintReport
import com.torsavik.cachehttp.util.CallUtil
import com.torsavik.cachehttp.util.LogListener
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class RetrofitCacheHttpTest {

    /**
     * Body types extend HttpResponse; the served JSON carries result and errmsg, and the tests
     * read isFromCache from the delivered object.
     */
    class User : HttpResponse() {
        var name: String? = null
    }

    /**
     * A generic body, used to check that enqueueForJava copes with a parameterized response type.
     */
    class Page<D> : HttpResponse() {
        var data: D? = null
    }

    interface Api {
        @GET("user/{id}")
        fun user(@Path("id") id: String): Call<User>

        @GET("page")
        fun page(): Call<Page<User>>
    }

    /**
     * Keeps every delivered response in order, plus the code and message of the last failure. A
     * null code means that no failure has arrived, which lets await tell the two outcomes apart.
     */
    class Received<T> : HttpRspCallBack<T> {
        val responses = mutableListOf<T>()
        var code: Int? = null
        var msg: String? = null

        override fun onResponse(call: Call<T>, response: T) {
            responses.add(response)
        }

        override fun onFailure(call: Call<T>, code: Int, msg: String, t: Throwable) {
            this.code = code
            this.msg = msg
        }
    }

    /**
     * Created once when the class loads, so every test's init points at the same directory.
     */
    companion object {
        // RetrofitCacheHttp opens its disk cache once, on first use.
        val cacheDir: File = Files.createTempDirectory("cachehttp").toFile()
    }

    private val server = MockWebServer()
    private lateinit var api: Api
    /**
     * The listener fills this list, possibly off the test thread, so every access synchronizes on
     * it.
     */
    private val logs = mutableListOf<String>()

    @Before
    fun setUp() {
        CacheHttpConfig.init(RuntimeEnvironment.getApplication(), cacheDir, 1024 * 1024, 1)
                .logListener(object : LogListener {
                    // Only string messages from d, i and w are kept; numeric debug values and
                    // stack traces are dropped.
                    override fun d(tag: String, s: String) { synchronized(logs) { logs.add(s) } }
                    override fun d(tag: String, s: Long) {}
                    override fun i(tag: String, s: String) { synchronized(logs) { logs.add(s) } }
                    override fun w(tag: String, s: String) { synchronized(logs) { logs.add(s) } }
                    override fun printStackTrace(e: Throwable) {}
                })
        server.start()
        // Built after start so the base URL carries this server's port.
        api = api(server.url("/"), OkHttpClient())
    }

    @After
    fun tearDown() {
        server.shutdown()
        // These hooks are global, so leaving one set would change how later tests request and
        // cache.
        CacheHttpConfig.cacheParse = null
        CacheHttpConfig.netWorkRequestIntercept = null
        CacheHttpConfig.cacheHintReport = null
    }

    private fun api(url: HttpUrl, client: OkHttpClient): Api = Retrofit.Builder()
            .baseUrl(url)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(Api::class.java)

    /**
     * A success body with result 0 and an empty errmsg; a nonzero result is used as a failure in
     * errorsReachOnFailureWithTheirCodes.
     */
    private fun user(name: String) = """{"result":0,"errmsg":"","name":"$name"}"""

    private fun serve(body: String) = server.enqueue(MockResponse().setBody(body))

    /**
     * Polls every 5 ms, idling the main looper each round so posted callbacks run; after 10,000
     * ms, check throws IllegalStateException with "timed out".
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Enqueues one call of [api] and waits for its first result. */
    private fun enqueue(mode: CacheMode, api: Api = this.api): Received<User> {
        val received = Received<User>()
        RetrofitCacheHttp.enqueue(api.user("1"), mode, received)
        // Stops on either outcome, so a test can assert on a failure code instead of waiting out
        // the timeout. Every call is for user 1, so the modes used within a test share one cache
        // entry.
        await { received.responses.isNotEmpty() || received.code != null }
        return received
    }

    @Test
    fun networkOnlyDeliversWithoutSavingAndLogs() {
        serve(user("ann"))
        val network = enqueue(CacheMode.NetworkOnly)
        assertEquals("ann", network.responses.single().name)
        assertFalse(network.responses.single().isFromCache)
        assertTrue(synchronized(logs) { logs.any { it.startsWith("networkRequest start") } })

        // NetworkOnly saved nothing, so CacheOnly for the same call is expected to fail with
        // NO_CACHE.
        val cache = enqueue(CacheMode.CacheOnly)
        assertEquals(ErrorCode.NO_CACHE.code, cache.code)
    }

    @Test
    fun networkWithSaveIsReadBackByCacheOnly() {
        serve(user("ann"))
        assertEquals("ann", enqueue(CacheMode.NetworkWithSave).responses.single().name)

        val cached = enqueue(CacheMode.CacheOnly).responses.single()
        assertEquals("ann", cached.name)
        assertTrue(cached.isFromCache)
        // The server saw a single request, so the CacheOnly read never touched the network.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun cacheThenNetworkDropsAnEqualAnswerAndDeliversAChangedOne() {
        // cacheThenNetwork is reported once for each CacheThenNetwork call, giving 2 at the end.
        // The hint counter is expected to rise only when the network answer equals the cached one.
        var reports = 0
        val hints = AtomicInteger()
        CacheHttpConfig.cacheHintReport = object : CacheHintReport {
            override fun cacheThenNetwork() { reports++ }
            override fun cacheHintInCacheThenNetwork() { hints.incrementAndGet() }
        }
        serve(user("ann"))
        enqueue(CacheMode.NetworkWithSave)

        serve(user("ann"))
        val same = Received<User>()
        RetrofitCacheHttp.enqueue(api.user("1"), CacheMode.CacheThenNetwork, same)
        // Waits on the hint rather than on responses, since an equal network answer adds no
        // delivery. The extra idle lets any late callback run before the check that exactly one
        // cached response arrived.
        await { hints.get() == 1 }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(same.responses.single().isFromCache)

        serve(user("bob"))
        val changed = Received<User>()
        RetrofitCacheHttp.enqueue(api.user("1"), CacheMode.CacheThenNetwork, changed)
        // The changed answer gives two deliveries: cached ann first, then network bob, while the
        // hint count stays at 1.
        await { changed.responses.size == 2 }
        assertEquals(listOf("ann", "bob"), changed.responses.map { it.name })
        assertEquals(listOf(true, false), changed.responses.map { it.isFromCache })
        assertEquals(2, reports)
        assertEquals(1, hints.get())
    }

    @Test
    fun firstCacheAsksTheNetworkOnlyWithoutCache() {
        serve(user("ann"))
        // The first call is expected to go to the network and save the answer, and the second is
        // expected to come from that entry with no second server request.
        assertFalse(enqueue(CacheMode.FirstCache).responses.single().isFromCache)

        val cached = enqueue(CacheMode.FirstCache).responses.single()
        assertTrue(cached.isFromCache)
        assertEquals("ann", cached.name)
        assertEquals(1, server.requestCount)
    }

    @Test
    fun enqueueForJavaReadsTheResponseTypeFromTheCall() {
        serve(user("ann"))
        val saved = Received<User>()
        // No response class is passed here; the CacheOnly call below still expects to get a User
        // back from the cache.
        RetrofitCacheHttp.enqueueForJava(api.user("1"), CacheMode.NetworkWithSave, saved)
        await { saved.responses.isNotEmpty() }

        val cached = Received<User>()
        RetrofitCacheHttp.enqueueForJava(api.user("1"), CacheMode.CacheOnly, cached)
        await { cached.responses.isNotEmpty() }
        assertEquals("ann", cached.responses.single().name)
        assertTrue(cached.responses.single().isFromCache)

        // A generic response type comes from reflection as a ParameterizedType, not a Class.
        serve("""{"result":0,"errmsg":"","data":${user("bob")}}""")
        val savedPage = Received<Page<User>>()
        RetrofitCacheHttp.enqueueForJava(api.page(), CacheMode.NetworkWithSave, savedPage)
        await { savedPage.responses.isNotEmpty() }
        val page = Received<Page<User>>()
        RetrofitCacheHttp.enqueueForJava(api.page(), CacheMode.CacheOnly, page)
        await { page.responses.isNotEmpty() || page.code != null }
        // The wait above also ends on a failure, in which case single() fails here instead of the
        // test timing out.
        assertEquals("bob", page.responses.single().data!!.name)
    }

    /**
     * Returns whichever arrives first, the item or the error, so callers can check either. RxJava
     * 2 emits no nulls, so once set, the result is non-null.
     */
    private fun <T> first(observable: Observable<T>): Any? {
        var result: Any? = null
        observable.subscribe({ result = it }, { result = it })
        await { result != null }
        return result
    }

    @Test
    fun writeCacheAndReadCacheShareACustomKey() {
        val user = Gson().fromJson(user("cid"), User::class.java)
        assertEquals(true, first(RetrofitCacheHttp.writeCache("me-$server", user)))
        // An empty key is expected to yield false rather than an error.
        assertEquals(false, first(RetrofitCacheHttp.writeCache("", user)))

        val read = first(RetrofitCacheHttp.readCache<User>("me-$server", User::class.java)) as User
        assertEquals("cid", read.name)
        val absent = first(RetrofitCacheHttp.readCache<User>("absent-$server", User::class.java))
        // A missing key surfaces as an error of type RequestException carrying NO_CACHE.
        assertEquals(ErrorCode.NO_CACHE.code, (absent as RetrofitCacheHttp.RequestException).errorCode)

        val received = Received<User>()
        // With the custom key, CacheOnly reads the entry that writeCache stored, and the server
        // receives no request.
        RetrofitCacheHttp.enqueue(api.user("1"), CacheMode.CacheOnly, "me-$server", received)
        await { received.responses.isNotEmpty() }
        assertEquals("cid", received.responses.single().name)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun customCacheParseWritesAndReadsTheCache() {
        val calls = mutableListOf<String>()
        CacheHttpConfig.cacheParse = object : CacheParse {
            // The "#" prefix is stripped again in stringToObject, so the round trip works only
            // because both hooks are in place.
            override fun objectToString(`object`: Any): String {
                synchronized(calls) { calls.add("write") }
                return "#" + Gson().toJson(`object`)
            }

            override fun <T> stringToObject(cache: String, clazz: Class<T>): T {
                synchronized(calls) { calls.add("read") }
                return Gson().fromJson(cache.removePrefix("#"), clazz)
            }
        }
        serve(user("ann"))
        enqueue(CacheMode.NetworkWithSave)
        assertEquals("ann", enqueue(CacheMode.CacheOnly).responses.single().name)
        // Expects one write during the NetworkWithSave call and then one read during the CacheOnly
        // call.
        assertEquals(listOf("write", "read"), synchronized(calls) { calls.toList() })
    }

    @Test
    fun networkRequestWaitsForTheIntercept() {
        val intercept = PublishSubject.create<Boolean>()
        CacheHttpConfig.netWorkRequestIntercept = intercept
        serve(user("ann"))
        val received = Received<User>()
        RetrofitCacheHttp.enqueue(api.user("1"), CacheMode.NetworkOnly, received)
        // Until the intercept emits, the request must not reach the server, even after 200 ms and
        // an idled main looper.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, server.requestCount)

        // Emitting true lets the held request go out.
        intercept.onNext(true)
        await { received.responses.isNotEmpty() }
        assertEquals("ann", received.responses.single().name)
    }

    @Test
    fun errorsReachOnFailureWithTheirCodes() {
        // The nonzero result and errmsg are expected to come back as the failure code and message.
        server.enqueue(MockResponse().setBody("""{"result":7,"errmsg":"bad id"}"""))
        val business = enqueue(CacheMode.NetworkOnly)
        assertEquals(7, business.code)
        assertEquals("bad id", business.msg)

        server.enqueue(MockResponse().setResponseCode(500))
        // A 500 with an empty body is expected to map to RESPONSE_NULL, and an unparseable body
        // below to UNKNOWN.
        assertEquals(ErrorCode.RESPONSE_NULL.code, enqueue(CacheMode.NetworkOnly).code)

        serve("not json")
        assertEquals(ErrorCode.UNKNOWN.code, enqueue(CacheMode.NetworkOnly).code)

        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        // A 200 ms read timeout against a server that never answers is expected to give
        // SOCKETTIMEOUT.
        val slow = api(server.url("/"), OkHttpClient.Builder().readTimeout(200, TimeUnit.MILLISECONDS).build())
        assertEquals(ErrorCode.SOCKETTIMEOUT.code, enqueue(CacheMode.NetworkOnly, slow).code)

        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the connection is refused.
        val port = ServerSocket(0).use { it.localPort }
        val refused = api(HttpUrl.parse("http://localhost:$port/")!!, OkHttpClient())
        assertEquals(ErrorCode.CONNECTEXCEPTION.code, enqueue(CacheMode.NetworkOnly, refused).code)
    }

    @Test
    fun noNetworkFailsWithDisconnect() {
        val connectivity = RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the call is expected to fail with DISCONNECT before any request
        // reaches the server.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals(ErrorCode.DISCONNECT.code, enqueue(CacheMode.NetworkOnly).code)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun parseCallRequestParamsGivesTheCallArguments() {
        // The returned array holds the Retrofit call's method arguments, here only the id "42".
        assertEquals(listOf<Any?>("42"), CallUtil.parseCallRequestParams(api.user("42"))!!.toList())
    }

    @Test
    fun anotherCacheVersionStartsEmpty() {
        val dir = Files.createTempDirectory("version").toFile()
        // Reopening with version 1 finds the value, while version 2 finds nothing, because
        // DiskLruCache drops existing entries when the version changes.
        LruDiskCache(GsonDiskConverter(), dir, 1, 1024).save("key", "value")
        assertEquals("value", LruDiskCache(GsonDiskConverter(), dir, 1, 1024).get("key", String::class.java))
        assertNull(LruDiskCache(GsonDiskConverter(), dir, 2, 1024).get("key", String::class.java))
    }
}
