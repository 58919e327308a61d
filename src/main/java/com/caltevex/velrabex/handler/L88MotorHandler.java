/*
 * Controls a PLC over Modbus TCP through the ModbusReq singleton. It connects, detects the PLC
 * type, checks and resets servo faults, and writes commands to the conveyor, compactor and sorter
 * registers. Every Modbus call is asynchronous: callbacks set fields, and many methods poll those
 * fields with sleep loops and timeouts, so they block the calling thread. The isPLS value found by
 * checkPLC and checkPLCWK shifts later addresses through add4096ToHexInt and picks the speed
 * encoding, so type detection has to run before other reads and writes. Command setters cache the
 * last value sent and skip repeats. In maintenance mode they post results as EventBus debug
 * messages, which read strings from the activity set through init or setActivity.
 */
package com.caltevex.velrabex.handler;

import android.app.Activity;
import android.os.SystemClock;

import com.caltevex.logger.Logger;
import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.R;
import com.caltevex.velrabex.handler.logic.HardwareSettingHandler;
import com.caltevex.velrabex.handler.logic.LogHandler;
import com.caltevex.velrabex.handler.logic.TransactionHandler;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;
import com.caltevex.velrabex.manager.LocalConfigManager;
import com.zgkxzx.modbus4And.requset.ModbusParam;
import com.zgkxzx.modbus4And.requset.ModbusReq;
import com.zgkxzx.modbus4And.requset.OnRequestBack;

import eu.velrabex.base.logging.RvmLogger;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import caltevex.velrabex.base.common.EventType.BasicEvent;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.utils.DeviceInfoUtils;
import caltevex.velrabex.base.utils.ThreadManager;

import org.greenrobot.eventbus.EventBus;

/**
 * There is one instance, returned by getInstance through a holder class. Callback threads and
 * polling threads share its state through plain and volatile fields. The instance is never passed
 * a context of its own, so every callback that reads string resources needs the activity to be set
 * before any command is sent.
 */
public class L88MotorHandler implements IL88Motor {
    /**
     * Holds the decimal text of the 32-bit value read by getSoftwareVersion. It stays "0" until a
     * read succeeds and is only replaced by a later successful read.
     */
    public static String plcSoftwareVersion = "0";

    public static final ReentrantLock ActionLock = new ReentrantLock();

    private Activity activity;

    /**
     * getSortingGatePosition clears this when it first sees the motion-done coil set after
     * isFinish was cleared.
     */
    public static boolean isTestSorter = false;

    /**
     * When false, startSorterMotionProbe returns at once, so setActionForSorter sends its command
     * without any sampling.
     */
    public static boolean sorterMotionProbeEnabled = true;


    /**
     * Only the init callback sets this: true on success, false on failure. Every command setter
     * and the probe check it before touching Modbus. runWhenModbusReady and
     * initModbusTcpConnectStatus poll it.
     */
    private boolean modbusTcpConnectStatus = false;
    /**
     * One completion flag shared by the three servo fault reads. Callers clear it before each read
     * and poll it afterwards, so only one of those checks may be in flight at a time.
     */
    private boolean isFinishCheckServoFault = false;
    private boolean finishCheckPlcStatus = false;
    private boolean isOccurServoFault = false;
    private boolean isOccurServo1Fault = false;
    private boolean isOccurServo2Fault = false;
    /**
     * Set by the callbacks of both resetServoFault and sendHeartbeatToTcp. checkPlcServoStatus
     * polls it to end its reset loop.
     */
    private boolean isSendResetServoFaultCmdSuccess = false;
    /**
     * Set true when the reset-status coil read succeeds and false when it fails. isSorterHaveReset
     * holds the coil value that read returned.
     */
    private boolean isSendGetSorterResetStatusCmdSuccess = false;
    private boolean isSorterHaveReset = false;
    /**
     * Starts true. It is cleared only when checkPlcServoStatus sends a fault reset or a homing
     * command, and while it is false that method waits for homing to finish.
     */
    private boolean sorterResetSuccess = true;
    private boolean isReturnToZeroPositionSuccess = false;


    /**
     * Holds the last conveyor command, after any direction mirroring. -100 marks a failed write,
     * so the next call with any command is not skipped as a repeat.
     */
    volatile Integer action = -100;
    /**
     * Holds the last compactor command that was queued. -1 means none, or that the last write
     * failed.
     */
    private Integer compactorAction = -1;
    /**
     * Starts at 2. The phase-current paths copy lastActionSorterCmd into it, and
     * startToDetectSorterPhaseCurrent sends it back to the sorter.
     */
    private int lastActionCmd = 2;
    /**
     * Holds the last sorter command that was queued. -1 means none, or that the last write failed.
     * isDoorClosed compares it with 2.
     */
    private int lastActionSorterCmd = -1;


    /**
     * Five speed levels, the same numbers that checkPlcServoStatus passes to setConveyorSpeed.
     */
    public static int[] conveyorList = {200, 180, 150, 120, 100};

    /**
     * sendHeartbeatToTcp flips this on each call and writes it, so the coil alternates between
     * calls.
     */
    private boolean lastHeartbeatStatus = false;


    public boolean isModbusTcpConnectStatus() {
        return modbusTcpConnectStatus;
    }

    public boolean isFinishCheckServoFault() {
        return isFinishCheckServoFault;
    }

    public boolean isFinishCheckPlcStatus() {
        return finishCheckPlcStatus;
    }

    public boolean isOccurServoFault() {
        return isOccurServoFault;
    }

    public boolean isOccurServo1Fault() {
        return isOccurServo1Fault;
    }

    public boolean isOccurServo2Fault() {
        return isOccurServo2Fault;
    }

    public boolean isSendResetServoFaultCmdSuccess() {
        return isSendResetServoFaultCmdSuccess;
    }

    public boolean isSendGetSorterResetStatusCmdSuccess() {
        return isSendGetSorterResetStatusCmdSuccess;
    }

    public boolean isSorterHaveReset() {
        return isSorterHaveReset;
    }

    public boolean isSorterResetSuccess() {
        return sorterResetSuccess;
    }

    public boolean isReturnToZeroPositionSuccess() {
        return isReturnToZeroPositionSuccess;
    }

    public boolean isLastHeartbeatStatus() {
        return lastHeartbeatStatus;
    }


    public int getIsPLS() {
        return isPLS;
    }

    /**
     * 0 is the default and any failed detection. checkPLC sets 1 when register 450 reads 888.
     * checkPLCWK sets 2 when register 4546 reads 3.
     */
    private int isPLS = 0;


    /**
     * This address is passed to the read as is, not through add4096ToHexInt, so the same register
     * is read for every PLC type.
     */
    public static final int REG_PLC_SOFTWARE_VERSION = 6096;
    public static final int COIL_SORTER_MOTION_DONE = 1000;
    public static final int REG_SORTER_PHASE_CURRENT = 302;

    /**
     * Reads two registers and blocks for up to 6 s, checking every 300 ms. The arrays act as
     * mutable holders that the anonymous callback can write. It returns 0 when the read fails,
     * returns too few registers, or does not answer in time. A reply that arrives after the
     * timeout still updates plcSoftwareVersion, but this call has already returned.
     */
    public long getSoftwareVersion() {
        long[] result = {0};
        boolean[] done = {false};
        long start = System.currentTimeMillis();
        ModbusReq.getInstance().readHoldingRegisters(new OnRequestBack<short[]>() {
            @Override
            public void onSuccess(short[] shorts) {
                done[0] = true;
                if (shorts == null || shorts.length < 2) {
                    RvmLogger.i("[L88MotorHandler.getSoftwareVersion] too few registers: " + Arrays.toString(shorts));
                    postVersionDebugInfo(false, "too few registers");
                    return;
                }
                // The two words are taken as unsigned, with the low word first. For example,
                // shorts {2, 1} gives (1 << 16) | 2 = 65538.
                int low = Short.toUnsignedInt(shorts[0]);
                int high = Short.toUnsignedInt(shorts[1]);
                result[0] = high << 16 | low;
                plcSoftwareVersion = String.valueOf(result[0]);
                RvmLogger.i("[L88MotorHandler.getSoftwareVersion] PLC version " + plcSoftwareVersion + " (registers " +
                        Arrays.toString(shorts) + ")");
                postVersionDebugInfo(true, plcSoftwareVersion);
            }

            @Override
            public void onFailed(String s) {
                done[0] = true;
                RvmLogger.i("[L88MotorHandler.getSoftwareVersion] read failed: " + s);
                postVersionDebugInfo(false, s);
            }
        }, 1, REG_PLC_SOFTWARE_VERSION, 2);
        // done is set by both callbacks, so a failure ends the wait at once instead of after the
        // full 6 s.
        while (!done[0] && System.currentTimeMillis() - start < 6000) {
            SystemClock.sleep(300);
        }
        return result[0];
    }

