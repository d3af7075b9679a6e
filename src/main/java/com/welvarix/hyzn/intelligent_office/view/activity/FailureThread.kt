/*
 * Sleeps on its own thread so the UI stays responsive, then passes the retry to FailureRunnable on
 * the UI thread.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

/**
 * 等待2秒后重新发起请求
 */
class FailureThread(private val activity: EquipmentWifiManually2Activity) : Thread() {
    override fun run() {
        super.run()
        sleep(2000)
        activity.runOnUiThread(FailureRunnable(activity))
    }
}
