package com.caltevex.velrabex.entity;

/**
 * The third-party server's barcode catalogue, in the same form as the own backend's.
 */
public class ThrBarcodeEntity extends BarcodeEntity {
}
