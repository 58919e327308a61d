/*
 * Callbacks DownloadUtil fires on start, percent progress, finish with the absolute file path, or
 * failure text.
 */
package com.caltevex.velrabex.http.out;

public interface DownloadListener {
    void onStart();
    void onProgress(int currentLength);
    void onFinish(String localPath);
    void onFail(String errorInfo);
}
