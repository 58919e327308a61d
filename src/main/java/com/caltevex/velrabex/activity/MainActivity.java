/*
 * Wires the app-wide singleton handlers to this activity once in initView, then acts as the
 * screen's switchboard. Every page change goes through skipToFragment, which stops the countdown,
 * records the page in ClientConstant.CUR_PAGE (read by the tap to start and by the timer callback)
 * and swaps fragment visibility through showFragment. onMessageEvent dispatches events by id: some
 * only update a text view, while others reach a page fragment, a handler or MainBasicEventHandler.
 * dispatchTouchEvent restarts the countdown on every touch before the touch is delivered.
 */
package com.caltevex.velrabex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.OnClick;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.caltevex.paymentterminal.PaymentTerminalFactory;
import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.R;
import com.caltevex.velrabex.dialog.MachineClearingFragment;
import com.caltevex.velrabex.dialog.ManagerLoginFragment;
import com.caltevex.velrabex.dialog.ScreenSaverDialogFragment;
import com.caltevex.velrabex.fragment.IdleFragment;
import com.caltevex.velrabex.fragment.UserDepositFragment;
import com.caltevex.velrabex.fragment.UserFinishFragment;
import com.google.gson.JsonParser;
import com.caltevex.velrabex.handler.AiCameraHandler;
import com.caltevex.velrabex.handler.AppConfigHandler;
import com.caltevex.velrabex.handler.BackTaskHandler;
import com.caltevex.velrabex.handler.BackendRequestHandler;
import com.caltevex.velrabex.handler.BackendRequestThrHandler;
import com.caltevex.velrabex.handler.L88CheckStatusHandler;
import com.caltevex.velrabex.handler.L88LogicHandler;
import com.caltevex.velrabex.handler.L88MotorHandler;
import com.caltevex.velrabex.handler.MainBasicEventHandler;
import com.caltevex.velrabex.handler.WebSocketMsgHandler;
import com.caltevex.velrabex.handler.thirdpary.ThrCustomDialog;
import com.caltevex.velrabex.handler.logic.L88InitHandler;
import com.caltevex.velrabex.handler.logic.TransactionHandler;
import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;

import eu.velrabex.base.logging.RvmLogger;

import java.io.IOException;
import java.util.Arrays;

import caltevex.velrabex.base.BaseActivity;
import caltevex.velrabex.base.HomeFragmentListener;
import caltevex.velrabex.base.common.EventType.BasicEvent;
import caltevex.velrabex.base.common.EventType.RVMEvent;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;

/**
 * Launcher of the RVM app. Hosts the customer pages (0 idle, 1 deposit, 2 finish) and starts the
 * machine handlers that need an activity: status check and serial boards, backend requests,
 * websocket, PLC, payment terminal and AI camera. Events that no page handles are shown here.
 */
public class MainActivity extends BaseActivity implements HomeFragmentListener {
    /**
     * Tags are how the pages are found again; their order matches the page index of skipToFragment.
     */
    private final String[] FRAGMENT_TAGS = new String[]{"idleFragment", "userDepositFragment", "userFinishFragment"};

    /**
     * ButterKnife fills these fields from activity_rvm_main, and they are null until the layout is
     * bound.
     */
    @BindView(R.id.tvMessageHint)
    TextView tvMessageHint;
    @BindView(R.id.tvWeek)
    TextView tvWeek;
    @BindView(R.id.tvDay)
    TextView tvDay;
    @BindView(R.id.tvMouth)
    TextView tvMouth;
    @BindView(R.id.ivStatus)
    ImageView ivStatus;
    @BindView(R.id.cBanner)
    ConvenientBanner cBanner;
    @BindView(R.id.tvIconText)
    TextView tvIconText;
    @BindView(R.id.tvTimer)
    TextView tvTimer;
    @BindView(R.id.llTimer)
    LinearLayout llTimer;
    @BindView(R.id.aiCameraOne)
    SurfaceView aiCameraOne;
    @BindView(R.id.ivLogo)
    ImageView ivLogo;
    @BindView(R.id.llTime)
    LinearLayout llTime;
    @BindView(R.id.llDate)
    LinearLayout llDate;
    @BindView(R.id.clBottom)
    ConstraintLayout clBottom;
    @BindView(R.id.ivFlag01)
    ImageView ivFlag01;
    @BindView(R.id.ivFlag02)
    ImageView ivFlag02;
    @BindView(R.id.ivFlag03)
    ImageView ivFlag03;
    @BindView(R.id.ivFlag04)
    ImageView ivFlag04;
    @BindView(R.id.initImageView)
    ImageView initImageView;
    @BindView(R.id.tvServerNo)
    TextView tvServerNo;
    @BindView(R.id.tvTimePeriod)
    TextView tvTimePeriod;
    @BindView(R.id.tvImageSize)
    TextView tvImageSize;
    @BindView(R.id.tv_tip)
    TextView tvTip;

