package com.torlarex.hardware.deposit;

import com.torlarex.domain.barcode.CodeTypePolicy;
import com.torlarex.hardware.l88.BarcodeRead;
import com.torlarex.hardware.l88.L88SensorAdapter;
import com.torlarex.hardware.log.HwLog;
import com.torlarex.logic.barcode.BarcodeValidator;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.InputEvent;

import java.util.function.Consumer;

/**
 * Pushes barcode and QR reads from the L88 sensor adapter into the event
 * stream. A valid DM (Data Matrix) code is forwarded separately from a valid
 * EAN/UPC code; anything else is only logged.
 */
public final class L88SensorBridge {

    /**
     * The code-type policy used for validation; the default allows every code
     * type until {@link #setCodeTypePolicy} replaces it.
     */
    private volatile CodeTypePolicy codeTypes = new CodeTypePolicy() {
        // Allows every type while the description below names only three; the description does not
        // limit what passes.
        @Override public boolean isCodeTypeAllowed(String codeType) {
            return true;
        }

        @Override public String allowedCodeTypesDescription() {
            return "EAN-13, EAN-8, DM";
        }
    };

    private final Consumer<Event> events;
    private volatile boolean started;
    /**
     * Once set it is never cleared, so a stopped bridge cannot be restarted through start, which
     * also runs only once.
     */
    private volatile boolean stopped;

    public L88SensorBridge(Consumer<Event> events) {
        this.events = events;
    }

    /** Register with the L88 sensor adapter; later calls do nothing. */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        L88SensorAdapter.get().setBarcodeListener(this::onBarcode);
        L88SensorAdapter.get().setQrListener(this::onQrCode);
        HwLog.get().i("[L88SensorBridge.start] barcode and QR reads are now events");
    }

    /** Stop forwarding; the listeners stay installed but deliver nothing. */
    public void stop() {
        stopped = true;
    }

    /**
     * Install the code-type allow-list. A {@code null} policy is ignored — the
     * current policy stays in place.
     */
    public void setCodeTypePolicy(CodeTypePolicy policy) {
        if (policy != null) {
            this.codeTypes = policy;
        }
    }

    private void onQrCode(String code) {
        // The length is logged, not the content, and the trimmed code is what goes into the event.
        if (stopped || code == null || code.trim().isEmpty()) return;
        HwLog.get().i("[L88SensorBridge.onQrCode] QR code read, " + code.trim().length() + " characters");
        events.accept(new InputEvent.QrCodeScanned(code.trim()));
    }

    private void onBarcode(BarcodeRead read) {
        if (stopped || read == null || read.value == null || read.value.trim().isEmpty()) {
            return;
        }
        String raw = read.value.trim();
        // A UPC-A code is expanded to EAN-13 before validation.
        String code = BarcodeValidator.normalise(raw);
        String source = "board " + read.board() + " reader " + read.readerNo();
        // Validated after normalising, so a UPC-A read is checked and forwarded as its EAN-13
        // form.
        BarcodeValidator.ValidationResult outcome = BarcodeValidator.validateAuto(code, codeTypes);
        if (outcome.status == BarcodeValidator.ResultStatus.DM_VALID) {
            HwLog.get().i("[L88SensorBridge.onBarcode] DM code " + code + " from " + source);
            events.accept(new InputEvent.DmCodeScanned(code, source));
        } else if (outcome.status == BarcodeValidator.ResultStatus.VALID) {
            // The log line carries the printed UPC-A number when it was expanded.
            String origin = code.equals(raw) ? source : source + " (UPC-A " + raw + ")";
            HwLog.get().d("[L88SensorBridge.onBarcode] " + code + " from " + origin);
            events.accept(new InputEvent.BarcodeScanned(code, source));
        } else {
            HwLog.get().i("[L88SensorBridge.onBarcode] ignored '" + code + "' from " + source
                    + ": " + outcome.message);
        }
    }
}
