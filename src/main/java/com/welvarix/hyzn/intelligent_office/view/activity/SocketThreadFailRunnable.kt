/*
 * Queued by SocketThreadRunnable when connect fails. On the UI thread it shows a short failure
 * toast and then popup 5.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

import android.widget.Toast

//socket连接异常
class SocketThreadFailRunnable(private val activity: EquipmentWifiManually2Activity) : Runnable {
    override fun run() {
        Toast.makeText(activity.context, "配网失败", Toast.LENGTH_SHORT).show()
        activity.showQuitePopup5()
    }

}
