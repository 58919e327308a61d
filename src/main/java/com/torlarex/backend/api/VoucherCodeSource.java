package com.torlarex.backend.api;

import java.util.List;

/**
 * A backend that keeps a pool of printed-ticket codes for the machine: the recent codes, more
 * codes on request, and the report of each code used.
 */
public interface VoucherCodeSource {

    /** The codes issued to this machine for the coming days. */
    List<VoucherCode> recent(MachineSession session) throws BackendException;

    /** Additional codes. */
    List<VoucherCode> append(MachineSession session) throws BackendException;

    /** Reports one used (or voided) code. */
    void report(MachineSession session, VoucherCodeReport report) throws BackendException;
}
