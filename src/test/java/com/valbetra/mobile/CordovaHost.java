package com.valbetra.mobile;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;

/** Starts the app as Android does and reaches its plugins as cordova.exec does. */
public final class CordovaHost {
    private CordovaHost() {}

    /**
     * setup() drives the activity through create, start and resume, so onCreate and its loadUrl
     * have run before this returns.
     */
    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The plugin that the web view's PluginManager holds under the feature name of config.xml. */
    public static CordovaPlugin plugin(MainActivity activity, String service) {
        // CordovaActivity gives its web view the id 100.
        CordovaWebViewEngine.EngineView view = activity.findViewById(100);
        return view.getCordovaWebView().getPluginManager().getPlugin(service);
    }

    /** A callback that keeps what the plugin answers instead of sending it to the web view. */
    public static class Reply extends CallbackContext {
        private final LinkedBlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        public Reply() {
            // The null web view is never reached, because sendPluginResult below is overridden and
            // keeps every result here.
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        /**
         * Waits up to 10 seconds for a result sent from another thread, and returns null on
         * timeout.
         */
        public PluginResult await() throws InterruptedException {
            return results.poll(10, TimeUnit.SECONDS);
        }

        /**
         * Returns null at once if nothing has been sent yet, so it checks for no reply or for one
         * sent during execute.
         */
        public PluginResult next() {
            return results.poll();
        }
    }
}
