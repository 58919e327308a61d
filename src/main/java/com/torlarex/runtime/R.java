package com.torlarex.runtime;

public final class R {

    private R() {
    }
}
