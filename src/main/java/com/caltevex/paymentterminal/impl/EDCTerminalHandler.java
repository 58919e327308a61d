/*
 * Drives a USB-connected card terminal through the SemiLink API and reports outcomes as EventBus
 * events rather than return values. onCreate must run first: it stores the activity that every
 * SemiLink call and dialog needs, prepares the client server and builds the pay model. Two
 * search-then-connect paths share the device list and the connected flag. connectDevice and init
 * only connect and show error dialogs, while doCredit converts the amount, connects to the first
 * device that accepts and then sends a sale request on a worker thread. queryOrder sends an
 * inquiry by trace number and posts its result as a debug-info event.
 */
package com.caltevex.paymentterminal.impl;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.activity.ComponentActivity;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.caltevex.paymentterminal.PaymentTerminalFactory;
import com.caltevex.paymentterminal.definition.IPaymentTerminal;
import com.caltevex.velrabex.ClientApplication;
import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.R;
import com.caltevex.velrabex.handler.L88LogicHandler;
import com.caltevex.velrabex.handler.StatusHandler;
import com.caltevex.velrabex.handler.logic.LogHandler;
import com.pax.paxsemilinklibrary.api.SemiLinkApi;
import com.pax.paxsemilinklibrary.listener.ITransListener;
import com.pax.paxsemilinklibrary.listener.SearchDeviceListener;
import com.pax.paxsemilinklibrary.model.BaseSemiRequest;
import com.pax.paxsemilinklibrary.model.DeviceInfo;
import com.serenegiant.utils.UIThreadHelper;

import eu.velrabex.base.logging.RvmLogger;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.NoSuchAlgorithmException;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import caltevex.velrabex.base.common.EventType.BasicEvent;
import caltevex.velrabex.base.common.EventType.RVMEvent;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;

import org.greenrobot.eventbus.EventBus;

import sg.com.talrobex.paymentapplication.ecr.TransBuilder;
import sg.com.talrobex.paymentapplication.model.TransRequestData;
import sg.com.talrobex.paymentapplication.model.TransResponse;
import sg.com.talrobex.paymentapplication.ui.PayModel;
import sg.com.talrobex.paymentapplication.utils.SnackbarUtil;
import sg.com.talrobex.paymentapplication.view.dialog.DialogUtils;

/**
 * EDC 支付终端控制类（控制指令发送，结果通过 EventBus 发出）
 */
public class EDCTerminalHandler implements IPaymentTerminal {
    /**
     * Set by onCreate and used as the context for every SemiLink call, dialog and string lookup;
     * it is null until then.
     */
    public Activity activity;
    /**
     * Static and rebuilt on each onCreate; handed to startSale once a device connects.
     */
    private static PayModel payModel;//支付方式信息
    /**
     * Holds name and identifier pairs for each discovered device and is filled only by the
     * findDevices search.
     */
    private final List<Map<String, String>> mDeviceInfoListMap = new ArrayList<>();//搜索到的设备列表
    /**
     * Shared by both search paths: each search clears it, and the connect chains walk it by index.
     */
    private final List<DeviceInfo> mDeviceInfoList = new ArrayList<>();//搜索到的设备列表
    /**
     * Fixed to USB, so every search looks only for USB-attached devices.
     */
    private final DeviceInfo.CommType currCommType = DeviceInfo.CommType.USB;
    /**
     * Holds the sale amount as a decimal string in currency units; each doCredit overwrites it
     * before the sale request reads it.
     */
    private String transAmount = "0.01";
    /**
     * Set true by a connect callback on the main thread, and reset to false by every new search.
     */
    private boolean IsConnected = false;
    /**
     * Posts dialogs and connect results to the main thread, so the connect chains advance one
     * device at a time there.
     */
    private Handler mUiHandler = new Handler(Looper.getMainLooper());


    //*********************************↓ Life Cycle ↓*********************************//

    @Override
    public void onCreate(ComponentActivity activity) throws IOException {
        // Stored before loadParam, which passes the activity on to the server setup.
        this.activity = activity;

        //load config parameters
        loadParam();

        payModel = new PayModel();
        payModel.setmPayName("EZLINK");       // set pay Name
        payModel.setWallet(false);
        payModel.setmPayPath(R.drawable.ic_launcher_background);  //设置pay 的logo path
    }


