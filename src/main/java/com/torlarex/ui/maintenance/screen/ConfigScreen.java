/*
 * Builds a scrollable, read-only list of labelled rows describing the machine runtime and the
 * template it loaded. create makes a ScrollView around the vertical list and renders it at once,
 * and onShown renders it again, so the list field must be set by create before any render. Each
 * render clears the list and reads MachineRuntime.current(). It adds the backend rows, then, only
 * when a template exists, the machine, bin, third-party and hardware sections in that order. The
 * static helpers turn nullable template values into display strings, using DASH for anything
 * missing, and row draws DASH values in a dimmer colour.
 */
package com.torlarex.ui.maintenance.screen;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torlarex.data.entity.DevConfigEntity;
import com.torlarex.data.entity.DevConfigEntity.AppViewConfig.ViewLanguages;
import com.torlarex.data.entity.DevConfigEntity.DeviceBoxType;
import com.torlarex.data.entity.DevConfigEntity.DeviceBoxType.TypeList;
import com.torlarex.data.entity.DevConfigEntity.HardwareSetting;
import com.torlarex.data.entity.DevConfigEntity.ThirdPartyApiServer;
import com.torlarex.data.entity.PrintTicketConfigEntity;
import com.torlarex.runtime.BackendQrCodes;
import com.torlarex.runtime.MachineHosts;
import com.torlarex.runtime.MachineRuntime;
import com.torlarex.ui.maintenance.MaintenanceScreen;
import com.torlarex.ui.maintenance.R;

import java.util.List;
import java.util.Locale;

/**
 * Read-only view of the template the machine runtime loaded: where it came
 * from, the machine, its bins, the third-party server and the hardware settings.
 */
public final class ConfigScreen implements MaintenanceScreen {

    /**
     * Placeholder for a missing or blank value; row compares values against it to pick the dim
     * colour, so any value that equals it is drawn dimmed.
     */
    private static final String DASH = "—";

    /**
     * The only state: null until create runs, which is why onShown checks it, and cleared and
     * refilled on every render.
     */
    private LinearLayout list;

    @Override public String id()      { return "config"; }
    @Override public String title(android.app.Activity a) {
        return a.getString(R.string.maintenance_tab_config);
    }
    @Override public int icon()         { return R.mipmap.config_info; }
    @Override public int iconSelected() { return R.mipmap.config_en; }

    /**
     * The list is the ScrollView's single child; the -1, -2 params are MATCH_PARENT width and
     * WRAP_CONTENT height, so the list grows with its rows and the ScrollView scrolls it.
     */
    @Override public View create(Activity activity) {
        ScrollView outer = new ScrollView(activity);
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(activity, 20);
        list.setPadding(pad, pad, pad, pad);
        outer.addView(list, new ViewGroup.LayoutParams(-1, -2));
        render(activity);
        return outer;
    }

    /**
     * Each time the tab is shown the list is dropped and redrawn from what the
     * current runtime holds.
     */
    @Override public void onShown() {
        // The list's context is the Activity passed to create, so the cast gets that Activity
        // back; before create nothing is drawn.
        if (list != null) render((Activity) list.getContext());
    }

    /**
     * Rebuilds from scratch, so repeated calls never stack duplicate rows; with no current runtime
     * only one red note is shown.
     */
    private void render(Activity activity) {
        list.removeAllViews();
        MachineRuntime runtime = MachineRuntime.current();
        if (runtime == null) {
            list.addView(note(activity, activity.getString(R.string.maintenance_no_machine)));
            return;
        }

        // which backends the template came from
        backends(activity, runtime);

        // The backend rows are added before this check, so they stay visible even when no template
        // was loaded and the note follows them.
        DevConfigEntity t = runtime.template();
        if (t == null) {
            list.addView(note(activity, activity.getString(R.string.maintenance_config_none)));
            return;
        }

        machine(activity, t);
        bins(activity, t);
        thirdParty(activity, t);
        // The hardware setting may be null here; hardware handles that after adding its header.
        hardware(activity, t.getHardwareSetting());
    }

    // ---- where the template was loaded from -----------------------------------

