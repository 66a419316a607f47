package com.zalrotro.korea;

import android.content.Context;

/**
 * Holds the application context, set by ZalrotroApplication.onCreate.
 */
public class AppContext {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        AppContext.context = context;
    }
}
