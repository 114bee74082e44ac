package com.rallaria.linkbell.sdk.util;

import android.os.SystemClock;

public class OnClickUtils {
    private static final long MIN_CLICK_INTERVAL_MS = 800;
    private static long sLastClickTime = -MIN_CLICK_INTERVAL_MS;

    /**
     * True when the click may go on: enough time has passed since the last accepted click.
     */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - sLastClickTime < MIN_CLICK_INTERVAL_MS) {
            return false;
        }
        sLastClickTime = now;
        return true;
    }
}
