/*
 * Builds a maintenance screen that shows device identity, software versions, printer and AI state,
 * detection conditions, bin fill levels, network round-trip times and live peripheral switch
 * states. initData fills everything once. Later, setMenuVisibility and debug-message events re-run
 * only the hardware or basic-info parts, and the click handler reruns the ping test or the
 * ticket-config fetch. Peripheral rows sit in six grid lists whose adapters and rows are built on
 * the first pass and then patched in place, with the last-shown boolean per switch kept in fields.
 * Network checks run on a pool thread and post their results back to the UI thread. The
 * ticket-config listener is created at the end of initData, so a refresh click depends on initData
 * having run first.
 */
package com.caltevex.velrabex.fragment.maintenance;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.caltevex.velrabex.R;
import com.caltevex.velrabex.activity.Maintenance2Activity;
import com.caltevex.velrabex.dialog.PrintTicketPreviewFragment;
import com.caltevex.velrabex.entity.PrintTicketConfigEntity;
import com.caltevex.velrabex.handler.AIDetectionHandlerByYolov5;
import com.caltevex.velrabex.handler.AppConfigHandler;
import com.caltevex.velrabex.handler.BackendRequestHandler;
import com.caltevex.velrabex.handler.L88CheckStatusHandler;
import com.caltevex.velrabex.handler.WebSocketMsgHandler;
import com.caltevex.velrabex.http.L88HttpMethods;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;
import com.caltevex.velrabex.manager.LocalConfigManager;
import com.caltevex.velrabex.utils.DeviceUtil;
import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.entity.PeripheralStatusEntity;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;

import eu.velrabex.base.logging.RvmLogger;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import caltevex.velrabex.base.BaseFragment;
import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.common.EventType.BasicEvent;
import caltevex.velrabex.base.entity.DevConfigEntity;
import caltevex.velrabex.base.entity.DeviceInfo;
import caltevex.velrabex.base.entity.UnitEntity;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.http.subscribers.ProgressSubscriber;
import caltevex.velrabex.base.http.subscribers.SubscriberOnNextListener2;
import caltevex.velrabex.base.utils.DataSourceOperator;
import caltevex.velrabex.base.utils.DateUtil;
import caltevex.velrabex.base.utils.FileUtil;
import caltevex.velrabex.base.utils.PingUtil;
import caltevex.velrabex.base.utils.ThreadManager;
import caltevex.velrabex.base.widget.HorizontalWaveProgressView;

import org.apache.commons.lang3.StringUtils;

/**
 * Status tab of the maintenance activity. Most fields are ButterKnife-bound views, so any method
 * touching them must run after binding and on the UI thread.
 */
public class MachineStatusFragment extends BaseFragment {

    /**
     * Payload passed to notifyItemChanged, so the adapter receives a partial-update marker for a
     * changed row instead of a plain full rebind.
     */
    private static final String STATUS_CHANGED = "STATUS_CHANGED";
    @BindView(R.id.tvBarcodeVersion)
    TextView tvBarcodeVersion;
    @BindView(R.id.tvAiStatus)
    TextView tvAiStatus;
    @BindView(R.id.tvBarcodeNum)
    TextView tvBarcodeNum;
    @BindView(R.id.tvDmcodeNum)
    TextView tvDmcodeNum;
    @BindView(R.id.tvPrintStatus)
    TextView tvPrintStatus;
    @BindView(R.id.tvFlushedPrintInfo)
    ImageView tvFlushedPrintInfo;
    @BindView(R.id.tvPrinterVer)
    TextView tvPrinterVer;
    @BindView(R.id.tvAppVer)
    TextView tvAppVer;
    @BindView(R.id.tvFWVer)
    TextView tvFWVer;
    @BindView(R.id.tvDevCode)
    TextView tvDevCode;
    @BindView(R.id.tvDevMac)
    TextView tvDevMac;
    @BindView(R.id.tvEnvironment)
    TextView tvEnvironment;
    @BindView(R.id.tvSimNo)
    TextView tvSimNo;
    @BindView(R.id.tvUpdateTime)
    TextView tvUpdateTime;
    @BindView(R.id.tvWeightDiff)
    TextView tvWeightDiff;
    @BindView(R.id.tvDetectCondition)
    TextView tvDetectCondition;
    @BindView(R.id.tvBin1)
    TextView tvBin1;
    @BindView(R.id.tvBin2)
    TextView tvBin2;
    @BindView(R.id.tvBin1FillLevel)
    TextView tvBin1FillLevel;
    @BindView(R.id.tvBin2FillLevel)
    TextView tvBin2FillLevel;
    @BindView(R.id.tvThrService)
    TextView tvThrService;
    @BindView(R.id.tvBaidu)
    TextView tvBaidu;
    @BindView(R.id.tvGoogle)
    TextView tvGoogle;
    @BindView(R.id.tvServer)
    TextView tvServer;

    @BindView(R.id.slDebugInfo)
    ScrollView slDebugInfo;

    @BindView(R.id.sensor_status_view)
    View sensorStatussView;
    @BindView(R.id.distance_status_view)
    View distanceStatusView;
    @BindView(R.id.weight_status_view)
    View weightSensorView;
    @BindView(R.id.door_status_view)
    View doorStatusView;
    @BindView(R.id.door_lock_status_view)
    View doorLockStatusView;
    @BindView(R.id.compressor_status_view)
    View compressorStatusView;

    @BindView(R.id.fill_level_left)
    HorizontalWaveProgressView fillLevelLeft;
    @BindView(R.id.fill_level_right)
    HorizontalWaveProgressView fillLevelRight;

