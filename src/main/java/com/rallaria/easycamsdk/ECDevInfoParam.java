/*
 * Carries device information as a plain value object: each private field is read and written only
 * through its own getter and setter pair, with no validation, conversion or logic shared between
 * them. Most int fields start at -1 instead of Java's default 0, so a caller can compare against
 * -1 to see that no setter has stored a value yet. The firmware code and the SD-card and
 * record-day figures have no initializer and start at 0, so for them an unset field cannot be told
 * apart from a stored zero.
 */
package com.rallaria.easycamsdk;

public class ECDevInfoParam {
    /**
     * Language codes run from 0 to 4 with no gap. setLangCode stores any int it is given, so
     * nothing here keeps mLangCode inside this range, and it stays -1 until set.
     */
    public static final int LANGUAGE_CODE_US = 0;
    public static final int LANGUAGE_CODE_CN_SIMPLE = 1;
    public static final int LANGUAGE_CODE_DE = 2;
    public static final int LANGUAGE_CODE_FR = 3;
    public static final int LANGUAGE_CODE_HE = 4;

    /**
     * Power-frequency codes are 0 and 1. setPwrFreq does not check its argument against them, and
     * mPwrFreq stays -1 until it is assigned.
     */
    public static final int POWER_FREQ_60HZ = 0;
    public static final int POWER_FREQ_50HZ = 1;


    /**
     * The two String fields start as null, and their getters return null until set.
     */
    private String mFWVerName;
    private int mFWVerCode;
    private String mProductName;
    private String mModelName;

    /**
     * Here -1 marks a value that no setter has assigned. A real -1 written through a setter looks
     * the same.
     */
    private int mPwrFreq = -1;
    private int mBatPercent = -1;
    /**
     * This is held as a signed 32-bit int, so the largest second count it can store is 2147483647.
     */
    private int mUtcTimeSec = -1;
    private int mTimeZone = -1;
    private int mTimeDst = -1;
    private int mLangCode = -1;
    /**
     * Without an initializer these three, like mFWVerCode, start at 0. A card reporting 0 MB
     * therefore reads the same as a field that was never set.
     */
    private int mSdTotalMB;
    private int mSdFreeMB;
    private int mEstimateRecordDays;
    private int mRecordMode = -1;
    private int mTalkVol = -1;
    private int mRemoveAlarmEnable = -1;
    private int mBatType = -1;
    private int mDisableChargingBlink = -1;
    private int mIndicatorEnable = -1;
    private int mRingVolume = -1;
    private int mMicVolume = -1;
    private int mSupportCW2015 = -1;


    public String getFWVerName() {
        return mFWVerName;
    }

    public void setFWVerName(String fwVerName) {
        mFWVerName = fwVerName;
    }

    public int getFWVerCode() {
        return mFWVerCode;
    }

    public void setFWVerCode(int fwVerCode) {
        this.mFWVerCode = fwVerCode;
    }

    public String getProductName() {
        return mProductName;
    }

    public void setProductName(String productName) {
        mProductName = productName;
    }

    public String getModelName() {
        return mModelName;
    }

    public void setModelName(String modelName) {
        mModelName = modelName;
    }

    public int getPwrFreq() {
        return mPwrFreq;
    }

    public void setPwrFreq(int pwrFreq) {
        mPwrFreq = pwrFreq;
    }

    public int getBatPercent() {
        return mBatPercent;
    }

    public void setBatPercent(int batPercent) {
        this.mBatPercent = batPercent;
    }

    public int getUtcTimeSec() {
        return mUtcTimeSec;
    }

    public void setUtcTimeSec(int utcTimeSec) {
        mUtcTimeSec = utcTimeSec;
    }

    public int getTimeZone() {
        return mTimeZone;
    }

    public void setTimeZone(int timeZone) {
        mTimeZone = timeZone;
    }

    public int getTimeDst() {
        return mTimeDst;
    }

    public void setTimeDst(int timeDst) {
        mTimeDst = timeDst;
    }

    public int getLangCode() {
        return mLangCode;
    }

    public void setLangCode(int langCode) {
        this.mLangCode = langCode;
    }

    public int getSdTotalMB() {
        return mSdTotalMB;
    }

    public void setSdTotalMB(int sdTotalMB) {
        this.mSdTotalMB = sdTotalMB;
    }

    public int getSdFreeMB() {
        return mSdFreeMB;
    }

    public void setSdFreeMB(int sdFreeMB) {
        this.mSdFreeMB = sdFreeMB;
    }

    public int getEstimateRecordDays() {
        return mEstimateRecordDays;
    }

    public void setEstimateRecordDays(int estimateRecordDays) {
        this.mEstimateRecordDays = estimateRecordDays;
    }

    public int getRecordMode() {
        return mRecordMode;
    }

    public void setRecordMode(int recordMode) {
        mRecordMode = recordMode;
    }

    public int getTalkVol() {
        return mTalkVol;
    }

    public void setTalkVol(int talkVol) {
        mTalkVol = talkVol;
    }

    public int getRemoveAlarmEnable() {
        return mRemoveAlarmEnable;
    }

    public void setRemoveAlarmEnable(int removeAlarmEnable) {
        mRemoveAlarmEnable = removeAlarmEnable;
    }

    public int getBatType() {
        return mBatType;
    }

    public void setBatType(int batType) {
        this.mBatType = batType;
    }

    public int getDisableChargingBlink() {
        return mDisableChargingBlink;
    }

    public void setDisableChargingBlink(int disableChargingBlink) {
        mDisableChargingBlink = disableChargingBlink;
    }

    public int getIndicatorEnable() {
        return mIndicatorEnable;
    }

    public void setIndicatorEnable(int indicatorEnable) {
        mIndicatorEnable = indicatorEnable;
    }

    public int getRingVolume() {
        return mRingVolume;
    }

    public void setRingVolume(int ringVolume) {
        mRingVolume = ringVolume;
    }

    public int getMicVolume() {
        return mMicVolume;
    }

    public void setMicVolume(int micVolume) {
        mMicVolume = micVolume;
    }

    public int getSupportCW2015() {
        return mSupportCW2015;
    }

    public void setSupportCW2015(int supportCW2015) {
        mSupportCW2015 = supportCW2015;
    }
}
