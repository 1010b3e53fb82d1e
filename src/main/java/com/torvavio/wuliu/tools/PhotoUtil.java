/*
 * Opens the camera or the gallery from a host Activity and turns the returned image into a JPEG
 * file. For the camera, onResult takes the bitmap from the "data" extra. For the gallery, it
 * copies the picked image to path and decodes it scaled down toward MAX_SIZE. Either bitmap is
 * then recompressed to path at quality 80 and passed, with path, to the callback. path starts as
 * cache_0.jpg in the photo directory; call setPath or changeCacheFileName before the result
 * arrives to write elsewhere.
 */
package com.torvavio.wuliu.tools;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.torvavio.wuliu.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 拍照/相册选图: 图片压缩后保存到setPath给定的文件, 否则保存到缓存文件
 */
public class PhotoUtil {

    /**
     * These codes let onResult pick out its own results; they must not clash with other request
     * codes of the host Activity.
     */
    private static final int REQUEST_CAMERA = 0x1101;
    private static final int REQUEST_ALBUM = 0x1102;
    /** 图片最长边 */
    private static final int MAX_SIZE = 1280;

    private Activity activity;
    private String path;

    public interface OnPhotoResult {
        void onResult(Bitmap photo, String path);
    }

    public PhotoUtil(Activity activity) {
        this.activity = activity;
        changeCacheFileName(0);
    }

    /**
     * 图片目录, FileUtil.clearCachePhotos清空的也是这个目录
     */
    static File getPhotoDir() {
        File dir = new File(App.instance.getExternalCacheDir(), "photo");
        // Runs on every call so the directory exists before any file is written into it.
        dir.mkdirs();
        return dir;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * 使用第count张缓存图片文件, 多张照片互不覆盖
     */
    public void changeCacheFileName(int count) {
        // For example, count 2 gives photo/cache_2.jpg, so each picture slot keeps its own file.
        path = new File(getPhotoDir(), "cache_" + count + ".jpg").getPath();
    }

    /**
     * 拍照程序返回的是"data"中的图片; 不传EXTRA_OUTPUT文件地址, 新系统上file://地址不能给其他程序使用
     */
    public void openCamera() {
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
    }

    public void openPics() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, REQUEST_ALBUM);
    }

    /**
     * 在Activity的onActivityResult中调用, 只处理拍照和相册的返回
     */
    public void onResult(int requestCode, int resultCode, Intent data, OnPhotoResult callback) {
        // Cancelled results and other request codes return without calling the callback, so the
        // host can forward every result here.
        if (resultCode != Activity.RESULT_OK || (requestCode != REQUEST_CAMERA && requestCode != REQUEST_ALBUM)) {
            return;
        }
        try {
            Bitmap photo;
            if (requestCode == REQUEST_CAMERA) {
                // Without EXTRA_OUTPUT the camera returns only a small bitmap in this extra, so
                // the saved file is that small image recompressed.
                photo = (Bitmap) data.getExtras().get("data");
            } else {
                // The picked image is copied to path first so it can be decoded from a file with a
                // sample size; the compress step below then overwrites the same file.
                copy(activity.getContentResolver().openInputStream(data.getData()), new FileOutputStream(path));
                photo = decode(path);
            }
            // Null when the extra holds no bitmap or the copied file cannot be decoded; the user
            // gets a toast and the callback is not called.
            if (photo == null) {
                Tools.toast("图片读取失败");
                return;
            }
            // 压缩后保存到目标文件, 上传的是这个文件
            OutputStream out = new FileOutputStream(path);
            photo.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
            callback.onResult(photo, path);
        } catch (IOException e) {
            Tools.log(e.toString());
            Tools.toast("图片读取失败");
        }
    }

    private static Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass: with inJustDecodeBounds only the image size is read, not the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Doubles the sample size until the longer side divided by it is at most MAX_SIZE. For
        // example, 4000x3000 gives 4000 and then 2000, both over 1280, then 1000, so the sample
        // size is 4 and the image decodes to about 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIZE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Copies in 8 KB chunks until read returns -1, then closes both streams.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        out.close();
    }
}
