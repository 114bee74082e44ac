package com.rallaria.easycamsdk;

public class ECStartPlayRecordParam {
    private String mFileName;
    /**
     * MAC of a station's device; only the station command sends it
     */
    private String mMacDev;
    /**
     * The device's answer: 0 playing, -1 no SD card, -2 already playing, -3 cannot open, -4 too many connections.
     */
    private int mResult = -1;
    /**
     * ms
     */
    private int mTotalTime = -1;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * True when the device tags each frame with the number of the send that started it.
     */
    private boolean mSupportSessionNo;

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public String getmMacDev() {
        return mMacDev;
    }

    public void setmMacDev(String macDev) {
        mMacDev = macDev;
    }

    public int getResult() {
        return mResult;
    }

    public void setResult(int result) {
        mResult = result;
    }

    public int getTotalTime() {
        return mTotalTime;
    }

    public void setTotalTime(int totalTime) {
        mTotalTime = totalTime;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public void setVideoWidth(int videoWidth) {
        mVideoWidth = videoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        mVideoHeight = videoHeight;
    }

    public boolean getSupportSessionNo() {
        return mSupportSessionNo;
    }

    public void setSupportSessionNo(boolean supportSessionNo) {
        mSupportSessionNo = supportSessionNo;
    }
}
