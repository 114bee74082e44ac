/*
 * Reads and changes a device's LED fill-light settings over a peer connection. onResume looks up
 * the device password by UID and starts a connection; a successful connect result sends a get
 * command, and its success callback fills the on/off switch and the light-on-time spinner. User
 * edits write into the shared mLedFillLightParam, and Save sends it back with a set command on the
 * same handle. onStop logs out in the background and resets mHandle, which lets the next onResume
 * reconnect and makes late results for the old handle be ignored. One progress dialog,
 * mConnectDialog, is reused for connecting, loading and saving.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECGetLedFillLightSettingCommand;
import com.rallaria.easycamsdk.ECLedFillLightParam;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECSetLedFillLightSettingCommand;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;

import java.util.ArrayList;
import java.util.concurrent.Executors;

public class LightSettingActivity extends SwipeBackBaseActivity {

  /**
   * After logout, TERMINATE_TYPE_FINISH closes the screen. TERMINATE_TYPE_FAIL only logs out,
   * because onPostExecute handles no other type.
   */
  private static final int TERMINATE_TYPE_FINISH = 0;
  private static final int TERMINATE_TYPE_FAIL = 2;

  private Toolbar mToolbar;
  private DevListDatabaseHelper mDBHelper;
  private EasyCamPeerConnector mECPeerConnector;
  /**
   * -1 means no connection. start's return value is stored here, and connect results are matched
   * against it.
   */
  private int mHandle = -1;
  private String mUid;
  private Switch mLightOnOffSwith;
  private Spinner mLightOnTimeSpinner;
  private Button mBtnSave;
  private ProgressDialog mConnectDialog;
  /**
   * This is the single settings object that the switch and spinner edit and that Save sends. It is
   * replaced by the device's own copy when the get command succeeds.
   */
  private ECLedFillLightParam mLedFillLightParam;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_light_setting);

    mToolbar = (Toolbar) findViewById(R.id.toolbar);
    mLightOnOffSwith = (Switch) findViewById(R.id.sw_light_setting_enable);
    mLightOnTimeSpinner = (Spinner) findViewById(R.id.sp_light_setting_light_on_time);
    mBtnSave = (Button) findViewById(R.id.btn_light_setting_save);

    setSupportActionBar(mToolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    mConnectDialog = new ProgressDialog(this);
    mDBHelper = new DevListDatabaseHelper(this);
    mUid = getIntent().getStringExtra("UID");
    mECPeerConnector = new EasyCamPeerConnector();
    mLedFillLightParam = new ECLedFillLightParam();

    // List index i stands for (i + 1) * 10 seconds. The spinner listener and onCommandSuccess both
    // depend on this order, so they must change with it.
    ArrayList<String> lightOnTimeList = new ArrayList<>();
    lightOnTimeList.add("10s");
    lightOnTimeList.add("20s");
    lightOnTimeList.add("30s");
    lightOnTimeList.add("40s");
    lightOnTimeList.add("50s");
    lightOnTimeList.add("60s");
    mLightOnTimeSpinner.setAdapter(
        new ArrayAdapter<>(LightSettingActivity.this, android.R.layout.simple_spinner_dropdown_item,
            lightOnTimeList));
    mLightOnTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // For example, picking "30s" at position 2 stores 30.
        if (position == 0) {
          mLedFillLightParam.setLightOnTime(10);
        } else if (position == 1) {
          mLedFillLightParam.setLightOnTime(20);
        } else if (position == 2) {
          mLedFillLightParam.setLightOnTime(30);
        } else if (position == 3) {
          mLedFillLightParam.setLightOnTime(40);
        } else if (position == 4) {
          mLedFillLightParam.setLightOnTime(50);
        } else if (position == 5) {
          mLedFillLightParam.setLightOnTime(60);
        }
      }

      @Override public void onNothingSelected(AdapterView<?> parent) {

      }
    });

    mLightOnOffSwith.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mLedFillLightParam.setEnable(isChecked);
      }
    });

    mBtnSave.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        mConnectDialog.setMessage(getString(R.string.doorbell_setting_set_param_saving));
        mConnectDialog.setCancelable(false);
        mConnectDialog.setCanceledOnTouchOutside(false);
        mConnectDialog.show();
        // The saving dialog stays up until the set command's callbacks dismiss it. A negative send
        // result instead shows the failure dialog, whose OK closes the screen.
        EasyCamSetLedFillLightSettingCommand cmd =
            new EasyCamSetLedFillLightSettingCommand(mHandle, mLedFillLightParam);
        if (ECCommander.getInstance().send(cmd) < 0) {
          showSetParamFailDialog();
        }
      }
    });
  }

  @Override protected void onResume() {
    super.onResume();
    // A connection starts only when none is pending and no handle is held. After onStop has reset
    // mHandle to -1, the next resume reconnects, while a resume during a pending connect starts no
    // second one.
    if (!mECPeerConnector.isConnecting() && mHandle < 0) {
      String password = null;
      if (mUid != null) {
        Cursor c = null;
        try {
          // The password comes from column 5 of the row for this UID. If the query fails or finds
          // no row, the exception is caught and the connection is still started with a null
          // password.
          c = mDBHelper.query(mUid);
          c.moveToFirst();
          // column 5 holds the device password
          password = c.getString(5);
        } catch (Exception e) {
          e.printStackTrace();
        }
        if (c != null) c.close();
      }
      // The handle is stored before any result arrives, so onConnectResult can tell this attempt
      // from earlier ones.
      mHandle = mECPeerConnector.start(mUid, password);
    }
  }

  @Override public void onPause() {
    super.onPause();
  }

  @Override protected void onStop() {
    // The FAIL type logs out without finishing, so only leaving the screen itself ends it.
    terminateConnection(true, TERMINATE_TYPE_FAIL);
    super.onStop();
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    if (mDBHelper != null) {
      mDBHelper.close();
      mDBHelper = null;
    }
  }

  private class EasyCamPeerConnector extends ECPeerConnector {
    static final int CONNECT_TIMEOUT = 30000;
    private String mUid, mPassword;

    /**
     * Remembers the UID and password so that retry can reconnect with the same values. The call
     * passes the address from BroastAddr.getAddr and the 30-second timeout.
     */
    public int start(String uid, String passwd) {
      Log.d("LinkBell", "Start connect to peer:" + uid);
      mUid = uid;
      mPassword = passwd;
      return super.start(7, uid, passwd, BroastAddr.getAddr(getApplicationContext()),
          CONNECT_TIMEOUT, 0, 0);
    }

    public int retry() {
      return start(mUid, mPassword);
    }

    /**
     * Shows a cancellable "connecting" dialog; cancelling it closes the screen.
     */
    @Override protected void onPreparedConnection(int handle, String uid) {
      mConnectDialog.setMessage(getString(R.string.ConnectingDot3));
      mConnectDialog.setCancelable(true);
      mConnectDialog.setCanceledOnTouchOutside(false);
      mConnectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override public void onCancel(DialogInterface dialogInterface) {
          finish();
        }
      });
      mConnectDialog.show();
    }

    @Override protected void onConnectResult(int handle, String uid, int p2p_type, int net_type,
        int remote_ver, int result) {
      if (!isFinishing()) {
        // Results whose handle differs from mHandle are dropped. This covers a connection already
        // terminated in onStop, which reset mHandle to -1, and an attempt replaced by a retry.
        if (mHandle == handle) {
          if (result == 0) {
            mHandle = handle;
            // The device fills a fresh param object. The dialog stays open until the get command's
            // success or failure callback closes it.
            EasyCamGetLedLightSettingCommand cmd =
                new EasyCamGetLedLightSettingCommand(mHandle, new ECLedFillLightParam());
            if (ECCommander.getInstance().send(cmd) < 0) {
              mConnectDialog.dismiss();
              showGetParamFailDialog();
            }
          } else {
            mConnectDialog.dismiss();
            onConnectFail(result, uid);
          }
        } else {
          Log.d("LinkBell", "Ignore old connect result");
        }
      }
    }

    /**
     * Maps the error code to a reason text and shows it with the code. For example, -2 gives
     * "Connect_Fail (-2)" followed by the Unauthorized text on the next line, while -3 gives an
     * empty reason. The connection is terminated first, so Retry stores the handle of a new
     * attempt.
     */
    private void onConnectFail(int errorCode, String uid) {
      String reason;
      switch (errorCode) {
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
        case -1:
          reason = getString(R.string.Camera_Offline);
          break;
        default:
          reason = getString(R.string.Unknown_Reason);
          break;
      }
      Log.d("LinkBell", "Connect fail:" + reason);
      terminateConnection(true, TERMINATE_TYPE_FAIL);
      if (!isFinishing()) {
        new AlertDialog.Builder(LightSettingActivity.this, R.style.CustomAlertDialogStyle)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.Unfortunately)
            .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")" + "\n" + reason)
            .setCancelable(false)
            .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                mHandle = mECPeerConnector.retry();
              }
            })
            .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                finish();
              }
            })
            .show();
      }
    }

    /**
     * A cancel from the app side closes the screen; a timeout is reported as offline (-1) with a
     * retry choice.
     */
    @Override protected void onConnectCancelled(String uid, boolean timeout) {
      if (!isFinishing()) mConnectDialog.dismiss();
      if (!timeout) {
        finish();
      } else {
        onConnectFail(-1, uid);
      }
    }
  }

  /**
   * Logout runs off the main thread with the handle captured at this moment. mHandle is reset at
   * once, without waiting for logout, so any later result for the old handle is ignored.
   */
  private synchronized void terminateConnection(boolean doLogOut, int type) {
    new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), type);
    mHandle = -1;
  }

  private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
    private int mLocalHandle = -1;
    private int mType = TERMINATE_TYPE_FINISH;

    private ECTerminateTask(int localHandle) {
      super();
      mLocalHandle = localHandle;
    }

    @Override protected void onPreExecute() {
    }

    @Override protected Void doInBackground(Integer... params) {
      // params[0] is the termination type passed by terminateConnection.
      mType = params[0].intValue();
      Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
      int ret = EasyCamApi.getInstance().logOut(mLocalHandle);
      Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);
      return null;
    }

    @Override protected void onPostExecute(Void result) {
      switch (mType) {
        case TERMINATE_TYPE_FINISH:
          finish();
          break;
      }
    }
  }

  private class EasyCamGetLedLightSettingCommand extends ECGetLedFillLightSettingCommand {
    public EasyCamGetLedLightSettingCommand(int handle, ECLedFillLightParam ledFillLightSet) {
      super(handle, ledFillLightSet);
    }

    @Override protected void onCommandSuccess(ECGetLedFillLightSettingCommand cmd,
        ECLedFillLightParam ledFillLightParam) {
      // From here on, edits and Save work on the device's copy. Each known time of 10 to 60
      // selects the matching list position without animation, and any other value leaves the
      // spinner's selection as it was.
      if (!isFinishing()) {
        mConnectDialog.dismiss();
        mLedFillLightParam = ledFillLightParam;
        mLightOnOffSwith.setChecked(ledFillLightParam.isEnable());
        mLightOnTimeSpinner.setVisibility(View.VISIBLE);
        if (mLedFillLightParam.getLightOnTime() == 10) {
          mLightOnTimeSpinner.setSelection(0, false);
        } else if (mLedFillLightParam.getLightOnTime() == 20) {
          mLightOnTimeSpinner.setSelection(1, false);
        } else if (mLedFillLightParam.getLightOnTime() == 30) {
          mLightOnTimeSpinner.setSelection(2, false);
        } else if (mLedFillLightParam.getLightOnTime() == 40) {
          mLightOnTimeSpinner.setSelection(3, false);
        } else if (mLedFillLightParam.getLightOnTime() == 50) {
          mLightOnTimeSpinner.setSelection(4, false);
        } else if (mLedFillLightParam.getLightOnTime() == 60) {
          mLightOnTimeSpinner.setSelection(5, false);
        }
      }
    }

    @Override protected void onCommandFail(int errorCode) {
      Log.e("LinkBell", "GetLEDFillLightSetting onCommandFail, errorCode:" + errorCode);
      if (!isFinishing()) {
        mConnectDialog.dismiss();
        showGetParamFailDialog();
      }
    }
  }

  /**
   * A successful set only closes the saving dialog, and the screen stays open. A failure shows a
   * dialog whose OK finishes the screen.
   */
  private class EasyCamSetLedFillLightSettingCommand extends ECSetLedFillLightSettingCommand {
    public EasyCamSetLedFillLightSettingCommand(int handle, ECLedFillLightParam ledFillLightSet) {
      super(handle, ledFillLightSet);
    }

    @Override protected void onCommandSuccess(ECSetLedFillLightSettingCommand cmd,
        ECLedFillLightParam ledFillLightParam) {
      if (!isFinishing()) {
        mConnectDialog.dismiss();
      }
    }

    @Override protected void onCommandFail(int errorCode) {
      if (!isFinishing()) {
        mConnectDialog.dismiss();
        showSetParamFailDialog();
      }
    }
  }

  /**
   * Both failure dialogs have a single OK button that closes the screen, so a failed load or save
   * always leaves this screen.
   */
  private void showGetParamFailDialog() {
    if (!isFinishing()) {
      new CustomAlertDialog.Builder(LightSettingActivity.this).setTitle(R.string.Unfortunately)
          .setMessage(getString(R.string.doorbell_setting_get_param_fail))
          .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              finish();
            }
          })
          .create()
          .show();
    }
  }

  private void showSetParamFailDialog() {
    new CustomAlertDialog.Builder(LightSettingActivity.this).setTitle(R.string.Unfortunately)
        .setMessage(getString(R.string.doorbell_setting_set_param_fail))
        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            finish();
          }
        })
        .create()
        .show();
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }
}
