/*
 * A mutable holder with plain getters and setters. count is stored as given and nothing keeps it
 * equal to the list's size, and the list stays null until it is set.
 */
package com.caltevex.velrabex.entity;

import java.util.List;

import caltevex.velrabex.base.entity.BarCodeInfo;

/**
 * Barcode catalogue: its version, the number of entries and the entries.
 */
public class BarcodeEntity {
    private String version;
    private int count;
    private List<BarCodeInfo> list;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<BarCodeInfo> getList() {
        return list;
    }

    public void setList(List<BarCodeInfo> list) {
        this.list = list;
    }
}
