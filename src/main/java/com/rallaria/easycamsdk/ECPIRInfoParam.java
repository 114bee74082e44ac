/*
 * Stores PIR motion-detection settings as plain fields with getters and setters, which
 * ECGetPIRInfoCommand fills from the device reply. It implements Serializable and overrides clone
 * with super.clone. Since every instance field is a primitive, the copy shares no mutable state
 * with the source.
 */
package com.rallaria.easycamsdk;

import java.io.Serializable;

public class ECPIRInfoParam implements Serializable, Cloneable {
    public static int PIR_SENS_LOW = 0;
    public static int PIR_SENS_MIDDLE = 1;
    public static int PIR_SENS_HIGH = 2;

    /**
     * Area values are bit flags that combine with OR: right plus left gives 1 | 4 = 5, and all
     * three give 7.
     */
    public static int PIR_AREA_RIGHT = 1;   // bit0
    public static int PIR_AREA_MIDDLE = 2;  // bit1
    public static int PIR_AREA_LEFT = 4;    // bit2

    /**
     * The enable flag and the per-day fields have no initializer, so they read false and 0 until
     * set.
     */
    private boolean mIsEnable;
    private int mSensitivity;
    private int mWeekBitmap;
    private int mDetectTimeSun;
    private int mDetectTimeMon;
    private int mDetectTimeTue;
    private int mDetectTimeWed;
    private int mDetectTimeThu;
    private int mDetectTimeFri;
    private int mDetectTimeSat;

    /**
     * These four start at -1, and area, version and loitering time keep that value when the reply
     * omits their keys. Because -1 has every bit set, testing a PIR_AREA_* bit on an unset area
     * returns true, so check for -1 first.
     */
    private int mRecordDuration = -1;

    private int mArea = -1;

    private int mPIRSettingVer = -1;

    private int mLoiteringDetTime = -1;

    public boolean isEnable() {
        return mIsEnable;
    }

    public void setEnable(boolean enable) {
        mIsEnable = enable;
    }

    public int getSensitivity() {
        return mSensitivity;
    }

    public void setSensitivity(int sensitivity) {
        mSensitivity = sensitivity;
    }

    public int getWeekBitmap() {
        return mWeekBitmap;
    }

    public void setWeekBitmap(int weekBitmap) {
        mWeekBitmap = weekBitmap;
    }

    public int getArea() {
        return mArea;
    }

    public void setArea(int area) {
        mArea = area;
    }

    public int getLoiteringDetTime() {
        return mLoiteringDetTime;
    }

    public void setLoiteringDetTime(int loiteringDetTime) {
        mLoiteringDetTime = loiteringDetTime;
    }

    public int getDetectTimeSun() {
        return mDetectTimeSun;
    }

    public void setDetectTimeSun(int detectTimeSun) {
        mDetectTimeSun = detectTimeSun;
    }

    public int getDetectTimeMon() {
        return mDetectTimeMon;
    }

    public void setDetectTimeMon(int detectTimeMon) {
        mDetectTimeMon = detectTimeMon;
    }

    public int getDetectTimeTue() {
        return mDetectTimeTue;
    }

    public void setDetectTimeTue(int detectTimeTue) {
        mDetectTimeTue = detectTimeTue;
    }

    public int getDetectTimeWed() {
        return mDetectTimeWed;
    }

    public void setDetectTimeWed(int detectTimeWed) {
        mDetectTimeWed = detectTimeWed;
    }

    public int getDetectTimeThu() {
        return mDetectTimeThu;
    }

    public void setDetectTimeThu(int detectTimeThu) {
        mDetectTimeThu = detectTimeThu;
    }

    public int getDetectTimeFri() {
        return mDetectTimeFri;
    }

    public void setDetectTimeFri(int detectTimeFri) {
        mDetectTimeFri = detectTimeFri;
    }

    public int getDetectTimeSat() {
        return mDetectTimeSat;
    }

    public void setDetectTimeSat(int detectTimeSat) {
        mDetectTimeSat = detectTimeSat;
    }

    public int getRecordDuration() {
        return mRecordDuration;
    }

    public void setRecordDuration(int recordDuration) {
        mRecordDuration = recordDuration;
    }

    public int getPIRSettingVer() {
        return mPIRSettingVer;
    }

    public void setPIRSettingVer(int PIRSettingVer) {
        mPIRSettingVer = PIRSettingVer;
    }

    /**
     * Being protected, clone can be called only from this package or a subclass. Object.clone
     * throws CloneNotSupportedException only for classes that do not implement Cloneable, and this
     * one does.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
