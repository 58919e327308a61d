/*
 * Handles three events: a deposit start makes a transaction id from the current time, stores it in
 * the shared system metrics and starts the video under that name. An attempt change names the
 * video's attempt from the serial and that stored id. A deposit end logs its cause, clears the id
 * and stops the video. With a null video, only the id and the logging are handled.
 */
package com.torlarex.runtime;

import com.torlarex.backend.api.AttemptIds;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.InputEvent;
import com.torlarex.velrabex.events.OutputEvent;

import eu.velrabex.base.logging.LogPaths;
import eu.velrabex.base.logging.RvmLogger;
import eu.velrabex.base.logging.SystemMetrics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Gives each deposit a transaction id from the time it started, and starts,
 * names and stops the attempt video along with it.
 */
final class TransactionLog implements Consumer<Event> {

    /**
     * Fourteen digits from year down to second, so two deposits started within the same second get
     * the same id.
     */
    private static final SimpleDateFormat NAME = new SimpleDateFormat("yyyyMMddHHmmss", Locale.UK);

    private final AttemptVideo video;
    private final Supplier<String> serialNumber;

    TransactionLog(AttemptVideo video, Supplier<String> serialNumber) {
        this.video = video;
        this.serialNumber = serialNumber;
    }

    @Override
    public void accept(Event event) {
        if (event instanceof InputEvent.DepositStarted) {
            String number = NAME.format(new Date());
            SystemMetrics.getInstance().setTransactionId(number);
            RvmLogger.i("[TransactionLog] transaction " + number + " — logging to "
                    + LogPaths.transactionDir() + "/" + number + ".log");
            if (video != null) {
                video.start(number);
            }

        } else if (event instanceof OutputEvent.AttemptChanged && video != null) {
            // Attempt ids combine the machine serial with the transaction id.
            String transactionId = SystemMetrics.getInstance().getTransactionId();
            // An empty id means no deposit is open, because a deposit end clears it; attempt
            // changes are then ignored.
            if (transactionId != null && !transactionId.isEmpty()) {
                video.attempt(AttemptIds.of(serialNumber.get(), transactionId,
                        ((OutputEvent.AttemptChanged) event).number));
            }

        } else if (event instanceof OutputEvent.DepositEnded) {
            RvmLogger.i("[TransactionLog] transaction "
                    + SystemMetrics.getInstance().getTransactionId() + " ended: "
                    + ((OutputEvent.DepositEnded) event).cause);
            SystemMetrics.getInstance().setTransactionId("");
            if (video != null) {
                video.stop();
            }
        }
    }
}
