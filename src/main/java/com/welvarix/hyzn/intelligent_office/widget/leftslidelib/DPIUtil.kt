/*
 * Converts between dp, sp and pixels and reports screen width and height. The context-free dp
 * conversions use the settable density field, while the context overloads read the context's
 * display metrics; every conversion rounds by adding 0.5 before truncating. Screen sizes come from
 * a Display cached on first use and a Point filled by getPxSize, with lazy filling done under a
 * lock on this object's class.
 */
package com.welvarix.hyzn.intelligent_office.widget.leftslidelib

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.view.Display
import android.view.WindowManager

object DPIUtil {
    private var outSize: Point? = null
    private var defaultDisplay: Display? = null
    /**
     * With the default 160, dip2px(10f) gives 1600; after setDensity(2f), 10dp gives 20.5,
     * truncated to 20.
     */
    @JvmField var density = 160f

    fun setDensity(density: Float) { this.density = density }

    fun getDefaultDisplay(context: Context): Display? {
        if (defaultDisplay == null) {
            // Looks up the service through the application context and caches the Display, so
            // context arguments on later calls are ignored.
            val manager = context.applicationContext.getSystemService(Context.WINDOW_SERVICE)
                    as WindowManager
            defaultDisplay = manager.defaultDisplay
        }
        return defaultDisplay
    }

    fun dip2px(dpValue: Float): Int {
        return (dpValue * density + 0.5f).toInt()
    }

    fun px2dip(pxValue: Float): Int {
        return (pxValue / density + 0.5f).toInt()
    }


    // 屏幕宽度
    fun getWidth(context: Context): Int {
        // Double-checked lazy fill; outSize changes only when getPxSize runs again.
        if (outSize == null) {
            synchronized(DPIUtil::class.java) {
                if (outSize == null) {
                    getPxSize(context)
                }
            }
        }
        return outSize!!.x
    }

    fun getAppWidth(activity: Activity?): Int {
        if (null != activity) {
            // Prefers the activity's current window size; a null activity or any exception falls
            // back to the cached size.
            try {
                val point = Point()
                val wm = activity.windowManager
                wm.defaultDisplay.getSize(point)
                return point.x
            } catch (ignore: Exception) {
                ignore.printStackTrace()
            }
        }
        if (outSize == null) {
            synchronized(DPIUtil::class.java) {
                if (outSize == null) {
                    // Reached with a null activity only when the cache is empty, which makes the
                    // non-null assertion throw.
                    getPxSize(activity!!.applicationContext)
                }
            }
        }
        return outSize!!.x
    }

    // 屏幕高度
    fun getHeight(context: Context): Int {
        // Height is read fresh on each call from the cached Display, not taken from outSize.
        val display = getDefaultDisplay(context)
        val point = Point()
        display!!.getSize(point)
        return point.y
    }

    fun getAppHeight(activity: Activity?): Int {
        if (null != activity) {
            try {
                val point = Point()
                val wm = activity.windowManager
                wm.defaultDisplay.getSize(point)
                return point.y
            } catch (ignore: Exception) {
                ignore.printStackTrace()
            }
        }
        if (outSize == null) {
            synchronized(DPIUtil::class.java) {
                if (outSize == null && null != activity) {
                    getPxSize(activity.applicationContext)
                }
            }
        }
        return outSize!!.y
    }

    fun px2sp(context: Context, pxValue: Float): Int {
        // scaledDensity includes the user's font scale: at 2.3, 23px gives 10.5, truncated to
        // 10sp.
        val fontScale = context.resources.displayMetrics.scaledDensity
        return (pxValue / fontScale + 0.5f).toInt()
    }

    fun sp2px(context: Context, spValue: Float): Int {
        val fontScale = context.resources.displayMetrics.scaledDensity
        return (spValue * fontScale + 0.5f).toInt()
    }

    fun dip2px(context: Context, dpValue: Float): Int {
        // Uses the context's density instead of the settable density field.
        val scale = context.resources.displayMetrics.density
        return (dpValue * scale + 0.5f).toInt()
    }

    fun getPxSize(context: Context) {
        val display = getDefaultDisplay(context)
        outSize = Point()
        display!!.getSize(outSize)
    }
}
