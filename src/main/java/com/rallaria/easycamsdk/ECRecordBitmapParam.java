package com.rallaria.easycamsdk;

public class ECRecordBitmapParam {
    private int mYear;
    /**
     * 1 to 12
     */
    private int mMonth;
    /**
     * MAC of a station's device; only the station commands send it
     */
    private String mMac;
    /**
     * Bit (day - 1) is set for each day with recordings; -1 means there is no SD card.
     */
    private int mBitmap;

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

    public String getMac() {
        return mMac;
    }

    public void setMac(String mac) {
        mMac = mac;
    }

    public int getBitmap() {
        return mBitmap;
    }

    public void setBitmap(int bitmap) {
        mBitmap = bitmap;
    }
}
