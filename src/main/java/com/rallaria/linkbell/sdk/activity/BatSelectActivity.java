/*
 * Edits the device's battery type through the session base class. After the connect, onConnected
 * reads the device info, and onDevInfo checks the matching radio button and reveals the form. Save
 * sends a fresh info param carrying the chosen type through saveDevInfo.
 */
package com.rallaria.linkbell.sdk.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.linkbell.sdk.R;

/**
 * The battery the device runs on: 0 rechargeable, 1 AA cells.
 */
public class BatSelectActivity extends DeviceSessionActivity {
    private RadioGroup mBatTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUp(R.layout.activity_bat_select, R.string.battery_type_setting);
        mBatTypes = findViewById(R.id.rg_bat_type);
        findViewById(R.id.btn_bat_type_save).setOnClickListener(v -> {
            ECDevInfoParam param = new ECDevInfoParam();
            // Any checked button other than the AA one, including none, is saved as 0.
            param.setBatType(mBatTypes.getCheckedRadioButtonId() == R.id.rb_bat_type_aa ? 1 : 0);
            saveDevInfo(param);
        });
    }

    @Override
    protected void onConnected(int handle) {
        readDevInfo(handle);
    }

    @Override
    protected void onDevInfo(ECDevInfoParam param) {
        mBatTypes.check(param.getBatType() == 1 ? R.id.rb_bat_type_aa : R.id.rb_bat_type_rechargeable);
        // The form is made visible only here, after the device's current value has been checked.
        findViewById(R.id.layout_bat_select).setVisibility(View.VISIBLE);
    }
}
