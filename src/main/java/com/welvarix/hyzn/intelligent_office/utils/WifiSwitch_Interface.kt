/*
 * Declares a callback that receives Wi-Fi switch states as this interface's own codes, zero
 * through four.
 */
package com.welvarix.hyzn.intelligent_office.utils

interface WifiSwitch_Interface {
    companion object {
        const val WIFI_STATE_ENABLING = 0    //WIFI状态：正在打开
        const val WIFI_STATE_ENABLED = 1     //WIFI状态：打开
        const val WIFI_STATE_DISABLING = 2   //WIFI状态：正在关闭
        const val WIFI_STATE_DISABLED = 3    //WIFI状态：关闭
        const val WIFI_STATE_UNKNOWN = 4     //WIFI状态：未知
    }

    /**
     * The codes differ from WifiManager's own state numbers, so callers translate them first.
     */
    fun wifiSwitchState(state: Int)
}
