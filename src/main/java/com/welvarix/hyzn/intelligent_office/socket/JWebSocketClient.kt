/*
 * Base WebSocket client whose callbacks only log. Subclasses that override them call super first,
 * so each event is logged before it is handled. Constructing a client does not connect it;
 * connect() must be called.
 */
package com.welvarix.hyzn.intelligent_office.socket

import com.welvarix.hyzn.intelligent_office.utils.LogUtil
import java.net.URI
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

/**
 * The WebSocket connection; its callbacks run on the client's own thread. WebSocketService
 * overrides them to pass events on.
 */
open class JWebSocketClient(serverUri: URI) : WebSocketClient(serverUri) {

    override fun onOpen(handshakedata: ServerHandshake?) {
        LogUtil.e("JWebSocketClient", "onOpen")
    }

    override fun onMessage(message: String?) {
        // Logs the raw text, which may be null.
        LogUtil.e("JWebSocketClient", message)
    }

    override fun onClose(code: Int, reason: String?, remote: Boolean) {
        LogUtil.e("JWebSocketClient", "onClose $code $reason")
    }

    override fun onError(ex: Exception?) {
        LogUtil.e("JWebSocketClient", "onError $ex")
    }
}
