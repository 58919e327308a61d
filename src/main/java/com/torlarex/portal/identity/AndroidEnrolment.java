package com.torlarex.portal.identity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Builds the machine's {@link SignedEnrolment} on Android: the key in the Android keystore, the
 * record in shared preferences, OkHttp for the exchanges, the device's Android id as its board id,
 * one daemon thread for the enrolment steps.
 */
public final class AndroidEnrolment {

    private AndroidEnrolment() {
    }

    /** A server clock over the wall clock and the uptime. */
    public static ServerClock clock() {
        return new ServerClock(System::currentTimeMillis, SystemClock::elapsedRealtime);
    }

    @SuppressLint("HardwareIds")
    public static EnrolledIdentity create(Context context, SignedEnrolment.Settings settings, ServerClock clock,
            Supplier<String> deviceCode, Supplier<String> controllerId, Supplier<String> appVersion,
            Consumer<String> log) {
        Context app = context.getApplicationContext();
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "portal-enrolment");
            thread.setDaemon(true);
            return thread;
        });
        return new SignedEnrolment(settings, new KeystoreMachineKey.Access(), new SharedPrefsIdentityStore(app),
                new OkHttpTransport(), clock, deviceCode,
                () -> Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID),
                controllerId, appVersion, System::currentTimeMillis, SystemClock::elapsedRealtime,
                () -> UUID.randomUUID().toString(), executor, log);
    }
}
