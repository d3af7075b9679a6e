/*
 * Wraps an OkHttp ResponseBody so that reading the body reports progress. Content type and length
 * come straight from the wrapped body. source wraps the wrapped body's source once in a counting
 * ForwardingSource and buffers it.
 */
package com.welvarix.hyzn.intelligent_office.http.retrofit

import java.io.IOException
import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer

/**
 * 带进度的ResponseBody
 */
class ProgressResponseBody(
        private val responseBody: ResponseBody?,//被代理的ResponseBody
        private val progressListener: ProgressListener//响应监听
) : ResponseBody() {//带进度的ResponseBody
    private var bufferedSource: BufferedSource? = null// BufferedSource

    override fun contentType(): MediaType? {
        return responseBody!!.contentType()
    }

    override fun contentLength(): Long {
        return responseBody!!.contentLength()
    }

    override fun source(): BufferedSource {
        // Caching the wrapper means repeated source calls share one running count instead of
        // restarting it at zero.
        if (bufferedSource == null) {//包装
            bufferedSource = source(responseBody!!.source()).buffer()
        }
        return bufferedSource!!
    }

    /**
     * 读取，回调进度接口
     * @param source Source
     * @return Source
     */
    private fun source(source: Source): Source {
        return object : ForwardingSource(source) {
            var totalBytesRead = 0L //当前读取字节数
            @Throws(IOException::class)
            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesRead = super.read(sink, byteCount) //当前读取字节数
                // For example, reads of 8192 and 4000 bytes followed by -1 report 8192, 12192 and
                // 12192, with done true only on the last report. The total passed along is the
                // wrapped body's contentLength, which OkHttp gives as -1 when the size is unknown.
                totalBytesRead += if (bytesRead != -1L) bytesRead else 0L//如果当前没读完，累加读取的字节数
                progressListener.onProgress(totalBytesRead, responseBody!!.contentLength(), bytesRead == -1L)//回调进度监听
                return bytesRead
            }
        }
    }
}
