/*
 * Records one cleaning run as an immutable value handed to CleaningSink.report: who started it and
 * how, when it began and ended, why it ended, each step with its own timing and end trigger, and
 * an optional picture. The string constants name values for these text fields. withPicture returns
 * a new report rather than changing this one, and reportId derives the same id every time from
 * cleaningId.
 */
package com.torlarex.backend.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CleaningReport {

    public static final String CLEANER_PASSWORD = "CLEANER_PASSWORD";
    public static final String QR_CODE = "QR_CODE";
    public static final String BACKEND = "BACKEND";
    public static final String TIMEOUT = "TIMEOUT";

    public static final String TIMER = "TIMER";
    public static final String CANCEL = "CANCEL";
    public static final String BUTTON = "BUTTON";
    public static final String UNKNOWN = "UNKNOWN";

    public static final String FINISHED = "FINISHED";
    public static final String CANCELLED = "CANCELLED";

    /**
     * One step of the cleaning; index gives its position, and endedBy holds what closed the step.
     */
    public static final class Step {
        public final int index;
        public final String key;
        public final String title;
        public final String media;
        public final long startedAt;
        public final long finishedAt;
        public final String endedBy;

        public Step(int index, String key, String title, String media,
                    long startedAt, long finishedAt, String endedBy) {
            this.index = index;
            this.key = key;
            this.title = title;
            this.media = media;
            this.startedAt = startedAt;
            this.finishedAt = finishedAt;
            this.endedBy = endedBy;
        }
    }

    public final String cleaningId;
    public final String startedBy;
    public final String startedVia;
    public final long startedAt;
    public final long finishedAt;
    public final String endReason;
    public final List<Step> steps;

    /** Path of an attached picture, or null when the report has none. */
    public final String imagePath;
    public final long imageTakenAt;

    public CleaningReport(String cleaningId, String startedBy, String startedVia,
                          long startedAt, long finishedAt, String endReason,
                          List<Step> steps, String imagePath, long imageTakenAt) {
        this.cleaningId = cleaningId;
        this.startedBy = startedBy;
        this.startedVia = startedVia;
        this.startedAt = startedAt;
        this.finishedAt = finishedAt;
        this.endReason = endReason;
        // A null step list becomes empty and any given list is copied, so steps is never null and
        // later changes to the caller's list do not show here.
        this.steps = Collections.unmodifiableList(
                steps == null ? Collections.<Step>emptyList() : new ArrayList<>(steps));
        this.imagePath = imagePath;
        this.imageTakenAt = imageTakenAt;
    }

    /** Same report with a picture attached. */
    public CleaningReport withPicture(String imagePath, long imageTakenAt) {
        // Passes the already copied steps back through the constructor, which copies them again;
        // every field except the picture stays the same.
        return new CleaningReport(cleaningId, startedBy, startedVia, startedAt, finishedAt,
                endReason, steps, imagePath, imageTakenAt);
    }

    /** Derived from the cleaning id, so constant across retries. */
    public String reportId() {
        // For cleaningId 42 this gives "cleaning-42", so a resent report keeps the same id.
        return "cleaning-" + cleaningId;
    }

    @Override
    public String toString() {
        // Reports only whether a picture is attached, not its path.
        return "CleaningReport[" + cleaningId + " " + endReason + ", "
                + (steps == null ? 0 : steps.size()) + " step(s), by " + startedVia
                + (imagePath == null ? ", no picture" : ", with picture") + "]";
    }
}
