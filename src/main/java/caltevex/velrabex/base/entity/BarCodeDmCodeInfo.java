/*
 * Pairs an id with a barcode and a dmcode, with Lombok-generated accessors and constructors.
 */
package caltevex.velrabex.base.entity;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class BarCodeDmCodeInfo {
    private Long id;
    private String barcode;
    private String dmcode;

    public BarCodeDmCodeInfo() {
    }
}
