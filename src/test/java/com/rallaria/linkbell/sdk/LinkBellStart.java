/*
 * Boots the main screen over a world folder and device table built here, then prints every visible
 * text and saves a PNG of the window. The world lives at a fixed path under target rather than in
 * a TestWorld rule, so its files stay after the run and the world property is never cleared. The
 * steps run in order: files and table rows, then the service, then the activity, then idling,
 * layout and drawing.
 */
package com.rallaria.linkbell.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.activity.DoorBellMainActivity;
import com.rallaria.linkbell.sdk.service.LinkBellService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: boots the launcher under Robolectric over a small world and device table made here,
 * prints the texts on screen and saves a screenshot to target/start/main.png. Not part of the test
 * run; start it with: mvn -B test -Dtest=LinkBellStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class LinkBellStart {
    @Test
    public void start() throws Exception {
        File world = new File("target/start/world");
        System.setProperty(EasyCamApi.WORLD_PROPERTY, world.getPath());
        TestWorld.write(new File(world, "LBCS-000101-KJHGF/settings.json"), "{\"password\":\"door123\"}");
        TestWorld.write(new File(world, "STA-000201-QWERT/settings.json"), "{\"password\":\"sta456\"}");
        // An empty folder for the station's child whose mDevMac is a1b2c3; the second listed
        // child, d4e5f6, gets none.
        new File(world, "STA-000201-QWERT/a1b2c3").mkdirs();
        TestWorld.saveDevice(1, "Front door", "LBCS-000101-KJHGF", "door123", 1, 1, "", null);
        // The garden camera has a table row but no world folder.
        TestWorld.saveDevice(0, "Garden", "CAM-000102-ZXCVB", "cam789", 0, 1, "", null);
        TestWorld.saveDevice(14, "Home station", "STA-000201-QWERT", "sta456", 1, 1, "",
                "[{\"mDevName\":\"Gate\",\"mDevSn\":\"SN0001\",\"mDevMac\":\"a1b2c3\",\"mDevType\":768},"
                        + "{\"mDevName\":\"Garage\",\"mDevSn\":\"SN0002\",\"mDevMac\":\"d4e5f6\",\"mDevType\":770}]");

        // The service is only created here, not bound as TestWorld.startLinkBellService does.
        Robolectric.buildService(LinkBellService.class).create();
        DoorBellMainActivity activity = Robolectric.buildActivity(DoorBellMainActivity.class).setup().get();
        // Idles the main looper 100 times with 20 ms sleeps, about 2 s in all, so background work
        // can post its results; no condition is checked.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        View decor = activity.getWindow().getDecorView();
        // Measures and lays out again at the window's current size so anything changed while
        // idling is placed before the texts are read.
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        printTexts(decor);

        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // target/start already exists because TestWorld.write made the folders above the world
        // files.
        File png = new File("target/start/main.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth-first, skipping whole subtrees of views that are not visible, and
     * prints each non-empty TextView text, buttons and edit fields included.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
