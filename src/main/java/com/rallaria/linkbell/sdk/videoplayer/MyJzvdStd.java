/*
 * Lets a screen take over the player's back button. Any other click, and a back click with no
 * listener set, goes to the stock JzvdStd handling.
 */
package com.rallaria.linkbell.sdk.videoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cn.jzvd.JzvdStd;

/**
 * The video player, whose back button hands over to the screen that shows it.
 */
public class MyJzvdStd extends JzvdStd {
    public interface onClickBackListener {
        void onClickBack();
    }

    private onClickBackListener mOnClickBackListener;

    public MyJzvdStd(Context context) {
        super(context);
    }

    public MyJzvdStd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setmOnClicklistener(onClickBackListener listener) {
        mOnClickBackListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == cn.jzvd.R.id.back && mOnClickBackListener != null) {
            mOnClickBackListener.onClickBack();
            // Returning here skips the library's own back handling.
            return;
        }
        super.onClick(v);
    }
}
