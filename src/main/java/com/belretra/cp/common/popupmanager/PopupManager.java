package com.belretra.cp.common.popupmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import lk.belretra.vnrnd.dialogtv.R;

/**
 * Shared holder for one custom alert dialog at a time. A new popup is accepted or refused by
 * comparing its priority with the current one.
 */
public class PopupManager {
    private final static String TAG = "PopupManager";

    private AlertDialog.Builder mBuilder;
    private AlertDialog mAlertDialog;
    private PopupManagerListener mPopupListener = null;
    private boolean mCurrentIsShowing = false;
    private int mCurrentPriority = -1;

    private String mTitle;
    private String mMessage;
    private Context mContext;

    private static PopupManager popupManager = null;

    /**
     * Lazily creates the single shared instance on first use.
     */
    public static PopupManager getInstance() {
        if (popupManager == null) {
            popupManager = new PopupManager();
            return popupManager;
        } else {
            return popupManager;
        }
    }

    /**
     * Builds the dialog without showing it. When refused, it returns false and leaves the previous
     * builder, priority and context in place. A showing popup refuses an equal priority as well as
     * a lower one.
     */
    public boolean createPopup(Context context, String title, String message, int priorityLevel) {
        boolean result = true;
        mContext = context;

        // a showing popup is only replaced by one with a higher priority
        if (mCurrentIsShowing && (priorityLevel <= mCurrentPriority)) {
            result = false;
        } else {
            mBuilder = new AlertDialog.Builder(mContext);
            mCurrentPriority = priorityLevel;
            // Not cancelable, so back and outside taps do nothing and only the close button
            // dismisses it.
            mBuilder.setCancelable(false);

            View contentDialog = LayoutInflater.from(mContext).inflate(R.layout.custom_dialog, null, false);
            mBuilder.setView(contentDialog);

            // The font is loaded from the app assets each time a popup is created.
            Typeface typeRixHeadB = Typeface.createFromAsset(mContext.getAssets(), "fonts/RixHeadB-50.ttf");

            TextView txtTitle = contentDialog.findViewById(R.id.txt_title_dialog);
            // A null or empty title keeps the layout's own text and font. The message below
            // follows the same rule.
            if (!TextUtils.isEmpty(title)) {
                txtTitle.setText(title);
                txtTitle.setTypeface(typeRixHeadB);
            }

            TextView txtMessage = contentDialog.findViewById(R.id.txt_message_dialog);
            if (!TextUtils.isEmpty(message)) {
                txtMessage.setText(message);
                txtMessage.setTypeface(typeRixHeadB);
            }

            Button btnClose = contentDialog.findViewById(R.id.btn_close);
            btnClose.setTypeface(typeRixHeadB);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // State is reset and this popup dismissed before the listener runs, so a
                    // popup requested from onCloseButton is not refused by the old priority, and
                    // stays showing.
                    clearParam();
                    Log.d(TAG, "Dismis popup");

                    if (mAlertDialog != null) {
                        mAlertDialog.dismiss();
                    }

                    if (mPopupListener != null) {
                        mPopupListener.onCloseButton();
                    }
                }
            });
        }

        return result;
    }

    /**
     * Sets the listener called when the close button is pressed.
     *
     * @param listener the PopupManagerListener implemented.
     */
    public void setOnCloseListener(PopupManagerListener listener) {
        mPopupListener = listener;
    }

    /**
     * Shows the created popup, dismissing the previous one if any.
     */
    public void showPopup() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }

        // Requires createPopup to have succeeded at least once; before that mBuilder is null.
        mAlertDialog = mBuilder.show();
        // createPopup has stored this popup's priority; it holds until the close button clears it.
        mCurrentIsShowing = true;
    }

    /**
     * Creates a popup and shows it if it was created.
     *
     * @param context       the context used to build the dialog.
     * @param title         the title will be shown on the popup.
     * @param message       the message will be shown to user.
     * @param priorityLevel the priority of this popup dialog.
     * @param listener      the PopupManagerListener implemented.
     * @return true if creating, showing a popup are sucessfull, otherwise returns false.
     */
    public boolean creatPopupAndShow(Context context, String title, String message, int priorityLevel, PopupManagerListener listener) {
        boolean result = true;

        boolean resultCreate = createPopup(context, title, message, priorityLevel);
        if (!resultCreate) {
            result = false;
        } else {
            // The listener is replaced only when the popup was created. After a refusal the
            // earlier listener stays.
            setOnCloseListener(listener);
            showPopup();
        }

        return result;
    }

    /**
     * Clear parameters.
     */
    private void clearParam() {
        mCurrentIsShowing = false;
        mCurrentPriority = -1;
    }

    /**
     * Listener for the popup's close button.
     */
    public interface PopupManagerListener {
        /**
         * Called when the close button is pressed.
         */
        void onCloseButton();
    }
}
