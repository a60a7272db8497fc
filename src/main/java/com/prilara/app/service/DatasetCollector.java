/*
 * Deletes the locally collected dataset directory. The class has only static members and a private
 * constructor, so it is never instantiated.
 */
package com.prilara.app.service;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * 高光检测样本的本地数据集（应用私有目录 files/dataset）。
 */
public class DatasetCollector {

    private DatasetCollector() {
    }

    private static File datasetDir(Context context) {
        return new File(context.getFilesDir(), "dataset");
    }

    /** 删除已采集的全部样本 */
    public static void clearDataset(Context context) throws IOException {
        deleteRecursively(datasetDir(context));
    }

    /**
     * Children are removed before their directory because a non-empty directory cannot be deleted;
     * listFiles returns null for plain files and missing paths, which ends the recursion.
     */
    private static void deleteRecursively(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // A path that does not exist is skipped, so clearing a dataset that was never created
        // succeeds without error.
        if (file.exists() && !file.delete()) {
            throw new IOException("无法删除 " + file.getAbsolutePath());
        }
    }
}
