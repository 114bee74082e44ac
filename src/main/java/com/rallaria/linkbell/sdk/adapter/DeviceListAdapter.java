/*
 * Binds each device entry into a row of a swipe-menu list, reusing inflated rows through a holder
 * kept in the row view's tag. Every row button reports to one DeviceListOnClickListener with an
 * action code, and the row position travels in that button's tag. Station entries (type 14) swap
 * the thumbnail for a grid of paired devices, parsed from a JSON string. Taps in that grid go to
 * the StationDeviceOnClickListener given to setOnStationItemClickListener, which must be set first
 * because the call has no null check. Other entries show a bitmap or a vendor default thumbnail,
 * plus an online status.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.BaseSwipListAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallaria.easycamsdk.ESDevListParam;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.model.DeviceItemInfo;
import com.rallaria.linkbell.sdk.widget.StationGridView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends BaseSwipListAdapter {

    private Context mContext;
    private DeviceListOnClickListener mOnClickListener;
    private StationDeviceOnClickListener mStationDeviceOnClickListener;

    /**
     * The caller's list object itself, not a copy; getCount, getItem and getView read it at call
     * time, so changes the caller makes to it are seen on the next bind.
     */
    private List<DeviceItemInfo> mDeviceList;
    /**
     * One Gson instance, reused to parse every station row's paired-device JSON.
     */
    private Gson mGson;
    /**
     * Replaced on each station-row bind, so it only refers to the grid adapter of the most
     * recently bound station row.
     */
    private DeviceGridViewAdapter deviceGridViewAdapter;

    public DeviceListAdapter(Context context, List<DeviceItemInfo> deviceItemInfos,
            DeviceListOnClickListener onClickListener) {
        mContext = context;
        mDeviceList = deviceItemInfos;
        mOnClickListener = onClickListener;
        mGson = new Gson();

    }

    /**
     * Must be set before any station grid item is tapped, because the grid callback built in
     * getView calls this listener without a null check.
     */
    public void setOnStationItemClickListener(StationDeviceOnClickListener stationDeviceOnClickListener) {
        this.mStationDeviceOnClickListener = stationDeviceOnClickListener;

    }

    /**
     * Action codes passed as the second argument of DeviceListOnClickListener.OnClick, telling the
     * receiver which control in the row was pressed.
     */
    public static final int DEV_LIST_BTN_THUMBNAIL = 0;
    public static final int DEV_LIST_BTN_DELETE = 1;
    public static final int DEV_LIST_BTN_SETTING = 2;
    public static final int DEV_LIST_BTN_REMOTE_PLAYBACK = 3;
    public static final int DEV_LIST_BTN_ALARM = 4;
    public static final int DEV_LIST_BTN_DISTURB = 5;
    public static final int DEV_LIST_BTN_LIGHT_SETTING = 6;
    public static final int DEV_LIST_BTN_ADD_STATION = 7;

    public interface DeviceListOnClickListener {
        /**
         * view is the pressed control, and its tag holds the row position as an Integer, set in
         * getView on every bind.
         */
        void OnClick(View view, int action);
    }

    public interface StationDeviceOnClickListener {
        /**
         * index is read from the tapped grid view's tag, childIndex is the value the grid adapter
         * reports, position is the station row, and mStationList is that row's parsed paired
         * devices.
         */
        void itemOnClick(int index, int childIndex, int position, List<ESDevListParam.ESDevListInfo> mStationList);
    }

    /**
     * View references of one inflated row, looked up once and kept in the row's tag so that a
     * reused row skips every findViewById.
     */
    private class DrawerListItemHolder {
        private RelativeLayout thumbnail;
        private TextView uid;
        private TextView name;
        private ImageView img;
        private ImageButton btnDelete;
        private ImageButton btnSetting;
        private ImageButton btnDisturb;
        private TextView onlineStatus;
        private ProgressBar loading;
        private ImageButton btnRemotePlay;
        private ImageButton btnAlarm;
        private ImageButton btnLightSetting;
        private StationGridView stationGridView;
        private TextView mTxStationName;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        DrawerListItemHolder holder;
        View view = convertView;
        // A null convertView means there is no row to reuse, so one is inflated and its lookups
        // cached. Otherwise the saved holder is taken back, and every field below must be reset
        // because the view may have shown another entry.
        if (convertView == null) {
            holder = new DrawerListItemHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.device_list_item, null);
            holder.thumbnail = (RelativeLayout) view.findViewById(R.id.layout_device_thumbnail);
            holder.img = (ImageView) view.findViewById(R.id.iv_device_list_item_img);
            holder.name = (TextView) view.findViewById(R.id.tv_device_list_item_name);
            holder.uid = (TextView) view.findViewById(R.id.tv_device_list_item_uid);
            holder.loading = (ProgressBar) view.findViewById(R.id.pb_dev_list_item_loading);
            holder.onlineStatus = (TextView) view.findViewById(R.id.tv_dev_list_item_online_status);
            holder.btnDelete = (ImageButton) view.findViewById(R.id.btn_device_delete);
            holder.btnSetting = (ImageButton) view.findViewById(R.id.btn_device_setting);
            holder.btnRemotePlay = (ImageButton) view.findViewById(R.id.btn_device_remote_play);
            holder.btnAlarm = (ImageButton) view.findViewById(R.id.btn_device_alarm);
            holder.btnDisturb = (ImageButton) view.findViewById(R.id.btn_device_disturb);
            holder.btnLightSetting = (ImageButton) view.findViewById(R.id.btn_device_light_setting);
            holder.stationGridView = (StationGridView) view.findViewById(R.id.GridView_device_list_item_station);
            holder.mTxStationName = (TextView) view.findViewById(R.id.tx_station_name);
            view.setTag(holder);
        } else {
            holder = (DrawerListItemHolder) view.getTag();
        }

        // Listeners are reattached on each bind, but each only forwards its action code; the row
        // identity comes from the tag set just after, which is refreshed with this position every
        // time.
        holder.img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnClickListener.OnClick(v, DEV_LIST_BTN_THUMBNAIL);
            }
        });
        holder.img.setTag(position);

        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOnClickListener.OnClick(view, DEV_LIST_BTN_DELETE);
            }
        });
        holder.btnDelete.setTag(position);

        holder.btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOnClickListener.OnClick(view, DEV_LIST_BTN_SETTING);
            }
        });
        holder.btnSetting.setTag(position);

        holder.btnRemotePlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOnClickListener.OnClick(view, DEV_LIST_BTN_REMOTE_PLAYBACK);
            }
        });
        holder.btnRemotePlay.setTag(position);

        holder.btnAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOnClickListener.OnClick(view, DEV_LIST_BTN_ALARM);
            }
        });
        holder.btnAlarm.setTag(position);

        holder.btnDisturb.setTag(position);
        holder.btnDisturb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOnClickListener.OnClick(view, DEV_LIST_BTN_DISTURB);
            }
        });

        holder.btnLightSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOnClickListener.OnClick(view, DEV_LIST_BTN_LIGHT_SETTING);
            }
        });
        holder.btnLightSetting.setTag(position);

        // Station device: its paired devices are shown in a grid instead of a thumbnail
        if (mDeviceList.get(position).mDevType == 14) {
            // Controls that a camera row may have made visible are hidden, and the name and status
            // text cleared, because a reused view may come from a camera row; the station name
            // goes in its own text view instead.
            holder.btnRemotePlay.setVisibility(View.GONE);
            holder.btnAlarm.setVisibility(View.GONE);
            holder.img.setVisibility(View.GONE);
            holder.stationGridView.setVisibility(View.VISIBLE);
            holder.stationGridView.setTag(position);
            holder.onlineStatus.setText("");
            holder.name.setText("");
            holder.loading.setVisibility(View.GONE);
            holder.mTxStationName.setVisibility(View.VISIBLE);
            holder.mTxStationName.setText(mDeviceList.get(position).mDevName);
            holder.mTxStationName.setSelected(true);
            Log.e("TAN", "mPairedDevList " + mDeviceList.get(position).mPairedDevList);
            // Each station row parses its own list, so an empty or unparsable pairing string shows
            // an empty grid rather than another station's devices.
            List<ESDevListParam.ESDevListInfo> mStationList = new ArrayList<>();
            if (!TextUtils.isEmpty(mDeviceList.get(position).mPairedDevList)) {
                Log.d("TAN", "开始转换json" + mDeviceList.get(position).mPairedDevList);
                // The anonymous TypeToken subclass keeps the generic element type, which Gson
                // needs to build ESDevListInfo objects instead of plain maps.
                Type listType = new TypeToken<ArrayList<ESDevListParam.ESDevListInfo>>() {
                }.getType();

                // Any parse failure is only logged, and the empty list stays in place.
                try {
                    mStationList.addAll(mGson.fromJson(mDeviceList.get(position).mPairedDevList, listType));
                } catch (Exception e) {
                    Log.d("LinkBell", "DeviceStaionRecyclerViewAdapter:" + e.getMessage());
                }
            }
            // A new grid adapter is built for each bind. The lambda captures this row's position
            // and this row's own mStationList.
            deviceGridViewAdapter = new DeviceGridViewAdapter(mContext, mStationList, (v, indexSub) -> {
                // Only index comes from the clicked grid view's tag; position and mStationList are
                // the values captured when this row was bound.
                int index = (int) v.getTag();
                Log.d("TAN", mStationList.size() + "mStationList 适配器内");
                mStationDeviceOnClickListener.itemOnClick(index, indexSub, position, mStationList);
            });
            holder.stationGridView.setAdapter(deviceGridViewAdapter);
            deviceGridViewAdapter.notifyDataSetChanged();
        } else {
            // Reverses the station branch's hiding for a reused view; the alarm button is set
            // further down by device type.
            holder.btnRemotePlay.setVisibility(View.VISIBLE);
            holder.img.setVisibility(View.VISIBLE);
            holder.stationGridView.setVisibility(View.GONE);
            holder.mTxStationName.setVisibility(View.GONE);
            // A stored bitmap wins; otherwise the default thumbnail is picked by OEM_VENDOR, with
            // the generic default_thumbnail for any vendor not listed.
            if (mDeviceList.get(position).mImg != null) {
                holder.img.setImageBitmap(mDeviceList.get(position).mImg);
            } else {
                if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
                    holder.img.setImageResource(R.drawable.default_thumbnail_ylt);
                } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ANGOO)) {
                    holder.img.setImageResource(R.drawable.default_thumbnail_angoo);
                } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_PUREBELL)) {
                    holder.img.setImageResource(R.drawable.default_thumbnail_purebell);
                } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NVDP)) {
                    holder.img.setImageResource(R.drawable.default_thumbnail_nvdp);
                } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_KODAK)) {
                    holder.img.setImageResource(R.drawable.default_thumbnail_kodak);
                } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_BESTHOME)) {
                    holder.img.setImageResource(R.drawable.default_thumbnail_besthome);
                } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ACEVIEWER)) {
                    holder.img.setImageResource(R.drawable.default_thumbnail_ace_viewer);
                } else {
                    holder.img.setImageResource(R.drawable.default_thumbnail);
                }
            }
            // -1: status still being checked, 1: online, 0 / -3: offline
            if (mDeviceList.get(position).mOnlineStatus == -1) {
                holder.loading.setVisibility(View.VISIBLE);
                holder.onlineStatus.setVisibility(View.INVISIBLE);
            } else if (mDeviceList.get(position).mOnlineStatus == 1) {
                holder.loading.setVisibility(View.INVISIBLE);
                holder.onlineStatus.setVisibility(View.VISIBLE);
                holder.onlineStatus.setText(R.string.doorbell_main_device_online);
                holder.onlineStatus.setTextColor(0xFF669900);
            } else if (mDeviceList.get(position).mOnlineStatus == 0
                    || mDeviceList.get(position).mOnlineStatus == -3) {
                holder.loading.setVisibility(View.INVISIBLE);
                holder.onlineStatus.setVisibility(View.VISIBLE);
                holder.onlineStatus.setText(R.string.doorbell_main_device_offline);
                holder.onlineStatus.setTextColor(0xFFcc0000);
            } else {
                // Reached by any other status value; for example a status of 2 shows neither the
                // spinner nor the text.
                holder.loading.setVisibility(View.INVISIBLE);
                holder.onlineStatus.setVisibility(View.INVISIBLE);
            }
            // For the Kodak vendor this overrides the status branch above, so neither the spinner
            // nor the status text is ever shown.
            if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_KODAK)) {
                holder.loading.setVisibility(View.INVISIBLE);
                holder.onlineStatus.setVisibility(View.INVISIBLE);
            }
            if (mDeviceList.get(position).mDevName != null) {
                holder.name.setText(mDeviceList.get(position).mDevName);
            }
        }
        // Runs for station and camera rows alike.
        if (mDeviceList.get(position).mUid != null) {
            String uid = mDeviceList.get(position).mUid;
            holder.uid.setText(uid);
        }
        // The disturb icon shows enabled only when mHasSetupDone is exactly 1; any other value
        // shows disabled.
        if (mDeviceList.get(position).mHasSetupDone == 1) {
            holder.btnDisturb.setImageResource(R.drawable.ic_notification_enabled);
        } else {
            holder.btnDisturb.setImageResource(R.drawable.ic_notification_disabled);
        }
        // A mNewFWCheckStatus of exactly 1 switches the setting icon to its tip variant; any other
        // value shows the normal icon.
        if (mDeviceList.get(position).mNewFWCheckStatus == 1) {
            holder.btnSetting.setImageResource(R.drawable.ic_device_setting_tip);
        } else {
            holder.btnSetting.setImageResource(R.drawable.ic_device_setting_normal);
        }
        // Types 1, 8 and 2 hide the alarm and light-setting buttons, type 14 hides only the alarm
        // button, and every other type shows the alarm button.
        if ((mDeviceList.get(position).mDevType == 1) ||
                (mDeviceList.get(position).mDevType == 8)) {
            holder.btnAlarm.setVisibility(View.GONE);
            holder.btnLightSetting.setVisibility(View.GONE);
        } else if (mDeviceList.get(position).mDevType == 2) {
            holder.btnAlarm.setVisibility(View.GONE);
            holder.btnLightSetting.setVisibility(View.GONE);
        } else if (mDeviceList.get(position).mDevType == 14) {
            holder.btnAlarm.setVisibility(View.GONE);
        } else {
            holder.btnAlarm.setVisibility(View.VISIBLE);
        }
        // Runs after the type checks, so every row ends with the light-setting button hidden,
        // whatever its type.
        holder.btnLightSetting.setVisibility(View.GONE);
        // In the test-tool build the row whose uid equals TEST_UUID cannot be deleted; INVISIBLE
        // keeps the button's space so the row layout does not shift. Other rows get the button
        // back, which undoes this on reused views.
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_TEST_TOOL) &&
                mDeviceList.get(position).mUid.equals(LinkBellSdkConfig.TEST_UUID)) {
            holder.btnDelete.setVisibility(View.INVISIBLE);
            holder.btnDelete.setEnabled(false);
        } else {
            holder.btnDelete.setVisibility(View.VISIBLE);
            holder.btnDelete.setEnabled(true);
        }

        return view;
    }

    @Override
    public int getCount() {
        return mDeviceList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDeviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when entries are inserted or removed before a
        // row.
        return position;
    }
}
