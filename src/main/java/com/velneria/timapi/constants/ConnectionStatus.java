/*
 * Three connection states; DISCONNECTED has ordinal 0, LOGGED_OUT ordinal 2.
 */
package com.velneria.timapi.constants;

public enum ConnectionStatus {

    DISCONNECTED,

    LOGGED_IN,

    LOGGED_OUT

}
