/*
 * Turns key events from a card reader that types like a keyboard into card numbers.
 * resolveKeyEvent keeps only events that pass isInputFromReader and tracks Shift in mCaps. Each
 * key-down is mapped to a character and appended to mResult, and the delivery runnable is
 * rescheduled. Enter posts delivery at once, any other key-down delays it by 200 ms, so a pause or
 * Enter ends one read. Delivery hands the collected text to the callback as an IC_CARD result and
 * empties the buffer. newInstance keeps one static instance until removeScanSuccessListener clears
 * it.
 */
package com.caltevex.yyyiotlib.serial.manager.communication;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.CmdConstants;

/**
 * describe: IC刷卡器
 */
public class ICUsbPort {

    private static final String TAG = "ICUsbPort";

    /**
     * A gap longer than this between key-downs ends the current read.
     */
    private static final long MESSAGE_DELAY = 200;

    private Handler mHandler;

    /**
     * True while a Shift key is held down, which selects upper-case letters and the shifted
     * symbols.
     */
    private boolean mCaps;

    private ControlCallBack controlCallBack;

    Context context;

    public ICUsbPort(Context context){
        this.context = context;
        // The no-argument Handler binds to the constructing thread's Looper, so construction must
        // happen on a thread that has one.
        mHandler = new Handler();
    }

    private static ICUsbPort icUsbPort;
    /**
     * Only the first context is kept; later calls return the same instance and ignore their
     * argument.
     */
    public static ICUsbPort newInstance(Context context){
        if (icUsbPort == null){
            icUsbPort = new ICUsbPort(context);
        }
        return icUsbPort;
    }

    private StringBuilder mResult = new StringBuilder();


    private void performScanSuccess() {
        // Delivers whatever has been collected, even nothing when Enter arrives first, and then
        // clears the buffer for the next card.
        String result = mResult.toString();

        if (controlCallBack != null){
            controlCallBack.onDeviceStatusResult(CmdConstants.CommonDataId.IC_CARD, result);
        }

        mResult.setLength(0);
    }

    /**键盘事件处理
     * @param event 事件
     */
    public void resolveKeyEvent(KeyEvent event) {

        // Events that fail the reader check are ignored completely, including Shift presses.
        if (!isInputFromReader(context, event)) return;

        int keyCode = event.getKeyCode();

        // Shift is tracked on both key-down and key-up, before the key-down-only branch.
        checkLetterStatus(event);

        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            char aChar = getInputCode(event);

            // 0 marks a key with no mapping, Enter included, so nothing is appended for it.
            if (aChar != 0) {
                mResult.append(aChar);
            }

            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                // Removing before posting leaves exactly one pending delivery.
                mHandler.removeCallbacks(mReadingEndRunnable);
                mHandler.post(mReadingEndRunnable);
            } else {
                // determine here if this is the scanner or user input
                // on "normal" user input key press intervals are much longer then 200 ms
                mHandler.removeCallbacks(mReadingEndRunnable);
                mHandler.postDelayed(mReadingEndRunnable, MESSAGE_DELAY);
            }
        }
    }

    /** 判断輸入大小写
     * @param event 事件
     */
    private void checkLetterStatus(KeyEvent event) {
        int keyCode = event.getKeyCode();

        if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                mCaps = true;
            } else {
                mCaps = false;
            }
        }
    }

    /** 获取输入按键
     * @param event 事件
     * @return 按键值
     */
    private char getInputCode(KeyEvent event) {

        int keyCode = event.getKeyCode();

        char aChar = 0;

        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
            // Letters are offset from 'a' or 'A'; for example, KEYCODE_C without Shift gives 'a' +
            // 2 = 'c'.
            aChar = (char) ((mCaps ? 'A' : 'a') + keyCode - KeyEvent.KEYCODE_A);
        } else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            if (!mCaps) {
                aChar = (char) ('0' + keyCode - KeyEvent.KEYCODE_0);
            } else {
                // A shifted 7 gives '&' and every other shifted digit gives '*'.
                if (keyCode == KeyEvent.KEYCODE_7) {
                    aChar = '&';
                } else {
                    aChar = '*';
                }
            }
        } else {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MINUS:
                    aChar = mCaps ? '_' : '-';
                    break;
                case KeyEvent.KEYCODE_EQUALS:
                    aChar = mCaps ? '+' : '=';
                    break;
                case KeyEvent.KEYCODE_BACKSLASH:
                    aChar = mCaps ? '|' : '\\';
                    break;
                case KeyEvent.KEYCODE_PERIOD:
                    // Period gives '.' whether or not Shift is held.
                    aChar = '.';
                    break;
                case KeyEvent.KEYCODE_SEMICOLON:
                    aChar = mCaps ? ':' : ';';
                    break;
                case KeyEvent.KEYCODE_SLASH:
                    aChar = mCaps ? '?' : '/';
                    break;
                default:
                    break;
            }
        }

        return aChar;
    }

    /** 判断是否是输入设备
     * @param context Api
     * @param event   事件
     * @return true if the device is a scanner
     */
    public static boolean isInputFromReader(Context context, KeyEvent event) {

        // Accepts an event only when it has a device and is not Back, Volume Down or Volume Up.
        // The device's getSources() must also differ from 769, and the configuration must report a
        // keyboard type other than KEYBOARD_UNDEFINED.
        InputDevice device = event.getDevice();

        if (device == null) return false;

        // if input comes from 4x6 or Physical Keyboard
        return event.getKeyCode() != KeyEvent.KEYCODE_BACK
                && event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_DOWN
                && event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_UP
                && event.getDevice().getSources() != 769
                && context.getResources().getConfiguration().keyboard
                != Configuration.KEYBOARD_UNDEFINED;

    }

    /*---------------------- ScanListener------------------------*/
    public void setReceiveCallBack(ControlCallBack controlCallBack) {
        this.controlCallBack = controlCallBack;
    }

    public ControlCallBack getReceiveCallBack() {
        return controlCallBack;
    }

    /**
     * Cancels a pending delivery, drops the callback and clears the static instance, so the next
     * newInstance call builds a new object.
     */
    public void removeScanSuccessListener() {
        mHandler.removeCallbacks(mReadingEndRunnable);
        this.controlCallBack = null;
        icUsbPort = null;
    }

    private final Runnable mReadingEndRunnable = new Runnable() {

        @Override
        public void run() {
            performScanSuccess();
        }
    };


}
