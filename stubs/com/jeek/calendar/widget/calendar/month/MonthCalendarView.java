/*
 * Stand-in for the calendar library (com.jeek.calendar), which the registry does not serve: a
 * month calendar that starts at the current month. A horizontal swipe turns to the next month
 * (right to left) or the previous one, keeping the selected day where the new month has it.
 */
package com.jeek.calendar.widget.calendar.month;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.jeek.calendar.widget.calendar.OnCalendarClickListener;

import java.util.Calendar;

public class MonthCalendarView extends FrameLayout {
    private MonthView mMonthView;
    private OnCalendarClickListener mListener;
    private float mDownX;
    private final int mTouchSlop;

    public MonthCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        Calendar today = Calendar.getInstance();
        showMonth(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
    }

    private void showMonth(int year, int month, int day) {
        removeAllViews();
        mMonthView = new MonthView(getContext(), year, month, day, (view, clickedDay) -> {
            if (mListener != null) {
                mListener.onClickDate(view.getSelectYear(), view.getSelectMonth(), clickedDay);
            }
        });
        addView(mMonthView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnCalendarClickListener(OnCalendarClickListener listener) {
        mListener = listener;
    }

    public MonthView getCurrentMonthView() {
        return mMonthView;
    }

    /** Marks the days of the month shown: bit (day - 1) for each. */
    public void setMonthFlagBitmap(int bitmap) {
        mMonthView.setFlagBitmap(bitmap);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
        }
        return event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - mDownX) > mTouchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getX() - mDownX) > mTouchSlop) {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(mMonthView.getSelectYear(), mMonthView.getSelectMonth(), 1);
            calendar.add(Calendar.MONTH, event.getX() < mDownX ? 1 : -1);
            showMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), mMonthView.getSelectDay());
            if (mListener != null) {
                mListener.onPageChange(mMonthView.getSelectYear(), mMonthView.getSelectMonth(),
                        mMonthView.getSelectDay());
            }
        }
        return true;
    }
}
