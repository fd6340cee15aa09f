/*
 * Runs Retrofit calls through RxJava with a disk cache of JSON strings, and picks a strategy per
 * CacheMode: network only, cache only, cache then network, network with save, or first cache. The
 * enqueue entry points build an Observable in getObservableByCacheMode, observe it on the Android
 * main thread, and pass items to HttpRspCallBack.onResponse and errors to onFailure. Error codes
 * and messages come from extractErrorCode and extractErrorMsg. Cache keys are the MD5 hex of a
 * caller key or of the request URL plus body, and an empty key turns off both reading and writing.
 * Serialization goes through CacheHttpConfig.cacheParse when it is set, otherwise through a Gson
 * that writes nulls. lruDiskCache is built when the object is first touched, so
 * CacheHttpConfig.diskDir must be set before any method here is called.
 */
package com.torsavik.cachehttp

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.torsavik.cachehttp.cache.CacheMode
import com.torsavik.cachehttp.cache.LruDiskCache
import com.torsavik.cachehttp.cache.converter.GsonDiskConverter
import com.torsavik.cachehttp.util.LogUtil
import com.torsavik.cachehttp.util.Utils
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiPredicate
import io.reactivex.schedulers.Schedulers
import okio.Buffer
import okio.ByteString
import retrofit2.Call
import java.lang.reflect.Type
import java.net.ConnectException
import java.net.SocketTimeoutException

/**
 * RetrofitCacheHttp
 * Java调用使用 enqueueForJava(Call<T> call, CacheMode cacheMode, HttpRspCallBack<T> callback) 和 writeCache(String cacheKey, Object obj)
 * 这里的obj为JavaBean
 * 其他方法供kotlin调用
 */
object RetrofitCacheHttp {

    private const val TAG = "RetrofitCacheHttp|HttpLogging"




    /**
     * Built once when the object initializes, from the converter, directory, version and size
     * limit in CacheHttpConfig; an unset diskDir throws here and not at a later call.
     */
    private val lruDiskCache: LruDiskCache = run {
        val diskDir = CacheHttpConfig.diskDir ?: throw Exception("please init CacheHttpConfig diskDir")
        LruDiskCache(GsonDiskConverter(),
                diskDir,
                CacheHttpConfig.cacheVersion,
                CacheHttpConfig.diskMaxSize)
    }

    /**
     * T::class.java supplies a non-null response type, so every cache mode applies; a generic T
     * such as List<Foo> yields only the raw List class.
     */
    inline fun <reified T> enqueue(
            call: Call<T>,
            cacheMode: CacheMode,
            callback: HttpRspCallBack<T>
    ) {
        // transformLruDiskCacheKey("") returns "", so the key is later derived from the request by
        // getCacheKey.
        enqueue(call, cacheMode, callback, T::class.java, transformLruDiskCacheKey(""))
    }

    inline fun <reified T> enqueue(call: Call<T>,
                    cacheMode: CacheMode,
                    cacheKey: String,
                    callback: HttpRspCallBack<T>) {
        // The caller key is hashed here; later steps keep a non-empty key as it is and do not hash
        // it again.
        enqueue(call, cacheMode, callback, T::class.java, transformLruDiskCacheKey(cacheKey))
    }

