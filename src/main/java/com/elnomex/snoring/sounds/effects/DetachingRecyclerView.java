/*
 * A RecyclerView that, once removed from its window, swaps its adapter for null so the adapter is
 * let go together with the view. The three constructors only pass their arguments through to
 * RecyclerView.
 */
package com.elnomex.snoring.sounds.effects;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Release the adapter so it is detached together with the view
        swapAdapter(null, true);
    }
}
