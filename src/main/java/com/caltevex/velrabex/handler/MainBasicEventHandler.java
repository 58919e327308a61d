/*
 * Singleton that routes remote basic events (reboot, app and firmware updates, alarm clears) to
 * device and motor handlers, and runs one tagged page countdown at a time. Each countdown tick
 * goes to the registered TimerCallback, and the finish action may post a page switch over
 * EventBus. Touch events and reStartTimer restart the countdown using the tag and length stored by
 * the last start. setTimerCallback must be called before a countdown starts, because every tick
 * calls the callback directly.
 */
package com.caltevex.velrabex.handler;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.utils.DeviceUtil;

import java.util.concurrent.TimeUnit;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.common.EventType.BasicEvent;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.utils.Action;
import caltevex.velrabex.base.utils.Consumer;
import caltevex.velrabex.base.utils.FileUtil;
import caltevex.velrabex.base.utils.HandlerTaskTimer;
import caltevex.velrabex.base.utils.RxTimer;

import org.greenrobot.eventbus.EventBus;

public class MainBasicEventHandler {
    /**
     * Created on the first getInstance call and shared by every later caller.
     */
    static MainBasicEventHandler mainBasicEventHandler;

    private FragmentActivity mContext;
    private TimerCallback timerCallback;

    boolean depositDoorHaveOpened = false;
    private String curTimerTag = "";
    /**
     * Stays -1 until the first countdown starts, which makes reStartTimer and checkAndReStartTimer
     * do nothing.
     */
    private int curTimerTotalLength = -1;
    /**
     * Remaining count from the most recent tick, compared against half the total length on touch.
     */
    private long curTimerCount = 0;

    /**
     * The first call also creates the ImgRes cache directory and its tutorial subfolder; later
     * calls return the same instance and do not touch those directories.
     */
    public static MainBasicEventHandler getInstance(){
        if (mainBasicEventHandler == null){
            mainBasicEventHandler = new MainBasicEventHandler();
            FileUtil.createDir(Constants.BASE_CACHE_DIR + "/ImgRes" );
            FileUtil.createDir(Constants.BASE_CACHE_DIR + "/ImgRes" + "/tutorial");
        }
        return mainBasicEventHandler;
    }

    public static interface TimerCallback {
        void onTick(Long count);
    }

    /**
     * Tags that name the page owning the countdown; HandlerTaskTimer uses the same tag to cancel
     * it.
     */
    public interface TimerTag{
        public static final String PAGE_WAIT_TIMEOUT = "idle";
        public static final String PAGE_NON_OPERATION_TIME = "NonOperationTime";
        public static final String PAGE_OPEN_GATE = "openGate";
        public static final String PAGE_PROCESSING = "processing";
        public static final String PAGE_TAP_OCTOPUS = "tapOctopus";
        public static final String PAGE_TAP_OCTOPUS_BALANCE = "tapOctopusBalance";
        public static final String PAGE_CANCEL_DOWN = "cancelCountDown";
        public static final String PAGE_THANK_U = "thankYou";
        public static final String PAGE_BIN_FULL = "binFull";
        public static final String PAGE_OCTOPUS_RECEIPT = "octopusReceipt";
        public static final String PAGE_GATE_OPENED = "gateOpened";
        public static final String PAGE_CARBON_WALLET_INSTRUCTION = "carbonWalletInstruction";
        public static final String PAGE_RVM_INSTRUCTION = "rvmInstruction";
        public static final String PAGE_GATE_CLOSING = "gateCLosing";
        public static final String PAGE_SYS_INIT = "sysInit";
        public static final String PAGE_PHONE_ENTRY = "phoneEntry";
        public static final String PAGE_OCTOPUS_REBATE = "octopusRebate";
        public static final String PAGE_RECYCLE_SUMMARY = "tapRecycleSummary";
        public static final String PAGE_REACH_RECYCLE_LIMIT = "reachRecycleLimit";
    }

    public void setDepositDoorHaveOpened(boolean depositDoorHaveOpened) {
        this.depositDoorHaveOpened = depositDoorHaveOpened;
    }

