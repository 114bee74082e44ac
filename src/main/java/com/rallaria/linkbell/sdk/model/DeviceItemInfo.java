package com.rallaria.linkbell.sdk.model;

import android.graphics.Bitmap;

public class DeviceItemInfo {
    public int mDevType;
    public String mDevName;
    public String mUid;
    /** DB column 8, the device's event channel */
    public int mNotficationToken;
    public String mMsgToken;
    /** JSON list of the devices paired with a station */
    public String mPairedDevList;
    public Bitmap mImg;
    /** -1 being checked, 1 online, 0 offline */
    public int mOnlineStatus = -1;
    /** 1: push notifications are on */
    public int mHasSetupDone;
    /** 1: a newer firmware is available */
    public int mNewFWCheckStatus;
}
