/*
 * Tests the licence calls against the test cloud: a refused activation and removed listeners,
 * device info that grants no expiry time, the offline rule for a pid other than 03, and a server
 * that cannot be reached. Outcomes are read as "init:N" codes from the shared Events listener, and
 * each test starts from TestSupport.reset.
 */
package com.welrarex.middleware.core;

import static org.junit.Assert.*;

import com.welrarex.middleware.Middleware;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private final TestSupport.Events events = new TestSupport.Events();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void activationIsRefusedAndRemovedListenersHearNothing() throws Exception {
        MiddlewareImpl middleware = TestSupport.initialize(events);
        TestSupport.Events removed = new TestSupport.Events();
        middleware.addMiddlewareEventCallback(removed);
        // The listener is removed before any event, so its queue must stay empty.
        middleware.removeMiddlewareEventCallback(removed);
        middleware.activationDevice("CODE-1", "store", "person", "123");
        // The test cloud refuses the code and reports init:7 to the remaining listener; the
        // middleware stays not ready.
        assertEquals("init:7", events.await("init:"));
        assertTrue(removed.queue.isEmpty());
        assertFalse(Middleware.isReady());
    }

    @Test
    public void deviceInfoNeverGrantsAnExpiryTime() throws Exception {
        MiddlewareImpl middleware = TestSupport.initialize(events);
        middleware.getDeviceExpireTime();
        // pid 03 may work offline, so the refused device info starts the engine, which finds no expiry
        assertEquals("init:1", events.await("init:"));
        // With no expiry granted, the expire time reads 0 and the device is not an activator.
        assertEquals(0, middleware.getMiddlewareInfo().getExpireTime());
        assertFalse(middleware.getMiddlewareInfo().isActivator());
    }

    @Test
    public void offlineRuleAndNetworkErrorCodes() throws Exception {
        // another pid has no offline allowance without a stored last contact
        Middleware.initialize(TestSupport.context(), "vid", null, "05", 40164, events).getDeviceExpireTime();
        // Code 14 is the refusal when pid 05 has no stored last contact.
        assertEquals("init:14", events.await("init:"));
        Middleware.getInstance().release();

        TestSupport.reset();
        // Points the server at a local address where the request is expected to fail, which
        // reports code 4.
        System.setProperty("middleware.server", "http://127.0.0.1:9");
        TestSupport.initialize(events).getDeviceExpireTime();
        assertEquals("init:4", events.await("init:"));
    }
}
