/*
 * Runs a factory reset on one device identified by the UID extra. A confirmation dialog starts a
 * peer connection, the connection callback sends the reset command, and result dialogs then close
 * the screen. Two connector and command pairs exist: DEV_TYPE 14 selects the station pair, and
 * every other type uses the EasyCam pair. Both pairs share mHandle, mConnectDialog and the failure
 * helpers. mHandle holds the current connection id; start or retry sets it, and
 * terminateConnection logs that id out on a background thread and resets it to -1.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECRestoreToFactoryCommand;
import com.rallaria.easycamsdk.ECRestoreToFactoryParam;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.ESRestoreToFactoryCommand;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;

import java.util.concurrent.Executors;

/**
 * 恢复出厂设置
 */
public class RestoreToFactoryActivity extends SwipeBackBaseActivity {

    /**
     * Also the key for the device row in DevListDatabaseHelper. Each connector keeps its own copy
     * so that retry can reuse it.
     */
    private String mUid;
    /**
     * Loaded from column 5 of the device row in onResume. It stays null if the query fails and is
     * passed to start as it is.
     */
    private String mPassword;
    private Toolbar mToolbar;
    private ProgressDialog mConnectDialog;
    /**
     * Created for every device type, but used only where mDevType is not 14.
     */
    private EasyCamPeerConnector mECPeerConnector;
    /**
     * Null unless mDevType is 14. Every use is behind the same type check.
     */
    private StationPeerConnector mStationPeerConnector;
    /**
     * Current connection id, or -1 when there is none. A non-negative value blocks a second start
     * from the OK button, and a connect result with a different id is treated as belonging to an
     * older attempt.
     */
    private int mHandle = -1;
    private DevListDatabaseHelper mDBHelper;
    /**
     * Read from the DEV_TYPE extra, defaulting to 0. Each branch between the station and EasyCam
     * paths compares it with 14.
     */
    private int mDevType;

