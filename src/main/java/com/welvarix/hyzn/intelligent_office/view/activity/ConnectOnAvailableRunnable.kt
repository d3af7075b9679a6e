/*
 * Queued on the UI thread by ConnectNetworkCallback's failure path, and calls settv3 with 2.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

class ConnectOnAvailableRunnable(private val activity: EquipmentWifiManually2Activity) : Runnable {
    override fun run() {
        activity.settv3(2)
    }
}
