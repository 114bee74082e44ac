package com.rallaria.linkbell.sdk.model;

import android.graphics.drawable.Drawable;

public class SettingItemInfo {
    public int id;
    /** 0 opens a screen (arrow shown), 1 only shows information */
    public int type;
    public Drawable iconRes;
    public String settingName;
    public String value;
    public boolean showTip;
}
