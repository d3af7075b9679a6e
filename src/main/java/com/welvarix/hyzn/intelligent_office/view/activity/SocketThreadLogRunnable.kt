/*
 * Stateless singleton, so one instance is shared; when run, it only logs.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

import com.welvarix.hyzn.intelligent_office.utils.LogUtil

//socket连接失败
object SocketThreadLogRunnable : Runnable {
    override fun run() {
        LogUtil.e("配网失败")
    }
}
