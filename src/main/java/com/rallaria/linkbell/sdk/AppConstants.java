package com.rallaria.linkbell.sdk;

/**
 * Push parameters per device. LBCS devices push through DPS under the app name "WeHome", which is
 * also the name they are subscribed with; the others push through FCM.
 */
public class AppConstants {
    /** When true, a failed push subscription can be skipped while adding a device. */
    public static boolean isLanTestMode = false;

    private static boolean isLbcs(String uid) {
        return uid != null && uid.startsWith("LBCS");
    }

    public static String getAppName(String uid) {
        return isLbcs(uid) ? "WeHome" : LinkBellSdkConfig.PRODUCT_NAME;
    }

    public static String getPushArg(String uid) {
        return isLbcs(uid) ? "DPS" : "FCM";
    }
}
