package com.torlarex.backend.runtime;

import com.google.gson.Gson;
import com.torlarex.backend.api.ActiveBackends;
import com.torlarex.backend.api.AttemptImage;
import com.torlarex.backend.api.Backend;
import com.torlarex.backend.api.BackendException;
import com.torlarex.backend.api.ImageSink;
import com.torlarex.backend.api.MachineSession;

import java.io.File;

/**
 * Carries an attempt's {@linkplain AttemptImage picture} to a backend's {@link ImageSink}, speaking
 * the {@link OutboxDrainer} dialect.
 *
 * <p>The outbox entry is the picture's description in JSON; the file it points to is read at
 * delivery. The {@code reportId} is {@code transactionId-attempt-kind}, stable for a picture across
 * every delivery.
 *
 * <h3>Unconditional or switched</h3>
 * <p>A backend takes pictures if its sink {@link ImageSink#unconditional() always takes} them, or
 * while the image upload switch is on.
 */
public final class ImageCourier implements OutboxDrainer.Courier {

    /**
     * Must match the kind written into outbox entries for pictures, since the drainer routes by
     * it.
     */
    public static final String KIND = "image";
    private static final Gson GSON = new Gson();

    // Whether the image upload switch is on, read at decision time.
    private final java.util.function.BooleanSupplier imageUpload;

    public ImageCourier(java.util.function.BooleanSupplier imageUpload) {
        this.imageUpload = imageUpload;
    }

    /** Whether any backend would take a picture right now. */
    public boolean anyTakes(ActiveBackends backends) {
        if (backends == null) return false;
        // Stops at the first backend that takes pictures; the primary is asked first.
        if (takes(backends.primary)) return true;
        for (Backend mirror : backends.mirrors) if (takes(mirror)) return true;
        return false;
    }

    @Override public String kind() { return KIND; }

    /**
     * Whether this backend has an image sink that takes pictures unconditionally, or the switch is
     * on. The switch is re-read on every call.
     */
    @Override public boolean takes(Backend backend) {
        ImageSink images = (backend == null) ? null : backend.images();
        // The switch is only read when the sink is not unconditional.
        return images != null && (images.unconditional() || imageUpload.getAsBoolean());
    }

    @Override public String deliver(Backend backend, MachineSession session, String entry) throws BackendException {
        AttemptImage image;
        // A malformed entry is Unreadable rather than a retryable failure: the same JSON will
        // never parse.
        try { image = GSON.fromJson(entry, AttemptImage.class); }
        catch (RuntimeException e) { throw new OutboxDrainer.Unreadable("unreadable image entry: " + e); }

        File file = (image == null || image.path == null) ? null : new File(image.path);
        if (file == null || !file.isFile() || file.length() == 0) {
            // Nothing will ever be here to upload, so retrying cannot help.
            throw new OutboxDrainer.Unreadable("picture missing or empty: " + (image == null ? null : image.path));
        }
        // Only reached after takes() said yes, so images() is taken to be non-null here; a failure
        // here is a BackendException the drainer may retry.
        backend.images().upload(session, image, file);
        return image.toString();
    }

    /** The id the picture is reported under: {@code transactionId-attempt-kind}, stable per picture. */
    public static String reportId(AttemptImage image) {
        // The same transaction, attempt and kind always give the same id, e.g. "T42-1-front", so a
        // re-queued picture is recognised as a duplicate.
        return image.transactionId + "-" + image.attempt + "-" + image.kind;
    }

    public static String payload(AttemptImage image) {
        return GSON.toJson(image);
    }
}
