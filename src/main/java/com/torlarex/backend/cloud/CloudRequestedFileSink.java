/*
 * Uploads files that the dashboard asks for to the store given at construction, under keys built
 * from the device id. Screenshots and AI camera images are stored as they are under a picture path
 * per request. Transaction and hour logs are first packed into a temporary zip and stored under a
 * log path, and the temporary zip is then removed.
 */
package com.torlarex.backend.cloud;

import com.torlarex.backend.api.BackendException;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.backend.api.RequestedFileSink;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Memuat naik fail yang diminta oleh papan pemuka: tangkapan skrin, imej kamera AI,
 * log transaksi dan log jam. Log dizip sebelum dimuat naik.
 */
final class CloudRequestedFileSink implements RequestedFileSink {

    private final CloudImageSink store;

    CloudRequestedFileSink(CloudImageSink store) {
        this.store = store;
    }

    @Override
    public boolean takes(String type) {
        return "SCREENSHOT".equals(type) || "AI_CAMERA".equals(type)
                || "TRANSACTION_LOG".equals(type) || "HOUR_LOG".equals(type);
    }

    @Override
    public void upload(MachineSession session, String type, File file, String fileTime, long requestTime,
                        String requestId) throws BackendException {
        if (!takes(type)) {
            throw new BackendException("the cloud takes no " + type + " on request");
        }
        // Without a file time, the last extension is stripped from the file name, so "a.b.jpg"
        // gives "a.b" and a name without a dot stays as it is.
        String name = fileTime != null ? fileTime : file.getName().replaceFirst("\\.[^.]*$", "");

        if (type.equals("SCREENSHOT") || type.equals("AI_CAMERA")) {
            store.put(session, pictureKey(session.deviceId, type, name, requestTime, requestId), file);
            return;
        }

        // The zip entry is named name + ".txt", and logKey ends in ".txt.zip", so the stored key
        // matches the archive's single entry.
        File zip = zip(file, name + ".txt");
        try {
            store.put(session, logKey(session.deviceId, type, name), zip);
        } finally {
            // The temporary zip is removed whether or not the upload succeeded. If deletion fails
            // now, it is left to the JVM to remove at exit.
            if (!zip.delete()) zip.deleteOnExit();
        }
    }

    /**
     * {@code poc_video/<deviceId>/<dir>/picture/<file>.jpg}, dengan dir ialah requestId,
     * atau masa permintaan jika requestId kosong.
     */
    static String pictureKey(String deviceId, String type, String fileTime, long requestTime,
                              String requestId) {
        // A null or empty request id falls back to the request time formatted in the default zone,
        // followed directly by that time in seconds.
        String dir = requestId != null && !requestId.isEmpty() ? requestId
                : new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date(requestTime))
                + requestTime / 1000;
        return "poc_video/" + deviceId + "/" + dir + "/picture/" + fileTime + ".jpg";
    }

    static String logKey(String deviceId, String type, String fileTime) {
        // Hour logs go under /request/; the only other log type taken, TRANSACTION_LOG, goes under
        // /order/.
        String folder = "HOUR_LOG".equals(type) ? "/request/" : "/order/";
        return "logger/" + deviceId + folder + fileTime + ".txt.zip";
    }

    static File zip(File source, String entry) throws BackendException {
        File target = new File(System.getProperty("java.io.tmpdir"), entry + ".zip");
        try (InputStream in = new FileInputStream(source);
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
            out.putNextEntry(new ZipEntry(entry));
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            out.closeEntry();
            return target;
        } catch (IOException e) {
            throw new BackendException("could not zip " + source + ": " + e, e);
        }
    }
}
