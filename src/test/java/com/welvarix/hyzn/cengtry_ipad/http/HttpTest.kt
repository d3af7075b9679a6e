/*
 * Checks how BaseOkHttpClient builds GET, form and JSON requests, how its enqueue path reports
 * success, an HTTP error and a connection failure against an in-process MockWebServer, and which
 * addresses HttpUrl derives from the ip and port saved in login_info. send drives one form POST
 * and polls the Robolectric main looper until a callback records its outcome.
 */
package com.welvarix.hyzn.cengtry_ipad.http

import android.content.Context
import android.os.Looper
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseCallBack
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseOkHttpClient
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.RequestParameter
import java.io.IOException
import okhttp3.Call
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HttpTest {

    /**
     * Writes the request body into an okio Buffer and reads it back as UTF-8; it only suits
     * requests that have a body, since it asserts one with !!.
     */
    private fun bodyOf(request: Request): String = Buffer().also { request.body!!.writeTo(it) }.readUtf8()

    @Test
    fun builderMakesGetFormAndJsonRequests() {
        // A null value still goes into the query string with an empty value, so the URL ends in
        // b=.
        val get = BaseOkHttpClient.newBuilder().addHeader("token", "t1").addParam("a", "1").addParam("b", null)
            .get().url("http://127.0.0.1/api/list").tag("1").build().buildRequest()
        assertEquals("GET", get.method)
        assertEquals("http://127.0.0.1/api/list?a=1&b=", get.url.toString())
        assertEquals("t1", get.header("token"))
        assertNull(get.body)

        val form = BaseOkHttpClient.newBuilder().addParamList(listOf(RequestParameter("a", "1"), RequestParameter("b", "x y")))
            .formPost().url("http://127.0.0.1/api/save").build().buildRequest()
        assertEquals("POST", form.method)
        assertEquals("application/x-www-form-urlencoded", form.body!!.contentType().toString())
        // Form encoding turns the space in x y into %20.
        assertEquals("a=1&b=x%20y", bodyOf(form))

        // In a JSON post a null value is left out, so gone never appears in the body, and nothing
        // is added to the URL.
        val json = BaseOkHttpClient.newBuilder().addParam("name", "n").addParam("gone", null)
            .post().url("http://127.0.0.1/api/add").build().buildRequest()
        assertEquals("POST", json.method)
        assertEquals("http://127.0.0.1/api/add", json.url.toString())
        assertEquals("application/json;charset=utf-8", json.body!!.contentType().toString())
        assertEquals("{\"name\":\"n\"}", bodyOf(json))
    }

    /** What reached the callback: "success:body", "error:code" or "failure:exception". */
    private fun send(url: String): String {
        var result: String? = null
        BaseOkHttpClient.newBuilder().addParam("k", "v").formPost().url(url).tag("1").build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) { result = "success:$t" }
                override fun onError(code: Int) { result = "error:$code" }
                override fun onFailure(call: Call, e: IOException) { result = "failure:$e" }
            })
        // The main looper is idled every 10 ms for at most 10 seconds, so a callback delivered
        // through it gets to run; if none arrives, the result reads no callback.
        val deadline = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result ?: "no callback"
    }

    @Test
    fun requestIsAnsweredRefusedOrFails() {
        val server = MockWebServer()
        // MockWebServer answers in the order responses are enqueued: the first send gets 200 with
        // the JSON body, the second gets 500.
        server.enqueue(MockResponse().setBody("{\"code\":200}"))
        server.enqueue(MockResponse().setResponseCode(500).setBody("boom"))
        server.start()
        val url = server.url("/api/projectInfo/list").toString()
        assertEquals("success:{\"code\":200}", send(url))
        val recorded = server.takeRequest()
        assertEquals("POST", recorded.method)
        assertEquals("/api/projectInfo/list", recorded.path)
        assertEquals("k=v", recorded.body.readUtf8())
        assertEquals("error:500", send(url))
        // After shutdown nothing listens on the port, so the third send ends in onFailure with the
        // connection error.
        server.shutdown()
        assertTrue(send(url).startsWith("failure:"))
    }

    @Test
    fun addressesComeFromSavedIpAndPort() {
        val context = RuntimeEnvironment.getApplication()
        val prefs = context.getSharedPreferences("login_info", Context.MODE_PRIVATE)
        assertEquals("http://127.0.0.1:8080/api/", HttpUrl.Http(context))

        // commit writes synchronously, so the next HttpUrl call already sees the new values.
        prefs.edit().putString("ip", "10.1.2.3").putString("port", "9000").commit()
        assertEquals("http://10.1.2.3:9000/api/", HttpUrl.Http(context))
        assertEquals("http://10.1.2.3:9000", HttpUrl.http(context))
        assertEquals("http://10.1.2.3:9000/tablet/", HttpUrl.tablet(context))
        assertEquals("http://10.1.2.3:9000/login/", HttpUrl.login(context))
        assertEquals("ws://10.1.2.3:9000/websocket/" + HttpUrl.URL_ID, HttpUrl.getUrl(context))

        // An empty port drops the colon as well, so every address ends at the host.
        prefs.edit().putString("ip", "host.example").putString("port", "").commit()
        assertEquals("http://host.example/api/", HttpUrl.Http(context))
        assertEquals("http://host.example", HttpUrl.http(context))
        assertEquals("ws://host.example/websocket/" + HttpUrl.getURL_ID(), HttpUrl.getUrl(context))
    }
}
