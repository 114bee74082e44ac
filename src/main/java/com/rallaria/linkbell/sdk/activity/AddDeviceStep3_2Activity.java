/*
 * Lets the user name a newly added device, then registers it for push messages and saves it to the
 * local device list, or hands station devices on to the next setup screen. onCreate reads the
 * device details from the launching intent and, for non-station devices, binds LinkBellService. A
 * name chosen from a preset button or typed and checked by DevNameTextWatcher starts a background
 * thread in startSubscribeMessage. That thread waits for or reads a push token, calls
 * EasyCamApi.subscribeMessage and reports back through MyHandler to handleMsg on the main thread.
 * handleMsg then either writes the device row and opens the completion screen, or shows a failure
 * dialog that may offer a skip path saving the device without a token.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.LinkBellSdk;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.service.LinkBellService;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.OnClickUtils;
import com.rallaria.linkbell.sdk.util.StringUtil;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * 添加设备, 设备命名
 */
public class AddDeviceStep3_2Activity extends SwipeBackBaseActivity {
    /**
     * Result codes posted from the subscribe thread to mHandler.
     */
    private static final int MSG_ID_SUBSCRIBE_MSG_SUCCESS = 0x0000;
    /**
     * handleMsg uses these three distinct values to tell success from the two failure kinds; an
     * unknown value is ignored.
     */
    private static final int MSG_ID_SUBSCRIBE_MSG_FAIL_TOKEN_EMPTY = 0x0001;
    private static final int MSG_ID_SUBSCRIBE_MSG_FAIL_NETWORK_ERR = 0x0002;

    private Toolbar mToolbar;
    private Button mBtnNameFrontDoor;
    private Button mBtnNameBackDoor;
    private EditText mEditDevName;
    private Button mBtnSave;
    /**
     * Created once in onCreate and reused for every subscribe attempt; it is shown before the
     * worker thread starts and dismissed by handleMsg or onDestroy.
     */
    private ProgressDialog mBusyDialog;

    /**
     * Opened in onCreate and closed and nulled in onDestroy, so it may only be used while the
     * activity is alive.
     */
    private DevListDatabaseHelper mDBHelper;
    private LinkBellServiceConnection mServiceConn;
    /**
     * Null until onServiceConnected runs, and it stays null for stations because they never bind,
     * so every use checks for null first.
     */
    private LinkBellService.LinkBellServiceBinder mServiceBinder;

