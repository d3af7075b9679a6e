// Stand-in for the ESP-Touch v2 library (com.espressif.iot.esptouch2.provision), which is not on
// Maven Central: its Wi-Fi helpers.
package com.espressif.iot.esptouch2.provision;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class TouchNetUtil {
    /** True when the phone is joined to a Wi-Fi network. */
    public static boolean isWifiConnected(WifiManager wifiManager) {
        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            return false;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        return info != null && info.getNetworkId() != -1 && !"<unknown ssid>".equals(info.getSSID());
    }

    /** "aa:bb:cc:dd:ee:ff" to its 6 bytes. */
    public static byte[] convertBssid2Bytes(String bssid) {
        String[] parts = bssid.split(":");
        byte[] result = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return result;
    }

    /** 6 bytes to "aa:bb:cc:dd:ee:ff". */
    public static String convertBssid2String(byte[] bssid) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bssid) {
            if (sb.length() > 0) sb.append(':');
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
