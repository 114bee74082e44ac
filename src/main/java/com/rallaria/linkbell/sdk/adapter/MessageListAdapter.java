/*
 * Shows event messages in a RecyclerView, one row per MsgItemInfo. onCreateViewHolder attaches
 * click and long-click handlers once per inflated row, and they learn which message was hit from
 * the position tag that onBindViewHolder writes on each bind. Each bind fills the image, device
 * name, time of day and an event text and icon chosen from the event id. In selection mode it
 * swaps the row's arrow for a check box whose image follows mIsSelected.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.model.MsgItemInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MessageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private List<MsgItemInfo> mMsgList;
    /**
     * Optional; while it is null, taps do nothing and long presses are not consumed.
     */
    private OnItemClickListener mOnItemClickListener;

    private class MsgListItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView img;
        private TextView devName;
        private TextView eventTime;
        private TextView msg;
        private ImageView arrow;
        private ImageView selectBox;

        MsgListItemViewHolder(View view) {
            super(view);
            img = view.findViewById(R.id.iv_message_list_item_img);
            devName = view.findViewById(R.id.tv_message_list_item_dev_name);
            eventTime = view.findViewById(R.id.tv_message_list_item_msg_time);
            msg = view.findViewById(R.id.tv_message_list_item_msg);
            arrow = view.findViewById(R.id.iv_message_list_item_arrow);
            selectBox = view.findViewById(R.id.iv_message_list_select_box);
        }
    }

    public MessageListAdapter(Context context, List<MsgItemInfo> msgItemInfoList) {
        mContext = context;
        mMsgList = msgItemInfoList;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);

        void onItemLongClick(View v, int position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.message_list_item, parent, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    // The cast relies on onBindViewHolder having tagged this view with its
                    // position, which happens before the row is shown.
                    mOnItemClickListener.onItemClick(view, (int) view.getTag());
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemLongClick(view, (int) view.getTag());
                    // Returning true consumes the long press so no click is also delivered; with
                    // no listener, false lets the event go on.
                    return true;
                }
                return false;
            }
        });
        return new MsgListItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MsgListItemViewHolder myViewHolder = (MsgListItemViewHolder) holder;
        // Set first so that the handlers from onCreateViewHolder always see this row's current
        // position.
        myViewHolder.itemView.setTag(position);

        // A missing image, name or time is shown empty, so a recycled row keeps nothing of the
        // message it showed before.
        if (mMsgList.get(position).mImg != null) {
            myViewHolder.img.setImageDrawable(mMsgList.get(position).mImg);
        } else {
            myViewHolder.img.setImageDrawable(null);
        }

        if (mMsgList.get(position).mDevName != null) {
            myViewHolder.devName.setText(mMsgList.get(position).mDevName);
        } else {
            myViewHolder.devName.setText("");
        }

        // -1 means no time. mTime is epoch milliseconds. Only the time of day is shown, in the
        // default time zone, so messages from different days look alike.
        if (mMsgList.get(position).mTime != -1) {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            Date date = new Date(mMsgList.get(position).mTime);
            myViewHolder.eventTime.setText(format.format(date));
        } else {
            myViewHolder.eventTime.setText("");
        }

        // When an event id is present, its icon replaces the image set above: 0, 1 and 2 give the
        // doorbell icon, 3 the PIR icon, and any other id the launcher icon.
        if (mMsgList.get(position).mEventId != -1) {
            String msg = getMsg(mMsgList.get(position).mEventId);
            // For ids other than 0 to 3, getMsg returns null and the message text is not written
            // on this bind.
            if (msg != null) {
                myViewHolder.msg.setText(msg);
            }
            // Events 0, 1 and 2 are doorbell events, 3 is a PIR event
            if (mMsgList.get(position).mEventId == 2
                    || mMsgList.get(position).mEventId == 1
                    || mMsgList.get(position).mEventId == 0) {
                myViewHolder.img.setImageResource(R.mipmap.icon_doorbell_msg);
            } else if (mMsgList.get(position).mEventId == 3) {
                myViewHolder.img.setImageResource(R.mipmap.icon_pir_message);
            } else {
                myViewHolder.img.setImageResource(R.mipmap.ic_launcher);
            }
        }

        // The box image follows mIsSelected even while the box is hidden, so it is already right
        // when selection mode shows it.
        if (mMsgList.get(position).mIsSelected) {
            myViewHolder.selectBox.setImageResource(R.drawable.btn_pic_select_selected_style);
        } else {
            myViewHolder.selectBox.setImageResource(R.drawable.btn_pic_select_style);
        }
        // Exactly one of the arrow and the select box is visible, depending on mShowSelectBox.
        if (mMsgList.get(position).mShowSelectBox) {
            myViewHolder.arrow.setVisibility(View.GONE);
            myViewHolder.selectBox.setVisibility(View.VISIBLE);
        } else {
            myViewHolder.arrow.setVisibility(View.VISIBLE);
            myViewHolder.selectBox.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mMsgList == null ? 0 : mMsgList.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when messages are inserted or removed before a row.
        return position;
    }

    /**
     * Maps an event id to display text: 3 gives the PIR string, 0, 1 and 2 all give the same ring
     * string, and anything else gives null. For example, getMsg(1) and getMsg(2) return identical
     * text.
     */
    private String getMsg(int event) {
        if (event == 3) {
            return mContext.getString(R.string.msg_type_pir);
        } else if (event == 2) {
            return mContext.getString(R.string.msg_type_ring);
        } else if (event == 1) {
            return mContext.getString(R.string.msg_type_ring);
        } else if (event == 0) {
            return mContext.getString(R.string.msg_type_ring);
        }
        return null;
    }
}
