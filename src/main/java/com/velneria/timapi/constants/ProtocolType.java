/*
 * One constant, SIXML, so values() returns an array of length one.
 */
package com.velneria.timapi.constants;

public enum ProtocolType {

    SIXML

}
