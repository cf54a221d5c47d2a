/*
 * Keeps the application context in a static field for code that has no Context of its own;
 * getApplicationContext returns null until init has run.
 */
package com.belretra.cp.common;

import android.content.Context;

import util.LogUtil;

public class CommonContext {

    private static Context context;

    private final String TAG = "[" + CommonContext.class.getSimpleName() + "]";

    public static void onCreate(Context newContext) {
        LogUtil.d("CommonContext", "onCreate");
    }

    public static void init(Context appContext) {
        applicationContext = appContext;
    }

    private static Context applicationContext;

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
