/*
 * Each start with a URL gets its own thread. The OkHttp client wraps every response body so that
 * reading it reports progress to progressHandler as ProgressBean messages. Once the file is
 * written, install and stopSelf run on the main thread, and every failure path stops with the same
 * startId.
 */
package com.welvarix.hyzn.intelligent_office.utils

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.content.FileProvider
import com.welvarix.hyzn.intelligent_office.http.retrofit.DownloadProgressHandler
import com.welvarix.hyzn.intelligent_office.http.retrofit.ProgressBean
import com.welvarix.hyzn.intelligent_office.http.retrofit.ProgressListener
import com.welvarix.hyzn.intelligent_office.http.retrofit.ProgressResponseBody
import java.io.File
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads the APK named by the "apkUrl" extra on a worker thread into
 * getExternalFilesDir("cache"), then opens the system installer on it.
 */
class DownLoadService : Service() {

    /**
     * Brings the finished download back to the main thread, where the installer activity is
     * started.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    //下载进度，在主线程
    private val progressHandler = object : DownloadProgressHandler() {
        override fun onProgress(progress: Long, total: Long, done: Boolean) {
            LogUtil.e("下载进度：$progress/$total")
        }
    }

    private val client = OkHttpClient.Builder()
        .addNetworkInterceptor { chain ->
            val response = chain.proceed(chain.request())
            // Progress is reported as the wrapped body is consumed, that is, while download copies
            // it into the file.
            response.newBuilder().body(ProgressResponseBody(response.body, object : ProgressListener {
                override fun onProgress(progress: Long, total: Long, done: Boolean) {
                    val bean = ProgressBean()
                    bean.bytesRead = progress
                    bean.contentLength = total
                    bean.isDone = done
                    progressHandler.sendMessage(bean)
                }
            })).build()
        }
        .build()

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val apkUrl = intent?.getStringExtra("apkUrl")
        if (apkUrl == null) {
            // stopSelf(startId) stops the service only if no later start has arrived, so one
            // failed request does not end another download that is still running.
            stopSelf(startId)
        } else {
            Thread { download(apkUrl, startId) }.start()
        }
        // START_NOT_STICKY means a killed service is not recreated and a download cut short is not
        // resumed.
        return START_NOT_STICKY
    }

    private fun download(apkUrl: String, startId: Int) {
        try {
            client.newCall(Request.Builder().url(apkUrl).build()).execute().use { response ->
                if (!response.isSuccessful) {
                    LogUtil.e("下载失败：" + response.code)
                    stopSelf(startId)
                    return
                }
                // The file name is fixed, so each download overwrites the previous update.apk.
                val file = File(getExternalFilesDir("cache"), "update.apk")
                // The body is streamed straight into the file. The inner use closes the file and
                // the outer use closes the response.
                file.outputStream().use { response.body!!.byteStream().copyTo(it) }
                mainHandler.post {
                    install(file)
                    stopSelf(startId)
                }
            }
        } catch (e: IOException) {
            LogUtil.e("下载失败：$e")
            stopSelf(startId)
        }
    }

    //打开安装界面
    private fun install(file: File) {
        val intent = Intent(Intent.ACTION_VIEW)
        // Needed because the activity is started from a Service context, which has no task of its
        // own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // From Android 7.0 a file URI cannot be shared with another app, so a content URI from
        // FileProvider is used instead. Its authority must match a provider declared as
        // packageName.fileprovider.
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        } else {
            Uri.fromFile(file)
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        startActivity(intent)
    }
}
