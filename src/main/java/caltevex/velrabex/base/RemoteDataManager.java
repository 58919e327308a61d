/*
 * A process-wide singleton that hands files to OssUploadFile for upload. uploadSystemLogger
 * returns at once; the result arrives later in the callback, which logs it and may delete the
 * local file.
 */
package caltevex.velrabex.base;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import eu.velrabex.base.logging.RvmLogger;

import java.io.File;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.http.OssUploadFile;

/**
 * Sends the machine's own records to the object store (OSS).
 */
public class RemoteDataManager {

    /**
     * Created when the class loads; every caller shares this one instance.
     */
    private static final RemoteDataManager INSTANCE = new RemoteDataManager();

    public static RemoteDataManager getInstance() {
        return INSTANCE;
    }

    /**
     * Uploads the request log of the given day (LOGGER/request/&lt;day&gt;.txt) as
     * logger/&lt;device id&gt;/&lt;day&gt;.txt, and deletes the local file once it is there when
     * deleteAfterUpload.
     */
    public void uploadSystemLogger(String day, boolean deleteAfterUpload) {
        File file = new File(Constants.LOGGER + File.separator + "request" + File.separator + day + ".txt");
        // Missing log file: nothing is uploaded and no callback runs.
        if (!file.exists()) {
            return;
        }
        // Built from YYY_DEVICE_ID as it is at call time, so call this only after the device id
        // has been set.
        String objectKey = "logger/" + Constants.YYY_DEVICE_ID + "/" + day + ".txt";
        OssUploadFile.getInstance().uploadFile(objectKey, file.getAbsolutePath(), null,
                new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        RvmLogger.i("[RemoteDataManager.uploadSystemLogger] " + objectKey + " uploaded");
                        if (deleteAfterUpload) {
                            // Deleted only after a successful upload; after a failure the file
                            // stays for a later attempt.
                            file.delete();
                        }
                    }

                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                        // Logs the client error's message when there is one, otherwise the service
                        // exception.
                        RvmLogger.w("[RemoteDataManager.uploadSystemLogger] " + objectKey + " not uploaded: "
                                + (clientException != null ? clientException.getMessage() : serviceException));
                    }
                });
    }
}
