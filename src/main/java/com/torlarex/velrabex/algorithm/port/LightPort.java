package com.torlarex.velrabex.algorithm.port;

public interface LightPort
{
    /** Switch the light on or off. */
    void set( boolean on );
}
