/*
 * Serves three kinds of cloud request: information pulls, machine control and hardware actions. An
 * information pull finds the asking backend by key among the active ones, builds JSON fields for
 * the requested info type from the facts or from latency probes, and uploads them through that
 * backend's running-data sink with the current session. Control parses numeric function and action
 * ids, checks the deposit flag and the door lock for anything that moves, and then drives the
 * motors. Hardware actions are checked against the deposit flag only. The backends, session and
 * deposit flag are read from suppliers on each call, so nothing is cached between requests.
 */
package com.torlarex.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.torlarex.backend.api.ActiveBackends;
import com.torlarex.backend.api.AdItem;
import com.torlarex.backend.api.Backend;
import com.torlarex.backend.api.FaultReport;
import com.torlarex.backend.api.MachineCommand;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.backend.api.RunningDataSink;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Requests and controls offered by the cloud: information pulls, machine
 * control and hardware operations.
 *
 * <table>
 *   <caption>what answers what</caption>
 *   <tr><th>request</th><th>answered with</th></tr>
 *   <tr><td>basicInfo</td><td>the device facts</td></tr>
 *   <tr><td>deviceEorrMsg</td><td>the first fault reported, as
 *       {@code errorInfo}</td></tr>
 *   <tr><td>doorStatus</td><td>the doors as the facts report them</td></tr>
 *   <tr><td>network</td><td>HTTP latency to the backend URL, Google and
 *       Baidu; no SIM and no signal strength</td></tr>
 *   <tr><td>advInfo</td><td>the advertising items</td></tr>
 * </table>
 *
 * <p>A reply is uploaded as running data to the backend that asked,
 * carrying the info type. An unknown {@code info} is not answered and is
 * logged. Every answer runs on a thread of its own.</p>
 *
 * <p>Machine control that moves something and every hardware operation
 * are refused while a deposit runs.</p>
 */
final class RemoteRequests {

    /**
     * STOP also serves as the subFuncId value meaning stop in control; FORWARD and REVERSE appear
     * only as the first belt argument that belt builds.
     */
    static final int STOP = 0;
    static final int FORWARD = 1;
    static final int REVERSE = 2;

    interface Facts {
        String mac();

        String deviceCode();

        String firmwareVersion();

        String appVersion();

        /** Contract field {@code deviceAppConfigVersion}. */
        String configVersion();

        /** Contract fields {@code deviceConfigVersion} and
         *  {@code machineIP}. */
        String ipAddress();

        String articleListVersion();

        long articleCount();

        /** The faults to report; only the first is sent. */
        List<FaultReport> faults();

        boolean upperDoorClosed();

        boolean lowerDoorClosed();

        boolean backDoorClosed();

        /** The advertising items to report. */
        List<AdItem> advertising();

        /** The backend URL probed for the network answer. */
        String backendUrl();
    }

    /** The motors, answering for themselves. */
    interface Motors {
        /**
         * Receives the pair that belt builds: STOP, FORWARD or REVERSE first, then a value from 1
         * to 5.
         */
        boolean belt(int motor, int speed);

        /**
         * control calls this only with positions 1 to 3.
         */
        boolean sorter(int position);

        /**
         * Reached both by func 1 with a stop action and by func 3 action 1.
         */
        boolean sorterZero();

        /**
         * control passes only actions 0 to 2.
         */
        boolean compactor(int action);

        boolean servoReset();

        boolean stopAll();

        /**
         * True when the service doors are locked. Controls that move
         * something are refused otherwise.
         */
        boolean doorsLocked();
    }

    /** Photo-eye, sorter, compactor, scale and doors. */
    interface Hardware {
        /**
         * act passes mode 1, 3 or 5.
         */
        boolean eyeLearn(int mode);

        boolean clearSorterAlarm();

        boolean clearCompactorAlarm();

        boolean tare();

        boolean resetAdc();

        /**
         * act passes true for the upper door and false for the lower one.
         */
        boolean unlockDoor(boolean upper);
    }

