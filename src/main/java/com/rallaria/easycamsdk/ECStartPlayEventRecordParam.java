package com.rallaria.easycamsdk;

public class ECStartPlayEventRecordParam {
    /**
     * UTC seconds
     */
    private int mEventTime;
    private int mEventId;
    /**
     * The device's answer: 0 playing, -1 no SD card, -6 no recording holds the event.
     */
    private int mResult = -1;
    /**
     * ms
     */
    private int mTotalTime = -1;
    /**
     * True when the device tags each frame with the number of the send that started it.
     */
    private boolean mSupportSessionNo;

    public int getEventTime() {
        return mEventTime;
    }

    public void setEventTime(int eventTime) {
        mEventTime = eventTime;
    }

    public int getEventId() {
        return mEventId;
    }

    public void setEventId(int eventId) {
        mEventId = eventId;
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

    public boolean getSupportSessionNo() {
        return mSupportSessionNo;
    }

    public void setSupportSessionNo(boolean supportSessionNo) {
        mSupportSessionNo = supportSessionNo;
    }
}
