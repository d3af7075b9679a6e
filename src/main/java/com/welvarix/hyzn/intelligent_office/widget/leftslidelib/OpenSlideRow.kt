/*
 * Tracks the single open LeftSlideView among a list's rows. bind gives every row a listener, so
 * opening one row closes the row opened before it. restore takes touch-down points in window
 * coordinates, as CustomLinearLayout reports them, and closes the open row when the touch falls
 * outside it.
 */
package com.welvarix.hyzn.intelligent_office.widget.leftslidelib

import android.graphics.Point

/**
 * The one row of a swipe list that is slid open: opening another row closes it, and a touch
 * outside it (restore) closes it.
 */
class OpenSlideRow {
    private var open: LeftSlideView? = null

    /** a row being bound: shown closed, and tracked when it opens */
    fun bind(slide: LeftSlideView) {
        slide.scrollTo(0, 0)
        // A reused view that was the open row has just been closed, so it is forgotten as well;
        // otherwise a later restore would act on whatever row it now shows.
        if (open === slide) open = null
        // Replaces the listener from any earlier bind, since LeftSlideView keeps only one.
        slide.setOnMenuOpenListener(object : LeftSlideView.OnMenuOpenListener {
            override fun onMenuIsOpen(view: LeftSlideView) {
                // Reopening the row that is already open leaves it open.
                if (open != null && open !== view) open!!.resetDelStatus()
                open = view
            }
        })
    }

    /** closes the open row unless point (window coordinates) lies inside it */
    fun restore(point: Point?) {
        val view = open ?: return
        // A null point always closes the open row.
        if (point != null) {
            val location = IntArray(2)
            view.getLocationInWindow(location)
            // Edges count as inside: for a 720×96 row at (0, 300), the point (720, 396) keeps it
            // open.
            if (point.x >= location[0] && point.y >= location[1] &&
                    point.x <= location[0] + view.width && point.y <= location[1] + view.height) {
                return
            }
        }
        view.resetDelStatus()
        open = null
    }
}
