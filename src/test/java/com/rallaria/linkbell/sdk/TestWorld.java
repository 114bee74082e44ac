package com.rallaria.linkbell.sdk;

import android.os.Looper;

import android.content.ContentValues;

import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;

import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The EasyCamApi stand-in's world for one test: a temp folder that the world property points at.
 */
public class TestWorld extends TemporaryFolder {
    @Override
    protected void before() throws Throwable {
        super.before();
        System.setProperty(EasyCamApi.WORLD_PROPERTY, getRoot().getPath());
    }

    @Override
    protected void after() {
        System.clearProperty(EasyCamApi.WORLD_PROPERTY);
        super.after();
    }

    /** A device of the world, with the given settings (JSON) over its factory defaults. */
    public File device(String uid, String settingsJson) throws IOException {
        File dir = new File(getRoot(), uid);
        dir.mkdirs();
        write(new File(dir, "settings.json"), settingsJson);
        return dir;
    }

    /** A saved device: a row of the app's device table. */
    public static void saveDevice(int devType, String name, String uid, String password, int notification,
                                  int eventChannel, String msgToken, String pairedDevList) {
        ContentValues values = new ContentValues();
        values.put("devType", devType);
        values.put("devName", name);
        values.put("uid", uid);
        values.put("userName", "admin");
        values.put("password", password);
        values.put("notification", notification);
        values.put("reserve2", eventChannel);
        values.put("msgToken", msgToken);
        values.put("reserve3", 0);
        values.put("pairedDevList", pairedDevList);
        DevListDatabaseHelper helper = new DevListDatabaseHelper(RuntimeEnvironment.getApplication());
        helper.insert(values);
        helper.close();
    }

    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("condition not met in time");
    }
}
