package com.welrarex.middleware;

import static org.junit.Assert.*;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {
    @Test
    public void initializeKeepsOneInstance() {
        Middleware m = Middleware.initialize(RuntimeEnvironment.getApplication(), "vid", 40100, null);
        assertTrue(m.getDeviceSerial().startsWith(BuildConfig.pid));
        assertSame(m, Middleware.initialize(RuntimeEnvironment.getApplication(), "vid", 40100, null));
        m.release();
        assertNull(Middleware.getInstance());
    }
}