    /** What a control did. */
    static final class Outcome {
        /**
         * False for every refusal or unknown command; otherwise the boolean that the motor or
         * hardware call returned.
         */
        final boolean done;
        /**
         * The text that is logged with the outcome.
         */
        final String what;

        Outcome(boolean done, String what) {
            this.done = done;
            this.what = what;
        }

        @Override
        public String toString() {
            return (done ? "done: " : "not done: ") + what;
        }
    }

    /**
     * Read on every answer, so backend changes are seen without rebuilding this object.
     */
    private final Supplier<ActiveBackends> backends;
    private final Supplier<MachineSession> session;
    private final Facts facts;
    private final Motors motors;
    private final Hardware hardware;
    /**
     * Polled at the start of every control and act call.
     */
    private final BooleanSupplier depositRunning;
    /**
     * Maps a URL to milliseconds; ping treats any value above zero as reachable.
     */
    private final Function<String, Integer> latency;
    private final Consumer<String> log;

    RemoteRequests(Supplier<ActiveBackends> backends, Supplier<MachineSession> session,
            Facts facts, Motors motors, Hardware hardware, BooleanSupplier depositRunning,
            Function<String, Integer> latency, Consumer<String> log) {
        this.backends = backends;
        this.session = session;
        this.facts = facts;
        this.motors = motors;
        this.hardware = hardware;
        this.depositRunning = depositRunning;
        this.latency = latency;
        this.log = log;
    }

    /** Answers the request on a thread of its own. */
    void answer(String mirrorKey, MachineCommand request) {
        // Each request gets a new thread with no pool or limit, so several answers can run at the
        // same time.
        new Thread(() -> answerNow(mirrorKey, request), "remote-info").start();
    }

    void answerNow(String mirrorKey, MachineCommand request) {
        String info = request.param("info");
        // A null backend (no active set, or no key match) or a backend with no sink means the
        // request is logged and dropped.
        Backend mirror = find(mirrorKey);
        RunningDataSink sink = mirror == null ? null : mirror.runningData();
        MachineSession machineSession = session.get();
        if (sink == null || machineSession == null) {
            log.accept("[RemoteRequests.answerNow] " + info + " from " + mirrorKey
                    + ": nowhere to answer");
            return;
        }

        // May be null and is passed through as is; only errorInfo substitutes a value.
        String orderId = request.param("orderId");
        String infoType;
        JsonObject fields;
        // Matching ignores case; a null info matches no branch and is logged as unknown.
        if ("basicInfo".equalsIgnoreCase(info)) {
            infoType = "basicInfo";
            fields = basicInfo(facts, System.currentTimeMillis(), TimeZone.getDefault());
        } else if ("network".equalsIgnoreCase(info)) {
            infoType = "network";
            // The three probes run one after another on this thread, so the upload waits for all
            // of them.
            fields = network(latency.apply(facts.backendUrl()),
                    latency.apply("https://www.google.com"),
                    latency.apply("https://www.baidu.com"));
        } else if ("deviceEorrMsg".equalsIgnoreCase(info)) {
            // The request name and the info type it is uploaded under differ on purpose to match
            // the contract; the fallback order id is built from the device code.
            infoType = "errorInfo";
            fields = errorInfo(facts.faults());
            if (orderId == null || orderId.isEmpty()) {
                orderId = "deviceUpload:errorInfo:" + facts.deviceCode();
            }
        } else if ("advInfo".equalsIgnoreCase(info)) {
            infoType = "advInfo";
            fields = advertising(facts.advertising(), System.currentTimeMillis());
        } else if ("doorStatus".equalsIgnoreCase(info)) {
            infoType = "doorStatus";
            fields = doors(facts.upperDoorClosed(), facts.lowerDoorClosed(),
                    facts.backDoorClosed());
        } else {
            log.accept("[RemoteRequests.answerNow] unknown information request " + info);
            return;
        }
        try {
            // An upload failure is logged once and not retried.
            sink.upload(machineSession, orderId, infoType, fields.toString());
            log.accept("[RemoteRequests.answerNow] " + infoType + " sent to " + mirrorKey);
        } catch (Exception uploadFailed) {
            log.accept("[RemoteRequests.answerNow] " + infoType + " not sent to "
                    + mirrorKey + ": " + uploadFailed.getMessage());
        }
    }

