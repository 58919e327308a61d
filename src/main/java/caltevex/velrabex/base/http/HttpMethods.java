/*
 * Singleton front for BasicService. Most methods map the reply through HttpResultFunc and run it
 * via toSubscribe, so the observer gets the bare result on the main thread or an ApiException. The
 * last three methods instead subscribe themselves on IO threads and only log the outcome.
 */
package caltevex.velrabex.base.http;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import eu.velrabex.base.logging.RvmLogger;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.entity.CommonUserEntity;
import caltevex.velrabex.base.entity.DeviceInfo;

/**
 * Singleton client for the device backend of the RVM app ({@link BasicService}); the calls send
 * Constants.DEVICE_TOKEN as read at the moment of the call.
 */
public class HttpMethods extends HttpBuilder {

    /**
     * Created while the singleton is constructed, so the Retrofit instance is built on the first
     * getInstance call.
     */
    private final BasicService basicService = getRetrofit().create(BasicService.class);

    /**
     * The holder class loads only on the first getInstance, and class initialisation guarantees
     * the instance is created once, without locks.
     */
    private static class SingletonHolder {
        private static final HttpMethods INSTANCE = new HttpMethods();
    }

    public static HttpMethods getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void appLogin(Observer<DeviceInfo> subscriber, String mac, String imei, String version, String firmwareVersion) {
        // Sends no device token, unlike every other call here.
        toSubscribe(basicService.appLogin(mac, imei, version, firmwareVersion).map(new HttpResultFunc<>()), subscriber);
    }

    public void loginByPublicAccount(Observer<CommonUserEntity> subscriber) {
        toSubscribe(basicService.loginByPublicAccount(Constants.DEVICE_TOKEN).map(new HttpResultFunc<>()), subscriber);
    }

    public void loginByPhone(Observer<CommonUserEntity> subscriber, String phone, String code) {
        toSubscribe(basicService.loginByPhone(Constants.DEVICE_TOKEN, phone, code).map(new HttpResultFunc<>()), subscriber);
    }

    /**
     * Goes to the loginByBackScan endpoint.
     */
    public void loginByBackScan2(Observer<CommonUserEntity> subscriber, String qrCode) {
        toSubscribe(basicService.loginByBackScan(Constants.DEVICE_TOKEN, qrCode).map(new HttpResultFunc<>()), subscriber);
    }

    public void recyclerLoginByPhone(Observer<CommonUserEntity> subscriber, String phone, String password) {
        toSubscribe(basicService.recyclerLoginByPhone(Constants.DEVICE_TOKEN, phone, password).map(new HttpResultFunc<>()), subscriber);
    }

    public void getOSSSts(Observer<JsonObject> subscriber) {
        toSubscribe(basicService.getOSSSts(Constants.DEVICE_TOKEN).map(new HttpResultFunc<>()), subscriber);
    }

    public void getDeviceAd(Observer<JsonArray> subscriber) {
        toSubscribe(basicService.getDeviceAd(Constants.DEVICE_TOKEN).map(new HttpResultFunc<>()), subscriber);
    }

    /**
     * The ads of the dashboard server ({@link Constants#getDashboardBaseUrl()}).
     */
    public void getDashboardAd(Observer<JsonArray> subscriber) {
        String base = Constants.getDashboardBaseUrl();
        // Dashboard base "dash" and "dash/" both give "dash/c/recycling/app/getDeviceAd". The path
        // matches getDeviceAd; only the server differs.
        String url = (base.endsWith("/") ? base : base + "/") + "c/recycling/app/getDeviceAd";
        toSubscribe(basicService.getDashboardAd(url, Constants.DEVICE_TOKEN).map(new HttpResultFunc<>()), subscriber);
    }

    public void getDeviceBoxAndType(Observer<JsonArray> subscriber) {
        toSubscribe(basicService.getDeviceBoxAndType(Constants.DEVICE_TOKEN).map(new HttpResultFunc<>()), subscriber);
    }