    /**
     * Null until the first showFragment, which relies on that to add the pages; after that it is
     * always one of the three page fields.
     */
    Fragment currentFragment;
    /**
     * The three pages are created once in initView and never replaced, which is why the casts in
     * onMessageEvent hold.
     */
    Fragment idleFragment;
    Fragment userDepositFragment;
    Fragment userFinishFragment;
    BackTaskHandler backTaskHandler;

    @Override
    public int initLayout() {
        return R.layout.activity_rvm_main;
    }

    @Override
    public void initData() {
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // The pages must exist before skipToFragment(0) below, because the first showFragment adds
        // all three.
        idleFragment = new IdleFragment();
        userDepositFragment = new UserDepositFragment();
        userFinishFragment = new UserFinishFragment();

        L88LogicHandler.getInstance().setMContext(this);
        // The third-party server's info, wait and printout dialogs open on this screen.
        ThrCustomDialog.getInstance().setViewContext(tvMessageHint);
        // The request, transaction, websocket and motor handlers receive this activity before any
        // page is shown.
        BackendRequestHandler.getInstance().initRequestOnNext(this);
        BackendRequestThrHandler.getInstance().initRequestOnNext(this);
        TransactionHandler.getInstance().init(this);
        WebSocketMsgHandler.getInstance().init(this);
        L88MotorHandler.getInstance().init(this);
        // The callback opens the screen saver only when the count reaches 0 on page 0; otherwise
        // it only shows the number.
        MainBasicEventHandler.getInstance().setTimerCallback(count -> {
            tvTimer.setText(String.valueOf(count));
            // The idle page's countdown ending opens the screen saver.
            if (count == 0 && ClientConstant.CUR_PAGE == 0) {
                ScreenSaverDialogFragment.showDialog(this);
            }
        });

        //初始化第三方支付
        try {
            // An IOException here is rethrown unchecked, so start-up stops at this line and
            // nothing below it runs.
            PaymentTerminalFactory.getInstance().onCreate(this);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The camera preview draws into aiCameraOne, and the INIT_CAMERA event runs the same call
        // again.
        AiCameraHandler.getInstance().initAiObject(this, aiCameraOne);

        // The idle page is the first page; the tap to start waits for the status check's normal machine.
        skipToFragment(0);
        // Created and initialised here, then shared with BackendRequestHandler so that both use
        // the same instance.
        backTaskHandler = new BackTaskHandler();
        backTaskHandler.init(this);
        // The object store credentials reach the guard service through it.
        BackendRequestHandler.getInstance().setBackTaskHandler(backTaskHandler);
        // The status check starts last, after every handler above has its context.
        L88CheckStatusHandler.getInstance().checkMachineStatus(this);
    }

    /**
     * The first call adds all three pages and hides them, later calls only swap visibility, so
     * each page keeps its state and gets onHiddenChanged on every switch. The switches run in
     * order on the main thread once the pages can have views (the first one is made in onCreate).
     */
    private void showFragment(Fragment toFragment) {
        // This is an identity check: asking for the page already shown runs no transaction, so no
        // onHiddenChanged is sent.
        if (currentFragment != toFragment) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (currentFragment == null) {
                transaction.add(R.id.fl_root, idleFragment, FRAGMENT_TAGS[0])
                        .add(R.id.fl_root, userDepositFragment, FRAGMENT_TAGS[1])
                        .add(R.id.fl_root, userFinishFragment, FRAGMENT_TAGS[2]);
                transaction.hide(idleFragment)
                        .hide(userDepositFragment)
                        .hide(userFinishFragment);
                // commitAllowingStateLoss does not throw after the activity's state has been
                // saved, but such a change may be lost if that state is later restored.
                transaction.show(toFragment).commitAllowingStateLoss();
            } else {
                transaction.hide(currentFragment).show(toFragment).commitAllowingStateLoss();
            }
            // This is set once the commit is queued, but the commit runs later on the main thread,
            // so currentFragment can briefly lead the visible page.
            currentFragment = toFragment;
        }
    }

    @Override
    public void skipToFragment(int section_index) {
        // Only the three customer pages exist; any other index is ignored. The idle countdown
        // (screen saver) runs on the idle page only.
        MainBasicEventHandler.getInstance().stopTimer();
        // An index outside 0–2 still stops the timer, but it leaves CUR_PAGE and the visible page
        // as they were.
        switch (section_index) {
            case 0:
                ClientConstant.CUR_PAGE = 0;
                showFragment(idleFragment);
                // Only the switch to page 0 restarts the countdown, with 60, and its end opens the
                // screen saver.
                MainBasicEventHandler.getInstance().startLaunchCountDown(MainBasicEventHandler.TimerTag.PAGE_WAIT_TIMEOUT, 60);
                break;
            case 1:
                ClientConstant.CUR_PAGE = 1;
                showFragment(userDepositFragment);
                break;
            case 2:
                ClientConstant.CUR_PAGE = 2;
                showFragment(userFinishFragment);
                break;
        }
    }

