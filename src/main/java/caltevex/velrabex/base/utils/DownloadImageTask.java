/*
 * Downloads an image from a URL into a file path on a background thread, then has the media
 * scanner index it. onPreExecute runs first on the UI thread: it checks storage access, requests
 * it from the Activity when missing, and cancels the task if access is missing or the path is a
 * directory. doInBackground streams the HTTP body into the file. Its Boolean result drives the
 * logging and scan in onPostExecute, or onCancelled runs instead.
 */
package caltevex.velrabex.base.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torlarex.data.log.DataLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Used both to request storage access and as the Context for the media scan.
     */
    private Activity mContext;
    private String imageUrl;
    private String targetFilePath;

    public DownloadImageTask(Activity context, String imageUrl, String targetFilePath) {
        this.mContext = context;
        this.imageUrl = imageUrl;
        this.targetFilePath = targetFilePath;
    }

    // 权限检查与申请（适配Android 11+）
    private boolean checkAndRequestStoragePermission() {
        // Android 11+ 需要检查 MANAGE_EXTERNAL_STORAGE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // API 30
            // A false result on either branch makes onPreExecute cancel the task. The grant
            // reaches the Activity later, under request code 1002 here or 1001 below, and nothing
            // here restarts the download, so a new task must be started afterwards.
            if (Environment.isExternalStorageManager()) {
                return true;
            } else {
                // 引导用户到设置页开启权限
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                mContext.startActivityForResult(intent, 1002);
                return false;
            }
        } else {
            // Android 10及以下检查传统存储权限
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(mContext,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1001);
                return false;
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // 执行下载前检查权限
        if (!checkAndRequestStoragePermission()) {
            DataLog.get().e("未获取存储权限，已触发权限申请流程");
            // Cancelling here makes doInBackground return false at once and sends completion to
            // onCancelled instead of onPostExecute.
            cancel(true); // 取消当前下载任务
            return;
        }
        File targetFile = new File(targetFilePath);
        if (targetFile.isDirectory()) {
            DataLog.get().e("下载失败：targetFilePath 是目录，不是文件路径：" + targetFilePath);
            // No return is needed because this is the last step; the cancel flag alone stops the
            // download.
            cancel(true);
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        if (isCancelled()) return false; // 任务已取消，直接返回失败

        InputStream input = null;
        FileOutputStream output = null;
        HttpURLConnection connection = null;

        try {
            // 记录开始下载的日志
            DataLog.get().i("开始下载：URL=" + imageUrl + "，目标文件路径=" + targetFilePath);

            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            // Both values are in milliseconds, so connecting and each blocking read can wait up to
            // 50 seconds before throwing, which the catch below turns into false.
            connection.setConnectTimeout(50000);
            connection.setReadTimeout(50000);
            connection.connect();

            // 检查响应码（200表示成功）
            int responseCode = connection.getResponseCode();
            // Any status other than 200 ends the task before the target file is opened, so an
            // existing file at that path is left untouched.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                DataLog.get().e("下载失败：HTTP响应码=" + responseCode);
                return false;
            }

            // 创建输入输出流
            input = connection.getInputStream();
            // Truncates any existing file. A failure mid-copy deletes the partial file in the
            // catch block below.
            output = new FileOutputStream(targetFilePath);

            // 写入数据并统计写入字节数
            byte[] buffer = new byte[4096];
            long totalBytes = 0; // 总字节数
            int bytesRead;
            // Each read returns up to 4096 bytes, or -1 at end of stream, and only bytesRead bytes
            // are written. A 9192-byte body might arrive as 4096, 4096 and 1000, leaving
            // totalBytes at 9192.
            while ((bytesRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
                totalBytes += bytesRead;
            }
            // 记录写入完成的日志
            DataLog.get().i("下载完成：写入字节数=" + totalBytes + "，文件路径=" + targetFilePath);
            return true;

        } catch (Exception e) {
            // 记录异常信息
            DataLog.get().e("下载失败：异常信息=" + e.getMessage(), e);
            // output is set only after the file is opened, so a failure while connecting or
            // checking the status leaves any existing file in place.
            if (output != null) new File(targetFilePath).delete();
            return false;

        } finally {
            // 关闭流和连接
            try {
                if (input != null) input.close();
                if (output != null) output.close();
                if (connection != null) connection.disconnect();
            } catch (Exception e) {
                DataLog.get().e("关闭流失败：" + e.getMessage(), e);
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if (success) {
            // 记录下载成功的日志
            DataLog.get().i("文件下载成功：" + targetFilePath);
            File file = new File(targetFilePath);
            if (file.exists()) {
                DataLog.get().i("文件实际大小：" + file.length() + " 字节");
                if (mContext != null) {
                    // 使用MediaScannerConnection扫描文件
                    MediaScannerConnection.scanFile(mContext, new String[]{targetFilePath}, new String[]{"image/png"},
                            (path, uri) -> DataLog.get().i("文件扫描完成：uri=" + uri));
                }
            } else {
                // 记录文件不存在的日志
                DataLog.get().e("下载回调成功，但文件不存在：" + targetFilePath);
            }
        } else {
            // 记录下载失败的日志
            DataLog.get().e("文件下载失败：" + targetFilePath);
        }
    }

    @Override
    protected void onCancelled(Boolean aBoolean) {
        super.onCancelled(aBoolean);
        // This runs in place of onPostExecute, so after a cancel neither the success log nor the
        // failure log appears.
        DataLog.get().i("下载任务已取消");
    }
}
