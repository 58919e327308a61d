/*
 * Adds scale zeroing to the general control-manager contract.
 */
package com.caltevex.yyyiotlib.serial.manager;

import com.caltevex.yyyiotlib.serial.IControlManager;

public interface IScaleManager extends IControlManager {

    /**
     * 设置当前重量为0重量
     */
    void setZeroWeight();

}
