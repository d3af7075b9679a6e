/*
 * Stacks visibleItems adapter views centred on currentItem and moves by refilling them, not by
 * scrolling pixels. Every change to currentItem or visibleItems calls rebuild, which asks the
 * adapter for each slot's view and hands back the slot's old view for reuse. onInterceptTouchEvent
 * takes a vertical drag away from the item views. onTouchEvent turns each item height of finger
 * travel into one step, and a GestureDetector adds whole steps for a fling. Nothing shows until an
 * adapter is set through the companion setViewAdapter.
 */
package com.welvarix.hyzn.intelligent_office.widget.wheelview

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.LinearLayout
import com.welvarix.hyzn.intelligent_office.widget.wheelview.adapter.AbstractWheelTextAdapter1
import kotlin.math.abs

/**
 * A small vertical picker: shows visibleItems items with the current one in the middle. Dragging
 * up or down by an item's height, a fling, or a tap on an item changes currentItem; the scrolling
 * listeners hear when such a move starts and when it is finished.
 */
class WheelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * Null until setViewAdapter is called; while it is null, rebuild does nothing and currentItem
     * keeps whatever value it is given.
     */
    private var viewAdapter: AbstractWheelTextAdapter1? = null
    /**
     * slots[i] is the view shown at position i from the top, in the same order as the children.
     */
    private val slots = ArrayList<View>()
    private val scrollingListeners = ArrayList<OnWheelScrollListener>()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * downY is where the gesture began and is used for the slop test. lastY is where the last step
     * was taken, so leftover travel carries over from one move to the next.
     */
    private var downY = 0f
    private var lastY = 0f
    /**
     * dragging and flung decide whether the up sends onScrollingFinished.
     */
    private var dragging = false
    private var flung = false

    var visibleItems = 5
        set(value) {
            field = value
            // A new count no longer matches slots.size, so every slot is rebuilt.
            rebuild()
        }

    var currentItem = 0
        set(value) {
            val count = viewAdapter?.getItemsCount()
            // Clamps to the adapter's range: with 12 items, 15 becomes 11 and -2 becomes 0; with
            // an empty adapter it is 0. Without an adapter the value is kept and is clamped later
            // by applyAdapter.
            field = if (count == null) value else if (count == 0) 0 else value.coerceIn(0, count - 1)
            // Rebuilds even when the value is unchanged, which the self-assignment in applyAdapter
            // depends on.
            rebuild()
        }

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // Roughly one item per 1000 px/s; a drag has already moved the wheel by the distance.
            val steps = (-velocityY / 1000).toInt()
            if (steps != 0) {
                currentItem += steps
                // Marks the gesture as flung, so the up reports finished even when no drag began.
                flung = true
            }
            return true
        }
    })

    init {
        orientation = VERTICAL
    }

    fun addScrollingListener(listener: OnWheelScrollListener) {
        scrollingListeners.add(listener)
    }

    private fun applyAdapter(adapter: AbstractWheelTextAdapter1) {
        viewAdapter = adapter
        // The old views came from the previous adapter, so all of them are dropped.
        removeAllViews()
        slots.clear()
        // The self-assignment runs the setter, which clamps to the new item count and rebuilds.
        currentItem = currentItem
    }

    private fun rebuild() {
        val adapter = viewAdapter ?: return
        val count = adapter.getItemsCount()
        // Throws every slot away when the adapter is empty or the slot count differs from
        // visibleItems. Otherwise each slot's view is offered back to the adapter to be refilled.
        if (count == 0 || slots.size != visibleItems) {
            removeAllViews()
            slots.clear()
            if (count == 0) return
        }
        for (i in 0 until visibleItems) {
            // The centre slot is visibleItems / 2: with 5 visible and currentItem 7, the slots
            // show items 5 to 9, and with currentItem 0 the first two slots are out of range.
            val index = currentItem - visibleItems / 2 + i
            val inRange = index in 0 until count
            val cached = slots.getOrNull(i)
            // Out-of-range slots hold an invisible item so every slot keeps an item's height.
            val view = adapter.getItem(if (inRange) index else 0, cached, this) ?: continue
            // A reused view stays where it is; a new one takes the old one's child position i, so
            // child order keeps matching slot order.
            if (cached !== view) {
                if (cached != null) {
                    removeView(cached)
                    slots[i] = view
                } else {
                    slots.add(view)
                }
                addView(view, i)
            }
            view.visibility = if (inRange) View.VISIBLE else View.INVISIBLE
            // Set again on every rebuild, and it works out the index when tapped: with 5 slots and
            // currentItem 7, tapping the bottom slot (i = 4) moves to 9.
            view.setOnClickListener {
                val tapped = currentItem - visibleItems / 2 + i
                // A tap on the middle slot or on a blank out-of-range slot does nothing.
                if (tapped != currentItem && tapped in 0 until (viewAdapter?.getItemsCount() ?: 0)) {
                    notifyStarted()
                    currentItem = tapped
                    notifyFinished()
                }
            }
        }
    }

    private fun itemHeight(): Int {
        val h = slots.firstOrNull()?.height ?: 0
        // Before the first slot is laid out, uses an equal share of this view's height: 250 px
        // with 5 items gives 50. It is never below 1, so the step loops always end.
        return if (h > 0) h else (height / visibleItems.coerceAtLeast(1)).coerceAtLeast(1)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            // When an item view takes the down, onTouchEvent never sees it, so the state is reset
            // here and the detector is given the down for a later fling.
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                lastY = ev.y
                dragging = false
                flung = false
                gestureDetector.onTouchEvent(ev)
            }
            // Once vertical travel passes the slop, returning true takes the rest of the gesture
            // from the item view, which receives a cancel, and later events come to onTouchEvent.
            MotionEvent.ACTION_MOVE -> if (abs(ev.y - downY) > touchSlop) {
                startDrag()
                return true
            }
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Every event goes to the detector so it can measure the fling's velocity at the up.
        gestureDetector.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                lastY = ev.y
                dragging = false
                flung = false
            }
            MotionEvent.ACTION_MOVE -> {
                // Needed when no child took the down, because then onInterceptTouchEvent is no
                // longer called.
                if (!dragging && abs(ev.y - downY) > touchSlop) startDrag()
                if (dragging) {
                    val step = itemHeight()
                    // Takes one step for each full item height travelled and carries the rest:
                    // with 50 px items, moving up 120 px from lastY gives two steps forward and
                    // leaves 20 px toward the next.
                    while (lastY - ev.y >= step) {
                        currentItem += 1
                        lastY -= step
                    }
                    while (ev.y - lastY >= step) {
                        currentItem -= 1
                        lastY += step
                    }
                }
            }
            // Only a gesture that became a drag or a fling reports finished; a tap reports through
            // its click listener instead.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging || flung) {
                dragging = false
                flung = false
                notifyFinished()
            }
        }
        // Always returns true, so the rest of the gesture keeps coming here.
        return true
    }

    private fun startDrag() {
        if (!dragging) {
            dragging = true
            // Stops the parent from intercepting the rest of the drag.
            parent?.requestDisallowInterceptTouchEvent(true)
            notifyStarted()
        }
    }

    private fun notifyStarted() {
        for (listener in scrollingListeners) listener.onScrollingStarted(this)
    }

    private fun notifyFinished() {
        for (listener in scrollingListeners) listener.onScrollingFinished(this)
    }

    companion object {
        @JvmStatic
        fun setViewAdapter(wheel: WheelView, adapter: AbstractWheelTextAdapter1) {
            wheel.applyAdapter(adapter)
        }
    }
}