    private void backends(Activity activity, MachineRuntime runtime) {
        // With no backend codes the whole backend section, header included, is left out.
        BackendQrCodes codes = runtime.backendQrCodes();
        if (codes == null) return;

        section(activity, activity.getString(R.string.maintenance_config_backends));
        row(activity, "Config backend",
                text(codes.describe(BackendQrCodes.Target.CONFIG)));
        // The extra row appears only when stored(...) returns a value for that target, placing the
        // build's backend URL next to it for comparison.
        if (codes.stored(BackendQrCodes.Target.CONFIG) != null) {
            row(activity, "Config backend of the build",
                    text(MachineHosts.buildBackendUrl()));
        }
        row(activity, "System backend",
                text(codes.describe(BackendQrCodes.Target.SYSTEM)));
        // Same rule for the system target, shown against the system backend named by the template.
        if (codes.stored(BackendQrCodes.Target.SYSTEM) != null) {
            row(activity, "System backend of the template",
                    text(codes.systemOfTemplate()));
        }
    }

    // ---- the machine ----------------------------------------------------------

    private void machine(Activity activity, DevConfigEntity t) {
        section(activity, activity.getString(R.string.maintenance_config_machine));
        row(activity, "Template version", text(t.getVersion()));
        row(activity, "Time zone", text(t.getTimeZone()));
        row(activity, "Languages", languages(t));
        row(activity, "Login type", loginType(t.getAppFunction()));
        row(activity, "Return style", returnStyle(t.getPrintVoucherTemplate()));
        row(activity, "Currency", currency(t));
    }

    // ---- bins -----------------------------------------------------------------

    private void bins(Activity activity, DevConfigEntity t) {
        // A null or empty bin list adds no section at all, not even a header.
        List<DeviceBoxType> boxes = t.getDeviceBoxType();
        if (boxes == null || boxes.isEmpty()) return;

        // The currency is looked up once and shared by every bin's deposit row.
        String currency = currency(t);
        for (int i = 0; i < boxes.size(); i++) {
            DeviceBoxType box = boxes.get(i);
            // The section title numbers bins from 1 in list order, so the first bin reads as bin 1
            // with its binName.
            section(activity, activity.getString(R.string.maintenance_config_bin,
                    i + 1, binName(box)));

            // Heights are stored in centimetres and shown in millimetres, so a probe height of 25
            // reads "250 mm".
            row(activity, "Sensor height", millimetresFromCentimetres(box.getProbeHeight()));
            row(activity, "Bin height", millimetresFromCentimetres(box.getBoxHeight()));
            row(activity, "Fill limit", box.getFillValue() == null
                    ? DASH : box.getFillValue() + " %");
            // With a capacity of 80 and isFull TRUE this reads "80 %  FULL"; a null or false
            // isFull adds nothing, and a null capacity shows DASH whatever isFull says.
            row(activity, "Fill now", box.getCurrentCapacity() == null
                    ? DASH
                    : box.getCurrentCapacity() + " %"
                    + (Boolean.TRUE.equals(box.getIsFull()) ? "  FULL" : ""));
            row(activity, "Deposit", price(box, currency));
            row(activity, "Compactor", openClose(box.getCompressSwitch()));
        }
    }

    // ---- third party ----------------------------------------------------------

    /** Shown only when the third-party server is switched on. */
    private void thirdParty(Activity activity, DevConfigEntity t) {
        ThirdPartyApiServer s = t.getThirdPartyApiServer();
        // text turns null or blank into DASH, which never equals "y", so a missing status hides
        // the section just as "n" or any other value does; "Y" and " y " both count as on.
        if (s == null || !"y".equalsIgnoreCase(text(s.getThirdServerStatus()))) return;

        section(activity, activity.getString(R.string.maintenance_config_thirdparty));
        // Any value other than a trimmed "y", including a missing one, shows the don't-send label.
        row(activity, "Data to TOM Robots",
                "y".equalsIgnoreCase(text(s.getTomrobotsServerStatus()))
                        ? activity.getString(R.string.maintenance_config_send)
                        : activity.getString(R.string.maintenance_config_dont_send));
        row(activity, "Connection", text(s.getServerConnectionMethod()));
        row(activity, "Address", text(s.getServerDomain()));
        row(activity, "Image server", text(s.getImageServer()));
    }

    // ---- hardware settings ----------------------------------------------------

