package com.torlarex.logic.detection;

import com.torlarex.domain.detection.Detection;

/**
 * Pure geometry helpers shared across detection filters / handlers. No state,
 * no instance access.
 */
public final class DetectionGeometry {

	private DetectionGeometry() {
	}

	/**
	 * Pixel area of a detection's bounding box.
	 *
	 * @param d detection
	 *
	 * @return width * height in square pixels
	 */
	public static double area(Detection d) {
		// Negative extents clamp to 0, so an inverted box has area 0 rather than a negative area.
		return Math.max(0, d.getRight() - d.getLeft()) * Math.max(0, d.getBottom() - d.getTop());
	}

	/**
	 * Intersection-over-Union between two detections.
	 *
	 * @param a first detection
	 * @param b second detection
	 *
	 * @return IoU in [0.0, 1.0]; 0.0 when the boxes don't touch
	 */
	public static double iou(Detection a, Detection b) {
		int intersectionLeft = Math.max(a.getLeft(), b.getLeft());
		int intersectionTop = Math.max(a.getTop(), b.getTop());
		int intersectionRight = Math.min(a.getRight(), b.getRight());
		int intersectionBottom = Math.min(a.getBottom(), b.getBottom());

		// Boxes that only touch along an edge pass this check with zero intersection and give IoU
		// 0.
		if (intersectionRight < intersectionLeft || intersectionBottom < intersectionTop) {
			return 0.0;
		}

		double intersectionArea = (intersectionRight - intersectionLeft) * (intersectionBottom - intersectionTop);
		double unionArea = area(a) + area(b) - intersectionArea;

		// Two zero-area boxes meeting at a point give 0/0, which is NaN; NaN then fails every
		// threshold comparison.
		return intersectionArea / unionArea;
	}

	/**
	 * Fraction of {@code inner}'s area that lies inside {@code outer}. Unlike IoU,
	 * a detection nested fully inside a much larger container scores &asymp;1
	 * regardless of the container's size.
	 *
	 * @param inner the candidate
	 * @param outer the larger container
	 *
	 * @return intersection / inner area, in [0.0, 1.0]
	 */
	public static double containmentRatio(Detection inner, Detection outer) {
		int intersectionLeft = Math.max(inner.getLeft(), outer.getLeft());
		int intersectionTop = Math.max(inner.getTop(), outer.getTop());
		int intersectionRight = Math.min(inner.getRight(), outer.getRight());
		int intersectionBottom = Math.min(inner.getBottom(), outer.getBottom());

		// Touching boxes get a zero intersection here too.
		if (intersectionRight < intersectionLeft || intersectionBottom < intersectionTop) {
			return 0.0;
		}

		double intersectionArea = (intersectionRight - intersectionLeft) * (intersectionBottom - intersectionTop);
		// A zero-area inner box yields 0/0 = NaN or x/0 = Infinity; Math.min then returns NaN or
		// 1.0.
		return Math.min(1.0, intersectionArea / area(inner));
	}

	/**
	 * Stringifies a detection's geometry for log messages. Format is
	 * {@code "ClassName: %s,Confidence: %s,Left:%d,Top:%d,Right:%d,Bottom:%d"}.
	 *
	 * @param d detection
	 *
	 * @return one-line description
	 */
	public static String describe(Detection d) {
		return "ClassName: " + d.getClassName() + "," + "Confidence: " + d.getConfidence() + "," + "Left:" + d.getLeft()
				+ "," + "Top:" + d.getTop() + "," + "Right:" + d.getRight() + "," + "Bottom:" + d.getBottom();
	}
}
