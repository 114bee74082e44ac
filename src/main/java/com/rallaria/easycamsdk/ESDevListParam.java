package com.rallaria.easycamsdk;

/**
 * The devices paired with a station. Each entry is stored as JSON (Gson) in the station's
 * pairedDevList column, so the field names are the JSON keys.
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
}
