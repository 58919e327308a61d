/*
 * Builds and sends every request to the third-party server. Each public call builds a URL from the
 * configured domain and a fixed path, adds the token from getThrServiceRequestToken, and
 * serializes the body as JSON or multipart. It then maps the response through HttpResultFunc and
 * hands it to toSubscribe with the caller's observer; sendAuditLog is the exception and waits for
 * the answer itself. The server settings arrive through setThirdPartyApiServer and are read once
 * per call, and checkOpenThirdApi and checkOpenTomRobotsService turn them into on/off switches.
 */
package com.caltevex.velrabex.http.out;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.caltevex.velrabex.entity.AppInitEntity;
import com.caltevex.velrabex.handler.StatusHandler;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.entity.BarCodeInfo;
import caltevex.velrabex.base.entity.DevConfigEntity;
import caltevex.velrabex.base.entity.TransactionStatus;
import caltevex.velrabex.base.http.HttpBuilder;
import eu.velrabex.base.logging.RvmLogger;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;

/**
 * Singleton client for the third-party server named by the backend configuration
 * ({@link DevConfigEntity.ThirdPartyApiServer}): machine init, status, postings, images, audit log,
 * barcode and voucher lists. Every call goes to the configured server domain plus its path, with
 * the App-Device-Token header, and, while Keycloak is configured, the Keycloak bearer token.
 */
public class L88ThrHttpMethods extends HttpBuilder {

    private static final MediaType JSON_TYPE = MediaType.parse("application/json;charset=UTF-8");
    /**
     * Status fields are switched on by this value, compared ignoring case. "Y" and "y" both count,
     * and anything else, null included, means off.
     */
    private static final String ON = "y";

    public static final String RVM_INIT = "/recycling/app/rvm/init";
    public static final String RVM_INIT_START = "/recycling/app/rvm/start";
    public static final String APP_STATUS = "/recycling/app/status";
    public static final String POSTING = "/recycling/app/posting";
    public static final String TRANSACTION_LIST = "/recycling/app/transactions";
    public static final String IMAGE = "/recycling/app/image";
    public static final String AI_FILE = "/recycling/app/aiFile";
    public static final String FILES = "/recycling/app/files";
    public static final String AUDIT_LOG = "/recycling/app/auditLog";
    public static final String BARCODE_LIST = "/recycling/app/barcode/list";
    public static final String BARCODE_UPDATE = "/recycling/app/barcode/update";
    public static final String VOUCHER_ID_LIST = "/recycling/app/voucherId/list";
    public static final String SEAL = "/recycling/app/seal";
    public static final String PAYMENT_RECEIPT = "/recycling/app/payment/receipt";
    public static final String END_OF_DAY_RECEIPT = "/recycling/app/payment/endOfDay";

    /**
     * Created once from the base class's Retrofit when the singleton is built.
     */
    private final L88ThrHttpService l88ThrHttpService = getRetrofit().create(L88ThrHttpService.class);
    private final Gson gson = new Gson();
    /**
     * Volatile, so a configuration set on one thread is seen by the next request on another.
     * Readers copy it to a local first, so a concurrent set cannot change it between the null
     * check and its use.
     */
    private volatile DevConfigEntity.ThirdPartyApiServer thirdPartyApiServer;

    private static class SingletonHolder {
        private static final L88ThrHttpMethods INSTANCE = new L88ThrHttpMethods();
    }

    public static L88ThrHttpMethods getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    protected List<Interceptor> extraInterceptors() {
        return Arrays.asList(new KeycloakAuthInterceptor(), new RvmInitRawLogInterceptor());
    }

    public DevConfigEntity.ThirdPartyApiServer getThirdPartyApiServer() {
        return thirdPartyApiServer;
    }

    public void setThirdPartyApiServer(DevConfigEntity.ThirdPartyApiServer thirdPartyApiServer) {
        this.thirdPartyApiServer = thirdPartyApiServer;
    }

    /**
     * The third-party server is configured and switched on.
     */
    public boolean checkOpenThirdApi() {
        DevConfigEntity.ThirdPartyApiServer server = thirdPartyApiServer;
        return server != null && StringUtils.isNotEmpty(server.getServerDomain())
                && ON.equalsIgnoreCase(server.getThirdServerStatus());
    }

