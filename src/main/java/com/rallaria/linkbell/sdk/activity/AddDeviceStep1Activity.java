/*
 * Collects what the add-device flow needs and hands it to AddDeviceStep2_2Activity. onCreate reads
 * the device type and station flag from the intent and wires two click handlers. For a station
 * device, it also locks the UID field to the station's UID and hides the Wi-Fi fields and the
 * "configured" check box. onNext does all the validation and builds the next intent from the field
 * values. Nothing is stored between clicks except the type and station flag.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;

/**
 * First add-device step: the device's UID and the home Wi-Fi it is to join. A device added to a
 * station is found through the station, so its UID is the station's and it needs no Wi-Fi.
 */
public class AddDeviceStep1Activity extends SwipeBackBaseActivity {
    private EditText mEditUid;
    private EditText mEditWifiSsid;
    private EditText mEditWifiPwd;
    private CheckBox mCheckConfigured;
    /**
     * Taken from the DEV_TYPE extra, defaulting to 0. It is passed on unchanged to the next step.
     */
    private int mDevType;
    private boolean isStationDev;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_step1);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.add_device_step1_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mEditUid = findViewById(R.id.et_add_device_step1_uid);
        mEditWifiSsid = findViewById(R.id.et_add_device_step1_wifi_ssid);
        mEditWifiPwd = findViewById(R.id.et_add_device_step1_wifi_pwd);
        mCheckConfigured = findViewById(R.id.cb_add_device_step1_configured);
        TextView findUid = findViewById(R.id.tv_add_device_step1_find_uid);
        Button next = findViewById(R.id.btn_add_device_step1_next);

        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        // When true, the configured state is implied, so the Wi-Fi fields hidden below are never
        // checked in onNext.
        isStationDev = getIntent().getBooleanExtra("isStationDev", false);
        if (isStationDev) {
            mEditUid.setText(getIntent().getStringExtra("StationUID"));
            mEditUid.setEnabled(false);
            findViewById(R.id.layout_add_device_step1_wifi).setVisibility(View.GONE);
            mCheckConfigured.setVisibility(View.GONE);
        }

        findUid.setOnClickListener(v -> {
            Intent intent = new Intent(this, FindbackUidHelperActivity.class);
            // A station's doorbell (0x300-0x301) or camera (0x302-0x304) shows its family's page.
            intent.putExtra("DEV_TYPE", isStationDev ? (mDevType <= 0x301 ? 1 : 0) : mDevType);
            intent.putExtra("isStationDev", isStationDev);
            startActivity(intent);
        });
        next.setOnClickListener(v -> onNext());
    }

    private void onNext() {
        // The UID is trimmed before the empty check and before it is passed on. The SSID is
        // trimmed only for the check, and the password not at all, so a password of spaces counts
        // as given.
        String uid = mEditUid.getText().toString().trim();
        String wifiSsid = mEditWifiSsid.getText().toString();
        String wifiPwd = mEditWifiPwd.getText().toString();
        // A device added to a station, or one already set up, keeps the network it has.
        boolean configured = isStationDev || mCheckConfigured.isChecked();
        if (uid.isEmpty()) {
            ActivtyUtil.openToast(this, getString(R.string.add_device_step1_uid_empty));
        } else if (!configured && (wifiSsid.trim().isEmpty() || wifiPwd.isEmpty())) {
            ActivtyUtil.openToast(this, getString(R.string.add_device_step1_wifi_empty));
        } else {
            Intent intent = new Intent(this, AddDeviceStep2_2Activity.class);
            // FROM is 1 when the Wi-Fi step can be skipped, else 0. The SSID and password are sent
            // even when empty.
            intent.putExtra("FROM", configured ? 1 : 0);
            intent.putExtra("UID", uid);
            intent.putExtra("WIFI_SSID", wifiSsid);
            intent.putExtra("WIFI_PWD", wifiPwd);
            intent.putExtra("DEV_TYPE", mDevType);
            intent.putExtra("BAT_TYPE", 0);
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishes on the toolbar's up arrow but still returns the superclass result rather
            // than consuming the event.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
