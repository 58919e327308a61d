/*
 * Runs a timed three-step machine cleaning guide over the activity content, with manual conveyor
 * and door controls and a live view of four light sensors. showDialog creates the one tracked
 * instance and turns the inside lamp on. onCreateView builds the control grids and sensor rows,
 * starts a countdown, and loads the first step's tip and image or video into a banner. Each press
 * of the next button, or each countdown expiry, advances one step; on the last step it instead
 * ends maintenance mode, runs a machine status check and calls dismissDialog, which stops the
 * countdown and turns the lamp off. While the fragment is started, EventBus results refresh the
 * sensor rows.
 */
package com.caltevex.velrabex.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;
import com.bumptech.glide.RequestManager;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.LocalVImageHolderView;
import com.caltevex.velrabex.R;
import com.caltevex.velrabex.fragment.maintenance.DevStatusAdapter;
import com.caltevex.velrabex.fragment.maintenance.RecycleGridDivider;
import com.caltevex.velrabex.fragment.maintenance.UnitAdapter;
import com.caltevex.velrabex.handler.L88CheckStatusHandler;
import com.caltevex.velrabex.handler.L88LogicHandler;
import com.caltevex.velrabex.handler.L88MotorHandler;
import com.caltevex.velrabex.handler.SystemFuncHandler;
import com.caltevex.velrabex.handler.logic.HardwareSettingHandler;
import com.caltevex.velrabex.handler.logic.LogHandler;
import com.caltevex.velrabex.handler.thirdpary.ThrMachineInfo;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;
import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.entity.PeripheralStatusEntity;
import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;

