/*
 * Polls a device during a firmware upgrade until it reports the target version or five minutes
 * pass. Each handler tick runs check, which closes the previous session and opens a new one.
 * Stations use the ES connector and other types the EC connector. A successful connection triggers
 * a device-info read, and onVersion either records success or schedules the next tick. mHandle
 * identifies the one live session, so callbacks from older ones are dropped. isDone ends the loop
 * once showResult has run.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDevInfoGetCommand;
import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ESDevInfoGetCommand;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;

import java.lang.ref.WeakReference;

/**
 * Waits while the device upgrades its firmware: it connects again and again and reads the
 * device's version until it reaches NEW_VER_CODE (success) or the time limit passes (failure).
 */
public class FWUpgradeWaittingActivity extends SwipeBackBaseActivity {
    private static final int MSG_ID_CHECK = 0x0000;
    /**
     * Each check is scheduled 2000 ms after the previous attempt ends, so checks run at a variable
     * rate. The 300000 ms limit is counted from onCreate.
     */
    private static final long CHECK_INTERVAL_MS = 2000;
    private static final long UPGRADE_TIME_LIMIT_MS = 5 * 60 * 1000;

    private String mUid;
    private String mPassword;
    private String mDevMac;
    private int mDevType;
    private int mNewVerCode;
    /**
     * -1 means no session is open; logOut resets it to this value.
     */
    private int mHandle = -1;
    private long mDeadline;
    private boolean isDone;
    private TextView mTvStatus;
    private final MyHandler mHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fw_upgrade_waitting);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.fw_upgrade_title);
        setSupportActionBar(toolbar);

        mUid = getIntent().getStringExtra("UID");
        mPassword = getIntent().getStringExtra("PASSWORD");
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mNewVerCode = getIntent().getIntExtra("NEW_VER_CODE", 0);
        mDevMac = getIntent().getStringExtra("DEV_MAC");
        mTvStatus = findViewById(R.id.tv_fw_upgrade_status);
        findViewById(R.id.btn_fw_upgrade_done).setOnClickListener(v -> finish());

        mDeadline = System.currentTimeMillis() + UPGRADE_TIME_LIMIT_MS;
        // The first check waits one interval instead of starting at once.
        mHandler.sendEmptyMessageDelayed(MSG_ID_CHECK, CHECK_INTERVAL_MS);
    }

    @Override
    protected void onDestroy() {
        // Drops any queued check so none runs against a destroyed activity, then closes the open
        // session.
        mHandler.removeMessages(MSG_ID_CHECK);
        logOut();
        super.onDestroy();
    }

    private boolean isStation() {
        // For example, type 14 or 0x302 gives true, while 0x305 gives false.
        return mDevType == 14 || (mDevType >= 0x300 && mDevType <= 0x304);
    }

    private void check() {
        if (isDone) {
            return;
        }
        // The deadline is tested only when an attempt starts, so an attempt begun just before it
        // can still end in success.
        if (System.currentTimeMillis() > mDeadline) {
            showResult(R.string.fw_upgrade_fail);
            return;
        }
        // Closes the last session first, so only one is open at a time. Any late callback from it
        // then fails the handle test in onConnected.
        logOut();
        if (isStation()) {
            mHandle = new ESPeerConnector() {
                int connect() {
                    // Type 14 passes an empty string where the other station types pass the MAC.
                    return start(7, mUid, mDevType == 14 ? "" : mDevMac, mPassword, 30000, 0, 0);
                }

                @Override
                protected void onConnectResult(int handle, String uid, int a, int b, int eventChannel, int result) {
                    onConnected(handle, result);
                }
            }.connect();
        } else {
            mHandle = new ECPeerConnector() {
                int connect() {
                    // The EC path passes the broadcast address from BroastAddr instead of a MAC.
                    return start(7, mUid, mPassword, BroastAddr.getAddr(getApplicationContext()), 30000, 0, 0);
                }

                @Override
                protected void onConnectResult(int handle, String uid, int a, int b, int eventChannel, int result) {
                    onConnected(handle, result);
                }
            }.connect();
        }
    }

    /**
     * While it upgrades, the device may not answer; the check is then tried again.
     */
    private void onConnected(int handle, int result) {
        // A callback whose handle is not the current one comes from an older attempt and is
        // ignored.
        if (handle != mHandle || isFinishing()) {
            return;
        }
        if (result != 0) {
            mHandler.sendEmptyMessageDelayed(MSG_ID_CHECK, CHECK_INTERVAL_MS);
            return;
        }
        ECDevInfoParam param = new ECDevInfoParam();
        int ret;
        // Only type 14 uses the ES info command; the 0x300–0x304 stations, though connected
        // through ESPeerConnector, use the EC command.
        if (mDevType == 14) {
            ret = ECCommander.getInstance().send(new ESDevInfoGetCommand(handle, param) {
                @Override
                protected void onCommandSuccess(ESDevInfoGetCommand cmd, ECDevInfoParam param) {
                    onVersion(param.getFWVerCode());
                }

                @Override
                protected void onCommandFail(int err) {
                    onVersion(-1);
                }
            });
        } else {
            ret = ECCommander.getInstance().send(new ECDevInfoGetCommand(handle, param) {
                @Override
                protected void onCommandSuccess(ECDevInfoGetCommand cmd, ECDevInfoParam param) {
                    onVersion(param.getFWVerCode());
                }

                @Override
                protected void onCommandFail(int err) {
                    onVersion(-1);
                }
            });
        }
        // A negative send result counts as a failed read. -1 is below any non-negative target, so
        // it schedules another check.
        if (ret < 0) {
            onVersion(-1);
        }
    }

    private void onVersion(int versionCode) {
        if (isDone || isFinishing()) {
            return;
        }
        // With a target of 120, a reported 119 retries in 2 s and 120 succeeds. A missing
        // NEW_VER_CODE defaults to 0, so any read version succeeds.
        if (versionCode >= mNewVerCode) {
            ContentValues values = new ContentValues();
            // On success, reserve3 is set to 0 in the database row for this UID.
            values.put("reserve3", 0);
            DevListDatabaseHelper dbHelper = new DevListDatabaseHelper(this);
            dbHelper.update(values, mUid);
            dbHelper.close();
            showResult(R.string.fw_upgrade_success);
        } else {
            mHandler.sendEmptyMessageDelayed(MSG_ID_CHECK, CHECK_INTERVAL_MS);
        }
    }

    private void showResult(int text) {
        // isDone is set before logOut, so pending callbacks and ticks stop at their isDone checks.
        isDone = true;
        logOut();
        mTvStatus.setText(text);
        findViewById(R.id.pb_fw_upgrade).setVisibility(View.GONE);
        findViewById(R.id.btn_fw_upgrade_done).setVisibility(View.VISIBLE);
    }

    private void logOut() {
        // Passes the current handle and connector kind to DeviceSessionActivity, then marks that
        // no session is open.
        DeviceSessionActivity.logOutInBackground(mHandle, isStation());
        mHandle = -1;
    }

    /**
     * The handler is static and holds the activity only weakly, so queued messages don't keep it
     * alive. Once it is collected, messages are dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<FWUpgradeWaittingActivity> reference;

        private MyHandler(FWUpgradeWaittingActivity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FWUpgradeWaittingActivity activity = reference.get();
            if (activity != null && msg.what == MSG_ID_CHECK) {
                activity.check();
            }
        }
    }
}
