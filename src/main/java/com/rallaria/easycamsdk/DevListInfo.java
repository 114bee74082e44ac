package com.rallaria.easycamsdk;

/**
 * One device that answered a LAN search.
 */
public class DevListInfo {
    public String uid;

    public DevListInfo(String uid) {
        this.uid = uid;
    }
}
