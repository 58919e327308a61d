package com.torlarex.runtime;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torlarex.data.entity.DevConfigEntity;
import com.torlarex.velrabex.printer.PrinterLog;
import com.torlarex.velrabex.printer.model.VoucherPrintJob;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import caltevex.velrabex.base.common.StoragePaths;

/**
 * The voucher layout, read from the runtime settings or from the device's
 * stored print template. {@link #NONE} is used when neither supplies fields.
 */
public final class VoucherTicket {

    /** Folder for the cached printer logos. */
    static final String LOGO_FOLDER = "printer";

    static File logoDir() {
        return new File(StoragePaths.appDir(), LOGO_FOLDER);
    }

    /** No fields: the print job keeps its own defaults. */
    public static final VoucherTicket NONE = new VoucherTicket(Collections.<String, String>emptyMap(), "none");

    private final Map<String, String> fields;
    private final String source;

    VoucherTicket(Map<String, String> fields, String source) {
        this.fields = fields;
        this.source = source;
    }

    public String source() {
        return source;
    }

    public String field(String name) {
        String value = fields.get(name);
        // A blank value counts as unset, so callers fall back to their defaults.
        return value == null || value.trim().isEmpty() ? null : value;
    }

    /**
     * Reads the {@code voucherConfig.*} runtime settings when
     * {@code enableVoucherConfig} is true, otherwise the device's print template.
     */
    static VoucherTicket from(Map<String, String> runtimeSettings,
                              DevConfigEntity devConfig) {
        // The switch alone is not enough: with no voucherConfig.* keys, the device template is
        // used instead.
        if (runtimeSettings != null
                && "true".equalsIgnoreCase(trim(runtimeSettings.get("enableVoucherConfig")))) {
            Map<String, String> fields = new HashMap<>();
            for (Map.Entry<String, String> e : runtimeSettings.entrySet()) {
                if (e.getKey().startsWith("voucherConfig.") && e.getValue() != null) {
                    // For example, "voucherConfig.titleText" is stored as "titleText".
                    fields.put(e.getKey().substring("voucherConfig.".length()), e.getValue());
                }
            }
            if (!fields.isEmpty()) {
                return new VoucherTicket(fields, "system");
            }
        }
        if (devConfig != null && devConfig.getPrintVoucherTemplate() != null) {
            // Only primitive members are kept. Nested objects and arrays are dropped, and numbers
            // and booleans become their string form.
            JsonObject node = new Gson()
                    .toJsonTree(devConfig.getPrintVoucherTemplate()).getAsJsonObject();
            Map<String, String> fields = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : node.entrySet()) {
                if (e.getValue() != null && e.getValue().isJsonPrimitive()) {
                    fields.put(e.getKey(), e.getValue().getAsString());
                }
            }
            if (!fields.isEmpty()) {
                return new VoucherTicket(fields, "template");
            }
        }
        return NONE;
    }

    /** Applies the layout to a print job. Unknown fields keep the job's own defaults. */
    void applyTo(VoucherPrintJob job, Date moment,
                 File logoCacheDir) {
        // titleText + welcomeText, on separate lines.
        String heading = join("\n", field("titleText"), field("welcomeText"));
        if (heading != null) job.setDesc(heading);

        // The header is split into three fixed-width columns. Skipped when nothing
        // is set, so the job keeps its own default header. The amount label depends
        // on whether points are shown without DSR.
        boolean dsr = yes("DSR");
        boolean point = yes("points");
        // depositFeeText1 is used only when points are on and DSR is off.
        String amount = field((!dsr && point) ? "depositFeeText1" : "depositFeeText");
        if (field("itemText") != null || field("qtyText") != null || amount != null) {
            // Item is padded to 28, Qty to 15, and Amount is right-aligned in 8, making 51
            // characters. Longer texts are not cut, so they widen the line.
            job.setItemText(String.format(Locale.ROOT, "%-28s%-15s%8s",
                    orElse(field("itemText"), "Item"),
                    orElse(field("qtyText"), "Qty"),
                    orElse(amount, "Amount")));
        }

        // Only when the layout has fields; otherwise the job keeps its defaults.
        if (!fields.isEmpty()) {
            // DSR and points are independent switches.
            job.setDisplayDSR(dsr);
            job.setDSRText(dsr ? orElse(field("DSRText"), "Deposit Fee") : null);
            job.setDisplayPoint(point);
            job.setPointsText(point ? orElse(field("pointsText"), "Points") : null);
        }

        // The second explanatory block has its own switch.
        if (yes("additionalExplanatoryStatus02")) {
            job.setAdditionalExplanatoryText(field("additionalExplanatoryText02"));
        }

        // The closing text, in this order:
        // perorationText, additionalExplanatoryText, address, station.
        String remark = join("\n",
                field("perorationText"),
                yes("additionalExplanatoryStatus") ? field("additionalExplanatoryText") : null,
                yes("showAddress") ? field("address") : null,
                field("station"));
        if (remark != null) job.setRemark(remark);

        if (!fields.isEmpty()) {
            // Locale.ROOT keeps the digits and separators fixed. An unknown label gives the
            // year-first pattern.
            job.setPrintTime(new SimpleDateFormat(timeFormat(field("dateFormat")), Locale.ROOT).format(moment));
        }
        // Logos are read only from the local cache; a miss leaves the slot empty.
        if (logoCacheDir != null) {
            job.setBitmap(logo(logoCacheDir, field("topLogo")));
            // The bottom logo falls back to the top one and is printed only when
            // showBottomLogo is set.
            String rear = field("bottomLogo") != null ? field("bottomLogo") : field("topLogo");
            if (yes("showBottomLogo")) {
                job.setBottomBitmap(logo(logoCacheDir, rear));
            }
        }
    }

    /** Maps a date order label to a date pattern. */
    static String timeFormat(String dateFormat) {
        if ("MDY".equalsIgnoreCase(trim(dateFormat))) return "MM/dd/yyyy HH:mm";
        if ("DMY".equalsIgnoreCase(trim(dateFormat))) return "dd/MM/yyyy HH:mm";
        return "yyyy-MM-dd HH:mm";
    }

    List<String> logoUrls() {
        List<String> urls = new ArrayList<>();
        for (String key : new String[]{"topLogo", "bottomLogo"}) {
            String url = field(key);
            // Only http and https values are cached. The trimmed URL matches the trimmed form
            // logo() uses to find the file.
            if (url != null && url.startsWith("http")) urls.add(url.trim());
        }
        return urls;
    }

    /**
     * Downloads the layout's logos into the cache, so printing needs no network.
     * A logo that cannot be fetched is logged and skipped.
     *
     * @return how many of the logos are in the cache afterwards
     */
    int cacheLogos(File dir) {
        int cached = 0;
        for (String url : logoUrls()) {
            File file = new File(dir, fileName(url));
            // An existing non-empty file is never re-fetched, so a changed image behind the same
            // file name stays stale.
            if (file.isFile() && file.length() > 0) {
                cached++;
                continue;
            }
            File part = new File(dir, file.getName() + ".part");
            try {
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IllegalStateException("cannot create " + dir);
                }
                HttpURLConnection c = (HttpURLConnection)
                        new URL(url).openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(20000);
                // For a 4xx or 5xx answer, getInputStream throws, so the logo is logged and
                // skipped.
                try (InputStream in = c.getInputStream();
                     OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    c.disconnect();
                }
                if (!part.renameTo(file)) {
                    throw new IllegalStateException("cannot rename " + part);
                }
                cached++;
            } catch (Exception e) {
                PrinterLog.get().i("[VoucherTicket.cacheLogos] " + url + " not fetched: " + e.getMessage());
            }
        }
        return cached;
    }

    /** Uses the URL's last path segment as the file name. */
    static String fileName(String url) {
        String path = url.split("[?#]")[0];
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.isEmpty() ? Integer.toHexString(url.hashCode()) + ".png" : name;
    }

    private static Bitmap logo(File dir, String url) {
        if (url == null) return null;
        File cached = new File(dir, fileName(url.trim()));
        if (!cached.isFile()) return null;
        Bitmap source = BitmapFactory.decodeFile(cached.getAbsolutePath());
        if (source == null) return null;
        // Wider logos are scaled down, keeping the aspect ratio.
        final int maxWidth = 614;
        if (source.getWidth() <= maxWidth) return source;
        // For example, 1228x400 becomes 614x200. max(1) keeps a very wide logo at least 1 pixel
        // high.
        return Bitmap.createScaledBitmap(source, maxWidth,
                Math.max(1, source.getHeight() * maxWidth / source.getWidth()), true);
    }

    private boolean yes(String name) {
        String value = trim(fields.get(name));
        // Only "y" in any case counts. "yes" and "true" read as false.
        return "y".equalsIgnoreCase(value);
    }

    private static String join(String separator, String... values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (value == null || value.trim().isEmpty()) continue;
            if (sb.length() > 0) sb.append(separator);
            sb.append(value);
        }
        // Null when every value is blank, so callers skip the setter and keep the job's default.
        return sb.length() == 0 ? null : sb.toString();
    }

    private static String trim(String value) {
        return value == null ? null : value.trim();
    }

    private static String orElse(String value, String fallback) {
        return value == null ? fallback : value;
    }
}
