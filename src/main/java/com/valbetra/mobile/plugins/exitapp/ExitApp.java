/*
 * Cordova plugin whose "exitem3" action closes the host activity and then ends the process on a
 * background thread. No result is ever sent to the callback, and other actions return false.
 */
package com.valbetra.mobile.plugins.exitapp;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class ExitApp extends CordovaPlugin {
    public final static String TAG = "ExitApp";

    @Override
    public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        if ("exitem3".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    Log.e(TAG, "exitApp");
                    cordova.getActivity().finish();
                    // finish() only requests that the activity close; this call then ends the
                    // whole process with status 0.
                    System.exit(0);
                }
            });
            return true;
        }
        return false;
    }
}
