/*
 * Uploads each order's recorded video to cloud storage and frees local storage, all through one
 * shared instance. queryVideAndUpload reads the order's stored record, reports the file name to
 * the server and passes the file to OssUploadFile. The progress listener reports throttled
 * percentages, while the completion callbacks count results against totalCounts. On success the
 * local file is deleted and, once the batch is done, the record gets status 2. deleteVideoByRule
 * frees storage in stages, re-reading free space between them. saveUserPocRecord creates the
 * order's record row, and stopVideoRecordDelay schedules a delayed stop.
 */
package com.caltevex.velrabex.handler;

import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.google.gson.JsonArray;
import com.caltevex.velrabex.ClientConstant;

import eu.velrabex.base.logging.RvmLogger;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

import java.io.File;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.entity.PocEntity;
import caltevex.velrabex.base.http.HttpMethods;
import caltevex.velrabex.base.http.OssUploadFile;
import caltevex.velrabex.base.utils.CalcUtil;
import caltevex.velrabex.base.utils.DataSourceOperator;
import caltevex.velrabex.base.utils.DateUtil;
import caltevex.velrabex.base.utils.FileUtil;
import caltevex.velrabex.base.utils.SdcardUtil;

public class CCTVVideoRecorder {
    private String outputPath;
    private String rtspUrl;
    private boolean isRecording = false;
    /**
     * Static, so it is shared by every instance: it holds the file names of the current upload
     * batch, and the progress listener matches a request to a slot of fileUploadProgressS by
     * position in this array.
     */
    static String[] videoFileNames = new String[1];
    /**
     * Last percentage recorded for each slot of videoFileNames, so the same value is never
     * reported twice for one file.
     */
    static int[] fileUploadProgressS = new int[1];
    /**
     * Batch size; once haveUploadVideo reaches it, either callback logs the summary.
     * queryVideAndUpload sets it to 1, so one success or failure ends the batch.
     */
    private int totalCounts = 1;
    private int haveUploadVideo = 0;
    private int failUploadCount = 0;
    private int successUploadCount = 0;

    /**
     * The instance is created when this first loads the holder class, and the JVM runs that
     * initialization once.
     */
    public static CCTVVideoRecorder getInstance() {
        return CCTVVideoRecorderHolder.cctvVideoRecorderHolder;
    }

    public void setRtspUrl(String rtspUrl) {
        this.rtspUrl = rtspUrl;
    }

    public void startRecording(String order_id) {
    }

    public void stopRecording() {
    }

    /**
     * Returns true both when there is nothing to upload (no record or empty path) and once the
     * upload has started; false only when the recorded file is gone. The upload itself finishes
     * asynchronously, so the result says nothing about its outcome.
     */
    public boolean queryVideAndUpload(String order_id) {
        PocEntity po = DataSourceOperator.getInstance().getPocDao().queryPocFromDb(order_id);
        if (po == null || TextUtils.isEmpty(po.getLocalVideoPaths())) {
            return true;
        }

        File file = new File(po.getLocalVideoPaths());
        if (!file.exists()) {
            RvmLogger.i("[系统]FFMPEG video file not exist!");
            return false;
        }
        // Counters are reset before every upload so completion is counted from zero for this
        // batch.
        totalCounts = 1;
        haveUploadVideo = 0;
        failUploadCount = 0;
        successUploadCount = 0;
        JsonArray fileNameArray = new JsonArray();
        fileNameArray.add(file.getName());
        HttpMethods.getInstance().reportUploadFileInfo(order_id, fileNameArray.toString());
        // Must be set before the upload starts, or the progress listener finds no slot for this
        // file name.
        videoFileNames[0] = file.getName();
        uploadFileToCloud(file.getName(), file.getAbsolutePath(), order_id);
        return true;
    }

