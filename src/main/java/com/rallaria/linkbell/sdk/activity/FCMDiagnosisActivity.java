/*
 * Checks push-notification readiness when a button is pressed. It reports whether Google Play
 * services is available, shows the stored FCM token and asks EasyCamApi, for each saved device,
 * whether it is subscribed. The click listener shows a progress dialog, reads tokens from two
 * SharedPreferences files, then runs the checks on a background thread. Results come back as
 * messages to MyHandler, which forwards them to handleMsg on the main thread to update the text
 * views and dismiss the dialog. onCreate creates mDBHelper and mConnectDialog before attaching the
 * listener, and onDestroy releases both.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.model.DeviceItemInfo;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class FCMDiagnosisActivity extends SwipeBackBaseActivity {
	
	private Toolbar mToolbar;

    private Button mBtnStartDiagnosis;
    private TextView tvGooglePlayServiceCheckResult;
    private EditText mEtFCMToken;
    private TextView mTvSubscribeStatus;
    
    /**
     * Message ids for mHandler. Each needs a distinct value because handleMsg switches on
     * msg.what.
     */
    private final int MSG_ID_GOOGLE_PLAY_SERVICE_CHECK_OK = 0;
    private final int MSG_ID_GOOGLE_PLAY_SERVICE_CHECK_NG = 1;
    private final int MSG_ID_CHECK_SUBSCRIBE_RESULT = 2;
    
    private DevListDatabaseHelper mDBHelper;
    
    private ProgressDialog mConnectDialog;
   
    /**
     * Built during activity construction on the main thread. The no-argument Handler constructor
     * binds it to that thread's looper, so handleMsg runs where views may be touched.
     */
    private MyHandler mHandler = new MyHandler(FCMDiagnosisActivity.this);
    
    /**
     * Static and holding only a WeakReference, so queued messages don't keep the activity
     * reachable.
     */
    private static class MyHandler extends Handler {
        private WeakReference<FCMDiagnosisActivity> reference;

        public MyHandler(FCMDiagnosisActivity activity) {
            reference = new WeakReference<FCMDiagnosisActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {   	
            reference.get().handleMsg(msg);
        }
    }

    /**
     * Receives the messages posted to the handler and shows their
     * results in the UI on the main thread.
     */
    public void handleMsg(Message msg) {
        switch (msg.what) {
        case MSG_ID_GOOGLE_PLAY_SERVICE_CHECK_OK:
        	tvGooglePlayServiceCheckResult.setText("OK");
            break;
        case MSG_ID_GOOGLE_PLAY_SERVICE_CHECK_NG:
        	tvGooglePlayServiceCheckResult.setText("NG");
            break;

        // msg.obj is the per-device status text built by the worker thread. The progress dialog is
        // dismissed only here.
        case MSG_ID_CHECK_SUBSCRIBE_RESULT:
        	mTvSubscribeStatus.setText((String) msg.obj);
        	if (mConnectDialog.isShowing())
        	{
    			mConnectDialog.dismiss();
    		}
            break;

        default:
            break;

        }

    }
    
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mConnectDialog.setMessage("Checking...");
        	mConnectDialog.setCanceledOnTouchOutside(false);
        	mConnectDialog.setCancelable(false);
        	mConnectDialog.show();

			// Both tokens are read on the main thread before the worker starts; a missing token
			// becomes an empty string.
			final SharedPreferences preferences = FCMDiagnosisActivity.this.getSharedPreferences("FCM_INFO", Context.MODE_PRIVATE);
			final String fcmToken = preferences.getString("FCM_TOKEN_LACS", "");
			mEtFCMToken.setText(fcmToken);

			final SharedPreferences dpsPreferences = FCMDiagnosisActivity.this.getSharedPreferences("DPS_INFO", Context.MODE_PRIVATE);
			final String DPS_token = dpsPreferences.getString("DPS_TOKEN", "");
			// The database query and the per-device subscription checks run off the main thread;
			// only messages reach the UI.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                    int status = googleApiAvailability
                    			.isGooglePlayServicesAvailable(FCMDiagnosisActivity.this);
                    // A status other than SUCCESS reports NG. If the error is user-resolvable,
                    // Play services' own error dialog is also posted to the UI thread.
                    if (status != ConnectionResult.SUCCESS) {
                        if (googleApiAvailability.isUserResolvableError(status)) {
                        	// A dialog can only be shown from the main thread.
                        	runOnUiThread(() -> googleApiAvailability.getErrorDialog(FCMDiagnosisActivity.this,
                                            status, 2404).show());
						}
						mHandler.sendEmptyMessage(MSG_ID_GOOGLE_PLAY_SERVICE_CHECK_NG);
    				}
					else {
						mHandler.sendEmptyMessage(MSG_ID_GOOGLE_PLAY_SERVICE_CHECK_OK);
					}
					
					Cursor cursor = null;
					try {
						cursor = mDBHelper.loadAllName();
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}

					StringBuilder sb = new StringBuilder();
					
					int itemCount = 0;
		        	if (cursor != null) {
		        		itemCount = cursor.getCount();
		        	}
		        	// The first row is handled before the moveToNext loop covers the rest. Columns
		        	// 3, 8 and 9 are read as uid, notification token and message token, following
		        	// the column order of loadAllName.
		        	if (itemCount > 0) {
		        		cursor.moveToFirst();
		        		DeviceItemInfo deviceItemInfo = new DeviceItemInfo();
		        		deviceItemInfo.mUid = cursor.getString(3);
		        		deviceItemInfo.mNotficationToken = cursor.getInt(8);
		        		deviceItemInfo.mMsgToken = cursor.getString(9);
		        		
						// A 19-character uid ending in "XY" carries a suffix; use its first 17 characters
						String uid = deviceItemInfo.mUid;
						if (deviceItemInfo.mUid.endsWith("XY") && deviceItemInfo.mUid.length() == 19)
						{
							uid = deviceItemInfo.mUid.substring(0, 17);
						}

						String pushToken = fcmToken;
						// Uids starting with "LBCS" are checked against the DPS token; all others
						// against the FCM token.
						if (uid.startsWith("LBCS")) {
							pushToken = DPS_token;
						}

						// A return of 1 counts as subscribed and any other value as unsubscribed.
						// Each output line is labelled with the untrimmed mUid.
						if (1 == EasyCamApi.getInstance().checkSubscribe(uid, AppConstants.getAppName(deviceItemInfo.mUid), AppConstants.getPushArg(uid), pushToken, deviceItemInfo.mNotficationToken)) {
		        			sb.append(String.format(Locale.getDefault(), "%s: subscribed\t\n", deviceItemInfo.mUid));
		        		} else {
		        			sb.append(String.format(Locale.getDefault(), "%s: unSubscribed\t\n", deviceItemInfo.mUid));
		        		}
		        	
		        		while (cursor.moveToNext()) {
		        			deviceItemInfo = new DeviceItemInfo();
			        		deviceItemInfo.mUid = cursor.getString(3);
			        		deviceItemInfo.mNotficationToken = cursor.getInt(8);
			        		
							uid = deviceItemInfo.mUid;
							if (deviceItemInfo.mUid.endsWith("XY") && deviceItemInfo.mUid.length() == 19)
							{
								uid = deviceItemInfo.mUid.substring(0, 17);
							}

							pushToken = fcmToken;
							if (uid.startsWith("LBCS")) {
								pushToken = DPS_token;
							}

							if (1 == EasyCamApi.getInstance().checkSubscribe(uid, AppConstants.getAppName(uid), AppConstants.getPushArg(uid), pushToken, deviceItemInfo.mNotficationToken)) {
			        			sb.append(String.format(Locale.getDefault(), "%s: subscribed\r\n", deviceItemInfo.mUid));
			        		} else {
			        			sb.append(String.format(Locale.getDefault(), "%s: unSubscribed\r\n", deviceItemInfo.mUid));
			        		}
		        		}        		
		        	}
		        	
		        	if (cursor != null) {
						cursor.close();
					}
					
		        	// Sent even when there are no devices; the status view then shows an empty
		        	// string and the dialog closes.
		        	Message msg = new Message();
					msg.what = MSG_ID_CHECK_SUBSCRIBE_RESULT;
					msg.obj = sb.toString();
					mHandler.sendMessage(msg);
				}
			}).start();

			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_fcmdiagnosis);
		
		mToolbar = findViewById(R.id.toolbar);
		mBtnStartDiagnosis = findViewById(R.id.btn_fcm_diagnosis_start);
		tvGooglePlayServiceCheckResult = findViewById(R.id.tv_fcm_diagnosis_google_play_service_check_result);
		mEtFCMToken = findViewById(R.id.et_fcm_diagnosis_token);
		mTvSubscribeStatus = findViewById(R.id.tv_fcm_diagnosis_subscribe_status);
    	
		mToolbar.setTitle("Notification diagnosis");
        setSupportActionBar(mToolbar);
        
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        
        mDBHelper = new DevListDatabaseHelper(this);
        
    	mConnectDialog = new ProgressDialog(this);
		
		mBtnStartDiagnosis.setOnClickListener(mOnClickListener);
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
	
	/**
	 * Closes the database helper and dismisses a still-showing progress dialog while the activity
	 * is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mDBHelper != null) {
			mDBHelper.close();
			mDBHelper = null;
		}
		
		if (mConnectDialog.isShowing())
		{
			mConnectDialog.dismiss();
		}
	}
}
