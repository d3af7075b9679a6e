/*
 * Places RecyclerView items left to right in rows, wrapping when an item would pass the view's
 * width, and can resize items and their direct children by factors from setScale. Each layout pass
 * scraps all attached views, then measures, adds and places every item from position 0; the
 * scaling runs only during a measuring pass.
 */
package com.welvarix.hyzn.intelligent_office.widget

import android.view.View
import android.view.ViewGroup
import androidx.core.view.get
import androidx.recyclerview.widget.RecyclerView

class AutoFixLayoutManager : RecyclerView.LayoutManager() {

    private var parentScale = 1f
    private var childScale = 1f


    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        return RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State?) {
        detachAndScrapAttachedViews(recycler)
        val width = width
        var offsetX = 0
        var maxHeightInLine = 0
        var offsetY = 0

        for (i in 0 until itemCount) {
            val view = recycler.getViewForPosition(i)
            measureChildWithMargins(view, 0, 0)
            val viewWidth = getDecoratedMeasuredWidth(view)
            val viewHeight = getDecoratedMeasuredHeight(view)

            if (parentScale != 1f && state?.isMeasuring == true) {
                val params = view.layoutParams
                params.width = (viewWidth * parentScale).toInt()
                params.height = (viewHeight * parentScale).toInt()
                view.layoutParams = params
            }
            addView(view)

            if (childScale != 1f && state?.isMeasuring == true)
                scaleItemChildView(view as ViewGroup)
            offsetX += viewWidth

            // An item stays on the row while its right edge fits the width. With width 300 and
            // items 120 wide, the first two end at 120 and 240 and fit, but the third ends at 360,
            // so it wraps to x 0 at y equal to the first row's tallest height, and offsetX
            // restarts at 120.
            if (offsetX <= width) {
                layoutDecorated(view, offsetX - viewWidth, offsetY, offsetX, offsetY + viewHeight)
                maxHeightInLine = maxOf(maxHeightInLine, viewHeight)
            } else {
                // 换行
                maxHeightInLine = if (maxHeightInLine == 0) viewHeight else maxHeightInLine
                // If nothing has been placed on the row yet, the step down uses this item's own
                // height.
                offsetY += maxHeightInLine
                layoutDecorated(view, 0, offsetY, viewWidth, offsetY + viewHeight)
                offsetX = viewWidth
                maxHeightInLine = viewHeight
            }
        }
    }

    /**
     * The item must be a ViewGroup because of the cast at the call. Only children with fixed,
     * non-negative sizes are scaled, and each is then laid out centred in the item, using the
     * item's layout-param width and height.
     */
    private fun scaleItemChildView(viewGroup: ViewGroup) {
        val childCount = viewGroup.childCount
        for (i in 0 until  childCount) {
            val child =  viewGroup[i]
            val oriWidth = child.layoutParams.width
            val oriHeight = child.layoutParams.height
            if (oriWidth >= 0 && oriHeight >= 0) {
                val params: ViewGroup.LayoutParams = child.layoutParams
                params.width = (oriWidth * childScale).toInt()
                params.height = (oriHeight * childScale).toInt()
                child.layoutParams = params
                val initLeft = (viewGroup.layoutParams.width / 2 - child.layoutParams.width / 2)
                val initTop = (viewGroup.layoutParams.height / 2 - child.layoutParams.height / 2)
                child.layout(
                    initLeft, initTop, initLeft + child.layoutParams.width,
                    initTop + child.layoutParams.height
                )
            }
        }
    }


    fun setScale(parentScale: Float, childScale: Float) {
        this.parentScale = parentScale
        this.childScale = childScale
    }
}
