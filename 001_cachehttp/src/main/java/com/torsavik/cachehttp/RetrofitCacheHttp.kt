/*
 * Runs Retrofit calls on the io scheduler through RxJava and mixes their results with a
 * Gson-backed LRU disk cache, delivering each result or error to an HttpRspCallBack on the main
 * thread. A CacheMode picks the pipeline: network only, cache only, cache then network, first
 * available, or network with saving. Cache keys are MD5 hashes of the request URL and body.
 * Successful HttpResponse bodies are written back to the cache. Cached replies go through the
 * response Type, which is found by reflection on the Retrofit call; if that fails, every mode
 * falls back to a plain network request.
 */
package com.torsavik.cachehttp

import android.os.Looper
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.torsavik.cachehttp.cache.CacheMode
import com.torsavik.cachehttp.cache.LruDiskCache
import com.torsavik.cachehttp.cache.converter.GsonDiskConverter
import com.torsavik.cachehttp.util.LogUtil
import com.torsavik.cachehttp.util.Utils
import com.torsavik.safecallback.SafeCallback
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiPredicate
import io.reactivex.schedulers.Schedulers
import java.lang.reflect.Type
import okio.Buffer
import okio.ByteString
import retrofit2.Call

object RetrofitCacheHttp {

    private const val TAG = "RetrofitCacheHttp|HttpLogging"
    /**
     * Built once in init and shared by every cache read and write; the first access to the object
     * throws if CacheHttpConfig.diskDir is still null.
     */
    internal val lruDiskCache: LruDiskCache

    init {
        val cacheFile = CacheHttpConfig.diskDir ?: throw Exception("please init CacheHttpConfig diskDir")
        lruDiskCache =
                LruDiskCache(
                        GsonDiskConverter(),
                        cacheFile,
                        CacheHttpConfig.cacheVersion,
                        CacheHttpConfig.diskMaxSize
                )
    }


    /**
     * The reified T gives only the erased class, so a generic body such as a list loses its
     * element type here.
     */
    private inline fun <reified T> enqueue(call: Call<T>, cacheMode: CacheMode, callback: HttpRspCallBack<T>) {
        enqueue(call, cacheMode, callback, T::class.java)
    }

    fun <T> enqueueForJava(call: Call<T>, cacheMode: CacheMode, callback: HttpRspCallBack<T>) {
        try {
            // The reflection lookup is skipped for NetworkOnly, because only cache reads need the
            // type.
            val type = if (needCache(cacheMode)) {
                getCallResponseType(call)
            } else {
                null
            }
            enqueue(call, cacheMode, callback, type)
        } catch (t: Throwable) {
            LogUtil.printStackTrace(t)
            callback.onFailure(call, extractErrorCode(t), extractErrorMsg(t), t)
        }
    }

    private fun needCache(cacheMode: CacheMode): Boolean {
        return cacheMode != CacheMode.NetworkOnly
    }

    /**
     * 根据call获取retrofit2对应的返回类型
     * 该方法带有反射
     */
    private fun <T> getCallResponseType(call: Call<T>): Type? {
        // Walks delegate, serviceMethod, callAdapter and then responseType() through private
        // fields. Any missing field or method in that chain lands in the catch and gives null.
        try {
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
        } catch (t: Throwable) {
            LogUtil.printStackTrace(t)
        }

        return null
    }

    /**
     * more more flexible enqueue
     * @param type 类型反射类,可以是call的泛型类型也可以是callback的泛型类型
     */
    fun <T> enqueue(call: Call<T>, cacheMode: CacheMode, callback: HttpRspCallBack<T>, type: Type?) {

        // observeOn with delayError true lets a cached onNext already queued reach the callback
        // before a later network error.
        getObservableByCacheMode(call, cacheMode, type)
                .observeOn(AndroidSchedulers.mainThread(), true)
                .subscribe(object : Observer<T> {
                    override fun onComplete() {
                        LogUtil.d(TAG, "enqueue onComplete ")
                    }

                    override fun onSubscribe(d: Disposable) {
                        LogUtil.d(TAG, "onSubscribe d:$d")
                    }


                    override fun onNext(t: T) {
                        LogUtil.d(TAG, "enqueue onNext t:$t, isMainThread:${Looper.myLooper() == Looper.getMainLooper()}")
                        // Both onNext and onError skip the callback when SafeCallback reports its
                        // enclosing UI component destroyed, so results for a closed screen are
                        // dropped silently.
                        val isDestroy =
                                SafeCallback.isEnclosingUIComponentDestroyed(callback)
                        if (!isDestroy) {
                            callback.onResponse(call, t)
                        }

                    }

                    override fun onError(e: Throwable) {
                        LogUtil.d(TAG, "enqueue onError e:$e, isMainThread:${Looper.myLooper() == Looper.getMainLooper()}")
                        LogUtil.printStackTrace(e)
                        val isDestroy =
                                SafeCallback.isEnclosingUIComponentDestroyed(callback)
                        if (!isDestroy) {
                            callback.onFailure(call, extractErrorCode(e), extractErrorMsg(e), e)
                        }
                    }

                })
    }

