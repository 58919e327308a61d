package com.caltevex.velrabex.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.caltevex.velrabex.ClientApplication;
import com.caltevex.velrabex.entity.LocalConfigEntity;
import com.caltevex.velrabex.handler.logic.L88InitHandler;
import com.caltevex.velrabex.handler.logic.TransactionHandler;
import com.caltevex.velrabex.http.L88HttpMethods;
import com.caltevex.velrabex.manager.LocalConfigManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.entity.CommonUserEntity;
import caltevex.velrabex.base.entity.DeliveryRecordEntity;
import caltevex.velrabex.base.http.HttpBuilder;
import caltevex.velrabex.base.http.HttpMethods;
import caltevex.velrabex.base.utils.DataSourceOperator;
import caltevex.velrabex.base.utils.DatabaseUtil;
import standin.backend.OwnBackendStandIn;

/**
 * Own-cloud sync: the device login that MainActivity's handler starts, the ads, configuration and
 * barcode check it chains, and the posting of a finished deposit, against the own backend stand-in
 * at the address of the rvm.backend setting.
 */
@RunWith(RobolectricTestRunner.class)
public class OwnCloudSyncTest {

    /**
     * Static so one server lives for the whole class; its received list is shared by every test.
     */
    private static OwnBackendStandIn backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new OwnBackendStandIn();
        System.setProperty("rvm.backend", backend.url().substring("http://".length(), backend.url().length() - 1));
    }

    @AfterClass
    public static void stopBackend() {
        System.clearProperty("rvm.backend");
        // Cleared before the server closes, so no client is left built against this address.
        backend.close();
    }

    /** The backend clients are process singletons: they take the address of this run's backend. */
    public static void pointClientsAtBackend() throws Exception {
        Field retrofit = HttpBuilder.class.getDeclaredField("retrofit");
        retrofit.setAccessible(true);
        Method getRetrofit = HttpBuilder.class.getDeclaredMethod("getRetrofit");
        getRetrofit.setAccessible(true);
        for (HttpBuilder client : new HttpBuilder[]{HttpMethods.getInstance(), L88HttpMethods.getInstance()}) {
            // Nulls the cached Retrofit so that getRetrofit, invoked below, has no instance from
            // an earlier address to return.
            retrofit.set(client, null);
            for (Field service : client.getClass().getDeclaredFields()) {
                // Only interface-typed fields whose names end in Service are rebuilt from the new
                // Retrofit; all other fields of the client are left as they are.
                if (service.getType().isInterface() && service.getName().endsWith("Service")) {
                    service.setAccessible(true);
                    service.set(client, ((retrofit2.Retrofit) getRetrofit.invoke(client)).create(service.getType()));
                }
            }
        }
    }

    public static boolean waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 25 ms, about ten seconds; each round idles the main looper so
        // callbacks posted there run while the network threads work.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns the final check rather than failing, so callers assert on it and add paths() as
        // the message.
        return done.getAsBoolean();
    }

    private static Map<String, String> lastForm(String call) {
        OwnBackendStandIn.Received found = null;
        for (OwnBackendStandIn.Received r : backend.received()) {
            // Matching on a slash plus the name keeps a call name from matching another path that
            // merely ends with the same letters; the loop keeps overwriting, so the last request
            // wins.
            if (r.path.endsWith("/" + call)) {
                found = r;
            }
        }
        // Null means no request with that name was recorded.
        return found == null ? null : found.form;
    }

    /**
     * Lists every recorded path, used as the failure message to show which calls were made.
     */
    private static String paths() {
        StringBuilder sb = new StringBuilder();
        for (OwnBackendStandIn.Received r : backend.received()) {
            sb.append(r.path).append(' ');
        }
        return sb.toString();
    }

    @Test
    public void loginFetchesAdsAndConfigAndAFinishedDepositIsPosted() throws Exception {
        pointClientsAtBackend();
        JsonObject config = new JsonObject();
        config.addProperty("version", "7");
        config.add("appViewConfig", com.google.gson.JsonParser.parseString("{\"viewLanguages\":[]}"));
        // a machine that has not been configured yet
        new java.io.File(Constants.SERVER_CONFIG).delete();
        new java.io.File(Constants.CLIENT_DEVICE_INFO).delete();
        backend.registerMachine("AA:BB:CC:00:11:22", "D-7", config);
        JsonObject ad = new JsonObject();
        ad.addProperty("url", backend.url() + "files/ad1.png");
        JsonArray ads = new JsonArray();
        ads.add(ad);
        backend.setAds(ads);
        Constants.MAC_ADDRESS = "AA:BB:CC:00:11:22";

        BackendRequestHandler handler = BackendRequestHandler.getInstance();
        handler.initRequestOnNext(ClientApplication.getApp());
        // The login chains the ad and configuration-version requests, which is why the wait below
        // looks for both.
        handler.requestServerByID(BackendRequestHandler.RequestID.MACHINE_LOGIN);

        assertTrue(paths(), waitUntil(() -> lastForm("getDeviceAd") != null && lastForm("checkConfigVersion") != null));
        assertEquals("D-7", handler.getDeviceInfo().getDeviceCode());
        String token = handler.getDeviceInfo().getAccessToken();
        // Each chained request has to carry the token that the login returned.
        assertEquals(token, lastForm("getDeviceAd").get("$access_token"));
        // With the server configuration file deleted, the version check sends 0000.
        assertEquals("0000", lastForm("checkConfigVersion").get("version"));
        // the configuration it answers becomes the machine's
        assertTrue(waitUntil(() -> "7".equals(AppConfigHandler.getInstance().getDeviceAppConfigVersion())));

        CommonUserEntity user = new CommonUserEntity();
        user.setApp_user_token("U-1");
        handler.setCommonUserEntity(user);
        // Starts a fresh transaction so the posting carries this test's user token and deposit
        // detail.
        TransactionHandler.getInstance().initTransaction();
        StatusHandler.getInstance().postUserDataToTomRobots("T-1");
        assertTrue(waitUntil(() -> lastForm("rubbishPosting") != null));
        Map<String, String> posting = lastForm("rubbishPosting");
        assertEquals(token, posting.get("$access_token"));
        assertEquals("U-1", posting.get("app_user_token"));
        assertNotNull(posting.get("rvmDetail"));
    }

    /** The machine logged in at the backend stand-in, as the start's machine login does it. */
    private static BackendRequestHandler loggedIn() throws Exception {
        pointClientsAtBackend();
        backend.registerMachine("AA:BB:CC:00:11:22", "D-7", new JsonObject());
        Constants.MAC_ADDRESS = "AA:BB:CC:00:11:22";
        BackendRequestHandler handler = BackendRequestHandler.getInstance();
        handler.initRequestOnNext(ClientApplication.getApp());
        // Emptied first so the wait below can only succeed once this login has written a new
        // token.
        Constants.DEVICE_TOKEN = "";
        handler.requestServerByID(BackendRequestHandler.RequestID.ERROR_MACHINE_LOGIN);
        assertTrue(paths(), waitUntil(() -> !Constants.DEVICE_TOKEN.isEmpty()));
        return handler;
    }

    @Test
    public void eachBoxCapacityReportSendsOnlyTheNewCount() throws Exception {
        BackendRequestHandler handler = loggedIn();

        // The first report's acknowledgement writes boxCode to the device preferences, so the
        // second report is sent only after the first was fully handled.
        handler.incrBoxCapacityNum(3, "B-1");
        // the backend's acknowledgement of the first report is handled once "boxCode" is written
        assertTrue(waitUntil(() -> ClientApplication.getApp().getSharedPreferences("device", 0).contains("boxCode")));
        assertEquals("3", lastForm("incrBoxCapacityNum").get("incrNum"));
        handler.incrBoxCapacityNum(2, "B-1");
        // Waits for exactly two incrBoxCapacityNum requests; the last one must carry 2, not a
        // running total of 5.
        assertTrue(paths(), waitUntil(() -> backend.received().stream().filter(r -> r.path.endsWith("/incrBoxCapacityNum")).count() == 2));
        assertEquals("2", lastForm("incrBoxCapacityNum").get("incrNum"));
    }

    @Test
    public void offlineDeliveriesArePostedWithTheirOwnWriteOffCodes() throws Exception {
        BackendRequestHandler handler = loggedIn();
        // The DAO session has to exist before records can be inserted.
        assertNotNull(DatabaseUtil.getInstance().awaitDaoSession(10_000));
        // two deliveries stored while the backend was out of reach, keyed as the finish screen stores them
        for (String mark : new String[]{"2601011234567", "2601027654321"}) {
            DeliveryRecordEntity record = new DeliveryRecordEntity();
            record.setOrder_id("O-" + mark + "&" + "7" + mark); // order id & device id + write-off mark
            record.setDelivery_content("[]");
            record.setRvmDetail("{}");
            record.setUser_token("T-" + mark);
            record.setLoginType("");
            record.setLoginValue("");
            record.setToPostService(0);
            DataSourceOperator.getInstance().insertDeliveryRecordToDb(record);
        }

        // Earlier requests, including the login's, are dropped so the count below sees only the
        // offline postings.
        backend.received().clear();
        handler.handlerOfflineDataToUpload();
        assertTrue(paths(), waitUntil(() -> backend.received().stream().filter(r -> r.path.endsWith("/rubbishPosting")).count() == 2));
        List<Map<String, String>> postings = backend.received().stream().filter(r -> r.path.endsWith("/rubbishPosting"))
                .map(r -> r.form).collect(Collectors.toList());
        for (Map<String, String> posting : postings) {
            String orderId = posting.get("orderId");
            // For an order id O-2601011234567&72601011234567, the write-off code must be
            // 72601011234567, the text after '&'.
            assertEquals(orderId, orderId.substring(orderId.indexOf('&') + 1), posting.get("writeOffCode"));
        }
    }

    /** Runs the regular barcode check from the stored version and waits for the list's import to end. */
    private static void checkBarcodes(String catalogue) throws Exception {
        backend.setBarcodeCatalogue("2", catalogue);
        // Both outcome flags are reset so the wait below only ends on this check's result.
        L88InitHandler.getInstance().setCheckBarcodeDatabaseUpdated(false);
        L88InitHandler.getInstance().barcodeDatabaseUpdateFailed = false;
        BackendRequestHandler.getInstance().requestServerByID(BackendRequestHandler.RequestID.Check_Barcode_Update_Version,
                LocalConfigManager.getInstance().getLocalConfigEntity().getBarcodeListVersion());
        assertTrue(paths(), waitUntil(() -> L88InitHandler.getInstance().isCheckBarcodeDatabaseUpdated()
                || L88InitHandler.getInstance().barcodeDatabaseUpdateFailed));
    }

    @Test
    public void aNewBarcodeVersionIsKeptOnlyOnceItsListIsStored() throws Exception {
        pointClientsAtBackend();
        backend.registerMachine("AA:BB:CC:00:11:22", "D-7", new JsonObject());
        Constants.MAC_ADDRESS = "AA:BB:CC:00:11:22";
        BackendRequestHandler handler = BackendRequestHandler.getInstance();
        handler.initRequestOnNext(ClientApplication.getApp());
        BackendRequestThrHandler.getInstance().initRequestOnNext(ClientApplication.getApp());
        DatabaseUtil.getInstance().setDatabase(ClientApplication.getApp());
        Constants.DEVICE_TOKEN = "";
        handler.requestServerByID(BackendRequestHandler.RequestID.ERROR_MACHINE_LOGIN);
        assertTrue(paths(), waitUntil(() -> !Constants.DEVICE_TOKEN.isEmpty()));
        LocalConfigEntity local = LocalConfigManager.getInstance().getLocalConfigEntity();
        // The version and the three flags are saved so the finally block can put the singletons
        // back for later tests.
        String before = local.getBarcodeListVersion();
        boolean updated = L88InitHandler.getInstance().isCheckBarcodeDatabaseUpdated();
        boolean thirdUpdated = L88InitHandler.getInstance().isCheckThirdBarcodeDatabaseUpdated();
        boolean failed = L88InitHandler.getInstance().barcodeDatabaseUpdateFailed;
        local.setBarcodeListVersion("1");
        try {
            // version 2 with an article whose DM-code list is missing: its insert fails
            checkBarcodes("{\"version\":\"2\",\"count\":1,\"list\":[{\"barcode\":\"4001\",\"material\":\"P\"}]}");
            // The failed insert sets the failure flag and leaves the stored version at 1, so the
            // same version is fetched again on the next check.
            assertTrue(L88InitHandler.getInstance().barcodeDatabaseUpdateFailed);
            assertEquals("1", local.getBarcodeListVersion());

            // the next check of the same version downloads and stores it
            checkBarcodes("{\"version\":\"2\",\"count\":1,\"list\":[{\"barcode\":\"4001\",\"material\":\"P\",\"listOfDMCodes\":[]}]}");
            // Only after the list with a DM-code list is stored does the version move to 2, and
            // the article can be read from the database.
            assertEquals("2", local.getBarcodeListVersion());
            assertEquals("P", DataSourceOperator.getInstance().queryBarCodeInfo("4001").getMaterial());
        } finally {
            local.setBarcodeListVersion(before);
            // Also saves the restored version to local storage, so the file left behind matches
            // the value before the test.
            LocalConfigManager.getInstance().saveClientConfigToLocal();
            L88InitHandler.getInstance().setCheckBarcodeDatabaseUpdated(updated);
            L88InitHandler.getInstance().setCheckThirdBarcodeDatabaseUpdated(thirdUpdated);
            L88InitHandler.getInstance().barcodeDatabaseUpdateFailed = failed;
        }
    }
}
