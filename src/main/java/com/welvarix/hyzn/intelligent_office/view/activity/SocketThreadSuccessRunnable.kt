/*
 * Runs on the UI thread after a device reply. A null or empty mac only shows a failure toast.
 * Otherwise it sets steps to 6 and updates tv5 and tv6 between closeNet and openNet, then calls
 * httpRequest with mac and model.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

import android.widget.Toast

//socket连接成功
class SocketThreadSuccessRunnable(private val activity: EquipmentWifiManually2Activity) : Runnable {
    override fun run() {
        if (activity.mac.isNullOrEmpty()) {
            Toast.makeText(activity.context, "配网失败", Toast.LENGTH_SHORT).show()
        } else {
            activity.steps = 6
            activity.closeNet()
            activity.settv5(0)
            activity.settv6(1)
            activity.openNet()
            activity.httpRequest(activity.mac, activity.model)
        }
    }
}
