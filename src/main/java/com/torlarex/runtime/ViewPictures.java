package com.torlarex.runtime;

import com.torlarex.data.entity.DevConfigEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import caltevex.velrabex.base.common.StoragePaths;

/**
 * Keeps the {@code viewPictures} images from the base device config in the
 * local file cache.
 *
 * <p>Each URL is recorded next to its cached copy, so a URL that did not change
 * is not downloaded again.
 */
final class ViewPictures {

    static final String LOGO = "logo.jpg";
    static final String PAYMENT_METHOD_LOGO = "paymentMethodLogo.jpg";
    static final String WEBSITE_QRCODE = "webSiteQrcode.jpg";
    static final String DBS = "dbs.jpg";
    static final String EZLINK = "ezlink.jpg";

    private ViewPictures() {
    }

    /** The local cache file for a named picture. */
    static File file(String name) {
        return new File(StoragePaths.BASE_CACHE_DIR, name);
    }

    /**
     * Downloads any {@code viewPictures} URL that is new or changed, and
     * returns a short account of what happened.
     */
    static String cache(DevConfigEntity baseConfig, Consumer<String> log) {
        // A null config, a missing app view config and a missing Singapore picture set all end
        // here as "no viewPicture".
        DevConfigEntity.AppViewConfig.ViewPicture pictures = baseConfig == null
                ? null
                : (baseConfig.getAppViewConfig() == null
                        ? null
                        : baseConfig.getAppViewConfig().getViewPictureAsSingapore());
        if (pictures == null) {
            return "no viewPicture";
        }
        // Keys are the cache file names. Insertion order fixes the order of downloads and log
        // lines.
        Map<String, String> wanted = new LinkedHashMap<>();
        wanted.put(LOGO, pictures.getLogo());
        wanted.put(PAYMENT_METHOD_LOGO, pictures.getPaymentMethodLogo());
        wanted.put(WEBSITE_QRCODE, pictures.getWebSiteQrcode());
        wanted.put(DBS, pictures.getDBS());
        wanted.put(EZLINK, pictures.getEzlink());

        int fetched = 0;
        int fresh = 0;
        int failed = 0;
        for (Map.Entry<String, String> entry : wanted.entrySet()) {
            // A null or blank URL is skipped and counted in none of the totals.
            String url = absolute(entry.getValue());
            if (url == null) {
                continue;
            }
            File cached = file(entry.getKey());
            File urlRecord = new File(cached.getPath() + ".url");
            // A hit needs a non-empty file and a recorded URL equal to the normalised URL. The
            // record is written only after a good download, so a failed one is retried on the next
            // call.
            if (cached.isFile() && cached.length() > 0 && url.equals(read(urlRecord))) {
                fresh++;
                continue;
            }
            if (download(url, cached)) {
                // Written only after the rename succeeded, so the record never names a copy that
                // did not land.
                write(urlRecord, url);
                fetched++;
            } else {
                failed++;
                log.accept("[ViewPictures.cache] " + entry.getKey() + " not fetched from " + url);
            }
        }
        return fetched + " fetched, " + fresh + " unchanged"
                + (failed > 0 ? ", " + failed + " failed" : "");
    }

    /** Some URLs arrive without a scheme. */
    static String absolute(String url) {
        // Returning null makes the caller skip the entry.
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        url = url.trim();
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        if (url.startsWith("//")) {
            return "https:" + url;
        }
        return "https://" + url;
    }

    /** Downloads through a part file, so a half-downloaded image is never used. */
    private static boolean download(String url, File target) {
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            File dir = target.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            int response = connection.getResponseCode();
            // Any non-2xx answer, such as 304 or 404, counts as a failure and leaves the old
            // cached copy in place.
            if (response / 100 != 2) {
                return false;
            }
            // Bytes actually copied; the Content-Length is only compared when the
            // server sent one.
            long copied = 0;
            long expected = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    copied += read;
                }
                // Forces the data to disk before the part file is renamed.
                out.getFD().sync();
            }
            // An empty body is rejected, and a length mismatch rejects a cut-off transfer. A
            // missing Content-Length comes back as -1 and skips that check.
            if (copied == 0 || (expected > 0 && copied != expected)) {
                return false;
            }
            // Once the old copy is deleted, a failed rename leaves no cached file, so the next
            // call downloads again.
            if (target.exists() && !target.delete()) {
                return false;
            }
            return part.renameTo(target);
        } catch (Exception e) {
            return false;
        } finally {
            // After a good rename the part file is gone and this does nothing. On any failure it
            // removes the leftover.
            part.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(File file) {
        try {
            return file.isFile()
                    ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim()
                    : null;
        } catch (Exception e) {
            // An unreadable record counts as no record, so the picture is fetched again.
            return null;
        }
    }

    private static void write(File file, String text) {
        try {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // A URL record that did not save costs one extra download later.
        }
    }
}
