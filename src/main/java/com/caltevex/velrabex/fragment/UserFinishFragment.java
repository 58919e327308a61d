/*
 * Runs the end-of-deposit screen: once the screen is visible and the workflow or the counted items
 * make a payout due, it arms a two-minute countdown, requests the delivery result and lets the
 * user donate, print a voucher, pay by card terminal or finish. Arming depends on screenVisible,
 * which onHiddenChanged sets, and on the armed flag, and it can be triggered by showing the screen
 * or by a WORK_STATUS_HINT event. Each way out records a transaction type, then
 * finishReturnToUserHome switches to fragment 0 and stops recording and the timer on a background
 * thread.
 */
package com.caltevex.velrabex.fragment;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.RequestManager;
import com.caltevex.paymentterminal.PaymentTerminalFactory;
import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.R;
import com.caltevex.velrabex.handler.AppConfigHandler;
import com.caltevex.velrabex.handler.BackendRequestHandler;
import com.caltevex.velrabex.handler.CCTVVideoRecorder;
import com.caltevex.velrabex.handler.L88LogicHandler;
import com.caltevex.velrabex.handler.StatusHandler;
import com.caltevex.velrabex.handler.UserOrderHandler;
import com.caltevex.velrabex.handler.logic.HardwareSettingHandler;
import com.caltevex.velrabex.handler.logic.LogHandler;
import com.caltevex.velrabex.handler.logic.TransactionHandler;
import com.caltevex.velrabex.handler.thirdpary.ThrTransactionHandler;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;
import com.caltevex.velrabex.manager.PaymentMethodManager;
import com.caltevex.velrabex.utils.printer.PrinterManager;
import com.serenegiant.utils.UIThreadHelper;

import eu.velrabex.base.logging.RvmLogger;

import java.util.concurrent.atomic.AtomicBoolean;

import caltevex.velrabex.base.BaseFragment;
import caltevex.velrabex.base.common.EventType.BasicEvent;
import caltevex.velrabex.base.common.EventType.RVMEvent;
import caltevex.velrabex.base.entity.AIBottlePrintEntity;
import caltevex.velrabex.base.entity.CommonUserEntity;
import caltevex.velrabex.base.entity.DevConfigEntity;
import caltevex.velrabex.base.entity.PaymentMethodEntity;
import caltevex.velrabex.base.entity.TransactionTypeEnum;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.http.HttpMethods;
import caltevex.velrabex.base.http.glide.GlideApp;
import caltevex.velrabex.base.http.subscribers.ProgressSubscriber;
import caltevex.velrabex.base.http.subscribers.SubscriberOnNextListener2;
import caltevex.velrabex.base.utils.QrCodeUtil;
import caltevex.velrabex.base.utils.RxTimer;
import caltevex.velrabex.base.utils.ThreadManager;
import caltevex.velrabex.base.utils.ThrottleUtils;

import org.greenrobot.eventbus.EventBus;

public class UserFinishFragment extends BaseFragment implements UserOrderHandler.OnDeliveryFinalResult, RxTimer.OnTimeCounterListener {

    @BindView(R.id.ivCompanyLogo)
    ImageView ivCompanyLogo;
    @BindView(R.id.ivQRCode)
    ImageView ivQRCode;
    @BindView(R.id.tvCompanyName)
    TextView tvCompanyName;
    @BindView(R.id.llCarbonWallet)
    LinearLayout llCarbonWallet;

    @BindView(R.id.normalLayout)
    LinearLayout normalLayout;
    @BindView(R.id.tvFinish)
    TextView tvFinish;
    @BindView(R.id.tvTimer)
    TextView tvTimer;
    @BindView(R.id.tvDonation)
    TextView tvDonation;
    @BindView(R.id.tvDonationTimer)
    TextView tvDonationTimer;
    @BindView(R.id.tvPrinting)
    TextView tvPrinting;
    @BindView(R.id.tvPrintingTimer)
    TextView tvPrintingTimer;
    @BindView(R.id.tvSwipeCard)
    TextView tvSwipeCard;


    @BindView(R.id.tvDonationBlock)
    FrameLayout tvDonationBlock;
    @BindView(R.id.tvPrintingBlock)
    FrameLayout tvPrintingBlock;