    /**
     * Passed to ECTerminateTask. FINISH makes onPostExecute close the activity; FAIL leaves it
     * open so that a dialog can stay on screen.
     */
    private static final int TERMINATE_TYPE_FINISH = 0; //完成
    private static final int TERMINATE_TYPE_FAIL = 2; //失败

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore_to_factory);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.doorbell_setting_restore);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // One progress dialog is shared by both connectors. They configure and show it in
        // onPreparedConnection, and each result path dismisses it.
        mConnectDialog = new ProgressDialog(this);
        mDBHelper = new DevListDatabaseHelper(this);

        Intent intent = getIntent();
        mUid = intent.getStringExtra("UID");
        mDevType = intent.getIntExtra("DEV_TYPE", 0);
        mECPeerConnector = new EasyCamPeerConnector();
        // device type 14 connects through a station
        if (mDevType == 14) {
            mStationPeerConnector = new StationPeerConnector();
        }
        // The confirmation appears at once, but no connection opens until the user presses OK.
        showRestoreAlertDialog();
    }

    private void showRestoreAlertDialog() {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle(R.string.doorbell_setting_restore_title);
        builder.setMessage(R.string.doorbell_setting_restore_message);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The isConnecting and mHandle < 0 checks stop a second connection from opening
                // while one is pending or held.
                if (mDevType == 14) {
                    if (!mStationPeerConnector.isConnecting() && mHandle < 0) {
                        // The returned id becomes mHandle, which onConnectResult later compares
                        // with the callback's connId.
                        mHandle = mStationPeerConnector.start(mUid, mPassword);
                    }
                } else {
                    if (!mECPeerConnector.isConnecting() && mHandle < 0) {
                        mHandle = mECPeerConnector.start(mUid, mPassword);
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        CustomAlertDialog dialog = builder.create();
        dialog.show();
        // Not cancelable, so back cannot dismiss it; the user must choose OK or Cancel.
        dialog.setCancelable(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reading here refreshes the password each time the screen comes back to the foreground.
        // If the row is missing, moveToFirst returns false and getString throws; the catch logs
        // the exception and leaves mPassword unchanged.
        if (mUid != null) {
            Cursor cursor = null;
            try {
                cursor = mDBHelper.query(mUid);
                cursor.moveToFirst();
                mPassword = cursor.getString(5);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected void onStop() {
        // Leaving the screen logs out whatever connection is held. TERMINATE_TYPE_FAIL keeps the
        // background task from calling finish itself.
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Dismissed before destruction so that the dialog window does not outlive the activity.
        if (mConnectDialog != null) {
            Log.e("TAN", " dismiss progress dialog");
            mConnectDialog.dismiss();
        }
        super.onDestroy();
        if (null != mDBHelper) {
            mDBHelper.close();
            mDBHelper = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Connector for non-station devices. It saves uid and password so that retry can reconnect
     * with them, and its callbacks drive the reset flow.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {
        static final int CONNECT_TIMEOUT = 30000;
        private String mUid;
        private String mPassword;

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            mUid = uid;
            mPassword = password;
            // BroastAddr supplies an address from the application context. The connection id
            // returned here is what the caller stores in mHandle.
            return super.start(7, uid, password, BroastAddr.getAddr(getApplicationContext()),
                    CONNECT_TIMEOUT, 0, 0);
        }

        /**
         * Reconnects with the values saved by the last start. The caller stores the returned id in
         * mHandle.
         */
        public int retry() {
            return start(mUid, mPassword);
        }

        @Override
        protected void onPreparedConnection(int connId, String uid) {
            // Runs while the connection is being set up. Pressing back cancels the dialog and
            // closes the screen; touches outside the dialog are ignored.
            mConnectDialog.setMessage(getString(R.string.ConnectingDot3));
            mConnectDialog.setCancelable(true);
            mConnectDialog.setCanceledOnTouchOutside(false);
            mConnectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            });
            mConnectDialog.show();
        }

        @Override
        protected void onConnectResult(int connId, String uid, int connType,
                                       int netInfo, int eventChannel, int err) {
            // Results that arrive after the screen has started finishing are dropped.
            if (isFinishing()) {
                return;
            }
            // A result whose id differs from mHandle comes from an earlier attempt, such as one
            // replaced by retry, and is ignored.
            if (mHandle != connId) {
                Log.d("LinkBell", "Ignore old connect result");
                return;
            }
            if (err == 0) {
                mHandle = connId;
                // 发送恢复出厂设置命令
                EasyCamRestoreToFactoryCommand cmd = new EasyCamRestoreToFactoryCommand(mHandle, new ECRestoreToFactoryParam());
                // A negative return means send did not accept the command, and the failure dialog
                // appears at once.
                int res = ECCommander.getInstance().send(cmd);
                if (res < 0) {
                    mConnectDialog.dismiss();
                    showRestoreToFactoryFailDialog();
                } else {

                    // On this path the success dialog follows as soon as send accepts the command.
                    // onCommandSuccess of EasyCamRestoreToFactoryCommand is empty, and a later
                    // onCommandFail still reaches toConnectTimeOut.
                    mConnectDialog.dismiss();
                    // 弹出恢复出厂设置提示对话框
                    showRestoreToFactorySuccessDialog();
                }
            } else {
                mConnectDialog.dismiss();
                // onConnectFail maps any non-zero err to a message and also tears down the
                // connection.
                onConnectFail(err, uid);
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!isFinishing()) {
                mConnectDialog.dismiss();
            }
            // A cancel from the app side ends the screen. A timeout is reported like an offline
            // device, code -1.
            if (timeout == false) {
                finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }

    /**
     * Maps a connector error code to a reason, logs out the current handle and, if the screen is
     * still open, offers retry or cancel. For example, errcode -2 gives the Connect_Fail text,
     * then " (-2)", a line break and the Unauthorized text. Codes not listed keep Unknown_Reason,
     * and -3 leaves the reason empty.
     */
    private void onConnectFail(int errcode, String uid) {
        String reason = getString(R.string.Unknown_Reason);
        switch (errcode) {
            case -1:
                reason = getString(R.string.Camera_Offline);
                break;
            case -6:
                reason = getString(R.string.Timeout);
                break;
            case -5:
                reason = getString(R.string.Unknown_Reason);
                break;
            case -4:
                reason = getString(R.string.Unknown_Reason);
                break;
            case -3:
                reason = "";
                break;
            case -2:
                reason = getString(R.string.Unauthorized);
                break;
        }
        Log.d("LinkBell", "Connect fail:" + reason);
        // Terminating first resets mHandle to -1. The retry button then stores the new id, so the
        // stale-result check in onConnectResult matches the new attempt.
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        if (!isFinishing()) {
            new AlertDialog.Builder(RestoreToFactoryActivity.this,
                    R.style.CustomAlertDialogStyle)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail) + " (" + errcode + ")\n" + reason)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry picks the connector with the same type test as the OK button.
                            if (mDevType == 14) {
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
                    .show();
        }
    }

    /**
     * Hands the current handle to a background logout and clears mHandle to -1 at once, so later
     * results for the old id count as stale. Each call creates a new cached thread pool for the
     * task. With no open connection, the task still runs with -1.
     */
    private synchronized void terminateConnection(boolean needFinish, int type) {
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), type);
        mHandle = -1;
    }

    /**
     * Command used on the EasyCam path. Its success callback is empty, and a failure passes the
     * error code to toConnectTimeOut.
     */
    private class EasyCamRestoreToFactoryCommand extends ECRestoreToFactoryCommand {

        private EasyCamRestoreToFactoryCommand(int connectionID, ECRestoreToFactoryParam cmdParam) {
            super(connectionID, cmdParam);
        }

        @Override
        protected void onCommandSuccess(ECRestoreToFactoryCommand cmd,
                                        ECRestoreToFactoryParam param) {

        }

        @Override
        protected void onCommandFail(int errcode) {
            toConnectTimeOut(errcode);
        }

    }

    /**
     * Logs out one connection off the main thread. The handle is captured in the constructor, so
     * later changes to mHandle do not affect it.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mLocalHandle = -1;
        private int mType = TERMINATE_TYPE_FINISH;

        private ECTerminateTask(int handle) {
            this.mLocalHandle = handle;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Integer... params) {
            // The single execute argument is the terminate type, which onPostExecute reads back.
            mType = params[0];
            int res;
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            // mDevType chooses logoutStation for station connections and logOut for the rest. The
            // result is only logged.
            if (mDevType == 14) {
                res = EasyCamApi.getInstance().logoutStation(mLocalHandle);
            } else {
                res = EasyCamApi.getInstance().logOut(mLocalHandle);
            }
            Log.d("LinkBell", "logout complete, return = " + res + ", handle = " + mLocalHandle);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Only TERMINATE_TYPE_FINISH closes the screen here. Every call in this class passes
            // TERMINATE_TYPE_FAIL, so the dialogs close it instead.
            if (mType == TERMINATE_TYPE_FINISH) {
                finish();
            }
        }
    }


    // 显示恢复出厂设置成功对话框
    private void showRestoreToFactorySuccessDialog() {
        // Skipped once the activity is finishing, so no dialog is attached to a closing window.
        // Its OK button ends the screen.
        if (!isFinishing()) {
            CustomAlertDialog dialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.doorbell_setting_restore_result)
                    .setMessage(R.string.doorbell_setting_restore_result_success)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .create();
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    // 显示恢复出厂设置失败对话框
    private void showRestoreToFactoryFailDialog() {
        // Same guard and behaviour as the success dialog, but with the failure text.
        if (!isFinishing()) {
            CustomAlertDialog dialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.doorbell_setting_restore_result)
                    .setMessage(R.string.doorbell_setting_restore_result_fail)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .create();
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    // 命令执行超时
    private void toConnectTimeOut(int err) {
        // Reached from onCommandFail on both the EasyCam and station commands.
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        mConnectDialog.dismiss();
        // The connection is always torn down, but the retry dialog appears only for error code 10.
        // Any other command error shows the restore failure.
        if (!isFinishing() && err == 10) {
            // Unlike the dialog in onConnectFail, this message does not include the error code.
            new AlertDialog.Builder(RestoreToFactoryActivity.this, R.style.CustomAlertDialogStyle)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail))
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mDevType == 14) {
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
                    .show();
        } else {
            showRestoreToFactoryFailDialog();
        }
    }

    /**
     * Connector used when mDevType is 14. It mirrors EasyCamPeerConnector, but success is reported
     * by StationRestoreToFactoryCommand rather than right after send.
     */
    private class StationPeerConnector extends ESPeerConnector {
        static final int CONNECT_TIMEOUT = 30000;
        String mUid;
        String mPassword;

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start station connect to peer:" + uid);
            mUid = uid;
            mPassword = password;
            // An empty string fills the argument between uid and password, and no broadcast
            // address is passed.
            return super.start(7, uid, "", password, CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            return start(mUid, mPassword);
        }

        @Override
        protected void onPreparedConnection(int connId, String uid) {
            mConnectDialog.setMessage(getString(R.string.ConnectingDot3));
            mConnectDialog.setCancelable(true);
            mConnectDialog.setCanceledOnTouchOutside(false);
            mConnectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            });
            mConnectDialog.show();
        }

        @Override
        protected void onConnectResult(int connId, String uid, int connType, int netInfo, int eventChannel, int err) {
            if (isFinishing()) {
                return;
            }
            // Unlike the EasyCam path, a result with a different id here also closes the progress
            // dialog and shows the restore failure.
            if (mHandle != connId) {
                Log.d("LinkBell", "Ignore old connect result" + err);
                mConnectDialog.dismiss();
                showRestoreToFactoryFailDialog();
                return;
            }
            Log.d("LinkBell", "station connect success" + err);
            if (err == 0) {
                mHandle = connId;
                StationRestoreToFactoryCommand cmd = new StationRestoreToFactoryCommand(mHandle,
                        new ECRestoreToFactoryParam());
                int res = ECCommander.getInstance().send(cmd);
                // When send accepts the command, nothing is shown yet; the progress dialog stays
                // up until a command callback arrives.
                if (res < 0) {
                    mConnectDialog.dismiss();
                    showRestoreToFactoryFailDialog();
                }
            } else {
                Log.d("LinkBell", "station errorCode:" + err);
                mConnectDialog.dismiss();
                onConnectFail(err, uid);
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!isFinishing()) {
                mConnectDialog.dismiss();
            }
            // As on the EasyCam path, a cancel closes the screen, and a timeout is reported as
            // code -1.
            if (timeout == false) {
                finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }

    /**
     * Station command whose two callbacks each call the superclass before updating the screen.
     */
    private class StationRestoreToFactoryCommand extends ESRestoreToFactoryCommand {


        public StationRestoreToFactoryCommand(int connectionID, ECRestoreToFactoryParam cmdParam) {
            super(connectionID, cmdParam);
        }

        @Override
        protected void onCommandSuccess(ESRestoreToFactoryCommand cmd,
                                        ECRestoreToFactoryParam param) {
            super.onCommandSuccess(cmd, param);
            // The dialog and the database update are independent: the row is still rewritten if
            // the screen is already finishing.
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                showRestoreToFactorySuccessDialog();
            }
            if (mUid != null) {
                Cursor cursor = null;
                try {
                    cursor = mDBHelper.query(mUid);
                    cursor.moveToFirst();
                    // rewrite the stored row with its paired device list cleared
                    ContentValues values = new ContentValues();
                    // The other columns are read back by index from the same row and written
                    // unchanged, so these indices must match the row layout that mDBHelper.query
                    // returns. Index 5 is the password, the same column onResume reads.
                    values.put("devType", cursor.getInt(1));
                    values.put("devName", cursor.getString(2));
                    values.put("uid", cursor.getString(3));
                    values.put("userName", cursor.getString(4));
                    values.put("password", cursor.getString(5));
                    values.put("notification", cursor.getString(6));
                    values.put("lockId", cursor.getString(7));
                    values.put("reserve2", cursor.getInt(8));
                    values.put("msgToken", cursor.getString(9));
                    values.put("reserve3", cursor.getInt(10));
                    values.put("productName", cursor.getString(11));
                    values.put("modelName", cursor.getString(12));
                    values.put("pairedDevList", "");
                    mDBHelper.update(values, mUid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        @Override
        protected void onCommandFail(int err) {
            super.onCommandFail(err);
            // In toConnectTimeOut, error 10 leads to the retry dialog and any other code to the
            // failure dialog.
            toConnectTimeOut(err);
        }
    }
}
