package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.model.SettingItemInfo;

import java.util.List;

/**
 * Rows of a settings or FAQ list: icon, name, value, a tip mark, and an arrow on rows that open a
 * screen (type 0). The caller's list is kept, so changes show after notifyDataSetChanged.
 */
public class SettingListAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<SettingItemInfo> mList;

    public SettingListAdapter(Context context, List<SettingItemInfo> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    /** The row's id, which the settings screen dispatches on. */
    @Override
    public long getItemId(int position) {
        return mList.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.setting_list_item, parent, false);
        SettingItemInfo item = mList.get(position);
        ImageView icon = view.findViewById(R.id.iv_setting_list_item_icon);
        icon.setImageDrawable(item.iconRes);
        icon.setVisibility(item.iconRes == null ? View.GONE : View.VISIBLE);
        ((TextView) view.findViewById(R.id.tv_setting_list_item_name)).setText(item.settingName);
        TextView value = view.findViewById(R.id.tv_setting_list_item_value);
        value.setText(item.value);
        value.setVisibility(item.value == null ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.iv_setting_list_item_tip).setVisibility(item.showTip ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.iv_setting_list_item_arrow).setVisibility(item.type == 0 ? View.VISIBLE : View.GONE);
        return view;
    }
}
