/*
 * Checks that live pictures reach the screen, both in the mirror and flip screen and in the main
 * screen's thumbnail. It does this by playing a test clip into a StreamView and sampling its
 * pixels. Native graphics mode is set so that rendered pixels can be read back. Each test saves
 * the device, builds the activity, gives the stream view a surface, and polls with waitFor until
 * the picture or a dialog appears. Settings changes are checked by reading settings.json in the
 * device folder.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.TestWorld;
import com.rallaria.linkbell.sdk.util.FileCache;
import com.rallaria.linkbell.sdk.widget.StreamView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static com.rallaria.linkbell.sdk.TestWorld.createSurface;
import static com.rallaria.linkbell.sdk.TestWorld.isBlue;
import static com.rallaria.linkbell.sdk.TestWorld.isRed;
import static com.rallaria.linkbell.sdk.TestWorld.pixel;
import static com.rallaria.linkbell.sdk.TestWorld.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LivePictureTest {
    @Rule
    public TestWorld world = new TestWorld();

    /**
     * Samples the middle row at a quarter and at three quarters of the width. The clip is expected
     * red on the left and blue on the right, and mirroring swaps the two.
     */
    private static boolean showsClip(View view, boolean mirrored) {
        int left = pixel(view, 0.25f, 0.5f);
        int right = pixel(view, 0.75f, 0.5f);
        return mirrored ? isBlue(left) && isRed(right) : isRed(left) && isBlue(right);
    }

    /**
     * Reads the device's settings.json as plain text so tests can look for a written key.
     */
    private static String settings(File device) throws Exception {
        return new String(Files.readAllBytes(new File(device, "settings.json").toPath()));
    }

    @Test
    public void mirrorFlipShowsTheLivePictureAndTurnsIt() throws Exception {
        File device = world.device("CAM-000030-ABCDE", "{}");
        TestWorld.writeClip(new File(device, "live.h264"), 10);
        TestWorld.saveDevice(0, "Porch", "CAM-000030-ABCDE", "admin", 1, 1, "t", null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MirrorFlipActivity.class)
                .putExtra("UID", "CAM-000030-ABCDE").putExtra("DEV_TYPE", 0);
        MirrorFlipActivity activity = Robolectric.buildActivity(MirrorFlipActivity.class, intent).setup().get();
        StreamView streamView = (StreamView) ((ViewGroup) activity.findViewById(R.id.layout_player)).getChildAt(0);
        createSurface(streamView);

        // The unmirrored picture must show before any setting is changed.
        waitFor(() -> showsClip(streamView, false));

        activity.findViewById(R.id.btn_mirror_video).performClick();
        waitFor(() -> showsClip(streamView, true));
        // The mirror click must both turn the picture and write the setting to the device.
        assertTrue(settings(device).contains("\"mirror\":1"));

        activity.findViewById(R.id.btn_flip_video).performClick();
        // The read may fail while the file is being written, so a failure counts as not yet done.
        waitFor(() -> {
            try {
                return settings(device).contains("\"flip\":1");
            } catch (Exception e) {
                return false;
            }
        });

        // The device drops the session: the next change cannot be sent.
        for (int handle = EasyCamApi.getInstance().newHandle(); handle > 0; handle--) {
            // Logs out each handle from the one just issued down to 1, so no open session is left.
            EasyCamApi.getInstance().logOut(handle);
        }
        activity.findViewById(R.id.btn_flip_video).performClick();
        // The dialog can be showing before its message view exists, so all three conditions are
        // polled together.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_custom_alert_dialog_message) != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tv_custom_alert_dialog_message);
        assertEquals("The setting could not be saved.", message.getText().toString());
    }

    @Test
    public void retryAfterAFailedConnectShowsThePicture() throws Exception {
        // No device folder exists yet, so the first connect fails and an alert appears.
        TestWorld.saveDevice(0, "Porch", "CAM-000031-ABCDE", "admin", 1, 1, "t", null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MirrorFlipActivity.class)
                .putExtra("UID", "CAM-000031-ABCDE").putExtra("DEV_TYPE", 0);
        MirrorFlipActivity activity = Robolectric.buildActivity(MirrorFlipActivity.class, intent).setup().get();
        StreamView streamView = (StreamView) ((ViewGroup) activity.findViewById(R.id.layout_player)).getChildAt(0);
        createSurface(streamView);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        // The folder and clip are created only after the failure, so only the retry can find them.
        File device = world.device("CAM-000031-ABCDE", "{}");
        TestWorld.writeClip(new File(device, "live.h264"), 10);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> showsClip(streamView, false));
    }

    @Test
    public void thumbnailShowsTheLivePictureAndKeepsItAsTheThumbnail() throws Exception {
        File device = world.device("CAM-000032-ABCDE", "{}");
        TestWorld.writeClip(new File(device, "live.h264"), 10);
        TestWorld.saveDevice(0, "Porch", "CAM-000032-ABCDE", "admin", 1, 1, "t", null);
        ActivityController<DoorBellMainActivity> controller = Robolectric.buildActivity(DoorBellMainActivity.class).setup();
        DoorBellMainActivity main = controller.get();
        StreamView streamView = (StreamView) ((ViewGroup) main.findViewById(R.id.layout_live_view)).getChildAt(0);
        createSurface(streamView);

        ListView list = main.findViewById(R.id.lv_device_list);
        // Tapping the row image starts the live picture in the main screen's stream view.
        list.getAdapter().getView(0, null, list).findViewById(R.id.iv_device_list_item_img).performClick();
        waitFor(() -> showsClip(streamView, false));

        // Stopping the activity stores the current frame in FileCache under the device's large
        // thumbnail key, and its left side must be red.
        controller.pause().stop();
        assertTrue(isRed(new FileCache(main).getBitmap("Thumbnail_CAM-000032-ABCDE_large").getPixel(20, 48)));
        // After a restart, the row image must come from the stored frame: red at x 20 and blue at
        // x 140.
        controller.restart().start().resume();
        ImageView thumbnail = list.getAdapter().getView(0, null, list).findViewById(R.id.iv_device_list_item_img);
        Bitmap shown = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        assertTrue(isRed(shown.getPixel(20, 48)) && isBlue(shown.getPixel(140, 48)));
    }

    @Test
    public void thumbnailOfAnOfflineDeviceOffersRetryAndCancel() {
        // No device folder is made for this uid, so connecting fails.
        TestWorld.saveDevice(0, "Shed", "CAM-000404-ABCDE", "admin", 1, 1, "t", null);
        DoorBellMainActivity main = Robolectric.buildActivity(DoorBellMainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.lv_device_list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.iv_device_list_item_img).performClick();

        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The message carries the connect result -1 plus an offline line, and the dialog offers
        // Retry and Cancel.
        assertEquals("Could not connect to the device (-1)\nThe device is offline.",
                ((TextView) dialog.findViewById(R.id.tv_custom_alert_dialog_message)).getText().toString());
        assertEquals("Retry", ((TextView) dialog.findViewById(R.id.btn_custom_alert_dialog_positive)).getText().toString());
        assertEquals("Cancel", ((TextView) dialog.findViewById(R.id.btn_custom_alert_dialog_negative)).getText().toString());
    }
}
