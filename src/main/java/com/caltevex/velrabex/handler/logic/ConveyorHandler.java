/*
 * Drives the conveyor by sending action codes to L88MotorHandler, where code 0 stops it. Most
 * movements block the calling thread with SystemClock.sleep between codes, while forward schedules
 * its follow-up on the main thread through an RxJava timer. One shared instance is reached through
 * getInstance.
 */
package com.caltevex.velrabex.handler.logic;

import android.os.SystemClock;

import com.caltevex.velrabex.handler.L88MotorHandler;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class ConveyorHandler {
    private Disposable forwardDisposer;

    public void stop() {
        LogHandler.d("[ConveyorHandler] stop");
        L88MotorHandler.getInstance().setActionForConveyorUnit(0);
    }

    /**
     * Passes the action code to L88MotorHandler.
     *
     * @param code conveyor action code
     */
    private void conveyorAction(int code) {
        LogHandler.d("[ConveyorHandler] conveyorAction:" + code);
        L88MotorHandler.getInstance().setActionForConveyorUnit(code);
    }

    /**
     * 启动传送带正向传送
     */
    public void forwardStartDeposit() {
        LogHandler.d("[ConveyorHandler.forwardStartDeposit]");
        LogHandler.d("[ConveyorHandler] conveyorAction(force):" + 4);
        // The forced code 4 is sent first, and code 1 follows after a 100 ms pause.
        L88MotorHandler.getInstance().setActionForConveyorUnit(4,true);
        SystemClock.sleep(100);
        conveyorAction(1);
    }
    /**
     * 传送带正向传送
     */
    public void forwardDeposit(int millimeters) {
        forwardStartDeposit();
        // Blocks the caller for the converted run time; for example 100 mm gives 370 ms before the
        // stop code is sent.
        SystemClock.sleep(convertMillimetersToMillis(millimeters));
        L88MotorHandler.getInstance().setActionForConveyorUnit(0);
    }


    public void forward1() {
        // Runs only for the 100 ms pause inside forwardStartDeposit before stopping.
        forwardStartDeposit();
        L88MotorHandler.getInstance().setActionForConveyorUnit(0);
    }
    public void forward2() {
        // Sends code 1 for 100 ms without the forced code 4 first.
        L88MotorHandler.getInstance().setActionForConveyorUnit(1);
        SystemClock.sleep(100);
        L88MotorHandler.getInstance().setActionForConveyorUnit(0);
    }

    /**
     * 传送带正向传送
     */
    public void forward(int actionCode, int delayMs, Runnable runnable) {
        // The code takes effect at once, and nothing here stops the motor; the runnable runs on
        // the main thread after delayMs.
        L88MotorHandler.getInstance().setActionForConveyorUnit(actionCode);
        final Disposable[] self = new Disposable[1];
        // The one-element array lets the lambda reach its own disposable; forwardDisposer keeps
        // only the most recent timer.
        self[0] = forwardDisposer = Observable.timer(delayMs, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    endDisposable(self[0]);
                    runnable.run();
                });

    }

    private void endDisposable(Disposable disposable) {

        if (disposable != null) {

            if (!disposable.isDisposed()) {
                disposable.dispose();
            }
        }
    }

    /**
     * 将毫米换算为毫秒（1毫米按3.7毫秒计算）
     */
    private int convertMillimetersToMillis(int millimeters) {
        // Rounds to the nearest millisecond; for example 250 mm gives 925 ms.
        return (int) Math.round(millimeters * 3.7);
    }

    public static ConveyorHandler getInstance() {
        return ConveyorHandler.Holder.handler;
    }

    private static final class Holder {
        static final ConveyorHandler handler = new ConveyorHandler();
    }
}
