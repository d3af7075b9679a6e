/*
 * Sets the progress path subclasses complete: sendMessage posts a ProgressBean, and
 * ResponseHandler receives it on its looper and forwards it to handleMessage, which turns it into
 * onProgress.
 */
package com.welvarix.hyzn.intelligent_office.http.retrofit

import android.os.Handler
import android.os.Looper
import android.os.Message

/**
 * 对外暴露的抽象的progressHandler类
 */
abstract class ProgressHandler {

    abstract fun sendMessage(progressBean: ProgressBean)

    protected abstract fun handleMessage(message: Message)

    protected abstract fun onProgress(progress: Long, total: Long, done: Boolean)

    protected class ResponseHandler(// 继承Handler，需要重写的方法
            private val mProgressHandler: ProgressHandler,
            looper: Looper?
    ) : Handler(looper!!) {

        override fun handleMessage(msg: Message) {
            mProgressHandler.handleMessage(msg)
        }
    }
}
