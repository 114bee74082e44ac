/*
 * Shows a live H.264 preview from a remote device and lets the user send flip or mirror video
 * commands to it over a peer connection. onCreate picks one of two connector types from the device
 * type range, and onResume reads the stored password and starts that connector, keeping the
 * returned handle in mHandle. The connect callbacks check results against mHandle, then register
 * an AV callback that decodes frames into the StreamView. The buttons send commands through
 * ECCommander with that same handle, showing the shared mConnectDialog until a command callback
 * dismisses it. onStop and connect failures pass the handle to a background logout task and reset
 * mHandle to -1, so the next onResume connects again.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECFlipVideoCommand;
import com.rallaria.easycamsdk.ECMirrorVideoCommand;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECVideoMirrorFlipParam;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.decoder.H264Decoder;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.StreamView;

import java.nio.ByteBuffer;
import java.util.concurrent.Executors;

public class MirrorFlipActivity extends SwipeBackBaseActivity {

    /**
     * Only TERMINATE_TYPE_FINISH makes the logout task close the activity; both
     * terminateConnection calls below pass TERMINATE_TYPE_FAIL, so the activity stays open after
     * logout.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;
    private StreamView mStreamViewer;
    private FrameLayout mStreamViewerContainer;
    private Button mBtnFlipVideo;
    private Button mBtnMirrorVideo;
    private DevListDatabaseHelper mDBHelper;
    private EasyCamPeerConnector mECPeerConnector;
    private StationPeerConnector mStationPeerConnector;
    private String mUid;
    private String mDevMac;
    private int mDevType;
    private AlertDialog mConnectFailDialog;
    private ProgressDialog mConnectDialog;

    /**
     * Connection handle returned by the connector's start or retry; -1 means no connection, and
     * onResume starts a new one only while it is negative.
     */
    private int mHandle = -1;
    private H264Decoder mH264Decoder;
    private RelativeLayout mPlayerContainer;
    private ByteBuffer mH264ByteBuffer;
    private ByteBuffer mRGBByteBuffer;
    /**
     * 512 KiB (524288 bytes) capacity of the direct buffer that holds one compressed frame;
     * ByteBuffer.put throws BufferOverflowException for a frame larger than this.
     */
    private final int MAX_VIDEO_FRAME_SIZE = 1024 * 512;
    private Toolbar mToolbar;
    private CustomAlertDialog mCustomAlertDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be looked up after setContentView, and the StreamView is added into the
        // layout_player frame in code rather than declared in XML.
        setContentView(R.layout.activity_mirror_flip);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mStreamViewerContainer = (FrameLayout) findViewById(R.id.layout_player);
        mBtnFlipVideo = (Button) findViewById(R.id.btn_flip_video);
        mBtnMirrorVideo = (Button) findViewById(R.id.btn_mirror_video);

        mStreamViewer = new StreamView(this, Bitmap.Config.ARGB_8888);
        mPlayerContainer = (RelativeLayout) this.findViewById(R.id.layout_player_container);
        mStreamViewerContainer.addView(mStreamViewer);

        mBtnFlipVideo.setOnClickListener(mOnClickListener);
        mBtnMirrorVideo.setOnClickListener(mOnClickListener);

        // viewer size
        WindowManager wm = getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        int w = dm.widthPixels;
        LinearLayout.LayoutParams playerContainerParams = (LinearLayout.LayoutParams) mPlayerContainer.getLayoutParams();
        playerContainerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Sizes the player to a 16:9 box at full screen width, e.g. a 1080 px wide display gives
        // (int)(1080 * 9 / 16) = 607 px of height.
        playerContainerParams.height = (int) (w * 9.0f / 16.0f);
        mPlayerContainer.setLayoutParams(playerContainerParams);

        mH264Decoder = new H264Decoder(H264Decoder.COLOR_FORMAT_BGR32);
        // Direct buffer so the native decoder can read the frame bytes without another copy; it is
        // allocated once and rewound for each frame.
        mH264ByteBuffer = ByteBuffer.allocateDirect(MAX_VIDEO_FRAME_SIZE);

        mToolbar.setTitle(R.string.doorbell_setting_pwr_mirror_flip);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Plain dialog with no message yet; onPreparedConnection fills in the text and shows it
        // when a connection attempt begins.
        mConnectDialog = new ProgressDialog(this);
        mDBHelper = new DevListDatabaseHelper(this);
        mUid = getIntent().getStringExtra("UID");
        mDevMac = getIntent().getStringExtra("DEV_MAC");
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        // Device types 0x0300 to 0x0304 inclusive use the station connector, and all others use
        // the EasyCam connector; the same range test is repeated in onResume, the retry button and
        // the logout task, so they must stay in step.
        if (mDevType >= 0x0300 && mDevType <= 0x0304) {
            //add new ES peer connector
            mStationPeerConnector = new StationPeerConnector();
        } else {
            mECPeerConnector = new EasyCamPeerConnector();
        }

    }


    /**
     * Both buttons follow the same steps: show a non-cancelable progress dialog, send the command
     * on the current mHandle, and show the failure dialog at once if send returns a negative
     * value; otherwise the command's own callbacks close the dialog.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mBtnFlipVideo == v) {
                // A new dialog replaces the shared field, so the command callbacks dismiss this
                // one rather than the connection dialog.
                mConnectDialog = new ProgressDialog(MirrorFlipActivity.this);
                mConnectDialog.setMessage(getString(R.string.doorbell_setting_set_param_saving));
                mConnectDialog.setCancelable(false);
                mConnectDialog.setCanceledOnTouchOutside(false);
                mConnectDialog.show();

                ECVideoMirrorFlipParam ecVideoMirrorFlipParam = new ECVideoMirrorFlipParam();
                EasyCamFlipVideoCommand ecFlipVideoCommand = new EasyCamFlipVideoCommand(mHandle, ecVideoMirrorFlipParam);
                int ret = ECCommander.getInstance().send(ecFlipVideoCommand);

                if (ret < 0) {
                    showSetParamFailDialog();
                }

            } else if (mBtnMirrorVideo == v) {
                mConnectDialog = new ProgressDialog(MirrorFlipActivity.this);
                mConnectDialog.setMessage(getString(R.string.doorbell_setting_set_param_saving));
                mConnectDialog.setCancelable(false);
                mConnectDialog.setCanceledOnTouchOutside(false);
                mConnectDialog.show();

                ECVideoMirrorFlipParam ecVideoMirrorFlipParam = new ECVideoMirrorFlipParam();
                EasyCamMirrorVideoCommand ecMirrorVideoCommand = new EasyCamMirrorVideoCommand(mHandle, ecVideoMirrorFlipParam);
                int ret = ECCommander.getInstance().send(ecMirrorVideoCommand);
                if (ret < 0) {
                    showSetParamFailDialog();
                }
            }
        }
    };

    /**
     * Registered anew after each successful connect, so every connection starts with fresh IDR
     * waiting and frame size state.
     */
    private class AVReceivedCallback implements EasyCamApi.EasyCamAVStreamCallback {
        /**
         * Frames are dropped until the first I-frame arrives, because the decoder cannot build a
         * picture from predicted frames without a key frame to start from.
         */
        private boolean mNeedWaitIDR = true;
        private int mVideoWidth = 0;
        private int mVideoHeight = 0;

        AVReceivedCallback() {

        }

        /**
         * Audio is received but deliberately not played on this screen.
         */
        @Override
        public void receiveAudioStream(int handle,
                                       byte[] buffer,
                                       int size,
                                       int codec,
                                       long timestamp) {


        }

        @Override
        public void receiveVideoStream(int handle, byte[] aBuffer, int aSize, int aFrameIndex, long aTimeStamp, int aIsIFrame, int aWidth, int aHeight, int aCodec) {
            if (mNeedWaitIDR) {
                if (aIsIFrame != 0x1) {
                    Log.d("LinkBell", "Wait IDR frame");
                    return;
                }
                mNeedWaitIDR = false;
            }

            // Requests software decoding for each frame; the hardware path below runs only if
            // isHWDecoderSupported still reports true after this call.
            mStreamViewer.setForceSoftwareDecode(true);
            if (mStreamViewer.isSurfaceReady()) {
                if (mStreamViewer.isHWDecoderSupported()) {
                    // A failed hardware decode switches the view to software decoding, and the
                    // check below then decodes the same frame in software.
                    if (!mStreamViewer.hardDecodeImage(aBuffer, aSize, aWidth, aHeight)) {
                        Log.w("LinkBell", "Change to software decoder");
                        mStreamViewer.setForceSoftwareDecode(true);
                    }
                }


                if (!mStreamViewer.isHWDecoderSupported()) {
                    // Use software decode
                    mH264ByteBuffer.rewind();
                    mH264ByteBuffer.put(aBuffer, 0, aSize);
                    mH264Decoder.consumeNalUnitsFromDirectBuffer(mH264ByteBuffer, aSize, aTimeStamp);
                    int width = mH264Decoder.getWidth();
                    int height = mH264Decoder.getHeight();
                    // The RGB buffer is reallocated on the first frame and whenever the decoded
                    // size changes, e.g. moving from 1280x720 to 1920x1080 allocates
                    // getOutputByteSize() bytes for the new size.
                    if (mRGBByteBuffer == null || width != mVideoWidth || height != mVideoHeight) {
                        mVideoWidth = width;
                        mVideoHeight = height;
                        if (mRGBByteBuffer != null) {
                            mRGBByteBuffer = null;
                        }
                        mRGBByteBuffer = ByteBuffer.allocateDirect(mH264Decoder.getOutputByteSize());
                    }

                    mRGBByteBuffer.rewind();
                    mH264Decoder.decodeFrameToDirectBuffer(mRGBByteBuffer);
                    mStreamViewer.drawImage(mRGBByteBuffer, width, height);
                }
            }
        }

    }

    /**
     * Command subclass whose callbacks close the saving dialog, and on failure also show the
     * dialog that closes the activity.
     */
    private class EasyCamFlipVideoCommand extends ECFlipVideoCommand {

        public EasyCamFlipVideoCommand(int handle, ECVideoMirrorFlipParam videoParam) {
            super(handle, videoParam);
        }

        @Override
        protected void onCommandSuccess(ECFlipVideoCommand filpVideoCommand, ECVideoMirrorFlipParam videoParam) {
            Log.d("LinkBell", "EasyCamDevInfoSet onCommandSuccess");
            // Dialog work is skipped once the activity is finishing, because its window may
            // already be closing.
            if (!isFinishing()) {
                mConnectDialog.dismiss();
            }

        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "ECDevInfoSet onCommandFail, errorCode:" + errorCode);
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                showSetParamFailDialog();
            }

        }
    }

    /**
     * Same callback handling as the flip command, but for the mirror command.
     */
    private class EasyCamMirrorVideoCommand extends ECMirrorVideoCommand {

        public EasyCamMirrorVideoCommand(int handle, ECVideoMirrorFlipParam videoParam) {
            super(handle, videoParam);
        }

        @Override
        protected void onCommandSuccess(ECMirrorVideoCommand mirrorVideoCommand, ECVideoMirrorFlipParam videoParam) {
            Log.d("LinkBell", "EasyCamDevInfoSet onCommandSuccess");
            if (!isFinishing()) {
                mConnectDialog.dismiss();
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "ECDevInfoSet onCommandFail, errorCode:" + errorCode);
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                showSetParamFailDialog();
            }

        }
    }


    /**
     * Keeps the uid and password from the last start so that retry can repeat the attempt with the
     * same credentials.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {
        static final int CONNECT_TIMEOUT = 30000;
        private String mUid;
        private String mPassword;

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            this.mUid = uid;
            this.mPassword = password;
            // The returned value becomes mHandle in the caller, and later connect results are
            // matched against it; the connect timeout is 30000 ms.
            return super.start(7,
                    uid,
                    password,
                    BroastAddr.getAddr(getApplicationContext()),
                    CONNECT_TIMEOUT,
                    1,
                    0);
        }

        public int retry() {
            return start(mUid, mPassword);
        }

        @Override
        protected void onPreparedConnection(int handle, String deviceId) {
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
        protected void onConnectResult(int handle, String deviceId, int cameraChannelMask, int avChannelMode, int permission, int result) {
            if (!isFinishing()) {
                // Results for any handle other than the one from the latest start or retry are
                // ignored, so a late answer from an earlier attempt cannot register a stream
                // callback.
                if (mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }
                if (0 == result) {
                    mHandle = handle;
                    mConnectDialog.dismiss();
                    // Video starts flowing only after this callback is registered for the accepted
                    // connection.
                    EasyCamApi.getInstance().setAVStreamCallback(new AVReceivedCallback());
                } else {
                    mConnectDialog.dismiss();
                    onConnectFail(result, deviceId);
                }
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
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

    /**
     * Same flow as the EasyCam connector, but the start call also passes the device MAC stored
     * from the intent.
     */
    private class StationPeerConnector extends ESPeerConnector {
        static final int CONNECT_TIMEOUT = 30000;
        String mUid;
        String mPassword;
        String mMac;

        public int start(String uid, String password, String deviceMac) {
            Log.d("LinkBell", "Start station connect to peer:" + uid + "---" + deviceMac);
            this.mUid = uid;
            this.mPassword = password;
            this.mMac = deviceMac;
            return super.start(7,
                    uid,
                    deviceMac,
                    password,
                    CONNECT_TIMEOUT,
                    1,
                    0);
        }

        public int retry() {
            return start(mUid, mPassword, mMac);
        }

        @Override
        protected void onPreparedConnection(int handle, String deviceId) {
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
        protected void onConnectResult(int handle, String deviceId, int tcpNetModel, int cameraChannelMask, int avChannelMode, int result) {
            if (!isFinishing()) {
                if (mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }

                Log.d("LinkBell", "station connect success" + result);
                mConnectDialog.dismiss();


                if (0 == result) {
                    mHandle = handle;
                    EasyCamApi.getInstance().setAVStreamCallback(new AVReceivedCallback());
                } else {
                    Log.d("LinkBell", "station errorCode:" + result);
                    onConnectFail(result, deviceId);
                }

            }

        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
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

    @Override
    protected void onResume() {
        super.onResume();
        String connectPassword = null;
        if (mUid != null) {
            Cursor c = null;
            try {
                // The password comes from column index 5 of the device row; if the query fails or
                // returns no rows, the exception is caught and the password stays null.
                c = mDBHelper.query(mUid);
                c.moveToFirst();
                connectPassword = c.getString(5);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (c != null) {
                c.close();
            }
        }
        // Leftover failure dialogs from the previous visit are closed before a new connection
        // attempt can show its own.
        if (mCustomAlertDialog != null && mCustomAlertDialog.isShowing()) {
            mCustomAlertDialog.dismiss();
        }

        if (mConnectFailDialog != null && mConnectFailDialog.isShowing()) {
            mConnectFailDialog.dismiss();
        }


        if (mDevType >= 0x0300 && mDevType <= 0x0304) {
            // A new start happens only when no attempt is running and no handle is held, which
            // prevents duplicate connections on repeated resumes.
            if (!mStationPeerConnector.isConnecting() && mHandle < 0) {
                mHandle = mStationPeerConnector.start(mUid, connectPassword, mDevMac);
            }

        } else {

            if (!mECPeerConnector.isConnecting() && mHandle < 0) {
                mHandle = mECPeerConnector.start(mUid, connectPassword);
            }

        }

    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    protected void onStop() {
        // Leaving the foreground always logs out and releases the handle; the fail type keeps the
        // activity from finishing after the logout.
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        super.onStop();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDBHelper != null) {
            // Nulling the helper after close keeps a second destroy path from closing it again.
            mDBHelper.close();
            mDBHelper = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing here still falls through to the superclass call, whose return value is
            // used as the result.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Non-cancelable dialog for a rejected flip or mirror command; its only button closes the
     * activity.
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
                }).create();
        mCustomAlertDialog.setCancelable(false);
        mCustomAlertDialog.show();
    }

    private void onConnectFail(int errorCode, String deviceId) {
        String errorMessage;
        // Maps connector error codes to messages: -1 offline, -2 unauthorized, -6 timeout, -3 an
        // empty message, and -4, -5 or any other code an unknown reason; e.g. -6 is shown as the
        // Connect_Fail text followed by " (-6)" and, on a new line, the timeout text.
        switch (errorCode) {
            case -1:
                errorMessage = getString(R.string.Camera_Offline);
                break;
            case -2:
                errorMessage = getString(R.string.Unauthorized);
                break;
            case -3:
                errorMessage = "";
                break;
            case -4:
                errorMessage = getString(R.string.Unknown_Reason);
                break;
            case -5:
                errorMessage = getString(R.string.Unknown_Reason);
                break;
            case -6:
                errorMessage = getString(R.string.Timeout);
                break;
            default:
                errorMessage = getString(R.string.Unknown_Reason);
        }

        Log.d("LinkBell", "Connect fail:" + errorMessage);

        // The failed handle is logged out and mHandle reset before the dialog appears, so a retry
        // starts from a clean state.
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        if (!isFinishing()) {
            mConnectFailDialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")\n" + errorMessage)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (mDevType >= 0x0300 && mDevType <= 0x0304) {
                                // Retry reuses the credentials saved by the last start and stores
                                // the new handle, so the next connect result must match it.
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
                    }).create();
            mConnectFailDialog.show();
        }
    }

    /**
     * Logs out one captured handle off the main thread; the handle is copied at construction, so
     * later changes to mHandle do not affect which session is closed.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mLocalHandle = -1;
        private int mType = TERMINATE_TYPE_FINISH;

        private ECTerminateTask(int handle) {
            this.mLocalHandle = handle;
        }

        @Override
        protected Void doInBackground(Integer... types) {
            // The single Integer argument is the terminate type that onPostExecute acts on.
            mType = types[0];

            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            int ret;
            // Station devices need logoutStation and all others use logOut, following the same
            // type range test as the connector choice.
            if (mDevType >= 0x0300 && mDevType <= 0x0304) {
                ret = EasyCamApi.getInstance().logoutStation(mLocalHandle);
            } else {
                ret = EasyCamApi.getInstance().logOut(mLocalHandle);
            }

            Log.d("LinkBell",
                    "logout complete, return = " + ret + ", handle = " + mLocalHandle);

            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after logout; only the finish type closes the activity.
            switch (mType) {
                case TERMINATE_TYPE_FINISH:
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    private synchronized void terminateConnection(boolean force, int type) {
        // Each call builds a new cached thread pool, so the logout runs at once rather than
        // waiting behind other AsyncTasks.
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), type);
        // Reset right after handing off the handle, so onResume and onConnectResult treat the old
        // session as gone even while its logout is still running.
        mHandle = -1;
    }


}
