package com.torlarex.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;

/**
 * Takes over an update job the <b>legacy portal saved</b> into the platform's own
 * directory, unless the platform already has a job of its own.
 */
final class LegacyUpdateJob {

    static final String FILE = "update-job.json";

    private LegacyUpdateJob() {}

    /**
     * Adopt the legacy job into the platform's directory.
     *
     * @param portalDir the legacy portal's directory
     * @param platformDir the platform's own directory
     * @param backendKey the backend the job is taken over for
     * @return {@code true} when a job is now waiting under {@code platformDir}
     */
    static boolean adopt(File portalDir, File platformDir, String backendKey,
                         Consumer<String> log) {
        File legacy = new File(portalDir, FILE);
        File own = new File(platformDir, FILE);
        // With no legacy file, nothing is adopted and an existing own job is not reported.
        if (!legacy.isFile()) return false;
        // An own job of any kind, even a broken one, blocks adoption.
        if (own.exists()) {
            // The platform's own job wins; the legacy file is left in place.
            log.accept("[LegacyUpdateJob.adopt] " + legacy
                    + " left alone — the platform has a job of its own");
            return false;
        }
        try {
            byte[] json = Files.readAllBytes(legacy.toPath());
            JsonElement parsed = JsonParser.parseString(new String(json, StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) throw new IOException("not a JSON object");
            JsonObject job = parsed.getAsJsonObject();
            // Both keys are needed; the value of state is optional and only logged.
            if (!job.has("commandId") || !job.has("url"))
                throw new IOException("no commandId / url");

            // Tag the job with the backend it is taken over for.
            job.addProperty("backendKey", backendKey);
            // Every adopted job is marked reportable.
            job.addProperty("reportable", true);
            // Creating the directory may fail while another process makes it, so isDirectory is
            // checked first.
            if (!platformDir.isDirectory() && !platformDir.mkdirs())
                throw new IOException("cannot create " + platformDir);
            Files.write(own.toPath(), job.toString().getBytes(StandardCharsets.UTF_8));
            log.accept("[LegacyUpdateJob.adopt] legacy portal job "
                    + job.get("commandId").getAsString() + " ("
                    + (job.has("state") ? job.get("state").getAsString() : "?")
                    + ") taken over for " + backendKey);
        } catch (IOException | RuntimeException e) {
            // An unreadable job is logged, not fatal.
            log.accept("[LegacyUpdateJob.adopt] " + legacy + " not taken over: " + e);
        }
        // The legacy file is renamed either way, so it is not picked up again.
        if (!legacy.renameTo(new File(portalDir, FILE + ".adopted")))
            log.accept("[LegacyUpdateJob.adopt] cannot rename " + legacy);
        // True also when an own job was already there from earlier; false when the write failed.
        return own.isFile();
    }
}
