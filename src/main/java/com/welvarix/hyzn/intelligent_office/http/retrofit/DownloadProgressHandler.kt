/*
 * Moves download progress onto the main thread. sendMessage, callable from any thread, wraps the
 * bean in a message. The main-looper handler unpacks it and calls onProgress.
 */
package com.welvarix.hyzn.intelligent_office.http.retrofit

import android.os.Looper
import android.os.Message

/**
 * 下载进度的progressHandler类。
 */
abstract class DownloadProgressHandler : ProgressHandler() {
    protected var mHandler: ResponseHandler = ResponseHandler(this, Looper.getMainLooper())

    override fun sendMessage(progressBean: ProgressBean) {
        mHandler.obtainMessage(DOWNLOAD_PROGRESS, progressBean).sendToTarget()
    }

    protected override fun handleMessage(message: Message) {
        when (message.what) {
            DOWNLOAD_PROGRESS -> {
                val pb = message.obj as ProgressBean
                onProgress(pb.bytesRead, pb.contentLength, pb.isDone)
            }
        }
    }

    companion object {
        private const val DOWNLOAD_PROGRESS = 0x1
    }
}
