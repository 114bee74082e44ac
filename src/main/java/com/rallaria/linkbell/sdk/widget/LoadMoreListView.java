package com.rallaria.linkbell.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;

import com.baoyz.swipemenulistview.SwipeMenuListView;

/**
 * A list that asks for more rows once the user has scrolled to its last row. The listener is
 * called once until setLoadCompleted says the rows have come.
 */
public class LoadMoreListView extends SwipeMenuListView {
    public interface OnLoadMoreListener {
        void onloadMore();
    }

    private OnLoadMoreListener mOnLoadMoreListener;
    private boolean mIsLoading;

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A list that has not been scrolled does not load more.
                if (firstVisibleItem > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && !mIsLoading
                        && mOnLoadMoreListener != null) {
                    mIsLoading = true;
                    mOnLoadMoreListener.onloadMore();
                }
            }
        });
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mOnLoadMoreListener = listener;
    }

    public void setLoadCompleted() {
        mIsLoading = false;
    }
}
