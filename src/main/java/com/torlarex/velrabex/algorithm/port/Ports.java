/*
 * Holds all ten device ports in public final fields. The constructor checks each port for null in
 * parameter order and stops at the first one missing, so a Ports instance never holds a null port.
 */
package com.torlarex.velrabex.algorithm.port;

/** Bundle of all device ports. Every port is required. */
public final class Ports
{
    public final ConveyorPort conveyor;
    public final CompactorPort compactor;
    public final DoorPort door;
    public final SorterPort sorter;
    public final ScalePort scale;
    public final VisionPort vision;
    public final MetalDetectorPort metalDetector;
    public final LightPort light;
    public final ScannerPort scanner;
    public final TimerPort timer;

    public Ports( ConveyorPort conveyor, CompactorPort compactor, DoorPort door,
                  SorterPort sorter, ScalePort scale, VisionPort vision,
                  MetalDetectorPort metalDetector, LightPort light, ScannerPort scanner,
                  TimerPort timer )
    {
        // Because the checks follow parameter order, with both door and timer null the message
        // names door.
        this.conveyor = require( conveyor, "conveyor" );
        this.compactor = require( compactor, "compactor" );
        this.door = require( door, "door" );
        this.sorter = require( sorter, "sorter" );
        this.scale = require( scale, "scale" );
        this.vision = require( vision, "vision" );
        this.metalDetector = require( metalDetector, "metalDetector" );
        this.light = require( light, "light" );
        this.scanner = require( scanner, "scanner" );
        this.timer = require( timer, "timer" );
    }

    /**
     * Throws IllegalArgumentException naming the missing port, so a null light gives "port
     * missing: light"; otherwise it returns the port unchanged so it can be assigned inline.
     */
    private static <T> T require( T port, String name )
    {
        if( port == null )
        {
            throw new IllegalArgumentException( "port missing: " + name );
        }
        return port;
    }
}