    /**
     * The platform's own server (TomRobots) gets the data: always without a third-party server,
     * else as the third-party entry says.
     */
    public boolean checkOpenTomRobotsService() {
        DevConfigEntity.ThirdPartyApiServer server = thirdPartyApiServer;
        // Always true when there is no third-party entry. With an entry, a null or non-"y" status
        // turns it off.
        return server == null || ON.equalsIgnoreCase(server.getTomrobotsServerStatus());
    }

    /**
     * The App-Device-Token: the Keycloak access token while Keycloak is configured, else a JWT
     * for the device id and code held in the device token of the backend login.
     */
    public String getThrServiceRequestToken() {
        // Keycloak takes precedence; the device JWT below is built only when Keycloak is inactive.
        if (KeycloakTokenHandler.getInstance().isActive()) {
            return KeycloakTokenHandler.getInstance().getValidToken();
        }
        // An empty string is returned when the backend login gave no device token or it cannot be
        // parsed, and callers still make the request with that empty value.
        if (StringUtils.isEmpty(Constants.DEVICE_TOKEN)) {
            return "";
        }
        DeviceToken deviceToken = DeviceToken.create(Constants.DEVICE_TOKEN);
        if (deviceToken == null) {
            return "";
        }
        Map<String, Object> claims = new HashMap<>();
        claims.put("deviceCode", deviceToken.getDeviceCode());
        // A new JWT is generated on every call from the deviceCode claim and the device id.
        return JwtUtil.generateToken(claims, deviceToken.getDeviceId());
    }

    private String url(String path) {
        DevConfigEntity.ThirdPartyApiServer server = thirdPartyApiServer;
        String domain = server == null || server.getServerDomain() == null ? "" : server.getServerDomain();
        return StringUtils.removeEnd(domain, "/") + path;
    }

    private RequestBody json(Object body) {
        // A String is taken as ready-made JSON and sent unchanged, and anything else goes through
        // Gson. postUserData and the other String-body posts must therefore pass valid JSON
        // themselves.
        return RequestBody.create(JSON_TYPE, body instanceof String ? (String) body : gson.toJson(body));
    }

    private RequestBody withSerialNumber(Map<String, Object> body) {
        // Mutates the caller's map and overwrites any serialNumber already in it with DEVICE_CODE.
        body.put("serialNumber", Constants.DEVICE_CODE);
        return json(body);
    }