    internal fun extractErrorCode(e: Throwable): Int {
        // Any throwable that is not a RequestException, such as an IOException from execute, maps
        // to ErrorCode.UNKNOWN.
        return (e as? RequestException)?.errorCode ?: ErrorCode.UNKNOWN.code
    }

    internal fun extractErrorMsg(e: Throwable): String {
        return (e as? RequestException)?.msg ?: ErrorCode.UNKNOWN.msg
    }

    /**
     * 根据cacheMode获取对应的被观察者
     * type为空时不区分缓存模式以网络被观察者为准
     */
    private fun <T> getObservableByCacheMode(call: Call<T>, cacheMode: CacheMode, type: Type?): Observable<T> {
        // A null type means a cached string cannot be parsed, so the mode is ignored and only the
        // network is used.
        if (type == null) {
            return networkRequest(call)
        }

        return when (cacheMode) {
            CacheMode.FirstCache -> getFirstCache(call, type)
            CacheMode.CacheThenNetwork -> getCacheThenNetwork(call, type)
            CacheMode.NetworkOnly -> networkRequest(call)
            // NetworkWithSave needs no type because it only writes to the cache and never reads
            // it.
            CacheMode.NetworkWithSave -> networkRequestState(getCacheKey(call), call)
            CacheMode.CacheOnly -> readOnlyCache(call, type)
        }
    }

    /**
     * 优先缓存，读不到缓存读网络
     */
    private fun <T> getFirstCache(call: Call<T>, type: Type): Observable<T> {
        // If the cache hits, take(1) ends the stream before concat subscribes to the network part,
        // so the call is never executed. On a miss, the swallowed cache error lets the network
        // item come first.
        return getCacheThenNetwork(call, type).take(1)
    }

    /**
     * 读完缓存读网络
     * 过滤相同的数据 Filter duplicate data
     */
    private fun <T> getCacheThenNetwork(call: Call<T>, type: Type): Observable<T> {
        val cacheKey = getCacheKey(call)
        // Returning true makes distinctUntilChanged drop the network item as a duplicate. Only
        // HttpResponse pairs can match; other types are always emitted.
        val removeRepeatCallback = BiPredicate<T, T> { t1, t2 ->
            //过滤相同的数据
            if (t1 is HttpResponse && t2 is HttpResponse) {
                t1.rspString == t2.rspString
            } else {
                false
            }
        }
        return Observable.concat(
                //读缓存
                readCache<T>(cacheKey, type)
                        .onErrorResumeNext(Observable.empty()),
                //读网络
                networkRequestState(cacheKey, call)
        )
                .distinctUntilChanged(removeRepeatCallback)
    }

    /**
     * 仅仅读缓存
     */
    private fun <T> readOnlyCache(call: Call<T>, type: Type): Observable<T> {
        val cacheKey = getCacheKey(call)
        return readCache(cacheKey, type)
    }

    /**
     * 根据call获取对应cacheKey
     */
    private fun <T> getCacheKey(call: Call<T>): String {
        val request = call.request()
        val url = request.url()
        val method = request.method()
        // For any other method the key is empty. readCache then reports NO_CACHE, and
        // networkRequestState saves nothing.
        val isSupport = "GET" == method || "POST" == method

        if (!isSupport) {
            return ""
        }
        val cacheKey = StringBuffer("")
        cacheKey.append(url)
        if (request.body() != null) {
            cacheKey.append("&")
            val buffer = Buffer()
            // Writing the body into a Buffer makes POST requests with different bodies get
            // different keys.
            request.body()!!.writeTo(buffer)
            cacheKey.append(buffer.readUtf8())
        }

        // For example, a GET to some URL with no body hashes just that URL. The result is always
        // 32 lowercase hex characters, which keeps keys the same length whatever the URL size.
        return ByteString.encodeUtf8(cacheKey.toString()).md5().hex()

    }

