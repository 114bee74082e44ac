package com.rallaria.linkbell.sdk.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

public class BroastAddr {
    /**
     * The Wi-Fi network's broadcast address in dotted form, or "255.255.255.255" when it cannot be
     * read.
     */
    public static String getAddr(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wm == null ? null : wm.getDhcpInfo();
        if (dhcp == null || dhcp.netmask == 0) {
            return "255.255.255.255";
        }
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        // The lowest byte is the first octet.
        return (broadcast & 0xFF) + "." + ((broadcast >> 8) & 0xFF) + "." + ((broadcast >> 16) & 0xFF) + "."
                + ((broadcast >> 24) & 0xFF);
    }
}
