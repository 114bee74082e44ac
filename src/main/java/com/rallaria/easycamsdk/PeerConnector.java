package com.rallaria.easycamsdk;

import android.os.Handler;

/**
 * What ECPeerConnector and ESPeerConnector share: a connect runs on its own thread, and every
 * callback is posted to the looper of the thread that built the connector. Only the latest attempt
 * reports; a superseded attempt that connected is logged out.
 */
abstract class PeerConnector {
    interface Connect {
        int connect(int handle, int[] info);
    }

    private final Handler mHandler = new Handler();
    private volatile int mHandle = -1;
    private volatile boolean mConnecting;

    public boolean isConnecting() {
        return mConnecting;
    }

    int begin(final String uid, final Connect connect) {
        final int handle = EasyCamApi.getInstance().newHandle();
        mHandle = handle;
        mConnecting = true;
        mHandler.post(() -> onPreparedConnection(handle, uid));

        new Thread(() -> {
            final int[] info = new int[3];
            final int result = connect.connect(handle, info);
            if (handle != mHandle) {
                if (result == 0) {
                    logout(handle);
                }
                return;
            }

            mHandler.post(() -> {
                if (handle != mHandle) {
                    return;
                }
                mConnecting = false;
                onConnectResult(handle, uid, info[0], info[1], info[2], result);
            });
        }, "Connect-" + uid).start();

        return handle;
    }

    abstract void logout(int handle);

    protected void onPreparedConnection(int handle, String uid) {
    }

    /**
     * result: 0 connected, -1 offline, -2 wrong password, -6 timeout. eventChannel: once connected,
     * the device's event channel.
     */
    protected void onConnectResult(int handle, String uid, int a, int b, int eventChannel, int result) {
    }

    /**
     * timeout true: the attempt ran out of time; false: it was given up by the app.
     */
    protected void onConnectCancelled(String uid, boolean timeout) {
    }
}
