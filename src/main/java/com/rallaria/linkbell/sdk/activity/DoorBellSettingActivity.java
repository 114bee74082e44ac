/*
 * Shows the settings screen for one doorbell device. It reads the device's identifiers from the
 * launching Intent and shows a cached or default thumbnail and the device name in a collapsing
 * header. It then builds a list of setting entries whose makeup depends on the device type number.
 * Tapping an entry starts a per-setting activity, passing on the UID and, for most entries, the
 * type and MAC address. As the app bar collapses, the header fades the thumbnail and name out and
 * the toolbar scrim in. getSettingList must run before the adapter is created, because the adapter
 * is given the filled list.
 */
package com.rallaria.linkbell.sdk.activity;

import android.animation.ArgbEvaluator;
import android.app.SharedElementCallback;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.SettingListAdapter;
import com.rallaria.linkbell.sdk.model.SettingItemInfo;
import com.rallaria.linkbell.sdk.util.AppBarStateChangeListener;
import com.rallaria.linkbell.sdk.util.FileCache;

import java.util.ArrayList;
import java.util.List;

public class DoorBellSettingActivity extends SwipeBackBaseActivity {
    AppBarLayout mAppBarLayout;
    private CollapsingToolbarLayout mCollapsingToolbar;
    private Toolbar mToolbar;
    private ListView mDoorBellSettingListView;
    private SettingListAdapter mSettingListAdapter;
    private ImageView mDeviceThumbnail;
    private TextView mToolBarText;
    private TextView mTextViewDevName;
    /**
     * mUid keys the thumbnail cache for most device types and is forwarded to every setting
     * screen; mDevSn keys the cache for types 768 to 772.
     */
    private String mUid;
    private String mDevName;
    /**
     * Device type read from DEV_TYPE, defaulting to 0 when absent. It picks the thumbnail source
     * and which entries getSettingList adds. The hex bounds 0x300 to 0x304 used below are 768 to
     * 772.
     */
    private int mDevType;
    /**
     * NEW_FW flag from the Intent. The value 1 turns on the tip of the device info entry, and the
     * value is forwarded to DoorBellInfoActivity.
     */
    private int mNewFWCheckStatus;
    private FileCache mThumbnailCache;
    private View mLayoutToolbarDivider1;
    private View mLayoutToolbarDivider2;
    /**
     * Read from the extra "macDev" but forwarded to setting screens under the key "DEV_MAC".
     */
    private String mMacDev;
    private String mDevSn;

