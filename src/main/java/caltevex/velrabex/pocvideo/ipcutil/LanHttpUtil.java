/*
 * Performs plain HTTP GET requests and file downloads for local-network URLs, reporting each
 * outcome through an OnConnectLanListener. getForAsync runs the request on an AsyncTask, reads the
 * body as text with readinfoGet, and on a null result retries once, using the isRepeat flag that
 * every call through the shared instance reads and writes. Both downLoadFile overloads pick a
 * target File on a new thread and stream the body into it with writeContentToFile, turning its
 * RuntimeException into onFailure. Download callbacks run on that worker thread, while getForAsync
 * callbacks come from onPostExecute.
 */
package caltevex.velrabex.pocvideo.ipcutil;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.utils.FileUtil;

public class LanHttpUtil {
    /**
     * For getForAsync, tag echoes the caller's tag; for downloads it is 0 on failure and -1, or
     * the number after "&" in the camera string, on success.
     */
    public interface OnConnectLanListener {
        void onSuccess(String backMsg, int tag);

        void onFailure(String errMsg, int tag);
    }

    private static LanHttpUtil lanHttpUtil;
    /**
     * Creates the instance on the first call and returns that same object on every later call, so
     * isRepeat is shared by all callers.
     */
    public static LanHttpUtil getLanHttpUtil() {
        if (lanHttpUtil == null) {
            lanHttpUtil = new LanHttpUtil();
        }
        return lanHttpUtil;
    }
    /**
     * True means a failed GET may be retried once; it is cleared before the retry and set again
     * only on a success.
     */
    boolean isRepeat = true;
    /**
     * Gives download names a second-resolution timestamp, so names differ only when downloads
     * start in different seconds.
     */
    static SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy_MM_dd_HHmmss", Locale.CHINESE);

