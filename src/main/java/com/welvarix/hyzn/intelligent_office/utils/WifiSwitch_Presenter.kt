/*
 * Listens for Wi-Fi state broadcasts and passes each recognised state to the callback as a
 * WifiSwitch_Interface code. Constructing it registers the receiver at once, so the context must
 * be non-null then. onDestroy unregisters the receiver and drops the context; call it only once,
 * before the owner goes away.
 */
package com.welvarix.hyzn.intelligent_office.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager

class WifiSwitch_Presenter(private var mContext: Context?, private val mInterface: WifiSwitch_Interface?) {
    private var receiver: Receiver? = null

    init {
        observeWifiSwitch()
    }

    private fun observeWifiSwitch() {
        val filter = IntentFilter()
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        receiver = Receiver()
        mContext!!.registerReceiver(receiver, filter)
    }

    fun onDestroy() {
        if (receiver != null) {
            mContext!!.unregisterReceiver(receiver)
        }
        if (mContext != null) {
            mContext = null
        }
    }

    inner class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra defaults to 0, which is WifiManager's DISABLING, so the callback
            // reports DISABLING. For example, platform ENABLED (3) is sent as interface ENABLED
            // (1).
            when (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0)) {
                WifiManager.WIFI_STATE_ENABLING ->mInterface?.wifiSwitchState(WifiSwitch_Interface.WIFI_STATE_ENABLING)
                WifiManager.WIFI_STATE_ENABLED -> mInterface?.wifiSwitchState(WifiSwitch_Interface.WIFI_STATE_ENABLED)
                WifiManager.WIFI_STATE_DISABLING -> mInterface?.wifiSwitchState(WifiSwitch_Interface.WIFI_STATE_DISABLING)
                WifiManager.WIFI_STATE_DISABLED -> mInterface?.wifiSwitchState(WifiSwitch_Interface.WIFI_STATE_DISABLED)
                WifiManager.WIFI_STATE_UNKNOWN -> mInterface?.wifiSwitchState(WifiSwitch_Interface.WIFI_STATE_UNKNOWN)
                else -> {
                }
            }
        }
    }
}
