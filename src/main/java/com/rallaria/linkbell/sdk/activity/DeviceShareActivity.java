/*
 * Shows a device's UID as text and as a QR code. A label bitmap is rendered from the UID at size
 * 512 and drawn as the logo of a QR code of the UID at size 1080. The label is then recycled,
 * because only the finished QR bitmap is kept.
 */
package com.rallaria.linkbell.sdk.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.QRCodeCreater;

/**
 * Shows the device's UID as a QR code, for another phone to add the device.
 */
public class DeviceShareActivity extends SwipeBackBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_share);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.dev_share_page_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        String uid = getIntent().getStringExtra("UID");
        ((TextView) findViewById(R.id.tv_device_share_uid)).setText(uid);
        // The label may be null, as the check below allows; it is needed only while
        // createQRCodeWithLogo draws it in.
        Bitmap label = QRCodeCreater.createBmpFromUid(uid, 512);
        ((ImageView) findViewById(R.id.iv_device_share_qr)).setImageBitmap(QRCodeCreater.createQRCodeWithLogo(uid, 1080, label));
        // The label is not used after this, so recycling releases its pixel memory at once instead
        // of waiting for collection.
        if (label != null) {
            label.recycle();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