    public void getForAsync(final String cgiUrl, final int tag, final OnConnectLanListener onConnectLanListener) {
        new AsyncTask<String, Void, String>() {
            // Per-task message; stays null when the listener is null or the body read failed after
            // a 200 response.
            private String failMsg;

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Null means non-200, an exception, or a read error in readinfoGet; onFailure for
                // the first two is sent here once no retry follows.
                if(s == null){
                    if (onConnectLanListener != null) {
                        // The retry starts a new task with the same arguments; if it also fails,
                        // isRepeat is already false, so onFailure fires, and isRepeat stays false
                        // until a later success, so later failures are not retried.
                        if (isRepeat) {
                            isRepeat = false;
                            getForAsync(cgiUrl,tag, onConnectLanListener);
                        } else if (failMsg != null) {
                            onConnectLanListener.onFailure(failMsg, tag);
                        }
                    }
                    return;
                }
                if (onConnectLanListener != null) {
                    isRepeat = true;
                    onConnectLanListener.onSuccess(s, tag);
                }
            }

            @Override
            protected String doInBackground(String... s) {
                URL url;
                HttpURLConnection conn;
                try {
                    // s[0] is the cgiUrl handed to execute.
                    url = new URL(s[0]);
                    conn = (HttpURLConnection) url.openConnection();
                    //设置请求方式
                    conn.setRequestMethod("GET");
                    //设置请求超时
                    conn.setReadTimeout(30 * 1000);
                    conn.setConnectTimeout(30 * 1000);
                    // getResponseCode performs the request, so a connect failure or timeout throws
                    // here and lands in the catch below.
                    int responseCode = conn.getResponseCode();
                    //接收服务器响应的数据
                    if (responseCode == 200) {
                        return readinfoGet(conn.getInputStream());
                    } else {
                        // Stored here and delivered through onPostExecute, like onSuccess.
                        if (onConnectLanListener != null) {
                            failMsg = "Exception:" + responseCode;
                        }

                    }
                } catch (Exception e) {
                    if (onConnectLanListener != null) {
                        failMsg = "Exception:" + e.toString();
                    }
                }
                return null;
            }
        }.execute(cgiUrl);
    }


    public void downLoadFile(final String httpUrl, final String suffix,final String carmer, final OnConnectLanListener onConnectLanListener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(httpUrl)) {
                    onConnectLanListener.onFailure("DownloadFile 异常:httpUrl为空", 0);
                    // Returns after onFailure, so it only ends this worker thread and never reaches
                    // the caller.
                    return;
                }
                File dir = new File(Constants.POC_CAMERA_DIR);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // A value such as "2&5" splits into ["2","5"]: the first part prefixes non-mp4
                // names and the second becomes the success tag.
                String[] carmers = carmer.split("&");
                File file;
                if (suffix.equals("mp4")){
                    String[] split = httpUrl.split("/");
                    if (split.length>2){
                        file = new File(Constants.POC_CAMERA_DIR + File.separator + "camera" + carmer + "_"+split[split.length-2]+split[split.length-1]);
                    }else {
                        // With two or fewer segments the name falls back to the timestamp plus "."
                        // and the suffix.
                        file = new File(Constants.POC_CAMERA_DIR + File.separator + "camera" + carmer + "_" + fileNameFormat.format(System.currentTimeMillis()) + "." + suffix);
                    }
                }else {
                    file = new File(Constants.POC_CAMERA_DIR + File.separator + carmers[0] + "_" + fileNameFormat.format(System.currentTimeMillis()) + "." + suffix);
                }
                // Download errors are reported through onFailure instead of the success callback.
                try {
                    writeContentToFile(file, httpUrl);//使用流的方式下载
                } catch (RuntimeException e) {
                    onConnectLanListener.onFailure("DownloadFile 异常:" + e.toString(), 0);
                    return;
                }
                // For "2&5" the tag is 5; without "&" it is -1.
                if (carmers.length>1){
                    onConnectLanListener.onSuccess(file.getPath(), Integer.parseInt(carmers[1]));
                }else {
                    onConnectLanListener.onSuccess(file.getPath(), -1);
                }
            }
        });
        thread.start();
    }

    /**
     * Creates the file if missing, printing any create error, then overwrites it with the response
     * body. Every failure during the transfer is rethrown as a RuntimeException, which both
     * downLoadFile overloads catch to report onFailure.
     */
    private void writeContentToFile(File localFile, String url) {

        if (!FileUtil.judeFileExists(localFile)) {
            try {
                localFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileOutputStream fos = null;
        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.connect();
            is = conn.getInputStream();
            fos = new FileOutputStream(localFile);
            byte[] buf = new byte[1024];
            int length;
            // read on a non-empty buffer blocks until at least one byte arrives, so the loop ends
            // at end of stream (-1).
            while ((length = is.read(buf)) > 0) {
                fos.write(buf, 0, length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            // Errors while closing are swallowed, so a download that finished writing is still
            // reported as a success.
            try {
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Writes to the exact path given, without creating parent directories, and always reports tag
     * -1 on success.
     */
    public void downLoadFile(final String httpUrl, final String localPath, final OnConnectLanListener onConnectLanListener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(httpUrl)) {
                    onConnectLanListener.onFailure("DownloadFile 异常:httpUrl为空", 0);
                    return;
                }
                File file = new File(localPath);
                try {
                    writeContentToFile(file, httpUrl);//使用流的方式下载
                } catch (RuntimeException e) {
                    onConnectLanListener.onFailure("DownloadFile 异常:" + e.toString(), 0);
                    return;
                }
                onConnectLanListener.onSuccess(file.getPath(), -1);
            }
        });
        thread.start();
    }

    /**
     * Buffers the whole body in memory and decodes it with the platform default charset; an
     * IOException yields null, which getForAsync treats as a failure with no failMsg.
     */
    private static String readinfoGet(InputStream is) {
        ByteArrayOutputStream baos;
        String s = null;
        try {
            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            s = baos.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return s;

    }

}