    @BindView(R.id.clBottom)
    ConstraintLayout clBottom;

    /**
     * Latest entity handed to onDeliveryResult.
     */
    AIBottlePrintEntity aiBottlePrintEntity;
    /**
     * Glide requests for the carbon wallet logo, bound to the host activity in initView.
     */
    private RequestManager mGlideRequestManager;
    /** Main-thread handler for delayed callbacks. */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Guards against queuing a second print job from double-clicks/retouch. */
    private final AtomicBoolean printStarted = new AtomicBoolean(false);
    /** True once the finish screen has been armed for the current showing. */
    private final AtomicBoolean armed = new AtomicBoolean(false);
    /** True only while this fragment is the visible active tab; set by onHiddenChanged. */
    private volatile boolean screenVisible = false;

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_user_finish;
    }

    @Override
    protected void initView(View mRootView) {
        mGlideRequestManager = GlideApp.with(requireActivity());
    }

    /**
     * onHiddenChanged calls this on every show and hide, so options from a previous session stay
     * hidden until showBotton evaluates them again.
     */
    private void hideBotton() {
        tvDonationBlock.setVisibility(View.GONE);
        tvPrintingBlock.setVisibility(View.GONE);
        tvSwipeCard.setVisibility(View.GONE);
    }

    /**
     * Shows a block only when its payment method flag exists and its selection is "y", in any
     * case; a missing flag leaves the block hidden. Without a payment method entity, the printing
     * and donation views themselves are made visible instead of their blocks.
     */
    private void showBotton() {
        if (PaymentMethodManager.getInstance().getPaymentMethodEntity() != null) {
            PaymentMethodEntity paymentMethodEntity = PaymentMethodManager.getInstance().getPaymentMethodEntity();

            if (showDonation()) {
                tvDonationBlock.setVisibility(View.VISIBLE);
            }
            if (paymentMethodEntity.getIsPrintingEnabled() != null &&
                    "y".equalsIgnoreCase(paymentMethodEntity.getIsPrintingEnabled().getIsSelected())) {
                tvPrintingBlock.setVisibility(View.VISIBLE);
            }
            if (paymentMethodEntity.getIsSwipeCardEnabled() != null &&
                    "y".equalsIgnoreCase(paymentMethodEntity.getIsSwipeCardEnabled().getIsSelected())) {
                tvSwipeCard.setVisibility(View.VISIBLE);
            }

        } else {
            tvPrinting.setVisibility(View.VISIBLE);
            tvDonation.setVisibility(View.VISIBLE);
        }

    }
    /**
     * Returns false when no payment method entity is configured.
     */
    private boolean showDonation() {
        PaymentMethodEntity paymentMethodEntity = PaymentMethodManager.getInstance().getPaymentMethodEntity();
        // Donation counts as enabled only when the entity, its donation flag and a "y" selection
        // (case ignored) are all present; "N" and a null flag both give false.
        if (paymentMethodEntity != null && paymentMethodEntity.getIsDonationEnabled() != null && "y".equalsIgnoreCase(paymentMethodEntity.getIsDonationEnabled().getIsSelected())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The finish screen is armed only in a finishing or fault workflow, or
     * when the current transaction still has items to pay out.
     */
    static boolean shouldArmFinishScreen() {
        // Example: in workflow READY_TWO with 0 bottles and 0 cans this is false, but a single
        // counted can makes it true.
        return armsFinishScreen(ClientConstant.currentWorkFlow) || hasPendingPayout();
    }

    /**
     * True when the current transaction has counted at least one bottle or can.
     */
    static boolean hasPendingPayout() {
        TransactionHandler transactionHandler = TransactionHandler.getInstance();
        // Example: 2 bottles and 0 cans sum to 2, which is above 0, so a payout is pending.
        return transactionHandler.getCountBottle() + transactionHandler.getCountCan() > 0;
    }

    static boolean armsFinishScreen(ClientConstant.WorkFlow workFlow) {
        // Only these five workflows arm the screen by themselves; every other value falls to
        // default and depends on hasPendingPayout.
        switch (workFlow) {
            case FINISH:
            case DOOR_BLOCKED:
            case DOOR_OPEN:
            case FULL:
            case FAULT:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The completion-button setting picks the layout. With the button shown, the bottom bar is
        // visible and the countdown later runs in tvTimer. With the button hidden, the bar is gone
        // and the countdown shows beside donation if donation is enabled, and beside printing
        // otherwise.
        boolean hideDisplayCompletionButton = HardwareSettingHandler.hideDisplayCompletionButton();
        boolean showCompletionButton = !hideDisplayCompletionButton;
        if (!hideDisplayCompletionButton) {
            clBottom.setVisibility(View.VISIBLE);
            tvDonationTimer.setVisibility(View.GONE);
            tvPrintingTimer.setVisibility(View.GONE);
        } else {
            if (showDonation()) {
                clBottom.setVisibility(View.GONE);
                tvDonationTimer.setVisibility(View.VISIBLE);
                tvPrintingTimer.setVisibility(View.GONE);
            } else {
                clBottom.setVisibility(View.GONE);
                tvDonationTimer.setVisibility(View.GONE);
                tvPrintingTimer.setVisibility(View.VISIBLE);
            }
        }
        hideBotton();
        // Arming happens here and on message 20 (armFinishScreenIfDue),
        // whichever comes first while this screen is visible.
        screenVisible = !hidden;
        // screenVisible is set just above so that armFinishScreenIfDue, which returns early while
        // it is false, sees the new state.
        if (hidden) {
            // Hiding the screen disarms it so the next showing arms again.
            armed.set(false);
        } else {
            armFinishScreenIfDue(showCompletionButton);
        }
    }

    /** Safe against repeated calls; the first call that may arm resets the print guard. */
    private void armFinishScreenIfDue(boolean useButtonTimer) {
        // Events can arrive while another tab is showing; without this check the timer and the
        // workflow change would start off-screen.
        if (!screenVisible) {
            return;
        }
        if (!shouldArmFinishScreen()) {
            RvmLogger.i("[UserFinishFragment.armFinishScreenIfDue] finish screen shown in workflow "
                    + ClientConstant.currentWorkFlow + " — not armed yet: no print timer, no voucher");
            return;
        }
        // Only the first caller in each showing passes this compare-and-set, so a show followed by
        // a WORK_STATUS_HINT cannot start two timers or two delivery requests.
        if (!armed.compareAndSet(false, true)) {
            return;
        }
        // Log why the screen was armed before acting on it.
        RvmLogger.i("[UserFinishFragment.armFinishScreenIfDue] finish screen armed in workflow "
                + ClientConstant.currentWorkFlow + " (pendingPayout=" + hasPendingPayout() + ")");
        // A new showing must be able to print again, so the guard left set by the previous
        // session's doPrinting is cleared here.
        printStarted.set(false);

        showBotton();

        // All three branches start the same 120-second (2 * 60) countdown and differ only in which
        // label shows it, matching the layout chosen in onHiddenChanged. This fragment is passed
        // as the listener, so onTimeEnd handles expiry.
        if (useButtonTimer) {
            LogHandler.d("[UserFinishFragment] use button timer");
            RxTimer.getInstance().start(tvTimer, 2 * 60, "Deposit", this);
        } else {
            if (showDonation()) {
                LogHandler.d("[UserFinishFragment] use donation timer");
                RxTimer.getInstance().start(tvDonationTimer, 2 * 60, "Deposit", this);
            } else {
                LogHandler.d("[UserFinishFragment] use printing timer");
                RxTimer.getInstance().start(tvPrintingTimer, 2 * 60, "Deposit", this);
            }
        }
        // Buttons stay disabled until onDeliveryResult or the layout branch below enables them
        // again, and the workflow moves to READY_TWO.
        enableOperateButton(false);
        L88LogicHandler.getInstance().setWorkFlow(ClientConstant.WorkFlow.READY_TWO);

        CommonUserEntity commonUserEntity = BackendRequestHandler.getInstance().getCommonUserEntity();
        // A public-account login is requested only when no user or no login type is known and the
        // third-party service check passes. Success stores the returned user; failure posts
        // ERROR_RESULT with the message.
        if ((commonUserEntity == null || commonUserEntity.getLoginType() == null) &&
                L88ThrHttpMethods.getInstance().checkOpenTomRobotsService()) {
            SubscriberOnNextListener2<CommonUserEntity> getUserInfoOnNext = new SubscriberOnNextListener2<CommonUserEntity>() {
                @Override
                public void onNext(CommonUserEntity entity) {
                    RvmLogger.i("[系统]请求登录 成功：" + entity);
                    BackendRequestHandler.getInstance().setCommonUserEntity(entity);
                }

                @Override
                public void onError(String msg) {
                    RvmLogger.i("[系统]请求登录 错误：" + msg);
                    EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.ERROR_RESULT, msg));
                }
            };
            
            // The login is started on the UI thread, with a ProgressSubscriber built around the
            // activity.
            UIThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HttpMethods.getInstance().loginByPublicAccount(
                            new ProgressSubscriber<>(getUserInfoOnNext, requireActivity()));
                }
            });
        }

        // The delivery result is requested 500 ms later with this fragment as the callback, so
        // onDeliveryResult stores the entity and enables the buttons.
        tvDonation.postDelayed(() -> {
            UserOrderHandler.getInstance().produceDeliveryResult(this, requireActivity());
        }, 500);

        // In carbon wallet mode the QR panel replaces the normal layout and the buttons are
        // disabled here. A failure loading the logo or building the 400-size QR bitmap is only
        // logged, and the panel stays shown.
        if (AppConfigHandler.getInstance().isDisplayCarbonWallet()) {
            llCarbonWallet.setVisibility(View.VISIBLE);
            normalLayout.setVisibility(View.GONE);
            enableOperateButton(false);

            try {
                mGlideRequestManager.load(AppConfigHandler.getInstance().getCarbonWallet().getWalletLogo()).into(ivCompanyLogo);

                String qrCodeStr = UserOrderHandler.getInstance().getCarbonWalletQRCode(requireActivity());
                Bitmap qrCodeBitmap = QrCodeUtil.createQRCode(qrCodeStr, 400);
                ivQRCode.setImageBitmap(qrCodeBitmap);
            } catch (Exception e) {
                RvmLogger.i("生成碳钱包二维码失败" + JSON.toJSONString(e));
            }
        } else {
            // Normal mode enables the buttons at once, without waiting for the delivery result.
            normalLayout.setVisibility(View.VISIBLE);
            llCarbonWallet.setVisibility(View.GONE);
            enableOperateButton(true);
        }
    }

    @Override
    public void onTimeEnd() {
        // When the countdown runs out without a choice, donation is taken if it is enabled;
        // otherwise the session ends through the print path.
        if (showDonation()) {
            this.doDonation();
        } else {
            doPrinting();
        }
    }

    public void finishDepositEnd() {
        finishReturnToUserHome();
    }

    private void sendStatusDataToThr() {
        // post status data to server
        StatusHandler.getInstance().sendTransactionStatus(StatusHandler.RvmStatus.FINISHING.name());
    }

    /**
     * Reports a DONATE with amount 0 and the current time in whole seconds (12,345 ms becomes 12
     * s), records a DONATION transaction and leaves the screen.
     */
    private void doDonation() {
        // post user deposit info to server data start
        StatusHandler.getInstance().postUserDataToServer(0, System.currentTimeMillis() / 1000, StatusHandler.TransactionType.DONATE.name());

        TransactionHandler.getInstance().transactionAction(TransactionTypeEnum.DONATION.name());
        finishReturnToUserHome();
    }

    private void doPrinting() {
        // A second print click, or the timer running out after a click, finds the guard already
        // set and returns, so each armed session runs at most one print job.
        if (!printStarted.compareAndSet(false, true)) {
            RvmLogger.i("[UserFinishFragment] print already started - ignore duplicate print click");
            return;
        }
        // The countdown is reset and the buttons are disabled before the workflow switches to
        // PRINTING and the PRINT status is posted.
        RxTimer.getInstance().resetCurrentTimer(false);
        enableOperateButton(false);
        L88LogicHandler.getInstance().setWorkFlow(ClientConstant.WorkFlow.PRINTING);
        // post user deposit info to server data start
        StatusHandler.getInstance().postUserDataToServer(0, System.currentTimeMillis() / 1000, StatusHandler.TransactionType.PRINT.name());

        // Printing waits for a new delivery result, then talks to the printer on a pool thread,
        // away from the UI thread.
        UserOrderHandler.getInstance().produceDeliveryResult((entity, msg) -> {
            ThreadManager.getThreadPollProxy().execute(() -> {
                int printerType = AppConfigHandler.getInstance().getPrinterType();
                // Printer type 0 prints nothing but still closes the session as a voucher. Type 1
                // goes through PrinterManager. Any other type closes the session and reports a
                // print error.
                if (printerType == 0) {
                    RvmLogger.i("[System] CUSTOM printer not yet supported");
                    printFinish();
                } else if (printerType == 1) {
                    try {
                        int status = PrinterManager.getInstance().getPrinterStatus();
                        RvmLogger.i("[System] Printer status code: " + status);
                        // Status 0 and status 200 both count as ready. Any other code, such as 3,
                        // skips printing, records that code as the voucher result and reports an
                        // error.
                        if (status != 0 && status != 200) {
                            // Status check failed; still record the attempt.
                            ThrTransactionHandler.getInstance().recordVoucherPrint(entity, status);
                            sendPrintError();
                            RvmLogger.i("[System] Print ticket failed, status code: " + status);
                        } else {
                            int error = PrinterManager.getInstance().Sample_PrintImage(requireActivity(), entity);
                            // Record the print result for this transaction.
                            ThrTransactionHandler.getInstance().recordVoucherPrint(entity, error);
                            // Only error code 1000 counts as a printed voucher, and only then is
                            // the printed-voucher counter raised, on the UI thread.
                            if (error == 1000) {
                                requireActivity().runOnUiThread(() -> {
                                    BackendRequestHandler.getInstance().incrPrintVoucherNum(1);
                                });
                            } else {
                                sendPrintError();
                                RvmLogger.i("[System] Print ticket failed, error code: " + error);
                            }
                        }
                        // Runs on every path through the try, so each print ends the session once.
                        printFinish();
                    } catch (Exception e) {
                        // An exception still ends the session first, then reports the error.
                        printFinish();
                        sendPrintError();
                        RvmLogger.i("[System] Print failed, error code == " + e.getMessage());
                    }
                } else {
                    printFinish();
                    sendPrintError();
                    RvmLogger.i("[系统]打印：失败，错误码 == -1");
                }
            });
        }, requireActivity());
    }


    @OnClick({R.id.tvDonation, R.id.tvPrinting,R.id.llFinish,R.id.tvSwipeCard})
    public void onViewClick(View view) {
        // All four buttons share the throttle key "UserFinishFragment" and one 2000 ms window,
        // instead of being throttled separately.
        ThrottleUtils.throttle("UserFinishFragment",2000,()->{
            // Finishing records a donation in the same way doDonation does, then leaves through
            // finishDepositEnd.
            if (view.getId() == R.id.llFinish) {
                //post user deposit info to server data start
                StatusHandler.getInstance().postUserDataToServer(0, System.currentTimeMillis() / 1000, StatusHandler.TransactionType.DONATE.name());
                TransactionHandler.getInstance().transactionAction(TransactionTypeEnum.DONATION.name());
                finishDepositEnd();
            }
            if (view.getId() == R.id.tvDonation) {
                doDonation();
            }

            if (view.getId() == R.id.tvSwipeCard) {
                // The card path disables the buttons and resets the countdown, then charges the
                // voucher amount in cents, rounded: 2.50 gives 250, and 3.456 gives 345.6, which
                // rounds to 346.
                enableOperateButton(false);
                RxTimer.getInstance().resetCurrentTimer(false);
                PaymentTerminalFactory.getInstance().doCredit((int) Math.round(TransactionHandler.getInstance().getVoucherAmount().doubleValue() * 100));
            }

            if (view.getId() == R.id.tvPrinting) {
                doPrinting();
            }
        });
    }


    private void printFinish() {
        // Every print outcome ends here, so a VOUCHER transaction is recorded whether or not a
        // ticket came out, and then the screen returns home.
        TransactionHandler.getInstance().transactionAction(TransactionTypeEnum.VOUCHER.name());
        finishReturnToUserHome();
    }

    private void sendPrintError() {
        // The PRINTING_ERROR failure event is posted 500 ms later on the main-thread handler, so
        // it can arrive after printFinish has already started the return home.
        handler.postDelayed(() -> {
            RvmLogger.i("开始拍分拣照片");
            //拍照
            EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.Result_Failed, ClientConstant.WorkFlow.PRINTING_ERROR));
        }, 500);
    }

    /**
     * 结束存瓶，返回首页
     */
    private void finishReturnToUserHome() {
        // The UI part enables the buttons for the next session and switches to fragment 0. The
        // status post, the clearing of recycle data, the delayed video stop and the timer stop run
        // on a new thread, so the screen change does not wait for them.
        requireActivity().runOnUiThread(()->{
            enableOperateButton(true);
            homeFragmentListener.skipToFragment(0);
        });

        new Thread(() -> {
            // send status data to thr server
            sendStatusDataToThr();
            L88LogicHandler.getInstance().clearRecycleData();

            //停止录像
            CCTVVideoRecorder.getInstance().stopVideoRecordDelay();
            //停止定时器
            RxTimer.getInstance().stop();

        }).start();
    }

    /**
     * 点击按钮
     *
     * @param bool 是否可点击
     */
    private void enableOperateButton(boolean bool) {
        // Going through runOnUiThread lets worker threads, such as the print pool thread, call
        // this method too.
        requireActivity().runOnUiThread(() -> {
            tvPrinting.setEnabled(bool);
            tvDonation.setEnabled(bool);
            tvSwipeCard.setEnabled(bool);
        });
    }

    /**
     * 结算打印指令后的回调
     *
     * @param entity 分拣结果实体类
     * @param msg    分拣结果说明
     */
    @Override
    public void onDeliveryResult(AIBottlePrintEntity entity, String msg) {
        // Enabling the buttons lets the user choose once the result arrives, also in carbon wallet
        // mode, where arming left them disabled.
        aiBottlePrintEntity = entity;
        enableOperateButton(true);
    }


    /**
     * 注册事件、后续执行回调函数
     *
     * @param event 事件
     */
    @Override
    public void onMessageEvent(BasicMessageEvent event) {
        // Each event id is checked on its own, so a message runs only the branches that match its
        // id.
        if (event.getMessage_id() == BasicEvent.TIMER_END) {
            finishReturnToUserHome();
        }
        if (event.getMessage_id() == BasicEvent.ENABLE_OPERATE_BUTTON) {
            // A flag of 1 enables the buttons; any other value disables them.
            enableOperateButton(event.getMsg_flag() == 1);
        }

        //传递给第三方
        if (event.getMessage_id() == BasicEvent.FINISH_PAY_BY_TERMINAL) {
            // A terminal payment runs the same background cleanup as finishReturnToUserHome, but
            // it does not go home or enable the buttons.
            new Thread(() -> {
                // send status data to thr server
                sendStatusDataToThr();
                L88LogicHandler.getInstance().clearRecycleData();

                //停止录像
                CCTVVideoRecorder.getInstance().stopVideoRecordDelay();
                //停止定时器
                RxTimer.getInstance().stop();
            }).start();
        }
        // Arms the finish screen if it is visible and due
        if (event.getMessage_id() == BasicEvent.WORK_STATUS_HINT) {
            armFinishScreenIfDue(!HardwareSettingHandler.hideDisplayCompletionButton());
        }

        if (event.getMessage_id() == BasicEvent.CHANGE_LAN) {
            // A language change reloads the four labels from the current view language
            // configuration.
            DevConfigEntity.AppViewConfig.ViewLanguages viewLanguages = AppConfigHandler.getInstance().getViewLanguages();
            tvDonation.setText(viewLanguages.getLanguageContent().getDonationModel());
            tvPrinting.setText(viewLanguages.getLanguageContent().getPrintReceipts());
            tvSwipeCard.setText(viewLanguages.getLanguageContent().getSwipeCard());
            tvFinish.setText(viewLanguages.getLanguageContent().getFinishButton()+"  ");
        }
    }
}