    Outcome control(MachineCommand request) {
        int func;
        int action;
        try {
            // A missing parameter throws on trim and a non-number throws on parse; both are caught
            // and reported as unreadable.
            func = Integer.parseInt(request.param("funcId").trim());
            action = Integer.parseInt(request.param("subFuncId").trim());
        } catch (RuntimeException unreadable) {
            return log(false, "unreadable machine control " + request);
        }

        boolean stop = action == STOP;
        // Stops and servo commands (func 3) may run anytime, except driving the sorter to zero;
        // that and anything else that moves needs an idle machine with locked doors.
        boolean mechanicalMotion = (!stop && func != 3) || (func == 1 && stop)
                || (func == 3 && action == 1);
        // Worked cases: func 0/0 (belt stop), 3/0 (servo reset) and 4/0 (stop all) run at any
        // time; func 0/3, 1/0 (sorter to zero), 3/1 and 4/1 are motion. An unknown func with
        // action 0 is not motion and reaches default. The deposit is checked first, so the door
        // lock is not queried during a deposit.
        if (mechanicalMotion && depositRunning.getAsBoolean()) {
            return log(false, "refused func " + func + "/" + action + ": a deposit runs");
        }
        if (mechanicalMotion && !motors.doorsLocked()) {
            return log(false, "refused func " + func + "/" + action + ": a service door is not locked");
        }

        switch (func) {
            case 0: {
                // belt returns null for actions it cannot map, e.g. 12 or 66.
                int[] belt = belt(action);
                return belt == null
                        ? log(false, "unknown belt action " + action)
                        : log(motors.belt(belt[0], belt[1]), "belt " + action);
            }
            case 1:
                // A stop here drives the sorter to zero; negative actions and actions above 3 are
                // rejected without touching the motors.
                return stop
                        ? log(motors.sorterZero(), "sorter to zero")
                        : action >= 1 && action <= 3
                        ? log(motors.sorter(action), "sorter " + action)
                        : log(false, "unknown sorter position " + action);
            case 2:
                // Action 0 reaches the compactor as is, because a stop is passed through like any
                // other action.
                if (action < 0 || action > 2) {
                    return log(false, "unknown compactor action " + action);
                }
                return log(motors.compactor(action), "compactor " + action);
            case 3:
                if (action == 0) {
                    return log(motors.servoReset(), "servo fault reset");
                }
                if (action == 1) {
                    return log(motors.sorterZero(), "sorter to zero");
                }
                // Any other servo action reports done without calling the motors.
                return log(true, "servo " + action + " (status only, nothing moved)");
            case 4:
                // Only a stop is carried out; func 4 with any other action passes both gates and
                // is still refused here.
                if (stop) {
                    return log(motors.stopAll(), "everything stopped");
                }
                return log(false, "refused func 4/" + action
                        + ": starting everything at once is not supported");
            default:
                return log(false, "unknown machine control func " + func);
        }
    }

    /**
     * Maps a belt action to the two belt arguments: 0 stops, 1 to 5 run
     * {@link #FORWARD} with that value, multiples of 11 up to 55 run
     * {@link #REVERSE} with the tens digit; anything else is null.
     */
    static int[] belt(int action) {
        // Examples: 0 gives {STOP, FORWARD}, 3 gives {FORWARD, 3}, 33 gives {REVERSE, 3}, while
        // 12, 66 and -11 give null.
        if (action == 0) {
            // A stop passes FORWARD (1) as its second argument, not zero.
            return new int[] {STOP, FORWARD};
        }
        if (action >= 1 && action <= 5) {
            return new int[] {FORWARD, action};
        }
        if (action % 11 == 0 && action >= 11 && action <= 55) {
            return new int[] {REVERSE, action / 11};
        }
        return null;
    }

