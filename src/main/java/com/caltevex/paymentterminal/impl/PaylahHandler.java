/*
 * Runs a two-step payment against the backend. doCredit stores the amount, paymentValidate sends a
 * validation request, and that request's success callback opens a confirmation dialog whose
 * buttons send a proceed request carrying the customer's choice. The single shared instance keeps
 * the amount, link reference, dialog and confirmation flag between these calls. The two response
 * listeners are built only in onCreate, so onCreate has to run before any request is sent. Results
 * leave through EventBus: in maintenance mode responses become debug text; otherwise a failure
 * posts a failed-result event, and a confirmed proceed finishes the transaction.
 */
package com.caltevex.paymentterminal.impl;

import android.app.Activity;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.caltevex.paymentterminal.definition.IPaymentTerminal;
import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.handler.L88LogicHandler;
import com.caltevex.velrabex.handler.StatusHandler;
import com.caltevex.velrabex.http.L88HttpMethods;

import eu.velrabex.base.logging.RvmLogger;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import caltevex.velrabex.base.common.EventType.BasicEvent;
import caltevex.velrabex.base.common.EventType.RVMEvent;
import caltevex.velrabex.base.entity.PaylahProceedEntity;
import caltevex.velrabex.base.entity.PaylahValidateEntity;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.http.subscribers.ProgressSubscriber;
import caltevex.velrabex.base.http.subscribers.SubscriberOnNextListener2;

import org.greenrobot.eventbus.EventBus;

public class PaylahHandler implements IPaymentTerminal {

    /**
     * Set in onCreate; it hosts the dialog and is handed to each ProgressSubscriber.
     */
    public Activity activity;
    private AlertDialog mDialog;

    /**
     * Null until onCreate assigns them; each request wraps one of them in a new
     * ProgressSubscriber.
     */
    private SubscriberOnNextListener2<JsonObject> paymentValidateRequestOnNext, paymentProceedOnNext;

    // Payment parameters
    private String payLinkReference = "";
    /**
     * Decimal string in currency units. It keeps the initial 0.01 until doCredit sets it, so a
     * validation sent without doCredit carries that amount.
     */
    private String transAmount = "0.01";

    /**
     * Written by a dialog button and read in the proceed callback; volatile, so the button's write
     * is seen whichever thread runs that callback.
     */
    private volatile boolean customerConfirmed;



    /**
     * Holder idiom: class initialization runs once under the JVM's own locking on the first
     * getInstance call, so the instance is created lazily without synchronized.
     */
    private static final class PaylahHandlerHolder {
        static final PaylahHandler ToDiLogicHandler = new PaylahHandler();
    }

    public static PaylahHandler getInstance() {
        return PaylahHandler.PaylahHandlerHolder.ToDiLogicHandler;
    }

