/*
 * Sorts Wi-Fi scan results with the arguments swapped, so a result at -40 dBm comes before one at
 * -70 dBm.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

import android.net.wifi.ScanResult
import java.util.Comparator

class ScanResultComparator : Comparator<ScanResult> {
    override fun compare(scanResult1: ScanResult, scanResult2: ScanResult): Int {
        // 按信号强度从强到弱排序
        return scanResult2.level.compareTo(scanResult1.level)
    }
}
