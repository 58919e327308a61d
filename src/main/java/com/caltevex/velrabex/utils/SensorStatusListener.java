package com.caltevex.velrabex.utils;

import com.caltevex.velrabex.handler.logic.LogHandler;
import com.caltevex.velrabex.handler.logic.TransactionHandler;
import com.caltevex.velrabex.handler.logic.exception.FraudException;
import com.caltevex.yyyiotlib.entity.PeripheralStatusEntity;

import eu.velrabex.base.logging.RvmLogger;

import java.util.HashSet;
import java.util.Set;

/**
 * 白光使用时状态监听
 * Light sensor states listening when the white light used
 * 传感器状态监听
 * Sensor states changed when handle it
 */
public class SensorStatusListener {

    // 白光传感器状态上一次的值
    // White light sensor states last value
    private boolean lastSensor4State = false;
    // 探头传感器状态上一次的值
    // Probe light sensor states last value 1
    private boolean lastSensor1State = false;
    private boolean lastSensor2State = false;
    private boolean lastSensor3State = false;

    // 白光传感器触发后是否正在检测变化
    // Is detection running after the white light sensor was triggered
    private boolean isDetecting = false;

    // 是否开始检测变化
    // Is detection started
    private boolean startDetecting = false;

    // 是否作弊
    // Is cheating
    private boolean isFraud = false;

    // 用于统计探头传感器失活次数
    // Used to count probe sensor failures
    private int fraudCounter = 0;

    // 白光失活的开始时间
    // Start time of white light failure
    public long lightSensor4DeactivatedStartTime = 0;

    // 最短关门时间
    // Minimum door closing time
    public static final int DEFAULT_MIN_CLOSE_DOOR_TIME = 1 * 1000;

    // 已触发的作弊探头
    private Set<Integer> triggeredSensors = new HashSet<>();

    public boolean isFraud() {
        return isFraud;
    }

    public long getLightSensor4DeactivatedStartTime() {
        return lightSensor4DeactivatedStartTime;
    }

    private static final class SensorStatusListenerHolder {
        static final SensorStatusListener ToDiLogicHandler = new SensorStatusListener();
    }


    /**
     * Holder-class initialisation creates the single instance lazily on first call. Its fields are
     * not synchronised, so updates are expected from one thread.
     */
    public static SensorStatusListener getInstance() {
        return SensorStatusListenerHolder.ToDiLogicHandler;
    }

    /**
     * 启动物品探测
     * Trigger item detection
     */
    public void startDetection() {
        // All state is reset, so the first update afterwards compares against all-OFF. A sensor
        // that is already ON therefore reads as an OFF-to-ON edge, and one that is OFF produces no
        // edge.
        RvmLogger.d("[SensorStatusListener] Detection started by external call.");
        startDetecting = true;
        fraudCounter = 0;
        isDetecting = false;
        isFraud = false;

        lastSensor4State = false;
        lastSensor1State = false;
        lastSensor2State = false;
        lastSensor3State = false;

        triggeredSensors.clear();
    }

    /**
     * 停止物品探测
     * Stop item detection
     */
    public void stopDetection() {
        // This resets the same fields as startDetection, but it also blocks every later update
        // until startDetection is called again.
        RvmLogger.d("[SensorStatusListener] Detection stopped by external call.");
        startDetecting = false;
        fraudCounter = 0;
        isDetecting = false;
        isFraud = false;
        lastSensor4State = false;
        lastSensor1State = false;
        lastSensor2State = false;
        lastSensor3State = false;

        triggeredSensors.clear();
    }

