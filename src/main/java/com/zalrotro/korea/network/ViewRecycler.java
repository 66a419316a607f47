package com.zalrotro.korea.network;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Lets go of a destroyed screen's view tree: drawable callbacks, adapters and child views. Bitmaps
 * are not recycled, since other screens share them.
 */
public class ViewRecycler {
    public static void recycle(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            ((ImageView) view).getDrawable().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                recycle(group.getChildAt(i));
            }
            if (group instanceof AdapterView) {
                ((AdapterView<?>) group).setAdapter(null);
            } else {
                group.removeAllViews();
            }
        }
    }
}
