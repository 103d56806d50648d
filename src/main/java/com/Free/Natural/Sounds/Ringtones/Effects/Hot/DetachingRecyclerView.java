/*
 * A RecyclerView that lets go of its adapter whenever it is detached from the window. Nothing else
 * about RecyclerView changes.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Hot;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
    /**
     * Constructor
     * @param context
     */
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    /**
     * Constructor
     * @param context
     * @param attrs
     */
    public DetachingRecyclerView(Context context,
                                 AttributeSet attrs)
    {
        super(context,
              attrs);
    }

    /**
     * Constructor
     * @param context
     * @param attrs
     * @param defStyle
     */
    public DetachingRecyclerView(Context context,
                                 AttributeSet attrs,
                                 int defStyle)
    {
        super(context,
              attrs,
              defStyle);
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Passing null with true removes and recycles the current item views and unregisters the
        // old adapter. The adapter is not restored on reattach, so code that reuses this view must
        // set one again.
        swapAdapter(null, true);
    }
}
