/*
 * Base for WheelView's text items: subclasses give the count and each item's text, and getItem
 * builds or refills the item view and sets its text and size. WheelView calls getItem for every
 * slot on each rebuild and passes back the slot's previous view as cachedView. The sizes are fixed
 * at construction around currentIndex, so when the wheel moves, a caller resizes the views through
 * getTestViews.
 */
package com.welvarix.hyzn.intelligent_office.widget.wheelview.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * Text items for a WheelView. Each item is inflated from itemResource (or is a plain TextView
 * when itemResource is 0) and its text goes into the itemTextResource view (the item itself when
 * that is 0). The item at currentItem starts with maxsize text, the others with minsize; every
 * text view handed out is kept in getTestViews() so the caller can resize them later.
 */
abstract class AbstractWheelTextAdapter1(
    protected val context: Context,
    private val itemResource: Int,
    private var itemTextResource: Int,
    private val currentIndex: Int,
    private val maxsize: Int,
    private val minsize: Int
) {
    /**
     * Grows by one for each distinct text view; views refilled again are found by contains and not
     * added twice.
     */
    private val textViews = ArrayList<View>()

    abstract fun getItemsCount(): Int

    abstract fun getItemText(index: Int): CharSequence?

    /**
     * The view for item index, reusing cachedView when given; null for an index outside the
     * items.
     */
    open fun getItem(index: Int, cachedView: View?, parent: ViewGroup?): View? {
        // Checked before anything is inflated, so an out-of-range index creates no view.
        if (index < 0 || index >= getItemsCount()) return null
        // Inflating with parent and false gives the parent's kind of layout params without
        // attaching the view; WheelView adds the view itself.
        val view = cachedView ?: if (itemResource != 0) {
            LayoutInflater.from(context).inflate(itemResource, parent, false)
        } else {
            TextView(context)
        }
        // If no view has itemTextResource, or the item is not a TextView, the view is returned
        // without text or size being set.
        val textView = if (itemTextResource != 0) view.findViewById<TextView>(itemTextResource) else view as? TextView
        if (textView != null) {
            if (!textViews.contains(textView)) textViews.add(textView)
            textView.text = getItemText(index) ?: ""
            // textSize is in sp: with currentIndex 3, maxsize 24 and minsize 14, item 3 gets 24 sp
            // and every other item 14 sp, whatever the wheel's current item is.
            textView.textSize = (if (index == currentIndex) maxsize else minsize).toFloat()
        }
        return view
    }

    fun setItemTextResource(id: Int) {
        // Only views filled after this call use the new id.
        itemTextResource = id
    }

    /**
     * Returns the live list itself, which still holds views the wheel has since removed.
     */
    fun getTestViews(): List<View> = textViews
}
