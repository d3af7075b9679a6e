/*
 * Cycles strings in a TextSwitcher using a main-thread Handler. setDataList shows the first string
 * at once. startScroll posts a repeating runnable that advances the index modulo the list size.
 * Detaching cancels the runnable and attaching reposts it, so no callbacks run while the view is
 * off screen. Each change slides the old text up and out while the new text slides in from below
 * over 300 ms.
 */
package com.welvarix.hyzn.intelligent_office.widget

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.TextSwitcher
import android.widget.TextView

/**
 * A TextSwitcher that shows the strings of setDataList one after the other, moving to the next
 * one every startScroll interval and starting over after the last.
 */
class MyTextSwitcher @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextSwitcher(context, attrs) {

    private val handler = Handler(Looper.getMainLooper())
    private var dataList: List<String> = ArrayList()
    private var index = 0
    private var interval = 0L
    private var running = false

    private val next = object : Runnable {
        override fun run() {
            if (dataList.isNotEmpty()) {
                // Wraps to the start: with three strings the index goes 0, 1, 2, 0; an empty list
                // only reposts, without changing the text.
                index = (index + 1) % dataList.size
                setText(dataList[index])
            }
            // Reposts itself every time, so the loop runs until startScroll or
            // onDetachedFromWindow removes it.
            handler.postDelayed(this, interval)
        }
    }

    init {
        setFactory {
            TextView(context).apply {
                gravity = Gravity.CENTER
                maxLines = 1
                setTextColor(Color.parseColor("#333333"))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            }
        }
        // Offsets are fractions of the view's own height: the new text moves from one height below
        // into place, and the old text from its place to one height above.
        inAnimation = slide(1f, 0f)
        outAnimation = slide(0f, -1f)
    }

    private fun slide(from: Float, to: Float): Animation =
            TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, to).apply { duration = 300 }

    /**
     * Replaces the strings and shows the first one at once.
     */
    fun setDataList(data: List<String>) {
        dataList = ArrayList(data)
        index = 0
        setCurrentText(if (dataList.isEmpty()) "" else dataList[0])
    }

    /**
     * Starts (or restarts) the cycle; only a list of two or more strings moves.
     */
    fun startScroll(interval: Int) {
        handler.removeCallbacks(next)
        this.interval = interval.toLong()
        // Computed from the current list, so setDataList must come first; a list set later does
        // not start a stopped cycle.
        running = dataList.size > 1
        if (running) handler.postDelayed(next, this.interval)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        handler.removeCallbacks(next)
        if (running) handler.postDelayed(next, interval)
    }

    override fun onDetachedFromWindow() {
        handler.removeCallbacks(next)
        super.onDetachedFromWindow()
    }
}
