package com.belretra.cp.common.phonestate;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

/**
 * Cordova bridge for call-state changes: startListener registers a CallStateListener that keeps
 * reporting to the action's callback.
 */
public class PhoneStatePlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        if ("startListener".equals(action)) {
            // PhoneStateListener takes the Looper of the thread that creates it.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CallStateListener listener = new CallStateListener();
                    listener.setCallbackContext(callbackContext);
                    TelephonyManager telephony = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                    telephony.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
                }
            });
            return true;
        }
        return false;
    }
}
