package com.caltevex.velrabex.utils;

/**
 * 下载进度监听器
 */
public interface DownloadProgressListener {
    /**
     * 下载进度更新（回调给UI线程）
     * @param progress 进度百分比（0-100，-1表示未知大小）
     * @param downloaded 已下载字节数
     * @param total 总字节数（-1表示未知）
     */
    void onProgress(int progress, long downloaded, long total);

    /**
     * 下载完成（成功/失败/取消）
     */
    void onFinish(boolean isSuccess, String targetFilePath);
}
