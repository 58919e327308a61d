/*
 * Listens on the event bus and answers barcode lookup requests on the io executor, publishing each
 * BarcodeResolved back through events. Without a DM code or without a DmCodeCheck, the local
 * article function answers. With both, the check's verdict is fetched once per code and cached
 * only when accepted. Later container events for that code drive the check: acceptance commits it
 * with the open order and attempt number, rejection releases it with a mapped reason, and deposit
 * end clears both maps and tells the check the session ended. Within this class, the verdicts and
 * attempts maps are only touched from tasks submitted to io.
 */
package com.torlarex.runtime;

import com.torlarex.backend.api.ActiveBackends;
import com.torlarex.backend.api.Backend;
import com.torlarex.backend.api.DmCodeCheck;
import com.torlarex.data.barcode.BarcodeArticleLookup;
import com.torlarex.velrabex.algorithm.EventBus;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.InputEvent;
import com.torlarex.velrabex.events.Material;
import com.torlarex.velrabex.events.OutputEvent;
import com.torlarex.velrabex.events.RejectReason;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Resolves barcode lookups for deposited items, driven by the session events. Without a DM code
 * (or without a DM check) the local article lookup answers; with one, the DM check decides and an
 * accepted verdict is cached for the item until it is accepted, returned or the deposit ends.
 * All work runs on the io executor.
 */
final class DmArticleLookup implements EventBus.Listener {

    /** Barcode → article, the local lookup. */
    private final Function<String, InputEvent.BarcodeResolved> articles;

    /**
     * Asked on every use, so the check in effect can differ between calls; null means this machine
     * decides no DM codes.
     */
    private final Supplier<DmCodeCheck> dmCodes;
    private final Consumer<String> log;
    /** Names a barcode for a DM product when none was scanned. */
    private final BookingBarcodes booking;
    /** The open order's number, for committing an accepted DM item. */
    private final Supplier<String> orderId;
    /** Where lookup answers are published. */
    private final Consumer<Event> events;
    /** Backend calls never run on the caller's thread. */
    private final ExecutorService io;
    /**
     * DM code → accepted verdict. Refused verdicts are never stored, so a refused code is asked
     * again on its next lookup.
     */
    private final Map<String, DmCodeCheck.Verdict> verdicts = new HashMap<>();
    /** DM code → attempt number of the open order. */
    private final Map<String, Integer> attempts = new HashMap<>();

    DmArticleLookup(
            final Consumer<Event> events,
            final Function<String, InputEvent.BarcodeResolved> articles,
            final Supplier<DmCodeCheck> dmCodes,
            final BookingBarcodes booking,
            final Supplier<String> orderId,
            final ExecutorService io,
            final Consumer<String> log) {
        this.events = events;
        this.articles = articles;
        this.dmCodes = dmCodes;
        this.booking = booking;
        this.orderId = orderId;
        this.io = io;
        this.log = log;
    }

    @Override
    public void onEvent(final Event event) {
        // Each branch only schedules work, so the thread delivering events never waits on a
        // backend call.
        if (event instanceof OutputEvent.BarcodeLookupRequested) {
            final OutputEvent.BarcodeLookupRequested request = (OutputEvent.BarcodeLookupRequested) event;
            io.execute(() -> events.accept(answer(request.barcode, request.dmCode)));
        } else if (event instanceof OutputEvent.AttemptChanged) {
            final OutputEvent.AttemptChanged attempt = (OutputEvent.AttemptChanged) event;
            if (attempt.dmCode != null) {
                // Attempt numbers are kept only for items carrying a DM code; accepted() reads
                // them when committing.
                io.execute(() -> attempts.put(attempt.dmCode, attempt.number));
            }
        } else if (event instanceof OutputEvent.ContainerAccepted) {
            final String dmCode = ((OutputEvent.ContainerAccepted) event).dmCode;
            if (dmCode != null) {
                io.execute(() -> accepted(dmCode));
            }
        } else if (event instanceof OutputEvent.ContainerRejected) {
            final OutputEvent.ContainerRejected rejected = (OutputEvent.ContainerRejected) event;
            if (rejected.dmCode != null) {
                io.execute(() -> returned(rejected.dmCode, rejected.reason));
            }
        } else if (event instanceof OutputEvent.DepositEnded) {
            // Runs for every deposit end, whether or not any DM code was seen.
            io.execute(this::ended);
        }
    }