import eu.velrabex.base.logging.RvmLogger;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import caltevex.velrabex.base.common.EventType.BasicEvent;
import caltevex.velrabex.base.entity.AdEntity;
import caltevex.velrabex.base.entity.UnitEntity;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.utils.RxTimer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MachineClearingFragment extends DialogFragment implements View.OnClickListener, RxTimer.OnTimeCounterListener {
    /**
     * The instance last opened by showDialog, kept static so dismissDialog can close it from
     * anywhere; null when none is tracked.
     */
    static MachineClearingFragment shownInstance;
    RecyclerView InsertBarcodeControl, RvDoorControl, sensorStatusRv;
    UnitAdapter InsertBarcodeAdapter, doorControlAdapter;
    DevStatusAdapter SensorStatusAdapter;
    View sensorStatussView;
    TextView tvQrCodeLogin, tvTimer, tvFinish;
    ConvenientBanner cBanner;
    List<UnitEntity> SensorStatusEntities = new ArrayList<>();
    List<UnitEntity> InsertBarcodeEntities = new ArrayList<>();
    List<UnitEntity> doorControlEntities = new ArrayList<>();

    /**
     * Every banner holder the current page creators have made, collected so their video playback
     * can be stopped when the step media changes or the fragment is destroyed.
     */
    private List<LocalVImageHolderView> cBannerHolders = new ArrayList<>();

    /**
     * Stops playback on each collected holder but leaves the list intact; callers that rebuild the
     * pages clear it themselves.
     */
    public void closeAllBannerHolders() {
        for (LocalVImageHolderView holder : cBannerHolders) {
            holder.stopVideo();
        }
    }

    /**
     * The running conveyor pulse sequence from startTrack, kept so a new sequence or teardown can
     * cancel it.
     */
    private Disposable disposable;
    /**
     * Sensor values seen on the previous initSensorStatus call, used to update only the rows that
     * changed.
     */
    private boolean lastLightSensor1;
    private boolean lastLightSensor2;
    private boolean lastLightSensor3;
    private boolean lastLightSensor4;
    private RequestManager mGlideRequestManager;
    private final String[] stepTips = {
            "Step1\nClean Barcode reader",
            "Step2\nClean Conveyor",
            "Step3\nClean Eye-light"
    };

    /**
     * Image source per step, either a URL string or a drawable resource id, filled in
     * initFirstStep and indexed by currentStep.
     */
    private Object[] stepImages;
    /**
     * Zero-based index of the step on screen; clickFinish moves it from 0 to 2.
     */
    private int currentStep = 0;
    private static final int TOTAL_STEPS = 3;
    /**
     * Backing list for the banner pages; loadStepMedia refills it with at most one entry per step.
     */
    List<AdEntity> bannerList = new ArrayList<>();

    /**
     * Called by a holder when its media has played for the given duration. With the single page
     * that loadStepMedia builds, position 0 is also the last index, so the page is refreshed
     * instead of advanced, and its media starts again.
     */
    private void handleAdTurn(int position, long duration) {
        cBanner.postDelayed(() -> {
            // Re-checked because the runnable fires after the delay, when the view may already be
            // gone.
            if (cBanner != null) {
                if (position < (bannerList.size() - 1)) {
                    cBanner.setCurrentItem(position + 1, false); // 跳转到下一页
                } else {
                    cBanner.notifyDataSetChanged();
                }
            }
        }, duration);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering only while started means sensor events arrive only while the fragment is
        // visible; the check avoids EventBus rejecting a second registration of the same
        // subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown stops video, page turning and any conveyor pulse sequence, so nothing keeps
        // driving media or the motor once the fragment is gone.
        closeAllBannerHolders();
        cBanner.stopTurning();
        // Repeats the onStop unregister in case the fragment is destroyed without passing through
        // onStop.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        stopCountdown();
    }

    public static MachineClearingFragment newInstance() {
        return new MachineClearingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHandler.d("[MachineClearingFragment.onCreateView]");
        View v = inflater.inflate(R.layout.dialog_machine_clearing, container, false);
        InsertBarcodeControl = v.findViewById(R.id.InsertBarcodeControl);
        RvDoorControl = v.findViewById(R.id.rv_door_control);
        sensorStatussView = v.findViewById(R.id.SensorStatus);
        tvQrCodeLogin = v.findViewById(R.id.tvQrCodeLogin);
        tvTimer = v.findViewById(R.id.tvTimer);
        cBanner = v.findViewById(R.id.cBanner);
        tvFinish = v.findViewById(R.id.tvFinish);
        // The button starts on the next-step label; clickFinish swaps it to the finish label on
        // the last step.
        tvFinish.setText(getI18NString("CLEAN_DIALOG_NEXT", R.string.finish));
        v.findViewById(R.id.ivCancel).setOnClickListener(this);
        v.findViewById(R.id.llFinish).setOnClickListener(this);
        // Clickable root takes touches, so taps inside the panel don't pass through to the views
        // beneath it in the content container.
        v.requestFocus();
        v.setClickable(true);
        // Must run before initFirstStep, because it gives the banner its layout manager and page
        // creator before the first step's media is loaded.
        initFram();
        // Starts the countdown shown in tvTimer at 180 with this fragment as listener, so expiry
        // reaches onTimeEnd.
        RxTimer.getInstance().start(tvTimer, 180, "MachineClearingFragment", this);
        initFirstStep();
        return v;
    }

    /**
     * Builds the per-step images and tips, then shows step 0. Each of the first three images comes
     * from the hardware settings URL, or the bundled drawable when that URL is null. When the
     * third-party API is open, any non-null settings URL and any available translated title
     * overrides that step's entry.
     */
    private void initFirstStep() {
        stepImages = new Object[]{
                HardwareSettingHandler.getCleanStep1Url() == null ? R.mipmap.ad : HardwareSettingHandler.getCleanStep1Url(),
                HardwareSettingHandler.getCleanStep2Url() == null ? R.mipmap.ad : HardwareSettingHandler.getCleanStep2Url(),
                HardwareSettingHandler.getCleanStep3Url() == null ? R.mipmap.ad : HardwareSettingHandler.getCleanStep3Url(),
                R.mipmap.ad,
        };

        if (L88ThrHttpMethods.getInstance().checkOpenThirdApi()) {

            if (ThrMachineInfo.settingsMap != null) {
                if (ThrMachineInfo.settingsMap.getCleanStep1Url() != null) {
                    stepImages[0] = ThrMachineInfo.settingsMap.getCleanStep1Url();
                }
                if (ThrMachineInfo.settingsMap.getCleanStep2Url() != null) {
                    stepImages[1] = ThrMachineInfo.settingsMap.getCleanStep2Url();
                }
                if (ThrMachineInfo.settingsMap.getCleanStep3Url() != null) {
                    stepImages[2] = ThrMachineInfo.settingsMap.getCleanStep3Url();
                }
            }

            if(ThrMachineInfo.hasTranslation(ThrMachineInfo.T_CLEAN_DIALOG_STEP1_TITLE)){
                stepTips[0] = ThrMachineInfo.getTranslation(ThrMachineInfo.T_CLEAN_DIALOG_STEP1_TITLE);
            }

            if(ThrMachineInfo.hasTranslation(ThrMachineInfo.T_CLEAN_DIALOG_STEP2_TITLE)){
                stepTips[1] = ThrMachineInfo.getTranslation(ThrMachineInfo.T_CLEAN_DIALOG_STEP2_TITLE);
            }

            if(ThrMachineInfo.hasTranslation(ThrMachineInfo.T_CLEAN_DIALOG_STEP3_TITLE)){
                stepTips[2] = ThrMachineInfo.getTranslation(ThrMachineInfo.T_CLEAN_DIALOG_STEP3_TITLE);
            }
        }

        // Uses currentStep rather than 0, so the shown step always matches the index clickFinish
        // advances.
        tvQrCodeLogin.setText(stepTips[currentStep]);
        loadStepMedia(stepImages[currentStep]);
    }

    /**
     * Replaces the banner content with one page for the given media. A string becomes one entry
     * holding both its URL and the local file path that SystemFuncHandler resolves for it; a
     * resource id becomes one entry holding the id as text and no local path. Any other type
     * leaves the list empty.
     */
    private void loadStepMedia(Object media) {
        // Old holders are stopped and forgotten first, so a video from the previous step doesn't
        // keep playing and isn't stopped twice later.
        closeAllBannerHolders();
        cBannerHolders.clear();
        bannerList.clear();

        RvmLogger.i("加载网络资源：" + media);
        if (media instanceof String) {
            String localFilePath = SystemFuncHandler.getInstance().getLocalFilePath((String) media);
            String mediaUrl = (String) media;
            if (mediaUrl.endsWith(".mp4")) {
                bannerList.add(new AdEntity(1, "app-screen", mediaUrl, localFilePath));
            } else {
                bannerList.add(new AdEntity(1, "app-screen", mediaUrl, localFilePath));
            }
        } else if (media instanceof Integer) {
            bannerList.add(new AdEntity(1, "app-screen", String.valueOf(media), null));
        }

        // A fresh creator is set with each step; each holder it makes is tracked in cBannerHolders
        // and reports play completion to handleAdTurn.
        cBanner.setPages(new CBViewHolderCreator() {
            @Override
            public Holder createHolder(View itemView) {
                LocalVImageHolderView holderView = new LocalVImageHolderView(itemView, new int[]{1});
                holderView.setCallback((position, duration) -> handleAdTurn(position, duration));
                cBannerHolders.add(holderView);
                return holderView;
            }

            @Override
            public int getLayoutId() {
                return R.layout.banner_item;
            }
        }, bannerList);
        cBanner.notifyDataSetChanged();
        // Without animation, always start the new step on its first page.
        cBanner.setCurrentItem(0, false);
    }

    /**
     * Sets up the banner, the belt and door control grids, and the sensor rows. Entity lists are
     * filled only when empty and adapters created only when null, so a second call reuses them
     * instead of adding duplicate rows.
     */
    private void initFram() {
        // Horizontal scrolling is disabled so staff can't swipe pages; pages change only through
        // handleAdTurn.
        LinearLayoutManager mH = new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public boolean canScrollHorizontally() {
                return false; // 禁用水平滑动
            }
        };

        cBanner.setLayoutManager(mH);
        cBanner.setPages(new CBViewHolderCreator() {
            @Override
            public Holder createHolder(View itemView) {
                LocalVImageHolderView holderView = new LocalVImageHolderView(itemView, new int[]{1});
                holderView.setCallback((position, duration) -> handleAdTurn(position, duration));
                cBannerHolders.add(holderView);
                return holderView;
            }
            
            @Override
            public int getLayoutId() {
                return R.layout.banner_item;
            }
        }, bannerList);

        sensorStatusRv = sensorStatussView.findViewById(R.id.rvHardWareInfo);
        if (InsertBarcodeEntities.isEmpty()) {
            // Motor entries use unit type 1 with unit numbers 0, 3 and 55 for stop, forward and
            // reverse; SimpleItmeChildClick routes by these numbers.
            InsertBarcodeEntities.add(new UnitEntity(0, 1, getI18NString("CLEAN_DIALOG_BELT_STOP", R.string.belt_stop)));
            InsertBarcodeEntities.add(new UnitEntity(3, 1, getI18NString("CLEAN_DIALOG_BELT_FORWARD", R.string.belt_forward)));
            InsertBarcodeEntities.add(new UnitEntity(55, 1, getI18NString("CLEAN_DIALOG_BELT_REVERSE", R.string.belt_reverse)));
        }
        if (InsertBarcodeAdapter == null) {
            InsertBarcodeAdapter = new UnitAdapter(R.layout.item_unit, InsertBarcodeEntities);
            // Three columns so the three belt buttons fill one row.
            InsertBarcodeControl.setLayoutManager(new GridLayoutManager(requireActivity(), 3));
            InsertBarcodeControl.setAdapter(InsertBarcodeAdapter);
        }

        InsertBarcodeControl.addOnItemTouchListener(new OnItemChildClickListener() {
            @Override
            public void onSimpleItemChildClick(@NonNull BaseQuickAdapter baseQuickAdapter, @NonNull View view, int position) {
                SimpleItmeChildClick(position, InsertBarcodeEntities);
            }
        });

        if (doorControlEntities.isEmpty()) {
            // Door entries use unit type 5, and the unit number is passed straight to openL88Door.
            doorControlEntities.add(new UnitEntity(0, 5, getI18NString("CLEAN_DIALOG_UNLOCK_UPPER_DOOR", R.string.lock_upper_door)));
            doorControlEntities.add(new UnitEntity(1, 5, getI18NString("CLEAN_DIALOG_UNLOCK_LOWER_DOOR", R.string.lock_lower_door)));
        }

        if (doorControlAdapter == null) {
            doorControlAdapter = new UnitAdapter(R.layout.item_unit, doorControlEntities);
            RvDoorControl.setLayoutManager(new GridLayoutManager(requireActivity(), 2));
            RvDoorControl.setAdapter(doorControlAdapter);
        }

        RvDoorControl.addOnItemTouchListener(new OnItemChildClickListener() {
            @Override
            public void onSimpleItemChildClick(@NonNull BaseQuickAdapter baseQuickAdapter, @NonNull View view, int position) {
                SimpleItmeChildClick(position, doorControlEntities);
            }
        });

        // Reads the current peripheral snapshot so the sensor rows show real values before any
        // status event arrives.
        PeripheralStatusEntity peripheralStatusEntity = L88LogicHandler.getPeripheralStatusEntity();
        initSensorStatus(peripheralStatusEntity);
    }

    /**
     * Forwards the unit number to the conveyor only when it is 0 to 5 or 55; any other number is
     * ignored.
     */
    private void processBeltMotorAction(int unitNo) {
        if (unitNo == 0 || unitNo == 1 || unitNo == 2 || unitNo == 3 || unitNo == 4 || unitNo == 5 || unitNo == 55) {
            L88MotorHandler.getInstance().setActionForConveyorUnit(unitNo);
        }
    }

    /**
     * Dispatches a tapped control row by its unit type and number. Type 1 with number 3 runs the
     * pulse sequence in startTrack; other type 1 numbers, for example 55 for reverse or 0 for
     * stop, go to processBeltMotorAction. Type 5 opens the door with that number.
     */
    private void SimpleItmeChildClick(int position, List<UnitEntity> UnitEntities) {
        //电机
        if (UnitEntities.get(position).getUnit_type() == 1) {
            if (UnitEntities.get(position).getUnit_no() == 3) {
                startTrack();
            } else {
                processBeltMotorAction(UnitEntities.get(position).getUnit_no());
            }
        }

        if (UnitEntities.get(position).getUnit_type() == 5) {
            RvmHelper.getInstance().openL88Door(UnitEntities.get(position).getUnit_no());
        }
    }

    /**
     * Sends conveyor codes 3, 2 and 1 at 0, 100 and 200 ms. Trace: the first tick sees 3, sends 3
     * and stores 2; the second sends 2 and stores 1; the third sends 1 and stores 0. take(3) ends
     * the sequence there.
     */
    public void startTrack() {
        RvmLogger.i("[系统]开始传送带加速过程");
        // Any earlier sequence is cancelled first, so two sequences never send their codes in
        // between each other.
        stopCountdown();
        final int totalPulses = 3;
        // Holder kept because the lambda can't change a local variable; it is only touched from
        // the interval's callbacks.
        AtomicReference<Integer> timer = new AtomicReference<>(3);
        disposable = Observable.interval(0, 100, TimeUnit.MILLISECONDS)
                .take(totalPulses)
                .subscribe(i -> {
                    if (timer.get() > 0) {
                        L88MotorHandler.getInstance().setActionForConveyorUnit(Math.toIntExact(timer.get()));
                    }
                    timer.getAndSet(timer.get() - 1);
                });
    }

    /**
     * Safe to call repeatedly or before any sequence has started.
     */
    public void stopCountdown() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * Cancels a running pulse sequence before sending 0, so a late pulse can't restart the belt
     * after the stop.
     */
    public void stopActionForConveyorUnit() {
        RvmLogger.i("[系统]stopActionForConveyorUnit");
        stopCountdown();
        L88MotorHandler.getInstance().setActionForConveyorUnit(0);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Re-reads the sensors when the fragment becomes visible, so the rows don't show values
        // from before it was hidden.
        if (menuVisible) {
            PeripheralStatusEntity peripheralStatusEntity = L88LogicHandler.getPeripheralStatusEntity();
            initSensorStatus(peripheralStatusEntity);
        }
    }

    /**
     * Returns the third-party translation for the key when the third-party API is open and has
     * one; otherwise returns the Android string resource. The fragment must be attached for
     * getString to work.
     */
    private String getI18NString(String key, int resId) {
        if (L88ThrHttpMethods.getInstance().checkOpenThirdApi() && ThrMachineInfo.hasTranslation(key)) {
            return ThrMachineInfo.getTranslation(key);
        }
        return getString(resId);
    }

    /**
     * The first call, with the row list empty, builds four rows from the given snapshot in sensor
     * order 1 to 4 and hands them to the adapter. Later calls compare each sensor with the value
     * from the previous call and rewrite only rows that differ. For example, if only sensor 3
     * switched from off to on, only row 2 is updated.
     */
    private void initSensorStatus(PeripheralStatusEntity peripheralStatusEntity) {
        boolean lightSensor1Activated = peripheralStatusEntity.isLightSensor1Activated();
        boolean lightSensor2Activated = peripheralStatusEntity.isLightSensor2Activated();
        boolean lightSensor3Activated = peripheralStatusEntity.isLightSensor3Activated();
        boolean lightSensor4Activated = peripheralStatusEntity.isLightSensor4Activated();
        // The adapter is created lazily here because this method may run before any other code has
        // set up the sensor grid.
        if (SensorStatusAdapter == null) {
            SensorStatusAdapter = new DevStatusAdapter(R.layout.item_p_status, SensorStatusEntities);
            sensorStatusRv.setLayoutManager(new GridLayoutManager(requireActivity(), 4));
            sensorStatusRv.addItemDecoration(new RecycleGridDivider(30));
            sensorStatusRv.setAdapter(SensorStatusAdapter);
        }
        if (SensorStatusEntities.isEmpty()) {
            SensorStatusEntities.add(new UnitEntity(1, getI18NString("CLEAN_DIALOG_LIGHT_1", R.string.light_sensor_1), lightSensor1Activated ? getI18NString("CLEAN_DIALOG_ON", R.string.ON) : getI18NString("CLEAN_DIALOG_OFF", R.string.OFF)));
            SensorStatusEntities.add(new UnitEntity(1, getI18NString("CLEAN_DIALOG_LIGHT_2", R.string.light_sensor_2), lightSensor2Activated ? getI18NString("CLEAN_DIALOG_ON", R.string.ON) : getI18NString("CLEAN_DIALOG_OFF", R.string.OFF)));
            SensorStatusEntities.add(new UnitEntity(1, getI18NString("CLEAN_DIALOG_LIGHT_3", R.string.light_sensor_3), lightSensor3Activated ? getI18NString("CLEAN_DIALOG_ON", R.string.ON) : getI18NString("CLEAN_DIALOG_OFF", R.string.OFF)));
            SensorStatusEntities.add(new UnitEntity(1, getI18NString("CLEAN_DIALOG_LIGHT_4", R.string.light_sensor_4), lightSensor4Activated ? getI18NString("CLEAN_DIALOG_ON", R.string.ON) : getI18NString("CLEAN_DIALOG_OFF", R.string.OFF)));
            SensorStatusAdapter.setNewData(SensorStatusEntities);
        } else {
            if (lightSensor1Activated != lastLightSensor1 ||
                    lightSensor2Activated != lastLightSensor2 ||
                    lightSensor3Activated != lastLightSensor3 ||
                    lightSensor4Activated != lastLightSensor4) {
                // 只更新变化的传感器状态
                if (lightSensor1Activated != lastLightSensor1) {
                    updateSensorStatus(0, lightSensor1Activated, SensorStatusEntities, SensorStatusAdapter);
                }
                if (lightSensor2Activated != lastLightSensor2) {
                    updateSensorStatus(1, lightSensor2Activated, SensorStatusEntities, SensorStatusAdapter);
                }
                if (lightSensor3Activated != lastLightSensor3) {
                    updateSensorStatus(2, lightSensor3Activated, SensorStatusEntities, SensorStatusAdapter);
                }
                if (lightSensor4Activated != lastLightSensor4) {
                    updateSensorStatus(3, lightSensor4Activated, SensorStatusEntities, SensorStatusAdapter);
                }
            }
        }

        // 更新上次状态
        lastLightSensor1 = lightSensor1Activated;
        // Saved on every call, including the first, so the next comparison is against what the
        // rows now show.
        lastLightSensor2 = lightSensor2Activated;
        lastLightSensor3 = lightSensor3Activated;
        lastLightSensor4 = lightSensor4Activated;
    }

    /**
     * Delivered on the main thread, so the adapter updates below run on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BasicMessageEvent event) {
        switch (event.getMessage_id()) {
            case BasicEvent.DEBUG_MESSAGE:
                CmdResultEntity cmdResult = (CmdResultEntity) event.getObject();
                // Only command results with function code -55 trigger a refresh; the event object
                // is assumed to be a CmdResultEntity for this message id.
                if (cmdResult.getFunc_code() == -55) {
                    // Status is re-read from L88LogicHandler instead of the event, so the rows and
                    // the log line reflect the same current snapshot.
                    PeripheralStatusEntity peripheralStatusEntity = L88LogicHandler.getPeripheralStatusEntity();
                    initSensorStatus(peripheralStatusEntity);
                    LogHandler.info(String.format("[MachineClearingFragment] processPeripheralStatus: LightSensor - S1: %s, S2: %s, S3: %s, S4: %s",
                            peripheralStatusEntity.isLightSensor1Activated() ? "ON" : "OFF",
                            peripheralStatusEntity.isLightSensor2Activated() ? "ON" : "OFF",
                            peripheralStatusEntity.isLightSensor3Activated() ? "ON" : "OFF",
                            peripheralStatusEntity.isLightSensor4Activated() ? "ON" : "OFF"
                    ), false);
                }
                break;
        }
    }

    /**
     * Out-of-range positions are ignored. The payload passed with the change notice lets the
     * adapter rebind the row partly instead of in full.
     */
    private void updateSensorStatus(int position, boolean isActivated, List<UnitEntity> entities, DevStatusAdapter adapter) {
        if (position >= 0 && position < entities.size()) {
            UnitEntity entity = entities.get(position);
            entity.setValue(isActivated ? getI18NString("CLEAN_DIALOG_ON", R.string.ON) : getI18NString("CLEAN_DIALOG_OFF", R.string.OFF));
            adapter.notifyItemChanged(position, "STATUS_CHANGED");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the title bar before the dialog shows its content.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Removes any open instance, which turns the lamp off, then turns the inside lamp on, so it
     * stays on while the dialog shows.
     */
    public static void showDialog(FragmentActivity fragmentActivity) {
        dismissDialog();
        // Must come after dismissDialog, which switches the lamp off.
        L88CheckStatusHandler.getInstance().powerOnInsideLamp(true);
        FragmentManager fm = fragmentActivity.getSupportFragmentManager();
        shownInstance = newInstance();
        FragmentTransaction mFragTransaction = fm.beginTransaction();
        mFragTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Commit allowing state loss, so opening after the activity saved its state doesn't throw;
        // the transaction is added to the back stack.
        mFragTransaction.add(android.R.id.content, shownInstance).addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Can be called whether or not an instance is shown; the countdown is stopped and the lamp
     * turned off in either case.
     */
    public static void dismissDialog() {
        RxTimer.getInstance().stop();
        L88CheckStatusHandler.getInstance().powerOnInsideLamp(false);
        if (shownInstance != null) {
            shownInstance.dismissAllowingStateLoss();
            // Cleared so a later showDialog or dismissDialog doesn't act on a dismissed instance.
            shownInstance = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivCancel) {
            // Cancel ends the whole process at once, skipping any remaining steps.
            finishCleanProcess();
        }
        if (v.getId() == R.id.llFinish) {
            clickFinish();
        }
    }

    /**
     * Advances one step, or finishes when already on the last. Trace: presses move currentStep 0
     * to 1 to 2, and a press on step 2 finishes. The countdown is restarted at 180 first, so each
     * step gets the full time.
     */
    private void clickFinish() {
        RxTimer.getInstance().start(tvTimer, 180, "MachineClearingFragment", this);
        if (currentStep == TOTAL_STEPS - 1) {
            finishCleanProcess();
        } else {
            currentStep++;
            tvQrCodeLogin.setText(stepTips[currentStep]);
            loadStepMedia(stepImages[currentStep]);
            // Reaching the last step relabels the button, since the next press will finish.
            if (currentStep == 2) {
                tvFinish.setText(getI18NString("CLEAN_DIALOG_FINISH", R.string.finish));
            }
        }
    }

    /**
     * Clears the first-login-to-debug and maintenance-mode flags before the status check runs. The
     * check is called while the fragment is still attached, because requireActivity would throw
     * after dismissDialog.
     */
    private void finishCleanProcess() {
        ClientConstant.IsFirstLoginToDebug = false;
        ClientConstant.isRunInMaintenanceModel = false;
        L88CheckStatusHandler.getInstance().checkMachineStatus(requireActivity());
        dismissDialog();
    }

    @Override
    public void onTimeEnd() {
        clickFinish();
    }
}
