/*
 * Lists the video recordings stored on a remote camera's or station's memory card by calendar day,
 * and lets the user play one in RemotePlayBackActivity, share one as an MP4, or view card
 * information and format the card. onResume opens a peer connection and keeps its handle in
 * mHandle. A successful connect asks for the month's record bitmap, which marks calendar days;
 * when the selected day is marked, a paged record-list request follows and its results fill
 * mVideoList. Each request is a command subclass sent through ECCommander, and its success or fail
 * callback drives the next UI step. Sharing a recording that is not cached starts its playback,
 * and the stream callbacks feed two bounded queues; worker threads drain them and write an MP4
 * under mMP4RecorderSyncObj, and isStationDev picks the station or camera variant of every
 * connector and command.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.jeek.calendar.widget.calendar.OnCalendarClickListener;
import com.jeek.calendar.widget.calendar.month.MonthCalendarView;
import com.rallaria.easycamsdk.AACDecoder;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDevInfoGetCommand;
import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ECDevInfoSetCommand;
import com.rallaria.easycamsdk.ECGetRecordListCommand;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECRecordBitmapCommand;
import com.rallaria.easycamsdk.ECRecordBitmapParam;
import com.rallaria.easycamsdk.ECRecordListParam;
import com.rallaria.easycamsdk.ECSdFormatCommand;
import com.rallaria.easycamsdk.ECSdFormatParam;
import com.rallaria.easycamsdk.ECStartPlayRecordCommand;
import com.rallaria.easycamsdk.ECStartPlayRecordParam;
import com.rallaria.easycamsdk.ESDevInfoGetCommand;
import com.rallaria.easycamsdk.ESDevInfoSetCommand;
import com.rallaria.easycamsdk.ESGetRecordListCommand;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.ESRecordBitmapCommand;
import com.rallaria.easycamsdk.ESSdFormatCommand;
import com.rallaria.easycamsdk.ESStartPlayRecordCommand;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easyrecord.EasyRecord;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.ECAudioFrameQueue;
import com.rallaria.linkbell.sdk.util.ECVideoFrameQueue;
import com.rallaria.linkbell.sdk.util.Paths;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadMoreListView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

public class RemoteSdCardActivity extends SwipeBackBaseActivity {

    private Toolbar mToolbar;
    private LoadMoreListView mListView;
    private TextView mSelectedMon;
    private TextView mNoRecordPrompt;

    private String mUid;
    private int mHandle = -1;
    private String mPassword;
    private DevListDatabaseHelper mDBHelper;

    private boolean isStationDev = false;//是否是基站设备
    /**
     * 基站连接对象(基站)
     */
    private StationPeerConnector mStationPeerConnector;
    /**
     * 非基站设备连接对象
     */
    private EasyCamPeerConnector mECPeerConnector;

    private String mMacDev = "";//基站mac地址

    private String mDevSn = "";//基站sn

    /**
     * Message code of the delayed message that onResume posts to start a station connection;
     * onStop removes any that is still pending.
     */
    private static final int CONNECT_STATION_SUCCESS = 1;
    private MyHandler mHandler = new MyHandler(this);
    private VideoQueueProcess mVideoQueueProcess;
    private AudioQueueProcess mAudioQueueProcess;

    /**
     * Most recent failure or firmware dialog built with CustomAlertDialog; onResume dismisses it
     * if it is still showing.
     */
    private CustomAlertDialog mCustomAlertDialog;
    /**
     * Connect-failure dialog with Retry and Cancel; onStop dismisses it if it is showing.
     */
    private AlertDialog mConnectFailDialog;
    // 显示等待框
    private ProgressDialog mConnectDialog;

    private MonthCalendarView mCalendarView;

    /**
     * Passed to ECTerminateTask: TERMINATE_TYPE_FINISH makes it finish the activity after logout,
     * while TERMINATE_TYPE_FAIL only logs out.
     */
    static final private int TERMINATE_TYPE_FINISH = 0;
    static final private int TERMINATE_TYPE_FAIL = 2;

    /**
     * Worker thread that keeps calling take() on mAudioFrameQueue; the per-frame work lives in
     * IECAudioFrameQueue.onTake. An InterruptedException thrown from take() ends the loop through
     * the catch.
     */
    private class AudioQueueProcess extends Thread {
        boolean interrupt;

        private AudioQueueProcess(String name) {
            super(name);
        }

        @Override
        public void run() {
            // Reset at start. onDestroy sets it to true and also calls interrupt(), so the loop
            // exits whether the thread is blocked in take() or between frames.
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
     * Same loop as AudioQueueProcess, for mVideoFrameQueue; the frames are written to the MP4 in
     * IECVideoFrameQueue.onTake.
     */
    private class VideoQueueProcess extends Thread {
        boolean interrupt;

        private VideoQueueProcess(String name) {
            super(name);
        }

        @Override
        public void run() {
            interrupt = false;
            while (!interrupt && !isInterrupted()) {
                try {
                    mVideoFrameQueue.take();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * Holds the activity through a WeakReference, so a delayed message waiting in the queue does
     * not keep a destroyed activity reachable.
     */
    private static class MyHandler extends Handler {
        private WeakReference<RemoteSdCardActivity> reference;

        public MyHandler(RemoteSdCardActivity reference) {
            this.reference = new WeakReference<RemoteSdCardActivity>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            reference.get().handleMsg(msg);
        }
    }

    /**
     * Starts the station connection with the password carried in msg.obj. It does nothing while a
     * connection is in progress or a handle is held, so repeated resumes do not open a second
     * connection.
     */
    private void handleMsg(Message msg) {
        if (msg.what == CONNECT_STATION_SUCCESS) {
            String password = (String) msg.obj;
            if (!mStationPeerConnector.isConnecting() && mHandle < 0) {
                mHandle = mStationPeerConnector.start(mUid, password);
            }
        }
    }

    /**
     * Opens RemotePlayBackActivity for the tapped recording and passes the current handle, so the
     * playback screen works on this connection. A position at or past the end of mVideoList is
     * ignored.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.d("LinkBell", "OnItemClicked");

            if (position < mVideoList.size()) {
                Intent intent = new Intent(RemoteSdCardActivity.this, RemotePlayBackActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("HANDLE", mHandle);
                intent.putExtra("PASSWORD", mPassword);
                intent.putExtra("FILENAME", mVideoList.get(position).mVideoName);
                intent.putExtra("isStationDev", isStationDev);
                intent.putExtra("macDev", mMacDev);
                // Set before the playback activity starts. When playback covers this screen,
                // onStop runs and sees the flag, so it keeps the connection open instead of
                // logging out.
                isStopForVideoPlay = true;
                RemoteSdCardActivity.this.startActivityForResult(intent, 0);
                // Highlights the tapped row; notifyDataSetInvalidated makes the list redraw its
                // rows with the new selection.
                mAdapter.setSelectItem(position);
                mAdapter.notifyDataSetInvalidated();
            }
        }
    };

    /**
     * Shared request and response object for the month record bitmap. Its year and month are
     * rewritten before each bitmap request, and for stations its MAC is set once in onCreate.
     */
    private ECRecordBitmapParam mRecordBitmapParam;

    /**
     * Request template for record-list pages. Each list response replaces it in the list command
     * callbacks, so the next page number and getTotalNum come from the last response.
     */
    private ECRecordListParam mRecordListParam;

    private List<RemoteVideoListItemInfo> mVideoList = new ArrayList<RemoteVideoListItemInfo>();
    private RemoteVideoListAdapter mAdapter;

    /**
     * Day flags of the displayed month from the last bitmap reply: bit n set means day n+1 has
     * recordings. Day 1 is bit 0 and day 5 is 1 << 4 = 16; a value of 0 means no recordings.
     */
    private int mRecordBitmap = 0x00000000;
    /**
     * Date picked on the calendar. Calendar.MONTH is 0-based, so every request sends it plus 1.
     */
    private Calendar mSelectedCalendar = Calendar.getInstance();
    /**
     * True from the launch of playback until the next onStop, which then skips logging out and
     * clears it.
     */
    private boolean isStopForVideoPlay = false;
    /**
     * Called when a connector prepares its connection; it shows the connecting dialog. Cancelling
     * that dialog with back finishes the activity, and a touch outside does not cancel it. Nothing
     * is shown once the activity is finishing or destroyed.
     */
    private void onPrepare()
    {
        if (isFinishing() || isDestroyed())
        {
            return;
        }
        mConnectDialog.setMessage(getString(R.string.ConnectingDot3));
        mConnectDialog.setCancelable(true);
        mConnectDialog.setCanceledOnTouchOutside(false);
        mConnectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                RemoteSdCardActivity.this.finish();
            }
        });
        mConnectDialog.show();
    }

    /**
     * Handles a connect result. On 0 it keeps the handle and asks for the bitmap of the selected
     * month, and the reply continues in toGetVideoData. Any other result closes the dialog and
     * goes to onConnectFail. A negative return from send means the command was not sent, so the
     * failure dialog appears at once instead of waiting for a callback.
     */
    private void toDoSuccess(int handle, int result, String peerName) {
        if (result == 0) {
            mHandle = handle;
            mRecordBitmapParam.setYear(mSelectedCalendar.get(Calendar.YEAR));
            // Calendar.MONTH is 0-based, so a month value of 2 is sent as 3.
            mRecordBitmapParam.setMonth(mSelectedCalendar.get(Calendar.MONTH) + 1);
            int ret;
            if (isStationDev) {
                Log.e("RemoteSd", "开始获取基站本月视频回放");
                ESRecordBitmapCommand command = new StationRecordBitmapCommand(mHandle, mRecordBitmapParam);
                ret = ECCommander.getInstance().send(command);
            } else {
                ECRecordBitmapCommand command = new EasyCamGetRecordBitmapByMonthCommand(mHandle, mRecordBitmapParam);
                ret = ECCommander.getInstance().send(command);
            }
            if (ret < 0) {
                mConnectDialog.dismiss();
                showGetRecordListFailDialog();
            }

        } else {
            mConnectDialog.dismiss();
            onConnectFail(result, peerName);
        }


    }

    /**
     * Maps the connect error code to a message: -1 is offline, -2 unauthorized, -6 timeout, -3 has
     * no text and anything else is unknown. It then logs out the handle without finishing and
     * offers Retry or Cancel. Retry stores the new handle from the connector's retry, which
     * reconnects with the uid and password of the last start.
     */
    private void onConnectFail(int errorCode, String peerName)
    {
        String reason;

        switch (errorCode) {
            case -6:
                reason = this.getString(R.string.Timeout);
                break;
            case -5:
                reason = this.getString(R.string.Unknown_Reason);
                break;
            case -4:
                reason = this.getString(R.string.Unknown_Reason);
                break;
            case -3:
                reason = "";
                break;
            case -2:
                reason = this.getString(R.string.Unauthorized);
                break;
            case -1:
                reason = this.getString(R.string.Camera_Offline);
                break;
            default:
                reason = this.getString(R.string.Unknown_Reason);
                break;
        }
        Log.d("LinkBell", "Connect fail:" + reason);
        // TERMINATE_TYPE_FAIL keeps the activity open so the retry dialog can stay on screen;
        // mHandle becomes -1 here.
        terminateConnection(true, TERMINATE_TYPE_FAIL);

        if (!isFinishing())
        {
            mConnectFailDialog = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")\n" + reason)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int i) {
                                    if (isStationDev) {
                                        mHandle = mStationPeerConnector.retry();
                                    } else {
                                        mHandle = mECPeerConnector.retry();
                                    }
                                }
                            })
                    .setNegativeButton(R.string.btn_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int i) {
                                    // 用户直接返回, 取消连接
                                    RemoteSdCardActivity.this.finish();
                                }
                            })
                    .create();

            mConnectFailDialog.show();
        }

    }

    /**
     * Drops the commands still queued in ECCommander, then logs out the current handle on a
     * background thread. mHandle is cleared at once, so onResume can open a new connection before
     * the logout finishes; ECTerminateTask took the old handle in its constructor.
     */
    private synchronized void terminateConnection(boolean sync, int type) {
        ECCommander.getInstance().dropAllCommand();
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), type);

        mHandle = -1;
    }

    /**
     * Reads the month bitmap. A positive value marks calendar days and, when the selected day's
     * bit is set, requests page 1 of that day's list. -1 means there is no memory card and shows a
     * dialog that finishes the activity, and any other value, 0 included, empties the list and
     * shows the no-record prompt. Example: 0x14 has bits 2 and 4 set, so days 3 and 5 have
     * recordings; with day 5 selected, 0x14 & (1 << 4) is 16, which is nonzero, so the list is
     * requested.
     */
    private void toGetVideoData(ECRecordBitmapParam param) {
        mRecordBitmap = param.getBitmap();
        Log.e("RemoteSd", "param.getBitmap()" + mRecordBitmap);
        if (param.getBitmap() > 0) {

            mCalendarView.setMonthFlagBitmap(param.getBitmap());
            // getSelectDay is 1-based, so the shift subtracts 1: day 1 tests bit 0.
            if ((param.getBitmap() & (1 << (mCalendarView.getCurrentMonthView().getSelectDay() -1))) == 0)
            {
                mConnectDialog.dismiss();
                mVideoList.clear();
                mAdapter.setSelectItem(-1);
                mAdapter.notifyDataSetChanged();
                mNoRecordPrompt.setVisibility(View.VISIBLE);
            } else {

                mRecordListParam.setYear(mCalendarView.getCurrentMonthView().getSelectYear());
                mRecordListParam.setMonth(mCalendarView.getCurrentMonthView().getSelectMonth() + 1);
                mRecordListParam.setDay(mCalendarView.getCurrentMonthView().getSelectDay());
                // A newly loaded day always starts at page 1, and toGetRecordList treats page 1 as
                // replacing the whole list.
                mRecordListParam.setPage(1);
                int ret;
                if (isStationDev) {

                    StationGetRecordListCommand command = new StationGetRecordListCommand(mHandle, mRecordListParam);
                    ret = ECCommander.getInstance().send(command);
                } else {

                    EasyCamGetRecordListCommand command = new EasyCamGetRecordListCommand(mHandle, mRecordListParam);
                    ret = ECCommander.getInstance().send(command);
                }
                if (ret < 0) {
                    mConnectDialog.dismiss();
                    showGetRecordListFailDialog();
                }
            }
        } else if (param.getBitmap() == -1) {
            mConnectDialog.dismiss();
            showNoTfCardPromptDialog();
        } else {
            mConnectDialog.dismiss();
            mVideoList.clear();
            mAdapter.setSelectItem(-1);
            mAdapter.notifyDataSetChanged();
            mNoRecordPrompt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies one page of the record list. Page 1 replaces mVideoList and shows the no-record
     * prompt when it is empty. A later page is appended, and an empty later page only shows a
     * toast saying there is no more data. A non-zero result leaves the list as it was; the dialog
     * is dismissed in every case, while the selection reset and setLoadCompleted happen only on
     * success.
     */
    private void toGetRecordList(ECRecordListParam param) {
        mConnectDialog.dismiss();
        if (param.getResult() == 0) {
            List<String> recordList = param.getRecordList();

            Log.d("RemoteSd","recordList "+ recordList.size());
            if (param.getPage() == 1) {
                mVideoList.clear();
                if (recordList.size() == 0) {
                    mNoRecordPrompt.setVisibility(View.VISIBLE);
                } else {

                    mNoRecordPrompt.setVisibility(View.GONE);
                    for (int i = 0; i < recordList.size(); i++) {
                        mVideoList.add(new RemoteVideoListItemInfo(recordList.get(i)));
                    }
                    // Sorting after every change keeps the whole list ordered, even when a later
                    // page holds names that belong among earlier ones.
                    Collections.sort(mVideoList, new RecordTimeComparator());
                }
            } else if (param.getPage() > 1) {
                if (recordList.size() == 0) {
                    ActivtyUtil.openToast(this, getString(R.string.pb_list_pull_up_refresh_no_more_data));
                } else {
                    for (int i = 0; i < recordList.size(); i++) {
                        mVideoList.add(new RemoteVideoListItemInfo(recordList.get(i)));
                    }
                    Collections.sort(mVideoList, new RecordTimeComparator());
                }
            }
            mAdapter.setSelectItem(-1);
            mAdapter.notifyDataSetChanged();
            mListView.setLoadCompleted();
        }
    }

    /**
     * Reads UID and isStationDev from the intent, and for stations also macDev and DEV_SN. It then
     * builds the request params and the connector of the matching type, wires the list, calendar
     * and load-more handlers, and starts the two frame-draining threads. No connection is opened
     * here; onResume does that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_sd_card);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mListView = (LoadMoreListView) findViewById(R.id.lv_remote_video_list);
        mCalendarView = (MonthCalendarView) findViewById(R.id.mcvCalendar);
        mSelectedMon = (TextView) findViewById(R.id.tv_remote_sd_card_selected_month);
        mNoRecordPrompt = (TextView) findViewById(R.id.tv_remote_sd_card_no_record_prompt);

        Intent intent = getIntent();
        mUid = intent.getStringExtra("UID");

        isStationDev = intent.getBooleanExtra("isStationDev", false);

        mToolbar.setTitle(R.string.remote_sd_card_title);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mDBHelper = new DevListDatabaseHelper(this);
        mRecordBitmapParam = new ECRecordBitmapParam();
        mSdFormatParam = new ECSdFormatParam();
        mRecordListParam = new ECRecordListParam();

        // For stations the MAC goes into both request params here, since the bitmap and list
        // requests are built from these objects.
        if (isStationDev) {
            mStationPeerConnector = new StationPeerConnector();
            mMacDev = intent.getStringExtra("macDev");
            mDevSn = intent.getStringExtra("DEV_SN");
            mRecordListParam.setmMac(mMacDev);
            mRecordBitmapParam.setMac(mMacDev);
        } else {
            mECPeerConnector = new EasyCamPeerConnector();
        }

        // The play and share buttons of a row report the row's full recording name, parenthesized
        // part included, as stored in mVideoList.
        mAdapter = new RemoteVideoListAdapter(this, mVideoList, new OnItemButtonClickListener() {
            @Override
            public void onPlayButtonClick(String videoName) {
                Intent intent = new Intent(RemoteSdCardActivity.this, RemotePlayBackActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("HANDLE", mHandle);
                intent.putExtra("PASSWORD", mPassword);
                intent.putExtra("FILENAME", videoName);
                intent.putExtra("isStationDev", isStationDev);
                intent.putExtra("macDev", mMacDev);
                isStopForVideoPlay = true;
                RemoteSdCardActivity.this.startActivityForResult(intent, 0);
                // Finds the row of videoName so it can be highlighted. When no name matches,
                // itemId ends equal to the list size and nothing is highlighted.
                int itemId = 0;
                for (RemoteVideoListItemInfo info : mVideoList) {
                    if (info.mVideoName.equals(videoName))
                        break;
                    itemId++;
                }
                if (itemId < mVideoList.size()) {
                    mAdapter.setSelectItem(itemId);
                    mAdapter.notifyDataSetInvalidated();
                }
            }

            @Override
            public void onShareButtonClick(String videoName) {
                // Builds the local file name by dropping the text from the first "(" through the
                // last ")" and turning ".avi" into ".mp4", with the station SN or camera UID in
                // front. Example: UID "CAM1" and "rec(3).avi" give "CAM1_rec.mp4". A cached file
                // is shared directly; otherwise the recording is downloaded by starting its
                // playback and recording the stream under that name.
                String fileNameRequest = "";
                int start = videoName.indexOf("(");
                int end = videoName.lastIndexOf(")");
                if (start != -1 && end != -1) {
                    fileNameRequest += videoName.substring(0, start);
                    fileNameRequest += videoName.substring(end + 1);
                } else {
                    fileNameRequest = videoName;
                }
                final String fileName;
                if (isStationDev) {
                    fileName = mDevSn + "_" + fileNameRequest.replace(".avi", ".mp4");
                } else {
                    fileName = mUid + "_" + fileNameRequest.replace(".avi", ".mp4");
                }

                if (isShareRecordFileCached(fileName))
                {
                    // Shares through a FileProvider content Uri with read permission granted, so
                    // the receiving app can open a file in this app's cache.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("video/mp4");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);    //读取Uri权限

                    File file = new File(Paths.getCacheDirectory(RemoteSdCardActivity.this.getBaseContext(), 2) + fileName);

                    Uri uri = FileProvider.getUriForFile(RemoteSdCardActivity.this, RemoteSdCardActivity.this.getPackageName() + ".provider", file);

                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    RemoteSdCardActivity.this.startActivity(Intent.createChooser(intent, RemoteSdCardActivity.this.getString(R.string.remote_sd_card_share_record)));
                } else {
                    // 显示等待录像下载对话框
                    mConnectDialog.setMessage(getString(R.string.remote_sd_card_share_record_downloading));
                    mConnectDialog.show();
                    // Both end flags start false for this download, so completion needs both end
                    // markers of this stream.
                    mIsVideoDownloadComplete = false;
                    mIsAudioDownloadComplete = false;
                    mDownloadingFileName = Paths.getCacheDirectory(RemoteSdCardActivity.this.getBaseContext(), 2) + fileName;
                    // Routes playback frames to mDownloadAVReceivedCallback, which accepts only
                    // frames whose handle and session match mHandle and mDownloadSessionNo.
                    EasyCamApi.getInstance().setPBAVStreamCallback(mDownloadAVReceivedCallback);
                    ECStartPlayRecordParam param = new ECStartPlayRecordParam();
                    // The request uses the full name, parentheses included, as the device listed
                    // it; only the local file name is trimmed.
                    param.setFileName(videoName);
                    int ret;
                    if (isStationDev) {
                        Log.e("RemoteSd", "发送基站的回放命令");
                        param.setmMacDev(mMacDev);
                        ESStartPlayRecordCommand command = new StationStartPlayRecordCommand(mHandle, param);
                        ret = ECCommander.getInstance().send(command);
                    } else {
                        ECStartPlayRecordCommand command = new EasyCamStartPlayRecordCommand(mHandle, param);
                        ret = ECCommander.getInstance().send(command);
                    }

                            if (ret < 0) {
                                mConnectDialog.dismiss();
                                showShareRecordFailDlg(getString(R.string.remote_sd_card_share_record_fail_msg_download_fail));
                            }
                    // The value returned by send is kept as the session number of this download,
                    // and the stream callbacks compare each frame's session with it. The MP4 file
                    // itself is created later, in toStartPlayRecordSuccess.
                    mDownloadSessionNo = ret;
                }
            }
        });

        mListView.setAdapter(mAdapter);
        mListView.setVerticalScrollBarEnabled(false);
        mListView.setSwipeDirection(1);

        // Asks for the next page of the selected day. getTotalNum comes from the last list
        // response, which replaced mRecordListParam, so the page number grows from the page that
        // response reported: after the page-1 reply this asks for page 2. A value of -1 ends
        // paging with a toast.
        mListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onloadMore() {

                if (mRecordListParam.getTotalNum() != -1) {

                    mConnectDialog.setMessage(getString(R.string.ConnectingDot3));
                    mConnectDialog.show();

                    mRecordListParam.setYear(mSelectedCalendar.get(Calendar.YEAR));
                    mRecordListParam.setMonth(mSelectedCalendar.get(Calendar.MONTH) + 1);
                    mRecordListParam.setDay(mSelectedCalendar.get(Calendar.DAY_OF_MONTH));
                    mRecordListParam.setPage(mRecordListParam.getPage() + 1);
                    int ret;
                    if (isStationDev) {
                        Log.e("RemoteSd", "mListView 获取基站的视频数据");
                        StationGetRecordListCommand command = new StationGetRecordListCommand(mHandle, mRecordListParam);
                        ret = ECCommander.getInstance().send(command);
                    } else {
                        EasyCamGetRecordListCommand command = new EasyCamGetRecordListCommand(mHandle, mRecordListParam);
                        ret = ECCommander.getInstance().send(command);
                    }

                    if (ret < 0) {
                        mConnectDialog.dismiss();
                        showGetRecordListFailDialog();
                    }
                } else {
                    mListView.setLoadCompleted();
                    ActivtyUtil.openToast(RemoteSdCardActivity.this, getString(R.string.pb_list_pull_up_refresh_no_more_data));
                }
            }
        });
        mListView.setOnItemClickListener(mOnItemClickListener);

        initSwipeListMenu();

        mCalendarView.setOnCalendarClickListener(new OnCalendarClickListener() {
            @Override
            public void onClickDate(int year, int month, int day) {
                mSelectedCalendar.set(Calendar.YEAR, year);
                mSelectedCalendar.set(Calendar.MONTH, month);
                mSelectedCalendar.set(Calendar.DAY_OF_MONTH, day);
                if (mRecordBitmap > 0 && ((mRecordBitmap & (1 << (day - 1))) != 0)) {

                    mConnectDialog.setMessage(getString(R.string.ConnectingDot3));
                    mConnectDialog.show();

                    mRecordListParam.setYear(year);
                    mRecordListParam.setMonth((month + 1));
                    mRecordListParam.setDay(day);
                    mRecordListParam.setPage(1);

                    int ret;
                    if (isStationDev) {
                        Log.e("RemoteSd", "mCalendarView 获取基站的视频数据");
                        StationGetRecordListCommand command = new StationGetRecordListCommand(mHandle, mRecordListParam);
                        ret = ECCommander.getInstance().send(command);
                    } else {
                        EasyCamGetRecordListCommand command = new EasyCamGetRecordListCommand(mHandle, mRecordListParam);
                        ret = ECCommander.getInstance().send(command);
                    }

                    if (ret < 0) {
                        mConnectDialog.dismiss();
                        showGetRecordListFailDialog();
                    }
                } else {
                    mVideoList.clear();
                    mAdapter.setSelectItem(-1);
                    mAdapter.notifyDataSetChanged();
                    mNoRecordPrompt.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageChange(int year, int month, int day) {
                mSelectedCalendar.set(Calendar.YEAR, year);
                mSelectedCalendar.set(Calendar.MONTH, month);
                mSelectedCalendar.set(Calendar.DAY_OF_MONTH, day);

                // getSelectMonth is 0-based, so a month value of 5 is shown as 6.
                mSelectedMon.setText(String.format(Locale.getDefault(), "%d/%d",
                        mCalendarView.getCurrentMonthView().getSelectYear(),
                        mCalendarView.getCurrentMonthView().getSelectMonth() + 1));

                mConnectDialog.show();

                mRecordBitmapParam.setYear(mSelectedCalendar.get(Calendar.YEAR));
                mRecordBitmapParam.setMonth(mSelectedCalendar.get(Calendar.MONTH) + 1);

                int ret;
                if (isStationDev) {
                    Log.e("RemoteSd", "获取基站的指定那天数据");
                    StationRecordBitmapCommand command = new StationRecordBitmapCommand(mHandle, mRecordBitmapParam);
                    ret = ECCommander.getInstance().send(command);
                } else {
                    EasyCamGetRecordBitmapByMonthCommand command = new EasyCamGetRecordBitmapByMonthCommand(mHandle, mRecordBitmapParam);
                    ret = ECCommander.getInstance().send(command);
                }

                if (ret < 0) {
                    mConnectDialog.dismiss();
                    showGetRecordListFailDialog();
                }
            }
        });

        // The first label comes from the current date, in the same year/month form that
        // onPageChange uses.
        mSelectedMon.setText(String.format(Locale.getDefault(), "%d/%d",
                mSelectedCalendar.get(Calendar.YEAR),
                mSelectedCalendar.get(Calendar.MONTH) + 1));

        // Every later call to show, dismiss or setMessage uses this dialog, including onPrepare
        // when a connector prepares the connection that onResume starts.
        mConnectDialog = new ProgressDialog(this);

        // The recorder is set up once here and torn down in onDestroy; every createMp4File and
        // closeMp4File call falls between the two.
        this.mMP4Recorder.initialize();

        // Both threads run from here until onDestroy stops and joins them.
        mVideoQueueProcess = new VideoQueueProcess("DOWNLOAD_VIDEO");
        mVideoQueueProcess.start();

        mAudioQueueProcess = new AudioQueueProcess("DOWNLOAD_AUDIO");
        mAudioQueueProcess.start();

    }

    /**
     * RemotePlayBackActivity returns the handle it ended with as its result code, and this screen
     * adopts it as mHandle so later commands use the same connection. A negative code is taken as
     * well, and the following onResume then opens a new connection.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0) {
            Log.d("LinkBell", "Renew handle to:" + resultCode);
            mHandle = resultCode;
        }
    }

    private void initSwipeListMenu()
    {
    }

    /**
     * End-of-stream flags of the current download. Each queue's onTake sets its flag when it sees
     * its zero-length marker, and the flags are read and written only under mMP4RecorderSyncObj.
     */
    private boolean mIsVideoDownloadComplete;
    private boolean mIsAudioDownloadComplete;
    /**
     * Final path of the MP4 being downloaded. The recorder writes to this path plus ".cache", and
     * the file is renamed to this path when the download completes.
     */
    private String mDownloadingFileName;
    /**
     * Receives playback frames from EasyCamApi and moves them into the frame queues. Frames of
     * another handle or session are ignored. While a queue holds PB_*_FRAME_BUF_SIZE frames or
     * more, the callback sleeps in 100 ms steps until a worker drains it, so the delivering thread
     * waits instead of dropping frames.
     */
    private class DownloadAVReceivedCallback implements EasyCamApi.EasyCamPlaybackStreamCallback
    {
        @Override
        public void receiveVideoStream(int handle, byte[] data, int len, int frameSerial, long timeTick, int frameType, int videoWidth, int videoHeight, int session)
        {
            if (handle == mHandle && session == mDownloadSessionNo)
            {
                while (mVideoFrameQueue.size() >= PB_VIDEO_FRAME_BUF_SIZE)
                {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                try
                {
                    // If the queue still rejects the frame, the IllegalStateException is logged
                    // and that frame is skipped.
                    mVideoFrameQueue.add(data, len, frameSerial, timeTick, frameType, videoWidth, videoHeight, 0, session);
                } catch (IllegalStateException e)
                {
                    Log.d("LinkBell", "Queue is full");
                }
            }
        }

        @Override
        public void receiveAudioStream(int handle, byte[] data, int len, int frameSerial, long timeTick, int session)
        {
            if (handle == mHandle && session == mDownloadSessionNo)
            {
                while (mAudioFrameQueue.size() >= PB_AUDIO_FRAME_BUF_SIZE)
                {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                mAudioFrameQueue.add(data, len, frameSerial, timeTick, session);
            }
        }

        /**
         * Marks the end of the recording by queueing a zero-length frame in both queues, and each
         * queue's onTake treats bufLen 0 as its end marker. The one-byte array only gives the
         * queue a non-null buffer; len 0 is what counts.
         */
        @Override
        public void playRecordEnd(int handle, int session)
        {
            if (handle == mHandle && session == mDownloadSessionNo)
            {
                while (mVideoFrameQueue.size() >= PB_VIDEO_FRAME_BUF_SIZE)
                {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                try
                {
                    // 空帧表示录像结束
                    byte[] data = new byte[1];
                    mVideoFrameQueue.add(data, 0, 0, 0, 0, 0, 0, 0, session);
                    mAudioFrameQueue.add(data, 0, 0, 0, session);
                } catch (IllegalStateException e)
                {
                    Log.d("LinkBell", "Queue is full");
                }
            }
        }
    }

    /**
     * Video queue whose onTake copies each frame into one reusable direct buffer and writes it to
     * the MP4. It writes only while mIsRecording is true, that is after createMp4File succeeded
     * and before closeMp4File. A frame has to fit in MAX_VIDEO_FRAME_SIZE (512 KiB), since
     * ByteBuffer.put throws BufferOverflowException past the capacity.
     */
    private class IECVideoFrameQueue extends ECVideoFrameQueue
    {
        private final int MAX_VIDEO_FRAME_SIZE = 512 * 1024;
        private ByteBuffer mH264ByteBuffer;

        private IECVideoFrameQueue(int size)
        {
            super(size);

            mH264ByteBuffer = ByteBuffer.allocateDirect(MAX_VIDEO_FRAME_SIZE);
        }

        @Override
        protected void finalize() throws Throwable {
            mH264ByteBuffer = null;
            System.gc();
            super.finalize();
        }

        /**
         * A zero-length frame marks the end of the download. Whichever of the two queues reaches
         * its marker second sees the other's flag already set and finishes the file. Because each
         * queue tests the other's flag and sets its own under mMP4RecorderSyncObj, exactly one of
         * them triggers completion.
         */
        @Override
        protected boolean onTake(byte[] buf, int bufLen, int frameSerial, long gopTimeStamp, int frameType, int width, int height, int reserved, int session)
        {
            if (bufLen == 0)
            {
                if (!isFinishing() && mConnectDialog.isShowing())
                {
                    mConnectDialog.dismiss();
                }

                synchronized (mMP4RecorderSyncObj) {
                    if (mIsAudioDownloadComplete)
                    {
                        onDownloadRecordComplete();
                    }
                    mIsVideoDownloadComplete = true;
                }
                return true;
            }

            synchronized (mMP4RecorderSyncObj)
            {
                if (mH264ByteBuffer != null && mMP4Recorder != null && mIsRecording)
                {
                    // rewind sets the position back to 0 so each frame starts at the front of the
                    // buffer; bufLen tells the recorder how many bytes are valid.
                    mH264ByteBuffer.rewind();
                    mH264ByteBuffer.put(buf, 0, bufLen);
                    mMP4Recorder.writeVideoData(mH264ByteBuffer, bufLen, gopTimeStamp);
                }

                return true;
            }
        }
    }

    /**
     * Audio queue that encodes the incoming audio into AAC for the MP4. Incoming bytes pile up in
     * encPcmBuf until one encoder frame of aacEncFrameLen bytes is there. Each full frame is
     * encoded into mAACBuf and written, and the leftover bytes move to the front.
     */
    private class IECAudioFrameQueue extends ECAudioFrameQueue
    {
        private byte[] encPcmBuf = new byte[4096];
        private byte[] mAACBuf = new byte[4096];
        private int encPcmBufLen = 0;
        private int aacEncFrameLen = 0;
        private int aacTimeStamp = 0;
        private ByteBuffer mAACByteBuffer;

        private IECAudioFrameQueue(int size)
        {
            super(size);

            mAACByteBuffer = ByteBuffer.allocateDirect(4096);

            // aacEncFrameLen is the byte count that one encode call consumes, as returned by init,
            // which gets 16000 and 1.
            aacEncFrameLen = AACDecoder.getInstance().init(16000, 1);
        }

        private void releaseAACEncoder()
        {
            AACDecoder.getInstance().deinit();
        }

        @Override
        protected boolean onTake(byte[] buf, int bufLen, int frameSerial, long timeTick, int session)
        {
            // Same end-marker handshake as in the video queue, with the flags swapped. After it,
            // processing goes on to the buffering step, where a zero-length chunk adds no bytes.
            if (bufLen == 0)
            {
                if (!isFinishing() && mConnectDialog.isShowing())
                {
                    mConnectDialog.dismiss();
                }

                synchronized (mMP4RecorderSyncObj) {
                    if (mIsVideoDownloadComplete)
                    {
                        onDownloadRecordComplete();
                    }
                    mIsAudioDownloadComplete = true;
                }
            }
            synchronized (mMP4RecorderSyncObj) {
                if (mMP4Recorder != null && mIsRecording && mAACBuf != null) {
                    // A chunk is appended only if the total stays below the buffer's 4096 bytes;
                    // otherwise it is left out. Example: with 3000 bytes pending, a 1200-byte
                    // chunk would make 4200, so it is not copied.
                    if ((encPcmBufLen + bufLen) < encPcmBuf.length) {
                        System.arraycopy(buf, 0, encPcmBuf, encPcmBufLen, bufLen);
                        encPcmBufLen += bufLen;
                    }

                    // Example: if aacEncFrameLen were 2048 and 2500 bytes were pending, one frame
                    // is encoded, encPcmBufLen drops to 452 and those 452 bytes move to index 0,
                    // and the loop stops because 452 < 2048. A frame's bytes are consumed even
                    // when encode returns 0 or less, so no frame is tried twice.
                    while (encPcmBufLen >= aacEncFrameLen) {
                        int cnt = AACDecoder.getInstance().encode(encPcmBuf, aacEncFrameLen, mAACBuf);
                        if (cnt > 0) {
                            mAACByteBuffer.rewind();
                            mAACByteBuffer.put(mAACBuf, 0, cnt);

                            mMP4Recorder.writeAudioData(mAACByteBuffer, cnt, aacEncFrameLen);
                            aacTimeStamp += 64;
                        }
                        encPcmBufLen -= aacEncFrameLen;
                        System.arraycopy(encPcmBuf, aacEncFrameLen, encPcmBuf, 0, encPcmBufLen);
                    }
                }

                return true;
            }
        }
    }

    /**
     * Single callback instance that the share path installs with setPBAVStreamCallback; onDestroy
     * sets the callback back to null.
     */
    private DownloadAVReceivedCallback mDownloadAVReceivedCallback = new DownloadAVReceivedCallback();

    /**
     * Capacity of each queue. The stream callbacks wait while a queue holds this many frames.
     */
    private final int PB_VIDEO_FRAME_BUF_SIZE = 255;
    private final int PB_AUDIO_FRAME_BUF_SIZE = 255;
    private IECVideoFrameQueue mVideoFrameQueue = new IECVideoFrameQueue(PB_VIDEO_FRAME_BUF_SIZE);
    private IECAudioFrameQueue mAudioFrameQueue = new IECAudioFrameQueue(PB_AUDIO_FRAME_BUF_SIZE);

    /**
     * Temporary ".cache" file that the recorder writes; it is renamed to mDownloadingFileName once
     * both streams have ended.
     */
    private File mRecordFile;
    private EasyRecord mMP4Recorder = new EasyRecord();
    /**
     * True only between a successful createMp4File and closeMp4File. Both onTake methods write
     * only while it is set.
     */
    private boolean mIsRecording = false;
    /**
     * Guards the recorder, mIsRecording and the two end flags across the two worker threads, the
     * UI thread and onDestroy.
     */
    private final Object mMP4RecorderSyncObj = new Object();
    /**
     * Session of the current download, taken from the return value of ECCommander.send; it is set
     * to -1 when the device lacks session numbers.
     */
    private int mDownloadSessionNo;

    /**
     * Returns whether fileName already exists in the share cache directory, creating the directory
     * first if it is missing. A failed mkdirs returns false, which sends the caller down the
     * download path.
     */
    protected boolean isShareRecordFileCached(String fileName)
    {
        String cacheDir = Paths.getCacheDirectory(this, 2);

        File file = new File(cacheDir);
        if (!file.exists())
        {
            Log.d("LinkBell", "Cache dir not exist, now create");
            if (!file.mkdirs())
            {
                Log.e("LinkBell", "Create cache dir:" + cacheDir + " failed");
                return false;
            }
        }

        return new File(cacheDir + "/" + fileName).exists();
    }

    /**
     * Runs on whichever worker thread saw the second end marker. It closes the MP4, renames the
     * ".cache" file to its final name and opens the share chooser. If recording never started, for
     * example because createMp4File failed, nothing is closed or renamed.
     */
    private void onDownloadRecordComplete()
    {
        synchronized (mMP4RecorderSyncObj)
        {
            if (mMP4Recorder != null && mIsRecording)
            {
                mMP4Recorder.closeMp4File();
                mIsRecording = false;
                if (mRecordFile != null)
                {
                    // Writing under a different name until now means a half-written MP4 never
                    // passes isShareRecordFileCached.
                    mRecordFile.renameTo(new File(mDownloadingFileName));
                }
            }
        }

        // Shared only when the MP4 was written and renamed to its final name.
        if (!isFinishing() && new File(mDownloadingFileName).exists())
        {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("video/mp4");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);    //读取Uri权限

            File file = new File(mDownloadingFileName);
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);

            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent, getString(R.string.remote_sd_card_share_record)));
        }
    }

    /**
     * Shows msg in a dialog whose OK only dismisses it; unlike the other failure dialogs it leaves
     * the activity open.
     */
    private void showShareRecordFailDlg(String msg)
    {
        if (!isFinishing())
        {
            mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.remote_sd_card_share_record_fail_title)
                    .setMessage(msg)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    })
                    .create();
            mCustomAlertDialog.show();
        }
    }

    /**
     * Shown when the device does not report session numbers. It cannot be cancelled, and its OK
     * button finishes the activity.
     */
    private void showFWVersionTooOldAlertDialog()
    {
        if (!isFinishing())
        {
            mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.fw_version_too_old_alert_title)
                    .setMessage(getString(R.string.fw_version_too_old_alert_msg))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            RemoteSdCardActivity.this.finish();
                        }
                    })
                    .create();
            mCustomAlertDialog.setCancelable(false);
            mCustomAlertDialog.show();
        }
    }

    /**
     * 显示SD卡信息对话框
     *
     * @param recordOn   当前状态(true：连续录像=开 false=连续录像=关)
     */
    private void showSdCardFormatDlg(boolean recordOn, int totalMB, int estimateDays, ECDevInfoParam devinfoparam) {
        // Builds the card info dialog from the fetched device info: total size, estimated
        // recording days, a cycle-record switch and a format button. Toggling the switch sends a
        // set command at once. Formatting is refused with a toast for stations and otherwise asks
        // for confirmation first.
        if (!this.isFinishing()) {
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
            builder.setTitle(R.string.remote_sd_card_info);
            LayoutInflater flater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View contentView = flater.inflate(R.layout.sd_info_dlg, null);
            final Switch cycleRecordSwitch = (Switch) contentView.findViewById(R.id.sd_info_dlg_cycle_record_switch);
            TextView formatButton = (TextView) contentView.findViewById(R.id.btn_foramt_sd_card);
            final TextView sdCardTotalSize = (TextView) contentView.findViewById(R.id.sd_info_dlg_total_size);
            final TextView sdCardDays = (TextView) contentView.findViewById(R.id.sd_info_dlg_estimate_record_days);

            builder.setContentView(contentView);

            cycleRecordSwitch.setChecked(recordOn);
            cycleRecordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ECDevInfoParam devParam = new ECDevInfoParam();
                    // Checked means record mode 0 and unchecked means 1, which matches recordOn =
                    // getRecordMode() == 0 in the get callbacks.
                    devParam.setRecordMode(!isChecked ? 1 : 0);
                    int ret;
                    if (isStationDev) {
                        // For stations the other settings are copied from the fetched info, so the
                        // set command carries their current values along with the new record mode.
                        devParam.setTalkVol(devinfoparam.getTalkVol());
                        devParam.setTimeZone(devinfoparam.getTimeZone());
                        devParam.setTimeDst(devinfoparam.getTimeDst());
                        devParam.setIndicatorEnable(devinfoparam.getIndicatorEnable());
                        ESDevInfoSetCommand command = new StationDevInfoSetCommand(mHandle, devParam);
                        ret = ECCommander.getInstance().send(command);
                    } else {
                        ECDevInfoSetCommand command = new EasyCamDevInfoSetCommand(mHandle, devParam);
                        ret = ECCommander.getInstance().send(command);
                    }

                    if (ret < 0) {
                        mConnectDialog.dismiss();
                        showGetParamFailDialog();
                    }
                }
            });

            // Sizes of 1024 MB or more show in G with one decimal: 2048 gives "2.0G", while 512
            // gives "512M".
            if (totalMB >= 1024) {
                sdCardTotalSize.setText(String.format(Locale.getDefault(), "%.1fG", (float) totalMB / 1024));
            } else {
                sdCardTotalSize.setText(String.format(Locale.getDefault(), "%dM", totalMB));
            }
            sdCardDays.setText(String.format(Locale.getDefault(), "%d%s", estimateDays, getString(R.string.remote_sd_card_days)));

            formatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isStationDev) {
                        ActivtyUtil.openToast(RemoteSdCardActivity.this, getString(R.string.station_sdcard_format_tips));
                    } else {
                        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(RemoteSdCardActivity.this);
                        builder.setTitle(R.string.remote_sd_card_format);
                        builder.setMessage(R.string.remote_sd_card_format_alert);
                        builder.setPositiveButton(R.string.remote_sd_card_format_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mConnectDialog.setMessage(getString(R.string.remote_sd_card_formating));
                                mConnectDialog.show();

                                int ret;
                                if (isStationDev) {
                                    ret = -1;
                                } else {
                                    // The callback refreshes the size and days text views of the
                                    // still-open info dialog with the values after formatting.
                                    EasyCamSdFormatCommand command = new EasyCamSdFormatCommand(mHandle, mSdFormatParam, new SdFormatCallback() {
                                        @Override
                                        public void onFormated(int formatRet, int totalMB, int freeMB, int estimateDays) {
                                            mConnectDialog.dismiss();
                                            toSdFormatSuccess(formatRet, totalMB, freeMB, estimateDays, sdCardTotalSize, sdCardDays);
                                        }
                                    });
                                    ret = ECCommander.getInstance().send(command);
                                }

                                if (ret < 0) {
                                    mConnectDialog.dismiss();
                                    ActivtyUtil.openToast(RemoteSdCardActivity.this, getString(R.string.remote_sd_card_format_fail));
                                }

                            }
                        });

                        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        CustomAlertDialog dlg = builder.create();
                        dlg.setCanceledOnTouchOutside(false);
                        dlg.show();
                    }
                }
            });

            CustomAlertDialog dlg = builder.create();
            dlg.setCanceledOnTouchOutside(true);
            dlg.show();
        }
    }

    /**
     * Receives the format outcome; on failure the sizes and days are 0.
     */
    interface SdFormatCallback
    {
        void onFormated(int formatRet, int totalMB, int freeMB, int estimateDays);
    }

    /**
     * On success, shows the new card sizes and clears every record trace on this screen: bitmap 0,
     * no calendar flags, an empty list and the no-record prompt. Any other code only shows the
     * failure toast.
     */
    private void toSdFormatSuccess(int formatRet, int totalMB, int freeMB, int estimateDays, TextView sdCardTotalSize, TextView sdCardDays)
    {
        if (formatRet == ECSdFormatParam.SD_FORMAT_RESULT_SUCCESS)
        {
            if (totalMB >= 1024) {
                sdCardTotalSize.setText(String.format(Locale.getDefault(), "%.1fG", (float) totalMB / 1024));
            } else {
                sdCardTotalSize.setText(String.format(Locale.getDefault(), "%dM", totalMB));
            }
            sdCardDays.setText(String.format(Locale.getDefault(), "%d%s", estimateDays, getString(R.string.remote_sd_card_days)));
            mRecordBitmap = 0;
            mRecordBitmapParam.setBitmap(mRecordBitmap);
            mCalendarView.setMonthFlagBitmap(mRecordBitmapParam.getBitmap());
            mVideoList.clear();
            mAdapter.setSelectItem(-1);
            mAdapter.notifyDataSetChanged();
            mNoRecordPrompt.setVisibility(View.VISIBLE);
            ActivtyUtil.openToast(this, getString(R.string.remote_sd_card_format_success));
        } else
        {
            ActivtyUtil.openToast(this, getString(R.string.remote_sd_card_format_fail));
        }
    }

    /**
     * Failure dialog for the device-info get and set commands. It cannot be cancelled, and OK
     * finishes the activity.
     */
    private void showGetParamFailDialog()
    {
        if (!isFinishing())
        {
            mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.doorbell_setting_get_param_fail))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            RemoteSdCardActivity.this.finish();
                        }
                    })
                    .create();
            mCustomAlertDialog.setCancelable(false);
            mCustomAlertDialog.show();
        }
    }

    /**
     * Failure dialog for bitmap and list requests. It cannot be cancelled, and OK finishes the
     * activity.
     */
    private void showGetRecordListFailDialog()
    {
        if (!isFinishing())
        {
            mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.remote_sd_card_get_list_fail))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            RemoteSdCardActivity.this.finish();
                        }
                    })
                    .create();
            mCustomAlertDialog.setCancelable(false);
            mCustomAlertDialog.show();
        }
    }

    /**
     * Shown when the bitmap reply is -1; OK finishes the activity.
     */
    private void showNoTfCardPromptDialog()
    {
        if (!isFinishing())
        {
            mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.remote_video_playback_fail_tf_not_exist))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            RemoteSdCardActivity.this.finish();
                        }
                    })
                    .create();
            mCustomAlertDialog.setCancelable(false);
            mCustomAlertDialog.show();
        }
    }

    /**
     * Second step of a share download. On result 0 with session-number support, it creates the
     * ".cache" MP4 at the reported video size and sets mIsRecording; from then on, queued frames
     * are written. Frames taken before that are dropped without being written. A device without
     * session numbers gets mDownloadSessionNo -1 and the firmware dialog.
     */
    private void toStartPlayRecordSuccess(ECStartPlayRecordParam param)
    {
        if (param.getResult() == 0)
        {
            if (param.getSupportSessionNo())
            {
                mRecordFile = new File(mDownloadingFileName + ".cache");
                // createMp4File returns 0 on success. The last argument is 16000, the same value
                // given to the audio encoder's init.
                if (mMP4Recorder.createMp4File(mRecordFile.getAbsolutePath(), param.getVideoWidth(), param.getVideoHeight(), 16000) != 0)
                {
                    mConnectDialog.dismiss();
                    showShareRecordFailDlg(getString(R.string.remote_sd_card_share_record_fail_msg_create_file_fail));
                } else
                {
                    mIsRecording = true;
                }
            } else
            {
                mConnectDialog.dismiss();
                mDownloadSessionNo = -1;
                showFWVersionTooOldAlertDialog();
            }
        } else
        {
            mConnectDialog.dismiss();
            showShareRecordFailDlg(getString(R.string.remote_sd_card_share_record_fail_msg_download_fail));
        }
    }

    /**
     * Reloads the device password from column 5 of the device's database row on every resume; a
     * missing row or a query error leaves it null. Camera connections start at once, while station
     * connections go through a message delayed by 300 ms. Both start only when no connection is in
     * progress and mHandle is negative, so coming back from playback with a valid handle keeps
     * using that connection.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        Cursor devConfigCursor = null;
        String pswd = null;
        if (mUid != null)
        {
            try
            {
                devConfigCursor = mDBHelper.query(mUid);
                devConfigCursor.moveToFirst();
                pswd = devConfigCursor.getString(5);
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            // Closed outside the try so the cursor is released even when reading it threw.
            if (devConfigCursor != null)
            {
                devConfigCursor.close();
            }
        }

        mPassword = pswd;

        if (mCustomAlertDialog != null && mCustomAlertDialog.isShowing())
        {
            mCustomAlertDialog.dismiss();
        }

        if (isStationDev) {
            Message message = mHandler.obtainMessage();
            // The password travels in msg.obj, so handleMsg starts the station with the value read
            // here.
            message.obj = pswd;
            message.what = CONNECT_STATION_SUCCESS;
            mHandler.sendMessageDelayed(message, 300);
        } else {
            if (!mECPeerConnector.isConnecting() && mHandle < 0)
            {
                mHandle = mECPeerConnector.start(mUid, pswd);
            }
        }

        Log.d("LinkBell", "Start connect to:" + mUid + ",handle:" + mHandle);
    }

    /**
     * Logs out whenever the screen stops for any reason other than opening playback, so the
     * connection stays open only while this screen or its playback is in front. Clearing the flag
     * afterwards makes the next stop log out normally.
     */
    @Override
    protected void onStop()
    {
        if (!isStopForVideoPlay) {
            terminateConnection(true, TERMINATE_TYPE_FAIL);
        }

        if (mConnectFailDialog != null && mConnectFailDialog.isShowing())
        {
            mConnectFailDialog.dismiss();
        }
        // A station connect still waiting to start is dropped; onResume posts it again.
        mHandler.removeMessages(CONNECT_STATION_SUCCESS);
        isStopForVideoPlay = false;
        super.onStop();
    }

    /**
     * Tears down in an order that keeps the workers away from released resources. The recorder is
     * closed and set to null under the lock, which both onTake methods check. The stream callback
     * is removed so no more frames arrive, and the queues are cleared before the threads are
     * stopped and joined. Only then are the AAC encoder released and the database closed.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        synchronized (mMP4RecorderSyncObj)
        {
            mMP4Recorder.closeMp4File();
            mIsRecording = false;
            mMP4Recorder.deInitialize();
            mMP4Recorder = null;
        }

        if (mConnectDialog != null && mConnectDialog.isShowing())
        {
            mConnectDialog.dismiss();
        }
        EasyCamApi.getInstance().setPBAVStreamCallback(null);
        mVideoFrameQueue.clear();
        // Both the flag and interrupt() are used: interrupt() breaks a thread out of a blocked
        // take(), and the flag ends a loop that is between frames.
        mVideoQueueProcess.interrupt();
        mVideoQueueProcess.interrupt = true;

        mAudioFrameQueue.clear();
        mAudioQueueProcess.interrupt = true;
        mAudioQueueProcess.interrupt();

        try {
            mVideoQueueProcess.join();
            mAudioQueueProcess.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mAudioFrameQueue.releaseAACEncoder();
        mDBHelper.close();
    }

    /**
     * Converts dp to pixels with the screen density: at density 2.0, 8 dp gives 16 px, and the int
     * cast drops any fraction.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.remote_sd_action_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home finishes the screen. The SD info item fetches device info; on success the callback
     * opens showSdCardFormatDlg, and on failure it shows showGetParamFailDialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_sd_info) {
            mConnectDialog.setMessage(getString(R.string.ConnectingDot3));
            mConnectDialog.show();

            ECDevInfoParam devParam = new ECDevInfoParam();
            int ret;
            if (isStationDev) {
                StationDevInfoGetCommand command = new StationDevInfoGetCommand(mHandle, devParam);
                ret = ECCommander.getInstance().send(command);
            } else {
                EasyCamDevInfoGetCommand command = new EasyCamDevInfoGetCommand(mHandle, devParam);
                ret = ECCommander.getInstance().send(command);
            }

            if (ret < 0) {
                mConnectDialog.dismiss();
                showGetParamFailDialog();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * List adapter over the same list object as mVideoList, so changes to mVideoList appear after
     * notifyDataSetChanged. mSelectItem is the highlighted row, -1 for none, and callers reset it
     * whenever the list content changes.
     */
    public class RemoteVideoListAdapter extends BaseAdapter
    {
        private Context context;
        private List<RemoteVideoListItemInfo> videoItems;
        private OnItemButtonClickListener mOnButtonClickListener;
        private int mSelectItem = -1;

        private RemoteVideoListAdapter(Context context, List<RemoteVideoListItemInfo> videoItems, OnItemButtonClickListener onItemButtonClickListener)
        {
            this.context = context;
            this.videoItems = videoItems;
            this.mOnButtonClickListener = onItemButtonClickListener;
        }

        @Override
        public int getCount()
        {
            return videoItems.size();
        }

        @Override
        public Object getItem(int position)
        {
            return videoItems.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent)
        {
            ViewHolder holder = null;

            // Rows are recycled. Button listeners are attached once per new view and read the
            // recording name from the button tag; the tag is rewritten on every bind, so a reused
            // row reports its current recording.
            if (view == null)
            {
                holder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.remote_video_list_item, null);

                holder.videoName = (TextView) view.findViewById(R.id.tv_remote_video_list_name);
                holder.playButton = (Button) view.findViewById(R.id.btn_remote_video_list_play);
                holder.shareButton = (Button) view.findViewById(R.id.btn_remote_video_list_share);
                view.setTag(holder);

                holder.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("LinkBell", "Play button onclick");
                        if (mOnButtonClickListener != null) {
                            mOnButtonClickListener.onPlayButtonClick((String) v.getTag());
                        }
                    }
                });

                holder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("LinkBell", "Share button onclick");
                        if (mOnButtonClickListener != null) {
                            mOnButtonClickListener.onShareButtonClick((String) v.getTag());
                        }
                    }
                });
            } else
            {
                holder = (ViewHolder) view.getTag();
            }

            if (position == mSelectItem)
            {
                view.setBackgroundColor(RemoteSdCardActivity.this.getResources().getColor(R.color.remote_sdcard_video_list_item_selected_bg));
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }

            holder.playButton.setTag(mVideoList.get(position).mVideoName);
            holder.shareButton.setTag(mVideoList.get(position).mVideoName);

            // The display name drops the text from the first "(" through the last ")", so
            // "rec(3).avi" shows as "rec.avi"; a name without both parentheses shows unchanged.
            int start = videoItems.get(position).mVideoName.indexOf("(");
            int end = videoItems.get(position).mVideoName.lastIndexOf(")");

            String displayName = "";
            if (start != -1 && end != -1)
            {
                displayName += videoItems.get(position).mVideoName.substring(0, start);
                displayName += videoItems.get(position).mVideoName.substring(end+1);
            } else {
                displayName = videoItems.get(position).mVideoName;
            }

            holder.videoName.setText(displayName);
            return view;
        }

        void setSelectItem(int position) {
            this.mSelectItem = position;
        }

        class ViewHolder
        {
            TextView videoName;
            Button playButton;
            Button shareButton;
        }
    }

    /**
     * Both methods receive the full recording name stored in the button tag.
     */
    public interface OnItemButtonClickListener
    {
        void onPlayButtonClick(String videoName);
        void onShareButtonClick(String videoName);
    }

    /**
     * One list row; mVideoName is the name exactly as the device returned it.
     */
    class RemoteVideoListItemInfo
    {
        String mVideoName;

        private RemoteVideoListItemInfo(String name) {
            mVideoName = name;
        }
    }

    /**
     * Camera format command that turns every outcome into one onFormated call: the device's sizes
     * on success, or the format code with zeros otherwise. A failed command reports
     * SD_FORMAT_RESULT_FAIL_UNKOWN, and nothing is reported once the activity is finishing.
     */
    private class EasyCamSdFormatCommand extends ECSdFormatCommand
    {
        private SdFormatCallback mCallback;

        EasyCamSdFormatCommand(int handle, ECSdFormatParam param, SdFormatCallback callback)
        {
            super(handle, param);
            this.mCallback = callback;
        }

        @Override
        protected void onCommandSuccess(ECSdFormatCommand command, ECSdFormatParam retParam) {
            if (!isFinishing()) {
                if (retParam.getFormatRet() == ECSdFormatParam.SD_FORMAT_RESULT_SUCCESS) {
                    mCallback.onFormated(ECSdFormatParam.SD_FORMAT_RESULT_SUCCESS, retParam.getSdTotalMB(), retParam.getSdFreeMB(), retParam.getEstimateRecordDays());
                } else {
                    mCallback.onFormated(retParam.getFormatRet(), 0, 0, 0);
                }
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            if (!isFinishing()) {
                mCallback.onFormated(ECSdFormatParam.SD_FORMAT_RESULT_FAIL_UNKOWN, 0, 0, 0);
            }
        }
    }

    /**
     * Station counterpart of EasyCamSdFormatCommand. It calls the base callbacks first, and its
     * success path reports without checking isFinishing.
     */
    private class StationFormatCommand extends ESSdFormatCommand {
        private SdFormatCallback mStationCallBack;

        public StationFormatCommand(int handle, ECSdFormatParam param, SdFormatCallback callback) {
            super(handle, param);
            mStationCallBack = callback;
        }

        @Override
        protected void onCommandSuccess(ESSdFormatCommand command, ECSdFormatParam retParam) {
            super.onCommandSuccess(command, retParam);
            if (retParam.getFormatRet() == ECSdFormatParam.SD_FORMAT_RESULT_SUCCESS) {
                mStationCallBack.onFormated(ECSdFormatParam.SD_FORMAT_RESULT_SUCCESS, retParam.getSdTotalMB(), retParam.getSdFreeMB(), retParam.getEstimateRecordDays());
            } else {
                mStationCallBack.onFormated(retParam.getFormatRet(), 0, 0, 0);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            if (!isFinishing()) {
                mStationCallBack.onFormated(ECSdFormatParam.SD_FORMAT_RESULT_FAIL_UNKOWN, 0, 0, 0);
            }
        }
    }

    /**
     * Acknowledges a cycle-record change by closing the progress dialog; on failure it shows the
     * failure dialog, whose OK finishes the activity.
     */
    private class EasyCamDevInfoSetCommand extends ECDevInfoSetCommand
    {
        EasyCamDevInfoSetCommand(int a_sHandle, ECDevInfoParam param)
        {
            super(a_sHandle, param);
        }

        protected void onCommandSuccess(ECDevInfoGetCommand command, ECDevInfoParam retParam)
        {
            Log.d("LinkBell", "EasyCamDevInfoSetCommand onCommandSuccess");
            if (!isFinishing())
            {
                mConnectDialog.dismiss();
            }
        }

        @Override
        protected void onCommandFail(int errorCode)
        {
            Log.e("LinkBell", "EasyCamDevInfoSetCommand onCommandFail, errorCode:" + errorCode);
            if (!isFinishing())
            {
                mConnectDialog.dismiss();
                showGetParamFailDialog();
            }
        }
    }

    /**
     * Fetches device info for the SD info menu item, then opens the card dialog with recordOn true
     * when the record mode is 0.
     */
    private class EasyCamDevInfoGetCommand extends ECDevInfoGetCommand
    {
        private EasyCamDevInfoGetCommand(int a_sHandle, ECDevInfoParam param)
        {
            super(a_sHandle, param);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoGetCommand command, ECDevInfoParam retParam)
        {
            Log.d("LinkBell", "ECDevInfoGetCommand onCommandSuccess");
            if (!isFinishing())
            {
                mConnectDialog.dismiss();
                showSdCardFormatDlg(retParam.getRecordMode() == 0, retParam.getSdTotalMB(), retParam.getEstimateRecordDays(), retParam);
            }
        }

        @Override
        protected void onCommandFail(int errorCode)
        {
            Log.e("LinkBell", "ECDevInfoGetCommand onCommandFail, errorCode:" + errorCode);
            if (!isFinishing())
            {
                mConnectDialog.dismiss();
                showGetParamFailDialog();
            }
        }
    }

    /**
     * Reply to the camera start-playback request of a share download; success continues in
     * toStartPlayRecordSuccess.
     */
    private class EasyCamStartPlayRecordCommand extends ECStartPlayRecordCommand
    {
        private EasyCamStartPlayRecordCommand(int sHandle, ECStartPlayRecordParam param)
        {
            super(sHandle, param);
        }

        @Override
        protected void onCommandSuccess(ECStartPlayRecordCommand command, ECStartPlayRecordParam retParam)
        {
            if (!isFinishing())
            {
                toStartPlayRecordSuccess(retParam);
            }
        }

        @Override
        protected void onCommandFail(int errorCode)
        {
            if (!isFinishing())
            {
                mConnectDialog.dismiss();
                showShareRecordFailDlg(getString(R.string.remote_sd_card_share_record_fail_msg_download_fail));
            }
        }
    }

    /**
     * Camera month-bitmap request. The reply goes to toGetVideoData, and a failure shows the
     * list-failure dialog, whose OK finishes the activity.
     */
    private class EasyCamGetRecordBitmapByMonthCommand extends ECRecordBitmapCommand {
        EasyCamGetRecordBitmapByMonthCommand(int a_sHandle, ECRecordBitmapParam param) {
            super(a_sHandle, param);
        }

        @Override
        protected void onCommandSuccess(ECRecordBitmapCommand command, ECRecordBitmapParam retParam) {
            if (!isFinishing()) {
                toGetVideoData(retParam);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                showGetRecordListFailDialog();
            }
        }
    }
    /**
     * Station variant of the month-bitmap request; it calls the base callbacks before the shared
     * handling.
     */
    private class StationRecordBitmapCommand extends ESRecordBitmapCommand {

        public StationRecordBitmapCommand(int a_sHandle, ECRecordBitmapParam param) {
            super(a_sHandle, param);
        }

        @Override
        protected void onCommandSuccess(ESRecordBitmapCommand command, ECRecordBitmapParam retParam) {
            super.onCommandSuccess(command, retParam);
            Log.e("RemoteSd", "基站获取本月录像成功");
            if (!isFinishing()) {
                toGetVideoData(retParam);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                showGetRecordListFailDialog();
            }
        }
    }

    /**
     * Record-list page request. The response param replaces mRecordListParam even while the
     * activity is finishing, so paging continues from it.
     */
    private class EasyCamGetRecordListCommand extends ECGetRecordListCommand {
        EasyCamGetRecordListCommand(int sHandle, ECRecordListParam param) {
            super(sHandle, param);
        }

        @Override
        protected void onCommandSuccess(ECGetRecordListCommand command, ECRecordListParam param) {
            Log.d("LinkBell", "ECGetRecordListCommand success");
            mRecordListParam = param;
            if (!isFinishing()) {
                toGetRecordList(param);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                showGetRecordListFailDialog();
            }
        }
    }


    /**
     * Station variant of the start-playback reply; it calls the base callbacks and then the same
     * handling as the camera one.
     */
    private class StationStartPlayRecordCommand extends ESStartPlayRecordCommand {

        public StationStartPlayRecordCommand(int sHandle, ECStartPlayRecordParam param) {
            super(sHandle, param);
        }

        @Override
        protected void onCommandSuccess(ESStartPlayRecordCommand command, ECStartPlayRecordParam retParam) {
            super.onCommandSuccess(command, retParam);
            if (!isFinishing()) {
                toStartPlayRecordSuccess(retParam);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                showShareRecordFailDlg(getString(R.string.remote_sd_card_share_record_fail_msg_download_fail));
            }
        }
    }

    /**
     * Station variant of the record-list request; it also adopts the response param as the next
     * page template.
     */
    private class StationGetRecordListCommand extends ESGetRecordListCommand {

        public StationGetRecordListCommand(int sHandle, ECRecordListParam param) {
            super(sHandle, param);
        }

        @Override
        protected void onCommandSuccess(ESGetRecordListCommand command, ECRecordListParam param) {
            super.onCommandSuccess(command, param);
            Log.e("RemoteSd", "获取当天视频列表成功");
            mRecordListParam = param;
            if (!isFinishing()) {
                toGetRecordList(param);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                showGetRecordListFailDialog();
            }
        }
    }


    /**
     * Station variant of the device-info set command used by the cycle-record switch.
     */
    private class StationDevInfoSetCommand extends ESDevInfoSetCommand {

        public StationDevInfoSetCommand(int a_sHandle, ECDevInfoParam param) {
            super(a_sHandle, param);
        }

        @Override
        protected void onCommandSuccess(ESDevInfoSetCommand command, ECDevInfoParam retParam) {
            super.onCommandSuccess(command, retParam);
            if (!isFinishing()) {
                mConnectDialog.dismiss();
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
     * Station variant of the device-info get command that opens the card info dialog.
     */
    private class StationDevInfoGetCommand extends ESDevInfoGetCommand {

        public StationDevInfoGetCommand(int a_sHandle, ECDevInfoParam param) {
            super(a_sHandle, param);
        }

        @Override
        protected void onCommandSuccess(ESDevInfoGetCommand command, ECDevInfoParam retParam) {
            super.onCommandSuccess(command, retParam);
            Log.d("LinkBell", "StationDevInfoGetCommand onCommandSuccess");
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                showSdCardFormatDlg(retParam.getRecordMode() == 0, retParam.getSdTotalMB(), retParam.getEstimateRecordDays(), retParam);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            Log.e("LinkBell", "StationDevInfoGetCommand onCommandFail, errorCode:" + errorCode);
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                showGetParamFailDialog();
            }
        }
    }

    /**
     * Logs out one handle on a background thread, with logoutStation or logOut depending on the
     * device type. The handle is taken at construction, because terminateConnection resets mHandle
     * right away.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mLocalHandle = -1;
        private int mType = TERMINATE_TYPE_FINISH;

        private ECTerminateTask(int a_sHandle)
        {
            mLocalHandle = a_sHandle;
        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // params[0] is the terminate type passed to executeOnExecutor.
            mType = params[0];
            int ret;
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            if (isStationDev) {
                ret = EasyCamApi.getInstance().logoutStation(mLocalHandle);
            } else {
                ret = EasyCamApi.getInstance().logOut(mLocalHandle);
            }
            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A connection started since then keeps its handle.
            if (mHandle == mLocalHandle) {
                mHandle = -1;
            }
            // Only TERMINATE_TYPE_FINISH closes the screen; TERMINATE_TYPE_FAIL leaves it open for
            // the retry dialog or a later resume.
            if (mType == TERMINATE_TYPE_FINISH) {
                RemoteSdCardActivity.this.finish();
            }
        }

    }

    /**
     * Camera connector that remembers the last uid and password, so retry reconnects with them. A
     * connect result is dropped when the activity is finishing or when its handle differs from
     * mHandle, which filters out results of a connection that has since been replaced or
     * terminated.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {
        static final private int CONNECT_TIMEOUT = 30000;

        private String mUid;
        private String mPassword;

        public int start(String uid, String password)
        {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            mUid = uid;
            mPassword = password;
            // start returns the connection handle, which the caller stores in mHandle before the
            // result arrives; onConnectResult compares against it.
            return super.start(7, uid, password, BroastAddr.getAddr(RemoteSdCardActivity.this.getApplicationContext()), CONNECT_TIMEOUT, 0, 0);
        }

        public int retry()
        {
            return start(mUid, mPassword);
        }

        @Override
        protected void onPreparedConnection(int handle, String peerName)
        {
            onPrepare();
        }

        @Override
        protected void onConnectResult(int handle, String peerName, int nType, int nNatType, int nMode, int result)
        {
            if (isFinishing())
            {
                return;
            }
            if (mHandle != handle)
            {
                Log.d("LinkBell", "Ignore old connect result");
                return;
            }
            toDoSuccess(handle, result, peerName);
        }

        /**
         * A timeout is treated as connect error -1, giving the offline message with Retry; any
         * other cancel finishes the activity.
         */
        @Override
        protected void onConnectCancelled(String peerName, boolean isTimeout)
        {
            if (!isFinishing())
            {
                mConnectDialog.dismiss();
            }
            if (!isTimeout)
            {
                // 用户主动 取消了
                RemoteSdCardActivity.this.finish();
            } else
            {
                // 用户登陆超时, 则连接失败
                onConnectFail(-1, peerName);
            }
        }
    }

    /**
     * 基站连接
     */
    private class StationPeerConnector extends ESPeerConnector {
        static final private int CONNECT_TIMEOUT = 30000;

        private String mStaUid;
        private String mStaPassword;

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start station connect to peer:" + uid);
            mStaUid = uid;
            mStaPassword = password;
            return super.start(7, uid, "", mStaPassword, CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            return start(mStaUid, mStaPassword);
        }

        @Override
        protected void onPreparedConnection(int handle, String peerName) {
            onPrepare();
        }

        @Override
        protected void onConnectResult(int handle, String peerName, int nType, int nNatType, int nMode, int result) {

            Log.d("LinkBell", "station connect success" + result);
            if (result == 0) {
                toDoSuccess(handle, result, peerName);
            } else {
                Log.d("LinkBell", "station errorCode:" + result);
                onConnectFail(result, peerName);
            }

        }

        @Override
        protected void onConnectCancelled(String peerName, boolean isTimeout) {
            if (!isTimeout) {
                // 用户主动 取消了
                RemoteSdCardActivity.this.finish();
            } else {
                // 用户登陆超时, 则连接失败
                onConnectFail(-1, peerName);
            }
        }
    }

    /**
     * Reverses natural string order, so "rec_b" sorts before "rec_a".
     */
    public class RecordTimeComparator implements Comparator<RemoteVideoListItemInfo> {
        /**
         * 按照名称倒序排列
         */
        @Override
        public int compare(RemoteVideoListItemInfo mItem, RemoteVideoListItemInfo nItem) {
            return nItem.mVideoName.compareTo(mItem.mVideoName);
        }
    }

    /**
     * Request object reused by the camera format command; created in onCreate.
     */
    private ECSdFormatParam mSdFormatParam;
}
