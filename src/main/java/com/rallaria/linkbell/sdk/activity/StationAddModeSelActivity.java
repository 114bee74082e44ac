/*
 * Takes a station UID typed by the user and, when it is not blank, opens StationDiscoveryActivity
 * with the UID and device type. A link opens FindbackUidHelperActivity for help finding the UID.
 * The device type comes from the DEV_TYPE extra and is passed on to both screens.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;

/**
 * Adding a station: the user gives the station's UID, which is then searched for on the LAN.
 */
public class StationAddModeSelActivity extends SwipeBackBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_add_mode_sel);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.station_add_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Without a DEV_TYPE extra the type defaults to 14.
        final int devType = getIntent().getIntExtra("DEV_TYPE", 14);
        EditText editUid = findViewById(R.id.et_station_add_uid);
        findViewById(R.id.tv_station_add_find_uid).setOnClickListener(v -> startActivity(
                new Intent(this, FindbackUidHelperActivity.class).putExtra("DEV_TYPE", devType)));
        findViewById(R.id.btn_station_add_next).setOnClickListener(v -> {
            // Surrounding spaces are trimmed, so a UID of only spaces counts as empty and shows a
            // toast instead of moving on.
            String uid = editUid.getText().toString().trim();
            if (uid.isEmpty()) {
                ActivtyUtil.openToast(this, getString(R.string.add_device_step1_uid_empty));
            } else {
                Intent intent = new Intent(this, StationDiscoveryActivity.class);
                intent.putExtra("UID", uid);
                intent.putExtra("DEV_TYPE", devType);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen; the item is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
