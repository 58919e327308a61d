package com.velneria.timapi.constants;

/** The NGV (deferred clearing) modes of an Austrian transaction. */
public enum NgvMode {

}