    public void onDestroy() {

    }
    //*********************************↑ Life Cycle ↑*********************************//

    @Override
    public boolean isConnected() {
        return IsConnected;
    }


    //*********************************↓ stub ↓*********************************//

    @Override
    public void connectDevice() {
        //检索并连接设备
        getDeviceList();
    }

    /**
     * 在限定时间内反复尝试连接，直至超时或已连接。
     *
     * @param timeoutMs 总超时时间（毫秒）
     */
    @Override
    public void init(long timeoutMs) {
        long timeRecord = System.currentTimeMillis();
        // The loop tests the connection of whatever instance the factory hands out, while the
        // check after connectDevice tests this object.
        while (!PaymentTerminalFactory.getInstance().isConnected()) {
            // Example, ignoring time spent inside connectDevice: with timeoutMs 10000 and no
            // connection, attempts happen at about 0, 4000 and 8000 ms with sleeps of 4000, 4000
            // and 2000, and the loop stops at 10000. A timeout of 0 or less stops before any
            // attempt.
            long elapsedMs = System.currentTimeMillis() - timeRecord;
            if (elapsedMs >= timeoutMs) {
                break;
            }
            connectDevice();
            // connectDevice only starts an asynchronous search, so a connection it makes is
            // normally seen on a later pass, after the sleep.
            if (isConnected()) {
                break;
            }
            long remainingMs = timeoutMs - elapsedMs;
            // Waits at most 4000 ms between attempts and never sleeps past the deadline.
            long sleepMs = Math.min(4000, remainingMs);
            if (sleepMs > 0) {
                // Blocks the calling thread. Connect results are delivered on the main thread, so
                // running init there would stop them from arriving while the loop waits.
                SystemClock.sleep(sleepMs);
            } else {
                break;
            }
        }
    }

    @Override
    public void doCredit(int amountCent) {
        // 1234 cents becomes "12.34" and 5 becomes "0.05". Dividing whole cents by 100 to two
        // places never actually needs the HALF_UP rounding.
        transAmount = new BigDecimal(amountCent).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP).toString();
        //change workflow
        L88LogicHandler.getInstance().setWorkFlow(ClientConstant.WorkFlow.Payment_Progress);
        // Starts a fresh search even if an earlier connectDevice succeeded, because findDevices
        // resets the connected flag. The sale starts only after a new connect succeeds.
        findDevices();
    }

    @Override
    public String getVoucherContent() {
        return "";
    }

    @Override
    public String getLastTraceNumber() {
        // Empty until a sale request has been built; after that it holds the command identifier of
        // the latest sale.
        return lastTraceNumber;
    }

    @Override
    public void queryOrder(String traceNo) {
        // Reuses the "sale" task name with an inquiry payload. The result arrives as a
        // PLC_MOTOR_DEBUG_INFO event, not through this call.
        getInquiryObject("sale", traceNo);
    }
