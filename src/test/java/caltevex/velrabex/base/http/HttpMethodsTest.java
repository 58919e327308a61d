/*
 * Runs appLogin through HttpMethods twice against a local OwnBackendStandIn: once for a registered
 * MAC and once for an unknown one. It checks which of the listener's two callbacks fired each
 * time. The listener writes into two AtomicReferences, and waitFor polls them while draining the
 * main looper so the subscriber's result can be delivered. Constants.BASE_URL is a static that is
 * overwritten here and not restored, so later code in the same JVM sees this backend's address.
 */
package caltevex.velrabex.base.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.entity.DeviceInfo;
import caltevex.velrabex.base.http.subscribers.ProgressSubscriber;
import caltevex.velrabex.base.http.subscribers.SubscriberOnNextListener2;
import standin.backend.OwnBackendStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Device login through the base layer's backend client against the own backend stand-in: the
 * reply envelope gives the device info on code 200 and the server's message as the error
 * otherwise.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpMethodsTest {

    @Test
    public void loginGivesTokenForKnownMachineAndServerMessageOtherwise() throws Exception {
        try (OwnBackendStandIn backend = new OwnBackendStandIn()) {
            // Only AA:BB is registered, under device code D-7. The second login's CC:DD is
            // therefore unknown to the backend.
            backend.registerMachine("AA:BB", "D-7", new JsonObject());
            Constants.BASE_URL = backend.url();

            AtomicReference<DeviceInfo> info = new AtomicReference<>();
            AtomicReference<String> error = new AtomicReference<>();
            SubscriberOnNextListener2<DeviceInfo> listener = new SubscriberOnNextListener2<DeviceInfo>() {
                @Override
                public void onNext(DeviceInfo deviceInfo) {
                    info.set(deviceInfo);
                }

                @Override
                public void onError(String message) {
                    error.set(message);
                }
            };

            // The MAC is passed as both of the first two arguments. The reply arrives
            // asynchronously, which is why waitFor follows.
            HttpMethods.getInstance().appLogin(new ProgressSubscriber<>(listener), "AA:BB", "AA:BB", "2.7.17", "1.0");
            waitFor(info, error);
            assertEquals("D-7", info.get().getDeviceCode());
            assertNotNull(info.get().getAccessToken());
            assertNull(error.get());

            // Clearing info is what lets waitFor wait again, because error is still null. Without
            // this, the loop would return at once on the old device info.
            info.set(null);
            HttpMethods.getInstance().appLogin(new ProgressSubscriber<>(listener), "CC:DD", "CC:DD", "2.7.17", "1.0");
            waitFor(info, error);
            assertEquals("unknown machine", error.get());
            assertNull(info.get());
        }
    }

    /**
     * Polls up to 200 times at 25 ms, about 5 s, and stops as soon as either reference is set. On
     * timeout it returns quietly, so a missing reply shows up as the assertion that follows.
     */
    private static void waitFor(AtomicReference<?> a, AtomicReference<?> b) throws InterruptedException {
        for (int i = 0; i < 200 && a.get() == null && b.get() == null; i++) {
            Thread.sleep(25);
            // Idling the main looper runs the callbacks posted to it, which is how onNext or
            // onError get to run under Robolectric.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
