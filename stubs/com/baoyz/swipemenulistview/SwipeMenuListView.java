/*
 * Stand-in for the swipe-menu list library (com.baoyz.swipemenulistview), which the registry does
 * not serve: the list view, with the member the app's lists call. Its rows have no swipe menus
 * (the app builds none), so it lists as a ListView does.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class SwipeMenuListView extends ListView {
    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The side a row's menu opens from; with no menus it changes nothing. */
    public void setSwipeDirection(int direction) {
    }
}
