package com.rallaria.linkbell.sdk.util;

public class StringUtil {
    /**
     * Display length of a name: an ASCII character counts 1, any other character 2.
     */
    public static int stringLength(String s) {
        int length = 0;
        for (int i = 0; i < s.length(); i++) {
            length += s.charAt(i) < 0x80 ? 1 : 2;
        }
        return length;
    }
}
