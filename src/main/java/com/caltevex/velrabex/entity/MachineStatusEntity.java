/*
 * Holds one machine status snapshot: an integer printer status, set to -1 by the instance
 * initializer before any constructor body runs, and a peripheral status object that stays null
 * until its setter is called.
 */
package com.caltevex.velrabex.entity;

import com.caltevex.yyyiotlib.entity.PeripheralStatusEntity;

public class MachineStatusEntity {
    private int printerStatus; // 打印机状态，初始为 -1
    private PeripheralStatusEntity peripheralStatusEntity; // 外设状态
    {
        printerStatus = -1;
    }

    public int getPrinterStatus() {
        return printerStatus;
    }

    public void setPrinterStatus(int printerStatus) {
        this.printerStatus = printerStatus;
    }

    public PeripheralStatusEntity getPeripheralStatusEntity() {
        return peripheralStatusEntity;
    }

    public void setPeripheralStatusEntity(PeripheralStatusEntity peripheralStatusEntity) {
        this.peripheralStatusEntity = peripheralStatusEntity;
    }
}
