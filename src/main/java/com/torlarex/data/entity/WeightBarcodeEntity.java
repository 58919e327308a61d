/*
 * Pairs one container's weight with its scanned barcode; the constructor sets both and Lombok
 * setters can change them.
 */
package com.torlarex.data.entity;

import lombok.Getter;
import lombok.Setter;

/** Live-data payload: the weight read and the barcode scanned for one container. */
@Getter
@Setter
public class WeightBarcodeEntity {

    private int weight;
    private String barcode;

    public WeightBarcodeEntity(int weight, String barcode) {
        this.weight = weight;
        this.barcode = barcode;
    }
}
