package com.rallaria.linkbell.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.service.LinkBellService;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.OnClickUtils;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
        // The clock starts again with each test; a click time kept from an earlier one would
        // block clicks.
        Field lastClick = OnClickUtils.class.getDeclaredField("sLastClickTime");
        lastClick.setAccessible(true);
        lastClick.setLong(null, Long.MIN_VALUE / 2);
    }

    private static final List<ServiceController<LinkBellService>> SERVICES = new ArrayList<>();

    @Override
    protected void after() {
        for (ServiceController<LinkBellService> service : SERVICES) {
            service.destroy();
        }
        SERVICES.clear();
        // Sessions that a test left open end with it.
        for (int handle = EasyCamApi.getInstance().newHandle(); handle > 0; handle--) {
            EasyCamApi.getInstance().logOut(handle);
        }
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
        values.put("productName", "");
        values.put("modelName", "");
        values.put("pairedDevList", pairedDevList);
        DevListDatabaseHelper helper = new DevListDatabaseHelper(RuntimeEnvironment.getApplication());
        helper.insert(values);
        helper.close();
    }

    /**
     * An H.264 (Annex-B) clip made with jcodec's encoder: frames of 160 x 96 pixels, the left half
     * red and the right half blue.
     */
    public static void writeClip(File file, int frames) throws IOException {
        Picture rgb = Picture.create(160, 96, ColorSpace.RGB);
        byte[] data = rgb.getPlaneData(0);
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 160; x++) {
                int i = (y * 160 + x) * 3;
                boolean left = x < 80;
                // jcodec keeps samples 128 below their value
                data[i] = (byte) ((left ? 255 : 0) - 128);
                data[i + 1] = (byte) -128;
                data[i + 2] = (byte) ((left ? 0 : 255) - 128);
            }
        }
        Picture yuv = Picture.create(160, 96, ColorSpace.YUV420J);
        ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J).transform(rgb, yuv);
        H264Encoder encoder = H264Encoder.createH264Encoder();
        // a key frame every fourth frame, as cameras send them
        encoder.setKeyInterval(4);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < frames; i++) {
                ByteBuffer frame = encoder.encodeFrame(yuv, ByteBuffer.allocate(encoder.estimateBufferSize(yuv))).getData();
                byte[] bytes = new byte[frame.remaining()];
                frame.get(bytes);
                out.write(bytes);
            }
        }
    }

    /** The color at a point of what the view shows. */
    public static int pixel(View view, float xFraction, float yFraction) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel((int) (view.getWidth() * xFraction), (int) (view.getHeight() * yFraction));
    }

    public static boolean isRed(int color) {
        return Color.red(color) > 200 && Color.blue(color) < 60;
    }

    public static boolean isBlue(int color) {
        return Color.blue(color) > 200 && Color.red(color) < 60;
    }

    /** The system creates the view's surface, as it does when the view is shown. */
    public static void createSurface(SurfaceView view) {
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
    }

    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Starts LinkBellService, as the main screen does, lets bindService reach it and waits for the
     * FCM token it stores. Returns the token.
     */
    public static String startLinkBellService() {
        Context app = RuntimeEnvironment.getApplication();
        ServiceController<LinkBellService> controller = Robolectric.buildService(LinkBellService.class).create();
        SERVICES.add(controller);
        LinkBellService service = controller.get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, LinkBellService.class), service.onBind(null));
        waitFor(() -> !pushToken("FCM_INFO", "FCM_TOKEN_LACS").isEmpty());
        return pushToken("FCM_INFO", "FCM_TOKEN_LACS");
    }

    public static String pushToken(String prefs, String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(prefs, Context.MODE_PRIVATE).getString(key, "");
    }

    /** Starts the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The button of the dialog on screen. */
    public static void clickDialogButton(int buttonId) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
    }

    /** Lets the clock move on, as between two taps of a user. */
    public static void pause() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the main looper until the condition holds, for 20 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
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
