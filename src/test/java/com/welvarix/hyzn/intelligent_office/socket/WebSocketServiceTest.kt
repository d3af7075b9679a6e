/*
 * Checks WebSocketService end to end against a real WebSocket served by MockWebServer. The test
 * points the service at the server, creates the service and registers its binder for bindService,
 * then starts an activity that binds to it. It then checks three things: a frame pushed by the
 * server reaches the activity's onMessageResponse, text from the activity's sendText reaches the
 * server, and destroying the service closes the socket. The listener callbacks hand their results
 * to the test thread through queues and a latch.
 */
package com.welvarix.hyzn.intelligent_office.socket

import android.content.ComponentName
import android.os.Looper
import com.welvarix.hyzn.intelligent_office.socket.bean.ErrorResponse
import com.welvarix.hyzn.intelligent_office.socket.config.WebSocketSetting
import com.welvarix.hyzn.intelligent_office.socket.service.WebSocketService
import com.welvarix.hyzn.intelligent_office.socket.view.WebSocketActivity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebSocketServiceTest {

    /**
     * A minimal WebSocketActivity that only records its callbacks. It uses a framework layout so
     * it needs no app resources.
     */
    class PushActivity : WebSocketActivity() {
        var connected = false
        val messages = ArrayList<String>()
        override fun setLayoutId(): Int = android.R.layout.simple_list_item_1
        override fun initUI() {}
        override fun initData() {}
        override fun onConnected() { connected = true }
        override fun onMessageResponse(message: String) { messages.add(message) }
        override fun onSendMessageError(error: ErrorResponse) {}
    }

    /**
     * Polls for up to 10 seconds. Each round runs queued main-looper work and then sleeps 10 ms so
     * work from other threads can arrive. The final assert fails the test if the condition never
     * came true.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    @Test
    fun pushedFrameReachesTheBoundActivityAndTextGoesBack() {
        val serverSide = LinkedBlockingQueue<WebSocket>()
        val received = LinkedBlockingQueue<String>()
        val closed = CountDownLatch(1)
        val server = MockWebServer()
        // The server side stores its socket when the upgrade opens and queues every text frame it
        // receives.
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { serverSide.add(webSocket) }
            override fun onMessage(webSocket: WebSocket, text: String) { received.add(text) }
            // Answering the client's close lets the close handshake finish, and onClosed, which
            // releases the latch, only fires after that.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { closed.countDown() }
        }))
        server.start()
        // The path set here is checked later against the upgrade request the server received.
        WebSocketSetting.setConnectUrl("ws://127.0.0.1:${server.port}/websocket/client1")

        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(WebSocketService::class.java).create()
        // Robolectric only hands a binder to bindService for a component registered this way.
        // Registering this service's own onBind result means the activity talks to the instance
        // created above.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, WebSocketService::class.java), service.get().onBind(null))
        val activity = Robolectric.buildActivity(PushActivity::class.java).setup().get()

        idleUntil { activity.connected }
        assertEquals("/websocket/client1", server.takeRequest().path)
        // Takes the server end of the connection; !! fails the test if the upgrade never opened
        // within 5 seconds.
        val socket = serverSide.poll(5, TimeUnit.SECONDS)!!
        socket.send("{\"type\":\"two\",\"rows\":\"{}\"}")
        idleUntil { activity.messages.isNotEmpty() }
        assertEquals("{\"type\":\"two\",\"rows\":\"{}\"}", activity.messages[0])

        // The text must arrive at the server unchanged, so the queue is compared with the exact
        // string that was sent.
        activity.sendText("{\"clientId\":\"client1\"}")
        assertEquals("{\"clientId\":\"client1\"}", received.poll(5, TimeUnit.SECONDS))

        // Destroying the service is expected to close the connection, which the latch confirms
        // from the server side.
        service.destroy()
        assertTrue(closed.await(5, TimeUnit.SECONDS))
        // Runs any main-looper work queued by the close before the server shuts down.
        shadowOf(Looper.getMainLooper()).idle()
        server.shutdown()
    }
}
