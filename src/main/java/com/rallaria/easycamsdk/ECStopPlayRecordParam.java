package com.rallaria.easycamsdk;

public class ECStopPlayRecordParam {
    /**
     * MAC of a station's device; only the station command sends it
     */
    private String mMacDev;

    public String getMacDev() {
        return mMacDev;
    }

    public void setMacDev(String macDev) {
        mMacDev = macDev;
    }
}
