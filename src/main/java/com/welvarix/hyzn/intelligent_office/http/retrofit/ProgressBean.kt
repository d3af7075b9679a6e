/*
 * One progress snapshot: bytes read, total length, finished flag.
 */
package com.welvarix.hyzn.intelligent_office.http.retrofit

class ProgressBean {
    var bytesRead: Long = 0
    var isDone: Boolean = false
    var contentLength: Long = 0
}
