/*
 * Turns fluent builder settings into an OkHttp Request and hands that request to the shared
 * OkHttpManage instance to be run. A caller gets a Builder from newBuilder(), sets the URL,
 * method, body kind, headers and parameters, then calls build(). buildRequest() reads those
 * settings only when it runs. For GET it adds the parameters to the query string. For POST it
 * picks one body encoding, using the explicit body type first and the JSON flag second.
 */
package com.welvarix.hyzn.cengtry_ipad.http.okhttp

import android.net.Uri
import android.util.Log
import java.io.File
import java.net.URLEncoder
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from Builder.build(). The client keeps a
 * reference to the Builder itself, so changes made to the Builder after build() still show up in
 * the next buildRequest().
 */
class BaseOkHttpClient private constructor(private val mBuilder: Builder) {

    /**
     * The setters return the same Builder for chaining, and the last call wins. For example,
     * postForm() after postString() changes type to "Form", but postString stays set and is not
     * used.
     */
    class Builder {
        var url: String? = null
        var tag: Any? = null
        var method = "GET"
        /**
         * params starts as an empty list, so buildRequest can read it without a null check.
         * headers stays null until the first addHeader, and while it is null no Headers object is
         * set.
         */
        var params: MutableList<RequestParameter>? = ArrayList()
        var headers: MutableList<RequestParameter>? = null
        /**
         * When type is set, it decides the POST body ahead of isJsonParam. It is "String", "Form",
         * "File" or "Multipart".
         */
        var type: String? = null
        var postString: String? = null
        var postFile: File? = null
        var maps: Map<String, String>? = null
        var mapFiles: Map<String, File>?=null

        /**
         * 是否是json提交
         */
        var isJsonParam = false

        fun url(url: String?): Builder {
            this.url = url
            return this
        }

        fun tag(tag: Any?): Builder {
            this.tag = tag
            return this
        }

        fun get(): Builder {
            this.method = "GET"
            return this
        }

        /**
         * post() also turns on JSON encoding, so a plain post() with no type sends the params as a
         * JSON object.
         */
        fun post(): Builder {
            this.method = "POST"
            isJsonParam = true
            return this
        }

        /**
         * 设置上传的类型为String类型
         * @param postString
         * @return
         */
        fun postString(postString: String?): Builder {
            this.method = "POST"
            this.type = "String"
            this.postString = postString
            return this
        }

        /**
         *  设置上传的类型为普通的表单类型
         * @return
         */
        fun postForm():Builder {
            this.method = "POST"
            this.type = "Form"
            return this
        }

        /**
         * 设置上传的类型为文件
         * @param file
         * @return
         */
        fun postFile(file: File?):Builder {
            this.method = "POST"
            this.type = "File"
            this.postFile = file
            return this
        }

        /**
         * Either map may be null, and a null map adds no parts.
         */
        fun postMultipart(map: Map<String, String>?, mapFile: Map<String, File>?):Builder {
            this.method = "POST"
            this.type = "Multipart"
            this.maps = map
            this.mapFiles = mapFile
            return this
        }


        /**
         * json() and post() leave the same state, because json() sets the flag and post() sets it
         * again.
         */
        fun json(): Builder {
            isJsonParam = true
            return post()
        }

        /**
         * formPost() changes only the method. isJsonParam stays false unless post() or json() ran
         * earlier, so with no type the params go out as a FormBody.
         */
        fun formPost(): Builder {
            this.method = "POST"
            return this
        }

        fun addParam(key: String?, value: String?): Builder {
            if (params == null)
                params = ArrayList()
            params!!.add(RequestParameter(key, value))
            return this
        }

        /**
         * The given list replaces any params added before, and null entries are dropped.
         */
        fun addParamList(list: List<RequestParameter?>):Builder {
            if (params == null)
                params = ArrayList()
            params = list.filterNotNull().toMutableList()
            return this
        }

        /**
         * 设置请求头
         * @param key
         * @param value
         * @return
         */
        fun addHeader(key: String?, value: String?):Builder {

            if (this.headers == null)
                this.headers = ArrayList()
            this.headers!!.add(RequestParameter(key, value))
            return this
        }

        fun form():Builder {
            return this
        }

        fun build(): BaseOkHttpClient {
            return BaseOkHttpClient(this)
        }

    }

    //生成请求的 request
    fun buildRequest(): Request {

        val builder = Request.Builder()
        if (mBuilder.method == "GET") {

            val url = buildGetRequestParam()
            // url must be set before a GET is built, because the null assertion throws otherwise.
            builder.url(url!!).tag(mBuilder.tag)
            if (mBuilder.headers != null)
                builder.headers(appendHeaders())
            builder.get()

        }
        else if (mBuilder.method == "POST") {
            builder.url(mBuilder.url!!).tag(mBuilder.tag)
            if (mBuilder.headers != null)
                builder.headers(appendHeaders())
            // If buildPostRequestParam throws JSONException, the trace is printed and no body is
            // attached. build() then runs with only the URL, tag and headers set.
            try {
                builder.post(buildPostRequestParam())
            } catch (e: JSONException) {

                e.printStackTrace()
            }

        }

        return builder.build()
    }

    private fun appendHeaders(): Headers {
        val headerBuilder = Headers.Builder()
        // Headers whose value is null are skipped. A non-null value needs a non-null key, or the
        // assertion throws.
        for (params in mBuilder.headers!!) {
            if (params.obj == null)
                continue
            headerBuilder.add(params.key!!, params.obj!!.toString())
        }
        return headerBuilder.build()
    }

