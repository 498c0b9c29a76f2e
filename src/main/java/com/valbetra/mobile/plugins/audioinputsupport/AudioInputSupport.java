/*
 * Cordova plugin answering the "check" action with a JSON object whose "supported" field is always
 * true, built and sent on Cordova's thread pool. Any other action returns false, so Cordova treats
 * it as unhandled.
 */
package com.valbetra.mobile.plugins.audioinputsupport;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioInputSupport extends CordovaPlugin {
    @Override
    public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext) throws JSONException {

        if ("check".equals(action)) {
            // The work is queued, so execute returns before the callback fires.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    JSONObject retVal = new JSONObject();

                    try {
                        retVal.put("supported", true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Reports the failure to the JavaScript side and returns so success is not
                        // also sent.
                        callbackContext.error("JSONObject.put() failed");
                        return;
                    }
                    callbackContext.success(retVal);
                }
            });
            // True only means the action was recognized; the result arrives later through the
            // callback.
            return true;
        }
        return false;
    }
}
