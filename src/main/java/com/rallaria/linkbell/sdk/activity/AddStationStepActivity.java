/*
 * Pairs a device described by the intent extras with a station. onCreate reads the station's saved
 * password from its row and starts a station connection, and a successful connect result sends the
 * pair command. When pairing succeeds, the returned device replaces any entry with the same serial
 * in the station row's JSON paired list. The row is then updated and the activity class from
 * getDevAddCompleteActivityCls is opened. A connect or pair failure closes the session and shows a
 * dialog that ends the screen; onDestroy also closes the session and the database helper.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ESDevListParam;
import com.rallaria.easycamsdk.ESPairDevCommand;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.linkbell.sdk.LinkBellSdk;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Pairs the named device (DEV_SN) with the station (UID) and keeps it in the station row's
 * pairedDevList, then returns to the main screen.
 */
public class AddStationStepActivity extends SwipeBackBaseActivity {
    private String mUid;
    private ESDevListParam.ESDevListInfo mDevice;
    /**
     * -1 means no open session. logOut resets the field to -1, and onConnectResult drops any
     * result whose handle no longer equals it.
     */
    private int mHandle = -1;
    private DevListDatabaseHelper mDBHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_step2_4);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.add_device_step3_title);
        setSupportActionBar(toolbar);

        mUid = getIntent().getStringExtra("UID");
        mDevice = new ESDevListParam.ESDevListInfo();
        mDevice.mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mDevice.mDevSn = getIntent().getStringExtra("DEV_SN");
        mDevice.mDevName = getIntent().getStringExtra("DEV_NAME");
        mDBHelper = new DevListDatabaseHelper(this);

        String password = null;
        // Column 5 of the station row is taken as the connect password; if no row exists, the
        // connect starts with null.
        try (Cursor cursor = mDBHelper.query(mUid)) {
            if (cursor.moveToFirst()) {
                password = cursor.getString(5);
            }
        }
        // The handle is stored before the result arrives, so onConnectResult can tell its own
        // connection from a stale one.
        mHandle = new StationConnector().start(mUid, password);
    }

    @Override
    protected void onDestroy() {
        // Logging out here covers leaving the screen before pairing finishes; a handle already
        // reset to -1 makes the logout a no-op.
        logOut();
        mDBHelper.close();
        super.onDestroy();
    }

    private void pair(int handle) {
        // The callbacks run after send; on success the device as the station returned it, not the
        // one built from the extras, goes to savePairedDevice.
        ESPairDevCommand cmd = new ESPairDevCommand(handle, mDevice) {
            @Override
            protected void onCommandSuccess(ESPairDevCommand cmd, ESDevListParam.ESDevListInfo device) {
                savePairedDevice(device);
            }

            @Override
            protected void onCommandFail(int err) {
                showFailDialog(getString(R.string.add_station_step_pair_fail));
            }
        };
        // A negative return from send is treated as an immediate pairing failure.
        if (ECCommander.getInstance().send(cmd) < 0) {
            showFailDialog(getString(R.string.add_station_step_pair_fail));
        }
    }

    private void savePairedDevice(ESDevListParam.ESDevListInfo device) {
        List<ESDevListParam.ESDevListInfo> pairedList = null;
        try (Cursor cursor = mDBHelper.query(mUid)) {
            // Column 13 is read as the JSON paired list. An empty value, a missing row or JSON
            // that fails to parse (logged) leaves the list null, and a new list is started.
            if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(13))) {
                pairedList = new Gson().fromJson(cursor.getString(13),
                        new TypeToken<ArrayList<ESDevListParam.ESDevListInfo>>() {
                        }.getType());
            }
        } catch (Exception e) {
            Log.e("LinkBell", "Parse paired device list fail:" + e.getMessage());
        }
        if (pairedList == null) {
            pairedList = new ArrayList<>();
        }
        // Walking backwards lets remove(i) run without skipping the element that shifts into slot
        // i. Every entry with the same serial is removed, so re-pairing leaves one copy: serials
        // [A, B, A] with device A become [B], then [B, A].
        for (int i = pairedList.size() - 1; i >= 0; i--) {
            if (device.mDevSn.equals(pairedList.get(i).mDevSn)) {
                pairedList.remove(i);
            }
        }
        pairedList.add(device);

        ContentValues values = new ContentValues();
        // The whole list is written back as JSON, replacing the column's previous value.
        values.put("pairedDevList", new Gson().toJson(pairedList));
        mDBHelper.update(values, mUid);

        ActivtyUtil.openToast(this, getString(R.string.add_device_step3_add_success));
        Intent intent = new Intent(this, LinkBellSdk.getInstance().getDevAddCompleteActivityCls());
        // CLEAR_TOP finishes any activities above an existing instance of the target in the task
        // instead of stacking a new one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void logOut() {
        // true selects the station logout call.
        DeviceSessionActivity.logOutInBackground(mHandle, true);
        mHandle = -1;
    }

    private void showFailDialog(String message) {
        // A finishing screen shows no dialog.
        if (isFinishing()) {
            return;
        }
        // The session is closed before the dialog appears, so it is not held open while the
        // message is on screen.
        logOut();
        CustomAlertDialog dialog = new CustomAlertDialog.Builder(this)
                .setTitle(R.string.Unfortunately)
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok, (d, which) -> {
                    d.dismiss();
                    finish();
                })
                .create();
        // The dialog cannot be cancelled, so OK is the only way out, and OK finishes the screen.
        dialog.setCancelable(false);
        dialog.show();
    }

    private class StationConnector extends ESPeerConnector {
        int start(String uid, String password) {
            // The MAC argument is empty here; connects to a station's paired device elsewhere pass
            // that device's MAC instead.
            return super.start(7, uid, "", password, 30000, 0, 0);
        }

        @Override
        protected void onConnectResult(int handle, String uid, int a, int b, int eventChannel, int result) {
            // Results for a stale handle, such as one after logOut reset mHandle to -1, and
            // results arriving while finishing are ignored.
            if (isFinishing() || handle != mHandle) {
                return;
            }
            // Result 0 is success; any other code is turned into text by connectFailMessage.
            if (result == 0) {
                pair(handle);
            } else {
                showFailDialog(DeviceSessionActivity.connectFailMessage(AddStationStepActivity.this, result));
            }
        }
    }
}
