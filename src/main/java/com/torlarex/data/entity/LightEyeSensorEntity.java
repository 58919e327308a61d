/*
 * Wraps an int array expected to hold exactly four sensor values.
 */
package com.torlarex.data.entity;

public class LightEyeSensorEntity {

    private int[] lightEyeSensor;

    public void setLightEyeSensor(int[] lightEyeSensor) {
        this.lightEyeSensor = lightEyeSensor;
    }

    public int[] getLightEyeSensor() {
        return lightEyeSensor;
    }

    public LightEyeSensorEntity(int[] lightEyeSensor) {
        // A null array, or one of any length other than four, is replaced by four zeros. The
        // setter skips this check and stores any array.
        if (lightEyeSensor != null && lightEyeSensor.length == 4) {
            this.lightEyeSensor = lightEyeSensor;
        } else {
            this.lightEyeSensor = new int[]{0, 0, 0, 0};
        }
    }
}
