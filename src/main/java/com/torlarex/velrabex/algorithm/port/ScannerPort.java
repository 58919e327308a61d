package com.torlarex.velrabex.algorithm.port;

public interface ScannerPort
{
    /** Enable or disable the scanners. */
    void setEnabled( boolean enabled );
}
