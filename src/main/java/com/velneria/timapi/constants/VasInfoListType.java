package com.velneria.timapi.constants;

/**
 * vas info type name
 */
public enum VasInfoListType
{
    /**
     * Each list type groups the VAS info types of the same name in VasInfoType.
     */
    WOL_MATCH, WOL_PROGRAM, TWINT
}
