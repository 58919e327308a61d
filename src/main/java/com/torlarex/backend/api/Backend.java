package com.torlarex.backend.api;

/**
 * The backend facade the core sees.
 *
 * Every capability getter defaults to null when the backend does not offer that capability.
 */
public interface Backend {

    /** Stable identifier of the backend. */
    String key();

    /**
     * Does nothing by default. Backends that cache configuration can override it to refresh.
     */
    default void reload() {}

    /**
     * Callers must check every capability below for null before use. A null return means the
     * capability is absent; it is not an error.
     */
    default MessageSource messages() { return null; }

    default SettingsSource settings() { return null; }

    default SoftwareSource software() { return null; }

    default SealSink seals() { return null; }

    default RequestedFileSink requestedFiles() { return null; }

    default ArticleCatalogSource articles() { return null; }

    default CleaningSink cleanings() { return null; }

    default RunningDataSink runningData() { return null; }

    default ImageSink images() { return null; }

    default FileSink files() { return null; }

    default CommandChannel commands() { return null; }

    /** Results for commands previously received. */
    default CommandResultSink commandResults() { return null; }

    default AdvertisingSource advertising() { return null; }

    default TransactionSink transactions() { return null; }

    default TransactionListSink transactionList() { return null; }

    default VoucherIdSource voucherIds() { return null; }

    default VoucherCodeSource voucherCodes() { return null; }

    default DmCodeCheck dmCodes() { return null; }

    default LiveDataSink liveData() { return null; }

    default AuditTrailSink audit() { return null; }

    default StatusReporter status() { return null; }
}
