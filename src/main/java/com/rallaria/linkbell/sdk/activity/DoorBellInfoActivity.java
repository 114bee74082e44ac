/*
 * Shows a device's info screen (name, model, firmware version and, for some device types, a serial
 * number) and keeps a peer connection open while the screen is visible. onCreate builds the rows
 * from the local device database and chooses a station or camera connector by device type.
 * onResume connects when no handle is held, and a successful connect sends a device-info command
 * whose callback fills the model and version rows from the shared ECDevInfoParam. Tapping the
 * version row checks an HTTP update service with those values and, once the user confirms, sends a
 * firmware upgrade command over the same handle and opens the upgrade waiting screen. mHandle is
 * the shared connection state: -1 means none, stale connect results are dropped, and onStop and
 * onDestroy log out through a background task.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDevInfoGetCommand;
import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ECFWUpgradeCommand;
import com.rallaria.easycamsdk.ECFWUpgradeParam;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ESDevInfoGetCommand;
import com.rallaria.easycamsdk.ESDevListParam;
import com.rallaria.easycamsdk.ESFWUpgradeCommand;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.SettingListAdapter;
import com.rallaria.linkbell.sdk.model.SettingItemInfo;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.QRCodeCreater;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class DoorBellInfoActivity extends SwipeBackBaseActivity {
    /**
     * Result types passed to ECTerminateTask: FINISH makes the task finish the activity once
     * logout returns, and FAIL only logs out and leaves the screen open.
     */
    private final static int TERMINATE_TYPE_FINISH = 0;
    private final static int TERMINATE_TYPE_FAIL = 2;

    private Toolbar mToolbar;
    private ListView mDoorBellInfoListView;
    private SettingListAdapter mSettingListAdapter;
    /**
     * Rows in fixed order: 0 name, 1 model, 2 firmware version and, only for device types 768 to
     * 772, 3 serial number. Later code writes into these indexes directly, so the order must stay
     * as built.
     */
    private List<SettingItemInfo> mSettingList = new ArrayList<>();

    /**
     * Copied from the NEW_FW extra; when it equals 1 the version row shows its tip marker.
     */
    private int mNewFWCheckStatus;
    private AlertDialog mErrorDialog;
    private EasyCamPeerConnector mECPeerConnector;
    private StationPeerConnector mStationPeerConnector;
    /**
     * Paired entries decoded from the JSON in database column 13; getDevName and onResume search
     * it by mDevMac.
     */
    private List<ESDevListParam.ESDevListInfo> mStationList = new ArrayList<>();
    /**
     * One parameter object shared by both info commands, which fill it, and by the firmware check
     * task, which reads product, model and version code from it.
     */
    private ECDevInfoParam mECDevInfoParam;
    /**
     * Handle of the current peer connection, -1 while none is held. onResume connects only when it
     * is negative, connect callbacks ignore results for any other handle, and terminateConnection
     * resets it to -1.
     */
    private int mHandle = -1;
    private String mUid; //doorbell uid
    private int mDevType; //device type
    private String mDevMac = "";  //基站六位mac地址
    private String mPassword; //camera password
    private String mFWVer; //固件版本号
    private DevListDatabaseHelper mDBHelper;
    private ProgressDialog mConnectDialog;
    private String mDevName = "";
    private String mDevSn = "";

    /**
     * Set when leaving for another screen that should reuse the connection, so onStop skips the
     * logout; onResume clears both flags.
     */
    private boolean mIsFowardToDevNameSetting = false;
    private boolean mIsForwardToManualUpgrade = false;

    private CustomAlertDialog mGetParamFailDialogDialog;

    /**
     * Click handling by row index: 0 opens the name editor with the current handle, 2 starts a
     * firmware check, and 3 (present only for types 768 to 772) shows the serial QR dialog. Row 1
     * has no action.
     */
    private ListView.OnItemClickListener mOnItemClickListener = new ListView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position == 0) {
                // Set before startActivity because onStop runs as this screen is covered, and it
                // must see the flag to keep mHandle alive for the name screen.
                mIsFowardToDevNameSetting = true;
                Intent intent_name = new Intent(DoorBellInfoActivity.this, DevNameSettingActivity.class);
                intent_name.putExtra("UID", mUid);
                intent_name.putExtra("DEV_TYPE", mDevType);
                intent_name.putExtra("DEV_MAC", mDevMac);
                intent_name.putExtra("DEV_NAME", mDevName);
                intent_name.putExtra("Handle", mHandle);
                startActivity(intent_name);
            } else if (position == 2) {
                // Each check runs on its own new cached pool and reads mECDevInfoParam, so the
                // request carries whatever the info command last wrote into it.
                new ECCheckFWUpgradeInfoTask().executeOnExecutor(Executors.newCachedThreadPool());
            } else if (position == 3) {
                showDeviceSnDialog();
            }
        }
    };

    /**
     * Last generated serial QR code, kept after the dialog closes.
     */
    private Bitmap mQRCodeBmp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_door_bell_info);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mDoorBellInfoListView = (ListView) findViewById(R.id.lv_doorbell_info);
        // The helper, device type, name and MAC must be set before getSettingList, which queries
        // the database and uses all of them.
        mDBHelper = new DevListDatabaseHelper(this);
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mDevName = getIntent().getStringExtra("DEV_NAME");
        mDevMac = getIntent().getStringExtra("DEV_MAC");
        mToolbar.setTitle(R.string.doorbell_setting_dev_info);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mConnectDialog = new ProgressDialog(this);
        mUid = getIntent().getStringExtra("UID");
        mNewFWCheckStatus = getIntent().getIntExtra("NEW_FW", 0);

        // Rows are built before the adapter is created, so the adapter starts with the full list;
        // later updates change row values in place and call notifyDataSetChanged.
        getSettingList();
        mSettingListAdapter = new SettingListAdapter(this, mSettingList);
        mDoorBellInfoListView.setAdapter(mSettingListAdapter);
        mDoorBellInfoListView.setOnItemClickListener(mOnItemClickListener);

        // Types 768 to 772 and type 14 use the station connector and every other type uses the
        // camera connector. Only the matching one is created, so later code repeats this same type
        // test before touching either field.
        if (mDevType >= 768 && mDevType <= 772 || mDevType == 14) {
            mStationPeerConnector = new StationPeerConnector();
        } else {
            mECPeerConnector = new EasyCamPeerConnector();
        }

        mECDevInfoParam = new ECDevInfoParam();
        // The error dialog must exist before onResume, which calls isShowing on it without a null
        // check.
        initErrorConnectDialog();
    }

    private void getSettingList() {
        SettingItemInfo nameSetting = new SettingItemInfo();
        // Type 0 gets the camera wording for the name label; every other type gets the generic
        // wording.
        if (mDevType == 0) {
            nameSetting.settingName = getString(R.string.doorbell_setting_dev_info_name_cam);
        } else {
            nameSetting.settingName = getString(R.string.doorbell_setting_dev_info_name);
        }
        // getDevName runs before the serial row is built because, for types 768 to 772, it also
        // fills mDevSn, which the serial row copies. The model row has no value until the info
        // command returns.
        nameSetting.value = getDevName(mUid);
        nameSetting.type = 0;
        nameSetting.showTip = false;
        mSettingList.add(nameSetting);
        SettingItemInfo modelNameSetting = new SettingItemInfo();
        modelNameSetting.settingName = getString(R.string.doorbell_setting_dev_info_model_name);
        modelNameSetting.type = 1;
        modelNameSetting.showTip = false;
        mSettingList.add(modelNameSetting);
        SettingItemInfo versionSetting = new SettingItemInfo();
        versionSetting.settingName = getString(R.string.doorbell_setting_dev_info_version);
        versionSetting.type = 0;
        // Example: NEW_FW = 1 shows the tip on the version row; 0 or a missing extra shows none.
        versionSetting.showTip = (mNewFWCheckStatus == 1);
        mSettingList.add(versionSetting);
        if (mDevType >= 768 && mDevType <= 772) {
            SettingItemInfo snSetting = new SettingItemInfo();
            snSetting.value = mDevSn;
            snSetting.settingName = getString(R.string.serial_no);
            snSetting.type = 0;
            snSetting.showTip = false;
            mSettingList.add(snSetting);
        }
    }

    /**
     * Looks up the device row by mUid. For types 768 to 772 the name comes from the paired list in
     * column 13, matched on mDevMac, and the last matching entry also sets mDevName and mDevSn.
     * Other types read column 2. Any exception inside the try, such as an empty cursor, leaves the
     * name null.
     */
    private String getDevName(String uid) {
        String devName = null;
        if(uid != null) {
            Cursor cursor = null;
            try {
                cursor = mDBHelper.query(mUid);
                cursor.moveToFirst();
                if (mDevType >= 768 && mDevType <= 772) {
                    Gson gson = new Gson();
                    String pairedDevList = cursor.getString(13);
                    Log.e("TAN", "PairedDevList " + pairedDevList);
                    Type type = new TypeToken<ArrayList<ESDevListParam.ESDevListInfo>>() {
                    }.getType();
                    try {
                        // Gson returns null for a null column, and the size() call below then
                        // throws into the outer catch. A parse exception keeps the previous list,
                        // and the loop searches that instead.
                        mStationList = gson.fromJson(pairedDevList, type);
                    } catch (Exception e) {
                        Log.d("LinkBell", "onCreate DoorBellInfoActivity: Gson" + e.getMessage());
                    }
                    if (mStationList.size() != 0) {
                        for (ESDevListParam.ESDevListInfo stationInfo : mStationList) {
                            if (stationInfo.mDevMac.equals(mDevMac)) {
                                devName = stationInfo.mDevName;
                                mDevName = stationInfo.mDevName;
                                mDevSn = stationInfo.mDevSn;
                            }
                        }
                    }
                } else {
                    devName = cursor.getString(2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The close is outside the try, so the cursor is released whether or not reading
            // threw.
            if (null != cursor) {
                cursor.close();
            }
            Log.e("TAN", "devName " + devName);
        }
        return devName;
    }

    /**
     * Builds the QR code in two steps: a 512-pixel bitmap from the serial, then a 1080-pixel QR
     * code of the serial with that bitmap as its logo. The intermediate bitmap is recycled once it
     * has been used. If either step returns null the image stays empty, but the dialog still opens
     * with the serial as its title.
     */
    private void showDeviceSnDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.station_sn_qr_code_layout, null);
        ImageView stationSnQrImageView = (ImageView) view.findViewById(R.id.iv_station_sn);
        TextView stationSnTitleTv = (TextView) view.findViewById(R.id.tv_station_sn_title);
        Button closeButton = (Button) view.findViewById(R.id.btn_alert_dialog_close);
        stationSnTitleTv.setText(mDevSn);
        Bitmap bitmap = QRCodeCreater.createBmpFromUid(mDevSn, 512);
        if (bitmap != null) {
            mQRCodeBmp = QRCodeCreater.createQRCodeWithLogo(mDevSn, 1080, bitmap);
            if (mQRCodeBmp != null) {
                stationSnQrImageView.setImageBitmap(mQRCodeBmp);
            }
            bitmap.recycle();
        }
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.CustomAlertDialogStyle);
        builder.setView(view);
        // The close listener is attached after show() because it needs the dialog instance to
        // dismiss; the button lives in the inflated view passed to setView.
        final androidx.appcompat.app.AlertDialog dialog = builder.show();
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == closeButton) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Reads the stream in 1024-byte chunks until read returns -1, closes both streams and decodes
     * the bytes with the platform default charset. Any exception returns null instead of throwing.
     */
    public String streamToString(InputStream is)//将输入流转化为String
    {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] bytes = new byte[1024];
            int len = 0;
            while ((len = is.read(bytes)) != -1) {
                baos.write(bytes, 0, len);
            }
            baos.close();
            is.close();
            byte[] data = baos.toByteArray();
            return new String(data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs on first show and again on return from other screens. It rereads the password (column
     * 5) and the current name so an edit made elsewhere shows at once, dismisses stale failure
     * dialogs, and then reconnects if no handle is held.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String name = null;
        if (null != mUid) {
            Cursor cursor = null;
            try {
                cursor = mDBHelper.query(mUid);
                cursor.moveToFirst();
                mPassword = cursor.getString(5);
                if (mDevType >= 768 && mDevType <= 772) {
                    Gson gson = new Gson();
                    String pairedDevList = cursor.getString(13);
                    Log.e("TAN", "PairedDevList " + pairedDevList);
                    Type type = new TypeToken<ArrayList<ESDevListParam.ESDevListInfo>>() {
                    }.getType();
                    try {
                        mStationList = gson.fromJson(pairedDevList, type);
                    } catch (Exception e) {
                        Log.d("LinkBell", "onCreate DoorBellInfoActivity: Gson" + e.getMessage());
                    }
                    if (mStationList.size() != 0) {
                        for (ESDevListParam.ESDevListInfo stationInfo : mStationList) {
                            if (stationInfo.mDevMac.equals(mDevMac)) {
                                name = stationInfo.mDevName;
                                mDevName = stationInfo.mDevName;
                            }
                        }
                    }
                } else {
                    name = cursor.getString(2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (null != cursor) {
                cursor.close();
            }
        }
        // Only a non-null name overwrites row 0, so a failed lookup keeps the value set in
        // onCreate.
        if (null != name) {
            mSettingList.get(0).value = name;
            mSettingListAdapter.notifyDataSetChanged();
        }
        if (mGetParamFailDialogDialog != null && mGetParamFailDialogDialog.isShowing()) {
            mGetParamFailDialogDialog.dismiss();
        }
        if(mErrorDialog.isShowing()) {
            mErrorDialog.dismiss();
        }
        Log.e("TAN", "mHandle " + mHandle);
        // For station types, a new attempt also requires the connector not to be connecting
        // already, so resuming during an attempt does not start a second one.
        if ((mDevType >= 768 && mDevType <= 772) || mDevType == 14) {
            if(!mStationPeerConnector.isConnecting() && mHandle < 0) {
                // Type 14 always connects with an empty MAC, which replaces any MAC from the
                // intent.
                if (mDevType == 14) {
                    mDevMac = "";
                }
                // The returned handle becomes mHandle; connect callbacks carrying any other handle
                // are dropped.
                mHandle = mStationPeerConnector.start(mUid, mPassword, mDevMac);
            }
        } else {
            if(mHandle < 0) {
                mHandle = mECPeerConnector.start(mUid, mPassword);
            }
        }

        // Cleared after reconnecting, so the next onStop tears the connection down unless a
        // forward sets a flag again.
        mIsFowardToDevNameSetting = false;
        mIsForwardToManualUpgrade = false;
    }

    @Override
    protected void onStop() {
        // When either forward flag is set, the connection is kept for the next screen. Any other
        // stop logs out with the FAIL type, which does not finish the screen, and resets mHandle
        // so onResume reconnects.
        if(!mIsFowardToDevNameSetting && !mIsForwardToManualUpgrade) {
            terminateConnection(true, TERMINATE_TYPE_FAIL);
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // FINISH makes the logout task call finish() after the logout call returns.
        terminateConnection(true, TERMINATE_TYPE_FINISH);
        if(mDBHelper != null) {
            mDBHelper.close();
            mDBHelper = null;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a non-cancelable failure dialog whose only button finishes the activity. It is stored
     * in mGetParamFailDialogDialog so onResume can dismiss it, and nothing is shown once the
     * activity is finishing. It is used when the info command cannot be sent or fails with any
     * error other than 10.
     */
    private void initGetParamFailDialog() {
        if(!isFinishing()) {
            mGetParamFailDialogDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.doorbell_setting_get_param_fail))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            DoorBellInfoActivity.this.finish();
                        }
                    }).create();
            mGetParamFailDialogDialog.setCancelable(false);
            mGetParamFailDialogDialog.setCanceledOnTouchOutside(false);
            mGetParamFailDialogDialog.show();
        }
    }


    /**
     * Same dialog with the timeout message, chosen when an info command fails with error 10.
     */
    private void showGetParamConnectTimeOut() {
        if(!isFinishing()) {
            mGetParamFailDialogDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Timeout))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            DoorBellInfoActivity.this.finish();
                        }
                    }).create();
            mGetParamFailDialogDialog.setCancelable(false);
            mGetParamFailDialogDialog.setCanceledOnTouchOutside(false);
            mGetParamFailDialogDialog.show();
        }
    }


    /**
     * Maps the connect error to a reason line, logs out with the FAIL type so mHandle returns to
     * -1, and then shows the shared error dialog unless it is already open.
     */
    private void onConnectFail(int error, String uid) {
        String errStr;
        switch (error) {
            case -6:
                errStr = getString(R.string.Timeout);
                break;
            case -5:
                errStr = getString(R.string.Unknown_Reason);
                break;
            case -4:
                errStr = getString(R.string.Unknown_Reason);
                break;
            case -3:
                errStr = "";
                break;
            case -2:
                errStr = getString(R.string.Unauthorized);
                break;
            case -1:
                errStr = getString(R.string.Camera_Offline);
                break;
            default:
                errStr = getString(R.string.Unknown_Reason);
                break;
        }

        Log.d("LinkBell", "Connect fail:" + errStr);
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        if(!isFinishing() && !mErrorDialog.isShowing()) {
            mErrorDialog.setTitle(R.string.Unfortunately);
            // Example: error -2 gives the connect-fail text, then " (-2)", a newline and the
            // unauthorized text. Error -3 leaves the last line empty, and any code not listed
            // falls back to the unknown-reason text.
            mErrorDialog.setMessage(getString(R.string.Connect_Fail)+" ("+error+")"+"\n"+errStr);
            mErrorDialog.show();
        }
    }

    /**
     * Built once in onCreate and reused by every connect failure. Retry starts a new attempt with
     * the uid, password and MAC stored in the connector and saves the returned value in mHandle,
     * so the next result is accepted. Cancel finishes the activity, and the dialog cannot be
     * dismissed without choosing.
     */
    private void initErrorConnectDialog() {
        mErrorDialog = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if ((mDevType >= 768 && mDevType <= 772) || mDevType == 14) {
                            mHandle = mStationPeerConnector.retry();
                        } else {
                            mHandle = mECPeerConnector.retry();
                        }
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DoorBellInfoActivity.this.finish();
                    }
                })
                .create();
    }

    /**
     * Camera connector. It remembers the last uid and password so retry can repeat the attempt,
     * shows a cancelable progress dialog while connecting, and on success sends the device-info
     * command over the new handle.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {
        //p2p连接超时时间
        static final int CONNECT_TIMEOUT = 30 * 1000;
        private String mUid;
        private String mPassword;

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:"+uid);

            mUid = uid;
            mPassword = password;

            // Connects with a 30-second timeout and the broadcast address from BroastAddr. The
            // handle returned here is the one the activity stores and compares in onConnectResult.
            return super.start(7,
                    uid, password, BroastAddr.getAddr(getApplicationContext()),
                    CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            return start(mUid, mPassword);
        }


        @Override
        protected void onPreparedConnection(int handle, String uid) {
            if(isFinishing()) {
                return;
            }

            mConnectDialog.setMessage(getString(R.string.ConnectingDot3));
            mConnectDialog.setCancelable(true);
            mConnectDialog.setCanceledOnTouchOutside(false);
            // Cancelling the progress dialog finishes the screen, and onDestroy then logs out the
            // held handle.
            mConnectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    DoorBellInfoActivity.this.finish();
                }
            });
            mConnectDialog.show();
        }

        @Override
        protected void onConnectResult(int handle, String uid, int p2pMode, int channelInfo, int channelAV, int errorCode) {
            if(isFinishing()) {
                return;
            }
            // A result for any handle other than mHandle belongs to an attempt that has since been
            // replaced or terminated, so it is ignored. The progress dialog stays up for the
            // current attempt.
            if(mHandle != handle) {
                Log.d("LinkBell", "Ignore old connect result");
                return;
            }
            if(errorCode == 0) {
                mHandle = handle;
                // The info command fills mECDevInfoParam and reports through
                // EasyCamDevInfoGetCommand. A negative send result means the command never went
                // out, so the failure dialog is shown at once.
                EasyCamDevInfoGetCommand command = new EasyCamDevInfoGetCommand(mHandle, mECDevInfoParam);
                int ret = ECCommander.getInstance().send(command);
                if(ret < 0) {
                    mConnectDialog.dismiss();
                    initGetParamFailDialog();
                }
            } else {
                mConnectDialog.dismiss();
                onConnectFail(errorCode, uid);
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if(!isFinishing()) {
                mConnectDialog.dismiss();
            }

            if(!timeout) {
                DoorBellInfoActivity.this.finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }

    /**
     * Station connector for types 768 to 772 and 14. It connects with uid, MAC and password in
     * that order and, unlike the camera connector, sets up and shows its progress dialog even
     * while the activity is finishing.
     */
    private class StationPeerConnector extends ESPeerConnector {
        //p2p连接超时时间
        static final int CONNECT_TIMEOUT = 30 * 1000;
        String mUid, mPassword, mMac;

        public int start(String uid, String password, String mac) {
            Log.d("LinkBell", "Start station connect to peer:" + uid + "---" + mac);

            mUid = uid;
            mPassword = password;
            mMac = mac;

            return super.start(7,
                    uid, mac, password,
                    CONNECT_TIMEOUT, 0, 0);
        }

        /**
         * Starts again with the stored values only when no attempt is running; otherwise it
         * returns 0 without starting anything.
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
                    DoorBellInfoActivity.this.finish();
                }
            });
            mConnectDialog.show();
        }

        @Override
        protected void onConnectResult(int handle, String uid, int p2pMode, int channelInfo, int channelAV, int errorCode) {
            if (isFinishing()) {
                return;
            }
            if (mHandle != handle) {
                Log.d("LinkBell", "Ignore old connect result");
                // Unlike the camera connector, a stale result here also closes the progress
                // dialog.
                if (mConnectDialog.isShowing()) {
                    mConnectDialog.dismiss();
                }
                return;
            }
            Log.d("LinkBell", "station connect success" + errorCode);
            if (errorCode == 0) {
                mHandle = handle;
                int ret;
                // Type 14 uses the station info command, and types 768 to 772 use the camera info
                // command over the station handle. Both write into mECDevInfoParam.
                if (mDevType == 14) {
                    StationDevInfoGetCommand command = new StationDevInfoGetCommand(mHandle, mECDevInfoParam);
                    ret = ECCommander.getInstance().send(command);
                } else {
                    EasyCamDevInfoGetCommand command = new EasyCamDevInfoGetCommand(mHandle, mECDevInfoParam);
                    ret = ECCommander.getInstance().send(command);
                }
                if (ret < 0) {
                    mConnectDialog.dismiss();
                    initGetParamFailDialog();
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

            if (!timeout) {
                DoorBellInfoActivity.this.finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }

    /**
     * Callbacks for the camera info command. On success it closes the progress dialog, keeps the
     * firmware version name and writes the model and version rows. The model shown may be replaced
     * by a product name chosen by the build's OEM vendor setting.
     */
    private class EasyCamDevInfoGetCommand extends ECDevInfoGetCommand{
        EasyCamDevInfoGetCommand(int handle, ECDevInfoParam info) {
            super(handle, info);
        }
        @Override
        protected void onCommandSuccess(ECDevInfoGetCommand command, final ECDevInfoParam info) {
            Log.d("LinkBell", "ECDevInfoGetCommand onCommandSuccess");
            if(!isFinishing()) {
                mConnectDialog.dismiss();
                mFWVer = info.getFWVerName();
                // Example: with the Kodak vendor, model "A6Pro" shows PRODUCT_NAME_KODAK_W101,
                // while "A6" is shown as reported. Under Think Protection the A6 family maps to
                // the C1 name and M6 or M6Pro to D1. Under IPLINK the A6 family maps to one
                // product name. Any other vendor shows the raw model name.
                if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_KODAK)) {
                    if (info.getModelName().equals("A6Pro")) {
                        mSettingList.get(1).value = LinkBellSdkConfig.PRODUCT_NAME_KODAK_W101;
                    } else {
                        mSettingList.get(1).value = info.getModelName();
                    }
                } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_THINK_PROTECTION)) {
                    if (info.getModelName().equals("A6Pro") || info.getModelName().equals("A6") ||
                            info.getModelName().equals("A6S") || info.getModelName().equals("A6P")) {
                        mSettingList.get(1).value = LinkBellSdkConfig.PRODUCT_NAME_THINK_PROTECTION_C1;
                    } else if (info.getModelName().equals("M6Pro") || info.getModelName().equals("M6")) {
                        mSettingList.get(1).value = LinkBellSdkConfig.PRODUCT_NAME_THINK_PROTECTION_D1;
                    } else {
                        mSettingList.get(1).value = info.getModelName();
                    }
                } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_IPLINK)) {
                    if (info.getModelName().equals("A6Pro") || info.getModelName().equals("A6") ||
                            info.getModelName().equals("A6S") || info.getModelName().equals("A6P")) {
                        mSettingList.get(1).value = LinkBellSdkConfig.PRODUCT_NAME_IPLINK_123985;
                    } else {
                        mSettingList.get(1).value = info.getModelName();
                    }
                } else {
                    mSettingList.get(1).value = info.getModelName();
                }
                // The version row is the firmware version name with a "V" prefix; for example,
                // "1.0.5" shows as "V1.0.5".
                mSettingList.get(2).value = "V"+mFWVer;
                mSettingListAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCommandFail(int error) {

            Log.e("LinkBell", "ECDevInfoGetCommand onCommandFail, errorCode:" + error);
            if(!isFinishing()) {
                mConnectDialog.dismiss();
                if (error == 10) {
                    showGetParamConnectTimeOut();
                } else {
                    initGetParamFailDialog();
                }
            }
        }
    }


    /**
     * Station info command used for type 14. It runs the base callbacks first, then fills rows 1
     * and 2 with the raw model name and the "V"-prefixed version, with no vendor name mapping.
     */
    private class StationDevInfoGetCommand extends ESDevInfoGetCommand{
        public StationDevInfoGetCommand(int handle, ECDevInfoParam info) {
            super(handle, info);
        }

        @Override
        protected void onCommandSuccess(ESDevInfoGetCommand command, ECDevInfoParam info) {
            super.onCommandSuccess(command, info);
            if(!isFinishing()) {
                Log.e("TAN", "获取基站自身信息成功");
                mConnectDialog.dismiss();
                mFWVer = info.getFWVerName();
                mSettingList.get(1).value = info.getModelName();
                mSettingList.get(2).value = "V"+mFWVer;
                mSettingListAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCommandFail(int error) {
            super.onCommandFail(error);
            if(!isFinishing()) {
                mConnectDialog.dismiss();
                if (error == 10) {
                    showGetParamConnectTimeOut();
                } else {
                    initGetParamFailDialog();
                }
            }
        }
    }

    /**
     * Hands the current handle to a new logout task and resets mHandle to -1 at once, so callbacks
     * for the old handle are ignored and the next onResume reconnects. It is synchronized on the
     * activity, so the handle capture and reset run together with respect to other synchronized
     * calls.
     */
    private synchronized void terminateConnection(boolean async, int resType) {
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), resType);
        mHandle = -1;
    }

    /**
     * Logs out a handle on a background thread. The handle is captured in the constructor,
     * shadowing the activity field, because the caller sets mHandle to -1 right after creating the
     * task.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mHandle = -1;
        private int mType = TERMINATE_TYPE_FINISH;

        private ECTerminateTask(int handle) {
            mHandle = handle;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Integer... params) {
            // The single Integer argument is the result type; it is stored so onPostExecute on the
            // main thread can decide whether to finish.
            mType = params[0];

            Log.d("LinkBell", "start logout, handle:"+mHandle);
            int ret;
            // The same type test as in onCreate picks the station logout for types 768 to 772 and
            // 14, and the camera logout otherwise. When no connection was held, the call receives
            // -1.
            if (mDevType >= 768 && mDevType <= 772 || mDevType == 14) {
                ret = EasyCamApi.getInstance().logoutStation(mHandle);
            } else {
                ret = EasyCamApi.getInstance().logOut(mHandle);
            }
            Log.d("LinkBell", "logout complete, return = "+ret+", handle = "+mHandle);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(mType == TERMINATE_TYPE_FINISH) {
                // FAIL leaves the screen open, as after onStop or a connect failure where the
                // error dialog offers a retry.
                DoorBellInfoActivity.this.finish();
            }
        }
    }

    /**
     * Firmware update check. It shows a blocking progress dialog, sends one GET with the device's
     * product, model, firmware version code, uid and language, and reports one outcome through
     * publishProgress. The main-thread handler shows the matching dialog and dismisses the
     * progress dialog.
     */
    private class ECCheckFWUpgradeInfoTask extends AsyncTask<Void, Object, Void> {
        /**
         * Outcome codes, used only as switch cases in onProgressUpdate.
         */
        private static final int CASE_CHECK_FW_INFO_FAIL     = 0x01;
        private static final int CASE_NO_NEED_UPGRADE        = 0x02;
        private static final int CASE_NEED_UPGRADE           = 0x04;

        private ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(DoorBellInfoActivity.this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setMessage(getString(R.string.doorbell_setting_dev_info_checking_latest_fw));
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The setting "linkbell.fw_check_url" points the check at another update server.
                String url = System.getProperty("linkbell.fw_check_url", "http://fw-update.example:8080/fw/check.php") + "?";
                // Example: with product P, model M, version code 105 and uid U, the query becomes
                // ?product_name=P&model_name=M&version_code=105&uid=U&lg=en.
                url += "product_name=";
                url += mECDevInfoParam.getProductName();
                url += "&model_name=";
                url += mECDevInfoParam.getModelName();
                url += "&version_code=";
                url += mECDevInfoParam.getFWVerCode();
                url += "&uid=";
                url += mUid;
                url += "&lg=";
                // Example: a locale language of "zh" sends lg=cn, while "en" or "fr" sends lg=en.
                if(getResources().getConfiguration().locale.getLanguage().endsWith("zh")) {
                    url += "cn";
                } else {
                    url += "en";
                }

                URL requrl = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection) requrl.openConnection();
                urlConnection.setRequestMethod("GET");//设置请求方法
                // Connect and read waits are each capped at 10 seconds; a timeout throws into the
                // catch and is reported as a failed check.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                int resCode = urlConnection.getResponseCode();
                // Only status 200 is parsed and any other status is a failed check, as is a body
                // missing any key read below.
                if(resCode == 200) {
                    InputStream in = urlConnection.getInputStream();
                    String jsonString = streamToString(in);
                    JSONObject json = new JSONObject(jsonString);
                    int hasNewVersion = json.getInt("has_new_version");
                    // Only has_new_version equal to 1 counts as an update; any other value reports
                    // that no upgrade is needed.
                    if(hasNewVersion == 1) {
                        final int versionCode = json.getInt("version_code");
                        String versionName = json.getString("version_name");
                        String downloadUrl = json.getString("download_url");
                        String releaseNote = json.getString("release_note");
                        // Progress array layout: index 0 is the outcome, 1 the version name, 2 the
                        // download URL, 3 the release note and 4 the version code.
                        // onProgressUpdate reads these same indexes.
                        publishProgress(CASE_NEED_UPGRADE, versionName,
                                downloadUrl, releaseNote, versionCode);
                    } else {
                        publishProgress(CASE_NO_NEED_UPGRADE);
                    }
                }else{
                    publishProgress(CASE_CHECK_FW_INFO_FAIL);
                }
            } catch (Exception e) {
                publishProgress(CASE_CHECK_FW_INFO_FAIL);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... params) {
            final int caseType = (Integer) params[0];
            switch (caseType) {
                case CASE_CHECK_FW_INFO_FAIL:
                    showErrorDialog(getString(R.string.doorbell_setting_dev_info_get_ota_info_fail));
                    break;
                case CASE_NO_NEED_UPGRADE:
                    if(!isFinishing()) {
                        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(DoorBellInfoActivity.this);
                        builder.setTitle(R.string.doorbell_setting_dev_info_upgrade_info_title);
                        builder.setMessage(R.string.doorbell_setting_dev_info_no_need_upgrade_msg);
                        builder.setPositiveButton(R.string.btn_ok, (dialog, which) -> dialog.dismiss());
                        builder.create().show();
                    }
                    break;
                case CASE_NEED_UPGRADE:
                    if(!isFinishing()) {
                        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(DoorBellInfoActivity.this);
                        String needUpgradeMsg = getString(R.string.doorbell_setting_dev_info_need_upgrade_msg1);
                        needUpgradeMsg += "V";
                        needUpgradeMsg += params[1];//vername
                        needUpgradeMsg += "\n\n";
                        needUpgradeMsg += params[3];//release note
                        needUpgradeMsg += "\n\n";
                        needUpgradeMsg += getString(R.string.doorbell_setting_dev_info_need_upgrade_msg2);
                        builder.setTitle(R.string.doorbell_setting_dev_info_upgrade_info_title);
                        builder.setMessage(needUpgradeMsg);
                        // On confirm, it sends the upgrade command with the download URL over the
                        // current handle, using the station command for type 14 and the camera
                        // command otherwise. If the command is sent, it rewrites the device's
                        // database row and opens the waiting screen; a negative send result shows
                        // the unknown-reason error instead.
                        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                ECFWUpgradeParam upgradeParam = new ECFWUpgradeParam();
                                upgradeParam.setFWDownloadUrl((String) params[2]);
                                int ret;
                                if (mDevType == 14) {
                                    ESFWUpgradeCommand command = new ESFWUpgradeCommand(mHandle, upgradeParam);
                                    ret = ECCommander.getInstance().send(command);
                                } else {
                                    ECFWUpgradeCommand command = new ECFWUpgradeCommand(mHandle, upgradeParam);
                                    ret = ECCommander.getInstance().send(command);
                                }
                                if(ret >= 0) {
                                    Cursor cursor = null;
                                    try {
                                        // The row is rebuilt from its current columns 1 to 12,
                                        // except that reserve3 is set to -1 and column 10 is not
                                        // read. pairedDevList is copied only for station types. A
                                        // failure here is only logged, and the waiting screen
                                        // still opens.
                                        cursor = mDBHelper.query(mUid);
                                        cursor.moveToFirst();
                                        ContentValues values = new ContentValues();
                                        values.put("devType", cursor.getInt(1));
                                        values.put("devName", cursor.getString(2));
                                        values.put("uid", cursor.getString(3));
                                        values.put("userName", cursor.getString(4));
                                        values.put("password", cursor.getString(5));
                                        values.put("notification", cursor.getInt(6));
                                        values.put("lockId", cursor.getString(7));
                                        values.put("reserve2", cursor.getInt(8));
                                        values.put("msgToken", cursor.getString(9));
                                        values.put("reserve3", -1);
                                        values.put("productName", cursor.getString(11));
                                        values.put("modelName", cursor.getString(12));
                                        if (mDevType >= 768 && mDevType <= 772 || mDevType == 14) {
                                            values.put("pairedDevList", cursor.getString(13));
                                        }
                                        mDBHelper.update(values, mUid);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if(null != cursor) {
                                        cursor.close();
                                    }
                                    Intent intent = new Intent(DoorBellInfoActivity.this, FWUpgradeWaittingActivity.class);
                                    intent.putExtra("UID", mUid);
                                    intent.putExtra("PASSWORD", mPassword);
                                    intent.putExtra("DEV_TYPE", mDevType);
                                    // The version code travels boxed as an Integer in the progress
                                    // array, so it is unboxed here for the int extra.
                                    intent.putExtra("NEW_VER_CODE", ((Integer) params[4]).intValue());
                                    intent.putExtra("DEV_MAC", mDevMac);
                                    startActivity(intent);

                                } else {
                                    showErrorDialog(getString(R.string.Unknown_Reason));
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                    break;
            }

            // Dismissed after the outcome dialog has been handled, whichever case ran.
            mProgressDialog.dismiss();
        }

        /**
         * Failure dialog for the check. Retry starts a fresh task on a new pool and Cancel just
         * closes the dialog; nothing shows once the activity is finishing.
         */
        private void showErrorDialog(String msg) {
            if(!isFinishing()) {
                new AlertDialog.Builder(DoorBellInfoActivity.this, R.style.CustomAlertDialogStyle)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.Unfortunately)
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new ECCheckFWUpgradeInfoTask().executeOnExecutor(Executors.newCachedThreadPool());
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel, null)
                        .show();
            }
        }
    }
}
