/*
 * A started and bindable service. On creation it registers once for an FCM push token and starts
 * polling for pushed event messages on a worker thread. Each pass fetches messages for the stored
 * FCM and DPS tokens and parses each as JSON with uid, time and eventId. It saves each through
 * DevListDatabaseHelper and, if any was saved, sends a local ACTION_NEW_MESSAGE broadcast. Between
 * passes the worker waits up to one second on mPollLock; notifyDeviceListChanged and onDestroy
 * wake it early, and clearing mRunning ends the loop.
 */
package com.rallaria.linkbell.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the app's push tokens: the FCM token (FCM_INFO / FCM_TOKEN_LACS) from its start, and the DPS
 * token (DPS_INFO / DPS_TOKEN) for LBCS devices once it is asked to start DPS. It receives the
 * event messages pushed to those tokens, keeps them and tells the screens (ACTION_NEW_MESSAGE).
 */
public class LinkBellService extends Service {
    public static final String ACTION_NEW_MESSAGE = "com.rallaria.linkbell.sdk.NEW_MESSAGE";
    private static final long PUSH_POLL_INTERVAL_MS = 1000;

    private final LinkBellServiceBinder mBinder = new LinkBellServiceBinder();
    /**
     * The monitor the poll thread waits on; notifying it cuts the wait short.
     */
    private final Object mPollLock = new Object();
    /**
     * volatile, so the poll thread sees the false from onDestroy on its next check.
     */
    private volatile boolean mRunning;

    public class LinkBellServiceBinder extends Binder {
        public void notifyStartDps() {
            // Registration runs on its own thread; a token already stored is kept and no
            // registration happens.
            new Thread(() -> storeToken("DPS_INFO", "DPS_TOKEN", "DPS")).start();
        }

        /** A device was added: its messages are fetched at once. */
        public void notifyDeviceListChanged() {
            synchronized (mPollLock) {
                // Wakes the poll thread, so the next pass starts at once instead of after the full
                // second.
                mPollLock.notifyAll();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration and polling run on separate threads, so early passes may run before the
        // token is stored and poll with an empty string.
        new Thread(() -> storeToken("FCM_INFO", "FCM_TOKEN_LACS", "FCM")).start();
        // Set before the thread starts, so its first check of mRunning sees true.
        mRunning = true;
        new Thread(this::receiveMessages, "PushMessages").start();
    }

    @Override
    public void onDestroy() {
        // Cleared before the notify, so the woken thread leaves the loop instead of polling again.
        mRunning = false;
        synchronized (mPollLock) {
            mPollLock.notifyAll();
        }
        super.onDestroy();
    }

    private void receiveMessages() {
        // The helper is opened on the poll thread and closed there after the loop.
        DevListDatabaseHelper dbHelper = new DevListDatabaseHelper(this);
        while (mRunning) {
            boolean received = false;
            // Both preference files are read again on each pass, so a token stored later is picked
            // up without a restart.
            for (String token : new String[]{
                    getSharedPreferences("FCM_INFO", Context.MODE_PRIVATE).getString("FCM_TOKEN_LACS", ""),
                    getSharedPreferences("DPS_INFO", Context.MODE_PRIVATE).getString("DPS_TOKEN", "")}) {
                for (String message : EasyCamApi.getInstance().fetchPushMessages(token)) {
                    try {
                        JSONObject event = new JSONObject(message);
                        // A message lacking uid, time or eventId throws JSONException and is
                        // logged and skipped; the other messages in the batch are still saved.
                        dbHelper.insertMessage(event.getString("uid"), event.getLong("time"), event.getInt("eventId"));
                        received = true;
                    } catch (JSONException e) {
                        Log.e("LinkBell", "Bad push message:" + message);
                    }
                }
            }
            // At most one broadcast per pass, and only when at least one message was saved.
            if (received) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_NEW_MESSAGE));
            }
            synchronized (mPollLock) {
                try {
                    // Waits at most PUSH_POLL_INTERVAL_MS (1000 ms); a notify ends the wait early.
                    mPollLock.wait(PUSH_POLL_INTERVAL_MS);
                } catch (InterruptedException e) {
                    // An interrupt ends polling; the helper is still closed below.
                    break;
                }
            }
        }
        dbHelper.close();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Registers with the push server once and keeps the token it issues.
     */
    private void storeToken(String prefs, String key, String pushArg) {
        // Registers only when nothing is stored under key; a stored empty string counts as none.
        if (TextUtils.isEmpty(getSharedPreferences(prefs, Context.MODE_PRIVATE).getString(key, ""))) {
            String token = EasyCamApi.getInstance().registerPush(pushArg, getPackageName());
            // A null token stores nothing, so the next call tries again.
            if (token != null) {
                getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString(key, token).apply();
            }
        }
    }
}
