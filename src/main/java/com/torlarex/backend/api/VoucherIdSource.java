package com.torlarex.backend.api;

import java.util.List;

/**
 * A backend that hands out voucher ids in advance.
 */
public interface VoucherIdSource {

    /** More voucher ids; {@code held} is how many the machine still holds. */
    List<String> fetchMore(MachineSession session, int held) throws BackendException;
}
