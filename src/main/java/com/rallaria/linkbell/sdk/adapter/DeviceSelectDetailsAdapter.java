/*
 * Lists device types to pick when adding a device. Tapping a row opens StationAddModeSelActivity
 * for a station type (14), or AddDeviceStep1Activity for any other type, passing the type as
 * DEV_TYPE. For non-station types it also passes the station flag and UID held by the adapter.
 * setUpdateData can change these at any time, because the click handler reads them only when a row
 * is tapped.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.activity.AddDeviceStep1Activity;
import com.rallaria.linkbell.sdk.activity.StationAddModeSelActivity;
import com.rallaria.linkbell.sdk.model.DeviceSelectItemInfo;

import java.util.ArrayList;

public class DeviceSelectDetailsAdapter extends RecyclerView.Adapter<DeviceSelectDetailsAdapter.MyViewHolder> {
    private Context mContext;
    private ArrayList<DeviceSelectItemInfo> mDeviceList;
    private boolean mIsStationDev;
    private String mStationUID;

    /**
     * The list is held by reference; isStationDev and stationUID are only passed on to
     * AddDeviceStep1Activity.
     */
    public DeviceSelectDetailsAdapter(Context context, ArrayList<DeviceSelectItemInfo> deviceList, boolean isStationDev, String stationUID) {
        this.mContext = context;
        this.mDeviceList = deviceList;
        this.mIsStationDev = isStationDev;
        this.mStationUID = stationUID;

    }

    /**
     * Takes effect on the next tap without any rebind, since no bound view displays these values.
     */
    public void setUpdateData(boolean isStationDev, String stationUID) {
        this.mIsStationDev = isStationDev;
        this.mStationUID = stationUID;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with the parent for its layout params but not attached; RecyclerView attaches
        // the view itself.
        View v = LayoutInflater.from(mContext).inflate(R.layout.recyclerview_device_information, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // A null image or name is shown empty and a null subtitle is hidden, so a recycled holder
        // keeps nothing of the entry it showed before.
        if (mDeviceList.get(position).img != null) {
            holder.mDeviceIma.setImageDrawable(mDeviceList.get(position).img);
        } else {
            holder.mDeviceIma.setImageDrawable(null);
        }
        if (mDeviceList.get(position).name != null) {
            holder.mTxDeviceName.setText(mDeviceList.get(position).name);
        } else {
            holder.mTxDeviceName.setText("");
        }
        if (mDeviceList.get(position).subTitle != null) {
            holder.mDeviveDescribe.setVisibility(View.VISIBLE);
            holder.mDeviveDescribe.setText(mDeviceList.get(position).subTitle);
        } else {
            holder.mDeviveDescribe.setVisibility(View.GONE);
        }
        // The click listener from MyViewHolder reads this tag, so it must be refreshed on every
        // bind.
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return mDeviceList == null ? 0 : mDeviceList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView mTxDeviceName;
        ImageView mDeviceIma;
        TextView mDeviveDescribe;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            mTxDeviceName = itemView.findViewById(R.id.tx_device_name);
            mDeviceIma = itemView.findViewById(R.id.image_device_photo);
            mDeviveDescribe = itemView.findViewById(R.id.tx_device_describe);
            // Set once per holder; it looks up the entry by tag at tap time, so it always follows
            // the latest bind.
            itemView.setOnClickListener(view -> {
                int position = (int) itemView.getTag();
                // Station devices have their own add flow
                if (mDeviceList.get(position).devType == 14) {
                    Intent intent = new Intent(mContext, StationAddModeSelActivity.class);
                    intent.putExtra("DEV_TYPE", mDeviceList.get(position).devType);
                    mContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(mContext, AddDeviceStep1Activity.class);
                    intent.putExtra("DEV_TYPE", mDeviceList.get(position).devType);
                    // isStationDev and StationUID are sent only on this path; the station add flow
                    // receives just DEV_TYPE.
                    intent.putExtra("isStationDev", mIsStationDev);
                    intent.putExtra("StationUID", mStationUID);
                    mContext.startActivity(intent);
                }
            });
        }
    }

}
