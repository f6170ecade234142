/*
 * Passes orientation and reverseLayout straight to LinearLayoutManager and overrides nothing, so
 * it lays out and scrolls as the base class does.
 */
package com.dorravik.newvideotwo.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The layout manager of the main screen's lists.
 */
public class ScrollLayoutManager extends LinearLayoutManager {

    public ScrollLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
