/*
 * Tests recognition on a frame that shows a learned colour: the best result, the TOP3 and ACCURATE
 * modes, and saving the recognised picture until complete is called. It also checks that update
 * counts the result, learns the frame as a new feature and uploads the whole frame to the test
 * cloud's upload folder. The helper learnRedAndGreenShowingRed learns both SKUs before each
 * recognize call.
 */
package com.welrarex.middleware.core;

import static org.junit.Assert.*;

import com.welrarex.middleware.database.DatabaseManager;
import com.welrarex.middlewareInterface.bean.RecognizeConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class RecognizeTest {
    @Test
    public void frameOfALearnedColourGivesItsSkuFirst() throws Exception {
        TestSupport.Events events = new TestSupport.Events();
        MiddlewareImpl middleware = TestSupport.startEngine(events);
        TestSupport.learnRedAndGreenShowingRed(middleware);
        String[] results = middleware.recognize();
        assertEquals("red", results[0]);
        // getResults returns the same array as the last recognize.
        assertArrayEquals(results, middleware.getResults());
        String[] top3 = middleware.recognize(RecognizeConfig.TOP3);
        assertEquals("red", top3[0]);
        // TOP3 returns only two entries because only two SKUs are learned.
        assertEquals(2, top3.length);
        assertEquals("red", middleware.recognize(RecognizeConfig.ACCURATE)[0]);
        File saved = new File(TestSupport.context().getCacheDir(), "shot/recognized.png");
        // Saving works only while the last recognition is still open, and it creates the shot
        // folder's file.
        assertTrue(middleware.saveRecognizedPicture(saved.getPath()));
        assertTrue(saved.length() > 0);
        middleware.complete();
        // After complete, the recognised frame is no longer available, so saving fails.
        assertFalse(middleware.saveRecognizedPicture(saved.getPath()));
    }

    @Test
    public void updateCountsLearnsTheFrameAndUploadsIt() throws Exception {
        TestSupport.Events events = new TestSupport.Events();
        MiddlewareImpl middleware = TestSupport.startEngine(events);
        TestSupport.learnRedAndGreenShowingRed(middleware);
        assertEquals("red", middleware.recognize()[0]);
        middleware.update("red");
        // One recognition, which update confirmed as correct.
        assertEquals(1, middleware.getRecognizeCount());
        assertEquals(1, middleware.getCorrectCount());
        long end = System.currentTimeMillis() + 20000;
        // Learning and uploading finish in the background, so the test polls every 50 ms. The
        // assert inside the loop fails the test after 20 seconds.
        while (middleware.getSkuRegistry().getFeatureCount() < 3 || wholeFramesUploaded() == 0) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        // The learned frame is stored too: 2 learned features plus the frame make 3 rows.
        assertEquals(3, DatabaseManager.getInstance().getFeatureCount());
    }

    /**
     * Counts uploaded files that decode as images 640 pixels wide; an unreadable file gives null
     * and does not count.
     */
    private static int wholeFramesUploaded() throws Exception {
        int count = 0;
        File[] files = new File(TestSupport.cloudDir, "upload").listFiles();
        // listFiles returns null when the folder does not exist yet, which counts as zero.
        for (File file : files == null ? new File[0] : files) {
            BufferedImage image = ImageIO.read(file);
            count += image != null && image.getWidth() == 640 ? 1 : 0;
        }
        return count;
    }
}
