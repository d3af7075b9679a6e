/*
 * Makes a HorizontalScrollView behave as a two-state row. onMeasure sets the content's width to
 * this view's width, so only the buttons overflow. On release, scrollX snaps to 0 or to that
 * overflow width. The overflow is recomputed from the laid-out child every time, so it follows
 * however many buttons there are. Opening calls one listener, which OpenSlideRow uses to keep at
 * most one row open.
 */
package com.welvarix.hyzn.intelligent_office.widget.leftslidelib

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.HorizontalScrollView

/**
 * Swipe-to-reveal row. Its only child is a horizontal LinearLayout whose first child is the row
 * content (stretched to the width of this view) followed by the action buttons; dragging left
 * reveals the buttons, and on release the row snaps fully open or closed.
 */
class LeftSlideView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        HorizontalScrollView(context, attrs, defStyleAttr) {

    /**
     * Called only when the row snaps open, never when it closes.
     */
    private var mOnMenuOpenListener: OnMenuOpenListener? = null

    init {
        // With no scroll bar and no edge glow, the row only appears to slide.
        isHorizontalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = MeasureSpec.getSize(widthMeasureSpec)
        // A zero size spec would make the content zero wide, so the DPIUtil.getWidth value is used
        // instead.
        if (width == 0) width = DPIUtil.getWidth(context)
        val content = (getChildAt(0) as? ViewGroup)?.getChildAt(0)
        // The new width must be set before super.onMeasure, which measures the child with these
        // params in the same pass. It is written only when it differs.
        if (content != null && content.layoutParams.width != width) {
            content.layoutParams.width = width
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Ends the drag without the scroll view's fling, then snaps to one of the two ends.
                val cancel = MotionEvent.obtain(ev)
                cancel.action = MotionEvent.ACTION_CANCEL
                super.onTouchEvent(cancel)
                // The copy came from obtain and is recycled here; the original event still belongs
                // to the caller.
                cancel.recycle()
                // Uses a half-way rule: with 160 px of buttons, a release at scrollX 80 or more
                // scrolls to 160 and opens, and 79 closes. With a menu width of 0 the row always
                // closes, so a row without buttons never reports itself open.
                if (scrollX >= menuWidth() / 2 && menuWidth() > 0) openMenu() else resetDelStatus()
                // Consumes the up or cancel, so the base class never starts its own fling from it.
                return true
            }
        }
        return super.onTouchEvent(ev)
    }

    private fun menuWidth(): Int {
        val child = getChildAt(0) ?: return 0
        // Gives how far the inner layout extends beyond this view: a child of 880 in a view of 720
        // gives 160. It is 0 before layout or when everything fits.
        return (child.width - width).coerceAtLeast(0)
    }

    private fun openMenu() {
        // Jumps without animation and notifies on every open, including reopening a row that is
        // already open.
        scrollTo(menuWidth(), 0)
        mOnMenuOpenListener?.onMenuIsOpen(this)
    }

    /**
     * Hides the action buttons again.
     */
    fun resetDelStatus() {
        // Jumps back without animation and does not call the listener.
        scrollTo(0, 0)
    }

    fun setOnMenuOpenListener(listener: OnMenuOpenListener?) {
        mOnMenuOpenListener = listener
    }

    interface OnMenuOpenListener {
        fun onMenuIsOpen(view: LeftSlideView)
    }
}
