/*
 * A RecyclerView that lets go of its adapter whenever it is taken off the window.
 */
package com.bellaro.SneezingSounds;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // swapAdapter with a null adapter and removeAndRecycleExistingViews true recycles the
        // current item views and unregisters the old adapter's observer once the view leaves the
        // window.
        swapAdapter(null, true);
    }
}
