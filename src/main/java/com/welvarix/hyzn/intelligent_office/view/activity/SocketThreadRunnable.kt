/*
 * Connects the activity's socket to getip() on port 8080 on a worker thread. It stores buffered
 * streams on the activity and sends the handler a message with what set to 1. It then reads the
 * device's reply, parses mac and model from it as JSON, closes the socket and queues
 * SocketThreadSuccessRunnable. An IOException, including end of stream, queues
 * SocketThreadLogRunnable.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

import android.os.Message
import com.welvarix.hyzn.intelligent_office.utils.LogUtil
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import org.json.JSONObject

/**
 * 连接线程
 */
class SocketThreadRunnable(private val activity: EquipmentWifiManually2Activity) : Runnable {
    override fun run() {
        val message = Message()
        try {
            LogUtil.e("----------------------------2")

            // connect is called without a timeout argument, so it blocks until it succeeds or
            // throws.
            activity.socket.connect(InetSocketAddress(activity.getip(), 8080))
            activity.socket.tcpNoDelay = true
            activity.socket.sendBufferSize = 8 * 1024
            activity.socket.receiveBufferSize = 8 * 1024
            activity.mBufferInputStream = BufferedInputStream(activity.socket.getInputStream())
            activity.mBufferOutputStream = BufferedOutputStream(activity.socket.getOutputStream())
            // what 1 is the handler's connected case, which sends the configuration data.
            message.what = 1
            activity.handler.sendMessage(message)
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtil.e("配网失败")
            //socket连接异常
            activity.runOnUiThread(SocketThreadFailRunnable(activity))
        }

        // This is reached whether or not connect succeeded.
        try {
            // The socket is closed at the end of each pass, so the next getInputStream throws and
            // ends the loop after at most one chunk.
            while (true) {
                val buffer = ByteArray(1024)
                activity.inputStream = activity.socket.getInputStream()
                val n = activity.inputStream!!.read(buffer)
                // -1 means the device closed its side; it is turned into an IOException so the
                // catch below handles it.
                if (n < 0) throw IOException()
                // Each read is treated as one complete JSON message.
                val temp = String(buffer, 0, n)
                LogUtil.e(temp)
                // If parsing or either key fails, mac and model keep their earlier values and
                // issuccessful stays unchanged, but the socket is still closed.
                try {
                    val jsonObject = JSONObject(temp)
                    activity.mac = jsonObject.getString("mac")
                    activity.model = jsonObject.getString("model")
                    activity.issuccessful = true
                } catch (e: Exception) {
                }
                activity.inputStream!!.close()
                activity.socket.close()
                // This is queued whether or not parsing worked, because the success runnable
                // checks mac itself.
                activity.runOnUiThread(SocketThreadSuccessRunnable(activity))
            }
        } catch (e: IOException) {
            //配网失败
            activity.runOnUiThread(SocketThreadLogRunnable)
        }
    }
}
