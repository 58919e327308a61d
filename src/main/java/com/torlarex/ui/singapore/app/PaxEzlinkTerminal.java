/*
 * A card terminal on USB is driven through the semi-link library. start keeps the application
 * context and begins a device search, and each discovered device is connected on its own thread.
 * The connected and connecting flags keep searches from overlapping, and every outcome is reported
 * to the host through terminalFault. sale turns cents into a two-decimal amount and marks
 * saleOrder while the library runs the transaction. It then routes the answer to the listener as
 * paid, refused, pending or failed. saleOrder is cleared in both library callbacks, so inProgress
 * and cancel see only a sale that is still running.
 */
package com.torlarex.ui.singapore.app;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pax.paxsemilinklibrary.api.SemiLinkApi;
import com.pax.paxsemilinklibrary.listener.ITransListener;
import com.pax.paxsemilinklibrary.listener.SearchDeviceListener;
import com.pax.paxsemilinklibrary.model.BaseSemiRequest;
import com.pax.paxsemilinklibrary.model.DeviceInfo;
import com.torlarex.ui.singapore.EzlinkTerminal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.NoSuchAlgorithmException;

import sg.com.talrobex.paymentapplication.ecr.TransBuilder;
import sg.com.talrobex.paymentapplication.model.TransRequestData;
import sg.com.talrobex.paymentapplication.model.TransResponse;

/**
 * The EZ-Link card terminal: a PAX terminal on USB, through the PAX semi-link library. Sales are
 * {@code sale} tasks of the amount; response code {@code 00} is paid, any other is refused.
 */
final class PaxEzlinkTerminal implements EzlinkTerminal {

    private static final String TAG = "PaxEzlinkTerminal";

    /** How long the terminal may take for a sale, in seconds. */
    private static final int SALE_TIMEOUT_SECONDS = 200;

    /** What the terminal needs from the machine. */
    interface Host {
        /** The order of the running deposit, or null. */
        String currentOrderId();

        /** Whether the machine offers card refunds. */
        boolean cardEnabled();

        /** A terminal fault, or null when it cleared; an empty fault keeps the current one. */
        void terminalFault(String fault, String detail);

        /** Whether the terminal is being tested in maintenance. */
        boolean maintenanceTest();
    }

    /**
     * The host receives faults and is asked whether card refunds are enabled; it is fixed for the
     * terminal's life.
     */
    private final Host host;
    private Context context;
    /**
     * The flags and saleOrder are volatile because library callbacks and worker threads write them
     * while callers read them.
     */
    private volatile boolean connected;
    private volatile boolean connecting;
    private volatile String saleOrder;

    PaxEzlinkTerminal(Host host) {
        this.host = host;
    }

    /** Finds the terminal on USB and connects to it. */
    void start(Context context) {
        // The application context is kept so that no activity is held by the terminal.
        this.context = context.getApplicationContext();
        connect();
    }

    private synchronized void connect() {
        // Returns without searching when already connected, while a search or connection is
        // running, or before start has supplied a context.
        if (connected || connecting || context == null) {
            return;
        }
        connecting = true;
        SemiLinkApi.getInstance(context).getDevices(DeviceInfo.CommType.USB, new SearchDeviceListener() {
            @Override
            public void onDiscovered(DeviceInfo info) {
                Log.i(TAG, "[PaxEzlinkTerminal.connect] found " + info.getDeviceName());
                // open runs on a new thread per discovered device, so the library's connect call
                // does not run on the search listener's thread.
                new Thread(() -> open(info), "ezlink-connect").start();
            }

            @Override
            public void onFinished() {
                // When the search finishes without a connection the flag is released so a later
                // connect can search again.
                if (!connected) {
                    connecting = false;
                    host.terminalFault("not found", "no PAX terminal on USB");
                }
            }

            @Override
            public void onError(int ret) {
                connecting = false;
                host.terminalFault("search failed", "error " + ret);
            }
        });
    }

