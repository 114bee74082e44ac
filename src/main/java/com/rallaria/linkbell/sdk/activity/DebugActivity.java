/*
 * Connects through the session base class, reads the device info once connected, and fills one
 * text view with the debug_info string built from those info fields.
 */
package com.rallaria.linkbell.sdk.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.linkbell.sdk.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * The device's info fields that no other screen shows.
 */
public class DebugActivity extends DeviceSessionActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUp(R.layout.activity_debug, R.string.debug_title);
    }

    @Override
    protected void onConnected(int handle) {
        readDevInfo(handle);
    }

    /**
     * The UTC time is in seconds, so it is multiplied by 1000L for Date; the long literal keeps
     * the product in long, so 1,700,000,000 s becomes 1,700,000,000,000 ms without int overflow.
     */
    @Override
    protected void onDevInfo(ECDevInfoParam param) {
        ((TextView) findViewById(R.id.tv_debug_info)).setText(getString(R.string.debug_info,
                param.getProductName(), param.getFWVerCode(), param.getLangCode(),
                DateFormat.getDateTimeInstance().format(new Date(param.getUtcTimeSec() * 1000L)),
                param.getBatPercent(), param.getDisableChargingBlink(), param.getSupportCW2015(), param.getSdFreeMB()));
    }
}
