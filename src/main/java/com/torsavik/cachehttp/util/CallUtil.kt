/*
 * Reads a Retrofit Call's argument array by reflection, going through its private delegate field
 * to that object's args field, and returns null on any failure.
 */
package com.torsavik.cachehttp.util

import retrofit2.Call

object CallUtil {

    fun  parseCallRequestParams(call: Call<*>):Array<Any?>?{
        try {
            call.request().tag()

            val delegateField = call.javaClass.getDeclaredField("delegate")
            delegateField.isAccessible = true
            val delegate = delegateField.get(call)

            val argsField = delegate.javaClass.getDeclaredField("args")
            val argsType = argsField.type
            //args是一个Object[]
            if(argsType.isArray) {
                // Access is opened only once args is known to be an array; if it is not, the
                // method returns null.
                argsField.isAccessible = true
                return  argsField.get(delegate) as Array<Any?>
            }

        }catch (t:Throwable){
            LogUtil.printStackTrace(t)
        }
        return null
    }
}
