/*
 * Maintenance page that shows the machine's cameras and light sensors, plus a small test bench for
 * registering a container's barcode, size and weight. initData gathers the camera entries: the USB
 * AI camera first, then each stream that has a URL. A background thread fills in their thumbnails,
 * and displayCameraPreview previews one entry at a time in the grid adapter built by initView.
 * Hardware results arrive through onMessageEvent and fill the shared barCodeInfo step by step: a
 * valid scanned barcode, the material from the metal check, the AI_RESULT size ranges, and finally
 * a weight reading that completes the record and sends it to whichever upload services are
 * enabled. Each YOLO frame passes through listener, which counts frames for the per-second rate,
 * feeds the size-calibration recorder and swaps the live preview for the annotated bitmap.
 * Operator messages collect in stringBuilder, which is trimmed to about 30 lines and shown in the
 * scrolling result view.
 */
package com.caltevex.velrabex.fragment.maintenance;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.google.gson.JsonObject;
import com.brametec.rknn_yolov5.YoloDetector;
import com.caltevex.velrabex.R;
import com.caltevex.velrabex.activity.Maintenance2Activity;
import com.caltevex.velrabex.handler.AIDetectionHandlerByYolov5;
import com.caltevex.velrabex.handler.AiCameraHandler;
import com.caltevex.velrabex.handler.AppConfigHandler;
import com.caltevex.velrabex.handler.L88LogicHandler;
import com.caltevex.velrabex.handler.L88MotorHandler;
import com.caltevex.velrabex.handler.logic.ClosedDoorHandler;
import com.caltevex.velrabex.handler.logic.ConveyorHandler;
import com.caltevex.velrabex.handler.logic.DimensionHandler;
import com.caltevex.velrabex.handler.logic.LogHandler;
import com.caltevex.velrabex.handler.logic.dimension.AiDimension;
import com.caltevex.velrabex.handler.logic.dimension.BarcodeValidator;
import com.caltevex.velrabex.handler.logic.dimension.CameraPerspektiveCorrection;
import com.caltevex.velrabex.http.L88HttpMethods;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;
import com.caltevex.velrabex.manager.LocalConfigManager;
import com.caltevex.velrabex.utils.AiSizeOverlay;
import com.caltevex.velrabex.utils.SensorStatusListener;
import com.caltevex.velrabex.utils.ZTL_YoloV8_app;
import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.entity.PeripheralStatusEntity;
import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;
import com.serenegiant.utils.UIThreadHelper;

import eu.velrabex.base.logging.RvmLogger;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import caltevex.velrabex.base.BaseFragment;
import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.common.EventType.BasicEvent;
import caltevex.velrabex.base.entity.BarCodeInfo;
import caltevex.velrabex.base.entity.UnitEntity;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.http.subscribers.ProgressSubscriber;
import caltevex.velrabex.base.http.subscribers.SubscriberOnNextListener2;
import caltevex.velrabex.base.utils.DataSourceOperator;
import caltevex.velrabex.base.utils.DateUtil;
import caltevex.velrabex.base.utils.FileUtil;
import caltevex.velrabex.base.utils.StringUtil;
import caltevex.velrabex.base.utils.ThreadManager;
import caltevex.velrabex.base.widget.GridOverlayView;
import caltevex.velrabex.pocvideo.entity.StreamEntity;
import caltevex.velrabex.pocvideo.ipcutil.MonitorDisplayManager;
import caltevex.velrabex.pocvideo.ipcutil.OnvifUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * As the listener of rgPicVideo, the fragment also switches between the camera list and the sensor
 * and action area.
 */
public class CCTVManagerFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {

    @BindView(R.id.cctv_list)
    TextView cctv_list;
    @BindView(R.id.rv_cctv)
    RecyclerView rvCCTV;
    @BindView(R.id.ai_camera)
    SurfaceView aiCamera;
    @BindView(R.id.iv_ai_img)
    ImageView ivAiImg;
    @BindView(R.id.sfv_camera)
    SurfaceView sfvCamera;
    @BindView(R.id.sfv_camera_b)
    SurfaceView sfvCameraB;
    @BindView(R.id.rg_pic_video)
    RadioGroup rgPicVideo;
    @BindView(R.id.tv_fx)
    TextView tvFx;
    @BindView(R.id.tv_gy)
    TextView tvGy;
    @BindView(R.id.tv_zl)
    TextView tvZl;
    /**
     * Container of the light-sensor grid; initView looks up the RecyclerView inside it, and
     * initSensorStatus fills it.
     */
    @BindView(R.id.rl_clear)
    View sensorStatussView;
    @BindView(R.id.ct_list)
    ConstraintLayout ctList;
    @BindView(R.id.rl_result_info)
    ScrollView slDebugInfo;
    @BindView(R.id.tv_Result_Info)
    TextView tv_result_info;
    /**
     * Grid of test actions built in initFram; taps on its items go to SimpleItmeChildClick.
     */
    @BindView(R.id.rvInsertBarcode_Control)
    RecyclerView InsertBarcodeControl;
    @BindView(R.id.gridOverlay)
    GridOverlayView gridOverlay;
    @BindView(R.id.tv_toggle_grid)
    TextView tvToggleGrid;
    /**
     * Null until initFram creates it; setSizeCalibrationLabel checks this before it renames the
     * calibration button.
     */
    UnitAdapter InsertBarcodeAdapter;
    /**
     * Camera list adapter, created once in initView; initData and setMenuVisibility both need it
     * to exist.
     */
    MediaResAdapter mediaResAdapter;

    /**
     * Camera entries. The name tells which source an entry is, value first holds the USB id or
     * stream URL and later the thumbnail path, and unit_no 1 marks the entry being previewed.
     */
    private List<UnitEntity> unitEntities = new ArrayList<>();
    private Disposable disposable;

    /**
     * Sensor states from the previous initSensorStatus call, kept so that only changed grid rows
     * are redrawn.
     */
    private boolean lastLightSensor1;
    private boolean lastLightSensor2;
    private boolean lastLightSensor3;
    private boolean lastLightSensor4;
    //选中的位置（当前播放的位置）
    private int lostSelectPosition = 0;
    /**
     * Entries of the test-action grid, filled once by initFram in a fixed order: dimension,
     * barcode upload, size calibration, weight, zeroing.
     */
    List<UnitEntity> InsertBarcodeEntities = new ArrayList<>();
    /**
     * Record built up across events: the barcode from a scan, the material from the metal check or
     * the click default, the size ranges from AI_RESULT, and the weight ranges when the upload
     * weight arrives. An upload callback or the clear button replaces it with a new empty one.
     */
    BarCodeInfo barCodeInfo = new BarCodeInfo();
    /**
     * Operator message log shown in tv_result_info; every pass through appendAndConditionalClean
     * trims it back to about 30 newlines.
     */
    StringBuilder stringBuilder = new StringBuilder();
    /**
     * One-shot flag set by the zero button; the next weight message turns its raw value into
     * Constants.weightCorrection and clears the flag.
     */
    private Boolean zeroWeightOnce = false;
    /**
     * One-shot flag set by the upload button; the next weight message fills the weight ranges and
     * sends barCodeInfo.
     */
    private Boolean getResultWeight = false;
    /**
     * Callback for the third-party upload; on success it also stores barCodeInfo in the local
     * database.
     */
    private SubscriberOnNextListener2<JsonObject> updateBarcodeOnNext;
    /**
     * Callback for the second upload service; it only resets barCodeInfo and reports the outcome.
     */
    private SubscriberOnNextListener2<JsonObject> updateBarcodeOnNexTom;
    private static final String DELIMITER = "\n";
    private static final int DELETE_THRESHOLD = 30; // 删除阈值
    /**
     * Newline count of stringBuilder, recomputed on each append and lowered as old lines are
     * removed.
     */
    private int newLineCount;
    /**
     * One-shot flag set by the weight button; the next weight message is printed as the measured
     * weight.
     */
    private boolean measureWeightOnce = false;
    /**
     * The four light-sensor rows in sensor order, so row n belongs to sensor n+1.
     */
    List<UnitEntity> SensorStatusEntities = new ArrayList<>();
    DevStatusAdapter SensorStatusAdapter;
    /**
     * Found in initView inside sensorStatussView; initSensorStatus depends on it, so it must not
     * run before initView.
     */
    RecyclerView sensorStatusRv;
    /**
     * Incremented once per YOLO frame and read-and-reset every second, so the value shown is
     * frames per second.
     */
    private AtomicInteger detectionCount = new AtomicInteger(0); // 检测次数计数
    /**
     * Replaced rather than reused in printDetectionCountPeriodically, because a cancelled
     * java.util.Timer cannot schedule new tasks.
     */
    private Timer detectionTimer = new Timer(); // 定时器

