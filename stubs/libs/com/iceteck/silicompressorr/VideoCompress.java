// Stand-in for SiliCompressor's VideoCompress: no codec here, so the video is copied to the output path; callbacks run on the main thread.
package com.iceteck.silicompressorr;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoCompress {
    private static volatile Thread task;

    public interface CompressListener {
        void onStart();

        void onSuccess();

        void onFail();

        void onProgress(float percent);
    }

    public static void compressVideoLow(String srcPath, String destPath, CompressListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        listener.onStart();
        Thread thread = new Thread(() -> {
            File src = new File(srcPath);
            File dest = new File(destPath);
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[64 * 1024];
                long total = Math.max(1, src.length());
                long done = 0;
                int n;
                while ((n = in.read(buf)) != -1) {
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    out.write(buf, 0, n);
                    done += n;
                    float percent = done * 100f / total;
                    main.post(() -> listener.onProgress(percent));
                }
            } catch (IOException e) {
                main.post(listener::onFail);
                return;
            }
            if (Thread.currentThread().isInterrupted()) {
                dest.delete();
            } else {
                main.post(listener::onSuccess);
            }
        }, "video-compress");
        task = thread;
        thread.start();
    }

    public static void stopTask() {
        Thread thread = task;
        if (thread != null) {
            thread.interrupt();
        }
    }
}
