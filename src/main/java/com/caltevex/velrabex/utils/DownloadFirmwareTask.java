/*
 * Downloads a firmware file in the background into a sibling ".tmp" file, then swaps it into the
 * target path, so a failed or partial download never replaces the existing file. onPreExecute
 * clears leftover temp data and checks storage permission and the target path, cancelling the task
 * if either check fails. doInBackground uses the object-storage client for matching URLs and falls
 * back to plain HTTP when that returns -1; both writers share the temp file and mTotalSize. Before
 * the swap, the current target is moved to ".bak" so it can be restored if the rename fails.
 * Progress and the final result reach an optional DownloadProgressListener through
 * onProgressUpdate, onPostExecute or onCancelled.
 */
package com.caltevex.velrabex.utils;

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
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.caltevex.logger.Logger;
import com.caltevex.velrabex.R;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;
import com.serenegiant.utils.UIThreadHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import caltevex.velrabex.base.common.EventType.BasicEvent;
import caltevex.velrabex.base.entity.OssEntity;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.http.OssUploadFile;

import org.greenrobot.eventbus.EventBus;

/**
 * Takes no parameters and publishes progress as Long triples of percent, bytes written and total
 * bytes; the result says whether the target file was replaced.
 */
public class DownloadFirmwareTask extends AsyncTask<Void, Long, Boolean> {
    private Activity mContext;
    private String imageUrl;
    private String targetFilePath;
    private File mTempFile;
    private DownloadProgressListener mListener; // 进度监听器
    /**
     * Set by whichever downloader runs, from Content-Length or the object's length. While it is
     * -1, progress percent is reported as -1 and the byte-count check in doInBackground is
     * skipped.
     */
    private long mTotalSize = -1; // -1 表示未知大小

    public DownloadFirmwareTask(Activity context, String url, String filePath, DownloadProgressListener listener) {
        mContext = context;
        imageUrl = url;
        targetFilePath = filePath;
        mListener = listener;
        // The temp file sits next to the target, e.g. "fw.bin" gives "fw.bin.tmp", so the final
        // renameTo stays within one directory.
        mTempFile = new File(filePath + ".tmp");
    }

    public DownloadFirmwareTask(Activity context, String url, String filePath) {
        this(context, url, filePath, null); // 兼容旧构造，监听器传null
    }

