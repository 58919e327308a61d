/*
 * Groups system jobs the backend triggers. These are app download and install, firmware download
 * handed to RvmHelper for flashing, media files cached under names derived from their URLs, the
 * router's signal passed to WebSocketMsgHandler, and a delayed belt check. Download work runs on
 * ThreadManager's pool or inside the download tasks. Results come back only through logs and
 * EventBus messages, never as return values; getLocalFilePath is the exception, since it only
 * computes a path.
 */
package com.caltevex.velrabex.handler;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.caltevex.velrabex.http.L88HttpMethods;
import com.caltevex.velrabex.http.out.DownloadListener;
import com.caltevex.velrabex.http.out.DownloadUtil;
import com.caltevex.velrabex.utils.DownloadAppTask;
import com.caltevex.velrabex.utils.DownloadFirmwareTask;
import com.caltevex.velrabex.utils.DownloadProgressListener;
import com.caltevex.yyyiotlib.entity.PeripheralStatusEntity;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;
import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.List;
import java.util.UUID;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.common.EventType.BasicEvent;
import caltevex.velrabex.base.common.EventType.RVMEvent;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.utils.ThreadManager;
import eu.velrabex.base.logging.RvmLogger;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * System functions: app and firmware updates from a URL the backend gives, the media the screens
 * show (ads, cleaning guide, receipt logos) kept in local files, the 4G router's signal and the
 * idle check of the belt.
 */
public class SystemFuncHandler {

    /**
     * Indexed by the firmware type passed to downloadFirmwareToInstall. Entry i of
     * FIRMWARE_TARGETS is the board that file i is flashed to, so both arrays must keep the same
     * order and length.
     */
    private static final String[] FIRMWARE_NAMES = {"control_board.bin", "scan_board_a.bin", "scan_board_b.bin"};
    private static final RvmHelper.DeviceInterface[] FIRMWARE_TARGETS = {
            RvmHelper.DeviceInterface.RECYCLE, RvmHelper.DeviceInterface.SCANNER_A, RvmHelper.DeviceInterface.SCANNER_B};

    private static final class Holder {
        static final SystemFuncHandler INSTANCE = new SystemFuncHandler();
    }

    public static SystemFuncHandler getInstance() {
        return Holder.INSTANCE;
    }

    private Activity activity() {
        // The download tasks need an Activity; they get whatever L88LogicHandler holds at call
        // time.
        return L88LogicHandler.getInstance().getMContext();
    }

