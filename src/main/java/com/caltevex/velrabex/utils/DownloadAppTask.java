/*
 * Downloads one file from a URL to a local file path on a background thread, reporting byte
 * progress and a final success flag to an optional listener. onPreExecute runs on the UI thread,
 * checks storage permission and that the target is not a directory, and cancels the task
 * otherwise. doInBackground posts a downloading hint, then fetches the object through the OSS SDK
 * for URLs that look like OSS storage and over plain HTTP for the rest, retrying over HTTP when
 * the OSS path returns -1. Both paths set mTotalSize before handing their stream to copyStream,
 * which writes the file and publishes progress. onPostExecute or onCancelled then delivers the
 * outcome.
 */
package com.caltevex.velrabex.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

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

import caltevex.velrabex.base.common.EventType.BasicEvent;
import caltevex.velrabex.base.entity.OssEntity;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.http.OssUploadFile;

import org.greenrobot.eventbus.EventBus;

/*
支持普通 URL 下载和阿里云 OSS URL 下载（OSS 内部签名访问）
 */
public class DownloadAppTask extends AsyncTask<Void, Long, Boolean> {

    /**
     * Activity used for permission checks, launching settings and looking up strings; it is held
     * for the task's lifetime.
     */
    private Activity mContext;
    /**
     * Source URL of the file to fetch; both download paths use it, and it is parsed for the bucket
     * and object key.
     */
    private String imageUrl;
    /**
     * Must be a full file path, not a directory; each download attempt creates or truncates this
     * file.
     */
    private String targetFilePath;
    /**
     * May be null; every callback checks it first.
     */
    private DownloadProgressListener mListener;
    // 记录文件总大小（字节），初始化为-1代表未知
    private long mTotalSize = -1;

    /**
     * With no listener, only the logs report the result.
     */
    public DownloadAppTask(Activity mContext, String imageUrl, String targetFilePath) {
        this(mContext, imageUrl, targetFilePath, null);
    }


    public DownloadAppTask(Activity mContext, String imageUrl, String targetFilePath, DownloadProgressListener listener) {
        this.mContext = mContext;
        this.imageUrl = imageUrl;
        this.targetFilePath = targetFilePath;
        this.mListener = listener;
    }

    // 检查并申请存储权限（适配 Android 11+ 分区存储）
    private boolean checkAndRequestStoragePermission() {
        // Android 11 及以上：检查 MANAGE_EXTERNAL_STORAGE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Returns true only when the app already holds all-files access; otherwise the user is
            // sent to settings and this run fails, so a new task must be started after access is
            // granted.
            if (Environment.isExternalStorageManager()) {
                return true;
            } else {
                // 跳转到系统设置页申请“所有文件访问权限”
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                mContext.startActivityForResult(intent, 1002); // 自定义请求码
                return false;
            }
        } else {
            // Android 11 以下：检查写存储权限
            if (ContextCompat.checkSelfPermission(mContext,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                // The request is asynchronous and its result arrives in the Activity, so this task
                // still returns false and is cancelled.
                ActivityCompat.requestPermissions(mContext, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 1001);
                return false;
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Cancelling here makes doInBackground see isCancelled() and return at once.
        if (!checkAndRequestStoragePermission()) {
            Logger.e("未获取存储权限，已触发权限申请流程");
            cancel(true);
            // 回调失败
            if (mListener != null) {
                mListener.onFinish(false, targetFilePath);
            }
            return;
        }
        // 校验目标路径（是否为目录）
        File targetFile = new File(targetFilePath);
        // FileOutputStream cannot open a directory, so such a path is rejected up front; a missing
        // parent directory is not checked here.
        if (targetFile.isDirectory()) {
            Logger.e("下载失败：targetFilePath 是目录，不是文件路径：" + targetFilePath);
            cancel(true); // 取消任务
            if (mListener != null) {
                mListener.onFinish(false, targetFilePath);
            }
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Catches a cancel from onPreExecute so no network work starts.
        if (isCancelled()) {
            return false;
        }

        try {
            Logger.i("开始下载：URL=" + imageUrl + "，目标文件路径=" + targetFilePath);
            // The hint is posted from the UI thread because doInBackground runs on a worker
            // thread.
            UIThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.USER_HINT_INFO, mContext.getString(R.string.app_downloading)));
                }
            });
            // -1 means failure in both download helpers; any value of 0 or more is the byte count
            // written.
            long writeSize = -1L;
            if (isLikelyOssUrl(imageUrl)) {
                // OSS URL 使用签名访问下载
                writeSize = downloadViaOss();
                if (writeSize < 0) {
                    Logger.e("OSS 下载失败，回退 HTTP 下载");
                    // The HTTP retry reopens targetFilePath with a new FileOutputStream, so any
                    // partial OSS output is overwritten, not appended to.
                    writeSize = downloadViaHttp();
                }
            } else {
                writeSize = downloadViaHttp();
            }

