/*
 * A started or bound service that keeps one JWebSocketClient at a time in client. Socket callbacks
 * arrive on the client's thread and are posted to the shared main-thread handler, where listener,
 * destroyed and client are also read. All state checks therefore happen on one thread. A close
 * schedules reconnectRunnable after RECONNECT_DELAY unless the service was destroyed or the client
 * has already been replaced.
 */
package com.welvarix.hyzn.intelligent_office.socket.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Binder
import android.os.IBinder
import com.welvarix.hyzn.intelligent_office.socket.JWebSocketClient
import com.welvarix.hyzn.intelligent_office.socket.bean.ErrorResponse
import com.welvarix.hyzn.intelligent_office.socket.config.WebSocketSetting
import com.welvarix.hyzn.intelligent_office.socket.view.WebSocketActivity
import java.net.URI
import org.java_websocket.handshake.ServerHandshake

/**
 * Owns the WebSocket connection to WebSocketSetting's address: connects when created, connects
 * again a moment after every close (and on a network change when the setting asks for it), and
 * passes connection events and text frames to the bound WebSocketActivity on the main thread.
 */
class WebSocketService : Service() {

    private var client: JWebSocketClient? = null
    var listener: WebSocketActivity? = null
        private set
    private var destroyed = false
    private val delivery = WebSocketSetting.getResponseProcessDelivery()
    /**
     * One shared instance, so removeCallbacks can cancel a reconnect already queued, both before a
     * network-triggered connect and in onDestroy.
     */
    private val reconnectRunnable = Runnable { connect() }
    private val mBinder = WebSocketBinder()

    inner class WebSocketBinder : Binder() {
        fun getService(): WebSocketService = this@WebSocketService
    }

    //网络变化时重连
    private val networkReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // CONNECTIVITY_ACTION is sticky, so registering delivers the last broadcast at once,
            // and skipping it avoids a second connect at start. client?.isClosed != false is true
            // when there is no client or it is closed; any other socket is left alone.
            if (!isInitialStickyBroadcast && client?.isClosed != false) {
                delivery.removeCallbacks(reconnectRunnable)
                connect()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        connect()
        if (WebSocketSetting.isReconnectWithNetworkChanged()) {
            @Suppress("DEPRECATION")
            registerReceiver(networkReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after killing it, and onCreate then
        // connects again.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder {
        return mBinder
    }

    /**
     * The activity that receives the events; told at once when the connection is already open.
     */
    fun setListener(activity: WebSocketActivity?) {
        listener = activity
        if (activity != null && client?.isOpen == true) {
            // The identity check drops the notice if another activity has replaced the listener
            // before the post runs.
            delivery.post { if (listener === activity) activity.onConnected() }
        }
    }

    private fun connect() {
        val url = WebSocketSetting.getConnectUrl() ?: return
        // A new client is made for each attempt, because a WebSocketClient cannot be connected
        // again once closed.
        client = object : JWebSocketClient(URI(url)) {
            override fun onOpen(handshakedata: ServerHandshake?) {
                super.onOpen(handshakedata)
                delivery.post { listener?.onConnected() }
            }

            override fun onMessage(message: String?) {
                super.onMessage(message)
                if (message != null) {
                    delivery.post { listener?.onMessageResponse(message) }
                }
            }

            override fun onClose(code: Int, reason: String?, remote: Boolean) {
                super.onClose(code, reason, remote)
                delivery.post {
                    // This check runs on the main thread, where onDestroy sets destroyed. client
                    // === this ignores the close of a client that has been replaced, so only the
                    // latest close schedules a retry, 3000 ms later.
                    if (!destroyed && client === this) {
                        delivery.postDelayed(reconnectRunnable, RECONNECT_DELAY)
                    }
                }
            }
        }
        // connect() returns at once and opens the socket on the client's own thread. The callbacks
        // above report the outcome.
        client!!.connect()
    }

    //发送文本，未连接时报告给页面
    fun sendText(text: String) {
        val c = client
        if (c != null && c.isOpen) {
            c.send(text)
        } else {
            val error = ErrorResponse(text, "WebSocket not connected")
            // The error is posted even when sendText is called on the main thread, so the listener
            // always hears of it asynchronously.
            delivery.post { listener?.onSendMessageError(error) }
        }
    }

    override fun onDestroy() {
        // Set first, so the close triggered by client?.close() below, posted after this, schedules
        // no reconnect.
        destroyed = true
        delivery.removeCallbacks(reconnectRunnable)
        if (WebSocketSetting.isReconnectWithNetworkChanged()) {
            unregisterReceiver(networkReceiver)
        }
        client?.close()
        super.onDestroy()
    }

    companion object {
        private const val RECONNECT_DELAY = 3000L
    }
}
