/*
 * Hands out a new DefaultTransAPI on each call; the private constructor blocks instantiation.
 */
package com.pax.unifiedsdk.factory;

public class TransAPIFactory {
    private TransAPIFactory() {
    }

    public static ITransAPI createTransAPI() {
        return new DefaultTransAPI();
    }
}
