/*
 * Reads issuccessful only once, after the sleep. A value set later does not cancel the failure
 * that was already queued.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

/**
 * 等待3秒，仍未收到设备信息则提示配网失败
 */
class GetSocketDataThread(private val activity: EquipmentWifiManually2Activity) : Thread() {
    override fun run() {
        super.run()
        sleep(3000)
        if (!activity.issuccessful)
            activity.runOnUiThread(GetSocketDataFailRunnable(activity))
    }
}
