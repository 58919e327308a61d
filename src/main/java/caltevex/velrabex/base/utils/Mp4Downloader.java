/*
 * Downloads every non-empty URL string held in the fields of an audio-URL config object into a
 * "mp4_audio" folder under the app's external movies directory, working on a background thread.
 * downloadAll reads the fields by reflection and hands each URL to downloadSingleFile. That method
 * names the target file with getFileNameFromUrl, reuses a file that already exists, or streams the
 * HTTP body to disk with the shared OkHttp client. Results are reported through DownloadCallback:
 * onFail for each failed field, then a single onComplete with the fields that succeeded.
 */
package caltevex.velrabex.base.utils;

import android.content.Context;
import android.os.Environment;

import caltevex.velrabex.base.entity.DevConfigEntity;
import com.torlarex.data.log.DataLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * MP4音频文件下载器（使用OkHttp实现）
 */
public class Mp4Downloader {
    private final Context context;
    private final OkHttpClient okHttpClient; // 使用OkHttp客户端

    public interface DownloadCallback {
        void onComplete(List<String> names, List<File> files); // 所有文件下载完成回调
        void onFail(String name, String error);     // 单个文件下载失败
    }

    public Mp4Downloader(Context context) {
        this.context = context;
        this.okHttpClient = new OkHttpClient(); // 初始化OkHttp客户端
    }

    /**
     * 获取存储目录
     */
    public File getStorageDir() {
        File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "mp4_audio");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public String getFileNameFromUrl(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        try {
            URL mUrl = new URL(url);
            String fileName = mUrl.getPath();
            fileName = fileName.substring(fileName.lastIndexOf('/') + 1);

            if (fileName.contains("?")) {
                fileName = fileName.split("\\?")[0];
            }
            return fileName;
        } catch (MalformedURLException e) {
            DataLog.get().e("Exception:", e);
        }
        return null;
    }

    /**
     * 同步下载单个文件（阻塞调用，需在子线程执行）
     */
    private File downloadSingleFile(String url) {
        if (url == null) return null;

        String fileName = getFileNameFromUrl(url);
        if (fileName == null) return null;

        // Files are keyed only by name, so two URLs ending in the same segment share one file, and
        // the second is served from the first's download.
        File targetFile = new File(getStorageDir(), fileName);
        if (targetFile.exists()) return targetFile; // 文件已存在直接返回

        Request request = new Request.Builder().url(url).build();
        // The response is closed by try-with-resources; a non-successful status returns null
        // before any file is created.
        try (Response response = okHttpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) return null;

            try (InputStream in = response.body().byteStream();
                 FileOutputStream out = new FileOutputStream(targetFile)) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
            }
            return targetFile;
        } catch (IOException e) {
            DataLog.get().e("Exception:", e);
            // A partly written file is deleted on I/O failure so the exists check above cannot
            // later return it as a finished download.
            if (targetFile.exists()) targetFile.delete(); // 删除不完整文件
            return null;
        }
    }

    /**
     * 下载对象中的所有非空URL（异步回调版本）
     */
    public void downloadAll(DevConfigEntity.AppViewConfig.ViewLanguages.LanguageContent.AudioUrl urls, DownloadCallback callback) {
        if (urls == null) return;

        // Each call creates its own single-thread executor, so both callbacks run on that worker
        // thread rather than the caller's.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            List<String> names = new ArrayList<>();
            List<File> files = new ArrayList<>();
            Class<?> clazz = urls.getClass();

            // Fields are visited in getDeclaredFields order, which Java does not specify; a field
            // whose value is not a String throws ClassCastException, which the catch below reports
            // through onFail.
            for (Field field : clazz.getDeclaredFields()) {
                field.setAccessible(true);
                try {
                    String url = (String) field.get(urls);
                    if (url != null && !url.isEmpty()) {
                        File file = downloadSingleFile(url);
                        if (file != null) {
                            names.add(field.getName());
                            files.add(file);
                        } else if (callback != null) {
                            callback.onFail(field.getName(), "下载失败");
                        }
                    }
                } catch (Exception e) {
                    DataLog.get().e("Exception:", e);
                    if (callback != null) {
                        callback.onFail(field.getName(), e.getMessage());
                    }
                }
            }

            // onComplete fires once after every field has been tried, even when some failed; names
            // and files stay index-aligned, one entry per successful field.
            if (callback != null)
                callback.onComplete(names, files); // 所有任务完成后回调
        });
    }
}