    /**
     * Opens the maintenance screen after the operator password (or the SSE command DEBUGMODE).
     */
    public void enterDebugMode() {
        // The camera is stopped before the maintenance screen starts, and INIT_CAMERA can set it
        // up again.
        AiCameraHandler.getInstance().onStop();
        ClientConstant.IsFirstLoginToDebug = true;
        ClientConstant.isRunInMaintenanceModel = true;
        Intent intent = new Intent(this, Maintenance2Activity.class);
        // NEW_TASK together with MULTIPLE_TASK opens maintenance in a fresh task each time; this
        // activity is not finished and stays below it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        startActivity(intent);
        // The banners stop only after the new activity has been asked to start.
        closeAllBannerHolders();
    }

    /**
     * Stops the videos of the banners before maintenance or cleaning takes the screen.
     */
    public void closeAllBannerHolders() {
        cBanner.stopTurning();
        // The screen saver is dismissed as well, so no dialog stays above the maintenance or
        // cleaning screen.
        ScreenSaverDialogFragment.dismissDialog();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch restarts the page countdown so the screen does not time out while used.
        MainBasicEventHandler.getInstance().checkAndReStartTimer(ev);
        // The timer check runs before super, so touches that a child view consumes still count.
        return super.dispatchTouchEvent(ev);
    }

    @OnClick({R.id.tvIconText, R.id.llDate, R.id.ivFlag01, R.id.ivFlag02, R.id.ivFlag03, R.id.ivFlag04, R.id.tvServerNo})
    public void onViewClick(View view) {
        // Only the ids listed in @OnClick reach this method, so the final else always handles one
        // of the four flags.
        if (view.getId() == R.id.tvIconText) {
            // Tap to start on the idle page: a visitor login that begins the deposit.
            if (ClientConstant.CUR_PAGE == 0 && L88CheckStatusHandler.getInstance().isMachineNormal()) {
                BackendRequestHandler.getInstance().requestServerByID(BackendRequestHandler.RequestID.VISITOR_LOGIN);
            }
        } else if (view.getId() == R.id.llDate || view.getId() == R.id.tvServerNo) {
            // The operator keypad: maintenance or cleaning by password.
            ManagerLoginFragment.showDialog(this);
        } else {
            // A flag picks that language of the machine's configuration (event 8 reloads the pages' texts).
            int index = Arrays.asList(R.id.ivFlag01, R.id.ivFlag02, R.id.ivFlag03, R.id.ivFlag04).indexOf(view.getId());
            // indexOf gives 0 for ivFlag01 through 3 for ivFlag04, and the index is stored so that
            // WELCOME_CODE can mark it again later.
            AppConfigHandler.getInstance().curLanguageIndex = index;
            AppConfigHandler.getInstance().displayLanSItems(index, ivFlag01, ivFlag02, ivFlag03, ivFlag04);
        }
    }

