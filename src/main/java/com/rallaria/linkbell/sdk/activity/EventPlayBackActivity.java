/*
 * Plays a recorded event clip streamed from a camera peer. On resume it reads the device password
 * from the local database and opens a peer connection; once connected it sends a start-playback
 * command for the event's time and id. Incoming video and audio frames arrive through a callback,
 * are filtered by connection handle and playback session number, and are buffered in two bounded
 * queues that two worker threads drain. The video queue decodes, paces and draws frames and posts
 * time and seekbar updates to a UI handler, while the audio queue writes PCM into an AudioTrack
 * guarded by a shared lock. Back or return sends a stop command and finishes on its reply, onStop
 * logs out in the background, and onDestroy stops the workers and releases the track.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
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

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECStartPlayEventRecordCommand;
import com.rallaria.easycamsdk.ECStartPlayEventRecordParam;
import com.rallaria.easycamsdk.ECStopPlayRecordCommand;
import com.rallaria.easycamsdk.ECStopPlayRecordParam;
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

/**
 * 远程回放视频
 */
public class EventPlayBackActivity extends SwipeBackBaseActivity {

    /**
     * Intent extra keys read in onCreate; the event time extra is a long that is divided by 1000
     * and cast to int before it goes into every start-playback command.
     */
    private static final String ARG_UID = "UID";
    private static final String ARG_EVENT_TIME = "TIME_UTC";
    private static final String ARG_EVENT_ID = "EVENT_ID";

    // handler msg
    private static final int MSG_ID_SHOW_REPLAY_ICON = 0;
    /**
     * The time update carries whole elapsed seconds in arg1 and the seekbar update carries the
     * elapsed timestamp difference in arg1; both are posted from the video worker thread and
     * applied on the UI thread in handleMsg.
     */
    private static final int MSG_ID_UPDATE_VIDEO_TIME = 1;
    private static final int MSG_ID_UPDATE_SEEKBAR = 2;

    // play/pause state
    private static final int PLAY_PAUSE_STATE_PLAY = 0;
    /**
     * The video queue's onTake polls this state and holds back the next frame while it is PAUSE;
     * the audio queue does not read it.
     */
    private static final int PLAY_PAUSE_STATE_PAUSE = 1;

    // terminate conenction type
    private static final int TERMINATE_TYPE_FINISH = 0;
    /**
     * ECTerminateTask finishes the activity only for TERMINATE_TYPE_FINISH; both callers of
     * terminateConnection in this class pass TERMINATE_TYPE_FAIL, so logout alone never closes the
     * screen.
     */
    private static final int TERMINATE_TYPE_FAIL = 2;
    /**
     * Queue capacities; the stream callbacks poll in 100 ms steps while a queue already holds this
     * many frames, pushing back on the delivering thread.
     */
    private final int PB_VIDEO_FRAME_BUF_SIZE = 255;
    private final int PB_AUDIO_FRAME_BUF_SIZE = 255;
    /**
     * Upper bound, 524288 bytes, for one encoded frame on the software decoding path; larger
     * frames are dropped before they are copied into mH264ByteBuffer.
     */
    private final int MAX_VIDEO_FRAME_SIZE = 512 * 1024;
    private DevListDatabaseHelper mDBHelper;
    private ImageButton mReturnButton; // return list
    private TextView mTextVideoName; // video file name
    private RelativeLayout mPlayerContainer; // container
    private RelativeLayout mLayoutVideoOsd;// OSD
    private ProgressDialog mProgressDialog; // stopping dialog
    private ProgressDialog mConnectDialog; // connect dialog
    private View mLoadingView; // loading
    private Button mRefreshButton; // refresh button
    private TextView mTotalTime; // total time
    private TextView mCurTime; // current time
    private SeekBar mRecordSeekBar; // seekbar
    private ImageView mPlayPauseButton; // play button
    private FrameLayout mStreamViewerContainer; // stream viewer container
    private VideoQueueProcess mVideoQueueProcess;
    private AudioQueueProcess mAudioQueueProcess;
    /**
     * The stream callback adds to these queues and the two worker threads take from them, so each
     * queue is shared across threads.
     */
    private IECVideoFrameQueue mVideoFrameQueue = new IECVideoFrameQueue(PB_VIDEO_FRAME_BUF_SIZE);
    private IECAudioFrameQueue mAudioFrameQueue = new IECAudioFrameQueue(PB_AUDIO_FRAME_BUF_SIZE);
    private String mUid;
    private long mEventTime;
    private int mEventId;
    private ECStartPlayEventRecordParam mStartPlayParam;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private int mPlayPauseState = PLAY_PAUSE_STATE_PLAY;
    /**
     * Set in onDestroy so a video worker waiting in the pause loop can leave it even while the
     * state is still PAUSE.
     */
    private boolean mInterruptPlay = false;
    /**
     * Session number returned when the start command is sent; stream callbacks drop any frame
     * whose session differs, and it is set to -1 when the device reports no session-number
     * support.
     */
    private int mPlaybackSessionNo;
    private StreamView mStreamViewer;
    private H264Decoder mH264Decoder;
    private ByteBuffer mH264ByteBuffer; // H264 stream buffer
    private ByteBuffer mRGBByteBuffer; // RGB buffer
    /**
     * Lock held around every use of mAudioTrack so the audio worker, the start-command callback
     * and onDestroy never touch the track at the same time.
     */
    private final Object mAudioTrackSyncObj = new Object();
    private AudioTrack mAudioTrack;
    /**
     * -1 means no connection; onResume opens a new one only while this is negative, and
     * terminateConnection resets it after handing the old value to the logout task.
     */
    private int mHandle = -1;
    private EasyCamPeerConnector mECPeerConnector;
    private MyHandler mHandler = new MyHandler(this);

