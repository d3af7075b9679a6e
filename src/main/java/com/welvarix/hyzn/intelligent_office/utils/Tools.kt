/*
 * A phone-number format check and the app's own version name.
 */
package com.welvarix.hyzn.intelligent_office.utils

import android.content.Context
import android.content.pm.PackageManager

object Tools {
    /**
     * 手机号校验：11 位，1 开头，第二位 3-9
     */
    fun isPhone(phone: String): Boolean {
        // 13812345678 matches. 12812345678 fails at the second digit, and 1381234567 fails because
        // it has only ten digits.
        return Regex("^1[3-9]\\d{9}$").matches(phone)
    }

    /**
     * 当前版本名（versionName），取不到时为 null
     */
    fun getLocalVersionName(context: Context): String? {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
    }
}
