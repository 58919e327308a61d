/*
 * Sends the machine's backend requests through one Retrofit service and exposes them as a lazily
 * created singleton. Most methods build an Observable from the service, pass the device token from
 * Constants, map it with HttpResultFunc, and hand it with the caller's Observer to the inherited
 * toSubscribe. The router methods instead return the mapped Observable for the caller to subscribe
 * to. The two upload methods first restore device info from a saved file when the token is empty,
 * and uploadRunningLog also drops a repeat of the last reported status. downLoadJson skips the
 * shared service and uses a one-off Retrofit client with a plain callback.
 */
package com.caltevex.velrabex.http;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.caltevex.velrabex.handler.BackendRequestHandler;
import com.caltevex.velrabex.manager.LocalConfigManager;

import eu.velrabex.base.logging.RvmLogger;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.entity.DevConfigEntity;
import caltevex.velrabex.base.entity.DeviceInfo;
import caltevex.velrabex.base.entity.DmCodeVersionEntity;
import caltevex.velrabex.base.entity.PaylahProceedEntity;
import caltevex.velrabex.base.entity.PaylahValidateEntity;
import caltevex.velrabex.base.entity.UploadRunningLogEntity;
import caltevex.velrabex.base.http.HttpBuilder;
import caltevex.velrabex.base.utils.FileUtil;

import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

import retrofit2.Callback;
import retrofit2.Retrofit;

public class L88HttpMethods extends HttpBuilder {

    /**
     * Field initializers run after the HttpBuilder constructor, so getRetrofit() is called on a
     * fully constructed base and the service is created once per instance.
     */
    private final L88HttpService l88HttpService = getRetrofit().create(L88HttpService.class);
    /**
     * Static, so it is shared by every instance; it serializes all uploadRunningLog calls around
     * the nowStatus check.
     */
    public static final ReentrantLock statusLock = new ReentrantLock();
    JsonParser jsonParser = new JsonParser();
    Gson gson = new Gson();
    /**
     * Last status-and-reason key accepted by uploadRunningLog. It starts as an empty string, so a
     * call whose status and reason are both empty strings is skipped even the first time.
     */
    private String nowStatus = "";

    private static class SingletonHolder {
        /**
         * Built only when getInstance first touches SingletonHolder, and class initialization runs
         * this exactly once without explicit locking.
         */
        private static final L88HttpMethods INSTANCE = new L88HttpMethods();
    }

