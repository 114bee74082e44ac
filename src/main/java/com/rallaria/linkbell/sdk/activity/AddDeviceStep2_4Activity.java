/*
 * Drives one connection attempt and then moves to naming. onCreate reads the extras and calls
 * startSetup. startSetup either runs startNetConfig on a worker thread, whose result comes back
 * through MyHandler to handleMsg and then connect, or calls connect directly. connect picks the
 * station or plain peer connector and stores the returned handle in mHandle. Both connectors'
 * callbacks act only while that handle is current. Every exit path (naming, failure, cancel) calls
 * logOut, which closes the session and resets mHandle. The failure dialog's retry reruns the whole
 * of startSetup.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ESDevListParam;
import com.rallaria.easycamsdk.ESGetDevListCommand;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;

import java.lang.ref.WeakReference;

/**
 * Sets the device up: with NET_CONFIG it hands the home Wi-Fi and the new password to the device,
 * then logs in with that password; without it, it only logs in. A station (type 14) or a device
 * added to one (types 0x300 to 0x304, reached through the station's UID) is asked for its devices.
 * Then the device is named in AddDeviceStep3_2Activity.
 */
public class AddDeviceStep2_4Activity extends SwipeBackBaseActivity {
    /**
     * arg1 carries startNetConfig's return value, and a negative value means failure.
     */
    private static final int MSG_ID_NET_CONFIG_RESULT = 0x0000;
    /**
     * The timeout, in milliseconds, given to both connectors.
     */
    private static final int CONNECT_TIMEOUT = 30000;

    private String mUid;
    private String mUserName;
    private String mPassword;
    private String mWifiSsid;
    private String mWifiPwd;
    private boolean mNetConfig;
    private int mDevType;
    /**
     * -1 means no session. Callbacks whose handle differs are ignored, so a result from an
     * abandoned attempt cannot act on this screen.
     */
    private int mHandle = -1;
    /**
     * Set from the successful connect callback and forwarded as NOTIFICATION_TOKEN.
     */
    private int mEventChannel;
    private boolean isStationSession;

