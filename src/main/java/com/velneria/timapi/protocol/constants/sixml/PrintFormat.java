/*
 * Translates print formats between the API's PrintFormat enum and the string names carried in
 * protocol messages. One static HashMap per direction is filled at class load and only read by the
 * converters afterwards, so both maps must list the same six pairs.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

public final class PrintFormat {

    private static final Map<com.velneria.timapi.constants.PrintFormat, String> timApi2Protocol = new HashMap<>();
    static {
        timApi2Protocol.put(com.velneria.timapi.constants.PrintFormat.NO_PRINT, "NoPrint");
        timApi2Protocol.put(com.velneria.timapi.constants.PrintFormat.NORMAL, "Normal");
        timApi2Protocol.put(com.velneria.timapi.constants.PrintFormat.ON_DEVICE, "OnDevice");
        timApi2Protocol.put(com.velneria.timapi.constants.PrintFormat.FIELDS_ONLY, "FieldsOnly");
        timApi2Protocol.put(com.velneria.timapi.constants.PrintFormat.ON_DEVICE_WITH_RECEIPT, "OnDeviceWithReceipt");
        timApi2Protocol.put(com.velneria.timapi.constants.PrintFormat.ON_DEVICE_WITH_FIELDS, "OnDeviceWithFields");
    }

    private static final Map<String, com.velneria.timapi.constants.PrintFormat> protocol2TimApi = new HashMap<>();
    static {
        protocol2TimApi.put("NoPrint", com.velneria.timapi.constants.PrintFormat.NO_PRINT);
        protocol2TimApi.put("Normal", com.velneria.timapi.constants.PrintFormat.NORMAL );
        protocol2TimApi.put("OnDevice", com.velneria.timapi.constants.PrintFormat.ON_DEVICE );
        protocol2TimApi.put("FieldsOnly", com.velneria.timapi.constants.PrintFormat.FIELDS_ONLY );
        protocol2TimApi.put("OnDeviceWithReceipt", com.velneria.timapi.constants.PrintFormat.ON_DEVICE_WITH_RECEIPT );
        protocol2TimApi.put("OnDeviceWithFields", com.velneria.timapi.constants.PrintFormat.ON_DEVICE_WITH_FIELDS );
    }

    private PrintFormat() {}

    /**
     * Returns null for a null argument or for a constant with no entry, so a caller writing the
     * result into a message needs a format that is in the table.
     */
    public static String convert(com.velneria.timapi.constants.PrintFormat printFormat) {
        return timApi2Protocol.get(printFormat);
    }

    /**
     * Matches names exactly and case-sensitively: "OnDevice" gives ON_DEVICE, while "ondevice", an
     * unknown name or null gives null.
     */
    public static com.velneria.timapi.constants.PrintFormat convert(String printFormat) {
        return protocol2TimApi.get(printFormat);
    }

    /**
     * Checks containsKey before get; since no stored value is null, the result is either the
     * mapped constant or null, for example null for "Print" or for a null name.
     */
    public static com.velneria.timapi.constants.PrintFormat convertIfValid(String printFormat) {
        if( !protocol2TimApi.containsKey(printFormat)){
            return null;
        }
        return protocol2TimApi.get(printFormat);
    }

}
