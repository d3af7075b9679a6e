/*
 * Measures views outside any layout pass so their size is known before they are placed.
 */
package com.welvarix.hyzn.cengtry_ipad.utils

import android.view.View

object CommonUtil {
    /**
     * Measures a view that is not attached yet (a popup's content), so its measuredWidth and
     * measuredHeight can be read before it is shown.
     */
    fun measureWidthAndHeight(view: View) {
        // UNSPECIFIED with size 0 sets no limit, so the view reports the size it wants.
        val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(widthMeasureSpec, heightMeasureSpec)
    }
}
