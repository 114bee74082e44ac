/*
 * Stand-in for the calendar library (com.jeek.calendar), which the registry does not serve.
 */
package com.jeek.calendar.widget.calendar;

public interface OnCalendarClickListener {
    /** month counts from 0 */
    void onClickDate(int year, int month, int day);

    /** month counts from 0; day is the day selected in the new month */
    void onPageChange(int year, int month, int day);
}
