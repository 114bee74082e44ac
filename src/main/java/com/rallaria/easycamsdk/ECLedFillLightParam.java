/*
 * Holds the fill-light enabled flag, false by default, and the light-on time, -1 until set, as
 * filled in by ECGetLedFillLightSettingCommand.
 */
package com.rallaria.easycamsdk;

public class ECLedFillLightParam {
    private boolean mIsEnable;
    private int mLightOnTime = -1;

    public boolean isEnable() {
        return mIsEnable;
    }

    public void setEnable(boolean enable) {
        mIsEnable = enable;
    }

    public int getLightOnTime() {
        return mLightOnTime;
    }

    public void setLightOnTime(int lightOnTime) {
        mLightOnTime = lightOnTime;
    }
}
