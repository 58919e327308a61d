/*
 * Downloads one remote file to a local path on a background thread and reports progress and the
 * outcome to an optional listener. onPreExecute checks storage access, opening the settings screen
 * or a permission prompt when it is missing, and rejects a target that is a directory; either
 * problem cancels the task. doInBackground sends strings that look like OSS locations through the
 * OSS client and falls back to a plain HTTP GET if that yields -1; everything else goes straight
 * to HTTP. Both paths stream through copyStream, which reads the mTotalSize value the chosen path
 * just stored to compute percentages. Success, failure and cancellation each end in the listener's
 * onFinish when a listener is set.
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
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.caltevex.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import caltevex.velrabex.base.entity.OssEntity;
import caltevex.velrabex.base.http.OssUploadFile;

/**
 * Progress is published as Long triples and the result is a Boolean: failures come back as false
 * rather than as thrown exceptions.
 */
public class DownloadDmcodeTask extends AsyncTask<Void, Long, Boolean> {
    private Activity mContext;
    private String imageUrl; // 待下载的URL（可能是OSS对象key或完整URL）
    private String targetFilePath; // 目标文件路径
    /**
     * Written by whichever download path runs, so after an OSS failure the HTTP fallback replaces
     * it before copying.
     */
    private long mTotalSize = -1; // 文件总大小（从响应头/OSS获取），用于计算进度
    private DownloadProgressListener mListener; // 进度监听回调

    /**
     * 构造函数：初始化必要参数
     *
     * @param context 上下文（用于检查和申请存储权限）
     * @param url     待下载的URL
     * @param path    目标文件完整路径（父目录需已存在）
     */
    public DownloadDmcodeTask(Activity context, String url, String path) {
        this(context, url, path, null);
    }

    /**
     * 构造函数：带进度监听的初始化
     *
     * @param context  上下文
     * @param url      待下载的URL
     * @param path     目标文件路径
     * @param listener 进度监听回调（可为null）
     */
    public DownloadDmcodeTask(Activity context, String url, String path, DownloadProgressListener listener) {
        this.mContext = context;
        this.imageUrl = url;
        this.targetFilePath = path;
        this.mListener = listener;
    }

