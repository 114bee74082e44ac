/*
 * Reads the device info once connected, checks the 50 Hz or 60 Hz button from its power frequency
 * and shows the form. Save sends a new ECDevInfoParam with only the chosen frequency set, through
 * saveDevInfo.
 */
package com.rallaria.linkbell.sdk.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.linkbell.sdk.R;

/**
 * The mains frequency that the camera's picture is tuned to, against flicker.
 */
public class PwrFreqActivity extends DeviceSessionActivity {
    private RadioGroup mFrequencies;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUp(R.layout.activity_pwr_freq, R.string.pwr_freq_setting);
        mFrequencies = findViewById(R.id.rg_pwr_freq);
        findViewById(R.id.btn_pwr_freq_save).setOnClickListener(v -> {
            ECDevInfoParam param = new ECDevInfoParam();
            // Any state other than the 50 Hz button being checked, including none checked, sends
            // 60 Hz.
            param.setPwrFreq(mFrequencies.getCheckedRadioButtonId() == R.id.rb_pwr_freq_50hz
                    ? ECDevInfoParam.POWER_FREQ_50HZ : ECDevInfoParam.POWER_FREQ_60HZ);
            saveDevInfo(param);
        });
    }

    @Override
    protected void onConnected(int handle) {
        readDevInfo(handle);
    }

    @Override
    protected void onDevInfo(ECDevInfoParam param) {
        // Likewise, any reported value other than 50 Hz checks the 60 Hz button.
        mFrequencies.check(param.getPwrFreq() == ECDevInfoParam.POWER_FREQ_50HZ ? R.id.rb_pwr_freq_50hz : R.id.rb_pwr_freq_60hz);
        findViewById(R.id.layout_pwr_freq).setVisibility(View.VISIBLE);
    }
}
