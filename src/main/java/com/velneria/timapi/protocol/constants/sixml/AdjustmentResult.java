/*
 * Converts in one direction only, from the protocol number to the API constant. It uses a static
 * HashMap whose keys are the int values boxed to Integer.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts the numeric SIXml AdjustmentResult of a final amount to
 * com.velneria.timapi.constants.AdjustmentResult.
 */
public final class AdjustmentResult {

    private static final Map<Integer, com.velneria.timapi.constants.AdjustmentResult> protocol2TimApi = new HashMap<>();

    private AdjustmentResult() {}

    /**
     * The int argument is boxed for the lookup. Any number without an entry in protocol2TimApi
     * gives null.
     */
    public static com.velneria.timapi.constants.AdjustmentResult convert(int value) {
        return protocol2TimApi.get(value);
    }
}