    private void hardware(Activity activity, HardwareSetting h) {
        // The header is added before the null check, so the no-hardware note sits under it.
        section(activity, activity.getString(R.string.maintenance_config_hardware));
        if (h == null) {
            list.addView(note(activity, activity.getString(R.string.maintenance_config_no_hardware)));
            return;
        }

        // detection and repair
        row(activity, "Barcode database check", openCloseYn(h.getBarcodeDatabaseVerification()));
        row(activity, "Printer model", text(h.getPrinterModel()));
        row(activity, "Printer", openCloseYn(h.getPrinter()));
        // number, text and the unit helpers show the raw stored value; nothing is converted or
        // range-checked.
        row(activity, "Weight threshold", number(h.getWeightThresholdSetting()));
        row(activity, "Transmission", text(h.getTransmission()));
        row(activity, "AI recognition", openCloseYn(h.getAiRecognition()));
        row(activity, "QR scanner", openCloseYn(h.getQrCodeScanner()));
        // The unit only appends a suffix, so "30" reads "30 s".
        row(activity, "User duration", seconds(h.getUserOperationDurationSetting()));
        row(activity, "Current detection", openCloseYn(h.getCurrentDetection()));
        row(activity, "Fraud handling", openCloseYn(h.getFraudHandling()));
        row(activity, "Optical-eye fraud", openCloseYn(h.getOpticalEyeDetection()));
        row(activity, "Fraud assessment", text(h.getFraudAssessment()));
        row(activity, "Fraud timeout", number(h.getFraudTimeout()));
        row(activity, "VLM second opinion", openCloseYn(h.getVlmFraud()));
        row(activity, "Door delay", seconds(h.getDelayedClosingTime()));
        row(activity, "Blocked-door check", openCloseYn(h.getCheckBlockedDoor()));
        row(activity, "Weighing cell", openCloseYn(h.getWeighingCell()));
        row(activity, "Flattening", openCloseYn(h.getFlatteningMechanism()));
        row(activity, "Phone number length", number(h.getPhoneNumberLengthSetting()));
        row(activity, "Motor start speed", number(h.getStartingSpeedOfMotor()));
        row(activity, "Motor run speed", number(h.getSpeedAfterMotorStartup()));
        row(activity, "Sorter side", text(h.getMotorPosition()));

        // AI and weighing
        row(activity, "Image upload", openCloseYn(h.getImageUpload()));
        row(activity, "Monitoring model", text(h.getMonitoringModel()));
        row(activity, "AI height ratio", decimal(h.getAiHeightRatio()));
        row(activity, "AI width ratio", decimal(h.getAiWidthRatio()));
        row(activity, "AI height offset", number(h.getAiHeightOffset()));
        row(activity, "AI width offset", number(h.getAiWidthOffset()));
        row(activity, "Bottle weight tolerance",
                number(h.getNonMetallicWeightOffset()));
        row(activity, "Can weight tolerance",
                number(h.getMetalWeightOffset()));
        row(activity, "AI size check", openCloseYn(h.getAiSizeCheck()));
        row(activity, "AI cap check", openCloseYn(h.getAiCapcheck()));
        row(activity, "Multithreading", openCloseYn(h.getMultithreading()));
        row(activity, "Completion button", openCloseYn(h.getDisplayCompletionButton()));

        // detection rules
        row(activity, "EAN types", join(h.getEANCodeType()));
        row(activity, "Material detection", join(h.getDetectionMaterial()));
        row(activity, "Capacity check", join(h.getCheckCapacity()));
        row(activity, "Unique DM code", openCloseYn(h.getUniqueDMCode()));
        row(activity, "DM full match", openCloseYn(h.getFullMatchDMCode()));
        // Shown as free text rather than a number, so any stored string passes through trimmed.
        row(activity, "DM digits compared", text(h.getMatchMultipleDigits()));

        // display and dispatch
        row(activity, "Scanners", number(h.getScannerNumbers()));
        row(activity, "Show barcode", openCloseYn(h.getDisplayBarcode()));
        row(activity, "Show weight", openCloseYn(h.getDisplayWeight()));
        row(activity, "Show CPU usage", openCloseYn(h.getDisplayCPUUsage()));
        row(activity, "Operator code", text(h.getOperatorLoginPassword()));
        row(activity, "Max accepted", text(h.getMaximumDeliveryCount()));
        row(activity, "Max rejected", text(h.getMaximumRejectionCount()));
        row(activity, "Error message duration",
                milliseconds(h.getErrorMessageDisplayDuration()));
        row(activity, "Audio", openCloseYn(h.getPlayAudioFile()));
        row(activity, "Audio from", text(h.getPlayAudioStartTime()));
        row(activity, "Audio until", text(h.getPlayAudioEndTime()));
        row(activity, "Transaction video", openCloseYn(h.getStartOrderRecord()));
        row(activity, "Ticket after fraud", openCloseYn(h.getIsFraudPrint()));

        // boards
        row(activity, "Serial control board", text(h.getControlBoardSerialPort()));
        row(activity, "Serial scan board A", text(h.getBarCordScanBoardSerialPort()));
        row(activity, "Serial scan board B", text(h.getThe2thBarCordScanBoardSerialPort()));
        row(activity, "Serial metal detector", text(h.getMetalDetectorBoardSerialPort()));
        row(activity, "Serial payment terminal", text(h.getPaymentTerminalBoardSerialPort()));

        // log reporting
        row(activity, "Log retention", days(h.getLogRetentionTime()));
        row(activity, "Log upload", openCloseYn(h.getLogReportStatus()));
        // Interval and offset use different units here, minutes and seconds, exactly as labelled.
        row(activity, "Log upload interval", minutes(h.getTimeInterval()));
        row(activity, "Log upload offset", seconds(h.getTimeOffset()));
        row(activity, "Verbose logging", openCloseYn(h.getVerboseLogging()));
        row(activity, "Motor current log", openCloseYn(h.getCurrentLog()));

        row(activity, "Ranging interval", text(h.getRangingInterval()));
    }

