package com.velneria.timapi.constants;

/**
 * vas info type
 *
 * VAS info typed values, some are universal, others are type specific
 * @see VasInfoListType
 */
public enum VasInfoType
{
    /**
     * These universal types may appear in any VAS info list; the deprecated ones are still
     * accepted.
     */
    ALT_ID,
    TRX_MATCH,
    TRX_ID,             // deprecated
    TRX_IDENT_TIME,     // deprecated
    USER_ALIAS,
    CARD_ALIAS,

    // WOL Match
    AGR_DATA_TO_ECRINDICATOR,
    /**
     * Agreement indicators and the VAS program amount for WOL match lists.
     */
    AGR_REQ_ADD_VASDATA_INDICATOR,
    AGR_RES_DATA_TO_HST_INDICATOR,
    AMT_VASPRG,

    // WOL Program
    VASPRG_CTNR,
    /**
     * Program container and program fields used in WOL program lists.
     */
    VASPRG_ID,
    VASPRG_NAME,
    VASPRG_MTCH_ID,
    VASSPEC_ID,
    DATA_TO_ECRIND,
    REQ_ADD_VASDATA_IND,
    ADD_VASDATA_COM_MD,
    RES_DATA_TO_HST_IND,
    ADD_VASDATA,
    SUPPORT_VER,
}
