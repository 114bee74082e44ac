/*
 * The app's main screen, with a drawer of saved devices, a live view area and an event-message
 * list. onResume reloads the device rows and messages and listens for new-message broadcasts. Each
 * loaded device gets an online check by a short connect that logs out at once; a station (type 14)
 * gets one check per paired device, made through the station. Drawer actions open settings and
 * playback screens, start a software-decoded live view, toggle push or delete a device. Slow calls
 * run on worker threads that report back to the main thread through MyHandler.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ESDevListParam;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.DeviceListAdapter;
import com.rallaria.linkbell.sdk.decoder.H264Decoder;
import com.rallaria.linkbell.sdk.adapter.DeviceSelectDetailsAdapter;
import com.rallaria.linkbell.sdk.adapter.MessageListAdapter;
import com.rallaria.linkbell.sdk.model.DeviceItemInfo;
import com.rallaria.linkbell.sdk.model.DeviceSelectItemInfo;
import com.rallaria.linkbell.sdk.model.MsgItemInfo;
import com.rallaria.linkbell.sdk.service.LinkBellService;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.FileCache;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.StreamView;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen. Its drawer holds the saved devices, each with its online state found by
 * connecting to it, and the menu.
 */
public class DoorBellMainActivity extends AppCompatActivity {
    /**
     * The what codes posted by the worker threads in deleteDevice and switchNotification and
     * handled by handleMsg.
     */
    private static final int MSG_ID_DEVICE_DELETED = 0x0000;
    private static final int MSG_ID_NOTIFICATION_CHANGED = 0x0001;
    private static final int MSG_ID_SUBSCRIBE_FAIL = 0x0002;
    /**
     * Upper bound in bytes of one compressed video frame: 1024 * 512 = 524,288. Each LiveView
     * copies frames into a direct buffer of this size, so larger frames are dropped.
     */
    private static final int MAX_VIDEO_FRAME_SIZE = 1024 * 512;