    // ---- formatting -----------------------------------------------------------

    private static String languages(DevConfigEntity t) {
        // Names are joined in list order, skipping null or empty ones; if every name is skipped
        // the row shows DASH.
        if (t.getAppViewConfig() == null
                || t.getAppViewConfig().getViewLanguages() == null) {
            return DASH;
        }
        StringBuilder sb = new StringBuilder();
        for (ViewLanguages lang : t.getAppViewConfig().getViewLanguages()) {
            String name = lang.getLanguageName();
            if (name == null || name.isEmpty()) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(name);
        }
        return sb.length() == 0 ? DASH : sb.toString();
    }

    /**
     * Splits on commas, trims each token and drops empty ones, so "phoneLogin, backScan,,kiosk"
     * reads "phone, scan, kiosk"; unknown tokens pass through unchanged.
     */
    private static String loginType(String appFunction) {
        if (appFunction == null || appFunction.trim().isEmpty()) return DASH;
        StringBuilder sb = new StringBuilder();
        for (String raw : appFunction.split(",")) {
            String token = raw.trim();
            if (token.isEmpty()) continue;
            if (sb.length() > 0) sb.append(", ");
            if ("phoneLogin".equals(token)) sb.append("phone");
            else if ("publicAccount".equals(token)) sb.append("public account");
            else if ("backScan".equals(token)) sb.append("scan");
            else sb.append(token);
        }
        return sb.length() == 0 ? DASH : sb.toString();
    }

    /**
     * No print config means "Points"; DSR alone gives "DSR", both flags give "DSR, Points", and
     * points alone or neither falls back to "Points".
     */
    private static String returnStyle(PrintTicketConfigEntity pc) {
        if (pc == null) return "Points";
        boolean dsr = "y".equalsIgnoreCase(text(pc.getDSR()));
        boolean points = "y".equalsIgnoreCase(text(pc.getPoints()));
        if (dsr && points) return "DSR, Points";
        if (dsr) return "DSR";
        return "Points";
    }

    /**
     * Falls back to "$" when the symbol object, its currency or the string is missing or empty;
     * the value is not trimmed.
     */
    private static String currency(DevConfigEntity t) {
        String code = t.getCurrencySymbol() == null
                ? null : t.getCurrencySymbol().getCurrency();
        return code == null || code.isEmpty() ? "$" : code;
    }

    /**
     * Uses the first type-list entry's name, and otherwise the box code through text, which gives
     * DASH when that is missing too.
     */
    private static String binName(DeviceBoxType box) {
        List<TypeList> lists = box.getTypeList();
        if (lists == null || lists.isEmpty()) return text(box.getBoxCode());
        String name = lists.get(0).getName();
        return name == null || name.isEmpty() ? text(box.getBoxCode()) : name;
    }

    /** the price is kept in the smallest unit, so 200 means 2.00. */
    private static String price(DeviceBoxType box, String currency) {
        // Only the first type-list entry is priced; the rest are ignored.
        List<TypeList> lists = box.getTypeList();
        if (lists == null || lists.isEmpty() || lists.get(0).getPrice() == null) {
            return DASH;
        }
        // intValue drops any fraction before dividing, and Locale.UK forces a dot separator, so
        // 1999 with "$" reads "$ 19.99" on any device locale.
        double major = lists.get(0).getPrice().intValue() / 100.0;
        return currency + " " + String.format(Locale.UK, "%.2f", major);
    }

