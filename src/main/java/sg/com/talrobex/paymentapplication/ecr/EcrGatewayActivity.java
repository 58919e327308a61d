/*
 * Gateway screen that makes sure the app-wide ECR server exists and is bound to this activity,
 * then shows a grid of payment schemes. Tapping a scheme stores it and starts a USB device search
 * through SemiLinkApi. The first discovered device is connected on a worker thread, and on success
 * a sale for a fixed amount is sent. The reply's JSON is parsed and a success or error dialog is
 * shown. The progressDialog field is shared by the request methods and their callbacks, and its
 * Cancel button asks the terminal to cancel.
 */
package sg.com.talrobex.paymentapplication.ecr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.pax.paxsemilinklibrary.api.ResponseCode;
import com.pax.paxsemilinklibrary.api.SemiLinkApi;
import com.pax.paxsemilinklibrary.listener.ITransListener;
import com.pax.paxsemilinklibrary.listener.SearchDeviceListener;
import com.pax.paxsemilinklibrary.model.BaseSemiRequest;
import com.pax.paxsemilinklibrary.model.DeviceInfo;
import com.pax.paxsemilinklibrary.util.LogUtils;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pax.comm.protocol.api.Debug;

import sg.com.talrobex.paymentapplication.FinancialApplication;
import sg.com.talrobex.paymentapplication.R;
import sg.com.talrobex.paymentapplication.model.TransResponse;
import sg.com.talrobex.paymentapplication.ui.PayAdapter;
import sg.com.talrobex.paymentapplication.ui.PayModel;
import sg.com.talrobex.paymentapplication.utils.AppUtils;
import sg.com.talrobex.paymentapplication.utils.SnackbarUtil;
import sg.com.talrobex.paymentapplication.utils.UIUtil;
import sg.com.talrobex.paymentapplication.view.dialog.DialogUtils;

public class EcrGatewayActivity extends AppCompatActivity {
    private static final String TAG = "EcrGatewayActivity";

    /**
     * Static reference to the most recently created instance, set in onCreate.
     */
    public static Activity activity;

    private LinearLayout optionsView;

    private GridView paymentGrid;
    /**
     * Filled in step with mDeviceInfoList, so index i in both lists describes the same device.
     * Both lists are cleared at the start of every search.
     */
    private final List<Map<String, String>> mDeviceInfoListMap = new ArrayList<>();
    private final List<DeviceInfo> mDeviceInfoList = new ArrayList<>();
    private ProgressDialog progressDialog;

    /**
     * Device search always uses USB.
     */
    private final DeviceInfo.CommType currCommType = DeviceInfo.CommType.USB;

