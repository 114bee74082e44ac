/*
 * Once the device session connects, asks the device for its PIR settings with one get command and
 * writes them into the debug text view through the pir_data string. A failed reply and a refused
 * send both show the same read-failure dialog. setUp and the progress dialog are inherited from
 * DeviceSessionActivity.
 */
package com.rallaria.linkbell.sdk.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECGetPIRInfoCommand;
import com.rallaria.easycamsdk.ECPIRInfoParam;
import com.rallaria.linkbell.sdk.R;

/**
 * The PIR data that the device reports.
 */
public class PIRDataActivity extends DeviceSessionActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUp(R.layout.activity_debug, R.string.pir_data_title);
    }

    @Override
    protected void onConnected(int handle) {
        ECGetPIRInfoCommand cmd = new ECGetPIRInfoCommand(handle, new ECPIRInfoParam()) {
            @Override
            protected void onCommandSuccess(ECGetPIRInfoCommand cmd, ECPIRInfoParam param) {
                // Closes the waiting dialog, then fills in the text. The enable flag shows as 1 or
                // 0, and the week bitmap shows as a binary string: Sunday and Saturday set (bits 0
                // and 6, value 65) shows as 1000001.
                mProgressDialog.dismiss();
                ((TextView) findViewById(R.id.tv_debug_info)).setText(getString(R.string.pir_data,
                        param.isEnable() ? 1 : 0, param.getSensitivity(), Integer.toBinaryString(param.getWeekBitmap()),
                        param.getDetectTimeSun(), param.getDetectTimeMon(), param.getDetectTimeTue(),
                        param.getDetectTimeWed(), param.getDetectTimeThu(), param.getDetectTimeFri(),
                        param.getDetectTimeSat(), param.getRecordDuration(), param.getArea(),
                        param.getPIRSettingVer(), param.getLoiteringDetTime()));
            }

            @Override
            protected void onCommandFail(int err) {
                showFailDialog(R.string.doorbell_setting_get_param_fail);
            }
        };
        // A negative result from send means the command did not go out, so the read-failure dialog
        // is shown here as well.
        if (ECCommander.getInstance().send(cmd) < 0) {
            showFailDialog(R.string.doorbell_setting_get_param_fail);
        }
    }
}