    private static String text(String value) {
        // Whitespace-only counts as missing, and real values are shown trimmed.
        return value == null || value.trim().isEmpty() ? DASH : value.trim();
    }

    private static String number(Integer value) {
        return value == null ? DASH : String.valueOf(value);
    }

    private static String decimal(Double value) {
        // Always four decimals with a dot, so 0.5 reads "0.5000".
        return value == null ? DASH : String.format(Locale.UK, "%.4f", value);
    }

    /** open / y show as on, close / n as off, anything else as it is. */
    private static String openCloseYn(String value) {
        if (value == null || value.trim().isEmpty()) return DASH;
        String v = value.trim();
        // Both checks ignore case after trimming, so " Open " reads "on", while a value such as
        // "auto" is returned trimmed as it is.
        if ("open".equalsIgnoreCase(v) || "y".equalsIgnoreCase(v)) return "on";
        if ("close".equalsIgnoreCase(v) || "n".equalsIgnoreCase(v)) return "off";
        return v;
    }

    private static String openClose(String value) {
        // Same mapping as openCloseYn; it is used only for the compactor switch.
        return openCloseYn(value);
    }

    private static String join(String[] values) {
        // Unlike text, entries are not trimmed, so a whitespace-only entry is kept.
        if (values == null || values.length == 0) return DASH;
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            if (v == null || v.isEmpty()) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(v);
        }
        return sb.length() == 0 ? DASH : sb.toString();
    }

    private static String seconds(String value) {
        // Units are appended, not converted; a non-numeric value still gets the suffix.
        return value == null || value.trim().isEmpty() ? DASH : value.trim() + " s";
    }

    private static String milliseconds(String value) {
        return value == null || value.trim().isEmpty() ? DASH : value.trim() + " ms";
    }

    private static String minutes(String value) {
        return value == null || value.trim().isEmpty() ? DASH : value.trim() + " min";
    }

    private static String days(String value) {
        return value == null || value.trim().isEmpty() ? DASH : value.trim() + " d";
    }

    private static String millimetresFromCentimetres(Integer cm) {
        // A null height shows DASH, and 12 reads "120 mm".
        return cm == null ? DASH : (cm * 10) + " mm";
    }

    // ---- widgets --------------------------------------------------------------

    private void section(Activity activity, String title) {
        TextView t = new TextView(activity);
        t.setText(title);
        t.setTextColor(0xFF38BDF8);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        // The first view in the list gets no top gap, so the first section lines up with the list
        // padding; every later section gets 18 dp.
        int gap = list.getChildCount() == 0 ? 0 : 18;
        t.setPadding(0, dp(activity, gap), 0, dp(activity, 8));
        list.addView(t);
    }

    /**
     * Each row is two equal halves, since width 0 with weight 1 on both columns splits the width
     * evenly; long names or values wrap inside their half.
     */
    private void row(Activity activity, String name, String value) {
        LinearLayout r = new LinearLayout(activity);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setPadding(0, dp(activity, 3), 0, dp(activity, 3));

        TextView n = new TextView(activity);
        n.setText(name);
        n.setTextColor(0xFF94A3B8);
        n.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        LinearLayout.LayoutParams nlp =
                new LinearLayout.LayoutParams(0, -2, 1f);
        r.addView(n, nlp);

        TextView v = new TextView(activity);
        v.setText(value);
        // Missing values are drawn in a darker grey than real ones so gaps in the template stand
        // out.
        v.setTextColor(DASH.equals(value) ? 0xFF64748B : 0xFFE2E8F0);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        v.setTypeface(Typeface.MONOSPACE);
        // Right-aligned monospace keeps values in a readable column down the screen.
        v.setGravity(Gravity.END);
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(0, -2, 1f);
        r.addView(v, vlp);

        list.addView(r);
    }

    /**
     * Returns the view without adding it; callers add it to the list themselves.
     */
    private static TextView note(Activity activity, String text) {
        TextView t = new TextView(activity);
        t.setText(text);
        t.setTextColor(0xFFEF4444);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        return t;
    }

    /**
     * Converts density-independent pixels to pixels for the current screen and truncates the
     * result, so 20 at density 1.5 gives 30.
     */
    private static int dp(Activity activity, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics());
    }
}