    /**
     * Answers one lookup: the DM verdict decides and identifies the product, the barcode is the
     * handle it is booked under.
     */
    InputEvent.BarcodeResolved answer(final String barcode, final String dmCode) {
        final DmCodeCheck check = dmCodeCheck();
        // Local path: a scanned barcode goes to the article lookup. A DM code alone, with no check
        // to decide it, is refused.
        if (dmCode == null || check == null) {
            if (barcode == null) {
                log.accept("[DmArticleLookup.answer] DM " + dmCode + " alone and no DM check on this machine — unknown");
                return InputEvent.BarcodeResolved.refused(
                        "only a DM code, and this machine does not decide DM codes");
            }
            return articles.apply(barcode);
        }
        // A cached accepted verdict skips the backend call, so repeated lookups for one item ask
        // the check only once.
        DmCodeCheck.Verdict verdict = verdicts.get(dmCode);
        if (verdict == null) {
            final long start = System.currentTimeMillis();
            DmCodeCheck.Verdict decided;
            try {
                decided = check.decide(dmCode);
            } catch (RuntimeException e) {
                // A throwing check still produces an answer, a rejection whose reason carries the
                // exception, rather than leaving the lookup unanswered.
                decided = new DmCodeCheck.Verdict(DmCodeCheck.Verdict.Kind.REJECTED, "error: " + e, null, false);
            }
            // A null verdict is treated as a rejection with reason "UNAVAILABLE".
            verdict = decided != null ? decided : new DmCodeCheck.Verdict(DmCodeCheck.Verdict.Kind.REJECTED, "UNAVAILABLE", null, false);
            log.accept("[DmArticleLookup.answer] DM " + dmCode + " → " + verdict
                    + " (" + (System.currentTimeMillis() - start) + " ms)");
            // Caching marks the code as held, which accepted(), returned() and ended() rely on to
            // commit or release it exactly once.
            if (verdict.accepted()) {
                verdicts.put(dmCode, verdict);
            }
        }
        if (!verdict.accepted()) {
            return InputEvent.BarcodeResolved.refused("DM code refused: " + verdict.reason);
        }
        final DmCodeCheck.Product product = verdict.product;
        // without a scanned barcode, the booking barcodes name one for the product
        final String booked = barcode == null && product != null && product.productId != null
                ? this.booking.forProduct(product.productId) : barcode;
        if (booked == null) {
            // no barcode to book the item under: release the DM code
            check.aborted(dmCode, "OTHER");
            verdicts.remove(dmCode);
            log.accept("[DmArticleLookup.answer] DM " + dmCode + " accepted, but product "
                    + (product != null ? product.productId : "?") + " names no barcode to book it under — released");
            return InputEvent.BarcodeResolved.refused(
                    "no barcode to book DM product " + (product != null ? product.productId : "?"));
        }
        // The local article is consulted only for a scanned barcode, never for one named by the
        // booking table.
        final InputEvent.BarcodeResolved booking = barcode != null ? articles.apply(barcode) : null;
        if (product == null) {
            // accepted without product data: the local article decides
            return booking != null && booking.known ? booking
                    : InputEvent.BarcodeResolved.refused("DM code accepted without product data and no article");
        }
        // the looked-up barcode is passed on only when none was scanned
        return windowsOf(product, booking, barcode == null ? booked : null);
    }

    /**
     * The product's windows: what the verdict brings wins, what it leaves open comes from the local
     * article. Size windows are used only when the product asks for size checks.
     */
    static InputEvent.BarcodeResolved windowsOf(final DmCodeCheck.Product product,
            final InputEvent.BarcodeResolved booking, final String barcode) {
        // Bounds round outward: weightMin 249.6 and weightMax 250.2 give a window of 249 to 251
        // grams.
        int minWeight = floor(product.weightMin);
        int maxWeight = ceil(product.weightMax);
        // A missing or non-positive maximum hands the whole window, minimum included, to a known
        // local article; otherwise the window stays as computed, for example 0 to 0.
        if (maxWeight <= 0 && booking != null && booking.known) {
            minWeight = booking.minWeightGrams;
            maxWeight = booking.maxWeightGrams;
        }
        final boolean sizes = product.checkSizes;
        // With size checks off, all four size bounds are 0.
        final int minHeight = sizes ? floor(product.heightMin) : 0;
        final int maxHeight = sizes ? ceil(product.heightMax) : 0;
        final int minWidth = sizes ? floor(product.widthMin) : 0;
        final int maxWidth = sizes ? ceil(product.widthMax) : 0;
        // Precedence: the product's material code, then the local article's expected material
        // (even for an unknown article), then UNKNOWN.
        final Material material = product.materialCode != null
                ? BarcodeArticleLookup.material(product.materialCode)
                : booking != null ? booking.expectedMaterial : Material.UNKNOWN;
        // Same precedence for the fee: the verdict's deposit value, then the local article's fee,
        // then 0.0.
        final double maxFee = product.depositValue != null
                ? product.depositValue.doubleValue()
                : booking != null ? booking.depositFee : 0.0;
        // The result is always marked known, since the DM verdict already accepted the item.
        return new InputEvent.BarcodeResolved(true, minWeight, maxWeight, material,
                minHeight, maxHeight, minWidth, maxWidth, maxFee, barcode, null);
    }

