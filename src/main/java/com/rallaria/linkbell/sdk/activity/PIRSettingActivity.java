/*
 * Reads the device's PIR settings when the session connects and shows them in a switch, radio
 * buttons, check boxes and text fields. On Save it writes the edited values back into the same
 * parameter object and sends it with a set command. show keeps the received object in mParam, so
 * save does nothing until a read has succeeded. Fields this screen does not edit, such as the
 * per-day detection times, go back unchanged. The area and loitering controls are shown and
 * written back only when the device reported a value other than -1 for them.
 */
package com.rallaria.linkbell.sdk.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECGetPIRInfoCommand;
import com.rallaria.easycamsdk.ECPIRInfoParam;
import com.rallaria.easycamsdk.ECSetPIRInfoCommand;
import com.rallaria.linkbell.sdk.R;

/**
 * Motion detection (PIR): on or off, sensitivity, the days it watches, how long it records, and,
 * when the device has them, the watched areas and the loitering time. The detection times of each
 * day are kept as the device reports them.
 */
public class PIRSettingActivity extends DeviceSessionActivity {
    /**
     * The index is the bit position in the week bitmap: index 0 (Sunday) is bit 0 and index 6
     * (Saturday) is bit 6.
     */
    private static final int[] DAY_IDS = {R.id.cb_pir_day_sun, R.id.cb_pir_day_mon, R.id.cb_pir_day_tue,
            R.id.cb_pir_day_wed, R.id.cb_pir_day_thu, R.id.cb_pir_day_fri, R.id.cb_pir_day_sat};
    /**
     * The index is the sensitivity value: 0 low, 1 middle, 2 high.
     */
    private static final int[] SENSITIVITY_IDS = {R.id.rb_pir_sens_low, R.id.rb_pir_sens_middle, R.id.rb_pir_sens_high};

