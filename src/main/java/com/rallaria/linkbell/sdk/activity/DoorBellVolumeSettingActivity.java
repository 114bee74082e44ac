/*
 * Lets the user view and change a doorbell's speaker, ring and microphone volumes and its
 * indicator switch over a peer connection. Device types 0x0300 to 0x0304 use a station connector,
 * and all other types use a direct peer connector; both store their handle in mHandle. onResume
 * reads the stored password and starts connecting. A successful connect result sends a get
 * command, and its success fills the controls. The seek bars and the save button write into the
 * single shared mECDevInfoParam, which a set command sends back. onStop logs out in the background
 * and resets mHandle, so the next onResume reconnects.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDevInfoGetCommand;
import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ECDevInfoSetCommand;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;

import java.util.concurrent.Executors;

public class DoorBellVolumeSettingActivity extends SwipeBackBaseActivity {

    /**
     * Values passed to ECTerminateTask. Only TERMINATE_TYPE_FINISH makes the task finish the
     * activity after logout.
     */
    private final static int TERMINATE_TYPE_FINISH = 0;
    private final static int TERMINATE_TYPE_FAIL = 2;

    /**
     * Handle of the current connection. -1 means no connection is open or pending, and onResume
     * starts one only in that state.
     */
    private int mHandle = -1;
    private int mDevType = 0;
    private String mUid = null;
    /**
     * One parameter object shared by the get command, the seek bar listeners and the set command.
     * Values fetched from the device and the user's edits therefore meet in the same object before
     * saving.
     */
    private ECDevInfoParam mECDevInfoParam;
    private ProgressDialog mConnectDialog;
    /**
     * Only one of these two connectors is created in onCreate, chosen by device type. Code that
     * touches either one repeats the same 0x0300 to 0x0304 range check, so they stay consistent.
     */
    private EasyCamPeerConnector mECPeerConnector;
    private StationPeerConnector mStationPeerConnector;
    private AlertDialog mConnectFailDialog;
    private CustomAlertDialog mCustomAlertDialog;

    private String mDevMac;
    private DevListDatabaseHelper mDBHelper;
    private Toolbar mToolbar;
    private SeekBar mSpkVolumeSeekBar;
    private SeekBar mRingVolumeSeekBar;
    private SeekBar mMicVolumeSeekBar;
    private Switch mSwIndicatorOnOff;
    private LinearLayout mLayoutSpkVol;
    private LinearLayout mLayoutRingVolume;
    private LinearLayout mLayoutIndicatorOnOff;
    private LinearLayout mLayoutMicVolume;
    private Button mBtnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_door_bell_volume_setting);
        mToolbar = findViewById(R.id.toolbar);
        mSpkVolumeSeekBar = findViewById(R.id.sb_doorbell_setting_volume);
        mRingVolumeSeekBar = findViewById(R.id.sb_doorbell_setting_ring_volume);
        mMicVolumeSeekBar = findViewById(R.id.sb_doorbell_setting_mic_volume);
        mSwIndicatorOnOff = findViewById(R.id.sw_doorbell_setting_audio_indicator);
        mLayoutSpkVol = findViewById(R.id.layout_doorbell_audio_indicator_setting_spk_vol);
        mLayoutRingVolume = findViewById(R.id.layout_doorbell_audio_indicator_setting_ring_vol);
        mLayoutIndicatorOnOff = findViewById(R.id.layout_doorbell_audio_indicator_indicator_onoff);
        mLayoutMicVolume = findViewById(R.id.layout_doorbell_audio_indicator_setting_mic_vol);
        mBtnSave = findViewById(R.id.btn_audio_indicator_setting_save);
        mToolbar.setTitle(R.string.doorbell_setting_volume_and_led_switch);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mConnectDialog = new ProgressDialog(this);
        mUid = getIntent().getStringExtra("UID");
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mDBHelper = new DevListDatabaseHelper(this);
        Log.e(
                "TAN", "设备类型 " + mDevType + "--"
        );
        // A station device also needs the MAC address from the intent, because
        // StationPeerConnector.start passes it to the connector.
        if (mDevType >= 0x0300 && mDevType <= 0x0304) {
            mDevMac = getIntent().getStringExtra("DEV_MAC");
            mStationPeerConnector = new StationPeerConnector();
        } else {
            mECPeerConnector = new EasyCamPeerConnector();
        }
        mECDevInfoParam = new ECDevInfoParam();
        // The three seek bar listeners act only in onStopTrackingTouch. The shared parameter
        // changes once per drag, at the final position, and nothing is sent until save is pressed.
        mSpkVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("LinkBell", "Set volume to:" + seekBar.getProgress());
                mECDevInfoParam.setTalkVol(seekBar.getProgress());
            }
        });

        mRingVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mECDevInfoParam.setRingVolume(seekBar.getProgress());
            }
        });

        mMicVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mECDevInfoParam.setMicVolume(seekBar.getProgress());
            }
        });

        // Shows a progress dialog that cannot be cancelled, then sends the set command. The dialog
        // is dismissed by the command's callbacks, or right here if the send is refused.
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConnectDialog.setMessage(getString(R.string.doorbell_setting_set_param_saving));
                mConnectDialog.setCancelable(false);
                mConnectDialog.setCanceledOnTouchOutside(false);
                mConnectDialog.show();
                EasyCamDevInfoSetCommand command = new EasyCamDevInfoSetCommand(mHandle, mECDevInfoParam);
                // The switch state goes into the shared parameter just before sending, while the
                // volumes were already written by the seek bar listeners.
                mECDevInfoParam.setIndicatorEnable(mSwIndicatorOnOff.isChecked() ? 1 : 0);
                int result = ECCommander.getInstance().send(command);
                // A negative result from send means the command was not queued, so no callback
                // will dismiss the dialog; this branch does it instead.
                if (result < 0) {
                    mConnectDialog.dismiss();
                    showSetParamFailDialog();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stays null if there is no UID or the lookup fails, and the connector is then started
        // with a null password.
        String password = null;
        // Read connect configuration from db
        if (mUid != null) {
            Cursor cursor = null;
            try {
                // Column 5 of the row is used as the password. If the query returns no row,
                // getString throws, the catch leaves password null, and the cursor is still closed
                // below.
                cursor = mDBHelper.query(mUid);
                cursor.moveToFirst();
                password = cursor.getString(5);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        // Failure dialogs left over from before the pause are closed, so they do not sit on top of
        // the new connection attempt.
        if (mConnectFailDialog != null && mConnectFailDialog.isShowing()) {
            mConnectFailDialog.dismiss();
        }
        if (mCustomAlertDialog != null && mCustomAlertDialog.isShowing()) {
            mCustomAlertDialog.dismiss();
        }
        // A new connection starts only when mHandle is -1, which onStop guarantees after leaving.
        // For a station it also must not be already connecting, which stops a second parallel
        // attempt.
        if (mDevType >= 0x0300 && mDevType <= 0x0304) {
            if (!mStationPeerConnector.isConnecting()) {
                if (mHandle < 0) {
                    mHandle = mStationPeerConnector.start(mUid, password, mDevMac);
                }
            }
        } else {
            if (mHandle < 0) {
                mHandle = mECPeerConnector.start(mUid, password);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Logging out on every stop means each return to the screen goes through a fresh connect
        // and get cycle. TERMINATE_TYPE_FAIL keeps the activity from finishing.
        terminateConnection(true, TERMINATE_TYPE_FAIL);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the helper after closing it makes a repeated onDestroy skip the close.
        if (mDBHelper != null) {
            mDBHelper.close();
            mDBHelper = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pressing OK ends the activity, since the screen has nothing to show without the device
     * values. The isFinishing check avoids showing a dialog over a closing activity.
     */
    private void showGetParamFailDialog() {
        if (!isFinishing()) {
            mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.doorbell_setting_get_param_fail))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .create();
            mCustomAlertDialog.setCancelable(false);
            mCustomAlertDialog.show();
        }
    }

    /**
     * Also finishes the activity when confirmed, so a failed save leaves the screen rather than
     * keeping unsaved edits.
     */
    private void showSetParamFailDialog() {
        mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                .setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.doorbell_setting_set_param_fail))
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .create();
        mCustomAlertDialog.setCancelable(false);
        mCustomAlertDialog.show();
    }

    /**
     * Shown by toGetInfoSuccess when the talk volume read back falls outside 0 to 100.
     */
    private void showFWVersionTooOldAlertDialog() {
        if (!isFinishing()) {
            mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.fw_version_too_old_alert_title)
                    .setMessage(getString(R.string.fw_version_too_old_alert_msg))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .create();
            mCustomAlertDialog.setCancelable(false);
            mCustomAlertDialog.show();
        }
    }


    /**
     * Maps the connector's error code to a text, tears the connection down, and offers retry or
     * cancel. For example, code -6 gives the message "Connect_Fail (-6)" followed by the Timeout
     * text on a new line. Unlisted codes use the Unknown_Reason text, as -4 and -5 do.
     */
    private void onConnectFail(int errorCode, String uid) {
        String reason = null;

        switch (errorCode) {
            case -1:
                reason = getString(R.string.Camera_Offline);
                break;
            case -2:
                reason = getString(R.string.Unauthorized);
                break;
            case -3:
                // For -3 the reason is empty, so the message ends with the code line and a blank
                // second line.
                reason = "";
                break;
            case -4:
                reason = getString(R.string.Unknown_Reason);
                break;
            case -5:
                reason = getString(R.string.Unknown_Reason);
                break;
            case -6:
                reason = getString(R.string.Timeout);
                break;
            default:
                reason = getString(R.string.Unknown_Reason);
                break;
        }

        Log.d("LinkBell", "Connect fail:" + reason);
        // The handle is reset to -1 before the dialog appears. A retry therefore starts a new
        // connection, and its result is matched against the handle that the retry returns.
        terminateConnection(true, TERMINATE_TYPE_FAIL);

        if (!isFinishing()) {

            mConnectFailDialog = new AlertDialog.Builder(DoorBellVolumeSettingActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")\n" + reason)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry stores the new handle in mHandle directly. This bypasses
                            // onResume's check, because the activity stays in the foreground.
                            if (mDevType >= 0x0300 && mDevType <= 0x0304) {
                                mHandle = mStationPeerConnector.retry();
                            } else {
                                mHandle = mECPeerConnector.retry();
                            }
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create();
            mConnectFailDialog.show();
        }
    }

    /**
     * The current handle is captured by the task before mHandle is reset. The background logout
     * then closes the old connection while new connects can start at once. synchronized keeps the
     * capture and the reset together. The clean argument is not read.
     */
    private synchronized void terminateConnection(boolean clean, int type) {
        // Each call creates a new cached thread pool, so the logout does not wait behind other
        // AsyncTasks on the default serial executor.
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), type);
        mHandle = -1;
    }


    /**
     * Logs out one handle off the UI thread. The type arrives as the first execute argument and
     * decides in onPostExecute whether the activity finishes.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {

        private int mLocalHandle = -1;
        private int mType = TERMINATE_TYPE_FINISH;

        private ECTerminateTask(int handle) {
            mLocalHandle = handle;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * The same device type range used for connecting picks between the station logout and the
         * peer logout. The return value is only logged.
         */
        @Override
        protected Void doInBackground(Integer... params) {
            mType = params[0];
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            int ret = -1;
            if (mDevType >= 0x0300 && mDevType <= 0x0304) {
                ret = EasyCamApi.getInstance().logoutStation(mLocalHandle);
            } else {
                ret = EasyCamApi.getInstance().logOut(mLocalHandle);
            }
            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mType == TERMINATE_TYPE_FINISH) {
                finish();
            }
        }
    }

    /**
     * Direct peer connector. It remembers the UID and password so that retry can repeat the same
     * start call.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {
        static final int CONNECT_TIMEOUT = 30 * 1000;
        private String mUid;
        private String mPassword;

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            mUid = uid;
            mPassword = password;
            // The returned handle becomes mHandle in onResume or in the retry path. Connect
            // results are later matched against that value.
            return super.start(7,
                    uid, password, BroastAddr.getAddr(getApplicationContext()), CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            return start(mUid, mPassword);
        }

        /**
         * Turns the shared progress dialog into a cancellable "connecting" dialog. Cancelling it
         * finishes the activity.
         */
        @Override
        protected void onPreparedConnection(int handle, String uid) {
            if (!isFinishing()) {
                mConnectDialog.setMessage(getString(R.string.ConnectingDot3));
                mConnectDialog.setCancelable(true);
                mConnectDialog.setCanceledOnTouchOutside(false);
                mConnectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                mConnectDialog.show();
            }
        }

        @Override
        protected void onConnectResult(int handle, String uid, int connectType, int pl2pCode, int protocol, int errorCode) {
            if (!isFinishing()) {
                // Results whose handle differs from mHandle come from an earlier attempt, for
                // example one torn down in onStop. Acting on them would send commands on a dead
                // handle.
                if (mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }
                // On success the connection is used right away to fetch the settings, and the
                // progress dialog stays up until the get command reports back.
                if (errorCode == 0) {
                    mHandle = handle;
                    EasyCamDevInfoGetCommand command = new EasyCamDevInfoGetCommand(mHandle, mECDevInfoParam);
                    int result = ECCommander.getInstance().send(command);
                    if (result < 0) {
                        mConnectDialog.dismiss();
                        showGetParamFailDialog();
                    }
                } else {
                    //登录失败
                    mConnectDialog.dismiss();
                    onConnectFail(errorCode, uid);
                }
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean conTimeout) {
            if (!isFinishing()) mConnectDialog.dismiss();
            if (!conTimeout) {
                finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }

    /**
     * Station connector. It mirrors EasyCamPeerConnector but also passes the MAC address and skips
     * the isFinishing check before showing the dialog.
     */
    private class StationPeerConnector extends ESPeerConnector {

        static final int CONNECT_TIMEOUT = 30 * 1000;

        String mUid;
        String mPassword;
        String mMac;

        public int start(String uid, String password, String mac) {
            Log.d("LinkBell", "Start station connect to peer:" + uid + "---" + mac);
            mUid = uid;
            mPassword = password;
            mMac = mac;

            return super.start(7,
                    uid, mac, password, CONNECT_TIMEOUT, 0, 0);
        }

        /**
         * If a connection attempt is still running, retry starts nothing and returns 0, and the
         * caller stores that 0 as mHandle.
         */
        public int retry() {
            if (!mStationPeerConnector.isConnecting()) {
                return start(mUid, mPassword, mMac);
            }
            return 0;
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            mConnectDialog.setMessage(getString(R.string.ConnectingDot3));
            mConnectDialog.setCancelable(true);
            mConnectDialog.setCanceledOnTouchOutside(false);
            mConnectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            mConnectDialog.show();
        }

        /**
         * Same handle matching and get command flow as the direct connector, with the error code
         * logged for station devices.
         */
        @Override
        protected void onConnectResult(int handle, String uid, int connectType, int pl2pCode, int protocol, int errorCode) {
            if (!isFinishing()) {
                if (mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }
                Log.d("LinkBell", "station connect success" + errorCode);
                if (errorCode == 0) {
                    mHandle = handle;
                    EasyCamDevInfoGetCommand command = new EasyCamDevInfoGetCommand(mHandle, mECDevInfoParam);
                    int result = ECCommander.getInstance().send(command);
                    if (result < 0) {
                        mConnectDialog.dismiss();
                        showGetParamFailDialog();
                    }
                } else {
                    Log.d("LinkBell", "station errorCode:" + errorCode);
                    mConnectDialog.dismiss();
                    onConnectFail(errorCode, uid);
                }
            }
        }

        /**
         * Same handling as the direct connector: a user cancel finishes the activity, and a
         * timeout becomes error -1.
         */
        @Override
        protected void onConnectCancelled(String uid, boolean conTimeout) {
            if (!isFinishing()) mConnectDialog.dismiss();
            if (!conTimeout) {
                finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }

    /**
     * Completion callbacks for reading the settings. Success fills the controls, and failure shows
     * the get failure dialog, which ends the activity.
     */
    private class EasyCamDevInfoGetCommand extends ECDevInfoGetCommand {
        EasyCamDevInfoGetCommand(int handle, ECDevInfoParam devInfoParam) {
            super(handle, devInfoParam);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoGetCommand command, ECDevInfoParam devInfoParam) {
            Log.d("LinkBell", "ECDevInfoGetCommand onCommandSuccess");
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                toGetInfoSuccess(devInfoParam);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "ECDevInfoGetCommand onCommandFail, errorCode:" + errorCode);
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                showGetParamFailDialog();
            }
        }
    }

    /**
     * Completion callbacks for saving. Success only closes the progress dialog, so the screen
     * stays open for more edits. Failure shows the set failure dialog, which finishes the
     * activity.
     */
    private class EasyCamDevInfoSetCommand extends ECDevInfoSetCommand {
        EasyCamDevInfoSetCommand(int handle, ECDevInfoParam devInfoParam) {
            super(handle, devInfoParam);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoSetCommand command, ECDevInfoParam devInfoParam) {
            Log.d("LinkBell", "ECDevInfoGetCommand onCommandSuccess");
            if (!isFinishing()) {
                mConnectDialog.dismiss();
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "ECDevInfoGetCommand onCommandFail, errorCode:" + errorCode);
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                showSetParamFailDialog();
            }
        }
    }

    /**
     * Each control is shown only when the device reports a usable value. Layouts for missing
     * values are hidden, so the user never edits a setting the device lacks.
     */
    private void toGetInfoSuccess(ECDevInfoParam infoParam) {
        // A talk volume outside 0 to 100, such as -1, counts as an old-firmware response. The
        // speaker seek bar then keeps its layout visibility and the firmware alert opens instead.
        if (infoParam.getTalkVol() < 0 || infoParam.getTalkVol() > 100) {
            showFWVersionTooOldAlertDialog();
        } else {
            mSpkVolumeSeekBar.setProgress(infoParam.getTalkVol());
            mLayoutSpkVol.setVisibility(View.VISIBLE);
        }
        // -1 means the device did not report a ring volume.
        if (infoParam.getRingVolume() != -1) {
            // Ring volume is offered only for device types 1, 2, 8, 0x0300 and 0x0301. For
            // example, type 0x0302 hides the layout even when the device reports a value.
            if ((mDevType == 2 || mDevType == 1 || mDevType == 8 || mDevType == 0x0301 || mDevType == 0x0300)) {
                mRingVolumeSeekBar.setProgress(infoParam.getRingVolume());
                mLayoutRingVolume.setVisibility(View.VISIBLE);
            } else {
                mLayoutRingVolume.setVisibility(View.GONE);
            }

        } else {
            mLayoutRingVolume.setVisibility(View.GONE);
        }
        // A mic volume of -1 hides its row. Any other value, including one above the seek bar's
        // maximum, is passed to setProgress as is.
        if (infoParam.getMicVolume() != -1) {
            mMicVolumeSeekBar.setProgress(infoParam.getMicVolume());
            mLayoutMicVolume.setVisibility(View.VISIBLE);
        } else {
            mLayoutMicVolume.setVisibility(View.GONE);
        }
        // For this vendor the switch is still set from the device value while its row stays
        // hidden. Saving then sends back the value that was read.
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
            // The indicator setting is hidden for this vendor
            if (infoParam.getIndicatorEnable() == 1) {
                mSwIndicatorOnOff.setChecked(true);
                mLayoutIndicatorOnOff.setVisibility(View.GONE);
            } else if (infoParam.getIndicatorEnable() == 0) {
                mSwIndicatorOnOff.setChecked(false);
                mLayoutIndicatorOnOff.setVisibility(View.GONE);
            } else {
                mLayoutIndicatorOnOff.setVisibility(View.GONE);
            }
        } else {
            // Values other than 0 or 1 hide the row and leave the switch unchanged. Save then
            // sends whatever state the switch already holds.
            if (infoParam.getIndicatorEnable() == 1) {
                mSwIndicatorOnOff.setChecked(true);
                mLayoutIndicatorOnOff.setVisibility(View.VISIBLE);
            } else if (infoParam.getIndicatorEnable() == 0) {
                mSwIndicatorOnOff.setChecked(false);
                mLayoutIndicatorOnOff.setVisibility(View.VISIBLE);
            } else {
                mLayoutIndicatorOnOff.setVisibility(View.GONE);
            }
        }

    }
}