    /**
     * Downloads the APK into the auto-installer folder, which installs it.
     */
    public void downloadApkToInstall(String url) {
        // The file name is fixed, so every app update writes to the same path in the update
        // folder. mkdirs returns false when the folder already exists, and that result is ignored.
        String target = Constants.BASE_APP_UPDATE + File.separator + "rvm.apk";
        new File(Constants.BASE_APP_UPDATE).mkdirs();
        new DownloadAppTask(activity(), url, target, new DownloadProgressListener() {
            @Override
            public void onProgress(int progress, long downloaded, long total) {
            }

            @Override
            public void onFinish(boolean success, String path) {
                RvmLogger.i("[SystemFuncHandler.downloadApkToInstall] " + (success ? "downloaded " : "failed ") + path);
                // Success and failure both end as a user hint on the event bus; progress is not
                // reported.
                EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.USER_HINT_INFO, success ? "App downloaded, installing" : "App download failed"));
            }
        }).execute();
    }

    /**
     * Downloads the firmware and flashes it: type 0 the control board, 1 scan board A, 2 scan
     * board B.
     */
    public void downloadFirmwareToInstall(String url, int type) {
        File dir = new File(Constants.BASE_CACHE_DIR, "firmware");
        dir.mkdirs();
        // A type outside 0 to 2 throws ArrayIndexOutOfBoundsException here, before any download
        // starts.
        String target = new File(dir, FIRMWARE_NAMES[type]).getAbsolutePath();
        new DownloadFirmwareTask(activity(), url, target, new DownloadProgressListener() {
            @Override
            public void onProgress(int progress, long downloaded, long total) {
            }

            @Override
            public void onFinish(boolean success, String path) {
                RvmLogger.i("[SystemFuncHandler.downloadFirmwareToInstall] " + (success ? "downloaded " : "failed ") + path);
                if (success) {
                    // Flashing starts only after a successful download, on the board chosen by the
                    // same type index. A failed download posts an UPDATE_INFO message and flashes
                    // nothing.
                    RvmHelper.getInstance().updateFirmware(path, FIRMWARE_TARGETS[type]);
                } else {
                    EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.UPDATE_INFO, "[Firmware Upgrade] download failed"));
                }
            }
        }).execute();
    }

    /**
     * Local copy of a remote file: the name-based (MD5) UUID of the whole URL (a changed query gives a
     * new copy)
     * with the file's extension, in the video cache folder.
     */
    public String getLocalFilePath(String url) {
        String path = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
        String name = path.substring(path.lastIndexOf('/') + 1);
        String extension = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
        // getBytes uses the platform default charset, so on one device the same URL always maps to
        // the same file name.
        return Constants.VIDEO_CACHE_DIR + File.separator + UUID.nameUUIDFromBytes(url.getBytes()).toString() + extension;
    }

    public void downloadVideoFile(List<String> urls) {
        // Video and cleaner files share one cache folder and naming scheme, told apart only by
        // their URLs.
        downloadAll(urls, false);
    }

    public void downloadCleanerFile(List<String> urls) {
        downloadAll(urls, false);
    }

    /**
     * The receipt logos, kept under their own file names in the printer folder.
     */
    public void downloadPrintLogoFile(List<String> urls) {
        downloadAll(urls, true);
    }

    private void downloadAll(List<String> urls, boolean printLogo) {
        // The loop runs on the pool so callers on the main thread are not blocked; null or empty
        // entries are skipped.
        ThreadManager.getThreadPollProxy().execute(() -> {
            for (String url : urls) {
                if (TextUtils.isEmpty(url)) {
                    continue;
                }
                // Print logos keep the last path segment of the URL, slash included, under the
                // printer folder: ".../logo.png" becomes printer/logo.png.
                String target = printLogo
                        ? Constants.BASE_CACHE_DIR + File.separator + "printer" + url.substring(url.lastIndexOf('/'))
                        : getLocalFilePath(url);
                // An existing file counts as already downloaded and is never fetched again, which
                // is why a failed download deletes its target below.
                if (new File(target).exists()) {
                    continue;
                }
                new File(target).getParentFile().mkdirs();
                DownloadUtil.download(url, target, new DownloadListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(int currentLength) {
                    }

                    @Override
                    public void onFinish(String localPath) {
                        RvmLogger.i("[SystemFuncHandler] downloaded " + url + " -> " + localPath);
                    }

                    @Override
                    public void onFail(String errorInfo) {
                        RvmLogger.e("[SystemFuncHandler] download failed " + url + ": " + errorInfo);
                        // Deleting the partial file lets the next call for the same URL retry
                        // instead of skipping it.
                        new File(target).delete();
                    }
                });
            }
        });
    }

    /**
     * Reads the 4G signal from the TD router and hands it to the websocket status.
     */
    public void getTD4GRouterInfo() {
        // The router token is fetched first and fed into the info request. Both run on an IO
        // thread, and any failure along the chain is logged, not thrown.
        L88HttpMethods.getInstance().getTDRouterToken()
                .flatMap(token -> L88HttpMethods.getInstance().getTD4GRouterInfo(token))
                .subscribeOn(Schedulers.io())
                .subscribe(info -> {
                    JSONObject json = JSON.parseObject(info);
                    // fastjson's getIntValue returns 0 when "signal" is absent, so a reply without
                    // it reports zero signal.
                    WebSocketMsgHandler.getInstance().setSignalIntensity(json.getIntValue("signal"));
                }, e -> RvmLogger.e("[SystemFuncHandler.getTD4GRouterInfo] " + e));
    }

    /**
     * The belt was stopped after running 22 s with something in view: 20 s later, anything still
     * in view is reported as an object left on the belt.
     */
    public void wait20sToDetectObjectOnConveyor() {
        ThreadManager.getThreadPollProxy().execute(() -> {
            try {
                // The wait blocks a pool thread, not the caller. An interrupt restores the flag
                // and skips the check.
                Thread.sleep(20_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            PeripheralStatusEntity status = CmdHelper.getInstance().getPeripheralStatusEntity();
            // Only light sensors 1, 3 and 4 count, and a null status reports nothing.
            if (status != null && (status.isLightSensor1Activated() || status.isLightSensor3Activated()
                    || status.isLightSensor4Activated())) {
                RvmLogger.w("[SystemFuncHandler.wait20sToDetectObjectOnConveyor] object still on the belt");
                EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.Object_On_Belt_Detected, 1));
            }
        });
    }
}
