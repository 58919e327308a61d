package com.velneria.timapi.constants;

/** The kinds of answer a card gives to a card command. */
public enum ResponseType {

}
