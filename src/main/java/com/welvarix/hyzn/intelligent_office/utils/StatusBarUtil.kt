/*
 * Turns on dark status-bar icons where the platform supports them and tells the caller whether it
 * did.
 */
package com.welvarix.hyzn.intelligent_office.utils

import android.app.Activity
import android.os.Build
import android.view.View

object StatusBarUtil {
    /**
     * 状态栏亮色模式（深色图标）。Returns 1 when set, 0 below Android 6.0 where it is not available.
     */
    fun StatusBarLightMode(activity: Activity): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = activity.window.decorView
            @Suppress("DEPRECATION")
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            return 1
        }
        return 0
    }
}