    @BindView(R.id.tvGoogleId)
    TextView tvGoogleId;
    @BindView(R.id.tvDetectAgain)
    ImageView tvDetectAgain;

    /**
     * Each of these is the RecyclerView with id rvHardWareInfo inside one of the six status
     * panels. It is looked up again on every initMachineBasicInfo call.
     */
    RecyclerView sensorStatusRv;
    RecyclerView distanceStatusRv;
    RecyclerView weightSensorRv;
    RecyclerView doorStatusRv;
    RecyclerView doorLockStatusRv;
    RecyclerView compressorStatusRv;

    /**
     * Rows for each panel. The lists are created once with the fragment and never cleared, so "is
     * empty" in the init methods means "not yet populated".
     */
    List<UnitEntity> SensorStatusEntities = new ArrayList<>();
    DevStatusAdapter SensorStatusAdapter;

    List<UnitEntity> DistanceSensorsStatusEntities = new ArrayList<>();
    DevStatusAdapter DistanceSensorsStatusAdapter;

    List<UnitEntity> WeightSensorEntities = new ArrayList<>();
    DevStatusAdapter WeightSensorAdapter;

    List<UnitEntity> DoorStatusEntities = new ArrayList<>();
    DevStatusAdapter DoorStatusAdapter;

    List<UnitEntity> DoorLockStatusEntities = new ArrayList<>();
    DevStatusAdapter DoorLockStatusAdapter;

    List<UnitEntity> CompressorStatusEntities = new ArrayList<>();
    DevStatusAdapter CompressorStatusAdapter;

    /**
     * Last value shown for each peripheral switch. They are compared against fresh readings to
     * decide whether a row needs a redraw. They are seeded by recordInitialStatus and then updated
     * only when a panel actually changes.
     */
    private boolean lastLightSensor1;
    private boolean lastLightSensor2;
    private boolean lastLightSensor3;
    private boolean lastLightSensor4;

    private boolean lastDistanceLeftStatus;
    private boolean lastDistanceRightStatus;

    private boolean lastWeightStatus;
    private boolean lastLeftBinPlaced;
    private boolean lastRightBinPlaced;

    private boolean lastUpperDoorClosed;
    private boolean lastLowerDoorClosed;
    private boolean lastBackDoorStatus;

    private boolean lastUpperDoorLocked;
    private boolean lastLowerDoorLocked;

    private boolean lastCompactorPlaced;

    /**
     * Guards recordInitialStatus so the baseline is taken only on the first initHardWareInfo call
     * for this fragment instance.
     */
    private boolean isFirstStatusRecorded = false;
    private Gson gson = new Gson();
    // 为了防止重复调用。
    private boolean isChecking = false;

    /**
     * Spinner animators for the ping re-check icon and the ticket-config refresh icon. They are
     * kept in fields so the completion callbacks can stop them.
     */
    ObjectAnimator detectBtnAnimator;
    ObjectAnimator printDetectBtnAnimator;

