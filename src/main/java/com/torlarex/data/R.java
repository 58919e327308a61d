package com.torlarex.data;

public final class R {
    private R() {}
}
