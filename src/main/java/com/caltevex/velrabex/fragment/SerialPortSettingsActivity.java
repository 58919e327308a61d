/*
 * Lets an operator choose a serial device path for each of five boards and save the choices to the
 * local config. initData lists every device path from SerialPortFinder into unitEntities and loads
 * any saved names into the five slots of serialPortNames, showing each one in its row. Tapping a
 * row opens a popup listing those paths, and picking one writes that slot and its text view.
 * tvFinish copies all five slots into the shared config entity and persists it, but only when one
 * of the first three slots is set, and then closes the screen.
 */
package com.caltevex.velrabex.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.caltevex.velrabex.R;
import com.caltevex.velrabex.entity.LocalConfigEntity;
import com.caltevex.velrabex.fragment.maintenance.UnitAdapter;
import com.caltevex.velrabex.manager.LocalConfigManager;

import eu.velrabex.base.logging.RvmLogger;

import java.util.ArrayList;
import java.util.List;

import caltevex.velrabex.base.BaseActivity;
import caltevex.velrabex.base.entity.UnitEntity;
import caltevex.velrabex.base.utils.SerialPortFinder;
import caltevex.velrabex.base.widget.CustomPopWindow;

public class SerialPortSettingsActivity extends BaseActivity {

    @BindView(R.id.tvFinish)
    TextView tvFinish;

    @BindView(R.id.tvControlBoardSerialPort)
    TextView tvControlBoardSerialPort;
    @BindView(R.id.tvBarScannerBoardSerialPort)
    TextView tvBarScannerBoardSerialPort;
    @BindView(R.id.tvBarScannerBoardSerialPort2)
    TextView tvBarScannerBoardSerialPort2;
    @BindView(R.id.tvMeterBoardSerialPort)
    TextView tvMeterBoardSerialPort;
    @BindView(R.id.tvPaymentTerminalBoard)
    TextView tvPaymentTerminalBoard;

