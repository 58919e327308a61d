/*
 * With no setters, both fields keep the values an instance was built with, which are null by
 * default.
 */
package com.caltevex.velrabex.entity;

/**
 * Latest barcode catalogue the backend offers: its version and where to download it.
 */
public class CheckBarcodeUpdateVersionEntity {
    private String version;
    private String url;

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }
}
