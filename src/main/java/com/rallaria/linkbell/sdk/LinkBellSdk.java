package com.rallaria.linkbell.sdk;

import com.rallaria.linkbell.sdk.activity.DoorBellMainActivity;

/**
 * The SDK's process-wide entry: which screen opens once a device has been added.
 */
public class LinkBellSdk {
    private static LinkBellSdk sInstance;

    public static synchronized LinkBellSdk getInstance() {
        if (sInstance == null) {
            sInstance = new LinkBellSdk();
        }

        return sInstance;
    }

    public Class<?> getDevAddCompleteActivityCls() {
        return DoorBellMainActivity.class;
    }
}
