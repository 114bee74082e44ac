package com.rallaria.linkbell.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.rallaria.easycamsdk.EasyCamApi;

/**
 * Keeps the app's push tokens: the FCM token (FCM_INFO / FCM_TOKEN_LACS) from its start, and the DPS
 * token (DPS_INFO / DPS_TOKEN) for LBCS devices once it is asked to start DPS.
 */
public class LinkBellService extends Service {
    private final LinkBellServiceBinder mBinder = new LinkBellServiceBinder();

    public class LinkBellServiceBinder extends Binder {
        public void notifyStartDps() {
            new Thread(() -> storeToken("DPS_INFO", "DPS_TOKEN", "DPS")).start();
        }

        public void notifyDeviceListChanged() {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        new Thread(() -> storeToken("FCM_INFO", "FCM_TOKEN_LACS", "FCM")).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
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
        if (TextUtils.isEmpty(getSharedPreferences(prefs, Context.MODE_PRIVATE).getString(key, ""))) {
            String token = EasyCamApi.getInstance().registerPush(pushArg, getPackageName());
            if (token != null) {
                getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString(key, token).apply();
            }
        }
    }
}
