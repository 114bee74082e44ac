/*
 * Base for screens that work on one device over a peer session. A subclass calls setUp from
 * onCreate; onResume connects when no handle is held and onStop logs out, so each return to the
 * screen reconnects. Connect results go through onConnectFinished, which hands a live handle to
 * the subclass's onConnected. From there the subclass typically calls readDevInfo, whose result
 * reaches onDevInfo, and saveDevInfo, whose success reaches onSaved. Connecting, reading and
 * saving share one progress dialog. The static logOutInBackground and connectFailMessage are also
 * used by other screens.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.view.MenuItem;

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

/**
 * A screen that works on a session with one device (UID, DEV_TYPE, DEV_MAC): it connects on resume
 * with the saved password, a station's device (types 0x300 to 0x304) through the station with its
 * MAC, and logs out on stop. A failed connect offers Retry and Cancel.
 */
public abstract class DeviceSessionActivity extends SwipeBackBaseActivity {
    protected String mUid;
    protected int mDevType;
    /**
     * -1 means no session. connect stores the new handle before its result arrives, logOut resets
     * it to -1, and results for any other handle are ignored.
     */
    protected int mHandle = -1;
    /**
     * Created in setUp, so setUp must run before onResume, which shows this dialog while
     * connecting.
     */
    protected ProgressDialog mProgressDialog;
    /**
     * Used only for station device types, as the MAC argument of the station connect.
     */
    private String mDevMac;

