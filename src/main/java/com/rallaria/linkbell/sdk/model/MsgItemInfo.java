/*
 * One message row: device image and name, event time and id, and select-box state. Time and event
 * id start at -1.
 */
package com.rallaria.linkbell.sdk.model;

import android.graphics.drawable.Drawable;

public class MsgItemInfo {
    public Drawable mImg;
    public String mDevName;
    /** epoch ms, -1 none */
    public long mTime = -1;
    /** 0, 1, 2 ring; 3 PIR; -1 none */
    public int mEventId = -1;
    public boolean mIsSelected;
    public boolean mShowSelectBox;
}
