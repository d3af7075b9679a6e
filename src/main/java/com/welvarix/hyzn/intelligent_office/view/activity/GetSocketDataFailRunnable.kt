/*
 * Failure path queued by GetSocketDataThread: on the UI thread it shows a short failure toast and
 * then popup 5.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

import android.widget.Toast

class GetSocketDataFailRunnable(private val activity: EquipmentWifiManually2Activity) : Runnable {
    override fun run() {
        Toast.makeText(activity.context, "配网失败", Toast.LENGTH_SHORT).show()
        activity.showQuitePopup5()
    }
}
