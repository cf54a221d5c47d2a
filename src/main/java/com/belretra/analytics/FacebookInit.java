/*
 * Logs a named app event through the Facebook AppEventsLogger for the stored context, and skips
 * the call when the name is null or empty.
 */
package com.belretra.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.appevents.AppEventsLogger;

public class FacebookInit {
    private Context mContext;
    public FacebookInit(Context context){
        mContext = context;
    }

    public void trackingScreen(String name){
        if (! TextUtils.isEmpty(name)) {
            AppEventsLogger logger = AppEventsLogger.newLogger(mContext);

            logger.logEvent(name);
        }
    }
}
