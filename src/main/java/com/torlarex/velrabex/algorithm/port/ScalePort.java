/*
 * Commands that zero the scale and start or stop weighing.
 */
package com.torlarex.velrabex.algorithm.port;

public interface ScalePort
{
    void zero();
    void startWeighing();
    void stopWeighing();
}
