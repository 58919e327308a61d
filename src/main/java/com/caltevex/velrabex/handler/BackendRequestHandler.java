/*
 * Singleton that sends this device's requests to its backend servers and applies their answers to
 * shared state. initRequestOnNext first reloads any device info, server config and print-ticket
 * config cached as files, then builds one listener per request kind; requestServerByID maps a
 * RequestID to the matching HTTP call and hands that listener to its subscriber. A successful
 * device login fans out into ad, OSS token, deposit type, config, weight and payment requests, and
 * the config answer in turn starts the ticket config, third-party init or barcode checks and the
 * DM-code check. Listeners share mContext, gson, the "device" preferences and static Constants
 * fields, so initRequestOnNext has to run before any request is sent.
 */
package com.caltevex.velrabex.handler;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.caltevex.logger.Logger;
import com.caltevex.paymentterminal.PaymentTerminalFactory;
import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.IotAes;
import com.caltevex.velrabex.QrCode;
import com.caltevex.velrabex.activity.MainActivity;
import com.caltevex.velrabex.activity.Maintenance2Activity;
import com.caltevex.velrabex.dialog.UserQrCodeFragment;
import com.caltevex.velrabex.entity.AppInitEntity;
import com.caltevex.velrabex.entity.CheckBarcodeUpdateVersionEntity;
import com.caltevex.velrabex.entity.LocalConfigEntity;
import com.caltevex.velrabex.entity.PostingEntity;
import com.caltevex.velrabex.entity.PrintTicketConfigEntity;
import com.caltevex.velrabex.handler.logic.EyeLightHandler;
import com.caltevex.velrabex.handler.logic.HardwareSettingHandler;
import com.caltevex.velrabex.handler.logic.L88InitHandler;
import com.caltevex.velrabex.handler.logic.LogHandler;
import com.caltevex.velrabex.handler.logic.MachineLockState;
import com.caltevex.velrabex.handler.logic.TransactionHandler;
import com.caltevex.velrabex.handler.thirdpary.ThrCustomDialog;
import com.caltevex.velrabex.handler.thirdpary.ThrMachineInfo;
import com.caltevex.velrabex.handler.thirdpary.ThrMessageChannelHandler;
import com.caltevex.velrabex.http.L88HttpMethods;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;
import com.caltevex.velrabex.manager.LocalConfigManager;
import com.caltevex.velrabex.manager.PaymentMethodManager;
import com.caltevex.velrabex.utils.DeviceUtil;
import com.liulishuo.filedownloader.FileDownloader;
import com.serenegiant.utils.UIThreadHelper;

import eu.velrabex.base.logging.RvmLogger;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.common.EventType.BasicEvent;
import caltevex.velrabex.base.common.EventType.RVMEvent;
import caltevex.velrabex.base.entity.AdEntity;
import caltevex.velrabex.base.entity.CommonUserEntity;
import caltevex.velrabex.base.entity.DeliveryRecordEntity;
import caltevex.velrabex.base.entity.DevConfigEntity;
import caltevex.velrabex.base.entity.DeviceInfo;
import caltevex.velrabex.base.entity.DeviceUploadTypeEnum;
import caltevex.velrabex.base.entity.DmCodeVersionEntity;
import caltevex.velrabex.base.entity.MonitorImgEntity;
import caltevex.velrabex.base.entity.OssEntity;
import caltevex.velrabex.base.entity.PaymentMethodEntity;
import caltevex.velrabex.base.entity.RubbishType;
import caltevex.velrabex.base.entity.UploadRunningLogEntity;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.http.HttpMethods;
import caltevex.velrabex.base.http.HttpUrls;
import caltevex.velrabex.base.http.OssUploadFile;
import caltevex.velrabex.base.http.subscribers.ProgressSubscriber;
import caltevex.velrabex.base.http.subscribers.SubscriberOnNextListener2;
import caltevex.velrabex.base.utils.DataSourceOperator;
import caltevex.velrabex.base.utils.DateUtil;
import caltevex.velrabex.base.utils.FileUtil;
import caltevex.velrabex.base.websocket.core.WebSocketDataManager;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * One instance per process, reached through getInstance; its listener fields are rebuilt by each
 * initRequestOnNext call and shared by every caller of requestServerByID.
 */
public class BackendRequestHandler {
    /**
     * Listener for ERROR_MACHINE_LOGIN: it only applies and caches the returned device info, with
     * none of the follow-up requests or retry handling that devLoginOnNext adds.
     */
    private SubscriberOnNextListener2<DeviceInfo> errorDevLoginOnNext;
    private SubscriberOnNextListener2<DeviceInfo> devLoginOnNext;

    /**
     * rvmReloadInitDataOnNext applies the same init data and message channel config as
     * rvmInitOnNext but skips its overlay, barcode, voucher and connection-flag steps.
     */
    private SubscriberOnNextListener2<AppInitEntity> rvmInitOnNext;
    private SubscriberOnNextListener2<AppInitEntity> rvmReloadInitDataOnNext;
    private SubscriberOnNextListener2<CommonUserEntity> getUserInfoOnNext;
    private SubscriberOnNextListener2<JsonObject> getOssOnNext;
    /**
     * Receives the device's deposit boxes and types as a raw JSON array, converted to a
     * RubbishType list inside the listener.
     */
    private SubscriberOnNextListener2<JsonArray> getRubbishType;
    private SubscriberOnNextListener2<JsonObject> getRubbishPostOnNext;
    private SubscriberOnNextListener2<JsonObject> getOffLineRubbishPostOnNext;
    /**
     * Used for both ad endpoints; on error it falls back to the ad JSON cached at AD_CACHE_DIR.
     */
    private SubscriberOnNextListener2<JsonArray> getAdOnNext;
    private SubscriberOnNextListener2<DevConfigEntity> getConfigOnNext;
    private SubscriberOnNextListener2<JsonObject> getTicketConfigOnNex;
    private SubscriberOnNextListener2<JsonObject> getCarbonWalletConfig;
    private SubscriberOnNextListener2<JsonObject> uploadRunningLogOnNex;
    private SubscriberOnNextListener2<JsonObject> firstCheckBarcodeUpdateVersionOnNex;
    private SubscriberOnNextListener2<JsonObject> checkBarcodeUpdateVersionOnNex;
    private SubscriberOnNextListener2<JsonObject> uploadBarcodeVersionOnNex;
    private SubscriberOnNextListener2<JsonObject> getWeightSettingOnNex;
    private SubscriberOnNextListener2<JsonObject> updateBarcodesOnNex;
    private SubscriberOnNextListener2<JsonObject> incrBoxCapacityNumOnNex;
    private SubscriberOnNextListener2<JsonObject> incrPrintVoucherNumOnNex;
    private SubscriberOnNextListener2<JsonObject> resetPrintVoucherNumOnNex;
    private SubscriberOnNextListener2<JsonObject> uploadSorterPictureOnNext;
    private SubscriberOnNextListener2<JsonObject> paymentMethodOnNex;
    private SubscriberOnNextListener2<JsonObject> reportExceptionDataOnNex;

    /**
     * Typed as a list because the DM code version request answers with one DmCodeVersionEntity per
     * entry, each stored in the database.
     */
    private SubscriberOnNextListener2<List<DmCodeVersionEntity>> checkDmcodeUpdateVersionOnNex;

    /**
     * Set by initRequestOnNext and passed to every ProgressSubscriber that takes a context; the
     * maintenance-login path casts it to MainActivity, so there it has to be that activity or a
     * ClassCastException follows.
     */
    private Context mContext;
    /**
     * getOssOnNext calls setOssEntity on it whenever a valid token arrives, so setBackTaskHandler
     * has to be called before the first GET_OSS_TOKEN answer.
     */
    private BackTaskHandler backTaskHandler;
    /**
     * Number of MACHINE_LOGIN failures allowed: each failure decrements it and, while it stays
     * above 0, schedules a retry 30 seconds later; from 10 that gives 9 retries, and the tenth
     * failure falls back to the cached files with no further retry.
     */
    private int loginRetryCount = 10;
    String appVersion;
    /**
     * Private preferences file "device" that holds the unreported counters acceptNum and printNum
     * between reports and across restarts.
     */
    private SharedPreferences device;
    /**
     * Replaced by initRequestOnNext and initPrintConfig; parseAdJsonToDisplay recreates it when it
     * is null.
     */
    private Gson gson = new Gson();
    /**
     * Never reassigned in this class, so a non-user login opens Maintenance2Activity; any other
     * value would open the system settings screen instead.
     */
    private Integer toActivity = 1;
    /**
     * 0 after initRequestOnNext, 1 after a successful device login, 2 after a login failure whose
     * message says the host could not be resolved.
     */
    private Integer AccessingServerStatus = 0;

    /**
     * Phone number that USER_PHONE_LOGIN sends; it has to be set through setUserPhoneNo before
     * that request.
     */
    private String userPhoneNo;
    /**
     * Set only by qrCodeIsValid when a code passes its checks; USER_SCAN_QR_LOGIN sends whatever
     * value it holds.
     */
    private String userQRCode;
    String fcRecycleRemark;
    /**
     * The logged-in account from getUserInfoOnNext; UPLOAD_RECORD returns without sending anything
     * while it is null.
     */
    private CommonUserEntity commonUserEntity;
    private DeviceInfo deviceInfo;

    /**
     * Filled by parseAdJsonToDisplay from ads whose module is "app-banner" or "app-screen"; the
     * getters return these same list objects, which are cleared and refilled in place on each
     * parse.
     */
    List<AdEntity> bannerList = new ArrayList<>();
    List<AdEntity> screenAdList = new ArrayList<>();

    /**
     * Holder idiom: the instance is created when BackendRequestHandlerHolder is first loaded,
     * which happens on the first call here, and class initialization guarantees it is created once
     * even with concurrent callers.
     */
    public static BackendRequestHandler getInstance() {
        return BackendRequestHandlerHolder.octopusLogicHandler;
    }

    private static final class BackendRequestHandlerHolder {
        static final BackendRequestHandler octopusLogicHandler = new BackendRequestHandler();
    }

