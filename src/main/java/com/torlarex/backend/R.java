package com.torlarex.backend;

public final class R {
    private R() {}
}
