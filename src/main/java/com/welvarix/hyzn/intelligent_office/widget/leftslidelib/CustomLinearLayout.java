/*
 * Sends the window position of every touch-down on this layout or any of its children to a single
 * listener, then dispatches the event as usual. The setter takes this class's own OnTouchListener,
 * which hides View.OnTouchListener inside the class, so it is an overload and leaves View's own
 * touch listener alone.
 */
package com.welvarix.hyzn.intelligent_office.widget.leftslidelib;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * Root layout of the swipe-row screens: reports where each touch goes down, in window
 * coordinates, so the list adapter can close a row that was slid open.
 */
public class CustomLinearLayout extends LinearLayout {

    /**
     * Holds one listener only; a second call replaces it, and null stops the reporting.
     */
    private OnTouchListener mOnTouchListener;

    public CustomLinearLayout(Context context) {
        super(context);
    }

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnTouchListener(OnTouchListener onTouchListener) {
        mOnTouchListener = onTouchListener;
    }

    /**
     * Reports the down point before the children see the event, and never consumes it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Reports only ACTION_DOWN, so each gesture gives one point. getX and getY are relative to
        // this view, and the window offset turns them into window coordinates: with the layout at
        // (0, 75) and a touch at (40.7, 200.2), the listener gets (40, 275), because the casts
        // truncate.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && mOnTouchListener != null) {
            int[] location = new int[2];
            getLocationInWindow(location);
            mOnTouchListener.doTouch(new Point(location[0] + (int) ev.getX(), location[1] + (int) ev.getY()));
        }
        // Dispatch continues unchanged, so children still receive the down and the return value is
        // theirs.
        return super.dispatchTouchEvent(ev);
    }

    public interface OnTouchListener {
        void doTouch(Point point);
    }
}
