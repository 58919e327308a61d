/*
 * Tracks the weight of a deposit in grams through one shared instance. It takes readings by one of
 * two routes: board replies passed to handleWeightResult, or a WeightMonitor whose stable-value
 * callback is registered in measureWeight. The board route applies only when both newBoardHardware
 * and checkForNewBoard are true. zeroTheWeight sets isInitialized, so the next result on either
 * route becomes the baseline initWeight and WeightBaseline is notified. After that, requestWeight
 * results become realWeight, and isRunning drops to false once a result has been taken.
 */
package com.torlarex.hardware.weight;

import android.os.SystemClock;

import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;
import com.torlarex.domain.config.MachineTuning;
import com.torlarex.domain.hardware.WeightBaseline;
import com.torlarex.hardware.log.HwLog;

import caltevex.velrabex.base.utils.WeightMonitor;

public class WeightHandler {

    /**
     * Baseline in grams that is subtracted from later stable readings. It is static, so every
     * caller shares it, and resetWeight sets it back to 0.
     */
    public static int initWeight;

    /**
     * Together with checkForNewBoard, this selects the board-reply route instead of the
     * WeightMonitor route in every entry method.
     */
    public static boolean newBoardHardware;

    // 是否处于归零（初始化）流程的标记
    private boolean isInitialized = false;

    /**
     * Weight of the latest deposit. On the monitor route it is measured minus baseline plus
     * correction, on the board route it is the raw reply, and after useNowWeight it is nowWeight.
     */
    private int realWeight = 0;

    /**
     * Last stable or requested reading before any baseline is subtracted. The board-route
     * zeroWeight copies it into initWeight.
     */
    private int measuredWeight = 0;

    /**
     * Last raw value passed to handleWeightResult, stored even when that reply is otherwise
     * ignored.
     */
    private int nowWeight = 0;

    /**
     * True from the start of a measurement until its result is taken. On the board route it also
     * decides which reply counts.
     */
    private boolean isRunning = false;

    private boolean checkForNewBoard = false;

    /**
     * Each method recreates the monitor when it is null, so stop and measure calls never
     * dereference null.
     */
    private WeightMonitor weightMonitor = new WeightMonitor();

    /**
     * The JVM initialises this holder only when getInstance first touches it, so the single
     * instance is created lazily.
     */
    private static final class Holder {
        static final WeightHandler handler = new WeightHandler();
    }

    // 线程安全的单例获取方法
    public static WeightHandler getInstance() {
        return Holder.handler;
    }

    public void stopWeightMonitoring(){
        if (weightMonitor != null){
            weightMonitor.stopMonitoring();
            isRunning = false;
        }
    }


    /**
     * Leaves measuredWeight and nowWeight unchanged. Only the deposit weight and the shared
     * baseline return to 0.
     */
    public void resetWeight() {
        realWeight = 0;
        initWeight = 0;
    }



    /**
     * 称重初始化
     */
    public void zeroTheWeight() {
        HwLog.get().d("[WeightHandler] Zero the weight....");
        // 新版硬件主板，需要判断先去重量
        if(newBoardHardware && checkForNewBoard) {
            isInitialized = true;
            // The two board requests run on a new thread so the 500 ms pause does not block the
            // caller. Any reply that handleWeightResult receives while isInitialized is set goes
            // to zeroWeight.
            new Thread(() -> {
                RvmHelper.getInstance().getWeightByWId(3);
                // 休眠500毫秒
                SystemClock.sleep(500);
                RvmHelper.getInstance().getWeightByWId(1);
            }).start();
        } else {
            isInitialized = true;
            if (weightMonitor == null){
                weightMonitor = new WeightMonitor();
            }
            // Because isInitialized is already true, the stable callback stores the reading as
            // initWeight instead of computing realWeight.
            measureWeight();
        }
    }

    public void requestWeight() {
        HwLog.get().d("[WeightHandler.requestWeight]");
        // 新版硬件主板 判断后进行称重操作
        if(newBoardHardware && checkForNewBoard) {
            // Marks the next board reply as the deposit weight; handleWeightResult clears the flag
            // again.
            isRunning = true;
            RvmHelper.getInstance().getWeightByWId(1);
        } else {
            // Stops the monitor and clears isRunning before measureWeight starts a new session.
            stop();
            if (weightMonitor == null){
                weightMonitor = new WeightMonitor();
            }
            measureWeight();
        }
    }


