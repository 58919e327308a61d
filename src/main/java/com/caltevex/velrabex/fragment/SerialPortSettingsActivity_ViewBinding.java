/*
 * Finds the settings screen's views in a source view and assigns the finish view and the five port
 * text views to the activity's fields. It puts a debounced click listener on the finish view and
 * on each row layout, and every listener forwards to the activity's onViewClick. The one-argument
 * constructor uses the window's decor view as the source, so the activity's content must already
 * be set. Each clickable view is also kept in its own field here, so that unbind can detach its
 * listener after the activity's fields are cleared.
 */
package com.caltevex.velrabex.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltevex.velrabex.R;

/**
 * Wires the serial settings screen's text views and six clickable rows to onViewClick; unbind
 * must run only once.
 */
public class SerialPortSettingsActivity_ViewBinding implements Unbinder {
    /**
     * Doubles as the bound flag: null means unbind has already run.
     */
    private SerialPortSettingsActivity target;

    /**
     * Kept because unbind nulls target.tvFinish before it detaches this listener.
     */
    private View tvFinishView;
    /**
     * The row layouts have no activity field, so these references are unbind's only handle on
     * their listeners.
     */
    private View llControlBoardSerialPortView;
    private View llBarScannerBoardSerialPortView;
    private View llBarScannerBoardSerialPort2View;
    private View llMeterBoardSerialPortView;
    private View llPaymentTerminalBoardSerialPortView;

    public SerialPortSettingsActivity_ViewBinding(SerialPortSettingsActivity target) {
        // The decor view must already contain the inflated layout, or the required lookups fail.
        this(target, target.getWindow().getDecorView());
    }

    public SerialPortSettingsActivity_ViewBinding(final SerialPortSettingsActivity target,
                                                  View source) {
        this.target = target;

        // The finish view is both a field and a click target, so a single lookup serves both and
        // the error text names both.
        View view =
            Utils.findRequiredView(source, R.id.tvFinish, "field 'tvFinish' and method" + " 'onViewClick'");
        target.tvFinish = Utils.castView(view, R.id.tvFinish, "field 'tvFinish'", TextView.class);
        tvFinishView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClick(clickedView);
            }
        });
        // The port text views are bound as fields only; their rows, not the views themselves,
        // receive the clicks.
        target.tvControlBoardSerialPort = Utils.findRequiredViewAsType(source,
            R.id.tvControlBoardSerialPort, "field 'tvControlBoardSerialPort'",
            TextView.class);
        target.tvBarScannerBoardSerialPort = Utils.findRequiredViewAsType(source,
            R.id.tvBarScannerBoardSerialPort,
            "field 'tvBarScannerBoardSerialPort'", TextView.class);
        target.tvBarScannerBoardSerialPort2 = Utils.findRequiredViewAsType(source,
            R.id.tvBarScannerBoardSerialPort2,
            "field 'tvBarScannerBoardSerialPort2'", TextView.class);
        target.tvMeterBoardSerialPort = Utils.findRequiredViewAsType(source,
            R.id.tvMeterBoardSerialPort,
            "field 'tvMeterBoardSerialPort'", TextView.class);
        target.tvPaymentTerminalBoard = Utils.findRequiredViewAsType(source,
            R.id.tvPaymentTerminalBoard,
            "field 'tvPaymentTerminalBoard'", TextView.class);

        // The view variable is reused for each row; these lookups exist only for the click, so the
        // error text names only the method.
        view = Utils.findRequiredView(source, R.id.llControlBoardSerialPort, "method" + " " +
                "'onViewClick'");
        llControlBoardSerialPortView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClick(clickedView);
            }
        });

        // Same pattern as the control board row; every row forwards to the one onViewClick, which
        // tells the rows apart by view id.
        view = Utils.findRequiredView(source, R.id.llBarScannerBoardSerialPort, "method" + " " +
                "'onViewClick'");
        llBarScannerBoardSerialPortView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClick(clickedView);
            }
        });

        // Second bar scanner row, wired like the others.
        view = Utils.findRequiredView(source, R.id.llBarScannerBoardSerialPort2, "method" + " " +
                "'onViewClick'");
        llBarScannerBoardSerialPort2View = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClick(clickedView);
            }
        });

        // Meter row, wired like the others.
        view = Utils.findRequiredView(source, R.id.llMeterBoardSerialPort, "method" + " " +
                "'onViewClick'");
        llMeterBoardSerialPortView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClick(clickedView);
            }
        });

        // Payment terminal row, the last of the five clickable layouts.
        view = Utils.findRequiredView(source, R.id.llPaymentTerminalBoardSerialPort, "method" + " " +
                "'onViewClick'");
        llPaymentTerminalBoardSerialPortView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClick(clickedView);
            }
        });
    }

    @Override
    public void unbind() {
        SerialPortSettingsActivity target = this.target;
        // A second call throws instead of dereferencing fields that were already cleared.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Cleared before the fields so the bound flag flips even if a later step fails.
        this.target = null;

        target.tvFinish = null;
        target.tvControlBoardSerialPort = null;
        target.tvBarScannerBoardSerialPort = null;
        target.tvBarScannerBoardSerialPort2 = null;
        target.tvMeterBoardSerialPort = null;
        target.tvPaymentTerminalBoard = null;

        // Detaching releases the activity that each anonymous listener captured through the final
        // target parameter.
        tvFinishView.setOnClickListener(null);
        tvFinishView = null;

        // Each row listener is detached in the same way, and the stored view is then dropped.
        llControlBoardSerialPortView.setOnClickListener(null);
        llControlBoardSerialPortView = null;

        llBarScannerBoardSerialPortView.setOnClickListener(null);
        llBarScannerBoardSerialPortView = null;

        llBarScannerBoardSerialPort2View.setOnClickListener(null);
        llBarScannerBoardSerialPort2View = null;

        llMeterBoardSerialPortView.setOnClickListener(null);
        llMeterBoardSerialPortView = null;

        llPaymentTerminalBoardSerialPortView.setOnClickListener(null);
        llPaymentTerminalBoardSerialPortView = null;
    }
}
