/*
 * File-system helpers that work on plain paths: creating directories, copying files or app assets
 * to a path, saving a Bitmap as PNG, deleting single files or whole trees, and reading a text file
 * into lines. copyFile and copyAssetToSd share one private stream copier. Errors are logged and
 * turned into false, null or a partial result instead of being thrown.
 */
package com.welrarex.middleware.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {

    public static boolean createDir(String path) {
        File dir = new File(path);
        // True when the path already exists or when mkdirs created it together with any missing
        // parents.
        return dir.exists() || dir.mkdirs();
    }

    public static boolean copyFile(String from, String to) {
        try (InputStream in = new FileInputStream(from)) {
            return copy(in, to);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean copy(InputStream in, String to) throws IOException {
        // The target's missing parent directories are created first. The mkdirs result is not
        // checked, so a failure surfaces as the IOException from opening the output.
        File parent = new File(to).getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        // Only reached after a full copy; every failure leaves by exception, which the public
        // callers turn into false.
        return true;
    }

    /**
     * 保存为PNG
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value 100 has no effect. The result is compress's
            // own success flag.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean deleteFileAt(String path) {
        // A null path gives false; otherwise the result is File.delete's, which is also false for
        // a non-empty directory.
        return path != null && deleteFile(new File(path));
    }

    public static boolean deleteFile(File file) {
        return file != null && file.delete();
    }

    public static void deleteDir(String path) {
        deleteRecursively(new File(path));
    }

    public static void deleteRecursively(File file) {
        if (file == null) {
            return;
        }
        File[] children = file.listFiles();
        // Children are removed first because File.delete fails on a non-empty directory. listFiles
        // returns null for a plain file, which ends the recursion. Failed deletes are ignored.
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * 文件不存在时返回null
     */
    public static List<String> readLines(File file) {
        // Returns null only when the file is missing. A read error after that returns the lines
        // read so far, possibly an empty list.
        if (!file.exists()) {
            return null;
        }
        List<String> lines = new ArrayList<>();
        // FileReader decodes using the platform default charset.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lines;
    }

    public static boolean copyAssetToSd(Context context, String asset, String path) {
        try (InputStream in = context.getAssets().open(asset)) {
            // Follows the same copy rules as copyFile, including creating the target's parent
            // directories.
            return copy(in, path);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
