/*
 * Converts sets of dialog functions between an EnumSet of the API enum and the protocol's integer
 * bit mask. Each of the four functions owns one distinct bit: 1, 2, 4 or 8. The set-to-int convert
 * ORs together the bits of all members, and the int-to-set convert tests every known bit against
 * the mask. The two maps hold the same pairs in opposite directions and must change together.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public final class DialogFunctions {

    private DialogFunctions() {
    }

    private static final Map<com.velneria.timapi.constants.DialogFunctions, Integer> timApi2Protocol = new HashMap<>();

    static {
        timApi2Protocol.put(com.velneria.timapi.constants.DialogFunctions.SHOW_SIGNATURE_CAPTURE, 1);
        timApi2Protocol.put(com.velneria.timapi.constants.DialogFunctions.SHOW_DIALOG, 2);
        timApi2Protocol.put(com.velneria.timapi.constants.DialogFunctions.SEND_CARD_COMMAND, 4);
        timApi2Protocol.put(com.velneria.timapi.constants.DialogFunctions.PRINT_ON_TERMINAL, 8);
    }

    private static final Map<Integer, com.velneria.timapi.constants.DialogFunctions> protocol2TimApi = new HashMap<>();

    static {
        protocol2TimApi.put(1, com.velneria.timapi.constants.DialogFunctions.SHOW_SIGNATURE_CAPTURE);
        protocol2TimApi.put(2, com.velneria.timapi.constants.DialogFunctions.SHOW_DIALOG);
        protocol2TimApi.put(4, com.velneria.timapi.constants.DialogFunctions.SEND_CARD_COMMAND);
        protocol2TimApi.put(8, com.velneria.timapi.constants.DialogFunctions.PRINT_ON_TERMINAL);
    }

    /**
     * For example, {SHOW_DIALOG, PRINT_ON_TERMINAL} gives 2 | 8 = 10, and an empty set gives 0.
     * The set must not be null, and each member needs an entry, because unboxing a missing value
     * into bitValue throws NullPointerException.
     */
    public static int convert(EnumSet<com.velneria.timapi.constants.DialogFunctions> dialogFunctions) {
        int protocolDialogFunctions = 0;
        int bitValue;
        for (com.velneria.timapi.constants.DialogFunctions dialogFunction : dialogFunctions) {
            bitValue = timApi2Protocol.get(dialogFunction);
            protocolDialogFunctions = protocolDialogFunctions | bitValue;
        }
        return protocolDialogFunctions;
    }

    public static EnumSet<com.velneria.timapi.constants.DialogFunctions> convert(int dialogFunctions) {
        EnumSet<com.velneria.timapi.constants.DialogFunctions> protocolDialogFunctions = EnumSet.noneOf(com.velneria.timapi.constants.DialogFunctions.class);
        for (Map.Entry<Integer, com.velneria.timapi.constants.DialogFunctions> entry : protocol2TimApi.entrySet()) {
            int key = entry.getKey();
            // A bit with no entry, such as 16, is ignored, so 26 decodes to the same set as 10.
            if ((key & dialogFunctions) != 0) {
                protocolDialogFunctions.add(entry.getValue());
            }
        }
        return protocolDialogFunctions;
    }

}
