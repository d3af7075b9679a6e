/*
 * Two device checks: the manufacturer name and, through reflection, whether mobile data is
 * enabled.
 */
package com.welvarix.hyzn.intelligent_office.utils

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build

object Myutil {
    //是否小米手机
    fun isxiaomi(): Boolean {
        // Build.MANUFACTURER is compared ignoring case, so any capitalisation matches.
        return "Xiaomi".equals(Build.MANUFACTURER, ignoreCase = true)
    }

    /**
     * 移动数据是否打开：ConnectivityManager.getMobileDataEnabled (hidden) called by reflection, arg
     * being its arguments (null for none). false when it cannot be read.
     */
    fun getMobileDataState(context: Context, arg: Array<Any>?): Boolean {
        return try {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val argsClass = arg?.map { it.javaClass }?.toTypedArray()
            // getMethod needs exact parameter types, taken here from each argument's runtime
            // class, so a boxed Integer would not match an int parameter.
            val method = manager.javaClass.getMethod("getMobileDataEnabled", *(argsClass ?: emptyArray()))
            method.invoke(manager, *(arg ?: emptyArray())) as Boolean
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
