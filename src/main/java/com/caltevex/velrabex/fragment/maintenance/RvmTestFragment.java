/*
 * Builds a maintenance test page with grids of buttons for the conveyor, sorter, compactor, doors,
 * scanners, weighing, lights, fans, ozone and other hardware, and echoes the machine's replies
 * into a scrolling text log. Each button is a UnitEntity. Its unit type picks a branch in
 * getClick, and its unit number is passed as the argument to singletons such as L88MotorHandler
 * and RvmHelper. Replies arrive later through onMessageEvent, keyed by function code, and every
 * branch writes into the shared stringBuilder, which displayDebugInfo trims to thirty lines before
 * showing it. Longer jobs keep their own state in fields: a timed conveyor cycle on
 * conveyorHandler, a ten-second barcode read window, a stepped conveyor ramp and a 20 ms compactor
 * phase-current poll; the ramp, cycle and poll are stopped when the view is destroyed.
 */
package com.caltevex.velrabex.fragment.maintenance;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.google.gson.JsonObject;
import com.caltevex.logger.Logger;
import com.caltevex.velrabex.R;
import com.caltevex.velrabex.activity.CameraActivity;
import com.caltevex.velrabex.activity.Maintenance2Activity;
import com.caltevex.velrabex.dialog.PrintTicketPreviewFragment;
import com.caltevex.velrabex.handler.AppConfigHandler;
import com.caltevex.velrabex.handler.CCTVVideoRecorder;
import com.caltevex.velrabex.handler.L88CheckStatusHandler;
import com.caltevex.velrabex.handler.L88MotorHandler;
import com.caltevex.velrabex.handler.logic.dimension.BarcodeValidator;
import com.caltevex.velrabex.http.L88HttpMethods;
import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;
import com.caltevex.yyyiotlib.serial.manager.communication.Recycling2SerialPort;
import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;
import com.caltevex.yyyiotlib.serial.manager.helper.SerialTestManager;

import eu.velrabex.base.logging.RvmLogger;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import caltevex.velrabex.base.BaseFragment;
import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.common.EventType.BasicEvent;
import caltevex.velrabex.base.entity.BarCodeInfo;
import caltevex.velrabex.base.entity.Containers;
import caltevex.velrabex.base.entity.DevConfigEntity;
import caltevex.velrabex.base.entity.UnitEntity;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.http.HttpMethods;
import caltevex.velrabex.base.http.subscribers.ProgressSubscriber;
import caltevex.velrabex.base.http.subscribers.SubscriberOnNextListener2;
import caltevex.velrabex.base.service.ContainersCallback;
import caltevex.velrabex.base.utils.StringUtil;
import caltevex.velrabex.base.utils.ThreadManager;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Its ContainersCallback onComplete only logs what it receives. All other state lives in the
 * fields below, grouped as one adapter, one RecyclerView and one bound panel view per button
 * panel.
 */
public class RvmTestFragment extends BaseFragment implements ContainersCallback {
    /**
     * A line is a run of text ending in DELIMITER. When the log holds more than 30 of them,
     * appendAndConditionalClean cuts lines off the front until the count is back at 30.
     */
    private static final int DELETE_THRESHOLD = 30; // 删除阈值（换行符数量超过此值触发删除）
    /**
     * displayDebugInfo closes every log entry with this, and deleteEarliestBlock cuts through its
     * first occurrence, so it defines one line of the on-screen log.
     */
    private static final String DELIMITER = "\n"; // 分隔符
    /**
     * Each panel is a trio: a UnitAdapter over its entity list, a RecyclerView looked up inside
     * the panel, and the panel view bound by ButterKnife. initMachineBasicInfo connects them and
     * routes item taps to getClick with that panel's list.
     */
    UnitAdapter CompressorControlAdapter;
    @BindView(R.id.cl_compressor_control)
    View compressorControlView;

    UnitAdapter ConveyorBeltControlAdapter;
    @BindView(R.id.cl_conveyor_belt_control)
    View conveyorBeltControlView;
    UnitAdapter ConveyorBeltSpeedAdapter;
    @BindView(R.id.cl_conveyor_belt_speed)
    View conveyorBeltSpeedView;

    UnitAdapter DoorLockControlAdapter;
    @BindView(R.id.cl_door_lock_control)
    View doorLockControlView;

    UnitAdapter InsertBarcodeAdapter;
    @BindView(R.id.cl_insert_barcode_control)
    View insertBarcodeControlView;

    UnitAdapter LEDControlAdapter;
    @BindView(R.id.cl_led_control)
    View ledControlView;

    UnitAdapter OtherControlAdapter;
    @BindView(R.id.cl_other_control)
    View otherControlView;

    UnitAdapter OzoneControlAdapter;
    /**
     * Backs the fan panel, whose view fanControlView is declared further down, not the ozone view
     * bound just below.
     */
    UnitAdapter FanControlAdapter;
    @BindView(R.id.cl_ozone_control)
    View ozoneControlView;

    UnitAdapter PayTestAdapter;
    RecyclerView PayTestRv;
    @BindView(R.id.cl_pay_test)
    View PayTestView;

    UnitAdapter PutterControlAdapter;
    @BindView(R.id.cl_putter_control)
    View putterControlView;

    UnitAdapter RangefinderAdapter;
    @BindView(R.id.cl_rangefinder)
    View rangefinderView;

    private long S1;
    private long S2;
    private long S3;
    private long S4;

    UnitAdapter ScannerPowerSupplyAdapter;
    @BindView(R.id.cl_scanner_power_supply)
    View scannerPowerSupplyView;

    UnitAdapter SelfTestAdapter;
    RecyclerView SelfTestRv;
    @BindView(R.id.cl_self_test)
    View SelfTestView;

    UnitAdapter SortingMechanismControlAdapter;
    @BindView(R.id.cl_sorting_mechanism_control)
    View sortingMechanismControlView;

    UnitAdapter WeightControlAdapter;
    @BindView(R.id.cl_weight_control)
    View weightControlView;
    RecyclerView compressorControlRv;
    RecyclerView conveyorBeltControlRv;
    RecyclerView conveyorBeltSpeedRv;
    /**
     * Holds the running compactor phase-current poll, set in onSubscribe of
     * startToDetectPhaseCurrent. getClick disposes it before every compactor command, so at most
     * one poll updates tv_dlz.
     */
    private Disposable CompactorPhaseCurrentDisposable;
    RecyclerView doorLockControlRv;
    RecyclerView fanControlRv;
    @BindView(R.id.cl_fan_control)
    View fanControlView;
    /**
     * Expected scanner positions for the current barcode test, A1..An then B1..Bn. It is null
     * until the first test, which checkInstructions and getFormattedBarcodeResult report as not
     * initialised.
     */
    private List<String> fixedBarcodeOrder;
    RecyclerView insertBarcodeControlRv;
    RecyclerView ledControlRv;
    /**
     * Shared by every box-clearing request from getClick, so with the clear-all button each box's
     * reply is appended as its own log entry.
     */
    private SubscriberOnNextListener2<JsonObject> openBoxRequestOnNext;
    RecyclerView otherControlRv;
    RecyclerView ozoneControlRv;
    RecyclerView putterControlRv;
    private SubscriberOnNextListener2<JsonObject> resetPrintVoucherNumOnNex;
    RecyclerView rangefinderRv;
    RecyclerView scannerPowerSupplyRv;
    /**
     * Scrolled to the bottom after every log update so the newest entry stays in view.
     */
    @BindView(R.id.slDebugInfo)
    ScrollView slDebugInfo;
    RecyclerView sortingMechanismControlRv;
    /**
     * Shows the live compactor phase current from the 20 ms poll and is reset to 0 when the
     * compactor is stopped.
     */
    @BindView(R.id.tv_dlz)
    TextView tv_dlz;
    @BindView(R.id.tv_result_info)
    TextView tv_result_info;
    private SubscriberOnNextListener2<JsonObject> updateBarcodeOnNext;
    RecyclerView weightControlRv;
    List<UnitEntity> ConveyorBeltControlEntities = new ArrayList();
    List<UnitEntity> ConveyorBeltSpeedEntities = new ArrayList();
    List<UnitEntity> SortingMechanismControlEntities = new ArrayList();
    List<UnitEntity> CompressorControlEntities = new ArrayList();
    List<UnitEntity> DoorLockControlEntities = new ArrayList();
    List<UnitEntity> ScannerPowerSupplyEntities = new ArrayList();
    List<UnitEntity> RangefinderEntities = new ArrayList();
    List<UnitEntity> InsertBarcodeEntities = new ArrayList();
    List<UnitEntity> LEDControlEntities = new ArrayList();
    List<UnitEntity> PutterControlEntities = new ArrayList();
    List<UnitEntity> FanControlEntities = new ArrayList();
    List<UnitEntity> OzoneControlEntities = new ArrayList();
    List<UnitEntity> WeightControlEntities = new ArrayList();
    List<UnitEntity> OtherControlEntities = new ArrayList();
    List<UnitEntity> PayTestEntities = new ArrayList();
    List<UnitEntity> SelfTestEntities = new ArrayList<>();
    /**
     * Collects material and barcode from metal and scanner replies. clearCmd and a successful
     * barcode update replace it with a fresh instance.
     */
    BarCodeInfo barCodeInfo = new BarCodeInfo();
    /**
     * The shared log text, null until initView, so nothing that appends to it may run before the
     * view is set up. Handlers append an entry first, then displayDebugInfo closes it with a
     * newline and trims old lines.
     */
    StringBuilder stringBuilder = null;
    private boolean isDisplayAiCamera = false;
    /**
     * Last value from a func-code 118 QR reply.
     */
    private String paylahText = "";
    /**
     * Path taken from the file chooser result and handed to the control-board firmware update.
     */
    String localFirmwarePath = "";
    /**
     * True during the ten-second barcode window. It stops a second test from starting and makes
     * displayDebugInfo show the barcode grid instead of the log.
     */
    private boolean isTestBarcode = false;
    private String barcodeResult = "";
    /**
     * Main-thread handler for the barcode window timeout and the 450 ms fan pulse. It is kept
     * apart from conveyorHandler so that clearing the conveyor cycle does not cancel those.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * testBarcode rebuilds this for each test as A1, B1, A2, B2 and so on, up to num/2 per side.
     */
    private List<String> TARGET_INSTRUCTIONS = Arrays.asList("A1", "A2", "A3", "A4", "A5", "A6", "B1", "B2", "B3", "B4", "B5", "B6");
    /**
     * The raw and peeled flags are one-shot: a button sets them and the next func-code 3 weight
     * reply clears them. realTimeWeight stays on until its off button, logging every weight reply.
     */
    private Boolean showRawWeightOnce = false;
    private Boolean showPeeledWeightOnce = false;
    private Boolean realTimeWeight = false;
    /**
     * Maps a scanner position such as A3 to the barcode read there during a test. getClick
     * replaces the map before each barcode test, and a repeat read at one position overwrites the
     * earlier value.
     */
    private Map<String, String> barcodeMap = new HashMap<>();
    /**
     * Used only by the conveyor cycle, so removeCallbacksAndMessages(null) in stopConveyorTestTask
     * cancels every pending cycle step and nothing else.
     */
    private Handler conveyorHandler = new Handler(Looper.getMainLooper());
    private int currentTestCount = 0;      // 已完成循环次数
    private int totalTestCount = 0;        // 总循环次数
    /**
     * When startConveyorTestCycle runs, the switch case is the step that just ended, and that case
     * stores the step it starts. So 1 means the belt is running forward while the next call is
     * pending.
     */
    private int testState = 0;             // 状态：0=准备 1=前进 2=停止 3=反转

