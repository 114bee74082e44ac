/*
 * Guides the user to join the device's own Wi-Fi access point, then confirms the phone is on it
 * before continuing setup. onCreate reads the setup extras and builds two accepted access-point
 * names from the UID. The Next click compares the phone's current SSID with both names, ignoring
 * case, and on a match forwards the data to AddDeviceStep2_4Activity with AP_CONFIG true.
 * Otherwise a toast is shown; a separate row opens the system Wi-Fi settings so the user can
 * switch networks and come back.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;

public class AddDeviceStep2_3Activity extends SwipeBackBaseActivity {

    private Toolbar mToolbar;
    private LinearLayout mLayoutOpenWiFiSetting;
    private Button mBtnNext;
    private ImageView mIvAPDemo;
    private TextView mTvPrompt;
    private ImageView mIvAppIcon;

    private String mDeviceAPSsid;
    private String mDeviceAPSsid2;
    private String mUid;
    private String mWifiSsid;
    private String mWifiPassword;
    private int mDevType;
    private String mDevicePassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_step2_3);

        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mLayoutOpenWiFiSetting = (LinearLayout) findViewById(R.id.layout_add_device_step2_4_open_wifi_setting);
        mBtnNext = (Button) findViewById(R.id.btn_add_device_step2_3_next);
        mIvAPDemo = (ImageView) findViewById(R.id.iv_add_device_step2_3_ap_demo);
        mTvPrompt = (TextView) findViewById(R.id.tv_add_device_step2_connect_to_ap_promopt2);
        mIvAppIcon = (ImageView) findViewById(R.id.iv_add_device_step2_3_app_icon);

        mUid = getIntent().getStringExtra("UID");
        mWifiSsid = getIntent().getStringExtra("WIFI_SSID");
        mWifiPassword = getIntent().getStringExtra("WIFI_PWD");
        mDevicePassword = getIntent().getStringExtra("PASSWORD");

        // First accepted name is PRODUCT_NAME, "_" and the UID with all spaces removed; for
        // example, a product name "My Cam" and UID "AB 12" give "MyCam_AB12".
        mDeviceAPSsid = LinkBellSdkConfig.PRODUCT_NAME + "_" + mUid;
        mDeviceAPSsid = mDeviceAPSsid.replace(" ", "");

        // Second accepted name is the bare UID without spaces, and it is the one shown in the
        // prompt text.
        mDeviceAPSsid2 = mUid;
        mDeviceAPSsid2 = mDeviceAPSsid2.replace(" ", "");

        if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ZJT)) {
            mIvAppIcon.setVisibility(View.GONE);
        }

        mTvPrompt.setText(String.format(getString(R.string.add_device_step2_connect_to_ap_promopt2), mDeviceAPSsid2));

        mToolbar.setTitle(getString(R.string.add_device_step2_connect_to_linkbell_title));
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ZJT)) {
            mIvAPDemo.setImageResource(R.drawable.device_ap_demo_jd);
        }else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
            mIvAPDemo.setImageResource(R.drawable.device_ap_demo_ylt);
        }

        mBtnNext.setOnClickListener(mOnClickListener);
        mLayoutOpenWiFiSetting.setOnClickListener(mOnClickListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mBtnNext) {
                WifiManager wifiManager = (WifiManager) AddDeviceStep2_3Activity.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                // Stays empty when there is no connection info, so it can match neither
                // access-point name.
                String connectedSsid = "";
                if(connectionInfo != null) {
                    // WifiInfo reports a UTF-8 SSID wrapped in double quotes, so they are stripped
                    // before comparing.
                    connectedSsid = connectionInfo.getSSID().replace("\"", "");//获取热点名称
                }
                Log.d("LinkBell","connectedSsid1:" + connectedSsid.toUpperCase() + ",deviceAPSsid1:" +  mDeviceAPSsid.toUpperCase());
                // Both sides are upper-cased, so "mycam_ab12" matches "MyCam_AB12"; either of the
                // two names is accepted.
                if(connectedSsid.toUpperCase().equals(mDeviceAPSsid.toUpperCase()) == true || connectedSsid.toUpperCase().equals(mDeviceAPSsid2.toUpperCase())) {

                    Intent intent = new Intent(AddDeviceStep2_3Activity.this, AddDeviceStep2_4Activity.class);
                    intent.putExtra("UID", mUid);
                    intent.putExtra("USERNAME", "admin");
                    // The password chosen on the previous screen is passed on, with the same fixed
                    // "admin" username.
                    intent.putExtra("PASSWORD", mDevicePassword);
                    intent.putExtra("WIFI_SSID", mWifiSsid.trim());
                    intent.putExtra("WIFI_PWD", mWifiPassword);
                    intent.putExtra("NET_CONFIG", true);
                    intent.putExtra("DEV_TYPE", mDevType);
                    intent.putExtra("AP_CONFIG", true);
                    startActivity(intent);

                }else {
                    // On a mismatch the user stays on this screen; the toast text is filled in
                    // with the product name.
                    ActivtyUtil.openToast(AddDeviceStep2_3Activity.this, String.format(getString(R.string.add_device_step2_connect_to_linkbell_alert), LinkBellSdkConfig.PRODUCT_NAME));
                }
            } else if(v == mLayoutOpenWiFiSetting) {
                // Only opens the system Wi-Fi settings; the SSID is checked again when the user
                // returns and presses Next.
                Intent wifiSetting = new Intent(Settings.ACTION_WIFI_SETTINGS);
                AddDeviceStep2_3Activity.this.startActivity(wifiSetting);
            }
        }
    };
}
