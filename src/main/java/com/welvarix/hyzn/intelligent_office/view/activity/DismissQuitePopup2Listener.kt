/*
 * Click listener that dismisses the PopupWindow it holds, whichever view was clicked, even a null
 * one.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

import android.view.View
import android.widget.PopupWindow

class DismissQuitePopup2Listener(private val quitePopup: PopupWindow) : View.OnClickListener {
    override fun onClick(v: View?) {
        quitePopup.dismiss()
    }
}
