/*
 * Drives the settings screens of one stored doorbell through Robolectric and checks what each one
 * reads from, and writes back to, a device simulated by the TestWorld rule. Most tests call
 * device() first, which creates the device with a settings JSON and stores its row, then open a
 * screen for UID. They wait for values to appear in the views, change them, press save, and poll
 * the device's settings.json through settings() until the change is there. Screens load and save
 * asynchronously, so checks go through waitFor rather than asserting right after setup or a click.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.TestWorld;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.rallaria.linkbell.sdk.TestWorld.next;
import static com.rallaria.linkbell.sdk.TestWorld.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingScreensTest {
    /**
     * Every screen opened through open() gets this UID, so it must match the UID that device()
     * creates and stores.
     */
    private static final String UID = "CAM-000060-ABCDE";

    @Rule
    public TestWorld world = new TestWorld();

    /**
     * Folder of the simulated device from the latest device() call; settings() reads from it, so
     * device() must run before settings() is used.
     */
    private File mDevice;

    /**
     * Creates the simulated device with the given settings JSON and stores it as row 0, named
     * Porch, with user admin, so screens can find it by UID. A second call switches mDevice to the
     * folder returned by the new call.
     */
    private void device(String settings) throws Exception {
        mDevice = world.device(UID, settings);
        TestWorld.saveDevice(0, "Porch", UID, "admin", 1, 1, "t", null);
    }

    /**
     * Rereads the whole settings.json on every call, so it reflects the latest save; getJSONObject
     * throws a JSONException when the group is absent.
     */
    private JSONObject settings(String group) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(mDevice, "settings.json").toPath()))).getJSONObject(group);
    }

    /**
     * setup() takes the activity through create, start and resume, so its loading begins before
     * the caller gets it; DEV_TYPE 0 is the type used for a plain doorbell here.
     */
    private static <T extends Activity> T open(Class<T> cls) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("UID", UID).putExtra("DEV_TYPE", 0);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * The literal is the receiver of equals, so a null latest toast just keeps the wait going.
     */
    private static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Waits for a dialog that is showing and has the custom message view, so an older or different
     * dialog is not read by mistake.
     */
    private static String dialogMessage() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_custom_alert_dialog_message) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_custom_alert_dialog_message)).getText().toString();
    }

    /**
     * Collects adapter item ids in list order; the ids name the rows, so a missing row shows as a
     * gap such as 6 or 8.
     */
    private static List<Long> rowIds(DoorBellSettingActivity setting) {
        ListView list = setting.findViewById(R.id.lv_doorbell_setting);
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(list.getAdapter().getItemId(i));
        }
        return ids;
    }

    /**
     * Opens the settings menu from the device list, checks which rows it shows, and checks that
     * each row starts its screen with the UID; a child of a station gets a shorter menu.
     */
    @Test
    public void settingsMenuShowsTheRowsOfTheTypeAndOpensTheirScreens() throws Exception {
        // Only the stored row is needed here, because the test goes no further than the intents
        // the menu starts.
        TestWorld.saveDevice(0, "Porch", UID, "admin", 1, 1, "t", null);
        DoorBellMainActivity main = Robolectric.buildActivity(DoorBellMainActivity.class).setup().get();
        ListView devices = main.findViewById(R.id.lv_device_list);
        // The row view is built straight from the adapter, so its settings button can be clicked
        // without laying out the list.
        devices.getAdapter().getView(0, null, devices).findViewById(R.id.btn_device_setting).performClick();
        DoorBellSettingActivity setting = next(main);
        assertEquals("Porch", ((TextView) setting.findViewById(R.id.tv_doorbell_setting_dev_name)).getText().toString());
        // Nine rows for DEV_TYPE 0; ids 6 and 8 are not in the menu for this type.
        assertEquals(Arrays.asList(0L, 1L, 2L, 3L, 4L, 5L, 7L, 9L, 10L), rowIds(setting));

        // Listed in the same order as the rows above, so index i pairs the row with id at position
        // i with its screen.
        Class<?>[] screens = {DoorBellInfoActivity.class, BatSelectActivity.class, TimeSettingActivity.class,
                ChangePasswordActivity.class, PIRSettingActivity.class, MirrorFlipActivity.class,
                DoorBellVolumeSettingActivity.class, RestoreToFactoryActivity.class, DeviceShareActivity.class};
        ListView list = setting.findViewById(R.id.lv_doorbell_setting);
        for (int i = 0; i < screens.length; i++) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the one started by its own click.
            Intent started = shadowOf(setting).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals(UID, started.getStringExtra("UID"));
        }

        // Opens the menu for a device inside a station: DEV_TYPE 0x300 and the macDev extra pick
        // the shorter menu.
        Intent child = new Intent(RuntimeEnvironment.getApplication(), DoorBellSettingActivity.class)
                .putExtra("UID", "STA-000060-ABCDE").putExtra("DEV_TYPE", 0x300).putExtra("macDev", "a1b2c3");
        DoorBellSettingActivity childSetting = Robolectric.buildActivity(DoorBellSettingActivity.class, child).setup().get();
        // Only four rows here; row position 3 carries id 13, the remove-alarm entry.
        assertEquals(Arrays.asList(0L, 5L, 7L, 13L), rowIds(childSetting));
        ListView childList = childSetting.findViewById(R.id.lv_doorbell_setting);
        childList.performItemClick(childList.getAdapter().getView(3, null, childList), 3, 13);
        Intent removeAlarm = shadowOf(childSetting).getNextStartedActivity();
        assertEquals(RemoveAlarmSettingActivity.class.getName(), removeAlarm.getComponent().getClassName());
        // The menu passes its macDev extra on to the remove-alarm screen under the name DEV_MAC.
        assertEquals("a1b2c3", removeAlarm.getStringExtra("DEV_MAC"));
    }

    @Test
    public void volumeReadsAndSavesTheChangedVolumes() throws Exception {
        // ringVolume -1 makes the screen hide the ring volume row, while talkVol and micVolume
        // fill their bars.
        device("{\"info\":{\"talkVol\":40,\"ringVolume\":-1,\"micVolume\":70,\"indicatorEnable\":1}}");
        DoorBellVolumeSettingActivity volume = open(DoorBellVolumeSettingActivity.class);
        SeekBar speaker = volume.findViewById(R.id.sb_doorbell_setting_volume);
        // Values come in after setup, so the test waits for the speaker row to show before reading
        // the bars.
        waitFor(() -> volume.findViewById(R.id.layout_doorbell_audio_indicator_setting_spk_vol).getVisibility() == View.VISIBLE);
        assertEquals(40, speaker.getProgress());
        assertEquals(View.GONE, volume.findViewById(R.id.layout_doorbell_audio_indicator_setting_ring_vol).getVisibility());
        assertEquals(70, ((SeekBar) volume.findViewById(R.id.sb_doorbell_setting_mic_volume)).getProgress());

        speaker.setProgress(85);
        // setProgress alone does not end a touch, so the listener's onStopTrackingTouch is called
        // by hand as a finger lift would.
        shadowOf(speaker).getOnSeekBarChangeListener().onStopTrackingTouch(speaker);
        ((Switch) volume.findViewById(R.id.sw_doorbell_setting_audio_indicator)).setChecked(false);
        volume.findViewById(R.id.btn_audio_indicator_setting_save).performClick();
        // Read or parse errors count as not yet, so polling goes on while the save is still under
        // way.
        waitFor(() -> {
            try {
                return settings("info").getInt("talkVol") == 85 && settings("info").getInt("indicatorEnable") == 0;
            } catch (Exception e) {
                return false;
            }
        });
        // The mic volume was not touched, so the saved value must still be 70.
        assertEquals(70, settings("info").getInt("micVolume"));

        // A fresh device whose talkVol is -1 makes the screen show the firmware-upgrade dialog.
        device("{\"info\":{\"talkVol\":-1}}");
        open(DoorBellVolumeSettingActivity.class);
        assertEquals("The device firmware does not support this. Please upgrade it first.", dialogMessage());
    }

    @Test
    public void removeAlarmReadsAndSavesTheSwitch() throws Exception {
        device("{\"info\":{\"removeAlarmEnable\":1}}");
        RemoveAlarmSettingActivity alarm = open(RemoveAlarmSettingActivity.class);
        Switch enable = alarm.findViewById(R.id.sw_remove_alarm_setting_enable);
        // The switch only turns on once the value 1 has been read from the device.
        waitFor(enable::isChecked);
        enable.setChecked(false);
        alarm.findViewById(R.id.btn_remove_alarm_setting_save).performClick();
        waitForToast("The setting was saved.");
        assertEquals(0, settings("info").getInt("removeAlarmEnable"));
    }

    @Test
    public void lightSettingReadsAndSavesTheOnTime() throws Exception {
        // led.enable 1 and lightOnTime 40 should show as a checked switch and the spinner entry
        // "40s".
        device("{\"led\":{\"enable\":1,\"lightOnTime\":40}}");
        LightSettingActivity light = open(LightSettingActivity.class);
        Spinner onTime = light.findViewById(R.id.sp_light_setting_light_on_time);
        Switch enable = light.findViewById(R.id.sw_light_setting_enable);
        waitFor(() -> onTime.getVisibility() == View.VISIBLE);
        TestWorld.pause();
        assertTrue(enable.isChecked());
        assertEquals("40s", onTime.getSelectedItem());

        enable.setChecked(false);
        light.findViewById(R.id.btn_light_setting_save).performClick();
        // Turning the light off saves enable 0 and keeps the on-time at 40.
        waitForLed(40, 0);
        // The test expects spinner position 4 to be saved as 50.
        onTime.setSelection(4);
        TestWorld.pause();
        light.findViewById(R.id.btn_light_setting_save).performClick();
        waitForLed(50, 0);
    }

    /**
     * Polls the led group until both values match, treating read errors as not yet.
     */
    private void waitForLed(int lightOnTime, int enable) {
        waitFor(() -> {
            try {
                return settings("led").getInt("lightOnTime") == lightOnTime && settings("led").getInt("enable") == enable;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void batteryTypeAndMainsFrequencyReadAndSave() throws Exception {
        // batType 0 should check the rechargeable button and pwrFreq 1 the 50 Hz button.
        device("{\"info\":{\"batType\":0,\"pwrFreq\":1}}");
        BatSelectActivity battery = open(BatSelectActivity.class);
        RadioButton aa = battery.findViewById(R.id.rb_bat_type_aa);
        waitFor(() -> ((RadioButton) battery.findViewById(R.id.rb_bat_type_rechargeable)).isChecked());
        aa.setChecked(true);
        battery.findViewById(R.id.btn_bat_type_save).performClick();
        waitForToast("Saved.");
        // A second screen reads the saved type back from the device, which shows that the save
        // reached it.
        BatSelectActivity again = open(BatSelectActivity.class);
        waitFor(() -> ((RadioButton) again.findViewById(R.id.rb_bat_type_aa)).isChecked());

        PwrFreqActivity frequency = open(PwrFreqActivity.class);
        waitFor(() -> ((RadioButton) frequency.findViewById(R.id.rb_pwr_freq_50hz)).isChecked());
        ((RadioButton) frequency.findViewById(R.id.rb_pwr_freq_60hz)).setChecked(true);
        // The battery save already left "Saved." as the latest toast, so without this reset the
        // wait below would pass before this save runs.
        ShadowToast.reset();
        frequency.findViewById(R.id.btn_pwr_freq_save).performClick();
        waitForToast("Saved.");
        // Choosing 60 Hz is expected to save pwrFreq 0.
        assertEquals(0, settings("info").getInt("pwrFreq"));
    }

    @Test
    public void pirSettingReadsAndSaves() throws Exception {
        // loiteringTime -1 hides the loitering row; weekBitmap 65 checks Saturday and leaves
        // Monday clear; area 5 checks the left area.
        device("{\"pir\":{\"enable\":1,\"sensitivity\":0,\"weekBitmap\":65,\"recordDuration\":15,\"area\":5,\"loiteringTime\":-1}}");
        PIRSettingActivity pir = open(PIRSettingActivity.class);
        waitFor(() -> pir.findViewById(R.id.layout_pir_setting).getVisibility() == View.VISIBLE);
        assertTrue(((RadioButton) pir.findViewById(R.id.rb_pir_sens_low)).isChecked());
        assertTrue(((CheckBox) pir.findViewById(R.id.cb_pir_day_sat)).isChecked());
        assertFalse(((CheckBox) pir.findViewById(R.id.cb_pir_day_mon)).isChecked());
        assertTrue(((CheckBox) pir.findViewById(R.id.cb_pir_area_left)).isChecked());
        assertEquals(View.GONE, pir.findViewById(R.id.layout_pir_loitering).getVisibility());

        ((RadioButton) pir.findViewById(R.id.rb_pir_sens_high)).setChecked(true);
        ((CheckBox) pir.findViewById(R.id.cb_pir_day_mon)).setChecked(true);
        ((CheckBox) pir.findViewById(R.id.cb_pir_area_left)).setChecked(false);
        ((EditText) pir.findViewById(R.id.et_pir_record_duration)).setText("30");
        pir.findViewById(R.id.btn_pir_setting_save).performClick();
        waitForToast("Saved.");

        // Reopening reads every value back from the device, so each change below must have been
        // saved.
        PIRSettingActivity again = open(PIRSettingActivity.class);
        waitFor(() -> again.findViewById(R.id.layout_pir_setting).getVisibility() == View.VISIBLE);
        assertTrue(((RadioButton) again.findViewById(R.id.rb_pir_sens_high)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.cb_pir_day_mon)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.cb_pir_area_left)).isChecked());
        assertEquals("30", ((EditText) again.findViewById(R.id.et_pir_record_duration)).getText().toString());
        // Checking Monday adds 2 to the bitmap: 65 + 2 = 67.
        assertEquals(67, settings("pir").getInt("weekBitmap"));
    }

    @Test
    public void pirSettingFlagsTheFieldThatIsNotANumber() throws Exception {
        device("{\"pir\":{\"recordDuration\":15,\"loiteringTime\":8}}");
        PIRSettingActivity pir = open(PIRSettingActivity.class);
        waitFor(() -> pir.findViewById(R.id.layout_pir_setting).getVisibility() == View.VISIBLE);
        EditText loitering = pir.findViewById(R.id.et_pir_loitering);
        // "8s" is not a number, so the save must stop and flag only this field.
        loitering.setText("8s");
        pir.findViewById(R.id.btn_pir_setting_save).performClick();
        // The check runs at once on the click, so the error can be read without waiting.
        assertEquals(pir.getString(R.string.pir_number_error), loitering.getError().toString());
        assertNull(((EditText) pir.findViewById(R.id.et_pir_record_duration)).getError());
    }

    @Test
    public void connectFailureOffersRetry() throws Exception {
        // Only the stored row exists and no simulated device, so the first connect fails.
        TestWorld.saveDevice(0, "Porch", UID, "admin", 1, 1, "t", null);
        PwrFreqActivity frequency = open(PwrFreqActivity.class);
        // The message carries the connect result, -1 here, and an offline note.
        assertEquals("Could not connect to the device (-1)\nThe device is offline.", dialogMessage());
        // The device now exists, so the retry button can reach it.
        world.device(UID, "{\"info\":{\"pwrFreq\":0}}");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_custom_alert_dialog_positive).performClick();
        // pwrFreq 0 read on the retry should check the 60 Hz button.
        waitFor(() -> ((RadioButton) frequency.findViewById(R.id.rb_pwr_freq_60hz)).isChecked());
    }

    @Test
    public void pirDataAndDebugShowTheDevicesValues() throws Exception {
        // One device supplies the values for both read-only screens.
        device("{\"pir\":{\"recordDuration\":25,\"loiteringTime\":8},\"info\":{\"productName\":\"LB-A6\",\"batPercent\":55}}");
        PIRDataActivity data = open(PIRDataActivity.class);
        TextView pirText = data.findViewById(R.id.tv_debug_info);
        // The record duration and the loitering time are shown in seconds.
        waitFor(() -> pirText.getText().toString().contains("Record duration: 25 s"));
        assertTrue(pirText.getText().toString().contains("Loitering time: 8 s"));

        DebugActivity debug = open(DebugActivity.class);
        TextView debugText = debug.findViewById(R.id.tv_debug_info);
        waitFor(() -> debugText.getText().toString().contains("Product: LB-A6"));
        assertTrue(debugText.getText().toString().contains("Battery: 55 %"));
    }
}
