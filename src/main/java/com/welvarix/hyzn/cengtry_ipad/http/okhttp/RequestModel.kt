/*
 * Declares the request operations callers use: form or JSON post, get, and multipart file upload.
 * Each takes a url, a tag and a BaseCallBack typed on String.
 */
package com.welvarix.hyzn.cengtry_ipad.http.okhttp

import java.io.File

interface RequestModel {
    //post请求
    fun postRequest(
        url: String,
        tag: String,
        type: Int,
        params: List<RequestParameter>,
        callBack: BaseCallBack<String>
    );

    //get请求
    fun getRequest(
        url: String,
        tag: String,
        params: List<RequestParameter>,
        callBack: BaseCallBack<String>
    );

    //上传文件
    fun postFileRequest(
        url: String,
        tag: String,
        map: Map<String, String>,
        mapFile: Map<String, File>,
        callBack: BaseCallBack<String>
    )

    /**
     * Takes the same inputs as postFileRequest plus a tokenKey string.
     */
    fun postFileRequestTo(
        url: String,
        tag: String,
        tokenKey: String,
        map: Map<String, String>,
        mapFile: Map<String, File>,
        callBack: BaseCallBack<String>
    )
}
