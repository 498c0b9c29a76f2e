package com.valbetra.mobile;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for a part of the host: Robolectric has no WebView provider, so the real
 * ServiceWorkerController.getInstance() throws. This one hands out a controller that does nothing.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    /**
     * Robolectric calls this instead of the real static method in tests whose shadows include this
     * class.
     */
    @Implementation
    protected static ServiceWorkerController getInstance() {
        // Each call gives a new controller, and nothing set on it is kept.
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
