/*
 * Describes one rubbish type and the bins that take it, with Lombok-generated accessors and no
 * logic.
 */
package caltevex.velrabex.base.entity;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A rubbish type the machine takes (device box and type list of the backend): its id, code, name,
 * price, unit, the lock number of its bin and the bins that take it.
 */
@Getter
@Setter
public class RubbishType {
    private String id;
    private String code;
    private String name;
    /**
     * A double, so amounts such as 0.1 are not held exactly.
     */
    private double price;
    private String unit;
    private String comNumber;
    /**
     * null when absent; each Box names one bin and its photo switch text.
     */
    private List<Box> box;

    @Getter
    @Setter
    public static class Box {
        private String boxCode;
        private String takePhotoSwitch;
    }
}