    /**
     * Built with the activity, so handleMsg runs on that thread rather than on the network-config
     * worker.
     */
    private final MyHandler mHandler = new MyHandler(this);
    private final SetupPeerConnector mECPeerConnector = new SetupPeerConnector();
    private final SetupStationConnector mStationPeerConnector = new SetupStationConnector();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_step2_4);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.add_device_step2_4_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mUid = getIntent().getStringExtra("UID");
        mUserName = getIntent().getStringExtra("USERNAME");
        mPassword = getIntent().getStringExtra("PASSWORD");
        mWifiSsid = getIntent().getStringExtra("WIFI_SSID");
        mWifiPwd = getIntent().getStringExtra("WIFI_PWD");
        mNetConfig = getIntent().getBooleanExtra("NET_CONFIG", false);
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        // For example, 14 or 0x303 gives true, while 0x305 or 7 gives false.
        isStationSession = mDevType == 14 || (mDevType >= 0x300 && mDevType <= 0x304);

        startSetup();
    }

    private void startSetup() {
        if (mNetConfig) {
            new Thread(() -> {
                // Runs on its own thread because the call returns only when configuration ends.
                // Its result is posted rather than handled here.
                int ret = EasyCamApi.getInstance().startNetConfig(mUid, mWifiSsid, mWifiPwd, mPassword);
                mHandler.obtainMessage(MSG_ID_NET_CONFIG_RESULT, ret, 0).sendToTarget();
            }).start();
        } else {
            connect();
        }
    }

    private void connect() {
        // The handle returned by start becomes current at once. The connect callback then checks
        // against it.
        if (isStationSession) {
            mHandle = mStationPeerConnector.start(mUid, mPassword);
        } else {
            mHandle = mECPeerConnector.start(mUid, mPassword);
        }
    }

    private void handleMsg(Message msg) {
        if (msg.what == MSG_ID_NET_CONFIG_RESULT) {
            // Any negative result is shown as a Wi-Fi setup timeout. Retry starts again from net
            // config.
            if (msg.arg1 < 0) {
                showFailDialog(getString(R.string.add_device_step2_2_wifi_setup_fail_timeout));
            } else {
                connect();
            }
        }
    }

    private void onConnected(int handle, int eventChannel) {
        mEventChannel = eventChannel;
        // A plain device is ready to name once connected. Only station sessions need the
        // device-list query below.
        if (!isStationSession) {
            goToNaming(null, null);
            return;
        }

        ESDevListParam param = new ESDevListParam();
        ESGetDevListCommand cmd = new ESGetDevListCommand(handle, param) {
            @Override
            protected void onCommandSuccess(ESGetDevListCommand cmd, ESDevListParam param) {
                // Type 14, the station itself, forwards its whole device list as JSON.
                if (mDevType == 14) {
                    goToNaming(new Gson().toJson(param.getDevList()), null);
                } else if (param.getNewDevList().isEmpty()) {
                    showFailDialog(getString(R.string.add_device_step2_4_no_new_device));
                } else {
                    goToNaming(null, param.getNewDevList().get(0).mDevSn);
                }
            }

            @Override
            protected void onCommandFail(int err) {
                showFailDialog(getString(R.string.add_device_step2_2_wifi_setup_fail_timeout));
            }
        };
        // A negative return means the command was not sent, so no success or fail callback will
        // come and the dialog is shown here.
        if (ECCommander.getInstance().send(cmd) < 0) {
            showFailDialog(getString(R.string.add_device_step2_2_wifi_setup_fail_timeout));
        }
    }

    /**
     * devSn: the serial number of a device being added to a station.
     */
    private void goToNaming(String pairedDevList, String devSn) {
        // Closes the session before leaving and clears mHandle, so any callback still in flight is
        // ignored.
        logOut();
        Intent intent = new Intent(this, AddDeviceStep3_2Activity.class);
        intent.putExtra("UID", mUid);
        intent.putExtra("USERNAME", mUserName);
        intent.putExtra("PASSWORD", mPassword);
        intent.putExtra("NOTIFICATION_TOKEN", mEventChannel);
        intent.putExtra("DEV_TYPE", mDevType);
        if (pairedDevList != null) {
            intent.putExtra("PairedDevList", pairedDevList);
        }
        // IS_STATION and DEV_SN are set only for a device added to a station, not for the station
        // itself.
        if (devSn != null) {
            intent.putExtra("IS_STATION", true);
            intent.putExtra("DEV_SN", devSn);
        }
        startActivity(intent);
        // Finishes so that going back from naming skips this screen.
        finish();
    }

    private void logOut() {
        // The station flag tells the background logout which kind of session mHandle is.
        DeviceSessionActivity.logOutInBackground(mHandle, isStationSession);
        mHandle = -1;
    }

    private void onConnectFail(int errorCode) {
        // Logging out clears mHandle, so a late callback for the failed handle is dropped.
        logOut();
        showFailDialog(DeviceSessionActivity.connectFailMessage(this, errorCode));
    }

    private void showFailDialog(String message) {
        // Skips the dialog while the activity is finishing.
        if (isFinishing()) {
            return;
        }
        CustomAlertDialog dialog = new CustomAlertDialog.Builder(this)
                .setTitle(R.string.Unfortunately)
                .setMessage(message)
                .setPositiveButton(R.string.btn_retry, (d, which) -> {
                    d.dismiss();
                    // Retries from startSetup, so net config runs again when NET_CONFIG was set.
                    startSetup();
                })
                .setNegativeButton(R.string.btn_cancel, (d, which) -> {
                    d.dismiss();
                    finish();
                })
                .create();
        // Not cancelable, so the user must choose retry or cancel.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Returns true so the up arrow is consumed after the confirmation dialog opens.
            confirmCancel();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back does not finish directly; it asks first, like the up arrow.
        confirmCancel();
    }

    private void confirmCancel() {
        new CustomAlertDialog.Builder(this)
                .setTitle(R.string.add_device_step2_2_cancel_title)
                .setMessage(R.string.add_device_step2_2_cancel_message)
                .setPositiveButton(R.string.btn_ok, (dialog, which) -> {
                    dialog.dismiss();
                    // Closes any open session before returning to the main screen. CLEAR_TOP
                    // removes the screens above it when it is already in the task.
                    logOut();
                    Intent intent = new Intent(this, DoorBellMainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                })
                .setNegativeButton(R.string.btn_cancel, (dialog, which) -> dialog.dismiss())
                .create().show();
    }

    private class SetupPeerConnector extends ECPeerConnector {
        int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            return super.start(7, uid, password, BroastAddr.getAddr(getApplicationContext()), CONNECT_TIMEOUT, 0, 0);
        }

        @Override
        protected void onConnectResult(int handle, String uid, int a, int b, int eventChannel, int result) {
            // Acts only for the current handle and while the activity is still in use.
            if (!isFinishing() && handle == mHandle) {
                if (result == 0) {
                    onConnected(handle, eventChannel);
                } else {
                    onConnectFail(result);
                }
            }
        }
    }

    private class SetupStationConnector extends ESPeerConnector {
        int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to station:" + uid);
            // Unlike the peer connector, it passes an empty string as the third argument and no
            // broadcast address.
            return super.start(7, uid, "", password, CONNECT_TIMEOUT, 0, 0);
        }

        @Override
        protected void onConnectResult(int handle, String uid, int a, int b, int eventChannel, int result) {
            if (!isFinishing() && handle == mHandle) {
                if (result == 0) {
                    onConnected(handle, eventChannel);
                } else {
                    onConnectFail(result);
                }
            }
        }
    }

    private static class MyHandler extends Handler {
        /**
         * Held weakly so queued messages do not keep a closed activity alive. When it is gone, the
         * message is dropped.
         */
        private final WeakReference<AddDeviceStep2_4Activity> reference;

        private MyHandler(AddDeviceStep2_4Activity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AddDeviceStep2_4Activity activity = reference.get();
            if (activity != null) {
                activity.handleMsg(msg);
            }
        }
    }
}
