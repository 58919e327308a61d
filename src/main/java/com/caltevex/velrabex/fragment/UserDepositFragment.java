/*
 * Drives the deposit screen of a recycling machine. When the screen is shown and the machine is in
 * a normal state, it starts a transaction, the lamp, the AI camera and a countdown, and it labels
 * up to two container slots from the device configuration. While deposits run, event-bus messages
 * refresh the accepted, can and rejected counts, the running amount or points, and the barcode and
 * weight read-outs. A session ends through the finish button, the countdown running out or a
 * FINISH_DepositEnd event, and all three reach finishDepositEnd. That method returns to screen 0
 * when nothing was accepted, reporting a donation and any rejects in the background; otherwise it
 * goes to screen 2 after adding box capacity counts and switching the workflow to FINISH.
 */
package com.caltevex.velrabex.fragment;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.RequestManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.R;
import com.caltevex.velrabex.handler.AiCameraHandler;
import com.caltevex.velrabex.handler.AppConfigHandler;
import com.caltevex.velrabex.handler.BackendRequestHandler;
import com.caltevex.velrabex.handler.CCTVVideoRecorder;
import com.caltevex.velrabex.handler.L88CheckStatusHandler;
import com.caltevex.velrabex.handler.L88LogicHandler;
import com.caltevex.velrabex.handler.L88MotorHandler;
import com.caltevex.velrabex.handler.StatusHandler;
import com.caltevex.velrabex.handler.UserOrderHandler;
import com.caltevex.velrabex.handler.logic.HardwareSettingHandler;
import com.caltevex.velrabex.handler.logic.LogHandler;
import com.caltevex.velrabex.handler.logic.TransactionHandler;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;
import com.caltevex.velrabex.manager.PaymentMethodManager;
import com.serenegiant.utils.UIThreadHelper;

import eu.velrabex.base.logging.RvmLogger;

import io.reactivex.rxjava3.disposables.Disposable;

import java.io.File;
import java.util.Collection;
import java.util.List;

import caltevex.velrabex.base.BaseFragment;
import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.common.EventType.BasicEvent;
import caltevex.velrabex.base.common.EventType.RVMEvent;
import caltevex.velrabex.base.entity.CommonUserEntity;
import caltevex.velrabex.base.entity.Containers;
import caltevex.velrabex.base.entity.DevConfigEntity;
import caltevex.velrabex.base.entity.RubbishPostEntity;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.http.HttpMethods;
import caltevex.velrabex.base.http.glide.GlideApp;
import caltevex.velrabex.base.http.subscribers.ProgressSubscriber;
import caltevex.velrabex.base.http.subscribers.SubscriberOnNextListener2;
import caltevex.velrabex.base.utils.CalcUtil;
import caltevex.velrabex.base.utils.RxTimer;
import caltevex.velrabex.base.utils.ThrottleUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements the timer listener so that the countdown started on show calls back into onTimeEnd.
 */
public class UserDepositFragment extends BaseFragment implements RxTimer.OnTimeCounterListener {

    @BindView(R.id.iv_bottle)
    ImageView ivBottle;
    @BindView(R.id.tv_timer)
    TextView tvTimer;
    @BindView(R.id.iv_cans)
    ImageView ivCans;
    @BindView(R.id.tv_bottle_info)
    TextView tvBottleInfo;
    @BindView(R.id.tv_bottle_weight)
    TextView tvBottleWeight;
    @BindView(R.id.tv_totallView)
    TextView tvTotallView;

    @BindView(R.id.tv_plastic)
    TextView tvPlastic;
    @BindView(R.id.tv_plasticCount)
    TextView tvPlasticCount;
    @BindView(R.id.llBottle)
    LinearLayout llBottle;
    @BindView(R.id.tvCans)
    TextView tvCans;
    @BindView(R.id.tvCansCount)
    TextView tvCansCount;
    @BindView(R.id.llCans)
    LinearLayout llCans;
    @BindView(R.id.tvReject)
    TextView tvReject;
    @BindView(R.id.tvRejectCount)
    TextView tvRejectCount;
    @BindView(R.id.tv_totall_info)
    TextView tvTotallInfo;
    @BindView(R.id.tvTotallFeeView)
    TextView tvTotallFeeView;
    @BindView(R.id.tvTotallView2)
    TextView tvTotallView2;
    @BindView(R.id.tvFinish)
    TextView tvFinish;
    /**
     * Used only to turn the configured picture map into a JSON tree in initDepositType.
     */
    Gson gson = new Gson();

