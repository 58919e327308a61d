/*
 * Presents a manager login panel with a numeric keypad and a read-out of machine details such as
 * MAC, device code, versions, barcode counts and server ping. Opening it calls the AI camera
 * handler with false and starts a countdown from 45 in tvTimer. Digit and delete presses restart
 * that countdown; its end calls onTimeEnd, which closes the panel. Enter compares the typed digits
 * first with the operator password, which enters debug mode, then with the cleaner password, which
 * opens the machine clearing dialog; any other input posts a password error event. Machine details
 * are filled partly on the UI thread and partly by two background jobs that count barcode records
 * and ping the server. A static shownInstance lets showDialog and dismissDialog keep a single
 * tracked copy.
 */
package com.caltevex.velrabex.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.R;
import com.caltevex.velrabex.activity.MainActivity;
import com.caltevex.velrabex.handler.AIDetectionHandlerByYolov5;
import com.caltevex.velrabex.handler.AiCameraHandler;
import com.caltevex.velrabex.handler.AppConfigHandler;
import com.caltevex.velrabex.handler.BackendRequestHandler;
import com.caltevex.velrabex.handler.BackendRequestThrHandler;
import com.caltevex.velrabex.handler.L88CheckStatusHandler;
import com.caltevex.velrabex.handler.L88MotorHandler;
import com.caltevex.velrabex.handler.StatusHandler;
import com.caltevex.velrabex.handler.logic.HardwareSettingHandler;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;
import com.caltevex.velrabex.manager.LocalConfigManager;
import com.caltevex.velrabex.utils.DeviceUtil;

import eu.velrabex.base.logging.RvmLogger;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.common.EventType.RVMEvent;
import caltevex.velrabex.base.entity.DevConfigEntity;
import caltevex.velrabex.base.entity.DeviceInfo;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.utils.DataSourceOperator;
import caltevex.velrabex.base.utils.PingUtil;
import caltevex.velrabex.base.utils.RxTimer;
import caltevex.velrabex.base.utils.ThreadManager;

import org.greenrobot.eventbus.EventBus;

public class ManagerLoginFragment extends DialogFragment implements View.OnClickListener, RxTimer.OnTimeCounterListener {
    /**
     * Holds the selected input position; in the shown code changeInputPosition only ever receives
     * INPUT_PASSWORD.
     */
    int inputType;
    /**
     * Collects the digits typed so far; onClick caps it at 22 characters, and each new instance
     * starts empty.
     */
    StringBuilder sbPwd = new StringBuilder();
    /**
     * The copy currently on screen, or null; it is set by showDialog and cleared by dismissDialog.
     */
    static ManagerLoginFragment shownInstance;

    TextView tvPassword, tvTimer, tvSimNo, tvDevMac, tvDevCode, tvBarcodeNum, tvDmcodeNum, tvServerNo;
    TextView tvAppVer, tvFWVer, tvEnvironment, tvServer, tvAiStatus;
    TextView tvBarcodeVersion, tvPlcVersion, tvScanAFireVersion, tvScanBFireVersion;
    ImageView ivRefresh;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /** Show a dash when a value is missing or blank. */
    private static String orDash(String value) {
        // Whitespace-only text also counts as blank, so "  " gives the dash, while "1.2" or " 1.2
        // " is returned unchanged and untrimmed.
        if (value == null || value.trim().isEmpty()) {
            return "—";
        }
        return value;
    }

    public static ManagerLoginFragment newInstance() {
        return new ManagerLoginFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_account_login, container, false);

        tvPassword = view.findViewById(R.id.tvPassword);
        tvTimer = view.findViewById(R.id.tvTimer);

        // Only the password is entered; the account field stays hidden.
        view.findViewById(R.id.tvAccount).setVisibility(View.GONE);

        tvSimNo = view.findViewById(R.id.tvSimNo);
        tvDevMac = view.findViewById(R.id.tvDevMac);
        tvDevCode = view.findViewById(R.id.tvDevCode);

        tvServerNo = view.findViewById(R.id.tvServerNo);
        tvAppVer = view.findViewById(R.id.tvAppVer);
        tvFWVer = view.findViewById(R.id.tvFWVer);
        tvBarcodeVersion = view.findViewById(R.id.tvBarcodeVersion);
        tvBarcodeNum = view.findViewById(R.id.tvBarcodeNum);
        tvDmcodeNum = view.findViewById(R.id.tvDmcodeNum);
        tvEnvironment = view.findViewById(R.id.tvEnvironment);
        tvServer = view.findViewById(R.id.tvServer);
        tvAiStatus = view.findViewById(R.id.tvAiStatus);
        tvScanAFireVersion = view.findViewById(R.id.tvScanAFireVersion);
        tvScanBFireVersion = view.findViewById(R.id.tvScanBFireVersion);
        tvPlcVersion = view.findViewById(R.id.tvPlcVersion);
        ivRefresh = view.findViewById(R.id.ivRefresh);

