package com.torlarex.logic.detection;

import com.torlarex.domain.Logger;
import com.torlarex.domain.detection.Detection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Filters that mutate a detection list in place, removing or adding detections
 * based on class, confidence and position in the fixed 1920x1080 frame.
 */
public final class DetectionFilter {

	/**
	 * These thresholds assume the fixed 1920x1080 frame; the phantom and edge filters compare raw
	 * pixel coordinates against them.
	 */
	public static final float LEFT_EDGE_PHANTOM_MAX_CONF = 0.75F;
	public static final int LEFT_EDGE_PHANTOM_MIN_BOTTOM = 775;
	public static final int LEFT_EDGE_PHANTOM_WIDTH_MAX = 300;
	public static final int FRAME_WIDTH = 1920;
	public static final int FRAME_HEIGHT = 1080;
	public static final float LOWER_BAND_MIN_TOP_FRACTION = 0.65F;
	public static final float LOWER_BAND_MIN_WIDTH_FRACTION = 0.78F;
	/**
	 * Shared 0.7 confidence cut used by both low-confidence filters; detections at or above it
	 * survive.
	 */
	private static final double MIN_CONFIDENCE = 0.7;
	public static final int LEFT_EDGE_MAX = 5;
	public static final int RIGHT_EDGE_LEFT_MIN = 1700;
	public static final int RIGHT_EDGE_RIGHT_MIN = 1880;

	private DetectionFilter() {
	}

	/**
	 * Strip non-item detections (caps / hands) from the list.
	 *
	 * @param array the list to mutate
	 */
	public static void removeCap(List<Detection> array) {
		// Matching is exact and case-sensitive, and a null class name throws here.
		array.removeIf(obj -> obj.getClassName().equals("cap") || obj.getClassName().equals("no_cap") || obj.getClassName().equals("hand"));
	}

	/**
	 * Remove low-confidence detections on the right edge of the frame, keeping
	 * edge detections with confidence >= 0.7.
	 *
	 * @param array the list to mutate
	 */
	public static void removeLowConfidenceRightEdge(List<Detection> array) {
		// Either edge test alone marks a box as right-edge; with the 0.7 cut a box at left 1750
		// and confidence 0.69 is removed, one at 0.70 is kept.
		array.removeIf(obj -> (obj.getLeft() >= RIGHT_EDGE_LEFT_MIN || obj.getRight() >= RIGHT_EDGE_RIGHT_MIN) && obj.getConfidence() < MIN_CONFIDENCE);
	}

	/**
	 * Remove low-confidence detections whose left edge lies at or left of x=450.
	 *
	 * @param array the list to mutate
	 */
	public static void removeLowConfidence(List<Detection> array) {
		// The position test uses only the left edge, so a wide box starting at x=450 is still
		// removed when its confidence is below 0.7.
		array.removeIf(obj -> obj.getConfidence() < MIN_CONFIDENCE && obj.getLeft() <= 450);
	}

	/**
	 * True for the container classes the phantom filters consider (cap / hand /
	 * no_cap excluded).
	 */
	private static boolean isContainerClass(String className) {
		return "bottle".equals(className) || "can".equals(className) || "flatten-bottle".equals(className)
				|| "flatten-can".equals(className);
	}

	/**
	 * Drop bottom-of-frame phantoms from the detection list.
	 *
	 * Two filter rules (either drops the detection): R1 {@code bottom > 1080} (below
	 * the frame); R2 {@code width >= 1497.6 && top >= 702}. Non-container classes
	 * are never dropped here.
	 *
	 * @param array  the list to mutate in place
	 * @param logger log sink for the dropped phantom
	 */
	public static void removeLowerBandPhantom(List<Detection> array, Logger logger) {
		array.removeIf(obj -> {
			if (!isContainerClass(obj.getClassName())) {
				return false;
			}
			boolean belowFrame = obj.getBottom() > FRAME_HEIGHT;
			int width = obj.getRight() - obj.getLeft();
			// With the fixed frame this is width >= 1497.6 (1920 * 0.78) and top >= 702 (1080 *
			// 0.65); both must hold.
			boolean tooWideAndLow = width >= FRAME_WIDTH * LOWER_BAND_MIN_WIDTH_FRACTION
					&& obj.getTop() >= FRAME_HEIGHT * LOWER_BAND_MIN_TOP_FRACTION;
			// Only containers reach this point; a detection that fails both tests stays in the
			// list.
			if (!belowFrame && !tooWideAndLow) {
				return false;
			}
			logger.i("[DetectionFilter.removeLowerBandPhantom] dropped lower-band phantom ("
					+ (belowFrame ? "below the frame" : "too large and too low") + "): "
					+ DetectionGeometry.describe(obj));
			return true;
		});
	}