//*********************************↓ stub ↓*********************************//


    public static EDCTerminalHandler getInstance() {
        // The holder creates the instance lazily, but onCreate must still be called before any
        // terminal operation.
        return EdcTerminalHandlerHolder.instance;
    }

    public boolean isIsConnected() {
        return IsConnected;
    }



    //*********************************↓↓ EDC use ↓↓*********************************//
    //*********************************↓ Load Param ↓*********************************//
    private void loadParam() {
        // The server is created only once, but init runs on every onCreate, so each new activity
        // re-initialises it with that activity.
        if (ClientApplication.getApp().getServer() == null) {
            ClientApplication.getApp().initServer(activity);
        }
        ClientApplication.getApp().getServer().init(activity);
    }

    /**
     * 获取设备列表
     */
    public void getDeviceList() {
        // Clearing the list and resetting the flag makes every call a fresh attempt and discards
        // devices or a connection found earlier.
        mDeviceInfoList.clear();
        IsConnected = false;
        // Dialogs from these callbacks go through mUiHandler, so they run on the main thread
        // whatever thread the library calls back on.
        SemiLinkApi.getInstance(activity).getDevices(currCommType, new SearchDeviceListener() {
            @Override
            public void onDiscovered(DeviceInfo deviceInfo) {
                RvmLogger.i("onDiscovered:name: " + deviceInfo.getDeviceName() + ", id:" + deviceInfo.getIdentifier());
                mDeviceInfoList.add(deviceInfo);
            }

            @Override
            public void onFinished() {
                RvmLogger.i("onFinished: 搜索完成，共发现 " + mDeviceInfoList.size() + " 个设备。开始尝试连接...");
                if (mDeviceInfoList.isEmpty()) {
                    // A search that finds no devices ends here with a dialog; no connect is tried
                    // and the flag stays false.
                    mUiHandler.post(() -> DialogUtils.showErrMessage(activity, "连接失败", "未发现任何可用设备", null));
                } else {
                    tryToConnectDevicesInList(0);
                }
            }

            @Override
            public void onError(int errorCode) {
                RvmLogger.e("onError, errorCode:" + errorCode);
                mUiHandler.post(() -> DialogUtils.showErrMessage(activity, "搜索设备失败", "错误码: " + errorCode, null));
            }
        });
    }

    // 尝试连接列表中的设备，实现了递归调用，尝试所有设备直到成功一个为止
    private void tryToConnectDevicesInList(int index) {
        // Stops when the list is exhausted or a device has already connected, and shows the dialog
        // only in the exhausted case. Example with three failing devices: indexes 0, 1 and 2 are
        // tried in turn, then index 3 ends the chain.
        if (index >= mDeviceInfoList.size() || IsConnected) {
            if (!IsConnected) {
                mUiHandler.post(() -> DialogUtils.showErrMessage(activity, "连接失败", "已尝试所有设备，均连接失败", null));
            }
            return;
        }

        DeviceInfo deviceInfo = mDeviceInfoList.get(index);
        LogHandler.d("正在尝试连接第 " + (index + 1) + " 个设备: " + deviceInfo.getDeviceName());
        // connect blocks, so it runs on its own thread. Its result is handled on the main thread,
        // which also starts the next attempt, so attempts run one after another, never in
        // parallel.
        new Thread(()->{
            int ret = SemiLinkApi.getInstance(activity).connect(deviceInfo);
            mUiHandler.post(() -> {
                if (ret == 0) {
                    LogHandler.d("连接成功: " + deviceInfo.getDeviceName());
                    IsConnected = true;
                } else {
                    LogHandler.d("连接失败: " + deviceInfo.getDeviceName() + "，错误码: " + ret);
                    tryToConnectDevicesInList(index + 1);
                }
            });
        }).start();
    }

