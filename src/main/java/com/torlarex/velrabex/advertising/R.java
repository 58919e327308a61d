package com.torlarex.velrabex.advertising;

/** Empty resource class for this package. */
public final class R {
    private R() {}
}
