/*
 * Downloads a URL to a local file on the calling thread and reports through a DownloadListener.
 * download runs DownloadService synchronously. It passes a successful body's stream and content
 * length to writeFileFromIS, which creates the file if absent, copies it in sBufferSize chunks and
 * reports progress as a percentage.
 */
package com.caltevex.velrabex.http.out;

import com.torlarex.data.log.DataLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DownloadUtil {
    private static int sBufferSize = 8192;

    /**
     * Downloads the url into the file, blocking the calling thread; the listener hears start,
     * progress, finish or failure.
     */
    public static void download(String url, String filePath, DownloadListener listener) {
        try {
            // A new Retrofit is built per call; an absolute url replaces the base URL, and a
            // relative one is resolved against it.
            retrofit2.Response<okhttp3.ResponseBody> response = new retrofit2.Retrofit.Builder()
                    .baseUrl("https://rvm-assets.example/").build()
                    .create(DownloadService.class).download(url).execute();
            okhttp3.ResponseBody body = response.body();
            // A non-2xx status or a missing body reports text such as "HTTP 404" and writes
            // nothing.
            if (!response.isSuccessful() || body == null) {
                listener.onFail("HTTP " + response.code());
                return;
            }
            writeFileFromIS(new File(filePath), body.byteStream(), body.contentLength(), listener);
        } catch (Exception e) {
            DataLog.get().e("Exception:", e);
            listener.onFail(e.getMessage());
        }
    }

    private static void writeFileFromIS(File file, InputStream is, long totalLength, DownloadListener listener) {
        listener.onStart();
        if (!file.exists()) {
            // mkdir creates only the immediate parent, not missing ancestors.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdir();
            }
            try {
                file.createNewFile();
            } catch (IOException e) {
                DataLog.get().e("Exception:",e);
                listener.onFail("createNewFile IOException");
            }
        }

        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(file));
            byte data[] = new byte[sBufferSize];
            int len;
            long current = 0L;
            while ((len = is.read(data, 0, sBufferSize)) != -1) {
                os.write(data, 0, len);
                current += len;
                // Percent is computed from bytes so far: with a 20,000-byte body, the first full
                // 8192-byte read reports 8192*100/20000 = 40.
                listener.onProgress((int) ((current * 100) / totalLength));
            }
            listener.onFinish(file.getAbsolutePath());
        } catch (IOException e) {
            DataLog.get().e("Exception:",e);
            listener.onFail("IOException");
        } finally {
            // Both streams are closed whatever happened; close failures are only logged.
            try {
                is.close();
            } catch (IOException e) {
                DataLog.get().e("Exception:",e);
            }
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                DataLog.get().e("Exception:",e);
            }
        }
    }
}
