package com.torlarex.velrabex.aicamera;

import com.torlarex.velrabex.aicamera.camera.AiCameraHandler;
import com.torlarex.velrabex.algorithm.hardware.HardwarePort;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.HardwareEvent;

import java.util.function.Consumer;

/**
 * Camera adapter for the hardware self-test. The {@code aiCamera} parameter counts as initialized
 * once {@link AiCameraHandler#isReady()} returns {@code true}.
 * <p>
 * {@link #read} returns at once; a separate thread polls for up to {@value #DEADLINE_MILLIS} ms and
 * feeds the verdict to the sink as a {@link HardwareEvent.ParameterReported}.
 */
public final class AiCameraInitAdapter implements HardwarePort {

    /** The only initialization parameter this adapter owns. */
    private static final String PARAMETER = "aiCamera";
    /** How long to wait for readiness before declaring the check failed. */
    private static final long DEADLINE_MILLIS = 25_000;
    /**
     * With a 25 s deadline this polls at most 50 times.
     */
    private static final long POLL_MILLIS = 500;

    private final Consumer<Event> events;

    /** @param events the sink fed the verdict as {@code ParameterReported}. */
    public AiCameraInitAdapter(Consumer<Event> events) {
        this.events = events;
    }

    @Override
    public void read(String parameter) {
        // Any other parameter is answered at once as failed, so the self-test never waits on a
        // check this adapter cannot make.
        if (!PARAMETER.equals(parameter)) {
            report(parameter, false, "not verified — the camera adapter does not own this parameter");
            return;
        }
        // Polling runs on its own thread because read must return at once.
        new Thread(() -> {
            boolean ready = false;
            long waited = 0;
            try {
                while (waited < DEADLINE_MILLIS) {
                    if (AiCameraHandler.getInstance().isReady()) { ready = true; break; }
                    Thread.sleep(POLL_MILLIS);
                    // Counts sleep time only, so the reported wait can be less than the real
                    // elapsed time.
                    waited += POLL_MILLIS;
                }
            } catch (InterruptedException e) {
                // On interrupt the loop ends with ready still false and a failure is reported
                // after the interrupt flag is restored.
                Thread.currentThread().interrupt();
            } catch (Throwable t) {
                report(PARAMETER, false, "error: " + t);
                return;
            }
            report(PARAMETER, ready, ready
                    ? "delivering frames after " + waited + " ms"
                    : "no frames within " + DEADLINE_MILLIS + " ms");
        }, "aicamera-init-check").start();
    }

    /** Feeds the verdict to the sink. */
    private void report(String parameter, boolean ok, String message) {
        // Called from the polling thread, so the sink must accept events off the caller's thread.
        events.accept(new HardwareEvent.ParameterReported(parameter, ok, message));
    }
}
