/*
 * Finds the app's update download directory and empties the cached photo directory, both through
 * the Application held by Ioc.
 */
package net.duohuo.dhroid.util;

import android.content.Context;

import net.duohuo.dhroid.ioc.Ioc;

import java.io.File;

public class FileUtil {

    /**
     * 下载更新包的目录(已创建)
     */
    public static String getUpdateFilePath() {
        Context app = Ioc.getApplication();
        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // files directory is used instead.
        File base = app.getExternalFilesDir(null);
        File dir = new File(base != null ? base : app.getFilesDir(), "update");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * 删除拍照/选图缓存的照片(外部缓存目录下的 photo 目录, 与 PhotoUtil 相同)
     */
    public static void clearCachePhotos() {
        File[] files = new File(Ioc.getApplication().getExternalCacheDir(), "photo").listFiles();
        // listFiles returns null when the photo directory does not exist yet.
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
