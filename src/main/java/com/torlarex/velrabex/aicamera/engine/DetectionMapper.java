package com.torlarex.velrabex.aicamera.engine;

import com.torlarex.domain.detection.Detection;
import com.torlarex.rvmai.DetectionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps the SDK-owned {@link DetectionInfo} values to app domain
 * {@link Detection} values.
 *
 * Stateless — every method is a pure function of its inputs.
 */
public final class DetectionMapper {

    private DetectionMapper() {
    }

    /** Map one SDK detection to the domain model; {@code null} maps to {@code null}. */
    public static Detection toDetection(DetectionInfo info) {
        if (info == null) {
            return null;
        }
        return new Detection(
                info.getClassName(),
                info.getConfidence(),
                info.getLeft(),
                info.getTop(),
                info.getRight(),
                info.getBottom(),
                info.getTrackId());
    }

    /** Map a detection list; a {@code null} input yields an empty (non-null) list. */
    public static List<Detection> toDetections(List<DetectionInfo> infos) {
        // Sized to the input so the list never needs to grow; null entries in infos map to null
        // entries in the result.
        List<Detection> result = new ArrayList<>(infos == null ? 0 : infos.size());
        if (infos != null) {
            for (DetectionInfo info : infos) {
                result.add(toDetection(info));
            }
        }
        return result;
    }
}