    /**
     * Posts the delivery of the current order.
     */
    public void rubbishPosting3(Observer<JsonObject> subscriber, String orderId, String writeOffCode, String timeMills,
                                String deliveryContent, String userToken, String rvmDetail, String loginType) {
        // Keys are the backend's form field names. Retrofit rejects null values in a field map, so
        // every argument must be non-null.
        Map<String, String> fields = new HashMap<>();
        fields.put("orderId", orderId);
        fields.put("writeOffCode", writeOffCode);
        fields.put("timeMills", timeMills);
        fields.put("deliveryContent", deliveryContent);
        fields.put("app_user_token", userToken);
        fields.put("rvmDetail", rvmDetail);
        fields.put("loginType", loginType);
        toSubscribe(basicService.rubbishPosting(Constants.DEVICE_TOKEN, fields).map(new HttpResultFunc<>()), subscriber);
    }

    /**
     * Posts a delivery kept while the backend was out of reach.
     */
    public void postingByOffline3(Observer<JsonObject> subscriber, String orderId, String writeOffCode, String timeMills,
                                  String deliveryContent, String userToken, String rvmDetail, String loginType, String loginValue) {
        // Same endpoint and fields as rubbishPosting3, plus loginValue.
        Map<String, String> fields = new HashMap<>();
        fields.put("orderId", orderId);
        fields.put("writeOffCode", writeOffCode);
        fields.put("timeMills", timeMills);
        fields.put("deliveryContent", deliveryContent);
        fields.put("app_user_token", userToken);
        fields.put("rvmDetail", rvmDetail);
        fields.put("loginType", loginType);
        fields.put("loginValue", loginValue);
        toSubscribe(basicService.rubbishPosting(Constants.DEVICE_TOKEN, fields).map(new HttpResultFunc<>()), subscriber);
    }

    public void incrBoxCapacityNum(Observer<JsonObject> subscriber, Integer incrNum, String serialNumber) {
        toSubscribe(basicService.incrBoxCapacityNum(Constants.DEVICE_TOKEN, incrNum, serialNumber).map(new HttpResultFunc<>()), subscriber);
    }

    public void incrPrintVoucherNum(Observer<JsonObject> subscriber, Integer incrNum) {
        toSubscribe(basicService.incrPrintVoucherNum(Constants.DEVICE_TOKEN, incrNum).map(new HttpResultFunc<>()), subscriber);
    }

    public void resetPrintVoucherNum(Observer<JsonObject> subscriber) {
        toSubscribe(basicService.resetPrintVoucherNum(Constants.DEVICE_TOKEN).map(new HttpResultFunc<>()), subscriber);
    }

    /**
     * Reports the files of an order's upload; the answer is only logged.
     */
    public void reportUploadFileInfo(String orderId, String fileNames) {
        // There is no observeOn, so the logging runs on an IO thread. The envelope skips
        // HttpResultFunc, so a non-"200" code is logged at debug level rather than as a warning.
        // The Disposable is dropped, so the call cannot be cancelled.
        basicService.reportUploadFileInfo(Constants.DEVICE_TOKEN, orderId, fileNames)
                .subscribeOn(Schedulers.io())
                .subscribe(r -> RvmLogger.d("[HttpMethods.reportUploadFileInfo] " + r),
                        e -> RvmLogger.w("[HttpMethods.reportUploadFileInfo] " + e));
    }

    /**
     * Same pattern as reportUploadFileInfo: each progress value is its own request, and failures
     * are only logged.
     */
    public void reportUploadProgress(String orderId, String fileName, int progress) {
        basicService.reportUploadProgress(Constants.DEVICE_TOKEN, orderId, fileName, progress)
                .subscribeOn(Schedulers.io())
                .subscribe(r -> RvmLogger.d("[HttpMethods.reportUploadProgress] " + r),
                        e -> RvmLogger.w("[HttpMethods.reportUploadProgress] " + e));
    }

    /**
     * Same pattern again: the answer is logged and nothing is returned to the caller.
     */
    public void uploadBoxDistance(String boxPosition, int distance) {
        basicService.uploadBoxDistance(Constants.DEVICE_TOKEN, boxPosition, distance)
                .subscribeOn(Schedulers.io())
                .subscribe(r -> RvmLogger.d("[HttpMethods.uploadBoxDistance] " + r),
                        e -> RvmLogger.w("[HttpMethods.uploadBoxDistance] " + e));
    }
}