    /**
     * Holds the most recently opened popup; the item handler dismisses it and ignores picks while
     * it is null.
     */
    CustomPopWindow mCustomPopWindow;
    /**
     * Slot order is control board, bar scanner, bar scanner 2, meter, payment terminal; an empty
     * string means no port chosen.
     */
    String[] serialPortNames = {"", "", "", "", ""};
    /**
     * Shared by every popup's adapter, and indexed by the picked item position in the click
     * handler.
     */
    List<UnitEntity> unitEntities = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RvmLogger.d("SerialPortSettingsActivity onCreate");
    }

    @Override
    public int initLayout() {
        return R.layout.activity_serial_settings;
    }

    @Override
    public void initData() {
        // Clearing first keeps a repeated initData from listing each device twice.
        if (unitEntities.size() > 0) {
            unitEntities.clear();
        }
        SerialPortFinder serialPortFinder = new SerialPortFinder();
        for (String path : serialPortFinder.getAllDevicesPath()) {
            // Each device path becomes one popup entry; the two zeros are not read in this class.
            UnitEntity unitEntity = new UnitEntity(0, 0, path);
            unitEntities.add(unitEntity);
        }

        LocalConfigEntity localConfigEntity = LocalConfigManager.getInstance().getLocalConfigEntity();
        // When the config value is empty, the slot stays empty and the row's text view is left
        // untouched.
        if (!TextUtils.isEmpty(localConfigEntity.getControlBoardSerialPort())) {
            serialPortNames[0] = localConfigEntity.getControlBoardSerialPort();
            tvControlBoardSerialPort.setText(serialPortNames[0]);
        }
        if (!TextUtils.isEmpty(localConfigEntity.getBarScannerBoardSerialPort())) {
            serialPortNames[1] = localConfigEntity.getBarScannerBoardSerialPort();
            tvBarScannerBoardSerialPort.setText(serialPortNames[1]);
        }
        if (!TextUtils.isEmpty(localConfigEntity.getBarScannerBoardSerialPort2())) {
            serialPortNames[2] = localConfigEntity.getBarScannerBoardSerialPort2();
            tvBarScannerBoardSerialPort2.setText(serialPortNames[2]);
        }
        if (!TextUtils.isEmpty(localConfigEntity.getMeterBoardSerialPort())) {
            serialPortNames[3] = localConfigEntity.getMeterBoardSerialPort();
            tvMeterBoardSerialPort.setText(serialPortNames[3]);
        }
        if (!TextUtils.isEmpty(localConfigEntity.getPaymentTerminalBoardSerialPort())) {
            serialPortNames[4] = localConfigEntity.getPaymentTerminalBoardSerialPort();
            tvPaymentTerminalBoard.setText(serialPortNames[4]);
        }
    }

    @Override
    public void initView(Bundle savedInstanceState) {
    }

    @OnClick({R.id.tvFinish, R.id.llControlBoardSerialPort, R.id.llBarScannerBoardSerialPort,
        R.id.llBarScannerBoardSerialPort2, R.id.llMeterBoardSerialPort,
        R.id.llPaymentTerminalBoardSerialPort})
    public void onViewClick(View view) {
        if (view.getId() == R.id.tvFinish) {
            // Only the first three slots unlock saving; with only the meter slot set, nothing is
            // saved and the screen just closes.
            if (!TextUtils.isEmpty(serialPortNames[0]) ||
                    !TextUtils.isEmpty(serialPortNames[1]) ||
                    !TextUtils.isEmpty(serialPortNames[2])) {
                // All five slots are written. Slots were seeded from the config, so rows the user
                // did not touch write back their loaded values.
                LocalConfigManager.getInstance().getLocalConfigEntity().setControlBoardSerialPort(serialPortNames[0]);
                LocalConfigManager.getInstance().getLocalConfigEntity().setBarScannerBoardSerialPort(serialPortNames[1]);
                LocalConfigManager.getInstance().getLocalConfigEntity().setBarScannerBoardSerialPort2(serialPortNames[2]);
                LocalConfigManager.getInstance().getLocalConfigEntity().setMeterBoardSerialPort(serialPortNames[3]);
                LocalConfigManager.getInstance().getLocalConfigEntity().setPaymentTerminalBoardSerialPort(serialPortNames[4]);

                // Persisting comes after all five setters, so the saved config holds the whole set
                // of choices together.
                LocalConfigManager.getInstance().saveClientConfigToLocal();
            }
            // Runs whether or not the config was saved.
            finish();
        }
        // The checks are separate ifs; each id matches at most one of them, so only one branch
        // runs per click.
        if (view.getId() == R.id.llControlBoardSerialPort) {
            showPopToSelectSerialPort(0, tvControlBoardSerialPort);
        }
        if (view.getId() == R.id.llBarScannerBoardSerialPort) {
            showPopToSelectSerialPort(1, tvBarScannerBoardSerialPort);
        }
        if (view.getId() == R.id.llBarScannerBoardSerialPort2) {
            showPopToSelectSerialPort(2, tvBarScannerBoardSerialPort2);
        }
        if (view.getId() == R.id.llMeterBoardSerialPort) {
            showPopToSelectSerialPort(3, tvMeterBoardSerialPort);
        }
        // The payment terminal row is in the OnClick list and fills slot 4.
        if (view.getId() == R.id.llPaymentTerminalBoardSerialPort) {
            showPopToSelectSerialPort(4, tvPaymentTerminalBoard);
        }
    }

    /**
     * The list is wired before the popup exists; this is safe because the item handler reads
     * mCustomPopWindow only when an item is clicked, by which time it holds this popup.
     */
    private void showPopToSelectSerialPort(int postion, View view) {
        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_list, null);
        handleListView(postion, contentView, view);
        // The popup is 500 wide with wrapped height and drops below the tapped row, offset 20 down
        // and aligned with Gravity.END.
        mCustomPopWindow = new CustomPopWindow.PopupWindowBuilder(this)
                .size(500, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setView(contentView)
                .create()
                .showAsDropDown(view, 0,
                        20, Gravity.END);
    }

    /**
     * Builds a fresh adapter for each popup over the shared unitEntities, so every popup lists the
     * same paths.
     */
    private void handleListView(int position, View contentView, View textView) {
        RecyclerView rvDropdown = contentView.findViewById(R.id.recyclerView);
        rvDropdown.setLayoutManager(new LinearLayoutManager(this));
        UnitAdapter mAdapter = new UnitAdapter(R.layout.item_unit, unitEntities);
        rvDropdown.setAdapter(mAdapter);
        // The captured position ties this handler to a single slot, so a pick updates only the row
        // that opened the popup.
        OnItemChildClickListener mOnItemChildClickListener = new OnItemChildClickListener() {
            @Override
            public void onSimpleItemChildClick(BaseQuickAdapter adapter, View view, int itemPosition) {
                if (mCustomPopWindow != null) {
                    // itemPosition indexes the same list the adapter displays, so the chosen
                    // entry's name becomes the slot value.
                    serialPortNames[position] = unitEntities.get(itemPosition).getUnit_name();
                    ((TextView) textView).setText(serialPortNames[position]);
                    mCustomPopWindow.dissmiss();
                }
            }
        };
        // BaseQuickAdapter's child-click listener works as a RecyclerView item touch listener, so
        // it is registered on the RecyclerView rather than on the adapter.
        rvDropdown.addOnItemTouchListener(mOnItemChildClickListener);
    }
}
