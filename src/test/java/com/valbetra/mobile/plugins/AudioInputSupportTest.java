/*
 * Checks that the AudioInputSupport plugin answers check with OK and the JSON text
 * {"supported":true}, and refuses any other action without sending a result.
 */
package com.valbetra.mobile.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.valbetra.mobile.CordovaHost;

@RunWith(RobolectricTestRunner.class)
public class AudioInputSupportTest {
    private final CordovaPlugin plugin = CordovaHost.plugin(CordovaHost.start(), "AudioInputSupport");

    @Test
    public void checkAnswersSupported() throws Exception {
        CordovaHost.Reply reply = new CordovaHost.Reply();
        assertTrue(plugin.execute("check", "[]", reply));
        // await waits up to ten seconds because the answer may arrive from another thread; on
        // timeout it returns null and the next line throws.
        PluginResult result = reply.await();
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals("{\"supported\":true}", result.getMessage());
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        CordovaHost.Reply reply = new CordovaHost.Reply();
        assertFalse(plugin.execute("record", "[]", reply));
        // next does not wait, so null here means nothing was queued by the time execute returned.
        assertNull(reply.next());
    }
}
