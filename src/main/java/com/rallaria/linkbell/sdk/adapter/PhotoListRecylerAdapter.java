/*
 * Binds a list of PhotoItemInfo to a RecyclerView with two view types: entries with a null
 * photoUri become date headers, and the rest become media cells. Listeners are attached once per
 * cell when its holder is created. They read the position from the cell's tag, which
 * onBindViewHolder refreshes on each bind, so a recycled cell reports the position it now shows.
 * The caller's list is used directly, so changes to it show only after a notify call.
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

import com.bumptech.glide.Glide;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.model.PhotoItemInfo;

import java.util.List;
import java.util.Locale;

/**
 * The local media grid: a header row for each day (photoUri null) and a cell for each photo or
 * video, videos with a play button, and in edit mode a select mark on each cell.
 */
public class PhotoListRecylerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Header rows use their own layout and get no listeners or tag.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_FILE = 1;

    /** Set by the list screen once edit mode has been entered. */
    public static boolean isInEditMode;

    /**
     * Receives cell taps and long taps with the cell's list position.
     */
    public interface OnItemClickListener {
        void onItemClick(View v, int pos);

        void onItemLongClick(View v, int pos);
    }

    /**
     * Receives play-button taps with the position and that entry's photoUri, and long taps with
     * the position alone.
     */
    public interface OnPlayButtonClickListener {
        void onPlayButtonClick(int pos, String photoUrl);

        void onPlayButtonLongClick(int pos);
    }

    private final Context mContext;
    /**
     * The caller's list, read on every bind and on every play tap; it is not copied.
     */
    private final List<PhotoItemInfo> mList;
    private OnItemClickListener mOnItemClickListener;
    private OnPlayButtonClickListener mOnPlayButtonClickListener;

    public PhotoListRecylerAdapter(Context context, List<PhotoItemInfo> list) {
        mContext = context;
        mList = list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnPlayButtonClickListener(OnPlayButtonClickListener listener) {
        mOnPlayButtonClickListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // A null photoUri selects the header layout.
        return mList.get(position).photoUri == null ? TYPE_HEADER : TYPE_FILE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // ViewHolder is abstract, so an empty anonymous subclass is created.
            return new RecyclerView.ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.photo_list_header, parent, false)) {
            };
        }
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(
                LayoutInflater.from(mContext).inflate(R.layout.photo_list_item, parent, false)) {
        };
        // The position is read from the cell's tag, which each bind sets.
        final View cell = holder.itemView;
        cell.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(v, (int) cell.getTag());
            }
        });
        cell.setOnLongClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemLongClick(v, (int) cell.getTag());
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        });
        // The play button has its own listeners; a tap passes the photoUri read from the list at
        // tap time.
        View play = cell.findViewById(R.id.btn_photo_list_item_play);
        play.setOnClickListener(v -> {
            if (mOnPlayButtonClickListener != null) {
                int position = (int) cell.getTag();
                mOnPlayButtonClickListener.onPlayButtonClick(position, mList.get(position).photoUri);
            }
        });
        play.setOnLongClickListener(v -> {
            if (mOnPlayButtonClickListener != null) {
                mOnPlayButtonClickListener.onPlayButtonLongClick((int) cell.getTag());
            }
            return true;
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PhotoItemInfo item = mList.get(position);
        // Headers show the date zero-padded as year-month-day; year 7, month 3, day 9 shows as
        // 0007-03-09.
        if (item.photoUri == null) {
            ((TextView) holder.itemView.findViewById(R.id.tv_photo_list_header_date)).setText(String.format(
                    Locale.getDefault(), "%04d-%02d-%02d", item.photoTimeYear, item.photoTimeMon, item.photoTimeDay));
            return;
        }
        // Set on every file bind so the listeners made in onCreateViewHolder see the position this
        // cell shows now.
        holder.itemView.setTag(position);
        Glide.with(mContext).load(item.photoUri).into((ImageView) holder.itemView.findViewById(R.id.image));
        // Only mediaType 1 (video) shows the play button; any other value hides it.
        holder.itemView.findViewById(R.id.btn_photo_list_item_play).setVisibility(item.mediaType == 1 ? View.VISIBLE : View.GONE);
        ImageView mark = holder.itemView.findViewById(R.id.iv_photo_list_item_select);
        // selectStatus 0 hides the mark; 2 shows the selected image, and any other non-zero value
        // shows the unselected one.
        mark.setVisibility(item.selectStatus == 0 ? View.GONE : View.VISIBLE);
        mark.setImageResource(item.selectStatus == 2 ? R.drawable.btn_pic_select_selected_style : R.drawable.btn_pic_select_style);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
