package com.torlarex.backend.api;

/** Where running data gets reported. */
public interface RunningDataSink {
    /**
     * The IDs are passed through unchanged.
     */
    void upload(MachineSession session, String packageName, String funcId, String subFuncId)
            throws BackendException;
}
