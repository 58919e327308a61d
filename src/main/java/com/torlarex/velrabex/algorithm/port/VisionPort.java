package com.torlarex.velrabex.algorithm.port;

public interface VisionPort
{
    void setDetectionActive( boolean active );

    void startClassification();

    void startSizeMeasurement();

    void startFraudTracking();

    void stopFraudTracking();

    /** Size measurement within a region; defaults to the plain size measurement. */
    default void startSizeMeasurement( int minX, int minY, int maxX, int maxY )
    {
        startSizeMeasurement();
    }

    /**
     * Does nothing by default.
     */
    default void stopSizeMeasurement() { }

    /** Latest photo-eye readings; ignored by default. */
    default void reportPhotoEyes( boolean photoEye1, boolean photoEye2,
                                  boolean photoEye3, boolean photoEye4 ) { }
}
