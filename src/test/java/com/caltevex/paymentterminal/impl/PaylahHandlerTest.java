/*
 * Runs PaylahHandler against a local OwnBackendStandIn, started once for the class and named
 * through the rvm.backend property. Each test logs the machine in over plain HTTP to get a device
 * token, rebuilds the retrofit client of L88HttpMethods for this backend, and starts a credit of
 * 2.50. It then validates scanned references. A known reference opens a confirm dialog: confirming
 * sends customerConfirmed true and ends in SKIP_TO_ASSIGN_PAGE, while declining sends false and
 * posts no success event. An unknown reference ends in Result_Failed.
 */
package com.caltevex.paymentterminal.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.http.L88HttpMethods;
import com.caltevex.velrabex.http.L88HttpService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.common.EventType.BasicEvent;
import caltevex.velrabex.base.common.EventType.RVMEvent;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.http.HttpBuilder;
import retrofit2.Retrofit;
import standin.backend.OwnBackendStandIn;

/** PayLah: a scanned reference the backend knows opens the confirm dialog and proceeds; an unknown one fails the payment. */
@RunWith(RobolectricTestRunner.class)
public class PaylahHandlerTest {

    private static OwnBackendStandIn backend;
    private final List<BasicMessageEvent> events = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new OwnBackendStandIn();
        System.setProperty("rvm.backend", backend.url().substring("http://".length(), backend.url().length() - 1));
    }

    @AfterClass
    public static void stopBackend() {
        backend.close();
    }

    @Subscribe
    public void onEvent(BasicMessageEvent event) {
        events.add(event);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void validReferenceProceedsAndUnknownOneFails() throws Exception {
        PaylahHandler handler = creditOf250WithPaylah();

        // PL-OK was registered in creditOf250WithPaylah, so the backend accepts it.
        handler.paymentValidate("PL-OK");
        AlertDialog confirm = awaitConfirmDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitEvent(BasicEvent.SKIP_TO_ASSIGN_PAGE);
        // The last form the backend received is the proceed call sent after the confirm.
        OwnBackendStandIn.Received proceed = backend.received().get(backend.received().size() - 1);
        // The 250 passed to doCredit goes out as 2.50.
        assertEquals("2.50", proceed.form.get("amount"));
        assertEquals("true", proceed.form.get("customerConfirmed"));

        handler.paymentValidate("PL-UNKNOWN");
        BasicMessageEvent failed = awaitEvent(RVMEvent.Result_Failed);
        // The failure object is the Payment_Failed constant, and its description must mention the
        // invalid payLinkReference. The assertion message prints that description.
        assertEquals(ClientConstant.WorkFlow.Payment_Failed, failed.getObject());
        assertTrue(ClientConstant.WorkFlow.Payment_Failed.getDesc(), ClientConstant.WorkFlow.Payment_Failed.getDesc().contains("invalid payLinkReference"));
    }

    @Test
    public void declinedPaymentPostsNoSuccessEvent() throws Exception {
        PaylahHandler handler = creditOf250WithPaylah();

        handler.paymentValidate("PL-OK");
        awaitConfirmDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Waits up to 500 polls of 20 ms for the decline to reach the backend as customerConfirmed
        // false.
        for (int i = 0; i < 500 && backend.received().stream().noneMatch(r -> "false".equals(r.form.get("customerConfirmed"))); i++) {
            Thread.sleep(20);
        }
        // the customer scans again: by the time the new dialog is up the decline's answer has been handled
        handler.paymentValidate("PL-OK");
        awaitConfirmDialog();
        // Neither success event may appear anywhere in the collected list.
        for (BasicMessageEvent e : events) {
            assertTrue("success event " + e.getMessage_id() + " after a decline", e.getMessage_id() != BasicEvent.SKIP_TO_ASSIGN_PAGE && e.getMessage_id() != BasicEvent.FINISH_PAY_BY_TERMINAL);
        }
    }

    /** Logs the machine in at this test's backend and starts a PayLah credit of 2.50. */
    private PaylahHandler creditOf250WithPaylah() throws Exception {
        // The backend is shared by both tests, so each test registers the machine and PL-OK before
        // use.
        backend.registerMachine("AA:BB", "D-7", new JsonObject());
        backend.registerPaylahReference("PL-OK");
        // Logs in directly with OkHttp, posting only the mac field, and reads result.accessToken
        // from the JSON reply.
        String login = new OkHttpClient().newCall(new Request.Builder().url(backend.url() + "c/recycling/app/appLogin")
                .post(new FormBody.Builder().add("mac", "AA:BB").build()).build()).execute().body().string();
        // The token is kept in the shared static Constants.DEVICE_TOKEN.
        Constants.DEVICE_TOKEN = JsonParser.parseString(login).getAsJsonObject().getAsJsonObject("result").get("accessToken").getAsString();
        // L88HttpMethods keeps the first backend address it saw; this test's backend is another.
        L88HttpMethods methods = L88HttpMethods.getInstance();
        // Clearing the cached retrofit field declared on HttpBuilder makes getRetrofit build a new
        // client. l88HttpService is then replaced with a service made from that client, since the
        // old service was bound to the old one.
        ReflectionHelpers.setField(HttpBuilder.class, methods, "retrofit", null);
        Retrofit retrofit = ReflectionHelpers.callInstanceMethod(HttpBuilder.class, methods, "getRetrofit");
        ReflectionHelpers.setField(methods, "l88HttpService", retrofit.create(L88HttpService.class));
        // Registered before the credit starts so every event of the payment is collected.
        EventBus.getDefault().register(this);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PaylahHandler handler = PaylahHandler.getInstance();
        handler.onCreate(activity);
        handler.doCredit(250);
        return handler;
    }

    /**
     * Polls up to 500 times at 20 ms. The latest dialog must be an appcompat AlertDialog that is
     * showing, so a dismissed dialog from an earlier step does not count.
     */
    private static AlertDialog awaitConfirmDialog() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest instanceof AlertDialog && latest.isShowing()) return (AlertDialog) latest;
            Thread.sleep(20);
        }
        throw new AssertionError("no confirm dialog");
    }

    /**
     * Polls up to 500 times at 20 ms for the first event with this id. It does not stop on
     * Result_Failed, because the failure test waits for exactly that event.
     */
    private BasicMessageEvent awaitEvent(int id) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (BasicMessageEvent e : events) {
                if (e.getMessage_id() == id) return e;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no event " + id);
    }
}