	/**
	 * Remove a narrow container detection at the left frame edge that is either
	 * low-confidence or extends far down, when another container is detected
	 * entirely to its right. Lists with fewer than two detections are left as is.
	 *
	 * @param array  the list to mutate in place
	 * @param logger used to log the dropped phantom; may be null
	 */
	public static void removeLeftEdgePhantom(List<Detection> array, Logger logger) {
		// A lone detection can have no peer to its right, so it is returned unchanged before the
		// scan.
		if (array == null || array.size() < 2)
			return;
		array.removeIf(obj -> {
			if (!isContainerClass(obj.getClassName())) {
				return false;
			}

			// Conditions to identify a candidate "edge phantom":
			// 1. Located at the extreme left of the frame (Left <= LEFT_EDGE_MAX).
			// 2. Reasonably narrow (Width <= 300).
			// 3. Extends far down (Bottom >= 775)
			//	 OR has low confidence (Confidence < 0.75)
			boolean isLeftEdge = obj.getLeft() <= LEFT_EDGE_MAX;
			boolean isNarrow = (obj.getRight() - obj.getLeft()) <= LEFT_EDGE_PHANTOM_WIDTH_MAX;

			boolean isPotentiallyPhantom = isLeftEdge && isNarrow;
			// Either the low bottom or the low confidence is enough once the box is at the left
			// edge and narrow.
			boolean isLikelySnapshot = isPotentiallyPhantom && obj.getBottom() >= LEFT_EDGE_PHANTOM_MIN_BOTTOM;
			boolean isLowConfiance = isPotentiallyPhantom && obj.getConfidence() < LEFT_EDGE_PHANTOM_MAX_CONF;

			if (!isLikelySnapshot && !isLowConfiance) {
				return false;
			}

			// Must have a peer (another container detection) strictly to its right
			boolean hasPeerToTheRight = array.stream()
			                                     .anyMatch(peer -> peer != obj && isContainerClass(peer.getClassName())
					                                     && peer.getLeft() > obj.getRight());
			// The detection is removed only when the peer exists, so a phantom candidate without
			// one is kept and not logged.
			if (hasPeerToTheRight && logger != null) {
				logger.i("[AiResultFilter.removeLeftEdgePhantom] dropped left-edge phantom: "
						         + DetectionGeometry.describe(obj));
			}
			return hasPeerToTheRight;
		});
	}

	/**
	 * Remove highly overlapping can/bottle detections, keeping the more confident
	 * one of each overlapping pair.
	 *
	 * @param array  the list to mutate
	 * @param logger log sink for the overlap checks; may be null
	 */
	public static void removeOverlappingResults(List<Detection> array, Logger logger) {
		if (array.size() <= 1)
			return;

		final double IOU_THRESHOLD = 0.5; // Overlap above which we consider it a duplicate
		final double CONTAINMENT_THRESHOLD = 0.9; // If 90% inside another box, remove it regardless of IOU

		// The scan restarts from the beginning after every removal
		for (int i = 0; i < array.size(); i++) {
			Detection detA = array.get(i);
			for (int j = i + 1; j < array.size(); j++) {
				Detection detB = array.get(j);

				// Only cans and bottles are compared (with each other as well)
				if (!(detA.getClassName().equals("can") || detA.getClassName().equals("bottle")))
					continue;
				if (!(detB.getClassName().equals("can") || detB.getClassName().equals("bottle")))
					continue;

				double iou = DetectionGeometry.iou(detA, detB);
				// Only A's share inside B is measured, so a small A nested in a large B triggers
				// removal even when the IoU is low; the reverse nesting relies on IoU.
				double contain = DetectionGeometry.containmentRatio(detA, detB);

				if (logger != null) {
					logger.d("[FraudDetectionHandler.removeOverlappingResults] Check Overlapping: A: "
							         + DetectionGeometry.describe(detA));
					logger.d("[FraudDetectionHandler.removeOverlappingResults] Check Overlapping: B: "
							         + DetectionGeometry.describe(detB));
					logger.d("[FraudDetectionHandler.removeOverlappingResults] Overlapping Threshold:" + iou
							         + ",Containment Ration: " + contain);
				}
				if (iou > IOU_THRESHOLD || contain > CONTAINMENT_THRESHOLD) {
					// Keep the one with higher confidence
					if (detA.getConfidence() >= detB.getConfidence()) {
						array.remove(j);
					} else {
						array.remove(i);
					}
					i = -1;
					break;
				}
			}
		}
	}