    public void rvmInit(Observer<AppInitEntity> subscriber) {
        // The init body holds only the serialNumber.
        Observable observable = l88ThrHttpService.rvmInit(url(RVM_INIT), getThrServiceRequestToken(),
                withSerialNumber(new HashMap<>())).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    public void rvmInitStart(Observer<JsonObject> subscriber) {
        Map<String, Object> body = new HashMap<>();
        // Epoch milliseconds at the moment the request is built.
        body.put("timestamp", System.currentTimeMillis());
        Observable observable = l88ThrHttpService.postJson(url(RVM_INIT_START), getThrServiceRequestToken(),
                withSerialNumber(body)).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * Status of the machine and the running transaction; an exception noted on StatusHandler
     * travels with it once.
     */
    public void postAppStatus(Observer<JsonObject> subscriber, TransactionStatus transactionStatus, boolean isReportException) {
        // transactionStatus must serialize to a JSON object; a null status becomes JsonNull, and
        // getAsJsonObject throws IllegalStateException.
        JsonObject body = gson.toJsonTree(transactionStatus).getAsJsonObject();
        body.addProperty("serialNumber", Constants.DEVICE_CODE);
        body.addProperty("isReportException", isReportException);
        // The flag is cleared as soon as the detail is copied into the body, so only the first
        // status post built after an exception carries it, whether or not that post reaches the
        // server.
        if (StatusHandler.getInstance().isHasException()) {
            body.add("exception", gson.toJsonTree(StatusHandler.getInstance().getExceptionDetail()));
            StatusHandler.getInstance().setHasException(false);
        }
        Observable observable = l88ThrHttpService.postAppStatus(url(APP_STATUS), getThrServiceRequestToken(),
                json(body)).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    public void postUserData(Observer<JsonObject> subscriber, String body) {
        Observable observable = l88ThrHttpService.postUserData(url(POSTING), getThrServiceRequestToken(),
                json(body)).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    public void postTransactionList(Observer<JsonObject> subscriber, String body) {
        Observable observable = l88ThrHttpService.postJson(url(TRANSACTION_LIST), getThrServiceRequestToken(),
                json(body)).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    public void postSealData(Observer<JsonObject> subscriber, String body) {
        Observable observable = l88ThrHttpService.postSealData(url(SEAL), getThrServiceRequestToken(),
                json(body)).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    public void postPaymentReceipt(Observer<JsonObject> subscriber, String body) {
        Observable observable = l88ThrHttpService.posting(url(PAYMENT_RECEIPT), getThrServiceRequestToken(),
                json(body)).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    public void postEndOfDayReceipt(Observer<JsonObject> subscriber, String body) {
        Observable observable = l88ThrHttpService.posting(url(END_OF_DAY_RECEIPT), getThrServiceRequestToken(),
                json(body)).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    public void getBarCodeList(Observer<JsonObject> subscriber, String version) {
        Map<String, Object> body = new HashMap<>();
        body.put("version", version);
        // Body example: {"version": version, "serialNumber": DEVICE_CODE}.
        Observable observable = l88ThrHttpService.getBarCodeList(url(BARCODE_LIST), getThrServiceRequestToken(),
                withSerialNumber(body)).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    public void updateBarcode(Observer<JsonObject> subscriber, String version, List<BarCodeInfo> barCodeInfos) {
        Map<String, Object> body = new HashMap<>();
        body.put("version", version);
        // Gson serializes the list from each BarCodeInfo's fields.
        body.put("list", barCodeInfos);
        Observable observable = l88ThrHttpService.updateBarcode(url(BARCODE_UPDATE), getThrServiceRequestToken(),
                withSerialNumber(body)).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    public void getVoucherIDList(Observer<JsonObject> subscriber) {
        Observable observable = l88ThrHttpService.getVoucherIDList(url(VOUCHER_ID_LIST), getThrServiceRequestToken(),
                withSerialNumber(new HashMap<>())).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    public void uploadImage(Observer<JsonObject> subscriber, String imagePath) {
        Observable observable = l88ThrHttpService.uploadImage(url(IMAGE), getThrServiceRequestToken(),
                filePart(imagePath, "image/jpeg")).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    public void uploadAiFile(Observer<JsonObject> subscriber, String aiFilePath) {
        Observable observable = l88ThrHttpService.uploadAiFile(url(AI_FILE), getThrServiceRequestToken(),
                filePart(aiFilePath, "application/octet-stream")).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * Several files in one multipart request; the answer names the files the server took.
     */
    public void uploadFiles(Observer<JsonObject> subscriber, List<String> filePaths) {
        // Each path becomes one part under the shared form name "file", in list order.
        List<MultipartBody.Part> parts = new java.util.ArrayList<>();
        for (String path : filePaths) {
            parts.addAll(filePart(path, "application/octet-stream"));
        }
        Observable observable = l88ThrHttpService.multipart(url(FILES), getThrServiceRequestToken(), parts)
                .map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    private List<MultipartBody.Part> filePart(String path, String type) {
        File file = new File(path);
        // The file is not read here; OkHttp streams it when the request body is written, so a
        // missing file fails only at send time.
        return Collections.singletonList(MultipartBody.Part.createFormData("file", file.getName(),
                RequestBody.create(MediaType.parse(type), file)));
    }

    /**
     * Sends one log line to the server's audit log when the caller asks for it and the third-party
     * server is on; the line is in the local log already.
     */
    public void sendAuditLog(String level, String message, boolean uploadRemote) {
        // Returns before building anything when the caller does not ask for upload or the server
        // is off.
        if (!uploadRemote || !checkOpenThirdApi()) {
            return;
        }
        Map<String, Object> body = new HashMap<>();
        body.put("level", level);
        body.put("message", message);
        body.put("timestamp", System.currentTimeMillis());
        try {
            // blockingFirst makes this call synchronous. The calling thread waits for the server,
            // so it must not be the main thread, and the result is discarded.
            l88ThrHttpService.sendAuditLog(url(AUDIT_LOG), getThrServiceRequestToken(),
                    withSerialNumber(body)).map(new HttpResultFunc<>()).blockingFirst();
        } catch (Exception e) {
            // Failures are logged with the whole body and never rethrown, so audit logging never
            // interrupts the caller.
            RvmLogger.e("[L88ThrHttpMethods.sendAuditLog] " + JSON.toJSONString(body) + " failed: " + e);
        }
    }
}
