package cn.com.jalrilia.chinesemedicine.utils;

import android.os.Looper;

import cn.com.jalrilia.libray.utils.Utils;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.Locale;

/**
 * Size and clearing of Glide's caches for the settings screen.
 */
public class GlideCatchUtil {

    private static GlideCatchUtil instance;

    public static GlideCatchUtil getInstance() {
        if (instance == null) {
            instance = new GlideCatchUtil();
        }
        return instance;
    }

    public String getCacheSize() {
        File dir = Glide.getPhotoCacheDir(Utils.getApp());
        return formatSize(dir == null ? 0 : getFolderSize(dir));
    }

    /**
     * Clears the memory cache when called on the main thread and the disk cache on a worker thread,
     * waiting for it so that a following getCacheSize sees the result.
     */
    public boolean clearCacheDiskSelf() {
        Glide glide = Glide.get(Utils.getApp());
        if (Looper.myLooper() != Looper.getMainLooper()) {
            glide.clearDiskCache();
            return true;
        }
        glide.clearMemory();
        Thread thread = new Thread(glide::clearDiskCache);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            return false;
        }
        return true;
    }

    private long getFolderSize(File file) {
        File[] files = file.listFiles();
        if (files == null) {
            return file.length();
        }
        long size = 0;
        for (File f : files) {
            size += f.isDirectory() ? getFolderSize(f) : f.length();
        }
        return size;
    }

    private String formatSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.2fKB", size / 1024d);
        }
        if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.2fMB", size / 1024d / 1024d);
        }
        return String.format(Locale.US, "%.2fGB", size / 1024d / 1024d / 1024d);
    }
}
