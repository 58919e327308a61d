package com.torlarex.portal;

public final class R {

    private R() {}
}
