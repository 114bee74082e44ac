package com.rallaria.linkbell.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmaps kept in the app's cache folder under a key (a thumbnail name or a file path).
 */
public class FileCache {
    private final File mCacheDir;

    public FileCache(Context context) {
        mCacheDir = new File(context.getCacheDir(), "images");
        mCacheDir.mkdirs();
    }

    public String getCacheFilePath(String key) {
        return new File(mCacheDir, key.replaceAll("[^A-Za-z0-9_.-]", "_") + ".jpg").getAbsolutePath();
    }

    public Bitmap getBitmap(String key) {
        File file = new File(getCacheFilePath(key));
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /**
     * overwrite false keeps a file already cached under the key.
     */
    public boolean saveBitmap(Bitmap bitmap, String key, boolean overwrite) {
        File file = new File(getCacheFilePath(key));
        if (bitmap == null || (!overwrite && file.isFile())) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e("LinkBell", "Save bitmap fail:" + e.getMessage());
            return false;
        }
    }
}
