/*
 * Shows a screen that searches the local Wi-Fi network for the station whose UID came in the
 * starting intent. It offers a next step once the station is found, or a retry once the search
 * gives up. Each attempt starts a background thread that works out the subnet broadcast address
 * and starts the SDK's device search. It also starts a 100 ms timer task that polls the SDK's
 * device list. Timer and thread results reach the UI only as messages to a handler bound to the
 * main thread, and every new attempt first stops the previous one through a synchronized stop
 * method.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.DevListInfo;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

public class StationDiscoveryActivity extends SwipeBackBaseActivity {

    private Toolbar mToolbar;
    private TextView mTvDiscoveryStatus;
    private TextView mTvDiscoveryPrompt;
    private TextView mTvDiscoveryPrompt2;
    private LinearLayout mLLDiscoveryPrompt;
    private TextView mTvDiscovery;
    private Button mBtnNext;
    private Button mBtnRetry;
    private ProgressBar mProgressBar;
    private String mUid;
    private int mDevType;

    /**
     * Runs the search start for the current attempt; stopSearchStation joins it and sets it back
     * to null before a new one is made.
     */
    private Thread mDiscoveryThread;
    /**
     * Created once in onCreate and reused by every retry; only the scheduled task is swapped, and
     * the timer itself is cancelled in onDestroy.
     */
    private Timer mSearchResultCheckTimer;
    private TimerTask mSearchResultCheckTimerTask;


    private final static int MSG_ID_SEARCH_STATION_SUCCESS = 0;
    private final static int MSG_ID_SEARCH_STATION_FAIL_GET_BROADCAST_IP_FAILED = 1;
    private final static int MSG_ID_SEARCH_STATION_FAIL_DID_NOT_FIND_STATION = 2;

    /**
     * Elapsed time of the current attempt, counted in 100 ms timer ticks and reset to zero by each
     * startSearchStation.
     */
    private int mTotalSearchTimeMS = 0;

    /**
     * Created while the activity is built on the main thread, so its messages are handled there
     * even when sent from the timer or discovery thread.
     */
    private MyHandler mHandler = new MyHandler(this);

    private static class MyHandler extends Handler {
        /**
         * Held weakly so that queued messages do not keep a finished activity alive; messages that
         * arrive after it is collected are dropped.
         */
        private WeakReference<StationDiscoveryActivity> reference;

        MyHandler(StationDiscoveryActivity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            StationDiscoveryActivity activity = reference.get();
            if (activity != null) {
                activity.handleMsg(msg);
            }
        }
    }

    public void handleMsg(Message msg) {
        switch (msg.what) {
            case MSG_ID_SEARCH_STATION_SUCCESS:
                mProgressBar.setVisibility(View.GONE);
                mTvDiscoveryStatus.setTextColor(Color.rgb(50, 205, 50));//绿色
                mTvDiscoveryStatus.setText(R.string.station_discover_successfully);
                mLLDiscoveryPrompt.setVisibility(View.GONE);
                mTvDiscovery.setVisibility(View.GONE);
                mBtnRetry.setVisibility(View.GONE);
                mBtnNext.setVisibility(View.VISIBLE);
                break;

            // Only the spinner is hidden here; the status text and buttons stay as
            // startSearchStation left them.
            case MSG_ID_SEARCH_STATION_FAIL_GET_BROADCAST_IP_FAILED:
                mProgressBar.setVisibility(View.GONE);
                break;

            case MSG_ID_SEARCH_STATION_FAIL_DID_NOT_FIND_STATION:
                mTvDiscoveryStatus.setTextColor(Color.rgb(255, 0, 0));
                mTvDiscoveryStatus.setText(R.string.station_discover_failed);
                mLLDiscoveryPrompt.setVisibility(View.VISIBLE);
                mTvDiscoveryPrompt.setText(R.string.station_discover_failed_tips_1);
                mTvDiscoveryPrompt2.setText(R.string.station_discover_failed_tips_2);
                mProgressBar.setVisibility(View.GONE);
                mBtnRetry.setVisibility(View.VISIBLE);
                mBtnNext.setVisibility(View.GONE);
                mTvDiscovery.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_station_discovery);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTvDiscoveryStatus = (TextView) findViewById(R.id.tv_station_discovery_status);
        mTvDiscoveryPrompt = (TextView) findViewById(R.id.tv_station_discovery_prompt);
        mTvDiscoveryPrompt2 = (TextView) findViewById(R.id.tv_station_discovery_prompt2);
        mLLDiscoveryPrompt = (LinearLayout) findViewById(R.id.ll_station_discovery_prompt);
        mTvDiscovery = (TextView) findViewById(R.id.tv_station_discovery);
        mProgressBar = (ProgressBar) findViewById(R.id.pb_station_discovery);
        mBtnNext = (Button) findViewById(R.id.btn_station_discovery_next);
        mBtnRetry = (Button) findViewById(R.id.btn_station_discovery_retry);


        // A missing UID extra leaves mUid null, and then no device list entry can match it.
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mUid = getIntent().getStringExtra("UID");

        mToolbar.setTitle(R.string.station_discover_title);
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mBtnNext.setOnClickListener(mOnClickListener);
        mBtnRetry.setOnClickListener(mOnClickListener);

        mSearchResultCheckTimer = new Timer();
        startSearchStation();

    }

    private void startSearchStation() {
        // Stopping first joins any earlier discovery thread and cancels its timer task, so two
        // attempts never poll or count at once.
        stopSearchStation();

        mTotalSearchTimeMS = 0;

        mDiscoveryThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress broadcastAddress = getBroadcastAddress();
                    if (broadcastAddress != null) {
                        String bca = broadcastAddress.toString();
                        EasyCamApi.getInstance().startSearchDev(15000, bca);
                    } else {
                        mHandler.sendEmptyMessage(MSG_ID_SEARCH_STATION_FAIL_GET_BROADCAST_IP_FAILED);
                    }
                } catch (IOException io) {
                    Log.e("LinkBell", "Get broadcast address fail:" + io.getMessage());
                    mHandler.sendEmptyMessage(MSG_ID_SEARCH_STATION_FAIL_GET_BROADCAST_IP_FAILED);
                }
            }
        });

        mDiscoveryThread.start();

        if (mSearchResultCheckTimerTask != null) {
            mSearchResultCheckTimerTask.cancel();
        }

        mSearchResultCheckTimerTask = new SearchResultCheckTimerTask();
        // Polls every 100 ms with no initial delay, so about 100 ticks pass before the 10000 ms
        // limit in the task ends the attempt.
        mSearchResultCheckTimer.schedule(mSearchResultCheckTimerTask, 0, 100);

        int colorPrimary = getResources().getColor(R.color.colorPrimary);
        mTvDiscoveryStatus.setTextColor(colorPrimary);
        mTvDiscoveryStatus.setText(R.string.station_discovering_tips);
        mTvDiscovery.setText(R.string.station_discover_wait_tips);

        //set layout visibility
        mTvDiscovery.setVisibility(View.VISIBLE);
        mLLDiscoveryPrompt.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mBtnRetry.setVisibility(View.GONE);
        mBtnNext.setVisibility(View.GONE);
    }

    /**
     * Synchronized because it is called from the main thread and from the timer thread.
     * stopSearchDev is called before join so that the search call blocking the discovery thread
     * can return.
     */
    private synchronized void stopSearchStation() {
        if (mDiscoveryThread != null) {
            try {
                EasyCamApi.getInstance().stopSearchDev();
                mDiscoveryThread.join();
                mDiscoveryThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (mSearchResultCheckTimerTask != null) {
            mSearchResultCheckTimerTask.cancel();
            mSearchResultCheckTimerTask = null;
        }
    }


    /**
     * 获取广播地址
     */
    private InetAddress getBroadcastAddress() throws IOException {
        android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wm.getDhcpInfo();
        if (dhcp == null) {
            System.out.println("Could not get broadcast address");
            return null;
        }
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        // DhcpInfo stores the first octet in the lowest byte, so shifting by k*8 yields the octets
        // in address order.
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }

    @Override
    protected void onDestroy() {
        // Stops the search before cancelling the timer, so no task is still running against a
        // timer that has been cancelled.
        stopSearchStation();
        mSearchResultCheckTimer.cancel();
        super.onDestroy();
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mBtnNext) {
                stopSearchStation();
                // Leaves the search screen in place behind the next step; the search is stopped
                // first so the SDK is no longer scanning.
                Intent intent = new Intent(StationDiscoveryActivity.this, AddDeviceStep2_2Activity.class);
                intent.putExtra("FROM", 0);
                intent.putExtra("UID", mUid);
                intent.putExtra("DEV_TYPE", mDevType);
                startActivity(intent);
            } else if (v == mBtnRetry) {
                startSearchStation();
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }



    private class SearchResultCheckTimerTask extends TimerTask {

        @Override
        public void run() {

            //搜索时间
            mTotalSearchTimeMS += 100;

            boolean foundTheStation = false;
            // The limit is checked before the list is read, so a station that appears on the final
            // tick is reported as not found.
            if (mTotalSearchTimeMS >= 10000) {
                stopSearchStation();
                mHandler.sendEmptyMessage(MSG_ID_SEARCH_STATION_FAIL_DID_NOT_FIND_STATION);
                //未搜索到
                return;
            }

            DevListInfo[] allDevList = EasyCamApi.getInstance().getDevList();
            if (allDevList != null) {
                // A null list, meaning nothing has been received yet, leaves foundTheStation false
                // and the task simply waits for the next tick.
                for (DevListInfo devItem : allDevList) {
                    if (devItem.uid.equals(mUid)) {
                        foundTheStation = true;
                        break;
                    }
                }
            }

            //判断是否收到回复
            if (foundTheStation) {
                stopSearchStation();
                mHandler.sendEmptyMessage(MSG_ID_SEARCH_STATION_SUCCESS);
            }
        }
    }


}