    private void uploadFileToCloud(String fileName, String localPath, String order_id) {
        // For example, order A1 and file v.mp4 give poc_video/<device id>/A1/video/v.mp4; the same
        // path is used to log the remote URL on success.
        String remotePath = "poc_video/" + Constants.YYY_DEVICE_ID + "/" + order_id + "/video/" + fileName;
        OssUploadFile.getInstance().uploadFile(remotePath, localPath, (request, currentSize, totalSize) -> {
            String name = request.getUploadFilePath().substring(request.getUploadFilePath().lastIndexOf("/") + 1);
            // Ratio rounded to two decimals, e.g. 500 of 1000 bytes gives 0.50, then 50 percent
            // below.
            double progress = CalcUtil.divide(currentSize, Double.valueOf(totalSize), 2, RoundingMode.HALF_DOWN);
            int progressInt = (int) (progress * 100);
            // Only multiples of 5 percent go on, which limits reports to at most 21 distinct
            // values per file.
            if (progressInt % 5 != 0) {
                return;
            }
            int index = 0;
            for (String videoFileName : videoFileNames) {
                if (videoFileName.equals(name)) {
                    // A repeated callback with the same percentage stops here; a new percentage is
                    // stored before the time throttle, so a value dropped by the throttle is not
                    // sent later.
                    if (progressInt == fileUploadProgressS[index]) {
                        return;
                    }
                    fileUploadProgressS[index] = progressInt;
                    break;
                }
                index++;
            }
            // At most one report per second, except 100, which always passes so completion is
            // reported.
            if (!isFastUploadProgress(progressInt)) {
                HttpMethods.getInstance().reportUploadProgress(order_id, name, progressInt);
                RvmLogger.i("[系统]FFMPEG 上传进度: " + request.getUploadFilePath().substring(request.getUploadFilePath().lastIndexOf("/")) + "  progress: " + progressInt);
            }
        }, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                haveUploadVideo++;
                successUploadCount++;
                // The local file is deleted only once uploaded; after a failure it stays, with the
                // record unuploaded, so the server's next request uploads it again.
                FileUtil.deleteSingleFile(localPath);
                RvmLogger.i("[系统]FFMPEG 第" + haveUploadVideo + "条上传成功：" + OssUploadFile.getInstance().getRemoteUrl(remotePath));
                // Only a finished batch marks the order record with status 2, the status
                // deleteVideoByRule treats as uploaded.
                if (haveUploadVideo == totalCounts) {
                    RvmLogger.i("[系统]FFMPEG 总共" + haveUploadVideo + "条视频全部上传完成 " + successUploadCount + "条视频上传成功 " + failUploadCount + "条视频上传错误");
                    DataSourceOperator.getInstance().getPocDao().queryAndUpdatePocRecordToDab(order_id, 2);
                }
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                haveUploadVideo++;
                failUploadCount++;
                if (clientException != null) {
                    // 本地异常如网络异常等
                    RvmLogger.i("[系统]FFMPEG 第" + haveUploadVideo + "条上传失败 客户端错误：" + clientException.getMessage());
                }
                if (serviceException != null) {
                    // 服务异常
                    RvmLogger.i("[系统]FFMPEG 第" + haveUploadVideo + "条上传失败 服务器错误码：" + serviceException.getErrorCode() + " 服务器错误原因：" + serviceException.getMessage());
                }
                // A failure leaves the record status and the local file unchanged.
                if (haveUploadVideo == totalCounts) {
                    RvmLogger.i("[系统]FFMPEG 总共" + haveUploadVideo + "条视频全部上传完成 " + successUploadCount + "条视频上传成功 " + failUploadCount + "条视频上传错误");
                }
            }
        });
    }

    /**
     * Starts at 0, so the first progress check always passes the throttle.
     */
    long lastTimeMillis = 0L;
    /**
     * Returns true when the last accepted report was under 1000 ms ago and progress is not 100;
     * otherwise it records now as the new reference time.
     */
    private boolean isFastUploadProgress(int progress) {
        long currentTimeMillis = System.currentTimeMillis();
        long distanceTime = currentTimeMillis - lastTimeMillis;
        if (distanceTime < 1000 && progress != 100) {
            return true;
        }
        lastTimeMillis = currentTimeMillis;
        return false;
    }

    public void deleteVideoByRule() {
        // 删除录像文件夹中15天之前的文件及子文件
        FileUtil.deleteDirAFewDaysAgo(15);

        long freeSpace = SdcardUtil.getFreeSpace();
        // Threshold 1024*1024*4 = 4194304, in the units getFreeSpace returns; above it, cleanup
        // stops after the age-based folder pass.
        if (freeSpace > 1024 * 1024 * 4) {
            return;
        }
        RvmLogger.i("[系统] size of free space(1): " + freeSpace);

        List<PocEntity> pocEntities = DataSourceOperator.getInstance().getPocDao().queryPocRecordByStatus(2);
        List<PocEntity> pocEntityList = new ArrayList<>();
        // 删除1天之前，已上传过的录像
        if (pocEntities.size() > 0) {
            for (PocEntity pocEntity : pocEntities) {
                // The first 14 characters of order_id are read as a yyyyMMddHHmmss timestamp, so
                // every order_id must be at least that long and begin with one.
                if (DateUtil.getDiff2FormToday(pocEntity.getOrder_id().substring(0, 14), "yyyyMMddHHmmss") > 1) {
                    FileUtil.deleteSingleFile(pocEntity.getLocalVideoPaths());
                    DataSourceOperator.getInstance().getPocDao().deletePocRecordEntity(pocEntity);
                } else {
                    // Recent uploaded records are kept aside; they are deleted below only if space
                    // is still short.
                    pocEntityList.add(pocEntity);
                }
            }
        }

        long freeSpace2 = SdcardUtil.getFreeSpace();
        if (freeSpace2 > 1024 * 1024 * 4) {
            pocEntityList.clear();
            return;
        } else RvmLogger.i("[系统] size of free space(2): " + freeSpace2);

        // Every uploaded record kept aside is deleted, whatever its age, with its rows removed in
        // one batch call.
        if (pocEntityList.size() > 0) {
            for (PocEntity pocEntity : pocEntityList) {
                FileUtil.deleteSingleFile(pocEntity.getLocalVideoPaths());
            }
            DataSourceOperator.getInstance().getPocDao().deletePocRecordEntities(pocEntityList);
        }
        long freeSpace3 = SdcardUtil.getFreeSpace();
        if (freeSpace3 > 1024 * 1024 * 4) {
            pocEntityList.clear();
            return;
        } else RvmLogger.i("[系统] size of free space(3): " + freeSpace3);

        // 删除4天之前，未上传过的录像
        List<PocEntity> noUploadPocEntities = DataSourceOperator.getInstance().getPocDao().queryPocRecordByStatus(1);
        for (PocEntity pocEntity : noUploadPocEntities) {
            if (DateUtil.getDiff2FormToday(pocEntity.getOrder_id().substring(0, 14), "yyyyMMddHHmmss") > 4) {
                FileUtil.deleteSingleFile(pocEntity.getLocalVideoPaths());
                DataSourceOperator.getInstance().getPocDao().deletePocRecordEntity(pocEntity);
            }
        }

        if (freeSpace3 < 1024 * 1024 * 4) {
            // 空间仍然不足，清空整个录像目录
            FileUtil.deleteDirectory(Constants.POC_CAMERA_DIR, false);
        }
    }

    /**
     * Inserts a row only if none exists for the order, so repeated calls keep the first record;
     * start and end times start at 0.
     */
    public void saveUserPocRecord(String order_id) {
        PocEntity pocEntity = DataSourceOperator.getInstance().getPocDao().queryPocFromDb(order_id);
        if (pocEntity == null) {
            pocEntity = new PocEntity();
            pocEntity.setOrder_id(order_id);
            pocEntity.setStart_time(0L);
            pocEntity.setEnd_time(0L);
            pocEntity.setLocalVideoPaths(outputPath);
            DataSourceOperator.getInstance().getPocDao().insertPocRecordToDb(pocEntity);
        }
    }

    public void stopVideoRecordDelay() {
        RvmLogger.i("[系统]FFMPEG 投递结束，6s后结束录制。");
        // Observable.timer emits once after 6 seconds, by default on RxJava's computation
        // scheduler.
        Observable.timer(6, TimeUnit.SECONDS).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Long value) {
                // Recording is stopped only if CUR_PAGE is 0 when the timer fires.
                if (ClientConstant.CUR_PAGE == 0) {
                    stopRecording();
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Holder class for the lazily created single instance returned by getInstance.
     */
    private static final class CCTVVideoRecorderHolder {
        static final CCTVVideoRecorder cctvVideoRecorderHolder = new CCTVVideoRecorder();
    }
}