    /*****************************************************************************************/
    /**
     * Size calibration capture.
     * <p>
     * A run starts the belt and logs every AI detection reported by the AI camera as one CSV row
     * (t_ms, class, X, XR, Y, W, H, uNah_px, L_mm, H_mm). Once the container crosses the middle of
     * the frame the sorter flap for its class is opened. The run stops after 3 s without a
     * detection, after 5 min at most, by hand or when the page closes; the rows are then written
     * to {@code sizecal_*.csv} in the cache directory. The {@code trueL/trueD} header line is
     * filled in by hand with the measured size of the container.
     */
    /**
     * 尺寸校准使用的传送带和分拣器动作值
     * SIZE_CAL_CONVEYOR_ACTION: 启动传送带
     * SIZE_CAL_CONVEYOR_STOP: 停止
     * SIZE_CAL_LEFT_BIN: 瓶子使用的分拣动作
     * SIZE_CAL_SORTER_CLOSE: 关闭分类器
     * SIZE_CAL_RIGHT_BIN: 罐子使用的分拣动作
     */
    private static final int SIZE_CAL_CONVEYOR_ACTION = 5;
    private static final int SIZE_CAL_CONVEYOR_STOP = 0;
    private static final int SIZE_CAL_LEFT_BIN = 1;
    private static final int SIZE_CAL_SORTER_CLOSE = 2;
    private static final int SIZE_CAL_RIGHT_BIN = 3;
    /**
     * 传送带内侧边缘之间的参考距离 (mm)
     */
    static final double BELT_REFERENCE_MM = 465;
    /**
     * 单次运行的最长时间和无检测后停止的时间
     */
    private static final long SIZE_CAL_MAX_RUN_MS = 300000;
    /**
     * The idle limit counts only after a detection has been seen, so a run that never detects
     * anything lasts until the 5-minute cap.
     */
    private static final long SIZE_CAL_IDLE_STOP_MS = 3000;
    /**
     * Atomic so that the button, the watchdog and onDestroy can all try to stop a run, while only
     * the first attempt does the stop work.
     */
    private final AtomicBoolean sizeCalRunning = new AtomicBoolean(false);
    /**
     * Filled on the detection thread and copied on the UI thread; every access locks on the list
     * itself.
     */
    private final List<String> sizeCalRows = new ArrayList<>();
    /**
     * Start of the run; each row's t_ms is measured from here, and the 5-minute cap is checked
     * against it.
     */
    private long sizeCalStartedAtMs;
    /**
     * Time of the last frame with a usable box; 0 means none yet, which keeps the idle stop from
     * firing.
     */
    private volatile long sizeCalLastDetectionAtMs;
    /**
     * Side of the frame the container entered on: 0 not yet known, -1 left half, 1 right half
     */
    private volatile int sizeCalEntrySide;
    /**
     * Bin flap is already open
     */
    private volatile boolean sizeCalGateOpened;
    /**
     * 本次运行中罐子和瓶子的检测帧数
     */
    private volatile int sizeCalCanFrames;
    /**
     * Both counters count usable boxes rather than frames, so a frame with two boxes adds two; the
     * larger count picks the bin.
     */
    private volatile int sizeCalBottleFrames;
    /**
     * Bound to the main looper, so the watchdog, and any run finish it triggers, run on the UI
     * thread.
     */
    private final Handler sizeCalHandler = new Handler(Looper.getMainLooper());