    /**
     * Created in initView with this fragment, so Glide ties image loads to the fragment's
     * lifecycle.
     */
    private RequestManager mGlideRequestManager;

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_user_deposit;
    }

    @Override
    protected void initView(View view) {
        mGlideRequestManager = GlideApp.with(this);
    }

    /**
     * Runs on every hide and every show. Each time it first refreshes the currency and display
     * rules, then zeroes all counters, amounts, barcode and weight texts, so a new session never
     * shows the previous one's numbers.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.displaySettleInfo();
        tvPlasticCount.setText(0 + "");
        tvCansCount.setText(0 + "");
        tvRejectCount.setText(0 + "");
        tvTotallView.setText(currency + "0.00");
        tvTotallView2.setText(currency + "0.00");
        tvTotallFeeView.setText("point:" + 0);
        tvTotallInfo.setText("barcode:");
        tvBottleInfo.setText("barcode:");
        tvBottleWeight.setText("weight:" + 0 + "g");
        // The hardware session starts only when the fragment becomes visible and the machine is
        // reported normal; otherwise the screen stays on the zeroed placeholders.
        if (!hidden) {
            if (L88CheckStatusHandler.getInstance().isMachineNormal()) {
                RvmLogger.i("paymentMethod" + JSON.toJSONString(PaymentMethodManager.getInstance().getPaymentMethodEntity()));
                // Called again after the reset above, so the placeholders and visibility chosen by
                // the configuration are applied over the generic zero texts.
                this.displaySettleInfo();
                //开启照明灯
                L88CheckStatusHandler.getInstance().powerOnInsideLamp(true);
                L88LogicHandler.getInstance().startNewTransaction();
                // When the countdown reaches its end, onTimeEnd finishes the deposit.
                RxTimer.getInstance().start(tvTimer, HardwareSettingHandler.getAppUserDepositTimeLength(), "Deposit", this);
                // The AI camera is opened 300 ms later, posted through a view so it runs on the
                // main thread after the current show handling.
                tvPlasticCount.postDelayed(() -> AiCameraHandler.getInstance().openAndCloseAiCamera(requireActivity(), true), 300);
                this.initDepositType();
            }
        }
    }

    /**
     * Labels the bottle and can slots from the device box types. Position 0 fills the bottle slot
     * and sets the order handler's first type name. Position 1 fills and reveals the can slot and
     * sets the second name. Later positions are read but change nothing.
     */
    private void initDepositType() {
        if (AppConfigHandler.getInstance().getDevConfigEntity() == null) return;
        JsonObject viewPicture = AppConfigHandler.getInstance().getDevConfigEntity().getAppViewConfig().getViewPicture();
        JsonObject asJsonObject = viewPicture == null ? null : gson.toJsonTree(viewPicture).getAsJsonObject();
        List<DevConfigEntity.DeviceBoxType> deviceBoxTypeS = AppConfigHandler.getInstance().getDeviceBoxTypeS();
        JsonObject recyclingType = AppConfigHandler.getInstance().getViewLanguages().getLanguageContent().getRecyclingType();
        // Nothing is labelled without a picture map, even when box types exist; this also keeps
        // asJsonObject non-null inside the loop.
        if (deviceBoxTypeS.size() > 0 && viewPicture != null) {
            for (int i = 0; i < deviceBoxTypeS.size(); i++) {
                DevConfigEntity.DeviceBoxType deviceBoxType = deviceBoxTypeS.get(i);
                // Skipped entries still use up their index, so a box type with an empty type list
                // leaves its slot with its previous image and text.
                if (deviceBoxType.getTypeList() == null || deviceBoxType.getTypeList().isEmpty()) continue;
                String typeCode = deviceBoxType.getTypeList().get(0).getCode();
                String typeName = deviceBoxType.getTypeList().get(0).getName();
                // A localized name from the language's recycling types replaces the configured
                // name when one exists for the code.
                if (!TextUtils.isEmpty(typeCode) && recyclingType != null && recyclingType.get(typeCode) != null) {
                    typeName = recyclingType.get(typeCode).getAsString();
                }
                String printBottlePath = "";
                if (asJsonObject.get(typeCode) != null) {
                    printBottlePath = asJsonObject.get(typeCode).getAsString();
                    // The file name keeps its leading slash. For example, a picture path ending in
                    // /img/pet.png gives /pet.png, so the cache path becomes
                    // BASE_CACHE_DIR/printer/pet.png.
                    String fileName = printBottlePath.substring(viewPicture.get(typeCode).getAsString().lastIndexOf("/"));
                    // 优先使用本地缓存的图片
                    String cachedPath = Constants.BASE_CACHE_DIR + File.separator + "printer" + fileName;
                    // If no cached file exists, Glide loads the configured path instead.
                    if (new File(cachedPath).exists()) {
                        printBottlePath = cachedPath;
                    }
                }
                if (i == 0) {
                    if (!TextUtils.isEmpty(printBottlePath)) {
                        mGlideRequestManager.load(printBottlePath).into(ivBottle);
                    }
                    tvPlastic.setText(typeName);
                    UserOrderHandler.getInstance().setTypeOneName(typeName);
                }
                if (i == 1) {
                    if (!TextUtils.isEmpty(printBottlePath)) {
                        mGlideRequestManager.load(printBottlePath).into(ivCans);
                    }
                    tvCans.setText(typeName);
                    llCans.setVisibility(View.VISIBLE);
                    UserOrderHandler.getInstance().setTypeTwoName(typeName);
                }
            }
        }
    }


    /**
     * Defaults to a dollar sign and is replaced only when the configuration supplies a currency;
     * the last value found stays in use for later amount texts.
     */
    private String currency = "$";

    /**
     * Applies the configured display rules to the total and info views and returns the current
     * currency symbol. Each of its three parts is skipped when the configuration, or the part of
     * it that the step needs, is absent.
     */
    private String displaySettleInfo() {
        if (AppConfigHandler.getInstance().getDevConfigEntity() != null && AppConfigHandler.getInstance().getDevConfigEntity().getCurrencySymbol() != null && AppConfigHandler.getInstance().getDevConfigEntity().getCurrencySymbol().getCurrency() != null) {
            currency = AppConfigHandler.getInstance().getDevConfigEntity().getCurrencySymbol().getCurrency();
        }

        if (AppConfigHandler.getInstance().getDevConfigEntity() != null && AppConfigHandler.getInstance().getDevConfigEntity().getAmountDisplayType() != null) {
            RvmLogger.i("amountDisplayType: " + JSON.toJSONString(AppConfigHandler.getInstance().getDevConfigEntity().getAmountDisplayType()));
            boolean amountDisplayPointsOpen = HardwareSettingHandler.isAmountDisplayPointsOpen();
            boolean amountDisplayDSROpen = HardwareSettingHandler.isAmountDisplayDSROpen();
            // With both amount modes on, the currency total and the points use their own views.
            // Otherwise the single view tvTotallView2 carries whichever mode is on, and it keeps
            // its previous visibility when neither is on.
            if (amountDisplayPointsOpen && amountDisplayDSROpen) {
                tvTotallView2.setVisibility(View.GONE);
                tvTotallView.setVisibility(View.VISIBLE);
                tvTotallView.setText(currency + "0.0");
                tvTotallFeeView.setVisibility(View.VISIBLE);
                tvTotallFeeView.setText("point:0");
            } else {
                tvTotallFeeView.setVisibility(View.GONE);
                tvTotallView.setVisibility(View.GONE);
                if (amountDisplayPointsOpen) {
                    tvTotallView2.setText("point:" + 0);
                    tvTotallView2.setVisibility(View.VISIBLE);

                }
                if (amountDisplayDSROpen) {
                    tvTotallView2.setText(currency + "0.0");
                    tvTotallView2.setVisibility(View.VISIBLE);
                }
            }
        }

        if (AppConfigHandler.getInstance().getDevConfigEntity() != null && AppConfigHandler.getInstance().getDevConfigEntity().getHardwareSetting() != null) {
            boolean displayBarcodeOpen = HardwareSettingHandler.isDisplayBarcodeOpen();
            boolean displayWeightOpen = HardwareSettingHandler.isDisplayWeightOpen();
            // With both read-outs on, the separate barcode and weight lines are used and the
            // weight line is handed to the logic handler for live updates. Otherwise the combined
            // line tvTotallInfo shows the one enabled value.
            if (displayBarcodeOpen && displayWeightOpen) {
                tvTotallInfo.setVisibility(View.GONE);
                Log.d("TAG", "displaySettleInfo: 两个都是open");
                L88LogicHandler.getInstance().setTvBottleWeight(tvBottleWeight);

            } else {
                tvBottleInfo.setVisibility(View.GONE);
                tvBottleWeight.setVisibility(View.GONE);
                if (displayBarcodeOpen) {
                    tvTotallInfo.setText("barcode:");
                    tvTotallInfo.setVisibility(View.VISIBLE);

                }
                // Only in weight mode is the combined line passed to the logic handler; with
                // barcode only, the handler keeps whatever weight view it had before.
                if (displayWeightOpen) {
                    tvTotallInfo.setText("weight:" + 0 + "g");
                    tvTotallInfo.setVisibility(View.VISIBLE);
                    L88LogicHandler.getInstance().setTvBottleWeight(tvTotallInfo);

                }
            }

        }
        return currency;
    }

    /**
     * Handles the finish button through a throttle keyed by this fragment's name with a 2000 ms
     * window.
     */
    @OnClick({R.id.llFinish})
    public void onViewClick(View view) {
        ThrottleUtils.throttle("UserDepositFragment", 2000, () -> {
            switch (view.getId()) {
                case R.id.llFinish:
                    Disposable currentTask = L88MotorHandler.getInstance().getDisposable();
                    // Finishing is allowed only when no motor task is pending (no disposable, or
                    // one already disposed), the workflow is READY_ONE and the door check passes.
                    // Each refused case only writes a log line.
                    if ((currentTask == null || currentTask.isDisposed()) && ClientConstant.currentWorkFlow == ClientConstant.WorkFlow.READY_ONE) {
                        if (L88LogicHandler.getInstance().isFinishCloseDoor()) {
                            this.finishDepositEnd();
                        } else {
                            RvmLogger.i("回收箱门未关闭，无法结束投递");
                        }
                    } else {
                        // Separates a wrong workflow state from a motor that is still running, so
                        // the log says which condition blocked the finish.
                        if (currentTask == null || currentTask.isDisposed()) {
                            RvmLogger.i("当前非等待投递状态，无法结束投递");
                        } else {
                            RvmLogger.i("电机正在运行中...");
                        }

                    }
                    break;
                default:
                    break;
            }
        });
    }


    /**
     * Ends the deposit session and is reached from the button, the countdown and the
     * FINISH_DepositEnd event. Any exception is logged and not rethrown, so callers never see a
     * failure.
     */
    public void finishDepositEnd() {
        // 不允许投递了
        L88LogicHandler.getInstance().setBottleDetecting(false);
        // While the machine is locked, the check device is left as it is.
        if (!L88LogicHandler.getInstance().isLockMachine()) {
            // 机器没有被锁定才去关闭
            L88LogicHandler.getInstance().setCloseCheckDevice(false);
        }
        RvmLogger.i("[UserDepositFragment.finishDepositEnd]：count bottles:" + TransactionHandler.getInstance().getCountBottle());
        RvmLogger.i("[UserDepositFragment.finishDepositEnd]：count cans:" + TransactionHandler.getInstance().getCountCan());

        try {
            // With no accepted bottle or can, the user goes back to screen 0 and the closing work
            // runs on a separate thread; otherwise screen 2 shows the result.
            if (TransactionHandler.getInstance().getCountCan() == 0 && TransactionHandler.getInstance().getCountBottle() == 0) {
                requireActivity().runOnUiThread(() -> {
                    RvmLogger.i("[UserDepositFragment.finishDepositEnd]：redirect to UserHomeFragment");
                    homeFragmentListener.skipToFragment(0);
                });

                // The donation record carries the current time in whole seconds, for example 12345
                // ms becomes 12. The timer and the recording are then stopped on this background
                // thread.
                new Thread(() -> {
                    // 发送订单处理
                    StatusHandler.getInstance().postUserDataToServer(1, System.currentTimeMillis() / 1000, StatusHandler.TransactionType.DONATE.name());
                    // 停止计时器
                    RxTimer.getInstance().stop();
                    //stop recording
                    CCTVVideoRecorder.getInstance().stopRecording();
                    // Rejected items alone still produce a delivery result and an IDLE status.
                    // Recycle data is cleared in both branches, after the reports in the first
                    // branch.
                    if (TransactionHandler.getInstance().getCountRejected() != 0) {
                        this.sendToTom();
                        // 发送空闲状态
                        this.sendStatusDataToThr();
                        // 清除回收数据
                        L88LogicHandler.getInstance().clearRecycleData();
                    } else {
                        L88LogicHandler.getInstance().clearRecycleData();
                    }
                }).start();

            } else {
                requireActivity().runOnUiThread(() -> {
                    RvmLogger.i("[UserDepositFragment.finishDepositEnd]：redirect to UserFinishFragment");
                    homeFragmentListener.skipToFragment(2);
                });
                // Box counts are added and FINISHING is sent before the workflow switches to
                // FINISH.
                this.sendBoxCapacityNum();
                StatusHandler.getInstance().sendTransactionStatus(StatusHandler.RvmStatus.FINISHING.name());
                L88LogicHandler.getInstance().setWorkFlow(ClientConstant.WorkFlow.FINISH);
            }
        } catch (Exception e) {
            RvmLogger.e("Exception: ", e);
        }
    }


    /**
     * Reports the machine as IDLE through the status handler.
     */
    private void sendStatusDataToThr() {
        StatusHandler.getInstance().sendTransactionStatus(StatusHandler.RvmStatus.IDLE.name());

    }

    /**
     * Adds the bottle count to the first box code and the can count to the others, on the UI
     * thread, as the deposit page shows box 0 as bottles and box 1 as cans. With a single box the
     * bottle count holds all accepted containers.
     */
    private void sendBoxCapacityNum() {
        requireActivity().runOnUiThread(() -> {
            List<DevConfigEntity.DeviceBoxType> deviceBoxTypeS = AppConfigHandler.getInstance().getDeviceBoxTypeS();
            for (int i = 0; i < deviceBoxTypeS.size(); i++) {
                // Example: with three box types, 5 bottles and 3 cans, the first box code gets +5
                // and each of the other two gets +3.
                BackendRequestHandler.getInstance().incrBoxCapacityNum(i == 0 ? TransactionHandler.getInstance().getCountBottle() : TransactionHandler.getInstance().getCountCan(), deviceBoxTypeS.get(i).getBoxCode());
            }
        });
    }


    /**
     * Sends the session's delivery result to the TomRobots service when that service is enabled.
     * If no user with a login type is known, it first queues a public-account login on the UI
     * thread. That login is not awaited: the delivery result is produced straight after, so it may
     * run before the user entity is stored.
     */
    private void sendToTom() {
        CommonUserEntity commonUserEntity = BackendRequestHandler.getInstance().getCommonUserEntity();
        if (commonUserEntity == null || commonUserEntity.getLoginType() == null) {
            // 没有登陆信息信息就去请求登录
            if (L88ThrHttpMethods.getInstance().checkOpenTomRobotsService()) {
                SubscriberOnNextListener2<CommonUserEntity> getUserInfoOnNext = new SubscriberOnNextListener2<CommonUserEntity>() {
                    @Override
                    public void onNext(CommonUserEntity entity) {
                        RvmLogger.i("[系统]请求登录 成功：" + entity);
                        // Later calls of this method check the stored entity, so one successful
                        // login avoids further login requests.
                        BackendRequestHandler.getInstance().setCommonUserEntity(entity);
                    }

                    @Override
                    public void onError(String message) {
                        RvmLogger.i("[系统]请求登录 错误：" + message);
                        // Failures reach other screens as an ERROR_RESULT event.
                        EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.ERROR_RESULT, message));
                    }
                };
                // 在UI线程执行 请求登录
                UIThreadHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The subscriber receives the activity and the listener above, whose
                        // onNext and onError decide what happens with the answer.
                        HttpMethods.getInstance().loginByPublicAccount(new ProgressSubscriber<>(getUserInfoOnNext, requireActivity()));

                    }
                });
            }
        }
        // Delivery results are produced even when the service is off; the callback checks the flag
        // again and then drops them.
        UserOrderHandler.getInstance().produceDeliveryResult((logicId, userDataJson) -> {
            if (L88ThrHttpMethods.getInstance().checkOpenTomRobotsService()) {
                // 开启了tomRobots服务
                StatusHandler.getInstance().postUserDataToTomRobots(userDataJson);
            }
        }, requireActivity(), false);
    }


    /**
     * Variant of the session end with a different order of steps. It clears the check device even
     * when the machine is locked, has no exception guard, and calls skipToFragment(2) directly on
     * the calling thread after reporting. In the empty case it clears recycle data before reading
     * the rejected count.
     */
    public void finishDepositEnd1() {
        // 不允许投递了
        L88LogicHandler.getInstance().setBottleDetecting(false);
        L88LogicHandler.getInstance().setCloseCheckDevice(false);
        if (TransactionHandler.getInstance().getCountCan() == 0 && TransactionHandler.getInstance().getCountBottle() == 0) {
            requireActivity().runOnUiThread(() -> homeFragmentListener.skipToFragment(0));
            new Thread(() -> {
                // 发送订单处理
                StatusHandler.getInstance().postUserDataToServer(1, System.currentTimeMillis() / 1000, StatusHandler.TransactionType.DONATE.name());
                // 停止计时器
                RxTimer.getInstance().stop();
                //stop recording
                CCTVVideoRecorder.getInstance().stopRecording();

                // 清除回收数据
                L88LogicHandler.getInstance().clearRecycleData();
                if (TransactionHandler.getInstance().getCountRejected() != 0) {
                    this.sendToTom();
                    // 发送空闲状态
                    this.sendStatusDataToThr();
                    L88LogicHandler.getInstance().clearRecycleData();
                } else {
                    L88LogicHandler.getInstance().clearRecycleData();
                }
            }).start();

        } else {
            this.sendBoxCapacityNum();
            StatusHandler.getInstance().sendTransactionStatus(StatusHandler.RvmStatus.FINISHING.name());

            L88LogicHandler.getInstance().setWorkFlow(ClientConstant.WorkFlow.FINISH);
            homeFragmentListener.skipToFragment(2);
        }
    }

    /**
     * Called by the countdown when it runs out; it ends the session without the motor, workflow
     * and door checks that the finish button applies.
     */
    @Override
    public void onTimeEnd() {
        this.finishDepositEnd();
    }

    /**
     * Handles event-bus messages. Each message id is tested separately, so a message runs only its
     * own branch.
     */
    @Override
    public void onMessageEvent(BasicMessageEvent messageEvent) {
        if (messageEvent.getMessage_id() == RVMEvent.UPDATE_BOTTLE_COUNT) {
            //刷新数量
            tvPlasticCount.setText(TransactionHandler.getInstance().getCountBottle() + "");
            tvCansCount.setText(TransactionHandler.getInstance().getCountCan() + "");
            tvRejectCount.setText(TransactionHandler.getInstance().getCountRejected() + "");
            RvmLogger.i("[UserDepositFragment.onMessageEvent]：UPDATE_BOTTLE_COUNT countBottle=" + TransactionHandler.getInstance().getCountBottle() + ", countCan=" + TransactionHandler.getInstance().getCountCan() + ", countRejected=" + TransactionHandler.getInstance().getCountRejected() + ", voucherAmount=" + TransactionHandler.getInstance().getVoucherAmount());
            // With barcode detection off, the total is built from the order handler's entries, and
            // each entry with a positive count adds its price once. Example: prices 0.10 (count 3)
            // and 0.25 (count 0) give 0.10, shown as $0.10 and point:10.
            if (HardwareSettingHandler.disabledBarcodeDetection()) {
                double totalPrice = 0.00;
                Collection<RubbishPostEntity> rubbishPostEntities = UserOrderHandler.getInstance().getRubbishPostEntityMap().values();
                for (RubbishPostEntity rubbishPostEntity : rubbishPostEntities) {
                    if (rubbishPostEntity.getCount() <= 0) continue;
                    totalPrice = CalcUtil.add(rubbishPostEntity.getPrice(), totalPrice);
                }
                tvTotallView.setText(currency + String.format("%.2f", totalPrice));
                tvTotallFeeView.setText("point:" + (Math.round(totalPrice * 100)));
                // In single-mode display only one of the two flags is on, so tvTotallView2 ends
                // with that mode's text; with both on, the view is hidden anyway.
                if (HardwareSettingHandler.isAmountDisplayPointsOpen()) {
                    tvTotallView2.setText("point:" + (Math.round(totalPrice * 100)));

                }
                if (HardwareSettingHandler.isAmountDisplayDSROpen()) {
                    tvTotallView2.setText(currency + String.format("%.2f", totalPrice));

                }
            } else {
                // Otherwise the voucher amount is shown. Points are the amount times 100, rounded;
                // for example, 1.20 gives point:120.
                tvTotallView.setText(currency + String.format("%.2f", TransactionHandler.getInstance().getVoucherAmount()));
                tvTotallFeeView.setText("point:" + (Math.round(TransactionHandler.getInstance().getVoucherAmount().doubleValue() * 100)));
                if (HardwareSettingHandler.isAmountDisplayDSROpen()) {
                    tvTotallView2.setText(currency + String.format("%.2f", TransactionHandler.getInstance().getVoucherAmount()));

                }
                if (HardwareSettingHandler.isAmountDisplayPointsOpen()) {
                    tvTotallView2.setText("point:" + (Math.round(TransactionHandler.getInstance().getVoucherAmount().doubleValue() * 100)));
                }
            }
        }
        if (messageEvent.getMessage_id() == BasicEvent.RESET_TIMER) {
            RxTimer.getInstance().resetCurrentTimer(false);
        }

        if (messageEvent.getMessage_id() == RVMEvent.FINISH_DepositEnd) {
            LogHandler.d("[UserDepositFragment.FINISH_DepositEnd] got to finish screen");
            this.finishDepositEnd();
        }
        // A language change relabels the finish button and the slot names with two trailing
        // spaces; a name missing for a code leaves the current text.
        if (messageEvent.getMessage_id() == BasicEvent.CHANGE_LAN) {
            DevConfigEntity.AppViewConfig.ViewLanguages viewLanguages = AppConfigHandler.getInstance().getViewLanguages();
            tvFinish.setText(viewLanguages.getLanguageContent().getFinishButton() + "  ");
            List<DevConfigEntity.DeviceBoxType> deviceBoxTypeS = AppConfigHandler.getInstance().getDeviceBoxTypeS();
            JsonObject recyclingType = AppConfigHandler.getInstance().getViewLanguages().getLanguageContent().getRecyclingType();
            // Throws if there are no box types or the first one has an empty type list.
            if (recyclingType == null) return;
            String typeOneCode = deviceBoxTypeS.get(0).getTypeList().get(0).getCode();
            // getStringSafely rejects a missing or JSON-null code before the direct get below
            // reads the same key.
            if (!TextUtils.isEmpty(getStringSafely(recyclingType, typeOneCode)))
                tvPlastic.setText(recyclingType.get(typeOneCode).getAsString() + "  ");

            // The can slot is relabelled only when a second box type with at least one type
            // exists.
            if (deviceBoxTypeS.size() > 1 && !deviceBoxTypeS.get(1).getTypeList().isEmpty()) {
                String typeTwoCode = deviceBoxTypeS.get(1).getTypeList().get(0).getCode();
                if (!TextUtils.isEmpty(getStringSafely(recyclingType, typeTwoCode)))
                    tvCans.setText(recyclingType.get(typeTwoCode).getAsString() + "  ");

            }
            // The reject label comes from the fixed key reject; an empty value leaves the label
            // unchanged.
            String reject = getStringSafely(recyclingType, "reject");
            if (!TextUtils.isEmpty(reject)) tvReject.setText(reject);


        }
        // Barcode and weight texts always go to the separate lines and, when that read-out is
        // enabled, also to the combined line; visibility decides which one the user sees.
        if (messageEvent.getMessage_id() == RVMEvent.DISPLAY_BAR_CODE) {
            tvBottleInfo.setText(messageEvent.getContent());
            if (HardwareSettingHandler.isDisplayBarcodeOpen()) {
                tvTotallInfo.setText(messageEvent.getContent());
            }
        }
        if (messageEvent.getMessage_id() == RVMEvent.WEIGHT_CODE) {
            tvBottleWeight.setText(messageEvent.getContent());
            if (HardwareSettingHandler.isDisplayWeightOpen()) {
                tvTotallInfo.setText(messageEvent.getContent());
            }

        }
        // AI results are only logged here.
        if (messageEvent.getMessage_id() == BasicEvent.AI_RESULT) {
            Containers containers = (Containers) messageEvent.getObject();
            RvmLogger.i("result" + JSON.toJSONString(containers));
        }
    }


    /**
     * Returns the string for the key, or an empty string when the object is null or the key is
     * absent or holds JSON null.
     */
    public static String getStringSafely(JsonObject json, String key) {
        if (json != null && json.has(key) && !json.get(key).isJsonNull()) {
            return json.get(key).getAsString();
        } else {// 处理key不存在的情况
            return "";
        }
    }

}