    /**
     * Returns true only when write access is already held. Otherwise it starts the system request
     * and returns false without waiting, so the download must be started again after the user
     * answers. On Android 11+ that request is the all-files-access settings screen; below that it
     * is the runtime WRITE_EXTERNAL_STORAGE dialog. 1002 and 1001 are the request codes the
     * activity receives back.
     */
    private boolean checkAndRequestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                mContext.startActivityForResult(intent, 1002);
                return false;
            } else {
                return true;
            }
        } else {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(
                        mContext,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1001
                );
                return false;
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // 清理旧临时文件（避免残留）
        if (mTempFile.exists()) {
            mTempFile.delete();
        }
        // Runs on the UI thread because it may launch an activity or dialog. cancel(true) here
        // makes doInBackground return false at its first isCancelled check.
        if (!checkAndRequestStoragePermission()) {
            Logger.e("未获取存储权限，已触发权限申请流程");
            cancel(true);
            if (mListener != null) mListener.onFinish(false, targetFilePath);
            return;
        }
        // 校验目标是目录的场景
        File targetDir = new File(targetFilePath);
        // A directory at the target path would make the final rename fail only after the whole
        // download, so it is rejected before any network work.
        if (targetDir.isDirectory()) {
            Logger.e("下载失败：targetFilePath 是目录，不是文件路径：" + targetFilePath);
            cancel(true);
            if (mListener != null) mListener.onFinish(false, targetFilePath);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Catches a cancellation made in onPreExecute before any connection is opened.
        if (isCancelled()) {
            cleanTempFile();
            return false;
        }

        long downloadedBytes = -1;
        try {
            Logger.i("开始下载：URL=" + imageUrl + "，临时文件路径=" + mTempFile.getAbsolutePath());
            // The hint is posted through the UI thread because doInBackground runs on a worker
            // thread.
            UIThreadHelper.runOnUiThread(() -> EventBus.getDefault()
                    .post(new BasicMessageEvent(BasicEvent.USER_HINT_INFO, mContext.getString(R.string.firmware_downloading))));

            // The OSS path returns -1 on any failure, including a missing client or an empty
            // object key, and the same URL is then retried over HTTP.
            if (isLikelyOssUrl(imageUrl)) {
                downloadedBytes = downloadViaOssToTemp();
                if (downloadedBytes < 0) {
                    Logger.e("OSS 下载失败，回退 HTTP 下载");
                    downloadedBytes = downloadViaHttpToTemp();
                }
            } else {
                downloadedBytes = downloadViaHttpToTemp();
            }

            // 校验 1：下载结果与字节数是否匹配
            if (downloadedBytes < 0) {
                cleanTempFile();
                return false;
            }
            // Only applies when the size was known, e.g. a declared total of 1000 with a stream
            // that ended at 800 bytes counts as truncated, and the temp file is discarded.
            if (mTotalSize > 0 && downloadedBytes != mTotalSize) {
                Logger.e("下载字节数不匹配：实际=" + downloadedBytes + "，预期=" + mTotalSize);
                cleanTempFile();
                return false;
            }

            // 步骤 2：目标文件操作（先备份旧文件，再替换）
            File targetFile = new File(targetFilePath);
            // 2.1 备份旧文件（替换失败时可回滚）
            File backupFile = new File(targetFilePath + ".bak");
            // Clearing a stale .bak frees the backup name for the current target; if it cannot be
            // deleted, the task stops before touching the target.
            if (backupFile.exists()) {
                if (!backupFile.delete()) {
                    Logger.e("旧备份文件删除失败：" + backupFile.getAbsolutePath());
                    cleanTempFile();
                    return false;
                }
            }
            if (targetFile.exists()) {
                // Moving the live file aside instead of deleting it keeps a copy that can be
                // restored if the swap below fails.
                if (!targetFile.renameTo(backupFile)) {
                    Logger.e("目标文件备份失败：" + targetFile.getAbsolutePath() + " -> " + backupFile.getAbsolutePath());
                    cleanTempFile();
                    return false;
                }
            }

            // 2.2 临时文件 -> 目标文件
            if (!mTempFile.renameTo(targetFile)) {
                // On failure the backup is renamed back to the target so the previous firmware
                // stays in place, and the temp file is still removed.
                Logger.e("临时文件替换失败：" + mTempFile.getAbsolutePath() + " -> " + targetFilePath);
                // 回滚：恢复备份文件
                if (backupFile.exists()) {
                    boolean rollbackSuccess = backupFile.renameTo(targetFile);
                    Logger.e("回滚目标文件：" + (rollbackSuccess ? "成功" : "失败"));
                }
                cleanTempFile();
                return false;
            }

            // 3. 替换成功：删除备份文件
            if (backupFile.exists()) {
                // The backup is dropped only after the new file is in place; a failed delete is
                // logged but does not fail the task.
                boolean deleteBak = backupFile.delete();
                Logger.i("删除备份文件：" + (deleteBak ? "成功" : "失败") + "，路径=" + backupFile.getAbsolutePath());
            }

            Logger.i("下载完成：实际写入字节数=" + downloadedBytes + "，目标文件路径=" + targetFilePath);
            return true;
        } catch (Exception e) {
            // Any unexpected exception becomes a false result with the temp file removed, so
            // onPostExecute reports failure.
            Logger.e("下载失败：异常信息=" + e.getMessage(), e);
            cleanTempFile();
            return false;
        }
    }

    /**
     * HTTP 下载到临时文件（核心逻辑）
     *
     * @return 实际写入字节数，失败返回 -1
     */
    private long downloadViaHttpToTemp() {
        HttpURLConnection urlConnection = null;
        long writtenBytes = 0;

        try {
            // 1. 建立连接
            URL url = new URL(imageUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(50000); // 50秒连接超时
            urlConnection.setReadTimeout(50000); // 50秒读超时
            // The token comes from the shared HTTP methods singleton; when it is empty, the
            // request is sent without the App-Device-Token header.
            String deviceToken = L88ThrHttpMethods.getInstance().getThrServiceRequestToken();
            if (!TextUtils.isEmpty(deviceToken)) {
                // 有设备令牌时附加到请求头 App-Device-Token
                urlConnection.setRequestProperty("App-Device-Token", deviceToken);
                Logger.i("[DownloadFirmwareTask.downloadViaHttpToTemp] attached App-Device-Token");
            } else {
                Logger.i("[DownloadFirmwareTask.downloadViaHttpToTemp] no device token available, downloading without auth");
            }

            urlConnection.connect();

            // 2. 校验响应码（200表示成功）
            int responseCode = urlConnection.getResponseCode();
            // Any status other than 200, including other 2xx codes, is treated as failure and
            // leaves the temp file untouched.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Logger.e("下载失败：HTTP响应码=" + responseCode);
                return -1;
            }

            // 3. 获取文件总大小（Content-Length头，可能为-1）
            mTotalSize = urlConnection.getContentLengthLong();
            Logger.i("HTTP 文件总大小：" + (mTotalSize == -1 ? "未知" : mTotalSize + " 字节"));

            // 4. 写入临时文件（覆盖已有内容）
            try (InputStream is = urlConnection.getInputStream();
                 FileOutputStream fos = new FileOutputStream(mTempFile)) {

                // The temp file is opened without append, so any partial data from an earlier OSS
                // attempt is overwritten from byte zero.
                byte[] buffer = new byte[4096];
                int bytesRead;

                while ((bytesRead = is.read(buffer)) != -1) {
                    // Cancelling mid-stream returns -1; try-with-resources still closes both
                    // streams, and finally disconnects.
                    if (isCancelled()) {
                        return -1;
                    }
                    fos.write(buffer, 0, bytesRead);
                    writtenBytes += bytesRead;

                    // 发送进度更新
                    int progress = mTotalSize > 0 ? (int) ((writtenBytes * 100) / mTotalSize) : -1;
                    // Percent is writtenBytes*100/mTotalSize, e.g. 2048 of 8192 bytes gives 25. It
                    // stays -1 when the size is unknown, and the cap keeps it at 100 if the body
                    // runs past the declared length.
                    progress = Math.min(progress, 100);
                    // The three values are boxed as Long and read in this order by
                    // onProgressUpdate.
                    publishProgress((long) progress, writtenBytes, mTotalSize);
                }

                fos.flush(); // 确保数据写入磁盘
                return writtenBytes;
            }
        } catch (Exception e) {
            Logger.e("HTTP 下载异常：" + e.getMessage(), e);
            return -1;
        } finally {
            // Releases the connection on every exit, including the early -1 returns.
            if (urlConnection != null) {
                urlConnection.disconnect(); // 关闭连接
            }
        }
    }

    /**
     * Fetches the object through the shared OSS client, using a bucket and an object key parsed
     * from the URL. Returns the bytes written, or -1 on any failure so the caller can fall back to
     * HTTP.
     */
    private long downloadViaOssToTemp() {
        try {
            OSS oss = OssUploadFile.getInstance().getOss();
            if (oss == null) {
                Logger.e("OSS 客户端未初始化");
                return -1;
            }

            // Falls back to OssUploadFile.bucketName when the host does not carry a bucket name.
            String bucket = parseBucketNameFromUrl(imageUrl);
            String objectKey = parseOssObjectKey(imageUrl);
            if (TextUtils.isEmpty(objectKey)) {
                Logger.e("无法从 URL 解析 OSS objectKey：" + imageUrl);
                return -1;
            }

            Logger.i("OSS 下载参数：bucket=" + bucket + "，objectKey=" + objectKey);
            GetObjectResult result = oss.getObject(new GetObjectRequest(bucket, objectKey));
            mTotalSize = result.getContentLength();
            Logger.i("OSS 文件总大小：" + (mTotalSize == -1 ? "未知" : mTotalSize + " 字节") + "，objectKey=" + objectKey);

            try (InputStream is = result.getObjectContent();
                 FileOutputStream fos = new FileOutputStream(mTempFile)) {
                // Uses the same chunked copy and progress reporting as the HTTP path, with
                // mTotalSize set just above.
                return copyStreamToTemp(is, fos);
            }
        } catch (Exception e) {
            Logger.e("OSS 下载异常：" + e.getMessage(), e);
            return -1;
        }
    }

    /**
     * Copies in 4 KB chunks and publishes progress after each chunk. Returns the total byte count,
     * or -1 if the task is cancelled mid-copy.
     */
    private long copyStreamToTemp(InputStream is, FileOutputStream fos) throws Exception {
        byte[] buffer = new byte[4096];
        int bytesRead;
        long writtenBytes = 0;

        while ((bytesRead = is.read(buffer)) != -1) {
            if (isCancelled()) {
                return -1;
            }
            fos.write(buffer, 0, bytesRead);
            writtenBytes += bytesRead;

            int progress = mTotalSize > 0 ? (int) ((writtenBytes * 100) / mTotalSize) : -1;
            progress = Math.min(progress, 100);
            publishProgress((long) progress, writtenBytes, mTotalSize);
        }
        fos.flush();
        return writtenBytes;
    }

    /**
     * A URL counts as OSS when it contains ".aliyuncs.com" or starts with the host configured in
     * OssEntity; an empty URL never does.
     */
    private boolean isLikelyOssUrl(String url) {
        if (TextUtils.isEmpty(url)) return false;
        if (url.contains(".aliyuncs.com")) return true;
        OssEntity ossEntity = OssUploadFile.getInstance().getOssEntity();
        return ossEntity != null
                && !TextUtils.isEmpty(ossEntity.getHost())
                && url.startsWith(ossEntity.getHost());
    }

    private String parseOssObjectKey(String url) {
        OssEntity ossEntity = OssUploadFile.getInstance().getOssEntity();
        if (ossEntity != null
                && !TextUtils.isEmpty(ossEntity.getHost())
                && url.startsWith(ossEntity.getHost())) {
            String path = url.substring(ossEntity.getHost().length());
            while (path.startsWith("/") || path.startsWith("\\")) {
                path = path.substring(1);
            }
            return decodeOssObjectKey(path);
        }

        try {
            URL parsed = new URL(url);
            String path = parsed.getPath();
            if (TextUtils.isEmpty(path)) return "";
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
            return decodeOssObjectKey(path);
        } catch (Exception e) {
            Logger.e("解析 OSS objectKey 失败：" + e.getMessage(), e);
            return "";
        }
    }

    /**
     * URLDecoder also turns '+' into a space; if decoding throws, the raw key is used unchanged.
     */
    private String decodeOssObjectKey(String objectKey) {
        if (TextUtils.isEmpty(objectKey)) return objectKey;
        try {
            return URLDecoder.decode(objectKey, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            Logger.e("解码 OSS objectKey 失败，使用原值：" + e.getMessage(), e);
            return objectKey;
        }
    }

    /**
     * For a host of the form bucket + ".oss-" + region + ".aliyuncs.com", returns the part before
     * the first ".oss-". Any other host, or a URL that fails to parse, returns the default bucket.
     */
    private String parseBucketNameFromUrl(String url) {
        try {
            URL parsed = new URL(url);
            String host = parsed.getHost();
            if (!TextUtils.isEmpty(host) && host.contains(".oss-") && host.endsWith(".aliyuncs.com")) {
                int suffixIndex = host.indexOf(".oss-");
                // An index of 0 would give an empty bucket name, so a host that begins with
                // ".oss-" also falls back to the default.
                if (suffixIndex > 0) {
                    return host.substring(0, suffixIndex);
                }
            }
        } catch (Exception e) {
            Logger.e("解析 bucket 失败，回退默认 bucket：" + e.getMessage(), e);
        }
        return OssUploadFile.bucketName;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        // Values follow the publishProgress order: percent (-1 when the size is unknown), bytes
        // written, then total bytes.
        int progress = values[0].intValue(); // 进度百分比
        long written = values[1];
        long total = values[2];

        // 回调给监听器（如进度条、文字提示）
        if (mListener != null) {
            mListener.onProgress(progress, written, total);
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // 验证文件是否存在（双重校验）
        if (success) {
            // success only reflects the renames, so the target is checked again here; if it is
            // missing, the listener is told false.
            File targetFile = new File(targetFilePath);
            if (targetFile.exists()) {
                Logger.i("文件实际大小：" + targetFile.length() + " 字节");
                // 通知媒体库扫描（识别为bin文件）
                if (mContext != null) {
                    // The scan registers the new file with the media store; its callback only
                    // logs.
                    MediaScannerConnection.scanFile(
                            mContext,
                            new String[]{targetFilePath},
                            new String[]{"application/octet-stream"},
                            (path, uri) -> {
                                // 扫描完成回调
                                Logger.i("文件扫描完成：uri=" + uri);
                            }
                    );
                }
            } else {
                Logger.e("下载回调成功，但文件不存在：" + targetFilePath);
                success = false;
            }
        } else {
            Logger.e("文件下载失败：" + targetFilePath);
        }
        // 回调给监听器（结果通知，如提示框、按钮状态还原）
        if (mListener != null) {
            mListener.onFinish(success, targetFilePath);
        }
    }

    @Override
    protected void onCancelled(Boolean aBoolean) {
        // AsyncTask calls this instead of onPostExecute after cancel(), so any partial temp file
        // is removed and the listener hears false from here.
        super.onCancelled(aBoolean);
        Logger.i("下载任务已取消");
        cleanTempFile();
        // 通知取消结果
        if (mListener != null) {
            mListener.onFinish(false, targetFilePath);
        }
    }

    /**
     * 统一清理临时文件（封装避免重复代码）
     */
    private void cleanTempFile() {
        // A missing file is skipped, so failure paths may call this more than once; a failed
        // delete is only logged.
        if (mTempFile != null && mTempFile.exists()) {
            boolean deleteSuccess = mTempFile.delete();
            Logger.i("临时文件清理：" + (deleteSuccess ? "成功" : "失败") + "，路径=" + mTempFile.getAbsolutePath());
        }
    }
}