    /**
     * Message ids not listed here are ignored. The three firmware cases share one download call,
     * and its second argument 0, 1 or 2 picks the main firmware, scan board A or scan board B. The
     * message content is passed on unchanged.
     */
    public void processMainBasicEvent(FragmentActivity activity, BasicMessageEvent messageEvent){
        switch (messageEvent.getMessage_id()){
            case BasicEvent.REBOOT_SYS:
                DeviceUtil.rebootSys(activity);
                break;

            case BasicEvent.REBOOT_APP:
                DeviceUtil.restartApp(activity, "远程重启");
                break;

            case BasicEvent.UPDATE_APP:
                SystemFuncHandler.getInstance().downloadApkToInstall(messageEvent.getContent());
                break;

            case BasicEvent.FIRMWARE_UPDATE:
                SystemFuncHandler.getInstance().downloadFirmwareToInstall(messageEvent.getContent(), 0);
                break;

            case BasicEvent.SCAN_BOARD_A_UPDATE:
                SystemFuncHandler.getInstance().downloadFirmwareToInstall(messageEvent.getContent(), 1);
                break;

            case BasicEvent.SCAN_BOARD_B_UPDATE:
                SystemFuncHandler.getInstance().downloadFirmwareToInstall(messageEvent.getContent(), 2);
                break;

            case BasicEvent.SORTER_CLEAR_ALARM:
                L88MotorHandler.getInstance().clearSorterAlarm();
                break;

            case BasicEvent.COMPACTOR_CLEAR_ALARM:
                L88MotorHandler.getInstance().clearCompactorAlarm();
                break;
        }
    }


    public void setTimerCallback(TimerCallback timerCallback) {
        this.timerCallback = timerCallback;
    }

    /**
     * Cancels any running countdown before starting a new one, so two page timers never tick at
     * once. curTimerTotalLength is remembered so reStartTimer and checkAndReStartTimer can restart
     * with the same length; the count starts again at that length.
     */
    public void startLaunchCountDown(String tag, int time) {
        if (!TextUtils.isEmpty(curTimerTag)){
            HandlerTaskTimer.getInstance(mContext).cancel(curTimerTag);
        }
        curTimerTag = tag;
        curTimerTotalLength = time;
        curTimerCount = time;
        // Set up to tick once a second for the given length in countdown mode; the consumer gets
        // each count and the action runs when the timer ends.
        HandlerTaskTimer.getInstance(mContext)
                .newBuilder()
                .tag(tag)
                .period(1L, TimeUnit.SECONDS)
                .takeWhile(time)
                .countDown()
                .accept(new Consumer<Long>() {
                            @Override
                            public void accept(Long count) {
                                curTimerCount = count;
                                timerCallback.onTick(count);
                            }
                        },
                        new Action() {
                            @Override
                            public void run() {
                                // On page 2, backPage is 0, which differs from the current page,
                                // so a switch to page 0 is posted. On any other page the event is
                                // still posted, carrying -1, unless CUR_PAGE is itself -1.
                                int backPage = backPageAtTimeout();
                                if (ClientConstant.CUR_PAGE != backPage){
                                    EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.SKIP_TO_ASSIGN_PAGE, backPage));
                                }
                            }
                        })
                .start();
    }

    // On timeout the page 2 falls back to page 0; -1 means no page change.
    private int backPageAtTimeout() {
        if (ClientConstant.CUR_PAGE == 2) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Only records the page in CUR_PAGE, which backPageAtTimeout reads when a countdown ends.
     */
    public void startTimerByPage(RxTimer.OnTimeCounterListener timeCounterListener, int page, TextView tv){
        ClientConstant.CUR_PAGE = page;
    }

    public void checkAndReStartTimer(MotionEvent ev){
        if(curTimerTotalLength == -1)
            return;
        // Touches only matter in the lower half of the countdown. With length 30 the threshold is
        // 15, so at count 14 a touch acts and at count 16 it does not. Integer division rounds
        // down, so length 7 gives a threshold of 3.
        if (curTimerCount < curTimerTotalLength/2){
            if (ev.getAction() == MotionEvent.ACTION_DOWN){
                // A finger down restarts the countdown from its full length, so the matching
                // finger up finds it above half and leaves it running.
                startLaunchCountDown(curTimerTag, curTimerTotalLength);
            }
            // An up event still below half means no down restarted the countdown, so the countdown
            // is cancelled.
            if (ev.getAction() == MotionEvent.ACTION_UP){
                stopTimer();
            }
        }
    }

    /**
     * Restarts the last tag from its full length; nothing happens if no countdown has ever
     * started.
     */
    public void reStartTimer() {
        if(curTimerTotalLength == -1)
            return;
        startLaunchCountDown(curTimerTag, curTimerTotalLength);
    }

    /**
     * Cancels the countdown but keeps its tag and length, so reStartTimer can start it again from
     * full length.
     */
    public void stopTimer(){
        if (!TextUtils.isEmpty(curTimerTag)){
            HandlerTaskTimer.getInstance(mContext).cancel(curTimerTag);
        }
    }
}
