/*
 * Sends HTTP requests through the BaseOkHttpClient builder, and each method picks its own body
 * style: form or JSON post, get, or multipart upload. Every method adds its parameters or parts,
 * then the url, any header and the tag, builds the request and passes callBack to it. The class
 * keeps no fields, so calls share no state. The companion holds a standalone URL-encoding helper.
 */
package com.welvarix.hyzn.cengtry_ipad.http.okhttp

import java.io.File
import java.net.URLEncoder
import java.nio.charset.Charset

class RequestModelImpl : RequestModel {
    override fun postRequest(
        url: String,
        tag: String,
        type: Int,
        params: List<RequestParameter>,
        callBack: BaseCallBack<String>
    ) {
        // type chooses the body: 1 sends params as a form and 2 sends them as JSON. Any other
        // value builds nothing, so callBack is never called.
        when (type) {
            1 -> {
                BaseOkHttpClient.newBuilder()
                    .addParamList(params)
                    .formPost()
                    .url(url)
                    .tag(tag)
                    .build().
                    enqueue(callBack);
            }
            2 -> {
                BaseOkHttpClient.newBuilder()
                    .addParamList(params)
                    .json()
                    .url(url)
                    .tag(tag)
                    .build().enqueue(callBack)
            }
        }
    }

    override fun getRequest(
        url: String,
        tag: String,
        params: List<RequestParameter>,
        callBack: BaseCallBack<String>
    ) {
        // Params go to the same addParamList the posts use, while get() selects the method instead
        // of a body style.
        BaseOkHttpClient.newBuilder()
            .addParamList(params)
            .get()
            .url(url)
            .tag(tag)
            .build()
            .enqueue(callBack)
    }

    override fun postFileRequest(
        url: String,
        tag: String,
        map: Map<String, String>,
        mapFile: Map<String, File>,
        callBack: BaseCallBack<String>
    ) {
        // map holds the text fields and mapFile the files, and both go to postMultipart; no
        // parameter list is used.
        BaseOkHttpClient.newBuilder()
            .postMultipart(map, mapFile)
            .url(url)
            .tag(tag)
            .build()
            .enqueue(callBack)
    }

    override fun postFileRequestTo(
        url: String,
        tag: String,
        tokenKey: String,
        map: Map<String, String>,
        mapFile: Map<String, File>,
        callBack: BaseCallBack<String>
    ) {
        // Same as postFileRequest, except that it adds tokenKey as a header named "tokenKey" and
        // finishes with execute(callBack) rather than enqueue(callBack).
        BaseOkHttpClient.newBuilder()
            .postMultipart(map, mapFile)
            .url(url)
            .addHeader("tokenKey",tokenKey)
            .tag(tag)
            .build()
            .execute(callBack)
    }

    /**
     * Account and password are added as form parameters; the form body does the URL encoding.
     */
    fun postSubmit(url: String, account: String, password: String, callBack: BaseCallBack<String>) {
        // Always sends the fixed header key1: value1 and the fixed tag "1", whatever url is given.
        BaseOkHttpClient.newBuilder()
            .addParam("username", account)
            .addParam("password", password)
            .addHeader("key1", "value1")
            .formPost()
            .url(url)
            .tag("1")
            .build().
            enqueue(callBack);
    }

    companion object {
        //URL编码，空值或出错时返回空串
        fun toURLEncoded(paramString: String?): String{
            // Null and empty input both return an empty string before any encoding is tried.
            if (paramString == null || paramString == "") {
                return ""
            }
            try {
                val str = paramString
                // Encoding to UTF-8 bytes and decoding back leaves a well-formed string unchanged,
                // so the result is URLEncoder's own: "a b&c" becomes "a+b%26c".
                val bytes = str.toByteArray(Charsets.UTF_8)
                val reString = String(bytes, Charset.forName("UTF-8"))
                val strEncode = URLEncoder.encode(reString, "UTF-8")
                return strEncode;
            } catch (e: Exception) {
                return ""
            }
        }
    }
}
