/*
 * Builds a WifiConfiguration from the name and password, adds it, and asks the platform to switch
 * to it.
 */
package com.welvarix.hyzn.intelligent_office.utils

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import com.welvarix.hyzn.intelligent_office.init.App

/**
 * Joins a Wi-Fi network by name: an empty password means an open network, otherwise WPA.
 */
@Suppress("DEPRECATION")
object WifiUtils {

    //连接指定wifi，返回是否已发起连接
    fun connect(ssid: String, password: String): Boolean {
        val wifiManager = App.getAppContext().applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (!wifiManager.isWifiEnabled) {
            wifiManager.isWifiEnabled = true
        }
        val config = WifiConfiguration()
        // The platform expects a text SSID and passphrase in double quotes, so Office is stored as
        // "Office" with the quotes.
        config.SSID = "\"" + ssid + "\""
        if (password.isEmpty()) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        } else {
            config.preSharedKey = "\"" + password + "\""
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
        }
        val netId = wifiManager.addNetwork(config)
        // addNetwork returns -1 on failure, and && then skips enableNetwork. With true,
        // enableNetwork also disables the other saved networks, so this one is chosen.
        return netId != -1 && wifiManager.enableNetwork(netId, true)
    }
}