    /** Sets the layout and the toolbar title and reads the extras. */
    protected void setUp(int layout, int title) {
        setContentView(layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mUid = getIntent().getStringExtra("UID");
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mDevMac = getIntent().getStringExtra("DEV_MAC");
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips connecting while a session is still held, as when the screen resumes after a pause
        // without an intervening onStop.
        if (mHandle < 0) {
            connect();
        }
    }

    @Override
    protected void onStop() {
        // The session is closed while the screen is hidden; onResume opens a new one.
        logOut();
        super.onStop();
    }

    /** Called on the main thread once the session is open. */
    protected abstract void onConnected(int handle);

    private boolean isStationDevice() {
        // Types 0x300 to 0x304 are reached through their station and logged out with the station
        // call.
        return mDevType >= 0x300 && mDevType <= 0x304;
    }

    private void connect() {
        String password = null;
        // A helper is opened and closed for each connect, because this class keeps none; column 5
        // of the UID's row is the password, or null if no row exists.
        DevListDatabaseHelper dbHelper = new DevListDatabaseHelper(this);
        try (Cursor cursor = dbHelper.query(mUid)) {
            if (cursor.moveToFirst()) {
                password = cursor.getString(5);
            }
        }
        dbHelper.close();

        mProgressDialog.setMessage(getString(R.string.ConnectingDot3));
        // While connecting, cancelling the dialog finishes the screen; showSaving later makes the
        // same dialog non-cancelable.
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(dialog -> finish());
        mProgressDialog.show();
        if (isStationDevice()) {
            final String stationPassword = password;
            // The handle returned by start is stored at once, so after Retry a result from the
            // earlier attempt fails the handle check in onConnectFinished.
            mHandle = new ESPeerConnector() {
                int connect() {
                    return start(7, mUid, mDevMac, stationPassword, 30000, 0, 0);
                }

                @Override
                protected void onConnectResult(int handle, String uid, int a, int b, int eventChannel, int result) {
                    onConnectFinished(handle, result);
                }
            }.connect();
        } else {
            final String devicePassword = password;
            mHandle = new ECPeerConnector() {
                int connect() {
                    // Only the direct device connect passes BroastAddr.getAddr; the station path
                    // passes the MAC instead.
                    return start(7, mUid, devicePassword, BroastAddr.getAddr(getApplicationContext()), 30000, 0, 0);
                }

                @Override
                protected void onConnectResult(int handle, String uid, int a, int b, int eventChannel, int result) {
                    onConnectFinished(handle, result);
                }
            }.connect();
        }
    }

    private void onConnectFinished(int handle, int result) {
        // A handle that logOut reset or a later connect replaced, or a screen already finishing,
        // means the result is dropped.
        if (handle != mHandle || isFinishing()) {
            return;
        }
        if (result == 0) {
            // On success the progress dialog stays up for the subclass to dismiss, as
            // readDevInfo's success does.
            onConnected(handle);
            return;
        }
        mProgressDialog.dismiss();
        // The failed session is closed before Retry is offered; Retry calls connect for a fresh
        // handle.
        logOut();
        CustomAlertDialog dialog = new CustomAlertDialog.Builder(this)
                .setTitle(R.string.Unfortunately)
                .setMessage(connectFailMessage(this, result))
                .setPositiveButton(R.string.btn_retry, (d, which) -> {
                    d.dismiss();
                    connect();
                })
                .setNegativeButton(R.string.btn_cancel, (d, which) -> {
                    d.dismiss();
                    finish();
                })
                .create();
        dialog.setCancelable(false);
        dialog.show();
    }

    protected void logOut() {
        logOutInBackground(mHandle, isStationDevice());
        mHandle = -1;
    }

    /** Closes a session off the main thread; a handle below 0 is none. */
    static void logOutInBackground(final int handle, final boolean station) {
        if (handle < 0) {
            return;
        }
        // Each call starts a new thread so the logout runs off the caller's thread. The handle is
        // passed by value, so callers can reset their field right after.
        new Thread(() -> {
            if (station) {
                EasyCamApi.getInstance().logoutStation(handle);
            } else {
                EasyCamApi.getInstance().logOut(handle);
            }
        }).start();
    }

    /** A failed connect as the screens tell it: the code and its reason. */
    static String connectFailMessage(Context context, int errorCode) {
        String reason;
        // For -2 the message is the Connect_Fail text, " (-2)", a newline and the Unauthorized
        // text. -3 leaves the second line empty, and any code not listed gets Unknown_Reason.
        switch (errorCode) {
            case -6:
                reason = context.getString(R.string.Timeout);
                break;
            case -3:
                reason = "";
                break;
            case -2:
                reason = context.getString(R.string.Unauthorized);
                break;
            case -1:
                reason = context.getString(R.string.Camera_Offline);
                break;
            default:
                reason = context.getString(R.string.Unknown_Reason);
                break;
        }
        return context.getString(R.string.Connect_Fail) + " (" + errorCode + ")" + "\n" + reason;
    }

    /** A failure that ends the screen: doorbell_setting_get_param_fail or _set_param_fail. */
    protected void showFailDialog(int message) {
        // The progress dialog is dismissed even when the screen is finishing, before the check.
        mProgressDialog.dismiss();
        if (isFinishing()) {
            return;
        }
        CustomAlertDialog dialog = new CustomAlertDialog.Builder(this)
                .setTitle(R.string.Unfortunately)
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok, (d, which) -> {
                    d.dismiss();
                    finish();
                })
                .create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /** Reads the device's info; onDevInfo gets it. */
    protected void readDevInfo(int handle) {
        // Uses the handle passed in, which onConnected receives, rather than reading mHandle.
        ECDevInfoGetCommand cmd = new ECDevInfoGetCommand(handle, new ECDevInfoParam()) {
            @Override
            protected void onCommandSuccess(ECDevInfoGetCommand cmd, ECDevInfoParam param) {
                // The connecting dialog is dismissed before the subclass fills its views.
                mProgressDialog.dismiss();
                onDevInfo(param);
            }

            @Override
            protected void onCommandFail(int err) {
                // A failed read ends the screen, since there is nothing to show or edit.
                showFailDialog(R.string.doorbell_setting_get_param_fail);
            }
        };
        if (ECCommander.getInstance().send(cmd) < 0) {
            showFailDialog(R.string.doorbell_setting_get_param_fail);
        }
    }

    protected void onDevInfo(ECDevInfoParam param) {
    }

    /** Saves the settings of the param that are not -1; says so when done. */
    protected void saveDevInfo(ECDevInfoParam param) {
        showSaving();
        // Sends on mHandle, so a save only reaches the device while the session opened in onResume
        // is still held.
        ECDevInfoSetCommand cmd = new ECDevInfoSetCommand(mHandle, param) {
            @Override
            protected void onCommandSuccess(ECDevInfoSetCommand cmd, ECDevInfoParam param) {
                onSaved();
            }

            @Override
            protected void onCommandFail(int err) {
                showFailDialog(R.string.doorbell_setting_set_param_fail);
            }
        };
        // A negative return from send is treated as a failed save at once.
        if (ECCommander.getInstance().send(cmd) < 0) {
            showFailDialog(R.string.doorbell_setting_set_param_fail);
        }
    }

    protected void onSaved() {
        // Dismisses the saving dialog shown by showSaving; subclasses overriding this need to
        // dismiss it themselves.
        mProgressDialog.dismiss();
        ActivtyUtil.openToast(this, getString(R.string.setting_saved));
    }

    protected void showSaving() {
        mProgressDialog.setMessage(getString(R.string.doorbell_setting_set_param_saving));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
