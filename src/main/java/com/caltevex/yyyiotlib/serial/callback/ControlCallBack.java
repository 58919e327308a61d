package com.caltevex.yyyiotlib.serial.callback;

/**
 * Callback for results from the serial control layer; each method receives its result as a String
 * rather than raw bytes.
 */
public interface ControlCallBack {
    /**
     * 操作结果
     *
     * @param resultData
     */
    void onResult(String resultData);

    /**
     * 售货结果
     *
     * @param resultData
     */
    void onSaleResult(String resultData);

    /**
     * 设备状态
     *
     * @param id
     * @param resultData
     */
    void onDeviceStatusResult(int id, String resultData);
}