    /**
     * Callback for the voucher-config request. It is assigned by initTicketConfig and consumed by
     * flushedPrintInfo, so it is null until initData has run.
     */
    private SubscriberOnNextListener2<JsonObject> getTicketConfigOnNex;

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_machine_status;
    }

    @Override
    protected void initView(View view) {
        // The whole screen is populated from initData. There is no separate view-only setup.
        initData();
    }

    /**
     * 刷新
     */
    public void refresh() {
        // Re-runs the full population, including a new ping test. That ping test is skipped if one
        // is already in progress.
        initData();
    }

    @Override
    public void initData() {
        // Basic info runs first because it looks up the six panel RecyclerViews that
        // initHardWareInfo needs later in this method.
        initMachineBasicInfo();

        DevConfigEntity devConfigEntity = AppConfigHandler.getInstance().getDevConfigEntity();
        // A printer status of -1 is treated as absent: the state shows OFF and the version shows
        // UNKNOWN. Any other value shows ON with a fixed V1.0 label.
        int printerStatus = L88CheckStatusHandler.getInstance().getMachineStatusEntity().getPrinterStatus();

        tvPrintStatus.setText(activity.getString(printerStatus == -1 ? R.string.OFF : R.string.ON));
        tvPrinterVer.setText(printerStatus == -1 ? "UNKNOWN" : "V1.0");
        // Defaults to "n", so the third-party row reads "no" unless the config exists, has a
        // third-party server entry, and that entry reports "y".
        String throttle = "n";
        if (devConfigEntity != null) {
            if (devConfigEntity.getThirdPartyApiServer() != null) {
                throttle = devConfigEntity.getThirdPartyApiServer().getThirdServerStatus();
            }
            // Bin labels use the name of the first type in each of the first two box-type entries.
            // The second label is set only when a second entry exists with a non-empty type list.
            // Labels keep their layout text when the config is missing.
            if (devConfigEntity.getDeviceBoxType() != null && !devConfigEntity.getDeviceBoxType().isEmpty()) {
                if (!devConfigEntity.getDeviceBoxType().get(0).getTypeList().isEmpty()
                        && devConfigEntity.getDeviceBoxType().get(0).getTypeList().get(0).getName() != null) {
                    tvBin1.setText(devConfigEntity.getDeviceBoxType().get(0).getTypeList().get(0).getName());
                    if (devConfigEntity.getDeviceBoxType().size() > 1
                            && !devConfigEntity.getDeviceBoxType().get(1).getTypeList().isEmpty()) {
                        tvBin2.setText(devConfigEntity.getDeviceBoxType().get(1).getTypeList().get(0).getName());
                    }

                }
            }
        }

        tvThrService.setText(getString("y".equals(throttle)? R.string.yes : R.string.no));
        initDetectCondition();
        displayFillLevel();
        initPingResult();
        initHardWareInfo();
        initTicketConfig();
    }

    private void initMachineBasicInfo() {
        // Sets the MAC address and device code. The device code is left unchanged if the backend
        // has not yet produced device info.
        tvDevMac.setText(Constants.MAC_ADDRESS);
        DeviceInfo deviceInfo = BackendRequestHandler.getInstance().getDeviceInfo();
        if (deviceInfo != null) {
            tvDevCode.setText(deviceInfo.getDeviceCode());
        }
        tvUpdateTime.setText(DateUtil.getToday());

        tvAppVer.setText(DeviceUtil.getAppVersionName(requireActivity()));
        tvFWVer.setText(Constants.FIRMWARE_VERSION);

        // Each panel shares one layout, so the same view id is resolved inside each panel's root.
        // Fixed size and disabled nested scrolling leave scrolling to the enclosing ScrollView.
        doorStatusRv = doorStatusView.findViewById(R.id.rvHardWareInfo);
        doorStatusRv.setHasFixedSize(true);
        doorStatusRv.setNestedScrollingEnabled(false);

        doorLockStatusRv = doorLockStatusView.findViewById(R.id.rvHardWareInfo);
        doorLockStatusRv.setHasFixedSize(true);
        doorLockStatusRv.setNestedScrollingEnabled(false);

        compressorStatusRv = compressorStatusView.findViewById(R.id.rvHardWareInfo);
        compressorStatusRv.setHasFixedSize(true);
        compressorStatusRv.setNestedScrollingEnabled(false);

        sensorStatusRv = sensorStatussView.findViewById(R.id.rvHardWareInfo);
        sensorStatusRv.setHasFixedSize(true);
        sensorStatusRv.setNestedScrollingEnabled(false);

        weightSensorRv = weightSensorView.findViewById(R.id.rvHardWareInfo);
        weightSensorRv.setHasFixedSize(true);
        weightSensorRv.setNestedScrollingEnabled(false);

        distanceStatusRv = distanceStatusView.findViewById(R.id.rvHardWareInfo);
        distanceStatusRv.setHasFixedSize(true);
        distanceStatusRv.setNestedScrollingEnabled(false);

        // init data
        long countBarCoders = 0;
        // A database failure is logged and the count stays 0. Both the barcode total and the
        // tvWeightDiff text then show 0.
        try {
            countBarCoders = DataSourceOperator.getInstance().countBarCodeInfoDao();
        } catch (Exception e) {
            RvmLogger.e("Exception:", e);
        }

        tvWeightDiff.setText(String.valueOf(countBarCoders));

        ((TextView) sensorStatussView.findViewById(R.id.tvPrintInfoTitle)).setText(getString(R.string.light_sensor_status));
        ((TextView) weightSensorView.findViewById(R.id.tvPrintInfoTitle)).setText(getString(R.string.weight_sensor_status1));
        ((TextView) distanceStatusView.findViewById(R.id.tvPrintInfoTitle)).setText(getString(R.string.distance_sensors_status));
        ((TextView) doorStatusView.findViewById(R.id.tvPrintInfoTitle)).setText(getString(R.string.door_status));
        ((TextView) doorLockStatusView.findViewById(R.id.tvPrintInfoTitle)).setText(getString(R.string.door_lock_status));
        ((TextView) compressorStatusView.findViewById(R.id.tvPrintInfoTitle)).setText(getString(R.string.compressor_status));

        String barcodeListVersion = LocalConfigManager.getInstance().getLocalConfigEntity().getBarcodeListVersion();
        tvBarcodeVersion.setText(barcodeListVersion);
        // The count is appended directly after the localized prefix, e.g. prefix "Barcodes: " and
        // 1250 rows give "Barcodes: 1250".
        tvBarcodeNum.setText(getString(R.string.barcode_num) + countBarCoders);

        // 获取失败时显示0
        long countDmCodes = 0;
        try {
            // 获取DM码数量
            countDmCodes = DataSourceOperator.getInstance().countDmCodeInfoDao();
        } catch (Exception e) {
            RvmLogger.w("[MachineStatusFragment] could not count DM codes: " + e);
        }
        // Same pattern as the barcode count, but a failure is logged as a warning. The count stays
        // 0.
        tvDmcodeNum.setText(getString(R.string.dmcode_num) + countDmCodes);

        tvEnvironment.setText("Test environment");

        // The AI row shows the AI version string only while the YOLOv5 detection handler reports
        // itself bound; otherwise it shows OFF.
        tvAiStatus.setText(AIDetectionHandlerByYolov5.isBound() ? getResources().getString(R.string.ai_version) : activity.getString(R.string.OFF));

        // Requests phone-state permission with request code 100 whenever it is missing. This
        // happens on every call, because nothing here records an earlier denial.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 100);
        }

        // A null, empty or whitespace-only SIM number from the WebSocket handler is shown as
        // UNKNOWN.
        tvSimNo.setText(StringUtils.isBlank(WebSocketMsgHandler.getInstance().getSimNo()) ? "UNKNOWN" : WebSocketMsgHandler.getInstance().getSimNo());

    }

    /**
     * Joins the labels of the enabled check conditions with slashes. Index 0 is weight, 1 barcode,
     * 2 image upload and 3 AI; other indices are ignored. Only the AI label has no trailing slash.
     * For example, [true, false, true, false] gives "weight/image upload/", and all four true
     * gives "weight/barcode/image upload/ai".
     */
    private void initDetectCondition() {
        StringBuilder stringBuilder = new StringBuilder();
        boolean[] checkConditions = AppConfigHandler.getInstance().getCheckConditions();
        for (int i = 0; i < checkConditions.length; i++) {
            if (checkConditions[i]) {
                if (i == 0) {
                    stringBuilder.append(getString(R.string.weight));
                    stringBuilder.append("/");
                } else if (i == 1) {
                    stringBuilder.append(getString(R.string.barcode));
                    stringBuilder.append("/");
                } else if (i == 2) {
                    stringBuilder.append(getString(R.string.image_upload));
                    stringBuilder.append("/");
                } else if (i == 3) {
                    stringBuilder.append(getString(R.string.ai));
                }
            }
        }
        tvDetectCondition.setText(stringBuilder.toString());
    }

    private void initHardWareInfo() {
        // Reads the peripheral snapshot held by the serial command helper. The init methods below
        // all read the same snapshot, so one call shows one consistent state.
        PeripheralStatusEntity peripheralStatusEntity = CmdHelper.getInstance().getPeripheralStatusEntity();

        // A default entity keeps the panels drawable with its default values when no peripheral
        // data has arrived yet.
        if (peripheralStatusEntity == null) { // 找不到外设时使用默认状态
            peripheralStatusEntity = new PeripheralStatusEntity();
        }

        // Taking the baseline from the same snapshot means the first pass has nothing to diff
        // against. The first pass still fills every panel, because the row lists are empty at that
        // point.
        if (!isFirstStatusRecorded) {
            recordInitialStatus(peripheralStatusEntity);
            isFirstStatusRecorded = true;
        }

        // 初始化光电开关状态
        initSensorStatus(peripheralStatusEntity);
        // 初始化激光测距传感器状态
        initDistanceSensorsStatus(peripheralStatusEntity);
        // 初始化重量传感器状态
        initWeightSensor(peripheralStatusEntity);
        // 初始化仓门状态
        initDoorStatus(peripheralStatusEntity);
        // 初始化仓门锁状态
        initDoorLockStatus(peripheralStatusEntity);
        // 初始化压缩机状态
        initCompressorStatus(peripheralStatusEntity);
    }

    /**
     * Copies every switch reading into the last* fields. It must cover each field that the init
     * methods compare against.
     */
    private void recordInitialStatus(PeripheralStatusEntity peripheralStatusEntity) {
        lastLightSensor1 = peripheralStatusEntity.isLightSensor1Activated();
        lastLightSensor2 = peripheralStatusEntity.isLightSensor2Activated();
        lastLightSensor3 = peripheralStatusEntity.isLightSensor3Activated();
        lastLightSensor4 = peripheralStatusEntity.isLightSensor4Activated();

        lastDistanceLeftStatus = peripheralStatusEntity.isDistanceLeftStatus();
        lastDistanceRightStatus = peripheralStatusEntity.isDistanceRightStatus();

        lastWeightStatus = peripheralStatusEntity.isWeightStatus();
        lastLeftBinPlaced = peripheralStatusEntity.isLeftBinPlaced();
        lastRightBinPlaced = peripheralStatusEntity.isRightBinPlaced();

        lastUpperDoorClosed = peripheralStatusEntity.isUpperDoorClosed();
        lastLowerDoorClosed = peripheralStatusEntity.isLowerDoorClosed();
        lastBackDoorStatus = peripheralStatusEntity.isBackDoorStatus();

        lastUpperDoorLocked = peripheralStatusEntity.isUpperDoorLocked();
        lastLowerDoorLocked = peripheralStatusEntity.isLowerDoorLocked();

        lastCompactorPlaced = peripheralStatusEntity.isCompactorPlaced();
    }

    /**
     * 初始化光电开关状态
     *
     * @param peripheralStatusEntity 外设状态实体类
     */
    private void initSensorStatus(PeripheralStatusEntity peripheralStatusEntity) {
        boolean currentLightSensor1 = peripheralStatusEntity.isLightSensor1Activated();
        boolean currentLightSensor2 = peripheralStatusEntity.isLightSensor2Activated();
        boolean currentLightSensor3 = peripheralStatusEntity.isLightSensor3Activated();
        boolean currentLightSensor4 = peripheralStatusEntity.isLightSensor4Activated();

        // The adapter, 4-column grid and divider are attached once. Repeated calls must not add
        // another item decoration, which this null check prevents.
        if (SensorStatusAdapter == null) {
            SensorStatusAdapter = new DevStatusAdapter(R.layout.item_p_status, SensorStatusEntities);
            sensorStatusRv.setLayoutManager(new GridLayoutManager(requireActivity(), 4));
            sensorStatusRv.addItemDecoration(new RecycleGridDivider(30));
            sensorStatusRv.setAdapter(SensorStatusAdapter);
        }

        // First pass: one row per light sensor in fixed order 0 to 3. That order is what the
        // positions passed to updateSensorStatus below rely on.
        if (SensorStatusEntities.isEmpty()) {
            SensorStatusEntities.add(new UnitEntity(1, getString(R.string.light_sensor_1), getString(currentLightSensor1 ? R.string.ON : R.string.OFF)));
            SensorStatusEntities.add(new UnitEntity(1, getString(R.string.light_sensor_2), getString(currentLightSensor2 ? R.string.ON : R.string.OFF)));
            SensorStatusEntities.add(new UnitEntity(1, getString(R.string.light_sensor_3), getString(currentLightSensor3 ? R.string.ON : R.string.OFF)));
            SensorStatusEntities.add(new UnitEntity(1, getString(R.string.light_sensor_4), getString(currentLightSensor4 ? R.string.ON : R.string.OFF)));

            SensorStatusAdapter.setNewData(SensorStatusEntities);
        } else {
            // Later passes redraw only the rows whose sensor flipped. For example, if only sensor
            // 3 changed, only position 2 is notified.
            if (currentLightSensor1 != lastLightSensor1 || currentLightSensor2 != lastLightSensor2 || currentLightSensor3 != lastLightSensor3 || currentLightSensor4 != lastLightSensor4) {

                if (currentLightSensor1 != lastLightSensor1) {
                    updateSensorStatus(0, currentLightSensor1, SensorStatusEntities, SensorStatusAdapter);
                }
                if (currentLightSensor2 != lastLightSensor2) {
                    updateSensorStatus(1, currentLightSensor2, SensorStatusEntities, SensorStatusAdapter);
                }
                if (currentLightSensor3 != lastLightSensor3) {
                    updateSensorStatus(2, currentLightSensor3, SensorStatusEntities, SensorStatusAdapter);
                }
                if (currentLightSensor4 != lastLightSensor4) {
                    updateSensorStatus(3, currentLightSensor4, SensorStatusEntities, SensorStatusAdapter);
                }
            } else {
                // No change means no redraw. The last* values already equal the current ones, so
                // skipping the assignments below is harmless.
                return;
            }
        }
        lastLightSensor1 = currentLightSensor1;
        lastLightSensor2 = currentLightSensor2;
        lastLightSensor3 = currentLightSensor3;
        lastLightSensor4 = currentLightSensor4;
    }

    /**
     * 初始化激光测距传感器状态
     *
     * @param peripheralStatusEntity 外设状态实体类
     */
    private void initDistanceSensorsStatus(PeripheralStatusEntity peripheralStatusEntity) {
        boolean currentDistanceLeftStatus = peripheralStatusEntity.isDistanceLeftStatus();
        boolean currentDistanceRightStatus = peripheralStatusEntity.isDistanceRightStatus();

        if (DistanceSensorsStatusAdapter == null) {
            DistanceSensorsStatusAdapter = new DevStatusAdapter(R.layout.item_p_status, DistanceSensorsStatusEntities);
            distanceStatusRv.setLayoutManager(new GridLayoutManager(requireActivity(), 4));
            distanceStatusRv.addItemDecoration(new RecycleGridDivider(30));
            distanceStatusRv.setAdapter(DistanceSensorsStatusAdapter);
        }

        // Rows: left detector at position 0, right detector at position 1.
        if (DistanceSensorsStatusEntities.isEmpty()) {
            DistanceSensorsStatusEntities.add(new UnitEntity(1, getString(R.string.height_detector_status_L), getString(currentDistanceLeftStatus ? R.string.ON : R.string.OFF)));
            DistanceSensorsStatusEntities.add(new UnitEntity(1, getString(R.string.height_detector_status_R), getString(currentDistanceRightStatus ? R.string.ON : R.string.OFF)));

            DistanceSensorsStatusAdapter.setNewData(DistanceSensorsStatusEntities);
        } else {
            // If either detector changed, both rows are rewritten and notified, including one
            // whose value stayed the same.
            if (currentDistanceLeftStatus != lastDistanceLeftStatus || currentDistanceRightStatus != lastDistanceRightStatus) {

                updateSensorStatus(0, currentDistanceLeftStatus, DistanceSensorsStatusEntities, DistanceSensorsStatusAdapter);

                updateSensorStatus(1, currentDistanceRightStatus, DistanceSensorsStatusEntities, DistanceSensorsStatusAdapter);
            } else {
                return;
            }
        }
        lastDistanceLeftStatus = currentDistanceLeftStatus;
        lastDistanceRightStatus = currentDistanceRightStatus;
    }

    /**
     * 初始化重量传感器状态
     *
     * @param peripheralStatusEntity 外设状态实体类
     */
    private void initWeightSensor(PeripheralStatusEntity peripheralStatusEntity) {
        boolean currentWeightStatus = peripheralStatusEntity.isWeightStatus();
        boolean currentLeftBinPlaced = peripheralStatusEntity.isLeftBinPlaced();
        boolean currentRightBinPlaced = peripheralStatusEntity.isRightBinPlaced();

        if (WeightSensorAdapter == null) {
            WeightSensorAdapter = new DevStatusAdapter(R.layout.item_p_status, WeightSensorEntities);
            weightSensorRv.setLayoutManager(new GridLayoutManager(requireActivity(), 4));
            weightSensorRv.addItemDecoration(new RecycleGridDivider(30));
            weightSensorRv.setAdapter(WeightSensorAdapter);
        }

        // Rows in fixed order: weight sensor 0, left bin switch 1, right bin switch 2. This
        // matches the positions used in the update branch.
        if (WeightSensorEntities.isEmpty()) {
            WeightSensorEntities.add(new UnitEntity(1, getString(R.string.weight_sensor_status), getString(currentWeightStatus ? R.string.ON : R.string.OFF)));
            WeightSensorEntities.add(new UnitEntity(1, getString(R.string.left_bin_limit_sw), getString(currentLeftBinPlaced ? R.string.ON : R.string.OFF)));
            WeightSensorEntities.add(new UnitEntity(1, getString(R.string.right_bin_limit_sw), getString(currentRightBinPlaced ? R.string.ON : R.string.OFF)));

            WeightSensorAdapter.setNewData(WeightSensorEntities);
        } else {
            // Any single change rewrites all three rows, as in the distance panel.
            if (currentWeightStatus != lastWeightStatus || currentLeftBinPlaced != lastLeftBinPlaced || currentRightBinPlaced != lastRightBinPlaced) {

                updateSensorStatus(0, currentWeightStatus, WeightSensorEntities, WeightSensorAdapter);

                updateSensorStatus(1, currentLeftBinPlaced, WeightSensorEntities, WeightSensorAdapter);

                updateSensorStatus(2, currentRightBinPlaced, WeightSensorEntities, WeightSensorAdapter);
            } else {
                return;
            }
        }
        lastWeightStatus = currentWeightStatus;
        lastLeftBinPlaced = currentLeftBinPlaced;
        lastRightBinPlaced = currentRightBinPlaced;
    }

    /**
     * 初始化仓门状态
     *
     * @param peripheralStatusEntity 外设状态实体类
     */
    private void initDoorStatus(PeripheralStatusEntity peripheralStatusEntity) {
        boolean currentUpperDoorClosed = peripheralStatusEntity.isUpperDoorClosed();
        boolean currentLowerDoorClosed = peripheralStatusEntity.isLowerDoorClosed();
        boolean currentBackDoorStatus = peripheralStatusEntity.isBackDoorStatus();

        if (DoorStatusAdapter == null) {
            DoorStatusAdapter = new DevStatusAdapter(R.layout.item_p_status, DoorStatusEntities);
            doorStatusRv.setLayoutManager(new GridLayoutManager(requireActivity(), 4));
            doorStatusRv.addItemDecoration(new RecycleGridDivider(30));
            doorStatusRv.setAdapter(DoorStatusAdapter);
        }

        // Door rows use Closed/Open wording from the start. Order: upper 0, lower 1, back 2.
        if (DoorStatusEntities.isEmpty()) {
            DoorStatusEntities.add(new UnitEntity(1, getString(R.string.upper_close_sw), getString(currentUpperDoorClosed ? R.string.Closed : R.string.Open)));
            DoorStatusEntities.add(new UnitEntity(1, getString(R.string.lower_close_sw), getString(currentLowerDoorClosed ? R.string.Closed : R.string.Open)));
            DoorStatusEntities.add(new UnitEntity(1, getString(R.string.back_door_status), getString(currentBackDoorStatus ? R.string.Closed : R.string.Open)));

            DoorStatusAdapter.setNewData(DoorStatusEntities);
        } else {
            // Door rows use updateDoorStatus so they show Closed/Open instead of ON/OFF.
            if (currentUpperDoorClosed != lastUpperDoorClosed || currentLowerDoorClosed != lastLowerDoorClosed || currentBackDoorStatus != lastBackDoorStatus) {

                updateDoorStatus(0, currentUpperDoorClosed, DoorStatusEntities, DoorStatusAdapter);

                updateDoorStatus(1, currentLowerDoorClosed, DoorStatusEntities, DoorStatusAdapter);

                updateDoorStatus(2, currentBackDoorStatus, DoorStatusEntities, DoorStatusAdapter);
            } else {
                return;
            }
        }
        lastUpperDoorClosed = currentUpperDoorClosed;
        lastLowerDoorClosed = currentLowerDoorClosed;
        lastBackDoorStatus = currentBackDoorStatus;
    }

    /**
     * 初始化仓门锁状态
     *
     * @param peripheralStatusEntity 外设状态实体类
     */
    private void initDoorLockStatus(PeripheralStatusEntity peripheralStatusEntity) {
        boolean currentUpperDoorLocked = peripheralStatusEntity.isUpperDoorLocked();
        boolean currentLowerDoorLocked = peripheralStatusEntity.isLowerDoorLocked();

        if (DoorLockStatusAdapter == null) {
            DoorLockStatusAdapter = new DevStatusAdapter(R.layout.item_p_status, DoorLockStatusEntities);
            doorLockStatusRv.setLayoutManager(new GridLayoutManager(requireActivity(), 4));
            doorLockStatusRv.addItemDecoration(new RecycleGridDivider(30));
            doorLockStatusRv.setAdapter(DoorLockStatusAdapter);
        }

        // Order: upper lock 0, lower lock 1.
        if (DoorLockStatusEntities.isEmpty()) {
            DoorLockStatusEntities.add(new UnitEntity(1, getString(R.string.upper_lock_status), getString(currentUpperDoorLocked ? R.string.Locked : R.string.Unlocked)));
            DoorLockStatusEntities.add(new UnitEntity(1, getString(R.string.lower_lock_status), getString(currentLowerDoorLocked ? R.string.Locked : R.string.Unlocked)));

            DoorLockStatusAdapter.setNewData(DoorLockStatusEntities);
        } else {
            // Lock rows also go through updateDoorStatus. Whether Locked/Unlocked or
            // Closed/Open is shown depends on the row's label text containing "lock".
            if (currentUpperDoorLocked != lastUpperDoorLocked || currentLowerDoorLocked != lastLowerDoorLocked) {

                // Both lock rows are rewritten when either lock changed.
                updateDoorStatus(0, currentUpperDoorLocked, DoorLockStatusEntities, DoorLockStatusAdapter);
                updateDoorStatus(1, currentLowerDoorLocked, DoorLockStatusEntities, DoorLockStatusAdapter);
            } else {
                return;
            }
        }
        lastUpperDoorLocked = currentUpperDoorLocked;
        lastLowerDoorLocked = currentLowerDoorLocked;
    }

    /**
     * 初始化压缩机状态
     *
     * @param peripheralStatusEntity 外设状态实体类
     */
    private void initCompressorStatus(PeripheralStatusEntity peripheralStatusEntity) {
        // Single-row panel. Unlike the other panels, setNewData below runs on both the first fill
        // and every change.
        boolean currentCompactorPlaced = peripheralStatusEntity.isCompactorPlaced();

        if (CompressorStatusAdapter == null) {
            CompressorStatusAdapter = new DevStatusAdapter(R.layout.item_p_status, CompressorStatusEntities);
            compressorStatusRv.setLayoutManager(new GridLayoutManager(requireActivity(), 4));
            compressorStatusRv.addItemDecoration(new RecycleGridDivider(30));
            compressorStatusRv.setAdapter(CompressorStatusAdapter);
        }

        if (CompressorStatusEntities.isEmpty()) {
            CompressorStatusEntities.add(new UnitEntity(1, getString(R.string.compactor_limit_switch), getString(currentCompactorPlaced ? R.string.ON : R.string.OFF)));
        } else {
            // When the switch has not changed the method returns before setNewData, so an
            // unchanged reading triggers no redraw.
            if (currentCompactorPlaced != lastCompactorPlaced) {
                updateSensorStatus(0, currentCompactorPlaced, CompressorStatusEntities, CompressorStatusAdapter);
            } else {
                return;
            }
        }
        CompressorStatusAdapter.setNewData(CompressorStatusEntities);
        lastCompactorPlaced = currentCompactorPlaced;
    }

    /**
     * Writes ON or OFF into the row and notifies only that position with the STATUS_CHANGED
     * payload. An out-of-range position is silently ignored, e.g. position 3 on the two-row
     * distance list.
     */
    private void updateSensorStatus(int position, boolean status, List<UnitEntity> entities, DevStatusAdapter adapter) {
        if (position >= 0 && position < entities.size()) {
            entities.get(position).setValue(getString(status ? R.string.ON : R.string.OFF));
            adapter.notifyItemChanged(position, STATUS_CHANGED);
        }
    }

    /**
     * Picks wording from the row label. A label containing the lowercase text "lock" gets
     * Locked/Unlocked; any other label gets Closed/Open. The check is case-sensitive and depends
     * on the localized string for the label.
     */
    private void updateDoorStatus(int position, boolean status, List<UnitEntity> entities, DevStatusAdapter adapter) {
        if (position >= 0 && position < entities.size()) {
            entities.get(position).setValue(entities.get(position).getUnit_name().contains("lock") ? getString(status ? R.string.Locked : R.string.Unlocked) : getString(status ? R.string.Closed : R.string.Open));
            adapter.notifyItemChanged(position, STATUS_CHANGED);
        }
    }

    /**
     * Starts an endless one-second rotation of the refresh icon (repeat count -1 is
     * ObjectAnimator.INFINITE), then requests the voucher config. Both result callbacks in
     * initTicketConfig end the spin. Each click creates a new animator, and the field keeps only
     * the newest.
     */
    public void flushedPrintInfo() {
        printDetectBtnAnimator = ObjectAnimator.ofFloat(tvFlushedPrintInfo, "rotation", 0f, 360f);
        printDetectBtnAnimator.setDuration(1000);
        printDetectBtnAnimator.setRepeatCount(-1);
        printDetectBtnAnimator.setInterpolator(new LinearInterpolator());
        printDetectBtnAnimator.start();

        // Passes getTicketConfigOnNex, which is set by initTicketConfig, so initData must have run
        // before this click.
        L88HttpMethods.getInstance().getVoucherConfig(new ProgressSubscriber<>(getTicketConfigOnNex, getActivity()));
    }


    /**
     * Used as the tab-became-visible hook. It refreshes peripheral rows right away and the fill
     * levels one second later. The delay is posted on tvThrService only to get a main-thread
     * handler tied to the view.
     */
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {
            initHardWareInfo();
            tvThrService.postDelayed(this::displayFillLevel, 1000);
        }
    }

    private void displayFillLevel() {
        // Returns early when the views are not bound, e.g. when the delayed post fires after the
        // view was torn down.
        if (tvBin1FillLevel == null) {
            return;
        }
        // Fill levels for bins 0 and 1 are shown as whole-number percentages, e.g. 45 becomes
        // "45%".
        int binFillLevel = AppConfigHandler.getInstance().getBinFillLevelS(0);
        int binFillLevel2 = AppConfigHandler.getInstance().getBinFillLevelS(1);
        tvBin1FillLevel.setText(binFillLevel + "%");
        tvBin2FillLevel.setText(binFillLevel2 + "%");

        // The wave animates to the level over 1500 ms only for positive values. A level of 0
        // updates the text but leaves the wave at its previous progress.
        if (binFillLevel > 0) {
            fillLevelLeft.setProgress(binFillLevel, 1500, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            });
        }

        if (binFillLevel2 > 0) {
            fillLevelRight.setProgress(binFillLevel2, 1500, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            });
        }
    }

    /**
     * 网络质量检测
     */
    private void initPingResult() {
        // Reentry guard: a click while a check is running does nothing. The flag is cleared on the
        // worker thread once all three checks finish.
        if (isChecking) {
            return;
        }
        isChecking = true;

        tvDetectAgain.setEnabled(false);
        // The third probe target defaults to the Google URL. When the third-party API is open and
        // has a domain, that domain is pinged instead and the row title is relabelled.
        String thrFullName = "https://www.google.com";
        String simpleName = null;
        if (L88ThrHttpMethods.getInstance().checkOpenThirdApi() && (L88ThrHttpMethods.getInstance().getThirdPartyApiServer().getServerDomain() != null)) {
            thrFullName = L88ThrHttpMethods.getInstance().getThirdPartyApiServer().getServerDomain();
            simpleName = "thrApi Service";
            tvGoogleId.setText(simpleName);
        }
        simpleName = extractDomainWithHttps(thrFullName);

        // Placeholders show until each probe result is posted.
        tvBaidu.setText("...");
        tvGoogle.setText("...");
        tvServer.setText("...");

        // The button is disabled and spins until the worker has finished all probes. The worker
        // then re-enables it and cancels the spin on the UI thread.
        detectBtnAnimator = ObjectAnimator.ofFloat(tvDetectAgain, "rotation", 0f, 360f);
        detectBtnAnimator.setDuration(1000);
        detectBtnAnimator.setRepeatCount(-1);
        detectBtnAnimator.setInterpolator(new LinearInterpolator());
        detectBtnAnimator.start();

        String finalSimpleName = simpleName;
        // Probes run one after another on one pool thread: backend base URL, then Baidu, then the
        // chosen third target. Each waits three seconds after posting its result, so a full check
        // takes at least nine seconds plus ping time.
        ThreadManager.getThreadPollProxy().execute(() -> {
            initConnectState(Constants.BASE_URL, tvServer);
            initConnectState("https://www.baidu.com", tvBaidu);
            initConnectState(finalSimpleName, tvGoogle);
            isChecking = false;
            // Skips the UI reset if the fragment has been detached from its activity by the time
            // the probes finish.
            if (getActivity() != null)
                requireActivity().runOnUiThread(() -> {
                    tvDetectAgain.setEnabled(true);
                    if(detectBtnAnimator != null)
                        detectBtnAnimator.cancel();
                });
        });
    }

    /**
     * Returns null when the text has no host, e.g. "example.org" without a scheme parses with a
     * null host. It also returns null when the URI syntax is invalid; that exception is logged.
     */
    public String extractDomainWithHttps(String url) {
        try {
            URI uri = new URI(url);
            String domain = uri.getHost();
            if (domain != null) {
                if (domain.startsWith("www.")) {
                    domain = domain.substring(4);
                }
                return "https://" + domain;
            }
        } catch (URISyntaxException e) {
            RvmLogger.e("Exception:", e);
        }
        return null;
    }

    /**
     * Blocks the calling thread for the ping and the pause, so it must not run on the UI thread.
     */
    private void initConnectState(String url, TextView textView) {

        // A negative average round-trip time is treated as failure.
        int avgRTT = PingUtil.getAvgRTT(url, 3, 60);
        if (getContext() != null && getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (textView != null) {
                    if (getContext() != null) {
                        // Shows e.g. "42ms" in white, or "TIMEOUT" in dark red. The colour is
                        // chosen by reading back the text just set.
                        textView.setText(avgRTT < 0 ? "TIMEOUT" : avgRTT + "ms");
                        textView.setTextColor(ContextCompat.getColor(getContext(), textView.getText().toString().contains("TIMEOUT") ? android.R.color.holo_red_dark : android.R.color.white));
                    }
                }
            });
            // Pause runs only while attached, so a detached fragment moves on to the next probe
            // without waiting.
            SystemClock.sleep(3000);
        }

    }

    /**
     * ButterKnife routes the three buttons here by view id.
     */
    @OnClick({R.id.tvDetectAgain, R.id.tvPrintPreView, R.id.tvFlushedPrintInfo})
    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.tvDetectAgain:
                initPingResult();
                break;
            case R.id.tvPrintPreView:
                PrintTicketPreviewFragment.showDialog(requireActivity());
                break;
            case R.id.tvFlushedPrintInfo:
                flushedPrintInfo();
                break;
        }
    }

    private void initTicketConfig(){
        // Builds the result handler for the voucher-config request. It is recreated on every
        // initData.
        this.getTicketConfigOnNex = new SubscriberOnNextListener2<JsonObject>() {
            @Override
            public void onNext(JsonObject o) {
                try {
                    // Gson maps the JSON into the entity. A parse exception is logged and skipped,
                    // so the spinner is still stopped below.
                    PrintTicketConfigEntity configEntity = gson.fromJson(o, PrintTicketConfigEntity.class);
                    // The config is applied with false only when the peroration text is present. A
                    // response without it is silently ignored.
                    if (configEntity.getPerorationText() != null) {
                        RvmLogger.i("[系统]获取打印小票配置成功：" + o);
                        BackendRequestHandler.getInstance().initPrintConfig(configEntity,false);
                    }
                } catch (Exception e) {
                    RvmLogger.i("[系统]打印配置解析失败：" + e.getMessage());
                }
                if (printDetectBtnAnimator != null) {
                    printDetectBtnAnimator.end();
                }
            }

            @Override
            public void onError(String msg) {
                RvmLogger.i("[系统]获取打印小票配置错误：" + msg);
                if (new File(Constants.PRINT_TICKET_CONFIG).exists()) {

                    String fileSdcardFile = FileUtil.readFileSdcardFile(Constants.PRINT_TICKET_CONFIG);

                    // Unlike onNext, this parse has no try block, so malformed file content throws
                    // out of the callback before the spinner is ended.
                    PrintTicketConfigEntity configEntity = gson.fromJson(fileSdcardFile, PrintTicketConfigEntity.class);
                    BackendRequestHandler.getInstance().initPrintConfig(configEntity, true);
                }
                if (printDetectBtnAnimator != null) {
                    printDetectBtnAnimator.end();
                }
            }
        };
    }

    @Override
    public void onMessageEvent(BasicMessageEvent eventMsg) {

        // 仅在第一个标签页时处理
        if (Maintenance2Activity.tabSelectedPosition != 0) {
            return;
        }

        if (eventMsg.getMessage_id() == BasicEvent.DEBUG_MESSAGE) {
            requireActivity().runOnUiThread(() -> {
                // The event object is assumed to be a CmdResultEntity for DEBUG_MESSAGE. Any other
                // type would fail this cast.
                CmdResultEntity cmdResultEntity = (CmdResultEntity) eventMsg.getObject();

                // 根据功能码刷新硬件状态或基本信息
                if (cmdResultEntity.getFunc_code() == -55) {
                    initHardWareInfo();
                } else if (cmdResultEntity.getFunc_code() == 33) {
                    initMachineBasicInfo();
                }
            });
        }
    }
}