    /**
     * Recomputed from the whole log on every append, then decremented for each deleted line, so
     * its value is only meaningful inside appendAndConditionalClean.
     */
    private int newLineCount = 0;          // 当前换行符数量
    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_rvm_test;
    }

    @Override
    protected void initView(View view) {
        // The entity lists are filled before initMachineBasicInfo builds the adapters over them,
        // so each grid already holds its buttons when first laid out.
        initRvmTest();
        initMachineBasicInfo();

        // Created before the listeners below, which append to it when a request returns.
        stringBuilder = new StringBuilder();
        // On success the collected BarCodeInfo is replaced with an empty one. Either outcome is
        // written to the log.
        updateBarcodeOnNext = new SubscriberOnNextListener2<JsonObject>() {
            @Override
            public void onNext(JsonObject bean) {
                barCodeInfo = new BarCodeInfo();
                stringBuilder.append(getString(R.string.BarcodeUpdateSuccessful));
                displayDebugInfo();
            }

            @Override
            public void onError(String msg) {
                stringBuilder.append("[系统]更新条码 失败：").append(msg);
                displayDebugInfo();
            }
        };

        // Receives the reply for each box-clearing request and writes it both to RvmLogger and to
        // the on-screen log.
        openBoxRequestOnNext = new SubscriberOnNextListener2<JsonObject>() {
            @Override
            public void onNext(JsonObject data) {
                RvmLogger.i("[系统]回收员开箱请求 结果：" + data);
                stringBuilder.append("[系统]回收员开箱请求 结果：").append(data);
                displayDebugInfo();
            }

            @Override
            public void onError(String msg) {
                stringBuilder.append("[系统]回收员开箱请求 失败：").append(msg);
                displayDebugInfo();
            }
        };

        // Receives the reply of the print-count reset triggered by the unit type 43 button.
        resetPrintVoucherNumOnNex = new SubscriberOnNextListener2<JsonObject>() {
            @Override
            public void onNext(JsonObject data) {
                RvmLogger.i("[系统]运维员重置打印数量接口成功：" + data);
                stringBuilder.append("[系统]运维员重置打印数量接口 结果：").append(data);
                displayDebugInfo();
            }

            @Override
            public void onError(String msg) {
                stringBuilder.append("[系统]运维员重置打印数量接口 失败：").append(msg);
                displayDebugInfo();
            }
        };
    }

    /**
     * Wires each panel: finds the RecyclerView with id rvHardWareInfo inside the panel view, gives
     * it a four-column grid and its UnitAdapter, and routes item taps to getClick with that
     * panel's list. Panel titles are set at the end.
     */
    public void initMachineBasicInfo() {
        // Every panel reuses the same child ids, so the lookup must be scoped to the panel view
        // rather than the fragment root.
        this.sortingMechanismControlRv = (RecyclerView) this.sortingMechanismControlView.findViewById(R.id.rvHardWareInfo);
        this.sortingMechanismControlRv.setHasFixedSize(true);
        // Disabling nested scrolling leaves all scrolling to the layout that contains the panels.
        this.sortingMechanismControlRv.setNestedScrollingEnabled(false);
        this.compressorControlRv = (RecyclerView) this.compressorControlView.findViewById(R.id.rvHardWareInfo);
        this.compressorControlRv.setHasFixedSize(true);
        this.compressorControlRv.setNestedScrollingEnabled(false);
        this.rangefinderRv = (RecyclerView) this.rangefinderView.findViewById(R.id.rvHardWareInfo);
        this.rangefinderRv.setHasFixedSize(true);
        this.rangefinderRv.setNestedScrollingEnabled(false);
        this.scannerPowerSupplyRv = (RecyclerView) this.scannerPowerSupplyView.findViewById(R.id.rvHardWareInfo);
        this.scannerPowerSupplyRv.setHasFixedSize(true);
        this.scannerPowerSupplyRv.setNestedScrollingEnabled(false);
        this.conveyorBeltControlRv = (RecyclerView) this.conveyorBeltControlView.findViewById(R.id.rvHardWareInfo);
        this.conveyorBeltControlRv.setHasFixedSize(true);
        this.conveyorBeltControlRv.setNestedScrollingEnabled(false);
        this.conveyorBeltSpeedRv = (RecyclerView) this.conveyorBeltSpeedView.findViewById(R.id.rvHardWareInfo);
        this.conveyorBeltSpeedRv.setHasFixedSize(true);
        this.conveyorBeltSpeedRv.setNestedScrollingEnabled(false);
        this.doorLockControlRv = (RecyclerView) this.doorLockControlView.findViewById(R.id.rvHardWareInfo);
        this.doorLockControlRv.setHasFixedSize(true);
        this.doorLockControlRv.setNestedScrollingEnabled(false);
        this.insertBarcodeControlRv = (RecyclerView) this.insertBarcodeControlView.findViewById(R.id.rvHardWareInfo);
        this.insertBarcodeControlRv.setHasFixedSize(true);
        this.insertBarcodeControlRv.setNestedScrollingEnabled(false);
        this.ledControlRv = (RecyclerView) this.ledControlView.findViewById(R.id.rvHardWareInfo);
        this.ledControlRv.setHasFixedSize(true);
        this.ledControlRv.setNestedScrollingEnabled(false);
        this.putterControlRv = (RecyclerView) this.putterControlView.findViewById(R.id.rvHardWareInfo);
        this.putterControlRv.setHasFixedSize(true);
        this.putterControlRv.setNestedScrollingEnabled(false);
        this.fanControlRv = (RecyclerView) this.fanControlView.findViewById(R.id.rvHardWareInfo);
        this.fanControlRv.setHasFixedSize(true);
        this.fanControlRv.setNestedScrollingEnabled(false);
        this.ozoneControlRv = (RecyclerView) this.ozoneControlView.findViewById(R.id.rvHardWareInfo);
        this.ozoneControlRv.setHasFixedSize(true);
        this.ozoneControlRv.setNestedScrollingEnabled(false);
        this.weightControlRv = (RecyclerView) this.weightControlView.findViewById(R.id.rvHardWareInfo);
        this.weightControlRv.setHasFixedSize(true);
        this.weightControlRv.setNestedScrollingEnabled(false);
        this.otherControlRv = (RecyclerView) this.otherControlView.findViewById(R.id.rvHardWareInfo);
        this.otherControlRv.setHasFixedSize(true);
        this.otherControlRv.setNestedScrollingEnabled(false);
        this.PayTestRv = (RecyclerView) this.PayTestView.findViewById(R.id.rvHardWareInfo);
        this.PayTestRv.setHasFixedSize(true);
        this.PayTestRv.setNestedScrollingEnabled(false);
        this.SelfTestRv = (RecyclerView) this.SelfTestView.findViewById(R.id.rvHardWareInfo);
        this.SelfTestRv.setHasFixedSize(true);
        this.SelfTestRv.setNestedScrollingEnabled(false);
        this.SelfTestAdapter = new UnitAdapter(R.layout.item_unit, this.SelfTestEntities);
        this.SelfTestRv.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        this.SelfTestRv.setAdapter(this.SelfTestAdapter);
        // The listener passes only the tapped position, and getClick reads the entity from the
        // list given here. That list must be the same instance the adapter displays, or positions
        // point at the wrong button.
        this.SelfTestRv.addOnItemTouchListener(new OnItemChildClickListener() {
            public void onSimpleItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                RvmTestFragment.this.getClick(i, RvmTestFragment.this.SelfTestEntities);
            }
        });

        this.PayTestAdapter = new UnitAdapter(R.layout.item_unit, this.PayTestEntities);
        this.PayTestRv.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        this.PayTestRv.setAdapter(this.PayTestAdapter);
        this.PayTestRv.addOnItemTouchListener(new OnItemChildClickListener() {
            public void onSimpleItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                RvmTestFragment.this.getClick(i, RvmTestFragment.this.PayTestEntities);
            }
        });

        this.OtherControlAdapter = new UnitAdapter(R.layout.item_unit, this.OtherControlEntities);
        this.otherControlRv.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        this.otherControlRv.setAdapter(this.OtherControlAdapter);
        this.otherControlRv.addOnItemTouchListener(new OnItemChildClickListener() {
            public void onSimpleItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                RvmTestFragment.this.getClick(i, RvmTestFragment.this.OtherControlEntities);
            }
        });

        this.WeightControlAdapter = new UnitAdapter(R.layout.item_unit, this.WeightControlEntities);
        this.weightControlRv.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        this.weightControlRv.setAdapter(this.WeightControlAdapter);
        this.weightControlRv.addOnItemTouchListener(new OnItemChildClickListener() {
            public void onSimpleItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                RvmTestFragment.this.getClick(i, RvmTestFragment.this.WeightControlEntities);
            }
        });

        this.OzoneControlAdapter = new UnitAdapter(R.layout.item_unit, this.OzoneControlEntities);
        this.ozoneControlRv.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        this.ozoneControlRv.setAdapter(this.OzoneControlAdapter);
        this.ozoneControlRv.addOnItemTouchListener(new OnItemChildClickListener() {
            public void onSimpleItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                RvmTestFragment.this.getClick(i, RvmTestFragment.this.OzoneControlEntities);
            }
        });

        this.FanControlAdapter = new UnitAdapter(R.layout.item_unit, this.FanControlEntities);
        this.fanControlRv.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        this.fanControlRv.setAdapter(this.FanControlAdapter);
        this.fanControlRv.addOnItemTouchListener(new OnItemChildClickListener() {
            public void onSimpleItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                RvmTestFragment.this.getClick(i, RvmTestFragment.this.FanControlEntities);
            }
        });

        this.PutterControlAdapter = new UnitAdapter(R.layout.item_unit, this.PutterControlEntities);
        this.putterControlRv.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        this.putterControlRv.setAdapter(this.PutterControlAdapter);
        this.putterControlRv.addOnItemTouchListener(new OnItemChildClickListener() {
            public void onSimpleItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                RvmTestFragment.this.getClick(i, RvmTestFragment.this.PutterControlEntities);
            }
        });

        this.LEDControlAdapter = new UnitAdapter(R.layout.item_unit, this.LEDControlEntities);
        this.ledControlRv.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        this.ledControlRv.setAdapter(this.LEDControlAdapter);
        this.ledControlRv.addOnItemTouchListener(new OnItemChildClickListener() {
            public void onSimpleItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                RvmTestFragment.this.getClick(i, RvmTestFragment.this.LEDControlEntities);
            }
        });

        this.InsertBarcodeAdapter = new UnitAdapter(R.layout.item_unit, this.InsertBarcodeEntities);
        this.insertBarcodeControlRv.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        this.insertBarcodeControlRv.setAdapter(this.InsertBarcodeAdapter);
        this.insertBarcodeControlRv.addOnItemTouchListener(new OnItemChildClickListener() {
            public void onSimpleItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                RvmTestFragment.this.getClick(i, RvmTestFragment.this.InsertBarcodeEntities);
            }
        });

        this.DoorLockControlAdapter = new UnitAdapter(R.layout.item_unit, this.DoorLockControlEntities);
        this.doorLockControlRv.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        this.doorLockControlRv.setAdapter(this.DoorLockControlAdapter);
        this.doorLockControlRv.addOnItemTouchListener(new OnItemChildClickListener() {
            public void onSimpleItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                RvmTestFragment.this.getClick(i, RvmTestFragment.this.DoorLockControlEntities);
            }
        });

        this.ConveyorBeltSpeedAdapter = new UnitAdapter(R.layout.item_unit, this.ConveyorBeltSpeedEntities);
        this.conveyorBeltSpeedRv.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        this.conveyorBeltSpeedRv.setAdapter(this.ConveyorBeltSpeedAdapter);
        this.conveyorBeltSpeedRv.addOnItemTouchListener(new OnItemChildClickListener() {
            public void onSimpleItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                RvmTestFragment.this.getClick(i, RvmTestFragment.this.ConveyorBeltSpeedEntities);
            }
        });

        this.ConveyorBeltControlAdapter = new UnitAdapter(R.layout.item_unit, this.ConveyorBeltControlEntities);
        this.conveyorBeltControlRv.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        this.conveyorBeltControlRv.setAdapter(this.ConveyorBeltControlAdapter);
        this.conveyorBeltControlRv.addOnItemTouchListener(new OnItemChildClickListener() {
            public void onSimpleItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                RvmTestFragment.this.getClick(i, RvmTestFragment.this.ConveyorBeltControlEntities);
            }
        });

        this.ScannerPowerSupplyAdapter = new UnitAdapter(R.layout.item_unit, this.ScannerPowerSupplyEntities);
        this.scannerPowerSupplyRv.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        this.scannerPowerSupplyRv.setAdapter(this.ScannerPowerSupplyAdapter);
        this.scannerPowerSupplyRv.addOnItemTouchListener(new OnItemChildClickListener() {
            public void onSimpleItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                RvmTestFragment.this.getClick(i, RvmTestFragment.this.ScannerPowerSupplyEntities);
            }
        });

        this.RangefinderAdapter = new UnitAdapter(R.layout.item_unit, this.RangefinderEntities);
        this.rangefinderRv.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        this.rangefinderRv.setAdapter(this.RangefinderAdapter);
        this.rangefinderRv.addOnItemTouchListener(new OnItemChildClickListener() {
            public void onSimpleItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                RvmTestFragment.this.getClick(i, RvmTestFragment.this.RangefinderEntities);
            }
        });

        this.CompressorControlAdapter = new UnitAdapter(R.layout.item_unit, this.CompressorControlEntities);
        this.compressorControlRv.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        this.compressorControlRv.setAdapter(this.CompressorControlAdapter);
        this.compressorControlRv.addOnItemTouchListener(new OnItemChildClickListener() {
            public void onSimpleItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                RvmTestFragment.this.getClick(i, RvmTestFragment.this.CompressorControlEntities);
            }
        });

        this.SortingMechanismControlAdapter = new UnitAdapter(R.layout.item_unit, this.SortingMechanismControlEntities);
        this.sortingMechanismControlRv.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        this.sortingMechanismControlRv.setAdapter(this.SortingMechanismControlAdapter);
        this.sortingMechanismControlRv.addOnItemTouchListener(new OnItemChildClickListener() {
            public void onSimpleItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                RvmTestFragment.this.getClick(i, RvmTestFragment.this.SortingMechanismControlEntities);
            }
        });

        ((TextView) this.sortingMechanismControlView.findViewById(R.id.tvPrintInfoTitle)).setText(getString(R.string.sorting_gate_control));
        ((TextView) this.compressorControlView.findViewById(R.id.tvPrintInfoTitle)).setText(getString(R.string.compactor_control));
        ((TextView) this.rangefinderView.findViewById(R.id.tvPrintInfoTitle)).setText(getString(R.string.ranging_control));
        ((TextView) this.scannerPowerSupplyView.findViewById(R.id.tvPrintInfoTitle)).setText(getString(R.string.scanner_control));
        ((TextView) this.conveyorBeltControlView.findViewById(R.id.tvPrintInfoTitle)).setText(getString(R.string.conveyor_belt_control));
        ((TextView) this.conveyorBeltSpeedView.findViewById(R.id.tvPrintInfoTitle)).setText(getString(R.string.conveyor_belt_speed_control));
        ((TextView) this.doorLockControlView.findViewById(R.id.tvPrintInfoTitle)).setText(getString(R.string.door_control));
        ((TextView) this.insertBarcodeControlView.findViewById(R.id.tvPrintInfoTitle)).setText(getString(R.string.lighting_lamp_control));
        ((TextView) this.ledControlView.findViewById(R.id.tvPrintInfoTitle)).setText(getString(R.string.light_strip_control));
        ((TextView) this.putterControlView.findViewById(R.id.tvPrintInfoTitle)).setText(getString(R.string.push_rod_control));
        ((TextView) this.fanControlView.findViewById(R.id.tvPrintInfoTitle)).setText(getString(R.string.fan_control));
        ((TextView) this.ozoneControlView.findViewById(R.id.tvPrintInfoTitle)).setText(getString(R.string.ozone_control));
        ((TextView) this.weightControlView.findViewById(R.id.tvPrintInfoTitle)).setText(getString(R.string.weight_control));
        ((TextView) this.otherControlView.findViewById(R.id.tvPrintInfoTitle)).setText(getString(R.string.other_controls));
        ((TextView) this.PayTestView.findViewById(R.id.tvPrintInfoTitle)).setText(getString(R.string.pay_test));
    }

    /**
     * Opens the system picker for any openable file. The choice returns to onActivityResult under
     * FILE_SELECTOR_CODE.
     */
    private void openFileSelector() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, FILE_SELECTOR_CODE);
    }

    /**
     * Request code matched in onActivityResult to recognise the file chooser result.
     */
    public static final int FILE_SELECTOR_CODE = 1111;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes and cancelled picks go only to super.
        if (requestCode == FILE_SELECTOR_CODE && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            Toast.makeText(getActivity(), "文件路径："+uri.getPath(), Toast.LENGTH_SHORT).show();
            // getPath gives only the path part of the returned Uri, and that string is what
            // updateFirmware receives.
            localFirmwarePath = uri.getPath(); // 获取选中的文件路径
            // 用选中的文件升级控制板固件
            if (!TextUtils.isEmpty(localFirmwarePath)) {
                // Progress, completion and failure of the update are logged from func codes 36,
                // 2026032314 and 2023092701/2023092702 in onMessageEvent.
                RvmHelper.getInstance().updateFirmware(localFirmwarePath, RvmHelper.DeviceInterface.RECYCLE);
            }
        }
    }

    /**
     * Dispatches a tapped button by its unit_type and uses unit_no as the argument for the chosen
     * action. The checks are independent ifs against the entry's single type. The box-clearing and
     * conveyor-test branches return early on their error or stop paths.
     */
    private void getClick(int i, List<UnitEntity> list) {
        // Type -1 asks the host listener to switch to fragment 0. No entry built in initRvmTest
        // uses it.
        if (list.get(i).getUnit_type() == -1) {
            this.homeFragmentListener.skipToFragment(0);
        }
        // Belt buttons: unit_no 3 runs the stepped forward ramp in startTrack. 0 and 55 are sent
        // as single conveyor commands through processBeltMotorAction.
        if (list.get(i).getUnit_type() == 1) {
            if (list.get(i).getUnit_no() == 3) {
                startTrack();
            } else {
                processBeltMotorAction(list.get(i).getUnit_no());
            }
        }

        // Types 21 to 31 each trigger one L88MotorHandler query or command without an argument;
        // none of them reads unit_no.
        if (list.get(i).getUnit_type() == 21) {
            L88MotorHandler.getInstance().getSorterRunStatus();
        }

        if (list.get(i).getUnit_type() == 22) {
            L88MotorHandler.getInstance().disabledServo(true);
        }

        if (list.get(i).getUnit_type() == 23) {
            L88MotorHandler.getInstance().closeServoPower(true);
        }

        if (list.get(i).getUnit_type() == 24) {
            L88MotorHandler.getInstance().getSorterResetStatus();
        }

        if (list.get(i).getUnit_type() == 25) {
            L88MotorHandler.getInstance().setActionForSorterToConfirmZeroPosition();
        }

        if (list.get(i).getUnit_type() == 26) {
            L88MotorHandler.getInstance().getHeartbeatFromTcp();
        }

        if (list.get(i).getUnit_type() == 27) {
            L88MotorHandler.getInstance().getConveyorUnitSoftCode();
        }

        if (list.get(i).getUnit_type() == 28) {
            L88MotorHandler.getInstance().getConveyorRunStatus();
        }

        if (list.get(i).getUnit_type() == 29) {
            L88MotorHandler.getInstance().getCompactorSoftFaultCode();
        }

        if (list.get(i).getUnit_type() == 30) {
            L88MotorHandler.getInstance().getCompactorRunStatus();
        }

        if (list.get(i).getUnit_type() == 31) {
            L88MotorHandler.getInstance().flattenShaftSpeed();
        }

        // For pushers, unit_no 0 passes true and any other value false. Type 32 passes 2 as the
        // second argument and type 33 passes 1, so entry (1, 33) calls pushrod(false, 1).
        if (list.get(i).getUnit_type() == 32) {
            RvmHelper.getInstance().pushrod(list.get(i).getUnit_no() == 0, 2);
        }

        if (list.get(i).getUnit_type() == 33) {
            RvmHelper.getInstance().pushrod(list.get(i).getUnit_no() == 0, 1);
        }

        // Same pattern for ventilators: type 34 uses index 2 and type 35 index 1, with true only
        // when unit_no is 0.
        if (list.get(i).getUnit_type() == 34) {
            RvmHelper.getInstance().sendVentilator(list.get(i).getUnit_no() == 0, 2);
        }

        if (list.get(i).getUnit_type() == 35) {
            RvmHelper.getInstance().sendVentilator(list.get(i).getUnit_no() == 0, 1);
        }

        if (list.get(i).getUnit_type() == 36) {
            RvmHelper.getInstance().sendOzone(list.get(i).getUnit_no() == 0);
        }

        if (list.get(i).getUnit_type() == 37) {
            RvmHelper.getInstance().getTemHum();
        }

        // unit_no goes straight to set360LedColor. The panel offers 0 to 3.
        if (list.get(i).getUnit_type() == 40) {
            RvmHelper.getInstance().set360LedColor(list.get(i).getUnit_no());
        }

        // Pulses ventilator 2: on now, off 450 ms later through the main-thread handler.
        if (list.get(i).getUnit_type() == 41) {
            RvmHelper.getInstance().sendVentilator(true, 2);
            handler.postDelayed(() -> {
                RvmHelper.getInstance().sendVentilator(false, 2);
            }, 450);
        }

        // Box clearing needs the box list from AppConfigHandler. With no boxes configured it logs
        // a message and returns before any request.
        if (list.get(i).getUnit_type() == 42) {
            List<DevConfigEntity.DeviceBoxType> deviceBoxTypeS = AppConfigHandler.getInstance().getDeviceBoxTypeS();
            if (deviceBoxTypeS.isEmpty()) {
                stringBuilder.append("no box type info");
                displayDebugInfo();
                return;
            }

            // A distance reading is requested before the clearing requests, whichever box button
            // was pressed.
            L88CheckStatusHandler.getInstance().getDistance();

            if (list.get(i).getUnit_no() == 0) {
                // 机箱1
                DevConfigEntity.DeviceBoxType deviceBoxType = deviceBoxTypeS.get(0);
                L88HttpMethods.getInstance().openBoxRequest(new ProgressSubscriber<>(openBoxRequestOnNext), deviceBoxType.getBoxCode());
            }
            // The second box needs at least two configured entries. Otherwise it logs and returns
            // without sending a request.
            if (list.get(i).getUnit_no() == 1) {
                // 机箱2
                if (deviceBoxTypeS.size() < 2) {
                    stringBuilder.append("no second box type info");
                    displayDebugInfo();
                    return;
                }
                DevConfigEntity.DeviceBoxType deviceBoxType = deviceBoxTypeS.get(1);
                L88HttpMethods.getInstance().openBoxRequest(new ProgressSubscriber<>(openBoxRequestOnNext), deviceBoxType.getBoxCode());
            }
            // Clear-all sends one request per configured box, in list order, each with its own
            // ProgressSubscriber around the shared listener.
            if (list.get(i).getUnit_no() == 2) {
                // 清运所有的箱
                for (DevConfigEntity.DeviceBoxType deviceBoxType : deviceBoxTypeS) {
                    L88HttpMethods.getInstance().openBoxRequest(new ProgressSubscriber<>(openBoxRequestOnNext), deviceBoxType.getBoxCode());
                }
            }
        }

        // The reply goes to resetPrintVoucherNumOnNex.
        if (list.get(i).getUnit_type() == 43) {
            HttpMethods.getInstance().resetPrintVoucherNum(new ProgressSubscriber<>(resetPrintVoucherNumOnNex));
        }
        // Firmware buttons use fixed files. unit_no 0 sends /sdcard/app.bin to the control board;
        // 1 and 2 send scan_a.bin and scan_b.bin to scanner boards A and B.
        if (list.get(i).getUnit_type() == 38) {
            if (list.get(i).getUnit_no() == 0) {
                if (!TextUtils.isEmpty("/sdcard/app.bin")) {
                    RvmHelper.getInstance().updateFirmware("/sdcard/app.bin", RvmHelper.DeviceInterface.RECYCLE);
                }
            }
            if (list.get(i).getUnit_no() == 1) {
                if (!TextUtils.isEmpty("/sdcard/scan_a.bin")) {
                    RvmHelper.getInstance().updateFirmware("/sdcard/scan_a.bin", RvmHelper.DeviceInterface.SCANNER_A);
                }
            }
            if (list.get(i).getUnit_no() == 2) {
                if (!TextUtils.isEmpty("/sdcard/scan_b.bin")) {
                    RvmHelper.getInstance().updateFirmware("/sdcard/scan_b.bin", RvmHelper.DeviceInterface.SCANNER_B);
                }
            }
        }

        // Barcode test: unit_no 0 expects 8 positions (A1–A4, B1–B4) and any other value expects
        // 12 (A1–A6, B1–B6). The map and expected order are replaced before testBarcode checks
        // whether a test is already running.
        if (list.get(i).getUnit_type() == 39) {
            barcodeMap = new HashMap<>();
            if (list.get(i).getUnit_no() == 0) {
                generateFixedBarcodeOrder(8);
                testBarcode(8);
            } else {
                generateFixedBarcodeOrder(12);
                testBarcode(12);
            }
        }
        //分拣
        if (list.get(i).getUnit_type() == 2) {
            if (list.get(i).getUnit_no() == 4) {
                L88MotorHandler.getInstance().getSortingGatePosition();
            } else {
                processSorterAction(list.get(i).getUnit_no());
            }
        }
        //压缩
        if (list.get(i).getUnit_type() == 3) {
            //判断，是点击 关闭，还是开始检测
            if (this.CompactorPhaseCurrentDisposable != null && !this.CompactorPhaseCurrentDisposable.isDisposed()) {
                // Any running phase-current poll is disposed first so that a new start cannot
                // leave two polls writing tv_dlz.
                this.CompactorPhaseCurrentDisposable.dispose();
            }
            // Stop (unit_no 0) resets the shown current to 0; forward and reverse start a fresh
            // poll. Either way the poll changes before processCompactorAction sends the motor
            // command.
            if (list.get(i).getUnit_no() == 0) {
                tv_dlz.setText(getString(R.string.CurrentValue)+"0");
                stopDetectPhaseCurrent();
            } else {
                startToDetectPhaseCurrent();
            }
            //注意：0 1 2 代表的是 停止、正转、反转
            this.processCompactorAction(list.get(i).getUnit_no());
        }

        // Clears the servo fault without using anything from the entry.
        if (list.get(i).getUnit_type() == 4) {
            L88MotorHandler.getInstance().resetServoFault();
        }

        // unit_no selects the door, 0 and 1 matching the upper and lower labels built in
        // initRvmTest. Func-code 113 replies are logged as upper or lower door state.
        if (list.get(i).getUnit_type() == 5) {
            RvmHelper.getInstance().openL88Door(list.get(i).getUnit_no());
            stringBuilder.append(getString(R.string.tap_the_door));
            displayDebugInfo();
        }
        //称重
        if (list.get(i).getUnit_type() == UnitEntity.TYPE_WEIGHT) {
            // Weight buttons: WEIGHT_MEASURE reads by its own id and arms the one-shot raw print.
            // unit_no 2 reads id 1. Anything else sends id 3 and logs send_peel. Raw results are
            // printed from func-code 3 replies.
            if (list.get(i).getUnit_no() == UnitEntity.WEIGHT_MEASURE) {
                showRawWeightOnce = true;
                RvmHelper.getInstance().getWeightByWId(list.get(i).getUnit_no());
            } else if (list.get(i).getUnit_no() == 2) {
                RvmHelper.getInstance().getWeightByWId(1);
            } else {
                RvmHelper.getInstance().getWeightByWId(3);
                stringBuilder.append(getString(R.string.send_peel));
                displayDebugInfo();
            }
        }
        //测距
        if (list.get(i).getUnit_type() == 7) {
            // Func-code 87 replies log the reading as Bin_Left when box_code is 1 and as Bin_Right
            // otherwise.
            RvmHelper.getInstance().getDistanceByDId(list.get(i).getUnit_no());
        }

        // Arms the one-shot peeled print. The next reading is shown minus
        // Recycling2SerialPort.peelWeight.
        if (list.get(i).getUnit_type() == 52) {
            showPeeledWeightOnce = true;
            RvmHelper.getInstance().getWeightByWId(list.get(i).getUnit_no());
        }

        // unit_no 0 turns continuous weight logging on; any other value turns it off.
        if (list.get(i).getUnit_type() == 53) {
            realTimeWeight = list.get(i).getUnit_no() == 0;
        }

        //内部照明灯
        if (list.get(i).getUnit_type() == 8) {
            // unit_no 0 powers the inside lamp on; any other value turns it off.
            L88CheckStatusHandler.getInstance().powerOnInsideLamp(list.get(i).getUnit_no() == 0);
        }

        if (list.get(i).getUnit_type() == 9) {
            PrintTicketPreviewFragment.showDialog(requireActivity());
        }

        if (list.get(i).getUnit_type() == 10) {
            L88MotorHandler.getInstance().getCompactorPhaseCurrent();
        }

        if (list.get(i).getUnit_type() == 11) {
            L88MotorHandler.getInstance().getSorterPhaseCurrent();
        }

        if (list.get(i).getUnit_type() == 20) {
            L88MotorHandler.getInstance().checkPLC();
        }

        // These conveyor speed calls run on ThreadManager's pool rather than the UI thread.
        if (list.get(i).getUnit_type() == 12) {
            ThreadManager.getThreadPollProxy().execute(() -> L88MotorHandler.getInstance().getConveyorCurrentSpeed());
        }

        if (list.get(i).getUnit_type() == 13) {
            // Writes five fixed speed levels, from 200 down to 100, in one call.
            ThreadManager.getThreadPollProxy().execute(() -> L88MotorHandler.getInstance().setConveyorSpeed(200f, 180f, 150f, 120f, 100f));
        }
        if (list.get(i).getUnit_type() == 14) {
            ThreadManager.getThreadPollProxy().execute(() -> L88MotorHandler.getInstance().getConveyorSpeed());
        }

        // Scanners 1 and 2 are switched together: on when unit_no is 1, off otherwise.
        if (list.get(i).getUnit_type() == 15) {
            RvmHelper.getInstance().turnOnOrOffScannerPower(1, list.get(i).getUnit_no() == 1);
            RvmHelper.getInstance().turnOnOrOffScannerPower(2, list.get(i).getUnit_no() == 1);
        }

        // unit_no 1 starts recording into cctv_record.mp4 under Constants.BASE_CACHE_DIR. Any
        // other value stops recording.
        if (list.get(i).getUnit_type() == 16) {
            if (list.get(i).getUnit_no() == 1) {
                CCTVVideoRecorder.getInstance().startRecording(Constants.BASE_CACHE_DIR + File.separator + "cctv_record.mp4");
            } else {
                CCTVVideoRecorder.getInstance().stopRecording();
            }
        }

        // Speed-panel buttons pass unit_no 1–5 or 11–55 straight to the conveyor unit.
        if (list.get(i).getUnit_type() == 19) {
            L88MotorHandler.getInstance().setActionForConveyorUnit(list.get(i).getUnit_no());
        }

        if (list.get(i).getUnit_type() == 47) {
            L88MotorHandler.getInstance().clearSorterAlarm();
        }

        if (list.get(i).getUnit_type() == 48) {
            L88MotorHandler.getInstance().clearCompactorAlarm();
        }

        // Opens CameraActivity with the NEW_TASK and CLEAR_TOP flags.
        if (list.get(i).getUnit_type() == 45) {
            Intent intent = new Intent(requireActivity(), CameraActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        if (list.get(i).getUnit_type() == 49) {
            SerialTestManager.getInstance().initMetalDetectorFrequency();
        }

        // ===================== 传送带循环测试 =====================
        if (list.get(i).getUnit_type() == 50) {
            // Any conveyor-test button first cancels a running cycle and sends stop. Picking a new
            // count therefore restarts from zero, and unit_no 0 only stops.
            stopConveyorTestTask();
            if (list.get(i).getUnit_no() == 0) {
                stringBuilder.append("===== 停止传送带测试 =====");
                displayDebugInfo();
                return;
            }
            // One loop is 60 s forward, 15 s stop, 60 s reverse and 15 s stop, 150 s in all. So
            // 100 loops take about 4 h 10 min and 1000 loops about 41.7 h. Unknown unit_no values
            // return with the belt already stopped.
            switch (list.get(i).getUnit_no()) {
                case 1:
                    totalTestCount = 100;
                    stringBuilder.append("===== 开始传送带测试：100次循环 =====");
                    break;
                case 2:
                    totalTestCount = 300;
                    stringBuilder.append("===== 开始传送带测试：300次循环 =====");
                    break;
                case 3:
                    totalTestCount = 500;
                    stringBuilder.append("===== 开始传送带测试：500次循环 =====");
                    break;
                case 4:
                    totalTestCount = 1000;
                    stringBuilder.append("===== 开始传送带测试：1000次循环 =====");
                    break;
                default:
                    return;
            }
            displayDebugInfo();
            // Counters are reset after the log line so that the first call of
            // startConveyorTestCycle begins at state 0 with no loops done.
            currentTestCount = 0;
            testState = 0;
            startConveyorTestCycle(); // 启动第一步测试
        }
    }

    /**
     * 启动传送带测试循环（正转、停止、反转、停止）
     */
    private void startConveyorTestCycle() {
        // 1. 达到总测试次数，停止测试+清空定时任务
        if (currentTestCount >= totalTestCount) {
            // Checked at every step, but only case 3 increments the count, so the test ends after
            // the 15 s stop that follows the last loop. With total 100, the call after the
            // hundredth loop finds 100 >= 100 and ends.
            stringBuilder.append("===== 传送带测试完成！总次数：")
                    .append(totalTestCount)
                    .append(" =====");
            displayDebugInfo();
            stopConveyorTestTask();
            return;
        }

        // 2. 按状态执行流程
        switch (testState) {
            // Forward uses the same stepped ramp as the belt-forward button, then schedules the
            // next step in 60 s.
            case 0: // 准备 → 正转60秒
                testState = 1;
                startTrack(); // 传送带前进（启动转动）
                stringBuilder.append("第")
                        .append(currentTestCount + 1)
                        .append("次 → 传送带正转60秒");
                conveyorHandler.postDelayed(this::startConveyorTestCycle, 60 * 1000);
                break;

            case 1: // 停止15秒
                testState = 2;
                // The ramp stream is disposed first, then the conveyor is told to stop.
                stopCountdown();
                L88MotorHandler.getInstance().setActionForConveyorUnit(0);
                stringBuilder.append("第")
                        .append(currentTestCount + 1)
                        .append("次 → 传送带停止15秒");
                conveyorHandler.postDelayed(this::startConveyorTestCycle, 15 * 1000);
                break;

            // Reverse ramps through the reversal commands, 55 down to 11, in startBackTrack.
            case 2: // 反转60秒
                testState = 3;
                startBackTrack();
                stringBuilder.append("第")
                        .append(currentTestCount + 1)
                        .append("次 → 传送带反转60秒");
                conveyorHandler.postDelayed(this::startConveyorTestCycle, 60 * 1000);
                break;

            case 3: // 停止15秒 → 循环次数+1
                testState = 0;
                stopCountdown();
                L88MotorHandler.getInstance().setActionForConveyorUnit(0);
                // A loop counts only after its second stop. This log line shows the new count,
                // while the earlier steps show count + 1.
                currentTestCount++; // 每次完整流程完成，+1次循环
                stringBuilder.append("第")
                        .append(currentTestCount)
                        .append("次循环完成，停止15秒");
                conveyorHandler.postDelayed(this::startConveyorTestCycle, 15 * 1000);
                break;
        }
        // Writes one log entry per step. The completion branch above logs on its own and returns
        // before reaching this.
        displayDebugInfo();
    }

    /**
     * 停止传送带测试任务（安全销毁）
     */
    private void stopConveyorTestTask() {
        // Removes every pending cycle step posted on conveyorHandler; the null token matches all
        // callbacks and messages.
        if (conveyorHandler != null) {
            conveyorHandler.removeCallbacksAndMessages(null);
        }
        // 强制停止电机
        L88MotorHandler.getInstance().setActionForConveyorUnit(0);
        // 重置所有状态变量
        testState = 0;
        // With totalTestCount back at 0, a stray call to startConveyorTestCycle ends at once at
        // the count check.
        currentTestCount = 0;
        totalTestCount = 0;
        Logger.i("传送带测试任务已取消，电机已停止");
    }

    /**
     * Only 0, 1 and 2 reach setActionForCompactor; other values are ignored.
     */
    private void processCompactorAction(int unitNo) {
        // 0 1 2 代表的是 停止、正转、反转
        switch(unitNo) {
            case 0: // 停止
            case 1: // 正转
            case 2: // 反转
                L88MotorHandler.getInstance().setActionForCompactor(unitNo);
                break;
            default:
                break;
        }
    }

    /**
     * 0 to 3 are sent as sorter actions. 5 sets the static L88MotorHandler.isTestSorter flag and
     * then sends action 1, the same action as the right-position button. Other values, including
     * 4, which getClick handles itself, do nothing here.
     */
    private void processSorterAction(int unitNo) {
        switch(unitNo) {
            case 0:
            case 1:
            case 2:
            case 3:
                L88MotorHandler.getInstance().setActionForSorter(unitNo);
                break;
            case 5: // 分拣门测速
                L88MotorHandler.isTestSorter = true;
                L88MotorHandler.getInstance().setActionForSorter(1);
                break;

        }
    }

    /**
     * Passes on only conveyor commands 0–5 and 55. The belt panel's 3 never arrives here, because
     * getClick sends it to startTrack.
     */
    private void processBeltMotorAction(int unitNo) {
        // 仅处理输送带电机相关的分支
        switch (unitNo) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 55:
                L88MotorHandler.getInstance().setActionForConveyorUnit(unitNo);
                break;
            default:
                // 忽略其他值
                break;
        }
    }

    /**
     * Opens a ten-second barcode read window; a second call while one is open returns at once. The
     * log is cleared and the start message is written straight to the view, bypassing
     * displayDebugInfo, so it is not trimmed.
     */
    private void testBarcode(Integer num) {
        if (isTestBarcode) {
            return;
        }
        // barcodeResult is emptied together with the log; the -66 handler checks positions against
        // it.
        barcodeResult = "";
        clearCmd();
        stringBuilder.append(activity.getString(R.string.start)).append(num).append(activity.getString(R.string.barcode_test));
        tv_result_info.setText(stringBuilder.toString());
        slDebugInfo.fullScroll(View.FOCUS_DOWN);

        isTestBarcode = true;
        TARGET_INSTRUCTIONS = new ArrayList<>();
        // For num 8 this gives A1, B1, A2, B2, A3, B3, A4, B4. An odd num loses its remainder, so
        // 9 gives the same list.
        for (int i = 1; i <= num / 2; i++) {
            TARGET_INSTRUCTIONS.add("A" + i);
            TARGET_INSTRUCTIONS.add("B" + i);
        }
        // After 10 s the window closes and the verdict is appended and shown. Each display during
        // the window emptied the log, so at that point it holds mainly the verdict.
        handler.postDelayed(()->{
            isTestBarcode = false;
            String checkResult = checkInstructions();
            stringBuilder.append(checkResult);
            stringBuilder.append("\n");
            tv_result_info.setText(stringBuilder.toString());
            slDebugInfo.fullScroll(View.FOCUS_DOWN);
        }, 10000);
    }

    /**
     * Compares the expected positions with barcodeMap. Returns read_all_test when all were read,
     * otherwise the missing positions followed by barcode_no_read.
     */
    private String checkInstructions() {
        // 检查是否已初始化
        if (fixedBarcodeOrder == null || fixedBarcodeOrder.isEmpty()) {
            return "条码测试未初始化，无法判断缺失项";
        }

        // 找出缺失的指令
        List<String> missing = new ArrayList<>();
        for (String barcode : fixedBarcodeOrder) {
            if (!barcodeMap.containsKey(barcode)) {
                missing.add(barcode);
            }
        }

        // 根据缺失情况生成结果
        String resultMessage;
        if (missing.isEmpty()) {
            // 全部完成
            resultMessage = activity.getString(R.string.read_all_test);
        } else {
            // 有缺失，拼接缺失的指令
            StringBuilder missingStr = new StringBuilder();
            // Joins with 、 and no trailing separator, so missing A3 and B1 give A3、B1 before the
            // suffix.
            for (int i = 0; i < missing.size(); i++) {
                missingStr.append(missing.get(i));
                if (i != missing.size() - 1) {
                    missingStr.append("、");
                }
            }
            resultMessage = missingStr + activity.getString(R.string.barcode_no_read);
        }
        return resultMessage;
    }

    /**
     * Runs on both hide and show, so switching away or back stops a running conveyor cycle and
     * sends a stop command.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        stopConveyorTestTask();
        super.onHiddenChanged(hidden);
    }

    /**
     * The ramp is disposed before the cycle's stop command, so no ramp step can follow that
     * command. The phase-current poll is ended before the views it writes are released.
     */
    @Override
    public void onDestroyView() {
        stopCountdown();
        stopConveyorTestTask();
        stopDetectPhaseCurrent();
        super.onDestroyView();
    }

    public void setMenuVisibility(boolean z) {
        super.setMenuVisibility(z);
    }

    public void refresh() {
    }

    /**
     * Turns each machine reply into log text. DEBUG_MESSAGE events carry a CmdResultEntity whose
     * func_code picks the branch; payment and PLC debug events are handled after the switch.
     */
    @Override
    public void onMessageEvent(BasicMessageEvent event) {
        // 只有在 Tab 2 显示时才处理
        if (Maintenance2Activity.tabSelectedPosition != 2) {
            return;
        }
        // Events that arrive while another tab is selected are dropped, not buffered.
        if (event.getMessage_id() == BasicEvent.DEBUG_MESSAGE) {
            // Relies on every DEBUG_MESSAGE carrying a CmdResultEntity; any other object fails
            // this cast.
            CmdResultEntity resultEntity = (CmdResultEntity) event.getObject();
            switch (resultEntity.getFunc_code()) {
                case 113: {
                    // 获取回收门状态
                    Logger.i("[系统]回收门状态 位置：" + resultEntity.getBox_code() + " 状态：" + resultEntity.getStatus());
                    // box_code 0 is the upper door and 1 the lower. Status 12 reads as unlocked
                    // and anything else as locked. Other box codes add only an empty line.
                    int mStatus = resultEntity.getBox_code();
                    if (mStatus == 0) {
                        stringBuilder.append(getString(R.string.upper_door)).append(getString(resultEntity.getStatus() == 12 ? R.string.Unlock : R.string.Lock));
                    } else if (mStatus == 1) {
                        stringBuilder.append(getString(R.string.lower_door)).append(getString(resultEntity.getStatus() == 12 ? R.string.Unlock : R.string.Lock));
                    }
                    displayDebugInfo();
                    break;
                }
                // -55收到
                case -55: {
                    // Answers -55 by requesting the peripheral status.
                    CmdHelper.getInstance().getPeripheralStatusEntity();
                    break;
                }
                // Listed so that this code is ignored without reaching the unhandled-code log in
                // default.
                case 25011101:
                    break;
                case 24120401: {
                    // 金属返回
                    int value = Integer.parseInt(resultEntity.getValue());
                    // The value is parsed with Integer.parseInt, so it must be a decimal integer.
                    // The raw frequency is logged before the verdict.
                    stringBuilder.append(getString(R.string.frequencyValue)).append(value);
                    displayDebugInfo();
                    if (value != 0) {
                        // 0 means no metal. 1 to 799 is read as iron; 800 and above, and negative
                        // values, as aluminium. For example 650 logs detect_iron and 1200 logs
                        // detect_aluminum.
                        if (value > 0 && value < 800) {
                            stringBuilder.append(getString(R.string.detect_iron));
                            barCodeInfo.setMaterial("A");
                        } else {
                            stringBuilder.append(getString(R.string.detect_aluminum));
                            barCodeInfo.setMaterial("A");
                        }
                    } else {
                        stringBuilder.append(getString(R.string.metal_remove));
                    }

                    displayDebugInfo();

                    break;
                }
                case -66: {
                    // 扫码枪条码上报
                    Logger.i("[系统]扫码枪条码 位置：" + resultEntity.getBox_code() + " 条码：" + resultEntity.getValue() + " 状态：" + resultEntity.getStatus());
                    // Validation runs on every scan, test or not. The result decides the wording
                    // of the log entry and whether barCodeInfo takes the barcode.
                    BarcodeValidator.ValidationResult validationResult = BarcodeValidator.validateAuto(resultEntity.getValue());
                    // The position name comes from status and box_code: status 1 with box_code 3
                    // gives A3, and any other status with box_code 3 gives B3.
                    String barcodePosName = (resultEntity.getStatus() == 1 ? "A" : "B") + resultEntity.getBox_code();
                    // During a barcode test the read is stored under its position, and the view
                    // switches to the position grid.
                    if (isTestBarcode) {
                        if (!barcodeResult.contains(barcodePosName)) {
                            String instruction = (resultEntity.getStatus() == 1 ? "A" : "B") + resultEntity.getBox_code();
                            clearCmd();
                            reportBarcode(instruction, resultEntity.getValue());
                            String formattedBarcodeResult = getFormattedBarcodeResult();
                            tv_result_info.setText(formattedBarcodeResult);
                            slDebugInfo.fullScroll(View.FOCUS_DOWN);
                        }
                    }

                    // 结果处理
                    if (validationResult.status == BarcodeValidator.ResultStatus.VALID || validationResult.status == BarcodeValidator.ResultStatus.DM_VALID) {
                        // VALID and DM_VALID are logged with a flag text and stored in
                        // barCodeInfo. displayDebugInfo then either closes the entry or, during a
                        // test, clears it again.
                        String flag = validationResult.status == BarcodeValidator.ResultStatus.DM_VALID ? "dm码查询到，barcode没查询到" : "(Not stored )";
                        String fullInfo = String.format(this.getString(R.string.Bar_code), barcodePosName, resultEntity.getValue(), flag);
                        stringBuilder.append(fullInfo);
                        displayDebugInfo();
                        barCodeInfo.setBarcode(resultEntity.getValue());
                    } else {
                        // Other results log the validator's message. No displayDebugInfo follows,
                        // so this text joins the next entry on the same line.
                        String fullInfo = String.format(this.getString(R.string.Bar_code), barcodePosName, resultEntity.getValue(), validationResult.message);
                        stringBuilder.append(fullInfo);
                    }
                    break;
                }
                case 118: {
                    // Logs the scanned QR text and keeps it in paylahText.
                    stringBuilder.append(getString(R.string.QR_code)).append(resultEntity.getValue());
                    paylahText = resultEntity.getValue();
                    displayDebugInfo();
                    break;
                }
                case 119: {
                    // 板子重启了
                    stringBuilder.append("板子重启");
                    displayDebugInfo();
                    // After a board restart the device id is fetched again, with the entrance
                    // flags true and false.
                    RvmHelper.getInstance().getDevIdAndEnableEntrance(true, false);
                    break;
                }
                case 92: {
                    // 温湿度上报
                    String[] tm = resultEntity.getValue().split("\\|");
                    // The value is temperature|humidity and is logged only when it splits into
                    // exactly two parts; 25.3|60 gives 25.3°C and 60%. The two lines form one
                    // entry that counts twice toward the 30-line limit.
                    if (tm.length == 2) {
                        stringBuilder.append(getString(R.string.Temperature)).append(tm[0]).append("°C").append("\n");
                        stringBuilder.append(getString(R.string.Humidity)).append(tm[1]).append("%");
                        displayDebugInfo();
                    }
                    break;
                }
                case 87: {
                    // 测距结果：箱子高度，并计算满仓率
                    if (resultEntity.getBox_code() == 1) {
                        // box_code 1 is the left bin; every other code is reported as right.
                        stringBuilder.append(getString(R.string.Bin_Left));
                    } else {
                        stringBuilder.append(getString(R.string.Bin_Right));
                    }
                    stringBuilder.append(resultEntity.getValue()).append("mm");
                    displayDebugInfo();
                    // A non-numeric distance is logged as an exception and skipped, so the fill
                    // level is updated only from a valid integer.
                    try {
                        // 1. 调用方法计算满仓率
                        AppConfigHandler.getInstance().calculateFillLevel(resultEntity.getBox_code(), Integer.parseInt(resultEntity.getValue()));
                    } catch (NumberFormatException e) {
                        Logger.i(JSON.toJSONString(e));
                    }
                    break;
                }
                case 2026032314:{
                    // Logged when the firmware package has been sent.
                    stringBuilder.append("固件包发送完成");
                    displayDebugInfo();
                    break;
                }
                // 固件升级进度
                case 36:{
                    // The value is shown as a percentage, so 45 becomes 45%.
                    Logger.i("[系统]固件升级  进度："+resultEntity.getValue());
                    stringBuilder.append(getString(R.string.FirmwareUpgradeProgress)).append(resultEntity.getValue()).append("%");
                    displayDebugInfo();
                    break;
                }
                // 固件升级失败
                case 2023092702:
                // Both failure codes share one message.
                case 2023092701:{
                    stringBuilder.append("固件升级失败");
                    displayDebugInfo();
                    break;
                }
                case 86: {
                    // NumberUtils.toInt gives 0 for missing or unparsable text. Values above
                    // 1000000 are taken as a zeroing success and anything else as a weight in
                    // grams: 1000001 logs zero_weight_success and 850 logs 850g.
                    int woffset = NumberUtils.toInt(resultEntity.getValue());
                    if (woffset > 1000000) {
                        stringBuilder.append(getString(R.string.zero_weight_success));
                        displayDebugInfo();
                    } else {
                        stringBuilder.append(getString(R.string.real_weight)).append(woffset).append("g");
                        displayDebugInfo();
                    }
                    break;
                }
                case 5: {
                    // Func code 5 always reports zeroing success.
                    stringBuilder.append(getString(R.string.zero_weight_success));
                    displayDebugInfo();
                    break;
                }
                case 33: {
                    // The value is firmware|id: the part after the bar is the machine id and the
                    // part before it the firmware version, so V2|M17 logs id M17 and version V2.
                    // The value must contain a bar, or reading idAndFm[1] throws.
                    String[] idAndFm = resultEntity.getValue().split("\\|");
                    stringBuilder.append(getString(R.string.Machine_ID)).append(idAndFm[1]).append("\n");
                    stringBuilder.append(getString(R.string.FM_Ver)).append(idAndFm[0]);
                    displayDebugInfo();
                    break;
                }
                case 3: {
                    // One reply can feed all three outputs. The peeled and raw prints fire once
                    // each, and real-time logging prints every reply while it is on.
                    if (showPeeledWeightOnce) {
                        showPeeledWeightOnce = false;
                        int weight = NumberUtils.toInt(resultEntity.getValue());
                        // The peeled weight subtracts the stored peel: a reading of 1500 with
                        // peelWeight 200 logs 1300g. Unparsable text counts as 0.
                        weight = weight - Recycling2SerialPort.peelWeight.intValue();
                        stringBuilder.append(getString(R.string.real_weight)).append(weight).append("g");
                        displayDebugInfo();
                    }
                    if (showRawWeightOnce) {
                        showRawWeightOnce = false;
                        int weight = NumberUtils.toInt(resultEntity.getValue());
                        stringBuilder.append(getString(R.string.real_weight)).append(weight).append("g");
                        displayDebugInfo();
                    }
                    if (realTimeWeight) {
                        int weight = NumberUtils.toInt(resultEntity.getValue());
                        stringBuilder.append(getString(R.string.real_weight)).append(weight).append("g");
                        displayDebugInfo();
                    }
                    break;
                }

                default: {
                    // Unknown codes go to the Logger only, not to the screen.
                    Logger.i("[系统]未处理指令：" + resultEntity.getFunc_code());
                    break;
                }
            }
        }

        // Payment success is shown whenever this event arrives while the tab is selected.
        if (event.getMessage_id() == BasicEvent.SKIP_TO_ASSIGN_PAGE) {
            stringBuilder.append(getString(R.string.pay_success));
            displayDebugInfo();
        }

        // PLC motor debug text is logged exactly as it arrives.
        if (event.getMessage_id() == BasicEvent.PLC_MOTOR_DEBUG_INFO) {
            stringBuilder.append(event.getContent());
            displayDebugInfo();
        }
    }

    /**
     * Shows the log after a handler has appended its entry. In barcode-test mode the log is
     * discarded and the per-position grid is shown instead. Otherwise the entry is closed with a
     * newline, old lines are trimmed and the whole log is shown.
     */
    private void displayDebugInfo() {
        if (isTestBarcode) {
            // clearCmd also replaces barCodeInfo, so fields set on it before this call are lost
            // while a test runs.
            clearCmd();
            String formattedBarcodeResult = getFormattedBarcodeResult();
            tv_result_info.setText(formattedBarcodeResult);
            slDebugInfo.fullScroll(View.FOCUS_DOWN);
        } else {
            // Appending DELIMITER turns everything appended since the last call into one line.
            appendAndConditionalClean(DELIMITER);
            tv_result_info.setText(stringBuilder.toString());
            slDebugInfo.fullScroll(View.FOCUS_DOWN);
        }
    }
    /**
     * The clear button empties the log and resets barCodeInfo.
     */
    @OnClick({R.id.tv_clear})
    public void onViewClick(View view) {
        int id = view.getId();

        switch (id) {
            case R.id.tv_clear:
                clearCmd();
                break;
        }
    }

    /**
     * Builds the expected order as all A positions followed by all B positions: num 8 gives A1–A4,
     * B1–B4. An odd num drops the remainder.
     */
    public void generateFixedBarcodeOrder(int num) {
        fixedBarcodeOrder = new ArrayList<>();
        int size = num / 2;

        // 添加 A1-An
        for (int i = 1; i <= size; i++) {
            fixedBarcodeOrder.add("A" + i);
        }

        // 添加 B1-Bn
        for (int i = 1; i <= size; i++) {
            fixedBarcodeOrder.add("B" + i);
        }
    }

    // 1. 条码上报的核心方法
    public void reportBarcode(String barcodeKey, String barcodeValue) {
        // Null or empty keys are ignored; the value is stored as given.
        if (barcodeKey == null || barcodeKey.isEmpty()) {
            return;
        }
        // 将条码存入Map，用key关联value
        barcodeMap.put(barcodeKey, barcodeValue);
    }

    // 2. 获取格式化的条码测试结果
    public String getFormattedBarcodeResult() {
        // Without a prepared order there is no grid to show.
        if (fixedBarcodeOrder == null) {
            return "条码顺序未初始化";
        }

        // 构建详细清单
        StringBuilder details = new StringBuilder();
        details.append(fixedBarcodeOrder.size()).append("个条码测试：").append("\n");

        for (String barcodeKey : fixedBarcodeOrder) {
            // Unread positions show -, so a fresh 8-position test starts with the header line and
            // then A1：- for every position.
            String barcodeResult = barcodeMap.getOrDefault(barcodeKey, "-");
            details.append(barcodeKey).append("：").append(barcodeResult).append("\n");
        }

        // 去除最后一个换行符
        if (details.length() > 0) {
            // Drops the newline after the last position. The header line means details is never
            // empty here.
            details.setLength(details.length() - 1);
        }

        return details.toString();
    }


    /**
     * Leaves newLineCount as it is; the next append recomputes it from the emptied log.
     */
    private void clearCmd() {
        stringBuilder.delete(0, stringBuilder.length());
        tv_result_info.setText("");
        barCodeInfo = new BarCodeInfo();
    }
    /**
     * Fills every panel. Each UnitEntity is built as (unit_no, unit_type, label), matching how
     * getClick reads it, so (3, 1, belt_forward) runs the forward ramp.
     */
    private void initRvmTest() {
        ConveyorBeltControlEntities.add(new UnitEntity(0, 1, getString(R.string.belt_stop)));
        ConveyorBeltControlEntities.add(new UnitEntity(3, 1, getString(R.string.belt_forward)));
        ConveyorBeltControlEntities.add(new UnitEntity(55, 1, getString(R.string.belt_reverse)));
        ConveyorBeltControlEntities.add(new UnitEntity(1, 12, getString(R.string.get_conveyor_speed)));
        ConveyorBeltControlEntities.add(new UnitEntity(1, 13, getString(R.string.set_5_levels_conveyor_speed)));
        ConveyorBeltControlEntities.add(new UnitEntity(1, 14, getString(R.string.get_5_levels_conveyor_speed)));

        // Labels take the speed values from L88MotorHandler.conveyorList when they are built and
        // do not follow later changes to that array.
        ConveyorBeltSpeedEntities.add(new UnitEntity(1, 19, getString(R.string.Conveyor_speed) + L88MotorHandler.conveyorList[0]));
        ConveyorBeltSpeedEntities.add(new UnitEntity(2, 19, getString(R.string.Conveyor_speed) + L88MotorHandler.conveyorList[1]));
        ConveyorBeltSpeedEntities.add(new UnitEntity(3, 19, getString(R.string.Conveyor_speed) + L88MotorHandler.conveyorList[2]));
        ConveyorBeltSpeedEntities.add(new UnitEntity(4, 19, getString(R.string.Conveyor_speed) + L88MotorHandler.conveyorList[3]));
        ConveyorBeltSpeedEntities.add(new UnitEntity(5, 19, getString(R.string.Conveyor_speed) + L88MotorHandler.conveyorList[4]));

        // Reversal speeds use unit_no 11 to 55 and show the same five conveyorList values.
        ConveyorBeltSpeedEntities.add(new UnitEntity(11, 19, getString(R.string.Conveyor_reversal_speed) + L88MotorHandler.conveyorList[0]));
        ConveyorBeltSpeedEntities.add(new UnitEntity(22, 19, getString(R.string.Conveyor_reversal_speed) + L88MotorHandler.conveyorList[1]));
        ConveyorBeltSpeedEntities.add(new UnitEntity(33, 19, getString(R.string.Conveyor_reversal_speed) + L88MotorHandler.conveyorList[2]));
        ConveyorBeltSpeedEntities.add(new UnitEntity(44, 19, getString(R.string.Conveyor_reversal_speed) + L88MotorHandler.conveyorList[3]));
        ConveyorBeltSpeedEntities.add(new UnitEntity(55, 19, getString(R.string.Conveyor_reversal_speed) + L88MotorHandler.conveyorList[4]));

        // Sorter entries: 3 left, 2 middle, 1 right, 4 read position, 5 speed test.
        SortingMechanismControlEntities.add(new UnitEntity(3, 2, getString(R.string.sorter_to_left)));
        SortingMechanismControlEntities.add(new UnitEntity(2, 2, getString(R.string.sorter_to_middle)));
        SortingMechanismControlEntities.add(new UnitEntity(1, 2, getString(R.string.sorter_to_right)));
        SortingMechanismControlEntities.add(new UnitEntity(4, 2, getString(R.string.sorting_gate_position_reading)));
        SortingMechanismControlEntities.add(new UnitEntity(5, 2, getString(R.string.sorting_gate_speed_measurement)));
        // unit_type:47 清除分拣告警
        SortingMechanismControlEntities.add(new UnitEntity(0, 47, getString(R.string.sorter_clear_alarm)));

        CompressorControlEntities.add(new UnitEntity(0, 3, getString(R.string.compactor_stop)));
        CompressorControlEntities.add(new UnitEntity(1, 3, getString(R.string.compactor_forward)));
        CompressorControlEntities.add(new UnitEntity(2, 3, getString(R.string.compactor_reverse)));
        // unit_type:48 清除压缩告警
        CompressorControlEntities.add(new UnitEntity(0, 48, getString(R.string.compactor_clear_alarm)));

        DoorLockControlEntities.add(new UnitEntity(0, 5, getString(R.string.lock_upper_door)));
        DoorLockControlEntities.add(new UnitEntity(1, 5, getString(R.string.lock_lower_door)));

        RangefinderEntities.add(new UnitEntity(1, 7, getString(R.string.get_left_height)));
        RangefinderEntities.add(new UnitEntity(2, 7, getString(R.string.get_right_height)));

        ScannerPowerSupplyEntities.add(new UnitEntity(1, 15, getString(R.string.open_scanner_power)));
        ScannerPowerSupplyEntities.add(new UnitEntity(0, 15, getString(R.string.close_scanner_power)));

        InsertBarcodeEntities.add(new UnitEntity(0, 8, getString(R.string.open_internal_light)));
        InsertBarcodeEntities.add(new UnitEntity(1, 8, getString(R.string.off_internal_light)));

        // The barcode-test buttons sit in the scanner panel. unit_no 0 tests 8 positions and 1
        // tests 12.
        ScannerPowerSupplyEntities.add(new UnitEntity(0, 39, getString(R.string.barcode_tests_8)));
        ScannerPowerSupplyEntities.add(new UnitEntity(1, 39, getString(R.string.barcode_tests_10)));

        // The weight panel mixes TYPE_WEIGHT reads with the type 52 peeled reading and the type 53
        // continuous on/off.
        WeightControlEntities.add(new UnitEntity(UnitEntity.WEIGHT_MEASURE, UnitEntity.TYPE_WEIGHT, getString(R.string.get_weight)));
        WeightControlEntities.add(new UnitEntity(UnitEntity.WEIGHT_ZEROING, UnitEntity.TYPE_WEIGHT, getString(R.string.peel)));
        WeightControlEntities.add(new UnitEntity(3, 52, getString(R.string.current_weight)));
        WeightControlEntities.add(new UnitEntity(0, 53, getString(R.string.open_current_weight)));
        WeightControlEntities.add(new UnitEntity(1, 53, getString(R.string.close_current_weight)));

        PutterControlEntities.add(new UnitEntity(0, 32, getString(R.string.open_pusher_1)));
        PutterControlEntities.add(new UnitEntity(1, 32, getString(R.string.close_pusher_1)));
        PutterControlEntities.add(new UnitEntity(0, 33, getString(R.string.open_pusher_2)));
        PutterControlEntities.add(new UnitEntity(1, 33, getString(R.string.close_pusher_2)));

        FanControlEntities.add(new UnitEntity(0, 34, getString(R.string.open_fan_1)));
        FanControlEntities.add(new UnitEntity(1, 34, getString(R.string.close_fan_1)));
        FanControlEntities.add(new UnitEntity(0, 35, getString(R.string.open_fan_2)));
        FanControlEntities.add(new UnitEntity(1, 35, getString(R.string.close_fan_2)));

        OzoneControlEntities.add(new UnitEntity(0, 36, getString(R.string.open_ozone)));
        OzoneControlEntities.add(new UnitEntity(1, 36, getString(R.string.close_ozone)));

        LEDControlEntities.add(new UnitEntity(0, 40, getString(R.string.close_strip_light)));
        LEDControlEntities.add(new UnitEntity(1, 40, getString(R.string.strip_red_light)));
        LEDControlEntities.add(new UnitEntity(2, 40, getString(R.string.strip_green_light)));
        LEDControlEntities.add(new UnitEntity(3, 40, getString(R.string.strip_blue_light)));

        OtherControlEntities.add(new UnitEntity(0, 37, getString(R.string.get_temperature_humidity)));
        OtherControlEntities.add(new UnitEntity(0, 20, getString(R.string.get_PLC_models)));

        OtherControlEntities.add(new UnitEntity(0, 43, "换打印纸"));
        OtherControlEntities.add(new UnitEntity(0, 45, "摄像头测试页面"));

        // 机箱清运，传入机箱索引
        OtherControlEntities.add(new UnitEntity(0, 42, "机箱1清运"));
        OtherControlEntities.add(new UnitEntity(1, 42, "机箱2清运"));
        OtherControlEntities.add(new UnitEntity(2, 42, "全部清运"));
        OtherControlEntities.add(new UnitEntity(0, 49, "金属频率初始化"));
        OtherControlEntities.add(new UnitEntity(0, 38, getString(R.string.control_board_firmware_upgrade) + "（app.bin）"));
        OtherControlEntities.add(new UnitEntity(1, 38, "扫码板A固件升级（scan_a.bin）"));
        OtherControlEntities.add(new UnitEntity(2, 38, "扫码板B固件升级（scan_b.bin）"));

        PayTestEntities.add(new UnitEntity(0, 46, "paylah扫码支付"));
        PayTestEntities.add(new UnitEntity(1, 46, "paylah确认支付"));
        PayTestEntities.add(new UnitEntity(2, 46, "Ezlink支付测试"));
        PayTestEntities.add(new UnitEntity(3, 46, "Ezlink查询上次支付结果"));

        SelfTestEntities.add(new UnitEntity(1, 50, "传送带测试100次"));
        SelfTestEntities.add(new UnitEntity(2, 50, "传送带测试300次"));
        SelfTestEntities.add(new UnitEntity(3, 50, "传送带测试500次"));
        SelfTestEntities.add(new UnitEntity(4, 50, "传送带测试1000次"));
        // Type 50 with unit_no 0 stops a running conveyor test.
        SelfTestEntities.add(new UnitEntity(0, 50, "停止传送带测试"));
        SelfTestEntities.add(new UnitEntity(0, 51, "停止自动跳转到首页"));

    }

    /**
     * Forward ramp: ticks at 0, 550, 1100 and 1650 ms send conveyor commands 4, 3, 2 and 1; the
     * fifth and sixth ticks find 0 and -1 and send nothing. Any previous ramp is disposed first so
     * that two ramps never interleave their commands.
     */
    public void startTrack() {
        stopCountdown();
        AtomicReference<Integer> atomicInteger = new AtomicReference<>(4);
        // Observable.interval runs on RxJava's computation scheduler, so the motor commands are
        // sent off the main thread.
        disposable = Observable.interval(0, 550, TimeUnit.MILLISECONDS)
                .take(6)
                .subscribe(aLong -> {
                    if (atomicInteger.get() > 0) {
                        L88MotorHandler.getInstance().setActionForConveyorUnit(Math.toIntExact(atomicInteger.get()));
                    }
                    // The counter lives in a local AtomicReference because the lambda cannot
                    // reassign a local variable.
                    atomicInteger.getAndSet(atomicInteger.get() - 1);
                });
    }

    /**
     * Reverse ramp: five ticks 550 ms apart, starting at once, send 55, 44, 33, 22 and 11, the
     * reversal speed commands.
     */
    public void startBackTrack() {
        stopCountdown();
        AtomicReference<Integer> atomicInteger = new AtomicReference<>(55);
        disposable = Observable.interval(0, 550, TimeUnit.MILLISECONDS)
                .take(5)
                .subscribe(aLong -> {
                    if (atomicInteger.get() > 0) {
                        L88MotorHandler.getInstance().setActionForConveyorUnit(atomicInteger.get());
                    }
                    atomicInteger.getAndSet(atomicInteger.get() - 11);
                });
    }

    /**
     * Disposes the current ramp, if there is one. A finished ramp is already disposed and is
     * skipped.
     */
    public void stopCountdown() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * The ramp subscription shared by startTrack and startBackTrack; only one ramp is tracked at a
     * time.
     */
    private Disposable disposable;

    /**
     * Logs the containers result as JSON.
     */
    @Override
    public void onComplete(Containers containers) {
        Logger.i("result" + JSON.toJSONString(containers));
    }

    /**
     * Polls the compactor phase current every 20 ms until disposed and shows each reading in
     * tv_dlz on the main thread. onSubscribe stores the subscription in
     * CompactorPhaseCurrentDisposable, so callers must end the poll through that field.
     */
    public void startToDetectPhaseCurrent() {
        Logger.i("[系统]用户投递 开始检测相电流");
        Observable.interval(0, 20, TimeUnit.MILLISECONDS)
                .flatMap(aLong -> Observable.just(L88MotorHandler.getInstance().getCompactorPhaseCurrent()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    public void onSubscribe(Disposable d) {
                        // Set when the subscription is made, before the first reading arrives.
                        CompactorPhaseCurrentDisposable = d;
                    }

                    public void onNext(Integer value) {
                        tv_dlz.setText(getString(R.string.CurrentValue) + value);
                        Logger.i(getString(R.string.CurrentValue) + value);
                    }

                    // Any error ends the poll and leaves 电流值异常 in tv_dlz until the next start or
                    // stop.
                    public void onError(Throwable e) {
                        tv_dlz.setText("电流值异常");
                    }

                    public void onComplete() {

                    }
                });
    }

    /**
     * Does nothing when no poll is running or it was already disposed. The log line appears only
     * when a live poll is ended.
     */
    public void stopDetectPhaseCurrent() {
        if (CompactorPhaseCurrentDisposable != null && !CompactorPhaseCurrentDisposable.isDisposed()) {
            CompactorPhaseCurrentDisposable.dispose();
            Logger.i("[系统]已停止检测相电流");
        }
    }

    /**
     * 对外统一调用入口：追加数据 + 自动判断 + 自动删除历史（你只调用这个就行）
     */
    public synchronized void appendAndConditionalClean(String newData) {
        // 1. 自动补上换行符
        if (!newData.endsWith(DELIMITER)) {
            // displayDebugInfo calls this with DELIMITER alone, so exactly one newline is added.
            newData = newData + DELIMITER;
        }

        // 2. 追加到 StringBuilder 中
        stringBuilder.append(newData);

        // 3. 自动判断换行符数量
        newLineCount = StringUtil.countNewLineInString(stringBuilder.toString());

        // 4. 超过阈值 → 自动删除最早的数据块
        while (newLineCount > DELETE_THRESHOLD) {
            // With 30 lines stored, one more makes 31, which is above 30, so the first line is cut
            // and the count returns to 30.
            if (deleteEarliestBlock()) {
                newLineCount--;
            } else {
                // Stops when nothing more can be cut, so the loop cannot spin on an empty log.
                break;
            }
        }
    }

    /**
     * 删除最早的 1 块数据（私有，自动调用）
     */
    private boolean deleteEarliestBlock() {
        // Refuses when the log is empty or the count is already zero.
        if (stringBuilder.length() == 0 || newLineCount == 0) {
            return false;
        }

        int firstNewlineIndex = stringBuilder.indexOf(DELIMITER);
        // With no newline left, the count is reset to 0 and the loop in appendAndConditionalClean
        // ends.
        if (firstNewlineIndex == -1) {
            newLineCount = 0;
            return false;
        }

        // Removes the first line together with its newline.
        stringBuilder.delete(0, firstNewlineIndex + DELIMITER.length());
        return true;
    }

}
