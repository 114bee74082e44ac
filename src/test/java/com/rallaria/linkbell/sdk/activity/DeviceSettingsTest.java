/*
 * Covers the device info, rename, firmware upgrade, password, time zone, factory reset and share
 * screens, each set up against a device made by the TestWorld rule. Most tests store the device
 * row with TestWorld.saveDevice, open an activity for UID through intent(), wait for values to
 * come from the device, act on the views, and then check the device's settings.json, direct
 * connects through EasyCamApi, or the stored row read through DevListDatabaseHelper. The firmware
 * test also runs a local FirmwareUpdateServer and points the app at it with a system property. QR
 * codes are read back with ZXing in decode().
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.fwserver.FirmwareUpdateServer;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.TestWorld;
import com.rallaria.linkbell.sdk.model.SettingItemInfo;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static com.rallaria.linkbell.sdk.TestWorld.next;
import static com.rallaria.linkbell.sdk.TestWorld.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
    /**
     * Default device for these tests; a few tests use other UIDs so that two devices can exist
     * side by side.
     */
    private static final String UID = "CAM-000050-ABCDE";

    @Rule
    public TestWorld world = new TestWorld();

    /**
     * DEV_TYPE 0 is the type used for a plain doorbell; callers add or replace extras as they
     * need.
     */
    private static Intent intent(Class<?> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("UID", UID).putExtra("DEV_TYPE", 0);
    }

    /**
     * Reads the value text of a row from the adapter's SettingItemInfo, with no view needed; it is
     * null until the screen fills it in.
     */
    private static String value(ListView list, int row) {
        return ((SettingItemInfo) list.getAdapter().getItem(row)).value;
    }

    /**
     * Builds the row view from the adapter and clicks it by position and id, as a tap would.
     */
    private static void clickRow(ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
    }

    /**
     * Waits for a showing dialog that has the custom message view, then returns its text.
     */
    private static String dialogMessage() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_custom_alert_dialog_message) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_custom_alert_dialog_message)).getText().toString();
    }

    /**
     * Moves to the first matching row; the caller reads columns by index and closes the cursor.
     */
    private static Cursor row(String uid) {
        Cursor cursor = new DevListDatabaseHelper(RuntimeEnvironment.getApplication()).query(uid);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Opens a new handle on each call and returns the connect result; the tests expect 0 with the
     * current password and -2 with a replaced one.
     */
    private static int connect(String uid, String password) {
        return EasyCamApi.getInstance().connectDevice(EasyCamApi.getInstance().newHandle(), 7, uid, password, "", 30000, 0, 0, new int[3]);
    }

    @Test
    public void deviceInfoShowsModelAndVersionAndRenames() throws Exception {
        // Model and firmware version come from the device's info group; the name comes from the
        // stored row.
        world.device(UID, "{\"info\":{\"modelName\":\"A6S\",\"fwVerName\":\"1.2.3\"}}");
        TestWorld.saveDevice(0, "Porch", UID, "admin", 1, 1, "t", null);
        ActivityController<DoorBellInfoActivity> controller = Robolectric.buildActivity(DoorBellInfoActivity.class,
                intent(DoorBellInfoActivity.class).putExtra("DEV_NAME", "Porch")).setup();
        DoorBellInfoActivity info = controller.get();
        ListView list = info.findViewById(R.id.lv_doorbell_info);
        // The version row shows fwVerName with a "V" in front; it fills in after setup, so the
        // test waits for it.
        waitFor(() -> "V1.2.3".equals(value(list, 2)));
        assertEquals("A6S", value(list, 1));
        assertEquals("Porch", value(list, 0));

        clickRow(list, 0);
        DevNameSettingActivity rename = next(info);
        ((EditText) rename.findViewById(R.id.et_devname)).setText("");
        rename.findViewById(R.id.btn_dev_name_save).performClick();
        assertEquals("Please enter a name.", ShadowToast.getTextOfLatestToast());
        ((EditText) rename.findViewById(R.id.et_devname)).setText("Garden gate");
        rename.findViewById(R.id.btn_dev_name_save).performClick();
        // A valid name is saved and the rename screen finishes.
        assertTrue(rename.isFinishing());

        // Pausing and resuming the info screen makes it reload the name, so the list shows the new
        // one.
        controller.pause().resume();
        assertEquals("Garden gate", value(list, 0));
        // A new device list shows the new name too, so it was written to the stored row and not
        // only to the screen.
        DoorBellMainActivity main = Robolectric.buildActivity(DoorBellMainActivity.class).setup().get();
        ListView devices = main.findViewById(R.id.lv_device_list);
        assertEquals("Garden gate", ((TextView) devices.getAdapter().getView(0, null, devices)
                .findViewById(R.id.tv_device_list_item_name)).getText().toString());
    }

    @Test
    public void firmwareCheckSaysNoNeedOrUpgrades() throws Exception {
        File firmware = world.newFolder("firmware");
        // One firmware file offers model A6, version code 200, named 2.0.0.
        TestWorld.write(new File(firmware, "a6-200.fw"), "model=A6\nversionCode=200\nversionName=2.0.0\nreleaseNote=Faster start\n");
        FirmwareUpdateServer server = new FirmwareUpdateServer(firmware);
        // Points the app's update check at the local server; the finally block clears it and stops
        // the server, so other tests never see either.
        System.setProperty("linkbell.fw_check_url", server.getCheckUrl());
        try {
            // The device already reports version code 200, equal to the offered one, so the check
            // should say no update is needed.
            world.device("CAM-000051-ABCDE", "{\"info\":{\"fwVerCode\":200}}");
            TestWorld.saveDevice(0, "Hall", "CAM-000051-ABCDE", "admin", 1, 1, "t", null);
            DoorBellInfoActivity current = Robolectric.buildActivity(DoorBellInfoActivity.class,
                    intent(DoorBellInfoActivity.class).putExtra("UID", "CAM-000051-ABCDE")).setup().get();
            ListView currentList = current.findViewById(R.id.lv_doorbell_info);
            // Waits until the version row has a value before the click.
            waitFor(() -> value(currentList, 2) != null);
            clickRow(currentList, 2);
            assertEquals("The firmware is up to date.", dialogMessage());

            // A device whose info reports no version is offered the 2.0.0 update.
            File device = world.device(UID, "{}");
            TestWorld.saveDevice(0, "Porch", UID, "admin", 1, 1, "t", null);
            DoorBellInfoActivity older = Robolectric.buildActivity(DoorBellInfoActivity.class, intent(DoorBellInfoActivity.class)).setup().get();
            ListView olderList = older.findViewById(R.id.lv_doorbell_info);
            waitFor(() -> value(olderList, 2) != null);
            clickRow(olderList, 2);
            assertTrue(dialogMessage().contains("V2.0.0"));
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_custom_alert_dialog_positive).performClick();

            // Accepting the offer opens the waiting screen with the new version code.
            FWUpgradeWaittingActivity waiting = next(older);
            assertEquals(200, waiting.getIntent().getIntExtra("NEW_VER_CODE", 0));
            TextView status = waiting.findViewById(R.id.tv_fw_upgrade_status);
            // The main looper is moved on 500 ms on each poll so that delayed status updates run
            // without real waiting.
            waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return "The firmware was upgraded.".contentEquals(status.getText());
            });
            // The simulated device now reports the new version name.
            assertTrue(new String(Files.readAllBytes(new File(device, "settings.json").toPath())).contains("\"fwVerName\":\"2.0.0\""));
            Cursor cursor = row(UID);
            // After the upgrade the test expects column 11 of the stored row to be empty.
            assertEquals("", cursor.getString(11));
            cursor.close();
        } finally {
            System.clearProperty("linkbell.fw_check_url");
            server.stop();
        }
    }

    @Test
    public void stationDeviceShowsItsSerialNumberCode() throws Exception {
        // The station folder gets a subfolder named by the child's MAC so that the child can be
        // found.
        new File(world.device("STA-000050-ABCDE", "{}"), "a1b2c3").mkdirs();
        // The station row, type 14, carries its list of children as JSON with name, serial number,
        // MAC and type.
        TestWorld.saveDevice(14, "Station", "STA-000050-ABCDE", "admin", 1, 1, "t",
                "[{\"mDevName\":\"Gate\",\"mDevSn\":\"SN-4711\",\"mDevMac\":\"a1b2c3\",\"mDevType\":768}]");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DoorBellInfoActivity.class)
                .putExtra("UID", "STA-000050-ABCDE").putExtra("DEV_TYPE", 768).putExtra("DEV_MAC", "a1b2c3");
        DoorBellInfoActivity info = Robolectric.buildActivity(DoorBellInfoActivity.class, intent).setup().get();
        ListView list = info.findViewById(R.id.lv_doorbell_info);
        // With DEV_TYPE 768 and DEV_MAC, the info screen shows the child's name from the station's
        // list.
        assertEquals("Gate", value(list, 0));
        // Row 3 opens a dialog with the serial number as a title and as a QR code.
        clickRow(list, 3);
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.tv_station_sn_title);
        assertEquals("SN-4711", title.getText().toString());
        ImageView qr = ShadowDialog.getLatestDialog().findViewById(R.id.iv_station_sn);
        assertEquals("SN-4711", decode(((BitmapDrawable) qr.getDrawable()).getBitmap()));
    }

    @Test
    public void changePasswordChecksAndChangesIt() throws Exception {
        world.device(UID, "{\"password\":\"old-1\"}");
        // The service token is used both for the subscribe and for the stored row, so the later
        // check can find the subscription.
        String token = TestWorld.startLinkBellService();
        EasyCamApi.getInstance().subscribeMessage(UID, AppConstants.getAppName(UID), AppConstants.getPushArg(UID), token, "Porch", 1);
        TestWorld.saveDevice(0, "Porch", UID, "old-1", 1, 1, token, null);
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, intent(ChangePasswordActivity.class)).setup().get();
        EditText old = change.findViewById(R.id.et_change_password_old_pwd);
        EditText fresh = change.findViewById(R.id.et_change_password_new_pwd);
        EditText confirm = change.findViewById(R.id.et_change_password_new_pwd_confirm);
        View save = change.findViewById(R.id.btn_change_password_save);

        // The checks below run one after another on save, each with its own toast: empty fields
        // first, then the form of the new password, then whether the two entries match.
        save.performClick();
        assertEquals("The password cannot be empty.", ShadowToast.getTextOfLatestToast());
        old.setText("wrong-1");
        // A new password with a space in it is rejected as not valid.
        fresh.setText("new pass");
        confirm.setText("new pass");
        save.performClick();
        assertEquals("The password is not valid.", ShadowToast.getTextOfLatestToast());
        fresh.setText("new-2");
        confirm.setText("new-3");
        save.performClick();
        assertEquals("The new passwords do not match.", ShadowToast.getTextOfLatestToast());
        confirm.setText("new-2");
        save.performClick();
        // All three fields pass, but the old password is wrong, so the device refuses and a dialog
        // appears.
        assertEquals("The password could not be changed. Check the current password.", dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_custom_alert_dialog_positive).performClick();

        old.setText("old-1");
        save.performClick();
        // The change goes to the device asynchronously, so the test waits for the screen to
        // finish.
        waitFor(change::isFinishing);
        assertEquals("The password was changed.", ShadowToast.getTextOfLatestToast());
        // The device now refuses the old password and accepts the new one.
        assertEquals(-2, connect(UID, "old-1"));
        assertEquals(0, connect(UID, "new-2"));
        Cursor cursor = row(UID);
        // Column 5 of the stored row holds the new password; the test expects column 8 to become
        // 2.
        assertEquals("new-2", cursor.getString(5));
        assertEquals(2, cursor.getInt(8));
        cursor.close();
        // The test expects the subscription to be found with the argument 2 after the change.
        assertEquals(1, EasyCamApi.getInstance().checkSubscribe(UID, AppConstants.getAppName(UID), AppConstants.getPushArg(UID), token, 2));
    }

    @Test
    public void changePasswordKeepsTheNewPasswordWhenTheSubscribeFails() throws Exception {
        world.device(UID, "{\"password\":\"old-1\"}");
        // No token is stored, so the subscribe that follows the password change fails.
        TestWorld.saveDevice(0, "Porch", UID, "old-1", 1, 1, null, null);
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, intent(ChangePasswordActivity.class)).setup().get();
        ((EditText) change.findViewById(R.id.et_change_password_old_pwd)).setText("old-1");
        ((EditText) change.findViewById(R.id.et_change_password_new_pwd)).setText("new-2");
        ((EditText) change.findViewById(R.id.et_change_password_new_pwd_confirm)).setText("new-2");
        change.findViewById(R.id.btn_change_password_save).performClick();
        // The failure dialog only reports the notification server; the password has already
        // changed.
        assertEquals("Could not reach the notification server. Check the network and try again.", dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_custom_alert_dialog_negative).performClick();

        // Dismissing with the negative button still leaves the new password stored; column 6 is
        // expected to read 0.
        Cursor cursor = row(UID);
        assertEquals("new-2", cursor.getString(5));
        assertEquals(0, cursor.getInt(6));
        assertEquals(2, cursor.getInt(8));
        cursor.close();
    }

    @Test
    public void timeSettingShowsAZoneThatIsNotListed() throws Exception {
        // 12345 seconds matches no listed zone, so the spinner should stay at position 0.
        world.device(UID, "{\"info\":{\"timeZone\":12345}}");
        TestWorld.saveDevice(0, "Porch", UID, "admin", 1, 1, "t", null);
        TimeSettingActivity time = Robolectric.buildActivity(TimeSettingActivity.class, intent(TimeSettingActivity.class)).setup().get();
        waitFor(() -> time.findViewById(R.id.btn_time_setting_save).getVisibility() == View.VISIBLE);
        Spinner zone = time.findViewById(R.id.sp_time_setting_timezone);
        // The spinner is measured and laid out, as it would be on screen, before its selected
        // position is read.
        zone.measure(0, 0);
        zone.layout(0, 0, 400, 100);
        assertEquals(0, zone.getSelectedItemPosition());
    }

    @Test
    public void timeSettingReadsAndSavesTheZone() throws Exception {
        // 28800 seconds is 8 × 3600, shown as GMT+08:00; timeDst 60 is shown as "1H".
        File device = world.device(UID, "{\"info\":{\"timeZone\":28800,\"timeDst\":60}}");
        TestWorld.saveDevice(0, "Porch", UID, "admin", 1, 1, "t", null);
        TimeSettingActivity time = Robolectric.buildActivity(TimeSettingActivity.class, intent(TimeSettingActivity.class)).setup().get();
        Spinner zone = time.findViewById(R.id.sp_time_setting_timezone);
        Spinner dst = time.findViewById(R.id.sp_time_setting_dst);
        waitFor(() -> time.findViewById(R.id.btn_time_setting_save).getVisibility() == View.VISIBLE);
        assertEquals("GMT+08:00", zone.getSelectedItem().toString());
        assertEquals("1H", dst.getSelectedItem().toString());

        // There is no break, so the last matching entry is picked; if none matched, the selection
        // would not change.
        for (int i = 0; i < zone.getCount(); i++) {
            if (zone.getItemAtPosition(i).toString().equals("GMT-05:00")) {
                zone.setSelection(i);
            }
        }
        // The test expects DST position 1 to save timeDst 0.
        dst.setSelection(1);
        time.findViewById(R.id.btn_time_setting_save).performClick();
        waitFor(() -> "The time settings were saved.".equals(ShadowToast.getTextOfLatestToast()));
        String settings = new String(Files.readAllBytes(new File(device, "settings.json").toPath()));
        // GMT-05:00 is saved as -5 × 3600 = -18000 seconds.
        assertTrue(settings.contains("\"timeZone\":-18000") && settings.contains("\"timeDst\":0"));
    }

    @Test
    public void factoryResetBringsTheDefaultsBack() throws Exception {
        File device = world.device(UID, "{\"password\":\"secret-9\",\"info\":{\"talkVol\":10}}");
        TestWorld.saveDevice(0, "Porch", UID, "secret-9", 1, 1, "t", null);
        // The confirm dialog comes up as soon as the screen is set up.
        Robolectric.buildActivity(RestoreToFactoryActivity.class, intent(RestoreToFactoryActivity.class)).setup();
        assertEquals("All settings of the device go back to the factory defaults.", dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_custom_alert_dialog_positive).performClick();
        // Reset removes settings.json from the device, which marks that it has finished.
        waitFor(() -> !new File(device, "settings.json").exists());
        assertEquals("The device was reset to its factory settings.", dialogMessage());
        // After the reset the default password admin connects again, though secret-9 was set
        // before.
        assertEquals(0, connect(UID, "admin"));
    }

    @Test
    public void deviceShareShowsTheUidAsQrCode() throws Exception {
        // Only the UID extra is needed; the test creates no device.
        DeviceShareActivity share = Robolectric.buildActivity(DeviceShareActivity.class, intent(DeviceShareActivity.class)).setup().get();
        ImageView qr = share.findViewById(R.id.iv_device_share_qr);
        assertEquals(UID, decode(((BitmapDrawable) qr.getDrawable()).getBitmap()));
    }

    /**
     * Copies the ARGB pixels into a ZXing luminance source, binarizes it and decodes a QR code;
     * ZXing throws when none is found, which fails the test.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }
}
