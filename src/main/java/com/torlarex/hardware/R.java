package com.torlarex.hardware;

/** Stand-in for the generated resource class. */
public final class R {
    private R() {
    }
}
