/*
 * Stand-in for the calendar library (com.jeek.calendar), which the registry does not serve: one
 * month as a grid of days, weeks starting on Sunday. The selected day is circled; days whose bit
 * is set in the month's flag bitmap (bit day - 1) get a dot. Tapping a day selects it.
 */
package com.jeek.calendar.widget.calendar.month;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;

public class MonthView extends View {
    private static final int COLUMNS = 7;
    private static final int ROWS = 6;

    interface OnDayClickListener {
        void onDayClick(MonthView view, int day);
    }

    private final int mYear;
    private final int mMonth;
    private int mSelectDay;
    private int mFlagBitmap;
    private final int mFirstColumn;
    private final int mDaysInMonth;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final OnDayClickListener mListener;

    MonthView(Context context, int year, int month, int selectDay, OnDayClickListener listener) {
        super(context);
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, 1);
        mYear = year;
        mMonth = month;
        mFirstColumn = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        mDaysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        mSelectDay = Math.min(selectDay, mDaysInMonth);
        mListener = listener;
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public int getSelectYear() {
        return mYear;
    }

    /** counts from 0 */
    public int getSelectMonth() {
        return mMonth;
    }

    public int getSelectDay() {
        return mSelectDay;
    }

    void setFlagBitmap(int bitmap) {
        mFlagBitmap = bitmap;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / (float) COLUMNS;
        float cellHeight = getHeight() / (float) ROWS;
        mPaint.setTextSize(cellHeight * 0.4f);
        for (int day = 1; day <= mDaysInMonth; day++) {
            int cell = mFirstColumn + day - 1;
            float x = (cell % COLUMNS + 0.5f) * cellWidth;
            float y = (cell / COLUMNS + 0.5f) * cellHeight;
            if (day == mSelectDay) {
                mPaint.setColor(0xFF1E88E5);
                canvas.drawCircle(x, y, Math.min(cellWidth, cellHeight) * 0.45f, mPaint);
            }
            mPaint.setColor(day == mSelectDay ? Color.WHITE : 0xFF212121);
            canvas.drawText(String.valueOf(day), x, y + cellHeight * 0.15f, mPaint);
            if ((mFlagBitmap & (1 << (day - 1))) != 0) {
                mPaint.setColor(0xFFE53935);
                canvas.drawCircle(x, y + cellHeight * 0.35f, cellHeight * 0.06f, mPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int cell = (int) (event.getY() / (getHeight() / (float) ROWS)) * COLUMNS
                    + (int) (event.getX() / (getWidth() / (float) COLUMNS));
            int day = cell - mFirstColumn + 1;
            if (day >= 1 && day <= mDaysInMonth) {
                mSelectDay = day;
                invalidate();
                mListener.onDayClick(this, day);
            }
        }
        return true;
    }
}
