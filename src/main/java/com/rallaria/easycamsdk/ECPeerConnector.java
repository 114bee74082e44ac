package com.rallaria.easycamsdk;

/**
 * Connects to a camera or doorbell. start returns the session handle at once; the result follows
 * through onConnectResult on the constructing thread.
 */
public class ECPeerConnector extends PeerConnector {
    protected int start(final int mode, final String uid, final String password, final String lanBroadcastAddr,
                        final int timeoutMs, final int avFlag, final int reserved) {
        return begin(uid, (handle, info) -> EasyCamApi.getInstance().connectDevice(handle, mode, uid, password,
                lanBroadcastAddr, timeoutMs, avFlag, reserved, info));
    }

    @Override
    void logout(int handle) {
        EasyCamApi.getInstance().logOut(handle);
    }
}