    /**
     * 检查存储权限：Android11+检查MANAGE_EXTERNAL_STORAGE，Android10-检查WRITE_EXTERNAL_STORAGE
     *
     * @return true=有权限，false=无权限（已触发权限申请流程）
     */
    private boolean checkAndRequestStoragePermission() {
        // On Android 11 and later only all-files access counts, and no dialog can request it, so
        // this package's settings screen is opened instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+：检查MANAGE_EXTERNAL_STORAGE（需设置页手动授权）
            if (Environment.isExternalStorageManager()) {
                return true;
            } else {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                // The result arrives in the Activity's onActivityResult under request code 1002.
                // This task does not wait for it, so the current download is abandoned and has to
                // be started again once access is granted.
                mContext.startActivityForResult(intent, 1002);
                return false;
            }
        } else {
            // Android 10-：检查传统写权限（运行时权限）
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                // The answer arrives in the Activity's onRequestPermissionsResult under request
                // code 1001; as above, the running task is not resumed.
                ActivityCompat.requestPermissions(
                        mContext,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1001
                );
                return false;
            }
        }
    }

    /**
     * 任务执行前：检查权限、校验目标路径
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // 检查存储权限，无权限则取消任务
        if (!checkAndRequestStoragePermission()) {
            Logger.e("未获取存储权限，已触发权限申请流程");
            // Marking the task cancelled makes isCancelled() true, which doInBackground and
            // copyStream both check before doing work.
            cancel(true);
            if (mListener != null) mListener.onFinish(false, targetFilePath);
            return;
        }

        // 避免targetFilePath是目录（需为文件完整路径）
        File savePath = new File(targetFilePath);
        // A path that does not exist yet passes this check. FileOutputStream later creates the
        // file but not missing parent folders, and that failure surfaces as an exception and a -1
        // result.
        if (savePath.isDirectory()) {
            Logger.e("下载失败：targetFilePath 是目录，不是文件路径：" + targetFilePath);
            cancel(true);
            if (mListener != null) mListener.onFinish(false, targetFilePath);
        }
    }

    /**
     * 后台执行下载：根据URL类型选择下载方式（OSS/HTTP）
     *
     * @param params 无
     * @return 下载结果（true=成功，false=失败）
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        // Guards against a task cancelled before background work starts, such as by onPreExecute.
        if (isCancelled()) return false; // 任务已取消则直接退出
        try {
            Logger.i("开始下载：URL=" + imageUrl + "，目标文件路径=" + targetFilePath);
            // Both helpers use -1 as their only failure value; any count of 0 or more, including
            // an empty file, counts as success.
            long bytesWritten = -1;

            // 根据URL类型选择下载方式（OSS对象key vs 普通HTTP URL）
            if (isLikelyOssUrl(imageUrl)) {
                // 是OSS对象key：使用OSS SDK下载
                bytesWritten = downloadViaOss();
                // OSS下载失败时尝试HTTP下载（兼容OSS SDK异常）
                if (bytesWritten < 0) {
                    // Also reached when the OSS client is missing or no object key can be parsed,
                    // since those cases return -1 as well.
                    Logger.e("OSS 下载失败，回退 HTTP 下载");
                    bytesWritten = downloadViaHttp();
                }
            } else {
                // 普通 HTTP URL：直接HTTP下载
                bytesWritten = downloadViaHttp();
            }

            // 下载结果判断：bytesWritten>=0为成功
            if (bytesWritten < 0) {
                return false;
            } else {
                Logger.i("下载完成：写入字节数=" + bytesWritten + "，文件路径=" + targetFilePath);
                return true;
            }

        } catch (Exception e) {
            // The helpers catch their own exceptions, so this covers errors raised outside them,
            // such as from isLikelyOssUrl.
            Logger.e("下载失败：异常信息=" + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 更新进度：通知UI层显示进度
     *
     * @param values 长度为3的数组：[0]=进度百分比(0-100，未知为-1)，[1]=已下载字节数，[2]=总大小
     */
    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        // 解析进度参数：当前进度百分比、已下载字节数、总大小
        int progress = values[0].intValue();
        long downloaded = values[1];
        long total = values[2];
        if (mListener != null) mListener.onProgress(progress, downloaded, total);
    }

    /**
     * 下载完成后：通知UI层结果，校验文件有效性
     *
     * @param success 下载结果
     */
    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // AsyncTask calls onPostExecute only for tasks that were not cancelled; cancelled ones go
        // to onCancelled instead.
        if (success) {
            Logger.i("文件下载成功：" + targetFilePath);
            // 额外校验文件是否存在该路径
            File targetFile = new File(targetFilePath);
            // A true result with no file on disk is passed to the listener as a failure.
            if (targetFile.exists()) {
                Logger.i("文件实际大小：" + targetFile.length() + " 字节");
            } else {
                Logger.e("下载回调成功，但文件不存在：" + targetFilePath);
                success = false; // 修正结果
            }
        } else {
            Logger.e("文件下载失败：" + targetFilePath);
        }
        // 回调UI层结果
        if (mListener != null) mListener.onFinish(success, targetFilePath);
    }

    /**
     * 任务取消时：通知UI层
     *
     * @param success 取消时的结果（无意义）
     */
    @Override
    protected void onCancelled(Boolean success) {
        super.onCancelled(success);
        Logger.i("下载任务已取消");
        // Cancellation is always reported to the listener as a failed finish.
        if (mListener != null) mListener.onFinish(false, targetFilePath);
    }

    /**
     * 通过 HTTP 下载文件：处理普通URL下载，流复制+进度计算
     *
     * @return 成功时返回写入的字节数；失败/取消返回 -1
     */
    private long downloadViaHttp() {
        HttpURLConnection connection = null; // 生命周期外定义，方便 finally 断开
        try {
            // 1. 构建HTTP连接
            URL fileUrl = new URL(imageUrl);
            connection = (HttpURLConnection) fileUrl.openConnection();
            // 设置超时（避免网络卡顿无限等待）
            connection.setConnectTimeout(50 * 1000);
            // Each limit is 50 seconds. The connect limit bounds opening the connection; the read
            // limit bounds any single wait for data, not the whole download.
            connection.setReadTimeout(50 * 1000);
            // 发起连接请求（验证URL可达性）
            connection.connect();

            // 检查HTTP响应码（仅200视为成功）
            int responseCode = connection.getResponseCode();
            // Any code other than 200, including 206, returns -1 before the output file is opened,
            // so the target is left untouched.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Logger.e("下载失败：HTTP响应码=" + responseCode);
                return -1;
            }

            // 获取文件总大小（Content-Length）
            mTotalSize = connection.getContentLengthLong();
            Logger.i("HTTP 文件总大小：" + (mTotalSize == -1 ? "未知" : mTotalSize + " 字节"));

            // 2. 打开输入流（读取服务器数据）和输出流（写入本地文件）
            try (InputStream inputStream = connection.getInputStream();
                 FileOutputStream fos = new FileOutputStream(targetFilePath)) { // 自动关闭流（Java 7+ try-with-resources）

                // 3. 流复制（下载核心逻辑）
                return copyStream(inputStream, fos);
            }

        } catch (Exception e) {
            Logger.e("HTTP 下载异常：" + e.getMessage(), e);
            return -1;
        } finally {
            // 断开HTTP连接（避免资源泄漏）
            if (connection != null) {
                // Runs on every exit, including the early -1 for a non-200 code and after
                // copyStream returns.
                connection.disconnect();
            }
        }
    }

    /**
     * 通过 OSS SDK 下载文件：处理OSS对象key下载，解析Bucket和ObjectKey
     *
     * @return 成功时返回写入的字节数；失败/取消返回 -1
     */
    private long downloadViaOss() {
        try {
            // 1. 获取OSS客户端
            OSS oss = OssUploadFile.getInstance().getOss();
            if (oss == null) {
                Logger.e("OSS 客户端未初始化");
                return -1;
            }

            // 2. 解析Bucket和ObjectKey（OSS请求必需参数）
            String bucketName = parseBucketNameFromUrl(imageUrl);
            String objectKey = parseOssObjectKey(imageUrl);
            if (TextUtils.isEmpty(objectKey)) {
                return -1;
            }
            Logger.i("OSS 下载参数：bucket=" + bucketName + "，objectKey=" + objectKey);

            // 3. 构建OSS下载请求，执行下载
            GetObjectRequest getObjectRequest = new GetObjectRequest(bucketName, objectKey);
            // The synchronous getObject call runs on the task's background thread, not the UI
            // thread.
            GetObjectResult result = oss.getObject(getObjectRequest);

            // 获取文件总大小（OSS返回的ContentLength）
            mTotalSize = result.getContentLength();
            Logger.i("OSS 文件总大小：" + (mTotalSize == -1 ? "未知" : mTotalSize + " 字节"));

            // 4. 复制OSS流到本地文件
            try (InputStream inputStream = result.getObjectContent();
                 FileOutputStream fos = new FileOutputStream(targetFilePath)) {
                return copyStream(inputStream, fos);
            }

        } catch (Exception e) {
            Logger.e("OSS 下载异常：" + e.getMessage(), e);
            return -1;
        }
    }

    /**
     * 流复制逻辑：输入流→输出流，缓冲读写+进度更新
     *
     * @param inputStream  输入流（服务器数据/OSS流）
     * @param outputStream 输出流（本地文件）
     * @return 总共写入的字节数；任务取消返回-1
     * @throws Exception 流读写异常（由外部捕获）
     */
    private long copyStream(InputStream inputStream, FileOutputStream outputStream) throws Exception {
        final byte[] buffer = new byte[4096]; // 4KB缓冲区（平衡IO效率与内存占用）
        long totalRead = 0; // 总读取字节数（累计下载大小）
        int bytesRead; // 每次读取的字节数

        // 循环读取流数据，直到读完（-1）或任务取消
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            // 检查任务是否取消（避免取消后继续写入）
            if (isCancelled()) {
                // A cancelled copy returns -1, which callers treat the same as a failed download.
                return -1;
            }

            // 写入本地文件
            outputStream.write(buffer, 0, bytesRead);
            // Progress is published after every chunk, and each read returns at most 4096 bytes,
            // so a 1 MB file produces at least 256 updates.
            totalRead += bytesRead; // 累加总字节数

            // 计算并更新进度（总大小>0时才计算，避免除零错误）
            int progress = -1;
            if (mTotalSize > 0) {
                // 进度=已下载字节数/总字节数*100，最大不超过100%
                progress = (int) (totalRead * 100 / mTotalSize);
                // Caps values above 100, as when the body runs longer than the reported length:
                // 4096 bytes against a total of 4000 gives 102, shown as 100.
                progress = Math.min(progress, 100);
            }
            // 发布进度到UI线程（触发onProgressUpdate回调）
            publishProgress((long) (progress), totalRead, mTotalSize);
        }

        // 强制刷出缓冲区，确保数据完整写入文件
        outputStream.flush();
        return totalRead;
    }

    /**
     * 判断是否可能是OSS对象key（而非普通HTTP URL）
     * 规则：包含aliyuncs.com（OSS域名特征）或匹配上传时的Host地址
     *
     * @param url 待判断的URL/对象key
     * @return true=可能是OSS对象key，false=普通URL
     */
    private boolean isLikelyOssUrl(String url) {
        // Only two signals are used: ".aliyuncs.com" anywhere in the string, or a prefix that
        // matches the host stored in the upload singleton's OssEntity.
        if (TextUtils.isEmpty(url)) return false;
        // 1. 包含aliyuncs.com（阿里云OSS默认域名特征）
        if (url.contains(".aliyuncs.com")) return true;
        // 2. 匹配上传文件的OSS Host地址（更精准）
        OssEntity uploadInfo = OssUploadFile.getInstance().getOssEntity();
        return uploadInfo != null && !TextUtils.isEmpty(uploadInfo.getHost())
                && url.startsWith(uploadInfo.getHost());
    }

    /**
     * 解析OSS对象key（避免完整URL传入OSS SDK）
     * 规则：若URL以OSS Host开头，截取Host后的路径（如"/rubbish/xxx.jpg"→"rubbish/xxx.jpg"）
     *
     * @param urlOrKey 完整URL或OSS对象key
     * @return 解析后的OSS对象key
     */
    private String parseOssObjectKey(String urlOrKey) {
        OssEntity uploadInfo = OssUploadFile.getInstance().getOssEntity();
        // Without a stored host, the key is taken from the URL path instead.
        if (uploadInfo == null || TextUtils.isEmpty(uploadInfo.getHost())) {
            return parseOssObjectKeyFromUrl(urlOrKey);
        }
        // 若以OSS Host开头，截取Host后的路径（OSS对象key不含开头的"/"）
        if (urlOrKey.startsWith(uploadInfo.getHost())) {
            // Example: with stored host H, the input H + "/docs/a%20b.png" leaves
            // "/docs/a%20b.png". The loop then strips leading slashes and backslashes, and
            // decoding gives "docs/a b.png".
            String objectKey = urlOrKey.substring(uploadInfo.getHost().length());
            // 清理开头的"/"（OSS SDK要求objectKey不以"/"开头）
            while (objectKey.startsWith("/") || objectKey.startsWith("\\")) {
                objectKey = objectKey.substring(1);
            }
            return decodeOssObjectKey(objectKey);
        }
        return parseOssObjectKeyFromUrl(urlOrKey);
    }

    private String parseOssObjectKeyFromUrl(String fileUrl) {
        try {
            // A bare key with no protocol makes the URL constructor throw, so this returns an
            // empty key and downloadViaOss gives up with -1.
            URL url = new URL(fileUrl);
            // getPath drops any query string, so query parameters never become part of the object
            // key.
            String path = url.getPath();
            if (TextUtils.isEmpty(path)) {
                return "";
            }
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
            return decodeOssObjectKey(path);
        } catch (Exception e) {
            Logger.e("解析 OSS objectKey 失败：" + e.getMessage(), e);
            return "";
        }
    }

    private String decodeOssObjectKey(String objectKey) {
        if (TextUtils.isEmpty(objectKey)) {
            return objectKey;
        }
        try {
            // URLDecoder also turns '+' into a space, so a literal '+' in a key survives only if
            // it was sent as %2B.
            return URLDecoder.decode(objectKey, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            Logger.e("解码 OSS objectKey 失败，使用原值：" + e.getMessage(), e);
            return objectKey;
        }
    }

    /**
     * 从OSS URL解析Bucket名：针对「bucket.oss-cn-xxx.aliyuncs.com」格式
     *
     * @param ossUrl OSS存储URL
     * @return 解析后的Bucket名（失败返回默认值）
     */
    private String parseBucketNameFromUrl(String ossUrl) {
        try {
            // 阿里云OSS URL格式：bucket.oss-cn-region.aliyuncs.com/xxx
            URL url = new URL(ossUrl);
            String host = url.getHost(); // 提取Host：bucket.oss-cn-xxx.aliyuncs.com
            if (!TextUtils.isEmpty(host)
                    && host.contains(".oss-")
                    && host.endsWith(".aliyuncs.com")) {
                // Example: host "media.oss-x.aliyuncs.com" gives index 5 and bucket "media". An
                // index of 0, meaning the host starts with ".oss-", falls through to the default.
                int index = host.indexOf(".oss-");
                if (index > 0) {
                    return host.substring(0, index);
                }
            }
        } catch (Exception e) {
            Logger.e("解析 bucket 失败，回退默认 bucket：" + e.getMessage(), e);
        }
        // Also reached for hosts that fail the aliyuncs checks, such as custom domains, and for
        // strings that are not valid URLs.
        return OssUploadFile.bucketName;
    }
}
