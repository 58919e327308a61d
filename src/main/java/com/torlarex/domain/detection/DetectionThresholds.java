/*
 * Holds a single fixed detection confidence cutoff, and the private constructor stops the class
 * being instantiated.
 */
package com.torlarex.domain.detection;

/**
 * 检测置信度阈值常量。
 * <p>
 * 该阈值用于检测结果过滤，只有超过该值的检测结果才会被认为是有效目标。
 */
public final class DetectionThresholds {
    /** 最低置信度阈值。 */
    public static final double MIN_CONFIDENCE = 0.7;

    private DetectionThresholds() {
    }
}