    internal fun onCreateGson(): Gson {
        // serializeNulls keeps null fields in the output. This instance is used to parse cached
        // strings.
        return GsonBuilder().serializeNulls().create()
    }

    /**
     * 读取缓存
     */
    private fun <T> readCache(cacheKey: String, type: Type): Observable<T> {
        return Observable.create(ObservableOnSubscribe<T> {
            LogUtil.d(TAG, "readCache ")
            if (cacheKey.isNotEmpty()) {
                // The stored value is the raw JSON string and is parsed against the caller's type
                // only after it is read.
                val cacheRspStr = lruDiskCache.get(cacheKey, String::class.java)
                if (!TextUtils.isEmpty(cacheRspStr)) {
                    val gson = onCreateGson()

                    val cacheRsp = gson.fromJson<T>(cacheRspStr, type)
                    if (cacheRsp is HttpResponse) {
                        // The raw cached string is kept in rspString so that getCacheThenNetwork
                        // can compare it with the network copy.
                        cacheRsp.rspString = cacheRspStr
                        //是缓存的
                        cacheRsp.isFromCache = true
                    }
                    it.onNext(cacheRsp)
                    LogUtil.i(TAG, "readCache find, type:$type, it:${it.hashCode()}" + ",cacheRspStr:$cacheRspStr")
                    it.onComplete()
                } else {
                    LogUtil.i(TAG, "readCache Not find the cache, type:$type")
                    // Both a missing entry and an empty key end in the same NO_CACHE error, so
                    // callers cannot tell the two cases apart.
                    it.onError(RequestException(ErrorCode.NO_CACHE.code, ErrorCode.NO_CACHE.msg))
                }
            } else {
                it.onError(RequestException(ErrorCode.NO_CACHE.code, ErrorCode.NO_CACHE.msg))
            }

        }).subscribeOn(Schedulers.io())
    }

    /**
     * 保存状态的网络请求
     */
    private fun <T> networkRequestState(cacheKey: String, call: Call<T>): Observable<T> {
        return networkRequest(call)
                .doOnNext { t ->
                    try {
                        if (t is HttpResponse) {
                            if (t.isSuccess()) {
                                // rspString is filled before the save and before the item travels
                                // downstream, where the duplicate check in getCacheThenNetwork
                                // reads it.
                                t.rspString = Gson().toJson(t)
                                //cache
                                if (!TextUtils.isEmpty(cacheKey) && !TextUtils.isEmpty(t.rspString)) {
                                    LogUtil.d(TAG, "networkRequest save cache for " + call.request().url())
                                    lruDiskCache.save(cacheKey, t.rspString)
                                }
                            }
                        }

                    } catch (t1: Throwable) {
                        LogUtil.printStackTrace(t1)
                    }
                }
    }

    /**
     * 网络请求
     */
    private fun <T> networkRequest(call: Call<T>): Observable<T> {
        return Observable.create(ObservableOnSubscribe<T> {
            LogUtil.d(TAG, "networkRequest start it:$it")

            // Without a network the call is never executed, and the error carries DISCONNECT.
            if (!Utils.isNetworkAvailable()) {
                LogUtil.w(TAG, "networkRequest network disconnect")
                it.onError(RequestException(ErrorCode.DISCONNECT.code, ErrorCode.DISCONNECT.msg))
                return@ObservableOnSubscribe
            }
            try {
                //同步执行
                val response = call.execute()
                val body = response.body()
                if (body == null) {
                    it.onError(RequestException(ErrorCode.RESPONSE_NULL.code, ErrorCode.RESPONSE_NULL.msg))
                    return@ObservableOnSubscribe
                }

                if (body is HttpResponse) {
                    if (body.isSuccess()) {
                        it.onNext(body)
                        it.onComplete()
                    } else {
                        // A body that reports failure becomes an error carrying its own result
                        // code and errmsg, so the callback gets server codes, not UNKNOWN.
                        it.onError(RequestException(body.result, body.errmsg!!))
                    }
                } else {
                    //不是HttpResp 特殊处理
                    it.onNext(body)
                    it.onComplete()
                }

            } catch (t: Throwable) {
                it.onError(t)
            }

        }).subscribeOn(Schedulers.io())

    }

    /**
     * Carries the code and message that extractErrorCode and extractErrorMsg read back. The base
     * Exception gets no message, so getMessage() returns null.
     */
    data class RequestException(var errorCode: Int, var msg: String) : Exception()

}