    /**
     * 自行写入缓存数据
     * cacheKey 为和 obj 绑定的缓存key
     */
    fun writeCache(cacheKey: String, obj: Any): Observable<Boolean> {
        // Hashed the same way as keys passed to enqueue, so a value written here is found by a
        // call that uses the same cacheKey.
        val finalCacheKey = transformLruDiskCacheKey(cacheKey)
        // A failure emits false instead of an error, so subscribers always get exactly one
        // Boolean.
        return Observable.create(ObservableOnSubscribe<Boolean> {
            try {
                val rspString = objectToString(obj)
                // An empty key or an empty serialized string skips the save and reports false.
                if (!TextUtils.isEmpty(finalCacheKey) && !TextUtils.isEmpty(rspString)) {
                    lruDiskCache.save(finalCacheKey, rspString)
                    it.onNext(true);
                    it.onComplete()
                    LogUtil.i(TAG, "writeCache cacheKey:$cacheKey success, ${Thread.currentThread().id}")
                }  else {
                    LogUtil.w(TAG, "writeCache cacheKey is empty")
                    it.onNext(false);
                }
            } catch (e: Throwable) {
                LogUtil.printStackTrace(e)
                it.onNext(false);
            }
            // Runs in every branch, so the stream also completes after false; on success it
            // follows the earlier onComplete.
            it.onComplete()
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun <T> readCache(cacheKey: String, type: Type): Observable<T> {
        // needCompare is false, so rspString is not filled; a missing entry ends in a NO_CACHE
        // RequestException.
        return readCache(transformLruDiskCacheKey(cacheKey), type, false)
    }

    /**
     * Java callers cannot pass a reified type, so the type is read by reflection, and only when
     * the mode can use the cache; the empty key makes the request-derived key apply.
     */
    fun <T> enqueueForJava(
            call: Call<T>,
            cacheMode: CacheMode,
            callback: HttpRspCallBack<T>
    ) {
        // Catches failures thrown before any subscription, such as the lruDiskCache setup, and
        // reports them through onFailure.
        try {
            // A null type, whether from NetworkOnly or from failed reflection, later sends the
            // call down the plain network path with no cache save.
            val type = if (needCache(cacheMode))
                getCallResponseType(call)
            else
                null
            enqueue(call, cacheMode, callback, type, "")
        } catch (e: Throwable) {
            LogUtil.printStackTrace(e)
            callback.onFailure(call, extractErrorCode(e), extractErrorMsg(e), e)
        }

    }

    private fun needCache(cacheMode: CacheMode): Boolean = cacheMode != CacheMode.NetworkOnly

    /**
     * 通过反射从 Call 中取出 callAdapter 的响应类型, 失败时返回null
     */
    private fun <T> getCallResponseType(call: Call<T>): Type? {
        // Walks the private fields delegate, serviceMethod and callAdapter of the Call object,
        // then invokes responseType; if any field or method is absent, the exception is logged and
        // null comes back.
        try {
            //反射获取
            val delegateField = call.javaClass.getDeclaredField("delegate")
            delegateField.setAccessible(true)
            val delegate = delegateField.get(call)

            val serviceMethodField = delegate.javaClass.getDeclaredField("serviceMethod")
            serviceMethodField.setAccessible(true)
            val serviceMethod = serviceMethodField.get(delegate)

            val callAdapterField = serviceMethod.javaClass.getDeclaredField("callAdapter")
            callAdapterField.setAccessible(true)
            val callAdapter = callAdapterField.get(serviceMethod)

            val responseTypeMethod = callAdapter.javaClass.getDeclaredMethod("responseType")
            responseTypeMethod.setAccessible(true)

            return responseTypeMethod.invoke(callAdapter) as Type
        } catch (e: Throwable) {
            LogUtil.printStackTrace(e)
        }
        return null
    }

    fun <T> enqueue(
            call: Call<T>,
            cacheMode: CacheMode,
            callback: HttpRspCallBack<T>,
            type: Type?,
            cacheKey: String
    ) {
        // delayError true makes a cached item that was already emitted reach onResponse before a
        // later network error reaches onFailure, so one call can trigger both callbacks, or
        // onResponse twice.
        getObservableByCacheMode(call, cacheMode, type, cacheKey)
                .observeOn(AndroidSchedulers.mainThread(), true)
                .subscribe(object : Observer<T> {
                    override fun onSubscribe(d: Disposable) {
                    }

                    override fun onNext(t: T) {
                        callback.onResponse(call, t)
                    }

                    override fun onError(e: Throwable) {
                        LogUtil.w(TAG, "request error, url:" + call.request().url())
                        callback.onFailure(call, extractErrorCode(e), extractErrorMsg(e), e)
                    }

                    override fun onComplete() {
                    }
                })
    }

    /**
     * 错误截取
     */
    internal fun extractErrorCode(e: Throwable?): Int {

        // A RequestException keeps its own code, whether from a business failure or from NO_CACHE,
        // DISCONNECT or RESPONSE_NULL; timeouts and connect failures map to fixed codes, and
        // anything else, including null, maps to UNKNOWN.
        return when(e) {
            is RequestException -> e.errorCode
            is SocketTimeoutException -> ErrorCode.SOCKETTIMEOUT.code
            is ConnectException -> ErrorCode.CONNECTEXCEPTION.code
            else -> ErrorCode.UNKNOWN.code
        }

    }

    /**
     * 错误截取
     */
    internal fun extractErrorMsg(e: Throwable?): String {

        // Uses the same mapping as extractErrorCode, so each code comes paired with its message.
        return when(e) {
            is RequestException -> e.msg
            is SocketTimeoutException -> ErrorCode.SOCKETTIMEOUT.msg
            is ConnectException -> ErrorCode.CONNECTEXCEPTION.msg
            else -> ErrorCode.UNKNOWN.msg
        }

    }

    private fun <T> getObservableByCacheMode(
            call: Call<T>,
            cacheMode: CacheMode,
            type: Type?,
            cacheKey: String
    ): Observable<T> {

        // Without a type the cached string cannot be parsed, so every mode becomes a network
        // request that is not saved.
        if (type == null) {
            return networkRequest(call)
        }

        return when (cacheMode) {
            CacheMode.NetworkOnly -> networkRequest(call)
            CacheMode.CacheOnly -> readOnlyCache(call, type, cacheKey)
            CacheMode.CacheThenNetwork -> {
                CacheHttpConfig.cacheHintReport?.cacheThenNetwork()
                getCacheThenNetwork(call, type, cacheKey)
            }
            // Requests the network and saves a successful response, but never reads the cache
            // first.
            CacheMode.NetworkWithSave -> networkRequestState(
                    if (TextUtils.isEmpty(cacheKey)) getCacheKey(call) else cacheKey,
                    call
            )
            CacheMode.FirstCache -> getFirstCache(call, type, cacheKey)
        }
    }

    /**
     * 优先使用缓存
     */
    private fun <T> getFirstCache(call: Call<T>, type: Type, cacheKey: String): Observable<T> {
        // If a cached item exists, take(1) ends the stream after it and concat never subscribes to
        // the network. If it is missing, the first network item is taken, and doOnNext has already
        // saved it by then.
        return getCacheThenNetwork(call, type, cacheKey)
                .take(1L)
    }

    /**
     * 先读取缓存再请求网络
     */
    private fun <T> getCacheThenNetwork(call: Call<T>, type: Type, cacheKey: String): Observable<T> {
        // The same key is used for reading and saving, so the network result replaces the entry
        // that was just read.
        val finalCacheKey = if (TextUtils.isEmpty(cacheKey)) getCacheKey(call) else cacheKey
        // Returning true drops the second item. When the cached and network HttpResponse serialize
        // to the same string, for example both "{\"a\":1}", only the cached item is delivered and
        // a cache hit is reported. Other response types are never dropped.
        val removeRepeatCallback = BiPredicate<Any, Any> { t1, t2 ->

            if (t1 is HttpResponse && t2 is HttpResponse) {
                val cacheHint = t1.rspString == t2.rspString
                if (cacheHint) {
                    CacheHttpConfig.cacheHintReport?.cacheHintInCacheThenNetwork()
                }
                cacheHint
            } else false
        }
        // concat subscribes to the network only after the cache read has completed; a missing
        // cache becomes empty, so only the network result follows.
        return Observable.concat(
                readCache<T>(finalCacheKey, type,true).onErrorResumeNext(Observable.empty()),
                networkRequestState(finalCacheKey, call)
        ).distinctUntilChanged(removeRepeatCallback)
    }

    /**
     * 仅仅获取本地的缓存
     */
    private fun <T> readOnlyCache(call: Call<T>, type: Type, cacheKey: String): Observable<T> {
        // An empty or missing entry ends with a NO_CACHE error, and the network is never tried.
        val finalCacheKey = if (TextUtils.isEmpty(cacheKey)) getCacheKey(call) else cacheKey
        return readCache(finalCacheKey, type, false)
    }

    private fun <T> getCacheKey(call: Call<T>): String {

        val request = call.request()
        val url = request.url()
        val method = request.method()
        //仅对GET和POST请求生成缓存key
        if(method != "GET" && method !="POST"){
            return ""
        }

        val buffer = StringBuffer("")

        buffer.append(url)

        // The body is added after "&", so two POSTs to the same URL with different bodies get
        // different keys.
        if(request.body() != null){
            buffer.append("&")
            val bodyBuffer = Buffer()
            request.body()!!.writeTo(bodyBuffer)
            buffer.append(bodyBuffer.readUtf8())
        }

        val cacheKey = buffer.toString()

        // For a GET without a body, the key is the MD5 hex of the URL alone.
        return transformLruDiskCacheKey(cacheKey)
    }

    fun transformLruDiskCacheKey(cacheKey: String): String {
        // Kept empty rather than hashed, because the MD5 of "" is non-empty and would turn "no
        // key" into a real cache entry.
        if(TextUtils.isEmpty(cacheKey)){
            return ""
        }
        //使用md5作为磁盘缓存的key
        return ByteString.encodeUtf8(cacheKey).md5().hex()
    }

    /**
     * A new Gson is built on each call, and serializeNulls writes null fields explicitly.
     */
    private fun onCreateGson(): Gson = GsonBuilder()
            .serializeNulls()
            .create()


    private fun <T> readCache(
            cacheKey: String,
            type: Type,
            needCompare: Boolean
    ): Observable<T> {
        return Observable.create(ObservableOnSubscribe<T> {

            LogUtil.d(TAG, "readCache ")

            // An empty key reports NO_CACHE at once, without touching the disk.
            if (!TextUtils.isEmpty(cacheKey)) {
                val cacheRspStr = lruDiskCache.get(cacheKey, String::class.java)
                if (!TextUtils.isEmpty(cacheRspStr)) {

                    val cacheRsp: T = stringToObject(cacheRspStr!!, type)
                    // isFromCache is always set for HttpResponse, while rspString is filled only
                    // when getCacheThenNetwork needs it for its duplicate check.
                    if (cacheRsp is HttpResponse) {
                        if(needCompare){
                            cacheRsp.rspString = cacheRspStr
                        }
                        cacheRsp.isFromCache = true
                    }

                    it.onNext(cacheRsp)
                    LogUtil.i(
                            TAG,
                            "readCache find, type:$type, it:${it.hashCode()},cacheRspStr:$cacheRspStr"
                    )
                    it.onComplete()
                } else {
                    LogUtil.i(TAG, "readCache Not find the cache, type:$type")
                    it.onError(RequestException(ErrorCode.NO_CACHE.code, ErrorCode.NO_CACHE.msg))
                }
            } else {
                it.onError(RequestException(ErrorCode.NO_CACHE.code, ErrorCode.NO_CACHE.msg))
            }

        }).subscribeOn(Schedulers.io())
    }

    /**
     * Throws if the parser fails, and inside readCache that ends the stream with an error.
     */
    internal fun <T> stringToObject(json: String, type: Type): T {
        val cacheParse = CacheHttpConfig.cacheParse
        return if (cacheParse != null) {
            // CacheParse takes a Class, so a generic type is handed on as its raw class.
            @Suppress("UNCHECKED_CAST")
            cacheParse.stringToObject(json, TypeToken.get(type).rawType as Class<T>)
        } else {
            onCreateGson().fromJson(json, type)
        }
    }

    private fun <T> networkRequestState(cacheKey: String, call: Call<T>): Observable<T> {
        // doOnNext runs before downstream sees the item, so rspString is set in time for the
        // duplicate check in getCacheThenNetwork.
        return networkRequest(call)
                .doOnNext {
                    try {
                        //请求成功状态
                        if (it is HttpResponse && it.isSuccess()) {
                            //二次序列化
                            it.rspString = objectToString(it)
                            // Only successful HttpResponse bodies are saved, and serialization or
                            // disk errors are logged without failing the request.
                            if (!TextUtils.isEmpty(cacheKey) && !TextUtils.isEmpty(it.rspString)) {
                                LogUtil.d(
                                        TAG,
                                        "networkRequest save cache for " + call.request().url()
                                )
                                lruDiskCache.save(cacheKey, it.rspString)
                            }
                        }
                    } catch (e: Throwable) {
                        LogUtil.printStackTrace(e)
                    }
                }

    }

    /**
     * Must stay symmetric with stringToObject so that saved strings parse back with the same
     * parser.
     */
    internal fun objectToString(obj: Any): String {
        val cacheParse = CacheHttpConfig.cacheParse
        return if (cacheParse != null) {
            cacheParse.objectToString(obj)
        } else onCreateGson().toJson(obj)
    }

    private fun <T> networkRequest(call: Call<T>): Observable<T> {
        val requestObservable = Observable.create(ObservableOnSubscribe<T> {

            LogUtil.d(TAG, "networkRequest start it:$it")

            // Checked when the stream is subscribed, so a cached item can still come first in
            // concat while the network is down.
            if (!Utils.isNetworkAvailable()) {
                LogUtil.w(TAG, "networkRequest network disconnect")
                it.onError(RequestException(ErrorCode.DISCONNECT.code, ErrorCode.DISCONNECT.msg))
                return@ObservableOnSubscribe
            }

            try {
                // execute blocks, which is why the observable is subscribed on the io scheduler.
                val response = call.execute()
                val body = response.body()
                when {
                    // Retrofit gives a null body for non-2xx responses, and these become
                    // RESPONSE_NULL errors.
                    body == null -> it.onError(
                            RequestException(
                                    ErrorCode.RESPONSE_NULL.code,
                                    ErrorCode.RESPONSE_NULL.msg
                            )
                    )
                    //业务返回失败
                    body is HttpResponse && !body.isSuccess() -> it.onError(
                            RequestException(
                                    body.result,
                                    body.errmsg
                            )
                    )
                    else -> {
                        it.onNext(body)
                        it.onComplete()
                    }
                }
            } catch (e: Throwable) {
                // IO failures pass through unchanged, so timeouts and connect errors keep their
                // own codes in extractErrorCode.
                it.onError(e)
            }
        }).subscribeOn(Schedulers.io())

        val netWorkRequestIntercept = CacheHttpConfig.netWorkRequestIntercept
        // When the network is up and an intercept is set, it runs first, and the request starts
        // once for each item it emits; an intercept that emits nothing sends no request.
        return if (Utils.isNetworkAvailable() && netWorkRequestIntercept != null) {
            netWorkRequestIntercept.flatMap {
                requestObservable
            }
        } else {
            requestObservable
        }
    }



    /**
     * Carries the code and message read by extractErrorCode and extractErrorMsg; the Exception
     * gets no message, so getMessage is null.
     */
    data class RequestException(var errorCode: Int, var msg: String) : Exception() {

    }


}