    public void setBackTaskHandler(BackTaskHandler backTaskHandler) {
        this.backTaskHandler = backTaskHandler;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public CommonUserEntity getCommonUserEntity() {
        return commonUserEntity;
    }

    public void setCommonUserEntity(CommonUserEntity commonUserEntity) {
        this.commonUserEntity = commonUserEntity;
    }

    public String getUserPhoneNo() {
        return userPhoneNo;
    }

    public void setUserPhoneNo(String userPhoneNo) {
        this.userPhoneNo = userPhoneNo;
    }

    /**
     * The scanned QR code read in this system's hex layout; null when it is not one.
     */
    public QrCode qrCodeResult(String qrCode) {
        // matches must cover the whole string, so a 48-character string of only 0-9 and a-f passes
        // to QrCode, while 47 characters or a single "g" or space anywhere gives null; a null
        // input returns before length is read.
        if (qrCode == null || qrCode.length() < 48 || !qrCode.matches("[0-9a-fA-F]+")) {
            return null;
        }
        return new QrCode(qrCode);
    }

    /**
     * A user's QR code (not a maintenance one, type 1) that has not expired; it is kept for the
     * QR login (USER_SCAN_QR_LOGIN).
     */
    public boolean qrCodeIsValid(String qrCode) {
        QrCode qr = qrCodeResult(qrCode);
        // Rejects codes that do not parse, have no type or type 1, or whose timestamp lies in an
        // earlier second: the timestamp is compared in seconds, so a code stamped with the current
        // second still passes and one a second older fails.
        if (qr == null || qr.getType() == null || qr.getType() == 1
                || qr.getTimestamp() < System.currentTimeMillis() / 1000) {
            return false;
        }
        // Only a code that passed every check is stored; a rejected code leaves the previous
        // userQRCode in place for the next QR login.
        userQRCode = qrCode;
        return true;
    }

    public void setFcRecycleRemark(String fcRecycleRemark) {
        this.fcRecycleRemark = fcRecycleRemark;
    }

    /**
     * Waits one second on the io scheduler, then asks BackendRequestThrHandler to download the
     * barcode JSON at url, using First_Down_Load_Json when isFirst is true and Down_Load_Json
     * otherwise.
     */
    private static void downLoadJson(String url, boolean isFirst) {
        RvmLogger.i("需要更新条码" + isFirst);
        // The subscription is not kept and timer errors are ignored, so the delayed download
        // cannot be cancelled once scheduled.
        Observable.timer(1, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).subscribe(new Observer<Long>() {

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Long aLong) {
                if (isFirst) {
                    BackendRequestThrHandler.getInstance().requestServerByID(BackendRequestThrHandler.RequestID.First_Down_Load_Json, url);
                } else {
                    BackendRequestThrHandler.getInstance().requestServerByID(BackendRequestThrHandler.RequestID.Down_Load_Json, url);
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
     * Sets the context, app version and "device" preferences, applies whatever cached files exist,
     * then creates every listener; a second call replaces all listeners and resets
     * AccessingServerStatus but keeps loginRetryCount.
     */
    public void initRequestOnNext(Context context) {
        mContext = context;
        gson = new Gson();
        appVersion = DeviceUtil.getAppVersionName(context);
        device = mContext.getSharedPreferences("device", Context.MODE_PRIVATE);

        // Cached config is applied with isOffline and isFirst both true, so the file is not
        // rewritten, BRAND_LOGO points at the cached logo file, and initServerConfig returns
        // before the barcode, third-party and DM-code steps.
        if (new File(Constants.SERVER_CONFIG).exists()) {
            String fileSdcardFile = FileUtil.readFileSdcardFile(Constants.SERVER_CONFIG);
            DevConfigEntity devConfigEntity = gson.fromJson(fileSdcardFile, DevConfigEntity.class);
            initServerConfig(devConfigEntity, true, true);
        }
        // Cached device info is applied offline, which sets the token and device ids in Constants
        // without rewriting the file.
        if (new File(Constants.CLIENT_DEVICE_INFO).exists()) {
            String readFileSdcardFile = FileUtil.readFileSdcardFile(Constants.CLIENT_DEVICE_INFO);
            DeviceInfo deviceInfo = gson.fromJson(readFileSdcardFile, DeviceInfo.class);
            handlerDeviceInfo(deviceInfo, true);
        }
        // Cached ticket config is applied offline: it becomes the active config but no logo
        // downloads start.
        if (new File(Constants.PRINT_TICKET_CONFIG).exists()) {
            String readFileSdcardFile = FileUtil.readFileSdcardFile(Constants.PRINT_TICKET_CONFIG);
            PrintTicketConfigEntity printTicketConfigEntity = gson.fromJson(readFileSdcardFile, PrintTicketConfigEntity.class);
            initPrintConfig(printTicketConfigEntity, true);
        }

        AccessingServerStatus = 0;

        // Apart from logging, its error branch does nothing, so a failed ERROR_MACHINE_LOGIN
        // leaves the current device info unchanged.
        errorDevLoginOnNext = new SubscriberOnNextListener2<DeviceInfo>() {
            @Override
            public void onNext(DeviceInfo deviceInfo) {
                RvmLogger.i("errorDevLoginOnNext received");
                handlerDeviceInfo(deviceInfo, false);
            }

            @Override
            public void onError(String message) {

            }
        };
        devLoginOnNext = new SubscriberOnNextListener2<DeviceInfo>() {
            @Override
            public void onNext(DeviceInfo deviceInfo) {
                RvmLogger.i("deviceInfo received");
                // The server-connected flag is set and the device info applied before the
                // follow-up requests, so the token and device ids in Constants are already updated
                // when those requests start.
                L88InitHandler.getInstance().setCheckServerConnected(true);
                handlerDeviceInfo(deviceInfo, false);
                // Six follow-up requests are started together and answer independently; the config
                // answer is the one that drives the later startup steps through initServerConfig.
                requestServerByID(RequestID.MACHINE_AD);
                LogHandler.i("[BackendRequestHandler.devLoginOnNext] GET_OSS_TOKEN");
                requestServerByID(RequestID.GET_OSS_TOKEN);
                requestServerByID(RequestID.GET_DEPOSIT_TYPE);
                requestServerByID(RequestID.GET_CONFIG, "0000");
                requestServerByID(RequestID.Weight_Setting);
                requestServerByID(RequestID.Payment_Method);
                // Set to 1 only after every follow-up request has been started.
                AccessingServerStatus = 1;
            }

            @Override
            public void onError(String message) {
                RvmLogger.i("[系统]请求设备登录 错误：" + message);
                if (message.contains("设备不存在")) {
                }

                // With the start value 10, failures 1 to 9 each schedule one retry through
                // requestDevLoginDelay, and from the tenth failure on the cached device info and
                // config are applied instead.
                loginRetryCount--;
                if (loginRetryCount > 0) {
                    requestDevLoginDelay();
                } else {
                    // Fallback: cached device info is applied offline; with no cache file only a
                    // log line is written and Constants keep their earlier values.
                    if (new File(Constants.CLIENT_DEVICE_INFO).exists()) {
                        String readFileSdcardFile = FileUtil.readFileSdcardFile(Constants.CLIENT_DEVICE_INFO);
                        DeviceInfo deviceInfo = gson.fromJson(readFileSdcardFile, DeviceInfo.class);
                        handlerDeviceInfo(deviceInfo, true);
                    } else {
                        RvmLogger.i("[系统]设备登录 本地设备信息不存在。");
                    }
                    // Cached config is applied as offline but not first; initServerConfig still
                    // returns before the network-dependent steps because isOffline is true.
                    if (new File(Constants.SERVER_CONFIG).exists()) {
                        String readFileSdcardFile = FileUtil.readFileSdcardFile(Constants.SERVER_CONFIG);
                        DevConfigEntity devConfigEntity = gson.fromJson(readFileSdcardFile, DevConfigEntity.class);
                        initServerConfig(devConfigEntity, true, false);
                    }
                }
                // Runs on every failure, including ones that schedule a retry: a host-resolution
                // failure sets status 2 and posts Accessing_Server_Error, any other message is
                // posted as a user hint.
                if (message.contains("Unable to resolve host")) {
                    AccessingServerStatus = 2;
                    EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.Accessing_Server_Error));
                } else {
                    EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.USER_HINT_INFO, message));
                }
            }
        };
        // Both outcomes end in parseAdJsonToDisplay: fresh ads are cached and downloaded, while
        // cached ads are shown as far as their files already exist locally.
        getAdOnNext = new SubscriberOnNextListener2<JsonArray>() {
            @Override
            public void onNext(JsonArray jsonArray) {
                RvmLogger.i("[BackendRequestHandler.getAdOnNext] request device ad success: " + jsonArray);
                parseAdJsonToDisplay(jsonArray, true);
            }

            @Override
            public void onError(String message) {
                RvmLogger.i("[BackendRequestHandler.getAdOnNext] request device ad error: " + message);
                // On a failed ad request the last cached ad list is shown instead, so the screen
                // keeps ads without network.
                loadAdDataFromLocal();
            }

            private void loadAdDataFromLocal() {
                if (new File(Constants.AD_CACHE_DIR).exists()) {
                    String jsonStr = FileUtil.readFileSdcardFile(Constants.AD_CACHE_DIR);
                    // An empty cache file is skipped; content that is not a JSON array makes
                    // getAsJsonArray throw an IllegalStateException.
                    if (!TextUtils.isEmpty(jsonStr)) {
                        JsonParser parser = new JsonParser();
                        JsonArray jsonArray = parser.parse(jsonStr).getAsJsonArray();
                        parseAdJsonToDisplay(jsonArray, false);
                    }
                } else {
                    RvmLogger.i("[BackendRequestHandler.getAdOnNext.loadAdDataFromLocal] no local ad data");
                }
            }
        };
        rvmReloadInitDataOnNext = new SubscriberOnNextListener2<AppInitEntity>() {
            @Override
            public void onNext(AppInitEntity appInitEntity) {
                RvmLogger.i("[BackendRequestHandler.onRvmInit]：" + JSON.toJSONString(appInitEntity));
                // Refreshes the machine info and message channel config only; nothing else at
                // startup depends on this answer.
                ThrMachineInfo.updateData(appInitEntity);
                ThrMessageChannelHandler.getInstance().applyChannelConfig(appInitEntity.getRabbitmqConfig());
            }

            @Override
            public void onError(String message) {
            }
        };
        rvmInitOnNext = new SubscriberOnNextListener2<AppInitEntity>() {
            @Override
            public void onNext(AppInitEntity appInitEntity) {
                // Marks the third-party server as reached before applying the init data, so the
                // flag is set even when a later step throws.
                L88InitHandler.getInstance().setCheckThirdServerConnected(true);
                LogHandler.i("[BackendRequestHandler.onRvmInit]：" + JSON.toJSONString(appInitEntity));
                ThrMachineInfo.updateData(appInitEntity);
                ThrMessageChannelHandler.getInstance().applyChannelConfig(appInitEntity.getRabbitmqConfig());
                // The overlay text comes from the translations just loaded by updateData; a hidden
                // overlay is sent as an empty text with flag 0.
                if (ThrMachineInfo.showInfoOverlay) {
                    LogHandler.d("[BackendRequestHandler.onRvmInit]：SHOW info overlay");
                    EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.SHOW_AND_HIDE_TEXTTIP, ThrMachineInfo.getTranslation(ThrMachineInfo.T_INFO_OVERLAY), 1));
                } else {
                    LogHandler.d("[BackendRequestHandler.onRvmInit]：HIDE info overlay");
                    EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.SHOW_AND_HIDE_TEXTTIP, "", 0));
                }

