package com.rallaria.easycamsdk;

/**
 * Connects to a station (mac "") or to a device paired with it (its MAC). Sessions it opens are
 * closed with EasyCamApi.logoutStation.
 */
public class ESPeerConnector extends PeerConnector {
    protected int start(final int mode, final String uid, final String mac, final String password,
                        final int timeoutMs, final int avFlag, final int reserved) {
        return begin(uid, (handle, info) -> EasyCamApi.getInstance().connectStation(handle, mode, uid, mac, password,
                timeoutMs, avFlag, reserved, info));
    }

    @Override
    void logout(int handle) {
        EasyCamApi.getInstance().logoutStation(handle);
    }
}
