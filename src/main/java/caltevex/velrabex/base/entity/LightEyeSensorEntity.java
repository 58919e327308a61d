/*
 * Wraps an int array. The constructor keeps the given array only when it is non-null with exactly
 * four entries, else uses four zeros; the setter stores any array unchecked.
 */
package caltevex.velrabex.base.entity;

public class LightEyeSensorEntity {
    private int[] lightEyeSensor;

    public void setLightEyeSensor(int[] lightEyeSensor) {
        this.lightEyeSensor = lightEyeSensor;
    }

    public int[] getLightEyeSensor() {
        return lightEyeSensor;
    }

    public LightEyeSensorEntity(int[] lightEyeSensor){
        if (lightEyeSensor != null && lightEyeSensor.length == 4){
            this.lightEyeSensor = lightEyeSensor;
        }else {
            this.lightEyeSensor = new int[]{0,0,0,0};
        }
    }
}
