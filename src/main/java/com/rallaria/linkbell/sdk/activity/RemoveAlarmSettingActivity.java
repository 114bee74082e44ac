/*
 * Shows and saves one device setting, the remove-alarm switch, over a peer connection. onResume
 * reads the device's visit code from the local database and starts a connection. Device types
 * 0x300–0x304 use the station connector with the MAC; all other types use the EasyCam connector.
 * The returned handle is kept in mHandle. On a successful connect, a get command fills
 * mECDevInfoParam and sets the switch. Switch changes write into that same object, and Save sends
 * it back with a set command. onStop logs out on a background task and resets mHandle to -1, so
 * the next onResume connects again.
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
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDevInfoGetCommand;
import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ECDevInfoSetCommand;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;

import java.util.concurrent.Executors;

public class RemoveAlarmSettingActivity extends AppCompatActivity {
    private static final String TAG = "LinkBell";
    /**
     * Types passed to ECTerminateTask. FINISH closes the screen once logout completes; FAIL leaves
     * it open. Every terminateConnection call in this class passes FAIL.
     */
    private final static int TERMINATE_TYPE_FINISH = 0x0;
    private final static int TERMINATE_TYPE_FAIL = 0x2;

    //UI
    private Toolbar mToolbar;
    private Switch mRemoveAlarmEnableSwitch;
    private Button mBtnSave;
    private CustomAlertDialog mCustomAlertDialog;
    private AlertDialog mConnectFailDialog;

    private String mUid;
    private int mDevType;
    /**
     * Filled from the intent only for station device types (0x300–0x304); for other types it stays
     * the empty string set in onCreate.
     */
    private String mDevMac;
    //Database
    private DevListDatabaseHelper mDBHelper;

    /**
     * onCreate creates only one of these two connectors, chosen by device type, and the other
     * stays null. That is why every use of them repeats the same 0x300–0x304 range test.
     */
    private EasyCamPeerConnector mECPeerConnector;
    private StationPeerConnector mStationPeerConnector;
    /**
     * Shared parameter object: the get command fills it, the switch listener edits its
     * remove-alarm flag, and Save sends it with the set command.
     */
    private ECDevInfoParam mECDevInfoParam;
    private ProgressDialog mConnectDialog;
    /**
     * Current connection handle, where -1 means none. onResume starts a connection only while it
     * is negative. terminateConnection resets it to -1. The connector callbacks compare incoming
     * handles against it to drop stale results.
     */
    private int mHandle = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_alarm_setting);

        mDevMac = "";
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mRemoveAlarmEnableSwitch = (Switch) findViewById(R.id.sw_remove_alarm_setting_enable);
        mBtnSave = (Button) findViewById(R.id.btn_remove_alarm_setting_save);

        mToolbar.setTitle(R.string.dev_setting_remove_alarm_setting);
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mConnectDialog = new ProgressDialog(this);
        mDBHelper = new DevListDatabaseHelper(this);

        mUid = getIntent().getStringExtra("UID");
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);

        // Range test is inclusive at both ends: type 0x302 gets the station connector with the
        // MAC, while type 0x200 or 0x305 gets the EasyCam connector.
        if (mDevType >= 0x300 && mDevType <= 0x304) {
            mDevMac = getIntent().getStringExtra("DEV_MAC");
            mStationPeerConnector = new StationPeerConnector();
        } else {
            mECPeerConnector = new EasyCamPeerConnector();
        }
        mECDevInfoParam = new ECDevInfoParam();

        //设置监听器
        mRemoveAlarmEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores 1 for on and 0 for off. The get callback's setChecked also triggers this
                // when it changes the switch state, so the loaded value ends up in the same param
                // object.
                if (isChecked) {
                    mECDevInfoParam.setRemoveAlarmEnable(1);
                } else {
                    mECDevInfoParam.setRemoveAlarmEnable(0);
                }
            }
        });

        //绑定保存事件
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog is reused here and made non-cancellable while the set
                // command is in flight. The EasyCamDevInfoSetCommand callbacks dismiss it.
                mConnectDialog.setMessage(getString(R.string.ConnectingDot3));
                mConnectDialog.setCancelable(false);
                mConnectDialog.setCanceledOnTouchOutside(false);
                mConnectDialog.show();

                EasyCamDevInfoSetCommand command = new EasyCamDevInfoSetCommand(mHandle, mECDevInfoParam);
                int result = ECCommander.getInstance().send(command);
                // A negative result means the commander refused the command outright, so no
                // callback will come; the dialog is closed here instead.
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

        String deviceVisitCode = null;
        if (mUid != null) {
            Cursor cursor = null;
            // Reads the visit code from column index 5 of the row for this UID. Any exception,
            // such as an empty cursor, is only printed, and the code stays null and is passed to
            // the connector as is.
            try {
                cursor = mDBHelper.query(mUid);
                cursor.moveToFirst();
                deviceVisitCode = cursor.getString(5);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        // Closes dialogs left over from an earlier visit before reconnecting.
        if (mConnectFailDialog != null && mConnectFailDialog.isShowing()) {
            mConnectFailDialog.dismiss();
        }
        if (mCustomAlertDialog != null && mCustomAlertDialog.isShowing()) {
            mCustomAlertDialog.dismiss();
        }

        if (mDevType >= 0x300 && mDevType <= 0x304) {
            // Starts only when the connector is idle and no handle is held. After onStop has reset
            // the handle this reconnects, while a resume with a live handle does nothing.
            if (!mStationPeerConnector.isConnecting() && mHandle < 0) {
                mHandle = mStationPeerConnector.start(mUid, deviceVisitCode,
                        mDevMac);
            }
        } else {
            if (!mECPeerConnector.isConnecting() && mHandle < 0) {
                mHandle = mECPeerConnector.start(mUid, deviceVisitCode);
            }
        }
    }

    @Override
    protected void onStop() {
        // Logout runs before the superclass call. The FAIL type keeps the task from finishing the
        // activity, so a paused screen can reconnect on return.
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //关闭数据库
        if (mDBHelper != null) {
            mDBHelper.close();
            mDBHelper = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showGetParamFailDialog() {
        // Skipped while the activity is finishing. Otherwise it shows a non-cancellable dialog
        // whose OK button closes the screen, because nothing can be edited without the loaded
        // parameters.
        if (!isFinishing()) {
            mCustomAlertDialog = new CustomAlertDialog.Builder(RemoveAlarmSettingActivity.this)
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
     * Same dialog shape as the get-failure one, but it does not check isFinishing itself. The set
     * command's onCommandFail does that check before calling it.
     */
    private void showSetParamFailDialog() {
        mCustomAlertDialog = new CustomAlertDialog.Builder(RemoveAlarmSettingActivity.this)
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

    private void onConnectFail(int errorCode, String uid) {
        String connectFailReason;
        // Maps connector error codes to a reason: -6 timeout, -5, -4 and unlisted codes unknown,
        // -2 unauthorized, -1 offline, -3 an empty reason. For example, -2 produces the message
        // Connect_Fail followed by "(-2)" and, on the next line, the Unauthorized text.
        switch (errorCode) {
            case -6:
                connectFailReason = getString(R.string.Timeout);
                break;
            case -5:
                connectFailReason = getString(R.string.Unknown_Reason);
                break;
            case -4:
                connectFailReason = getString(R.string.Unknown_Reason);
                break;
            case -3:
                connectFailReason = "";
                break;
            case -2:
                connectFailReason = getString(R.string.Unauthorized);
                break;
            case -1:
                connectFailReason = getString(R.string.Camera_Offline);
                break;
            default:
                connectFailReason = getString(R.string.Unknown_Reason);
                break;
        }

        Log.d(TAG, "Connect fail:" + connectFailReason);
        // Tears the connection down first, so mHandle is -1 until the Retry button stores the new
        // handle from retry().
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        if (!isFinishing()) {
            mConnectFailDialog = new AlertDialog.Builder(RemoveAlarmSettingActivity.this, R.style.CustomAlertDialogStyle)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")" + "\n" + connectFailReason)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mDevType >= 0x300 && mDevType <= 0x304) {
                                // Storing the new handle lets the next onConnectResult pass the
                                // handle comparison. A result for the abandoned handle is ignored.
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

    private synchronized void terminateConnection(boolean checkHandle, int type) {
        // The handle is copied into the task before mHandle is reset, so logout targets the old
        // connection even though the field changes at once. Each call runs the task on a freshly
        // created cached thread pool, keeping the blocking logout off the main thread.
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), type);
        mHandle = -1;
    }

    /**
     * Logs out one handle in the background, then acts on the terminate type on the UI thread.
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

        @Override
        protected Void  doInBackground(Integer... params) {
            // The terminate type arrives as the first execute argument and is saved for
            // onPostExecute.
            mType = params[0].intValue();
            int ret = 0;
            Log.d(TAG, "start logout, handle:" + mLocalHandle);

            // Uses the same device type range as connecting, so a station handle is closed with
            // logoutStation and an EasyCam handle with logOut. The return value is only logged.
            if (mDevType >= 0x300 && mDevType <= 0x304) {
                ret = EasyCamApi.getInstance().logoutStation(mLocalHandle);
            } else {
                ret = EasyCamApi.getInstance().logOut(mLocalHandle);
            }

            Log.d(TAG, "logout complete, return = " + ret + ", handle = " + mLocalHandle);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread after logout. Only FINISH closes the activity; FAIL and any
            // other value do nothing.
            switch (mType) {
                case TERMINATE_TYPE_FINISH:
                    finish();
                    break;

                case TERMINATE_TYPE_FAIL:
                default:
                    break;
            }
        }
    }

    /**
     * Shown when the device returns a remove-alarm value other than 0 or 1. OK closes the screen,
     * since the switch cannot represent the device's state.
     */
    private void showFWVersionTooOldAlertDialog() {
        if (!isFinishing()) {
            mCustomAlertDialog = new CustomAlertDialog.Builder(RemoveAlarmSettingActivity.this)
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
     * Callbacks for the Save request. Success dismisses the progress dialog and shows a saved
     * toast; failure shows the set-failure dialog. Both do nothing once the activity is finishing.
     */
    private class EasyCamDevInfoSetCommand extends ECDevInfoSetCommand {

        EasyCamDevInfoSetCommand(int handle, ECDevInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoSetCommand cmd, ECDevInfoParam param) {
            Log.d(TAG, "ECDevInfoGetCommand onCommandSuccess");
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                ActivtyUtil.openToast(RemoveAlarmSettingActivity.this, getString(R.string.dev_setting_remove_alarm_setting_saved));
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e(TAG, "ECDevInfoGetCommand onCommandFail, errorCode:" + errorCode);
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                showSetParamFailDialog();
            }
        }
    }

    /**
     * Callbacks for the initial read. The device value drives the switch: 1 checks it, 0 unchecks
     * it, and anything else is treated as unsupported firmware.
     */
    private class EasyCamDevInfoGetCommand extends ECDevInfoGetCommand {

        EasyCamDevInfoGetCommand(int handle, ECDevInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoGetCommand cmd, ECDevInfoParam param) {
            Log.d(TAG, "ECDevInfoGetCommand onCommandSuccess");
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                if (param.getRemoveAlarmEnable() == 1) {
                    mRemoveAlarmEnableSwitch.setChecked(true);
                } else if (param.getRemoveAlarmEnable() == 0) {
                    mRemoveAlarmEnableSwitch.setChecked(false);
                } else {
                    //不支持的FW版本
                    showFWVersionTooOldAlertDialog();
                }
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e(TAG, "ECDevInfoGetCommand onCommandFail, errorCode:" + errorCode);
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                showGetParamFailDialog();
            }
        }
    }

    /**
     * Remembers the UID and password passed to start so that retry can repeat the same connection.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {

        static final int CONNECT_TIMEOUT = 30000;

        private String mUid;
        private String mPassword;

        public EasyCamPeerConnector() {

        }

        public int start(String uidOrHost, String password) {
            Log.d(TAG, "Start connect to peer:" + uidOrHost);

            mUid = uidOrHost;
            mPassword = password;

            // The broadcast address comes from BroastAddr for the current application context.
            // CONNECT_TIMEOUT (30000) fills the timeout slot. The return value becomes the
            // activity's mHandle.
            return super.start(7,
                    uidOrHost, password,
                    BroastAddr.getAddr(getApplicationContext()),
                    CONNECT_TIMEOUT, 0, 0);

        }

        public int retry() {
            // Unlike the station connector's retry, this restarts without checking isConnecting.
            return start(mUid, mPassword);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            // Once the connection is prepared, the dialog becomes cancellable, and cancelling it
            // closes the screen.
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

        @Override
        protected void onConnectResult(int handle, String uid, int charge, int supportBattery, int supportFlash, int errorCode) {
            if (!isFinishing()) {
                // A result whose handle differs from mHandle belongs to an earlier attempt, for
                // example one replaced by a retry, and is dropped.
                if (mHandle != handle) {
                    Log.d(TAG, "Ignore old connect result");
                    return;
                }

                if (errorCode == 0) {
                    mHandle = handle;

                    //连线成功, 取得该设备参数
                    EasyCamDevInfoGetCommand command = new EasyCamDevInfoGetCommand(mHandle,
                            mECDevInfoParam);
                    // On success the dialog stays up until the get command's callback dismisses
                    // it. It is dismissed here only when sending fails outright.
                    int result = ECCommander.getInstance().send(command);
                    if (result < 0) {
                        mConnectDialog.dismiss();
                        showGetParamFailDialog();
                    }
                } else {
                    //连线失败
                    mConnectDialog.dismiss();
                    onConnectFail(errorCode, uid);
                }
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            // A cancel from the app side closes the screen, while a timeout is reported through
            // onConnectFail as error -1, the offline case.
            if (!isFinishing()) {
                mConnectDialog.dismiss();
            }
            // A cancel from the app side closes the screen. A timeout is reported to the user as
            // error -1, the offline case.
            if (!timeout) {
                finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }

    /**
     * Station version of the connector: it also keeps the MAC, and its super.start takes the UID,
     * MAC and password in that order.
     */
    private class StationPeerConnector extends ESPeerConnector {

        static final int CONNECT_TIMEOUT = 30000;

        String mUid;
        String mPassword;
        String mMac;

        public StationPeerConnector() {

        }

        public int start(String uid, String password, String mac) {
            Log.d(TAG, "Start station connect to peer:" + uid + "---" + mac);

            mUid = uid;
            mPassword = password;
            mMac = mac;
            return super.start(7, uid, mac, password, CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            // Restarts only when no attempt is in progress; otherwise it returns 0, which the
            // Retry button stores as mHandle.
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

        @Override
        protected void onConnectResult(int handle, String uid, int charge, int supportBattery, int supportFlash, int errorCode) {
            if (!isFinishing()) {
                if (mHandle != handle) {
                    Log.d(TAG, "Ignore old connect result");
                    return;
                }
                Log.d(TAG, "station connect success" + errorCode);
                //连线完成, 关闭等待视窗
                mConnectDialog.dismiss();

                if (errorCode == 0) {
                    //连线成功
                    mHandle = handle;

                    //连线成功, 取得该设备参数
                    EasyCamDevInfoGetCommand command = new EasyCamDevInfoGetCommand(mHandle,
                            mECDevInfoParam);
                    int result = ECCommander.getInstance().send(command);
                    if (result < 0) {
                        showGetParamFailDialog();
                    }
                } else {
                    //连线失败
                    Log.d(TAG, "station errorCode:" + errorCode);
                    onConnectFail(errorCode, uid);
                }
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            // Same handling as the EasyCam connector: a plain cancel finishes the screen, and a
            // timeout is shown as connect error -1.
            if (!isFinishing()) {
                mConnectDialog.dismiss();
            }
            if (!timeout) {
                finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }
}