    /**
     * Every sale sends this fixed amount.
     */
    private final String transAmount = "0.01";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // Set before loadParam, which hands this activity to the server.
        activity = this;
        loadParam();
        initView();
    }

    private void initView() {
        paymentGrid = findViewById(R.id.payment_grid);

        optionsView = findViewById(R.id.options_view);
        optionsView.setVisibility(View.VISIBLE);

        // Fixed scheme list handed to UIUtil.onLoadEnabledHosts, which turns it into the grid's
        // PayModel items.
        final String paymentList = "[Visa,MasterCard,Upi,Jcb,Diners,DBSMAXDEMO,AlipayDemo,EZLINK,WECHAT,DASH,GRAB]";
        if (AppUtils.isEmpty(paymentList)) {
            Toast.makeText(this, "No Config Imported", Toast.LENGTH_LONG).show();
            return;
        }
        LogUtils.d(TAG, paymentList);

        new UIUtil();
        final List<PayModel> list = UIUtil.onLoadEnabledHosts(paymentList);

        final PayAdapter payAdapter = new PayAdapter(getApplicationContext(), list);
        paymentGrid.setAdapter(payAdapter);

        // Every tap starts a new search. The scheme is stored in the static payModel first,
        // because the sale starts later from a background callback.
        paymentGrid.setOnItemClickListener((parent, view, position, id) -> {
            payModel = list.get(position);
            findDevices();
        });
    }



    /**
     * Static, so the last chosen scheme is shared by all instances of this activity.
     */
    private static PayModel payModel;

    private void loadParam() {
        // On first launch initServer builds the server and runs init itself, so init runs a second
        // time just below. On later launches only the re-init runs, which rebinds the existing
        // server to this activity.
        if(FinancialApplication.getApp().getServer() == null) {
            FinancialApplication.getApp().initServer(this);
        }
        FinancialApplication.getApp().getServer().init(this);
    }

    private void findDevices() {
        LogUtils.d(TAG, "onClick: current comm type:" + currCommType);
        // Clearing both lists makes the size-one check in onDiscovered fire again for this search.
        this.mDeviceInfoListMap.clear();
        this.mDeviceInfoList.clear();
        SemiLinkApi.getInstance(this).getDevices(currCommType, new SearchDeviceListener() {

            @Override
            public void onDiscovered(DeviceInfo deviceInfo) {
                LogUtils.i(TAG, "onDiscovered:name: " + deviceInfo.getDeviceName() + ", id:" + deviceInfo.getIdentifier());
                final Map<String, String> deviceInfoMap = new LinkedHashMap<>();
                deviceInfoMap.put("deviceName", deviceInfo.getDeviceName());
                deviceInfoMap.put("identifier", deviceInfo.getIdentifier());
                mDeviceInfoListMap.add(deviceInfoMap);
                mDeviceInfoList.add(deviceInfo);
                // Only the first discovery connects to device 0, so connect and the sale start
                // once per search.
                if (mDeviceInfoList.size() == 1) {
                    connectOnlyDevice();
                }
            }

            @Override
            public void onFinished() {
                LogUtils.i(TAG, "onFinished, device size:" + mDeviceInfoList.size());
                // Debug levels are raised again here on the UI thread before the device count is
                // shown.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.setDebugLevel(LogUtils.EDebugLevel.DEBUG_LEVEL_ALL);
                        Debug.setDebugLevel(Debug.EDebugLevel.DEBUG_LEVEL_ALL);
                        SnackbarUtil.showSnackBar(getWindow().getDecorView(), "onFinished, device size:" + mDeviceInfoList.size());
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                LogUtils.e(TAG, "onError, errorCode:" + errorCode);
                // Search errors are only shown as a snackbar; no retry is made.
                runOnUiThread(() -> SnackbarUtil.showSnackBar(getWindow().getDecorView(), "onError, errorCode:" + errorCode));
            }
        });
    }

    /**
     * connect runs on a new thread so the UI thread is not held while it waits. Its result code is
     * then handled on the UI thread, where only SM_RET_OK starts the sale.
     */
    private void connectOnlyDevice() {
        new Thread(() -> {
            int ret = SemiLinkApi.getInstance(EcrGatewayActivity.this).connect(mDeviceInfoList.get(0));
            runOnUiThread(() -> {
                if (ret == ResponseCode.SM_RET_OK) {
                    SnackbarUtil.showSnackBar(EcrGatewayActivity.this.getWindow().getDecorView(), "connect success");
                    startSale(payModel);
                } else {
                    DialogUtils.showErrMessage(EcrGatewayActivity.this, "connect failure", "ret" + ret, null);
                }
            });
        }).start();
    }

    /**
     * The chosen PayModel does not change the request. Every scheme sends task "sale", and
     * sendSaleRequest puts only the task and the sale data into the request.
     */
    public void startSale(PayModel payModel) {
        sendSaleRequest("sale", "C200", null);
    }

    /**
     * Same reply handling as sendSaleRequest, but for an inquiry with a fixed reference string.
     * The dialog here cannot be cancelled and has no Cancel button.
     */
    public void getWalletMoney(String task) {
        progressDialog = new ProgressDialog(EcrGatewayActivity.this);
        progressDialog.setTitle("Please Wait........");
        progressDialog.setCancelable(false);
        progressDialog.create();
        progressDialog.show();
        new Thread(() -> {
            BaseSemiRequest request = new BaseSemiRequest();
            request.setTask(task);
            request.setData(TransBuilder.getInstance().getInquiryObject("20251201164156"));
            LogUtils.d(TAG, "mBaseReque=" + JSON.toJSONString(request));
            SemiLinkApi.getInstance(EcrGatewayActivity.this).doTransaction(request, 200, new ITransListener() {
                @Override
                public void onResponseSuccess(String resultInfo) {
                    LogUtils.d("transResultInfo", resultInfo);
                    TransResponse transResponse = readResponse(resultInfo);
                    // A null result means readResponse has already dismissed the dialog and shown
                    // the error.
                    if (transResponse == null) {
                        return;
                    }
                    String responseCode = transResponse.getResponse_code();
                    transResponse.getCustom_data_2();
                    progressDialog.dismiss();
                    runOnUiThread(() -> {
                        // Only response code "00" counts as success. A null code or any other code
                        // shows an error dialog that quotes it.
                        if (responseCode != null && responseCode.equals("00")) {
                            Toast.makeText(EcrGatewayActivity.this, resultInfo, Toast.LENGTH_SHORT).show();
                            // The callback given to the success dialog sets RESULT_OK; the
                            // activity itself is not finished here.
                            DialogUtils.showSuccMessage(EcrGatewayActivity.this, null, dialog -> {
                                setResult(RESULT_OK);
                            });
                        } else {
                            runOnUiThread(() -> {
                                progressDialog.dismiss();
                                DialogUtils.showErrMessage(EcrGatewayActivity.this, "sale fail", "error:" + responseCode, null);
                            });
                        }
                    });
                }

                @Override
                public void onResponseFailure(int errorCode) {
                    Log.e(TAG, "onResponseFailure: " + errorCode);
                    runOnUiThread(() -> {
                        progressDialog.dismiss();
                        DialogUtils.showErrMessage(EcrGatewayActivity.this, "sale fail", "error:" + errorCode, null);
                    });
                }
            });
        }).start();
    }

    private void sendSaleRequest(String task, String b2b_eft_code, String host_name) {
        progressDialog = new ProgressDialog(EcrGatewayActivity.this);
        progressDialog.setTitle("Please Wait........");
        progressDialog.setCancelable(true);
        // Cancel closes the dialog and sends cancelTrans on a worker thread. The transaction
        // listener stays registered and can still report a result.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (dialog, which) -> {
            dialog.dismiss();
            startCancel();
        });
        progressDialog.create();
        progressDialog.show();
        new Thread(() -> {
            BaseSemiRequest request = new BaseSemiRequest();
            request.setTask(task);
            try {
                request.setData(TransBuilder.getInstance().getSaleObject(transAmount));
            } catch (NoSuchAlgorithmException e) {

            }
            LogUtils.d(TAG, "mBaseReque=" + JSON.toJSONString(request));
            // 200 is passed straight to doTransaction as its second argument, and the reply
            // arrives through the listener below.
            SemiLinkApi.getInstance(EcrGatewayActivity.this).doTransaction(request, 200, new ITransListener() {
                @Override
                public void onResponseSuccess(String resultInfo) {
                    LogUtils.d("transResultInfo", resultInfo);
                    TransResponse transResponse = readResponse(resultInfo);
                    if (transResponse == null) {
                        return;
                    }
                    String responseCode = transResponse.getResponse_code();
                    transResponse.getCustom_data_2();
                    progressDialog.dismiss();
                    runOnUiThread(() -> {
                        if (responseCode != null && responseCode.equals("00")) {
                            Toast.makeText(EcrGatewayActivity.this, resultInfo, Toast.LENGTH_SHORT).show();
                            DialogUtils.showSuccMessage(EcrGatewayActivity.this, null, dialog -> {
                                setResult(RESULT_OK);
                            });
                        } else {
                            runOnUiThread(() -> {
                                progressDialog.dismiss();
                                DialogUtils.showErrMessage(EcrGatewayActivity.this, "sale fail", "error:" + responseCode, null);
                            });
                        }
                    });

                }

                @Override
                public void onResponseFailure(int errorCode) {
                    runOnUiThread(() -> {
                        progressDialog.dismiss();
                        DialogUtils.showErrMessage(EcrGatewayActivity.this, "sale fail", "error:" + errorCode, null);
                    });
                }
            });
        }).start();
    }

    /**
     * 将金额的 '.' 移除并乘以100
     */
    /**
     * The reply's data object. A reply without one, or not JSON, dismisses the progress dialog,
     * shows the error and gives null.
     */
    private TransResponse readResponse(String resultInfo) {
        try {
            // Invalid JSON makes parseObject throw. A missing "data" object makes getJSONObject
            // return null, so toString throws a NullPointerException. Gson throws on a bad shape.
            // All of these are RuntimeExceptions and end in the catch below.
            String dataJson = JSON.parseObject(resultInfo).getJSONObject("data").toString();
            return new Gson().fromJson(dataJson, TransResponse.class);
        } catch (RuntimeException e) {
            // The error UI is posted to the UI thread, because this method is called from the
            // transaction callbacks.
            runOnUiThread(() -> {
                progressDialog.dismiss();
                DialogUtils.showErrMessage(EcrGatewayActivity.this, "sale fail", "invalid response", null);
            });
            return null;
        }
    }

    private String transformAmount(String amount) {
        if (amount == null || amount.length() <= 0) {
            return "";
        }
        // Multiplies by 100 and truncates toward zero, so "1.5" gives 150.0, which becomes "150".
        // Text that is not a number makes parseDouble throw NumberFormatException.
        return Integer.toString((int) (Double.parseDouble(amount) * 100));
    }

    /**
     * cancelTrans runs on its own thread so the UI thread is not held, and its result is ignored.
     */
    private void startCancel() {
        new Thread(() -> SemiLinkApi.getInstance(EcrGatewayActivity.this).cancelTrans()).start();
    }

    /**
     * Runs sync() on its own thread the same way, and its result is ignored too.
     */
    private void startSync() {
        new Thread(() -> SemiLinkApi.getInstance(EcrGatewayActivity.this).sync()).start();
    }


}
