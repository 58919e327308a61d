package com.pelnonor.networkdetector;

/**
 * 类描述：  连接变化观察接口
 */

public interface NetStateObserver {

    /**连接状态 变化 回调*/
    void onConnected(NetworkType type);

    /**
     * Called when the connection is lost; no network type is passed.
     */
    void onDisconnected();

}
