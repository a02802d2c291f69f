// Stand-in for OkGo 3.0.x: saves the response body under <external storage>/download.
package com.lzy.okgo.convert;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

public class FileConvert implements Converter<File> {

    @Override
    public File convertResponse(okhttp3.Response response) throws Throwable {
        File dir = new File(Environment.getExternalStorageDirectory(), "download");
        dir.mkdirs();
        List<String> segments = response.request().url().pathSegments();
        // Only the last URL path segment names the file here, while OkGo first looks for a name in
        // the Content-Disposition header.
        String name = segments.get(segments.size() - 1);
        File file = new File(dir, name.isEmpty() ? "download" : name);
        try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        } finally {
            response.close();
        }
        return file;
    }
}
