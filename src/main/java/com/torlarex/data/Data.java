/*
 * Declares a final class with no members that cannot be instantiated from outside.
 */
package com.torlarex.data;

public final class Data {
    private Data() {}
}
