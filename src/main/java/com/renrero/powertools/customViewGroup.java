package com.renrero.powertools;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * The strip laid over the status bar while a passcode prompt shows: it takes the touches that land
 * on it, so the status bar can't be pulled down, and lays out nothing.
 */
public class customViewGroup extends ViewGroup
{
    public customViewGroup(Context context)
    {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        return true;
    }
}
