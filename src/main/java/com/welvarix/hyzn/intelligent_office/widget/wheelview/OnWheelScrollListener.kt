/*
 * WheelView passes itself as wheel: started comes before a drag or tap moves currentItem, and
 * finished comes once that gesture ends.
 */
package com.welvarix.hyzn.intelligent_office.widget.wheelview

/**
 * Told when the user starts moving a WheelView and when it has come to rest on its new current
 * item.
 */
interface OnWheelScrollListener {
    fun onScrollingStarted(wheel: WheelView?)
    fun onScrollingFinished(wheel: WheelView?)
}
