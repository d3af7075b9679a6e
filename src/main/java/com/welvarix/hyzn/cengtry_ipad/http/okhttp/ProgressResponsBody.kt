/*
 * Wraps an OkHttp ResponseBody so that reading its bytes reports download progress to a
 * ProgressListener. Content type and length come straight from the wrapped body. source() wraps
 * the wrapped body's source once in a counting ForwardingSource. Each read through it then reports
 * either a percentage or, at end of stream, completion.
 */
package com.welvarix.hyzn.cengtry_ipad.http.okhttp

import android.util.Log
import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer

class ProgressResponsBody(private val responseBody: ResponseBody, private val listener: ProgressListener) :
    ResponseBody() {
    private var bufferedSource: BufferedSource? = null

    override fun contentType(): MediaType? {
        return responseBody.contentType()
    }

    override fun contentLength(): Long {
        return responseBody.contentLength()
    }

    /**
     * Built on the first call and cached, so every caller shares one buffered source and one
     * running byte count.
     */
    override fun source(): BufferedSource {
        if (bufferedSource == null) {
            bufferedSource = getSource(responseBody.source()).buffer()
        }
        return bufferedSource!!
    }

    private fun getSource(source: Source): Source {
        return object : ForwardingSource(source) {
            /**
             * totalSize caches the wrapped body's length, and sum counts the bytes read so far.
             */
            var totalSize: Long = 0
            var sum: Long = 0
            override fun read(sink: Buffer, byteCount: Long): Long {
                // The length is fetched on the first read, and fetched again on later reads while
                // it stays 0.
                if (totalSize == 0L) totalSize = contentLength()
                val bytesRead = super.read(sink, byteCount)
                // End of stream returns -1, which must not be subtracted from the count.
                sum += if (bytesRead != -1L) bytesRead else 0
                // Percent of the total, truncated: 512 of 2048 bytes gives 25.
                val progress = (sum * 1.0f / totalSize.toFloat() * 100).toInt()
                Log.i("///////////", totalSize.toString())
                // At end of stream onDone gets the total length; otherwise onProgress gets the
                // percentage.
                if (bytesRead == -1L) {
                    listener.onDone(totalSize)
                } else {
                    listener.onProgress(progress, totalSize)
                }
                return bytesRead
            }
        }
    }
}
