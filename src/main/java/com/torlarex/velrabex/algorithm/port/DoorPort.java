package com.torlarex.velrabex.algorithm.port;

public interface DoorPort
{
    void open();
    void close();

    /** Close the door after a delay; defaults to closing immediately. */
    default void closeAfter( long millis ) { close(); }
}
