/*
 * Renames a device from a text field. Save trims the name and rejects it if it is empty or longer
 * than 32 by StringUtil.stringLength; otherwise it writes the name and finishes. For types 0x300
 * to 0x304, each entry in the station row's JSON paired list whose MAC equals DEV_MAC gets the
 * name, and the list is written back. For other types, the devName column of the UID's row is
 * updated.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallaria.easycamsdk.ESDevListParam;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Renames a device: its row, or for a station's device (types 0x300 to 0x304) its entry in the
 * station row's pairedDevList. The caller's session (Handle) stays open.
 */
public class DevNameSettingActivity extends SwipeBackBaseActivity {
    private String mUid;
    /**
     * Identifies which paired-list entry to rename; it is read only for the station device types.
     */
    private String mDevMac;
    private int mDevType;
    private EditText mEditDevName;
    private DevListDatabaseHelper mDBHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_name_setting);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.doorbell_setting_dev_info_name);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mUid = getIntent().getStringExtra("UID");
        mDevMac = getIntent().getStringExtra("DEV_MAC");
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mDBHelper = new DevListDatabaseHelper(this);
        mEditDevName = findViewById(R.id.et_devname);
        mEditDevName.setText(getIntent().getStringExtra("DEV_NAME"));
        findViewById(R.id.btn_dev_name_save).setOnClickListener(v -> save());
    }

    @Override
    protected void onDestroy() {
        mDBHelper.close();
        super.onDestroy();
    }

    private void save() {
        String name = mEditDevName.getText().toString().trim();
        if (name.isEmpty()) {
            ActivtyUtil.openToast(this, getString(R.string.add_device_step3_dev_name_empty));
            return;
        }
        // The limit is checked against StringUtil.stringLength, not String.length, so 32 is
        // measured in that function's units.
        if (StringUtil.stringLength(name) > 32) {
            ActivtyUtil.openToast(this, getString(R.string.dev_name_lenth_error));
            return;
        }

        ContentValues values = new ContentValues();
        // DeviceSessionActivity treats this same range as a station's device. Names for these
        // types are kept inside the station row, not in a row of their own.
        if (mDevType >= 0x300 && mDevType <= 0x304) {
            List<ESDevListParam.ESDevListInfo> pairedList = null;
            try (Cursor cursor = mDBHelper.query(mUid)) {
                // A missing row, an empty column or unparseable JSON (logged) leaves pairedList
                // null.
                if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(13))) {
                    pairedList = new Gson().fromJson(cursor.getString(13),
                            new TypeToken<ArrayList<ESDevListParam.ESDevListInfo>>() {
                            }.getType());
                }
            } catch (Exception e) {
                Log.e("LinkBell", "Parse paired device list fail:" + e.getMessage());
            }
            // When no list was parsed, the loop runs over an empty list. Entries with a null MAC
            // are skipped rather than compared.
            for (ESDevListParam.ESDevListInfo paired : pairedList == null ? new ArrayList<ESDevListParam.ESDevListInfo>() : pairedList) {
                // Every entry with this MAC is renamed, not just the first.
                if (paired.mDevMac != null && paired.mDevMac.equals(mDevMac)) {
                    paired.mDevName = name;
                }
            }
            values.put("pairedDevList", new Gson().toJson(pairedList));
        } else {
            values.put("devName", name);
        }
        // Both branches update the row keyed by mUid, which for a station device is the station's
        // UID.
        mDBHelper.update(values, mUid);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
