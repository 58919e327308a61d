/*
 * One constant, SIXML_2_2, so values() returns an array of length one.
 */
package com.velneria.timapi.constants;

public enum ProtocolLevel {

    SIXML_2_2

}
