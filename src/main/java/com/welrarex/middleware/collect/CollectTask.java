/*
 * Gathers ranked sample images into a folder and packs them into a zip beside it. addRanks appends
 * candidates in rank order. saveEvictedImage copies out only the first evicted one early and
 * clears its slot. saveAndZip later copies the rest, zips every file in the folder, renames the
 * zip and deletes the folder.
 */
package com.welrarex.middleware.collect;

import net.lingala.zip4j.ZipFile;

import com.welrarex.middleware.bean.Options;
import com.welrarex.middleware.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CollectTask {
    private List<Options> rankBeans = new ArrayList<>(20);
    private final File dir;

    public CollectTask(File dir) {
        this.dir = dir;
    }

    private void saveRankImage(int rank, Options option) {
        // File names use the 1-based rank, so index 0 becomes rank1.png, or rank1_hit.png when hit
        // is set.
        String filename = option.hit ? String.format("rank%d_hit.png", rank + 1) :
                String.format("rank%d.png", rank + 1);
        File file = new File(dir, filename);
        FileUtil.copyFile(option.path, file.getPath());
    }

    public void addRanks(List<Options> ranks) {
        rankBeans.addAll(ranks);
    }

    public void saveEvictedImage() {
        for (int i = 0; i < rankBeans.size(); i++) {
            if (rankBeans.get(i).evicted) {
                saveRankImage(i, rankBeans.get(i));
                // The slot is nulled rather than removed, so saveAndZip skips it and later entries
                // keep their rank numbers.
                rankBeans.set(i, null);
                break;
            }
        }
    }

    public void saveAndZip() {
        try {
            for (int i = 0; i < rankBeans.size(); i++) {
                if (rankBeans.get(i) != null)
                    saveRankImage(i, rankBeans.get(i));
            }
            File[] files = dir.listFiles();
            if (files != null) {
                // The zip takes the folder's name plus .zip. The rename below cuts its first 5
                // characters, so the folder name must begin with a five-character prefix.
                File zipFile = new File(dir.getPath() + ".zip");
                ZipFile zip = new ZipFile(zipFile);
                zip.addFiles(Arrays.asList(files));
                // 去掉 "temp_" 前缀
                zipFile.renameTo(new File(zipFile.getParent(), zipFile.getName().substring(5)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // 删除未完成的压缩包, 它带着 "temp_" 前缀永远不会上传
            FileUtil.deleteFileAt(dir.getPath() + ".zip");
        }
        // This runs whether zipping succeeded or failed, so the folder is removed in both cases.
        FileUtil.deleteRecursively(dir);
    }
}