	/**
	 * Remove all bottles when no cap/no_cap is detected. When a cap/no_cap is
	 * present and there are several bottles, keep only the bottle whose left edge
	 * is closest to the first cap/no_cap found.
	 *
	 * @param array  the list to mutate
	 * @param logger log sink; may be null
	 */
	public static void filterBottleWithoutCap(List<Detection> array, Logger logger) {
		// Only a single-element list is skipped; an empty list runs through and leaves it
		// unchanged.
		if (array.size() == 1)
			return;

		boolean hasBottle = array.stream().anyMatch(d -> "bottle".equals(d.getClassName()));
		boolean hasCap = array.stream()
		                       .anyMatch(d -> "cap".equals(d.getClassName()) || "no_cap".equals(d.getClassName()));

		// Without any cap or no_cap every bottle is dropped, while non-bottle detections keep
		// their relative order.
		if (hasBottle && !hasCap) {
			// If there are no caps, all bottles are considered "without cap"
			List<Detection> filtered = array.stream().filter(d -> !"bottle".equals(d.getClassName()))
			                                .collect(Collectors.toList());
			array.clear();
			array.addAll(filtered);
			if (logger != null) {
				logger.i("[AiResultFilter.filterBottleWithoutCap] Removed all bottles because no cap/no_cap detected.");
			}
		} else if (hasBottle && hasCap) {
			List<Detection> bottles = array.stream().filter(d -> "bottle".equals(d.getClassName()))
			                               .collect(Collectors.toList());

			if (bottles.size() > 1) {
				if (logger != null) {
					logger.i("[AiResultFilter.filterBottleWithoutCap] Multiple bottles detected. Count: "
							         + bottles.size() + ". Finding the best match with cap/no_cap...");
				}

				// Find target cap (first cap or no_cap found)
				int targetLeft = array.stream()
				                      .filter(d -> "cap".equals(d.getClassName()) || "no_cap".equals(d.getClassName()))
				                      .findFirst().map(com.torlarex.domain.detection.Detection::getLeft).orElse(0);

				// Find bottle closest to that cap
				Detection bestBottle = array.stream().filter(d -> "bottle".equals(d.getClassName())).min(
						Comparator.comparingInt(d -> Math.abs(d.getLeft() - targetLeft))).orElse(null);

				if (bestBottle != null) {
					// Replace bottles in array with only the best one
					List<Detection> newList = new ArrayList<>();
					// The kept bottle moves to the front of the list, ahead of all non-bottle
					// items.
					newList.add(bestBottle);
					// Keep all non-bottle items (caps, others)
					newList.addAll(array.stream().filter(d -> !"bottle".equals(d.getClassName()))
							               .collect(Collectors.toList()));
					array.clear();
					array.addAll(newList);
					if (logger != null) {
						logger.i(
								"[FraudDetectionHandler.filterBottleWithoutCap] Filtered multiple bottles. Only kept the one closest to cap/no_cap. Reference Left: "
										+ targetLeft + ", Kept Bottle Left: " + bestBottle.getLeft());
					}
				}
			}
		}
	}

	/**
	 * Add a synthesized bottle with the hand's box when a "hand" detection spans
	 * the cap or no_cap horizontally (no_cap takes precedence over cap).
	 *
	 * @param array the list to mutate
	 */
	public static void changeWrongDetectedHand(List<Detection> array) {
		// Only the first detection of each class is considered when several are present.
		Optional<Detection> capOptional = array.stream().filter(item -> "cap".equals(item.getClassName())).findFirst();
		Optional<Detection> noCapOptional = array.stream().filter(item -> "no_cap".equals(item.getClassName()))
		                                         .findFirst();
		Optional<Detection> handOptional = array.stream().filter(item -> "hand".equals(item.getClassName())).findFirst();
		// Both stay 0 when neither cap nor no_cap exists; no bottle is added then.
		int capLeft = 0;
		int right = 0;
		if (capOptional.isPresent()) {
			capLeft = capOptional.get().getLeft();
			right = capOptional.get().getRight();
		}
		// Checked after cap, so a present no_cap overwrites the cap bounds.
		if (noCapOptional.isPresent()) {
			capLeft = noCapOptional.get().getLeft();
			right = noCapOptional.get().getRight();
		}

		if (handOptional.isPresent() && (capOptional.isPresent() || noCapOptional.isPresent())
				&& handOptional.get().getLeft() <= capLeft && handOptional.get().getRight() >= right) {
			Detection hand = handOptional.get();
			// The hand itself stays in the list; the synthesized bottle is added with fixed
			// confidence 0.7 and the hand's box and track id.
			array.add(new Detection("bottle", 0.7F, hand.getLeft(), hand.getTop(), hand.getRight(), hand.getBottom(),
			                        hand.getTrackId()));
		}
	}
}