    /**
     * 更新传感器状态
     * 开始防作弊检测
     * Sensor states updated，Start anti-fraud detection
     *
     * @param newStatus PeripheralStatusEntity
     */
    public void onSensorStatusUpdated(PeripheralStatusEntity newStatus) throws FraudException {

        // 仅在启动检测后才检测作弊操作
        // Only do cheat detection after detection was started.
        if(!startDetecting) {
            return;
        }

        // 空值检测
        // Null value checking
        if(newStatus == null) {
            return;
        }

        // 获取当前传感器状态
        // Current sensor states
        boolean currentSensor4State = newStatus.isLightSensor4Activated();
        boolean currentSensor1State = newStatus.isLightSensor1Activated();
        boolean currentSensor2State = newStatus.isLightSensor2Activated();
        boolean currentSensor3State = newStatus.isLightSensor3Activated();

        // 白光传感器从HIGH状态变为LOW状态时，开始记录并开始检测作弊
        // White light sensor states changed from HIGH to LOW,
        // Changed and count fraud, states changed from LOW to HIGH will reset value.
        if (lastSensor4State && !currentSensor4State) {

            LogHandler.d("[SensorStatusListener] Sensor 4 went from ON to OFF, starting detection.");

            isDetecting = true;
            // A new ON-to-OFF edge of sensor 4 starts a fresh window, so probe hits counted in an
            // earlier window never add to this one.
            fraudCounter = 0;
            triggeredSensors.clear();
            // This timestamp is kept until the next ON-to-OFF edge and is not cleared when sensor
            // 4 turns back on or when detection stops.
            lightSensor4DeactivatedStartTime = System.currentTimeMillis();
        }
        // 白光传感器从LOW状态变为HIGH状态时，停止探测，不判定，不作区分是否为异常操作
        // White light sensor states changed from LOW to HIGH,
        // Stop detect, doesn't judge cheat, doesn't judge normal.
        else if (!lastSensor4State && currentSensor4State) {

            LogHandler.d("[SensorStatusListener] Sensor 4 went from OFF to ON, stopping detection.");

            isDetecting = false;
            fraudCounter = 0;
            triggeredSensors.clear();

            // 更新状态快照
            // Update states snapshot, will be compared refactor when changed.
            lastSensor1State = currentSensor1State;
            lastSensor2State = currentSensor2State;
            lastSensor3State = currentSensor3State;
        }

        // 仅在探测中判定
        // Do detection while the detection is working.
        if (isDetecting) {

            // 探头传感器1从HIGH状态变为LOW状态时，认为发生作弊
            // 使用triggeredSensors集合解决硬件回弹导致的1-0-0-1-0跳变问题
            // Probe sensor 1 changed from HIGH to LOW then count cheated
            // use triggeredSensors collection to solve the issue ：Rebound of hardware , 1-0-0-1-0 jump problem
            if (lastSensor1State && !currentSensor1State && !triggeredSensors.contains(1)) {
                RvmLogger.d("[SensorStatusListener] Sensor 1 went from ON to OFF.");
                fraudCounter++;
                triggeredSensors.add(1); // 标记探头1已触发
            }

            // 探头传感器2从HIGH状态变为LOW状态时，认为发生作弊
            // Probe sensor 2 changed from HIGH to LOW then count cheated
            if (lastSensor2State && !currentSensor2State && !triggeredSensors.contains(2)) {
                RvmLogger.d("[SensorStatusListener] Sensor 2 went from ON to OFF.");
                fraudCounter++;
                triggeredSensors.add(2); // 标记探头2已触发
            }

            // 探头传感器3从HIGH状态变为LOW状态时，认为发生作弊
            // Probe sensor 3 changed from HIGH to LOW then count cheated
            if (lastSensor3State && !currentSensor3State && !triggeredSensors.contains(3)) {
                RvmLogger.d("[SensorStatusListener] Sensor 3 went from ON to OFF.");
                fraudCounter++;
                triggeredSensors.add(3); // 标记探头3已触发
            }
            // 防作弊条件满足2个即判定为作弊
            // Two anti-cheating conditions coming true are enough to judge a cheat operation.
            if (fraudCounter >= 2) {
                RvmLogger.d("[SensorStatusListener] Fraud detected! Counter: " + fraudCounter);
                // Once the flag is set it stays set until startDetection or stopDetection, and
                // later updates in the same window raise the fraud path again.
                isFraud = true;
                TransactionHandler.getInstance().setEyeLightFraud(true);
                // The exception is thrown before the snapshot update below. Because of this the
                // last states keep their old values, and the next update sees the same edges
                // again, except that the probes already in the set are skipped.
                if(TransactionHandler.getInstance().trowFraud()) {
                    throw new FraudException();
                }
            }
        }

        // 更新状态快照
        // Update states snapshot, will be compared refactor when changed.
        lastSensor4State = currentSensor4State;
        lastSensor1State = currentSensor1State;
        lastSensor2State = currentSensor2State;
        lastSensor3State = currentSensor3State;
    }
}
