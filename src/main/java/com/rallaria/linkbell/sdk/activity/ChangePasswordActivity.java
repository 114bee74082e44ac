/*
 * Lets the user change the password of the device whose UID arrives in the intent, over a peer
 * session opened on each resume with the password stored in the local device database. Device type
 * 14 goes through the station connector and command; any other type goes through the EasyCam
 * connector and command. mHandle holds the session handle, which the save button and the connect
 * callbacks share. Saving sends a change-password command on that handle. On success the stored
 * device row is rewritten, and when the device reports an event channel other than -1, a
 * background thread renews the push subscription and reports back through myHandler. onStop logs
 * the session out, so a connection lives only between onResume and onStop.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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

import com.rallaria.easycamsdk.ECChangePasswordCommand;
import com.rallaria.easycamsdk.ECChangePasswordParam;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.ESchangePassswordCommand;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * Both device families share this screen; every branch on the device kind tests mDevType against
 * 14, which onCreate fixes once from the intent.
 */
public class ChangePasswordActivity extends SwipeBackBaseActivity {

    /**
     * Only one of the two connectors is created, chosen by mDevType in onCreate; the other stays
     * null, and every use of either sits behind the same test.
     */
    private EasyCamPeerConnector mECPeerConnector;
    private StationPeerConnector mStationPeerConnector;

    /**
     * Holds whichever of the get-param or change-password failure dialogs was shown last, so
     * onResume can dismiss it.
     */
    private CustomAlertDialog mCustomAlertDialog;
    /**
     * Connect failure dialog with Retry and Cancel, built in onConnectFail and dismissed on
     * resume.
     */
    private AlertDialog mConnectFailDialog;
    /**
     * Progress dialog used by the connectors' callbacks, the save flow and the subscribe result
     * handler; onCreate gives it a first instance and each save replaces it with a new one.
     */
    private ProgressDialog mConnectDialog;

    private EditText mEditOldPassword;
    private EditText mEditNewPassword;
    private EditText mEditConfirmPassword;
    private Button mBtnSave;

    /**
     * Message ids sent from the subscribe threads to myHandler; the fail message also carries the
     * message token and device name needed for a retry.
     */
    private final int MSG_ID_SUBSCRIBE_MESSAGE_SUCCESS = 0;
    private final int MSG_ID_SUBSCRIBE_MESSAGE_FAIL = 1;
    /**
     * Created together with the activity on the main thread, so handleMsg runs there even though
     * the subscribe threads post to it.
     */
    private MyHandler myHandler = new MyHandler(this);
    private DevListDatabaseHelper mDBHelper;

    /**
     * Chooses what ECTerminateTask does after logout: only TERMINATE_TYPE_FINISH also finishes the
     * screen, and both calls in this class pass TERMINATE_TYPE_FAIL.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;
    private static final int TERMINATE_TYPE_RECONNECT = 3;

    private Toolbar mToolbar;

    private String mUid;
    private String mNewPassword;
    private int mNewEventChannel;
    /**
     * Current session handle, -1 when there is none. It is set from start in onResume and on Retry
     * and cleared by terminateConnection. Connect results whose handle differs from it are
     * ignored, and the save button sends commands on it.
     */
    private int mHandle = -1;
    private int mDevType;
    /**
     * Written by the watchers of the new and confirm fields on each text change, so it reflects
     * whichever of the two was edited last; save refuses to send while it is false. Starts true.
     */
    private boolean mIsPasswordValid = true;

    /**
     * Holds the activity only weakly, so a message still queued after the activity is gone is
     * dropped instead of keeping it alive.
     */
    private static class MyHandler extends Handler {
        private WeakReference<ChangePasswordActivity> reference;

        private MyHandler(ChangePasswordActivity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ChangePasswordActivity activity = reference.get();
            if (activity != null) {
                activity.handleMsg(msg);
            }
        }
    }