    Outcome act(MachineCommand request) {
        String action = request.param("action");
        if (action == null) {
            return act(false, "no action in " + request);
        }
        // Every hardware action is refused during a deposit, door unlocks included; unlike
        // control, the door lock is not checked here.
        if (depositRunning.getAsBoolean()) {
            return act(false, "refused " + action + ": a deposit runs");
        }
        // The action name must match exactly, including case, unlike information requests.
        switch (action) {
            case "EYE_LEARN_HIGH":
                return act(hardware.eyeLearn(1), "photo-eye self-learning, high sensitivity");
            case "EYE_LEARN_LOW":
                return act(hardware.eyeLearn(3), "photo-eye self-learning, low sensitivity");
            case "EYE_LEARN_NOC":
                return act(hardware.eyeLearn(5), "photo-eye self-learning, NO/NC swapped");
            case "CLEAR_SORTER_ALARM":
                return act(hardware.clearSorterAlarm(), "sorter alarm cleared");
            case "CLEAR_COMPACTOR_ALARM":
                return act(hardware.clearCompactorAlarm(), "compactor alarm cleared");
            case "RESET_ADC":
                return act(hardware.resetAdc(), "scale ADC reset");
            case "TARE":
                return act(hardware.tare(), "scale tared");
            case "UNLOCK_UPPER_DOOR":
                return act(hardware.unlockDoor(true), "upper door unlocked");
            case "UNLOCK_LOWER_DOOR":
                return act(hardware.unlockDoor(false), "lower door unlocked");
            default:
                return act(false, "unknown hardware action " + action);
        }
    }

    /**
     * Same as act, but tags the log line with control.
     */
    private Outcome log(boolean done, String what) {
        Outcome outcome = new Outcome(done, what);
        log.accept("[RemoteRequests.control] " + outcome);
        return outcome;
    }

    private Outcome act(boolean done, String what) {
        Outcome outcome = new Outcome(done, what);
        log.accept("[RemoteRequests.act] " + outcome);
        return outcome;
    }

    /**
     * The primary is checked before the mirrors, and the first mirror with a matching key wins.
     */
    private Backend find(String mirrorKey) {
        ActiveBackends active = backends.get();
        if (active == null) {
            return null;
        }
        if (active.primary.key().equals(mirrorKey)) {
            return active.primary;
        }
        for (Backend mirror : active.mirrors) {
            if (mirror.key().equals(mirrorKey)) {
                return mirror;
            }
        }
        return null;
    }

    /**
     * Time and zone are parameters, so the output depends only on the facts and the inputs. The
     * zone name is the short standard-time name in the root locale, even while daylight time is in
     * effect.
     */
    static JsonObject basicInfo(Facts f, long nowMillis, TimeZone zone) {
        JsonObject fields = new JsonObject();
        fields.addProperty("mac", f.mac());
        fields.addProperty("deviceCode", f.deviceCode());
        fields.addProperty("firmwareVersion", f.firmwareVersion());
        fields.addProperty("version", f.appVersion());
        fields.addProperty("deviceAppConfigVersion", f.configVersion());
        fields.addProperty("deviceConfigVersion", f.ipAddress());
        fields.addProperty("machineTime", time(nowMillis, zone));
        fields.addProperty("timeZone", zone.getDisplayName(false, TimeZone.SHORT, Locale.ROOT));
        fields.addProperty("machineIP", f.ipAddress());
        fields.addProperty("barcodeVersion", f.articleListVersion());
        fields.addProperty("barcodeTotalNumber", f.articleCount());
        return fields;
    }

    /**
     * {@code simNo} is null and {@code signalIntensity} is -1;
     * {@code webSiteTest} carries the three probes.
     */
    static JsonObject network(int server, int google, int baidu) {
        // Keys are added as baidu, google, server, the reverse of the parameter order.
        JsonObject test = new JsonObject();
        test.add("baidu", ping(baidu));
        test.add("google", ping(google));
        test.add("server", ping(server));

        JsonObject fields = new JsonObject();
        fields.add("simNo", JsonNull.INSTANCE);
        fields.addProperty("signalIntensity", -1);
        fields.add("webSiteTest", test);
        return fields;
    }

