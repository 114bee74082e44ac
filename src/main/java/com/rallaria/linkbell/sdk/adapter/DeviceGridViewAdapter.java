/*
 * Fills a grid that always has four cells for a station's child devices: each cell below the list
 * size shows a device card, the cell just after the last device shows an add tile, and every later
 * cell shows placeholder text. getView inflates or reuses a cell through a view holder and sends
 * every button click to the single callback with a flag constant from DeviceListAdapter, tagging
 * the button with its position. It then switches the card, add tile and placeholder on or off. A
 * card takes its thumbnail from the file cache, keyed by serial, or else a drawable chosen by
 * vendor, and its status row from the online code.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.rallaria.easycamsdk.ESDevListParam;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.FileCache;
import com.rallaria.linkbell.sdk.widget.StrokeTextView;

import java.util.ArrayList;
import java.util.List;

public class DeviceGridViewAdapter extends BaseAdapter {
    private Context mContext;
    private List<ESDevListParam.ESDevListInfo> mList = new ArrayList<ESDevListParam.ESDevListInfo>();
    /**
     * Points at the holder of whichever cell getView is binding right now; it is reassigned on
     * every call, so it only means anything inside that call.
     */
    private DeviceGridViewHolder GridViewHolder;
    private DeviceGridViewOnClickListener mOnClickListener;
    private FileCache fileCache;

    public interface DeviceGridViewOnClickListener {
        /**
         * flag is one of the DeviceListAdapter.DEV_LIST_BTN_* constants, and v carries the cell
         * position as its tag, so one callback can tell both the action and the device.
         */
        void OnClick(View v, int flag);
    }

    public DeviceGridViewAdapter(Context context, List<ESDevListParam.ESDevListInfo> arrayList, DeviceGridViewOnClickListener onClickListener) {
        mContext = context;
        // Only the reference is stored, so later changes the caller makes to this list appear on
        // the next bind.
        mList = arrayList;
        mOnClickListener = onClickListener;
        // Supplies the cached thumbnails that getView looks up by device serial.
        fileCache = new FileCache(context);
    }

    @Override
    public int getCount() {
        // Fixed at four whatever the list holds. With two devices, cells 0 and 1 are cards, cell 2
        // is the add tile and cell 3 is a placeholder. With four or more devices, only the first
        // four appear and no add tile is shown.
        return 4;
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new cell is inflated once and its child views are cached in a holder stored as the
        // view's tag. A recycled cell gets the holder back from the tag, which skips the
        // findViewById lookups.
        if (convertView == null) {
            GridViewHolder = new DeviceGridViewHolder();
            //获取布局的内容
            convertView = LayoutInflater.from(mContext).inflate(R.layout.station_device_list_item, null);
            GridViewHolder.mItemImg = (ImageView) convertView.findViewById(R.id.iv_device_list_item_img);
            GridViewHolder.CardView = (CardView) convertView.findViewById(R.id.CardView);
            GridViewHolder.addChildDeviceIma = (LinearLayout) convertView.findViewById(R.id.ll_add_station_child_device);
            GridViewHolder.btnAddStationDev = (ImageButton) convertView.findViewById(R.id.iv_add_station_device);
            GridViewHolder.deviceName = (StrokeTextView) convertView.findViewById(R.id.tv_device_list_item_name);
            GridViewHolder.loading = (ProgressBar) convertView.findViewById(R.id.pb_dev_list_item_loading);
            GridViewHolder.onlineStatus = (TextView) convertView.findViewById(R.id.tv_dev_list_item_online_status);
            GridViewHolder.btnDelete = (ImageButton) convertView.findViewById(R.id.btn_device_delete);
            GridViewHolder.btnSetting = (ImageButton) convertView.findViewById(R.id.btn_device_setting);
            GridViewHolder.btnRemotePlay = (ImageButton) convertView.findViewById(R.id.btn_device_remote_play);
            GridViewHolder.btnAlarm = (ImageButton) convertView.findViewById(R.id.btn_device_alarm);
            GridViewHolder.btnDisturb = (ImageButton) convertView.findViewById(R.id.btn_device_disturb);
            GridViewHolder.btnLightSetting = (ImageButton) convertView.findViewById(R.id.btn_device_light_setting);
            GridViewHolder.tx_Stance = (TextView) convertView.findViewById(R.id.tx_Stance);

            convertView.setTag(GridViewHolder);
        } else {
            GridViewHolder = (DeviceGridViewHolder) convertView.getTag();
        }
        // Listeners and position tags are set again on every bind, because a recycled view may
        // still carry the position of the cell it showed before.
        GridViewHolder.mItemImg.setOnClickListener(v -> mOnClickListener.OnClick(v, DeviceListAdapter.DEV_LIST_BTN_THUMBNAIL));
        GridViewHolder.mItemImg.setTag(position);

        GridViewHolder.btnDelete.setOnClickListener(v -> mOnClickListener.OnClick(v, DeviceListAdapter.DEV_LIST_BTN_DELETE));
        GridViewHolder.btnDelete.setTag(position);
        GridViewHolder.btnSetting.setOnClickListener(v -> mOnClickListener.OnClick(v, DeviceListAdapter.DEV_LIST_BTN_SETTING));
        GridViewHolder.btnSetting.setTag(position);
        GridViewHolder.btnRemotePlay.setOnClickListener(v -> mOnClickListener.OnClick(v, DeviceListAdapter.DEV_LIST_BTN_REMOTE_PLAYBACK));
        GridViewHolder.btnRemotePlay.setTag(position);
        GridViewHolder.btnAlarm.setOnClickListener(v -> mOnClickListener.OnClick(v, DeviceListAdapter.DEV_LIST_BTN_ALARM));
        GridViewHolder.btnAlarm.setTag(position);
        GridViewHolder.btnDisturb.setTag(position);
        GridViewHolder.btnDisturb.setOnClickListener(v -> mOnClickListener.OnClick(v, DeviceListAdapter.DEV_LIST_BTN_DISTURB));
        GridViewHolder.btnLightSetting.setOnClickListener(v -> mOnClickListener.OnClick(v, DeviceListAdapter.DEV_LIST_BTN_LIGHT_SETTING));
        GridViewHolder.btnLightSetting.setTag(position);
        GridViewHolder.btnAddStationDev.setOnClickListener(v -> mOnClickListener.OnClick(v, DeviceListAdapter.DEV_LIST_BTN_ADD_STATION));
        GridViewHolder.btnAddStationDev.setTag(position);
        // Three visibility states share one layout: the card, the add tile and the placeholder
        // text. Every branch below sets all three, because a recycled view can arrive in any of
        // them.
        if (mList.size() > 0) {
            //有子设备
            if (mList.size() > position) {
                // A recycled add tile or placeholder becomes a device card again.
                GridViewHolder.CardView.setVisibility(View.VISIBLE);
                GridViewHolder.addChildDeviceIma.setVisibility(View.GONE);
                GridViewHolder.tx_Stance.setVisibility(View.GONE);
                // Debug log under the tag "TAN" with the name and online code of the device being
                // bound.
                Log.d("TAN", "mDevName:" + mList.get(position).mDevName + "---mOnlineStatus" + mList.get(position).mOnlineStatus);
                // A null name leaves whatever text the view already held.
                if (mList.get(position).mDevName != null) {
                    GridViewHolder.deviceName.setText(mList.get(position).mDevName);
                }

                // The cache key is "Thumbnail_" + serial + "_large". A cached bitmap wins over any
                // default drawable.
                if (fileCache.getBitmap("Thumbnail_" + mList.get(position).mDevSn + "_large") != null) {
                    GridViewHolder.mItemImg.setImageBitmap(fileCache.getBitmap("Thumbnail_" + mList.get(position).mDevSn + "_large"));
                } else {
                    // The configured vendor is compared with each vendor constant in turn, and the
                    // first match picks its own default thumbnail. A vendor matching none of them
                    // gets the plain default_thumbnail.
                    if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
                        GridViewHolder.mItemImg.setImageResource(R.drawable.default_thumbnail_ylt);
                    } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ANGOO)) {
                        GridViewHolder.mItemImg.setImageResource(R.drawable.default_thumbnail_angoo);
                    } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_PUREBELL)) {
                        GridViewHolder.mItemImg.setImageResource(R.drawable.default_thumbnail_purebell);
                    } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NVDP)) {
                        GridViewHolder.mItemImg.setImageResource(R.drawable.default_thumbnail_nvdp);
                    } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_KODAK)) {
                        GridViewHolder.mItemImg.setImageResource(R.drawable.default_thumbnail_kodak);
                    } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_BESTHOME)) {
                        GridViewHolder.mItemImg.setImageResource(R.drawable.default_thumbnail_besthome);
                    } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ACEVIEWER)) {
                        GridViewHolder.mItemImg.setImageResource(R.drawable.default_thumbnail_ace_viewer);
                    } else {
                        GridViewHolder.mItemImg.setImageResource(R.drawable.default_thumbnail);
                    }
                }
                // Online code -1 shows the spinner and hides the text, 1 shows online text, 0 or
                // -3 shows offline text, and any other value hides both.
                if (mList.get(position).mOnlineStatus == -1) {
                    //本地编译没判断过是否在线，-1为loading图标
                    GridViewHolder.loading.setVisibility(View.VISIBLE);
                    GridViewHolder.onlineStatus.setVisibility(View.INVISIBLE);
                } else if (mList.get(position).mOnlineStatus == 1) {
                    //在线
                    GridViewHolder.loading.setVisibility(View.INVISIBLE);
                    GridViewHolder.onlineStatus.setVisibility(View.VISIBLE);
                    GridViewHolder.onlineStatus.setText(R.string.doorbell_main_device_online);
                    // Full-alpha ARGB colour for the online label. The offline branch below uses a
                    // different one.
                    GridViewHolder.onlineStatus.setTextColor(0xff669900);
                } else if (mList.get(position).mOnlineStatus == 0 || mList.get(position).mOnlineStatus == -3) {
                    //离线
                    GridViewHolder.loading.setVisibility(View.INVISIBLE);
                    GridViewHolder.onlineStatus.setVisibility(View.VISIBLE);
                    GridViewHolder.onlineStatus.setText(R.string.doorbell_main_device_offline);
                    GridViewHolder.onlineStatus.setTextColor(0xffcc0000);
                } else {
                    GridViewHolder.loading.setVisibility(View.INVISIBLE);
                    GridViewHolder.onlineStatus.setVisibility(View.INVISIBLE);
                }
                // mNewestVersionCode equal to 1 swaps the setting button to the tip icon. Any
                // other value restores the normal icon, which is needed on recycled cells.
                if (mList.get(position).mNewestVersionCode == 1) {
                    GridViewHolder.btnSetting.setImageResource(R.drawable.ic_device_setting_tip);
                } else {
                    GridViewHolder.btnSetting.setImageResource(R.drawable.ic_device_setting_normal);
                }
                // Device types 768 and 769 lose the alarm and light buttons. Every other type
                // shows both.
                if (mList.get(position).mDevType == 768 || mList.get(position).mDevType == 769) {
                    GridViewHolder.btnAlarm.setVisibility(View.GONE);
                    GridViewHolder.btnLightSetting.setVisibility(View.GONE);
                } else {
                    GridViewHolder.btnAlarm.setVisibility(View.VISIBLE);
                    GridViewHolder.btnLightSetting.setVisibility(View.VISIBLE);
                }
                // Runs after the type check, so the light setting button ends up hidden on every
                // device card.
                GridViewHolder.btnLightSetting.setVisibility(View.GONE);
            } else {
                // Reached only when position is at or past the list size. Example with two
                // devices: position 2 equals the size and gets the add tile, and position 3 gets
                // the placeholder.
                if (mList.size() == position) {
                    GridViewHolder.CardView.setVisibility(View.GONE);
                    GridViewHolder.addChildDeviceIma.setVisibility(View.VISIBLE);
                    GridViewHolder.tx_Stance.setVisibility(View.GONE);
                } else {
                    GridViewHolder.CardView.setVisibility(View.GONE);
                    GridViewHolder.addChildDeviceIma.setVisibility(View.GONE);
                    GridViewHolder.tx_Stance.setVisibility(View.VISIBLE);
                }
            }
        } else {
            //只有主设备的情况
            if (position == 0) {
                // With an empty list, cell 0 is the add tile and cells 1 to 3 are placeholders, so
                // the four cells stay filled.
                GridViewHolder.CardView.setVisibility(View.GONE);
                GridViewHolder.addChildDeviceIma.setVisibility(View.VISIBLE);
                GridViewHolder.tx_Stance.setVisibility(View.GONE);
            } else {
                GridViewHolder.CardView.setVisibility(View.GONE);
                GridViewHolder.addChildDeviceIma.setVisibility(View.GONE);
                GridViewHolder.tx_Stance.setVisibility(View.VISIBLE);
            }
        }
        // The bound cell is returned; the same view comes back as convertView when the grid
        // recycles it.
        return convertView;
    }

    /**
     * Holds the child views of one inflated cell so rebinding never searches the layout again. One
     * holder belongs to one view through its tag.
     */
    class DeviceGridViewHolder {
        private ImageView mItemImg;
        private ImageButton btnAddStationDev;
        /**
         * Receives the device name; left unchanged when the name is null.
         */
        private StrokeTextView deviceName;
        /**
         * Visible only while the online code is -1.
         */
        private ProgressBar loading;
        private TextView onlineStatus;
        private ImageButton btnDelete;
        private ImageButton btnSetting;
        private ImageButton btnRemotePlay;
        private ImageButton btnAlarm;
        private ImageButton btnDisturb;
        private ImageButton btnLightSetting;
        /**
         * Placeholder text shown in cells past the add tile.
         */
        private TextView tx_Stance;

        /**
         * Container for all device content; hidden for the add tile and placeholder cells.
         */
        private CardView CardView;
        /**
         * Add tile, whose button reports DEV_LIST_BTN_ADD_STATION through the callback.
         */
        private LinearLayout addChildDeviceIma;
    }
}
