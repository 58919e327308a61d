/*
 * Shows a receipt preview built from the stored print configuration and lets the user print it,
 * refresh the configuration from the backend, or close the dialog. showDialog and dismissDialog
 * track one static shownInstance. onCreateView renders the first preview through
 * getPreviewTicketPic and then creates the response listener in initTicketConfig, which has to
 * exist before flushedPrintInfo sends its request. A refresh spins the refresh icon until the
 * listener ends the animator. On success the listener stores the new config and redraws the
 * preview; on error it falls back to the config file on disk. Printing runs on a background thread
 * and uses the aiBottlePrintEntity built by the latest preview render, with isPrinting guarding
 * against repeat taps.
 */
package com.caltevex.velrabex.dialog;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.caltevex.velrabex.R;
import com.caltevex.velrabex.entity.PrintTicketConfigEntity;
import com.caltevex.velrabex.handler.AppConfigHandler;
import com.caltevex.velrabex.handler.BackendRequestHandler;
import com.caltevex.velrabex.handler.L88CheckStatusHandler;
import com.caltevex.velrabex.http.L88HttpMethods;
import com.caltevex.velrabex.utils.printer.PrinterManager;
import com.caltevex.velrabex.utils.printer.TicketUtils;

import eu.velrabex.base.logging.RvmLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.entity.AIBottlePrintEntity;
import caltevex.velrabex.base.http.subscribers.ProgressSubscriber;
import caltevex.velrabex.base.http.subscribers.SubscriberOnNextListener2;
import caltevex.velrabex.base.utils.DateUtil;
import caltevex.velrabex.base.utils.FileUtil;

/**
 * 打印小票预览dialog
 */

