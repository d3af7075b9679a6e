/*
 * Names three Wi-Fi security kinds: WEP, WPA, and open.
 */
package com.welvarix.hyzn.intelligent_office.utils

enum class WifiCapability {
    WIFI_CIPHER_WEP, WIFI_CIPHER_WPA, WIFI_CIPHER_NO_PASS // 三种加密类型
}
