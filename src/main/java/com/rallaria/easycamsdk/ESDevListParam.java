package com.rallaria.easycamsdk;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices of a station: those paired with it, and those waiting to be paired. Each entry is
 * stored as JSON (Gson) in the station's pairedDevList column, so the field names of
 * ESDevListInfo are the JSON keys.
 */
public class ESDevListParam {
    public static class ESDevListInfo {
        public String mDevName;
        public String mDevSn;
        public String mDevMac;
        public int mDevType;
        /** -1 unknown, 1 online, 0 offline */
        public int mOnlineStatus = -1;
        /** 1: a newer firmware is available */
        public int mNewestVersionCode;
    }

    private final List<ESDevListInfo> mDevList = new ArrayList<>();
    private final List<ESDevListInfo> mNewDevList = new ArrayList<>();

    public List<ESDevListInfo> getDevList() {
        return mDevList;
    }

    public List<ESDevListInfo> getNewDevList() {
        return mNewDevList;
    }
}
