/*
 * Single-method callback that passes one PeripheralStatusEntity to its implementer.
 */
package com.caltevex.yyyiotlib.serial.callback;

import com.caltevex.yyyiotlib.entity.PeripheralStatusEntity;

public interface PeripheralUpdateListener {
    void onPeripheralUpdated(PeripheralStatusEntity status);
}
