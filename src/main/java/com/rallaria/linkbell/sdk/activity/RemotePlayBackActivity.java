/*
 * Plays one recorded file from a remote device: the activity connects to the peer using a uid and
 * the password read from the local device database, sends a start-play command for the file name,
 * and receives video and audio frames through a playback stream callback that keeps only frames
 * matching the current connection handle and playback session number. Frames go into two bounded
 * queues, each drained by its own worker thread. The video queue decodes each frame (hardware
 * first, software otherwise), paces frames by their timestamps and posts time and seek bar updates
 * to a main-thread Handler; the audio queue writes PCM to an AudioTrack. A station flag picks the
 * station or camera connector and command classes throughout. Leaving after playback has started
 * goes through a stop-play command whose success finishes the activity, and onDestroy releases the
 * audio track and joins both worker threads.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECStartPlayRecordCommand;
import com.rallaria.easycamsdk.ECStartPlayRecordParam;
import com.rallaria.easycamsdk.ECStopPlayRecordCommand;
import com.rallaria.easycamsdk.ECStopPlayRecordParam;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.ESStartPlayRecordCommand;
import com.rallaria.easycamsdk.ESStopPlayRecordCommand;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.decoder.H264Decoder;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.ECAudioFrameQueue;
import com.rallaria.linkbell.sdk.util.ECVideoFrameQueue;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.StreamView;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.Executors;

public class RemotePlayBackActivity extends SwipeBackBaseActivity {

    /**
     * Intent extra keys read in onCreate; the station flag and MAC address extras are read with
     * the literal keys "isStationDev" and "macDev" instead.
     */
    private static final String ARG_UID = "UID";
    private static final String ARG_PASSEORD = "PASSWORD";
    private static final String ARG_HANDLE = "HANDLE";
    private static final String ARG_FILENAME = "FILENAME";
    private static final String ARG_USERNAME = "USERNAME";

    /**
     * Both queue threads poll this state in onTake and sleep in 50 ms steps while it is PAUSE, so
     * pausing stops consumption without touching the network side.
     */
    private static final int PLAY_PAUSE_STATE_PLAY = 0;
    private static final int PLAY_PAUSE_STATE_PAUSE = 1;
    /**
     * ECTerminateTask finishes the activity after logout only for TERMINATE_TYPE_FINISH; with
     * TERMINATE_TYPE_FAIL it only logs out, which is what every call of terminateConnection here
     * passes.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;

    /**
     * Message ids handled by handleMsg on the main thread; the queue threads post them because
     * they cannot touch views directly.
     */
    private static final int MSG_ID_SHOW_REPLAY_ICON = 0;
    private static final int MSG_ID_UPDATE_VIDEO_TIME = 1;
    private static final int MSG_ID_UPDATE_SEEKBAR = 2;
    /**
     * Queue capacities; the receive callbacks sleep in 100 ms steps while a queue already holds
     * this many frames, which pushes back on the sender instead of discarding frames.
     */
    private final int PB_VIDEO_FRAME_BUF_SIZE = 255;
    private final int PB_AUDIO_FRAME_BUF_SIZE = 255;
    /**
     * 524288 bytes (512 KiB) is the capacity of the direct buffer each encoded frame is copied
     * into before software decoding, so one encoded frame has to fit in it.
     */
    private final int MAX_VIDEO_FRAME_SIZE = 524288;
    /**
     * Last decoded picture size; a change in either value makes the video thread reallocate
     * mRGBByteBuffer.
     */
    private int mVideoWidth = 0, mVideoHeight = 0;
    private AudioTrack mAudioTrack;
    private ByteBuffer mH264ByteBuffer;
    private ByteBuffer mRGBByteBuffer;
    private StreamView mStreamViewer;
    private FrameLayout mStreamViewerContainer;
    private H264Decoder mH264Decoder;
    private Thread mTimerThread;
    private int mPlayPauseState = PLAY_PAUSE_STATE_PLAY;
    /**
     * mInterruptPlay lets the pause loops exit during onDestroy; mNeedTerminateConnection is
     * cleared when the user leaves through back or the return button, so onStop does not log out
     * while the stop command is still pending.
     */
    private boolean mInterruptPlay = false, mNeedTerminateConnection = true;
    /**
     * Every use of mAudioTrack holds this lock, so the audio thread's write, startPlaySuccess's
     * play and onDestroy's release never overlap and none of them sees a track that was just
     * released.
     */
    private final Object mAudioTrackSyncObj = new Object();

    private ImageButton mReturnButton, mPlayButton;
    private RelativeLayout mPlayerContainer;
    private TextView mTextVideoName, mTotalTime, mCurTime;
    private SeekBar mRecordSeekBar;
    private ImageView mPlayPauseButton;
    private RelativeLayout mLayoutVideoOsd;
    private Button mRefreshButton;
    private View mLoadingView;
    private ProgressDialog mProgressDialog;

    private DevListDatabaseHelper mDBHelper;
    private ProgressDialog mConnectDialog;
    private String mUid;
    private EasyCamPeerConnector mECPeerConnector;
    private StationPeerConnector mStationPeerConnector;

    /**
     * -1 means no connection; connectors assign it, terminateConnection resets it, and while it is
     * negative handleMsg forces displayed time and progress to 0.
     */
    private int mHandle = -1;
    /**
     * Both queues are built during field initialisation, before onCreate, so the stream callback
     * and worker threads can rely on them being non-null.
     */
    private IECVideoFrameQueue mVideoFrameQueue = new IECVideoFrameQueue(PB_VIDEO_FRAME_BUF_SIZE);
    private IECAudioFrameQueue mAudioFrameQueue = new IECAudioFrameQueue(PB_AUDIO_FRAME_BUF_SIZE);
    /**
     * Holds the value returned by ECCommander.send for the start command; stream callbacks drop
     * frames with any other session number, so frames from a previous start are ignored after a
     * refresh. It is set to -1 when the device reports no session-number support.
     */
    private int mPlaybackSessionNo;

    private String mFileName;
    private String mPassword;
    private ECStartPlayRecordParam mStartPlayParam;

    private int mRemainMSecs = 0;

    private VideoQueueProcess mVideoQueueProcess;
    private AudioQueueProcess mAudioQueueProcess;
    private boolean mIsTimerThreadRun = true;

    private boolean mIsStationDev = false;
    private String mMacDev = "";//回放时，使用的mac地址


    /**
     * Created while the activity is constructed on the main thread, so its messages run on that
     * thread where views may be changed.
     */
    private MyHandler mHandler = new MyHandler(this);

    /**
     * Applies UI updates posted by the video thread and by terminateConnection; for time and
     * progress messages a negative handle replaces arg1 with 0, so updates still queued after a
     * disconnect cannot show stale progress.
     */
    public void handleMsg(Message msg) {
        if (msg.what == MSG_ID_SHOW_REPLAY_ICON) {
            mRefreshButton.setVisibility(View.VISIBLE);

        } else if (msg.what == MSG_ID_UPDATE_VIDEO_TIME) {
            if (mHandle < 0) {
                msg.arg1 = 0;
            }
            // For time messages arg1 holds whole seconds; for seek bar messages it holds
            // milliseconds since the first frame, matching the millisecond maximum set in
            // startPlaySuccess.
            mCurTime.setText(getRecordTime(msg.arg1));

        } else if (msg.what == MSG_ID_UPDATE_SEEKBAR) {
            if (mHandle < 0) {
                msg.arg1 = 0;
            }
            mRecordSeekBar.setProgress(msg.arg1);
        }
    }


    /**
     * Builds the UI, reads the intent, prepares decoder, audio track and connector, then sends the
     * first start-play command before starting the two queue threads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_playback);
        mLoadingView = findViewById(R.id.player_loading_layout);
        mRefreshButton = (Button) findViewById(R.id.player_fail_refresh);
        mPlayButton = (ImageButton) findViewById(R.id.btn_remote_playback_play);
        mReturnButton = (ImageButton) findViewById(R.id.btn_remote_video_list_play_back);
        mTextVideoName = (TextView) findViewById(R.id.tv_remote_video_playback_name);
        mTotalTime = (TextView) findViewById(R.id.player_total_time);
        mCurTime = (TextView) findViewById(R.id.player_current_time);
        mRecordSeekBar = (SeekBar) findViewById(R.id.player_seekbar);
        mPlayPauseButton = (ImageView) findViewById(R.id.player_play_iv);
        mPlayerContainer = (RelativeLayout) findViewById(R.id.layout_player_container);
        mStreamViewerContainer = (FrameLayout) findViewById(R.id.layout_player);
        mLayoutVideoOsd = (RelativeLayout) findViewById(R.id.layout_video_osd);


        // A handle passed in the intent lets onResume skip connecting; without it the default -1
        // makes onResume start a new connection.
        mUid = getIntent().getStringExtra(ARG_UID);
        mHandle = getIntent().getIntExtra(ARG_HANDLE, -1);
        mPassword = getIntent().getStringExtra(ARG_PASSEORD);
        mFileName = getIntent().getStringExtra(ARG_FILENAME);
        mIsStationDev = getIntent().getBooleanExtra("isStationDev", false);
        mMacDev = getIntent().getStringExtra("macDev");
        // The seek bar only shows progress driven by frame timestamps; it is disabled so the user
        // cannot drag it.
        mRecordSeekBar.setEnabled(false);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.remote_video_playback_stopping));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);


        // Removes the parenthesised part of the name: for "door(123).mp4", firstIndex is 4 and
        // lastIndex is 8, giving "door" + ".mp4" = "door.mp4"; without both characters the name is
        // shown unchanged.
        int firstIndex = mFileName.indexOf("(");
        int lastIndex = mFileName.lastIndexOf(")");

        String videoName = mFileName;
        if ((firstIndex != -1) && (lastIndex != -1)) {//检查文件名是否包含'(', ')', 则去掉它们.
            videoName = "";
            videoName += mFileName.substring(0, firstIndex);
            videoName += mFileName.substring(lastIndex + 1);

        }
        mTextVideoName.setText(videoName);

        WindowManager wm = getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPlayerContainer.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Gives the player a 16:9 area from the screen width, for example 1080 px wide gives 1080
        // * 9 / 16 = 607.5, truncated to 607 px high.
        params.height = (int) (screenWidth * 9.0f / 16.0f);
        mPlayerContainer.setLayoutParams(params);

        mRefreshButton.setOnClickListener(mOnClickListener);
        mPlayButton.setOnClickListener(mOnClickListener);
        mReturnButton.setOnClickListener(mOnClickListener);
        mPlayPauseButton.setOnClickListener(mOnClickListener);

        // Both hardware decoding and the software path's drawImage render through this view, so it
        // must be attached before frames are taken.
        mStreamViewer = new StreamView(this, Bitmap.Config.ARGB_8888);
        mStreamViewerContainer.addView(mStreamViewer);

        mH264Decoder = new H264Decoder(H264Decoder.COLOR_FORMAT_BGR32);
        // Allocated once and reused for every frame; the video thread rewinds it before each copy.
        mH264ByteBuffer = ByteBuffer.allocateDirect(MAX_VIDEO_FRAME_SIZE);

        mDBHelper = new DevListDatabaseHelper(this);
        // Only one connector is created and the other stays null, so every later use tests
        // mIsStationDev before choosing one.
        if (mIsStationDev) {
            mStationPeerConnector = new StationPeerConnector();
        } else {
            mECPeerConnector = new EasyCamPeerConnector();
        }

        mConnectDialog = new ProgressDialog(this);

        // The stream plays as 16000 Hz mono 16-bit PCM with twice the minimum buffer.
        int minSize = AudioTrack.getMinBufferSize(16000,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                minSize * 2, AudioTrack.MODE_STREAM);

        // The playback callback is registered before the start command is sent, and onDestroy
        // clears it again.
        EasyCamApi.getInstance().setPBAVStreamCallback(new PBAVReceivedCallback());
        mLoadingView.setVisibility(View.VISIBLE);
        mRefreshButton.setVisibility(View.GONE);
        mStartPlayParam = new ECStartPlayRecordParam();
        mStartPlayParam.setFileName(mFileName);
        // A negative send result shows the unknown-failure dialog (code -5); the value is still
        // stored as the session number, so frames are matched against it either way.
        int result;
        if (mIsStationDev) {
            // Station devices also need the MAC address from the intent in the start parameters.
            mStartPlayParam.setmMacDev(mMacDev);
            StationStartPlatRecordCommand cmd = new StationStartPlatRecordCommand(mHandle, mStartPlayParam);
            result = ECCommander.getInstance().send(cmd);
        } else {
            EasyCamStartPlayRecordCommand cmd = new EasyCamStartPlayRecordCommand(mHandle, mStartPlayParam);
            result = ECCommander.getInstance().send(cmd);
        }

        if (result < 0) {
            showStartPlayRemoteVideoFailDialog(getStartPlayFailMsg(-5));
        }
        mPlaybackSessionNo = result;

        // The worker threads start last; each loops calling take on its queue until the flag or
        // thread interrupt set in onDestroy stops it.
        mVideoQueueProcess = new VideoQueueProcess("REMOTE_VIDEO");
        mVideoQueueProcess.start();
        mAudioQueueProcess = new AudioQueueProcess("REMOTE_AUDIO");
        mAudioQueueProcess.start();
    }


    /**
     * Does not call the superclass; back goes through stopPlayRecord, which finishes at once if
     * playback never started and otherwise waits for the stop command's callback.
     */
    public void onBackPressed() {
        mNeedTerminateConnection = false;
        stopPlayRecord();
    }

    /**
     * Logs out when the activity leaves the screen unless the user chose to leave; the FAIL type
     * does not finish, and because mHandle becomes -1, onResume reconnects when the activity
     * returns.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mNeedTerminateConnection)
            terminateConnection(false, TERMINATE_TYPE_FAIL);
    }

    /**
     * Order matters: the interrupt flag releases the pause loops, clearing the callback stops new
     * frames, the audio track is released under its lock, then the queues are cleared and both
     * threads are interrupted and joined.
     */
    @Override
    public void onDestroy() {
        if (mProgressDialog.isShowing())
            mProgressDialog.dismiss();

        mInterruptPlay = true;
        EasyCamApi.getInstance().setPBAVStreamCallback(null);
        synchronized (mAudioTrackSyncObj) {
            if (mAudioTrack != null) {
                if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED)
                    mAudioTrack.stop();
                mAudioTrack.release();
                mAudioTrack = null;
            }
        }
        mVideoFrameQueue.clear();
        // Both the custom flag and Thread.interrupt are set; the run loops test both, and the
        // interrupt ends a take that throws InterruptedException.
        mVideoQueueProcess.interrupt();
        mVideoQueueProcess.interrupt = true;
        mAudioFrameQueue.clear();
        mAudioQueueProcess.interrupt = true;
        mAudioQueueProcess.interrupt();
        try {
            // Blocks the main thread until both workers return, which can include a pending pacing
            // sleep in the video thread.
            mVideoQueueProcess.join();
            mAudioQueueProcess.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mDBHelper.close();
        super.onDestroy();
    }


    /**
     * Rounds to the nearest pixel, for example 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * Formats seconds as minutes and seconds, for example 125 gives "02:05"; 6000 gives "100:00",
     * since minutes are not limited to two digits.
     */
    private static String getRecordTime(int seconds) {
        int minute = seconds / 60;
        int second = seconds % 60;
        return String.format(Locale.getDefault(), "%02d:%02d", minute, second);
    }

    /**
     * Dispatches by view identity; the branches are separate if statements, so each click runs at
     * most one of them.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mReturnButton) {
                mNeedTerminateConnection = false;
                stopPlayRecord();
            }

            if ((v == mRefreshButton) || (v == mPlayButton)) {
                // Clearing the started flag means back or return during a restart finishes at once
                // instead of sending a stop command, until the new start succeeds.
                isStartPlatRecord = false;
                mLoadingView.setVisibility(View.VISIBLE);
                mRefreshButton.setVisibility(View.GONE);
                mPlayButton.setVisibility(View.GONE);
                // A new parameter object and a new send give a new session number, so frames still
                // arriving from the earlier session are dropped by the callback.
                mStartPlayParam = new ECStartPlayRecordParam();
                mStartPlayParam.setFileName(mFileName);
                int result;
                if (mIsStationDev) {
                    mStartPlayParam.setmMacDev(mMacDev);
                    StationStartPlatRecordCommand cmd = new StationStartPlatRecordCommand(mHandle, mStartPlayParam);
                    result = ECCommander.getInstance().send(cmd);
                } else {
                    EasyCamStartPlayRecordCommand cmd = new EasyCamStartPlayRecordCommand(mHandle, mStartPlayParam);
                    result = ECCommander.getInstance().send(cmd);
                }
                if (result < 0) {
                    showStartPlayRemoteVideoFailDialog(getStartPlayFailMsg(-5));
                }
                mPlaybackSessionNo = result;
            }

            if (v == mPlayPauseButton) {
                // Only the state and icon change here; the queue threads see the state and stop
                // consuming, and once a queue fills the receive callbacks wait too.
                if (mPlayPauseState == PLAY_PAUSE_STATE_PLAY) {
                    mPlayPauseButton.setImageResource(R.drawable.play_start_icon);
                    mPlayPauseState = PLAY_PAUSE_STATE_PAUSE;
                } else if (mPlayPauseState == PLAY_PAUSE_STATE_PAUSE) {
                    mPlayPauseButton.setImageResource(R.drawable.play_pause_icon);
                    mPlayPauseState = PLAY_PAUSE_STATE_PLAY;
                }
            }
        }
    };

    /**
     * When playback has started, shows the stopping dialog and sends the device-specific stop
     * command, whose success callback finishes; otherwise finishes at once, returning the current
     * handle as the result code.
     */
    private void stopPlayRecord() {
        if (isStartPlatRecord) {
            // The dialog is shown only while the activity is neither finishing nor destroyed.
            if (!isFinishing() && !isDestroyed()) {
                mProgressDialog.show();
            }
            if (mIsStationDev) {
                ECStopPlayRecordParam param = new ECStopPlayRecordParam();
                param.setMacDev(mMacDev);
                StationStopPlayRecordCommand cmd = new StationStopPlayRecordCommand(mHandle, param);
                ECCommander.getInstance().send(cmd);
            } else {
                EasyCamStopPlayRecordCommand cmd = new EasyCamStopPlayRecordCommand(mHandle, new ECStopPlayRecordParam());
                ECCommander.getInstance().send(cmd);
            }
        } else {
            setResult(mHandle);
            finish();
        }

    }

    /**
     * Maps start-play error codes to messages; -5 is also used for local failures (a negative send
     * result or a command failure), and any unlisted code gives an empty message.
     */
    private String getStartPlayFailMsg(int errorCode) {
        switch (errorCode) {
            case -4:
                return getString(R.string.remote_video_playback_fail_exceed_max_connections);

            case -2:
                return getString(R.string.remote_video_playback_fail_already_started);

            case -1:
                return getString(R.string.remote_video_playback_fail_tf_not_exist);

            case -3:
                return getString(R.string.remote_video_playback_fail_open_fail);

            case -5:
                return getString(R.string.remote_video_playback_fail_unkown);

            default:
                return "";
        }
    }

    /**
     * Modal failure dialog that cannot be dismissed without OK; OK finishes the activity and
     * returns the handle. Nothing is shown once the activity is finishing.
     */
    private void showStartPlayRemoteVideoFailDialog(String msg) {
        if (!isFinishing()) {
            CustomAlertDialog dialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.remote_video_playback_fail_title)
                    .setMessage(msg)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            setResult(mHandle);
                            finish();
                        }
                    })
                    .create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Shown when the device does not support playback session numbers; OK finishes the activity
     * without setting a result.
     */
    private void showFWVersionTooOldAlertDialog() {
        if (!isFinishing()) {
            CustomAlertDialog dialog = new CustomAlertDialog.Builder(this)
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
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Set true only by the start commands' success callbacks and cleared when a restart begins;
     * stopPlayRecord reads it to decide between sending a stop command and finishing directly.
     */
    private boolean isStartPlatRecord = false;

    /**
     * Total time arrives in milliseconds: 95000 gives the label "01:35" and a seek bar maximum of
     * 95000. Audio starts only when the result is 0 and the device supports session numbers; a
     * nonzero result shows the mapped failure message.
     */
    private void startPlaySuccess(ECStartPlayRecordParam param) {
        if (!isFinishing()) {
            mLoadingView.setVisibility(View.GONE);
            mTotalTime.setText(getRecordTime(param.getTotalTime() / 1000));
            mRecordSeekBar.setMax(param.getTotalTime());
            int result = param.getResult();
            if (result == 0) {
                if (param.getSupportSessionNo()) {
                    synchronized (mAudioTrackSyncObj) {
                        if (mAudioTrack != null) {
                            mAudioTrack.play();
                        }
                    }
                } else {
                    mPlaybackSessionNo = -1;
                    showFWVersionTooOldAlertDialog();
                }
            } else {
                showStartPlayRemoteVideoFailDialog(getStartPlayFailMsg(result));
            }
        }
    }

    /**
     * Shown when a stop command fails with error code 10; OK finishes the activity and returns the
     * handle.
     */
    private void showConnectOutDialog() {
        new AlertDialog.Builder(RemotePlayBackActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.add_device_step2_2_wifi_setup_fail_timeout))
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();    //关闭dialog
                        setResult(mHandle);
                        finish();
                    }
                })
                .show();
    }

    /**
     * Reloads the password from column index 5 of the device row on each resume, then starts a
     * connection only when there is no handle and the connector is not already connecting, so
     * resuming with a live handle changes nothing.
     */
    public void onResume() {
        super.onResume();

        String userPassword = null;
        if (mUid != null) {
            Cursor cursor = null;
            // Any exception from the query or read is caught and leaves the password null, which
            // is then passed to the connector.
            try {
                cursor = mDBHelper.query(mUid);
                cursor.moveToFirst();
                userPassword = cursor.getString(5);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Closing happens after the try block, so the cursor is also closed when reading it
            // threw.
            if (cursor != null)
                cursor.close();
        }

        // The password from the intent is replaced by the database value, even when that value is
        // null.
        mPassword = userPassword;

        if (mIsStationDev) {
            if (!mStationPeerConnector.isConnecting() && (mHandle < 0)) {
                mHandle = mStationPeerConnector.start(mUid, userPassword);
            }
        } else {
            if (!mECPeerConnector.isConnecting() && (mHandle < 0)) {
                mHandle = mECPeerConnector.start(mUid, userPassword);
            }
        }
    }

    /**
     * Maps a connection error code to a message (-3 leaves it empty, unlisted codes give
     * Unknown_Reason), logs out the failed handle, then offers retry or cancel; retry stores the
     * new handle so later connect results match it.
     */
    private void onConnectFail(int resultCode, String uid) {
        String errorMsg = "";

        switch (resultCode) {
            case -5:
                errorMsg = getString(R.string.Unknown_Reason);
                break;

            case -1:
                errorMsg = getString(R.string.Camera_Offline);
                break;

            case -6:
                errorMsg = getString(R.string.Timeout);
                break;

            case -2:
                errorMsg = getString(R.string.Unauthorized);
                break;

            case -3:
                break;

            case -4:
                errorMsg = getString(R.string.Unknown_Reason);
                break;

            default:
                errorMsg = getString(R.string.Unknown_Reason);
                break;
        }
        Log.d("LinkBell", "Connect fail:" + errorMsg);
        terminateConnection(true, TERMINATE_TYPE_FAIL);

        if (!isFinishing()) {
            new AlertDialog.Builder(RemotePlayBackActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail) + " (" + resultCode + ")" + "\n" + errorMsg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (mIsStationDev) {
                                mHandle = mStationPeerConnector.retry();
                            } else {
                                mHandle = mECPeerConnector.retry();
                            }
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(mHandle);
                            finish();
                        }
                    })
                    .show();
        }
    }

    /**
     * Synchronized so calls from different threads do not interleave; drops pending commands, logs
     * out the old handle in the background, then resets the handle, clears both queues and posts
     * zeroed time and progress updates.
     */
    private synchronized void terminateConnection(boolean isConnectFail, int terminateType) {
        ECCommander.getInstance().dropAllCommand();
        // The task takes the handle before mHandle is reset below, and each call runs it on a new
        // cached thread pool.
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), terminateType);

        mHandle = -1;
        mVideoFrameQueue.clear();
        mAudioFrameQueue.clear();


        Message msg = new Message();
        mHandler.removeMessages(MSG_ID_UPDATE_VIDEO_TIME);
        msg.what = MSG_ID_UPDATE_VIDEO_TIME;
        msg.arg1 = 0;
        mHandler.sendMessage(msg);

        msg = new Message();
        msg.what = MSG_ID_UPDATE_SEEKBAR;
        msg.arg1 = 0;
        mHandler.sendMessage(msg);
    }


    /**
     * Shows the connecting dialog when the connector begins; cancelling it finishes the activity
     * with the current handle as the result.
     */
    private void onPrepare() {
        mRefreshButton.setVisibility(View.GONE);

        mConnectDialog.setMessage(getString(R.string.ConnectingDot3));
        mConnectDialog.setCancelable(true);
        mConnectDialog.setCanceledOnTouchOutside(false);
        mConnectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setResult(mHandle);
                finish();
            }
        });
        mConnectDialog.show();
    }

    /**
     * Camera connector with a 30000 ms timeout; start remembers uid and password so retry can
     * repeat the call with the same values, and passes the broadcast address from BroastAddr.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {
        static final int CONNECT_TIMEOUT = 30000;
        private String mUid, mPassword;

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            mUid = uid;
            mPassword = password;

            return super.start(7, uid, password, BroastAddr.getAddr(getApplicationContext()), CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            return start(mUid, mPassword);
        }


        @Override
        protected void onPreparedConnection(int handle, String uid) {

            onPrepare();
        }

        /**
         * Drops results whose handle is not the current one, so a late result from an earlier
         * attempt cannot override a retry; success shows the play button, while failure goes to
         * onConnectFail.
         */
        @Override
        protected void onConnectResult(int handle, String uid, int width, int height, int ability, int resultCode) {
            if (!isFinishing()) {
                if (mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }

                if (resultCode == 0) {
                    mHandle = handle;
                    mConnectDialog.dismiss();
                    mVideoFrameQueue.clear();
                    mAudioFrameQueue.clear();

                    mPlayButton.setVisibility(View.VISIBLE);
                    mLoadingView.setVisibility(View.GONE);
                    mRefreshButton.setVisibility(View.GONE);

                } else {
                    mConnectDialog.dismiss();
                    onConnectFail(resultCode, uid);
                }

            }
        }

        /**
         * A cancel without timeout finishes the activity; a timeout is reported as connection
         * failure code -1 with the retry dialog.
         */
        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!isFinishing()) {
                mConnectDialog.dismiss();
            }

            if (!timeout) {
                setResult(mHandle);
                finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }

    //设备调用方法
    private class StationPeerConnector extends ESPeerConnector {
        /**
         * Station connector with the same 30000 ms timeout, remembering uid and password for retry
         * and passing an empty string as the third start argument.
         */
        static final int CONNECT_TIMEOUT = 30000;
        private String mStaUid, mStaPassword;

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start station connect to peer:" + uid);
            mStaUid = uid;
            mStaPassword = password;
            return super.start(7, uid, "", password, CONNECT_TIMEOUT, 0, 0);
        }


        public int retry() {
            return start(mStaUid, mStaPassword);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            onPrepare();
        }

        /**
         * Unlike the camera connector, accepts a result for any handle and does not check
         * isFinishing; success stores the handle and shows the play button.
         */
        @Override
        protected void onConnectResult(int handle, String uid, int width, int height, int ability, int resultCode) {
            Log.d("LinkBell", "station connect success" + resultCode);
            if (resultCode == 0) {
                mHandle = handle;
                mConnectDialog.dismiss();
                mVideoFrameQueue.clear();
                mAudioFrameQueue.clear();

                mPlayButton.setVisibility(View.VISIBLE);
                mLoadingView.setVisibility(View.GONE);
                mRefreshButton.setVisibility(View.GONE);

            } else {
                mConnectDialog.dismiss();
                onConnectFail(resultCode, uid);
            }
        }

        /**
         * A cancel without timeout finishes without setting a result; a timeout is reported as
         * failure code -1.
         */
        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!timeout) {
                finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }

    /**
     * Called by the SDK with playback frames; every method ignores data whose handle or session
     * number does not match the current ones and waits in 100 ms sleeps while the target queue is
     * full.
     */
    private class PBAVReceivedCallback implements EasyCamApi.EasyCamPlaybackStreamCallback {
        public void receiveVideoStream(int handle, byte[] videoFrame, int frameSize, int frameIndex,
                                       long timeStamp, int frameType, int frameWidth, int frameHeight,
                                       int playbackSessionNo) {
            if ((handle == mHandle) && (playbackSessionNo == mPlaybackSessionNo)) {
                while (mVideoFrameQueue.size() >= PB_VIDEO_FRAME_BUF_SIZE) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // The queue can still be full when add runs after the size check; the
                    // IllegalStateException is logged and that frame is dropped.
                    mVideoFrameQueue.add(videoFrame, frameSize, frameIndex,
                            timeStamp, frameType, frameWidth, frameHeight, 0, playbackSessionNo);
                } catch (IllegalStateException e) {
                    Log.d("LinkBell", "Queue is full");
                }
            }
        }

        /**
         * Audio frames pass the same handle and session filter and wait for room in the audio
         * queue before being added.
         */
        @Override
        public void receiveAudioStream(int handle, byte[] pcmAudio, int frameSize, int frameIndex,
                                       long timeStamp, int playbackSessionNo) {

            if ((handle == mHandle) && (playbackSessionNo == mPlaybackSessionNo)) {
                while (mAudioFrameQueue.size() >= PB_AUDIO_FRAME_BUF_SIZE) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                mAudioFrameQueue.add(pcmAudio, frameSize, frameIndex, timeStamp, playbackSessionNo);
            }
        }

        /**
         * Marks the end of the recording by queuing a zero-length video frame; the video thread
         * reaches it only after all earlier frames have played and then shows the replay button.
         */
        public void playRecordEnd(int handle, int playbackSessionNo) {
            if ((handle == mHandle) && (playbackSessionNo == mPlaybackSessionNo)) {
                while (mVideoFrameQueue.size() >= PB_VIDEO_FRAME_BUF_SIZE) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    byte[] data = new byte[1];
                    mVideoFrameQueue.add(data, 0, 0, 0, 0, 0, 0, 0, playbackSessionNo);
                } catch (IllegalStateException e) {
                    Log.d("LinkBell", "Queue is full");
                }
            }
        }
    }

    /**
     * Video queue whose onTake runs on the video worker thread and keeps the per-frame timing
     * state used for pacing and UI updates.
     */
    private class IECVideoFrameQueue extends ECVideoFrameQueue {
        /**
         * Last whole second posted to the time label, so the label changes once per second rather
         * than on every frame.
         */
        private int lastVideoFrameSec = 0;
        /**
         * Timestamp of the first frame taken, -1 until then; elapsed time is measured from it.
         */
        private long firstVideoFrameTimeStampMS = -1;

        private long lastVideoFrameTimeStampMS = 0;
        private long videoFrameIntervalMS = 0;

        /**
         * Wall-clock time at the end of the previous onTake, -1 before the first frame; used to
         * subtract time already spent from the pacing wait.
         */
        private long lastVideoArriveTimeMS = -1;
        private long videoArriveIntervalTimeMS = 0;

        private IECVideoFrameQueue(int maximumSize) {
            super(maximumSize);
        }

        /**
         * A zero-length frame is the end marker from playRecordEnd and only posts the replay
         * message; other frames wait out any pause, then are decoded, drawn, reported to the UI
         * and paced.
         */
        @Override
        protected boolean onTake(byte[] frameQueueArrayBuff, int frameQueueArrayBuffCount,
                                 int frameQueueFrameIndex, long frameQueueTimeStamp,
                                 int frameQueueFrameType, int frameQueueFrameWidth,
                                 int frameQueueFrameHeight, int frameQueueReserved,
                                 int frameQueuePlaybackSessionNo) {
            if (frameQueueArrayBuffCount == 0) {
                mHandler.sendEmptyMessage(MSG_ID_SHOW_REPLAY_ICON);
                return true;
            }

            while (mPlayPauseState == PLAY_PAUSE_STATE_PAUSE) {
                if (mInterruptPlay) break;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            //实现时间的精确播放
            if (lastVideoFrameTimeStampMS == 0) {
                videoFrameIntervalMS = 10;
            } else {
                videoFrameIntervalMS = frameQueueTimeStamp - lastVideoFrameTimeStampMS;
                if (videoFrameIntervalMS < 0) videoFrameIntervalMS = 0;
            }
            // The first frame gets a fixed 10 ms interval because there is no earlier timestamp; a
            // timestamp lower than the previous one clamps the interval to 0, so no wait follows.
            lastVideoFrameTimeStampMS = frameQueueTimeStamp;

            if (firstVideoFrameTimeStampMS == -1) {
                firstVideoFrameTimeStampMS = frameQueueTimeStamp;
            }

            // A failed hardware decode forces software decoding for later frames; the support
            // check below is a separate if, so the software path runs whenever support is reported
            // false at that point.
            if (mStreamViewer.isHWDecoderSupported()) {
                if (!mStreamViewer.hardDecodeImage(frameQueueArrayBuff, frameQueueArrayBuffCount, frameQueueFrameWidth, frameQueueFrameHeight)) {
                    Log.w("LinkBell", "Change to software decoder");
                    mStreamViewer.setForceSoftwareDecode(true);
                }
            }

            if (!mStreamViewer.isHWDecoderSupported()) {
                // Rewind puts the position back to 0 so each frame is copied from the start of the
                // buffer.
                mH264ByteBuffer.rewind();
                mH264ByteBuffer.put(frameQueueArrayBuff, 0, frameQueueArrayBuffCount);
                mH264Decoder.consumeNalUnitsFromDirectBuffer(mH264ByteBuffer, frameQueueArrayBuffCount, frameQueueTimeStamp);
                int decodeWidth = mH264Decoder.getWidth();
                int decodeHeight = mH264Decoder.getHeight();

                if ((decodeWidth > 0) && (decodeHeight > 0)) {
                    // The decoder reports a size of 0 until it has produced a picture; the output
                    // buffer is reallocated from getOutputByteSize whenever the picture size
                    // changes.
                    if ((mRGBByteBuffer == null) || (decodeWidth != mVideoWidth) || (decodeHeight != mVideoHeight)) {
                        mVideoWidth = decodeWidth;
                        mVideoHeight = decodeHeight;
                        if (mRGBByteBuffer != null) mRGBByteBuffer = null;
                        mRGBByteBuffer = ByteBuffer.allocateDirect(mH264Decoder.getOutputByteSize());
                    }
                    mRGBByteBuffer.rewind();
                    mH264Decoder.decodeFrameToDirectBuffer(mRGBByteBuffer);

                    mStreamViewer.drawImage(mRGBByteBuffer, decodeWidth, decodeHeight);
                }
            }
            //每1秒,更新时间UI
            long firstEpochTime = frameQueueTimeStamp - firstVideoFrameTimeStampMS;
            // Elapsed time is measured from the first frame, for example first 10000 ms and
            // current 12500 ms give 2500 ms and second 2; the label message goes out only when the
            // second changes, and the seek bar message on every frame with 2500.
            int epochSec = (int) (firstEpochTime / 1000);
            if (epochSec != lastVideoFrameSec) {
                lastVideoFrameSec = epochSec;
                Message msg = new Message();
                msg.what = MSG_ID_UPDATE_VIDEO_TIME;
                msg.arg1 = lastVideoFrameSec;
                mHandler.sendMessage(msg);
            }
            //更新seekbar
            Message msg = new Message();
            msg.what = MSG_ID_UPDATE_SEEKBAR;
            msg.arg1 = (int) firstEpochTime;
            mHandler.sendMessage(msg);

            //控制播放时间的长短
            if (lastVideoArriveTimeMS == -1) {//收到第一帧时，videoArriveIntervalTimeMS为0
                videoArriveIntervalTimeMS = 0;
            } else {
                videoArriveIntervalTimeMS = System.currentTimeMillis() - lastVideoArriveTimeMS;
            }
            // Sleeps for the timestamp gap minus the time since the previous frame finished:
            // frames 40 ms apart with 15 ms already passed sleep 25 ms, while 50 ms already passed
            // means no sleep. The first frame counts 0 ms as passed.
            if (videoFrameIntervalMS > videoArriveIntervalTimeMS) {
                try {
                    Thread.sleep(videoFrameIntervalMS - videoArriveIntervalTimeMS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            //保存上一帧图片到达的时间
            lastVideoArriveTimeMS = System.currentTimeMillis();
            // Taken after the sleep, so the next frame's elapsed time includes its own wait in
            // take and its decoding.
            return true;
        }
    }

    /**
     * Audio queue whose onTake waits out any pause, then writes the PCM data to the AudioTrack
     * under its lock; writing is skipped once the activity is finishing or the track has been
     * released.
     */
    private class IECAudioFrameQueue extends ECAudioFrameQueue {
        IECAudioFrameQueue(int maximumSize) {
            super(maximumSize);
        }

        @Override
        protected boolean onTake(byte[] frameQueueArrayBuff, int frameQueueArrayBuffCount,
                                 int frameQueueFrameIndex, long frameQueueTimeStamp, int frameQueuePlaybackSessionNo) {
            while (mPlayPauseState == PLAY_PAUSE_STATE_PAUSE) {
                if (mInterruptPlay) break;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            synchronized (mAudioTrackSyncObj) {
                if (!isFinishing() && (mAudioTrack != null)) {
                    mAudioTrack.write(frameQueueArrayBuff, 0, frameQueueArrayBuffCount);
                }
            }
            return true;
        }
    }

    /**
     * Logs out one captured handle off the main thread through the station or camera API, then on
     * the main thread finishes the activity only for the FINISH type.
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
            mType = type[0];

            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            int ret = mIsStationDev ? EasyCamApi.getInstance().logoutStation(mLocalHandle) : EasyCamApi.getInstance().logOut(mLocalHandle);


            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mType == TERMINATE_TYPE_FINISH) {
                setResult(mHandle);
                finish();
            }
        }
    }

    /**
     * Audio worker that calls take in a loop until its flag or thread interrupt is set; an
     * InterruptedException from take also ends the loop.
     */
    private class AudioQueueProcess extends Thread {
        boolean interrupt;

        AudioQueueProcess(String playbackDownload) {
            super(playbackDownload);
        }

        @Override
        public void run() {
            interrupt = false;
            while (!interrupt && !isInterrupted()) {
                try {
                    mAudioFrameQueue.take();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * Video worker with the same stop rules as the audio worker.
     */
    private class VideoQueueProcess extends Thread {
        boolean interrupt;

        public VideoQueueProcess(String remote_video) {
            super(remote_video);
        }

        @Override
        public void run() {
            interrupt = false;
            while (!interrupt && !isInterrupted()) {
                try {
                    // Until the StreamView surface is ready the loop only repeats this check,
                    // leaving frames in the queue.
                    if ((mStreamViewer != null) && mStreamViewer.isSurfaceReady()) {
                        mVideoFrameQueue.take();
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * Holds the activity through a weak reference, so pending messages do not keep a destroyed
     * activity alive.
     */
    private static class MyHandler extends Handler {
        private WeakReference<RemotePlayBackActivity> reference;

        MyHandler(RemotePlayBackActivity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            reference.get().handleMsg(msg);
        }
    }

    /**
     * Camera start command: success stores the returned parameters, marks playback as started
     * before the result code is checked, and calls startPlaySuccess; failure hides the loading
     * view and shows the unknown-failure dialog.
     */
    private class EasyCamStartPlayRecordCommand extends ECStartPlayRecordCommand {
        private EasyCamStartPlayRecordCommand(int handle, ECStartPlayRecordParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECStartPlayRecordCommand cmd, ECStartPlayRecordParam result) {
            mStartPlayParam = result;
            isStartPlatRecord = true;
            startPlaySuccess(mStartPlayParam);
        }

        @Override
        protected void onCommandFail(int errCode) {
            if (!isFinishing()) {
                mLoadingView.setVisibility(View.GONE);
                showStartPlayRemoteVideoFailDialog(getStartPlayFailMsg(-5));
            }
        }
    }

    /**
     * Station start command with the same success and failure handling, calling the superclass
     * handler first.
     */
    private class StationStartPlatRecordCommand extends ESStartPlayRecordCommand {
        public StationStartPlatRecordCommand(int handle, ECStartPlayRecordParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ESStartPlayRecordCommand cmd, ECStartPlayRecordParam result) {
            super.onCommandSuccess(cmd, result);
            mStartPlayParam = result;
            isStartPlatRecord = true;
            startPlaySuccess(mStartPlayParam);
        }


        @Override
        protected void onCommandFail(int errCode) {
            super.onCommandFail(errCode);
            if (!isFinishing()) {
                mLoadingView.setVisibility(View.GONE);
                showStartPlayRemoteVideoFailDialog(getStartPlayFailMsg(-5));
            }
        }
    }

    /**
     * Camera stop command: success dismisses the stopping dialog and finishes with the handle as
     * result; failure dismisses it, and only error code 10 shows the connection dialog, leaving
     * the activity open otherwise.
     */
    private class EasyCamStopPlayRecordCommand extends ECStopPlayRecordCommand {

        private EasyCamStopPlayRecordCommand(int handle, ECStopPlayRecordParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECStopPlayRecordCommand cmd, ECStopPlayRecordParam result) {
            if (!isFinishing() && !isDestroyed()) {
                mProgressDialog.dismiss();
            }
            setResult(mHandle);
            finish();
        }

        @Override
        protected void onCommandFail(int errCode) {
            if (!isFinishing()) {
                mProgressDialog.dismiss();
                if (errCode == 10) {
                    showConnectOutDialog();
                }
            }
        }
    }

    /**
     * Station stop command with the same handling as the camera stop command, calling the
     * superclass handlers first.
     */
    private class StationStopPlayRecordCommand extends ESStopPlayRecordCommand {

        public StationStopPlayRecordCommand(int handle, ECStopPlayRecordParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ESStopPlayRecordCommand cmd, ECStopPlayRecordParam result) {
            super.onCommandSuccess(cmd, result);
            if (!isFinishing() && !isDestroyed()) {
                mProgressDialog.dismiss();
            }
            setResult(mHandle);
            finish();
        }

        @Override
        protected void onCommandFail(int errCode) {
            super.onCommandFail(errCode);
            if (!isFinishing()) {
                mProgressDialog.dismiss();
                if (errCode == 10) {
                    showConnectOutDialog();
                }
            }
        }
    }
}
