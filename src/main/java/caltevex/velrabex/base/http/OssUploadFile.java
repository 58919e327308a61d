/*
 * Keeps one OSS client built from the STS credentials and endpoint given to initOSS, and uploads
 * files through it asynchronously. initOSS must run first; until then uploadFile only logs and
 * returns. The same entity supplies the bucket and the public host that getRemoteUrl joins with an
 * object key. The latest upload task is remembered so cancelExistTask can stop it.
 */
package caltevex.velrabex.base.http;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import eu.velrabex.base.logging.RvmLogger;

import caltevex.velrabex.base.entity.OssEntity;

/**
 * Uploads files to the object store (OSS) with the STS credentials the backend hands out
 * (BackendRequestHandler calls {@link #initOSS} with them).
 */
public class OssUploadFile {

    /**
     * Static, so it is shared by all callers. initOSS replaces it only when the entity names a
     * bucket; otherwise the previous name stays.
     */
    public static String bucketName = "";

    private OSS oss;
    private OssEntity ossEntity;
    /**
     * Only the most recent upload is kept; starting another replaces it, so only the latest can be
     * cancelled.
     */
    private OSSAsyncTask<PutObjectResult> lastTask;

    private static class SingletonHolder {
        private static final OssUploadFile INSTANCE = new OssUploadFile();
    }

    public static OssUploadFile getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Each call builds a new client, using the application context so no activity is held.
     * Timeouts of 30 000 ms and two retries apply to every request. synchronized with uploadFile
     * and cancelExistTask, so an upload never sees a half-replaced client.
     */
    public synchronized void initOSS(Context context, OssEntity ossEntity) {
        OssEntity.StsConfig sts = ossEntity.getSts_config();
        OSSCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(
                sts.getAccessKeyId(), sts.getAccessKeySecret(), sts.getSecurityToken());
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(30 * 1000);
        conf.setSocketTimeout(30 * 1000);
        conf.setMaxErrorRetry(2);
        oss = new OSSClient(context.getApplicationContext(), ossEntity.getEndpoint(), credentialProvider, conf);
        this.ossEntity = ossEntity;
        if (ossEntity.getBucket() != null) {
            bucketName = ossEntity.getBucket();
        }
        RvmLogger.i("[OssUploadFile.initOSS] bucket " + bucketName + " at " + ossEntity.getEndpoint());
    }

    /**
     * @return the client, or null before initOSS
     */
    public OSS getOss() {
        return oss;
    }

    public OssEntity getOssEntity() {
        return ossEntity;
    }

    /**
     * @return the public address of the object
     */
    public String getRemoteUrl(String objectKey) {
        // Host "h" and key "a.jpg" give "h/a.jpg", and host "h/" gives the same. Before initOSS
        // the host is empty, giving "/a.jpg".
        String host = ossEntity == null || ossEntity.getHost() == null ? "" : ossEntity.getHost();
        return host.endsWith("/") ? host + objectKey : host + "/" + objectKey;
    }

    /**
     * Uploads the local file as objectKey; progress may be null.
     */
    public synchronized void uploadFile(String objectKey, String localPath,
                                        OSSProgressCallback<PutObjectRequest> progress,
                                        OSSCompletedCallback<PutObjectRequest, PutObjectResult> completed) {
        // Neither callback runs in this case.
        if (oss == null) {
            RvmLogger.w("[OssUploadFile.uploadFile] OSS not initialised, " + objectKey + " not uploaded");
            return;
        }
        PutObjectRequest request = new PutObjectRequest(bucketName, objectKey, localPath);
        if (progress != null) {
            request.setProgressCallback(progress);
        }
        lastTask = oss.asyncPutObject(request, completed);
    }

    /**
     * Cancels the upload still running, if any.
     */
    public synchronized void cancelExistTask() {
        if (lastTask != null && !lastTask.isCompleted()) {
            lastTask.cancel();
        }
        // Cleared even when the task had already finished, so a second call does nothing.
        lastTask = null;
    }
}
