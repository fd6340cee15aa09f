/*
 * Builds an RxJava Observable of Boolean values for intercepting network requests.
 */
package com.torsavik.cachehttp.intercept

import io.reactivex.Observable

interface NetWorkRequestInterceptConfig {
    fun buildNetWorkRequestIntercept():Observable<Boolean>
}
