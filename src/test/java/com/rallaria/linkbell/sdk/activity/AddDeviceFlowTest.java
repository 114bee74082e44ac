/*
 * Drives the add-device screens end to end under Robolectric. Each test builds a screen, types
 * into fields, clicks, and follows every started intent with TestWorld.next. It checks toasts,
 * dialogs, the device's settings.json in the world folder and the app's device table. The main
 * screen's type chooser and station tiles are reached through their adapters rather than through
 * layout. Taps on one screen that come close together are separated with pause(), which moves the
 * looper clock a second; the naming checks use it.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.TestWorld;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;

import static com.rallaria.linkbell.sdk.TestWorld.clickDialogButton;
import static com.rallaria.linkbell.sdk.TestWorld.next;
import static com.rallaria.linkbell.sdk.TestWorld.pause;
import static com.rallaria.linkbell.sdk.TestWorld.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceFlowTest {
    @Rule
    public TestWorld world = new TestWorld();

    /**
     * Sets the text directly; no key events or focus changes happen.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Reads the latest toast, so each check must follow a tap that shows a new one.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps the device type at this position in the main screen's type chooser. */
    private static void chooseType(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The chooser list is taken as the first child of the dialog's content area; a holder of
        // view type 0 is created and bound for the position so the tap works without a layout
        // pass.
        RecyclerView types = (RecyclerView) ((ViewGroup) dialog.findViewById(R.id.layout_custom_alert_dialog_content)).getChildAt(0);
        RecyclerView.ViewHolder holder = types.getAdapter().createViewHolder(types, 0);
        types.getAdapter().bindViewHolder(holder, position);
        holder.itemView.performClick();
    }

    private static Cursor row(String uid) {
        Cursor cursor = new DevListDatabaseHelper(RuntimeEnvironment.getApplication()).query(uid);
        // Returns the cursor on the UID's first row, or null when there is none; callers read by
        // column index (1 type, 2 name, 5 password, 13 paired list) and close it.
        return cursor.moveToFirst() ? cursor : null;
    }

    /** The page of the find-UID help that this screen's link opens. */
    private static String findUidPage(Activity from, int link) {
        click(from, link);
        FindbackUidHelperActivity help = next(from);
        // The help screen loads its page with loadDataWithBaseURL, so the HTML is read from the
        // shadow WebView's last such call.
        return shadowOf((android.webkit.WebView) help.findViewById(R.id.wv_webview)).getLastLoadDataWithBaseURL().data;
    }

    /** Names the device with the preset button and waits for the return to the main screen. */
    private static DoorBellMainActivity nameAndSave(AddDeviceStep3_2Activity naming) {
        click(naming, R.id.btn_add_device_step3_2_name_front_door);
        // The preset button saves without any typing, and the next started screen is taken as the
        // main one.
        return next(naming);
    }

    @Test
    public void addsANewCamera() throws Exception {
        String uid = "CAM-000010-ABCDE";
        File device = world.device(uid, "{}");
        // The service runs first so its push token exists; the subscription check at the end of
        // the test passes that token.
        String token = TestWorld.startLinkBellService();
        DoorBellMainActivity main = Robolectric.buildActivity(DoorBellMainActivity.class).setup().get();

        click(main, R.id.tv_drawer_menu_add_device);
        chooseType(1);
        AddDeviceStep1Activity step1 = next(main);
        // An empty form is checked UID first, then Wi-Fi name and password, with one toast per
        // tap.
        click(step1, R.id.btn_add_device_step1_next);
        assertEquals("Please enter the UID.", toast());
        type(step1, R.id.et_add_device_step1_uid, uid);
        click(step1, R.id.btn_add_device_step1_next);
        assertEquals("Please enter the Wi-Fi name and password.", toast());
        // The SSID has a trailing space; the device's settings later hold HomeNet, so the space is
        // dropped on the way.
        type(step1, R.id.et_add_device_step1_wifi_ssid, "HomeNet ");
        type(step1, R.id.et_add_device_step1_wifi_pwd, "wifi-secret");
        click(step1, R.id.btn_add_device_step1_next);

        AddDeviceStep2_2Activity step2 = next(step1);
        click(step2, R.id.btn_usr_account_save);
        assertEquals("The password cannot be empty.", toast());
        // Password checks run in order empty, valid, matching; the mismatch case uses a valid
        // first entry so only the match check can fail.
        type(step2, R.id.et_usr_account_password, "bad pass");
        type(step2, R.id.et_usr_account_password_confirmed, "bad pass");
        click(step2, R.id.btn_usr_account_save);
        assertEquals("The password is not valid.", toast());
        type(step2, R.id.et_usr_account_password, "good#Pass1");
        type(step2, R.id.et_usr_account_password_confirmed, "good#Pass2");
        click(step2, R.id.btn_usr_account_save);
        assertEquals("The passwords do not match.", toast());
        type(step2, R.id.et_usr_account_password_confirmed, "good#Pass1");
        click(step2, R.id.btn_usr_account_save);

        // The setup screen moves on to naming by itself once the device is configured, after which
        // its settings.json holds the new password and SSID.
        AddDeviceStep2_4Activity setup = next(step2);
        AddDeviceStep3_2Activity naming = next(setup);
        JSONObject settings = new JSONObject(new String(java.nio.file.Files.readAllBytes(new File(device, "settings.json").toPath())));
        assertEquals("good#Pass1", settings.getString("password"));
        assertEquals("HomeNet", settings.getString("wifiSsid"));

        click(naming, R.id.btn_dev_name_save);
        assertEquals("Please enter a name.", toast());
        // Lets a second pass before the next tap so the repeat is not blocked.
        pause();
        // Thirty-six characters are refused and five accepted, so the limit lies between them.
        type(naming, R.id.et_devname, "abcdefghijklmnopqrstuvwxyz0123456789");
        click(naming, R.id.btn_dev_name_save);
        assertEquals("The name is too long.", toast());
        pause();
        type(naming, R.id.et_devname, "Porch");
        click(naming, R.id.btn_dev_name_save);
        DoorBellMainActivity home = next(naming);

        // The row keeps the typed name and the password set in step 2.
        Cursor cursor = row(uid);
        assertEquals("Porch", cursor.getString(2));
        assertEquals("good#Pass1", cursor.getString(5));
        assertEquals(1, cursor.getInt(6));
        cursor.close();
        // The subscription for the saved UID with the service's token reports 1.
        assertEquals(1, EasyCamApi.getInstance().checkSubscribe(uid, AppConstants.getAppName(uid),
                AppConstants.getPushArg(uid), token, 1));
        ListView list = home.findViewById(R.id.lv_device_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Porch", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.tv_device_list_item_name)).getText());
    }

    @Test
    public void configuredDeviceWithAWrongPasswordIsRefused() throws Exception {
        world.device("CAM-000011-ABCDE", "{\"password\":\"right1\"}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddDeviceStep1Activity.class).putExtra("DEV_TYPE", 0);
        AddDeviceStep1Activity step1 = Robolectric.buildActivity(AddDeviceStep1Activity.class, intent).setup().get();
        type(step1, R.id.et_add_device_step1_uid, "CAM-000011-ABCDE");
        // With the configured box ticked only the UID is needed: no Wi-Fi fields are filled, and
        // step 2 hides the confirm field.
        click(step1, R.id.cb_add_device_step1_configured);
        click(step1, R.id.btn_add_device_step1_next);

        AddDeviceStep2_2Activity step2 = next(step1);
        assertEquals(View.GONE, step2.findViewById(R.id.layout_add_device_step2_3_confirm_password).getVisibility());
        type(step2, R.id.et_usr_account_password, "wrong1");
        click(step2, R.id.btn_usr_account_save);
        AddDeviceStep2_4Activity setup = next(step2);

        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tv_custom_alert_dialog_message);
        // The dialog shows the connect code, -2 here as for a wrong password in the SDK tests, and
        // no further screen starts.
        assertEquals("Could not connect to the device (-2)\nWrong password.", message.getText().toString());
        assertNull(shadowOf(setup).peekNextStartedActivity());
    }

    private AddDeviceStep2_3Activity hotspotScreen(String phoneSsid) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is wrapped in quotes, as Android reports it.
        shadowOf(info).setSSID("\"" + phoneSsid + "\"");
        shadowOf(wifi).setConnectionInfo(info);
        // The extras carry what the earlier steps would pass; DEV_TYPE 7 matches the type used for
        // the connect at the end of the hotspot test.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddDeviceStep2_3Activity.class)
                .putExtra("UID", "CAM-000012-ABCDE").putExtra("USERNAME", "admin").putExtra("PASSWORD", "apPass1")
                .putExtra("WIFI_SSID", "HomeNet").putExtra("WIFI_PWD", "wifi-secret").putExtra("DEV_TYPE", 7)
                .putExtra("BAT_TYPE", 0);
        return Robolectric.buildActivity(AddDeviceStep2_3Activity.class, intent).setup().get();
    }

    @Test
    public void addsThroughTheDeviceHotspot() throws Exception {
        world.device("CAM-000012-ABCDE", "{}");
        // On the home network the screen refuses, while an SSID of LinkBell_ followed by the UID
        // lets the flow go on.
        AddDeviceStep2_3Activity refused = hotspotScreen("HomeNet");
        click(refused, R.id.btn_add_device_step2_3_next);
        assertEquals("The phone is not on the LinkBell hotspot yet.", toast());
        assertNull(shadowOf(refused).peekNextStartedActivity());

        AddDeviceStep2_3Activity hotspot = hotspotScreen("LinkBell_CAM-000012-ABCDE");
        click(hotspot, R.id.btn_add_device_step2_3_next);
        AddDeviceStep2_4Activity setup = next(hotspot);
        assertTrue(setup.getIntent().getBooleanExtra("AP_CONFIG", false));
        AddDeviceStep3_2Activity naming = next(setup);
        assertEquals("apPass1", naming.getIntent().getStringExtra("PASSWORD"));
        // A fresh handle connects with apPass1 and gets 0, so the setup gave the device the
        // password from the intent.
        assertEquals(0, EasyCamApi.getInstance().connectDevice(EasyCamApi.getInstance().newHandle(), 7,
                "CAM-000012-ABCDE", "apPass1", "", 30000, 0, 0, new int[3]));
    }

    @Test
    public void addsAStationFoundOnTheLan() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0A01A8C0;
        dhcp.netmask = 0x00FFFFFF;
        shadowOf(wifi).setDhcpInfo(dhcp);
        TestWorld.startLinkBellService();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StationAddModeSelActivity.class).putExtra("DEV_TYPE", 14);
        StationAddModeSelActivity modeSel = Robolectric.buildActivity(StationAddModeSelActivity.class, intent).setup().get();
        assertTrue(findUidPage(modeSel, R.id.tv_station_add_find_uid).contains("Find the UID of your station"));
        type(modeSel, R.id.et_station_add_uid, "STA-000020-ABCDE");
        click(modeSel, R.id.btn_station_add_next);
        StationDiscoveryActivity discovery = next(modeSel);
        TextView status = discovery.findViewById(R.id.tv_station_discovery_status);
        // No world folder for this UID exists yet, so the first search ends with Station not found
        // and a retry button.
        waitFor(() -> "Station not found".contentEquals(status.getText()));
        assertEquals(View.VISIBLE, discovery.findViewById(R.id.btn_station_discovery_retry).getVisibility());

        File station = world.device("STA-000020-ABCDE", "{}");
        // A child folder with a serial is added under the station before the retry, which then
        // finds it; its serial later appears in the saved paired list.
        TestWorld.write(new File(station, "a1b2c3/settings.json"), "{\"sn\":\"SN-7\",\"paired\":true,\"name\":\"Gate\"}");
        click(discovery, R.id.btn_station_discovery_retry);
        waitFor(() -> "Station found".contentEquals(status.getText()));
        click(discovery, R.id.btn_station_discovery_next);

        AddDeviceStep2_2Activity step2 = next(discovery);
        type(step2, R.id.et_usr_account_password, "station1");
        type(step2, R.id.et_usr_account_password_confirmed, "station1");
        click(step2, R.id.btn_usr_account_save);
        // The inner next passes over the setup screen without checking it.
        AddDeviceStep3_2Activity naming = next(next(step2));
        nameAndSave(naming);

        Cursor cursor = row("STA-000020-ABCDE");
        assertEquals(14, cursor.getInt(1));
        assertEquals("station1", cursor.getString(5));
        assertTrue(cursor.getString(13).contains("\"mDevSn\":\"SN-7\""));
        cursor.close();
    }

    @Test
    public void addsADeviceToAStationFromItsTile() throws Exception {
        String uid = "STA-000021-ABCDE";
        File station = world.device(uid, "{\"password\":\"sta1\"}");
        // One child with a serial and type 768 is not yet paired, and the station's row starts
        // with an empty paired list.
        TestWorld.write(new File(station, "0a0b0c/settings.json"), "{\"sn\":\"SN-NEW\",\"type\":768}");
        TestWorld.saveDevice(14, "Station", uid, "sta1", 1, 1, "t", "[]");
        DoorBellMainActivity main = Robolectric.buildActivity(DoorBellMainActivity.class).setup().get();

        ListView list = main.findViewById(R.id.lv_device_list);
        // Row and tile views are built by calling getView with no recycled view; tile 0 holds the
        // add button.
        GridView grid = list.getAdapter().getView(0, null, list).findViewById(R.id.GridView_device_list_item_station);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_add_station_device).performClick();
        chooseType(0);
        AddDeviceStep1Activity step1 = next(main);
        // The UID field comes filled with the station's UID, and the help link opens the page
        // about adding a doorbell to a station.
        assertEquals(uid, ((EditText) step1.findViewById(R.id.et_add_device_step1_uid)).getText().toString());
        assertTrue(findUidPage(step1, R.id.tv_add_device_step1_find_uid).contains("Add a doorbell to your station"));
        click(step1, R.id.btn_add_device_step1_next);
        AddDeviceStep2_2Activity step2 = next(step1);
        type(step2, R.id.et_usr_account_password, "sta1");
        click(step2, R.id.btn_usr_account_save);
        AddDeviceStep3_2Activity naming = next(next(step2));
        // The child's serial reaches the naming screen as DEV_SN.
        assertEquals("SN-NEW", naming.getIntent().getStringExtra("DEV_SN"));
        click(naming, R.id.btn_add_device_step3_2_name_back_door);
        // The back-door preset leads through a pairing screen before the main one.
        AddStationStepActivity pairing = next(naming);
        DoorBellMainActivity home = next(pairing);

        ListView homeList = home.findViewById(R.id.lv_device_list);
        GridView homeGrid = homeList.getAdapter().getView(0, null, homeList).findViewById(R.id.GridView_device_list_item_station);
        assertEquals("Back door", ((TextView) homeGrid.getAdapter().getView(0, null, homeGrid)
                .findViewById(R.id.tv_device_list_item_name)).getText().toString());
        // After pairing, the child's settings are marked paired.
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(station, "0a0b0c/settings.json").toPath()))
                .contains("\"paired\":true"));
    }

    @Test
    @Config(qualifiers = "de")
    public void findUidHelpShowsThePageOfTheFamilyAndLanguage() {
        // DEV_TYPE 1 together with isStationDev picks the station page, in German through the
        // locale qualifier.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindbackUidHelperActivity.class)
                .putExtra("DEV_TYPE", 1).putExtra("isStationDev", true);
        FindbackUidHelperActivity help = Robolectric.buildActivity(FindbackUidHelperActivity.class, intent).setup().get();
        String data = shadowOf((android.webkit.WebView) help.findViewById(R.id.wv_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(data.contains("Türklingel zur Basisstation hinzufügen"));
    }

    @Test
    public void edgeSwipeClosesTheScreen() {
        AddDeviceStep1Activity step1 = Robolectric.buildActivity(AddDeviceStep1Activity.class).setup().get();
        long t = SystemClock.uptimeMillis();
        // A press at x 5, by the left edge, dragged to 200 does not yet close the screen; by the
        // up at 400 it is finishing.
        step1.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 200, 0));
        step1.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 200, 0));
        assertFalse(step1.isFinishing());
        step1.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 400, 200, 0));
        step1.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 400, 200, 0));
        assertTrue(step1.isFinishing());

        AddDeviceStep1Activity other = Robolectric.buildActivity(AddDeviceStep1Activity.class).setup().get();
        // The same kind of drag starting at x 200 leaves the screen open even after moving 250 px.
        other.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
        other.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 450, 200, 0));
        other.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 450, 200, 0));
        assertFalse(other.isFinishing());
    }
}
