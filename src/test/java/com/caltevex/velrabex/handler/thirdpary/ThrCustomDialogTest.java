/*
 * Runs the real MainActivity under Robolectric, with a ControlBoardPeer on a serial path and a
 * ThirdPartyServerStandIn as the machine's third-party server, and checks the dialogs that the
 * server's commands open. startMain sets up the realm, the machine, app storage, local config and
 * the activity. It then applies a device configuration that enables the third-party server and
 * sends INIT_RVM, returning only once the server's command stream for "4711" is open. Each test
 * pushes one command over that stream and inspects the dialog by flattening its view tree with
 * collect and picking views with first. tearDown undoes startMain: channels, activity, serial
 * layer, board, singletons, server.
 */
package com.caltevex.velrabex.handler.thirdpary;

import static com.caltevex.velrabex.handler.OwnCloudSyncTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.caltevex.velrabex.RvmAppStart;
import com.caltevex.velrabex.activity.MainActivity;
import com.caltevex.velrabex.entity.AppInitEntity;
import com.caltevex.velrabex.entity.LocalConfigEntity;
import com.caltevex.velrabex.handler.AppConfigHandler;
import com.caltevex.velrabex.handler.BackendRequestHandler;
import com.caltevex.velrabex.http.out.KeycloakTokenHandler;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;
import com.caltevex.velrabex.manager.LocalConfigManager;
import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.common.StoragePaths;
import caltevex.velrabex.base.entity.DevConfigEntity;
import standin.backend.ThirdPartyServerStandIn;
import standin.serial.ControlBoardPeer;

/**
 * The third-party server's dialogs on the main screen, opened by its commands on the machine's
 * stream. Sealing a full bag: the SEALDIALOG command opens the seal dialog, the seal's code read by the board's QR reader fills the seal number, and
 * on confirm the seal number, material and bag size are posted to the third-party server. The
 * SHOWINFODIALOG command shows its title and message.
 */
@RunWith(RobolectricTestRunner.class)
public class ThrCustomDialogTest {

    /**
     * A fresh folder for each test gives the app's storage a clean root; startMain points
     * StoragePaths at it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ThirdPartyServerStandIn server;
    private ControlBoardPeer board;
    private ActivityController<MainActivity> main;

    @BeforeClass
    public static void ownBackendHere() {
        System.setProperty("rvm.backend", "127.0.0.1:9");
    }

    @AfterClass
    public static void clearOwnBackend() {
        System.clearProperty("rvm.backend");
    }

    @After
    public void tearDown() {
        // Every test calls startMain, so main, board and server are all set by the time this runs;
        // the singletons are cleared so the next test starts with no server or realm.
        ThrMessageChannelHandler.getInstance().stopAll();
        main.pause().stop().destroy();
        RvmHelper.getInstance().deInit(1);
        board.stop();
        L88ThrHttpMethods.getInstance().setThirdPartyApiServer(null);
        KeycloakTokenHandler.getInstance().configure(null);
        server.close();
    }

    /**
     * The main screen runs with the control board on its serial line; the machine's third-party
     * server is the stand-in.
     */
    private void startMain() throws Exception {
        server = new ThirdPartyServerStandIn();
        server.registerClient("rvm-4711", "s3cret");
        // The same realm goes into the token handler and, serialised, into the machine's init, so
        // the app and the server agree on the client and its secret.
        AppInitEntity.KeycloakConfig realm = new AppInitEntity.KeycloakConfig();
        realm.setEnabled(true);
        realm.setServerUrl(server.url());
        realm.setRealm("rvm");
        realm.setClientId("rvm-4711");
        realm.setClientSecret("s3cret");
        KeycloakTokenHandler.getInstance().configure(realm);
        JsonObject init = new JsonObject();
        init.add("keycloakConfig", new Gson().toJsonTree(realm));
        server.registerMachine("4711", init);
        Constants.DEVICE_CODE = "4711";

        // Storage is redirected before hostServices and the activity start, so whatever they write
        // lands under this test's folder.
        StoragePaths.useAppDir(folder.getRoot().getAbsolutePath());
        RvmAppStart.hostServices(RuntimeEnvironment.getApplication());
        board = new ControlBoardPeer("/dev/standin-board");
        // the machine's boards, PLC, router and cameras are on this machine
        LocalConfigEntity local = LocalConfigManager.getInstance().getLocalConfigEntity();
        // The local config is changed before the activity is built below, so the activity finds
        // the board's path and the local hosts when it starts.
        local.setControlBoardSerialPort(board.getPath());
        local.setPlcHost("127.0.0.1");
        local.setRouterHost("127.0.0.1");
        // Every entry of the monitoring IP array is overwritten, whatever its length.
        Arrays.fill(Constants.monitoringIp, "127.0.0.1");
        // setup() takes the activity through create, start and resume.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The activity opens the board's serial line on its own; the test continues only once the
        // board sees it open.
        assertTrue(waitUntil(board::isOpen));
        // the machine's configuration from the own backend: its language and third-party server
        AppConfigHandler.getInstance().setDevConfigEntity(main.get(), new Gson().fromJson(
                "{appViewConfig:{viewLanguages:[{languageCode:'en-US',languageName:'English'}]},"
                        + "thirdPartyApiServer:{serverDomain:'" + server.url() + "',thirdServerStatus:'y'}}",
                DevConfigEntity.class), true, false);
        // rvmInit opens the server's command stream
        BackendRequestHandler.getInstance().requestServerByID(BackendRequestHandler.RequestID.INIT_RVM);
        // Commands are sent over this stream, so the tests begin only after the server reports it
        // open for machine "4711".
        assertTrue(waitUntil(() -> server.streamOpen("4711")));
    }

