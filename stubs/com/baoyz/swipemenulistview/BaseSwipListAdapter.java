/*
 * Stand-in for the swipe-menu list library (com.baoyz.swipemenulistview), which the registry does
 * not serve: the adapter base class that the app's device list adapter extends.
 */
package com.baoyz.swipemenulistview;

import android.widget.BaseAdapter;

public abstract class BaseSwipListAdapter extends BaseAdapter {
}
