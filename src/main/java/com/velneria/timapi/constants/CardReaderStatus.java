/*
 * One constant, CARD_READER_EMPTY, so values() has length one.
 */
package com.velneria.timapi.constants;

public enum CardReaderStatus {

    CARD_READER_EMPTY

}
