/*
 * Checks that showem3alert shows its second argument as a short toast and answers OK, and that the
 * plugin refuses an action it does not handle.
 */
package com.valbetra.mobilelib.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Toast;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.valbetra.mobile.CordovaHost;

@RunWith(RobolectricTestRunner.class)
public class NVRMobileLibCordovaPluginTest {
    private final CordovaPlugin plugin = CordovaHost.plugin(CordovaHost.start(), "NVRMobileLibCordovaPlugin");

    @Test
    public void alertShowsShortToast() throws Exception {
        CordovaHost.Reply reply = new CordovaHost.Reply();
        // Only the second argument appears as the toast text.
        assertTrue(plugin.execute("showem3alert", "[\"unused\",\"Snapshot saved\"]", reply));
        // next does not wait, so the OK result must be queued before execute returns.
        assertEquals(PluginResult.Status.OK.ordinal(), reply.next().getStatus());
        assertEquals("Snapshot saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        CordovaHost.Reply reply = new CordovaHost.Reply();
        assertFalse(plugin.execute("deleteem3image", "[]", reply));
        // A refused action sends no result at all.
        assertNull(reply.next());
    }
}
