package com.torlarex.data.barcode;

import com.torlarex.data.log.DataLog;
import com.torlarex.velrabex.algorithm.EventBus;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.InputEvent;
import com.torlarex.velrabex.events.Material;
import com.torlarex.velrabex.events.OutputEvent;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import caltevex.velrabex.base.entity.BarCodeInfo;
import caltevex.velrabex.base.utils.DataSourceOperator;

/**
 * Looks up a requested barcode in the machine's article list.
 *
 * <p>Lookups run on a background thread and the answer goes back as an {@code InputEvent.BarcodeResolved}.
 * A barcode that is not on the list is refused.
 *
 * <p>Rows are read through {@link DataSourceOperator} and {@link BarCodeInfo}.
 */
public final class BarcodeArticleLookup implements EventBus.Listener {

    /** Maximum weight used for articles without a recorded maximum. */
    private static final int FALLBACK_MAX_WEIGHT_GRAMS = 50;

    private final Consumer<Event> events;
    /**
     * One daemon thread runs lookups in arrival order, so answers go out in request order and the
     * thread never keeps the process alive.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "barcode-lookup");
        thread.setDaemon(true);
        return thread;
    });

    public BarcodeArticleLookup(Consumer<Event> events) {
        this.events = events;
    }

    @Override public void onEvent(Event event) {
        // Only barcode lookup requests are handled here.
        if (!(event instanceof OutputEvent.BarcodeLookupRequested)) return;
        // The barcode is read here on the caller's thread; only the database lookup and the answer
        // run on the background thread.
        String barcode = ((OutputEvent.BarcodeLookupRequested) event).barcode;
        io.execute(() -> answer(barcode));
    }

    private void answer(String barcode) {
        // The answer is delivered from the lookup thread, not the thread that posted the request.
        events.accept(resolve(barcode));
    }

    /**
     * Synchronous lookup, also used by the background thread.
     *
     * @return the article data, or a refusal
     */
    public InputEvent.BarcodeResolved resolve(String barcode) {
        if (barcode == null) {
            return InputEvent.BarcodeResolved.refused("no barcode");
        }

        // Wall-clock timing is used only for the log lines.
        long start = System.currentTimeMillis();
        BarCodeInfo info;
        // Any Throwable is caught so a database failure can never kill the lookup thread or leave
        // a request unanswered.
        try {
            info = DataSourceOperator.getInstance().queryBarCodeInfo(barcode);
        } catch (Throwable database) {
            // A failed lookup is treated like a barcode that is not on the list.
            DataLog.get().e("[BarcodeArticleLookup.answer] lookup of " + barcode + " failed: " + database);
            info = null;
        }
        long elapsedMs = System.currentTimeMillis() - start;

        if (info == null) {
            DataLog.get().i("[BarcodeArticleLookup.answer] " + barcode
                    + " is not in the article list (" + elapsedMs + " ms)");
            return InputEvent.BarcodeResolved.refused(barcode + " is not in the article list");
        }

        int weightMin = value(info.getWeightMin(), 0);
        int weightMax = value(info.getWeightMax(), 0);
        // A missing or non-positive maximum replaces both bounds, so an article with min 30 and
        // max 0 becomes 0-50 g.
        if (weightMax <= 0) {
            weightMin = 0;
            weightMax = FALLBACK_MAX_WEIGHT_GRAMS;
        }

        Material material = material(info.getMaterial());
        int lengthMin = value(info.getLengthMin(), 0);
        int lengthMax = value(info.getLengthMax(), 0);
        int heightMin = value(info.getHeightMin(), 0);
        int heightMax = value(info.getHeightMax(), 0);
        // A missing deposit fee counts as 0.0.
        double depositFee = info.getDepositFee() == null ? 0.0 : info.getDepositFee().doubleValue();

        InputEvent.BarcodeResolved resolved = new InputEvent.BarcodeResolved(
                true, weightMin, weightMax, material, lengthMin, lengthMax, heightMin, heightMax, depositFee);

        DataLog.get().i("[BarcodeArticleLookup.answer] " + barcode + " → " + info.getName()
                + " " + material + " " + weightMin + "-" + weightMax + " g, deposit "
                + (info.getDepositFee() != null ? info.getDepositFee().doubleValue() : 0.0)
                + " (" + elapsedMs + " ms)");
        return resolved;
    }

    private static final List<String> METAL = Arrays.asList("A", "I", "M");
    private static final List<String> NON_METAL = Arrays.asList("C", "G", "P");

    /** Maps a backend material code onto the checker's material. */
    public static Material material(String backendCode) {
        // A null, empty or unlisted code gives UNKNOWN.
        if (backendCode == null) return Material.UNKNOWN;
        // Codes are trimmed and upper-cased first, so " a " counts as metal.
        String code = backendCode.trim().toUpperCase();
        if (METAL.contains(code)) return Material.ALUMINIUM;
        if (NON_METAL.contains(code)) return Material.PLASTIC;
        return Material.UNKNOWN;
    }

    /**
     * Unboxes without throwing on a null field.
     */
    private static int value(Integer boxed, int fallback) {
        return boxed != null ? boxed : fallback;
    }
}
