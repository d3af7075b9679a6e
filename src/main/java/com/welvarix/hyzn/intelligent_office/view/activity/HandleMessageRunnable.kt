/*
 * Sends its string to the device over the activity's buffered output stream and flushes it. On
 * success it sets steps to 5 and updates tv4 and tv5 on the UI thread.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

import java.io.IOException

//向设备发送配网数据
class HandleMessageRunnable(
    private val activity: EquipmentWifiManually2Activity,
    private val s: String?,
) : Runnable {

    override fun run() {
        try {
            // toByteArray encodes the string as UTF-8.
            val a = s!!.toByteArray()
            activity.mBufferOutputStream!!.write(a, 0, a.size)
            activity.mBufferOutputStream!!.flush()
            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    activity.steps = 5
                    activity.settv4(0)
                    activity.settv5(1)
                }
            })
        } catch (e: IOException) {
            // This runs on the worker thread, unlike the success updates, which go through
            // runOnUiThread.
            activity.settv4(2)
            e.printStackTrace()
        }
    }
}
