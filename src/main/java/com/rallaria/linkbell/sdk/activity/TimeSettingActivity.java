/*
 * Lets the user read and change a device's time zone and daylight-saving (DST) offset. DEV_TYPE 14
 * goes through a station connector and station commands, and every other type goes through an
 * EasyCam connector and commands. onResume starts a connection using the password stored for the
 * UID. A successful connect result sends a get command, and its success fills the two spinners and
 * reveals the save button. Saving writes the chosen offsets into the shared ECDevInfoParam and
 * sends a set command. mHandle is the shared session state: onStop logs the handle out in the
 * background and resets it to -1, results for any other handle are dropped, and the next onResume
 * reconnects.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDevInfoGetCommand;
import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ECDevInfoSetCommand;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ESDevInfoGetCommand;
import com.rallaria.easycamsdk.ESDevInfoSetCommand;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class TimeSettingActivity extends AppCompatActivity {
    /**
     * Passed to ECTerminateTask as its type. TERMINATE_TYPE_FINISH makes the task finish the
     * activity after logout, and TERMINATE_TYPE_FAIL only logs out.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;
    private Toolbar mToolbar;
    private DevListDatabaseHelper mDBHelper;
    private Spinner mTimeZoneSpinner;
    private Button mBtnSave;
    private ProgressDialog mConnectDialog;
    private AlertDialog mConnectFailDialog;
    private CustomAlertDialog mCustomAlertDialog;
    private Spinner mDstSpinner;
    private RelativeLayout mLayoutTimeZone, mLayoutDst;
    /**
     * Session handle returned by a connector's start or retry, or -1 when there is none. onResume
     * connects only while it is negative, terminateConnection puts it back to -1, and connect
     * results for a different handle are ignored.
     */
    private int mHandle = -1;

    private EasyCamPeerConnector mECPeerConnector;
    private StationPeerConnector mStationPeerConnector;
    /**
     * One parameter object shared by the get and set commands of both device kinds. A get fills it
     * from the device, and save overwrites its time zone, DST and charging-blink fields before
     * sending it back.
     */
    private ECDevInfoParam mECDevInfoParam;
    private String mUid;
    private String mDevMac = "";
    private int mDevType;

    /**
     * Order matters: spinner position i is list index i. Both the save click and toGetInfoSuccess
     * convert between the two by index alone.
     */
    private List<TimeZoneInfo> mTimeZones = new ArrayList<>();

    /**
     * One spinner entry: the label shown to the user and its offset from GMT in minutes.
     */
    class TimeZoneInfo {
        String mTimeZoneName;
        int    mOffsetMin;

        TimeZoneInfo(String name, int offsetMin) {
            mTimeZoneName = name;
            mOffsetMin = offsetMin;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_setting);

        mToolbar = findViewById(R.id.toolbar);
        mTimeZoneSpinner = findViewById(R.id.sp_time_setting_timezone);
        mDstSpinner = findViewById(R.id.sp_time_setting_dst);
        mLayoutTimeZone = findViewById(R.id.layout_time_setting_timezone);
        mLayoutDst = findViewById(R.id.layout_time_setting_dst);
        mBtnSave = findViewById(R.id.btn_time_setting_save);

        mToolbar.setTitle(R.string.doorbell_setting_time);
        setSupportActionBar(mToolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mConnectDialog = new ProgressDialog(this);

        mUid = getIntent().getStringExtra("UID");
        mDevMac = getIntent().getStringExtra("DEV_MAC");
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mDBHelper = new DevListDatabaseHelper(this);
        // Only one of the two connector fields is created. Every later mDevType == 14 branch
        // relies on the matching one being non-null. A missing DEV_TYPE extra defaults to 0, which
        // takes the EasyCam path.
        if (mDevType == 14) {
            mStationPeerConnector = new StationPeerConnector();
        } else {
            mECPeerConnector = new EasyCamPeerConnector();
        }
        mECDevInfoParam = new ECDevInfoParam();

        // Time zone item data
        mTimeZones.add(new TimeZoneInfo("GMT-12:00", -(12 * 60)));
        mTimeZones.add(new TimeZoneInfo("GMT-11:00", -(11 * 60)));
        mTimeZones.add(new TimeZoneInfo("GMT-10:00", -(10 * 60)));
        // For half- and quarter-hour zones the minus applies to the whole sum, so GMT-09:30 is -(9
        // * 60 + 30) = -570 minutes, not -510.
        mTimeZones.add(new TimeZoneInfo("GMT-09:30", -(9 * 60 + 30)));
        mTimeZones.add(new TimeZoneInfo("GMT-09:00", -(9 * 60)));
        mTimeZones.add(new TimeZoneInfo("GMT-08:00", -(8 * 60)));
        mTimeZones.add(new TimeZoneInfo("GMT-07:00", -(7 * 60)));
        mTimeZones.add(new TimeZoneInfo("GMT-06:00", -(6 * 60)));
        mTimeZones.add(new TimeZoneInfo("GMT-05:00", -(5 * 60)));
        mTimeZones.add(new TimeZoneInfo("GMT-04:00", -(4 * 60)));
        mTimeZones.add(new TimeZoneInfo("GMT-03:30", -(3 * 60 + 30)));
        mTimeZones.add(new TimeZoneInfo("GMT-03:00", -(3 * 60)));
        mTimeZones.add(new TimeZoneInfo("GMT-02:00", -(2 * 60)));
        mTimeZones.add(new TimeZoneInfo("GMT-01:00", -(1 * 60)));
        mTimeZones.add(new TimeZoneInfo("GMT+00:00", 0));
        mTimeZones.add(new TimeZoneInfo("GMT+01:00", (1 * 60)));
        mTimeZones.add(new TimeZoneInfo("GMT+02:00", (2 * 60)));
        mTimeZones.add(new TimeZoneInfo("GMT+03:00", (3 * 60)));
        mTimeZones.add(new TimeZoneInfo("GMT+03:30", (3 * 60 + 30)));
        mTimeZones.add(new TimeZoneInfo("GMT+04:00", (4 * 60)));
        mTimeZones.add(new TimeZoneInfo("GMT+04:30", (4 * 60 + 30)));
        mTimeZones.add(new TimeZoneInfo("GMT+05:00", (5 * 60)));
        mTimeZones.add(new TimeZoneInfo("GMT+05:30", (5 * 60 + 30)));
        mTimeZones.add(new TimeZoneInfo("GMT+05:45", (5 * 60 + 45)));
        mTimeZones.add(new TimeZoneInfo("GMT+06:00", (6 * 60)));
        mTimeZones.add(new TimeZoneInfo("GMT+06:30", (6 * 60 + 30)));
        mTimeZones.add(new TimeZoneInfo("GMT+07:00", (7 * 60)));
        mTimeZones.add(new TimeZoneInfo("GMT+08:00", (8 * 60)));
        mTimeZones.add(new TimeZoneInfo("GMT+09:00", (9 * 60)));
        mTimeZones.add(new TimeZoneInfo("GMT+09:30", (9 * 60 + 30)));
        mTimeZones.add(new TimeZoneInfo("GMT+10:00", (10 * 60)));
        mTimeZones.add(new TimeZoneInfo("GMT+10:30", (10 * 60 + 30)));
        mTimeZones.add(new TimeZoneInfo("GMT+11:00", (11 * 60)));
        mTimeZones.add(new TimeZoneInfo("GMT+12:00", (12 * 60)));
        mTimeZones.add(new TimeZoneInfo("GMT+12:45", (12 * 60 + 45)));
        mTimeZones.add(new TimeZoneInfo("GMT+13:00", (13 * 60)));
        mTimeZones.add(new TimeZoneInfo("GMT+14:00", (14 * 60)));

        // Labels are copied in list order, so the adapter positions line up with mTimeZones
        // indices.
        List<String> spinnerItems = new ArrayList<>();
        for (TimeZoneInfo timeZone : mTimeZones) {
            spinnerItems.add(timeZone.mTimeZoneName);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, spinnerItems);
        mTimeZoneSpinner.setAdapter(adapter);

        // Position 0 "1H" means 60 DST minutes, 1 "0" means 0, and 2 "-1H" means -60. The save
        // click and toGetInfoSuccess both hard-code this order, so reordering the array requires
        // changing both.
        String[] dstItems = new String[] {"1H", "0", "-1H"};
        ArrayAdapter<String> adapterDst = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, dstItems);
        mDstSpinner.setAdapter(adapterDst);

        // The save button is wired here but only made visible by toGetInfoSuccess after a
        // successful read.
        mBtnSave.setOnClickListener(mOnClickListener);
    }

    @Override
    protected void onResume(){
        super.onResume();
        String password = null;
        if(mUid != null){
            Cursor cursor = null;
            try{
                cursor = mDBHelper.query(mUid);
                cursor.moveToFirst();
                password = cursor.getString(5);
            }catch(Exception e){
                e.printStackTrace();
            }
            if(cursor != null)
                cursor.close();
        }
        // Failure dialogs left over from before the pause are closed because a fresh connection
        // attempt follows.
        if(mConnectFailDialog != null && mConnectFailDialog.isShowing()){
            mConnectFailDialog.dismiss();
        }
        if (mCustomAlertDialog != null && mCustomAlertDialog.isShowing()) {
            mCustomAlertDialog.dismiss();
        }
        if (mDevType == 14) {
            // The station path also skips starting while its connector reports an attempt in
            // progress, so resuming during a pending connect does not start a second one. The
            // EasyCam path checks only mHandle.
            if (!mStationPeerConnector.isConnecting() && mHandle < 0) {
                mHandle = mStationPeerConnector.start(mUid, password, mDevMac);
            }
        } else {
            if (mHandle < 0) {
                mHandle = mECPeerConnector.start(mUid, password);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        terminateConnection(true, TERMINATE_TYPE_FAIL);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mConnectDialog != null && mConnectDialog.isShowing()) {
            mConnectDialog.dismiss();
        }
        if (mDBHelper != null) {
            mDBHelper.close();
            mDBHelper = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == mBtnSave) {
                int result;
                // The spinner position indexes mTimeZones, and minutes times 60 gives the seconds
                // the device expects. For example, GMT+05:45 is 345 minutes, which becomes 20700
                // seconds.
                int offsetSec = mTimeZones.get(mTimeZoneSpinner.getSelectedItemPosition()).mOffsetMin;
                offsetSec = offsetSec * 60;
                mECDevInfoParam.setTimeZone(offsetSec);

                // Maps spinner positions to DST minutes: 0 gives 60, 1 gives 0, 2 gives -60. Any
                // other position, such as none selected, falls back to 0.
                if(mDstSpinner.getSelectedItemPosition() == 0) {
                    mECDevInfoParam.setTimeDst(60);
                } else if(mDstSpinner.getSelectedItemPosition() == 1) {
                    mECDevInfoParam.setTimeDst(0);
                } else if(mDstSpinner.getSelectedItemPosition() == 2) {
                    mECDevInfoParam.setTimeDst(-60);
                } else {
                    mECDevInfoParam.setTimeDst(0);
                }

                // Every save also sets charging blink to 0 along with the time fields, because the
                // whole param object is sent.
                mECDevInfoParam.setDisableChargingBlink(0);

                // The progress dialog cannot be dismissed by the user. It stays until a set
                // command callback dismisses it.
                mConnectDialog.setMessage(getString(R.string.doorbell_setting_set_param_saving));
                mConnectDialog.setCancelable(false);
                mConnectDialog.setCanceledOnTouchOutside(false);
                mConnectDialog.show();

                // The command type must match the device kind, and it runs on the current mHandle
                // session.
                if (mDevType == 14) {
                    StationInfoSetCommand command = new StationInfoSetCommand(mHandle, mECDevInfoParam);
                    result = ECCommander.getInstance().send(command);
                } else {
                    EasyCamDevInfoSetCommand command = new EasyCamDevInfoSetCommand(mHandle, mECDevInfoParam);
                    result = ECCommander.getInstance().send(command);
                }

                // A negative send result is treated as an immediate failure. Otherwise the outcome
                // arrives later through the command's onCommandSuccess or onCommandFail.
                if (result < 0) {
                    showSetParamFailDialog();
                }
            }
        }
    };

    /**
     * A non-cancelable dialog whose OK button finishes the activity. It is skipped when the
     * activity is already finishing.
     */
    private void showGetParamFailDialog() {
        if(!isFinishing()){
            mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.doorbell_setting_get_param_fail))
                    .setPositiveButton(R.string.btn_ok,
                            new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            }).create();
            mCustomAlertDialog.setCancelable(false);
            mCustomAlertDialog.show();
        }
    }

    /**
     * The same finishing dialog with the save-failure message. The set callbacks show it for error
     * code 10 and for a negative send result.
     */
    private void showSetParamFailDialog() {
        mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                .setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.doorbell_setting_set_param_fail))
                .setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        }).create();
        mCustomAlertDialog.setCancelable(false);
        mCustomAlertDialog.show();
    }

    /**
     * Turns the error code into a message: -6 gives Timeout, -1 Camera_Offline, -2 Unauthorized,
     * and -3 an empty text, while -4, -5 and every other code give Unknown_Reason. It logs the
     * current session out first, then offers Retry or Cancel. onConnectCancelled also passes -1 on
     * timeout, so a timeout shows "(-1)" with the offline text.
     */
    private void onConnectFail(int errorCode, String uid) {
        String errStr = "";
        switch(errorCode) {
            case -6:
                errStr = getString(R.string.Timeout);
                break;
            case -1:
                errStr = getString(R.string.Camera_Offline);
                break;
            case -3:
                break;
            case -2:
                errStr = getString(R.string.Unauthorized);
                break;
            case -5:
            case -4:
                errStr = getString(R.string.Unknown_Reason);
                break;
            default:
                errStr = getString(R.string.Unknown_Reason);
                break;
        }
        Log.d("LinkBell", "Connect fail:" + errStr);

        // The logout runs before the dialog, so a retry always starts from mHandle = -1.
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        if(!isFinishing()){
            mConnectFailDialog
                    = new AlertDialog.Builder(TimeSettingActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")\n" + errStr)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry,
                            new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mDevType == 14) {
                                        // The retry's new handle is stored in mHandle so that its
                                        // connect result passes the handle check in
                                        // onConnectResult.
                                        mHandle = mStationPeerConnector.retry();
                                    } else {
                                        mHandle = mECPeerConnector.retry();
                                    }
                                }
                            })
                    .setNegativeButton(R.string.btn_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).create();
            mConnectFailDialog.show();
        }
    }

    /**
     * The task captures the current handle before mHandle is reset. The logout therefore targets
     * the old session while any later start gets a fresh handle. Each call hands the task to a
     * newly created cached thread pool.
     */
    private synchronized void terminateConnection(boolean addTask, int type){
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), type);
        mHandle = -1;
    }

    /**
     * A match needs the device seconds to equal an entry's minutes * 60 exactly, for example 28800
     * selects "GMT+08:00". An offset that matches no entry leaves the spinner where it was.
     */
    private void toGetInfoSuccess(ECDevInfoParam param) {
        // After the loop, i equals mTimeZones.size() only when no entry matched, and the size
        // check below relies on that.
        mConnectDialog.dismiss();
        int i = 0;
        for (TimeZoneInfo timeZone : mTimeZones) {
            if (param.getTimeZone() == (timeZone.mOffsetMin * 60)) {
                break;
            }
            i++;
        }
        if (i < mTimeZones.size()) {
            mTimeZoneSpinner.setSelection(i);
        }

        // Change ui interface
        mLayoutTimeZone.setVisibility(View.VISIBLE);

        // -1 means the device does not report a DST value
        if(param.getTimeDst() != -1) {
            // The DST row is shown only when the device reports a value. A value other than 0, 60
            // or -60 leaves the DST spinner on its previous selection.
            mLayoutDst.setVisibility(View.VISIBLE);
            if(param.getTimeDst() == 0) {
                mDstSpinner.setSelection(1);
            } else if(param.getTimeDst() == 60) {
                mDstSpinner.setSelection(0);
            } else if(param.getTimeDst() == -60) {
                mDstSpinner.setSelection(2);
            }
        }

        // This is the only place the save button becomes visible, so a save is possible only after
        // a successful read.
        mBtnSave.setVisibility(View.VISIBLE);
    }

    //-----------------------------------------------------------------------
    private class StationInfoSetCommand extends ESDevInfoSetCommand {

        public StationInfoSetCommand(int handle, ECDevInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ESDevInfoSetCommand cmd, ECDevInfoParam param) {
            super.onCommandSuccess(cmd, param);
            Log.d("LinkBell", "StationInfoSetCommand onCommandSuccess");
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                ActivtyUtil.openToast(TimeSettingActivity.this,
                        getString(R.string.doorbell_setting_time_settings_saved_success));
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            Log.d("LinkBell", "StationInfoSetCommand error " + errorCode);
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                // Error code 10 shows the save-failure dialog. Every other code shows the
                // read-failure dialog, and both finish the activity on OK.
                if (errorCode == 10) {
                    showSetParamFailDialog();
                } else {
                    showGetParamFailDialog();
                }
            }
        }
    }

    /**
     * Result of the station read sent from onConnectResult. Success fills the UI through
     * toGetInfoSuccess, and failure closes progress and shows the read-failure dialog.
     */
    private class StationInfoGetCommand extends ESDevInfoGetCommand {

        public StationInfoGetCommand(int handle, ECDevInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ESDevInfoGetCommand cmd, ECDevInfoParam param) {
            super.onCommandSuccess(cmd, param);
            if (!isFinishing()) {
                toGetInfoSuccess(param);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                showGetParamFailDialog();
            }
        }
    }

    /**
     * Logs a session out off the main thread, using logoutStation for type 14 and logOut
     * otherwise. The handle is fixed at construction, so later changes to mHandle do not affect
     * it.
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
        protected Void doInBackground(Integer... type) {
            // The single execute argument is the terminate type. It is kept in mType for
            // onPostExecute, which runs on the main thread.
            mType = type[0];
            int ret;
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            if (mDevType == 14) {
                ret = EasyCamApi.getInstance().logoutStation(mLocalHandle);
            } else {
                ret = EasyCamApi.getInstance().logOut(mLocalHandle);
            }
            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Both calls to terminateConnection pass TERMINATE_TYPE_FAIL, so with them the task
            // only logs out and leaves the activity open.
            if (mType == TERMINATE_TYPE_FINISH) {
                finish();
            }
        }
    }

    //-----------------------------------------------------------------------
    private class EasyCamDevInfoSetCommand extends ECDevInfoSetCommand {

        EasyCamDevInfoSetCommand(int handle, ECDevInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoSetCommand cmd, ECDevInfoParam param) {
            Log.d("LinkBell", "EasyCamDevInfoSet onCommandSuccess");
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                ActivtyUtil.openToast(TimeSettingActivity.this,
                        getString(R.string.doorbell_setting_time_settings_saved_success));
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "ECDevInfoSet onCommandFail, errorCode:" + errorCode);
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                if (errorCode == 10) {
                    showSetParamFailDialog();
                } else {
                    showGetParamFailDialog();
                }
            }
        }
    }

    private class EasyCamDevInfoGetCommand extends ECDevInfoGetCommand {

        EasyCamDevInfoGetCommand(int handle, ECDevInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoGetCommand cmd, ECDevInfoParam param) {
            Log.d("LinkBell", "ECDevInfoGetCommand onCommandSuccess");
            if (!isFinishing()) {
                toGetInfoSuccess(param);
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
     * Remembers the UID, password and MAC from the last start so that retry can repeat the same
     * attempt.
     */
    private class StationPeerConnector extends ESPeerConnector {
        static final int CONNECT_TIMEOUT = 30000;
        String mUid;
        String mPassword;
        String mMac;

        public int start(String uid, String password, String mac) {
            Log.d("LinkBell", "Start station connect to peer:" + uid + "---" + mac);
            mUid = uid;
            mPassword = password;
            mMac = mac;
            // The connect timeout is CONNECT_TIMEOUT. The returned handle is what onResume and
            // retry store in mHandle.
            return super.start(7, uid, "", password, CONNECT_TIMEOUT, 0, 0);
        }

        /**
         * Starts again with the remembered values unless an attempt is already in progress, in
         * which case it returns 0 without starting.
         */
        public int retry() {
            if (!mStationPeerConnector.isConnecting()) {
                return start(mUid, mPassword, mMac);
            }
            return 0;
        }

        @Override
        protected void onPreparedConnection(int localHandle, String uid) {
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
        protected void onConnectResult(int localHandle, String uid, int uConnID, int uPort,
                                       int method, int errorCode) {
            if (isFinishing()) {
                return;
            }

            // A result whose handle differs from mHandle belongs to an earlier attempt, for
            // example one already logged out in onStop, so it must not drive the UI.
            if (mHandle != localHandle) {
                Log.d("LinkBell", "Ignore old connect result");
                return;
            }
            Log.d("LinkBell", "station connect success" + errorCode);

            // Error code 0 is success. The read is sent on the same handle, and the progress
            // dialog stays up until toGetInfoSuccess or a failure path dismisses it.
            if (errorCode == 0) {
                mHandle = localHandle;
                int result;

                StationInfoGetCommand getCommand = new StationInfoGetCommand(mHandle, mECDevInfoParam);
                result = ECCommander.getInstance().send(getCommand);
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

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!isFinishing()) {
                mConnectDialog.dismiss();
            }
            // A cancel from the app side just finishes. A timeout is reported as connect error
            // -1.
            if (!timeout) {
                finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }

    /**
     * Same flow as StationPeerConnector. Its start passes the address from BroastAddr.getAddr as
     * an argument, and its retry restarts without checking for an attempt in progress.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {
        static final int CONNECT_TIMEOUT = 30000;

        private String mUid;
        private String mPassword;

        @Override
        protected void onPreparedConnection(int localHandle, String uid) {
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

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);

            mUid = uid;
            mPassword = password;

            // The connect timeout is CONNECT_TIMEOUT. The returned handle becomes mHandle in
            // onResume and in the retry button.
            return super.start(7, uid, password, BroastAddr.getAddr(getApplicationContext()),
                    CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            return start(mUid, mPassword);
        }

        @Override
        protected void onConnectResult(int localHandle, String uid, int uConnID, int uPort,
                                       int method, int errorCode) {
            if (isFinishing()) {
                return;
            }

            if (mHandle != localHandle) {
                Log.d("LinkBell", "Ignore old connect result");
                return;
            }

            if (errorCode == 0) {
                mHandle = localHandle;
                int result;

                EasyCamDevInfoGetCommand getCommand = new EasyCamDevInfoGetCommand(mHandle, mECDevInfoParam);
                result = ECCommander.getInstance().send(getCommand);
                if (result < 0) {
                    mConnectDialog.dismiss();
                    showGetParamFailDialog();
                }
            } else {
                mConnectDialog.dismiss();
                onConnectFail(errorCode, uid);
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            // Dismissal is guarded by isDestroyed and isShowing, since a cancel can arrive after
            // the activity has gone.
            if (!isFinishing() && !isDestroyed()) {
                if (mConnectDialog != null && mConnectDialog.isShowing()) {
                    mConnectDialog.dismiss();
                }
            }

            // A cancel that is not a timeout finishes the activity. A timeout is reported as
            // connect error -1, which shows the retry dialog with the offline message.
            if (!timeout) {
                finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }
}