    @Override
    public void onMessageEvent(BasicMessageEvent event) {
        // Every event id is logged before dispatch, including ids that no case handles.
        RvmLogger.i("[MainActivity.onMessageEvent] " + event.getMessage_id());
        switch (event.getMessage_id()) {
            case BasicEvent.SKIP_TO_ASSIGN_PAGE:
                // The event's msg_flag is the page index, under the same 0–2 rule as
                // skipToFragment.
                skipToFragment(event.getMsg_flag());
                break;
            case BasicEvent.USER_HINT_INFO:
            case BasicEvent.ERROR_RESULT:
            case BasicEvent.UPDATE_INFO:
                // These three events share one text line, so the latest of them is the one shown.
                tvMessageHint.setText(event.getContent());
                break;
            // The cast always holds, because idleFragment is only ever assigned an IdleFragment.
            case BasicEvent.UPDATE_AD:
                ((IdleFragment) idleFragment).createAd(0);
                break;
            case BasicEvent.GET_DEVICE_INFO:
                // Still on the start-up page: the board is asked for its id again (event 15 answers).
                RvmHelper.getInstance().getDevIdAndEnableEntrance(false, false, 0, 0);
                break;
            case BasicEvent.GET_DEV_ID_SUCCESS:
                // The board's id is the machine's login to its own cloud, until the login has answered.
                if (!L88InitHandler.getInstance().isCheckServerConnected()) {
                    // The login is skipped once the server check reports connected, so a repeated
                    // id answer does not log in again.
                    BackendRequestHandler.getInstance().requestServerByID(BackendRequestHandler.RequestID.MACHINE_LOGIN);
                }
                break;
            case BasicEvent.TIME_BASE:
                tvTimePeriod.setText(event.getContent());
                break;
            case BasicEvent.LOCK_MACHINE:
                // 1 hides the tap to start (fault, printing error), 0 brings it back.
                tvIconText.setVisibility(event.getMsg_flag() == 1 ? View.GONE : View.VISIBLE);
                break;
            case BasicEvent.SORTER_EVENT:
                // msg_flag is passed through unchanged as the sorter action.
                L88MotorHandler.getInstance().setActionForSorter(event.getMsg_flag());
                break;
            // The cast holds because userDepositFragment is only assigned a UserDepositFragment.
            case BasicEvent.FINISH_DEPOSIT:
                ((UserDepositFragment) userDepositFragment).finishDepositEnd();
                break;
            case BasicEvent.INIT_CAMERA:
                AiCameraHandler.getInstance().initAiObject(this, aiCameraOne);
                break;
            case BasicEvent.SCREENSAVER_DISMISSED:
                // Closing the screen saver restarts the countdown, so the screen saver opens again
                // after another idle period.
                MainBasicEventHandler.getInstance().reStartTimer();
                break;
            // Both cases show the English text of the current fault code, whatever language a flag
            // has picked.
            case RVMEvent.RVM_STATUS_CHECK_FINISHED:
            case 274:
                tvMessageHint.setText(ClientConstant.MACHINE_FAULT_CODE.getErrorMsgEn());
                break;
            case RVMEvent.UPDATE_RVM_WORK_STATUS:
                tvMessageHint.setText(ClientConstant.currentWorkFlow.getDesc());
                break;
            case RVMEvent.WELCOME_CODE:
                // The work flow is set before the switch to page 0, and that switch also restarts
                // the countdown.
                L88LogicHandler.getInstance().setWorkFlow(ClientConstant.WorkFlow.WELCOME);
                skipToFragment(0);
                // The configuration has arrived: its languages' flags as a tap sets them, the one a flag picked (else the first) marked.
                AppConfigHandler.getInstance().displayLanSItems(Math.max(AppConfigHandler.getInstance().curLanguageIndex, 0),
                        ivFlag01, ivFlag02, ivFlag03, ivFlag04);
                break;
            case RVMEvent.LOCK_MACHINE:
                // The backend changed the machine's status: the device login applies it.
                BackendRequestHandler.getInstance().requestServerByID(BackendRequestHandler.RequestID.ERROR_MACHINE_LOGIN);
                break;
            case BasicEvent.SHOW_AND_HIDE_TEXTTIP:
                tvTip.setText(event.getContent());
                // A msg_flag of 1 shows the tip and any other value hides it, but the text is
                // replaced in both cases.
                tvTip.setVisibility(event.getMsg_flag() == 1 ? View.VISIBLE : View.GONE);
                break;
            case BasicEvent.RESET_HOME_FRAGMENT:
                skipToFragment(0);
                break;
            case BasicEvent.ENTER_DEBUG_MODE:
                enterDebugMode();
                break;
            case BasicEvent.PROCESS_WEBSOCKET_MSG:
                // The content must be the text of a JSON object; otherwise Gson throws here, on
                // the thread that delivers the event.
                WebSocketMsgHandler.getInstance().processWebSocketMsg(JsonParser.parseString(event.getContent()).getAsJsonObject());
                break;
            case RVMEvent.Process_Error:
            case RVMEvent.Result_Failed:
                // The event's object must be a WorkFlow, and anything else throws
                // ClassCastException.
                tvMessageHint.setText(((ClientConstant.WorkFlow) event.getObject()).getDesc());
                break;
            case BasicEvent.REBOOT_APP:
            case BasicEvent.REBOOT_SYS:
            case BasicEvent.UPDATE_APP:
            case BasicEvent.FIRMWARE_UPDATE:
            case BasicEvent.SCAN_BOARD_A_UPDATE:
            case BasicEvent.SCAN_BOARD_B_UPDATE:
            case BasicEvent.SORTER_CLEAR_ALARM:
            case BasicEvent.COMPACTOR_CLEAR_ALARM:
                // These machine-level commands are all left to MainBasicEventHandler, which also
                // receives this activity.
                MainBasicEventHandler.getInstance().processMainBasicEvent(this, event);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The clearing dialog and the camera are released after the base class's own teardown.
        super.onDestroy();
        MachineClearingFragment.dismissDialog();
        AiCameraHandler.getInstance().onDestroy();
    }
}
