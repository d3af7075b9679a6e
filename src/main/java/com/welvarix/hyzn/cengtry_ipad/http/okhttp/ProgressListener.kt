/*
 * Callback contract for reporting percent progress and completion of a read.
 */
package com.welvarix.hyzn.cengtry_ipad.http.okhttp

interface ProgressListener {
    fun onProgress(mProgress: Int, contentSize: Long)
    fun onDone(totalSize: Long)
}
