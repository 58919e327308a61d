/*
 * Keeps one shared scale state that zeroes the scale (records a tare) and measures container
 * weight, along one of two paths. When NewBoard is "1029" and checkForNewBoard is set, the code
 * requests readings by weigh position through RvmHelper, and handleWeightResult decides from the
 * isInitialized and isRunning flags whether a reply is a tare or a measurement. Otherwise raw
 * readings are forwarded to a WeightMonitor, whose stable-weight callback in measureWeight either
 * stores initWeight or computes realWeight. When zeroing completes, the first power-on flag is
 * cleared and SKIP_TO_ASSIGN_PAGE is posted on EventBus.
 */
package com.caltevex.velrabex.handler.logic;

import android.os.SystemClock;

import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.handler.L88LogicHandler;
import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.common.EventType.BasicEvent;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.utils.ThreadManager;
import caltevex.velrabex.base.utils.WeightMonitor;

import org.greenrobot.eventbus.EventBus;

public class WeightHandler {

    //初始重量（调零时记录）
    public static int initWeight = 0;
    /**
     * True while a zeroing is pending, so the next reading is taken as the tare rather than as a
     * measurement; it is cleared once the tare is stored.
     */
    private boolean isInitialized = false;

    //实际重量 = 测量重量 - 初始重量
    private int realWeight = 0;
    //实测量了当前重量
    private int measuredWeight = 0;
    //未扣减初始化重量
    private int nowWeight = 0;
    //是否称重中
    private boolean isRunning = false;
    //新板（1029）通过号位切换称重，其他情况直接调用 WeightMonitor
    private boolean checkForNewBoard = false;

    /**
     * Created eagerly, yet every user re-creates it when it is null before calling it.
     */
    private WeightMonitor weightMonitor = new WeightMonitor();

    /**
     * The holder idiom builds the single instance on first call, and class loading makes that
     * thread-safe.
     */
    public static WeightHandler getInstance() {
        return Holder.handler;
    }

    /**
     * 获取实际重量
     *
     * @return 返回实际重量
     */
    public int getRealWeight() {
        return realWeight;
    }

    /**
     * 获取测量重量
     *
     * @return 返回测量重量
     */
    public int getMeasuredWeight() {
        return measuredWeight;
    }

    /**
     * 获取当前重量
     *
     * @return 返回当前重量
     */
    public int getNowWeight() {
        return nowWeight;
    }

    /**
     * 检查是否是新板
     *
     * @return 返回是否是新板
     */
    public boolean isCheckForNewBoard() {
        return checkForNewBoard;
    }

    /**
     * 停止重量监控
     */
    public void stopWeightMonitoring() {
        if (weightMonitor != null) {
            weightMonitor.stopMonitoring();
            // isRunning is only cleared here when a monitor exists; stop() instead creates one
            // first.
            isRunning = false;
        }
    }

    /**
     * 重置重量
     */
    public void resetWeight() {
        // measuredWeight and nowWeight are kept. With a zero tare the next measurement yields
        // measured plus correction, e.g. 530 + 5 = 535.
        realWeight = 0;
        initWeight = 0;
    }

    /**
     * 初始化重量
     */
    public void zeroTheWeight() {
        LogHandler.debug("[WeightHandler] Zero the weight....");
        // Putting the literal first avoids a NullPointerException when NewBoard is null.
        if ("1029".equals(ClientConstant.NewBoard) && checkForNewBoard) {
            isInitialized = true;
            // Runs on a pool thread so the 500 ms pause does not block the caller. The reply to
            // position 1 reaches handleWeightResult while isInitialized is still true, which
            // triggers zeroWeight.
            ThreadManager.getThreadPollProxy().execute(() -> {
                //先切换到3号位
                RvmHelper.getInstance().getWeightByWId(3);
                SystemClock.sleep(500);
                //再切回1号位
                RvmHelper.getInstance().getWeightByWId(1);
            });
        } else {
            // Set before measureWeight so that the stable callback stores the reading as the tare.
            isInitialized = true;
            if (weightMonitor == null) {
                weightMonitor = new WeightMonitor();
            }
            measureWeight();
        }
    }

    /**
     * 获取重量
     */
    public void getWeight() {
        LogHandler.d("[WeightHandler.getWeight]");
        if ("1029".equals(ClientConstant.NewBoard) && checkForNewBoard) {
            // Marks the next position-1 reply in handleWeightResult as a measurement.
            isRunning = true;
            //在1号位采集重量
            RvmHelper.getInstance().getWeightByWId(1);
        } else {
            // Stops any earlier monitoring so the new listener is the only one reacting to
            // readings.
            stop();
            if (weightMonitor == null) {
                weightMonitor = new WeightMonitor();
            }
            measureWeight();
        }
    }

