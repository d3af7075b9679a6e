/*
 * Process-wide settings held in plain fields that WebSocketService reads, so they must be set
 * before the service is created.
 */
package com.welvarix.hyzn.intelligent_office.socket.config

import android.os.Handler
import android.os.Looper

/**
 * Settings read by WebSocketService: the address to connect to, where responses are delivered,
 * and whether a network change triggers a reconnect.
 */
object WebSocketSetting {
    /**
     * Null until set; WebSocketService.connect returns without connecting while it is null.
     */
    private var connectUrl: String? = null
    private var responseDelivery: Handler? = null
    private var reconnectWithNetworkChanged = false

    fun setConnectUrl(url: String) {
        connectUrl = url
    }

    fun getConnectUrl(): String? {
        return connectUrl
    }

    /**
     * The main-thread handler that the service delivers connection events and messages through.
     */
    @Synchronized
    fun getResponseProcessDelivery(): Handler {
        // Created on the first call. The lock makes concurrent first callers share one handler
        // instead of each making its own.
        if (responseDelivery == null) {
            responseDelivery = Handler(Looper.getMainLooper())
        }
        return responseDelivery!!
    }

    fun setReconnectWithNetworkChanged(reconnect: Boolean) {
        // Read both when the service registers its network receiver and when it unregisters it, so
        // this value must not change while the service runs.
        reconnectWithNetworkChanged = reconnect
    }

    fun isReconnectWithNetworkChanged(): Boolean {
        return reconnectWithNetworkChanged
    }
}