        View tvCancel = view.findViewById(R.id.ivCancel);
        tvCancel.setOnClickListener(this);

        View tv_one = view.findViewById(R.id.tv_one);
        View tv_two = view.findViewById(R.id.tv_two);
        View tv_three = view.findViewById(R.id.tv_three);
        View tv_four = view.findViewById(R.id.tv_four);
        View tv_five = view.findViewById(R.id.tv_five);
        View tv_six = view.findViewById(R.id.tv_six);
        View tv_seven = view.findViewById(R.id.tv_seven);
        View tv_eight = view.findViewById(R.id.tv_eight);
        View tv_nine = view.findViewById(R.id.tv_nine);
        View tv_zero = view.findViewById(R.id.tv_zero);
        View ivDelete = view.findViewById(R.id.ivDelete);
        View tvEnter = view.findViewById(R.id.tvEnter);

        tv_one.setOnClickListener(this);
        tv_two.setOnClickListener(this);
        tv_three.setOnClickListener(this);
        tv_four.setOnClickListener(this);
        tv_five.setOnClickListener(this);
        tv_six.setOnClickListener(this);
        tv_seven.setOnClickListener(this);
        tv_eight.setOnClickListener(this);
        tv_nine.setOnClickListener(this);
        tv_zero.setOnClickListener(this);
        ivDelete.setOnClickListener(this);
        tvEnter.setOnClickListener(this);
        ivRefresh.setOnClickListener(this);

        // The cleaner branch of onClick later calls onStop on the same camera handler.
        AiCameraHandler.getInstance().openAndCloseAiCamera(requireActivity(), false);

        changeInputPosition(INPUT_PASSWORD);

        view.findViewById(R.id.cBanner).setVisibility(View.VISIBLE);
        initMachineBasicInfo();

        tvPassword.setVisibility(View.VISIBLE);
        tvPassword.setOnClickListener(this);
        tvCancel.setOnClickListener(this);

        view.requestFocus();
        view.setClickable(true);

