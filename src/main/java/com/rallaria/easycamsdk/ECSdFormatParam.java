/*
 * Carries the outcome of an SD card format: the format result, which the two constants name as 0
 * for success and -1 for unknown failure, and the card's total and free megabytes plus the
 * estimated days of recording. Every field stays -1 until a reply is parsed into it.
 */
package com.rallaria.easycamsdk;

public class ECSdFormatParam {
    public static final int SD_FORMAT_RESULT_SUCCESS = 0;
    public static final int SD_FORMAT_RESULT_FAIL_UNKOWN = -1;

    private int mFormatRet = -1;
    private int mSdTotalMB = -1;
    private int mSdFreeMB = -1;
    private int mEstimateRecordDays = -1;

    public int getFormatRet() {
        return mFormatRet;
    }

    public void setFormatRet(int formatRet) {
        mFormatRet = formatRet;
    }

    public int getSdTotalMB() {
        return mSdTotalMB;
    }

    public void setSdTotalMB(int sdTotalMB) {
        mSdTotalMB = sdTotalMB;
    }

    public int getSdFreeMB() {
        return mSdFreeMB;
    }

    public void setSdFreeMB(int sdFreeMB) {
        mSdFreeMB = sdFreeMB;
    }

    public int getEstimateRecordDays() {
        return mEstimateRecordDays;
    }

    public void setEstimateRecordDays(int estimateRecordDays) {
        mEstimateRecordDays = estimateRecordDays;
    }
}
