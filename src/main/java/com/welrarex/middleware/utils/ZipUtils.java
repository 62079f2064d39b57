/*
 * Builds and extracts zip archives with java.util.zip. zip walks each given file or directory
 * recursively and names each entry by its path from the given item downward; unzip recreates each
 * entry under a target directory.
 */
package com.welrarex.middleware.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * 文件和文件夹各以自己的名字放在压缩包根目录
     */
    public static void zip(List<File> files, File zipFile) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                // Example: a folder imgs holding a.png, plus a file b.txt, gives the entries
                // "imgs/", "imgs/a.png" and "b.txt". An empty list gives an empty archive.
                add(out, file, file.getName());
            }
        }
    }

    private static void add(ZipOutputStream out, File file, String name) throws IOException {
        if (file.isDirectory()) {
            // Directory entries are written too, with a trailing slash, so empty folders are kept.
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            // Children are added in listFiles order, which is not sorted.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    add(out, child, name + "/" + child.getName());
                }
            }
        } else {
            out.putNextEntry(new ZipEntry(name));
            try (InputStream in = new FileInputStream(file)) {
                in.transferTo(out);
            }
            out.closeEntry();
        }
    }

    public static void unzip(File zipFile, File dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            // getNextEntry closes the previous entry, and each transferTo reads only up to the end
            // of the current entry.
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Parents are created for file entries because an archive need not list
                    // directory entries before their files. Existing files at the target are
                    // overwritten.
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        in.transferTo(out);
                    }
                }
            }
        }
    }
}
