/*
 * Commands that start and stop the compactor.
 */
package com.torlarex.velrabex.algorithm.port;

public interface CompactorPort
{
    void start();
    void stop();
}