    private String mUid;
    private String mUserName;
    private String mPassword;
    private String mLockId;
    /**
     * Both fields default to 0 when the intent extra is missing and are copied unchanged into the
     * saved device row.
     */
    private int mDevType = 0;
    private int mNotificationToken;
    /**
     * Kept as the empty string unless the intent carries PairedDevList, so the database never
     * receives null from this field on the success path.
     */
    private String mPairedDevList = "";
    /**
     * Set by whichever button was pressed just before subscribing; the worker thread and handleMsg
     * both read it later.
     */
    private String mNewDevName;
    /**
     * Written only by DevNameTextWatcher and checked only by the save button, so preset names
     * never go through the length check.
     */
    private boolean isDevName = true;//设备名字符长度是否在32以内
    private boolean isStation = false;
    private String mStationDevSn = "";
    /**
     * Created during field initialisation on the thread that builds the activity, so its messages
     * are handled on the main looper, where UI changes are allowed.
     */
    private MyHandler mHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_device_step3_2);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mBtnNameFrontDoor = (Button) findViewById(R.id.btn_add_device_step3_2_name_front_door);
        mBtnNameBackDoor = (Button) findViewById(R.id.btn_add_device_step3_2_name_back_door);
        mEditDevName = (EditText) findViewById(R.id.et_devname);
        mBtnSave = (Button) findViewById(R.id.btn_dev_name_save);
        mBusyDialog = new ProgressDialog(this);

        /** 适配从右到左的语言 */
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
            mEditDevName.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        }

        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
            mToolbar.setTitle(R.string.add_device_step3_title_ylt);
        } else {
            mToolbar.setTitle(R.string.add_device_step3_title);
        }
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
            mBtnNameFrontDoor.setText(R.string.add_device_step3_name_living_room);
            mBtnNameBackDoor.setText(R.string.add_device_step3_name_back_yard);
        }

        // The watcher gets the same EditText so it can put the length error on that field.
        mEditDevName.addTextChangedListener(new DevNameTextWatcher(mEditDevName));
        mUid = getIntent().getStringExtra("UID");
        mUserName = getIntent().getStringExtra("USERNAME");
        mPassword = getIntent().getStringExtra("PASSWORD");
        mLockId = getIntent().getStringExtra("LOCK_ID");
        mNotificationToken = getIntent().getIntExtra("NOTIFICATION_TOKEN", 0);
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        isStation = getIntent().getBooleanExtra("IS_STATION", false);
        // Used only when forwarding to the station screen; it is null if the extra is absent.
        mStationDevSn = getIntent().getStringExtra("DEV_SN");
        // Checks for presence first so the empty-string default is kept instead of being replaced
        // by null.
        if (getIntent().getStringExtra("PairedDevList") != null) {
            mPairedDevList = getIntent().getStringExtra("PairedDevList");
            Log.d("LinkBell", "mPairedDevList: " + mPairedDevList);
        }
        mBtnNameFrontDoor.setOnClickListener(mOnClickListener);
        mBtnNameBackDoor.setOnClickListener(mOnClickListener);
        mBtnSave.setOnClickListener(mOnClickListener);

        mDBHelper = new DevListDatabaseHelper(this);

        // Stations are handed to AddStationStepActivity and never subscribe here, so only
        // non-station devices need the service binder.
        if (!isStation) {
            mServiceConn = new LinkBellServiceConnection();
            bindService(new Intent(this, LinkBellService.class), mServiceConn, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected boolean supportSlideBack() {
        return false;
    }

    /**
     * Publishes the service binder into mServiceBinder on connect and clears it on disconnect;
     * readers must handle both states.
     */
    public class LinkBellServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mServiceBinder = (LinkBellService.LinkBellServiceBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBinder = null;
        }
    }//end class LinkBellServiceConnection

    /**
     * Tracks whether the trimmed text passes the 32-unit limit, as measured by
     * StringUtil.stringLength, and flags the field when it does not.
     */
    private class DevNameTextWatcher implements TextWatcher {
        private EditText mEdittext;

        public DevNameTextWatcher(EditText edittext) {
            mEdittext = edittext;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Whitespace at either end is trimmed before measuring, so it does not count toward
            // the limit; the error is only set when the limit is exceeded and is never cleared
            // here.
            if (StringUtil.stringLength(s.toString().trim()) > 32) {
                isDevName = false;
                mEdittext.setError(getString(R.string.dev_name_lenth_error));
            } else {
                isDevName = true;
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    /**
     * Each branch proceeds only when OnClickUtils.isFastClick() returns true. Save validates the
     * typed name first, while the two preset buttons use their own label text directly.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mBtnSave) {
                if (OnClickUtils.isFastClick()) {
                    mNewDevName = mEditDevName.getText().toString();
                    // Compares the raw text, so a name made only of spaces passes this check.
                    if ("".equals(mNewDevName)) {
                        Toast.makeText(AddDeviceStep3_2Activity.this, getString(R.string.add_device_step3_dev_name_empty), Toast.LENGTH_SHORT).show();
                    } else if (!isDevName) {
                        Toast.makeText(AddDeviceStep3_2Activity.this, getString(R.string.dev_name_lenth_error), Toast.LENGTH_SHORT).show();
                    } else if (isStation) {
                        IntentConnectStation(mNewDevName);
                    } else {
                        startSubscribeMessage();
                    }
                }
            } else if (v == mBtnNameFrontDoor) {
                if (OnClickUtils.isFastClick()) {
                    mNewDevName = mBtnNameFrontDoor.getText().toString();
                    if (isStation) {
                        IntentConnectStation(mNewDevName);
                    } else {
                        startSubscribeMessage();
                    }
                }
            } else if (v == mBtnNameBackDoor) {
                if (OnClickUtils.isFastClick()) {
                    mNewDevName = mBtnNameBackDoor.getText().toString();
                    if (isStation) {
                        IntentConnectStation(mNewDevName);
                    } else {
                        startSubscribeMessage();
                    }
                }
            }
        }
    };

    /**
     * Forwards the device type, UID, serial and chosen name to AddStationStepActivity; this screen
     * stays on the back stack.
     */
    private void IntentConnectStation(String devName) {
        Intent intent = new Intent(this, AddStationStepActivity.class);
        intent.putExtra("DEV_TYPE", mDevType);
        intent.putExtra("UID", mUid);
        intent.putExtra("DEV_SN", mStationDevSn);
        intent.putExtra("DEV_NAME", devName);
        startActivity(intent);
    }

    /**
     * Shows the busy dialog, then resolves a push token and subscribes on a worker thread; each
     * result reaches handleMsg as exactly one message.
     */
    private void startSubscribeMessage() {
        // The dialog is skipped when the activity is finishing, but the worker thread is still
        // started either way.
        if (!isFinishing()) {
            mBusyDialog.setMessage(getString(R.string.add_device_step3_subscribing_notification));
            mBusyDialog.setCancelable(true);
            mBusyDialog.setCanceledOnTouchOutside(false);
            // Cancelling only closes the dialog; the worker thread keeps running and its result is
            // still delivered to handleMsg.
            mBusyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
            mBusyDialog.show();
        }

        // Polling and subscribeMessage block, so they run off the UI thread. Results come back
        // only as messages to mHandler, which was created with the activity on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String uidPrefix = "";
                // The UID prefix before the first '-' selects the push route. A UID starting with
                // "LBCS-" gives "LBCS"; a UID with no '-' leaves uidPrefix empty and takes the FCM
                // branch.
                int index = mUid.indexOf('-');
                if (index != -1) {
                    uidPrefix = mUid.substring(0, index);
                }

                // LBCS UIDs use the DPS token kept in DPS_INFO; every other UID uses the FCM token
                // kept in FCM_INFO.
                if (uidPrefix.equals("LBCS")) {
                    // Reads the field once so the null check and the call use the same reference,
                    // even if onServiceDisconnected clears the field in between.
                    LinkBellService.LinkBellServiceBinder binder = mServiceBinder;
                    if (binder != null) {
                        binder.notifyStartDps();
                    }

                    // DPS_TOKEN is polled here instead of read once, so a value saved to DPS_INFO
                    // during the wait is still picked up.
                    SharedPreferences preferences = getSharedPreferences("DPS_INFO", MODE_PRIVATE);
                    String token = "";

                    // 最多等待20次, 每次500ms, 直到获取到DPS token
                    for (int i = 0; i < 20; i++) {
                        token = preferences.getString("DPS_TOKEN", "");
                        // Stops polling as soon as a non-empty value is read; otherwise the loop
                        // sleeps again, giving at most 20 × 500 ms, about 10 seconds, of waiting.
                        if (token == null || !token.equals("")) {
                            Log.d("LinkBell", "DPS token acquired");
                            break;
                        }

                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // An interrupt ends the wait early; the token is then judged by the
                            // same check as after a full wait.
                            break;
                        }
                    }

                    // A token that is still empty after the wait is reported as the token-empty
                    // failure, not as a network error.
                    if (token != null && token.length() > 0) {
                        Log.d("LinkBell", "Start Subscribe message for:" + mUid);
                        // This branch passes the fixed app name "WeHome", whereas the FCM branch
                        // asks AppConstants.getAppName for it.
                        int result = EasyCamApi.getInstance().subscribeMessage(mUid,
                                "WeHome", AppConstants.getPushArg(mUid),
                                token, mNewDevName, mNotificationToken);
                        // Any non-zero return from subscribeMessage is treated as a network
                        // failure.
                        if (result != 0) {//订阅失败
                            Log.e("LinkBell", "Subscribe message failed");
                            mHandler.sendEmptyMessage(MSG_ID_SUBSCRIBE_MSG_FAIL_NETWORK_ERR);

                            return;
                        } else {//订阅成功
                            Message msg = new Message();
                            msg.what = MSG_ID_SUBSCRIBE_MSG_SUCCESS;
                            // The token travels in obj so handleMsg can store it as msgToken in
                            // the device row.
                            msg.obj = token;
                            mHandler.sendMessage(msg);
                        }
                    } else {
                        mHandler.sendEmptyMessage(MSG_ID_SUBSCRIBE_MSG_FAIL_TOKEN_EMPTY);
                    }
                } else {
                    // No waiting here: the FCM token is read once, and if it is empty the
                    // token-empty failure is reported at once.
                    String token = getSharedPreferences("FCM_INFO", MODE_PRIVATE)
                            .getString("FCM_TOKEN_LACS", "");
                    if (token != null && token.length() > 0) {
                        Log.d("LinkBell", "Start Subscribe message for:" + mUid);
                        int result = EasyCamApi.getInstance().subscribeMessage(mUid,
                                AppConstants.getAppName(mUid), AppConstants.getPushArg(mUid), token,
                                mNewDevName, mNotificationToken);
                        if (result != 0) {//订阅失败
                            Log.e("LinkBell", "Subscribe message failed");
                            mHandler.sendEmptyMessage(MSG_ID_SUBSCRIBE_MSG_FAIL_NETWORK_ERR);
                        } else {//订阅成功
                            Message msg = new Message();
                            msg.what = MSG_ID_SUBSCRIBE_MSG_SUCCESS;
                            msg.obj = token;
                            mHandler.sendMessage(msg);
                        }
                    } else {
                        mHandler.sendEmptyMessage(MSG_ID_SUBSCRIBE_MSG_FAIL_TOKEN_EMPTY);
                    }
                }
            }
        }).start();
    }

    /**
     * Holds the activity only through a WeakReference, so a message that arrives after the
     * activity has been collected is dropped instead of keeping it in memory.
     */
    private static class MyHandler extends Handler {
        private WeakReference<AddDeviceStep3_2Activity> reference;

        private MyHandler(AddDeviceStep3_2Activity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AddDeviceStep3_2Activity activity = reference.get();
            if (activity != null) {
                activity.handleMsg(msg);
            }
        }
    }

    /**
     * Runs on the main thread. Every result is ignored once the activity is finishing, so no
     * dialog or database write happens on a closing screen.
     */
    public void handleMsg(Message msg) {
        if (!isFinishing()) {
            if (msg.what == MSG_ID_SUBSCRIBE_MSG_SUCCESS) {
                if (mBusyDialog.isShowing()) {
                    mBusyDialog.dismiss();
                }

                // The row marks notifications as on (1) and records the subscribed token, the
                // paired list and the subscription time in milliseconds as a string.
                ContentValues newValue = new ContentValues();
                newValue.put("devType", mDevType);
                newValue.put("devName", mNewDevName);
                newValue.put("uid", mUid);
                newValue.put("userName", mUserName);
                newValue.put("password", mPassword);
                newValue.put("notification", 1);
                newValue.put("lockId", mLockId);
                newValue.put("reserve2", mNotificationToken);
                newValue.put("msgToken", (String) msg.obj);
                newValue.put("reserve3", 0);
                newValue.put("productName", "");
                newValue.put("modelName", "");
                newValue.put("pairedDevList", mPairedDevList);
                newValue.put("subscriptionTime", String.valueOf(System.currentTimeMillis()));
                try {
                    // An existing row with the same UID is left unchanged and not updated, and any
                    // database exception is only printed, so the success toast and navigation
                    // still follow in both cases.
                    if (!mDBHelper.hasDeviceExisted(mUid)) {
                        mDBHelper.insert(newValue);
                    } else {
                        Log.e("LinkBell", "The device has already exists");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // If the service is not yet connected, the service is simply not told that the
                // device list changed.
                if (mServiceBinder != null) {
                    mServiceBinder.notifyDeviceListChanged();
                }

                Toast.makeText(AddDeviceStep3_2Activity.this, getString(R.string.add_device_step3_add_success), Toast.LENGTH_SHORT).show();
                LinkBellSdk linkBellSdk = LinkBellSdk.getInstance();
                Class devAddCompleteActivityCls = linkBellSdk.getDevAddCompleteActivityCls();
                Intent intent = new Intent(AddDeviceStep3_2Activity.this, devAddCompleteActivityCls);
                // CLEAR_TOP removes the activities above the completion screen if it is already in
                // the task.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                // Only device type 11 also sends the action.show_solar_panel_installation
                // broadcast, after the completion screen has been started.
                if (mDevType == 11) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("action.show_solar_panel_installation");
                    sendBroadcast(broadcastIntent);
                }
            } else if (msg.what == MSG_ID_SUBSCRIBE_MSG_FAIL_TOKEN_EMPTY) {
                if (!isFinishing()) {
                    if (mBusyDialog.isShowing()) {
                        mBusyDialog.dismiss();
                    }

                    // The dialog offers only OK unless showSubscribeFailedDialog adds a skip
                    // button, so the user stays here and can pick a name again to retry.
                    showSubscribeFailedDialog(R.string.add_device_step3_subscribe_notification_fail_token_empty_prompt);
                }
            } else if (msg.what == MSG_ID_SUBSCRIBE_MSG_FAIL_NETWORK_ERR) {
                if (!isFinishing()) {
                    if (mBusyDialog.isShowing()) {
                        mBusyDialog.dismiss();
                    }

                    showSubscribeFailedDialog(R.string.add_device_step3_subscribe_notification_fail_network_err_prompt);
                }
            }
        }//end if (!isFinishing())
    }//end handleMsg(Message)

    /**
     * OK returns to DoorBellMainActivity with CLEAR_TOP, dropping the setup screens above it;
     * Cancel only closes the dialog and keeps the user on this screen.
     */
    private void showCancelDialog() {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle(R.string.add_device_step2_2_cancel_title);
        builder.setMessage(R.string.add_device_step2_2_cancel_message);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                dialog.dismiss();
                Intent intent = new Intent(AddDeviceStep3_2Activity.this,
                        DoorBellMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.dismiss();
            }
        });

        // Create the dialog
        builder.create().show();
    }//end showCancelDialog()

    /**
     * messageId is a string resource naming the failure kind; the title is the same for both
     * failure kinds.
     */
    private void showSubscribeFailedDialog(int messageId) {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle(R.string.add_device_step3_subscribe_notification_fail_title);
        builder.setMessage(messageId);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                dialog.dismiss();
            }
        });

        // The skip button exists only for the three listed vendors or in LAN test mode; for all
        // other builds, a failed subscription cannot finish adding the device from here.
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_TEST_TOOL) || LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)
                || LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_THINK_PROTECTION)
                || AppConstants.isLanTestMode) {
            builder.setNegativeButton(R.string.btn_skip, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User skipped the subscription
                    dialog.dismiss();

                    // The same isFastClick gate as the buttons applies, so a rejected tap closes
                    // the dialog without saving anything.
                    if (OnClickUtils.isFastClick()) {
                        //此时订阅失败, 不添加订阅token
                        ContentValues newValue = new ContentValues();
                        newValue.put("devType", mDevType);
                        newValue.put("devName", mNewDevName);
                        newValue.put("uid", mUid);
                        newValue.put("userName", mUserName);
                        newValue.put("password", mPassword);
                        newValue.put("notification", 0);
                        newValue.put("lockId", mLockId);
                        newValue.put("reserve2", mNotificationToken);
                        newValue.put("msgToken", "");
                        newValue.put("reserve3", 0);
                        newValue.put("productName", "");
                        newValue.put("modelName", "");
                        try {
                            if (!mDBHelper.hasDeviceExisted(mUid)) {
                                mDBHelper.insert(newValue);
                            } else {
                                Log.e("LinkBell", "The device has already exists");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (mServiceBinder != null) {
                            mServiceBinder.notifyDeviceListChanged();
                        }

                        Toast.makeText(AddDeviceStep3_2Activity.this, getString(R.string.add_device_step3_add_success),
                                Toast.LENGTH_SHORT).show();
                        LinkBellSdk linkBellSdk = LinkBellSdk.getInstance();
                        Class devAddCompleteActivityCls = linkBellSdk.getDevAddCompleteActivityCls();
                        Intent intent = new Intent(AddDeviceStep3_2Activity.this, devAddCompleteActivityCls);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Navigation and the service notification match the success path, but no
                        // broadcast is sent for device type 11 here.
                        startActivity(intent);
                    }
                }
            });
        }

        // Create the dialog
        builder.create().show();
    }//end showSubscribeFailedDialog(int)

    /**
     * Both the toolbar Up arrow and Back lead to the same confirmation dialog instead of leaving
     * directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                showCancelDialog();
                break;
        }//end switch

        // super is still called for every item, including home, after the dialog has been shown.
        return super.onOptionsItemSelected(item);
    }//end onOptionsItemSelected(MenuItem)

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so Back never closes this screen by itself; leaving
        // goes through the dialog's OK button.
        showCancelDialog();
    }//end onBackPressed()

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps a busy dialog from outliving its window when the activity is
        // destroyed mid-subscription.
        if (mBusyDialog != null && mBusyDialog.isShowing()) {
            mBusyDialog.dismiss();
        }

        // It is nulled after closing; handleMsg checks isFinishing before using it.
        if (mDBHelper != null) {
            mDBHelper.close();
            mDBHelper = null;
        }

        // mServiceConn is only set when onCreate bound the service, so stations never unbind.
        if (mServiceConn != null) {
            unbindService(mServiceConn);
        }
    }//end onDestroy()
}//end class AddDeviceStep3_2Activity
