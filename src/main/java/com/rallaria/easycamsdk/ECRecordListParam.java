/*
 * Holds one day's recording-list request and the device's answer in one object: the date and
 * optional page go out, while the result, total and file names come back into it. Every int except
 * the date starts at -1, and the file names build up in a single list that the object keeps for
 * its whole life.
 */
package com.rallaria.easycamsdk;

import java.util.ArrayList;
import java.util.List;

public class ECRecordListParam {
    private int mYear;
    private int mMonth;
    private int mDay;
    /**
     * -1 leaves the page out of the request.
     */
    private int mPage = -1;
    private int mResult = -1;
    /**
     * -1 means the device reported no total, which stops paging.
     */
    private int mTotalNum = -1;
    private String mMac;
    /**
     * Final and created once; getRecordList hands out this same list, so changes made through it
     * show here, and clearRecordList empties it in place instead of replacing it.
     */
    private final List<String> mRecordList = new ArrayList<>();

    public int getYear() {
        return mYear;
    }

    public void setYear(int year) {
        mYear = year;
    }

    public int getMonth() {
        return mMonth;
    }

    public void setMonth(int month) {
        mMonth = month;
    }

    public int getDay() {
        return mDay;
    }

    public void setDay(int day) {
        mDay = day;
    }

    public int getPage() {
        return mPage;
    }

    public void setPage(int page) {
        mPage = page;
    }

    public int getResult() {
        return mResult;
    }

    public void setResult(int result) {
        mResult = result;
    }

    public int getTotalNum() {
        return mTotalNum;
    }

    public void setTotalNum(int totalNum) {
        mTotalNum = totalNum;
    }

    public String getmMac() {
        return mMac;
    }

    public void setmMac(String mac) {
        mMac = mac;
    }

    public List<String> getRecordList() {
        return mRecordList;
    }

    public void clearRecordList() {
        mRecordList.clear();
    }

    public void addRecordToList(String record) {
        mRecordList.add(record);
    }
}