                // Barcode check disabled: startup goes on to getAiStatus at once. Enabled: the
                // stored version is reset and a full third-party barcode list is requested with
                // the same value.
                if (!AppConfigHandler.getInstance().enabledBarcodeCheck()) {
                    LogHandler.i("[BackendRequestHandler.onRvmInit]：DISABLED barcodecheck");
                    AppConfigHandler.getInstance().getAiStatus(mContext, false);
                } else {
                    LogHandler.i("[BackendRequestHandler.onRvmInit]：ENABLED barcodecheck");
                    // The stored version is set to the same "0000000000" that is sent with
                    // FIRST_GET_BARCODE_LIST, so local state matches the full fetch being
                    // requested.
                    LocalConfigManager.getInstance().getLocalConfigEntity().setBarcodeListVersion("0000000000");
                    LogHandler.i("[BackendRequestHandler.onRvmInit] force full third-party barcode fetch, version=0000000000");
                    BackendRequestThrHandler.getInstance().requestServerByID(BackendRequestThrHandler.RequestID.FIRST_GET_BARCODE_LIST, "0000000000");
                }
                // The voucher list is requested in both barcode branches.
                BackendRequestThrHandler.getInstance().requestServerByID(BackendRequestThrHandler.RequestID.GET_VOUCHER_LIST, "");
                L88CheckStatusHandler.getInstance().setExistThirdServers(true);
            }

            @Override
            public void onError(String message) {
                // finishInit is set to false while the failure state is written and back to true
                // at the end, after existThirdServers has been set to false.
                AppConfigHandler.getInstance().setFinishInit(false);
                if (L88InitHandler.getInstance().isDetecting()) {
                    L88CheckStatusHandler.getInstance().changeMachineFaultCode(ClientConstant.FaultCode.NOT_EXIST_THIRD_SERVERS);
                }
                // RVM_STATUS_CHECK_FINISHED carries false so listeners learn that the third-party
                // init failed; the fault code is only set while L88InitHandler is detecting.
                EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.RVM_STATUS_CHECK_FINISHED, false));

                L88CheckStatusHandler.getInstance().setExistThirdServers(false);
                AppConfigHandler.getInstance().setFinishInit(true);
                RvmLogger.i("[系统]RVM初始化 错误：" + message);
            }
        };

        // One listener serves the phone, QR, visitor and maintenance logins; the user type in the
        // answer decides between a deposit and the maintenance screen.
        getUserInfoOnNext = new SubscriberOnNextListener2<CommonUserEntity>() {
            @Override
            public void onNext(CommonUserEntity commonUserEntity) {
                RvmLogger.i("[BackendRequestHandler] Login request successful: " + commonUserEntity);
                // The user is stored in memory and in the database and the websocket is updated
                // before the QR dialog is closed and either branch runs.
                setCommonUserEntity(commonUserEntity);
                DataSourceOperator.getInstance().insertCommonUserEntityToDb(commonUserEntity);
                WebSocketDataManager.getInstance().sendPictureData("");
                TransactionHandler.getInstance().sendDataToWebsocket();
                UserQrCodeFragment.dismissDialog();
                // An account of type "user" (matched without regard to case) starts a deposit and
                // posts LOGIN_STATUS 1; every other type is handled as a maintenance account.
                if (commonUserEntity.getUser_type().equalsIgnoreCase("user")) {
                    beginDepositAfterLogin();
                    EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.LOGIN_STATUS, 1));
                    return;
                } else {
                    // Only non-user accounts set the recycler token in Constants.
                    Constants.RECYCLER_TOKEN = commonUserEntity.getApp_recycler_token();
                }
                // The AI camera is stopped and destroyed before the maintenance screen opens; a
                // failure there is only logged so the screen still opens.
                try {
                    /* destroy ai camera */
                    AiCameraHandler.getInstance().onStop();
                    AiCameraHandler.getInstance().onDestroy();
                } catch (Exception e) {
                    RvmLogger.e("AiCameraHandler 销毁异常：" + e.getMessage(), e);
                }
                // Sets the maintenance flags first, then opens Maintenance2Activity in a new task
                // and closes all banner holders on the main activity.
                if (toActivity == 1) {
                    ClientConstant.IsFirstLoginToDebug = true;
                    ClientConstant.isRunInMaintenanceModel = true;
                    Intent intent = new Intent(mContext, Maintenance2Activity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    mContext.startActivity(intent);
                    ((MainActivity) mContext).closeAllBannerHolders();
                } else {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    mContext.startActivity(intent);
                }
            }

            @Override
            public void onError(String message) {
                // Undoes the inside lamp and close-check settings that beforeLogin switched on,
                // whatever the error.
                L88CheckStatusHandler.getInstance().powerOnInsideLamp(false);
                L88LogicHandler.getInstance().setCloseCheckDevice(false);
                RvmLogger.i("[系统]请求登录 错误：" + message);
                // The first matching text wins: a host-address failure sets the network fault code
                // and workflow and posts Process_Error; the password-error text posts
                // Password_Error; "Read timed out" posts Network_Connection_Failed; anything else
                // posts ACCOUNT_PROBLEM.
                if (message.contains("No address associated with hostname")) {
                    L88CheckStatusHandler.getInstance().changeMachineFaultCode(ClientConstant.FaultCode.Network_Connection_Failed);
                    L88LogicHandler.getInstance().setWorkFlow(ClientConstant.WorkFlow.Network_Connection_Failed);
                    EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.Process_Error, ClientConstant.currentWorkFlow));
                } else if (message.contains("密码错误")) {
                    EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.Result_Failed, ClientConstant.WorkFlow.Password_Error));
                } else if (message.contains("Read timed out")) {
                    EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.Result_Failed, ClientConstant.WorkFlow.Network_Connection_Failed));
                } else {
                    EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.Result_Failed, ClientConstant.WorkFlow.ACCOUNT_PROBLEM));
                }
            }
        };
        getOssOnNext = new SubscriberOnNextListener2<JsonObject>() {
            @Override
            public void onNext(JsonObject jsonObject) {
                RvmLogger.i("[系统]获取OSS_TOKEN 成功");
                // The token is only used when sts_config is present with statusCode 200; any other
                // answer changes nothing, so OssUploadFile keeps its earlier client or stays
                // without one.
                OssEntity ossEntity = gson.fromJson(jsonObject, OssEntity.class);
                if (ossEntity != null && ossEntity.getSts_config() != null && ossEntity.getSts_config().getStatusCode() == 200) {
                    OssUploadFile.getInstance().initOSS(context, ossEntity);
                    // The expiration time is converted from UTC before being stored in
                    // ClientConstant.EXPIRATION_STS, and the raw JSON is then handed to
                    // backTaskHandler.
                    ClientConstant.EXPIRATION_STS = DateUtil.changeUtcToBeijing(ossEntity.getSts_config().getExpiration());
                    backTaskHandler.setOssEntity(jsonObject.toString());
                }
            }

            @Override
            public void onError(String message) {
                RvmLogger.i("[系统]获取OSS_TOKEN 失败：" + message);
            }
        };
        getRubbishType = new SubscriberOnNextListener2<JsonArray>() {
            @Override
            public void onNext(JsonArray jsonArray) {
                RvmLogger.i("[系统]获取投放类型 成功：" + jsonArray);
                // The anonymous TypeToken subclass keeps the List<RubbishType> type at runtime so
                // Gson can build the typed list.
                List<RubbishType> rubbishTypeList = gson.fromJson(jsonArray, new TypeToken<List<RubbishType>>() {
                }.getType());
                UserOrderHandler.getInstance().setRubbishTypeList(rubbishTypeList);
                TransactionHandler.getInstance().sendDataToWebsocket();
            }

            @Override
            public void onError(String message) {
                RvmLogger.i("[系统]获取投放类型 失败：" + message);
            }
        };
        getRubbishPostOnNext = new SubscriberOnNextListener2<JsonObject>() {
            @Override
            public void onNext(JsonObject jsonObject) {
                RvmLogger.i("[系统]上报投放记录 成功：" + jsonObject);
                // The record is deleted from the database only after the server confirms it, so
                // records without a confirmation stay stored for handlerOfflineDataToUpload to
                // resend.
                String orderId = jsonObject.get("orderId").getAsString();
                if (!TextUtils.isEmpty(orderId)) {
                    DataSourceOperator.getInstance().queryAndDeleteDeliveryRecordFromDbByOrderId(orderId);
                }
            }

            @Override
            public void onError(String message) {
                RvmLogger.i("[系统]上报投放记录 失败：" + message);
            }
        };
        getOffLineRubbishPostOnNext = new SubscriberOnNextListener2<JsonObject>() {
            @Override
            public void onNext(JsonObject jsonObject) {
                RvmLogger.i("[系统]上报离线投放记录 成功：" + jsonObject);
                // Same confirmation rule as live postings: the stored record is removed only once
                // the server returns its order id.
                String orderId = jsonObject.get("orderId").getAsString();
                if (!TextUtils.isEmpty(orderId)) {
                    DataSourceOperator.getInstance().queryAndDeleteDeliveryRecordFromDbByOrderId(orderId);
                }
            }

            @Override
            public void onError(String message) {
                RvmLogger.i("[系统]上报离线投放记录 失败：" + message);
            }
        };
        getConfigOnNext = new SubscriberOnNextListener2<DevConfigEntity>() {
            @Override
            public void onNext(DevConfigEntity devConfigEntity) {
                // Marked as updated on every answer, including a null config.
                L88InitHandler.getInstance().setCheckTemplateUpdated(true);
                // A null config falls back to the cached file as offline; with no cached file the
                // same "0000" request is sent again.
                if (devConfigEntity == null) {
                    if (new File(Constants.SERVER_CONFIG).exists()) {
                        String readFileSdcardFile = FileUtil.readFileSdcardFile(Constants.SERVER_CONFIG);
                        DevConfigEntity savedConfig = gson.fromJson(readFileSdcardFile, DevConfigEntity.class);
                        initServerConfig(savedConfig, true, false);
                        return;
                    } else {
                        requestServerByID(RequestID.GET_CONFIG, "0000");
                        return;
                    }
                }
                RvmLogger.i("[系统]获取配置成功 配置文件：" + gson.toJson(devConfigEntity));
                // A fresh config is applied online and not first, which caches it, refreshes the
                // logo and runs every later startup step in initServerConfig.
                initServerConfig(devConfigEntity, false, false);
            }

            @Override
            public void onError(String message) {
                RvmLogger.i("[系统]获取配置错误：" + message);
                // On error the cached config is applied as offline; with no cache nothing is
                // applied and no retry is sent.
                if (new File(Constants.SERVER_CONFIG).exists()) {
                    String readFileSdcardFile = FileUtil.readFileSdcardFile(Constants.SERVER_CONFIG);
                    DevConfigEntity savedConfig = gson.fromJson(readFileSdcardFile, DevConfigEntity.class);
                    initServerConfig(savedConfig, true, false);
                }
            }
        };
        getTicketConfigOnNex = new SubscriberOnNextListener2<JsonObject>() {
            @Override
            public void onNext(JsonObject jsonObject) {
                try {
                    PrintTicketConfigEntity printTicketConfigEntity = gson.fromJson(jsonObject, PrintTicketConfigEntity.class);
                    // An answer without a peroration text is not applied as a ticket config, only
                    // logged; the same happens when parsing throws.
                    if (printTicketConfigEntity.getPerorationText() == null) {
                        RvmLogger.i("[系统]打印配置：" + jsonObject);
                        return;
                    }
                    RvmLogger.i("[系统]获取打印小票配置成功：" + jsonObject);
                    initPrintConfig(printTicketConfigEntity, false);
                } catch (Exception e) {
                    RvmLogger.i("[系统]打印配置：" + jsonObject);
                }
            }

            @Override
            public void onError(String message) {
                RvmLogger.i("[系统]获取打印小票配置错误：" + message);
                // On error the cached ticket config is applied offline, so no logo downloads
                // start.
                if (new File(Constants.PRINT_TICKET_CONFIG).exists()) {
                    String readFileSdcardFile = FileUtil.readFileSdcardFile(Constants.PRINT_TICKET_CONFIG);
                    PrintTicketConfigEntity printTicketConfigEntity = gson.fromJson(readFileSdcardFile, PrintTicketConfigEntity.class);
                    initPrintConfig(printTicketConfigEntity, true);
                }
            }
        };
        getCarbonWalletConfig = new SubscriberOnNextListener2<JsonObject>() {
            @Override
            public void onNext(JsonObject jsonObject) {
                RvmLogger.i("[系统]获取碳钱包配置成功");
                // Overwrites the static values in HttpUrls from the keys secretKey, domain,
                // storeId and itemName; each key is read without a presence check.
                if (jsonObject == null) {
                    return;
                }
                HttpUrls.secretKey = jsonObject.get("secretKey").getAsString();
                HttpUrls.TR_HOST_ADDRESS = jsonObject.get("domain").getAsString();
                HttpUrls.storeID = jsonObject.get("storeId").getAsInt();
                HttpUrls.itemName = jsonObject.get("itemName").getAsString();
            }

            @Override
            public void onError(String message) {
                RvmLogger.i("[系统]获取碳钱包配置错误：" + message);
            }
        };

        // Startup variant of the barcode version check: every path that does not start a download
        // calls getAiStatus so startup can go on; the download path and onError do not call it
        // here.
        firstCheckBarcodeUpdateVersionOnNex = new SubscriberOnNextListener2<JsonObject>() {
            @Override
            public void onNext(JsonObject jsonObject) {
                RvmLogger.i("firstCheckBarcodeUpdateVersionOnNex");

                if (jsonObject == null) {
                    AppConfigHandler.getInstance().getAiStatus(mContext, false);
                    RvmLogger.e("[系统]检查first barcode是否需要更新：JsonObject为空，终止处理");
                    return;
                }

                // server reports no result: nothing to update
                if (isResponseNoResult(jsonObject)) {
                    // Reached when the server's "result" field holds its no-result text, checked
                    // by isResponseNoResult.
                    AppConfigHandler.getInstance().getAiStatus(mContext, false);
                    RvmLogger.i("[系统]检查first barcode是否需要更新：响应为无结果，无需处理");
                    return;
                }

                CheckBarcodeUpdateVersionEntity checkBarcodeUpdateVersionEntity;
                // Gson can throw on a JSON shape that does not fit the entity; the error is logged
                // and startup goes on through getAiStatus.
                try {
                    checkBarcodeUpdateVersionEntity = gson.fromJson(jsonObject, CheckBarcodeUpdateVersionEntity.class);
                } catch (Exception e) {
                    AppConfigHandler.getInstance().getAiStatus(mContext, false);
                    RvmLogger.e("[系统]解析first barcode更新信息失败", e);
                    return;
                }

                // An answer with no version cannot be compared, so it counts as nothing to update.
                if (checkBarcodeUpdateVersionEntity == null || checkBarcodeUpdateVersionEntity.getVersion() == null) {
                    RvmLogger.i("[系统]first barcode更新信息为空或版本号未返回，无需更新");
                    AppConfigHandler.getInstance().getAiStatus(mContext, false);
                    return;
                }

                LocalConfigManager localConfigManager = LocalConfigManager.getInstance();
                LocalConfigEntity localConfigEntity = localConfigManager.getLocalConfigEntity();
                // Without a local config entity the local version cannot be read, so the update is
                // skipped.
                if (localConfigEntity == null) {
                    RvmLogger.e("[系统]first 本地配置实体为空，无法检查更新");
                    AppConfigHandler.getInstance().getAiStatus(mContext, false);
                    return;
                }

                // A missing local version or one that differs from the server's starts a download;
                // for example a local "000000" after triggerStartupBarcodeUpdate and a server
                // "000123" differ, so the list is downloaded.
                String localBarcodeVersion = localConfigEntity.getBarcodeListVersion();
                if (localBarcodeVersion == null) {
                    RvmLogger.i("[系统]first 本地版本未初始化，执行更新");
                    updateBarcodeVersionAndDownload(checkBarcodeUpdateVersionEntity, true);
                    return;
                }

                if (localBarcodeVersion.equals(checkBarcodeUpdateVersionEntity.getVersion())) {
                    RvmLogger.i("[系统]first 本地版本与服务端一致，无需更新");
                    AppConfigHandler.getInstance().getAiStatus(mContext, false);
                    return;
                }

                RvmLogger.i("[系统]first 本地版本与服务端不一致，执行更新");
                updateBarcodeVersionAndDownload(checkBarcodeUpdateVersionEntity, true);
            }

            @Override
            public void onError(String message) {
                RvmLogger.i("[系统]检查barcode是否需要更新失败：" + message);
            }
        };

        // Same decision rules as the startup check, but without getAiStatus calls, since it runs
        // outside startup and nothing waits on it.
        checkBarcodeUpdateVersionOnNex = new SubscriberOnNextListener2<JsonObject>() {
            @Override
            public void onNext(JsonObject jsonObject) {
                if (jsonObject == null) {
                    RvmLogger.e("[系统]检查barcode是否需要更新：JsonObject为空，终止处理");
                    return;
                }

                // server reports no result: nothing to update
                if (isResponseNoResult(jsonObject)) {
                    RvmLogger.i("[系统]检查barcode是否需要更新：响应为无结果，无需处理");
                    return;
                }

                CheckBarcodeUpdateVersionEntity checkBarcodeUpdateVersionEntity;
                try {
                    checkBarcodeUpdateVersionEntity = gson.fromJson(jsonObject, CheckBarcodeUpdateVersionEntity.class);
                } catch (Exception e) {
                    RvmLogger.e("[系统]解析barcode更新信息失败", e);
                    return;
                }

                // An answer with no version counts as nothing to update.
                if (checkBarcodeUpdateVersionEntity == null || checkBarcodeUpdateVersionEntity.getVersion() == null) {
                    RvmLogger.i("[系统]barcode更新信息为空或版本号未返回，无需更新");
                    return;
                }

                LocalConfigManager localConfigManager = LocalConfigManager.getInstance();
                LocalConfigEntity localConfigEntity = localConfigManager.getLocalConfigEntity();
                if (localConfigEntity == null) {
                    RvmLogger.e("[系统]本地配置实体为空，无法检查更新");
                    return;
                }

                // Same comparison as the startup check: null local or a different server version
                // starts a download with isFirst false.
                String localBarcodeVersion = localConfigEntity.getBarcodeListVersion();
                if (localBarcodeVersion == null) {
                    RvmLogger.i("[系统]本地版本未初始化，执行更新");
                    updateBarcodeVersionAndDownload(checkBarcodeUpdateVersionEntity, false);
                    return;
                }

                if (localBarcodeVersion.equals(checkBarcodeUpdateVersionEntity.getVersion())) {
                    RvmLogger.i("[系统]本地版本与服务端一致，无需更新");
                    return;
                }

                RvmLogger.i("[系统]本地版本与服务端不一致，执行更新");
                updateBarcodeVersionAndDownload(checkBarcodeUpdateVersionEntity, false);
            }

            @Override
            public void onError(String message) {
                RvmLogger.i("[系统]检查barcode是否需要更新失败：" + message);
            }
        };
        // Each returned DM code version entry is inserted into the database through
        // DataSourceOperator.
        checkDmcodeUpdateVersionOnNex = new SubscriberOnNextListener2<List<DmCodeVersionEntity>>() {
            @Override
            public void onNext(List<DmCodeVersionEntity> dmCodeVersionEntitylist) {
                RvmLogger.i("checkDmcodeUpdateVersionOnNex" + JSON.toJSONString(dmCodeVersionEntitylist));
                try {
                    // The inserts run on a new background thread, one per entry and in list order,
                    // so the calling thread does not wait for the database.
                    new Thread(() -> {
                        RvmLogger.i("[系统]解析到版本数量：" + dmCodeVersionEntitylist.size());
                        for (DmCodeVersionEntity dmCodeVersionEntity : dmCodeVersionEntitylist) {
                            DataSourceOperator.getInstance().insertDmCodToDb(dmCodeVersionEntity);
                        }
                    }).start();
                } catch (JsonSyntaxException e) {
                    RvmLogger.e("[系统]解析版本列表失败：", e);
                } catch (NullPointerException e) {
                    RvmLogger.e("[系统]版本数组字段不存在：", e);
                }
            }

            @Override
            public void onError(String message) {
                RvmLogger.i("[系统]checkDmcodeUpdateVersionOnNex 失败：" + message);
            }
        };
        uploadBarcodeVersionOnNex = new SubscriberOnNextListener2<JsonObject>() {
            @Override
            public void onNext(JsonObject jsonObject) {
                RvmLogger.i("[系统]上传机器barcode版本号成功：" + jsonObject);
            }

            @Override
            public void onError(String message) {
                RvmLogger.i("[系统]上传机器barcode版本号错误：" + message);
            }
        };
        // Shared by uploadRunningLogHttps through quitLooperAfter, which ends that thread's looper
        // after this listener runs.
        uploadRunningLogOnNex = new SubscriberOnNextListener2<JsonObject>() {
            @Override
            public void onNext(JsonObject jsonObject) {
                RvmLogger.i("[系统]上传设备运行状态日志接口成功：" + jsonObject);
            }

            @Override
            public void onError(String message) {
                RvmLogger.i("[系统]上传设备运行状态日志接口错误：" + message);
            }
        };
        // Success clears the pending box count; on error acceptNum keeps its value, so the next
        // incrBoxCapacityNum report includes the count that was not delivered.
        incrBoxCapacityNumOnNex = new SubscriberOnNextListener2<JsonObject>() {
            @Override
            public void onNext(JsonObject jsonObject) {
                RvmLogger.i("[系统]投递瓶子数量上报接口成功：" + jsonObject);
                // After a successful report the pending box count under "boxCode" is set to 0, and
                // so is "acceptNum", the count that incrBoxCapacityNum keeps.
                SharedPreferences.Editor editor = device.edit();
                editor.putInt("boxCode", 0);
                editor.putInt("acceptNum", 0);
                editor.apply();
            }

            @Override
            public void onError(String message) {
                RvmLogger.i("[系统]投递瓶子数量上报接口错误：" + message);
            }
        };
        incrPrintVoucherNumOnNex = new SubscriberOnNextListener2<JsonObject>() {
            @Override
            public void onNext(JsonObject jsonObject) {
                RvmLogger.i("[系统]打印数量上报接口成功：" + jsonObject);
                // Success sets printNum back to 0; on error the count stays and is added to by the
                // next incrPrintVoucherNum.
                SharedPreferences.Editor editor = device.edit();
                editor.putInt("printNum", 0);
                editor.apply();
            }

            @Override
            public void onError(String message) {
                RvmLogger.i("[系统]打印数量上报接口错误：" + message);
            }
        };
        resetPrintVoucherNumOnNex = new SubscriberOnNextListener2<JsonObject>() {
            @Override
            public void onNext(JsonObject jsonObject) {
                RvmLogger.i("[系统]运维员重置打印数量接口成功：" + jsonObject);
            }

            @Override
            public void onError(String message) {
                RvmLogger.i("[系统]运维员重置打印数量接口错误：" + message);
            }
        };
        getWeightSettingOnNex = new SubscriberOnNextListener2<JsonObject>() {
            @Override
            public void onNext(JsonObject jsonObject) {
                RvmLogger.i("[系统]获取重量配置接口成功：" + jsonObject);
                // Only an answer with weightOffset changes Constants.weightCorrection; otherwise
                // the previous correction stays in use.
                if (jsonObject != null && jsonObject.has("weightOffset")) {
                    Constants.weightCorrection = jsonObject.get("weightOffset").getAsInt();
                }
            }

            @Override
            public void onError(String message) {
                RvmLogger.i("[系统]获取重量配置接口错误：" + message);
            }
        };
        updateBarcodesOnNex = new SubscriberOnNextListener2<JsonObject>() {
            @Override
            public void onNext(JsonObject jsonObject) {
                RvmLogger.i("[系统]更新条形码接口成功：" + jsonObject);
            }

            @Override
            public void onError(String message) {
                RvmLogger.i("[系统]更新条形码接口接口错误：" + message);
            }
        };
        uploadSorterPictureOnNext = new SubscriberOnNextListener2<JsonObject>() {
            @Override
            public void onNext(JsonObject jsonObject) {
                RvmLogger.i("[系统]上传分控器图片接口成功：" + jsonObject);
            }

            @Override
            public void onError(String message) {
                RvmLogger.i("[系统]上传分控器图片接口错误：" + message);
            }
        };
        paymentMethodOnNex = new SubscriberOnNextListener2<JsonObject>() {
            @Override
            public void onNext(JsonObject jsonObject) {
                RvmLogger.i("[系统]获取支付方式信息接口成功：" + jsonObject);
                // The entity is set on PaymentMethodManager and then saved by it, in that order.
                PaymentMethodEntity paymentMethodEntity = gson.fromJson(jsonObject, PaymentMethodEntity.class);
                PaymentMethodManager.getInstance().setPaymentMethodEntity(paymentMethodEntity);
                PaymentMethodManager.getInstance().savePaymentMethodEntity();
            }

            @Override
            public void onError(String message) {
                RvmLogger.i("[系统]获取支付方式信息接口错误：" + message);
            }
        };
        reportExceptionDataOnNex = new SubscriberOnNextListener2<JsonObject>() {
            @Override
            public void onNext(JsonObject jsonObject) {
                RvmLogger.i("[系统]上传设备告警信息成功：" + jsonObject);
                // After a successful report the inside lamp is switched off unless a bottle is
                // being detected or the machine runs in maintenance mode.
                if (!L88LogicHandler.getInstance().isBottleDetecting() && !ClientConstant.isRunInMaintenanceModel) {

                    L88CheckStatusHandler.getInstance().powerOnInsideLamp(false);
                }
            }

            @Override
            public void onError(String message) {
                // On error only the bottle-detection check applies, so the lamp is switched off in
                // maintenance mode too.
                if (!L88LogicHandler.getInstance().isBottleDetecting()) {

                    L88CheckStatusHandler.getInstance().powerOnInsideLamp(false);
                }
                RvmLogger.i("[系统]上传设备告警信息错误：" + message);
            }
        };
    }

    /**
     * Applies a config and runs the startup steps that follow it. isOffline marks a cached config:
     * it is not rewritten and BRAND_LOGO points at the cached logo file. When isOffline or isFirst
     * is true the method returns after the ticket config request, before the barcode, third-party
     * and DM-code steps.
     */
    private void initServerConfig(DevConfigEntity devConfigEntity, boolean isOffline, boolean isFirst) {

        RvmLogger.i("initServerConfig isOffline:" + isOffline + " isFirst:" + isFirst);
        // The config is applied to AppConfigHandler first, because the logo and language steps
        // below read it back from there.
        AppConfigHandler.getInstance().setDevConfigEntity(mContext, devConfigEntity, isOffline, isFirst);
        if (!isOffline) {
            FileUtil.writeFileSdcardFile(Constants.SERVER_CONFIG, gson.toJson(devConfigEntity));
            // A fresh config is cached first; a non-empty "logo" entry in viewPicture then
            // replaces the cached logo file with a new download.
            JsonObject jsonObject = AppConfigHandler.getInstance().getDevConfigEntity().getAppViewConfig().getViewPicture();
            if (jsonObject != null) {
                String logo = jsonObject.get("logo").getAsString();
                RvmLogger.i("logo:" + logo);
                if (!TextUtils.isEmpty(logo)) {
                    downloadLogo(logo, false);
                }
            }
        } else {
            // Offline configs never download: BRAND_LOGO is pointed at the cached logo.jpg.
            downloadLogo(null, true);
        }

        // Without view languages the method stops here, so no ticket config is requested and none
        // of the later startup steps run.
        if (AppConfigHandler.getInstance().getViewLanguages() == null) {
            RvmLogger.i("AppConfigHandler.getInstance().getViewLanguages()为null");
            return;
        }
        DevConfigEntity.AppViewConfig.ViewLanguages.LanguageContent languageContent = AppConfigHandler.getInstance().getViewLanguages().getLanguageContent();
        // The service phone in Constants is replaced only by a non-empty text; otherwise the value
        // from the device info stays.
        if (languageContent != null && !TextUtils.isEmpty(languageContent.getServiceContentText())) {
            Constants.SEVICE_PHONE = languageContent.getServiceContentText();
        }
        // The ticket config is requested for every config that reaches this point, cached or
        // fresh.
        requestServerByID(RequestID.GET_TICKET_CONFIG);
        L88CheckStatusHandler.getInstance().getDistance();
        RvmLogger.i("[BackendRequestHandler] TomRobots server enabled：" + L88ThrHttpMethods.getInstance().checkOpenTomRobotsService());
        RvmLogger.i("[BackendRequestHandler] ThirdApi server enabled：" + L88ThrHttpMethods.getInstance().checkOpenThirdApi());
        // Startup steps after this point need a fresh server config.
        if (isFirst || isOffline) {
            return;
        }
        // If the QR code scanner is not "open" (any case), both barcode database checks are marked
        // as updated and startup goes straight to getAiStatus.
        if (!("open".equalsIgnoreCase(devConfigEntity.getHardwareSetting().getQrCodeScanner()))) {
            L88InitHandler.getInstance().setCheckBarcodeDatabaseUpdated(true);
            L88InitHandler.getInstance().setCheckThirdBarcodeDatabaseUpdated(true);
            RvmLogger.i("AppConfigHandler.getInstance().enabledBarcodeCheck()" + AppConfigHandler.getInstance().enabledBarcodeCheck());
            AppConfigHandler.getInstance().getAiStatus(mContext, false);
        }
        // Third-party API open: its server address is set, INIT_RVM is sent (its answer starts the
        // third-party barcode fetch) and the cron status is sent.
        if (L88ThrHttpMethods.getInstance().checkOpenThirdApi()) {
            RvmLogger.i("ThirdPartyApiServer:" + devConfigEntity.getThirdPartyApiServer());
            L88ThrHttpMethods.getInstance().setThirdPartyApiServer(devConfigEntity.getThirdPartyApiServer());
            requestServerByID(BackendRequestHandler.RequestID.INIT_RVM);
            StatusHandler.getInstance().sendCronStatus();
        } else {
            // Without the third-party API that check is marked as passed, and the own barcode list
            // is force-refreshed only when the tomrobots service is open.
            L88InitHandler.getInstance().setCheckThirdServerConnected(true);
            if (L88ThrHttpMethods.getInstance().checkOpenTomRobotsService()) {
                triggerStartupBarcodeUpdate();
            }
        }
        // The stored DM code version is wrapped in a one-element array, which the varargs
        // parameter receives as param.
        String[] dmCodeVersion={LocalConfigManager.getInstance().getLocalConfigEntity().getDmCodeVersion()};
        try{
            // An exception while starting the request is only logged, and dmCodeTask below runs in
            // either case.
            getInstance().requestServerByID(BackendRequestHandler.RequestID.CHECK_DMCODE_VERSION, dmCodeVersion);
        }catch (Exception e){
            RvmLogger.e("检查DM码版本异常："+e);
        }
        StatusHandler.getInstance().dmCodeTask();
    }

    /**
     * Dispatches on reqId; an id without a case, such as UPLOAD_OFFLINE_RECORD or
     * Upload_Running_Log, sends nothing. MANAGE_LOGIN reads two params, UPLOAD_RECORD three,
     * Report_Exception_Data four, and each config, version or barcode request one; fewer throws
     * ArrayIndexOutOfBoundsException.
     */
    public void requestServerByID(int reqId, String... param) {
        LogHandler.d("[BackendRequestHandler.requestServerById()] requestId: " + reqId);
        switch (reqId) {
            case RequestID.MACHINE_LOGIN: {
                RvmLogger.i("[BackendRequestHandler.requestServerByID] request=MACHINE_LOGIN");
                // The MAC address is passed for two of the login parameters, followed by the app
                // and firmware versions.
                HttpMethods.getInstance().appLogin(new ProgressSubscriber<>(devLoginOnNext, mContext), Constants.MAC_ADDRESS, Constants.MAC_ADDRESS, appVersion, Constants.FIRMWARE_VERSION);
                break;
            }
            case RequestID.ERROR_MACHINE_LOGIN: {
                HttpMethods.getInstance().appLogin(new ProgressSubscriber<>(errorDevLoginOnNext, mContext), Constants.MAC_ADDRESS, Constants.MAC_ADDRESS, appVersion, Constants.FIRMWARE_VERSION);
                break;
            }
            case RequestID.MACHINE_AD: {
                // A configured dashboard replaces the device ad endpoint; both answers go to
                // getAdOnNext.
                if (Constants.isDashboardConfigured()) {
                    RvmLogger.i("[BackendRequestHandler.requestServerByID] request=MACHINE_AD (dashboard: " + Constants.getDashboardBaseUrl() + ")");
                    HttpMethods.getInstance().getDashboardAd(new ProgressSubscriber<>(getAdOnNext, mContext));
                    break;
                }
                RvmLogger.i("[BackendRequestHandler.requestServerByID] request=MACHINE_AD");
                HttpMethods.getInstance().getDeviceAd(new ProgressSubscriber<>(getAdOnNext, mContext));
                break;
            }
            case RequestID.USER_PHONE_LOGIN: {
                // Phone and QR logins switch on the lamp, check device and scanner through
                // beforeLogin and set the PROCESSING workflow before the request is sent.
                beforeLogin();
                L88LogicHandler.getInstance().setWorkFlow(ClientConstant.WorkFlow.PROCESSING);
                HttpMethods.getInstance().loginByPhone(new ProgressSubscriber<>(getUserInfoOnNext, mContext), userPhoneNo, "");
                break;
            }
            case RequestID.USER_SCAN_QR_LOGIN: {
                beforeLogin();
                L88LogicHandler.getInstance().setWorkFlow(ClientConstant.WorkFlow.PROCESSING);
                HttpMethods.getInstance().loginByBackScan2(new ProgressSubscriber<>(getUserInfoOnNext, mContext), userQRCode);
                break;
            }
            case RequestID.GET_DEPOSIT_TYPE: {
                HttpMethods.getInstance().getDeviceBoxAndType(new ProgressSubscriber<>(getRubbishType, mContext));
                break;
            }
            case RequestID.GET_OSS_TOKEN: {
                HttpMethods.getInstance().getOSSSts(new ProgressSubscriber<>(getOssOnNext, mContext));
                break;
            }
            case RequestID.MANAGE_LOGIN: {
                // Maintenance login reads the account from param[0] and the password from param[1]
                // and does not set the PROCESSING workflow.
                beforeLogin();
                HttpMethods.getInstance().recyclerLoginByPhone(new ProgressSubscriber<>(getUserInfoOnNext, mContext), param[0], param[1]);
                break;
            }
            case RequestID.UPLOAD_RECORD:
                // Without a logged-in user the record is not posted.
                if (commonUserEntity == null) return;
                // The write-off code is the device id directly followed by the order's write-off
                // code.
                String codeWiOff = Constants.YYY_DEVICE_ID + UserOrderHandler.getInstance().getWriteOffCode();
                // param[0], param[1] and param[2] fill the content, detail and last arguments of
                // rubbishPosting3; the user token comes from the logged-in account.
                HttpMethods.getInstance().rubbishPosting3(new ProgressSubscriber<>(getRubbishPostOnNext, mContext), UserOrderHandler.getInstance().getOrderId(),
                        codeWiOff, "" + DateUtil.getTimestamp(), param[0], commonUserEntity.getApp_user_token(), param[1], param[2]);
                break;
            case RequestID.VISITOR_LOGIN: {
                beforeLogin();
                L88LogicHandler.getInstance().setWorkFlow(ClientConstant.WorkFlow.PROCESSING);
                // With the tomrobots service open the public account is logged in and the answer
                // continues through getUserInfoOnNext; otherwise the deposit starts at once and
                // commonUserEntity keeps its earlier value.
                if (L88ThrHttpMethods.getInstance().checkOpenTomRobotsService()) {
                    HttpMethods.getInstance().loginByPublicAccount(new ProgressSubscriber<>(getUserInfoOnNext, mContext));
                } else {
                    RvmLogger.i("[BackendRequestHandler.requestServerByID] machine does not report to the tomrobots backend — starting the deposit without a visitor login");
                    beginDepositAfterLogin();
                }
                break;
            }
            case RequestID.GET_CONFIG: {
                // The answer, or its absence, is handled by getConfigOnNext, which can fall back
                // to the cached config or send this request again.
                L88HttpMethods.getInstance().checkConfigVersion(new ProgressSubscriber<>(getConfigOnNext, mContext), param[0]);
                break;
            }
            case RequestID.GET_TICKET_CONFIG: {
                L88HttpMethods.getInstance().getVoucherConfig(new ProgressSubscriber<>(getTicketConfigOnNex, mContext));
                break;
            }
            case RequestID.GET_CARBON_WALLET_CONFIG: {
                L88HttpMethods.getInstance().getCarbonWalletConfig(new ProgressSubscriber<>(getCarbonWalletConfig, mContext));
                break;
            }
            case RequestID.INIT_RVM: {
                // The default message channel is started together with the request, without
                // waiting for the init answer.
                L88ThrHttpMethods.getInstance().rvmInit(new ProgressSubscriber<>(rvmInitOnNext, mContext));
                ThrMessageChannelHandler.getInstance().startDefaultChannel();
                break;
            }
            case RequestID.Check_Barcode_Update_Version: {
                L88HttpMethods.getInstance().checkBarcodeUpdateVersion(new ProgressSubscriber<>(checkBarcodeUpdateVersionOnNex, mContext), param[0]);
                break;
            }
            case RequestID.CHECK_DMCODE_VERSION: {
                L88HttpMethods.getInstance().checkDmcodeUpdateVersion(new ProgressSubscriber<>(checkDmcodeUpdateVersionOnNex, mContext), param[0]);
                break;
            }
            case RequestID.Upload_Barcode_Version: {
                // These requests are built without a context, using the ProgressSubscriber
                // constructor that takes only a listener.
                L88HttpMethods.getInstance().uploadBarcodeVersion(new ProgressSubscriber<>(uploadBarcodeVersionOnNex), param[0]);
                break;
            }
            case RequestID.Weight_Setting: {
                L88HttpMethods.getInstance().getWeightSetting(new ProgressSubscriber<>(getWeightSettingOnNex));
                break;
            }
            case RequestID.Update_Barcodes: {
                L88HttpMethods.getInstance().updateBarcodes(new ProgressSubscriber<>(updateBarcodesOnNex), param[0]);
                break;
            }
            case RequestID.Payment_Method: {
                L88HttpMethods.getInstance().getPaymentMethod(new ProgressSubscriber<>(paymentMethodOnNex));
                break;
            }
            case RequestID.Report_Exception_Data: {
                // The same four values go to both the own backend and the third-party handler;
                // only the own backend's answer reaches reportExceptionDataOnNex.
                L88HttpMethods.getInstance().reportExceptionData(new ProgressSubscriber<>(reportExceptionDataOnNex),
                        param[0], param[1], param[2], param[3]);
                BackendRequestThrHandler.getInstance().reportExceptionData(param[0], param[1], param[2], param[3]);
                break;
            }
            case RequestID.First_Check_Barcode_Update_Version: {
                L88HttpMethods.getInstance().checkBarcodeUpdateVersion(new ProgressSubscriber<>(firstCheckBarcodeUpdateVersionOnNex, mContext), param[0]);
                break;
            }
            case BackendRequestHandler.RequestID.RELOAD_RVM_INIT_DATA: {
                // Uses the same rvmInit call as INIT_RVM but does not start the default message
                // channel.
                L88ThrHttpMethods.getInstance().rvmInit(new ProgressSubscriber<>(rvmReloadInitDataOnNext, mContext));
                break;
            }
        }
    }

    /**
     * Looper.prepare and Looper.loop keep this worker thread alive with its own looper while the
     * subscriber runs; the loop quits once the request reports a result or an error.
     */
    public void uploadRunningLogHttps(UploadRunningLogEntity uploadRunningLogEntity) {
        new Thread(() -> {
            Looper.prepare();
            // The listener is wrapped so the looper prepared on this thread quits after the
            // result, which lets Looper.loop return and the thread end.
            L88HttpMethods.getInstance().uploadRunningLog(new ProgressSubscriber<>(quitLooperAfter(uploadRunningLogOnNex, Looper.myLooper())), uploadRunningLogEntity);
            Looper.loop();
        }).start();
    }

    /**
     * Wraps a listener so its looper quits after either callback; the finally blocks make it quit
     * even when the wrapped listener throws.
     */
    private SubscriberOnNextListener2<JsonObject> quitLooperAfter(SubscriberOnNextListener2<JsonObject> listener, Looper looper) {
        return new SubscriberOnNextListener2<JsonObject>() {
            @Override
            public void onNext(JsonObject jsonObject) {
                try {
                    listener.onNext(jsonObject);
                } finally {
                    // quitSafely lets messages already due run before the loop ends, so nothing
                    // queued before the result is dropped.
                    looper.quitSafely();
                }
            }

            @Override
            public void onError(String message) {
                try {
                    listener.onError(message);
                } finally {
                    looper.quitSafely();
                }
            }
        };
    }

    /**
     * For orderId "A&B" the write-off part is "B"; with no "&", indexOf gives -1, so substring(0)
     * keeps the whole order id.
     */
    public void postingByOffline(String orderId, String delivery_content, String rvmDetail, String user_token,
                                 String loginType, String loginValue, String timeMills) {
        // The stored key is the order id, "&", then the device id and the record's own write-off mark.
        String codeWiOff = orderId.substring(orderId.indexOf("&") + 1);
        // Answers go to getOffLineRubbishPostOnNext, which deletes the stored record once the
        // server returns its order id.
        HttpMethods.getInstance().postingByOffline3(new ProgressSubscriber<>(getOffLineRubbishPostOnNext, mContext), orderId, codeWiOff,
                timeMills, delivery_content, user_token, rvmDetail, loginType, loginValue);
    }

    /**
     * Adds to the unreported total in "device" and reports the whole total, not just incrNum, so a
     * failed report is made up by the next one.
     */
    public void incrBoxCapacityNum(Integer incrNum, String serialNumber) {
        // Example: acceptNum 0 and incrNum 3 stores and sends 3; if that fails it stays 3, so
        // incrNum 2 next stores and sends 5, and a success sets it back to 0.
        int i = device.getInt("acceptNum", 0);
        i += incrNum;
        SharedPreferences.Editor edit = device.edit();
        edit.putInt("acceptNum", i);
        edit.apply();
        HttpMethods.getInstance().incrBoxCapacityNum(new ProgressSubscriber<>(incrBoxCapacityNumOnNex, mContext), i, serialNumber);
    }

    /**
     * Same running-total rule as incrBoxCapacityNum, using printNum, which
     * incrPrintVoucherNumOnNex sets back to 0 on success.
     */
    public void incrPrintVoucherNum(Integer incrNum) {
        int i = device.getInt("printNum", 0);
        i += incrNum;
        SharedPreferences.Editor edit = device.edit();
        edit.putInt("printNum", i);
        edit.apply();
        HttpMethods.getInstance().incrPrintVoucherNum(new ProgressSubscriber<>(incrPrintVoucherNumOnNex, mContext), i);
    }

    /**
     * Only tells the server to reset; the local printNum counter is not touched here.
     */
    public void resetPrintVoucherNum() {
        HttpMethods.getInstance().resetPrintVoucherNum(new ProgressSubscriber<>(resetPrintVoucherNumOnNex));
    }

    public List<AdEntity> getBannerList() {
        return this.bannerList;
    }

    public List<AdEntity> getScreenAdList() {
        return this.screenAdList;
    }

    /**
     * Rebuilds the two ad lists from the JSON array. Null or empty input returns at once and
     * leaves the current lists on screen. Online input is cached first; every ad whose local file
     * is missing is collected, downloaded when online, and UPDATE_AD is posted when either list
     * has entries.
     */
    private void parseAdJsonToDisplay(JsonArray jsonArray, boolean isOnline) {
        RvmLogger.i("[BackendRequestHandler.parseAdJsonToDisplay] haveNet=" + isOnline + " jsonArraySize=" + (jsonArray == null ? "null" : jsonArray.size()));
        if (jsonArray == null || jsonArray.size() <= 0) {
            RvmLogger.w("[BackendRequestHandler.parseAdJsonToDisplay] jsonArray empty or null - nothing to display");
            return;
        }
        // Only online data is written to the cache, so an offline parse never overwrites it.
        if (isOnline) {
            FileUtil.writeFileSdcardFile(Constants.AD_CACHE_DIR, jsonArray.toString());
        }
        // Lists are cleared after the empty check, so a parse with ads but none of the two modules
        // leaves both lists empty and posts no UPDATE_AD.
        if (bannerList.size() > 0) bannerList.clear();
        if (screenAdList.size() > 0) screenAdList.clear();

        List<String> adList = new ArrayList<>();
        int skipped = 0;
        int missingLocal = 0;
        for (int i = 0; i < jsonArray.size(); i++) {
            if (gson == null) gson = new Gson();
            AdEntity adEntity = gson.fromJson(jsonArray.get(i), AdEntity.class);
            String module = adEntity.getModule();
            List<AdEntity> target;
            // Only the two module names are shown; any other module is counted as skipped and not
            // downloaded.
            if ("app-banner".equals(module)) {
                target = bannerList;
            } else if ("app-screen".equals(module)) {
                target = screenAdList;
            } else {
                skipped++;
                RvmLogger.d("[BackendRequestHandler.parseAdJsonToDisplay] skip module=" + module + " name=" + adEntity.getAdvertName());
                continue;
            }
            // The id is the ad's position in its own list, so banners and screen ads are each
            // numbered from 0.
            adEntity.setId(target.size());
            if (adEntity.getImgHref().endsWith("mp4")) {
                if (!adEntity.getImgHref().startsWith("http")) {
                    adEntity.setImgHref("https:" + adEntity.getImgHref());
                }
            } else if (!adEntity.getImgHref().startsWith("http")) {
                adEntity.setImgHref("https:" + adEntity.getImgHref() + "?x-oss-process=image/resize,w_1080,h_1920,m_fill/auto-orient,1/quality,q_70");
            } else {
                adEntity.setImgHref(adEntity.getImgHref() + "?x-oss-process=image/resize,w_1080,h_1920,m_fill/auto-orient,1/quality,q_70");
            }
            target.add(adEntity);

            // The local cache path is derived from the rewritten link, suffix included, so it
            // matches the link the download uses.
            String localPath = SystemFuncHandler.getInstance().getLocalFilePath(adEntity.getImgHref());
            adEntity.setLocalCache(localPath);
            boolean fileExists = new File(localPath).exists();
            RvmLogger.i("[BackendRequestHandler.parseAdJsonToDisplay] ad module=" + module + " name=" + adEntity.getAdvertName()
                    + " type=" + adEntity.getAdvertType() + " href=" + adEntity.getImgHref() + " localPath=" + localPath + " exists=" + fileExists);
            if (!fileExists) {
                missingLocal++;
                adList.add(adEntity.getImgHref());
            }
        }
        RvmLogger.i("[BackendRequestHandler.parseAdJsonToDisplay] parsed banners=" + bannerList.size()
                + " screen=" + screenAdList.size() + " skipped=" + skipped
                + " missingLocalFile=" + missingLocal + " toDownload=" + adList.size());
        // Online, the download list is handed over even when empty; offline, missing files are
        // only reported.
        if (isOnline) {
            SystemFuncHandler.getInstance().downloadVideoFile(adList);
        } else if (!adList.isEmpty()) {
            RvmLogger.w("[BackendRequestHandler.parseAdJsonToDisplay] no network, " + adList.size()
                    + " ad files are missing locally and cannot be downloaded now");
        }
        if (bannerList.size() > 0 || screenAdList.size() > 0) {
            EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.UPDATE_AD));
        } else {
            RvmLogger.w("[BackendRequestHandler.parseAdJsonToDisplay] no ads after parsing - UPDATE_AD event not posted");
        }
    }

    /**
     * Waits 30 seconds on the io scheduler, then sends MACHINE_LOGIN on the main thread; each
     * failed login schedules one such timer while loginRetryCount allows it.
     */
    public void requestDevLoginDelay() {
        Observable.timer(30, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Long aLong) {
                        requestServerByID(RequestID.MACHINE_LOGIN);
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
     * Uploads one image through OSS and updates its database record from the result. Without an
     * OSS client it reloads cached device info when the token is empty, requests a token and
     * returns without uploading, so a later call has to try again.
     */
    public void uploadMonitorImgByOss(final String localPath, final String objectName, boolean remove) {
        if (OssUploadFile.getInstance().getOss() == null) {
            RvmLogger.i("error1");
            if (StringUtils.isEmpty(Constants.DEVICE_TOKEN) && new File(Constants.CLIENT_DEVICE_INFO).exists()) {
                String deviceInfoJson = FileUtil.readFileSdcardFile((Constants.CLIENT_DEVICE_INFO));
                DeviceInfo deviceInfo = JSON.parseObject(deviceInfoJson, DeviceInfo.class);
                BackendRequestHandler.getInstance().handlerDeviceInfo(deviceInfo, true);
            }
            LogHandler.i("[BackendRequestHandler.uploadMonitorImgByOss] GET_OSS_TOKEN");
            BackendRequestHandler.getInstance().requestServerByID(BackendRequestHandler.RequestID.GET_OSS_TOKEN);
            return;
        }
        // claim reserves the object name; both callbacks release it, so the same object can be
        // submitted again once its upload has finished.
        if (!UploadInFlightGuard.getInstance().claim(objectName)) {
            // Duplicate submit for the same object — skip so the image is not sent twice.
            LogHandler.i("[BackendRequestHandler.uploadMonitorImgByOss] already in flight, not sent twice: " + objectName);
            return;
        }
        OssUploadFile.getInstance().uploadFile(objectName, localPath, null, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                RvmLogger.i("[BackendRequestHandler]图片 " + OssUploadFile.getInstance().getRemoteUrl(objectName) + "上传成功");
                // The record is looked up by the object key of the finished request and handled
                // with the remove flag the caller passed.
                DataSourceOperator.getInstance().getMonitorImgDao().queryAndDeleteMonitorImgEntityFromDb(request.getObjectKey(), remove);
                UploadInFlightGuard.getInstance().release(objectName);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // Released before any branch below, so every failure path frees the object name.
                UploadInFlightGuard.getInstance().release(objectName);
                String value = "";
                if (clientException != null) {
                    value = clientException.getMessage();
                    RvmLogger.i("[BackendRequestHandler]图片 上传失败  客户端错误：" + value);

                    // Client errors whose message names a directory, a closed stream or an invalid
                    // object key delete the record; any other client error leaves it unchanged for
                    // a later upload.
                    if (value.contains("directory") || value.contains("Stream Closed") || value.contains("The object key is invalid")) {
                        DataSourceOperator.getInstance().getMonitorImgDao().queryAndDeleteMonitorImgEntityFromDb(request.getObjectKey(), remove);
                    }
                    return;
                }
                // A service error is stored as its error code and message joined together.
                if (serviceException != null) {
                    RvmLogger.i("[BackendRequestHandler]图片 上传失败  服务器错误码：" + serviceException.getErrorCode() + " 服务器错误原因：" + serviceException.getMessage());
                    value = serviceException.getErrorCode() + "；" + serviceException.getMessage();
                }

                // Service failures update the record with the error text; when both exceptions are
                // null the stored text is empty.
                DataSourceOperator.getInstance().getMonitorImgDao().queryAndUpdateMonitorImgEntityFromDb(request.getObjectKey(), value);
            }
        });
    }

    /**
     * Static variant for sorter pictures: it has no in-flight guard and does not reload device
     * info when the OSS client is missing. After a successful upload it clears the sorter flag,
     * switches the lamp and AI camera off unless a bottle is being detected, and reports the
     * remote link when isSorterPicture is true.
     */
    public static void uploadSorterPictureByOss(final String localPath, final String objectName, boolean remove, boolean isSorterPicture) {
        if (OssUploadFile.getInstance().getOss() == null) {
            LogHandler.i("[BackendRequestHandler.uploadSorterPictureByOss] GET_OSS_TOKEN");
            BackendRequestHandler.getInstance().requestServerByID(BackendRequestHandler.RequestID.GET_OSS_TOKEN);
            return;
        }
        OssUploadFile.getInstance().uploadFile(objectName, localPath, null, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                RvmLogger.i("[BackendRequestHandler]图片 " + OssUploadFile.getInstance().getRemoteUrl(objectName) + "上传成功");
                DataSourceOperator.getInstance().getMonitorImgDao().queryAndDeleteMonitorImgEntityFromDb(request.getObjectKey(), remove);
                ClientConstant.isUploadSorterPicture = false;
                if (!L88LogicHandler.getInstance().isBottleDetecting()) {
                    L88CheckStatusHandler.getInstance().powerOnInsideLamp(false);
                    // Uses the singleton's mContext, so initRequestOnNext has to have run before
                    // an upload finishes.
                    AiCameraHandler.getInstance().openAndCloseAiCamera(BackendRequestHandler.getInstance().mContext, false);
                }
                if (isSorterPicture) {
                    try {
                        // Exceptions from the report are only logged so that the upload's success
                        // handling is not cut short.
                        BackendRequestHandler.getInstance().uploadSorterPicture(OssUploadFile.getInstance().getRemoteUrl(objectName));
                    } catch (Exception e) {
                        RvmLogger.i(JSON.toJSONString(e));

                    }
                }
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                String value = "";
                if (clientException != null) {
                    value = clientException.getMessage();
                    RvmLogger.i("[BackendRequestHandler]图片 上传失败  客户端错误：" + value);
                    if (value.contains("directory") || value.contains("Stream Closed") || value.contains("The object key is invalid")) {
                        DataSourceOperator.getInstance().getMonitorImgDao().queryAndDeleteMonitorImgEntityFromDb(request.getObjectKey(), remove);
                    }
                    return;
                }
                if (serviceException != null) {
                    RvmLogger.i("[BackendRequestHandler]图片 上传失败  服务器错误码：" + serviceException.getErrorCode() + " 服务器错误原因：" + serviceException.getMessage());
                    value = serviceException.getErrorCode() + "；" + serviceException.getMessage();
                }
                DataSourceOperator.getInstance().getMonitorImgDao().queryAndUpdateMonitorImgEntityFromDb(request.getObjectKey(), value);
            }
        });
    }

    /**
     * Resends stored images first, then stored delivery records. If the OSS client is missing at
     * the first image, it requests a token and returns, so the delivery records are skipped too;
     * with no stored images the records are sent regardless of OSS.
     */
    public void handlerOfflineDataToUpload() {
        List<MonitorImgEntity> monitorImgEntities = DataSourceOperator.getInstance().getMonitorImgDao().queryMonitorImgEntityFormDb();
        for (MonitorImgEntity monitorImgEntity : monitorImgEntities) {
            if (OssUploadFile.getInstance().getOss() == null) {
                if (StringUtils.isEmpty(Constants.DEVICE_TOKEN) && new File(Constants.CLIENT_DEVICE_INFO).exists()) {
                    String deviceInfoJson = FileUtil.readFileSdcardFile((Constants.CLIENT_DEVICE_INFO));
                    DeviceInfo deviceInfo = JSON.parseObject(deviceInfoJson, DeviceInfo.class);
                    BackendRequestHandler.getInstance().handlerDeviceInfo(deviceInfo, true);
                }
                LogHandler.i("[BackendRequestHandler.handlerOfflineDataToUpload] GET_OSS_TOKEN");
                BackendRequestHandler.getInstance().requestServerByID(BackendRequestHandler.RequestID.GET_OSS_TOKEN);
                return;
            }
            final String imgFilePath = monitorImgEntity.getImgLocalSavePath();
            final String objectName = monitorImgEntity.getOssObjectKey();

            // A null target is treated as 0; 1 sends the image through the third-party handler on
            // the UI thread, anything else through uploadMonitorImgByOss with remove set to true.
            if (monitorImgEntity.getToService() == null) {
                monitorImgEntity.setToService(0);
            }
            if (monitorImgEntity.getToService() == 1) {
                UIThreadHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BackendRequestThrHandler.getInstance().uploadImage(imgFilePath, objectName);
                    }
                });
            } else {
                BackendRequestHandler.getInstance().uploadMonitorImgByOss(imgFilePath, objectName, true);
            }
        }

        List<DeliveryRecordEntity> deliveryRecordEntities = DataSourceOperator.getInstance().getDeliveryRecordFromDb();
        for (DeliveryRecordEntity deliveryRecordEntity : deliveryRecordEntities) {
            // Records with a null or 0 target go to the own backend through postingByOffline; any
            // other target is sent only while the third-party API is open and otherwise stays in
            // the database.
            if (deliveryRecordEntity.getToPostService() == null || deliveryRecordEntity.getToPostService() == 0) {
                BackendRequestHandler.getInstance().postingByOffline(
                        deliveryRecordEntity.getOrder_id(), deliveryRecordEntity.getDelivery_content(),
                        deliveryRecordEntity.getRvmDetail(), deliveryRecordEntity.getUser_token(),
                        deliveryRecordEntity.getLoginType(), deliveryRecordEntity.getLoginValue(), "" + deliveryRecordEntity.getTime_mills());
            } else {
                if (L88ThrHttpMethods.getInstance().checkOpenThirdApi()) {
                    String rvmDetail = deliveryRecordEntity.getRvmDetail();
                    PostingEntity postingEntity = gson.fromJson(rvmDetail, PostingEntity.class);
                    // A record whose detail has no voucher id is deleted without being sent.
                    if (postingEntity.getVoucherId() == null) {
                        RvmLogger.i("[BackendRequestHandler]投递记录未上报，voucherId为null，无法上传");
                        DataSourceOperator.getInstance().deleteDeliveryRecordFromDb(deliveryRecordEntity);
                        continue;
                    }
                    // The stored detail JSON is passed through as it is.
                    BackendRequestThrHandler.getInstance().postUserData(deliveryRecordEntity.getRvmDetail());
                }
            }
        }
    }

    /**
     * Reports an uploaded sorter picture as running data of type "sorterPicture" for the current
     * sorter picture order id. The body has the form
     * {"list":[{"advertType":"img","imgHref":link}],"updateTime":"yyyy-MM-dd HH:mm:ss"} and is
     * sent as a string.
     */
    private void uploadSorterPicture(String imgHref) {
        String type = DeviceUploadTypeEnum.sorterPicture.name();
        String id = L88LogicHandler.getInstance().getSorterPictureOrderId();

        //创建一个JsonArray对象
        JsonArray jsonArray = new JsonArray();
        //创建一个JsonObject对象
        JsonObject advert = new JsonObject();
        advert.addProperty("advertType", "img");
        advert.addProperty("imgHref", imgHref);
        jsonArray.add(advert);

        JsonObject jsonObject = new JsonObject();
        jsonObject.add("list", jsonArray);
        jsonObject.addProperty("updateTime", DateUtil.getTimeByFormat("yyyy-MM-dd HH:mm:ss"));
        RvmLogger.i("[系统]上传分控器图片参数：" + jsonObject);
        // The same looper pattern as uploadRunningLogHttps; the looper quits once the request reports back.
        new Thread(() -> {
            Looper.prepare();
            // Runs on a worker thread with its own looper, which quitLooperAfter ends once the
            // upload reports back.
            L88HttpMethods.getInstance().uploadRunningData(new ProgressSubscriber<>(quitLooperAfter(uploadSorterPictureOnNext, Looper.myLooper()), mContext), id, type, jsonObject.toString());
            Looper.loop();
        }).start();
    }

    /**
     * Every config becomes the active ticket config; only an online one is cached and has its
     * logos downloaded. The icon logos come from viewPicture, keyed by the first type code of the
     * first and second device box types.
     */
    public void initPrintConfig(PrintTicketConfigEntity printTicketConfigEntity, boolean isOffline) {
        AppConfigHandler.getInstance().setPrintTicketConfigEntity(printTicketConfigEntity);
        gson = new Gson();
        if (!isOffline) {
            FileUtil.writeFileSdcardFile(Constants.PRINT_TICKET_CONFIG, gson.toJson(printTicketConfigEntity));
            // Depends on a server config already being set in AppConfigHandler, since its view
            // picture and box types are read here.
            JsonObject viewPicture = AppConfigHandler.getInstance().getDevConfigEntity().getAppViewConfig().getViewPicture();
            RvmLogger.i("jsonObject:" + gson.toJson(viewPicture));
            List<DevConfigEntity.DeviceBoxType> deviceBoxTypeS = AppConfigHandler.getInstance().getDeviceBoxTypeS();
            RvmLogger.i("deviceBoxTypes:" + gson.toJson(deviceBoxTypeS));
            String icon1Logo = "";
            String icon2Logo = "";
            try {
                if (viewPicture != null) {
                    // Example: box types [A with types (c1, ...), B with types (c2)] give icon1 =
                    // viewPicture["c1"] and icon2 = viewPicture["c2"]; an empty box or type list
                    // throws and lands in the catch below, so no logos are downloaded.
                    String icon1Code = deviceBoxTypeS.get(0).getTypeList().get(0).getCode();
                    JsonElement element = viewPicture.get(icon1Code);
                    if (element != null) {
                        icon1Logo = element.getAsString();
                    } else {
                        LogHandler.e("[BackendRequestHandler.initPrintConfig] icon1 type not found: " + icon1Code);
                    }

                    // The second icon is only looked up when a second box type exists.
                    if (deviceBoxTypeS.size() > 1) {
                        element = viewPicture.get(deviceBoxTypeS.get(1).getTypeList().get(0).getCode());
                        if (element != null) {
                            icon2Logo = viewPicture.get(deviceBoxTypeS.get(1).getTypeList().get(0).getCode()).getAsString();
                        } else {
                            LogHandler.e("[BackendRequestHandler.initPrintConfig] icon1 type not found: " + icon1Code);
                        }
                    }
                }
                // Only non-empty links are downloaded, in the order top logo, bottom logo, icon 1,
                // icon 2.
                List<String> arrayList = new ArrayList<>();
                if (!TextUtils.isEmpty(printTicketConfigEntity.getTopLogo())) {
                    arrayList.add(printTicketConfigEntity.getTopLogo());
                }
                if (!TextUtils.isEmpty(printTicketConfigEntity.getBottomLogo())) {
                    arrayList.add(printTicketConfigEntity.getBottomLogo());
                }
                if (!TextUtils.isEmpty(icon1Logo)) {
                    arrayList.add(icon1Logo);
                }
                if (!TextUtils.isEmpty(icon2Logo)) {
                    arrayList.add(icon2Logo);
                }
                SystemFuncHandler.getInstance().downloadPrintLogoFile(arrayList);
            } catch (Exception e) {
                // Any failure while collecting or starting the downloads is only logged; the
                // ticket config is already applied at this point.
                RvmLogger.i("[系统]打印配置异常：" + JSON.toJSONString(e) + " printTicketConfigEntity:" + gson.toJson(printTicketConfigEntity));
            }
        }
    }

    /**
     * Applies device info returned by login or read from the cache. An online result is cached
     * before the null check. A status other than "y" (any case) sets the maintenance or disabled
     * fault and workflow and locks the machine; a "y" status leaves the lock state untouched here.
     * The token, code, ids and contact phone are then stored for every non-null body, locked or
     * not.
     */
    public void handlerDeviceInfo(DeviceInfo body, boolean isOffline) {
        if (!isOffline) {
            FileUtil.writeFileSdcardFile(Constants.CLIENT_DEVICE_INFO, gson.toJson(body));
        }
        if (body == null) {
            RvmLogger.i("deviceInfo为null");
            return;
        }
        RvmLogger.i("设备状态:" + body.getDeviceStatus());
        if (!"y".equalsIgnoreCase(body.getDeviceStatus())) {
            // "maintain" (any case) selects the maintenance fault; every other non-"y" status
            // counts as disabled.
            if ("maintain".equalsIgnoreCase(body.getDeviceStatus())) {
                L88CheckStatusHandler.getInstance().changeMachineFaultCode(ClientConstant.FaultCode.MACHINE_MAINTENANCE);
                L88LogicHandler.getInstance().setWorkFlow(ClientConstant.WorkFlow.MACHINE_MAINTENANCE);
            } else {
                L88CheckStatusHandler.getInstance().changeMachineFaultCode(ClientConstant.FaultCode.MACHINE_DISABLE);
                L88LogicHandler.getInstance().setWorkFlow(ClientConstant.WorkFlow.MACHINE_DISABLE);
            }
            // Both non-"y" cases lock with the REMOTE reason and post LOCK_MACHINE with 1.
            L88LogicHandler.getInstance().lockMachine(MachineLockState.Reason.REMOTE);
            EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.LOCK_MACHINE, 1));
        }
        // Updated after the lock, so requests made while the machine is locked still carry the new
        // token and ids.
        Constants.DEVICE_TOKEN = body.getAccessToken();
        Constants.DEVICE_CODE = body.getDeviceCode();
        setDeviceInfo(body);
        Constants.YYY_DEVICE_ID = body.getDeviceId();
        Constants.SEVICE_PHONE = body.getContactPhone();
    }

    /**
     * With isFirst true, used by every offline config, BRAND_LOGO is pointed at the cached
     * logo.jpg and nothing is downloaded. Otherwise BRAND_LOGO is set to the remote link, the old
     * file is deleted and a background FileDownloader task writes the new logo to the same path.
     */
    private static void downloadLogo(String homeImgUrl, boolean isFirst) {
        String localPath = Constants.BASE_CACHE_DIR + File.separator + "logo.jpg";
        if (isFirst) {
            RvmLogger.i("localPath:" + localPath);
            Constants.BRAND_LOGO = localPath;
        } else {
            Constants.BRAND_LOGO = homeImgUrl;
            if (new File(localPath).exists()) {
                FileUtil.deleteSingleFile(localPath);
            }
            FileDownloader.getImpl().create(homeImgUrl).setPath(localPath).start();
        }
    }

    /**
     * Switches on the inside lamp, the close-check flag and the scanner power before a login
     * request; getUserInfoOnNext's error branch switches the first two off again.
     */
    public void beforeLogin() {
        L88CheckStatusHandler.getInstance().powerOnInsideLamp(true);
        L88LogicHandler.getInstance().setCloseCheckDevice(true);
        L88LogicHandler.getInstance().openPowerToStartScanner(true);
    }

    /**
     * Starts the order log, then checks in order: any eye light on means an object is already on
     * the belt, an unlocked door gets a close-door hint, a full bin sets the FULL fault. Only when
     * all pass does the deposit start with the weight step or the assign page and CCTV recording.
     */
    private void beginDepositAfterLogin() {
        // The order log id is the local time in yyyyMMddHHmmss followed directly by the current
        // epoch seconds.
        Logger.setOrderLogMode(true, DateUtil.getTimeByFormat("yyyyMMddHHmmss") + System.currentTimeMillis() / 1000);
        if (!EyeLightHandler.getInstance().allLightsOff()) {
            EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.Object_On_Belt_Detected, 1));
        } else if (!L88CheckStatusHandler.getInstance().isDoorLocked()) {
            EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.USER_HINT_INFO, "Bitte schliessen Sie zuerst die Türe."));
        } else if (AppConfigHandler.getInstance().isBin1Full() || AppConfigHandler.getInstance().isBin2Full()) {
            L88CheckStatusHandler.getInstance().changeMachineFaultCode(ClientConstant.FaultCode.FULL);
        } else {
            // With card payment enabled and no terminal connected, a wait dialog is shown and the
            // method returns before the weight step and recording.
            if (HardwareSettingHandler.getIsSwipeCardEnabled()) {
                if (!PaymentTerminalFactory.getInstance().isConnected()) {
                    ThrCustomDialog.getInstance().showWaitDialog(ThrMachineInfo.T_PAYMENT_TERMINAL_ERROR_TITLE, ThrMachineInfo.T_PAYMENT_TERMINAL_ERROR_MSG);
                    return;
                }
            }
            // Weight check enabled starts the weight initialisation; otherwise SKIP_TO_ASSIGN_PAGE
            // is posted right away.
            if (AppConfigHandler.getInstance().enabledWeightCheck()) {
                L88LogicHandler.getInstance().initWeight();
            } else {
                EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.SKIP_TO_ASSIGN_PAGE, 1));
            }
            RvmLogger.i("[BackendRequestHandler.beginDepositAfterLogin] isContinousLoginToDeposit: " + L88LogicHandler.getInstance().isContinuousLoginToDeposit());
            CCTVVideoRecorder.getInstance().startRecording("");
        }
    }

    /**
     * Request ids that requestServerByID switches on; UPLOAD_OFFLINE_RECORD and Upload_Running_Log
     * have no case there and are sent through postingByOffline and uploadRunningLogHttps.
     */
    public interface RequestID {
        // Request to obtain the device ID and token.
        int MACHINE_LOGIN = 0;
        // Request to retrieve the advertisement URL.
        int MACHINE_AD = 1;
        // Request to handle user login by phone number
        int USER_PHONE_LOGIN = 2;
        // Request to handle user login via QR code
        int USER_SCAN_QR_LOGIN = 3;
        // Request to get the deposit boxes and types.
        int GET_DEPOSIT_TYPE = 4;
        // Request to get an OSS STS token.
        int GET_OSS_TOKEN = 5;
        // Request to login when the user is in maintenance mode
        int MANAGE_LOGIN = 6;
        // Request to post a user transaction record.
        int UPLOAD_RECORD = 7;
        // Request to login with the public (visitor) account
        int VISITOR_LOGIN = 8;
        // Request to get machine parameters
        int GET_CONFIG = 9;
        // Request to get printing template parameters
        int GET_TICKET_CONFIG = 10;
        // Request to get carbon wallet configuration parameters
        int GET_CARBON_WALLET_CONFIG = 11;
        // Request to get rvm initial data
        int INIT_RVM = 12;
        // Request to get check barcode update version
        int Check_Barcode_Update_Version = 13;
        // Request to upload barcode version
        int Upload_Barcode_Version = 14;
        // Request to upload offline record
        int UPLOAD_OFFLINE_RECORD = 15;
        // Request to upload running log
        int Upload_Running_Log = 16;
        // Request to get Weight Setting
        int Weight_Setting = 17;
        // Request to update barcodes
        int Update_Barcodes = 18;
        // Request to get Payment Method
        int Payment_Method = 19;
        // Request to report exception data
        int Report_Exception_Data = 20;
        /**
         * The same barcode version request as Check_Barcode_Update_Version, answered by
         * firstCheckBarcodeUpdateVersionOnNex, which also calls getAiStatus on paths that start no
         * download.
         */
        int First_Check_Barcode_Update_Version = 21;
        // Device login whose result is only applied, without follow-up requests
        int ERROR_MACHINE_LOGIN = 22;
        // Request to get check DM code update version
        int CHECK_DMCODE_VERSION = 23;
        // Request to reload rvm initial data
        int RELOAD_RVM_INIT_DATA = 24;
    }

    interface ERROR_CODE {
        int GET_CONFIG_TIMEOUT = 312262;
        int CHECK_CONTAINER_TIMEOUT = 312263;
    }

    /**
     * True only when "result" is present, not JSON null, and exactly equal to the server's
     * no-result text; a missing or null field returns false.
     */
    private boolean isResponseNoResult(JsonObject jsonObject) {
        JsonElement resultElement = jsonObject.get("result");
        if (resultElement != null && !resultElement.isJsonNull()) {
            return "无结果".equals(resultElement.getAsString());
        }
        return false;
    }

    /**
     * Forces a full barcode list fetch on startup by resetting the local barcode version,
     * then starts the third-party handler's timer.
     */
    private void triggerStartupBarcodeUpdate() {
        LocalConfigManager localConfigManager = LocalConfigManager.getInstance();
        // force full barcode fetch on startup: reset local version to 000000
        localConfigManager.getLocalConfigEntity().setBarcodeListVersion("000000");
        RvmLogger.i("[BackendRequestHandler.triggerStartupBarcodeUpdate] force full barcode fetch on startup, version=000000");
        // The stored version and the request both carry "000000", so unless the server's version
        // is exactly "000000" the answer differs and a full download starts.
        requestServerByID(BackendRequestHandler.RequestID.First_Check_Barcode_Update_Version, "000000");
        // The timer is started right after the check is sent, without waiting for the answer,
        // which arrives asynchronously.
        BackendRequestThrHandler.getInstance().initOurTimer();
    }

    private void updateBarcodeVersionAndDownload(CheckBarcodeUpdateVersionEntity checkBarcodeUpdateVersionEntity,
                                                   boolean isFirst) {
        // The server version is not stored here: the download stores it once its list is in the
        // database, so a failed download or import is tried again at the next check.
        String url = checkBarcodeUpdateVersionEntity.getUrl();
        // A null or blank link starts nothing; for the startup check this path also does not call
        // getAiStatus.
        if (url != null && !url.trim().isEmpty()) {
            RvmLogger.i("[系统]开始下载barcode更新文件，URL：" + url);
            downLoadJson(url, isFirst);
        } else {
            RvmLogger.e("[系统]下载URL为空，无法执行下载");
        }
    }

}