    // 拼接请求的参数 (geturl后面的)
    private fun buildGetRequestParam(): String? {

        if (mBuilder.params!!.size <= 0) {
            return mBuilder.url
        }
        val builder = Uri.parse(mBuilder.url).buildUpon()
        for (params in mBuilder.params!!) {

            builder.appendQueryParameter(params.key, if (params.obj == null) "" else params.obj!!.toString())
        }
        Log.e("入参GET=", "" + builder.build().toString())
        return builder.build().toString()

    }

    // 获取 requestBody
    @Throws(JSONException::class)
    private fun buildPostRequestParam(): RequestBody {
        if (mBuilder.type != null) {
            if (mBuilder.type == "String") {
                // The postString body is sent with a text/xml content type, whatever its content
                // is.
                return RequestBody.create(MEDIA_TYPE_TEXT, mBuilder.postString!!)

            } else if (mBuilder.type == "Form") {

                // Each pair is written as key=value followed by '&'. For example, k="a b" and
                // v=null gives "a+b=&", which becomes "a+b=" after trimming.
                val builder = StringBuilder()
                // Keys and values are URL-encoded, so "a=1&b=" arrives as one value.
                for (params in mBuilder.params!!) {
                    builder.append(URLEncoder.encode(params.key, "UTF-8"))
                    builder.append("=")
                    builder.append(URLEncoder.encode(if (params.obj == null) "" else params.obj!!.toString(), "UTF-8"))
                    builder.append("&")
                }
                // drop the trailing '&' (nothing to drop when there are no params)
                if (builder.isNotEmpty())
                    builder.deleteCharAt(builder.length - 1)
                Log.e("入参--", "" + builder.toString())
                return RequestBody.create(MEDIA_TYPE_NORAML_FORM, builder.toString())
            } else if (mBuilder.type == "File") {
                // The file is sent as an octet-stream body, and postFile must be non-null here.
                return RequestBody.create(MEDIA_TYPE_STREAM, mBuilder.postFile!!)
            } else if (mBuilder.type == "Multipart") {

                // Text fields are added first, then files. Both come from the maps given to
                // postMultipart, not from params.
                val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                if (mBuilder.maps != null) {
                    for (next in mBuilder.maps!!.keys) {
                        builder.addFormDataPart(next, mBuilder.maps!![next]!!)
                    }
                }
                if (mBuilder.mapFiles != null) {
                    for (next in mBuilder.mapFiles!!.keys) {
                        builder.addFormDataPart("file", mBuilder.mapFiles!![next]!!.name, RequestBody.create("image/*".toMediaTypeOrNull(), mBuilder.mapFiles!![next]!!))
                    }
                }
                return builder.build()
            }
        }

        // Each param becomes one JSON member. For example, params a="1" and b="x" produce
        // {"a":"1","b":"x"}, sent as application/json.
        if (mBuilder.isJsonParam) {
            val jsonObject = JSONObject()
            for (params in mBuilder.params!!) {
                jsonObject.put(params.key, params.obj)
            }
            val json = jsonObject.toString()
            Log.e("入参json=", "" + json)
            return RequestBody.create(MEDIA_TYPE_JSON, json)
        } else {
            // This is the fallback form encoding. FormBody encodes the pairs, null values become
            // "" and keys must be non-null.
            val formBody = FormBody.Builder()
            for (params in mBuilder.params!!) {
                formBody.add(params.key!!, if (params.obj == null) "" else params.obj!!.toString())
                Log.e("入参form=", params.key!! + "=" + if (params.obj == null) "" else params.obj!!.toString())
            }
            return formBody.build()
        }
    }

    /**
     * enqueue, execute and executes each pass this client and the callback to the matching method
     * on the shared OkHttpManage instance. The instance is asserted non-null.
     */
    fun enqueue(callBack: BaseCallBack<out String?>) {
        OkHttpManage.getInstance()!!.request(this,callBack)
    }

    fun execute(callBack:BaseCallBack<out String?>) {
        OkHttpManage.getInstance()!!.execute(this,callBack)
    }

    @Throws(Throwable::class)
    fun executes(callBack:BaseCallBack<Any>) {
        OkHttpManage.getInstance()!!.executes(this,callBack)
    }

    companion object {

        // media types

        private val MEDIA_TYPE_NORAML_FORM = "application/x-www-form-urlencoded;charset=utf-8".toMediaTypeOrNull()!!
        private val MEDIA_TYPE_MULTIPART_FORM = "multipart/form-data;charset=utf-8".toMediaTypeOrNull()!!
        private val MEDIA_TYPE_STREAM = "application/octet-stream".toMediaTypeOrNull()!!
        private val MEDIA_TYPE_TEXT = "text/xml; charset=UTF-8".toMediaTypeOrNull()!!
        private val MEDIA_TYPE_MARKDOWN = "text/x-markdown; charset=utf-8".toMediaTypeOrNull()!!
        private val MEDIA_TYPE_JSON = "application/json;charset=utf-8".toMediaTypeOrNull()!!

        /**
         * Each call returns a new Builder with method GET, an empty params list and no headers.
         */
        fun newBuilder(): Builder {
            return Builder()
        }
    }
}