    /**
     * Polls every 500 ms while a run is active and ends the run when either limit is reached.
     * Example: last detection at 10,000 ms and now 13,600 ms gives 3,600 > 3,000, so the run ends
     * as "container passed".
     */
    private final Runnable sizeCalWatchdog = new Runnable() {
        @Override
        public void run() {
            if (!sizeCalRunning.get()) {
                return;
            }
            long now = System.currentTimeMillis();
            boolean emptyTooLong = sizeCalLastDetectionAtMs > 0
                    && now - sizeCalLastDetectionAtMs > SIZE_CAL_IDLE_STOP_MS;
            // When both limits are reached, the time cap decides the reason text.
            boolean passedTooLong = now - sizeCalStartedAtMs > SIZE_CAL_MAX_RUN_MS;
            if (emptyTooLong || passedTooLong) {
                finishSizeCalibrationRun(passedTooLong ? "timed out" : "container passed");
            } else {
                // Re-posts itself only while neither limit is reached; once the run has stopped,
                // the next pass returns early and the chain ends.
                sizeCalHandler.postDelayed(this, 500);
            }
        }
    };

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_cctv_manager;
    }

    /**
     * Clear button: empties the message log, the YOLO direction data and the pending barcode
     * record, and starts a new light-sensor check whose progress tvGy shows.
     */
    @OnClick(R.id.tv_clear)
    public void onViewClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_clear) {
            SensorStatusListener.getInstance().startDetection();

            tvGy.setText("光眼检测中");
            ZTL_YoloV8_app.getInstance().clearData();
            stringBuilder.delete(0, stringBuilder.length());
            tv_result_info.setText("");
            barCodeInfo = new BarCodeInfo();
        }
    }

    /**
     * The AI camera is closed whenever the page stops being visible and is reopened in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        AiCameraHandler.getInstance().openAndCloseAiCamera(requireActivity(), false);
    }

    @Override
    public void onStart() {
        super.onStart();
        AiCameraHandler.getInstance().openAndCloseAiCamera(requireActivity(), true);
    }

    @Override
    public void onDestroy() {
        // The detection handler stops calling the listener that initView gave it.
        AIDetectionHandlerByYolov5.getInstance().addYolov5OnDetectionListener(null);
        // Ends a size-calibration run still in progress: it stops the belt, closes a flap that was
        // opened and writes the rows, and does nothing when no run is active. The listener is
        // removed first, so no later frame can add rows.
        finishSizeCalibrationRun("page closed");
        // Stops the per-second frame-rate task.
        detectionTimer.cancel();
        super.onDestroy();
        AiCameraHandler.getInstance().openAndCloseAiCamera(requireActivity(), false);
        AiCameraHandler.getInstance().onDestroy();

    }

    /**
     * The AI surface is drawn over the other surfaces, and the grid overlay and its toggle sit on
     * top of it. The detection listener is registered only when AI checking is enabled; otherwise
     * the frame rate stays 0 and size calibration records nothing.
     */
    @Override
    protected void initView(View view) {
        // 获取 sensorStatusRv 变量的引用
        sensorStatusRv = sensorStatussView.findViewById(R.id.rvHardWareInfo);
        tvZl.setText(activity.getString(R.string.Framerate) + detectionCount.get());
        aiCamera.setZOrderMediaOverlay(true);
        gridOverlay.bringToFront();
        tvToggleGrid.bringToFront();
        if (AppConfigHandler.getInstance().enabledAiCheck()) {
            sfvCamera.setVisibility(View.INVISIBLE);
            sfvCameraB.setVisibility(View.INVISIBLE);
            AiCameraHandler.getInstance().setEntranceStatus(3, true);
            AIDetectionHandlerByYolov5.getInstance().addYolov5OnDetectionListener(listener);
        }
        rgPicVideo.setOnCheckedChangeListener(this);
        // Built only once, so a repeated initView does not add another divider or click listener.
        if (mediaResAdapter == null) {
            mediaResAdapter = new MediaResAdapter(R.layout.item_media, unitEntities, this);
            rvCCTV.setLayoutManager(new GridLayoutManager(getContext(), 3));
            rvCCTV.addItemDecoration(new RecycleGridDivider(16));
            rvCCTV.setAdapter(mediaResAdapter);
            // Tapping a camera tile moves the selection mark, closes what the old tile was showing
            // and opens the new one; tapping the tile already selected does nothing.
            rvCCTV.addOnItemTouchListener(new OnItemChildClickListener() {

                @Override
                public void onSimpleItemChildClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
                    // 如果位置相同的话就 return，不相同的话就更新选中位置
                    if (position == lostSelectPosition) {
                        return;
                    }
                    // unit_no serves as the selected flag the adapter draws: 1 for the new tile, 0
                    // for the old one.
                    unitEntities.get(position).setUnit_no(1);

                    unitEntities.get(lostSelectPosition).setUnit_no(0);

                    // The old entry's name picks what to close: the AI camera goes through
                    // AiCameraHandler, a name contained in the external-camera label closes
                    // monitor 0, and any other name closes monitor 1.
                    if (unitEntities.get(lostSelectPosition).getUnit_name().contains("AI Camera")) {
                        AiCameraHandler.getInstance().openAndCloseAiCamera(requireActivity(), false);
                    } else {
                        if (getString(R.string.ex_cctv).contains(unitEntities.get(lostSelectPosition).getUnit_name())) {
                            MonitorDisplayManager.getInstance().closeMonitorByIndex(0);
                        } else {
                            MonitorDisplayManager.getInstance().closeMonitorByIndex(1);
                        }
                    }

                    RvmLogger.i("initView" + unitEntities.get(position).getUnit_name());
                    RvmLogger.i("initView" + unitEntities.get(lostSelectPosition).getUnit_name());

                    displayCameraPreview(position);

                    // Updated only after the close step, because that step needs the old index.
                    lostSelectPosition = position;

                    mediaResAdapter.notifyDataSetChanged();


                }
            });
        }
    }

    /**
     * Called when the tab is shown or hidden. Showing it refreshes the sensor grid, resets the
     * selection to the first entry and opens that entry's preview. Hiding it closes the AI camera
     * if the first entry is the AI camera, and both monitors otherwise.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Nothing can be opened or closed before initData has filled the camera list.
        if (unitEntities.size() > 0) {
            if (menuVisible) {
                //这里是控制界面显示完相机的状态之后开始打开相机
                initSensorStatus(L88LogicHandler.getPeripheralStatusEntity());

                lostSelectPosition = 0;
                for (UnitEntity unitEntity : unitEntities) {
                    unitEntity.setUnit_no(0);
                }
                unitEntities.get(lostSelectPosition).setUnit_no(1);
                mediaResAdapter.notifyDataSetChanged();
                sfvCamera.setVisibility(View.INVISIBLE);
                sfvCameraB.setVisibility(View.INVISIBLE);
                aiCamera.setVisibility(View.VISIBLE);
                ivAiImg.setVisibility(View.GONE);
                // The AI camera object is bound to aiCamera again before the preview opens.
                AiCameraHandler.getInstance().initAiObject(requireActivity(), aiCamera);
                RvmLogger.i("setMenuVisibility");
                displayCameraPreview(0);
            } else {
                //这里是控制界面为隐藏状态关闭相机的状态，
                if (unitEntities.get(0).getUnit_name().contains("AI Camera")) {
                    AiCameraHandler.getInstance().openAndCloseAiCamera(requireActivity(), false);
                } else {
                    MonitorDisplayManager.getInstance().closeMonitorByIndex(0);
                    MonitorDisplayManager.getInstance().closeMonitorByIndex(1);
                }
            }
        }

    }

    /**
     * Shows the surface for the chosen entry and hides the others. The source itself is opened
     * later on the main thread through a delayed post on a view: 1400 ms later for the AI camera,
     * 1000 ms later for a monitor.
     */
    private void displayCameraPreview(int position) {
        if (unitEntities.get(position).getUnit_name().contains("AI Camera")) {
            sfvCamera.setVisibility(View.INVISIBLE);
            sfvCameraB.setVisibility(View.INVISIBLE);
            aiCamera.setVisibility(View.VISIBLE);
            ivAiImg.setVisibility(View.GONE);
            RvmLogger.i("打开摄像头");

            ivAiImg.postDelayed(() -> {

                AiCameraHandler.getInstance().openAndCloseAiCamera(requireActivity(), true);
            }, 1400);
        } else {

            aiCamera.setVisibility(View.INVISIBLE);
            ivAiImg.setVisibility(View.GONE);
            // Entries whose name is contained in the external-camera label use monitor 0 and
            // sfvCamera; all others use monitor 1 and sfvCameraB, the same split the close logic
            // uses.
            if (getString(R.string.ex_cctv).contains(unitEntities.get(position).getUnit_name())) {
                sfvCamera.setVisibility(View.VISIBLE);
                sfvCameraB.setVisibility(View.INVISIBLE);
                rvCCTV.postDelayed(() -> MonitorDisplayManager.getInstance().openMonitorByIndex(0, sfvCamera, false), 1000);

            } else {
                sfvCamera.setVisibility(View.INVISIBLE);
                sfvCameraB.setVisibility(View.VISIBLE);
                rvCCTV.postDelayed(() -> MonitorDisplayManager.getInstance().openMonitorByIndex(1, sfvCameraB, false), 1000);
            }
        }
    }


    /**
     * Called on the detection thread for each YOLO frame. Only the frame count and the calibration
     * recording happen there; view changes are posted to the UI thread.
     */
    AIDetectionHandlerByYolov5.Yolov5OnDetectionListener listener = new AIDetectionHandlerByYolov5.Yolov5OnDetectionListener() {
        @Override
        public void onDetection(Bitmap visualizeBitmap, List<YoloDetector.DetectionInfo> result) {
            detectionCount.incrementAndGet(); // 增加检测次数计数
            // Runs before the UI post, so calibration rows carry the time of detection rather than
            // the time the UI gets to the frame.
            recordSizeCalibrationFrame(visualizeBitmap, result);

             UIThreadHelper.runOnUiThread(() -> {
                // The annotated bitmap, with size labels drawn onto it, replaces the live surface
                // only while the AI camera tile is selected.
                if (unitEntities.get(lostSelectPosition).getUnit_name().contains("AI Camera")) {
                    aiCamera.setVisibility(View.INVISIBLE);
                    ivAiImg.setVisibility(View.VISIBLE);
                    sfvCamera.setVisibility(View.INVISIBLE);
                    sfvCameraB.setVisibility(View.INVISIBLE);
                    ivAiImg.setImageBitmap(AiSizeOverlay.drawSizeLabels(visualizeBitmap, result));
                }
                try {
                    // The direction text stays as it was when the helper returns the string
                    // "null"; any exception here is ignored so the frame's display still finishes.
                    String fangxiang = ZTL_YoloV8_app.getInstance().cctvDetectionByYolov5(result);
                    if (!"null".equals(fangxiang)) {
                        tvFx.setText(activity.getString(R.string.Direction) + fangxiang);
                    }
                } catch (Exception e) {
                    // 忽略显示异常
                }
            });
        }
    };


    /**
     * Restarts the once-per-second frame-rate display and drops any task left from an earlier
     * call.
     */
    private void printDetectionCountPeriodically() {
        detectionTimer.cancel();
        detectionTimer = new Timer(); // 初始化定时器
        detectionTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                UIThreadHelper.runOnUiThread(() -> {
                    // getAndSet(0) reads and clears in one step, so frames counted between the
                    // read and the reset are not lost. Example: 27 frames in the last second shows
                    // 27, and counting restarts at 0.
                    int count = detectionCount.getAndSet(0); // 重置计数并获取当前值
                    try {
                        // Fragment.getString throws when the fragment is no longer attached; the
                        // catch absorbs that for ticks after the page goes away.
                        tvZl.setText(getString(R.string.Framerate) + count);
                    } catch (Exception e) {
                        // 忽略显示异常
                    }
                });
            }
        }, 0, 1000); // 每秒执行一次
    }

    /**
     * Creates the upload callbacks and, once, the test-action grid. It also loads the current
     * sensor states, so initView must already have run.
     */
    private void initFram() {
        //初始化外设的状态
        initSensorStatus(L88LogicHandler.getPeripheralStatusEntity());
        // 初始化 updateBarCodeOnNext
        updateBarcodeOnNext = new SubscriberOnNextListener2<JsonObject>() {
            @Override
            public void onNext(JsonObject barCodeInfo) {
                // The parameter shadows the field, so the record is reached through
                // CCTVManagerFragment.this. The accumulated record, not the JSON response, is
                // stored and then replaced, so the next registration starts empty.
                DataSourceOperator.getInstance().insertBarCodeInfoToDb(CCTVManagerFragment.this.barCodeInfo);
                CCTVManagerFragment.this.barCodeInfo = new BarCodeInfo();
                stringBuilder.append(getString(R.string.BarcodeUpdateSuccessful));
                displayDebugInfo();
            }
            @Override
            public void onError(String message) {
                RvmLogger.i("[系统]更新条码 失败：" + message);
                stringBuilder.append(getString(R.string.BarcodeUpdateFailed)).append(message);
                displayDebugInfo();
            }
        };

        updateBarcodeOnNexTom = new SubscriberOnNextListener2<JsonObject>() {
            @Override
            public void onNext(JsonObject newBarCodeInfo) {
                RvmLogger.i("[系统]更新条码 结果：" + newBarCodeInfo);
                // Unlike the third-party callback, this one does not write the record to the local
                // database before replacing it.
                CCTVManagerFragment.this.barCodeInfo = new BarCodeInfo();
                stringBuilder.append(getString(R.string.TomBarcodeUpdateSuccessful));
                displayDebugInfo();
            }

            @Override
            public void onError(String message) {
                RvmLogger.i("[系统]更新条码 失败：" + message);
                stringBuilder.append(getString(R.string.TomBarcodeUpdateFailed)).append(message);
                displayDebugInfo();
            }
        };

        // Filled only while empty, so refresh does not duplicate the buttons.
        if (InsertBarcodeEntities.isEmpty()) {
            InsertBarcodeEntities.add(new UnitEntity(UnitEntity.AI_GET_DIMENSION, UnitEntity.TYPE_AI, getString(R.string.get_dimensions_object)));
            InsertBarcodeEntities.add(new UnitEntity(UnitEntity.AI_UPLOAD_TO_SERVER, UnitEntity.TYPE_AI, getString(R.string.scan_object_barcode)));
            InsertBarcodeEntities.add(new UnitEntity(UnitEntity.AI_SIZE_CALIBRATION, UnitEntity.TYPE_AI, getString(R.string.size_calibration_start)));
            InsertBarcodeEntities.add(new UnitEntity(UnitEntity.WEIGHT_MEASURE, UnitEntity.TYPE_WEIGHT, getString(R.string.get_weight)));
            InsertBarcodeEntities.add(new UnitEntity(UnitEntity.WEIGHT_ZEROING, UnitEntity.TYPE_WEIGHT, getString(R.string.zero_weight)));
        }
        // Adapter, layout manager and click listener are added once; later calls reuse them.
        if (InsertBarcodeAdapter == null) {
            InsertBarcodeAdapter = new UnitAdapter(R.layout.item_unit, InsertBarcodeEntities);
            InsertBarcodeControl.setLayoutManager(new GridLayoutManager(requireActivity(), 4));// 创建 GridLayoutManager 设置列数
            InsertBarcodeControl.setAdapter(InsertBarcodeAdapter);

            InsertBarcodeControl.addOnItemTouchListener(new OnItemChildClickListener() {
                @Override
                public void onSimpleItemChildClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
                    SimpleItmeChildClick(position, InsertBarcodeEntities);
                }
            });
        }

    }

    /**
     * Dispatches a grid tap by entity type and number. For conveyor type 100, number 0 runs
     * startTrack and creates the closed-door reference image, 1 to 3 stop the belt, and 100 to 103
     * call ConveyorHandler.forward with 1 to 4 and 200 and a belt-stop callback. The weight type
     * measures or zeroes, the AI type runs size calibration, barcode upload or dimension capture,
     * and type 19 sends its number straight to the conveyor.
     */
    private void SimpleItmeChildClick(int position, List<UnitEntity> entities) {
        if (entities.get(position).getUnit_type() == 100) {
            switch (entities.get(position).getUnit_no()) {
                case 0:
                    startTrack();
                    break;
                case 1:
                    stopActionForConveyorUnit();
                    break;
                case 2:
                    stopActionForConveyorUnit();
                    break;
                case 3:
                    stopActionForConveyorUnit();
                    break;
                case 100:
                    ConveyorHandler.getInstance().forward(1, 200, () -> L88MotorHandler.getInstance().setActionForConveyorUnit(0));
                    break;
                case 101:
                    ConveyorHandler.getInstance().forward(2, 200, () -> L88MotorHandler.getInstance().setActionForConveyorUnit(0));
                    break;
                case 102:
                    ConveyorHandler.getInstance().forward(3, 200, () -> L88MotorHandler.getInstance().setActionForConveyorUnit(0));
                    break;
                case 103:
                    ConveyorHandler.getInstance().forward(4, 200, () -> L88MotorHandler.getInstance().setActionForConveyorUnit(0));
                    break;
            }
        }

        if (entities.get(position).getUnit_type() == 100 && entities.get(position).getUnit_no() == 0) {
            ClosedDoorHandler.getInstance().createReferenceImage();
        }
        //第一个是采重
        if (entities.get(position).getUnit_type() == UnitEntity.TYPE_WEIGHT) {
            // The flag is set before the request, so the reply, which comes back later through
            // onMessageEvent, knows what to do with the reading.
            if (entities.get(position).getUnit_no() == UnitEntity.WEIGHT_MEASURE) {
                measureWeightOnce = true;
                // The measure entry's own number is used as the weight id.
                RvmHelper.getInstance().getWeightByWId(entities.get(position).getUnit_no());

            } else {
                // Zeroing requests weight id 3; zeroWeightOnce turns the reply into the new
                // correction.
                zeroWeightOnce = true;
                RvmHelper.getInstance().getWeightByWId(3);
            }

        }
        if (entities.get(position).getUnit_type() == UnitEntity.TYPE_AI) {
            // Size calibration toggles a run and skips the remaining type checks.
            if (entities.get(position).getUnit_no() == UnitEntity.AI_SIZE_CALIBRATION) {
                //尺寸校准
                onSizeCalibrationClick();
                return;
            } else if (entities.get(position).getUnit_no() != 0) {
                // Uploading needs a validated barcode first. The material defaults to P when the
                // metal check has not set it, then weight id 1 is requested, and the reply
                // completes the record.
                if (TextUtils.isEmpty(barCodeInfo.getBarcode())) {
                    stringBuilder.append(getString(R.string.scan_barcode_first));
                    displayDebugInfo();
                    return;
                } else {
                    if (barCodeInfo.getMaterial() == null) {
                        barCodeInfo.setMaterial("P");
                    }
                    getResultWeight = true;
                    RvmHelper.getInstance().getWeightByWId(1);
                }
            } else {
                // Dimension capture needs the detection service to be bound; if it is, the
                // handler's flag for its next detection is set.
                if (!AIDetectionHandlerByYolov5.isBound()) {
                    stringBuilder.append(getString(R.string.AINoStarted));
                    displayDebugInfo();
                    return;
                } else {
                    AIDetectionHandlerByYolov5.getInstance().getGetDetectionIndexToBus().set(true);
                }
            }
        }
        if (entities.get(position).getUnit_type() == 19) {
            L88MotorHandler.getInstance().setActionForConveyorUnit(entities.get(position).getUnit_no());
        }
    }

    /**
     * Shows the log only when it holds non-blank text. Each call appends a newline, trims old
     * lines and scrolls to the end.
     */
    private void displayDebugInfo() {
        if (stringBuilder.length() > 0 && !stringBuilder.toString().trim().isEmpty()) {
            appendAndConditionalClean(DELIMITER);
            //信息显示
            tv_result_info.setText(stringBuilder.toString());
            slDebugInfo.fullScroll(ScrollView.FOCUS_DOWN); // 自动滚动到底部
        }
    }

    /**
     * Rebuilds the camera list: the AI camera first when at least one USB camera exists, then one
     * entry per stream that has a URL. Thumbnails are filled in on a background thread while the
     * main thread selects and previews the first entry.
     */
    @Override
    protected void initData() {
        initFram();
        printDetectionCountPeriodically();
        if (unitEntities.size() > 0) {
            unitEntities.clear();
        }
        if (AiCameraHandler.getInstance().getCameraCount() > 0) {
            unitEntities.add(new UnitEntity(0, "AI Camera", "USB01"));
        }
        List<StreamEntity> streamEntityList = MonitorDisplayManager.getInstance().getStreamEntityList();
        if (streamEntityList.size() > 0) {
            for (StreamEntity streamEntity : streamEntityList) {
                if (!TextUtils.isEmpty(streamEntity.getStreamUrl())) {
                    //根据地址区分外部和内部监控
                    String name = streamEntity.getStreamUrl().contains("112") || streamEntity.getStreamUrl().contains("113") ? getString(R.string.ex_cctv) : getString(R.string.in_cctv);
                    // Streams whose URL contains "112" or "113" are labelled external, all others
                    // internal.
                    unitEntities.add(new UnitEntity(0, name, streamEntity.getStreamUrl()));
                }
            }
        }

        if (unitEntities.size() > 0) {

            // The thumbnail paths below point into this directory.
            FileUtil.createDir(Constants.POC_CAMERA_DIR);
            RvmLogger.i("getString(R.string.ex_cctv)." + getString(R.string.ex_cctv));
            // Handles the entries one by one; each latch wait lets a network snapshot finish
            // before the next entry starts. Every path change is pushed to the adapter through
            // updateAdapterOnMainThread.
            new Thread(() -> {
                for (int i = 0; i < unitEntities.size(); i++) {
                    RvmLogger.i("unitEntities.get(i).getUnit_name()" + unitEntities.get(i).getUnit_name());
                    if (unitEntities.get(i).getValue().contains("USB")) {
                        String picPath = Constants.POC_CAMERA_DIR + "/compress/" + unitEntities.get(i).getValue() + "_test.jpg";
                        // A cached compressed image for this USB id is used as it is; otherwise a
                        // new AI camera snapshot supplies the path.
                        if (new File(picPath).exists()) {
                            unitEntities.get(i).setValue(picPath);
                            updateAdapterOnMainThread(unitEntities);
                        } else {
                            final int index = i;
                            AiCameraHandler.getInstance().snapShot("AICamera", picPath1 -> {
                                RvmLogger.i("[系统] picPath: " + picPath1);
                                unitEntities.get(index).setValue(picPath1);
                                updateAdapterOnMainThread(unitEntities);
                            });
                        }
                    } else if (getString(R.string.ex_cctv).equals(unitEntities.get(i).getUnit_name())) {
                        // A snapshot is taken only while that monitor's status flag is set;
                        // otherwise the entry keeps its URL as its value.
                        if (MonitorDisplayManager.getInstance().MONITOR_STATUS[0]) {
                            CountDownLatch latch = new CountDownLatch(1);
                            // A fixed path is shown until the snapshot callback replaces it.
                            unitEntities.get(i).setValue(Constants.POC_CAMERA_DIR + "/" + "cctv_" + "202502151654020001.jpg");
                            updateAdapterOnMainThread(unitEntities);
                            final int index = i;
                            OnvifUtil.snapShot(0, "202502151654020001", "cctv", picPath1 -> {
                                RvmLogger.i("[onvif] picPath: " + picPath1);
                                unitEntities.get(index).setValue(picPath1);
                                updateAdapterOnMainThread(unitEntities);
                                latch.countDown();
                            });
                            try {
                                //等待完成
                                latch.await();
                            } catch (InterruptedException e) {
                                RvmLogger.e("Exception:", e);
                                // Restores the interrupt flag; the loop still goes on to the next
                                // entry.
                                Thread.currentThread().interrupt();
                            }
                        }
                    } else {
                        if (MonitorDisplayManager.getInstance().MONITOR_STATUS[1]) {
                            // 直接使用 OnvifUtil.snapShot 获取截图
                            CountDownLatch latch = new CountDownLatch(1);
                            unitEntities.get(i).setValue(Constants.POC_CAMERA_DIR + "/" + "cctv2_" + "202502151654020002.jpg");
                            updateAdapterOnMainThread(unitEntities);
                            final int index = i;
                            OnvifUtil.snapShot(1, "202502151654020002", "cctv2", picPath1 -> {
                                RvmLogger.i("[onvif] picPath2222: " + picPath1);
                                unitEntities.get(index).setValue(picPath1);
                                updateAdapterOnMainThread(unitEntities);
                                latch.countDown();
                            });
                            try {
                                //等待完成
                                latch.await();
                            } catch (InterruptedException e) {
                                RvmLogger.e("Exception:", e);
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                }
            }).start();
            // Marks the first entry as selected. This needs the non-empty list checked above and
            // the mediaResAdapter built in initView.
            unitEntities.get(0).setUnit_no(1);
            mediaResAdapter.setNewData(unitEntities);
            RvmLogger.i("initData");
            displayCameraPreview(0);
        }

    }

    /**
     * Background callbacks end up here; the whole list is posted to the adapter on the UI thread,
     * and nothing happens once the activity is finishing or destroyed.
     */
    private void updateAdapterOnMainThread(final List<UnitEntity> unitEntities) {
        FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            requireActivity().runOnUiThread(() -> mediaResAdapter.setNewData(unitEntities));
        }
    }

    /**
     * Binds the AI camera to its surface again and reruns initData, which rebuilds the camera
     * list, restarts the frame-rate timer and leaves the action grid as it is.
     */
    public void refresh() {

        AiCameraHandler.getInstance().initAiObject(requireActivity(), aiCamera);

        initData();
    }


    /**
     * Handles events only while tab 4 is selected. DEBUG_MESSAGE results are sorted by function
     * code, AI_RESULT sets the size ranges of barCodeInfo, and AI_RESULT_CCTV shows a decoded
     * image.
     */
    @Override
    public void onMessageEvent(final BasicMessageEvent event) {
        if (Maintenance2Activity.tabSelectedPosition != 4) {
            return;
        }

        if (event.getMessage_id() == BasicEvent.DEBUG_MESSAGE) {  //设备详细信息
            CmdResultEntity result = (CmdResultEntity) event.getObject();
            // Length before the switch; text appended by any branch is shown once after the
            // switch.
            int originalLength = stringBuilder.length();

            switch (result.getFunc_code()) {
                case 113:   //锁状态
                    RvmLogger.i("[系统]回收门状态 位置：" + result.getBox_code() + " 状态：" + result.getStatus());
                    if (result.getBox_code() == 0) {
                        stringBuilder.append(getString(R.string.upper_door)).append(getString(result.getStatus() == 0x0c ? R.string.Unlock : R.string.Lock));
                    } else if (result.getBox_code() == 1) {
                        stringBuilder.append(getString(R.string.lower_door)).append(getString(result.getStatus() == 0x0c ? R.string.Unlock : R.string.Lock));
                    }
                    break;
                case 25011101:
                    break;
                case 33:
                    break;
                case 118:  //条码
                    stringBuilder.append(getString(R.string.QR_code)).append(result.getValue());
                    break;
                case 87: {//箱子满溢度
                    // Integer.parseInt throws NumberFormatException for a non-numeric value, and
                    // that exception leaves this handler.
                    AppConfigHandler.getInstance().calculateFillLevel(result.getBox_code(), Integer.parseInt(result.getValue()));
                    break;
                }
                case 3:
                case 86: //读取秤重数值
                    // NumberUtils.toInt gives 0 for text it cannot parse, so such a reading equals
                    // the current correction.
                    Integer weight = NumberUtils.toInt(result.getValue()) + Constants.weightCorrection;
                    // Readings above 1,000,000 are dropped before any flag is consumed, so a
                    // pending zero, upload or measure request waits for the next reading.
                    if (weight > 1000000) {
                        break;
                    }
                    // The correction becomes the negated raw value: raw 37 gives -37, and raw -12
                    // gives 12. weight was already computed above with the old correction.
                    if (zeroWeightOnce) {
                        zeroWeightOnce = false;
                        Integer rawWeight = NumberUtils.toInt(result.getValue());
                        if (rawWeight < 0) {
                            Constants.weightCorrection = Math.abs(rawWeight);
                        } else {
                            Constants.weightCorrection = -rawWeight;
                        }
                        stringBuilder.append(getString(R.string.zero_weight_success));
                    }
                    //添加条码到数据库然后直接存入
                    if (getResultWeight) {
                        // Consumed once; a negative corrected weight is treated as 10 g.
                        getResultWeight = false;
                        // 获取当前重量值
                        int currentWeight = weight;
                        if (currentWeight < 0) {
                            currentWeight = 10; // 负值时取10
                            weight = currentWeight;
                        }

                        // 重量范围：-15 克到 +10 克
                        barCodeInfo.setWeightMax(currentWeight + 10); // 最大值略大于实际重量
                        // The window runs from 15 g below to 10 g above the weight, floored at 0.
                        // Examples: 30 g gives 15..40, 8 g gives 0..18, and a negative reading,
                        // taken as 10 g, gives 0..20.
                        barCodeInfo.setWeightMin(Math.max(currentWeight - 15, 0)); // 确保最小值不为负

                        // 检查尺寸是否已设置，如果没有则使用可匹配任何物体的默认值
                        if (barCodeInfo.getHeightMax() == null) {
                            // Without an AI_RESULT, height and length fall back to 0..249 so any
                            // size matches.
                            barCodeInfo.setHeightMax(249); // 设置足够大的高度范围确保匹配
                            barCodeInfo.setHeightMin(0);
                        }
                        if (barCodeInfo.getLengthMax() == null) {
                            barCodeInfo.setLengthMax(249); // 设置足够大的长度范围确保匹配
                            barCodeInfo.setLengthMin(0);
                        }

                        // 设置其他必要的字段
                        barCodeInfo.setContainerType(barCodeInfo.getMaterial().equals("P") ? "B" : "C");
                        barCodeInfo.setCapacity(250); // 默认容量值
                        barCodeInfo.setDepositFee(0.25); // 默认押金
                        barCodeInfo.setDMRecognitionType("N");

                        // Material P makes a bottle (container type B, name Bottle); any other
                        // material, such as the A set by the metal check, makes a can (type C,
                        // name Cans).
                        barCodeInfo.setName(barCodeInfo.getMaterial().equals("P") ? "Bottle" : "Cans");
                        stringBuilder.append(barCodeInfo.toString());
                        displayDebugInfo();
                        // The local barcode list version is sent along with the third-party
                        // upload.
                        String string = LocalConfigManager.getInstance().getLocalConfigEntity().getBarcodeListVersion();
                        final List<BarCodeInfo> barCodeInfos = new ArrayList<>();
                        barCodeInfos.add(barCodeInfo);
                        // Either, both or neither service may receive the record; only the
                        // third-party callback also stores it locally.
                        if (L88ThrHttpMethods.getInstance().checkOpenThirdApi()) {
                            L88ThrHttpMethods.getInstance().updateBarcode(new ProgressSubscriber<>(updateBarcodeOnNext), string, barCodeInfos);
                        }
                        if (L88ThrHttpMethods.getInstance().checkOpenTomRobotsService()) {
                            L88HttpMethods.getInstance().updateBarcodes(new ProgressSubscriber<>(updateBarcodeOnNexTom), JSON.toJSONString(barCodeInfos));
                        }
                    }
                    // Shows the corrected weight; it reads 10 only when the upload branch above
                    // replaced a negative value in the same reading.
                    if (measureWeightOnce) {
                        measureWeightOnce = false;
                        stringBuilder.append(getString(R.string.real_weight)).append(weight).append("g");
                        displayDebugInfo();
                    }
                    break;
                case 24120401: {//金属检测频率
                    // Values 1 to 799 are reported as iron and any other non-zero value as
                    // aluminium; both set material A. Zero leaves the material unchanged.
                    int go = Integer.parseInt(result.getValue());
                    stringBuilder.append(getString(R.string.frequencyValue)).append(go);
                    displayDebugInfo();
                    if (go != 0) {
                        if (go > 0 && go < 800) {
                            stringBuilder.append(getString(R.string.detect_iron));
                            barCodeInfo.setMaterial("A");
                            //是铁
                        } else {
                            //铝
                            stringBuilder.append(getString(R.string.detect_aluminum));
                            barCodeInfo.setMaterial("A");
                        }
                    } else {
                        //有杂物
                        stringBuilder.append(getString(R.string.metal_remove));
                    }
                    break;
                }
                case -0x42: {//获取条码
                    String message;
                    // The label is A or B by status, followed by the box code; status 1 with box 2
                    // gives "A2".
                    String label = (result.getStatus() == 1 ? "A" : "B") + result.getBox_code();

                    // 验证条码
                    BarcodeValidator.ValidationResult validationResult = BarcodeValidator.validateAuto(result.getValue());

                    // Only a barcode that validates is stored in barCodeInfo; an invalid one is
                    // reported with the validator's message and changes nothing.
                    if (validationResult.status == BarcodeValidator.ResultStatus.VALID ||
                            validationResult.status == BarcodeValidator.ResultStatus.DM_VALID) {
                        // 如果是有效条码，尝试从数据库获取信息
                        BarCodeInfo queryInfo = DataSourceOperator.getInstance().queryBarCodeInfo(result.getValue());
                        // A barcode already in the local database is shown with its stored ranges,
                        // material and name.
                        if (queryInfo != null) {
                            // 找到商品信息
                            message = String.format(
                                    getString(R.string.already_stored),
                                    queryInfo.getWeightMin(),
                                    queryInfo.getWeightMax(),
                                    queryInfo.getHeightMin(),
                                    queryInfo.getHeightMax(),
                                    queryInfo.getLengthMin(),
                                    queryInfo.getLengthMax(),
                                    queryInfo.getMaterial(),
                                    queryInfo.getName());
                        } else {
                            // 未找到商品信息
                            message = "(Not stored )";
                        }
                        message =
                                String.format(getString(R.string.Bar_code), label, result.getValue(),
                                        message);
                        stringBuilder.append(message);
                        displayDebugInfo();
                        barCodeInfo.setBarcode(result.getValue());
                    } else {
                        // 无效条码
                        message =
                                String.format(getString(R.string.Bar_code), label, result.getValue(),
                                        validationResult.message);
                        // Not displayed here; the length check after the switch displays it.
                        stringBuilder.append(message);
                    }
                    break;
                }
                case 119: {
                    RvmHelper.getInstance().getDevIdAndEnableEntrance(true, false);
                    break;
                }
                default:
                    RvmLogger.i("[系统]未处理指令：" + result.getFunc_code());
                    break;
            }

            if (stringBuilder.length() != originalLength) {
                displayDebugInfo();
            }

            // Peripheral status is handled after the switch. The same code has already reached the
            // default branch there and been logged as unhandled.
            if (result.getFunc_code() == -0x37) {  //外设状态
                // The status is read from L88LogicHandler, not from the event.
                PeripheralStatusEntity status = L88LogicHandler.getPeripheralStatusEntity();
                initSensorStatus(status);
                LogHandler.info(
                        String.format(
                                "[CCTVManagerFragment] processPeripheralStatus: LightSensor - S1: %s, S2: %s, S3: %s, S4: %s",
                                status.isLightSensor1Activated() ? "ON" : "OFF",
                                status.isLightSensor2Activated() ? "ON" : "OFF",
                                status.isLightSensor3Activated() ? "ON" : "OFF",
                                status.isLightSensor4Activated() ? "ON" : "OFF"),
                        false);

                // The sensor listener runs on the UI thread; any exception it throws is shown in
                // tvGy as the fraud message.
                UIThreadHelper.runOnUiThread(() -> {
                    try {
                        SensorStatusListener.getInstance().onSensorStatusUpdated(status);
                    }catch (Exception e){
                        tvGy.setText("光眼检测出欺诈");
                    }
                });
                DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
            }

        }
        if (event.getMessage_id() == BasicEvent.AI_RESULT) {
            YoloDetector.DetectionInfo result = (YoloDetector.DetectionInfo) event.getObject();
            RvmLogger.i("AI_RESULT---result" + JSON.toJSONString(result));

            // The detection is converted to millimetres. Height gets a ±10 mm window and length,
            // taken from the width, ±30 mm, both floored at 0. Example: height 120 and width 20
            // give 110..130 and 0..50.
            AiDimension dimension = DimensionHandler.getInstance().calculateDimension(result);

            barCodeInfo.setHeightMax(dimension.getHeight() + 10);
            barCodeInfo.setHeightMin(Math.max(dimension.getHeight() - 10, 0));
            barCodeInfo.setLengthMax(dimension.getWidth() + 30);
            barCodeInfo.setLengthMin(Math.max(dimension.getWidth() - 30, 0));

            // 创建格式化字符串 - 只显示一行
            String resultInfo = getString(R.string.Object_length);
            resultInfo = String.format(
                    resultInfo,
                    result.getClassName(),      // 识别类别（如"Bottle"）
                    result.getTrackId(),        // 追踪ID
                    result.getConfidence() * 100, // 置信度（百分比形式）
                    result.getLeft(),           // left（左边界）
                    result.getTop(),            // top（上边界）
                    result.getRight(),          // right（右边界）
                    result.getBottom(),         // bottom（下边界）
                    result.getWidth(),          // width（原始宽度/像素）
                    dimension.getWidth(),       // adjustedWidth（校正后宽度/毫米）
                    result.getHeight(),         // height（原始高度/像素）
                    dimension.getHeight()       // adjustedHeight（校正后高度/毫米）
            );
            stringBuilder.append(resultInfo);
            displayDebugInfo();

        }
        if (event.getMessage_id() == BasicEvent.AI_RESULT_CCTV) {
            // Frames whose bytes are missing or cannot be decoded are logged and dropped; a
            // decoded frame replaces both monitor surfaces in the image view.
            byte[] result = (byte[]) event.getObject();
            // 检查 result 是否为 null 或空
            if (result == null || result.length == 0) {
                RvmLogger.e("Invalid byte array!");
                return;
            }
            // 将 byte[] 解码为 Bitmap
            Bitmap bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
            // 检查 bitmap 解码是否成功
            if (bitmap == null) {
                RvmLogger.e("Failed to decode bitmap!");
                return;
            }
            // 尝试在 UI 线程上设置图像
            UIThreadHelper.runOnUiThread(() -> {
                ivAiImg.setVisibility(View.VISIBLE);
                sfvCamera.setVisibility(View.INVISIBLE);
                sfvCameraB.setVisibility(View.INVISIBLE);
                ivAiImg.setImageBitmap(bitmap);
            });
        }
    }


    /**
     * rb_pic shows the sensor and action area and rb_video the camera list; only one of the two is
     * visible at a time.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        switch (i) {
            case R.id.rb_pic:
                cctv_list.setVisibility(View.GONE);
                rvCCTV.setVisibility(View.GONE);
                ctList.setVisibility(View.VISIBLE);
                InsertBarcodeControl.setVisibility(View.VISIBLE);
                break;
            case R.id.rb_video:
                cctv_list.setVisibility(View.VISIBLE);
                rvCCTV.setVisibility(View.VISIBLE);
                ctList.setVisibility(View.GONE);
                InsertBarcodeControl.setVisibility(View.GONE);
                break;

        }
    }

    /**
     * Creates the sensor grid on first use and fills its four rows on the first call. Later calls
     * redraw only the rows whose state differs from the last call, and the last-known states are
     * updated at the end of every call.
     */
    private void initSensorStatus(PeripheralStatusEntity status) {
        boolean lightSensor1 = status.isLightSensor1Activated();
        boolean lightSensor2 = status.isLightSensor2Activated();
        boolean lightSensor3 = status.isLightSensor3Activated();
        boolean lightSensor4 = status.isLightSensor4Activated();
        if (SensorStatusAdapter == null) {
            SensorStatusAdapter = new DevStatusAdapter(R.layout.item_p_status, SensorStatusEntities);
            sensorStatusRv.setLayoutManager(new GridLayoutManager(requireActivity(), 4));// 创建 GridLayoutManager 设置列数
            sensorStatusRv.addItemDecoration(new RecycleGridDivider(30));
            sensorStatusRv.setAdapter(SensorStatusAdapter);
        }

        if (SensorStatusEntities.isEmpty()) {
            // 第一次添加数据
            SensorStatusEntities.add(new UnitEntity(1, getString(R.string.light_sensor_1),
                    getString(lightSensor1 ? R.string.ON : R.string.OFF)));
            SensorStatusEntities.add(new UnitEntity(1, getString(R.string.light_sensor_2),
                    getString(lightSensor2 ? R.string.ON : R.string.OFF)));
            SensorStatusEntities.add(new UnitEntity(1, getString(R.string.light_sensor_3),
                    getString(lightSensor3 ? R.string.ON : R.string.OFF)));
            SensorStatusEntities.add(new UnitEntity(1, getString(R.string.light_sensor_4),
                    getString(lightSensor4 ? R.string.ON : R.string.OFF)));
            SensorStatusAdapter.setNewData(SensorStatusEntities);
        } else {
            // 只更新与上次记录不同的项
            if (lightSensor1 != lastLightSensor1 ||
                    lightSensor2 != lastLightSensor2 ||
                    lightSensor3 != lastLightSensor3 ||
                    lightSensor4 != lastLightSensor4) {
                // Each changed sensor updates only its own row, with a payload, so unchanged rows
                // are not rebound.
                if (lightSensor1 != lastLightSensor1) {
                    // 只更新第一项
                    updateSensorStatus(0, lightSensor1, SensorStatusEntities, SensorStatusAdapter);
                }
                if (lightSensor2 != lastLightSensor2) {
                    updateSensorStatus(1, lightSensor2, SensorStatusEntities, SensorStatusAdapter);
                }
                if (lightSensor3 != lastLightSensor3) {
                    updateSensorStatus(2, lightSensor3, SensorStatusEntities, SensorStatusAdapter);
                }
                if (lightSensor4 != lastLightSensor4) {
                    updateSensorStatus(3, lightSensor4, SensorStatusEntities, SensorStatusAdapter);
                }
            }
        }
        lastLightSensor1 = lightSensor1;
        lastLightSensor2 = lightSensor2;
        lastLightSensor3 = lightSensor3;
        lastLightSensor4 = lightSensor4;
    }

    /**
     * Ignores an index outside the list, for example before the rows have been added.
     */
    private void updateSensorStatus(int index, boolean value, List<UnitEntity> entityList, DevStatusAdapter adapter) {
        if (index >= 0 && index < entityList.size()) {
            entityList.get(index).setValue(getString(value ? R.string.ON : R.string.OFF));
            adapter.notifyItemChanged(index, "STATUS_CHANGED"); // 标记值已更改的项
        }
    }


    /* 滚筒 */

    public void startTrack() {
        // Ramps the belt up: any earlier ramp is cancelled, then actions 3, 2 and 1 are sent at 0,
        // 100 and 200 ms.
        RvmLogger.i("[系统]开始传送带加速过程");
        stopCountdown();
        final int countdownSteps = 3;                   //依次发送动作 3、2、1
        final long intervalMillis = 100;                //每隔0.1秒发送一次指令
        AtomicReference<Integer> tickCount = new AtomicReference<>(countdownSteps);
        // interval emits on RxJava's computation scheduler, and take(3) ends the sequence after
        // three ticks. The disposable lets stopCountdown cancel a ramp midway.
        disposable = Observable.interval(0, intervalMillis, TimeUnit.MILLISECONDS).take(countdownSteps).subscribe(time -> {
            if (tickCount.get() > 0) {
                L88MotorHandler.getInstance().setActionForConveyorUnit(Math.toIntExact(tickCount.get()));
            }
            // Counts down so that the next tick sends the next lower action.
            tickCount.getAndSet(tickCount.get() - 1);
        });
    }

    /**
     * Cancels a running ramp; nothing happens if none was started or it has already ended.
     */
    public void stopCountdown() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * The ramp is cancelled before action 0 is sent, so a late ramp tick cannot start the belt
     * again after the stop.
     */
    public void stopActionForConveyorUnit() {
        RvmLogger.i("[系统]stopActionForConveyorUnit");
        stopCountdown();
        L88MotorHandler.getInstance().setActionForConveyorUnit(0);
    }


    /**
     * Appends the content with a trailing newline and drops whole lines from the front while the
     * text holds more than 30 newlines; the count is taken over the whole text each time. Example:
     * 32 newlines after the append removes the two oldest lines.
     */
    public synchronized void appendAndConditionalClean(String content) {
        // 确保内容以换行符结尾
        String processedContent;
        if (!content.endsWith(DELIMITER)) {
            processedContent = content + DELIMITER;
        } else {
            processedContent = content;
        }

        // 追加新内容
        stringBuilder.append(processedContent);
        // 更新换行符计数
        newLineCount = StringUtil.countNewLineInString(stringBuilder.toString());

        // 循环删除
        while (newLineCount > DELETE_THRESHOLD) {
            // Stops when a deletion fails, so the loop cannot spin on text that has no newline.
            if (deleteEarliestBlock()) {
                newLineCount--;
            } else {
                break;
            }
        }
    }

    /**
     * 删除最早的内容块
     */
    private boolean deleteEarliestBlock() {
        // Returns false when there is nothing to delete; otherwise removes everything up to and
        // including the first newline.
        if (stringBuilder.length() == 0 || newLineCount == 0) return false;

        // 找到第一个换行符的位置
        int firstNewLine = stringBuilder.indexOf(DELIMITER);
        // No newline remains although the count said otherwise; resetting the count ends the
        // caller's loop.
        if (firstNewLine == -1) {
            newLineCount = 0;
            return false;
        }

        // 删除从开始到第一个换行符之后的内容
        stringBuilder.delete(0, firstNewLine + 1);
        return true;
    }

    /****************************************************************************************
     * Size calibration capture — see the class documentation above.
     ****************************************************************************************/

    /** Button toggle: start a run, or stop a run that is still collecting. */
    private void onSizeCalibrationClick() {
        if (sizeCalRunning.get()) {
            finishSizeCalibrationRun("stopped by hand");
        } else {
            startSizeCalibrationRun();
        }
    }

    /**
     * Renames the size-calibration button to the given string. It does nothing before the action
     * grid exists or while the fragment is not added, where getString would throw.
     */
    private void setSizeCalibrationLabel(int textRes) {
        if (InsertBarcodeAdapter == null || !isAdded()) {
            return;
        }
        for (int i = 0; i < InsertBarcodeEntities.size(); i++) {
            UnitEntity entity = InsertBarcodeEntities.get(i);
            if (entity != null && entity.getUnit_type() == UnitEntity.TYPE_AI
                    && entity.getUnit_no() == UnitEntity.AI_SIZE_CALIBRATION) {
                entity.setUnit_name(getString(textRes));
                InsertBarcodeAdapter.notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * Starts a run: it clears old rows, resets the per-run state, marks the run active, relabels
     * the button, starts the belt and begins the 500 ms watchdog polling.
     */
    private void startSizeCalibrationRun() {
        synchronized (sizeCalRows) {
            sizeCalRows.clear();
        }
        sizeCalStartedAtMs = System.currentTimeMillis();
        sizeCalLastDetectionAtMs = 0;
        sizeCalEntrySide = 0;
        sizeCalGateOpened = false;
        sizeCalCanFrames = 0;
        sizeCalBottleFrames = 0;
        // Set after the reset, so the detection thread, which checks this flag first, never
        // records against the previous run's state.
        sizeCalRunning.set(true);
        setSizeCalibrationLabel(R.string.size_calibration_running);

        // 启动传送带
        RvmLogger.i("[CCTVManagerFragment.startSizeCalibrationRun] belt action=" + SIZE_CAL_CONVEYOR_ACTION
                + " — place a container on the belt");
        // The motor command goes to the thread pool so the UI thread does not wait on it.
        ThreadManager.getThreadPollProxy().execute(() -> L88MotorHandler.getInstance().setActionForConveyorUnit(SIZE_CAL_CONVEYOR_ACTION));
        // Any pending watchdog is dropped before posting, so only one polling chain exists.
        sizeCalHandler.removeCallbacks(sizeCalWatchdog);
        sizeCalHandler.postDelayed(sizeCalWatchdog, 500);
    }

    /**
     * Opens the sorter flap for the class seen most often in this run once the container has
     * crossed the middle of the frame; the flap is closed again when the run finishes.
     */
    private void openSizeCalibrationGate(int containerCenterX, int frameWidth) {
        // The flap opens at most once per run; without a bitmap the frame width is 0, and nothing
        // opens.
        if (sizeCalGateOpened || frameWidth <= 0) {
            return;
        }
        // Remember the side the container came in on and wait until it reaches the other half.
        int side = Integer.compare(containerCenterX, frameWidth / 2);
        // side is -1 left of the centre, 1 right of it and 0 exactly on it. Example: with width
        // 640, a first centre at 200 stores -1, and a later centre at 350 gives 1, which differs,
        // so the flap opens. A first sighting exactly at 320 stores 0 and opens the flap at once.
        if (sizeCalEntrySide == 0) {
            sizeCalEntrySide = side;
            if (side != 0) {
                return; // entry side known, wait for the crossing
            }
        } else if (side == sizeCalEntrySide) {
            return; // still on the entry side
        }
        // A tie counts as a can. Example: 12 can boxes against 9 bottle boxes picks the right bin,
        // action 3.
        boolean can = sizeCalCanFrames >= sizeCalBottleFrames;
        int bin = can ? SIZE_CAL_RIGHT_BIN : SIZE_CAL_LEFT_BIN;
        // Marked before the command is queued, so later frames return at the check above.
        sizeCalGateOpened = true;
        ThreadManager.getThreadPollProxy().execute(() -> L88MotorHandler.getInstance().setActionForSorter(bin));
        RvmLogger.i("[CCTVManagerFragment.openSizeCalibrationGate] container crossed the middle x="
                + containerCenterX + "/" + frameWidth
                + ", class=" + (can ? "can" : "bottle")
                + " (can " + sizeCalCanFrames + " / bottle " + sizeCalBottleFrames + " frames), sorter=" + bin);
    }

    /**
     * Stops a run once: it restores the label, stops the belt, closes the flap if it was opened,
     * and writes the collected rows to a CSV file. It runs on the calling thread, which is the UI
     * thread for the button, the watchdog and onDestroy.
     */
    private void finishSizeCalibrationRun(String reason) {
        if (!sizeCalRunning.compareAndSet(true, false)) {
            return; // another stop trigger already finished this run — only stop once
        }
        sizeCalHandler.removeCallbacks(sizeCalWatchdog);
        setSizeCalibrationLabel(R.string.size_calibration_start);
        // Read into a local before the reset, because the pool task runs later.
        final boolean gateOpened = sizeCalGateOpened;
        sizeCalGateOpened = false;
        ThreadManager.getThreadPollProxy().execute(() -> {
            L88MotorHandler.getInstance()
                    .setActionForConveyorUnit(SIZE_CAL_CONVEYOR_STOP);
            if (gateOpened) {
                L88MotorHandler.getInstance().setActionForSorter(SIZE_CAL_SORTER_CLOSE);
            }
        });
        // Copied under the lock so the detection thread cannot change the list while the file is
        // written.
        final List<String> rows;
        synchronized (sizeCalRows) {
            rows = new ArrayList<>(sizeCalRows);
        }
        // An empty run writes no file.
        if (rows.isEmpty()) {
            RvmLogger.i("[CCTVManagerFragment.finishSizeCalibrationRun] nothing was detected (" + reason + ")");
            return;
        }
        // The file is written on the calling thread; a null path means the directory or the file
        // could not be written.
        String path = writeSizeCalibrationCsv(rows);
        RvmLogger.i("[CCTVManagerFragment.finishSizeCalibrationRun] "
                + (path != null ? rows.size() + " rows written to " + path : "could not write the file")
                + " (" + reason + ")");
    }

    /** Called from {@link #listener} (YOLO thread): records one CSV row per detected object. */
    private void recordSizeCalibrationFrame(Bitmap bitmap, List<YoloDetector.DetectionInfo> results) {
        // Runs on the detection thread for each frame and records nothing outside a run or for an
        // empty result.
        if (!sizeCalRunning.get() || results == null || results.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        long t = now - sizeCalStartedAtMs;
        // A frame width of 0, when there is no bitmap, makes the gate check return without
        // opening.
        int frameWidth = bitmap != null ? bitmap.getWidth() : 0;
        int candidateWidth = 0;
        int candidateCenterX = -1;
        boolean hadObject = false;
        for (YoloDetector.DetectionInfo box : results) {
            if (box == null) {
                continue;
            }
            int x = box.getLeft();
            int xR = box.getRight();
            int w = xR - x;
            int h = box.getBottom() - box.getTop();
            // Boxes with no width or no height are skipped and do not count as a detection.
            if (w <= 0 || h <= 0) {
                continue;
            }
            hadObject = true;
            // The near-edge pixel and the millimetre size come from the perspective correction for
            // this box; a null size is written as -1 in both size columns.
            int uNah = CameraPerspektiveCorrection.calculateNearEdgePixel(x, w);
            AiDimension dim = new CameraPerspektiveCorrection().calculateDimensionInMillimeters(x, box.getTop(), w, h);
            // The column order matches the CSV header: time, class, left, right, top, width,
            // height, near-edge pixel, length in mm, height in mm.
            String row = new StringBuilder()
                    .append(t).append(',')
                    .append(box.getClassName()).append(',')
                    .append(x).append(',')
                    .append(xR).append(',')
                    .append(box.getTop()).append(',')
                    .append(w).append(',')
                    .append(h).append(',')
                    .append(uNah).append(',')
                    .append(dim != null ? dim.getWidth() : -1).append(',')
                    .append(dim != null ? dim.getHeight() : -1)
                    .toString();
            synchronized (sizeCalRows) {
                sizeCalRows.add(row);
            }
            // Any class other than can or flatten-can is counted as a bottle.
            if (isCanClass(box.getClassName())) {
                sizeCalCanFrames++;
            } else {
                sizeCalBottleFrames++;
            }
            // The widest box in the frame decides where the container is. Its centre is left plus
            // half the width; for example, left 210 and width 120 give 270.
            if (w > candidateWidth) {
                candidateWidth = w;
                candidateCenterX = x + w / 2;
            }
        }
        if (!hadObject) {
            return;
        }
        // Only frames with at least one usable box keep the run from the idle stop.
        sizeCalLastDetectionAtMs = now;
        openSizeCalibrationGate(candidateCenterX, frameWidth);
    }

    /** can / flatten-can are cans, everything else counts as bottle. */
    private static boolean isCanClass(String className) {
        return "can".equals(className) || "flatten-can".equals(className);
    }

    /**
     * Writes the collected rows to a new {@code sizecal_*.csv} in the app cache and returns the
     * absolute path (null if the file could not be written). The {@code trueL/trueD} header line
     * is left empty to be filled in by hand.
     */
    private String writeSizeCalibrationCsv(List<String> rows) {
        // Rows go to a sizecal folder under the cache directory, created when missing; if mkdirs
        // fails, the method returns null.
        File dir = new File(Constants.BASE_CACHE_DIR, "sizecal");
        if (!dir.exists() && !dir.mkdirs()) {
            RvmLogger.e("[CCTVManagerFragment.writeSizeCalibrationCsv] cannot create " + dir.getAbsolutePath());
            return null;
        }
        // The file name carries the run time to the second.
        String runTag = DateUtil.getTimeByFormat("yyyyMMddHHmmss");
        File file = new File(dir, "sizecal_" + runTag + ".csv");
        // try-with-resources closes the writer on both paths; any exception returns null, possibly
        // after part of the file was written.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writer.write("# run=" + file.getName());
            writer.newLine();
            writer.write("# " + CameraPerspektiveCorrection.describeCalibrationModel());
            writer.newLine();
            // Lines starting with # come before the column header; the trueL and trueD values are
            // left blank for the operator to fill in.
            writer.write("# trueL=    trueD=        <- measured by hand, fill in");
            writer.newLine();
            writer.write("t_ms,class,X,XR,Y,W,H,uNah_px,L_mm,H_mm");
            writer.newLine();
            for (String row : rows) {
                writer.write(row);
                writer.newLine();
            }
        } catch (Exception e) {
            RvmLogger.e("[CCTVManagerFragment.writeSizeCalibrationCsv] " + e, e);
            return null;
        }
        return file.getAbsolutePath();
    }

    /** Button toggle: shows/hides the framing grid over the AI camera preview. */
    @OnClick(R.id.tv_toggle_grid)
    public void onToggleGridClick() {
        toggleAlignmentGrid();
    }

    /**
     * Hides the grid if it is showing. Otherwise it shows the grid, then places two markers at 10%
     * and 90% of the width on the middle line and reports the belt scale.
     */
    private void toggleAlignmentGrid() {
        if (gridOverlay == null) {
            return;
        }
        if (gridOverlay.getVisibility() == View.VISIBLE) {
            gridOverlay.setVisibility(View.GONE);
            RvmLogger.i("[CCTVManagerFragment.toggleAlignmentGrid] alignment grid off");
            return;
        }
        gridOverlay.setVisibility(View.VISIBLE);
        // The size is read in a posted task on the main thread rather than right after
        // setVisibility.
        gridOverlay.post(() -> {
            int w = gridOverlay.getWidth();
            int h = gridOverlay.getHeight();
            // Two highlight points on the vertical middle, 10% in from the left and right edges.
            gridOverlay.setTwoHighlightCoordinatePoints(w * 0.1F, h * 0.5F,
                    w * 0.9F, h * 0.5F);
            reportBeltScale(w);
        });
        RvmLogger.i("[CCTVManagerFragment.toggleAlignmentGrid] alignment grid on");
    }

    /**
     * Compares the configured aiWidthRatio with the scale derived from the belt reference
     * (465 mm between the inner belt edges) and the gap between the grid highlight markers,
     * so an operator can verify aiWidthRatio right on the machine.
     */
    private void reportBeltScale(int viewWidth) {
        // Logs the mm-per-pixel ratio implied by 465 mm spanning the marker gap, next to the
        // configured Constants.aiWidthRatio. It returns early when the view or the gap has no
        // size.
        if (gridOverlay == null || viewWidth <= 0) {
            return;
        }
        float viewGapPx = gridOverlay.getHighlightInnerGapPx();
        if (viewGapPx <= 0) {
            return;
        }
        // The gap in view pixels is scaled to AI image pixels by preview width over view width.
        // Example: with a 640 px preview, a 1000 px gap in a 1280 px view is 500 AI px.
        double gapPx = (double) viewGapPx * AiCameraHandler.DEFAULT_PREVIEW_WIDTH
                / viewWidth;
        // In that example, 465 mm / 500 px gives 0.93 mm/px.
        double effectiveRatio = BELT_REFERENCE_MM / gapPx;
        double configuredRatio = Constants.aiWidthRatio != null ? Constants.aiWidthRatio : 0;
        // Relative difference of the configured ratio: 0.9 against 0.93 gives about -3.2%. Without
        // a configured ratio, both the ratio and the error are shown as 0.
        double errorPercent = configuredRatio > 0 ? (configuredRatio / effectiveRatio - 1) * 100 : 0;
        String message = String.format(Locale.US,
                "[CCTVManagerFragment.reportBeltScale] belt reference %.0f mm between the inner edges"
                        + " = %.1f AI px (%.1f view px of %d) \u2192 aiWidthRatio %.4f mm/px;"
                        + " the machine is configured with %.4f (%+.1f%%)",
                BELT_REFERENCE_MM, gapPx, viewGapPx, viewWidth, effectiveRatio,
                configuredRatio, errorPercent);
        RvmLogger.i(message);
        // The message is added to the log text and appears in the result view the next time
        // displayDebugInfo runs.
        appendAndConditionalClean(message + DELIMITER);
    }
}