    /**
     * Formats seconds as minutes and seconds with no hour field, e.g. 125 gives "02:05" and 3725
     * gives "62:05".
     */
    private static String getRecordTime(int timeSecond) {
        Locale locale = Locale.getDefault();
        int minute = timeSecond / 60;
        int second = timeSecond % 60;
        return String.format(locale, "%02d:%02d", minute, second);
    }

    /**
     * Holds the activity weakly so queued messages do not keep it alive; it is created during
     * field initialisation on the main thread, so its messages run there.
     */
    private static class MyHandler extends Handler {
        private WeakReference<EventPlayBackActivity> reference;

        public MyHandler(EventPlayBackActivity activity) {
            reference = new WeakReference<EventPlayBackActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            EventPlayBackActivity activity = reference.get();
            activity.handleMsg(msg);
        }
    }

    /**
     * Applies UI updates that the video worker cannot make itself because it runs off the main
     * thread.
     */
    public void handleMsg(Message msg) {
        if (msg.what == MSG_ID_SHOW_REPLAY_ICON) {
            mRefreshButton.setVisibility(View.VISIBLE);
        } else if (msg.what == MSG_ID_UPDATE_VIDEO_TIME) {
            mCurTime.setText(getRecordTime(msg.arg1));
        } else if (msg.what == MSG_ID_UPDATE_SEEKBAR) {
            mRecordSeekBar.setProgress(msg.arg1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_playback);

        mLoadingView = findViewById(R.id.player_loading_layout);
        mRefreshButton = (Button) findViewById(R.id.player_fail_refresh);
        mReturnButton = (ImageButton) findViewById(R.id.btn_remote_video_list_play_back);
        mTextVideoName = (TextView) findViewById(R.id.tv_remote_video_playback_name);
        mTotalTime = (TextView) findViewById(R.id.player_total_time); // total time
        mCurTime = (TextView) findViewById(R.id.player_current_time); // current time
        mRecordSeekBar = (SeekBar) findViewById(R.id.player_seekbar);
        mPlayPauseButton = (ImageView) findViewById(R.id.player_play_iv);
        mPlayerContainer = (RelativeLayout) findViewById(R.id.layout_player_container);
        mStreamViewerContainer = (FrameLayout) findViewById(R.id.layout_player);
        mLayoutVideoOsd = (RelativeLayout) findViewById(R.id.layout_video_osd);

        mUid = getIntent().getStringExtra(ARG_UID);
        mEventTime = getIntent().getLongExtra(ARG_EVENT_TIME, 0);
        mEventId = getIntent().getIntExtra(ARG_EVENT_ID, 0);

        mRecordSeekBar.setEnabled(false);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(this.getString(R.string.remote_video_playback_stopping));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mConnectDialog = new ProgressDialog(this);
        // activity title name
        mTextVideoName.setText("");
        // video height
        WindowManager wm = this.getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // Sizes the player to a 16:9 box across the screen width, e.g. 1080 px wide gives 1080 * 9
        // / 16 = 607.5, truncated to 607 px.
        int defaultPlayerHeight = (int) (dm.widthPixels * 9.0f / 16);
        // video width
        RelativeLayout.LayoutParams relParam =
                (RelativeLayout.LayoutParams) mPlayerContainer.getLayoutParams();
        relParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
        relParam.height = defaultPlayerHeight;
        mPlayerContainer.setLayoutParams(relParam);
        // set click listener
        mRefreshButton.setOnClickListener(mOnClickListener);
        mReturnButton.setOnClickListener(mOnClickListener);
        mPlayPauseButton.setOnClickListener(mOnClickListener);

        // stream view
        mStreamViewer = new StreamView(this, Bitmap.Config.ARGB_8888);
        mStreamViewerContainer.addView(mStreamViewer);

        // Software decoder path: output is 32-bit BGR drawn through a StreamView created with
        // ARGB_8888, and input is copied into a direct buffer because the decoder consumes NAL
        // units from a direct buffer.
        mH264Decoder = new H264Decoder(H264Decoder.COLOR_FORMAT_BGR32);
        mH264ByteBuffer = ByteBuffer.allocateDirect(MAX_VIDEO_FRAME_SIZE);

        // Audio is played as 16 kHz mono 16-bit PCM in streaming mode, with a track buffer of
        // twice the platform minimum for that format.
        int audioSamplerateInHz = 16000;
        int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        int sampleAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int bufferSizeInBytes =
                AudioTrack.getMinBufferSize(audioSamplerateInHz, channelConfig,
                        sampleAudioFormat);
        mAudioTrack =
                new AudioTrack(AudioManager.STREAM_MUSIC, audioSamplerateInHz, channelConfig,
                        sampleAudioFormat, bufferSizeInBytes * 2, AudioTrack.MODE_STREAM);

        // The playback stream callback is registered here and cleared first thing in onDestroy, so
        // frames can be queued only while the activity exists.
        EasyCamApi.getInstance().setPBAVStreamCallback(new PBAVReceivedCallback());

        mLoadingView.setVisibility(View.VISIBLE);
        mRefreshButton.setVisibility(View.GONE);
        // Placeholder; the parameter is rebuilt with the event time and id before each start
        // command.
        mStartPlayParam = new ECStartPlayEventRecordParam();

        mDBHelper = new DevListDatabaseHelper(this);
        mECPeerConnector = new EasyCamPeerConnector();

        // Both workers run from creation until onDestroy signals and joins them; the video worker
        // takes frames only while the StreamView surface is ready.
        mVideoQueueProcess = new VideoQueueProcess("EVENT_VIDEO");
        mVideoQueueProcess.start();
        mAudioQueueProcess = new AudioQueueProcess("EVENT_AUDIO");
        mAudioQueueProcess.start();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Skips reconnecting while a connect is in progress or a handle is held; because onStop
        // resets mHandle to -1, coming back to the foreground opens a fresh connection.
        if (!mECPeerConnector.isConnecting() && mHandle < 0) {
            String password = null;

            if (mUid != null) {
                Cursor cursor = null;

                // An empty result makes getString throw, which is caught and leaves password null,
                // so a device missing from the database ends in the -8 dialog below.
                try {
                    cursor = mDBHelper.query(mUid);
                    cursor.moveToFirst();
                    // column 5 holds the device password
                    password = cursor.getString(5);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (cursor != null) {
                    cursor.close();
                }
            }

            // -8 maps to the device-does-not-exist message, and the dialog's OK button finishes
            // the activity.
            if (mUid == null || password == null) {
                showStartPlayRemoteVideoFailDialog(getStartPlayFailMsg(-8));
            } else {
                // The handle is stored at once so onConnectResult can recognise and ignore results
                // that belong to an earlier attempt.
                mHandle = mECPeerConnector.start(mUid, password);
            }
        }
    }

    @Override
    public void onStop() {
        // Logs out in the background each time the activity leaves the foreground; with
        // TERMINATE_TYPE_FAIL the task does not finish the activity.
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Replaces the default finish: the activity closes only when the stop command reports
        // success or failure.
        stopPlayRecord();
    }

    @Override
    public void onDestroy() {

        if (null != mProgressDialog) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }

        // Must be set before the joins below, otherwise a video worker held in the pause loop
        // would keep join from returning.
        mInterruptPlay = true;
        // Clearing the callback first stops new frames from arriving before the queues are emptied
        // and the workers are signalled.
        EasyCamApi.getInstance().setPBAVStreamCallback(null);
        mVideoFrameQueue.clear();
        mVideoQueueProcess.interrupt();
        mVideoQueueProcess.interrupt = true;
        mAudioFrameQueue.clear();
        mAudioQueueProcess.interrupt = true;
        mAudioQueueProcess.interrupt();

        // Joins run on the main thread and wait for both workers to leave their loops before the
        // audio track is released.
        try {
            mVideoQueueProcess.join();
            mAudioQueueProcess.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Stopping and releasing under the lock means the audio worker cannot write between the
        // two calls; setting the field to null makes any later write skip.
        synchronized (mAudioTrackSyncObj) {

            if (null != mAudioTrack) {
                if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    mAudioTrack.stop();
                }

                mAudioTrack.release();
                mAudioTrack = null;
            }
        }
        if (mDBHelper != null) {
            mDBHelper.close();
        }
        super.onDestroy();
    }

    /**
     * dip convert to px
     *
     * @param context context used to read the display density
     * @param dipValue dip
     * @return px value
     */
    public static int dip2px(Context context, float dipValue)
    {
        // Rounds to the nearest pixel, e.g. 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    private synchronized void terminateConnection(boolean force, int type) {
        // The task captures the current handle before it is reset to -1, so logout targets the old
        // connection while stream callbacks for that handle are already being dropped; each call
        // builds a new cached thread pool for the task.
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), type);
        mHandle = -1;
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v == mReturnButton) {
                stopPlayRecord();
            } else if (v == mRefreshButton) {
                mLoadingView.setVisibility(View.VISIBLE);
                mRefreshButton.setVisibility(View.GONE);
                mStartPlayParam = new ECStartPlayEventRecordParam();

                mStartPlayParam.setEventTime((int) (mEventTime / 1000));
                mStartPlayParam.setEventId(mEventId);

                EasyCamStartPlayEventRecordCommand cmd =
                        new EasyCamStartPlayEventRecordCommand(mHandle, mStartPlayParam);
                int sessionNo = ECCommander.getInstance().send(cmd);

                // -5 maps to the unknown-failure message; the session number is stored even when
                // negative.
                if (sessionNo < 0) {
                    showStartPlayRemoteVideoFailDialog(getStartPlayFailMsg(-5));
                }

                mPlaybackSessionNo = sessionNo;
            } else if (v == mPlayPauseButton) {

                // Only the icon and the shared state change here; the video worker picks up the
                // new state within one 50 ms poll.
                if (mPlayPauseState == PLAY_PAUSE_STATE_PLAY) // play
                {
                    mPlayPauseButton.setImageResource(R.drawable.play_pause_icon);
                    mPlayPauseState = PLAY_PAUSE_STATE_PAUSE;
                } else if (mPlayPauseState == PLAY_PAUSE_STATE_PAUSE) // pause
                {
                    mPlayPauseButton.setImageResource(R.drawable.play_start_icon);
                    mPlayPauseState = PLAY_PAUSE_STATE_PLAY;
                }
            }
        }
    };

    // stop
    private void stopPlayRecord() {
        mProgressDialog.show();
        EasyCamStopPlayRecordCommand cmd =
                new EasyCamStopPlayRecordCommand(mHandle, new ECStopPlayRecordParam());
        ECCommander.getInstance().send(cmd);
    }

    // EasyCamStopPlayRecordCommand
    private class EasyCamStopPlayRecordCommand extends ECStopPlayRecordCommand {

        public EasyCamStopPlayRecordCommand(int handle, ECStopPlayRecordParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECStopPlayRecordCommand cmd, ECStopPlayRecordParam param) {

            if (!EventPlayBackActivity.this.isFinishing()) {
                mProgressDialog.dismiss(); // dismiss
            }

            EventPlayBackActivity.this.finish();
        }

        @Override
        protected void onCommandFail(int param) {

            if (!EventPlayBackActivity.this.isFinishing()) {
                mProgressDialog.dismiss(); // dismiss
            }

            EventPlayBackActivity.this.finish();
        }
    }

    // EasyCamStartPlayEventRecordCommand
    private class EasyCamStartPlayEventRecordCommand extends ECStartPlayEventRecordCommand {

        public EasyCamStartPlayEventRecordCommand(int handle, ECStartPlayEventRecordParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECStartPlayEventRecordCommand cmd,
                ECStartPlayEventRecordParam param) {
            // The returned parameter replaces the one that was sent, so mStartPlayParam afterwards
            // holds the device's answer.
            mStartPlayParam = param;

            if (!EventPlayBackActivity.this.isFinishing()) {
                mLoadingView.setVisibility(View.GONE);
                // The seekbar maximum is the raw total time, in the same units as the elapsed
                // timestamp difference the video worker posts, while the label divides it by 1000
                // to get seconds.
                mTotalTime.setText(getRecordTime(param.getTotalTime() / 1000)); // total time
                mRecordSeekBar.setMax(param.getTotalTime());
                int result = param.getResult();

                if (result == 0) // success
                {
                    boolean sessionNoSupport = param.getSupportSessionNo();

                    if (sessionNoSupport) {
                        synchronized (mAudioTrackSyncObj) {
                            if (null != mAudioTrack) {
                                mAudioTrack.play();
                            }
                        }
                    } else {
                        // Setting -1 disables session matching for this playback before the
                        // firmware alert, whose OK button finishes the activity.
                        mPlaybackSessionNo = -1;
                        showFWVersionTooOldAlertDialog();
                    }
                } else {
                    showStartPlayRemoteVideoFailDialog(getStartPlayFailMsg(result));
                }
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {

            // -5 is used for a failed command as well as for a failed send from the refresh
            // button, so both show the unknown-failure message.
            if (!EventPlayBackActivity.this.isFinishing()) {
                mLoadingView.setVisibility(View.GONE);
                showStartPlayRemoteVideoFailDialog(getStartPlayFailMsg(-5));
            }
        }
    }

    /**
     * Maps start-playback result codes to messages; codes not listed here return an empty string,
     * and -5, -7 and -8 are also used locally for send, connect and missing-device failures.
     */
    private String getStartPlayFailMsg(int errorCode) {
        String message = "";

        switch (errorCode) {
            // no tf card
            case -1: {
                message = getString(R.string.remote_video_playback_fail_tf_not_exist);
                break;
            }
            case -2: {// already started at client
                message = getString(R.string.remote_video_playback_fail_already_started);
                break;
            }
            case -3: {// open file fail
                message = getString(R.string.remote_video_playback_fail_open_fail);
                break;
            }
            case -6: {// file not exist
                message = getString(R.string.remote_video_playback_fail_file_unexist);
                break;
            }
            case -4: {
                message = getString(R.string.remote_video_playback_fail_exceed_max_connections);
                break;
            }
            case -5: {
                message = getString(R.string.remote_video_playback_fail_unkown);
                break;
            }
            case -7: {
                message = getString(R.string.remote_video_playback_fail_connect_fail);
                break;
            }
            case -8: {
                message = getString(R.string.remote_video_playback_fail_dev_unexist);
                break;
            }
        }

        return message;
    }

    // playback error dialog
    private void showStartPlayRemoteVideoFailDialog(String message) {
        if (isFinishing()) {
            return;
        }

        new CustomAlertDialog.Builder(this).setTitle(R.string.remote_video_playback_fail_title)
        .setMessage(message)
        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                EventPlayBackActivity.this.finish();
            }
        }).create().show();
    }

    /**
     * Same pattern as the playback failure dialog, used when the device cannot tag streams with
     * session numbers.
     */
    private void showFWVersionTooOldAlertDialog() {
        if (isFinishing()) {
            return;
        }

        new CustomAlertDialog.Builder(this).setTitle(R.string.fw_version_too_old_alert_title)
        .setMessage(getString(R.string.fw_version_too_old_alert_msg))
        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                EventPlayBackActivity.this.finish();
            }
        }).create().show();
    }

    // peer connector
    private class EasyCamPeerConnector extends ECPeerConnector {
        static final int CONNECT_TIMEOUT = 30000;
        private String mUid;
        private String mPassword;

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            mUid = uid;
            mPassword = password;
            // mode 7: stream request for playback
            return super.start(7, uid, password,
                    BroastAddr.getAddr(getApplicationContext()), CONNECT_TIMEOUT, 0, 0);
        }

        /**
         * Returns the new connection handle; the retry button stores it in mHandle so the next
         * connect result is accepted.
         */
        public int retry() {
            return start(mUid, mPassword);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            mConnectDialog.setMessage(getString(R.string.ConnectingDot3));
            mConnectDialog.setCancelable(true);
            mConnectDialog.setCanceledOnTouchOutside(false);
            mConnectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    EventPlayBackActivity.this.finish();
                }
            });
            mConnectDialog.show();
        }

        @Override
        protected void onConnectResult(int handle, String uid, int connType, int natType,
                int lanMode, int errCode) {
            // Results arriving after finish, or carrying a handle other than the current one (for
            // example from an attempt replaced by retry), are dropped.
            if (isFinishing()) {
                return;
            }

            if (mHandle != handle) {
                Log.d("LinkBell", "Ignore old connect result");
                return;
            }

            mConnectDialog.dismiss();

            if (errCode == 0) // connect success
            {
                mHandle = handle;
                mLoadingView.setVisibility(View.VISIBLE);
                mRefreshButton.setVisibility(View.GONE);
                mStartPlayParam = new ECStartPlayEventRecordParam();

                mStartPlayParam.setEventTime((int) (mEventTime / 1000));
                mStartPlayParam.setEventId(mEventId);

                EasyCamStartPlayEventRecordCommand cmd =
                        new EasyCamStartPlayEventRecordCommand(mHandle, mStartPlayParam);
                // On a connected handle the start command is sent; a negative session number maps
                // to -7, the connect-failure message.
                int sessionNo = ECCommander.getInstance().send(cmd);

                if (sessionNo < 0) {
                    showStartPlayRemoteVideoFailDialog(getStartPlayFailMsg(-7));
                }

                mPlaybackSessionNo = sessionNo;
            } else {
                onConnectFail(errCode, uid);
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!isFinishing()) {
                mConnectDialog.dismiss();
            }

            if (!timeout) {
                EventPlayBackActivity.this.finish();
            } else {
                onConnectFail(-1, uid);
            }
        }

        // connect failed handling

        private void onConnectFail(int result, String uid) {
            String reason;

            switch (result) {
                case -5: {
                    reason = getString(R.string.Unknown_Reason);
                    break;
                }
                case -1: {
                    reason = getString(R.string.Camera_Offline);
                    break;
                }
                case -2: {
                    reason = getString(R.string.Unauthorized);
                    break;
                }
                case -3: {
                    reason = "";
                    break;
                }
                case -4: {
                    reason = getString(R.string.Unknown_Reason);
                    break;
                }
                case -6: {
                    reason = getString(R.string.Timeout);
                    break;
                }
                default: {
                    reason = getString(R.string.Unknown_Reason);
                    break;
                }
            }

            Log.d("LinkBell", "Connect fail:" + reason);
            // Logging out resets mHandle to -1 before the dialog, so a retry starts from no
            // connection and stores the handle it returns.
            terminateConnection(true, TERMINATE_TYPE_FAIL);

            if (!EventPlayBackActivity.this.isFinishing()) {
                new AlertDialog.Builder(EventPlayBackActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.Connect_Fail) + " (" + result + ")\n" + reason)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mHandle = mECPeerConnector.retry();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventPlayBackActivity.this.finish();
                    }
                }).show();
            }
        }
    }

    // terminate connection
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
        protected Void doInBackground(Integer... params) {
            mType = params[0];
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            int ret = EasyCamApi.getInstance().logOut(mLocalHandle);
            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mType == TERMINATE_TYPE_FINISH) {
                EventPlayBackActivity.this.finish();
            }
        }
    }

    /**
     * Called by EasyCamApi for playback streams; each callback drops data for any other handle or
     * session and waits, polling every 100 ms, while the target queue is full.
     */
    private class PBAVReceivedCallback implements EasyCamApi.EasyCamPlaybackStreamCallback {

        @Override
        public void receiveVideoStream(int handle, byte[] frameBuf, int frameSize, int frameIndex,
                long timeStampMS, int frameType, int frameWidth, int frameHeight, int sessionNo) {
            if (handle != mHandle || sessionNo != mPlaybackSessionNo) {
                return;
            }
            while (mVideoFrameQueue.size() >= PB_VIDEO_FRAME_BUF_SIZE) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Another add can fill the queue between the size check and this add, so a full-queue
            // exception is caught and the frame is dropped.
            try {
                mVideoFrameQueue.add(frameBuf, frameSize, frameIndex, timeStampMS, frameType,
                        frameWidth, frameHeight, 0, sessionNo);
            } catch (IllegalStateException e) {
                Log.d("LinkBell", "Queue is full");
            }
        }

        @Override
        public void receiveAudioStream(int handle, byte[] frameBuf, int frameSize, int frameIndex,
                long timeStampMS, int sessionNo) {//audio stream
            if (handle != mHandle || sessionNo != mPlaybackSessionNo) {
                return;
            }
            while (mAudioFrameQueue.size() >= PB_AUDIO_FRAME_BUF_SIZE) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Unlike the video path, a full-queue exception from this add is not caught here.
            mAudioFrameQueue.add(frameBuf, frameSize, frameIndex, timeStampMS, sessionNo);
        }

        @Override
        public void playRecordEnd(int handle, int sessionNo) {
            if (handle != mHandle || sessionNo != mPlaybackSessionNo) {
                return;
            }
            while (mVideoFrameQueue.size() >= PB_VIDEO_FRAME_BUF_SIZE) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {
                // an empty frame marks the end of the record
                byte[] b = new byte[1];
                mVideoFrameQueue.add(b, 0, 0, 0, 0, 0, 0, 0, sessionNo);
            } catch (IllegalStateException e) {
                Log.d("LinkBell", "Queue is full");
            }

        }
    }

    // video queue ,render to SurfaceView
    private class IECVideoFrameQueue extends ECVideoFrameQueue {

        /**
         * Last whole elapsed second posted to the time label; a new message goes out only when the
         * second changes.
         */
        private int lastVideoFrameSec = 0;
        /**
         * Timestamp of the first frame taken, used as the zero point for elapsed time; -1 until a
         * frame arrives.
         */
        private long firstVideoFrameTimeStampMS = -1;
        private long lastVideoFrameTimeStampMS = 0;
        private long videoFrameIntervalMS = 0;
        /**
         * Wall-clock time at the end of the previous onTake, -1 before the first frame.
         */
        private long lastVideoArriveTimeMS = -1;
        private long videoArriveIntervalTimeMS = 0;

        private IECVideoFrameQueue(int capacity) {
            super(capacity);
        }

        @Override
        protected boolean onTake(byte[] frameBuf, int frameSize, int frameIndex, long timeStampMS,
                int frameType, int frameWidth, int frameHeight, int streamCodecId, int sessionNo) {
            boolean ret = true;

            // Zero size is the end marker queued by playRecordEnd; it shows the refresh button and
            // leaves the pacing and progress state unchanged.
            if (frameSize == 0) {
                mHandler.sendEmptyMessage(MSG_ID_SHOW_REPLAY_ICON);
                return true;
            }

            // Holds this frame while paused, polling every 50 ms, until play resumes or onDestroy
            // sets mInterruptPlay.
            while (mPlayPauseState == PLAY_PAUSE_STATE_PAUSE && mInterruptPlay == false) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

            // The first frame gets a nominal 10 ms interval; later intervals are timestamp gaps,
            // e.g. 1000 then 1066 gives 66 ms, and a backward jump is clamped to 0.
            if (lastVideoFrameTimeStampMS == 0) {
                videoFrameIntervalMS = 10;
            } else {
                videoFrameIntervalMS = timeStampMS - lastVideoFrameTimeStampMS;

                if (videoFrameIntervalMS < 0) {
                    videoFrameIntervalMS = 0;
                }
            }

            lastVideoFrameTimeStampMS = timeStampMS;

            if (firstVideoFrameTimeStampMS == -1) {
                firstVideoFrameTimeStampMS = timeStampMS;
            }

            /*---------------------------------------------------------------------------*/
            // render stream view
            /*---------------------------------------------------------------------------*/
            boolean hwDecoderSupportted = mStreamViewer.isHWDecoderSupported();

            // After the first hardware decode failure the viewer is forced to software decoding
            // for the following frames.
            if (hwDecoderSupportted) {
                hwDecoderSupportted =
                        mStreamViewer.hardDecodeImage(frameBuf, frameSize, frameWidth, frameHeight);

                if (!hwDecoderSupportted) {
                    Log.w("LinkBell", "Change to software decoder");
                    mStreamViewer.setForceSoftwareDecode(true);
                }
            }

            // Guards the copy below: a frame is dropped if its size is negative or larger than
            // either the 512 KiB direct buffer or the array it came in.
            if (!mStreamViewer.isHWDecoderSupported()
                    && (frameSize < 0 || frameSize > mH264ByteBuffer.capacity()
                            || frameSize > frameBuf.length)) {
                Log.w("LinkBell", "Drop video frame, invalid size:" + frameSize);
            } else if (!mStreamViewer.isHWDecoderSupported()) {
                // Rewinding puts each frame at the start of the buffer, and the decoder is told
                // the frame size explicitly.
                mH264ByteBuffer.rewind();
                mH264ByteBuffer.put(frameBuf, 0, frameSize);
                mH264Decoder.consumeNalUnitsFromDirectBuffer(mH264ByteBuffer, frameSize, timeStampMS);
                int width = mH264Decoder.getWidth();
                int height = mH264Decoder.getHeight();

                // Nothing is drawn while the decoder reports no positive size; the RGB buffer is
                // allocated on the first decoded size and again whenever the size changes, using
                // the decoder's output byte count.
                if (width > 0 && height > 0) {
                    if ((null == mRGBByteBuffer)
                            || (width != mVideoWidth || height != mVideoHeight)) {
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

            /*---------------------------------------------------------------------------*/
            // update time&seekbar
            /*---------------------------------------------------------------------------*/
            long diffTime = timeStampMS - firstVideoFrameTimeStampMS;
            int sec = (int) (diffTime / 1000);

            if (sec != lastVideoFrameSec) { // update time
                lastVideoFrameSec = sec;

                Message videoMsg = new Message();
                videoMsg.what = MSG_ID_UPDATE_VIDEO_TIME;
                videoMsg.arg1 = lastVideoFrameSec;
                mHandler.sendMessage(videoMsg);
            }

            // update progress
            Message streamMsg = new Message();
            streamMsg.what = MSG_ID_UPDATE_SEEKBAR;
            streamMsg.arg1 = (int) diffTime;
            mHandler.sendMessage(streamMsg);

            // video play frame&sleep
            long currentArriveFrameTime = System.currentTimeMillis();

            if (lastVideoArriveTimeMS == -1) {
                videoArriveIntervalTimeMS = 0;
            } else {
                videoArriveIntervalTimeMS = currentArriveFrameTime - lastVideoArriveTimeMS;
            }

            // sleep
            if (videoFrameIntervalMS > videoArriveIntervalTimeMS) {
                try {
                    Thread.sleep(videoFrameIntervalMS - videoArriveIntervalTimeMS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Taken after the sleep, so the next interval counts queue waiting, pausing and
            // decoding of the next frame.
            lastVideoArriveTimeMS = System.currentTimeMillis();
            return ret;
        }
    }

    // audio queue ,render to AudioTrack
    private class IECAudioFrameQueue extends ECAudioFrameQueue {
        @Override
        protected boolean onTake(byte[] frameBuf, int frameSize, int frameIndex, long timeStampMS,
                int sessionNo) {

            synchronized (mAudioTrackSyncObj) {
                if (!isFinishing() && mAudioTrack != null) {
                    // A streaming-mode AudioTrack write blocks until the data fits, and the lock
                    // is held meanwhile, so onDestroy's release waits for it.
                    mAudioTrack.write(frameBuf, 0, frameSize);
                }

                return true;
            }
        }

        public IECAudioFrameQueue(int capacity) {
            super(capacity);
        }
    }

    // video stream process queue
    private class VideoQueueProcess extends Thread {
        boolean interrupt;

        public VideoQueueProcess(String name) {
            super(name);
        }

        @Override
        public void run() {
            // Reset on start, so a flag set before the thread begins running is overwritten.
            interrupt = false;

            while (interrupt == false && !isInterrupted()) {
                try {

                    if (mStreamViewer != null && mStreamViewer.isSurfaceReady()) {
                        mVideoFrameQueue.take();
                    }

                } catch (InterruptedException e) {
                    // An interrupt during take ends the loop straight away.
                    break;
                }
            }

        }
    }

    // audio stream process queue
    private class AudioQueueProcess extends Thread {
        boolean interrupt;

        public AudioQueueProcess(String name) {
            super(name);
        }

        @Override
        public void run() {
            interrupt = false;

            while (interrupt == false && !isInterrupted()) {
                try {
                    mAudioFrameQueue.take();
                } catch (InterruptedException e) {
                    // An interrupt during take ends the loop straight away, which the join in
                    // onDestroy relies on.
                    break;
                }
            }

        }
    }
}
