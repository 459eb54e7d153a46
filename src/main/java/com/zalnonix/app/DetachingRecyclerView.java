/*
 * A RecyclerView that drops its adapter each time it is detached from its window.
 */
package com.zalnonix.app;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public DetachingRecyclerView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null with true removes and recycles the current item views, so the view holds no
        // adapter while detached and one must be set again after it is reattached.
        swapAdapter(null, true);
    }
}
