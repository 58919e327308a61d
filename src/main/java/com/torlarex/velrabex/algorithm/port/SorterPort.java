/*
 * Commands that point the sorter at a numbered bin or at its centre.
 */
package com.torlarex.velrabex.algorithm.port;

public interface SorterPort
{
    void toBin( int binIndex );
    void toCenter();
}
