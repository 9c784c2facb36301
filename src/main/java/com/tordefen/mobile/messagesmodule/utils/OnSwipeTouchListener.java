/*
 * Feeds every touch on a view to a GestureDetector; its fling callback picks the direction and
 * calls the matching swipe hook with the view last passed to onTouch.
 */
package com.tordefen.mobile.messagesmodule.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns a horizontal fling on a view into onSwipeLeft or onSwipeRight,
 * called with the touched view. Subclasses override the direction they handle.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;
    /**
     * Saved in onTouch because the gesture callbacks do not receive the view.
     */
    private View touchedView;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event keeps the detector receiving the rest of the gesture;
                // without it onFling is never reached.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || e2 == null) return false;
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                // A fling counts only if it is more horizontal than vertical, moves over 100 px
                // across and is faster than 100 px/s horizontally: dx 150, dy 40 and vx 500 make a
                // right swipe, while dx 80 is ignored.
                if (Math.abs(diffX) <= Math.abs(diffY) || Math.abs(diffX) <= SWIPE_THRESHOLD
                        || Math.abs(velocityX) <= SWIPE_VELOCITY_THRESHOLD) {
                    return false;
                }
                if (diffX > 0) {
                    onSwipeRight(touchedView);
                } else {
                    onSwipeLeft(touchedView);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        touchedView = v;
        // Returns the detector's result, so the event counts as consumed whenever the detector
        // handles it.
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeLeft(View view) {
    }

    public void onSwipeRight(View view) {
    }
}
