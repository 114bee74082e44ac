package com.rallaria.linkbell.sdk;

/**
 * Build constants. OEM_VENDOR names none of the vendors below, so the generic branches run.
 */
public class LinkBellSdkConfig {
    public static final String VENDOR_YLT = "YLT";
    public static final String VENDOR_ZJT = "ZJT";
    public static final String VENDOR_ANGOO = "ANGOO";
    public static final String VENDOR_PUREBELL = "PUREBELL";
    public static final String VENDOR_NVDP = "NVDP";
    public static final String VENDOR_KODAK = "KODAK";
    public static final String VENDOR_BESTHOME = "BESTHOME";
    public static final String VENDOR_ACEVIEWER = "ACEVIEWER";
    public static final String VENDOR_SAFE2HOME = "SAFE2HOME";
    public static final String VENDOR_TEST_TOOL = "TEST_TOOL";
    public static final String VENDOR_THINK_PROTECTION = "THINK_PROTECTION";
    public static final String VENDOR_IPLINK = "IPLINK";

    public static final String OEM_VENDOR = "LINKBELL";

    public static final String PRODUCT_NAME = "LinkBell";
    public static final String PRODUCT_NAME_KODAK_W101 = "W101";
    public static final String PRODUCT_NAME_THINK_PROTECTION_C1 = "C1";
    public static final String PRODUCT_NAME_THINK_PROTECTION_D1 = "D1";
    public static final String PRODUCT_NAME_IPLINK_123985 = "123985";

    /** The test tool's own device, which cannot be deleted in that build. */
    public static final String TEST_UUID = "LBCS-000000-TESTX";
}