            if (writeSize < 0) {
                return false;
            }

            Logger.i("下载完成：写入字节数=" + writeSize + "，文件路径=" + targetFilePath);
            return true;

        } catch (Exception e) {
            Logger.e("下载失败：异常信息=" + e.getMessage(), new Object[]{e});
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        // The indices match the order passed to publishProgress in copyStream; progress is -1 when
        // the total size is unknown.
        long progress = values[0]; // 进度百分比
        long readSize = values[1]; // 已读取字节
        long totalSize = values[2]; // 总字节

        // 回调进度
        if (mListener != null) {
            mListener.onProgress((int) progress, readSize, totalSize);
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if (success) {
            Logger.i("文件下载成功：" + targetFilePath);
            // 校验文件是否存在（双重保障）
            File downloadFile = new File(targetFilePath);
            // A true result alone is not enough; the file must also exist at this point, or the
            // listener gets false.
            if (downloadFile.exists()) {
                Logger.i("文件实际大小：" + downloadFile.length() + " 字节");
            } else {
                Logger.e("下载回调成功，但文件不存在：" + targetFilePath);
                success = false;
            }
        } else {
            Logger.e("文件下载失败：" + targetFilePath);
        }

        // 回调最终结果
        if (mListener != null) {
            mListener.onFinish(success, targetFilePath);
        }
    }

    @Override
    protected void onCancelled(Boolean aBoolean) {
        // Runs instead of onPostExecute once cancel was requested, including when copyStream stops
        // on its cancel check.
        super.onCancelled(aBoolean);
        Logger.i("下载任务已取消");
        if (mListener != null) {
            mListener.onFinish(false, targetFilePath);
        }
    }

    private long downloadViaHttp() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            // Connect and read timeouts are 50 seconds each.
            connection.setConnectTimeout(50000);
            connection.setReadTimeout(50000);

            // 尝试附带设备 token；token 为空时不带鉴权直接请求
            String deviceToken = L88ThrHttpMethods.getInstance().getThrServiceRequestToken();
            // The header is added only for a non-empty token, so the same request also serves URLs
            // that need no auth.
            if (!android.text.TextUtils.isEmpty(deviceToken)) {
                connection.setRequestProperty("App-Device-Token", deviceToken);
                Logger.i("[DownloadAppTask.downloadViaHttp] attached App-Device-Token");
            } else {
                Logger.i("[DownloadAppTask.downloadViaHttp] no device token available, downloading without auth");
            }
            connection.connect();

            int responseCode = connection.getResponseCode();
            // Only 200 counts as success; any other code returns -1 before the target file is
            // opened.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Logger.e("下载失败：HTTP响应码=" + responseCode);
                return -1;
            }

            // This is -1 when the server sends no Content-Length, which makes copyStream report
            // progress -1.
            mTotalSize = connection.getContentLengthLong();
            Logger.i("HTTP 文件总大小：" + (mTotalSize == -1 ? "未知" : mTotalSize + " 字节"));

            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(targetFilePath)) {
                return copyStream(input, output);
            }
        } catch (Exception e) {
            Logger.e("HTTP 下载异常：" + e.getMessage(), e);
            return -1;
        } finally {
            if (connection != null) {
                // Runs on success, on error and on the early return alike.
                connection.disconnect();
            }
        }
    }

    private long downloadViaOss() {
        try {
            OSS oss = OssUploadFile.getInstance().getOss();
            // The client comes from the shared OssUploadFile singleton; a null client makes
            // doInBackground fall back to HTTP.
            if (oss == null) {
                Logger.e("OSS 客户端未初始化");
                return -1;
            }

            String bucketName = parseBucketNameFromUrl(imageUrl);
            String objectKey = parseOssObjectKey(imageUrl);
            // An empty key, such as a URL with no path after the host, cannot address an object,
            // so the HTTP fallback is used.
            if (android.text.TextUtils.isEmpty(objectKey)) {
                return -1;
            }
            Logger.i("OSS 下载参数：bucket=" + bucketName + "，objectKey=" + objectKey);

            GetObjectRequest getObjectRequest = new GetObjectRequest(bucketName, objectKey);
            // A blocking SDK call made on the worker thread; its exceptions reach the catch below,
            // which returns -1.
            GetObjectResult getObjectResult = oss.getObject(getObjectRequest);
            // Set before copyStream, which reads mTotalSize to compute percentages.
            mTotalSize = getObjectResult.getContentLength();
            Logger.i("OSS 文件总大小：" + (mTotalSize == -1 ? "未知" : mTotalSize + " 字节"));

            try (InputStream input = getObjectResult.getObjectContent();
                 FileOutputStream output = new FileOutputStream(targetFilePath)) {
                return copyStream(input, output);
            }
        } catch (Exception e) {
            Logger.e("OSS 下载异常：" + e.getMessage(), new Object[]{e});
            return -1;
        }
    }

    private long copyStream(InputStream input, FileOutputStream output) throws Exception {
        byte[] buffer = new byte[4096];
        int len;
        long writeSize = 0;
        while ((len = input.read(buffer)) != -1) {
            // The check runs once per 4096-byte chunk, so a cancel stops the copy within one read;
            // the partly written file stays on disk.
            if (isCancelled()) {
                return -1;
            }
            output.write(buffer, 0, len);
            writeSize += len;
            // Example: 2048 of 8192 bytes gives 2048*100/8192 = 25. With an unknown total the
            // value is -1, and the min below keeps it at -1. Multiplying before dividing keeps
            // whole-percent precision.
            long progress = mTotalSize > 0 ? (writeSize * 100 / mTotalSize) : -1;
            // Caps the value at 100 when more bytes arrive than the reported length.
            progress = Math.min(progress, 100);
            publishProgress(progress, writeSize, mTotalSize);
        }
        output.flush();
        return writeSize;
    }

    private boolean isLikelyOssUrl(String url) {
        if (android.text.TextUtils.isEmpty(url)) {
            return false;
        }
        // Any URL containing this domain text counts, wherever in the URL it appears.
        if (url.contains(".aliyuncs.com")) {
            return true;
        }
        OssEntity ossEntity = OssUploadFile.getInstance().getOssEntity();
        // Otherwise a URL counts as OSS only when it starts with the configured host, compared as
        // a plain string prefix.
        return ossEntity != null && !android.text.TextUtils.isEmpty(ossEntity.getHost()) && url.startsWith(ossEntity.getHost());
    }

    private String parseOssObjectKey(String url) {
        OssEntity ossEntity = OssUploadFile.getInstance().getOssEntity();
        if (ossEntity != null && !android.text.TextUtils.isEmpty(ossEntity.getHost()) && url.startsWith(ossEntity.getHost())) {
            String objectKey = url.substring(ossEntity.getHost().length());
            while (objectKey.startsWith("/") || objectKey.startsWith("\\")) {
                objectKey = objectKey.substring(1);
            }
            return decodeOssObjectKey(objectKey);
        }
        try {
            // Without a matching configured host, the key is the URL path minus its leading
            // slashes; getPath drops any query string and fragment.
            java.net.URL netUrl = new java.net.URL(url);
            String objectKey = netUrl.getPath();
            if (android.text.TextUtils.isEmpty(objectKey)) {
                return "";
            }
            while (objectKey.startsWith("/")) {
                objectKey = objectKey.substring(1);
            }
            return decodeOssObjectKey(objectKey);
        } catch (Exception e) {
            Logger.e("解析 OSS objectKey 失败：" + e.getMessage(), new Object[]{e});
            return "";
        }
    }

    private String decodeOssObjectKey(String objectKey) {
        if (android.text.TextUtils.isEmpty(objectKey)) {
            return objectKey;
        }
        try {
            // URLDecoder also turns '+' into a space, so a literal plus in a key must arrive as
            // %2B.
            return java.net.URLDecoder.decode(objectKey, java.nio.charset.StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            Logger.e("解码 OSS objectKey 失败，使用原值：" + e.getMessage(), new Object[]{e});
            return objectKey;
        }
    }

    private String parseBucketNameFromUrl(String url) {
        try {
            java.net.URL netUrl = new java.net.URL(url);
            String host = netUrl.getHost();
            // Only virtual-hosted OSS names are parsed: "mybucket.oss-region.aliyuncs.com" yields
            // "mybucket", the text before ".oss-".
            if (!android.text.TextUtils.isEmpty(host) && host.contains(".oss-") && host.endsWith(".aliyuncs.com")) {
                int dashIndex = host.indexOf(".oss-");
                // An index of 0 would give an empty bucket name, so that case falls through to the
                // default.
                if (dashIndex > 0) {
                    return host.substring(0, dashIndex);
                }
            }
        } catch (Exception e) {
            Logger.e("解析 bucket 失败，回退默认 bucket：" + e.getMessage(), new Object[]{e});
        }
        // The default bucket is used for custom hosts, other host formats and parse failures
        // alike.
        return OssUploadFile.bucketName;
    }

}