    private DrawerLayout mDrawerLayout;
    /**
     * Filled by loadDeviceList; the position tag on each row view and the station callback's
     * position both index into this list.
     */
    private final List<DeviceItemInfo> mDeviceList = new ArrayList<>();
    private DeviceListAdapter mDeviceListAdapter;
    private DevListDatabaseHelper mDBHelper;
    private final Gson mGson = new Gson();
    /**
     * Created during construction on the main thread, so handleMsg runs there even when messages
     * come from worker threads.
     */
    private final MyHandler mHandler = new MyHandler(this);
    private LinkBellService.LinkBellServiceBinder mServiceBinder;
    private ServiceConnection mServiceConn;
    private FileCache mFileCache;
    private StreamView mStreamView;
    private LiveView mLiveView;
    private final List<MsgItemInfo> mMsgList = new ArrayList<>();
    /**
     * Parallel to mMsgList: index i holds the database id and UID of message i, and loadMessages
     * rebuilds all three lists together.
     */
    private final List<Long> mMsgIds = new ArrayList<>();
    private final List<String> mMsgUids = new ArrayList<>();
    private MessageListAdapter mMessageListAdapter;
    /** The device whose messages are shown, null for all */
    private String mMsgFilterUid;
    /**
     * Selection mode shows check boxes and the delete button. A long press enters it; back, a
     * delete or switching the filter leaves it.
     */
    private boolean mIsSelectingMsg;
    private final BroadcastReceiver mNewMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads under the current filter and selection mode, so a new message appears
            // without leaving the screen.
            loadMessages();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_door_bell_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                R.string.drawer_menu_open, R.string.drawer_menu_close);
        mDrawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        mDBHelper = new DevListDatabaseHelper(this);
        mFileCache = new FileCache(this);

        mStreamView = new StreamView(this, Bitmap.Config.ARGB_8888);
        FrameLayout liveViewLayout = findViewById(R.id.layout_live_view);
        liveViewLayout.addView(mStreamView);
        // Sizes the live area to 16:9 of the screen width: 1080 px wide gives 1080 * 9 / 16 = 607
        // px high after integer division.
        liveViewLayout.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels * 9 / 16;

        ListView deviceListView = findViewById(R.id.lv_device_list);
        mDeviceListAdapter = new DeviceListAdapter(this, mDeviceList, mOnDeviceClickListener);
        mDeviceListAdapter.setOnStationItemClickListener(mOnStationDeviceClickListener);
        deviceListView.setAdapter(mDeviceListAdapter);
        deviceListView.setEmptyView(findViewById(R.id.tv_device_list_empty));

        // The service is started as well as bound, so unbinding in onDestroy does not by itself
        // stop it.
        startService(new Intent(this, LinkBellService.class));
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mServiceBinder = (LinkBellService.LinkBellServiceBinder) service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mServiceBinder = null;
            }
        };
        bindService(new Intent(this, LinkBellService.class), mServiceConn, BIND_AUTO_CREATE);

        RecyclerView messageListView = findViewById(R.id.rv_message_list);
        messageListView.setLayoutManager(new LinearLayoutManager(this));
        mMessageListAdapter = new MessageListAdapter(this, mMsgList);
        mMessageListAdapter.setOnItemClickListener(mOnMessageClickListener);
        messageListView.setAdapter(mMessageListAdapter);
        findViewById(R.id.tv_message_list_title).setOnClickListener(v -> showMessages(null));
        findViewById(R.id.btn_message_delete).setOnClickListener(v -> deleteSelectedMessages());

        findViewById(R.id.tv_drawer_menu_add_device).setOnClickListener(v -> showDeviceTypeChooser(false, null));
        findViewById(R.id.tv_drawer_menu_media).setOnClickListener(v -> startActivity(new Intent(this, PhotoListActivity.class)));
        findViewById(R.id.tv_drawer_menu_faq).setOnClickListener(v -> startActivity(new Intent(this, FAQActivity.class)));
        findViewById(R.id.tv_drawer_menu_push_diagnosis).setOnClickListener(
                v -> startActivity(new Intent(this, FCMDiagnosisActivity.class)));

        // The drawer opens at launch, since the device list lives there.
        mDrawerLayout.openDrawer(GravityCompat.START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadDeviceList();
        loadMessages();
        // The receiver is registered only while resumed; messages that arrive while paused are
        // picked up by the loadMessages call on the next resume.
        LocalBroadcastManager.getInstance(this).registerReceiver(mNewMessageReceiver,
                new IntentFilter(LinkBellService.ACTION_NEW_MESSAGE));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNewMessageReceiver);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Ends the live session and saves its last picture as the thumbnail before the screen is
        // hidden.
        stopLiveView();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        unbindService(mServiceConn);
        mDBHelper.close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer, then leaves selection mode, and only then leaves the
        // screen.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (mIsSelectingMsg) {
            setMessageSelecting(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Reads the saved devices and starts checking whether each is online.
     */
    private void loadDeviceList() {
        // The list is rebuilt from the database on every resume, and every online check starts
        // again.
        mDeviceList.clear();
        try (Cursor cursor = mDBHelper.loadAllName()) {
            while (cursor.moveToNext()) {
                DeviceItemInfo device = new DeviceItemInfo();
                device.mDevType = cursor.getInt(1);
                device.mDevName = cursor.getString(2);
                device.mUid = cursor.getString(3);
                // Values are read by column index into the fields below; column 5 is not stored
                // but passed on as the connect password.
                device.mHasSetupDone = cursor.getInt(6);
                device.mNotficationToken = cursor.getInt(8);
                device.mMsgToken = cursor.getString(9);
                device.mPairedDevList = cursor.getString(13);
                // Uses the same key format that LiveView.stop saves under for a directly connected
                // device.
                device.mImg = mFileCache.getBitmap("Thumbnail_" + device.mUid + "_large");
                mDeviceList.add(device);
                checkOnline(device, cursor.getString(5));
            }
        }
        mDeviceListAdapter.notifyDataSetChanged();
    }

    private void checkOnline(DeviceItemInfo device, String password) {
        // 14 is the type the chooser offers as a station; any other type is checked with a direct
        // connect.
        if (device.mDevType != 14) {
            new DeviceOnlineChecker(device).start(password);
            return;
        }

        // A station shows the state of each paired device.
        List<ESDevListParam.ESDevListInfo> pairedList = getPairedList(device);
        // All checkers of one station share this list instance, so each one serialises the whole
        // list, including the other checkers' results so far.
        for (ESDevListParam.ESDevListInfo paired : pairedList) {
            new PairedDeviceOnlineChecker(device, pairedList, paired).start(password);
        }
    }

    private List<ESDevListParam.ESDevListInfo> getPairedList(DeviceItemInfo station) {
        List<ESDevListParam.ESDevListInfo> list = null;
        try {
            // Null or malformed JSON gives an empty list, and a parse error is logged.
            list = mGson.fromJson(station.mPairedDevList,
                    new TypeToken<ArrayList<ESDevListParam.ESDevListInfo>>() {
                    }.getType());
        } catch (Exception e) {
            Log.e("LinkBell", "Parse paired device list fail:" + e.getMessage());
        }
        return list == null ? new ArrayList<>() : list;
    }

    private class DeviceOnlineChecker extends ECPeerConnector {
        private final DeviceItemInfo mDevice;

        DeviceOnlineChecker(DeviceItemInfo device) {
            mDevice = device;
        }

        void start(String password) {
            super.start(7, mDevice.mUid, password, BroastAddr.getAddr(getApplicationContext()), 30000, 0, 0);
        }

        @Override
        protected void onConnectResult(int handle, String uid, int a, int b, int eventChannel, int result) {
            // 1 if the connect succeeded, else 0. The session exists only for this check and is
            // closed right away.
            mDevice.mOnlineStatus = (result == 0) ? 1 : 0;
            DeviceSessionActivity.logOutInBackground(handle, false);
            mDeviceListAdapter.notifyDataSetChanged();
        }
    }

    private class PairedDeviceOnlineChecker extends ESPeerConnector {
        private final DeviceItemInfo mStation;
        private final List<ESDevListParam.ESDevListInfo> mPairedList;
        private final ESDevListParam.ESDevListInfo mPaired;

        PairedDeviceOnlineChecker(DeviceItemInfo station, List<ESDevListParam.ESDevListInfo> pairedList,
                                  ESDevListParam.ESDevListInfo paired) {
            mStation = station;
            mPairedList = pairedList;
            mPaired = paired;
        }

        void start(String password) {
            super.start(7, mStation.mUid, mPaired.mDevMac, password, 30000, 0, 0);
        }

        @Override
        protected void onConnectResult(int handle, String uid, int a, int b, int eventChannel, int result) {
            mPaired.mOnlineStatus = (result == 0) ? 1 : 0;
            // The result is stored in the shared list entry, so the list is serialised back into
            // the station's in-memory mPairedDevList; the database is not written.
            mStation.mPairedDevList = mGson.toJson(mPairedList);
            // true selects the station logout, matching the station connect above.
            DeviceSessionActivity.logOutInBackground(handle, true);
            mDeviceListAdapter.notifyDataSetChanged();
        }
    }

    private final DeviceListAdapter.DeviceListOnClickListener mOnDeviceClickListener = (view, action) -> {
        // Each row view carries its list position as its tag.
        DeviceItemInfo device = mDeviceList.get((Integer) view.getTag());
        switch (action) {
            case DeviceListAdapter.DEV_LIST_BTN_THUMBNAIL:
                // A direct device has no MAC, so the live view connects to the UID itself.
                startLiveView(device.mUid, null, "Thumbnail_" + device.mUid + "_large");
                break;

            case DeviceListAdapter.DEV_LIST_BTN_DELETE:
                confirmDelete(() -> deleteDevice(device));
                break;

            case DeviceListAdapter.DEV_LIST_BTN_SETTING:
                startActivity(new Intent(this, DoorBellSettingActivity.class).putExtra("UID", device.mUid)
                        .putExtra("DEV_NAME", device.mDevName).putExtra("DEV_TYPE", device.mDevType)
                        .putExtra("NEW_FW", device.mNewFWCheckStatus));
                break;

            case DeviceListAdapter.DEV_LIST_BTN_LIGHT_SETTING:
                startActivity(new Intent(this, LightSettingActivity.class).putExtra("UID", device.mUid));
                break;

            case DeviceListAdapter.DEV_LIST_BTN_REMOTE_PLAYBACK:
                startActivity(new Intent(this, RemoteSdCardActivity.class).putExtra("UID", device.mUid)
                        .putExtra("isStationDev", false));
                break;

            case DeviceListAdapter.DEV_LIST_BTN_ALARM:
                showMessages(device.mUid);
                break;

            case DeviceListAdapter.DEV_LIST_BTN_DISTURB:
                switchNotification(device);
                break;

            default:
                break;
        }
    };

    private final DeviceListAdapter.StationDeviceOnClickListener mOnStationDeviceClickListener =
            (index, flag, position, stationList) -> {
                DeviceItemInfo station = mDeviceList.get(position);
                if (flag == DeviceListAdapter.DEV_LIST_BTN_THUMBNAIL) {
                    ESDevListParam.ESDevListInfo paired = stationList.get(index);
                    // A paired device's thumbnail is keyed by its serial, while the connect goes
                    // through the station UID with the device's MAC.
                    startLiveView(station.mUid, paired.mDevMac, "Thumbnail_" + paired.mDevSn + "_large");
                } else if (flag == DeviceListAdapter.DEV_LIST_BTN_SETTING) {
                    ESDevListParam.ESDevListInfo paired = stationList.get(index);
                    startActivity(new Intent(this, DoorBellSettingActivity.class).putExtra("UID", station.mUid)
                            .putExtra("DEV_NAME", paired.mDevName).putExtra("DEV_TYPE", paired.mDevType)
                            .putExtra("NEW_FW", paired.mNewestVersionCode).putExtra("macDev", paired.mDevMac)
                            .putExtra("DEV_SN", paired.mDevSn));
                } else if (flag == DeviceListAdapter.DEV_LIST_BTN_REMOTE_PLAYBACK) {
                    ESDevListParam.ESDevListInfo paired = stationList.get(index);
                    startActivity(new Intent(this, RemoteSdCardActivity.class).putExtra("UID", station.mUid)
                            .putExtra("isStationDev", true).putExtra("macDev", paired.mDevMac)
                            .putExtra("DEV_SN", paired.mDevSn));
                } else if (flag == DeviceListAdapter.DEV_LIST_BTN_DELETE) {
                    // Only the paired entry is deleted; the station row stays.
                    confirmDelete(() -> deletePairedDevice(station, index));
                } else if (flag == DeviceListAdapter.DEV_LIST_BTN_ALARM) {
                    showMessages(station.mUid);
                } else if (flag == DeviceListAdapter.DEV_LIST_BTN_DISTURB) {
                    switchNotification(station);
                } else if (flag == DeviceListAdapter.DEV_LIST_BTN_ADD_STATION) {
                    // Opens the chooser limited to the pairable types, carrying the station's UID.
                    showDeviceTypeChooser(true, station.mUid);
                }
            };

    /**
     * The device types that can be added, or for a station the types that can be paired with it.
     */
    private void showDeviceTypeChooser(boolean isStationDev, String stationUid) {
        ArrayList<DeviceSelectItemInfo> types = new ArrayList<>();
        if (isStationDev) {
            // 0x300 and 0x302 lie within 0x300 to 0x304, the range the session screens treat as a
            // station's device.
            types.add(deviceType(R.drawable.ic_device_type_doorbell, R.string.device_type_doorbell, 0x300));
            types.add(deviceType(R.drawable.ic_device_type_camera, R.string.device_type_camera, 0x302));
        } else {
            types.add(deviceType(R.drawable.ic_device_type_doorbell, R.string.device_type_doorbell, 1));
            types.add(deviceType(R.drawable.ic_device_type_camera, R.string.device_type_camera, 0));
            types.add(deviceType(R.drawable.ic_device_type_station, R.string.device_type_station, 14));
        }

        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter receives the mode and station UID, so the add flow it starts knows whether a
        // device is being paired with a station.
        recyclerView.setAdapter(new DeviceSelectDetailsAdapter(this, types, isStationDev, stationUid));
        new CustomAlertDialog.Builder(this)
                .setTitle(R.string.device_type_choose_title)
                .setContentView(recyclerView)
                .setNegativeButton(R.string.btn_cancel, (dialog, which) -> dialog.dismiss())
                .create().show();
    }

    private DeviceSelectItemInfo deviceType(int img, int name, int devType) {
        DeviceSelectItemInfo info = new DeviceSelectItemInfo();
        info.img = getDrawable(img);
        info.name = getString(name);
        info.devType = devType;
        return info;
    }

    /**
     * The event messages of one device (uid), or of all devices (null).
     */
    private void showMessages(String uid) {
        // The filter is set before setMessageSelecting, whose reload applies it and also leaves
        // selection mode.
        mMsgFilterUid = uid;
        mDrawerLayout.closeDrawer(GravityCompat.START);
        setMessageSelecting(false);
    }

    private void loadMessages() {
        String title = getString(R.string.message_list_title_all);
        mMsgList.clear();
        mMsgIds.clear();
        mMsgUids.clear();
        // A null filter loads the messages of all devices.
        try (Cursor cursor = mDBHelper.loadMessages(mMsgFilterUid)) {
            while (cursor.moveToNext()) {
                MsgItemInfo msg = new MsgItemInfo();
                String uid = cursor.getString(1);
                // The name is looked up among the loaded devices; a message whose UID matches none
                // gets no name set here, and with duplicate UIDs the last match wins.
                for (DeviceItemInfo device : mDeviceList) {
                    if (device.mUid.equals(uid)) {
                        msg.mDevName = device.mDevName;
                    }
                }
                msg.mTime = cursor.getLong(2);
                msg.mEventId = cursor.getInt(3);
                // Each new item takes the current mode, so check boxes stay visible across reloads
                // during selection.
                msg.mShowSelectBox = mIsSelectingMsg;
                mMsgList.add(msg);
                mMsgIds.add(cursor.getLong(0));
                mMsgUids.add(uid);
            }
        }
        // The title stays the all-messages text when the filter is null or matches no loaded
        // device.
        for (DeviceItemInfo device : mDeviceList) {
            if (device.mUid.equals(mMsgFilterUid)) {
                title = device.mDevName;
            }
        }
        ((TextView) findViewById(R.id.tv_message_list_title)).setText(title);
        findViewById(R.id.tv_message_list_empty).setVisibility(mMsgList.isEmpty() ? View.VISIBLE : View.GONE);
        mMessageListAdapter.notifyDataSetChanged();
    }

    private void setMessageSelecting(boolean selecting) {
        mIsSelectingMsg = selecting;
        findViewById(R.id.btn_message_delete).setVisibility(selecting ? View.VISIBLE : View.GONE);
        loadMessages();
    }

    private void deleteSelectedMessages() {
        // Because mMsgIds is parallel to mMsgList, index i gives the id of the selected message;
        // the list is then reloaded outside selection mode.
        for (int i = 0; i < mMsgList.size(); i++) {
            if (mMsgList.get(i).mIsSelected) {
                mDBHelper.deleteMessage(mMsgIds.get(i));
            }
        }
        setMessageSelecting(false);
    }

    private final MessageListAdapter.OnItemClickListener mOnMessageClickListener = new MessageListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
            MsgItemInfo msg = mMsgList.get(position);
            if (mIsSelectingMsg) {
                msg.mIsSelected = !msg.mIsSelected;
                mMessageListAdapter.notifyItemChanged(position);
            } else {
                // Passes the message's own UID rather than the filter, so playback also works in
                // the all-devices view.
                startActivity(new Intent(DoorBellMainActivity.this, EventPlayBackActivity.class)
                        .putExtra("UID", mMsgUids.get(position)).putExtra("TIME_UTC", msg.mTime)
                        .putExtra("EVENT_ID", msg.mEventId));
            }
        }

        @Override
        public void onItemLongClick(View v, int position) {
            if (!mIsSelectingMsg) {
                // setMessageSelecting reloads and creates new items first; marking the item
                // afterwards keeps the mark, because marking before the reload would be lost.
                setMessageSelecting(true);
                mMsgList.get(position).mIsSelected = true;
                mMessageListAdapter.notifyItemChanged(position);
            }
        }
    };

    private void confirmDelete(Runnable delete) {
        new CustomAlertDialog.Builder(this)
                .setTitle(R.string.doorbell_main_delete_device_title)
                .setMessage(R.string.doorbell_main_delete_device_message)
                .setPositiveButton(R.string.btn_delete, (dialog, which) -> {
                    dialog.dismiss();
                    delete.run();
                })
                .setNegativeButton(R.string.btn_cancel, (dialog, which) -> dialog.dismiss())
                .create().show();
    }

    /**
     * Unsubscribes the device from push, then removes its row.
     */
    private void deleteDevice(final DeviceItemInfo device) {
        // The push unsubscribe and the row delete run on a worker thread. The row is deleted only
        // after unSubscribe returns, and the in-memory list is changed on the main thread via
        // MSG_ID_DEVICE_DELETED.
        new Thread(() -> {
            EasyCamApi.getInstance().unSubscribe(device.mUid, AppConstants.getAppName(device.mUid),
                    AppConstants.getPushArg(device.mUid), device.mMsgToken, device.mNotficationToken);
            mDBHelper.delete(device.mUid);
            mHandler.obtainMessage(MSG_ID_DEVICE_DELETED, device).sendToTarget();
        }).start();
    }

    private void deletePairedDevice(DeviceItemInfo station, int index) {
        List<ESDevListParam.ESDevListInfo> pairedList = getPairedList(station);
        // An index past the end of the parsed list, as when the JSON is empty or fails to parse,
        // does nothing.
        if (index < pairedList.size()) {
            pairedList.remove(index);
            // The in-memory string and the database column are updated together, so a reload shows
            // the same list.
            station.mPairedDevList = mGson.toJson(pairedList);
            ContentValues values = new ContentValues();
            values.put("pairedDevList", station.mPairedDevList);
            mDBHelper.update(values, station.mUid);
            mDeviceListAdapter.notifyDataSetChanged();
        }
    }

    private String getPassword(String uid) {
        try (Cursor cursor = mDBHelper.query(uid)) {
            // Column 5 is the password; null when the UID has no row.
            return cursor.moveToFirst() ? cursor.getString(5) : null;
        }
    }

    /**
     * Shows the device's live picture in the main screen's content; mac names a station's device.
     */
    private void startLiveView(String uid, String mac, String thumbnailKey) {
        // Only one live view exists at a time; the previous one is stopped, saving its thumbnail,
        // before the new one is created.
        stopLiveView();
        mDrawerLayout.closeDrawer(GravityCompat.START);
        mLiveView = new LiveView(uid, mac, getPassword(uid), thumbnailKey);
        mLiveView.start();
    }

    private void stopLiveView() {
        if (mLiveView != null) {
            mLiveView.stop();
            mLiveView = null;
        }
    }

    private void showLiveConnectFail(final LiveView liveView, int errorCode) {
        CustomAlertDialog dialog = new CustomAlertDialog.Builder(this)
                .setTitle(R.string.Unfortunately)
                .setMessage(DeviceSessionActivity.connectFailMessage(this, errorCode))
                .setPositiveButton(R.string.btn_retry, (d, which) -> {
                    d.dismiss();
                    // Retry restarts this view only if it is still the current one; a view started
                    // since then is left alone.
                    if (liveView == mLiveView) {
                        liveView.start();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, (d, which) -> d.dismiss())
                .create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * One device's live picture, decoded in software. When it stops, its last picture becomes the
     * device's thumbnail.
     */
    private class LiveView implements EasyCamApi.EasyCamAVStreamCallback {
        private final String mUid;
        private final String mMac;
        private final String mPassword;
        private final String mThumbnailKey;
        /**
         * BGR32 is the pixel layout of mRGBBuffer, which is handed to drawImage below.
         */
        private final H264Decoder mDecoder = new H264Decoder(H264Decoder.COLOR_FORMAT_BGR32);
        private final ByteBuffer mH264Buffer = ByteBuffer.allocateDirect(MAX_VIDEO_FRAME_SIZE);
        private ByteBuffer mRGBBuffer;
        private int mWidth;
        private int mHeight;
        /**
         * Frames are dropped until the first one flagged isIFrame 1, since frames before it refer
         * to pictures the decoder never received.
         */
        private boolean mNeedWaitIDR = true;
        /**
         * Read by receiveVideoStream and written by start, onConnectResult and stop; volatile
         * makes each write visible to the other threads that read it.
         */
        private volatile int mHandle = -1;

        LiveView(String uid, String mac, String password, String thumbnailKey) {
            mUid = uid;
            mMac = mac;
            mPassword = password;
            mThumbnailKey = thumbnailKey;
        }

        void start() {
            // With no MAC the view connects to the device directly; with a MAC it reaches that
            // paired device through the station UID.
            if (mMac == null) {
                mHandle = new ECPeerConnector() {
                    int connect() {
                        return start(7, mUid, mPassword, BroastAddr.getAddr(getApplicationContext()), 30000, 1, 0);
                    }

                    @Override
                    protected void onConnectResult(int handle, String uid, int a, int b, int eventChannel, int result) {
                        LiveView.this.onConnectResult(handle, result);
                    }
                }.connect();
            } else {
                mHandle = new ESPeerConnector() {
                    int connect() {
                        return start(7, mUid, mMac, mPassword, 30000, 1, 0);
                    }

                    @Override
                    protected void onConnectResult(int handle, String uid, int a, int b, int eventChannel, int result) {
                        LiveView.this.onConnectResult(handle, result);
                    }
                }.connect();
            }
        }

        private void onConnectResult(int handle, int result) {
            // Drops results for a replaced or cleared handle, and results arriving while the
            // screen is finishing.
            if (handle != mHandle || isFinishing()) {
                return;
            }
            if (result == 0) {
                // Frames reach receiveVideoStream only after a successful connect, and the handle
                // check there still filters them.
                EasyCamApi.getInstance().setAVStreamCallback(this);
            } else {
                // The handle is cleared before logging out, so late frames and a later stop ignore
                // the failed session.
                mHandle = -1;
                DeviceSessionActivity.logOutInBackground(handle, mMac != null);
                showLiveConnectFail(this, result);
            }
        }

        @Override
        public synchronized void receiveVideoStream(int handle, byte[] buffer, int size, int frameIndex, long timestamp,
                                                    int isIFrame, int width, int height, int codec) {
            // Drops frames from other sessions, frames too large for mH264Buffer (over 524,288
            // bytes) and frames that arrive before the surface can draw.
            if (handle != mHandle || size > MAX_VIDEO_FRAME_SIZE || !mStreamView.isSurfaceReady()) {
                return;
            }
            if (mNeedWaitIDR) {
                if (isIFrame != 0x1) {
                    return;
                }
                mNeedWaitIDR = false;
            }
            // rewind puts the position back to 0, so each frame is copied from the start of the
            // buffer; size tells the decoder how many bytes are valid.
            mH264Buffer.rewind();
            mH264Buffer.put(buffer, 0, size);
            // A non-zero return means no picture is ready, so nothing is drawn for this frame.
            if (mDecoder.consumeNalUnitsFromDirectBuffer(mH264Buffer, size, timestamp) != 0) {
                return;
            }
            // The RGB buffer is allocated on the first picture and again whenever the decoded size
            // changes, such as a 1280x720 stream switching to 640x360.
            if (mRGBBuffer == null || mDecoder.getWidth() != mWidth || mDecoder.getHeight() != mHeight) {
                mWidth = mDecoder.getWidth();
                mHeight = mDecoder.getHeight();
                mRGBBuffer = ByteBuffer.allocateDirect(mDecoder.getOutputByteSize());
            }
            mRGBBuffer.rewind();
            mDecoder.decodeFrameToDirectBuffer(mRGBBuffer);
            mStreamView.drawImage(mRGBBuffer, mWidth, mHeight);
        }

        @Override
        public void receiveAudioStream(int handle, byte[] buffer, int size, int codec, long timestamp) {
        }

        /**
         * Ends the session and keeps the last picture as the device's thumbnail.
         */
        synchronized void stop() {
            // The handle is copied and cleared first, so frames arriving afterwards fail the
            // handle check; this method is synchronized with receiveVideoStream, so the frame is
            // taken between decodes, not during one.
            int handle = mHandle;
            mHandle = -1;
            if (handle >= 0) {
                DeviceSessionActivity.logOutInBackground(handle, mMac != null);
            }
            Bitmap thumbnail = mStreamView.getFrame();
            // A thumbnail is saved only if at least one picture was decoded, so a session that
            // never drew leaves the cached one in place.
            if (mRGBBuffer != null && thumbnail != null) {
                mFileCache.saveBitmap(thumbnail, mThumbnailKey, true);
            }
        }
    }

    private String getPushToken(String uid) {
        // UIDs starting with LBCS use the token stored under DPS_INFO and all others the one under
        // FCM_INFO; an unset token comes back as an empty string.
        if (uid.startsWith("LBCS")) {
            return getSharedPreferences("DPS_INFO", Context.MODE_PRIVATE).getString("DPS_TOKEN", "");
        }
        return getSharedPreferences("FCM_INFO", Context.MODE_PRIVATE).getString("FCM_TOKEN_LACS", "");
    }

    /**
     * Turns the device's push notifications off when they are on, else on with the app's token,
     * and keeps the state in the notification column.
     */
    private void switchNotification(final DeviceItemInfo device) {
        final String uid = device.mUid;
        new Thread(() -> {
            ContentValues values = new ContentValues();
            // A value of 1 is read as notifications on; handleMsg sets the field to the new
            // notification state after each switch.
            if (device.mHasSetupDone == 1) {
                EasyCamApi.getInstance().unSubscribe(uid, AppConstants.getAppName(uid), AppConstants.getPushArg(uid),
                        device.mMsgToken, device.mNotficationToken);
                values.put("notification", 0);
            } else {
                String token = getPushToken(uid);
                if (EasyCamApi.getInstance().subscribeMessage(uid, AppConstants.getAppName(uid),
                        AppConstants.getPushArg(uid), token, device.mDevName, device.mNotficationToken) != 0) {
                    // If the subscribe fails, nothing is written and the state stays as it was;
                    // the main thread shows a toast.
                    mHandler.sendEmptyMessage(MSG_ID_SUBSCRIBE_FAIL);
                    return;
                }
                values.put("notification", 1);
                // The token is saved so that a later unsubscribe or delete passes the same one.
                values.put("msgToken", token);
                device.mMsgToken = token;
            }
            mDBHelper.update(values, uid);
            // arg1 carries the new state, 0 or 1, which handleMsg copies into mHasSetupDone.
            mHandler.obtainMessage(MSG_ID_NOTIFICATION_CHANGED, values.getAsInteger("notification"), 0, device)
                    .sendToTarget();
        }).start();
    }

    private void handleMsg(Message msg) {
        switch (msg.what) {
            case MSG_ID_DEVICE_DELETED:
                // Removes the same object that deleteDevice received, then refreshes the drawer.
                mDeviceList.remove((DeviceItemInfo) msg.obj);
                mDeviceListAdapter.notifyDataSetChanged();
                // The service is told about the change only while it is bound.
                if (mServiceBinder != null) {
                    mServiceBinder.notifyDeviceListChanged();
                }
                break;

            case MSG_ID_NOTIFICATION_CHANGED:
                ((DeviceItemInfo) msg.obj).mHasSetupDone = msg.arg1;
                mDeviceListAdapter.notifyDataSetChanged();
                break;

            case MSG_ID_SUBSCRIBE_FAIL:
                ActivtyUtil.openToast(this,
                        getString(R.string.add_device_step3_subscribe_notification_fail_network_err_prompt));
                break;

            default:
                break;
        }
    }

    private static class MyHandler extends Handler {
        /**
         * A weak reference keeps pending messages from holding a destroyed activity; messages that
         * arrive after it has been collected are dropped.
         */
        private final WeakReference<DoorBellMainActivity> reference;

        private MyHandler(DoorBellMainActivity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DoorBellMainActivity activity = reference.get();
            if (activity != null) {
                activity.handleMsg(msg);
            }
        }
    }
}
