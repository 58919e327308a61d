/*
 * Translates between the library's VasInfoType enum constants and the names the protocol uses for
 * them, in both directions. The static block fills a private enum-to-text map and a text-to-enum
 * map with the same 21 pairs. After that, the static convert overloads and convertIfValid only
 * read the two maps. Nothing else is stored, and no instance can be created.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

public final class VasInfoType {
    /**
     * Enum-to-text table, created at its declaration so the static block can fill it.
     */
    private static final Map<com.velneria.timapi.constants.VasInfoType, String> timApi2Protocol = new HashMap<com.velneria.timapi.constants.VasInfoType, String>();
    /**
     * Blank static final, which the Java compiler requires the static block to assign exactly
     * once.
     */
    private static final Map<String, com.velneria.timapi.constants.VasInfoType> protocol2TimApi;

    static {
        // Every pair here needs a mirror in the table below, or one direction of conversion
        // returns null for that value. Spelling and capitals are part of each name: ALT_ID maps to
        // "AltID" but TRX_ID maps to "TrxId", so no rule derives these names from the constant
        // names.
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.ALT_ID, "AltID");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.TRX_MATCH, "TrxMatch");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.TRX_ID, "TrxId");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.TRX_IDENT_TIME, "TrxIdentTime");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.USER_ALIAS, "UserAlias");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.CARD_ALIAS, "CardAlias");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.AGR_DATA_TO_ECRINDICATOR, "AgrDataToECRIndicator");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.AGR_REQ_ADD_VASDATA_INDICATOR, "AgrReqAddVASDataIndicator");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.AGR_RES_DATA_TO_HST_INDICATOR, "AgrResDataToHstIndicator");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.AMT_VASPRG, "AmtVASPrg");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.VASPRG_CTNR, "VASPrgCtnr");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.VASPRG_ID, "VASPrgID");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.VASPRG_NAME, "VASPrgName");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.VASPRG_MTCH_ID, "VASPrgMtchID");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.VASSPEC_ID, "VASSpecID");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.DATA_TO_ECRIND, "DataToECRInd");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.REQ_ADD_VASDATA_IND, "ReqAddVASDataInd");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.ADD_VASDATA_COM_MD, "AddVASDataComMd");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.RES_DATA_TO_HST_IND, "ResDataToHstInd");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.ADD_VASDATA, "AddVASData");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.SUPPORT_VER, "SupportVer");

        // Lookups on these keys use String.equals, so "TrxID" does not find TRX_ID; only the exact
        // "TrxId" does.
        protocol2TimApi = new HashMap<String, com.velneria.timapi.constants.VasInfoType>();
        protocol2TimApi.put("AltID", com.velneria.timapi.constants.VasInfoType.ALT_ID);
        protocol2TimApi.put("TrxMatch", com.velneria.timapi.constants.VasInfoType.TRX_MATCH);
        protocol2TimApi.put("TrxId", com.velneria.timapi.constants.VasInfoType.TRX_ID);
        protocol2TimApi.put("TrxIdentTime", com.velneria.timapi.constants.VasInfoType.TRX_IDENT_TIME);
        protocol2TimApi.put("UserAlias", com.velneria.timapi.constants.VasInfoType.USER_ALIAS);
        protocol2TimApi.put("CardAlias", com.velneria.timapi.constants.VasInfoType.CARD_ALIAS);
        protocol2TimApi.put("AgrDataToECRIndicator", com.velneria.timapi.constants.VasInfoType.AGR_DATA_TO_ECRINDICATOR);
        protocol2TimApi.put("AgrReqAddVASDataIndicator", com.velneria.timapi.constants.VasInfoType.AGR_REQ_ADD_VASDATA_INDICATOR);
        protocol2TimApi.put("AgrResDataToHstIndicator", com.velneria.timapi.constants.VasInfoType.AGR_RES_DATA_TO_HST_INDICATOR);
        protocol2TimApi.put("AmtVASPrg", com.velneria.timapi.constants.VasInfoType.AMT_VASPRG);
        protocol2TimApi.put("VASPrgCtnr", com.velneria.timapi.constants.VasInfoType.VASPRG_CTNR);
        protocol2TimApi.put("VASPrgID", com.velneria.timapi.constants.VasInfoType.VASPRG_ID);
        protocol2TimApi.put("VASPrgName", com.velneria.timapi.constants.VasInfoType.VASPRG_NAME);
        protocol2TimApi.put("VASPrgMtchID", com.velneria.timapi.constants.VasInfoType.VASPRG_MTCH_ID);
        protocol2TimApi.put("VASSpecID", com.velneria.timapi.constants.VasInfoType.VASSPEC_ID);
        protocol2TimApi.put("DataToECRInd", com.velneria.timapi.constants.VasInfoType.DATA_TO_ECRIND);
        protocol2TimApi.put("ReqAddVASDataInd", com.velneria.timapi.constants.VasInfoType.REQ_ADD_VASDATA_IND);
        protocol2TimApi.put("AddVASDataComMd", com.velneria.timapi.constants.VasInfoType.ADD_VASDATA_COM_MD);
        protocol2TimApi.put("ResDataToHstInd", com.velneria.timapi.constants.VasInfoType.RES_DATA_TO_HST_IND);
        protocol2TimApi.put("AddVASData", com.velneria.timapi.constants.VasInfoType.ADD_VASDATA);
        protocol2TimApi.put("SupportVer", com.velneria.timapi.constants.VasInfoType.SUPPORT_VER);
    }

    /**
     * Private, so the class is used only through its static methods.
     */
    private VasInfoType() {
        super();
    }

    /**
     * Returns the protocol name for a constant; for example, VASPRG_ID gives "VASPrgID". An
     * unmapped constant or null gives null.
     */
    public static String convert(final com.velneria.timapi.constants.VasInfoType value) {
    	return timApi2Protocol.get(value);
    }
    
    /**
     * Returns the constant for a protocol name, or null when the text is unknown or null. A
     * literal null passed to convert is ambiguous between the two overloads and does not compile.
     */
    public static com.velneria.timapi.constants.VasInfoType convert(final String value) {
    	return protocol2TimApi.get(value);
    }
    
    /**
     * Tests containsKey before get. Because no mapped value is null, this returns exactly what
     * convert(String) would: SUPPORT_VER for "SupportVer" and null for anything else.
     */
    public static com.velneria.timapi.constants.VasInfoType convertIfValid(final String type) {
        return protocol2TimApi.containsKey(type) ? protocol2TimApi.get(type) : null;
    }
}