    /**
     * Posts only in maintenance mode and only when an activity is set, so early version reads run
     * silently.
     */
    private void postVersionDebugInfo(boolean success, String info) {
        if (ClientConstant.isRunInMaintenanceModel && activity != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(activity.getString(success ? R.string.get_software_version_success : R.string.get_software_version_fail));
            sb.append(info);
            EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, sb.toString()));
        }
    }

    /**
     * Returns null without an activity. Each isPLS value other than 1 or 2, including 0, falls to
     * the default string resource.
     */
    public String getPlcModelName() {
        if (activity == null) return null;
        switch (isPLS) {
            case 1:
                return activity.getString(R.string.siemens);
            case 2:
                return activity.getString(R.string.weikon);
            default:
                return activity.getString(R.string.huichuang);
        }
    }

    // PLC type 2 maps its registers and coils 4096 addresses higher
    public int add4096ToHexInt(int address) {
        // For example, address 502 becomes 4598 when isPLS is 2. For types 0 and 1 it stays 502.
        if (isPLS == 2) {
            return address + 4096;
        } else {
            return address;
        }
    }

    /**
     * Reads the host and port from local config, then builds and connects the client on the UI
     * thread, which needs the activity to be set. The client uses a 2000 ms timeout, no retries
     * and keep-alive. On success the first heartbeat is queued before modbusTcpConnectStatus
     * becomes true. On failure the flag drops to false, and the caller's poll loop decides whether
     * to retry.
     */
    @Override
    public void initModbusTcp() {
        String plcHost = LocalConfigManager.getInstance().getLocalConfigEntity().getPlcHost();
        int plcPort = LocalConfigManager.getInstance().getLocalConfigEntity().getPlcPort();
        activity.runOnUiThread(() -> {
            ModbusReq.getInstance().setParam(new ModbusParam()
                            .setHost(plcHost)
                            .setPort(plcPort)
                            .setEncapsulated(false)
                            .setKeepAlive(true)
                            .setTimeout(2000)
                            .setRetries(0))
                    .init(new OnRequestBack<String>() {
                        @Override
                        public void onSuccess(String s) {
                            RvmLogger.i(DeviceInfoUtils.getDeviceIpAddress(activity) + " === " + s);
                            sendHeartbeatToTcp();
                            modbusTcpConnectStatus = true;
                            RvmLogger.i("[系统]初始化 Modbus Tcp 成功：" + plcHost);
                            L88ThrHttpMethods.getInstance().sendAuditLog("info", "Modbus Tcp init successful: " + plcHost, false);
                        }

                        @Override
                        public void onFailed(String s) {
                            modbusTcpConnectStatus = false;
                            RvmLogger.i("[系统]初始化 Modbus Tcp 失败：" + plcHost + " === " + s);
                        }
                    });
        });
    }

    /**
     * Blocks the calling thread in 100 ms steps until connected or until timeoutMs has passed. The
     * runnable then runs on that same thread. When the link never comes up, the runnable does not
     * run and the method returns false.
     */
    public boolean runWhenModbusReady(long timeoutMs, Runnable runnable) {
        long startTime = System.currentTimeMillis();
        while (!modbusTcpConnectStatus && System.currentTimeMillis() - startTime < timeoutMs) {
            SystemClock.sleep(100);
        }
        if (!modbusTcpConnectStatus) {
            RvmLogger.w("[L88MotorHandler.runWhenModbusReady] Modbus (App→PLC) not connected after " + timeoutMs + "ms — skipping motor command");
            return false;
        }
        runnable.run();
        return true;
    }

    public void setAction(Integer action) {
        this.action = action;
    }

    public Integer getAction() {
        return action;
    }


    /**
     * Delegates with force false, so a repeat of the current command is skipped.
     */
    @Override
    public boolean setActionForConveyorUnit(int cmd) {
        return setActionForConveyorUnit(cmd, false);
    }

    /**
     * Returns true once the write is queued, or when the command matches the cached one. Only a
     * missing connection returns false, and the write's outcome arrives later in the callbacks.
     */
    public boolean setActionForConveyorUnit(int cmd, boolean force) {
        if (!modbusTcpConnectStatus) {
            RvmLogger.w("[L88MotorHandler.setActionForConveyorUnit] skipped — Modbus (App→PLC) not connected yet");
            return false;
        }
        // This test runs before direction mirroring, so 0 and anything above 10 (such as 11) stop
        // the countdown, while 1 through 10 do not.
        if (cmd == 0 || cmd > 10) L88LogicHandler.getInstance().stopCountdown();
        // When the motor position check is false the command is mirrored, for example 1 becomes 11
        // and 11 becomes 1. Both the cache and the register then hold the mirrored value.
        if (!HardwareSettingHandler.checkMotorPosition()) cmd = convertDirection(cmd);
        // action is an Integer and cmd an int, so the comparison unboxes and compares values.
        // force bypasses the cache and sends the same command again.
        if (!force && action == cmd) return true;
        // The cache is set before the write, so a quick second identical call is skipped even if
        // the first write later fails. The failure callback then resets the cache to -100.
        action = cmd;
        int finalCmd = cmd;
        LogHandler.debug("[L88MotorHandler.setActionForConveyorUnit] : action:"+cmd);
        // Writes one holding register at 502 (4598 for type 2) with the possibly mirrored command.
        // Success and failure post different subsets of commands in maintenance mode.
        ModbusReq.getInstance().writeRegister(new OnRequestBack<String>() {
            @Override
            public void onSuccess(String s) {
                if (ClientConstant.isRunInMaintenanceModel) {
                    switch (finalCmd) {
                        case 0:
                            EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(R.string.conveyor_stop)));
                            break;
                        case 1:
                            EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(!HardwareSettingHandler.checkMotorPosition() ?R.string.conveyor_forward:R.string.conveyor_reverse)));
                            break;
                        case 11:
                            EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(!HardwareSettingHandler.checkMotorPosition() ?R.string.conveyor_reverse:R.string.conveyor_forward)));
                            break;
                    }
                }
                // The success callback writes the command again through the singleton, which is
                // this same instance.
                L88MotorHandler.getInstance().setAction(finalCmd);
                LogHandler.info("[L88MotorHandler.setActionForConveyorUnit] send action cmd successful: " + finalCmd, false);
            }

            @Override
            public void onFailed(String s) {
                // -100 never equals a real command, so the next call is sent even if it repeats
                // this one.
                L88MotorHandler.getInstance().setAction(-100);
                if (ClientConstant.isRunInMaintenanceModel) {
                    switch (finalCmd) {
                        case 0:
                            EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(R.string.conveyor_failed_stop)));
                            break;
                        case 1:
                            EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(R.string.conveyor_failed_forward)));
                            break;
                        case 2:
                            EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(R.string.conveyor_failed_reverse)));
                            break;
                    }
                }
                LogHandler.error("Conveyor Unit send action cmd failed: " + finalCmd + " === " + s, false);
            }
        }, 1, add4096ToHexInt(502), cmd);

        return true;
    }

    /**
     * Requests two registers at 1024 and only logs and audits the reply. The return value is
     * always 0 and does not reflect the read.
     */
    @Override
    public int getConveyorUnitSoftCode() {
        ModbusReq.getInstance().readHoldingRegisters(new OnRequestBack<short[]>() {
            @Override
            public void onSuccess(short[] shorts) {
                RvmLogger.i("[系统]皮带轴 故障码获取成功：" + Arrays.toString(shorts));
                L88ThrHttpMethods.getInstance().sendAuditLog("info", "Conveyor Unit get soft fault code successful: " + Arrays.toString(shorts), false);
            }

            @Override
            public void onFailed(String s) {
                RvmLogger.i("[系统]皮带轴 故障码获取失败：" + s);
                L88ThrHttpMethods.getInstance().sendAuditLog("error", "Conveyor Unit get soft fault code failed: " + s, false);
            }
        }, 1, add4096ToHexInt(1024), 2);
        return 0;
    }

    /**
     * Requests one coil at 112 for logging and audit only. It always returns 0 right away.
     */
    @Override
    public int getConveyorRunStatus() {
        ModbusReq.getInstance().readCoil(new OnRequestBack<boolean[]>() {
            @Override
            public void onSuccess(boolean[] coils) {
                RvmLogger.i("[系统]皮带轴 状态获取成功：" + Arrays.toString(coils));
                L88ThrHttpMethods.getInstance().sendAuditLog("info", "Conveyor Unit get run status successful: " + Arrays.toString(coils), false);
            }

            @Override
            public void onFailed(String s) {
                RvmLogger.i("[系统]皮带轴 状态获取失败：" + s);
                L88ThrHttpMethods.getInstance().sendAuditLog("error", "Conveyor Unit get run status failed: " + s, false);
            }
        }, 1, add4096ToHexInt(112), 1);
        return 0;
    }


    // Swaps a single-digit command with its doubled-digit mirror (1 <-> 11, ..., 5 <-> 55)
    public int convertDirection(int cmd) {
        // Any other value comes back unchanged, so 0 stays 0. Applying the swap twice restores the
        // original command.
        switch (cmd) {
            case 1:
                return 11;
            case 2:
                return 22;
            case 3:
                return 33;
            case 4:
                return 44;
            case 5:
                return 55;
            case 11:
                return 1;
            case 22:
                return 2;
            case 33:
                return 3;
            case 44:
                return 4;
            case 55:
                return 5;
        }
        return cmd;
    }


    public Integer getCompactorAction() {
        return compactorAction;
    }


    /**
     * Like the conveyor setter, it returns true as soon as the write to register 500 is queued or
     * the command repeats the cached one. It returns false only when there is no connection.
     */
    @Override
    public boolean setActionForCompactor(int cmd) {
        if (!modbusTcpConnectStatus) {
            RvmLogger.w("[L88MotorHandler.setActionForCompactor] skipped — Modbus (App→PLC) not connected yet");
            return false;
        }
        // compactorAction is cached before the write and is reset when the write fails. After
        // a failure, the same command is therefore sent again.
        if (compactorAction == cmd) return true;
        compactorAction = cmd;

        // Debug text is posted only for commands 0, 1 and 2, and only in maintenance mode. Other
        // values are written without a message.
        ModbusReq.getInstance().writeRegister(new OnRequestBack<String>() {
            @Override
            public void onSuccess(String s) {
                if (ClientConstant.isRunInMaintenanceModel) {
                    switch (cmd) {
                        case 0:
                            EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(R.string.compactor_stop_cmd)));
                            break;
                        case 1:
                            EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(R.string.compactor_forward_cmd)));
                            break;
                        case 2:
                            EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(R.string.compactor_reverse_cmd)));
                            break;
                    }
                }
                LogHandler.info("[L88MotorHandler] compactor send action cmd successful: " + cmd, false);
            }

            @Override
            public void onFailed(String s) {
                if (ClientConstant.isRunInMaintenanceModel) {
                    switch (cmd) {
                        case 0:
                            EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(R.string.compactor_failed_stop)));
                            break;
                        case 1:
                            EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(R.string.compactor_failed_forward)));
                            break;
                        case 2:
                            EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(R.string.compactor_failed_reverse)));
                            break;
                    }
                }
                // Clearing the cache lets the same command be written again on the next call.
                compactorAction = -1;
                LogHandler.error("[L88MotorHandler] Compactor send action cmd failed: " + cmd + " === " + s, false);
            }
        }, 1, add4096ToHexInt(500), cmd);

        return true;
    }

    /**
     * Requests two registers at 1004 and returns 0 at once. A reply whose first register is
     * non-zero raises the PLC fault through setErrorCode with the label "750w".
     */
    @Override
    public int getCompactorServoFaultCode() {
        ModbusReq.getInstance().readHoldingRegisters(new OnRequestBack<short[]>() {
            @Override
            public void onSuccess(short[] shorts) {
                LogHandler.info("[L88MotorHandler] 伺服1 故障代码: " + Arrays.toString(shorts), false);
                setErrorCode(shorts, "750w");
            }

            @Override
            public void onFailed(String s) {
                LogHandler.error("[L88MotorHandler]伺服1 Compactor get servo fault code failed: " + s, false);
            }
        }, 1, add4096ToHexInt(1004), 2);

        return 0;
    }

    /**
     * Turns a fault register pair into the PLC_FAILED fault message and raises it. Only shorts[0]
     * goes into the text.
     */
    private void setErrorCode(short[] shorts, String type) {
        // A null or empty reply, or a first register of 0, raises no fault, so a healthy servo
        // reading 0 leaves the machine state alone.
        if (shorts == null || shorts.length == 0 || shorts[0] == 0) return;

        String enErrorMsg = "";
        String zhErrorMsg = "";

        // The prefix letter follows the PLC type, and the English and Chinese texts are the same.
        // For example, isPLS 0, type "750w" and shorts[0] 21 give "H-PLC  Code: 750w-21". Any
        // other isPLS leaves both texts empty.
        switch (isPLS) {
            case 0:
                enErrorMsg = String.format("H-PLC  Code: %1$s", type + "-" + shorts[0]);
                zhErrorMsg = String.format("H-PLC  Code: %1$s", type + "-" + shorts[0]);
                break;
            case 1:
                enErrorMsg = String.format("S-PLC  Code: %1$s", type + "-" + shorts[0]);
                zhErrorMsg = String.format("S-PLC  Code: %1$s", type + "-" + shorts[0]);
                break;
            case 2:
                enErrorMsg = String.format("W-PLC  Code: %1$s", type + "-" + shorts[0]);
                zhErrorMsg = String.format("W-PLC  Code: %1$s", type + "-" + shorts[0]);
                break;
        }
        // This writes into a shared enum constant, so the last servo fault read replaces the
        // message for every holder of PLC_FAILED.
        ClientConstant.FaultCode.PLC_FAILED.setErrorMsgEn(String.format("%1$s", enErrorMsg));
        ClientConstant.FaultCode.PLC_FAILED.setErrorMsgZh(String.format("%1$s", zhErrorMsg));
        L88CheckStatusHandler.getInstance().changeMachineFaultCode(ClientConstant.FaultCode.PLC_FAILED);
    }

    /**
     * Requests two registers at 1006 and logs them. It returns 0 at once.
     */
    @Override
    public int getCompactorSoftFaultCode() {
        ModbusReq.getInstance().readHoldingRegisters(new OnRequestBack<short[]>() {
            @Override
            public void onSuccess(short[] shorts) {
                LogHandler.info("[L88MotorHandler] 压扁轴软件故障代码: " + Arrays.toString(shorts), false);
            }

            @Override
            public void onFailed(String s) {
                LogHandler.error("[L88MotorHandler] 压扁轴故障代码 Compactor get soft fault code failed: " + s, false);
            }
        }, 1, add4096ToHexInt(1006), 2);

        return 0;
    }

    /**
     * Requests coil 100 and logs it. It returns 0 at once.
     */
    @Override
    public int getCompactorRunStatus() {
        ModbusReq.getInstance().readCoil(new OnRequestBack<boolean[]>() {
            @Override
            public void onSuccess(boolean[] coils) {
                LogHandler.info("[L88MotorHandler]压扁轴状态: " + Arrays.toString(coils), false);
            }

            @Override
            public void onFailed(String s) {
                LogHandler.error("[L88MotorHandler] Compactor get run status failed: " + s, false);
            }
        }, 1, add4096ToHexInt(100), 1);

        return 0;
    }

    public int getLastActionCmd() {
        return lastActionCmd;
    }

    public void setLastActionCmd(int lastActionCmd) {
        this.lastActionCmd = lastActionCmd;
    }

    public int getLastActionSorterCmd() {
        return lastActionSorterCmd;
    }


    /**
     * Reflects the last sorter command queued, not a reading from the PLC. A failed write resets
     * the command to -1, which makes this false.
     */
    public boolean isDoorClosed() {
        return lastActionSorterCmd == 2;
    }

    public boolean isSendSorterFinish() {
        return sendSorterFinish;
    }


    /**
     * Cleared when a new sorter command is queued and set when its write succeeds, so it is false
     * during and after a failed write.
     */
    public boolean sendSorterFinish = false;
    /**
     * Both times start at construction. Every successful read in getSortingGatePosition refreshes
     * endTime, and the first done reading reports endTime minus startTime.
     */
    Long startTime = SystemClock.elapsedRealtime();
    Long endTime = SystemClock.elapsedRealtime();
    /**
     * getTotalTimeout and getReadInterval return these same numbers as literals.
     */
    final long totalTimeout = 2000L;
    final long readInterval = 5L;
    /**
     * Set true once getSortingGatePosition sees the done coil. Nothing in this class sets it back
     * to false, so another timing needs it cleared first.
     */
    volatile boolean isFinish = false;

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public boolean isFinish() {
        return isFinish;
    }


    /**
     * Requests the motion-done coil and always returns false at once. The result is delivered only
     * through endTime, isFinish, isTestSorter and the posted debug messages.
     */
    public Boolean getSortingGatePosition() {
        ModbusReq.getInstance().readCoil(new OnRequestBack<boolean[]>() {
            @Override
            public void onSuccess(boolean[] coils) {
                Logger.i("[系统]读分拣门状态 成功：" + Arrays.toString(coils));
                if (ClientConstant.isRunInMaintenanceModel)
                    EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO,
                            activity.getString(R.string.read_sorting_gate_status_success) + Arrays.toString(coils)));
                // endTime is updated on every successful read, even when the gate is not done yet.
                endTime = SystemClock.elapsedRealtime();
                // Only the first done reading after isFinish is cleared reports the gate motion
                // time. The time is measured from startTime to the moment this callback runs.
                // coils[0] assumes the read returned at least one coil.
                if (!isFinish && coils[0] ) {
                    isTestSorter = false;
                    isFinish = true;
                    EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, "[系统]分拣门动作时间：" + (endTime - startTime) + "ms"));
                }
            }

            @Override
            public void onFailed(String s) {
                Logger.i("[系统]分拣门状态 失败：" + s);
            }
        }, 1, add4096ToHexInt(COIL_SORTER_MOTION_DONE), 1);
        return false;
    }

    /**
     * Writes the sorter command to register 506 and then arms the motion probe. It returns true
     * once the write is queued or the command repeats the cached one, and false only without a
     * connection.
     */
    @Override
    public boolean setActionForSorter(int cmd) {

        if (!modbusTcpConnectStatus) {
            RvmLogger.w("[L88MotorHandler.setActionForSorter] skipped — Modbus (App→PLC) not connected yet");
            return false;
        }
        // A repeated sorter command returns true without writing or starting a probe.
        // lastActionSorterCmd is reset on failure, so a failed command is retried when the
        // same value is sent again.
        if (lastActionSorterCmd == cmd) return true;
        lastActionSorterCmd = cmd;
        // Cleared before the write, so sendSorterFinish stays false until this particular write
        // succeeds.
        sendSorterFinish = false;


        // In maintenance mode, commands 1, 2 and 3 post a message and also send an audit log,
        // while 0 posts only a message.
        ModbusReq.getInstance().writeRegister(new OnRequestBack<String>() {
            @Override
            public void onSuccess(String s) {
                sendSorterFinish = true;
                if (ClientConstant.isRunInMaintenanceModel) {
                    switch (cmd) {
                        case 2:
                            EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(R.string.sorter_middle_cmd)));
                            L88ThrHttpMethods.getInstance().sendAuditLog("info", "door close.", false);
                            break;
                        case 1:
                            EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(R.string.sorter_left_cmd)));
                            L88ThrHttpMethods.getInstance().sendAuditLog("info", "door open to left.", false);
                            break;
                        case 0:
                            EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(R.string.sorter_stop_cmd)));
                            break;
                        case 3:
                            EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(R.string.sorter_right_cmd)));
                            L88ThrHttpMethods.getInstance().sendAuditLog("info", "door open to right.", false);
                            break;
                    }
                }
                RvmLogger.i("[L88MotorHandler.setActionForSorter] onSuccess:" + cmd);
            }

            @Override
            public void onFailed(String s) {
                sendSorterFinish = false;
                lastActionSorterCmd = -1;
                if (ClientConstant.isRunInMaintenanceModel) {
                    switch (cmd) {
                        case 2:
                            EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(R.string.sorter_failed_middle)));
                            break;
                        case 1:
                            EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(R.string.sorter_failed_left)));
                            break;
                        case 0:
                            EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(R.string.sorter_failed_stop)));
                            break;
                        case 3:
                            EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(R.string.sorter_failed_right)));
                            break;
                    }
                }
                RvmLogger.i("[L88MotorHandler.setActionForSorter] onFailed:" + cmd + " === " + s);
            }
        }, 1, add4096ToHexInt(506), cmd);
        // The probe is armed as soon as the write is queued, not when it succeeds, so its elapsed
        // times count from the moment the command was issued.
        startSorterMotionProbe("action=" + cmd);
        return true;
    }


    /**
     * Created on demand by scheduleNextSorterProbeSample as a single-thread scheduler named
     * "sorter-motion-probe". It is created again if it is null or has been shut down.
     */
    private ScheduledExecutorService sorterProbeExecutor;

    /**
     * The delay is counted from the end of both reads of one sample, so the real period is 50 ms
     * plus the two round trips.
     */
    private static final long SORTER_PROBE_INTERVAL_MS = 50L;

    /**
     * A sample whose two reads together take longer than this is logged as a warning.
     */
    private static final long SORTER_PROBE_SLOW_SAMPLE_MS = 100L;

    public ScheduledExecutorService getSorterProbeExecutor() {
        return sorterProbeExecutor;
    }

    public boolean isSorterProbeRunning() {
        return sorterProbeRunning;
    }

    public long getSorterProbeStartMs() {
        return sorterProbeStartMs;
    }

    public int getSorterProbeSample() {
        return sorterProbeSample;
    }

    public int getSorterProbeTail() {
        return sorterProbeTail;
    }

    public int getSorterProbeFailures() {
        return sorterProbeFailures;
    }

    public boolean isSorterProbeGateDoneSeen() {
        return sorterProbeGateDoneSeen;
    }

    public String getSorterProbeReason() {
        return sorterProbeReason;
    }

    /**
     * Checked at the start of each sample. Once 4000 ms have passed since arming, the probe stops
     * even if the gate never reported done.
     */
    private static final long SORTER_PROBE_MAX_MS = 4000L;

    /**
     * The sample that first sees the gate done also counts, so the probe stops on the tenth sample
     * counting from that one.
     */
    private static final int SORTER_PROBE_TAIL_SAMPLES = 10;

    /**
     * These fields are volatile because the first sample is issued on the caller's thread, later
     * ones on the probe executor, and the getters can be called from any thread.
     */
    private volatile boolean sorterProbeRunning = false;
    private volatile long sorterProbeStartMs = 0L;
    private volatile int sorterProbeSample = 0;
    private volatile int sorterProbeTail = 0;
    private volatile int sorterProbeFailures = 0;
    private volatile boolean sorterProbeGateDoneSeen = false;
    private volatile String sorterProbeReason = "";

    // Samples the sorter phase current and the gate-done coil after a sorter command, for diagnostics
    public void startSorterMotionProbe(String sorterProbeReason) {
        // Resets the start time, counters, gate flag and trigger text before marking the probe
        // running. A call while a probe is already running resets these the same way and logs
        // "restarted".
        if (!sorterMotionProbeEnabled) return;
        if (!modbusTcpConnectStatus) return;
        sorterProbeStartMs = SystemClock.elapsedRealtime();
        sorterProbeSample = 0;
        sorterProbeTail = 0;
        sorterProbeFailures = 0;
        sorterProbeGateDoneSeen = false;
        this.sorterProbeReason = sorterProbeReason;
        boolean wasRunning = this.sorterProbeRunning;
        this.sorterProbeRunning = true;
        RvmLogger.i("[L88MotorHandler.startSorterMotionProbe] " + (wasRunning ? "restarted" : "armed") + " reason=" + sorterProbeReason);
        // The first sample is requested right away. Later samples are scheduled by the read
        // callbacks.
        readSorterProbeSample();
    }

    /**
     * Only flips the running flag. Reads already in flight still finish, but readSorterProbeSample
     * and scheduleNextSorterProbeSample both check the flag, so nothing new is scheduled. The
     * executor itself keeps running.
     */
    public void stopSorterMotionProbe(String reason) {
        if (!sorterProbeRunning) return;
        sorterProbeRunning = false;
        RvmLogger.i("[L88MotorHandler.stopSorterMotionProbe] stopped after " + (SystemClock.elapsedRealtime() - sorterProbeStartMs)
                + " ms, " + sorterProbeSample + " samples, " + sorterProbeFailures + " failed reads — trigger="
                + sorterProbeReason + ", reason=" + reason);
    }

    /**
     * Each sample is two chained reads: the phase current first, then the gate coil. elapsed is
     * measured when the sample starts, so both log lines of one sample share it.
     */
    private void readSorterProbeSample() {
        if (!sorterProbeRunning) return;
        long elapsed = SystemClock.elapsedRealtime() - sorterProbeStartMs;
        // For example, a sample starting 4001 ms after arming stops the probe instead of reading.
        if (elapsed > SORTER_PROBE_MAX_MS) {
            stopSorterMotionProbe("max duration reached without the gate reporting done");
            return;
        }
        // The counter is increased before the read, so failed samples count toward the sample
        // total too.
        int sample = ++sorterProbeSample;
        long sampleStart = SystemClock.elapsedRealtime();
        ModbusReq.getInstance().readHoldingRegisters(new OnRequestBack<short[]>() {
            @Override
            public void onSuccess(short[] shorts) {
                // -1 stands in for a null or empty reply. Any real value is a signed 16-bit
                // register.
                short current = shorts != null && shorts.length > 0 ? shorts[0] : (short) -1;
                readSorterProbeGateBit(sample, elapsed, current, sampleStart);
            }

            @Override
            public void onFailed(String s) {
                sorterProbeFailures++;
                RvmLogger.w("[L88MotorHandler.readSorterProbeSample] #" + sample + " t=+" + elapsed + "ms current read failed: " + s);
                scheduleNextSorterProbeSample();
            }
        }, 1, add4096ToHexInt(REG_SORTER_PHASE_CURRENT), 1);
    }

    /**
     * A null or empty coil reply counts as not done. The round trip is measured from sampleStart,
     * so it covers both reads.
     */
    private void readSorterProbeGateBit(int sample, long elapsed, int current, long sampleStart) {
        ModbusReq.getInstance().readCoil(new OnRequestBack<boolean[]>() {
            @Override
            public void onSuccess(boolean[] coils) {
                boolean gateDone = coils != null && coils.length > 0 && coils[0];
                long rtt = SystemClock.elapsedRealtime() - sampleStart;
                RvmLogger.i("[L88MotorHandler.sorterProbeSample] #" + sample + " t=+" + elapsed + "ms current=" + current
                        + " gateDone=" + gateDone + " rtt=" + rtt + "ms trigger=" + sorterProbeReason);
                if (rtt > SORTER_PROBE_SLOW_SAMPLE_MS) {
                    RvmLogger.w("[L88MotorHandler.sorterProbeSample] #" + sample + " took " + rtt
                            + " ms — Modbus worker congested, motor commands queue behind this");
                }
                // Only the first done reading logs the arrival time, and only that one switches
                // tail counting on.
                if (gateDone && !sorterProbeGateDoneSeen) {
                    sorterProbeGateDoneSeen = true;
                    RvmLogger.i("[L88MotorHandler.sorterProbeSample] gate reached position after " + elapsed
                            + " ms — trigger=" + sorterProbeReason);
                }
                // The tail counter grows only after the gate was seen done. For example, if the
                // gate is first done at sample 7, that sample sets the tail to 1 and sample 16
                // reaches 10 and stops the probe.
                if (sorterProbeGateDoneSeen && ++sorterProbeTail >= SORTER_PROBE_TAIL_SAMPLES) {
                    stopSorterMotionProbe("gate done plus 10 tail samples");
                    return;
                }
                scheduleNextSorterProbeSample();
            }

            @Override
            public void onFailed(String s) {
                sorterProbeFailures++;
                RvmLogger.w("[L88MotorHandler.readSorterProbeGateBit] #" + sample + " t=+" + elapsed + "ms current=" + current
                        + " gate bit read failed: " + s);
                scheduleNextSorterProbeSample();
            }
        }, 1, add4096ToHexInt(COIL_SORTER_MOTION_DONE), 1);
    }

    /**
     * Schedules the next sample only while the probe runs. Failed reads also come through here, so
     * a failure never ends the probe early.
     */
    private void scheduleNextSorterProbeSample() {
        if (!sorterProbeRunning) return;
        ScheduledExecutorService executor = sorterProbeExecutor;
        if (executor == null || executor.isShutdown()) {
            sorterProbeExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> new Thread(runnable, "sorter-motion-probe"));
        }
        sorterProbeExecutor.schedule(this::readSorterProbeSample, SORTER_PROBE_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Requests the phase current and returns true at once. When the first register is 30 or less,
     * the last sorter command is copied into lastActionCmd. For example, a reading of 25 with
     * lastActionSorterCmd 1 sets lastActionCmd to 1, while 31 leaves it unchanged.
     */
    @Override
    public boolean getSorterPhaseCurrent() {
        ModbusReq.getInstance().readHoldingRegisters(new OnRequestBack<short[]>() {
            @Override
            public void onSuccess(short[] shorts) {
                RvmLogger.i("[系统]分拣轴 相电流获取成功：" + Arrays.toString(shorts));
                if (shorts[0] <= 30) {
                    lastActionCmd = lastActionSorterCmd;
                }
            }

            @Override
            public void onFailed(String s) {
                RvmLogger.i("[系统]分拣轴 相电流获取失败：" + s);
            }
        }, 1, add4096ToHexInt(REG_SORTER_PHASE_CURRENT), 1);
        return true;
    }

    /**
     * Waits 1 s on the timer's default scheduler and then performs one action chosen by type. 0
     * reads the phase current, 1 sends lastActionCmd to the sorter, and any other value does
     * nothing.
     */
    private void startToDetectSorterPhaseCurrent(int type) {
        Observable.timer(1, TimeUnit.SECONDS).subscribe(new Observer<Long>() {
            @Override
            public void onNext(Long aLong) {
                if (type == 0) {
                    getSorterPhaseCurrent();
                }
                if (type == 1) {
                    RvmLogger.i("[系统]分拣机 位置2: " + lastActionCmd);
                    // setActionForSorter sets lastActionSorterCmd synchronously when it sends, so
                    // after the copy below both fields hold the same value. A repeated command is
                    // skipped by setActionForSorter's cache.
                    setActionForSorter(lastActionCmd);
                    lastActionCmd = lastActionSorterCmd;
                }
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onSubscribe(Disposable d) {
            }
        });
    }

    /**
     * 0 also means that no reading has arrived yet, which getCompactorPhaseCurrent relies on to
     * decide when to stop waiting.
     */
    int curCompactorCurrent = 0;
    float curSpeed = 0;
    private boolean isSetSpeedSuccess = false;

    public int getCurCompactorCurrent() {
        return curCompactorCurrent;
    }

    /**
     * Reads register 300 and blocks for up to 500 ms, checking every 50 ms. A failure, a timeout
     * and a real reading of 0 all return 0 and cannot be told apart. startToDetectPhaseCurrent
     * calls it on every tick.
     */
    @Override
    public int getCompactorPhaseCurrent() {
        curCompactorCurrent = 0;

        long startTime = System.currentTimeMillis();

        ModbusReq.getInstance().readHoldingRegisters(new OnRequestBack<short[]>() {
            @Override
            public void onSuccess(short[] shorts) {
                // The signed 16-bit register widens to int, so negative readings stay negative.
                curCompactorCurrent = shorts[0];
            }

            @Override
            public void onFailed(String s) {
                RvmLogger.i("[系统]压料轴 相电流获取失败：" + s);
            }
        }, 1, add4096ToHexInt(300), 1);

        while (curCompactorCurrent == 0 && (System.currentTimeMillis() - startTime) < 500) {
            SystemClock.sleep(50);
        }
        return curCompactorCurrent;
    }

    public float getCurSpeed() {
        return curSpeed;
    }


    /**
     * Reads two registers at 512 and blocks for up to 6 s, checking every 300 ms. 0 means no
     * answer yet. A failure does not end the wait, so it returns 0 only after the full 6 s. The
     * debug message is posted whether or not maintenance mode is on, so an activity must be set.
     */
    @Override
    public float getConveyorCurrentSpeed() {
        curSpeed = 0;

        long startTime = System.currentTimeMillis();

        ModbusReq.getInstance().readHoldingRegisters(new OnRequestBack<short[]>() {
            @Override
            public void onSuccess(short[] shorts) {
                RvmLogger.i("[系统]皮带轴 当前速度获取成功：" + Arrays.toString(shorts));
                // Types other than 1 store a float with the low word first. For example, 150.0f
                // arrives as {0x0000, 0x4316}. Type 1 stores whole numbers, and the two registers
                // are added, so {0, 150} gives 150.
                if (isPLS != 1) {
                    curSpeed = registersToFloat(new int[]{shorts[0], shorts[1]}, false);
                } else {
                    curSpeed = shorts[0] + shorts[1];
                }
                EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(R.string.gurrent_speed_success) + curSpeed));

            }

            @Override
            public void onFailed(String s) {
                RvmLogger.i("[系统]皮带轴 当前速度获取失败：" + s);
                EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(R.string.gurrent_speed_fail) + s));
            }
        }, 1, add4096ToHexInt(512), 2);
        while (curSpeed == 0 && (System.currentTimeMillis() - startTime) < 6000) {
            SystemClock.sleep(300);
        }
        return curSpeed;
    }

    public boolean isSetSpeedSuccess() {
        return isSetSpeedSuccess;
    }

    /**
     * Encodes up to five speeds into ten registers at 1008 and blocks for up to 6 s until the
     * write succeeds. More than five values throw ArrayIndexOutOfBoundsException before anything
     * is sent. Fewer than five leave the remaining registers at 0. A failed write still waits the
     * full 6 s before it returns false.
     */
    @Override
    public boolean setConveyorSpeed(float... values) {
        if (!modbusTcpConnectStatus) {
            RvmLogger.w("[L88MotorHandler.setConveyorSpeed] skipped — Modbus (App→PLC) not connected yet");
            return false;
        }
        RvmLogger.i("[系统]皮带轴 发送 速度参数：" + Arrays.toString(values));

        // Cleared before the write, so the wait below ends only on this call's success.
        isSetSpeedSuccess = false;

        long startTime = System.currentTimeMillis();
        int length = values.length;
        // Five speed levels, two registers each
        short[] intArray = new short[10];
        // For types other than 1, each speed takes two registers with the low word first. For
        // example, 200.0f has bits 0x43480000 and is stored as {0x0000, 0x4348}.
        if (isPLS != 1) {
            for (int i = 0; i < length; i++) {
                short result[] = floatToRegisters(values[i], false);
                intArray[i * 2] = result[0];
                intArray[i * 2 + 1] = result[1];
            }
        } else {
            // Type 1 puts 0 in the first register and the speed, cut to a short, in the second.
            // For example, 120.7 is sent as {0, 120}.
            for (int i = 0; i < length; i++) {
                intArray[i * 2] = 0;
                intArray[i * 2 + 1] = (short) values[i];
            }
        }

        ModbusReq.getInstance().writeRegisters(new OnRequestBack<String>() {
            @Override
            public void onSuccess(String s) {
                RvmLogger.i("[系统]皮带轴 发送 设置速度指令 成功：" + Arrays.toString(intArray));
                isSetSpeedSuccess = true;

                EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(R.string.set_speed_success) + Arrays.toString(values)));
            }

            @Override
            public void onFailed(String s) {
                RvmLogger.i("[系统]皮带轴 发送 设置速度指令 失败：" + s);
                EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(R.string.set_speed_fail) + s));
            }
        }, 1, add4096ToHexInt(1008), intArray);

        while (!isSetSpeedSuccess && (System.currentTimeMillis() - startTime) < 6000) {
            SystemClock.sleep(300);
        }

        return isSetSpeedSuccess;
    }

    /**
     * The inverse of floatToRegisters. Any length other than two throws IllegalArgumentException.
     */
    public float registersToFloat(int[] registers, boolean highWordFirst) {
        if (registers.length != 2) {
            throw new IllegalArgumentException("需要2个寄存器");
        }
        int high;
        int low;

        // The low word is masked so that its sign bits do not spill into the high half. The high
        // word needs no mask because the shift pushes its sign-extended bits out of the int.
        if (highWordFirst) {
            high = registers[0];
            low = registers[1] & 0xFFFF;
        } else {
            high = registers[1];
            low = registers[0] & 0xFFFF;
        }

        // For example, {0x0000, 0x4316} with the low word first gives bits 0x43160000, which is
        // 150.0f.
        int bits = (high << 16) | low;
        return Float.intBitsToFloat(bits);
    }


    /**
     * Splits the float's 32 bits into two 16-bit words in the order given. For example, 150.0f
     * gives {0x0000, 0x4316} with highWordFirst false.
     */
    public short[] floatToRegisters(float value, boolean highWordFirst) {
        int bits = Float.floatToIntBits(value);
        short[] registers = new short[2];

        if (highWordFirst) {
            registers[0] = (short) ((bits >> 16) & 0xFFFF);
            registers[1] = (short) (bits & 0xFFFF);
        } else {
            registers[0] = (short) (bits & 0xFFFF);
            registers[1] = (short) ((bits >> 16) & 0xFFFF);
        }
        return registers;
    }

    private boolean isGetConveyorSpeedSuccess = false;

    public boolean isGetConveyorSpeedSuccess() {
        return isGetConveyorSpeedSuccess;
    }


    /**
     * Reads back the ten registers that setConveyorSpeed writes and decodes them the same way. It
     * blocks for up to 6 s and returns whether the read succeeded. The decoded speeds are only
     * logged and posted.
     */
    @Override
    public boolean getConveyorSpeed() {
        isGetConveyorSpeedSuccess = false;


        long startTime = System.currentTimeMillis();

        ModbusReq.getInstance().readHoldingRegisters(new OnRequestBack<short[]>() {
            @Override
            public void onSuccess(short[] shorts) {
                RvmLogger.i("[系统]皮带轴 5级速度获取成功：" + Arrays.toString(shorts));
                // The flag is set before decoding, so the waiting caller can return while the
                // values are still being built.
                isGetConveyorSpeedSuccess = true;
                int length = 5;
                float[] values = new float[length];
                if (isPLS != 1) {
                    for (int i = 0; i < length; i++) {
                        values[i] = registersToFloat(new int[]{shorts[i * 2], shorts[i * 2 + 1]}, false);
                    }
                } else {
                    // For type 1 only the second register of each pair is used, matching the
                    // layout that setConveyorSpeed writes.
                    for (int i = 0; i < length; i++) {
                        values[i] = shorts[i * 2 + 1];
                    }
                }
                RvmLogger.i("[系统]皮带轴 5级速度：" + Arrays.toString(values));
                EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(R.string.got_speed_success) + Arrays.toString(values)));
            }

            @Override
            public void onFailed(String s) {
                RvmLogger.i("[系统]皮带轴 5级速度获取失败：" + s);
                EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(R.string.got_speed_fail) + s));
            }
        }, 1, add4096ToHexInt(1008), 10);

        while (!isGetConveyorSpeedSuccess && (System.currentTimeMillis() - startTime) < 6000) {
            SystemClock.sleep(300);
        }
        return isGetConveyorSpeedSuccess;
    }

    /**
     * Runs three checks in turn: the general servo fault, servo 1 and servo 2. Each has a 12 s
     * budget of requests with 6 s waits. It returns false if the first check never completes, or
     * if servo 1 or servo 2 reports a fault, and in those cases it also requests that servo's
     * fault code.
     */
    public boolean checkPLCStatus() {
        long startTime = System.currentTimeMillis();

        isFinishCheckServoFault = false;
        while (!isFinishCheckServoFault && System.currentTimeMillis() - startTime < 12000) {
            // Only this first check is posted to the UI thread. Because each wait lasts up to 6 s
            // inside a 12 s window, at most two requests are sent, at about 0 s and 6 s.
            activity.runOnUiThread(this::checkIsOccurServoFault);
            long defaultTime = System.currentTimeMillis();
            while (!isFinishCheckServoFault && System.currentTimeMillis() - defaultTime < 6000) {
                SystemClock.sleep(100);
            }
        }
        // A failed read leaves the shared flag false, so a check that never succeeds ends here
        // with false.
        if (!isFinishCheckServoFault) return false;

        isFinishCheckServoFault = false;
        startTime = System.currentTimeMillis();
        while (!isFinishCheckServoFault && System.currentTimeMillis() - startTime < 12000) {
            checkIsOccurServo1Fault();
            long defaultTime = System.currentTimeMillis();
            while (!isFinishCheckServoFault && System.currentTimeMillis() - defaultTime < 6000) {
                SystemClock.sleep(100);
            }
        }

        if (isOccurServo1Fault) {
            getCompactorServoFaultCode();
            return false;
        }

        isFinishCheckServoFault = false;

        startTime = System.currentTimeMillis();
        while (!isFinishCheckServoFault && System.currentTimeMillis() - startTime < 12000) {
            checkIsOccurServo2Fault();
            long defaultTime = System.currentTimeMillis();
            while (!isFinishCheckServoFault && System.currentTimeMillis() - defaultTime < 6000) {
                SystemClock.sleep(100);
            }
        }
        if (isOccurServo2Fault) {
            getSorterServoFaultCode();
            return false;
        }

        return true;
    }

    /**
     * Blocks for up to 120 s while connecting, then up to 12 s for type detection, then runs the
     * servo and homing sequence. It returns false early only when no connection comes up.
     */
    public boolean syncCheckPLCReadyStatus() {
        initModbusTcpConnectStatus();
        if (!modbusTcpConnectStatus) return false;
        checkPlcType();
        return checkPlcServoStatus();
    }

    /**
     * Reads the PLC version, then checks the general fault coil. With a fault, it checks both
     * servos, requests their fault codes and sends a fault reset. Without one, it reads the
     * sorter's homing status and sends the homing command if needed. Whenever a reset or homing
     * was sent, it waits for homing and then writes the default speeds.
     */
    public boolean checkPlcServoStatus() {
        // Blocks for up to 6 s. The result is kept only in plcSoftwareVersion.
        getSoftwareVersion();
        long startTime = System.currentTimeMillis();
        isFinishCheckServoFault = false;
        // As in checkPLCStatus, the window allows at most two requests.
        while (!isFinishCheckServoFault && System.currentTimeMillis() - startTime < 12000) {
            activity.runOnUiThread(this::checkIsOccurServoFault);
            long defaultTime = System.currentTimeMillis();
            while (!isFinishCheckServoFault && System.currentTimeMillis() - defaultTime < 6000) {
                SystemClock.sleep(100);
            }
        }
        if (!isFinishCheckServoFault) return false;
        // The general fault coil decides the path: servo checks plus a reset when a fault is set,
        // or the homing-status path when none is.
        if (isOccurServoFault) {
            isFinishCheckServoFault = false;
            startTime = System.currentTimeMillis();
            while (!isFinishCheckServoFault && System.currentTimeMillis() - startTime < 12000) {
                checkIsOccurServo1Fault();
                long defaultTime = System.currentTimeMillis();
                while (!isFinishCheckServoFault && System.currentTimeMillis() - defaultTime < 6000) {
                    SystemClock.sleep(100);
                }
            }

            // The fault code request is not awaited, and finding a servo fault does not stop this
            // sequence as it does in checkPLCStatus.
            if (isOccurServo1Fault) {
                getCompactorServoFaultCode();
            }

            isFinishCheckServoFault = false;

            startTime = System.currentTimeMillis();
            while (!isFinishCheckServoFault && System.currentTimeMillis() - startTime < 12000) {
                checkIsOccurServo2Fault();
                long defaultTime = System.currentTimeMillis();
                while (!isFinishCheckServoFault && System.currentTimeMillis() - defaultTime < 6000) {
                    SystemClock.sleep(100);
                }
            }
            if (isOccurServo2Fault) {
                getSorterServoFaultCode();
            }

            // A faulted servo has its fault code read above and then gets the fault reset here.
            if (isOccurServo1Fault || isOccurServo2Fault) {
                // This window is measured from here, and the homing wait further down reuses the
                // same startTime.
                startTime = System.currentTimeMillis();
                // The flag is cleared so the reset is sent at least once. A successful heartbeat
                // sets the same flag, so the loop can still end without a new reset reply.
                isSendResetServoFaultCmdSuccess = false;
                while (!isSendResetServoFaultCmdSuccess && System.currentTimeMillis() - startTime < 12000) {
                    // Cleared on every attempt, so a fault reset always leads to the homing wait
                    // below.
                    sorterResetSuccess = false;
                    resetServoFault();
                    long defaultTime = System.currentTimeMillis();
                    while (!isSendResetServoFaultCmdSuccess && System.currentTimeMillis() - defaultTime < 6000) {
                        SystemClock.sleep(100);
                    }
                }
                if (!isSendResetServoFaultCmdSuccess) {
                    RvmLogger.i("[系统]发送故障复位指令失败");
                    return false;
                }
            } else {

                // The homing state is read until the read succeeds. The 1 ms sleep makes this loop
                // react almost at once to the callback.
                startTime = System.currentTimeMillis();
                while (!isSendGetSorterResetStatusCmdSuccess && System.currentTimeMillis() - startTime < 12000) {
                    getSorterResetStatus();
                    long defaultTime = System.currentTimeMillis();
                    while (!isSendGetSorterResetStatusCmdSuccess && System.currentTimeMillis() - defaultTime < 6000) {
                        SystemClock.sleep(1);
                    }
                }
                if (!isSendGetSorterResetStatusCmdSuccess) {
                    RvmLogger.i("[系统]获取分拣轴复位状态失败1");
                    return false;
                }

                // The sorter reports it has not been homed, so the homing command is sent and the
                // wait below is required.
                if (!isSorterHaveReset) {
                    sorterResetSuccess = false;
                    setActionForSorterToConfirmZeroPosition();
                }
            }


        } else {
            startTime = System.currentTimeMillis();
            while (!isSendGetSorterResetStatusCmdSuccess && System.currentTimeMillis() - startTime < 12000) {
                getSorterResetStatus();
                long defaultTime = System.currentTimeMillis();
                while (!isSendGetSorterResetStatusCmdSuccess && System.currentTimeMillis() - defaultTime < 6000) {
                    SystemClock.sleep(50);
                }
            }

            // A reset-status read that never succeeds within 12 s fails the whole check.
            if (!isSendGetSorterResetStatusCmdSuccess) {
                return false;
            }

            if (!isSorterHaveReset) {
                sorterResetSuccess = false;
                setActionForSorterToConfirmZeroPosition();
            }
        }

        // Reached with sorterResetSuccess still true only when no reset or homing was sent. That
        // path returns true without writing the conveyor speeds.
        if (sorterResetSuccess) {
            return true;
        }

        // The 30 s budget counts from the start of the previous phase's window, not from here.
        // Each round sends one homing-state read and waits up to 10 s in 10 ms steps. When the
        // time runs out, the code still writes the speeds and returns true.
        while (!isReturnToZeroPositionSuccess && (System.currentTimeMillis() - startTime) < 30000) {
            checkIsSorterResetFinish();
            long defaultTime = System.currentTimeMillis();
            while (!isReturnToZeroPositionSuccess && System.currentTimeMillis() - defaultTime < 10000) {
                SystemClock.sleep(10);
            }
        }

        // The speed write runs on the thread pool and is not awaited, so this method returns
        // before the speeds are confirmed.
        ThreadManager.getThreadPollProxy().execute(() -> getInstance().setConveyorSpeed(200, 180, 150, 120, 100));
        return true;
    }

    /**
     * Repeats checkPLC until finishCheckPlcStatus is set or 12 s pass. It reports nothing, so on a
     * timeout isPLS keeps whatever value it had before.
     */
    public void checkPlcType() {
        long startTime;
        finishCheckPlcStatus = false;
        startTime = System.currentTimeMillis();
        while (!finishCheckPlcStatus && System.currentTimeMillis() - startTime < 12000) {
            checkPLC();
            long defaultTime = System.currentTimeMillis();
            while (!finishCheckPlcStatus && System.currentTimeMillis() - defaultTime < 6000) {
                SystemClock.sleep(100);
            }
        }
    }

    /**
     * Retries the connection for up to 120 s. Each attempt waits up to 3 s for the flag. A failed
     * attempt then destroys the client, ignoring any exception, and sleeps another 3 s before the
     * next try, so the window allows about twenty attempts.
     */
    public void initModbusTcpConnectStatus() {
        long startTime = System.currentTimeMillis();
        while (!modbusTcpConnectStatus && System.currentTimeMillis() - startTime < 120000) {
            // initModbusTcp posts to the UI thread itself. When it is already running there,
            // Activity.runOnUiThread runs the inner block at once.
            activity.runOnUiThread(this::initModbusTcp);
            long defaultTime = System.currentTimeMillis();
            while (!modbusTcpConnectStatus && System.currentTimeMillis() - defaultTime < 3000) {
                SystemClock.sleep(100);
            }
            if (!modbusTcpConnectStatus) {
                try {
                    ModbusReq.getInstance().destory();
                } catch (Exception ignored) {
                }
                SystemClock.sleep(3000);
            }
        }
    }

    /**
     * Behaves the same as init. Either must be called before any callback that reads string
     * resources or posts to the UI thread.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void init(Activity activity) {
        this.activity = activity;
    }


    /**
     * The subscription of the phase-current detection in progress. Null or disposed means no
     * detection is running, and startToDetectPhaseCurrent uses that to decide whether to start a
     * new one.
     */
    Disposable disposable;

    public Disposable getDisposable() {
        return disposable;
    }

    private long detectStartTime;

    public long getDetectStartTime() {
        return detectStartTime;
    }

    private int detectTotalCount;

    public int getDetectTotalCount() {
        return detectTotalCount;
    }

    private boolean isDetectCompleted = true;

    public boolean isDetectCompleted() {
        return isDetectCompleted;
    }

    private int detectCount = 0;

    public int getDetectCount() {
        return detectCount;
    }


    /**
     * Samples the compactor phase current over up to 480 ticks to decide whether pending attempts
     * are accepted or rejected. Any reading above 120 ends early and accepts them. A run that
     * finishes all ticks without such a reading rejects them. An error also accepts them.
     */
    public void startToDetectPhaseCurrent() {
        if (disposable == null || disposable.isDisposed()) {
            // 480 ticks at 20 ms give a nominal span of (480 - 1) × 20 = 9580 ms. Each tick calls
            // getCompactorPhaseCurrent, which can block for up to 500 ms, so the run can take
            // longer.
            detectCount = 480;
            detectStartTime = System.currentTimeMillis();
            detectTotalCount = detectCount;
            isDetectCompleted = false;
            RvmLogger.i("[L88MotorHandler] User submission starts detecting phase current");
            boolean[] isRealUseDeposit = new boolean[]{false};
            // Each tick's reading is mapped to a one-item Observable and delivered to the observer
            // on the main thread.
            Observable.interval(0, 20, TimeUnit.MILLISECONDS).take(detectCount)
                    .flatMap(interval -> {
                        int value = getCompactorPhaseCurrent();
                        return Observable.just(value);
                    }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Integer>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            // The subscription is stored here, so both the idle check and
                            // getDetectRemainingTime see the run as active from the moment it
                            // subscribes.
                            disposable = d;
                        }

                        @Override
                        public void onNext(Integer value) {
                            // For example, readings 40, 80 and 121 end detection at the third
                            // reading and accept, while a reading of exactly 120 does not count.
                            if (value > 120) {
                                LogHandler.info("[L88MotorHandler] Current value：" + value, false);
                                isRealUseDeposit[0] = true;
                                // After dispose the stream no longer delivers onComplete, so it is
                                // called directly here, and that is the path that applies the
                                // acceptance.
                                disposable.dispose();
                                isDetectCompleted = true;
                                onComplete();
                            }
                        }

                        // An error accepts the pending attempts, the same outcome as a high
                        // reading.
                        @Override
                        public void onError(Throwable e) {
                            LogHandler.info("[L88MotorHandler] User delivery fraud check exception: " + e.getMessage());

                            updateTempStatus();
                            isDetectCompleted = true;
                        }

                        @Override
                        public void onComplete() {
                            if (disposable != null && !disposable.isDisposed()) {
                                disposable.dispose();
                            }
                            isDetectCompleted = true;

                            // The array entry carries the early-exit result into onComplete. False
                            // means every reading stayed at or below 120.
                            if (isRealUseDeposit[0]) {
                                updateTempStatus();

                            } else {
                                TransactionHandler.getInstance().rejectPendingAttempts();
                            }
                        }
                    });
        } else {
            // A call during an active run adds 240 to detectCount and logs. It starts no second
            // stream.
            detectCount += 240;
            RvmLogger.i("[L88MotorHandler] The last test is still in progress...");
        }
    }

    /**
     * Returns 0 when no run is active. Otherwise it returns the nominal time left. For example,
     * 480 ticks give 9580 ms in total, so 3000 ms after the start it reports 6580 ms. It never
     * goes below 0.
     */
    public int getDetectRemainingTime() {
        if (disposable == null || disposable.isDisposed() || isDetectCompleted) {
            return 0;
        }

        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - detectStartTime;
        long totalTime = (detectTotalCount - 1) * 20L;

        return (int) Math.max(totalTime - elapsedTime, 0);
    }

    public void updateTempStatus() {
        TransactionHandler.getInstance().acceptPendingAttempts();
    }

    /**
     * The holder class is initialised on the first call, which creates the single instance under
     * the JVM's class-initialisation guarantee.
     */
    public static L88MotorHandler getInstance() {
        return L88MotorHandlerHolder.l88MotorHandler;
    }

    public long getReadInterval() {
        return 5L;
    }

    public long getTotalTimeout() {
        return 2000L;
    }

    /**
     * Sends nothing to the PLC and always returns true.
     */
    @Override
    public boolean setWeightZero() {
        return true;
    }

    private static final class L88MotorHandlerHolder {
        static final L88MotorHandler l88MotorHandler = new L88MotorHandler();
    }

    /**
     * Reads two registers at 1052 and returns 0 at once. A non-zero first register raises the PLC
     * fault through setErrorCode with the label "400w".
     */
    @Override
    public int getSorterServoFaultCode() {
        ModbusReq.getInstance().readHoldingRegisters(new OnRequestBack<short[]>() {
            @Override
            public void onSuccess(short[] shorts) {
                RvmLogger.i("[System] Server 2 Server" + shorts[0] + "Fault code successfully obtained: " + Arrays.toString(shorts));
                setErrorCode(shorts, "400w");
            }

            @Override
            public void onFailed(String s) {
                RvmLogger.i("[System] Server 2 Fault Code Acquisition Failed: " + s);
            }
        }, 1, add4096ToHexInt(1052), 2);
        return 0;
    }

    /**
     * Reads two registers at 1054 and only logs them. It returns 0 at once.
     */
    @Override
    public int getSorterSoftFaultCode() {

        ModbusReq.getInstance().readHoldingRegisters(new OnRequestBack<short[]>() {
            @Override
            public void onSuccess(short[] shorts) {
                RvmLogger.i("[系统]伺服1 软件故障码获取成功：" + Arrays.toString(shorts));
            }

            @Override
            public void onFailed(String s) {
                RvmLogger.i("[系统]伺服1 软件故障码获取失败：" + s);
            }
        }, 1, add4096ToHexInt(1054), 2);
        return 0;
    }

    /**
     * Reads one register at 508 and logs it, including shorts[0]. It returns 0 at once.
     */
    @Override
    public int getSorterRunStatus() {
        ModbusReq.getInstance().readHoldingRegisters(new OnRequestBack<short[]>() {
            @Override
            public void onSuccess(short[] shorts) {
                RvmLogger.i("[系统]分拣轴 位置" + shorts[0] + "状态获取成功：" + Arrays.toString(shorts));
            }

            @Override
            public void onFailed(String s) {
                RvmLogger.i("[系统]分拣轴 位置状态获取失败：" + s);
            }
        }, 1, add4096ToHexInt(508), 1);
        return 0;
    }

    /**
     * Reads coil 113 and returns 0 at once. checkPlcServoStatus waits on the two flags set by the
     * callbacks.
     */
    @Override
    public int getSorterResetStatus() {
        ModbusReq.getInstance().readCoil(new OnRequestBack<boolean[]>() {
            @Override
            public void onSuccess(boolean[] coils) {
                isSendGetSorterResetStatusCmdSuccess = true;
                // checkPlcServoStatus sends the homing command when this coil reads false.
                isSorterHaveReset = coils[0];
                RvmLogger.i("[系统]分拣轴 复位状态获取成功：" + Arrays.toString(coils));
            }

            @Override
            public void onFailed(String s) {
                isSendGetSorterResetStatusCmdSuccess = false;
                RvmLogger.i("[系统]分拣轴 复位状态获取失败：" + s);
            }
        }, 1, add4096ToHexInt(113), 1);

        return 0;
    }


    /**
     * Sets coil 21 and returns true once queued. checkIsSorterResetFinish reads 0x15, which is the
     * same coil 21, and treats it reading false as homing finished.
     */
    @Override
    public boolean setActionForSorterToConfirmZeroPosition() {

        ModbusReq.getInstance().writeCoil(new OnRequestBack<String>() {
            @Override
            public void onSuccess(String s) {
                if (ClientConstant.isRunInMaintenanceModel) {
                    EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(R.string.sorter_reset)));
                }
                RvmLogger.i("[系统]分拣轴 发送 回原指令 成功");
            }

            @Override
            public void onFailed(String s) {
                if (ClientConstant.isRunInMaintenanceModel) {
                    EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(R.string.sorter_failed_reset)));
                }
                RvmLogger.i("[系统]分拣轴 发送 回原指令 失败：" + s);
            }
        }, 1, add4096ToHexInt(21), true);

        return true;
    }


    /**
     * Writes the given value to coil 111 and returns true once queued, whatever the outcome.
     */
    @Override
    public boolean disabledServo(boolean bool) {

        ModbusReq.getInstance().writeCoil(new OnRequestBack<String>() {
            @Override
            public void onSuccess(String s) {
                RvmLogger.i("[系统]伺服1、2 发送 使能指令 成功");
            }

            @Override
            public void onFailed(String s) {
                RvmLogger.i("[系统]伺服1、2 发送 使能指令 失败：" + s);
            }
        }, 1, add4096ToHexInt(111), bool);

        return true;
    }

    /**
     * Writes coil 29 and returns true once queued. closeSocket writes the same coil.
     */
    @Override
    public boolean closeServoPower(boolean bool) {
        ModbusReq.getInstance().writeCoil(new OnRequestBack<String>() {
            @Override
            public void onSuccess(String s) {
                RvmLogger.i("[系统]伺服电源 发送 开/关指令 成功：" + (bool ? "已关闭" : "已打开"));
            }

            @Override
            public void onFailed(String s) {
                RvmLogger.i("[系统]伺服电源 发送 开/关指令 失败：" + s + " === " + (bool ? "已关闭" : "已打开"));
            }
        }, 1, add4096ToHexInt(29), bool);

        return true;
    }


    /**
     * Writes on to coil 29, the same coil as closeServoPower. position only appears in the log
     * text.
     */
    @Override
    public boolean closeSocket(boolean on, int position) {

        ModbusReq.getInstance().writeCoil(new OnRequestBack<String>() {
            @Override
            public void onSuccess(String s) {
                RvmLogger.i("[系统]插座电源 发送 开/关指令 成功：" + (on ? "已关闭" : "已打开" + position + "号插座"));
            }

            @Override
            public void onFailed(String s) {
                RvmLogger.i("[系统]插座电源 发送 开/关指令 失败：" + s + " === " + (on ? "关闭" : "打开") + position + "号插座");
            }
        }, 1, add4096ToHexInt(29), on);

        return true;
    }

    /**
     * Reads coil 107 and always returns false at once. The callbacks report through
     * isFinishCheckServoFault and isOccurServoFault.
     */
    @Override
    public boolean checkIsOccurServoFault() {
        ModbusReq.getInstance().readCoil(new OnRequestBack<boolean[]>() {
            @Override
            public void onSuccess(boolean[] coils) {
                isFinishCheckServoFault = true;
                isOccurServoFault = coils[0];
            }

            @Override
            public void onFailed(String s) {
                // A failure leaves the shared flag false, so the polling loops send the read
                // again.
                isFinishCheckServoFault = false;
            }
        }, 1, add4096ToHexInt(107), 1);
        return false;
    }

    /**
     * Reads coil 30 into isOccurServo1Fault and marks the shared check as done. It returns false
     * at once.
     */
    @Override
    public boolean checkIsOccurServo1Fault() {
        ModbusReq.getInstance().readCoil(new OnRequestBack<boolean[]>() {
            @Override
            public void onSuccess(boolean[] coils) {
                isFinishCheckServoFault = true;
                isOccurServo1Fault = coils[0];
            }

            @Override
            public void onFailed(String s) {
                isFinishCheckServoFault = false;
            }
        }, 1, add4096ToHexInt(30), 1);
        return false;
    }

    /**
     * Sets coil 301 and always returns false. Both outcomes are posted as debug messages whether
     * or not maintenance mode is on.
     */
    @Override
    public boolean clearSorterAlarm() {
        RvmLogger.i("[L88MotorHandler.clearSorterAlarm]");
        ModbusReq.getInstance().writeCoil(new OnRequestBack<String>() {
            @Override
            public void onSuccess(String s) {
                RvmLogger.i("[L88MotorHandler.clearSorterAlarm] onSuccess：" + s);
                EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, "[L88MotorHandler.clearSorterAlarm] onSuccess：" + s));
            }

            @Override
            public void onFailed(String s) {
                RvmLogger.i("[L88MotorHandler.clearSorterAlarm] onFailed：" + s);
                EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, "[L88MotorHandler.clearSorterAlarm] onFailed：" + s));
            }
        }, 1, add4096ToHexInt(301), true);
        return false;
    }

    /**
     * Sets coil 300 and always returns false. Both outcomes are posted whether or not maintenance
     * mode is on.
     */
    @Override
    public boolean clearCompactorAlarm() {
        ModbusReq.getInstance().writeCoil(new OnRequestBack<String>() {
            @Override
            public void onSuccess(String s) {
                RvmLogger.i("[L88MotorHandler.clearCompactorAlarm] onSuccess：" + s);
                EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, "[L88MotorHandler.clearCompactorAlarm] onSuccess：" + s));
            }

            @Override
            public void onFailed(String s) {
                RvmLogger.i("[L88MotorHandler.clearCompactorAlarm] onFailed：" + s);
                EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, "[L88MotorHandler.clearCompactorAlarm] onFailed：" + s));
            }
        }, 1, add4096ToHexInt(300), true);
        return false;
    }

    /**
     * Reads coil 31 into isOccurServo2Fault and marks the shared check as done. It returns false
     * at once.
     */
    @Override
    public boolean checkIsOccurServo2Fault() {
        ModbusReq.getInstance().readCoil(new OnRequestBack<boolean[]>() {
            @Override
            public void onSuccess(boolean[] coils) {
                isFinishCheckServoFault = true;
                isOccurServo2Fault = coils[0];
            }

            @Override
            public void onFailed(String s) {
                isFinishCheckServoFault = false;
            }
        }, 1, add4096ToHexInt(31), 1);
        return false;
    }

    /**
     * Writes the fixed value 123 to register 501 and always returns false. The outcome is only
     * logged.
     */
    public boolean flattenShaftSpeed() {

        ModbusReq.getInstance().writeRegister(new OnRequestBack<String>() {
            @Override
            public void onSuccess(String s) {
                RvmLogger.i("[系统]压扁轴 发送 设置速度指令 成功：" + s);
            }

            @Override
            public void onFailed(String s) {
                RvmLogger.i("[系统]压扁轴 发送 设置速度指令 失败：" + s);
            }
        }, 1, add4096ToHexInt(501), 123);

        return false;
    }

    /**
     * Addresses are passed as is, not through add4096ToHexInt, so this probe reads the same
     * register whatever isPLS currently holds. It returns false at once, and checkPlcType waits on
     * finishCheckPlcStatus.
     */
    @Override
    public boolean checkPLC() {
        ModbusReq.getInstance().readHoldingRegisters(new OnRequestBack<short[]>() {
            @Override
            public void onSuccess(short[] shorts) {
                // A first register of 888 marks type 1 and finishes detection. Any other value,
                // including an empty reply, moves on to checkPLCWK.
                if (shorts.length > 0 && shorts[0] == 888) {
                    isPLS = 1;
                    finishCheckPlcStatus = true;

                    EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, String.format(activity.getString(R.string.current_plc), activity.getString(R.string.siemens))));
                } else {
                    // finishCheckPlcStatus is left false here, so checkPlcType keeps waiting until
                    // checkPLCWK's callback finishes detection.
                    isPLS = 0;
                    checkPLCWK();
                }
            }

            @Override
            public void onFailed(String s) {
                // A failed read settles on type 0 and still marks detection as finished, so
                // checkPlcType stops retrying.
                isPLS = 0;
                finishCheckPlcStatus = true;
                if (ClientConstant.isRunInMaintenanceModel) {
                    EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(R.string.current_plc_failed)));
                }
            }
        }, 1, 450, 1);

        return false;
    }


    /**
     * 4546 is 450 + 4096, the same address checkPLC reads, moved by the type-2 offset. A first
     * value of 3 marks type 2. Any other value, or a failure, settles on type 0. Every branch
     * finishes detection.
     */
    @Override
    public boolean checkPLCWK() {
        ModbusReq.getInstance().readHoldingRegisters(new OnRequestBack<short[]>() {
            @Override
            public void onSuccess(short[] shorts) {
                if (shorts.length > 0 && shorts[0] == 3) {
                    isPLS = 2;
                    RvmLogger.i("[系统]当前PLC型号是维控PLC");

                    EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, String.format(activity.getString(R.string.current_plc), activity.getString(R.string.weikon))));
                    finishCheckPlcStatus = true;
                } else {
                    finishCheckPlcStatus = true;
                    isPLS = 0;

                    EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, String.format(activity.getString(R.string.current_plc), activity.getString(R.string.huichuang))));
                }

            }

            @Override
            public void onFailed(String s) {
                isPLS = 0;
                RvmLogger.i("[系统]查看维控当前PLC型号 onFailed：" + s);
                finishCheckPlcStatus = true;
                if (ClientConstant.isRunInMaintenanceModel) {
                    EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(R.string.current_plc_failed)));
                }
            }
        }, 1, 4546, 1);

        return false;
    }


    /**
     * Sets coil 110 and returns false at once. checkPlcServoStatus waits on
     * isSendResetServoFaultCmdSuccess, which these callbacks set.
     */
    @Override
    public boolean resetServoFault() {
        ModbusReq.getInstance().writeCoil(new OnRequestBack<String>() {
            @Override
            public void onSuccess(String s) {
                isSendResetServoFaultCmdSuccess = true;
                RvmLogger.i("[系统]伺服 发送 复位故障指令");
                if (ClientConstant.isRunInMaintenanceModel) {
                    EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(R.string.reset_fault_cmd)));
                }
            }

            @Override
            public void onFailed(String s) {
                isSendResetServoFaultCmdSuccess = false;
                RvmLogger.i("[系统]伺服 发送 复位故障指令 失败：" + s);
                if (ClientConstant.isRunInMaintenanceModel) {
                    EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(R.string.reset_fault_cmd_failed)));
                }
            }
        }, 1, add4096ToHexInt(110), true);
        return false;
    }


    @Override
    public boolean checkIsSorterResetFinish() {

        ModbusReq.getInstance().readCoil(new OnRequestBack<boolean[]>() {
            @Override
            public void onSuccess(boolean[] coils) {
                RvmLogger.i("[系统]分拣轴 获取回原状态 成功：" + Arrays.toString(coils));
                // Stored inverted: coil 21 reading false means homing is done, which ends the wait
                // in checkPlcServoStatus.
                isReturnToZeroPositionSuccess = !coils[0];
            }

            @Override
            public void onFailed(String s) {
                RvmLogger.i("[系统]分拣轴 获取回原状态 失败：" + s);
                isReturnToZeroPositionSuccess = false;
            }
        }, 1, add4096ToHexInt(0x15), 1);

        return false;
    }

    /**
     * Flips the stored level and writes it to coil 0x20 (32), so successive calls write true,
     * false, true and so on, starting with true. It always returns true once the write is queued.
     */
    @Override
    public boolean sendHeartbeatToTcp() {
        lastHeartbeatStatus = !lastHeartbeatStatus;
        ModbusReq.getInstance().writeCoil(new OnRequestBack<String>() {
            @Override
            public void onSuccess(String s) {
                isSendResetServoFaultCmdSuccess = true;
            }

            @Override
            public void onFailed(String s) {
                isSendResetServoFaultCmdSuccess = false;
            }
        }, 1, add4096ToHexInt(0x20), lastHeartbeatStatus);

        return true;
    }

    /**
     * Reads coil 0x21 (33) and returns false at once. The inverted value goes into
     * isReturnToZeroPositionSuccess, the same flag checkPlcServoStatus waits on during homing.
     */
    @Override
    public boolean getHeartbeatFromTcp() {

        ModbusReq.getInstance().readCoil(new OnRequestBack<boolean[]>() {
            @Override
            public void onSuccess(boolean[] coils) {
                RvmLogger.i("[系统]PLC 获取心跳状态 成功：" + Arrays.toString(coils));
                isReturnToZeroPositionSuccess = !coils[0];
            }

            @Override
            public void onFailed(String s) {
                RvmLogger.i("[系统]PLC 获取心跳状态 失败：" + s);
                isReturnToZeroPositionSuccess = false;
            }
        }, 1, add4096ToHexInt(0x21), 1);

        return false;
    }

}