        // This fragment is the listener, so reaching the end of the count calls onTimeEnd and
        // closes the panel; the Enter and refresh keys do not restart it.
        RxTimer.getInstance().start(tvTimer, 45, "ManagerLogin", this);
        return view;
    }

    /**
     * Fills the fixed labels at once and then starts two background jobs. It runs from
     * onCreateView and again from onHiddenChanged, so each call starts a new count job and a new
     * ping job. A null device info or config entity leaves the matching label as the layout
     * provides it.
     */
    private void initMachineBasicInfo() {
        tvDevMac.setText(Constants.MAC_ADDRESS);

        DeviceInfo deviceInfo = BackendRequestHandler.getInstance().getDeviceInfo();
        if (deviceInfo != null) {
            tvDevCode.setText(deviceInfo.getDeviceCode());
        }
        DevConfigEntity devConfigEntity = AppConfigHandler.getInstance().getDevConfigEntity();
        if (devConfigEntity != null) {
            tvServerNo.setText(devConfigEntity.getVersion());
        }
        tvAppVer.setText(DeviceUtil.getAppVersionName(requireActivity()));
        tvFWVer.setText(Constants.FIRMWARE_VERSION);
        tvEnvironment.setText("Test environment");

        // The counts are read on a pool thread. If the first count succeeds and the second throws,
        // the barcode figure keeps its value and the DM count shows 0.
        ThreadManager.getThreadPollProxy().execute(() -> {
            long barCount = 0;
            long dmCount = 0;
            try {
                barCount = DataSourceOperator.getInstance().countBarCodeInfoDao();
                dmCount = DataSourceOperator.getInstance().countDmCodeInfoDao();
            } catch (Exception e) {
                RvmLogger.w("[ManagerLoginFragment] could not count barcodes: " + e);
            }

            final long finalBarCount = barCount;
            final long finalDmCount = dmCount;

            // If the fragment was detached or its view destroyed while counting, the result is
            // dropped, because requireActivity would throw on a detached fragment.
            if (!isAdded() || getView() == null) {
                return;
            }
            requireActivity().runOnUiThread(() -> {
                if (tvBarcodeNum != null && tvDmcodeNum != null) {
                    tvBarcodeNum.setText(getString(R.string.barcode_num) + finalBarCount);
                    tvDmcodeNum.setText(getString(R.string.dmcode_num) + finalDmCount);
                }
            });
        });

        String barcodeVersion = LocalConfigManager.getInstance().getLocalConfigEntity().getBarcodeListVersion();
        tvBarcodeVersion.setText(barcodeVersion);

        // The AI label shows the ai_version string while the detection service reports it is
        // bound, and "OFF" otherwise.
        tvAiStatus.setText(AIDetectionHandlerByYolov5.isBound() ? getResources().getString(R.string.ai_version) : "OFF");
        tvScanAFireVersion.setText(orDash(L88CheckStatusHandler.getInstance().getScanBoardFWVer()));
        tvScanBFireVersion.setText(orDash(L88CheckStatusHandler.getInstance().getScanBoardFWVerB()));
        String plcSoftwareVersion = L88MotorHandler.plcSoftwareVersion;
        // A null or "0" software version falls back to the PLC model name, which orDash turns into
        // a dash when missing. For example, "0" with no model name shows "—", while "3.1" is shown
        // as is.
        tvPlcVersion.setText(("0".equals(plcSoftwareVersion) || plcSoftwareVersion == null)
                ? orDash(L88MotorHandler.getInstance().getPlcModelName())
                : plcSoftwareVersion);

        // The placeholder stays until initConnectState posts the ping result.
        tvServer.setText("...");
        ThreadManager.getThreadPollProxy().execute(() -> {
            RvmLogger.i("pinging " + Constants.BASE_URL);
            initConnectState(Constants.BASE_URL, tvServer);
            FragmentActivity activity = getActivity();
        });
    }

    /**
     * Runs on a pool thread. The ping blocks that thread, the label update is posted to the UI
     * thread, and the pool thread then stays blocked for the 3-second sleep. A detached fragment
     * skips the UI update but not the ping.
     */
    private void initConnectState(String host, TextView tvStatusLine) {
    	// average round-trip time over 3 pings
    	int time = PingUtil.getAvgRTT(host, 3, 60);
    	FragmentActivity activity = getActivity();
    	if (activity == null) {
    		return;
    	}
    	requireActivity().runOnUiThread(() -> {
            if (tvStatusLine == null) {
                return;
            }

            // A negative result is shown as "TIMEOUT" in red; a value such as 42 is shown as
            // "42ms" in white. The colour is chosen from the text just set.
            if (time < 0) {
                tvStatusLine.setText("TIMEOUT");
            } else {
                tvStatusLine.setText(time + "ms");
            }

            if (tvStatusLine.getText().toString().contains("TIMEOUT")) {
                tvStatusLine.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_red_dark));
            } else {
                tvStatusLine.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.white));
            }
        });

        // pause after the ping
        SystemClock.sleep(3000);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * This follows the same single-copy pattern as the machine code dialog: any earlier copy is
     * dismissed, and a new one is added over the content view with a back-stack entry.
     */
    public static void showDialog(FragmentActivity activity) {
        dismissDialog();
        FragmentManager fm = activity.getSupportFragmentManager();
        shownInstance = ManagerLoginFragment.newInstance();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(android.R.id.content, shownInstance)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    public static void dismissDialog() {
        if (shownInstance != null) {
            // The countdown is stopped before dismissal, so a running timer cannot call onTimeEnd
            // for a panel that is already closed. Nothing happens when no instance is recorded.
            RxTimer.getInstance().stop();
            shownInstance.dismissAllowingStateLoss();
            shownInstance = null;
        }
    }

    /**
     * The cast requires the host activity to be MainActivity; any other host throws
     * ClassCastException.
     */
    public void enterDebugMode() {
        ((MainActivity) requireActivity()).enterDebugMode();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_one || v.getId() == R.id.tv_two || v.getId() == R.id.tv_three
                || v.getId() == R.id.tv_four || v.getId() == R.id.tv_five || v.getId() == R.id.tv_six
                || v.getId() == R.id.tv_seven || v.getId() == R.id.tv_eight || v.getId() == R.id.tv_nine
                || v.getId() == R.id.tv_zero) {
            // Each digit press restarts the countdown, even when the 22-character limit causes the
            // digit to be ignored.
            RxTimer.getInstance().resetCurrentTimer(true);
            // maximum input length is 22
            if (sbPwd.length() < 22) {
                // Looking up the view's own id returns the tapped view itself, so its label text
                // is the digit that gets appended.
                TextView tv = v.findViewById(v.getId());
                String num = tv.getText().toString();
                sbPwd.append(num);
                tvPassword.setText(sbPwd.toString());
            }
        } else if (v.getId() == R.id.ivDelete) {
            RxTimer.getInstance().resetCurrentTimer(true);
            // Delete on an empty password only restarts the countdown.
            if (sbPwd.length() > 0) {
                sbPwd.deleteCharAt(sbPwd.length() - 1);
                tvPassword.setText(sbPwd.toString());
            }
        } else if (v.getId() == R.id.tvEnter) {
            String pwdInput = sbPwd.toString();
            // The flag is set before the input is checked, even when the input is empty. Empty
            // input changes nothing else, and the panel stays open.
            ClientConstant.IsFirstLoginToDebug = true;
            if (!TextUtils.isEmpty(pwdInput)) {
                // The operator password is checked first, so if both passwords match the same
                // input, debug mode wins.
                boolean isOK = HardwareSettingHandler.getOperatorLoginPassword().equals(pwdInput);
                if (isOK) {
                    enterDebugMode();
                } else if (HardwareSettingHandler.getCleanerPassword().equals(pwdInput)) {
                    AiCameraHandler.getInstance().onStop();
                    ClientConstant.IsFirstLoginToDebug = true;
                    ClientConstant.isRunInMaintenanceModel = true;
                    // The cleaner path stops the AI camera, marks maintenance mode and opens the
                    // clearing dialog before closing the banner holders.
                    MachineClearingFragment.showDialog(requireActivity());
                    // close the banner slideshow when cleaning the machine
                    ((MainActivity) requireActivity()).closeAllBannerHolders();
                } else {
                    EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.Result_Failed, ClientConstant.WorkFlow.Password_Error));
                }
                // Every non-empty attempt closes the panel, whether it succeeded or not, so a
                // wrong password also ends the session after the error event.
                dismissDialog();
            }
        } else if (v.getId() == R.id.tvPassword) {
            // Tapping the field only restores the active password styling; the typed digits are
            // kept.
            changeInputPosition(INPUT_PASSWORD);
        } else if (v.getId() == R.id.ivRefresh) {
            // check if the third-party api is enabled
            if (L88ThrHttpMethods.getInstance().checkOpenThirdApi()) {
                // When the third-party API is enabled, the refresh sends a status report, requests
                // INIT_RVM, and asks for the barcode list using the current list version.
                StatusHandler.getInstance().sendCronStatus();
                String[] strings = {LocalConfigManager.getInstance().getLocalConfigEntity().getBarcodeListVersion()};
                BackendRequestHandler.getInstance().requestServerByID(BackendRequestHandler.RequestID.INIT_RVM);
                BackendRequestThrHandler.getInstance()
                        .requestServerByID(BackendRequestThrHandler.RequestID.GET_BARCODE_LIST, strings);
            } else if (L88ThrHttpMethods.getInstance().checkOpenTomRobotsService()) {
                // The second service check sends a barcode version check and starts the
                // third-party handler's timer. When neither check passes, refresh does nothing,
                // and the displayed details are not redrawn in any case.
                String barcodeVersion = LocalConfigManager.getInstance().getLocalConfigEntity().getBarcodeListVersion();
                String[] strings = {barcodeVersion};
                RvmLogger.i( "当前条码库版本：" + barcodeVersion);
                BackendRequestHandler.getInstance().requestServerByID(BackendRequestHandler.RequestID.Check_Barcode_Update_Version, strings);
                BackendRequestThrHandler.getInstance().initOurTimer();
            }
        } else {
            // Of the registered listeners, only the cancel button reaches this branch.
            dismissDialog();
        }
    }

    /**
     * Only the styling in changeInputPosition refers to the account position; the shown code never
     * selects it.
     */
    private static final int INPUT_ACCOUNT = 0;
    private static final int INPUT_PASSWORD = 1;

    private void changeInputPosition(int pos) {
        inputType = pos;
        if (pos == INPUT_ACCOUNT) {
            tvPassword.setBackgroundResource(R.drawable.shape_input_disable);
        }
        if (pos == INPUT_PASSWORD) {
            tvPassword.setBackgroundResource(R.drawable.shape_phone_input);
        }
    }

    @Override
    public void onTimeEnd() {
        // The countdown end closes whichever instance shownInstance records, through the static
        // dismissDialog.
        dismissDialog();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // This runs on both hide and show, so every visibility change reloads the labels and
        // starts new count and ping jobs.
        super.onHiddenChanged(hidden);
        // refresh the machine info shown
        initMachineBasicInfo();
    }

}
