package com.rallaria.linkbell.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;

/**
 * Swipe from the left edge to go back: a drag that starts at the edge slides the window's content
 * along; released past a third of the width, it finishes the activity, otherwise the content slides
 * back.
 */
public class SwipeWindowHelper {
    private final Window mWindow;
    private final int mEdgeSize;
    private final int mTouchSlop;
    private boolean mTracking;
    private boolean mDragging;
    private float mDownX;

    public SwipeWindowHelper(Window window) {
        mWindow = window;
        Context context = window.getContext();
        mEdgeSize = (int) (24 * context.getResources().getDisplayMetrics().density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Returns true when the event belongs to an edge swipe and must not go to the views.
     */
    public boolean processTouchEvent(MotionEvent ev) {
        View content = mWindow.getDecorView().findViewById(android.R.id.content);
        float dx = ev.getRawX() - mDownX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getRawX();
                mTracking = mDownX <= mEdgeSize;
                mDragging = false;
                return false;

            case MotionEvent.ACTION_MOVE:
                if (!mTracking) {
                    return false;
                }
                if (!mDragging && dx > mTouchSlop) {
                    mDragging = true;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    mWindow.superDispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mDragging) {
                    content.setTranslationX(Math.max(0, dx));
                }
                return mDragging;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean dragged = mDragging;
                mTracking = false;
                mDragging = false;
                if (!dragged) {
                    return false;
                }
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && dx > content.getWidth() / 3f
                        && mWindow.getContext() instanceof Activity) {
                    ((Activity) mWindow.getContext()).finish();
                    ((Activity) mWindow.getContext()).overridePendingTransition(0, 0);
                } else {
                    content.animate().translationX(0).start();
                }
                return true;

            default:
                return mDragging;
        }
    }
}
