/*
 * Abstract base screen. onCreate builds the view through the subclass hooks, then binds
 * WebSocketService. Once connected, the service registers this screen as its listener, and from
 * then on sendText goes through the service.
 */
package com.welvarix.hyzn.intelligent_office.socket.view

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import androidx.appcompat.app.AppCompatActivity
import com.welvarix.hyzn.intelligent_office.socket.bean.ErrorResponse
import com.welvarix.hyzn.intelligent_office.socket.service.WebSocketService

/**
 * A screen bound to WebSocketService: it gets the connection's events on the main thread and can
 * send text through it.
 */
abstract class WebSocketActivity : AppCompatActivity() {

    private var mWebSocketService: WebSocketService? = null

    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            mWebSocketService = (service as WebSocketService.WebSocketBinder).getService()
            mWebSocketService!!.setListener(this@WebSocketActivity)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Called when the service's process stops unexpectedly; sendText then falls back to
            // the local error.
            mWebSocketService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(setLayoutId())
        initUI()
        initData()
        // Binding is asynchronous, so initData runs before the service is attached, and a sendText
        // made from it gets the not-bound error. BIND_AUTO_CREATE creates the service, which
        // connects in its onCreate.
        bindService(Intent(this, WebSocketService::class.java), mServiceConnection, Context.BIND_AUTO_CREATE)
    }

    abstract fun setLayoutId(): Int

    abstract fun initUI()

    abstract fun initData()

    //连接成功
    open fun onConnected() {
    }

    //收到文本消息
    abstract fun onMessageResponse(message: String)

    //发送失败
    abstract fun onSendMessageError(error: ErrorResponse)

    fun sendText(text: String) {
        val service = mWebSocketService
        if (service != null) {
            service.sendText(text)
        } else {
            // Reported synchronously on the caller's thread, unlike the service's errors, which
            // are posted.
            onSendMessageError(ErrorResponse(text, "WebSocketService not bound"))
        }
    }

    override fun onDestroy() {
        // a screen that set itself later stays the listener
        if (mWebSocketService?.listener === this) mWebSocketService?.setListener(null)
        // If no other screen is bound and the service was never started, unbinding lets the system
        // destroy it, which closes the connection.
        unbindService(mServiceConnection)
        super.onDestroy()
    }
}