    private static JsonObject ping(int milliseconds) {
        JsonObject result = new JsonObject();
        result.addProperty("pingDelay", milliseconds);
        // pingDelay keeps the raw value, so a failed probe shows -1 with status n; 0 would also
        // give n.
        result.addProperty("status", milliseconds > 0 ? "y" : "n");
        return result;
    }

    static JsonObject doors(boolean upper, boolean lower, boolean back) {
        JsonObject fields = new JsonObject();
        // A true value means closed and is reported as close.
        fields.addProperty("upperDoorStatus", upper ? "close" : "open");
        fields.addProperty("lowerDoorStatus", lower ? "close" : "open");
        fields.addProperty("backDoorStatus", back ? "close" : "open");
        return fields;
    }

    static JsonObject errorInfo(List<FaultReport> faults) {
        // With no faults (null or empty list), errorCode is "0" and errorMsg is empty; otherwise
        // only the first fault is used.
        FaultReport fault = faults == null || faults.isEmpty() ? null : faults.get(0);
        JsonObject fields = new JsonObject();
        fields.addProperty("errorCode", fault == null ? "0" : String.valueOf(fault.code));
        fields.addProperty("errorMsg", fault == null ? "" : fault.message);
        return fields;
    }

    static JsonObject advertising(List<AdItem> ads, long nowMillis) {
        JsonArray list = new JsonArray();
        // One entry per item, in list order; updateStatus is always y and updateTime uses the
        // default zone.
        for (AdItem ad : ads) {
            JsonObject one = new JsonObject();
            one.addProperty("module", ad.slot);
            one.addProperty("advertType", ad.video ? "video" : "image");
            one.addProperty("imgHref", ad.url);
            one.addProperty("advertName", ad.title);
            list.add(one);
        }
        JsonObject fields = new JsonObject();
        fields.addProperty("updateStatus", "y");
        fields.addProperty("updateTime", time(nowMillis, TimeZone.getDefault()));
        fields.add("list", list);
        return fields;
    }

    private static String time(long millis, TimeZone zone) {
        // A new formatter is made on every call, because SimpleDateFormat is not thread-safe and
        // answers run on separate threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setTimeZone(zone);
        return format.format(new Date(millis));
    }

    /**
     * HTTP HEAD latency to {@code url} in milliseconds, averaged over the
     * successful ones of three attempts with a 3 s connect and a 3 s read
     * timeout. A URL starting with {@code //} gets {@code https:}. -1 when
     * the URL is empty or no attempt succeeded.
     */
    static int latency(String url) {
        // Returns -1 for a null or empty URL, the same value as when every attempt fails.
        if (url == null || url.isEmpty()) {
            return -1;
        }
        if (url.startsWith("//")) {
            url = "https:" + url;
        }

        long totalMillis = 0;
        int okSamples = 0;
        // Attempts run in sequence; the two timeouts bound each attempt to roughly 3 s for
        // connecting plus 3 s for reading.
        for (int attempt = 0; attempt < 3; attempt++) {
            long started = System.nanoTime();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("HEAD");
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                // Only an exception counts as a failure, so any HTTP status, including 404 or 500,
                // counts as a sample; the time measured includes opening the connection.
                connection.getResponseCode();

                // Integer division drops any part of a millisecond.
                long elapsedMillis = (System.nanoTime() - started) / 1_000_000L;
                totalMillis += elapsedMillis;
                okSamples++;
            } catch (Exception unreachable) {
                // a failed attempt is not counted
            } finally {
                if (connection != null) {
                    // Runs after failed attempts too, so each attempt releases its connection.
                    connection.disconnect();
                }
            }
        }
        // Example: 40 ms, a failure, then 61 ms gives 101 / 2 = 50. The floor of 1 keeps a
        // sub-millisecond average from reading as 0, which ping would mark as unreachable.
        return okSamples == 0 ? -1 : (int) Math.max(1, totalMillis / okSamples);
    }
}
