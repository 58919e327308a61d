package com.torlarex.velrabex.algorithm.port;

public interface ConveyorPort
{
    void forward();
    void reverse();
    void stop();

    /** Move the belt forward a given distance; defaults to plain forward. */
    default void forwardDistance( int counts ) { forward(); }

    /** Move the belt forward slowly; defaults to plain forward. */
    default void forwardSlow() { forward(); }

    /** Move the belt slowly a given distance; defaults to slow forward. */
    default void creepDistance( int counts ) { forwardSlow(); }
}