    private void open(DeviceInfo info) {
        // A device discovered after another one already connected is ignored.
        if (connected) {
            return;
        }
        int ret = SemiLinkApi.getInstance(context).connect(info);
        connecting = false;
        if (ret == 0) {
            connected = true;
            // A null fault tells the host the fault has cleared, with the device name as detail.
            host.terminalFault(null, info.getDeviceName() + " connected");
        } else {
            host.terminalFault("not connected", info.getDeviceName() + ": error " + ret);
        }
    }

    @Override
    public boolean available() {
        // Both a live connection and host-enabled card refunds are required.
        return connected && host.cardEnabled();
    }

    @Override
    public void depositStarted() {
        // A terminal lost since the last customer is looked for again.
        connect();
    }

    @Override
    public boolean inProgress() {
        return saleOrder != null;
    }

    @Override
    public void sale(String orderId, long value, Listener listener) {
        Result result = new Result();
        result.orderId = orderId;
        // The value is in cents; charged is in currency units, e.g. 250 gives 2.5.
        result.charged = value / 100.0;
        // Without a connection the listener is failed synchronously before any terminal call, and
        // saleOrder stays unset.
        if (!connected) {
            result.errorCode = "not connected";
            listener.failed(result, "the EZ-Link terminal is not connected");
            return;
        }
        TransRequestData data;
        try {
            data = TransBuilder.getInstance().getSaleObject(
                    new BigDecimal(value).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP).toString());
        } catch (NoSuchAlgorithmException e) {
            result.errorCode = "no sale data";
            listener.failed(result, e.getMessage());
            return;
        }
        // Set only after the sale data was built, so the early failures above leave inProgress
        // false.
        saleOrder = orderId;
        BaseSemiRequest<TransRequestData> request = new BaseSemiRequest<>();
        request.setTask("sale");
        request.setData(data);
        // The request's command identifier becomes the result's transaction id and is logged as
        // the trace.
        result.transactionId = data.getCommand_identifier();
        Log.i(TAG, "[PaxEzlinkTerminal.sale] order " + orderId + ", " + value + " cents, trace " + result.transactionId);
        SemiLinkApi.getInstance(context).doTransaction(request, SALE_TIMEOUT_SECONDS, new ITransListener() {
            @Override
            public void onResponseSuccess(String response) {
                // Cleared first in each callback, so inProgress turns false before the listener
                // runs.
                saleOrder = null;
                TransResponse answer;
                try {
                    // The response's "data" member is read as a TransResponse; any parse error
                    // reports pending with the raw response instead of failed.
                    JsonObject root = JsonParser.parseString(response).getAsJsonObject();
                    answer = new Gson().fromJson(root.get("data"), TransResponse.class);
                } catch (RuntimeException e) {
                    result.errorCode = "unreadable";
                    listener.pending(result, "unreadable answer: " + response);
                    return;
                }
                // A missing or null data member gives a null code, which lands in refused.
                result.errorCode = answer == null ? null : answer.getResponse_code();
                result.errorMsg = answer == null ? null : answer.getCustom_data_2();
                // Only response code "00" counts as paid; every other code, including null, is
                // refused.
                if ("00".equals(result.errorCode)) {
                    listener.paid(result);
                } else {
                    listener.refused(result);
                }
            }

            @Override
            public void onResponseFailure(int error) {
                saleOrder = null;
                // The library's integer error becomes the error code.
                result.errorCode = String.valueOf(error);
                listener.failed(result, "terminal error " + error);
            }
        });
    }

    @Override
    public void cancel() {
        // Asks the library to cancel only while a sale runs, and logs what cancelTrans returns;
        // saleOrder is cleared later by the sale's callback.
        if (saleOrder != null && context != null) {
            Log.i(TAG, "[PaxEzlinkTerminal.cancel] cancelling sale " + saleOrder + ": "
                    + SemiLinkApi.getInstance(context).cancelTrans());
        }
    }

    @Override
    public void abandon(String reason) {
        // Logs the reason, then cancels; with no sale running only the log line remains.
        Log.w(TAG, "[PaxEzlinkTerminal.abandon] sale " + saleOrder + " abandoned: " + reason);
        cancel();
    }
}
