package com.welrarex.middleware.example;

import android.content.Context;
import android.graphics.Bitmap;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.cloud.CloudServer;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.StoreInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The library's start: does the app's part under Robolectric and prints what the library answers.
 * Run with: mvn -B test -Dtest=MiddlewareExample
 */
@RunWith(RobolectricTestRunner.class)
public class MiddlewareExample {

    @Test
    public void run() throws Exception {
        CloudServer cloud = new CloudServer(Files.createTempDirectory("cloud").toFile());
        cloud.start();
        // url() is built from the port the server actually got, because start() binds port 0 and
        // lets the system pick a free one.
        System.setProperty("middleware.server", cloud.url());
        System.setProperty("middleware.sync.group", "127.0.0.1");

        // The queue holds at most 10 events, and add() throws IllegalStateException once 10 wait
        // unread; this run takes out only two.
        BlockingQueue<String> results = new ArrayBlockingQueue<>(10);
        MiddlewareEventCallback callback = new MiddlewareEventCallback() {
            @Override
            public void onInit(int code) {
                results.add("onInit(" + code + ")");
            }

            @Override
            public void onUpdateStoreInfoResult(boolean result) {
                results.add("onUpdateStoreInfoResult(" + result + ")");
            }
        };
        Context context = RuntimeEnvironment.getApplication();
        Middleware middleware = Middleware.initialize(context, "example-vid", 40064, callback);

        System.out.println("getDeviceSerial: " + middleware.getDeviceSerial());
        System.out.println("getMiddlewareInfo: " + middleware.getMiddlewareInfo());
        middleware.activationDevice("ABCD-1234", "Fruit store", "Li", "13800000000");
        // Prints the first event queued within 10 seconds, or null if none came. Both callbacks
        // share the queue, so this is whichever event arrived first, not necessarily one caused by
        // the activation.
        System.out.println("activationDevice: " + results.poll(10, TimeUnit.SECONDS));
        // Joins setStoreInfo's return value with the next queued event, which is polled only after
        // the call returns.
        System.out.println("setStoreInfo: " + middleware.setStoreInfo("Fruit store", "Li", "13800000000")
                + ", " + results.poll(10, TimeUnit.SECONDS));
        StoreInfo store = middleware.getStoreInfo();
        System.out.println("getStoreInfo: " + store.getStoreName() + " / " + store.getUserName() + " / " + store.getPhoneNumber());
        System.out.println("setCorpArea: " + middleware.setCorpArea(new CropArea(80, 60, 480, 360)));
        System.out.println("getCorpArea: " + middleware.getCorpArea());
        Bitmap qr = middleware.getAgentQRCode();
        System.out.println("getAgentQRCode: " + qr.getWidth() + " x " + qr.getHeight());
        System.out.println("isCameraOpen: " + middleware.isCameraOpen());

        middleware.release();
        cloud.stop();
    }
}
