/*
 * Abstracts millisecond time; SYSTEM reads System.currentTimeMillis.
 */
package com.torlarex.velrabex.algorithm;

public interface Clock {

    long nowMillis();

    Clock SYSTEM = () -> System.currentTimeMillis();
}
