/*
 * Shows toasts through one kept Toast instance and remembers the last message text, so a repeated
 * message reuses and re-shows the existing toast instead of creating another.
 */
package com.welvarix.hyzn.intelligent_office.utils

import android.content.Context
import android.widget.Toast

object ToastUtils {
private var toast: Toast? = null
private var msg1 = ""

fun show(context: Context? , msg: String?, duration: Int) {
    if (toast == null) { //toast为空
        toast = Toast.makeText(context, msg, duration)
        msg1 = msg ?: ""
    } else {
        // A different message creates a new Toast.
        if (msg1 ==msg) {
            msg1=msg
            toast!!.setText(msg)
            toast!!.setDuration(duration)
        } else {
            toast = Toast.makeText(context, msg, duration)
            toast!!.setText(msg)
            toast!!.setDuration(duration)
            msg1 = msg ?: ""
        }
    }
    toast!!.show()
}
}
