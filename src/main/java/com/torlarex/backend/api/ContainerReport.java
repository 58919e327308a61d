/*
 * Describes one container fed into the machine: its verdict, the codes read, its measurements, the
 * expected and observed material, the reason for a reject, and which frame kinds were captured.
 * The measurements are boxed Integers, so a value that was not measured is null rather than zero.
 * The shorter constructor delegates with no images, which gives an empty list.
 */
package com.torlarex.backend.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One feeding attempt with its accept/reject verdict.
 */
public final class ContainerReport {

    public final int number;
    /** Wall-clock ms, when the verdict was reached. */
    public final long decidedAt;
    public final boolean accepted;
    public final String barcode;
    public final String dmCode;
    public final Integer weightGrams;
    public final Integer lengthMm;
    public final Integer heightMm;
    public final String expectedMaterial;
    public final String observedMaterial;
    /** Reason of a reject. */
    public final String rejectReason;
    public final String rejectDetail;
    /** {@link AttemptImage.Kind} names this attempt captured. */
    public final List<String> images;

    public ContainerReport(int number, long decidedAt, boolean accepted, String barcode,
                           String dmCode, Integer weightGrams, Integer lengthMm, Integer heightMm,
                           String expectedMaterial, String observedMaterial,
                           String rejectReason, String rejectDetail) {
        this(number, decidedAt, accepted, barcode, dmCode, weightGrams, lengthMm, heightMm,
                expectedMaterial, observedMaterial, rejectReason, rejectDetail, null);
    }

    public ContainerReport(int number, long decidedAt, boolean accepted, String barcode,
                           String dmCode, Integer weightGrams, Integer lengthMm, Integer heightMm,
                           String expectedMaterial, String observedMaterial,
                           String rejectReason, String rejectDetail, List<String> images) {
        this.number = number;
        this.decidedAt = decidedAt;
        this.accepted = accepted;
        this.barcode = barcode;
        this.dmCode = dmCode;
        this.weightGrams = weightGrams;
        this.lengthMm = lengthMm;
        this.heightMm = heightMm;
        this.expectedMaterial = expectedMaterial;
        this.observedMaterial = observedMaterial;
        this.rejectReason = rejectReason;
        this.rejectDetail = rejectDetail;
        // A null list becomes empty and any given list is copied, so images is never null and is
        // unaffected by later changes to the caller's list.
        this.images = Collections.unmodifiableList(
                new ArrayList<>(images == null ? Collections.<String>emptyList() : images));
    }

    /** Whether this attempt captured the given frame kind. */
    public boolean hasImage(AttemptImage.Kind kind) {
        // Matches by enum name, so images must hold exact names such as "AI" or "ENTRANCE"; the
        // constructor always sets a list, so the null check always passes.
        return images != null && images.contains(kind.name());
    }

    /** The observed material when known, otherwise the expected one. */
    public String material() {
        // With observed "A" and expected "B" this gives "A"; with observed null it gives "B".
        return observedMaterial != null ? observedMaterial : expectedMaterial;
    }
}