    /**
     * Parameters last read from the device, null until a read succeeds; save edits and sends this
     * same object.
     */
    private ECPIRInfoParam mParam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUp(R.layout.activity_pir_setting, R.string.doorbell_setting_pir);
        findViewById(R.id.btn_pir_setting_save).setOnClickListener(v -> save());
    }

    private CheckBox checkBox(int id) {
        return findViewById(id);
    }

    private EditText editText(int id) {
        return findViewById(id);
    }

    @Override
    protected void onConnected(int handle) {
        ECGetPIRInfoCommand cmd = new ECGetPIRInfoCommand(handle, new ECPIRInfoParam()) {
            @Override
            protected void onCommandSuccess(ECGetPIRInfoCommand cmd, ECPIRInfoParam param) {
                mProgressDialog.dismiss();
                show(param);
            }

            @Override
            protected void onCommandFail(int err) {
                showFailDialog(R.string.doorbell_setting_get_param_fail);
            }
        };
        if (ECCommander.getInstance().send(cmd) < 0) {
            showFailDialog(R.string.doorbell_setting_get_param_fail);
        }
    }

    /**
     * Fills the form from param and keeps param for save. Before indexing SENSITIVITY_IDS, a
     * sensitivity outside 0..2 is clamped, so 5 selects high and -1 selects low.
     */
    private void show(ECPIRInfoParam param) {
        mParam = param;
        ((Switch) findViewById(R.id.sw_pir_enable)).setChecked(param.isEnable());
        ((RadioGroup) findViewById(R.id.rg_pir_sensitivity)).check(SENSITIVITY_IDS[Math.max(0, Math.min(2, param.getSensitivity()))]);
        for (int day = 0; day < 7; day++) {
            // Day d is checked when bit d is set; for example, a bitmap of 62 (binary 0111110)
            // checks Monday to Friday.
            checkBox(DAY_IDS[day]).setChecked((param.getWeekBitmap() & (1 << day)) != 0);
        }
        editText(R.id.et_pir_record_duration).setText(String.valueOf(param.getRecordDuration()));
        // -1 means the device has no area setting: the area block is not made visible here, and
        // save leaves the value alone.
        if (param.getArea() != -1) {
            checkBox(R.id.cb_pir_area_right).setChecked((param.getArea() & ECPIRInfoParam.PIR_AREA_RIGHT) != 0);
            checkBox(R.id.cb_pir_area_middle).setChecked((param.getArea() & ECPIRInfoParam.PIR_AREA_MIDDLE) != 0);
            checkBox(R.id.cb_pir_area_left).setChecked((param.getArea() & ECPIRInfoParam.PIR_AREA_LEFT) != 0);
            findViewById(R.id.layout_pir_area).setVisibility(View.VISIBLE);
        }
        if (param.getLoiteringDetTime() != -1) {
            editText(R.id.et_pir_loitering).setText(String.valueOf(param.getLoiteringDetTime()));
            findViewById(R.id.layout_pir_loitering).setVisibility(View.VISIBLE);
        }
        // The form is made visible only after every control is filled.
        findViewById(R.id.layout_pir_setting).setVisibility(View.VISIBLE);
    }

    private void save() {
        // No read has succeeded yet, so there is nothing to send.
        if (mParam == null) {
            return;
        }
        mParam.setEnable(((Switch) findViewById(R.id.sw_pir_enable)).isChecked());
        int checked = ((RadioGroup) findViewById(R.id.rg_pir_sensitivity)).getCheckedRadioButtonId();
        // Keeps the index of the checked button. If no button matches (for example, none checked
        // gives -1), the sensitivity read from the device stays.
        for (int sensitivity = 0; sensitivity < SENSITIVITY_IDS.length; sensitivity++) {
            if (SENSITIVITY_IDS[sensitivity] == checked) {
                mParam.setSensitivity(sensitivity);
            }
        }
        int weekBitmap = 0;
        // Rebuilds the bitmap from the seven boxes: Sunday and Wednesday checked give 1 | 8 = 9.
        for (int day = 0; day < 7; day++) {
            weekBitmap |= checkBox(DAY_IDS[day]).isChecked() ? 1 << day : 0;
        }
        mParam.setWeekBitmap(weekBitmap);
        // field tracks which box is being parsed, so the error mark lands on the box that failed.
        int field = R.id.et_pir_record_duration;
        try {
            mParam.setRecordDuration(Integer.parseInt(editText(field).getText().toString()));
            if (mParam.getLoiteringDetTime() != -1) {
                field = R.id.et_pir_loitering;
                mParam.setLoiteringDetTime(Integer.parseInt(editText(field).getText().toString()));
            }
        } catch (NumberFormatException e) {
            // Non-numeric or empty text stops the save with no send. Values already set on mParam
            // above keep their new values.
            editText(field).setError(getString(R.string.pir_number_error));
            return;
        }
        // The three area flags are OR-ed into one mask, written only when the device reported one.
        if (mParam.getArea() != -1) {
            mParam.setArea((checkBox(R.id.cb_pir_area_right).isChecked() ? ECPIRInfoParam.PIR_AREA_RIGHT : 0)
                    | (checkBox(R.id.cb_pir_area_middle).isChecked() ? ECPIRInfoParam.PIR_AREA_MIDDLE : 0)
                    | (checkBox(R.id.cb_pir_area_left).isChecked() ? ECPIRInfoParam.PIR_AREA_LEFT : 0));
        }

        // showSaving, onSaved and mHandle come from DeviceSessionActivity. The command carries
        // mParam with both the edited and the untouched fields.
        showSaving();
        ECSetPIRInfoCommand cmd = new ECSetPIRInfoCommand(mHandle, mParam) {
            @Override
            protected void onCommandSuccess(ECSetPIRInfoCommand cmd, ECPIRInfoParam param) {
                onSaved();
            }

            @Override
            protected void onCommandFail(int err) {
                showFailDialog(R.string.doorbell_setting_set_param_fail);
            }
        };
        // A negative send result shows the same write-failure dialog as a failed reply.
        if (ECCommander.getInstance().send(cmd) < 0) {
            showFailDialog(R.string.doorbell_setting_set_param_fail);
        }
    }
}
