package com.velneria.timapi.constants;

/** The card readers of the terminal. */
public enum CardReader {

}
