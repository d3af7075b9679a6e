/*
 * A lazily created singleton shares one OkHttpClient across three ways of running a request built
 * by BaseOkHttpClient. A request is either enqueued with results posted to the main thread, run on
 * the calling thread with IOException passed to onFailure, or run on the calling thread with
 * exceptions left to the caller. Each path reads the whole body into a string and closes the
 * response before a callback runs.
 */
package com.welvarix.hyzn.cengtry_ipad.http.okhttp

import android.os.Handler
import android.os.Looper
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Runs the requests that BaseOkHttpClient builds on one shared OkHttpClient: a 2xx reply goes to
 * onSuccess with its body, any other code to onError, an IOException to onFailure.
 */
class OkHttpManage private constructor() {

    private val okHttpClient = OkHttpClient()

    //回调切回主线程
    private val mHandler = Handler(Looper.getMainLooper())

    //异步请求，回调在主线程
    fun request(client: BaseOkHttpClient, callBack: BaseCallBack<out String?>) {
        okHttpClient.newCall(client.buildRequest()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mHandler.post { callBack.onFailure(call, e) }
            }

            override fun onResponse(call: Call, response: Response) {
                val body: String
                try {
                    // Reading and closing happen on OkHttp's worker thread, so the main thread
                    // gets only the string. A failed read is reported as onFailure, and neither
                    // onSuccess nor onError follows.
                    body = response.use { it.body!!.string() }
                } catch (e: IOException) {
                    mHandler.post { callBack.onFailure(call, e) }
                    return
                }
                mHandler.post {
                    if (response.isSuccessful) callBack.onSuccess(body) else callBack.onError(response.code)
                }
            }
        })
    }

    //同步请求，回调在调用线程
    fun execute(client: BaseOkHttpClient, callBack: BaseCallBack<out String?>) {
        val call = okHttpClient.newCall(client.buildRequest())
        try {
            deliver(call.execute(), callBack)
        } catch (e: IOException) {
            callBack.onFailure(call, e)
        }
    }

    //同步请求，异常抛给调用者
    @Throws(Throwable::class)
    fun executes(client: BaseOkHttpClient, callBack: BaseCallBack<Any>) {
        deliver(okHttpClient.newCall(client.buildRequest()).execute(), callBack)
    }

    private fun deliver(response: Response, callBack: BaseCallBack<*>) {
        response.use {
            // use closes the response even when reading the body throws.
            if (it.isSuccessful) callBack.onSuccess(it.body!!.string()) else callBack.onError(it.code)
        }
    }

    companion object {
        private var instance: OkHttpManage? = null

        @Synchronized
        fun getInstance(): OkHttpManage? {
            if (instance == null) {
                instance = OkHttpManage()
            }
            return instance
        }
    }
}
