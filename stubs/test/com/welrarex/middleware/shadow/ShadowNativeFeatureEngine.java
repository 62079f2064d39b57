package com.welrarex.middleware.shadow;

import com.welrarex.middleware.callback.FilterListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Stand-in for the native engine osnn-lib (a neural network that no package here serves): a
 * Robolectric shadow of NativeFeatureEngine's native methods. Its feature is the mean Y, U and V
 * of a 4 x 4 grid (48 values, L2-normalised), from an NV21 frame over the crop area or from a
 * PNG/JPEG picture. The licence stays in force: it keeps no expiry time, so GetExpireTime() is
 * always null.
 */
@Implements(className = "com.welrarex.middleware.core.NativeFeatureEngine")
public class ShadowNativeFeatureEngine {

    private static final int GRID = 4;
    private static FilterListener listener;

    private int cropX = 0, cropY = 0, cropW = 640, cropH = 480;
    private byte[] frame;
    private int frameWidth, frameHeight;
    private float[] lastFeature;
    private byte[] previous;

    @Implementation
    protected static int version() {
        return 1;
    }

    @Implementation
    protected static void setExpireTime(String time) {
    }

    @Implementation
    protected static void clearExpireTime() {
    }

    @Implementation
    protected static String GetExpireTime() {
        return null;
    }

    @Implementation
    protected static String getModelName() {
        return "feature_v1.ai";
    }

    @Implementation
    protected static int getDimensions() {
        return GRID * GRID * 3;
    }

    /**
     * The candidates come in rank order; their distinct labels are kept in that order.
     */
    @Implementation
    protected static String[] filter(String[] labels, String[] ids, float[] scores, int top, int topK) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < top && result.size() < topK; i++) {
            if (!result.contains(labels[i])) {
                result.add(labels[i]);
            }
        }
        return result.toArray(new String[0]);
    }

    @Implementation
    protected static void setListener(FilterListener filterListener) {
        listener = filterListener;
    }

    @Implementation
    protected int init(String modelPath, int threads) {
        return modelPath != null && new File(modelPath).isFile() ? 0 : 1;
    }

    @Implementation
    protected void uninit() {
        frame = null;
        lastFeature = null;
        previous = null;
    }

    @Implementation
    protected boolean setCropArea(int x, int y, int width, int height) {
        cropX = x;
        cropY = y;
        cropW = width;
        cropH = height;
        return true;
    }

    @Implementation
    protected boolean opticalFlow(byte[] bytes) {
        byte[] last = previous;
        previous = bytes.clone();
        if (last == null || last.length != bytes.length) {
            return false;
        }
        long diff = 0;
        int count = 0;
        for (int i = 0; i < 640 * 480 && i < bytes.length; i += 7, count++) {
            diff += Math.abs((bytes[i] & 0xff) - (last[i] & 0xff));
        }
        return diff < 8L * count;
    }

    @Implementation
    protected void resetOpticalFlow() {
        previous = null;
    }

    @Implementation
    protected int feature(byte[] bytes, int width, int height) {
        if (bytes == null) {
            return 2;
        }
        frame = bytes.clone();
        frameWidth = width;
        frameHeight = height;
        lastFeature = gridFeature(yuvOfFrame(cropX, cropY, cropW, cropH), cropW, cropH);
        return 0;
    }

    @Implementation
    protected int getPhotoFeature(String path, float[] out) {
        try {
            BufferedImage image = ImageIO.read(new File(path));
            if (image == null) {
                return 1;
            }
            int w = image.getWidth(), h = image.getHeight();
            int[][] yuv = new int[w * h][];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int rgb = image.getRGB(x, y);
                    yuv[y * w + x] = rgbToYuv((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff);
                }
            }
            System.arraycopy(gridFeature(yuv, w, h), 0, out, 0, out.length);
            return 0;
        } catch (Exception e) {
            return 1;
        }
    }

    @Implementation
    protected float[] cache() {
        return lastFeature;
    }

    @Implementation
    protected boolean savePhoto(String path) {
        return frame != null && write(yuvOfFrame(cropX, cropY, cropW, cropH), cropW, cropH, path);
    }

    @Implementation
    protected boolean saveWholePhoto(String path) {
        return frame != null && write(yuvOfFrame(0, 0, frameWidth, frameHeight), frameWidth, frameHeight, path);
    }

    private int[][] yuvOfFrame(int left, int top, int w, int h) {
        int[][] yuv = new int[w * h][];
        int chroma = frameWidth * frameHeight;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int fx = left + x, fy = top + y;
                int uv = chroma + (fy / 2) * frameWidth + (fx & ~1);
                yuv[y * w + x] = new int[]{frame[fy * frameWidth + fx] & 0xff, frame[uv + 1] & 0xff, frame[uv] & 0xff};
            }
        }
        return yuv;
    }

    private static float[] gridFeature(int[][] yuv, int w, int h) {
        float[] feature = new float[GRID * GRID * 3];
        for (int cell = 0; cell < GRID * GRID; cell++) {
            int x0 = (cell % GRID) * w / GRID, x1 = (cell % GRID + 1) * w / GRID;
            int y0 = (cell / GRID) * h / GRID, y1 = (cell / GRID + 1) * h / GRID;
            long[] sum = new long[3];
            int n = 0;
            for (int y = y0; y < y1; y++) {
                for (int x = x0; x < x1; x++, n++) {
                    for (int c = 0; c < 3; c++) {
                        sum[c] += yuv[y * w + x][c];
                    }
                }
            }
            for (int c = 0; c < 3; c++) {
                feature[cell * 3 + c] = n == 0 ? 0 : sum[c] / (255f * n);
            }
        }
        double norm = 0;
        for (float v : feature) {
            norm += v * v;
        }
        if (norm > 0) {
            for (int i = 0; i < feature.length; i++) {
                feature[i] /= (float) Math.sqrt(norm);
            }
        }
        return feature;
    }

    public static int[] rgbToYuv(int r, int g, int b) {
        return new int[]{
                clamp(Math.round(0.299f * r + 0.587f * g + 0.114f * b)),
                clamp(Math.round(-0.169f * r - 0.331f * g + 0.5f * b + 128)),
                clamp(Math.round(0.5f * r - 0.419f * g - 0.081f * b + 128))};
    }

    private static boolean write(int[][] yuv, int w, int h, String path) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < w * h; i++) {
            int y = yuv[i][0], u = yuv[i][1] - 128, v = yuv[i][2] - 128;
            int r = clamp(Math.round(y + 1.402f * v));
            int g = clamp(Math.round(y - 0.344f * u - 0.714f * v));
            int b = clamp(Math.round(y + 1.772f * u));
            image.setRGB(i % w, i / w, (r << 16) | (g << 8) | b);
        }
        try {
            return ImageIO.write(image, "png", new File(path));
        } catch (Exception e) {
            return false;
        }
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
