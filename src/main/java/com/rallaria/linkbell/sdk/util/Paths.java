package com.rallaria.linkbell.sdk.util;

import android.content.Context;

import java.io.File;

/**
 * Where the app keeps its files.
 */
public class Paths {
    /**
     * A cache folder, one per type (2: recordings downloaded from a device for sharing), ending
     * with a separator so that a file name can follow directly.
     */
    public static String getCacheDirectory(Context context, int type) {
        return new File(context.getCacheDir(), "cache_" + type).getPath() + File.separator;
    }
}
