/*
 * Starts the app and checks that the plugin manager resolves each of the three feature names to an
 * instance of its plugin class; a null lookup also fails instanceof.
 */
package com.valbetra.mobile;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.valbetra.mobile.plugins.audioinputsupport.AudioInputSupport;
import com.valbetra.mobile.plugins.exitapp.ExitApp;
import com.valbetra.mobilelib.base.NVRMobileLibCordovaPlugin;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startReachesEveryPluginByItsFeatureName() {
        MainActivity activity = CordovaHost.start();
        assertTrue(CordovaHost.plugin(activity, "AudioInputSupport") instanceof AudioInputSupport);
        assertTrue(CordovaHost.plugin(activity, "ExitApp") instanceof ExitApp);
        assertTrue(CordovaHost.plugin(activity, "NVRMobileLibCordovaPlugin") instanceof NVRMobileLibCordovaPlugin);
    }
}