    /**
     * 处理重量结果
     *
     * @param weight 重量
     */
    public void handleWeightResult(Integer weight) {
        //保存当前重量，未经扣减处理
        nowWeight = weight;
        // Every reading updates nowWeight first, whichever path then handles it.
        if ("1029".equals(ClientConstant.NewBoard) && checkForNewBoard) {
            // Zeroing takes precedence. If both flags are set, the reply becomes the tare and
            // isRunning stays true for the following reply.
            if (isInitialized) {
                //获取初始化重量
                zeroWeight();
            } else if (isRunning) {
                // Cleared so that only the first reply after getWeight is stored. Later replies
                // only update nowWeight.
                isRunning = false;
                //获取实时称重
                realWeight = weight;
                measuredWeight = weight;
                LogHandler.debug("[WeightHandler.handleWeightResult] realWeight：" + realWeight);
            }
        } else {
            if (weightMonitor == null) {
                weightMonitor = new WeightMonitor();
            }
            weightMonitor.handleWeightResult(weight);

        }
    }

    /**
     * 调零：记录初始重量
     */
    public void zeroWeight() {
        // Ignored unless a zeroing is pending. The flag is cleared first so later readings count
        // as measurements.
        if (!isInitialized) {
            return;
        }
        isInitialized = false;
        //获取初始化重量
        initWeight = measuredWeight;
        LogHandler.debug("[WeightHandler] Real Weight is not calculated, it is the measured weight: " + measuredWeight + "g");
        //如果是初次上电，则关闭上电标志
        if (L88LogicHandler.getInstance().isFirstPowerOn()) {
            L88LogicHandler.getInstance().setFirstPowerOn(false);
        }
        //发送调零完成事件
        EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.SKIP_TO_ASSIGN_PAGE, 1));
        LogHandler.debug("[WeightHandler.handleWeightResult] initWeight:" + initWeight);
    }

    /**
     * 停止重量处理
     */
    public void stop() {
        // Created if missing so that stopMonitoring can always be called.
        if (weightMonitor == null) {
            weightMonitor = new WeightMonitor();
        }
        weightMonitor.stopMonitoring();
        isRunning = false;
    }

    /**
     * 测量重量
     **/
    private void measureWeight() {
        if (weightMonitor == null) {
            weightMonitor = new WeightMonitor();
        }
        // 记录开始时间，用于计算耗时
        final long startTime = System.currentTimeMillis();
        LogHandler.debug("[WeightHandler] Start weight monitoring/measurement....");
        isRunning = true;
        // 开始监控重量
        weightMonitor.startMonitoring(new WeightMonitor.WeightStableListener() {
            /**
             * 当重量稳定时的回调
             * @param weight
             */
            @Override
            public void onWeightStable(int weight) {
                // 计算耗时
                long elapsedTime = System.currentTimeMillis() - startTime;
                LogHandler.info("[WeightHandler] Weight is stable: " + weight + "g. Measurement duration: " + elapsedTime + "ms");
                // 保存测量值，稍后算实际重量
                measuredWeight = weight;
                if (!isInitialized) {
                    //正常称重：实际重量 = 测量重量 - 初始重量 + 修正值
                    realWeight = measuredWeight - initWeight + Constants.weightCorrection.intValue();
                    LogHandler.debug("[WeightHandler] Real Weight calculation: "
                            + "measuredWeight: " + measuredWeight + "g"
                            + " - initWeight: " + initWeight + "g"
                            + " + weightCorrection: " + Constants.weightCorrection + "g"
                            + " = realWeight: " + realWeight + "g");
                } else {
                    // Clearing the flag here makes the next stable reading a normal measurement.
                    isInitialized = false;
                    //调零：当前稳定重量作为初始重量
                    initWeight = measuredWeight;
                    LogHandler.debug("[WeightHandler] Real Weight is not calculated, it is the measured weight: " + measuredWeight + "g");

                    //如果是初次上电，则关闭上电标志
                    if (L88LogicHandler.getInstance().isFirstPowerOn()) {
                        L88LogicHandler.getInstance().setFirstPowerOn(false);
                    }
                    //发送调零完成事件
                    EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.SKIP_TO_ASSIGN_PAGE, 1));
                }

                // 停止监控
                weightMonitor.stopMonitoring();
                isRunning = false;
            }

            /**
             * 当重量更新时的回调
             * @param weight
             */
            @Override
            public void onWeightUpdate(int weight) {
                LogHandler.info("[WeightHandler] onWeightUpdate Current weight: " + weight + "g");
            }
        });
    }

    /**
     * 判断是否正在称重
     *
     * @return 是否正在称重
     */
    public boolean isRunning() {
        return isRunning;
    }

    /**
     * initWeight is static, so the tare is shared class-wide and also cleared by resetWeight.
     */
    public int getInitWeight() {
        return initWeight;
    }

    public void useNowWeight() {
        // Takes the last raw reading as the result, without subtracting the tare or adding the
        // correction.
        realWeight = nowWeight;
    }

    private static final class Holder {
        static final WeightHandler handler = new WeightHandler();
    }
}
