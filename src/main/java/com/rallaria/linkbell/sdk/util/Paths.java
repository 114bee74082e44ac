package com.rallaria.linkbell.sdk.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the app keeps its files.
 */
public class Paths {
    /** The app's name, which names its media folders. */
    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The snapshots (*.jpg) taken with the app; null when there is no storage for them. */
    public static File getSnapshotDirectory(Context context, String appName) {
        File pictures = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return pictures == null ? null : new File(pictures, appName);
    }

    /** The recordings (*.mp4) made with the app; null when there is no storage for them. */
    public static File getRecordingDirectory(Context context, String appName) {
        File movies = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        return movies == null ? null : new File(movies, appName);
    }

    /**
     * A cache folder, one per type (2: recordings downloaded from a device for sharing), ending
     * with a separator so that a file name can follow directly.
     */
    public static String getCacheDirectory(Context context, int type) {
        return new File(context.getCacheDir(), "cache_" + type).getPath() + File.separator;
    }
}
