/*
 * Gives its subclasses swipe-to-go-back by sending each touch to a helper that works on the window
 * before normal dispatch.
 */
package com.rallaria.linkbell.sdk.activity;

import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.rallaria.linkbell.sdk.util.SwipeWindowHelper;

public class SwipeBackBaseActivity extends AppCompatActivity{
    private SwipeWindowHelper mSwipeWindowHelper;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!supportSlideBack()) {
            return super.dispatchTouchEvent(ev);
        }
        if (mSwipeWindowHelper == null) {
            // Built lazily on the first touch, when the window is surely available.
            mSwipeWindowHelper = new SwipeWindowHelper(getWindow());
        }

        try {
            // When the helper consumes the event, normal dispatch is skipped; an
            // IllegalArgumentException from either path is reported as not handled.
            return mSwipeWindowHelper.processTouchEvent(ev) || super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * 是否支持滑动返回
     *
     * @return true:支持, false:不支持
     */
    protected boolean supportSlideBack() {
        return true;
    }
}
