/*
 * Receives device-search events: each discovered device, completion of the search, or an int error
 * code.
 */
package com.pax.paxsemilinklibrary.listener;

import com.pax.paxsemilinklibrary.model.DeviceInfo;

public interface SearchDeviceListener {
    void onDiscovered(DeviceInfo info);
    void onFinished();
    void onError(int ret);
}
