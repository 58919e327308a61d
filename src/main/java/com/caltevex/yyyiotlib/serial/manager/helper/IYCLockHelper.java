/*
 * Declares a lock-board controller: setup and teardown, callback registration, status queries,
 * opening of one, several or all locks on a board, starting and zeroing the weighing, and key
 * event handling.
 */
package com.caltevex.yyyiotlib.serial.manager.helper;

import android.content.Context;
import android.view.KeyEvent;

import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;

public interface IYCLockHelper {
    boolean initDev(Context context, int deviceType);

    boolean deInit(int deviceType);

    void addControlCallBack(ControlCallBack callBack);

    void queAllLockStatus(int boardId);

    /**
     * 查询单个锁前面板状态
     *
     * @param boardId
     * @param lockId
     */
    void queSingleLockStatus(int boardId,int lockId);

    /**
     * 打开多个锁
     *
     * @param boardId
     * @param lockIds
     */
    void openMultiLock( int boardId, boolean has_putter ,int... lockIds);


    /**
     * 所有的锁开门
     *
     * @param boardId
     */
    void openAllLock(int boardId);

    /**
     * 打开单个锁
     *
     * @param boardId
     * @param lockId
     */
    void openSingleLock(int boardId, int lockId);




    void startWeight(boolean start);

    void setZeroWeight();

    void resolveKeyEvent(KeyEvent event);

}
