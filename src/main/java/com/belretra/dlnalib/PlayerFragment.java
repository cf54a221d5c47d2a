/*
 * Shows a VideoViewFragment over a Cordova web view and switches between a full-screen web view
 * and a split layout. onCreate adds a full-screen container to the activity, gives the fragment
 * its URL, title, times, rectangle and this object as listener, and commits it with a back-stack
 * entry. When the fragment reports onShow, the web view takes the right half of the screen and an
 * invisible shadow view covers the left half. Tapping the shadow, or onHide(true), brings the
 * video forward, makes the web view full size and detaches the shadow. onCreate must run first,
 * since it assigns every field.
 */
package com.belretra.dlnalib;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.belretra.BelretraPlugin;

import lk.belretra.vnrnd.dialogtv.MainActivity;
import lk.belretra.vnrnd.dialogtv.R;

import org.apache.cordova.CordovaWebView;

import util.LogUtil;

public class PlayerFragment implements VideoViewFragment.HorizontalButtonListener {

    private final static String TAG = "PlayerFragment";

    private Context mContext;
    private iCallBackHorizontalListener mCallBackHorizontalListener;
    private FrameLayout mFrameLayoutController;
    private LayoutInflater mLayoutInflater;
    private MainActivity mActivity;
    private VideoViewFragment mVideoViewFragment;
    private CordovaWebView mWebview;

    private View shadowView;

    public void onCreate(Context context, String url, String programTitle, String startTime, String endTime, int x,
                         int y, int width, int height, iCallBackHorizontalListener callBackHorizontalListener) {
        mContext = context;
        // The context must be a MainActivity; any other context makes this cast throw.
        mActivity = (MainActivity) context;
        // Made only for its side effect: it stores the activity statically so
        // AppCommon.getDimenScreen, used in onShow and onHide, can read the display.
        new AppCommon(mActivity);
        // Copies the plugin's static web view now; a later change to that field is not seen here.
        mWebview = BelretraPlugin.mWebView;
        mCallBackHorizontalListener = callBackHorizontalListener;
        mVideoViewFragment = new VideoViewFragment();

        mLayoutInflater = LayoutInflater.from(mContext);
        // Inflating with a null root drops the layout root's own size params; addContentView then
        // gives the container MATCH_PARENT in both directions.
        mFrameLayoutController = (FrameLayout) mLayoutInflater.inflate(R.layout.fragment_layout, null);
        mActivity.addContentView(mFrameLayoutController, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        shadowView = new View(mContext);
        // Alpha 0 hides the shadow yet leaves it able to take the click that ends the split view.
        shadowView.setAlpha(0);

        // Passing this makes the fragment call onShow and onHide below.
        mVideoViewFragment.init(context, url, programTitle, startTime, endTime, x, y, width, height, this);

        FragmentManager fragmentManager = mActivity.getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragment_container, mVideoViewFragment);
        // An unnamed back-stack entry lets the Back key reverse this replace.
        ft.addToBackStack(null);
        ft.commit();
    }

    public void exitVideo() {
        // The fragment is told to exit before it is removed.
        mVideoViewFragment.exitVideo();
        FragmentManager fragmentManager = mActivity.getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.remove(mVideoViewFragment);
        // Unlike commit, this does not throw when the activity has already saved its state; the
        // removal is then simply not kept in that saved state.
        ft.commitAllowingStateLoss();
        // the container goes too, so the next player's fragment lands in its own
        if (mFrameLayoutController.getParent() != null) {
            ((ViewGroup) mFrameLayoutController.getParent()).removeView(mFrameLayoutController);
        }
    }

    /**
     * Switches streams in the existing fragment without a new transaction.
     */
    public void changeURLVideo(String url, String programTitle, String startTime, String endTime) {
        mVideoViewFragment.changeURLVideo(url, programTitle, startTime, endTime);
    }

    @Override
    public void onShow() {

        LogUtil.d(TAG, "onShow()");

        // Example: on a 1920x1080 screen the web view becomes 960x1080 with a 960 left margin,
        // filling the right half, and the shadow becomes 960x1080 at the left edge.
        FrameLayout.LayoutParams webViewLayoutParams = new FrameLayout.LayoutParams((int) (AppCommon.getDimenScreen(AppCommon.GET_WIDTH_SCREEN) * 0.5), AppCommon.getDimenScreen(AppCommon.GET_HEIGH_SCREEN));
        webViewLayoutParams.setMargins((int) (AppCommon.getDimenScreen(AppCommon.GET_WIDTH_SCREEN) * 0.5), 0, 0, 0);
        FrameLayout.LayoutParams shaDowViewLayoutParams = new FrameLayout.LayoutParams((int) (AppCommon.getDimenScreen(AppCommon.GET_WIDTH_SCREEN) * 0.5), AppCommon.getDimenScreen(AppCommon.GET_HEIGH_SCREEN));
        shaDowViewLayoutParams.setMargins(0, 0, 0, 0);
        mWebview.getView().setLayoutParams(webViewLayoutParams);
        mCallBackHorizontalListener.onShow();
        // Raised after resizing so the half-width web view draws above the video.
        mWebview.getView().bringToFront();
        shadowView.setLayoutParams(shaDowViewLayoutParams);

        // A view can have only one parent, so the shadow is detached first; otherwise a second
        // onShow would make addContentView throw.
        ViewParent vp = shadowView.getParent();
        if (vp != null) {
            ViewGroup vg = (ViewGroup) vp;
            if (vg != null) {
                vg.removeView(shadowView);
            }
        }
        mActivity.addContentView(shadowView, shaDowViewLayoutParams);

        // Replaces any listener set by an earlier onShow, so one tap calls onHide(true) once.
        shadowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onHide(true);
            }
        });
    }

    @Override
    public void onHide(boolean value) {
        LogUtil.d(TAG, "onHide() " + value);

        // With false nothing changes.
        if (value) {
            // Raising the media player view's parent puts the video and its controls above the web
            // view again.
            View hoz = (View) mVideoViewFragment.getMediaPlayerView().getParent();
            hoz.bringToFront();
            mVideoViewFragment.showUIControlComponent();
            mVideoViewFragment.restartUpdater();
            mVideoViewFragment.resetAutoHider();

            mCallBackHorizontalListener.onHide();
            FrameLayout.LayoutParams layoutParams;
            // In portrait the size is width by height. Otherwise the two are swapped.
            if (VideoViewFragment.currentScreen == VideoViewFragment.CURRENT_PORTTRAIT) {
                layoutParams = new FrameLayout.LayoutParams(AppCommon.getDimenScreen(AppCommon.GET_WIDTH_SCREEN),
                        AppCommon.getDimenScreen(AppCommon.GET_HEIGH_SCREEN));

            } else {

                layoutParams = new FrameLayout.LayoutParams(AppCommon.getDimenScreen(AppCommon.GET_HEIGH_SCREEN),
                        AppCommon.getDimenScreen(AppCommon.GET_WIDTH_SCREEN));
            }
            // Clears the half-width left margin set in onShow.
            layoutParams.setMargins(0, 0, 0, 0);
            mWebview.getView().setLayoutParams(layoutParams);
            mVideoViewFragment.setShowHorizontalList(false);
            // onHide(true) expects onShow to have run, since the shadow must have a parent here.
            ViewGroup vg = (ViewGroup) shadowView.getParent();
            vg.removeView(shadowView);
        }
    }

    /**
     * Implemented by the caller of onCreate: onShow is called once the web view is half width,
     * onHide before it is made full size again.
     */
    public interface iCallBackHorizontalListener {
        void onShow();

        void onHide();
    }

}
