/*
 * Reacts to socket state messages for the activity. When what is 1, a new thread writes
 * GetSocketData's result to the device. When what is 0, it waits one second and then checks the
 * current Wi-Fi SSID: it restarts socketThread, shuts down socket input, or shows popup 2. Each
 * message then logs its bundle's value string, whatever its what is.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

import android.net.wifi.WifiInfo
import android.os.Handler
import android.os.Message
import android.widget.Toast
import com.welvarix.hyzn.intelligent_office.utils.LogUtil
import java.io.IOException

/**
 * socket连接信息处理器
 */
class EquipmentWifiHandler(private val activity: EquipmentWifiManually2Activity) : Handler() {


    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        when (msg.what) {
            1 -> {
                LogUtil.e("----------------------------连接")
                LogUtil.e("连接")
                // GetSocketData is evaluated here on the handler's thread; only the write runs on
                // the new thread.
                Thread(HandleMessageRunnable(activity, activity.GetSocketData())).start()
            }
            0 -> {
                LogUtil.e("断开")
                //socket断开
                LogUtil.e("----------------------------断开")
                try {
                    // This blocks the handler's own thread for one second, and any interruption is
                    // ignored.
                    Thread.sleep(1000)
                } catch (e: Exception) {
                }
                // This throws NullPointerException when wifiManager or its connection info is
                // null.
                val wifiInfo: WifiInfo = activity.wifiManager!!.connectionInfo!!
                val SSID: String = wifiInfo.ssid!!
                // The match ignores case, so a quoted SSID such as "ylsmart_01" also passes.
                if (SSID.contains("YLSmart_", true)) {
                    // A socket that is not yet connected gets a fresh connect attempt; a connected
                    // one has its input shut down instead.
                    if (!activity.socket.isConnected) {
                        LogUtil.e("----------------------------1")
                        Thread(activity.socketThread).start()
                    } else {
                        try {
                            // After this call, reads on the socket's input return -1 (end of
                            // stream).
                            activity.socket.shutdownInput()
                        } catch (e: IOException) {
                            LogUtil.e(e.message.toString())
                            e.printStackTrace()
                        }
                    }
                } else {
                    Toast.makeText(activity.context, "网络没有切换", Toast.LENGTH_SHORT).show()
                    activity.showQuitePopup2()
                }
            }
        }
        // This runs for every message, and r is null when the bundle has no value entry.
        val r: String?
        val m = msg.data
        r = m.getString("value")
        LogUtil.e("请求结果为-->$r")
    }
}