    private void accepted(final String dmCode) {
        final DmCodeCheck check = dmCodeCheck();
        // The remove doubles as the held check: a code never accepted, already released or cleared
        // commits nothing, so no code is committed twice.
        if (check == null || verdicts.remove(dmCode) == null) {
            return;
        }
        // Without a recorded attempt, the DM code itself is sent as the number.
        final Integer attempt = attempts.remove(dmCode);
        // without an open order, commit under a generated one rather than leave the DM code unused
        String orderNumber = orderId.get();
        final String number = attempt != null ? String.valueOf(attempt) : dmCode;
        if (orderNumber == null) {
            // Example: with no open order at millisecond 1700, the commit goes under
            // "unbound-1700".
            orderNumber = "unbound-" + System.currentTimeMillis();
            log.accept("[DmArticleLookup.accepted] no open order for DM " + dmCode
                    + " — committed under " + orderNumber);
        }
        check.accepted(dmCode, orderNumber, number);
    }

    private void returned(final String dmCode, final RejectReason reason) {
        final DmCodeCheck check = dmCodeCheck();
        // The attempt is removed before the held check, so a returned item never leaves its
        // attempt number behind.
        attempts.remove(dmCode);
        if (check == null || verdicts.remove(dmCode) == null) {
            return;
        }
        check.aborted(dmCode, releaseReason(reason));
    }

    /** Maps a reject reason onto the DM check's release reasons. */
    static String releaseReason(final RejectReason reason) {
        // A null reason and any reason not listed map to "OTHER".
        if (reason == null) {
            return "OTHER";
        }
        switch (reason) {
            case WEIGHT_MISMATCH:
                return "WEIGHT_MISMATCH";
            case SIZE_MISMATCH:
            // A non-container is reported to the check as a size mismatch.
            case NOT_A_CONTAINER:
                return "SIZE_MISMATCH";
            case MATERIAL_MISMATCH:
                return "MATERIAL_MISMATCH";
            case NO_BARCODE:
            case UNKNOWN_BARCODE:
            case AMBIGUOUS_BARCODE:
                return "BARCODE_MISMATCH";
            case SENSOR_TIMEOUT:
                return "TIMEOUT";
            case NOTHING_ENTERED:
                return "USER_CANCELLED";
            case BIN_FULL:
                return "MACHINE_ERROR";
            default:
                return "OTHER";
        }
    }

    private void ended() {
        // Held verdicts are not aborted one by one; the check only hears sessionEnded().
        verdicts.clear();
        attempts.clear();
        final DmCodeCheck check = dmCodeCheck();
        if (check != null) {
            check.sessionEnded();
        }
    }

    /** The booking barcode for a product id, or null when none is known. */
    interface BookingBarcodes {
        String forProduct(String productId);
    }

    private DmCodeCheck dmCodeCheck() {
        return dmCodes.get();
    }

    /**
     * The DM check this machine attests codes with: first backend that has one, primary first.
     */
    static DmCodeCheck firstOf(final ActiveBackends stack) {
        // A null stack means no backends, hence no DM check.
        if (stack == null) {
            return null;
        }
        final List<Backend> order = new ArrayList<>();
        // The primary is asked first, then the mirrors in list order; the first non-null check
        // wins.
        order.add(stack.primary);
        order.addAll(stack.mirrors);
        for (final Backend backend : order) {
            final DmCodeCheck check = backend.dmCodes();
            if (check != null) {
                return check;
            }
        }
        return null;
    }

    /** Rounds a window bound outward to whole units; null counts as 0. */
    private static int floor(final Double grams) {
        // floor is used for lower bounds and ceil for upper bounds, so a window only ever widens.
        // A null bound becomes 0, which windowsOf() reads as a missing maximum.
        return grams == null ? 0 : (int) Math.floor(grams);
    }

    private static int ceil(final Double grams) {
        return grams == null ? 0 : (int) Math.ceil(grams);
    }
}