    public void handleWeightResult(Integer weight) {
        // Stored first so getNowWeight reflects every reading, whichever branch handles it.
        nowWeight = weight;

        // 一，需要判断是否是新版硬件主板 二，有下发查询指令的才进行拦截
        if (newBoardHardware && checkForNewBoard) {
            // 归零校验
            if (isInitialized) {
                // A reply that arrives during zeroing ends the zeroing and is not copied into
                // realWeight.
                zeroWeight();
            }
            //获取模块实时处理
            else {
                // Only the first reply after a requestWeight call is taken. Later unsolicited
                // replies only update nowWeight.
                if (isRunning) {
                    isRunning = false;

                    realWeight = weight;
                    measuredWeight = weight;
                    HwLog.get().d("[WeightHandler.handleWeightResult] realWeight: " + realWeight);
                }
            }

        } else {
            if (weightMonitor == null){
                weightMonitor = new WeightMonitor();
            }
            // On this route, this class updates measuredWeight only inside the stable callback
            // registered in measureWeight.
            weightMonitor.handleWeightResult(weight);
        }
    }

    /**
     * Guarded by isInitialized, so a call outside a zeroing, or a second call after the first,
     * does nothing.
     */
    public void zeroWeight() {
        if (!isInitialized){
            return;
        }
        isInitialized = false;
        // Uses measuredWeight, not the incoming reading. On the board path measuredWeight is only
        // updated by requestWeight replies.
        initWeight = measuredWeight;
        HwLog.get().d("[WeightHandler] Real Weight is not calculated, it is the measured weight: " + measuredWeight + "g");
        WeightBaseline.get().onBaselineEstablished();
        HwLog.get().d("[WeightHandler.handleWeightResult] initWeight:" + initWeight);
    }


    public void stop() {
        if (weightMonitor == null){
            weightMonitor = new WeightMonitor();
        }
        weightMonitor.stopMonitoring();
        isRunning = false;
    }

    /**
     * Registers a new listener on each call. isInitialized is read when the stable value arrives,
     * not when monitoring starts.
     */
    private void measureWeight() {
        if (weightMonitor == null){
            weightMonitor = new WeightMonitor();
        }
        long startTime = System.currentTimeMillis();
        HwLog.get().d("[WeightHandler] Start weight monitoring/measurement....");
        isRunning = true;
        weightMonitor.startMonitoring(new WeightMonitor.WeightStableListener() {
            @Override
            public void onWeightStable(int stableWeight) {
                long measurementTime = System.currentTimeMillis() - startTime;
                HwLog.get().i("[WeightHandler] Weight is stable: " + stableWeight + "g. " +
                        "Measurement duration: " + measurementTime + "ms");
                measuredWeight = stableWeight;
                // Example: baseline 500 g, stable reading 532 g and weightCorrection 3 give
                // realWeight 532 - 500 + 3 = 35 g.
                if (!isInitialized) {
                    // 将测量到的稳定值 → 转化成"此次投瓶重量"
                    realWeight = measuredWeight - initWeight + MachineTuning.weightCorrection;
                    HwLog.get().d("[WeightHandler] Real Weight calculation: " +
                            "measuredWeight: " + measuredWeight + "g - " +
                            "initWeight: " + initWeight + "g + " +
                            "weightCorrection: " + MachineTuning.weightCorrection + "g = " +
                            "realWeight: " + realWeight + "g");
                } else {
                    // 无需计算，直接测量的重量就是初始重量
                    isInitialized = false;
                    initWeight = measuredWeight;
                    HwLog.get().d("[WeightHandler] Real Weight is not calculated, it is the measured weight: " + measuredWeight + "g");
                    // 通知基线管理器更新基线
                    WeightBaseline.get().onBaselineEstablished();
                }
                // Monitoring stops after the first stable value, so each measureWeight call yields
                // one result.
                weightMonitor.stopMonitoring();
                isRunning = false;
            }

            @Override
            public void onWeightUpdate(int currentWeight) {
                HwLog.get().i("[WeightHandler] onWeightUpdate Current weight: " + currentWeight + "g");
            }
        });
    }

    public boolean isRunning() {
        return isRunning;
    }

    public int getInitWeight() {
        return initWeight;
    }

    public int getRealWeight() {
        return realWeight;
    }

    public int getMeasuredWeight() {
        return measuredWeight;
    }

    public int getNowWeight() {
        return nowWeight;
    }

    public boolean isCheckForNewBoard() {
        return checkForNewBoard;
    }

    /**
     * Uses the last raw reading as the deposit weight without subtracting the baseline or adding
     * the correction.
     */
    public void useNowWeight(){
        realWeight = nowWeight;
    }
}
