package com.torlarex.data.init;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.torlarex.velrabex.algorithm.hardware.HardwarePort;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.HardwareEvent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Data-side adapter for the startup network preparations. Reports, per allowed parameter, whether the
 * thing can actually be reached:
 * <ul>
 *   <li>{@code "network"} - is there an active network with internet capability (any transport);</li>
 *   <li>{@code "server"} - is the configured server reachable (an HTTP probe of its URL).</li>
 * </ul>
 * Any other parameter is reported as not verified. A probe runs on its own thread, so a slow server
 * never holds up its caller.
 */
public final class NetworkInitAdapter implements HardwarePort {

    private static final int CONNECT_TIMEOUT_MILLIS = 8000;
    private static final int READ_TIMEOUT_MILLIS = 8000;

    private final Context context;
    private final Supplier<String> serverUrl;
    private final Consumer<Event> events;

    /**
     * @param serverUrl supplies the configured server base URL (null or empty fails the check).
     * @param events    sink for the produced {@link HardwareEvent}s.
     */
    public NetworkInitAdapter(Context context, Supplier<String> serverUrl, Consumer<Event> events) {
        // Holding the application context rather than the given one keeps a short-lived context
        // from being retained by the probe threads.
        this.context = context.getApplicationContext();
        this.serverUrl = serverUrl;
        this.events = events;
    }

    @Override
    public void read(String parameter) {
        // A null parameter throws a NullPointerException here, since a switch on a String
        // dereferences it.
        switch (parameter) {
            case "network":
                new Thread(this::checkNetwork, "network-init-check").start();
                return;
            case "server":
                new Thread(this::checkServer, "server-init-check").start();
                return;
            default:
                // Answered synchronously on the caller's thread, while owned parameters report
                // later from their own thread.
                report(parameter, false, "not verified \u2014 the network adapter does not own this parameter");
        }
    }

    /** Is there an active network of any transport that offers internet capability. */
    private void checkNetwork() {
        boolean ok;
        String detail;
        try {
            ConnectivityManager connectivity =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Each lookup tolerates null so a missing service, no active network or a network that
            // vanished in between all end as "no active network" rather than an exception.
            Network active = connectivity == null ? null : connectivity.getActiveNetwork();
            NetworkCapabilities capabilities =
                    active == null ? null : connectivity.getNetworkCapabilities(active);
            if (capabilities == null) {
                ok = false;
                detail = "no active network";
            } else {
                // An active network without internet capability does not count as connected.
                ok = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                detail = describe(capabilities) + (ok ? "" : " (no internet capability)");
            }
        } catch (Throwable t) {
            ok = false;
            detail = "error: " + t;
        }
        report("network", ok, detail);
    }

    /** Names the transport of an active connection, for the log. */
    private static String describe(NetworkCapabilities capabilities) {
        // Checked in this order, so a network with several transports is named by the first match:
        // ethernet before wifi before mobile.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "ethernet";
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "wifi";
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "mobile";
        }
        return "connected";
    }

    /** Is the configured server reachable over HTTP - probed with a HEAD request. */
    private void checkServer() {
        // The URL is fetched on every probe, so a changed setting takes effect on the next check
        // without rebuilding the adapter.
        String url = serverUrl == null ? null : serverUrl.get();
        if (url == null || url.trim().isEmpty()) {
            report("server", false, "no server configured");
            return;
        }
        boolean ok = false;
        String detail;
        // The elapsed time covers connect plus response, so with both timeouts at 8000 ms a
        // hanging server can take about 16 seconds before failing.
        long started = System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            // HEAD asks only for the status line and headers, so no response body is downloaded.
            connection.setRequestMethod("HEAD");
            // Returns -1 when the reply is not valid HTTP, which the check below treats as
            // unreachable.
            int status = connection.getResponseCode();
            // Any answer at all - even 401 or 404 - proves the server is reachable; only a failure
            // to reach it says otherwise.
            ok = status > 0;
            detail = "HTTP " + status + " in " + (System.currentTimeMillis() - started) + " ms";
        } catch (IOException unreachable) {
            detail = "unreachable: " + unreachable;
        } catch (Throwable t) {
            detail = "error: " + t;
        } finally {
            if (connection != null) {
                // Released on every path so a failed probe does not keep the socket open.
                connection.disconnect();
            }
        }
        report("server", ok, detail);
    }

    private void report(String name, boolean ok, String detail) {
        events.accept(new HardwareEvent.ParameterReported(name, ok, detail));
    }
}
