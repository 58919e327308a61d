/*
 * Keeps the SLF4J MDC keys for transaction id, workflow and processing step in line with the
 * process-wide SystemMetrics singleton, and logs through a single logger. The transaction id is
 * stored in both places. Each log call copies SystemMetrics' id into the calling thread's MDC
 * first, so any thread logs the most recently started id. Message prefixes come from
 * SystemMetrics' workflow and processing, not from the MDC. wrap carries one thread's MDC over to
 * the thread that runs a task.
 */
package eu.velrabex.base.logging;

import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public final class RvmLogger {
    private static final Logger LOG = LoggerFactory.getLogger("RVM");

    private static final String MDC_TX_ID = "txId";
    private static final String MDC_WORKFLOW = "workflow";
    private static final String MDC_PROCESSING = "processing";
    private static final String MDC_CPU = "cpu";
    private static final String MDC_RAM = "ram";

    private static final String UNKNOWN = "UNKNOWN";

    private RvmLogger() {
    }

    /**
     * SystemMetrics first gets the raw id, then normalizeTransactionId overwrites it with the
     * final value, so both stores agree: "  abc " gives "abc", and null or blank gives a new
     * random UUID that is also returned.
     */
    public static String startTransaction(String txId) {
        SystemMetrics.getInstance().setTransactionId(txId);

        String normalized = normalizeTransactionId(txId);
        MDC.put(MDC_TX_ID, normalized);

        return normalized;
    }

    /**
     * Changes only this thread's MDC; the next log call replaces it with SystemMetrics' id.
     */
    public static void setTransactionId(String txId) {
        if (txId == null || txId.trim().isEmpty()) {
            MDC.remove(MDC_TX_ID);
        } else {
            MDC.put(MDC_TX_ID, txId.trim());
        }
    }

    public static String getTransactionId() {
        return MDC.get(MDC_TX_ID);
    }

    /**
     * SystemMetrics keeps its id, so the next log call puts the key back.
     */
    public static void clearTransaction() {
        MDC.remove(MDC_TX_ID);
    }

    /**
     * Workflow and processing in SystemMetrics are left as they were, so later messages keep the
     * last prefix.
     */
    public static void clearAll() {
        MDC.remove(MDC_TX_ID);
        MDC.remove(MDC_WORKFLOW);
        MDC.remove(MDC_PROCESSING);
        SystemMetrics.getInstance().setTransactionId(null);
    }

    /**
     * A blank value removes only the MDC key and keeps SystemMetrics' workflow. Moving into
     * "WELCOME" from any other workflow drops the transaction id in both stores, while setting
     * "WELCOME" again keeps it.
     */
    public static void setWorkflow(String workflow) {

        if (workflow == null || workflow.trim().isEmpty()) {
            MDC.remove(MDC_WORKFLOW);
            return;
        }

        String w = workflow.trim();

        // Must be read before the next line overwrites it, or the WELCOME transition test could
        // never pass.
        String previousWorkflow = SystemMetrics.getInstance().getCurrentWorkFlow();

        SystemMetrics.getInstance().setCurrentWorkFlow(w);
        MDC.put(MDC_WORKFLOW, w);

        if ("WELCOME".equals(w) && !"WELCOME".equals(previousWorkflow)) {
            MDC.remove(MDC_TX_ID);
            SystemMetrics.getInstance().setTransactionId(null);
        }
    }

    public static String getWorkflow() {
        return MDC.get(MDC_WORKFLOW);
    }

    public static void setProcessing(String processing) {
        if (processing == null || processing.trim().isEmpty()) {
            MDC.remove(MDC_PROCESSING);
        } else {
            // SystemMetrics gets the untrimmed text, but enrich trims it, so the prefix matches
            // the MDC value.
            SystemMetrics.getInstance().setCurrentProcessing(processing);
            MDC.put(MDC_PROCESSING, processing.trim());
        }
    }

    public static String getProcessing() {
        return MDC.get(MDC_PROCESSING);
    }

    public static Map<String, String> copyMdc() {
        return MDC.getCopyOfContextMap();
    }

    public static void restoreMdc(Map<String, String> map) {
        // Null or empty wipes every MDC key, including ones this class never sets.
        if (map == null || map.isEmpty()) {
            MDC.clear();
        } else {
            MDC.setContextMap(map);
        }
    }

    /**
     * The snapshot is taken on the calling thread when wrap is called. When the task runs, it
     * installs that snapshot and afterwards restores the running thread's own MDC in finally, even
     * if the task throws, so pooled threads don't keep stale keys.
     */
    public static Runnable wrap(Runnable task) {
        Map<String, String> snapshot = MDC.getCopyOfContextMap();

        return () -> {
            Map<String, String> previous = MDC.getCopyOfContextMap();

            try {
                if (snapshot == null || snapshot.isEmpty()) {
                    MDC.clear();
                } else {
                    MDC.setContextMap(snapshot);
                }
                task.run();
            } finally {
                if (previous == null || previous.isEmpty()) {
                    MDC.clear();
                } else {
                    MDC.setContextMap(previous);
                }
            }
        };
    }

    public static void d(String message) {
        syncMdcFromSystemMetrics();
        LOG.debug(enrich(message));
    }

    public static void i(String message) {
        syncMdcFromSystemMetrics();
        LOG.info(enrich(message));
    }

    public static void w(String message) {
        syncMdcFromSystemMetrics();
        LOG.warn(enrich(message));
    }

    public static void e(String message) {
        syncMdcFromSystemMetrics();
        LOG.error(enrich(message));
    }

    public static void e(String message, Throwable t) {
        syncMdcFromSystemMetrics();
        LOG.error(enrich(message), t);
    }


    /**
     * The id is stored before setWorkflow runs, so a switch into WELCOME here clears the id that
     * was just started.
     */
    public static void logTransactionStart(String txId, String workflow, String processing, String message) {
        startTransaction(txId);
        setWorkflow(workflow);
        setProcessing(processing);
        i(message == null ? "Transaction started" : message);
    }

    public static void logTransactionEnd(String message) {
        // Logs before clearing so the closing message still carries the id.
        i(message == null ? "Transaction finished" : message);
        clearAll();
    }

    /**
     * With workflow "PAY" and processing null this gives "PAY - UNKNOWN - msg"; until setters run,
     * both parts read "UNDEFINED".
     */
    private static String enrich(String message) {
        return safeValue(SystemMetrics.getInstance().getCurrentWorkFlow())
                + " - "
                + safeValue(SystemMetrics.getInstance().getCurrentProcessing())
                + " - "
                + message;
    }

    private static void syncMdcFromSystemMetrics() {


        String txId = SystemMetrics.getInstance().getTransactionId();
        // SystemMetrics starts with an empty id, so no txId key appears before a transaction
        // starts.
        if (txId == null || txId.trim().isEmpty()) {
            MDC.remove(MDC_TX_ID);
        } else {
            MDC.put(MDC_TX_ID, txId.trim());
        }
    }

    private static String safeValue(String value) {
        return (value == null || value.trim().isEmpty()) ? UNKNOWN : value.trim();
    }

    private static String normalizeTransactionId(String txId) {
        if (txId == null || txId.trim().isEmpty()) {
            String generated = UUID.randomUUID().toString();
            SystemMetrics.getInstance().setTransactionId(generated);
            return generated;
        }

        String normalized = txId.trim();
        SystemMetrics.getInstance().setTransactionId(normalized);
        return normalized;
    }
}