    @Override
    public void onCreate(ComponentActivity activity) throws IOException {
        this.activity = activity;

        // A validation success only opens the confirmation dialog; the reply body is logged but
        // not read.
        paymentValidateRequestOnNext = new SubscriberOnNextListener2<JsonObject>() {
            @Override
            public void onNext(JsonObject info) {
                RvmLogger.i("[系统]获取支付参数接口成功：" + info);
                if (ClientConstant.isRunInMaintenanceModel) {
                    EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, "获取支付参数成功" + info));
                }
                showMaterialConfirmDialog();
            }
            // In maintenance mode a failure is only shown as debug text. Otherwise the shared
            // Payment_Failed step is given the error text before it is posted with the failed
            // result.
            @Override public void onError(String error) {
                if (ClientConstant.isRunInMaintenanceModel) {
                    EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, "获取支付参数接口错误" + error));
                } else {
                    ClientConstant.WorkFlow.Payment_Failed.setDesc("Payment Failed：" + error);
                    EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.Result_Failed, ClientConstant.WorkFlow.Payment_Failed, 1));
                }
                RvmLogger.i("[系统]获取支付参数接口错误：" + error);
            }
        };
        paymentProceedOnNext = new SubscriberOnNextListener2<JsonObject>() {
            @Override
            public void onNext(JsonObject info) {
                RvmLogger.i("[系统]确认支付接口成功：" + info);
                // Maintenance mode never finishes the transaction. Otherwise only a confirmed
                // choice moves on: it switches page, ends terminal payment and reports the
                // transaction with the time in whole seconds. After a decline, the success reply
                // does nothing here.
                if (ClientConstant.isRunInMaintenanceModel) {
                    EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, "确认支付成功" + info));
                } else if (customerConfirmed) {
                    EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.SKIP_TO_ASSIGN_PAGE, 0));
                    EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.FINISH_PAY_BY_TERMINAL));
                    StatusHandler.getInstance().postUserDataToServer(0, System.currentTimeMillis() / 1000,
                            StatusHandler.TransactionType.DONATE.name());
                }
            }

            @Override public void onError(String error) {
                RvmLogger.i("[系统]确认支付接口错误：" + error);
                if (ClientConstant.isRunInMaintenanceModel) {
                    EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.PLC_MOTOR_DEBUG_INFO, "确认支付接口错误" + error));
                } else {
                    ClientConstant.WorkFlow.Payment_Failed.setDesc("Payment Failed：" + error);
                    EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.Result_Failed, ClientConstant.WorkFlow.Payment_Failed, 1));
                }
            }
        };
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void init(long timeout) {
    }

    @Override
    public void connectDevice() {
    }

    @Override
    public boolean isConnected() {
        // Always false: this handler holds no device connection, and connectDevice, init and
        // resetTerminal do nothing.
        return false;
    }

    @Override
    public void resetTerminal() {
    }

    @Override
    public String getVoucherContent() {
        return "";
    }

    @Override
    public void startDailyClose() {
    }


    @Override
    public void paymentValidate(String payLinkReference) {
        // Kept in the field as well as sent; the proceed requests built later do not include it.
        this.payLinkReference = payLinkReference;

        PaylahValidateEntity entity = new PaylahValidateEntity();
        entity.setAmount(transAmount);
        entity.setTimestamp(generateTimestamp());
        entity.setPaymentMethod("PAYLAH");
        entity.setCurrency("SGD");
        entity.setPayLinkReference(payLinkReference);
        entity.setMobileNumber(null);
        entity.setRvmSupplierId("SUP12345");
        entity.setRvmSerialNumber("RVM98765");
        entity.setTransactionId("TXN-20250904-001");

        paymentValidateRequest(entity);
    }

    @Override
    public void queryOrder(String orderId) {
    }

    @Override
    public void doCredit(int value) {
        // Only prepares the flow: it shows the scan prompt and stores the amount. No request is
        // sent here; paymentValidate sends it later.
        ClientConstant.WorkFlow.Payment_Progress.setDesc("Please align the QR code with the scanner");
        L88LogicHandler.getInstance().setWorkFlow(ClientConstant.WorkFlow.Payment_Progress);

        // value is in minor units, so 150 becomes 1.50 and 5 becomes 0.05. Dividing an int by 100
        // at scale 2 is exact, so HALF_UP never has to round.
        transAmount = BigDecimal.valueOf(value).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP).toString();
    }


    @Override
    public String getLastTraceNumber() {
        return "";
    }

    public void showMaterialConfirmDialog() {
        // Android rejects windows on a finishing or destroyed activity. In that case the
        // confirmation is skipped with only a log line, and no proceed request is sent.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            RvmLogger.e("Activity 无效，无法显示弹窗");
            return;
        }

        // Dialogs must be built and shown on the UI thread, so all dialog work is posted there.
        activity.runOnUiThread(() -> {
            // 防止重复创建，每次新建一个 AlertDialog 对象
            if (mDialog != null && mDialog.isShowing()) {
                // Closes an earlier dialog that is still visible, so a repeated validation success
                // leaves only one on screen.
                mDialog.dismiss(); // 如果之前的弹窗还没取消，关闭它
            }

            // Not cancelable, so back or an outside tap cannot close it. The customer has to pick
            // one of the two buttons, and each button sends a proceed request.
            mDialog = new AlertDialog.Builder(activity)
                    .setTitle("确认提交")
                    .setMessage("是否确认支付？")
                    .setNegativeButton("取消", (dialog, which) -> {
                        PaylahProceedEntity entity = new PaylahProceedEntity();
                        entity.setAmount(transAmount);
                        entity.setTimestamp(generateTimestamp());
                        entity.setPaymentMethod("PAYLAH");
                        entity.setCurrency("SGD");
                        entity.setCustomerConfirmed(false);
                        // The flag is set before the request goes out, so the proceed callback
                        // reads this choice. With false, a successful reply triggers no finishing
                        // events.
                        customerConfirmed = false;
                        entity.setRvmSupplierId("SUP12345");
                        entity.setRvmSerialNumber("RVM98765");
                        entity.setTransactionId("TXN-20250904-001");

                        paymentProceed(entity);
                        dialog.dismiss();
                    })
                    .setPositiveButton("确认", (dialog, which) -> {
                        PaylahProceedEntity entity = new PaylahProceedEntity();
                        entity.setAmount(transAmount);
                        entity.setTimestamp(generateTimestamp());
                        entity.setPaymentMethod("PAYLAH");
                        entity.setCurrency("SGD");
                        entity.setCustomerConfirmed(true);
                        // Set before paymentProceed so the response handler sees true and
                        // completes the transaction.
                        customerConfirmed = true;
                        entity.setRvmSupplierId("SUP12345");
                        entity.setRvmSerialNumber("RVM98765");
                        entity.setTransactionId("TXN-20250904-001");

                        paymentProceed(entity);
                    })
                    .setCancelable(false)
                    .create();

            mDialog.show();
            RvmLogger.d("弹窗已调用 show()，显示状态：" + mDialog.isShowing());
        });
    }


    public void paymentValidateRequest(PaylahValidateEntity entity) {
        // Each call makes a new subscriber tied to the activity and to the listener built in
        // onCreate.
        L88HttpMethods.getInstance().paymentValidateRequest(new ProgressSubscriber<>(paymentValidateRequestOnNext, activity), entity);
    }

    public void paymentProceed(PaylahProceedEntity entity) {
        L88HttpMethods.getInstance().paymentProceed(new ProgressSubscriber<>(paymentProceedOnNext, activity), entity);
    }

    public String generateTimestamp() {
        // Device-local time on a 24-hour clock with seconds precision; the text carries no zone or
        // offset.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime now = LocalDateTime.now();
        return now.format(formatter);
    }
}