    /**
     * Filled once by getSettingList in onCreate, then handed to the adapter. Entries are only
     * appended, so running getSettingList a second time would duplicate every entry.
     */
    private List<SettingItemInfo> mSettingList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_door_bell_setting);

        mAppBarLayout = (AppBarLayout) findViewById(R.id.doorbell_setting_appbar_layout);
        mCollapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.doorbell_setting_collapsing_toolbar_layout);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mDoorBellSettingListView = (ListView) findViewById(R.id.lv_doorbell_setting);
        mDeviceThumbnail = (ImageView) findViewById(R.id.iv_doorbell_setting_device_thumbnail);
        mToolBarText = (TextView) findViewById(R.id.tv_doorbell_setting_toolbar_title);
        mTextViewDevName = (TextView) findViewById(R.id.tv_doorbell_setting_dev_name);
        mLayoutToolbarDivider1 = findViewById(R.id.layout_doorbell_setting_toolbar_divider1);
        mLayoutToolbarDivider2 = findViewById(R.id.layout_doorbell_setting_toolbar_divider2);
        // The collapsing layout does not draw its own title; the visible title comes from the
        // separate toolbar TextView set below.
        mCollapsingToolbar.setTitleEnabled(false);
        // Kodak builds get their own back icon and have both divider views made visible here. For
        // other vendors the dividers keep their layout visibility, although the app bar listener
        // still changes their alpha.
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_KODAK)) {
            mToolbar.setNavigationIcon(R.drawable.ic_toolbar_return_kodak);
            mLayoutToolbarDivider1.setVisibility(View.VISIBLE);
            mLayoutToolbarDivider2.setVisibility(View.VISIBLE);
        }
        mToolBarText.setText(R.string.doorbell_setting);

        // The Toolbar must be installed as the action bar before getSupportActionBar can return
        // it. Enabling home-as-up makes the up arrow deliver android.R.id.home to
        // onOptionsItemSelected.
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mThumbnailCache = new FileCache(this);

        // String extras come back null when absent and the int extras fall back to 0, so a launch
        // without DEV_TYPE is handled as type 0.
        mUid = getIntent().getStringExtra("UID");
        mDevName = getIntent().getStringExtra("DEV_NAME");
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mNewFWCheckStatus = getIntent().getIntExtra("NEW_FW", 0);
        mMacDev = getIntent().getStringExtra("macDev");
        mDevSn = getIntent().getStringExtra("DEV_SN");
        Bitmap bitmap;
        // Type 14 always shows a fixed station drawable and never reads the thumbnail cache.
        if (mDevType == 14) {
            mDeviceThumbnail.setImageResource(R.drawable.station_setting);
        } else {
            // Types 768 to 772 look up thumbnails by serial number, all others by UID; for
            // example, a serial of ABC gives the key Thumbnail_ABC_large. A null id becomes the
            // text "null" inside the key through Java string concatenation.
            if (mDevType >= 768 && mDevType <= 772) {
                bitmap = mThumbnailCache.getBitmap("Thumbnail_" + mDevSn + "_large");
            } else {
                bitmap = mThumbnailCache.getBitmap("Thumbnail_" + mUid + "_large");
            }
            // On a cache miss, the vendor's default thumbnail is shown instead, with a generic
            // default for any vendor not listed.
            if (bitmap != null) {
                mDeviceThumbnail.setImageBitmap(bitmap);
            } else {
                if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT))
                    mDeviceThumbnail.setImageResource(R.drawable.default_thumbnail_ylt);
                else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ANGOO))
                    mDeviceThumbnail.setImageResource(R.drawable.default_thumbnail_angoo);
                else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NVDP))
                    mDeviceThumbnail.setImageResource(R.drawable.default_thumbnail_nvdp);
                else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_KODAK))
                    mDeviceThumbnail.setImageResource(R.drawable.default_thumbnail_kodak);
                else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_BESTHOME))
                    mDeviceThumbnail.setImageResource(R.drawable.default_thumbnail_besthome);
                else
                    mDeviceThumbnail.setImageResource(R.drawable.default_thumbnail);
            }
        }

        mTextViewDevName.setText(mDevName);

        // Must run before the adapter is built, since the adapter receives mSettingList as it
        // stands at that moment.
        getSettingList();

        mSettingListAdapter = new SettingListAdapter(this, mSettingList);

        mDoorBellSettingListView.setAdapter(mSettingListAdapter);

        mDoorBellSettingListView.setOnItemClickListener(mOnItemClickListener);

        // The listener reports the fully collapsed and fully expanded states through
        // onStateChanged and the positions in between as IDLE with an offset fraction. Together
        // the two callbacks keep the header content and the toolbar dividers and scrim in opposite
        // visibility.
        mAppBarLayout.addOnOffsetChangedListener(new AppBarStateChangeListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state) {
                if (mToolBarText != null) {
                    // Fully collapsed hides the header name and thumbnail, shows the dividers and
                    // sets the scrim to the opaque primary color.
                    if (state == State.COLLAPSED) {
                        mTextViewDevName.setAlpha(0);
                        mDeviceThumbnail.setAlpha(0f);
                        mLayoutToolbarDivider1.setAlpha(1);
                        mLayoutToolbarDivider2.setAlpha(1);
                        mCollapsingToolbar.setContentScrimColor(ContextCompat.getColor(DoorBellSettingActivity.this, R.color.colorPrimary));
                    } else if (state == State.EXPANDED) {
                        // Fully expanded reverses that and makes the scrim transparent, so the
                        // header content shows through.
                        mTextViewDevName.setAlpha(1);
                        mDeviceThumbnail.setAlpha(1f);
                        mLayoutToolbarDivider1.setAlpha(0);
                        mLayoutToolbarDivider2.setAlpha(0);
                        mCollapsingToolbar.setContentScrimColor(ContextCompat.getColor(DoorBellSettingActivity.this, android.R.color.transparent));
                    }
                }
            }

            @Override
            public void onOffsetChanged(State state, float offsetPercent) {
                if (mToolBarText != null) {
                    // Between the end states, alpha follows the offset linearly. At an
                    // offsetPercent of 0.25, the thumbnail and name sit at 0.75 alpha and the
                    // dividers at 0.25.
                    if (state == State.IDLE) {
                        mDeviceThumbnail.setAlpha(1.0F - offsetPercent);
                        mTextViewDevName.setAlpha(1.0F - offsetPercent);
                        mLayoutToolbarDivider1.setAlpha(offsetPercent);
                        mLayoutToolbarDivider2.setAlpha(offsetPercent);
                        // ArgbEvaluator blends each ARGB channel separately, alpha included. At
                        // 0.25 the scrim is therefore a quarter of the way from transparent to
                        // colorPrimary. A new evaluator is created on every callback.
                        ArgbEvaluator evaluator = new ArgbEvaluator();
                        int color = (Integer) evaluator.evaluate(offsetPercent, ContextCompat.getColor(DoorBellSettingActivity.this, android.R.color.transparent),
                                ContextCompat.getColor(DoorBellSettingActivity.this, R.color.colorPrimary));
                        mCollapsingToolbar.setContentScrimColor(color);
                    }
                }
            }
        });

        // Both overrides only delegate to the superclass, so the shared element enter transition
        // behaves as it would with the default callback.
        setEnterSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onSharedElementStart(List<String> sharedElementNames,
                                             List<View> sharedElements,
                                             List<View> sharedElementSnapshots) {
                super.onSharedElementStart(sharedElementNames, sharedElements, sharedElementSnapshots);
            }

            @Override
            public void onSharedElementEnd(List<String> sharedElementNames,
                                           List<View> sharedElements,
                                           List<View> sharedElementSnapshots) {
                super.onSharedElementEnd(sharedElementNames, sharedElements, sharedElementSnapshots);
            }
        });
    }

    /**
     * Appends one SettingItemInfo for each setting the device type supports. Each id is the number
     * the click listener branches on, and type is 1 only for the restore entry. Traced through the
     * conditions: type 0 gets ids 0,1,2,3,4,5,7,9,10; type 770 (0x302) gets 0,1,4,5,7; type 14
     * gets 0,2,3,9,10.
     */
    private void getSettingList() {
        SettingItemInfo settingItemInfo;

        settingItemInfo = new SettingItemInfo();
        settingItemInfo.iconRes = getDrawable(R.drawable.ic_dev_setting_dev_info);
        settingItemInfo.settingName = getString(R.string.doorbell_setting_dev_info);
        settingItemInfo.type = 0;
        settingItemInfo.id = 0;
        // The device info entry is added for every type, always first, and is the only entry whose
        // tip can be turned on.
        settingItemInfo.showTip = (mNewFWCheckStatus == 1);
        mSettingList.add(settingItemInfo);

        // 电池型号设置
        if (mDevType == 0 || mDevType == 0x302) {
            settingItemInfo = new SettingItemInfo();
            settingItemInfo.settingName = getString(R.string.battery_type_setting);
            settingItemInfo.iconRes = getDrawable(R.drawable.ic_dev_setting_battery_type);
            settingItemInfo.type = 0;
            settingItemInfo.id = 1;
            mSettingList.add(settingItemInfo);
        }

        // This range test leaves out 768 to 772, the serial-keyed types. The same test guards the
        // password, restore and share entries.
        if (mDevType < 0x300 || mDevType > 0x304) {
            settingItemInfo = new SettingItemInfo();
            settingItemInfo.settingName = getString(R.string.doorbell_setting_time);
            settingItemInfo.iconRes = getDrawable(R.drawable.ic_dev_setting_time);
            settingItemInfo.type = 0;
            settingItemInfo.id = 2;
            mSettingList.add(settingItemInfo);
        }


        if (mDevType < 0x300 || mDevType > 0x304) {
            settingItemInfo = new SettingItemInfo();
            settingItemInfo.iconRes = getDrawable(R.drawable.ic_dev_setting_change_password);
            settingItemInfo.settingName = getString(R.string.doorbell_setting_change_password);
            settingItemInfo.type = 0;
            settingItemInfo.id = 3;
            settingItemInfo.showTip = false;
            mSettingList.add(settingItemInfo);
        }

        // PIR is hidden only for types 1, 8, 14 and 768, so types 769 to 772 still get it despite
        // sharing the serial-keyed range.
        if (mDevType != 1 && mDevType != 8 && mDevType != 14 && mDevType != 768) {
            settingItemInfo = new SettingItemInfo();
            settingItemInfo.iconRes = getDrawable(R.drawable.ic_dev_setting_pir);
            settingItemInfo.settingName = getString(R.string.doorbell_setting_pir);
            settingItemInfo.type = 0;
            settingItemInfo.id = 4;
            settingItemInfo.showTip = false;
            mSettingList.add(settingItemInfo);
        }

        // Type 14 gets neither this mirror/flip entry nor the volume entry below.
        if (mDevType != 14) {
            settingItemInfo = new SettingItemInfo();
            settingItemInfo.iconRes = getDrawable(R.drawable.ic_dev_setting_mirror_flip);
            settingItemInfo.settingName = getString(R.string.doorbell_setting_pwr_mirror_flip);
            settingItemInfo.type = 0;
            settingItemInfo.id = 5;
            settingItemInfo.showTip = false;
            mSettingList.add(settingItemInfo);
        }

        if (mDevType != 14) {
            settingItemInfo = new SettingItemInfo();
            settingItemInfo.iconRes = getDrawable(R.drawable.ic_dev_setting_volume);
            // YLT builds label the entry as volume only, while other vendors label it as volume
            // and LED switch. Both labels open the same screen through id 7.
            if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT))
                settingItemInfo.settingName = getString(R.string.doorbell_setting_volume);
            else
                settingItemInfo.settingName = getString(R.string.doorbell_setting_volume_and_led_switch);
            settingItemInfo.type = 0;
            settingItemInfo.id = 7;
            settingItemInfo.showTip = false;
            mSettingList.add(settingItemInfo);
        }

        // The remove-alarm entry is added only for types 1, 2, 8, 768 and 769. Its id 13 comes
        // after 7 in the list, so list order does not follow id order.
        if (mDevType == 1 || mDevType == 2 || mDevType == 8 || mDevType == 0x301 || mDevType == 0x300) {
            settingItemInfo = new SettingItemInfo();
            settingItemInfo.iconRes = getDrawable(R.drawable.ic_dev_setting_remove_alarm);
            settingItemInfo.settingName = getString(R.string.dev_setting_remove_alarm_setting);
            settingItemInfo.type = 0;
            settingItemInfo.id = 13;
            settingItemInfo.showTip = false;
            mSettingList.add(settingItemInfo);
        }

        if (mDevType < 0x300 || mDevType > 0x304) {
            settingItemInfo = new SettingItemInfo();
            settingItemInfo.settingName = getString(R.string.doorbell_setting_restore);
            settingItemInfo.iconRes = getDrawable(R.drawable.ic_dev_setting_restore);
            // type 1 sets this entry apart from the others, which all use 0; how that value is
            // drawn is up to SettingListAdapter.
            settingItemInfo.type = 1;
            settingItemInfo.id = 9;
            mSettingList.add(settingItemInfo);
        }

        if (mDevType < 0x300 || mDevType > 0x304) {
            settingItemInfo = new SettingItemInfo();
            settingItemInfo.settingName = getString(R.string.dev_share_page_title);
            settingItemInfo.iconRes = getDrawable(R.drawable.ic_share_blue);
            settingItemInfo.type = 0;
            settingItemInfo.id = 10;
            mSettingList.add(settingItemInfo);
        }
    }

    /**
     * Branches on the id argument rather than on position. Entries are added conditionally, so
     * positions shift between device types while the id values set in getSettingList stay fixed.
     * Each branch forwards the UID, and most also forward the device type and MAC.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (id == 0) {
                // Only this screen also receives NEW_FW and DEV_NAME.
                Intent intent = new Intent(DoorBellSettingActivity.this, DoorBellInfoActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("DEV_TYPE", mDevType);
                intent.putExtra("NEW_FW", mNewFWCheckStatus);
                intent.putExtra("DEV_NAME", mDevName);
                intent.putExtra("DEV_MAC", mMacDev);
                startActivity(intent);
            } else if (id == 1) {
                //电池型号设置
                Intent intent = new Intent(DoorBellSettingActivity.this, BatSelectActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("DEV_TYPE", mDevType);
                intent.putExtra("DEV_MAC", mMacDev);
                startActivity(intent);
            } else if (id == 2) {
                Intent intent = new Intent(DoorBellSettingActivity.this, TimeSettingActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("DEV_TYPE", mDevType);
                intent.putExtra("DEV_MAC", mMacDev);
                startActivity(intent);
            } else if (id == 3) {
                Intent intent = new Intent(DoorBellSettingActivity.this, ChangePasswordActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("DEV_TYPE", mDevType);
                startActivity(intent);
            } else if (id == 4) {
                Intent intent = new Intent(DoorBellSettingActivity.this, PIRSettingActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("DEV_TYPE", mDevType);
                intent.putExtra("DEV_MAC", mMacDev);
                Log.d("LinkBell", "DevType:" + mDevType);
                startActivity(intent);
            } else if (id == 5) {
                Intent intent = new Intent(DoorBellSettingActivity.this, MirrorFlipActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("DEV_TYPE", mDevType);
                intent.putExtra("DEV_MAC", mMacDev);
                startActivity(intent);
            } else if (id == 6) {
                Intent intent = new Intent(DoorBellSettingActivity.this, PwrFreqActivity.class);
                intent.putExtra("UID", mUid);
                startActivity(intent);
            } else if (id == 7) {
                Intent intent = new Intent(DoorBellSettingActivity.this, DoorBellVolumeSettingActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("DEV_TYPE", mDevType);
                intent.putExtra("DEV_MAC", mMacDev);
                startActivity(intent);
            } else if (id == 13) {
                Intent intent = new Intent(DoorBellSettingActivity.this, RemoveAlarmSettingActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("DEV_TYPE", mDevType);
                intent.putExtra("DEV_MAC", mMacDev);
                startActivity(intent);
            } else if (id == 8) {
                Intent intent = new Intent(DoorBellSettingActivity.this, LightSettingActivity.class);
                intent.putExtra("UID", mUid);
                startActivity(intent);
            } else if (id == 9) {
                Intent intent = new Intent(DoorBellSettingActivity.this, RestoreToFactoryActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("DEV_TYPE", mDevType);
                startActivity(intent);
            } else if (id == 10) {
                Intent intent = new Intent(DoorBellSettingActivity.this, DeviceShareActivity.class);
                intent.putExtra("UID", mUid);
                startActivity(intent);
            } else if (id == 11) {
                Intent intent = new Intent(DoorBellSettingActivity.this, DebugActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("DEV_TYPE", mDevType);
                startActivity(intent);
            } else if (id == 12) {
                Intent intent = new Intent(DoorBellSettingActivity.this, PIRDataActivity.class);
                intent.putExtra("UID", mUid);
                startActivity(intent);
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // finishAfterTransition plays the reverse shared element transition where one exists
            // instead of finishing at once. The super call still runs for every item, and its
            // result is returned.
            ActivityCompat.finishAfterTransition(this);
        }
        return super.onOptionsItemSelected(item);
    }
}