    /**
     * Handles the subscribe outcome on the main thread. Success closes the progress dialog, shows
     * a toast and finishes; failure closes the dialog and offers a retry with the token and name
     * from the message bundle. Both cases are skipped once the screen is finishing.
     */
    private void handleMsg(Message msg) {
        switch (msg.what) {
            case MSG_ID_SUBSCRIBE_MESSAGE_SUCCESS:
                if (!isFinishing()) {
                    mConnectDialog.dismiss();
                    Toast.makeText(ChangePasswordActivity.this, getString(R.string.doorbell_setting_change_password_success), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case MSG_ID_SUBSCRIBE_MESSAGE_FAIL:
                if (!isFinishing()) {
                    mConnectDialog.dismiss();
                    // These keys match the ones set by the posting threads in
                    // onChangePasswordSuccess and in the retry of showSubscribleFailedDialog.
                    Bundle bundle = msg.getData();
                    String finalMsgToken = bundle.getString("finalMsgToken");
                    String finalDevName = bundle.getString("finalDevName");
                    showSubscribleFailedDialog(finalMsgToken, finalDevName);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Binds the views, reads UID and DEV_TYPE, creates the matching connector and wires the save
     * button; no connection is opened here, because onResume does that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        mToolbar = findViewById(R.id.toolbar);
        mEditOldPassword = findViewById(R.id.et_change_password_old_pwd);
        mEditNewPassword = findViewById(R.id.et_change_password_new_pwd);
        mEditConfirmPassword = findViewById(R.id.et_change_password_new_pwd_confirm);
        mBtnSave = findViewById(R.id.btn_change_password_save);

        mToolbar.setTitle(R.string.doorbell_setting_change_password);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Only the new and confirm fields are validated as the user types; the old password is
        // sent exactly as entered.
        mEditNewPassword.addTextChangedListener(new DevPasswordTextWatcher(mEditNewPassword));
        mEditConfirmPassword.addTextChangedListener(new DevPasswordTextWatcher(mEditConfirmPassword));

        // In right-to-left locales the entry text is aligned to the end edge.
        if (TextUtils.getLayoutDirectionFromLocale(
                Locale.getDefault())==View.LAYOUT_DIRECTION_RTL) {
            mEditOldPassword.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            mEditNewPassword.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            mEditConfirmPassword.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        }

        // Placeholder so that connector callbacks calling setMessage, show or dismiss before any
        // save still have a dialog to work on.
        mConnectDialog = new ProgressDialog(this);
        mDBHelper = new DevListDatabaseHelper(this);
        mUid = getIntent().getStringExtra("UID");
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        // Type 14 selects the station connector; the same test later picks the command class on
        // save and the logout call in ECTerminateTask.
        if (mDevType == 14) {
            mStationPeerConnector = new StationPeerConnector();
        } else {
            mECPeerConnector = new EasyCamPeerConnector();
        }

        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPassword = mEditOldPassword.getText().toString();
                String newPassword = mEditNewPassword.getText().toString();
                String confirmPassword = mEditConfirmPassword.getText().toString();
                // Checks run in order: any empty field, then the watchers' validity flag, then
                // whether new and confirm are equal. A command is sent only when all three pass;
                // each failure shows its own toast and leaves the screen as it is.
                if (oldPassword.isEmpty() || newPassword.isEmpty() || confirmPassword.isEmpty()) {
                    Toast.makeText(ChangePasswordActivity.this, getString(R.string.add_device_step2_3_user_pass_cannot_empty), Toast.LENGTH_SHORT).show();
                } else {
                    if (!mIsPasswordValid) {
                        Toast.makeText(ChangePasswordActivity.this, getString(R.string.add_device_step2_3_password_check_fail_prompt), Toast.LENGTH_SHORT).show();
                    } else if (newPassword.equals(confirmPassword)) {
                        // A fresh dialog that cannot be cancelled covers the command round trip;
                        // the command callbacks and the subscribe handler dismiss this instance.
                        mConnectDialog = new ProgressDialog(ChangePasswordActivity.this);
                        mConnectDialog.setMessage(getString(R.string.doorbell_setting_set_param_saving));
                        mConnectDialog.setCancelable(false);
                        mConnectDialog.setCanceledOnTouchOutside(false);
                        mConnectDialog.show();

                        // One parameter type serves both command classes; the device's reply is
                        // read back from the same kind of object in onCommandSuccess through
                        // getChangeResult and getEventChannel.
                        ECChangePasswordParam param = new ECChangePasswordParam();
                        param.setOldPassword(oldPassword);
                        param.setNewPassword(newPassword);

                        int ret;
                        // The command carries mHandle as it is now: the handle from the last start
                        // or retry, or -1 after terminateConnection.
                        if (mDevType == 14) {
                            StationChangePasswordCommand command = new StationChangePasswordCommand(mHandle, param);
                            ret = ECCommander.getInstance().send(command);
                        } else {
                            EasyCamChangePasswordCommand command = new EasyCamChangePasswordCommand(mHandle, param);
                            ret = ECCommander.getInstance().send(command);
                        }

                        // A negative return is treated as a failed send: the dialog closes and the
                        // only choice left is to close the screen.
                        if (ret < 0) {
                            mConnectDialog.dismiss();
                            showGetParamFailDialog();
                        }
                    } else {
                        Toast.makeText(ChangePasswordActivity.this, getString(R.string.doorbell_setting_confirm_password_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

    }

    /**
     * Used when a command cannot be sent or fails. The dialog cannot be cancelled, and its OK
     * closes the whole screen. Nothing is shown once the screen is finishing.
     */
    private void showGetParamFailDialog() {
        if (isFinishing()) {
            return;
        }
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

    /**
     * Shown when the device answers with a non-zero change result. OK only closes the dialog, so
     * the user can correct the entry and save again on the same session.
     */
    private void showChangePasswordFailDialog() {
        if (isFinishing()) {
            return;
        }
        mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                .setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.doorbell_setting_change_password_fail))
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        mCustomAlertDialog.setCancelable(false);
        mCustomAlertDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up arrow closes the screen; the item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reconnects every time the screen returns, because onStop logs the previous session out. It
     * loads the stored password first, clears dialogs left from before, then starts a new session
     * and records its handle so that its connect result is accepted.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Stays null when mUid is null or the row cannot be read; start is still called with it.
        String oldPassword = null;
        if (mUid != null) {
            Cursor cursor = null;
            try {
                // Column 5 of the device row is read as the stored password. A missing row makes
                // the cursor calls throw, which is logged and leaves oldPassword null.
                cursor = mDBHelper.query(mUid);
                cursor.moveToFirst();
                oldPassword = cursor.getString(5);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        // Dialogs left from before the pause belong to a session that has since been logged out.
        if (mCustomAlertDialog != null && mCustomAlertDialog.isShowing()) {
            mCustomAlertDialog.dismiss();
        }
        if (mConnectFailDialog != null && mConnectFailDialog.isShowing()) {
            mConnectFailDialog.dismiss();
        }

        if (mDevType == 14) {
            mHandle = mStationPeerConnector.start(mUid, oldPassword);
        } else {
            mHandle = mECPeerConnector.start(mUid, oldPassword);
        }
    }

    /**
     * Logs out on every stop with TERMINATE_TYPE_FAIL, so the screen stays open and onResume later
     * opens a new session.
     */
    @Override
    protected void onStop() {
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDBHelper != null) {
            mDBHelper.close();
            mDBHelper = null;
        }
    }

    /**
     * Hands the current handle to a background logout, then sets mHandle to -1 at once so that any
     * later connect result for the old session fails the handle check. It is synchronized on the
     * activity.
     */
    private synchronized void terminateConnection(boolean willReconnect, int type) {
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), type);
        mHandle = -1;
    }

    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mType = TERMINATE_TYPE_FINISH;
        private int mLocalHandle = -1;

        /**
         * Keeps its own copy of the handle, because terminateConnection resets mHandle right after
         * creating the task.
         */
        private ECTerminateTask(int handle) {
            mLocalHandle = handle;
        }

        @Override
        protected Void doInBackground(Integer... types) {
            mType = types[0];
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            // Station devices log out with logoutStation and all others with logOut; the return
            // value is only logged.
            int ret = mDevType == 14 ? EasyCamApi.getInstance().logoutStation(mLocalHandle) : EasyCamApi.getInstance().logOut(mLocalHandle);
            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Only TERMINATE_TYPE_FINISH closes the screen; TERMINATE_TYPE_FAIL leaves it open.
            if (TERMINATE_TYPE_FINISH == mType) {
                finish();
            }
        }

        @Override
        protected void onPreExecute() {

        }
    }

    /**
     * EasyCam variant of the change-password command; its callbacks act on the activity's dialogs
     * and database row.
     */
    private class EasyCamChangePasswordCommand extends ECChangePasswordCommand {

        EasyCamChangePasswordCommand(int handle, ECChangePasswordParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECChangePasswordCommand command, ECChangePasswordParam param) {
            // A change result of 0 means the device took the new password. Any other value keeps
            // the session and shows a failure that can be dismissed.
            if (param.getChangeResult() == 0) {
                onChangePasswordSuccess(param);
            } else {
                if (!isFinishing()) {
                    mConnectDialog.dismiss();
                }
                if (!isFinishing()) {
                    showChangePasswordFailDialog();
                }
            }
        }

        /**
         * A failed command is handled like a failed send: the dialog closes and OK ends the
         * screen.
         */
        @Override
        protected void onCommandFail(int errCode) {
            mConnectDialog.dismiss();
            showGetParamFailDialog();
        }
    }

    /**
     * Station variant. Unlike the EasyCam one, it lets the superclass handle each callback first
     * and then applies the same result logic.
     */
    private class StationChangePasswordCommand extends ESchangePassswordCommand {
        public StationChangePasswordCommand(int handle, ECChangePasswordParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ESchangePassswordCommand command, ECChangePasswordParam param) {
            super.onCommandSuccess(command, param);
            if (param.getChangeResult() == 0) {
                onChangePasswordSuccess(param);
            } else {
                if (!isFinishing()) {
                    mConnectDialog.dismiss();
                }
                if (!isFinishing()) {
                    showChangePasswordFailDialog();
                }
            }
        }

        @Override
        protected void onCommandFail(int errCode) {
            super.onCommandFail(errCode);
            mConnectDialog.dismiss();
            showGetParamFailDialog();
        }
    }

    /**
     * Opens an EasyCam peer session and keeps the uid and password so that retry can repeat start
     * with the same values. Its callbacks drive mConnectDialog and pass failures to onConnectFail.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {
        /**
         * Timeout value handed to the SDK start call.
         */
        static final int CONNECT_TIMEOUT = 30000;
        private String mUid;
        private String mPassword;

        public int start(String uid, String pwd) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            mUid = uid;
            mPassword = pwd;
            // Also passes the local broadcast address. The returned handle is what callers store
            // in mHandle, which onConnectResult compares against.
            return super.start(7, uid, pwd, BroastAddr.getAddr(getApplicationContext()), CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            return start(mUid, mPassword);
        }

        /**
         * Shows the connecting dialog. Here the back key may cancel it, and cancelling closes the
         * screen rather than just the dialog.
         */
        @Override
        protected void onPreparedConnection(int handle, String devName) {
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
         * Results are ignored once the screen is finishing, or when the handle is not mHandle.
         * That drops results from a session replaced by retry or already terminated (mHandle -1).
         * A zero result keeps the session; any other code goes to onConnectFail.
         */
        @Override
        protected void onConnectResult(int sessionHandleID, String devname, int devMask, int devType,
                                       int flag, int result) {
            if (!isFinishing()) {
                if (mHandle != sessionHandleID) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }

                mConnectDialog.dismiss();
                if (result == 0) {
                    mHandle = sessionHandleID;
                } else {
                    onConnectFail(result, devname);
                }
            }
        }

        @Override
        protected void onConnectCancelled(String devName, boolean timeout) {
            if (!isFinishing()) {
                mConnectDialog.dismiss();
            }
            // A cancel from the app side closes the screen. A timeout is reported as failure -1,
            // the offline message, with a retry dialog.
            if (!timeout) {
                finish();
            } else {
                onConnectFail(-1, devName);
            }
        }
    }

    /**
     * Station counterpart of EasyCamPeerConnector, with the same retry, cancel and stale-result
     * handling; its start passes no broadcast address.
     */
    private class StationPeerConnector extends ESPeerConnector {
        static final int CONNECT_TIMEOUT = 30000;
        String mUid, mPassword;

        public int start(String uid, String pwd) {
            Log.d("LinkBell", "Start station connect to peer:" + uid);
            mUid = uid;
            mPassword = pwd;
            return super.start(7, uid, "", pwd, CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            return start(mUid, mPassword);
        }

        @Override
        protected void onConnectResult(int sessionHandleID, String devname, int devMask, int devType,
                                       int flag, int result) {
            if (!isFinishing()) {
                if (mHandle != sessionHandleID) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }

                Log.d("LinkBell", "station connect success" + result);
                mConnectDialog.dismiss();
                if (result == 0) {
                    mHandle = sessionHandleID;
                } else {
                    Log.d("LinkBell", "station errorCode:" + result);
                    onConnectFail(result, devname);
                }
            }
        }

        /**
         * Same as the EasyCam case: a cancel from the app side closes the screen, and a timeout
         * becomes failure -1 with the retry dialog.
         */
        @Override
        protected void onConnectCancelled(String devName, boolean timeout) {
            if (!isFinishing()) {
                mConnectDialog.dismiss();
            }
            if (!timeout) {
                finish();
            } else {
                onConnectFail(-1, devName);
            }
        }

        @Override
        protected void onPreparedConnection(int handle, String devName) {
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

    /**
     * Builds a failure dialog from an SDK connect code. For example, -2 gives the Connect_Fail
     * text, then " (-2)", then the Unauthorized text on a new line. -3 gives an empty detail line,
     * and -4, -5 and any unlisted code give the unknown-reason text.
     */
    private void onConnectFail(int errorCode, String devName) {
        String detailErrorStr = "";
        switch (errorCode) {
            case -6:
                detailErrorStr = getString(R.string.Timeout);
                break;

            case -3:
                detailErrorStr = "";
                break;

            case -2:
                detailErrorStr = getString(R.string.Unauthorized);
                break;

            case -1:
                detailErrorStr = getString(R.string.Camera_Offline);
                break;

            case -5:
            case -4:
            default:
                detailErrorStr = getString(R.string.Unknown_Reason);
                break;
        }

        Log.d("LinkBell", "Connect fail:" + detailErrorStr);
        // The failed session is logged out first and mHandle becomes -1, so Retry starts from no
        // session and takes the new handle.
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        // After the logout, nothing is shown if the screen is already closing.
        if (isFinishing()) {
            return;
        }

        // The back key cannot cancel this dialog; only Retry or Cancel close it.
        mConnectFailDialog = new AlertDialog.Builder(ChangePasswordActivity.this, R.style.CustomAlertDialogStyle)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")\n" + detailErrorStr)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Track the new session so its connect result is not ignored
                        if (mDevType == 14) {
                            mHandle = mStationPeerConnector.retry();
                        } else {
                            mHandle = mECPeerConnector.retry();
                        }
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    // Cancel gives up and closes the screen.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).create();
        mConnectFailDialog.show();
    }

    /**
     * Called when the device accepts the new password. It keeps the new password and event channel
     * in fields for the later database writes and retries. With a channel other than -1, the push
     * subscription is renewed on a new thread and the result comes back through myHandler. With
     * -1, the row is updated here and the screen closes at once.
     */
    private void onChangePasswordSuccess(final ECChangePasswordParam param) {
        mNewPassword = param.getNewPassword();
        mNewEventChannel = param.getEventChannel();

        if (mNewEventChannel != -1) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The old name, event channel and token come from columns 2, 8 and 9. If the
                    // row cannot be read they stay null, 0 and null, and the unsubscribe and
                    // subscribe still run with them.
                    int oldEventChannel = 0;
                    String oldMsgToken = null, oldDevName = null;
                    if (mUid != null) {
                        Cursor cursor = null;
                        try {
                            cursor = mDBHelper.query(mUid);
                            cursor.moveToFirst();
                            oldDevName = cursor.getString(2);
                            oldEventChannel = cursor.getInt(8);
                            oldMsgToken = cursor.getString(9);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    //Unsubscribe old
                    EasyCamApi.getInstance().unSubscribe(mUid, AppConstants.getAppName(mUid),
                            AppConstants.getPushArg(mUid), oldMsgToken, oldEventChannel);
                    // The row is marked notification 0 with the device's new password and
                    // channel here. A failed subscribe below therefore leaves it recorded as
                    // unsubscribed, and later connections log in with the new password.
                    saveNotificationSubcribeStatus(mUid, 0, mNewEventChannel);

                    // Subscribes under the new channel, reusing the old token and device name; a
                    // return of 0 means success.
                    int ret = EasyCamApi.getInstance().subscribeMessage(mUid,
                            AppConstants.getAppName(mUid),
                            AppConstants.getPushArg(mUid),
                            oldMsgToken, oldDevName, mNewEventChannel);

                    // On success the row is rewritten with the new password, notification 1, the
                    // new channel in reserve2 and the current time in subscriptionTime. All other
                    // columns are copied by index, with pairedDevList (column 13) copied only for
                    // type 14.
                    if (ret == 0) {
                        Cursor cursor = null;
                        try {
                            cursor = mDBHelper.query(mUid);
                            cursor.moveToFirst();

                            ContentValues cv = new ContentValues();
                            cv.put("devType", cursor.getInt(1));
                            cv.put("devName", cursor.getString(2));
                            cv.put("uid", cursor.getString(3));
                            cv.put("userName", cursor.getString(4));
                            cv.put("password", param.getNewPassword());
                            cv.put("notification", 1);
                            cv.put("lockId", cursor.getString(7));
                            cv.put("reserve2", mNewEventChannel);
                            cv.put("msgToken", cursor.getString(9));
                            cv.put("reserve3", cursor.getInt(10));
                            cv.put("productName", cursor.getString(11));
                            cv.put("modelName", cursor.getString(12));
                            if (mDevType == 14) {
                                cv.put("pairedDevList", cursor.getString(13));
                            }
                            cv.put("subscriptionTime", String.valueOf(System.currentTimeMillis()));
                            mDBHelper.update(cv, mUid);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (cursor != null) {
                            cursor.close();
                        }
                        // Sent after the write attempt even if the write threw, so the screen
                        // still reports success.
                        myHandler.sendEmptyMessage(MSG_ID_SUBSCRIBE_MESSAGE_SUCCESS);
                    } else {
                        // The token and name travel with the failure so that a retry subscribes
                        // with the same values.
                        Message msg = myHandler.obtainMessage();
                        msg.what = MSG_ID_SUBSCRIBE_MESSAGE_FAIL;
                        Bundle bundle = new Bundle();
                        bundle.putString("finalMsgToken", oldMsgToken);
                        bundle.putString("finalDevName", oldDevName);
                        msg.setData(bundle);
                        myHandler.sendMessage(msg);
                    }
                }
            }).start();
        } else {
            // Channel -1 means no subscription change. The row keeps its stored channel in
            // reserve2 but gets the new password and notification 1, and no subscriptionTime is
            // written.
            if (!isFinishing()) {
                mConnectDialog.dismiss();
            }

            Cursor cursor = null;
            try {
                cursor = mDBHelper.query(mUid);
                cursor.moveToFirst();

                ContentValues cv = new ContentValues();
                cv.put("devType", cursor.getInt(1));
                cv.put("devName", cursor.getString(2));
                cv.put("uid", cursor.getString(3));
                cv.put("userName", cursor.getString(4));
                cv.put("password", param.getNewPassword());
                cv.put("notification", 1);
                cv.put("lockId", cursor.getString(7));
                cv.put("reserve2", cursor.getInt(8));
                cv.put("msgToken", cursor.getString(9));
                cv.put("reserve3", cursor.getInt(10));
                cv.put("productName", cursor.getString(11));
                cv.put("modelName", cursor.getString(12));
                if (mDevType == 14) {
                    cv.put("pairedDevList", cursor.getString(13));
                }
                mDBHelper.update(cv, mUid);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (cursor != null) {
                cursor.close();
            }

            if (!isFinishing()) {
                Toast.makeText(ChangePasswordActivity.this, getString(R.string.doorbell_setting_change_password_success), Toast.LENGTH_SHORT).show();
            }
            // Finishes whether or not the row update succeeded.
            finish();
        }
    }


    /**
     * Retry resubscribes with the token and name from the first attempt, and on failure shows this
     * dialog again. Cancel only closes the dialog, leaving the row with notification 0 and the new
     * password.
     */
    private void showSubscribleFailedDialog(final String msgToken, final String devName) {
        // Built on the main thread from handleMsg each time a subscribe fails.
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(ChangePasswordActivity.this);
        builder.setTitle(R.string.add_device_step3_subscribe_notification_fail_title);
        builder.setMessage(R.string.add_device_step3_subscribe_notification_fail_network_err_prompt);

        builder.setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The subscribe waits on the network, so it runs off the main thread and reports
                // back through myHandler, as the first attempt does.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int ret = EasyCamApi.getInstance().subscribeMessage(mUid,
                                AppConstants.getAppName(mUid),
                                AppConstants.getPushArg(mUid),
                                msgToken, devName, mNewEventChannel);

                        // Same row rewrite as the first successful subscribe, taking the password
                        // from mNewPassword because param is not in scope here.
                        if (ret == 0) {
                            Cursor cursor = null;
                            try {
                                cursor = mDBHelper.query(mUid);
                                cursor.moveToFirst();

                                ContentValues cv = new ContentValues();
                                cv.put("devType", cursor.getInt(1));
                                cv.put("devName", cursor.getString(2));
                                cv.put("uid", cursor.getString(3));
                                cv.put("userName", cursor.getString(4));
                                cv.put("password", mNewPassword);
                                cv.put("notification", 1);
                                cv.put("lockId", cursor.getString(7));
                                cv.put("reserve2", mNewEventChannel);
                                cv.put("msgToken", cursor.getString(9));
                                cv.put("reserve3", cursor.getInt(10));
                                cv.put("productName", cursor.getString(11));
                                cv.put("modelName", cursor.getString(12));
                                if (mDevType == 14) {
                                    cv.put("pairedDevList", cursor.getString(13));
                                }
                                mDBHelper.update(cv, mUid);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (cursor != null) {
                                cursor.close();
                            }

                            myHandler.sendEmptyMessage(MSG_ID_SUBSCRIBE_MESSAGE_SUCCESS);
                        } else {
                            // getData creates an empty bundle on its first call, so the keys end
                            // up in the message just as the explicit bundle of the first attempt
                            // does.
                            Message msg = myHandler.obtainMessage(MSG_ID_SUBSCRIBE_MESSAGE_FAIL);
                            msg.getData().putString("finalMsgToken", msgToken);
                            msg.getData().putString("finalDevName", devName);
                            myHandler.sendMessage(msg);
                        }
                    }
                }).start();
            }
        });

        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Back presses and outside touches cannot dismiss it; only Retry or Cancel do.
        CustomAlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Rewrites the device row with notification, reserve2 and the new password that the device
     * took; every other column is copied from the current row. If the row cannot be read, the
     * exception is logged and nothing is written.
     */
    private void saveNotificationSubcribeStatus(String uid, int subscriptionStatus, int msgChannel) {
        Log.d("LinkBell", "saveNotificationSubcribeStatus, uid:" + uid + ",status:" + subscriptionStatus);
        Cursor cursor = null;
        try {
            cursor = mDBHelper.query(uid);
            cursor.moveToFirst();

            ContentValues cv = new ContentValues();
            cv.put("devType", cursor.getInt(1));
            cv.put("devName", cursor.getString(2));
            cv.put("uid", cursor.getString(3));
            cv.put("userName", cursor.getString(4));
            // mNewPassword must be set before this call; onChangePasswordSuccess sets it first, so
            // the row takes the password the device now uses.
            cv.put("password", mNewPassword);
            cv.put("notification", subscriptionStatus);
            cv.put("lockId", cursor.getString(7));
            cv.put("reserve2", msgChannel);
            cv.put("msgToken", cursor.getString(9));
            cv.put("reserve3", cursor.getInt(10));
            cv.put("productName", cursor.getString(11));
            cv.put("modelName", cursor.getString(12));
            // Column 13 is read and copied as pairedDevList only for type 14 rows.
            if (mDevType == 14) {
                cv.put("pairedDevList", cursor.getString(13));
            }
            mDBHelper.update(cv, uid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Checks a password field on each change. More than 16 characters is a length error; a
     * non-empty value must consist only of allowed characters; an empty value is marked invalid
     * without an error. The result goes to the shared mIsPasswordValid.
     */
    private class DevPasswordTextWatcher implements TextWatcher {
        private EditText mEdit;
        /**
         * Allowed characters are ASCII letters, digits and the listed symbols; space is absent, so
         * "ab c" fails.
         */
        private String validPasswordChars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ@_~!#$%^&*,:;./\\[]{}<>|`+-=\"()?'";

        private DevPasswordTextWatcher(EditText edit) {
            mEdit = edit;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Length is counted in chars: 16 passes, while 17 is rejected before the character
            // check runs.
            if (s.length() > 16) {
                mIsPasswordValid = false;
                mEdit.setError(getString(R.string.add_device_step2_3_password_length_error_prompt));
            } else if (s.length() > 0) {
                boolean isPassowrdFormatMatched = true;
                // Checked byte by byte in the platform's default encoding. Any non-ASCII character
                // encodes to bytes that are negative in Java, which indexOf never finds, so such
                // input is rejected; for example, 'é' in UTF-8 gives two negative bytes.
                byte[] bPassword = s.toString().getBytes();
                for (byte b : bPassword) {
                    if (validPasswordChars.indexOf(b) == -1) {
                        isPassowrdFormatMatched = false;
                        break;
                    }
                }

                if (!isPassowrdFormatMatched) {
                    // The error message lists the accepted symbols after the prompt; letters and
                    // digits are also accepted.
                    String errStr = getString(R.string.add_device_step2_3_password_format_error_prompt)
                            + "\n@_~!#$%^&*,:;./\\[]{}<>|`+-=\"()?'";
                    mEdit.setError(errStr);
                    mIsPasswordValid = false;
                } else {
                    mIsPasswordValid = true;
                }
            } else {
                // Empty input is invalid but shows no error; the save button's empty-field toast
                // covers that case.
                mIsPasswordValid = false;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
