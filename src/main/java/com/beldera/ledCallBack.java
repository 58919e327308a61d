/*
 * Callback interface: its one method receives an int result, an int work number and a remote-info
 * string.
 */
package com.beldera;

public interface ledCallBack {
    void LedServerCallback(int result, int WorkNo, String remoteInfo); // 定义回调方法
}