    public static L88HttpMethods getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 机器上传运行数据
     *
     * @param subscriber
     * @param sn
     * @param deviceIp
     */
    public void uploadRunningData(Observer<JsonObject> subscriber, String sn, String deviceIp, String netName) {
        // When no token is held yet but the saved device-info file exists, the file is parsed and
        // handed to handlerDeviceInfo before the request is built. Constants.DEVICE_TOKEN is read
        // only after this step, so the request carries whatever value it has then. If the file is
        // missing, the request goes out with the empty token.
        if (StringUtils.isEmpty(Constants.DEVICE_TOKEN)
                && new File(Constants.CLIENT_DEVICE_INFO).exists()) {
            DeviceInfo deviceInfo = JSON.parseObject(FileUtil.readFileSdcardFile(Constants.CLIENT_DEVICE_INFO)
                    , DeviceInfo.class);
            BackendRequestHandler.getInstance().handlerDeviceInfo(deviceInfo, true);
        }
        Observable observable = l88HttpService.uploadRunningData(Constants.DEVICE_TOKEN, sn, deviceIp, netName)
                .map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 设备状态改变时上传该日志
     *
     * @param subscriber
     * @param uploadRunningLogEntity
     */
    public void uploadRunningLog(Observer<JsonObject> subscriber, UploadRunningLogEntity uploadRunningLogEntity) {
        // The lock spans the duplicate check, the update of nowStatus and the request setup, so
        // two threads reporting the same status cannot both pass the check. The finally block
        // releases it on the early return too.
        statusLock.lock();
        try {
            // The key is status and reason concatenated: status "2" and reason "door" give
            // "2door", and a null value becomes "null". A call repeating the previous key returns
            // without ever calling toSubscribe, so its subscriber gets no callback.
            String status = uploadRunningLogEntity.getStatus() + uploadRunningLogEntity.getReason();
            if (nowStatus.equals(status)) return;
            // nowStatus is stored before the request is made, so the next identical key is skipped
            // whatever the outcome of this upload.
            nowStatus = status;
            if (StringUtils.isEmpty(Constants.DEVICE_TOKEN) && new File(Constants.CLIENT_DEVICE_INFO).exists()) {
                DeviceInfo deviceInfo = JSON.parseObject(FileUtil.readFileSdcardFile(Constants.CLIENT_DEVICE_INFO)
                        , DeviceInfo.class);
                BackendRequestHandler.getInstance().handlerDeviceInfo(deviceInfo, true);
            }
            Observable observable = l88HttpService.uploadRunningLog(Constants.DEVICE_TOKEN,
                    uploadRunningLogEntity.getOrderId(), uploadRunningLogEntity.getStatus(),
                    uploadRunningLogEntity.getReason(),
                    uploadRunningLogEntity.getPreOrderId(),
                    uploadRunningLogEntity.getTimestamp(),
                    uploadRunningLogEntity.getRemark()
            ).map(new HttpResultFunc<>());
            toSubscribe(observable, subscriber);
        } finally {
            statusLock.unlock();
        }
    }

    /**
     * 获取配置表
     */
    public void getVoucherConfig(Observer<JsonObject> subscriber) {
        Observable observable = l88HttpService.getVoucherConfig(Constants.DEVICE_TOKEN).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 检查DMCODE是否需要更新
     *
     * @param subscriber
     * @param version
     */
    public void checkDmcodeUpdateVersion(Observer<List<DmCodeVersionEntity>> subscriber, String version) {
        Observable observable = l88HttpService.checkDmcodeUpdateVersion(version, Constants.DEVICE_TOKEN).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 检查二维码更新版本
     *
     * @param subscriber
     * @param currentVersion
     */
    public void checkBarcodeUpdateVersion(Observer<JsonObject> subscriber, String currentVersion) {
        // A null version is sent as "0.0".
        if (null == currentVersion) currentVersion = "0.0";
        Observable observable = l88HttpService.checkBarcodeUpdateVersion(Constants.DEVICE_TOKEN, currentVersion)
                .map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 二维码升级版本成功后
     *
     * @param subscriber
     * @param newVersion
     */
    public void uploadBarcodeVersion(Observer<JsonObject> subscriber, String newVersion) {
        Observable observable = l88HttpService.uploadBarcodeVersion(Constants.DEVICE_TOKEN, newVersion)
                .map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 下载JSON文件
     *
     * @param callback
     */
    public void downLoadJson(Callback<ResponseBody> callback, String url) {
        // Each call starts a new thread and builds a fresh Retrofit client on its own fixed base
        // URL, plus a new single-thread executor. The callback therefore runs on that executor's
        // thread rather than the caller's, and nothing is shared with l88HttpService.
        new Thread(() -> new Retrofit.Builder().baseUrl("https://rvm-assets.example/")
                .callbackExecutor(Executors.newSingleThreadExecutor())
                .build().create(L88HttpService.class).downLoadJson(url).enqueue(callback)).start();
    }

    /**
     * 检查全局配置文件是否更新
     *
     * @param subscriber
     * @param currentVersion
     */
    public void checkConfigVersion(Observer<DevConfigEntity> subscriber, String currentVersion) {
        Observable observable = l88HttpService.checkAppConfigVersion(Constants.DEVICE_TOKEN, currentVersion)
                .map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 获取碳钱包配置
     *
     * @param subscriber
     */
    public void getCarbonWalletConfig(Observer<JsonObject> subscriber) {
        Observable observable = l88HttpService.getCarbonWalletConfig(Constants.DEVICE_TOKEN).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 特定路由器获取token
     */
    public Observable<String> getTDRouterToken() {
        // Returns the mapped Observable without subscribing, so the request runs only when the
        // caller subscribes. The login parameters travel in the query string built by routerUrl.
        return l88HttpService.getTDRouterToken(routerUrl("/cgi-bin/webapi?op=login&username=root&password=YOUR_ROUTER_PASSWORD"))
                .map(new HttpResultFunc<>());
    }

    /**
     * TD4G 获取信息
     */
    public Observable<String> getTD4GRouterInfo(String token) {
        // Sent together with the token argument, such as the String emitted by getTDRouterToken.
        return l88HttpService.getTD4GRouterInfo(routerUrl("/cgi-bin/webapi?op=get_module_signal"), token)
                .map(new HttpResultFunc<>());
    }

    /**
     * HL4G 获取信息
     */
    public Observable<String> getHLGRouterInfo() {
        // Unlike the TD variant, no token is passed.
        return l88HttpService.getHL4GRouterInfo(routerUrl("/cgi-bin/npapply.cgi?action=Obtain&csq&iccid&imei&wan_conn_status"))
                .map(new HttpResultFunc<>());
    }

    /**
     * The 4G router's address comes from the local configuration.
     */
    private static String routerUrl(String path) {
        return "http://" + LocalConfigManager.getInstance().getLocalConfigEntity().getRouterHost() + path;
    }

    /**
     * 获取称量设置
     *
     * @param subscriber
     */
    public void getWeightSetting(Observer<JsonObject> subscriber) {
        Observable observable = l88HttpService.getWeightSetting(Constants.DEVICE_TOKEN).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 更新批次号
     *
     * @param subscriber
     * @param String
     */
    public void updateBarcodes(Observer<JsonObject> subscriber, String String) {
        // The parameter named String is passed unchanged, right after the device token.
        Observable observable = l88HttpService.updateBarcodes(Constants.DEVICE_TOKEN, String)
                .map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 获取支付方式
     *
     * @param subscriber
     */
    public void getPaymentMethod(Observer<JsonObject> subscriber) {
        Observable observable = l88HttpService.getPaymentMethod(Constants.DEVICE_TOKEN).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 上传异常事件数据
     *
     * @param subscriber
     * @param status
     * @param msg
     */
    public void reportExceptionData(Observer<JsonObject> subscriber, String status, String msg, String timestamp, String remark) {
        Observable observable = l88HttpService.reportExceptionData(Constants.DEVICE_TOKEN, status, msg, timestamp, remark)
                .map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 云端工程师柜门操作权限
     *
     * @param machineId
     */
    public void openBoxRequest(Observer<JsonObject> subscriber, String machineId) {
        // Sends the machine id together with both the recycler token and the device token, read
        // from Constants at call time.
        Observable observable = l88HttpService.openBoxRequest(machineId, Constants.RECYCLER_TOKEN, Constants.DEVICE_TOKEN).
                map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 支付验证
     *
     * @param subscriber
     * @param paylahEntity
     */
    public void paymentValidateRequest(Observer<JsonObject> subscriber, PaylahValidateEntity paylahEntity) {
        // The whole entity is serialized to JSON and logged before the request, prefixed with
        // EventBus.TAG.
        RvmLogger.i(EventBus.TAG + " paymentValidateRequest:" + JSON.toJSONString(paylahEntity));
        // Arguments are passed positionally with the device token last, so their order must match
        // the parameter order of paymentValidateRequest in L88HttpService.
        Observable observable = l88HttpService.paymentValidateRequest(paylahEntity.getTransactionId(),
                        paylahEntity.getTimestamp(),
                        paylahEntity.getRvmSupplierId(),
                        paylahEntity.getRvmSerialNumber(),
                        paylahEntity.getPaymentMethod(),
                        paylahEntity.getAmount(),
                        paylahEntity.getCurrency(),
                        paylahEntity.getPayLinkReference(),
                        paylahEntity.getMobileNumber(),
                        Constants.DEVICE_TOKEN)
                .map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 支付确认
     *
     * @param subscriber
     * @param paylahEntity
     */
    public void paymentProceed(Observer<JsonObject> subscriber, PaylahProceedEntity paylahEntity) {
        RvmLogger.i(EventBus.TAG + " paylahProceedEntity:" + JSON.toJSONString(paylahEntity));
        // Follows the same pattern as the validate call, but passes the customer-confirmed value
        // in place of the pay-link reference and mobile number.
        Observable observable = l88HttpService.paymentProceed(paylahEntity.getTransactionId(),
                        paylahEntity.getTimestamp(),
                        paylahEntity.getRvmSupplierId(),
                        paylahEntity.getRvmSerialNumber(),
                        paylahEntity.getPaymentMethod(),
                        paylahEntity.getAmount(),
                        paylahEntity.getCurrency(),
                        paylahEntity.getCustomerConfirmed(),
                        Constants.DEVICE_TOKEN)
                .map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }
}