/***** EDC connect and Send Trans Request *****/

    /**
     * 搜索设备
     */
    private void findDevices() {
        RvmLogger.d("onClick: current comm type:" + currCommType);
        // Both lists are cleared together so they stay in step as each discovery appends to both.
        mDeviceInfoListMap.clear();
        mDeviceInfoList.clear();
        IsConnected = false;
        SemiLinkApi.getInstance(activity).getDevices(currCommType, new SearchDeviceListener() {
            @Override
            public void onDiscovered(DeviceInfo deviceInfo) {
                RvmLogger.i("onDiscovered:name: " + deviceInfo.getDeviceName() + ", id:" + deviceInfo.getIdentifier());
                Map<String, String> map = new LinkedHashMap<>();
                map.put("deviceName", deviceInfo.getDeviceName());
                map.put("identifier", deviceInfo.getIdentifier());

                mDeviceInfoListMap.add(map);
                mDeviceInfoList.add(deviceInfo);
            }

            @Override
            public void onFinished() {
                RvmLogger.i("onFinished: 搜索完成，共发现 " + mDeviceInfoList.size() + " 个设备。开始尝试连接...");
                // On this path an empty search counts as a payment failure, reported with the same
                // event as a search or connect error.
                if (mDeviceInfoList.isEmpty()) {
                    //支付失败
                    EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.Result_Failed, ClientConstant.WorkFlow.Payment_Failed, 1));
                } else {
                    //尝试连接第一个（开始递归）
                    connectOnlyDevice(0);
                }
            }

            @Override
            public void onError(int errorCode) {
                //支付失败
                EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.Result_Failed, ClientConstant.WorkFlow.Payment_Failed, 1));
                RvmLogger.e("onError, errorCode:" + errorCode);
                // The snackbar needs the activity window, so it is posted to the UI thread.
                UIThreadHelper.runOnUiThread(() -> SnackbarUtil.showSnackBar(activity.getWindow().getDecorView(), "onError, errorCode:" + errorCode));
            }
        });
    }


    // 连接设备，成功后立即启动sale
    private void connectOnlyDevice(int index) {
        // Follows the same chain as tryToConnectDevicesInList, but the exhausted case posts a
        // payment-failure event instead of showing a dialog.
        if (index >= mDeviceInfoList.size() || IsConnected) {
            if (!IsConnected) {
                //支付失败
                EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.Result_Failed, ClientConstant.WorkFlow.Payment_Failed, 1));
            }
            return;
        }

        DeviceInfo deviceInfo = mDeviceInfoList.get(index);
        RvmLogger.d("正在尝试连接第 " + (index + 1) + " 个设备: " + deviceInfo.getDeviceName());
        new Thread(() -> {
            int ret = SemiLinkApi.getInstance(activity).connect(deviceInfo);
            mUiHandler.post(() -> {
                if (ret == 0) {
                    RvmLogger.d("连接成功: " + deviceInfo.getDeviceName());
                    IsConnected = true;
                    // A successful connect leads straight into the sale, and the chain stops, so
                    // no later device is tried.
                    startSale(payModel);
                } else {
                    RvmLogger.d("连接失败: " + deviceInfo.getDeviceName() + "，错误码: " + ret);
                    // Later devices are tried the same way, so a sale starts on whichever
                    // device connects first.
                    connectOnlyDevice(index + 1);
                }
            });
        }).start();

    }

    public void startSale(PayModel payModel) {
        // Sends the sale with the amount stored by the last doCredit.
        sendSaleRequest("sale");
    }

    /**
     * Written from the sale worker thread and read through getLastTraceNumber.
     */
    public String lastTraceNumber = "";
    /**
     * Stops a second success response from being handled; it is reset when a new sale or inquiry
     * starts.
     */
    public boolean isPaySuccess = false;
    /**
     * send Sale request
     *
     * @param task transaction task
     */
    private void sendSaleRequest(String task) {
        // Cleared before the worker starts so that responses to this request are processed.
        isPaySuccess = false;
        new Thread(() -> {
            BaseSemiRequest baseSemiRequest = new BaseSemiRequest();
            baseSemiRequest.setTask(task);
            TransRequestData transRequestData;
            try {
                // If the builder throws, the sale is abandoned with only a log entry: no failure
                // event is posted and lastTraceNumber keeps its old value.
                transRequestData = TransBuilder.getInstance().getSaleObject(transAmount);
            } catch (NoSuchAlgorithmException e) {
                RvmLogger.e("Exception:", e);
                return;
            }
            // Recorded before sending, so the trace number can be queried even if no response
            // arrives.
            lastTraceNumber = transRequestData.getCommand_identifier();
            baseSemiRequest.setData(transRequestData);
            RvmLogger.d("mBaseReque=" + JSON.toJSONString(baseSemiRequest));

            SemiLinkApi.getInstance(activity).doTransaction(baseSemiRequest, 200, new ITransListener() {
                @Override
                public void onResponseSuccess(String transResultInfo) {
                    RvmLogger.d("transResultInfo" + transResultInfo);
                    // Once a success has been handled, further responses are ignored until a new
                    // sale or inquiry resets the flag.
                    if (isPaySuccess) return;
                    TransResponse transResponse;
                    try {
                        // Expects a JSON object with a "data" object. Malformed JSON, or a missing
                        // "data" that makes toString fail, surfaces as a RuntimeException and is
                        // reported as an invalid-response payment failure.
                        String content = JSON.parseObject(transResultInfo).getJSONObject("data").toString();
                        transResponse = new Gson().fromJson(content, TransResponse.class);
                    } catch (RuntimeException e) {
                        ClientConstant.WorkFlow.Payment_Failed.setDesc("Payment Failed, invalid response");
                        EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.Result_Failed, ClientConstant.WorkFlow.Payment_Failed, 1));
                        return;
                    }
                    String responseCode = transResponse.getResponse_code();
                    String transactionData = transResponse.getCustom_data_2();

                    // Only "00" counts as paid; any other code is reported as a failure whose
                    // description carries custom_data_2.
                    if (responseCode.equals("00")) {
                        //支付成功
                        isPaySuccess = true;
                        // A success posts two navigation events, then reports a DONATE transaction
                        // to the server stamped with the current time in seconds.
                        EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.SKIP_TO_ASSIGN_PAGE, 0));
                        EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.FINISH_PAY_BY_TERMINAL));
                        StatusHandler.getInstance().postUserDataToServer(0, System.currentTimeMillis() / 1000, StatusHandler.TransactionType.DONATE.name());
                        RvmLogger.d("Sale Success!!");
                    } else {
                        // The description is set on a shared workflow value before the event is
                        // posted, so listeners read the text for this failure.
                        ClientConstant.WorkFlow.Payment_Failed.setDesc("Payment Failed：" + transactionData);
                        EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.Result_Failed, ClientConstant.WorkFlow.Payment_Failed, 1));
                    }

                }

                @Override
                public void onResponseFailure(int errorCode) {
                    // Transport-level failures use the same event, with the error code placed in
                    // the shared description.
                    ClientConstant.WorkFlow.Payment_Failed.setDesc("Payment Failed, ErrorCode: " + errorCode);
                    EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.Result_Failed, ClientConstant.WorkFlow.Payment_Failed, 1));
                }
            });
        }).start();
    }

    /**
     * 发送查询交易请求
     */
    private void getInquiryObject(String task, String traceNumber) {
        // Clears the shared success flag, so starting an inquiry also re-enables handling of sale
        // responses.
        isPaySuccess = false;
        new Thread(() -> {
            BaseSemiRequest baseSemiRequest = new BaseSemiRequest();
            baseSemiRequest.setTask(task);
            // Unlike the sale, this payload is built without a checked exception, and it does not
            // update lastTraceNumber.
            baseSemiRequest.setData(TransBuilder.getInstance().getInquiryObject(traceNumber));
            RvmLogger.d("mBaseReque=" + JSON.toJSONString(baseSemiRequest));
            SemiLinkApi.getInstance(activity).doTransaction(baseSemiRequest, 200, new ITransListener() {
                @Override
                public void onResponseSuccess(String transResultInfo) {
                    RvmLogger.d("transResultInfo" + transResultInfo);
                    if (isPaySuccess) return;
                    TransResponse transResponse;
                    try {
                        String content = JSON.parseObject(transResultInfo).getJSONObject("data").toString();
                        transResponse = new Gson().fromJson(content, TransResponse.class);
                    } catch (RuntimeException e) {
                        // Every inquiry result, success or failure, is posted as a debug-info
                        // message carrying the raw response text or error code.
                        EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(R.string.query_failed) + transResultInfo));
                        return;
                    }
                    String responseCode = transResponse.getResponse_code();
                    transResponse.getCustom_data_2();

                    if (responseCode.equals("00")) {
                        //发出查询结果
                        EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(R.string.query_success) + transResultInfo));
                    } else {
                        EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(R.string.query_failed) + transResultInfo));
                    }

                }

                @Override
                public void onResponseFailure(int errorCode) {
                    EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, activity.getString(R.string.query_failed) + errorCode));
                }
            });
        }).start();

    }

    /**
     * Payment validation, reset and daily close do nothing for this terminal.
     */
    @Override
    public void paymentValidate(String data) {
    }

    @Override
    public void resetTerminal() {
    }

    @Override
    public void startDailyClose() {
    }

    private static final class EdcTerminalHandlerHolder {
        /**
         * Created on first access to the holder, which happens only when getInstance is called.
         */
        static final EDCTerminalHandler instance = new EDCTerminalHandler();
    }
}