    @Test
    public void sealCodesArePostedToTheThirdPartyServer() throws Exception {
        startMain();

        // SEALDIALOG is sent with an empty payload; the dialog appears asynchronously when the
        // command arrives, hence the polling on the next line.
        server.sendCommand("4711", "SEALDIALOG", "");
        assertTrue(waitUntil(() -> ThrCustomDialog.getInstance().getSealDialog() != null));
        Dialog dialog = ThrCustomDialog.getInstance().getSealDialog();
        assertTrue(dialog.isShowing());
        List<View> views = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), views);
        // Views come in pre-order, so this picks the first EditText in layout order, which the
        // test treats as the seal number field.
        EditText sealNumber = first(views, EditText.class);

        // pushQrCode reports whether the board took the code; the code then travels from the board
        // through the app into the field, which the next line polls for.
        assertTrue(board.pushQrCode("40012345"));
        assertTrue(waitUntil(() -> "40012345".equals(sealNumber.getText().toString())));
        first(views, RadioButton.class).performClick(); // PET
        // Spinner position 2 is the second bag size, so the post must carry
        // ThrMachineInfo.bagSizes.get(1): the list shown has one entry ahead of the bag sizes.
        first(views, Spinner.class).setSelection(2);     // the second bag size of the list
        // The confirm button is found by its translated label rather than by id, and every button
        // with that label is clicked.
        for (View view : views) {
            if (view instanceof Button && ThrMachineInfo.getTranslation(ThrMachineInfo.T_BTN_CONFIRM)
                    .equals(((Button) view).getText().toString())) {
                view.performClick();
            }
        }

        // The post to the server is asynchronous, so the test waits until a SEAL request has been
        // recorded.
        assertTrue(waitUntil(() -> seal() != null));
        JsonObject posted = JsonParser.parseString(seal().body).getAsJsonObject();
        assertEquals("4711", posted.get("serialNumber").getAsString());
        assertEquals("40012345", posted.get("sealNumber").getAsString());
        assertEquals("PET", posted.get("material").getAsString());
        assertEquals(ThrMachineInfo.bagSizes.get(1), posted.get("bagSize").getAsString());
        // After confirm the seal dialog is dismissed as well as posted.
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void infoDialogOfTheServerShowsOnTheMainScreen() throws Exception {
        startMain();

        // Sent as a raw COMMAND event; message1 and message2 are translation keys, and the dialog
        // must show their translations, not the keys themselves.
        server.sendEvent("4711", "COMMAND",
                "{\"command\":\"SHOWINFODIALOG\",\"message1\":\"BIN_FULL_TITLE\",\"message2\":\"BIN_FULL_MSG\"}");
        // Takes whichever dialog Robolectric saw shown last, which here is the info dialog.
        assertTrue(waitUntil(() -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<View> views = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), views);
        List<String> texts = new ArrayList<>();
        for (View view : views) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        // On failure the message lists every text found in the dialog.
        assertTrue(texts.toString(), texts.contains(ThrMachineInfo.getTranslation("BIN_FULL_TITLE")));
        assertTrue(texts.toString(), texts.contains(ThrMachineInfo.getTranslation("BIN_FULL_MSG")));
    }

    /**
     * Returns the first recorded request whose path equals L88ThrHttpMethods.SEAL exactly, or null
     * until one has arrived, which makes it usable as a waitUntil condition.
     */
    private ThirdPartyServerStandIn.Received seal() {
        for (ThirdPartyServerStandIn.Received r : server.received()) {
            if (r.path.equals(L88ThrHttpMethods.SEAL)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Depth-first, with each parent added before its children, so the list follows layout order
     * and first returns the earliest match.
     */
    private static void collect(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    /**
     * Returns null when no view of that type exists; the caller then fails with a
     * NullPointerException.
     */
    private static <T extends View> T first(List<View> views, Class<T> type) {
        for (View view : views) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }
}
