package com.torlarex.logic.dimension;

import com.torlarex.domain.optical.AiDimension;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

/**
 * Collects per-position size samples and fits how the measured width drifts
 * with the object's distance from the optical axis.
 */
public final class DimensionPositionFit {

	/**
	 * The deque is bounded to 24 samples, evicting the oldest first, so fits reflect only recent
	 * positions.
	 */
	private static final int SAMPLE_LIMIT = 24;
	private static final int MIN_SAMPLES = 4;
	private static final int MIN_SPAN_PIXEL = 300;
	private static final int AXIS_WINDOW_PIXEL = 120;
	/**
	 * A box must sit at least 60 px from both frame edges; with a width of 1920, right <= 1860.
	 */
	private static final int FRAME_EDGE_MARGIN_PIXEL = 60;

	private static final class Sample {
		final int centerX;
		final AiDimension dimension;

		Sample(int centerX, AiDimension dimension) {
			this.centerX = centerX;
			this.dimension = dimension;
		}
	}

	private final int opticalAxisPx;
	private final int frameWidthPx;
	private final Deque<Sample> samples = new ArrayDeque<>();

	public DimensionPositionFit(int opticalAxisPx, int frameWidthPx) {
		this.opticalAxisPx = opticalAxisPx;
		this.frameWidthPx = frameWidthPx;
	}

	/**
	 * Adds one sample; returns false (and stores nothing) when it is not usable
	 * (near the frame edge or null dimension). Only the newest 24 samples are kept.
	 */
	public boolean add(int left, int right, AiDimension dimension) {
		if (dimension == null || !isUsable(left, right)) {
			return false;
		}
		// Integer division truncates, so left 100 and right 201 give centerX 150.
		int centerX = (left + right) / 2;
		samples.addLast(new Sample(centerX, dimension));
		while (samples.size() > SAMPLE_LIMIT) {
			samples.removeFirst();
		}
		return true;
	}

	public boolean isUsable(int left, int right) {
		return left >= FRAME_EDGE_MARGIN_PIXEL
				&& right <= frameWidthPx - FRAME_EDGE_MARGIN_PIXEL;
	}

	public int size() {
		return samples.size();
	}

	public void clear() {
		samples.clear();
	}

	/**
	 * Projects the size trend to the optical axis: ordinary least squares on the
	 * width, evaluated at centerX = opticalAxis. Height is not fitted; it uses the
	 * sample median. Returns null when not ready (too few samples or narrow span).
	 */
	public AiDimension lengthAtAxis() {
		int n = samples.size();
		if (n < MIN_SAMPLES) {
			return null;
		}
		int minX = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		double meanX = 0;
		double meanW = 0;
		for (Sample s : samples) {
			minX = Math.min(minX, s.centerX);
			maxX = Math.max(maxX, s.centerX);
			// X is measured as offset from the optical axis, so the fit's intercept at offset 0 is
			// the width on the axis.
			meanX += (s.centerX - opticalAxisPx);
			meanW += s.dimension.getWidth();
		}
		// At least 300 px of center spread is required, so four samples clustered in one place
		// cannot extrapolate to the axis.
		if (maxX - minX < MIN_SPAN_PIXEL) {
			return null;
		}
		meanX /= n;
		meanW /= n;
		double varX = 0;
		double cov = 0;
		for (Sample s : samples) {
			double dx = (s.centerX - opticalAxisPx) - meanX;
			cov += dx * (s.dimension.getWidth() - meanW);
			varX += dx * dx;
		}
		if (varX <= 0) {
			return null;
		}
		// Predicted width at centerX == opticalAxisPx (i.e. dx == -meanX).
		int axisLength = (int) Math.round(meanW - (cov / varX) * meanX);
		int medianHeight = medianHeight();
		return new AiDimension(axisLength, medianHeight);
	}

	/**
	 * Width slope (mm per 1000 px of offset) from the same least squares; 0 when
	 * not ready.
	 */
	public double slopePerThousandPixel() {
		// Unlike lengthAtAxis this has no span check, so a narrow spread can still give a steep,
		// noisy slope.
		int n = samples.size();
		if (n < MIN_SAMPLES) {
			return 0;
		}
		double meanX = 0;
		double meanW = 0;
		for (Sample s : samples) {
			meanX += (s.centerX - opticalAxisPx);
			meanW += s.dimension.getWidth();
		}
		meanX /= n;
		meanW /= n;
		double varX = 0;
		double cov = 0;
		for (Sample s : samples) {
			double dx = (s.centerX - opticalAxisPx) - meanX;
			cov += dx * (s.dimension.getWidth() - meanW);
			varX += dx * dx;
		}
		if (varX <= 0) {
			return 0;
		}
		return cov / varX * 1000.0;
	}

	/**
	 * Median width/height of the samples within 120 px of the optical axis; null
	 * when there are none.
	 */
	public AiDimension axisWindowMedian() {
		List<Integer> widths = new ArrayList<>();
		List<Integer> heights = new ArrayList<>();
		for (Sample s : samples) {
			if (Math.abs(s.centerX - opticalAxisPx) <= AXIS_WINDOW_PIXEL) {
				widths.add(s.dimension.getWidth());
				heights.add(s.dimension.getHeight());
			}
		}
		if (widths.isEmpty()) {
			return null;
		}
		int[] w = widths.stream().mapToInt(Integer::intValue).toArray();
		int[] h = heights.stream().mapToInt(Integer::intValue).toArray();
		Arrays.sort(w);
		Arrays.sort(h);
		// Widths and heights are sorted independently, so the pair can come from different
		// samples; for an even count the upper middle value is used.
		int mid = w.length / 2;
		return new AiDimension(w[mid], h[mid]);
	}

	private int medianHeight() {
		int n = samples.size();
		int[] heights = new int[n];
		int i = 0;
		for (Sample s : samples) {
			heights[i++] = s.dimension.getHeight();
		}
		Arrays.sort(heights);
		// For an even count this takes the upper middle element, not the average of the two.
		return heights[n / 2];
	}

	/** One-line summary: sample count and current slope. */
	public String describe() {
		return "n=" + samples.size() + " slope=" + String.format(Locale.US, "%.1f", slopePerThousandPixel()) + "mm/1000px";
	}
}
