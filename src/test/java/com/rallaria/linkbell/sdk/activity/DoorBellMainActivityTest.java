/*
 * Drives the main device screen under Robolectric against devices and database rows set up through
 * the TestWorld rule, covering device and station rows, online state, the message list, the
 * drawer, delete and the disturb switch. Each test saves its rows before building the activity, so
 * the screen reads them during setup. Rows are checked by asking the list adapter for fresh views
 * through row. waitFor polls wherever state settles later, such as online status or a finished
 * delete. notificationColumn reads the stored flag straight from the database, so what the screen
 * shows can be compared with what was written.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.TestWorld;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.StreamView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static com.rallaria.linkbell.sdk.TestWorld.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DoorBellMainActivityTest {
    /**
     * Child list stored with the station. The first test makes a subfolder only for a1b2c3, so it
     * expects Gate to read Online and Garage to read Offline.
     */
    private static final String PAIRED = "[{\"mDevName\":\"Gate\",\"mDevSn\":\"SN0001\",\"mDevMac\":\"a1b2c3\",\"mDevType\":768},"
            + "{\"mDevName\":\"Garage\",\"mDevSn\":\"SN0002\",\"mDevMac\":\"d4e5f6\",\"mDevType\":769}]";

    @Rule
    public TestWorld world = new TestWorld();

    /**
     * Builds a new view for the position on every call instead of keeping one. Callers therefore
     * see the adapter's current state after background updates.
     */
    private static View row(DoorBellMainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.lv_device_list);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Returns the status text only while its label is visible. A hidden label gives null, which
     * never equals Online or Offline, so waitFor keeps polling.
     */
    private static String status(View view) {
        TextView status = view.findViewById(R.id.tv_dev_list_item_online_status);
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : null;
    }

    @Test
    public void listsSavedDevicesWithTheirOnlineState() throws Exception {
        // This camera gets a device folder and is expected Online. The Shed row below has no
        // folder and is expected Offline.
        world.device("CAM-000001-ABCDE", "{\"password\":\"pw1\"}");
        // The subfolder named after Gate's MAC is what the test pairs with Gate showing Online.
        new File(world.device("STA-000001-ABCDE", "{\"password\":\"pw2\"}"), "a1b2c3").mkdirs();
        TestWorld.saveDevice(0, "Front door", "CAM-000001-ABCDE", "pw1", 1, 3, "t", null);
        TestWorld.saveDevice(0, "Shed", "CAM-000404-ABCDE", "pw1", 1, 3, "t", null);
        // The first argument 14 together with a child list makes this the station row at position
        // 2.
        TestWorld.saveDevice(14, "Station", "STA-000001-ABCDE", "pw2", 1, 3, "t", PAIRED);

        DoorBellMainActivity activity = Robolectric.buildActivity(DoorBellMainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_device_list);
        // Three saved rows give three adapter entries. The station counts as one row, not one per
        // child.
        assertEquals(3, list.getAdapter().getCount());
        waitFor(() -> "Online".equals(status(row(activity, 0))) && "Offline".equals(status(row(activity, 1))));

        assertEquals("Front door", ((TextView) row(activity, 0).findViewById(R.id.tv_device_list_item_name)).getText());
        View stationRow = row(activity, 2);
        assertEquals("Station", ((TextView) stationRow.findViewById(R.id.tx_station_name)).getText());
        // A station row hides the single-device image and shows its children in a grid instead.
        assertEquals(View.GONE, stationRow.findViewById(R.id.iv_device_list_item_img).getVisibility());
        waitFor(() -> {
            GridView grid = row(activity, 2).findViewById(R.id.GridView_device_list_item_station);
            return "Online".equals(status(grid.getAdapter().getView(0, null, grid)))
                    && "Offline".equals(status(grid.getAdapter().getView(1, null, grid)));
        });
        GridView grid = row(activity, 2).findViewById(R.id.GridView_device_list_item_station);
        View gate = grid.getAdapter().getView(0, null, grid);
        assertEquals("Gate", ((TextView) gate.findViewById(R.id.tv_device_list_item_name)).getText());
        // Two children fill grid positions 0 and 1, so position 2 is the extra add tile.
        View addTile = grid.getAdapter().getView(2, null, grid);
        assertEquals(View.VISIBLE, addTile.findViewById(R.id.ll_add_station_child_device).getVisibility());
        // Passing the add tile as the convert view checks that a recycled tile is reset. The card
        // must come back and the add layout must go, or a reused tile would show both.
        View recycled = grid.getAdapter().getView(0, addTile, grid);
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.CardView).getVisibility());
        assertEquals(View.GONE, recycled.findViewById(R.id.ll_add_station_child_device).getVisibility());
    }

    @Test
    public void aMessageOfARemovedDeviceShowsNoOtherName() {
        // Only CAM-000004 has a saved device, so the message for CAM-000404 belongs to no row.
        TestWorld.saveDevice(0, "Porch", "CAM-000004-ABCDE", "admin", 0, 1, "", null);
        DevListDatabaseHelper helper = new DevListDatabaseHelper(RuntimeEnvironment.getApplication());
        helper.insertMessage("CAM-000004-ABCDE", 2000, 1);
        helper.insertMessage("CAM-000404-ABCDE", 1000, 3);
        helper.close();
        DoorBellMainActivity activity = Robolectric.buildActivity(DoorBellMainActivity.class).setup().get();
        RecyclerView messages = activity.findViewById(R.id.rv_message_list);
        // One holder is bound twice, so the second bind must overwrite the name left by the first.
        RecyclerView.ViewHolder holder = messages.getAdapter().createViewHolder(messages, 0);
        // Position 0 is the message stored with 2000, which names the saved Porch device.
        messages.getAdapter().bindViewHolder(holder, 0);
        TextView name = holder.itemView.findViewById(R.id.tv_message_list_item_dev_name);
        assertEquals("Porch", name.getText().toString());
        messages.getAdapter().bindViewHolder(holder, 1);
        // If the name were not cleared, the reused holder would still show Porch for a device that
        // has no row.
        assertEquals("", name.getText().toString());
    }

    @Test
    public void eachStationTileActsOnItsOwnStationAndDevice() throws Exception {
        // Two stations with one child each. Only the first gets a clip, so a picture proves that
        // the first station's stream was opened.
        File first = world.device("STA-000005-ABCDE", "{\"password\":\"pw\"}");
        TestWorld.writeClip(new File(first, "a1b2c3/live.h264"), 10);
        new File(world.device("STA-000006-ABCDE", "{\"password\":\"pw\"}"), "d4e5f6").mkdirs();
        TestWorld.saveDevice(14, "Station", "STA-000005-ABCDE", "pw", 0, 3, "",
                "[{\"mDevName\":\"Gate\",\"mDevSn\":\"SN0001\",\"mDevMac\":\"a1b2c3\",\"mDevType\":770}]");
        TestWorld.saveDevice(14, "Barn", "STA-000006-ABCDE", "pw", 0, 4, "",
                "[{\"mDevName\":\"Garage\",\"mDevSn\":\"SN0002\",\"mDevMac\":\"d4e5f6\",\"mDevType\":770}]");
        // The returned token is used at the end to check the push subscription.
        String token = TestWorld.startLinkBellService();
        DoorBellMainActivity activity = Robolectric.buildActivity(DoorBellMainActivity.class).setup().get();
        StreamView streamView = (StreamView) ((ViewGroup) activity.findViewById(R.id.layout_live_view)).getChildAt(0);
        // Gives the stream view a surface to draw on before any stream is started.
        TestWorld.createSurface(streamView);

        GridView grid = row(activity, 0).findViewById(R.id.GridView_device_list_item_station);
        // Also builds the second station's row. A tile that picked up the most recently built
        // station would then act on Barn and fail the checks below.
        row(activity, 1);
        View gate = grid.getAdapter().getView(0, null, grid);
        assertEquals("Gate", ((TextView) gate.findViewById(R.id.tv_device_list_item_name)).getText());

        gate.findViewById(R.id.btn_device_setting).performClick();
        Intent setup = shadowOf(activity).getNextStartedActivity();
        // The setup screen must receive the child's MAC and name, not the station's.
        assertEquals("a1b2c3", setup.getStringExtra("macDev"));
        assertEquals("Gate", setup.getStringExtra("DEV_NAME"));

        gate.findViewById(R.id.iv_device_list_item_img).performClick();
        waitFor(() -> streamView.getFrame() != null);

        gate.findViewById(R.id.btn_device_alarm).performClick();
        // The alarm button titles the message list with the station name rather than the child's
        // name.
        assertEquals("Station", ((TextView) activity.findViewById(R.id.tv_message_list_title)).getText().toString());

        gate.findViewById(R.id.btn_device_disturb).performClick();
        // The disturb click on the first station's child stores 1 for that station. It also
        // subscribes it with the service token and the value 3 it was saved with.
        waitFor(() -> notificationColumn("STA-000005-ABCDE") == 1);
        assertEquals(1, EasyCamApi.getInstance().checkSubscribe("STA-000005-ABCDE",
                AppConstants.getAppName("STA-000005-ABCDE"), AppConstants.getPushArg("STA-000005-ABCDE"), token, 3));
        // The other station's stored flag must stay 0.
        assertEquals(0, notificationColumn("STA-000006-ABCDE"));
    }

    @Test
    public void emptyListShowsAnEmptyScreen() {
        DoorBellMainActivity activity = Robolectric.buildActivity(DoorBellMainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_device_list);
        // With no saved rows, the adapter is empty and the empty-state label shows.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_device_list_empty).getVisibility());
    }

    @Test
    public void drawerHoldsTheDeviceListAndTheMenu() {
        DoorBellMainActivity activity = Robolectric.buildActivity(DoorBellMainActivity.class).setup().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        View drawerView = activity.findViewById(R.id.layout_drawer);
        // The drawer starts open, and the device list sits directly inside the drawer layout.
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertSame(drawerView, activity.findViewById(R.id.lv_device_list).getParent());
        assertEquals("FAQ", ((TextView) drawerView.findViewById(R.id.tv_drawer_menu_faq)).getText());
        assertEquals("Photos and videos", ((TextView) drawerView.findViewById(R.id.tv_drawer_menu_media)).getText());
    }

    @Test
    public void deleteAsksUnsubscribesAndRemovesTheRow() throws Exception {
        String uid = "CAM-000002-ABCDE";
        world.device(uid, "{}");
        // Subscribing first gives the delete something to undo. The trailing 5 matches the value
        // saved with the row and checked afterwards.
        EasyCamApi.getInstance().subscribeMessage(uid, AppConstants.getAppName(uid), AppConstants.getPushArg(uid),
                "FCM-token", "Porch", 5);
        TestWorld.saveDevice(0, "Porch", uid, "admin", 1, 5, "FCM-token", null);
        DoorBellMainActivity activity = Robolectric.buildActivity(DoorBellMainActivity.class).setup().get();

        // Delete first asks in a dialog, and nothing is removed until its positive button is
        // pressed.
        row(activity, 0).findViewById(R.id.btn_device_delete).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((Button) dialog.findViewById(R.id.btn_custom_alert_dialog_positive)).performClick();

        ListAdapter adapter = ((ListView) activity.findViewById(R.id.lv_device_list)).getAdapter();
        // Removal may finish after the click returns, so the count is polled.
        waitFor(() -> adapter.getCount() == 0);
        assertEquals(0, EasyCamApi.getInstance().checkSubscribe(uid, AppConstants.getAppName(uid),
                AppConstants.getPushArg(uid), "FCM-token", 5));
        DevListDatabaseHelper helper = new DevListDatabaseHelper(activity);
        // Both the push subscription and the database row must be gone.
        assertFalse(helper.hasDeviceExisted(uid));
        helper.close();
    }

    @Test
    public void disturbSwitchesThePushSubscription() throws Exception {
        String uid = "CAM-000003-ABCDE";
        world.device(uid, "{}");
        // Saved with the flag 0 and an empty token, so the first click turns notifications on.
        TestWorld.saveDevice(0, "Hall", uid, "admin", 0, 7, "", null);
        String token = TestWorld.startLinkBellService();
        DoorBellMainActivity activity = Robolectric.buildActivity(DoorBellMainActivity.class).setup().get();

        row(activity, 0).findViewById(R.id.btn_device_disturb).performClick();
        // The icon is identified by the drawable resource it was created from, because a fresh row
        // view is fetched on each poll.
        waitFor(() -> shadowOf(((ImageButton) row(activity, 0).findViewById(R.id.btn_device_disturb)).getDrawable())
                .getCreatedFromResId() == R.drawable.ic_notification_enabled);
        assertEquals(1, EasyCamApi.getInstance().checkSubscribe(uid, AppConstants.getAppName(uid),
                AppConstants.getPushArg(uid), token, 7));
        // The on state shows as a subscription for the service token and as 1 in the stored
        // column.
        assertEquals(1, notificationColumn(uid));

        // A second click must reverse both the icon and the subscription.
        row(activity, 0).findViewById(R.id.btn_device_disturb).performClick();
        waitFor(() -> shadowOf(((ImageButton) row(activity, 0).findViewById(R.id.btn_device_disturb)).getDrawable())
                .getCreatedFromResId() == R.drawable.ic_notification_disabled);
        assertEquals(0, EasyCamApi.getInstance().checkSubscribe(uid, AppConstants.getAppName(uid),
                AppConstants.getPushArg(uid), token, 7));
        assertEquals(0, notificationColumn(uid));
    }

    /**
     * Reads the seventh column of the first row stored for uid. The tests treat it as the
     * notification flag, 1 for on and 0 for off. The helper is closed in finally, so each call
     * opens and releases its own connection.
     */
    private static int notificationColumn(String uid) {
        DevListDatabaseHelper helper = new DevListDatabaseHelper(RuntimeEnvironment.getApplication());
        try (Cursor cursor = helper.query(uid)) {
            cursor.moveToFirst();
            return cursor.getInt(6);
        } finally {
            helper.close();
        }
    }
}
