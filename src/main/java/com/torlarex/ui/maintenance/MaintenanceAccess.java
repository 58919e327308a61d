/*
 * The maintenance entry forwards each tap to the running machine's MaintenanceEntry and shows the
 * gate dialog only when that entry's onTap returns true. Two anonymous adapters feed the gate. The
 * first builds the status card and status lines from the runtime, its status report and the
 * article store. The second passes code submissions, remaining attempts and lockout seconds
 * straight through to the entry. open is handed to the gate as its third argument; it builds a
 * full-screen dialog with one tab button per registered maintenance screen. A one-element array
 * shared by the tab listeners and the dismiss listener tracks the screen on display, so each
 * screen gets onHidden before it is replaced or when the dialog closes.
 */
package com.torlarex.ui.maintenance;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.torlarex.backend.api.MachineStatusReport;
import com.torlarex.data.barcode.BarcodeStore;
import com.torlarex.data.entity.DevConfigEntity;
import com.torlarex.domain.session.DeviceIdentity;
import com.torlarex.runtime.MachineHosts;
import com.torlarex.runtime.MachineRuntime;
import com.torlarex.runtime.MachineStatus;
import com.torlarex.ui.maintenance.screen.ConfigScreen;
import com.torlarex.velrabex.algorithm.maintenance.MaintenanceEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import caltevex.velrabex.base.utils.DataSourceOperator;

/**
 * The way into maintenance: five taps on the logo within three seconds open the operator's code
 * dialog ({@link MaintenanceGate}) over the machine's status; the right code opens the maintenance
 * screens, one tab each.
 */
public final class MaintenanceAccess {

    /**
     * Only static members, so no instances are made.
     */
    private MaintenanceAccess() {
    }

    /** One tap on the maintenance entry. */
    public static void onTap(Activity host) {
        // With no running machine the tap is dropped; otherwise the gate opens only on a tap for
        // which the entry's onTap answers true, and every other tap ends here.
        MachineRuntime runtime = MachineRuntime.current();
        if (runtime == null || !runtime.maintenance().onTap()) {
            return;
        }
        // The entry and status are captured once, so both adapters read these same instances for
        // the dialog's whole life even if MachineRuntime.current() changes meanwhile.
        MaintenanceEntry entry = runtime.maintenance();
        MachineStatus status = runtime.status();
        MaintenanceGate.show(host, new MaintenanceGate.Status() {
            /** The summary card, in the order the dialog maps its views. */
            @Override
            public List<MaintenanceGate.Tile> tiles() {
                // Each call to tiles() queries the runtime afresh, asking for the report with the
                // app version taken from status.
                MachineStatusReport report = runtime.statusReport(status.appVersion());
                // The template may be null; its tile then carries a null version rather than
                // failing.
                DevConfigEntity template = runtime.template();
                // The Articles tile carries the store's version plus two counts turned into
                // strings by String.valueOf; the AI tile shows the detector description only while
                // vision is open, and "OFF" otherwise.
                return Arrays.asList(
                        new MaintenanceGate.Tile("Device code", runtime.serialNumber()),
                        new MaintenanceGate.Tile("App", report.appVersion),
                        new MaintenanceGate.Tile("Firmware", report.firmwareVersion),
                        new MaintenanceGate.Tile("Template", template == null ? null : template.getVersion(), null),
                        new MaintenanceGate.Tile("MAC", DeviceIdentity.MAC_ADDRESS),
                        new MaintenanceGate.Tile("Environment", MachineHosts.isTestBuild() ? "Test" : "Live", null),
                        new MaintenanceGate.Tile("Articles", BarcodeStore.currentVersion(),
                                String.valueOf(BarcodeStore.articleCount()),
                                String.valueOf(DataSourceOperator.getInstance().countDmCodeInfoDao())),
                        new MaintenanceGate.Tile("Server", MachineHosts.backendUrl()),
                        new MaintenanceGate.Tile("AI", runtime.vision().isOpen() ? runtime.vision().describeDetector() : "OFF"),
                        new MaintenanceGate.Tile("Scanner A", report.scanBoardAFirmware),
                        new MaintenanceGate.Tile("Scanner B", report.scanBoardBFirmware),
                        new MaintenanceGate.Tile("PLC", report.plcVersion));
            }

            @Override
            public List<Boolean> good() {
                // good() and lines() walk status.lines() in the same order, so entry i of one
                // belongs to entry i of the other as long as both calls see the same list.
                List<Boolean> good = new ArrayList<>();
                for (MachineStatus.Line line : status.lines()) {
                    good.add(line.good);
                }
                return good;
            }

            @Override
            public List<String> lines() {
                List<String> lines = new ArrayList<>();
                for (MachineStatus.Line line : status.lines()) {
                    // The detail is appended after ": " only when present, e.g. label "Door" with
                    // detail "open" gives "Door: open", and with a null detail just "Door".
                    lines.add(line.label + (line.detail == null ? "" : ": " + line.detail));
                }
                return lines;
            }

            @Override
            public String summary() {
                return status.summary();
            }
        }, new MaintenanceGate.Rules() {
            @Override
            public MaintenanceGate.Verdict submit(String code) {
                // Converts the entry's verdict to the gate's enum by constant name; both enums
                // must share names, or valueOf throws IllegalArgumentException.
                return MaintenanceGate.Verdict.valueOf(entry.submit(code).name());
            }

            @Override
            public int attemptsRemaining() {
                return entry.attemptsRemaining();
            }

            @Override
            public long lockedForSeconds() {
                return entry.lockedForSeconds();
            }
        }, MaintenanceAccess::open);
    }

