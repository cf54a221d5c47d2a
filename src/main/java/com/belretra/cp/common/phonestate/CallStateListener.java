/*
 * Forwards each telephony call-state change to a Cordova callback as IDLE, OFFHOOK or RINGING, but
 * only after setCallbackContext has supplied a callback.
 */
package com.belretra.cp.common.phonestate;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

class CallStateListener extends PhoneStateListener {

    private CallbackContext callbackContext;

    public void setCallbackContext(CallbackContext callback) {
        callbackContext = callback;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);

        if (callbackContext != null) {
            // A state code outside the three cases still sends a result, carrying an empty string.
            String status = "";
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    status = "IDLE";
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    status = "OFFHOOK";
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    status = "RINGING";
                    break;
            }

            PluginResult result = new PluginResult(PluginResult.Status.OK, status);
            // Keeping the callback lets the same JavaScript callback receive every later state
            // change, not just the first.
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result); 
        }
    }
}
