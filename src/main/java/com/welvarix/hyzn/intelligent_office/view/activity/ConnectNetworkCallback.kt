/*
 * Binds the activity's shared socket to a network as soon as that network is available, then calls
 * seedData. Any exception from either step is passed to the UI thread as
 * ConnectOnAvailableRunnable.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

import android.net.ConnectivityManager
import android.net.Network
import com.welvarix.hyzn.intelligent_office.utils.LogUtil

class ConnectNetworkCallback(
    private val activity: EquipmentWifiManually2Activity,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        LogUtil.e("-----------------------")
        try {
            // The bind must come before seedData so that traffic on this socket goes over this
            // network.
            network.bindSocket(activity.socket)
            activity.seedData()
        } catch (e: Exception) {
            activity.runOnUiThread(ConnectOnAvailableRunnable(activity))
        }
    }

    override fun onUnavailable() {
        LogUtil.e("---1111111111111111111111111-----")
    }
}
