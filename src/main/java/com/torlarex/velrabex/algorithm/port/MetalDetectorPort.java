/*
 * A single command that starts a metal detector measurement.
 */
package com.torlarex.velrabex.algorithm.port;

public interface MetalDetectorPort
{
    void startMeasurement();
}
