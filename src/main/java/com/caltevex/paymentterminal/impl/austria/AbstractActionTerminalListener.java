/*
 * Base for terminal operations that are retried while the terminal answers that a request is still
 * pending. startAction checks canActionStart, resets the counter and runs runAction on a new
 * thread. verifyEvent takes the terminal's event: on success it calls eventFinished, on
 * REQUEST_PENDING it retries after a one-second sleep, and on any other error it posts a payment
 * failure and hides the wait dialog. Once 20 runs are used up, the next retry posts a timeout
 * failure instead.
 */
package com.caltevex.paymentterminal.impl.austria;

import android.os.SystemClock;

import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.handler.logic.LogHandler;
import com.caltevex.velrabex.handler.thirdpary.ThrCustomDialog;
import com.caltevex.velrabex.handler.thirdpary.ThrMachineInfo;
import com.velneria.timapi.DefaultTerminalListener;
import com.velneria.timapi.TimEvent;
import com.velneria.timapi.constants.ResultCode;

import caltevex.velrabex.base.common.EventType.RVMEvent;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;

import org.greenrobot.eventbus.EventBus;

public abstract class AbstractActionTerminalListener extends DefaultTerminalListener {

    private int MAX_RETRY = 20;
    private int retryCount = 0;

    protected abstract void runAction();

    protected abstract boolean canActionStart();

    protected abstract void eventFinished();

    public void startAction() {
        if(canActionStart()){
            retryCount = 0;
            tryAction();
        }
    }

    protected void verifyEvent(TimEvent event){
        if(event.getException() == null){
            eventFinished();
        } else {
            // Only REQUEST_PENDING is retried; any other exception is logged and reported as a
            // payment failure without eventFinished.
            if(event.getException().getResultCode().equals(ResultCode.REQUEST_PENDING)){
                // Blocks the thread that delivered the event for one second before the next
                // attempt, so 20 pending replies take roughly 20 seconds.
                SystemClock.sleep(1000);
                tryAction();
            } else {
                ClientConstant.WorkFlow.Payment_Failed.setDesc("Error: " + event.getException().getLocalizedMessage());
                EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.Result_Failed, ClientConstant.WorkFlow.Payment_Failed, 1));
                ThrCustomDialog.getInstance().hideWaitDialog();
            }
            LogHandler.d("[AustriaPayoneSelf2000] event exception: " + event.getException().getLocalizedMessage());
        }
    }

    private void tryAction(){
        // Post-increment: startAction begins at 0, so runs happen for counts 0 through 19, 20 in
        // all. The 21st call posts the timeout failure.
        if(retryCount++ < MAX_RETRY){
            new Thread(this::runAction).start();
        } else {
            ClientConstant.WorkFlow.Payment_Failed.setDesc("Error Timeout: " + ThrMachineInfo.getTranslation(ThrMachineInfo.T_PAYMENT_END_OF_DAY_TITLE));
            EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.Result_Failed, ClientConstant.WorkFlow.Payment_Failed, 1));
            ThrCustomDialog.getInstance().hideWaitDialog();
        }
    }

}