    /** The maintenance screens in a full-screen dialog: a tab row and the chosen screen below it. */
    private static void open(Activity host) {
        // The default config screen is registered only while the registry is empty, so reopening
        // does not add it twice, and get(0) below always has a screen to show.
        if (MaintenanceScreens.all().isEmpty()) {
            MaintenanceScreens.register(new ConfigScreen());
        }
        Dialog dialog = new Dialog(host, R.style.MaintenanceDialog);
        LinearLayout root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tabs = new LinearLayout(host);
        FrameLayout content = new FrameLayout(host);
        root.addView(tabs);
        // Width -1 is MATCH_PARENT; a height of 0 with weight 1 makes the content fill whatever
        // the tab row leaves.
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1f));
        // A one-element array serves as a mutable holder, because locals captured by the lambdas
        // below must be effectively final.
        MaintenanceScreen[] shown = new MaintenanceScreen[1];
        for (MaintenanceScreen screen : MaintenanceScreens.all()) {
            Button tab = new Button(host);
            tab.setText(screen.title(host));
            tab.setCompoundDrawablesWithIntrinsicBounds(screen.icon(), 0, 0, 0);
            // Each tab's lambda captures its own screen, so the loop variable is safe to close
            // over.
            tab.setOnClickListener(v -> show(host, screen, content, shown));
            tabs.addView(tab);
        }
        // The close button comes after all tabs and uses the platform's OK text.
        Button close = new Button(host);
        close.setText(android.R.string.ok);
        close.setOnClickListener(v -> dialog.dismiss());
        tabs.addView(close);
        dialog.setContentView(root);
        // Covers every way the dialog closes, not just the close button, so the screen on display
        // is always told it is hidden.
        dialog.setOnDismissListener(d -> {
            if (shown[0] != null) {
                shown[0].onHidden();
            }
        });
        // The first registered screen is put in place before the dialog appears.
        show(host, MaintenanceScreens.all().get(0), content, shown);
        dialog.show();
    }

    private static void show(Activity host, MaintenanceScreen screen, FrameLayout content, MaintenanceScreen[] shown) {
        // The previous screen is hidden first and its view cleared; create runs on every switch,
        // so choosing the same tab again hides it and builds a fresh view.
        if (shown[0] != null) {
            shown[0].onHidden();
        }
        content.removeAllViews();
        View view = screen.create(host);
        content.addView(view);
        shown[0] = screen;
        screen.onShown();
    }
}
