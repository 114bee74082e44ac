/*
 * Turns the app bar's raw vertical offset into one of three states and a collapse fraction.
 * Subclasses hear onStateChanged only when the state differs from the last one, but get the
 * fraction on every offset event.
 */
package com.rallaria.linkbell.sdk.util;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Tells whether an AppBarLayout is expanded, collapsed or in between, and how far it has
 * collapsed (0 expanded to 1 collapsed) on each move.
 */
public abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {
    public enum State {
        EXPANDED,
        COLLAPSED,
        IDLE
    }

    /**
     * Starts as IDLE, so the first event at offset 0 reports EXPANDED.
     */
    private State mCurrentState = State.IDLE;

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        int range = appBarLayout.getTotalScrollRange();
        State state;
        if (verticalOffset == 0) {
            state = State.EXPANDED;
        } else if (Math.abs(verticalOffset) >= range) {
            state = State.COLLAPSED;
        } else {
            state = State.IDLE;
        }
        if (state != mCurrentState) {
            mCurrentState = state;
            onStateChanged(appBarLayout, state);
        }
        // The zero-range check avoids dividing by zero. For example, an offset of -150 with a
        // range of 300 gives 0.5.
        onOffsetChanged(state, range == 0 ? 0f : Math.abs(verticalOffset) / (float) range);
    }

    public abstract void onStateChanged(AppBarLayout appBarLayout, State state);

    public abstract void onOffsetChanged(State state, float offsetPercent);
}
