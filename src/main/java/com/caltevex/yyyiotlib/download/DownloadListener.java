/*
 * Callbacks for one download: start, current length, saved local path, or failure text.
 */
package com.caltevex.yyyiotlib.download;

public interface DownloadListener {
    void onStart();
    void onProgress(int currentLength);
    void onFinish(String localPath);
    void onFail(String errorInfo);
}
