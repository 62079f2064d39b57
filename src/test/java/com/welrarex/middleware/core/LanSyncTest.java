/*
 * Tests the LAN sync server on the port TestSupport.initialize passes. A TCP query naming a SKU, a
 * feature id and the model version is answered with the stored feature string. The same JSON sent
 * as a UDP announcement makes the library fetch that feature from the sender over TCP and add it
 * to both the database and the SKU registry. The server is started and stopped explicitly, and
 * isServerStartup reflects each change.
 */
package com.welrarex.middleware.core;

import static org.junit.Assert.*;

import android.graphics.Color;

import com.welrarex.middleware.database.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class LanSyncTest {
    private static final int PORT = 40164; // the port TestSupport.initialize passes

    @Test
    public void serverAnswersQueriesAndFetchesAnnouncedFeatures() throws Exception {
        MiddlewareImpl middleware = TestSupport.startEngine(new TestSupport.Events());
        assertTrue(middleware.learnPicture("red", TestSupport.picture("red", Color.rgb(200, 30, 30)), false));
        assertFalse(middleware.isServerStartup());
        middleware.startServer(true);
        assertTrue(middleware.isServerStartup());

        // The first feature learned for red gives the id that both queries name, and its database
        // row is the text the server must return.
        String id = middleware.getSkuFeature("red").get(0).id;
        String stored = DatabaseManager.getInstance().getFeatureById(id);
        assertNotNull(stored);
        // The query names the SKU, the feature id and the current model version.
        String query = "{\"sku\":\"red\",\"id\":\"" + id + "\",\"model\":\"" + middleware.getModelVersion() + "\"}";
        byte[] queryBytes = query.getBytes(StandardCharsets.UTF_8);

        // 2. TCP query: the server answers with the stored feature.
        try (Socket socket = new Socket("127.0.0.1", PORT)) {
            // A missing reply makes the read fail after 10 seconds instead of blocking the test.
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(queryBytes);
            socket.getOutputStream().flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // The reply is read one byte at a time and stops at the first closing brace, because
            // the server keeps the connection open; this works only while the reply has no nested
            // objects.
            for (int b; (b = in.read()) != -1; ) {
                reply.write(b);
                if (b == '}') break;
            }
            assertEquals("{\"sku\":\"red\",\"feature\":\"" + stored + "\"}", reply.toString("UTF-8"));
        }

        // 3. UDP announcement: the library fetches the feature from the sender over TCP and adds it.
        int before = DatabaseManager.getInstance().getFeatureCount();
        // The registry count is taken as well, because the fetched feature must reach memory as
        // well as the database.
        int registryBefore = middleware.getSkuRegistry().getFeatureCount();
        try (DatagramSocket udp = new DatagramSocket()) {
            // The announcement reuses the query bytes, so the library fetches the same id from
            // this machine's TCP server.
            udp.send(new DatagramPacket(queryBytes, queryBytes.length, InetAddress.getByName("127.0.0.1"), PORT));
        }
        // The fetch runs in the background, so the database count is polled every 50 ms for up to
        // 10 seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (DatabaseManager.getInstance().getFeatureCount() == before && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(before + 1, DatabaseManager.getInstance().getFeatureCount());
        // Both the database and the registry grow by exactly one feature.
        assertEquals(registryBefore + 1, middleware.getSkuRegistry().getFeatureCount());

        // 4. stop
        middleware.stopServer();
        assertFalse(middleware.isServerStartup());
    }
}
