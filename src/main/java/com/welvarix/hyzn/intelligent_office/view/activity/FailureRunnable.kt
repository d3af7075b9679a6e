/*
 * Posted by FailureThread. It calls httpRequest again with the mac and model held when it runs,
 * not when it was posted.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

class FailureRunnable(private val activity: EquipmentWifiManually2Activity) : Runnable {
    override fun run() {
        activity.httpRequest(activity.mac, activity.model)
    }
}
