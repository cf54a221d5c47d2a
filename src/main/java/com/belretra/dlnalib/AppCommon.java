/*
 * Reads the default display's pixel size through a MainActivity kept in a static field that the
 * constructor sets, so getDimenScreen works only after some instance has been created.
 */
package com.belretra.dlnalib;

import android.text.TextUtils;
import android.util.DisplayMetrics;

import lk.belretra.vnrnd.dialogtv.MainActivity;

public class AppCommon {

    private static MainActivity mMainActivity;

    public static final String GET_WIDTH_SCREEN = "width";
    public static final String GET_HEIGH_SCREEN = "heigh";

    public AppCommon(MainActivity mainActivity) {
        mMainActivity = mainActivity;
    }

    /**
     * Any value other than "width" (case-insensitive), including null or empty, yields the height;
     * only GET_WIDTH_SCREEN is ever compared.
     */
    public static int getDimenScreen(String value) {
        DisplayMetrics screendimens = new DisplayMetrics();
        mMainActivity.getWindowManager().getDefaultDisplay().getMetrics(screendimens);
        return (!TextUtils.isEmpty(value) && value.equalsIgnoreCase(GET_WIDTH_SCREEN)) ? screendimens.widthPixels : screendimens.heightPixels;
    }
}
