package com.torlarex.velrabex.aicamera;

/** Empty resource class for this package. */
public final class R {
    private R() {}
}