public class PrintTicketPreviewFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Handle to the dialog opened through showDialog; dismissDialog closes and clears it, so only
     * the latest preview is tracked.
     */
    static PrintTicketPreviewFragment shownInstance;

    private ImageView ivPrintTicket;

    /**
     * Response listener for the voucher-config request. It is created in onCreateView, so
     * flushedPrintInfo only works after the view exists.
     */
    private SubscriberOnNextListener2<JsonObject> getTicketConfigOnNex;

    private Gson gson = new Gson();

    private ImageView ivFlushedPrintInfo;

    /**
     * Rotation animation on the refresh icon; each refresh creates a new one, and the response
     * listener ends it.
     */
    ObjectAnimator detectBtnAnimator;

    /**
     * Set while a print thread runs so that further taps on print are ignored; every branch of the
     * thread resets it.
     */
    private boolean isPrinting = false;

    /**
     * Success path: parse the JSON, store it through BackendRequestHandler, then redraw the
     * preview. Error path: use the saved config file if one exists.
     */
    private void initTicketConfig() {
        getTicketConfigOnNex = new SubscriberOnNextListener2<JsonObject>() {
            @Override
            public void onNext(JsonObject json) {
                try {
                    PrintTicketConfigEntity mConfigEntity = gson.fromJson(json, PrintTicketConfigEntity.class);
                    // A response without closing text is only logged and not stored. This return
                    // also skips the animator end call below the try, so the icon keeps spinning.
                    if (mConfigEntity.getPerorationText() == null) {
                        RvmLogger.i("[系统]打印配置：" + json);
                        return;
                    }
                    RvmLogger.i("[系统]获取打印小票配置成功：" + json);
                    // Passes false here; the file fallback in onError passes true.
                    BackendRequestHandler.getInstance().initPrintConfig(mConfigEntity, false);

                    // getPreviewTicketPic reads the config from AppConfigHandler and returns null
                    // if rendering fails, which clears the image.
                    ivPrintTicket.setImageBitmap(getPreviewTicketPic());
                } catch (Exception e) {
                    // A failure in parsing, storing or rendering is logged with the raw JSON and
                    // then falls through to stop the animation.
                    RvmLogger.i("[系统]打印配置：" + json);
                }

                detectBtnAnimator.end();
            }

            @Override
            public void onError(String err) {
                RvmLogger.i("[系统]获取打印小票配置错误：" + err);
                // If no saved file exists, nothing is stored and the animation is not ended on
                // this path.
                File configFile = new File(Constants.PRINT_TICKET_CONFIG);
                if (configFile.exists()) {
                    String fileStr = FileUtil.readFileSdcardFile(Constants.PRINT_TICKET_CONFIG);
                    PrintTicketConfigEntity mConfigEntity = gson.fromJson(fileStr, PrintTicketConfigEntity.class);
                    BackendRequestHandler.getInstance().initPrintConfig(mConfigEntity, true);
                    detectBtnAnimator.end();
                }
            }
        };
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void flushedPrintInfo(){
        // One full turn every 1000 ms with a linear interpolator, repeating until end() is called.
        detectBtnAnimator = ObjectAnimator.ofFloat(ivFlushedPrintInfo, "rotation",0f, 360f);
        detectBtnAnimator.setDuration(1000);
        detectBtnAnimator.setRepeatCount(Animation.INFINITE);//-1 表示无限循环,0表示不循环，大于0表示重复的次数
        detectBtnAnimator.setInterpolator(new LinearInterpolator());
        detectBtnAnimator.start();
        // The listener is wrapped in a ProgressSubscriber bound to the hosting activity.
        L88HttpMethods.getInstance().getVoucherConfig(new ProgressSubscriber<>(getTicketConfigOnNex,getActivity()));
    }

    public static PrintTicketPreviewFragment newInstance() {
        return new PrintTicketPreviewFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_print_ticket, container, false);

        ivPrintTicket = view.findViewById(R.id.ivPrintTicket);
        // The first render uses whatever config AppConfigHandler already holds; with no config the
        // image stays empty.
        ivPrintTicket.setImageBitmap(getPreviewTicketPic());
        view.findViewById(R.id.tvPrintTicket).setOnClickListener(this);
        view.findViewById(R.id.ivCancel).setOnClickListener(this);
        ivFlushedPrintInfo = view.findViewById(R.id.ivFlushedPrintInfo);
        view.findViewById(R.id.ivFlushedPrintInfo).setOnClickListener(this);

        view.requestFocus();
        view.setClickable(true);
        // Created after the views are bound because the listener writes to ivPrintTicket.
        initTicketConfig();
        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Any earlier instance is dismissed first. The new one is added to the activity content
     * container on the back stack, and committing with state loss allowed lets it open even after
     * state has been saved.
     */
    public static void showDialog(FragmentActivity activity) {
        dismissDialog();
        FragmentManager fm = activity.getSupportFragmentManager();
        shownInstance = newInstance();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(android.R.id.content, shownInstance).addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * The null check makes repeated calls harmless; the handle is cleared after dismissing.
     */
    public static void dismissDialog() {
        if (null != shownInstance) {
            shownInstance.dismissAllowingStateLoss();
            shownInstance = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tvPrintTicket) {
            if (isPrinting) {
                return;
            }
            isPrinting = true;
            new Thread(() -> {
                // Prints only when the printer status is 0; any other status resets the flag
                // without printing.
                if (L88CheckStatusHandler.getInstance().getMachineStatusEntity().getPrinterStatus() == 0) {
                    try {
                        RvmLogger.i("[系统]开始打印小票");
                        // The value returned by Sample_PrintImage is only logged.
                        RvmLogger.i("[系统]打印小票完成，结果：" + PrinterManager.getInstance().Sample_PrintImage(getActivity(), aiBottlePrintEntity));
                        isPrinting = false;
                    } catch (Exception e) {
                        RvmLogger.i("[系统]打印小票异常：" + e.toString());
                        isPrinting = false;
                    }
                } else {
                    isPrinting = false;
                }
            }).start();
        }
        // A running animator is paused before flushedPrintInfo replaces it with a new one and
        // sends another request.
        if (v.getId() == R.id.ivFlushedPrintInfo) {
            if (detectBtnAnimator != null && detectBtnAnimator.isRunning()){
                detectBtnAnimator.pause();
            }
            flushedPrintInfo();
        }
        if (v.getId() == R.id.ivCancel) {
            // The animation is ended before closing so that it does not keep running on a detached
            // view.
            if (detectBtnAnimator != null && detectBtnAnimator.isRunning()){
                detectBtnAnimator.end();
            }
            dismissDialog();
        }

    }

    /**
     * Receipt data from the latest getPreviewTicketPic call; the print button prints this same
     * object.
     */
    AIBottlePrintEntity aiBottlePrintEntity;

    /**
     * Builds the receipt data from the config and renders it with TicketUtils. Returns null when
     * there is no config or when rendering throws.
     */
    private Bitmap getPreviewTicketPic() {
        PrintTicketConfigEntity printTicketConfigEntity = AppConfigHandler.getInstance().getPrintTicketConfigEntity();

        if (printTicketConfigEntity == null) {
            return null;
        }

        aiBottlePrintEntity = new AIBottlePrintEntity();

        Bitmap mBitmap = null;
        // Keeps the part from the last slash onward, slash included: "a/b/logo.png" gives
        // "/logo.png", so the path becomes cache dir + "/printer/logo.png".
        String mLogoUrl = printTicketConfigEntity.getTopLogo().substring(printTicketConfigEntity.getTopLogo().lastIndexOf("/"));
        String mLogoPath =  Constants.BASE_CACHE_DIR + File.separator + "printer" + mLogoUrl;
        RvmLogger.i("[系统]Header Logo: " + mLogoUrl);
        File bitmapfile = new File(mLogoPath);
        // If the cached logo file is missing, the bitmap stays null.
        if (bitmapfile.exists()) {
            mBitmap = BitmapFactory.decodeFile(mLogoPath);
        }
        aiBottlePrintEntity.setBitmap(mBitmap);

        // Defaults to year-month-day. "MDY" gives "MM/dd/yyyy HH:mm" and "DMY" gives "dd/MM/yyyy
        // HH:mm"; any other value, including null, keeps the default.
        String printTime = "yyyy-MM-dd HH:mm";
        if ("MDY".equals(printTicketConfigEntity.getDateFormat())) {
            printTime = "MM/dd/yyyy HH:mm";
        }
        else if ("DMY".equals(printTicketConfigEntity.getDateFormat())) {
            printTime = "dd/MM/yyyy HH:mm";
        }
        aiBottlePrintEntity.setPrintTime(DateUtil.getCurTime(printTime));

        //标题
        String desc = printTicketConfigEntity.getTitleText() + "\n" + printTicketConfigEntity.getWelcomeText();
        aiBottlePrintEntity.setDesc(desc);

        //货币
        aiBottlePrintEntity.setCurrencySymbol(printTicketConfigEntity.getCurrency());

        //防伪标识
        aiBottlePrintEntity.setWriteOffNumberMark("489584854805480");

        //兑换码
        aiBottlePrintEntity.setQrCode("745595489998548954890389054");

        //小票数据
        AIBottlePrintEntity.DepositItem item;
        // Fixed item lines and a fixed total of 3 fill the receipt body.
        List<AIBottlePrintEntity.DepositItem> list = new ArrayList<>();
        item = new AIBottlePrintEntity.DepositItem("plastic", 1, 1.0, 1);
        list.add(item);

        item = new AIBottlePrintEntity.DepositItem("cans", 2, 1.0, 2);
        list.add(item);

        aiBottlePrintEntity.setTotalMoney(3);
        aiBottlePrintEntity.setDepositItems(list);

        //结束语
        aiBottlePrintEntity.setDesc2(printTicketConfigEntity.getPerorationText() + "\n");

        //信息
        aiBottlePrintEntity.setSn(Constants.DEVICE_CODE);

        //机器所在点位
        aiBottlePrintEntity.setSite(printTicketConfigEntity.getStation());

        //其他信息
        if ("y".equals(printTicketConfigEntity.getAdditionalExplanatoryStatus())) {
            aiBottlePrintEntity.setRemark(printTicketConfigEntity.getAdditionalExplanatoryText());
        }

        //下logo
        if ("y".equals(printTicketConfigEntity.getShowBottomLogo())) {
            // The bottom bitmap is set only when the flag is exactly "y" and the cached file
            // exists; otherwise it is left unset.
            Bitmap mBottomBitmap = null;
            String mBottomUrl = printTicketConfigEntity.getTopLogo().substring(printTicketConfigEntity.getTopLogo().lastIndexOf("/"));
            String mBottomPath =  Constants.BASE_CACHE_DIR + File.separator + "printer" + mBottomUrl;
            RvmLogger.i("[系统]Bottom Logo: " + mBottomUrl);
            File bottombitmapfile = new File(mBottomPath);
            if (bottombitmapfile.exists()) {
                mBottomBitmap = BitmapFactory.decodeFile(mBottomPath);
                aiBottlePrintEntity.setBottomBitmap(mBottomBitmap);
            }
        }

        //配置
        aiBottlePrintEntity.setDisplayDSR("y".equals(printTicketConfigEntity.getDSR()));
        aiBottlePrintEntity.setDisplayPoint("y".equals(printTicketConfigEntity.getPoints()));

        //押金提示
        String depositFee = printTicketConfigEntity.getDepositFeeText();
        // The deposit column header uses DepositFeeText1 only when DSR is "n" and points is "y";
        // in every other case it uses DepositFeeText.
        if ("n".equalsIgnoreCase(printTicketConfigEntity.getDSR()) && "y".equalsIgnoreCase(printTicketConfigEntity.getPoints())) {
            depositFee = printTicketConfigEntity.getDepositFeeText1();
        }

        //标题字段
        if ("y".equals(printTicketConfigEntity.getAdditionalExplanatoryStatus02())) {
            aiBottlePrintEntity.setAdditionalExplanatoryText(printTicketConfigEntity.getAdditionalExplanatoryText02());
        }
        else {
            aiBottlePrintEntity.setAdditionalExplanatoryText("");
        }
        if (!TextUtils.isEmpty(printTicketConfigEntity.getItemText())) {
            // Pads the item text to 28 columns, left-aligned, and the quantity to 16, and
            // right-aligns the fee in 9. "Item", "Qty" and "Fee" give a 53-character line. Longer
            // texts are not cut. Skipped when the item text is null or empty.
            String titleStr = String.format("%-28s%-16s%9s", printTicketConfigEntity.getItemText(), printTicketConfigEntity.getQtyText(),  depositFee );
            aiBottlePrintEntity.setItemText(titleStr);
        }

        //AmountDisplayType
        if (AppConfigHandler.getInstance().getDevConfigEntity() != null && AppConfigHandler.getInstance().getDevConfigEntity().getAmountDisplayType() != null) {
            if (AppConfigHandler.getInstance().getDevConfigEntity().getAmountDisplayType().getPoints().equals("y")) {
                aiBottlePrintEntity.setPointsText(printTicketConfigEntity.getPointsText());
            }
            if (AppConfigHandler.getInstance().getDevConfigEntity().getAmountDisplayType().getDSR().equals("y")) {
                aiBottlePrintEntity.setDSRText(printTicketConfigEntity.getDSRText());
            }
        }
        else {
            aiBottlePrintEntity.setPointsText(printTicketConfigEntity.getPointsText());
            aiBottlePrintEntity.setDSRText(printTicketConfigEntity.getDSRText());
        }

        Bitmap bm = null;

        try {

            // Any exception during rendering returns null instead of a bitmap.
            bm = TicketUtils.generateKDMedicalTicket(getActivity(), aiBottlePrintEntity);
        } catch (Exception e) {
            return null;
        }
        return bm;
    }
}
