/*
 * Declares an empty final class whose private constructor blocks instantiation.
 */
package com.torlarex.logic;

public final class Logic {
    private Logic() {
    }
}
