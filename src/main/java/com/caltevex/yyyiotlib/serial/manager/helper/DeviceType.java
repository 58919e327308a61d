/*
 * Single-constant device kind enum whose constructor discards its type argument.
 */
package com.caltevex.yyyiotlib.serial.manager.helper;

public enum DeviceType {
        RECYCLE(0);        //回收机

        DeviceType(int type) {
        }
    }
