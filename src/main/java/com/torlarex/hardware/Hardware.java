/*
 * A holder class that cannot be instantiated; its constructor is private.
 */
package com.torlarex.hardware;

public final class Hardware {

    private Hardware() {
      // no instances
    }
}
