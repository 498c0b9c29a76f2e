/*
 * Checks how the exitem3 action ends the app on the ExitApp and NVRMobileLibCordovaPlugin plugins.
 * System.exit is caught by a security manager that records the status and throws instead of
 * stopping the JVM. ExitApp exits from another thread, so its test waits on a latch. The NVR
 * plugin exits on the calling thread, so the trap's exception comes back out of execute. Each test
 * also checks that the activity is finishing and that no result was sent.
 */
package com.valbetra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.Permission;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaPlugin;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** exitem3 on both plugins that have it; System.exit is trapped so that the test JVM goes on. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {
    /**
     * Both checkPermission overrides allow everything, so installing this manager blocks only
     * System.exit.
     */
    private static final class ExitTrap extends SecurityManager {
        final CountDownLatch exited = new CountDownLatch(1);
        volatile int status = -1;

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            this.status = status;
            exited.countDown();
            // Throwing here is what stops the exit; on the calling thread the exception unwinds
            // out of the plugin's execute.
            throw new SecurityException("System.exit trapped");
        }
    }

    /**
     * Built per test instance, before trapExit installs the manager, so starting the app runs
     * without the trap.
     */
    private final MainActivity activity = CordovaHost.start();
    private final ExitTrap trap = new ExitTrap();

    @Before
    public void trapExit() {
        System.setSecurityManager(trap);
    }

    @After
    public void releaseExit() {
        // Removing the manager keeps the trap from catching exits in later tests.
        System.setSecurityManager(null);
    }

    @Test
    public void exitAppFinishesThenExitsFromThePluginThreadPool() throws Exception {
        CordovaHost.Reply reply = new CordovaHost.Reply();
        assertTrue(CordovaHost.plugin(activity, "ExitApp").execute("exitem3", "[]", reply));
        assertTrue(trap.exited.await(10, TimeUnit.SECONDS));
        assertEquals(0, trap.status);
        assertTrue(activity.isFinishing());
        assertNull(reply.next());
    }

    @Test
    public void nvrPluginFinishesThenExitsAtOnce() throws Exception {
        CordovaHost.Reply reply = new CordovaHost.Reply();
        CordovaPlugin plugin = CordovaHost.plugin(activity, "NVRMobileLibCordovaPlugin");
        try {
            plugin.execute("exitem3", "[]", reply);
            fail("System.exit was not called");
        } catch (SecurityException expected) {
        }
        assertEquals(0, trap.status);
        assertTrue(activity.isFinishing());
        assertNull(reply.next());
    }

    @Test
    public void exitAppRefusesUnknownAction() throws Exception {
        assertFalse(CordovaHost.plugin(activity, "ExitApp").execute("quit", "[]", new CordovaHost.Reply()));
        assertFalse(activity.isFinishing());
    }
}
