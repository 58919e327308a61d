/*
 * Builds a full Ports bundle that runs without a machine: each abstract device method writes one
 * info line through AlgorithmLog and nothing else. The timer is either the one passed in or a new
 * SchedulerTimerPort that delivers TimerFired events to the given consumer. The device stubs keep
 * no state, so their calls can come in any order or repeat.
 */
package com.torlarex.velrabex.algorithm.host;

import com.torlarex.velrabex.algorithm.AlgorithmLog;
import com.torlarex.velrabex.algorithm.port.CompactorPort;
import com.torlarex.velrabex.algorithm.port.ConveyorPort;
import com.torlarex.velrabex.algorithm.port.DoorPort;
import com.torlarex.velrabex.algorithm.port.LightPort;
import com.torlarex.velrabex.algorithm.port.MetalDetectorPort;
import com.torlarex.velrabex.algorithm.port.Ports;
import com.torlarex.velrabex.algorithm.port.ScalePort;
import com.torlarex.velrabex.algorithm.port.ScannerPort;
import com.torlarex.velrabex.algorithm.port.SorterPort;
import com.torlarex.velrabex.algorithm.port.TimerPort;
import com.torlarex.velrabex.algorithm.port.VisionPort;
import com.torlarex.velrabex.events.Event;

import java.util.function.Consumer;

/**
 * Development factory whose device outputs are logged instead of controlling a machine.
 * Timers still run in real time.
 */
public final class NoHardwarePorts
{
    /**
     * Static factory only; never instantiated.
     */
    private NoHardwarePorts() { }

    /**
     * Each call creates a new SchedulerTimerPort with its own single-thread scheduler.
     */
    public static Ports create( Consumer<Event> events )
    {
        return create( new SchedulerTimerPort( events ) );
    }

    /**
     * Accepts any TimerPort, such as a ScopedTimerPort or a test double, and passes it to Ports
     * unchanged; a null timer makes the Ports constructor throw IllegalArgumentException.
     */
    public static Ports create( TimerPort timer )
    {
        // The default forwardDistance, forwardSlow and creepDistance methods fall through to
        // forward(), so each of them logs as conveyor forward.
        ConveyorPort conveyor = new ConveyorPort()
        {
            public void forward() { log( "conveyor forward" ); }
            public void reverse() { log( "conveyor reverse" ); }
            public void stop() { log( "conveyor stop" ); }
        };
        CompactorPort compactor = new CompactorPort()
        {
            public void start() { log( "compactor start" ); }
            public void stop() { log( "compactor stop" ); }
        };
        // closeAfter is not overridden, so it logs door close at once, ignoring the delay.
        DoorPort door = new DoorPort()
        {
            public void open() { log( "door open" ); }
            public void close() { log( "door close" ); }
        };
        SorterPort sorter = new SorterPort()
        {
            public void toBin( int binIndex ) { log( "sorter to bin " + binIndex ); }
            public void toCenter() { log( "sorter to centre" ); }
        };
        ScalePort scale = new ScalePort()
        {
            public void zero() { log( "scale zero" ); }
            public void startWeighing() { log( "scale start weighing" ); }
            public void stopWeighing() { log( "scale stop weighing" ); }
        };
        // The region overload of startSizeMeasurement logs as the plain measurement;
        // stopSizeMeasurement and reportPhotoEyes keep their empty defaults and log nothing.
        VisionPort vision = new VisionPort()
        {
            public void setDetectionActive( boolean on ) { log( "detection " + ( on ? "on" : "off" ) ); }
            public void startClassification() { log( "vision classify" ); }
            public void startSizeMeasurement() { log( "vision measure size" ); }
            public void startFraudTracking() { log( "vision fraud tracking on" ); }
            public void stopFraudTracking() { log( "vision fraud tracking off" ); }
        };
        MetalDetectorPort metal = new MetalDetectorPort()
        {
            public void startMeasurement() { log( "metal measure" ); }
        };
        LightPort light = new LightPort()
        {
            public void set( boolean on ) { log( "light " + ( on ? "on" : "off" ) ); }
        };
        ScannerPort scanners = new ScannerPort()
        {
            public void setEnabled( boolean on ) { log( "scanners " + ( on ? "on" : "off" ) ); }
        };
        return new Ports( conveyor, compactor, door, sorter, scale, vision, metal, light,
                scanners, timer );
    }

    /**
     * Fetches the logger from AlgorithmLog.Holder on every call rather than caching it.
     */
    private static void log( String action )
    {
        AlgorithmLog.Holder.get().info( "[NoHardwarePorts] " + action + " (no machine attached)" );
    }
}
