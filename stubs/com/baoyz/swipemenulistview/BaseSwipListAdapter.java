/*
 * Stand-in for the swipe-menu list library (com.baoyz.swipemenulistview), which the registry does
 * not serve: the adapter base class, with the member the app's adapters inherit.
 */
package com.baoyz.swipemenulistview;

import android.widget.BaseAdapter;

public abstract class BaseSwipListAdapter extends BaseAdapter {
    /**
     * Whether the row at this position can be swiped open.
     */
    public boolean getSwipEnableByPosition(int position) {
        return true;
    }
}
