/*
 * Reports one finished or aborted cleaning run to the server as a multipart POST. body lays out
 * the report as an ordered map with the session's serial number and app version, and json
 * serializes it with nulls kept. report sends that JSON as the "cleaning" part, plus an optional
 * JPEG "image" part named after cleaningId, through a fresh SystemCall.
 */
package com.torlarex.thirdparty.system;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.torlarex.backend.api.BackendException;
import com.torlarex.backend.api.CleaningReport;
import com.torlarex.backend.api.CleaningSink;
import com.torlarex.backend.api.MachineSession;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Cleaning reports to the system server:
 * <pre>
 *   POST {serverUrl}/recycling/app/cleaning      multipart: cleaning(json) + image(file)
 * </pre>
 *
 * Timestamps are ISO-8601 with a colon-separated offset; every step carries its index.
 */
final class SystemCleaningSink implements CleaningSink {

    private static final MediaType JSON = MediaType.parse("application/json;charset=UTF-8");
    private static final MediaType JPEG = MediaType.parse("image/jpeg");
    /**
     * XXX prints the offset with a colon, such as +02:00, and prints Z at offset zero.
     */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    // serializeNulls: fields that were not measured are sent as explicit nulls.
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final String serverUrl;

    SystemCleaningSink(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    @Override
    public void report(MachineSession session, CleaningReport r, File image) throws BackendException {
        // A session without identity sends appVersion as an explicit null.
        String appVersion = session.identity == null ? null : session.identity.appVersion;

        List<MultipartBody.Part> parts = new ArrayList<>();
        parts.add(MultipartBody.Part.createFormData("cleaning", null,
                RequestBody.create(JSON, json(session.serialNumber, appVersion, r, ZoneId.systemDefault()))));
        // With no image, only the cleaning part is sent.
        if (image != null) {
            parts.add(MultipartBody.Part.createFormData("image", r.cleaningId + ".jpg",
                    RequestBody.create(JPEG, image)));
        }
        // Any failure surfaces as a BackendException from SystemCall; the returned JSON is not
        // used.
        new SystemCall().multipart(serverUrl + "/recycling/app/cleaning", session, parts);
    }

    /** Exposed so the wire shape is provable without a server. Serialized with
     *  {@code serializeNulls}. */
    static String json(String serialNumber, String appVersion, CleaningReport r, ZoneId zone) {
        return GSON.toJson(body(serialNumber, appVersion, r, zone));
    }

    static Map<String, Object> body(String serialNumber, String appVersion, CleaningReport r,
                                    ZoneId zone) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("cleaningId", r.cleaningId);
        body.put("serialNumber", serialNumber);
        body.put("appVersion", appVersion);
        // A missing startedBy is sent as "UNKNOWN" rather than null.
        body.put("startedBy", r.startedBy == null ? "UNKNOWN" : r.startedBy);
        body.put("startedVia", r.startedVia);
        body.put("startedAt", iso(r.startedAt, zone));
        // A finishedAt of zero or less means the run has no end; finishedAt and durationSeconds
        // then go out as null.
        body.put("finishedAt", r.finishedAt > 0 ? iso(r.finishedAt, zone) : null);
        body.put("durationSeconds", r.finishedAt > 0 ? seconds(r.finishedAt - r.startedAt) : null);
        body.put("endReason", r.endReason);

        // A step with no end was never finished — its finish and duration go to null.
        List<Map<String, Object>> steps = new ArrayList<>();
        if (r.steps != null) {
            for (CleaningReport.Step s : r.steps) {
                Map<String, Object> step = new LinkedHashMap<>();
                step.put("index", s.index);
                step.put("key", s.key);
                step.put("title", s.title);
                step.put("media", s.media);
                step.put("startedAt", iso(s.startedAt, zone));
                // Whether a step was measured depends on endedBy, not on finishedAt being set.
                boolean measured = s.endedBy != null;
                step.put("finishedAt", measured ? iso(s.finishedAt, zone) : null);
                step.put("durationSeconds", measured ? seconds(s.finishedAt - s.startedAt) : null);
                step.put("endedBy", s.endedBy);
                steps.add(step);
            }
        }
        body.put("steps", steps);

        // An imageTakenAt of zero or less means no image time, so the field is sent as null.
        body.put("imageTakenAt", r.imageTakenAt > 0 ? iso(r.imageTakenAt, zone) : null);
        return body;
    }

    private static String iso(long epochMs, ZoneId zone) {
        return ISO.format(Instant.ofEpochMilli(epochMs).atZone(zone));
    }

    private static long seconds(long durationMs) {
        // Rounds half up and clamps negatives to zero. For example, 61500 ms gives 62, and -300 ms
        // gives 0.
        return Math.max(0L, Math.round(durationMs / 1000.0));
    }
}
