/*
 * Addresses are rebuilt from the "login_info" preferences on every call, so a newly saved ip or
 * port applies to the next request. The public functions differ only in the scheme and path they
 * put around host(). URL_ID is fixed for the life of the process.
 */
package com.welvarix.hyzn.cengtry_ipad.http

import android.content.Context
import java.util.UUID

/**
 * Server addresses, built from the ip and port that IpSettingActivity saves in "login_info".
 * An empty port means the address has no ":port"; nothing saved means the defaults below.
 */
object HttpUrl {
    private const val DEFAULT_IP = "127.0.0.1"
    private const val DEFAULT_PORT = "8080"

    /**
     * clientId of this app run: sent in every WebSocket subscription and ends the WebSocket URL.
     */
    @JvmField
    val URL_ID: String = UUID.randomUUID().toString().replace("-", "")

    fun getURL_ID(): String {
        return URL_ID
    }

    //ip[:port]
    private fun host(context: Context): String {
        val sp = context.getSharedPreferences("login_info", Context.MODE_PRIVATE)
        val ip = sp.getString("ip", null)
        // Only an absent "port" key takes DEFAULT_PORT. A port saved as "" yields the bare ip,
        // while an unsaved port yields ip + ":8080".
        val port = sp.getString("port", DEFAULT_PORT)
        val host = if (ip.isNullOrEmpty()) DEFAULT_IP else ip
        return if (port.isNullOrEmpty()) host else "$host:$port"
    }

    //业务接口，以 / 结尾
    fun Http(context: Context): String {
        return "http://" + host(context) + "/api/"
    }

    //服务器根地址，不以 / 结尾
    fun http(context: Context): String {
        return "http://" + host(context)
    }

    //登录认证
    fun tablet(context: Context): String {
        return "http://" + host(context) + "/tablet/"
    }

    fun login(context: Context): String {
        return "http://" + host(context) + "/login/"
    }

    //WebSocket
    fun getUrl(context: Context): String {
        return "ws://" + host(context) + "/websocket/" + URL_ID
    }
}
