/*
 * Tests start-up: initialize keeps a single instance until release, writes the device serial to
 * the day's log file, and reuses a stored activation serial only when the stored Bluetooth MAC
 * matches the adapter. The tests prepare state in MmkvStore and in the Robolectric Bluetooth
 * shadow, then initialize again to see which serial is chosen.
 */
package com.welrarex.middleware.core;

import static org.junit.Assert.*;

import android.bluetooth.BluetoothAdapter;

import com.welrarex.middleware.BuildConfig;
import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.storage.MmkvStore;
import com.welrarex.middleware.utils.DeviceUtils;
import com.welrarex.middleware.utils.TimeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {
    private final TestSupport.Events events = new TestSupport.Events();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void initializeKeepsOneInstanceUntilRelease() {
        MiddlewareImpl middleware = TestSupport.initialize(events);
        // The serial is built with the build's pid as its prefix.
        assertTrue(middleware.getDeviceSerial().startsWith(BuildConfig.pid));
        // A second initialize with other arguments returns the same object and ignores the new
        // arguments.
        assertSame(middleware, Middleware.initialize(TestSupport.context(), "other", 1, null));
        // Initializing alone does not make the middleware ready.
        assertFalse(Middleware.isReady());
        // The log file is named after today's date in the middleware_logcat folder, so the serial
        // must appear there on start.
        File log = new File(TestSupport.context().getExternalFilesDir(null), "middleware_logcat/" + TimeUtil.getTime("yyyy_MM_dd") + ".txt");
        assertTrue(DeviceUtils.readFileText(log).contains(middleware.getDeviceSerial()));
        middleware.release();
        assertNull(Middleware.getInstance());
    }

    @Test
    public void storedSerialIsKeptWhenTheBluetoothMacMatches() throws Exception {
        MiddlewareImpl middleware = TestSupport.initialize(events);
        MmkvStore.putString("ACTIVATION_SERIAL", "OLD-SERIAL");
        MmkvStore.putString("BLUETOOTH_MAC", "11:22:33:44:55:66");
        middleware.release();
        TestSupport.reset();
        // The default shadow adapter does not report the stored MAC, so a new serial replaces the
        // stored one.
        assertNotEquals("OLD-SERIAL", TestSupport.initialize(events).getDeviceSerial());
        Middleware.getInstance().release();

        TestSupport.reset();
        // Once the adapter reports the stored MAC, initialize is expected to return the stored
        // serial.
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("11:22:33:44:55:66");
        assertEquals("OLD-SERIAL", TestSupport.initialize(events).getDeviceSerial());
    }
}
