package com.torlarex.logic.dimension;

import com.torlarex.domain.optical.AiDimension;

/**
 * Nonlinear pinhole model that converts the object's camera-frame position+size
 * into real-world millimeters.
 *
 * <p>The model (1) estimates the object's height from its pixel height, (2)
 * derives a height-dependent magnification, and (3) scales each edge's offset
 * from the optical axis by that magnification before measuring the width.
 */
public final class PinholeSizeModel {

	/** Calibration for the Singapore site. */
	public static final Calibration SINGAPORE_2026_08_22 =
			new Calibration(0.308, 540.0, 960);

	/** Calibration for the European site. */
	public static final Calibration EUROPE_2026_09_12 =
			new Calibration(0.289, 560.0, 880);

	public static final class Calibration {
		/** Camera pixel -> mm. */
		public final double mmPerPixel;
		/** Camera height in mm. */
		public final double cameraHeightMm;
		/** Optical-axis x in frame pixels. */
		public final int opticalAxisPx;

		public Calibration(double mmPerPixel, double cameraHeightMm, int opticalAxisPx) {
			this.mmPerPixel = mmPerPixel;
			this.cameraHeightMm = cameraHeightMm;
			this.opticalAxisPx = opticalAxisPx;
		}

		@Override
		public String toString() {
			return "cx=" + opticalAxisPx + " s=" + mmPerPixel + " camH=" + cameraHeightMm;
		}
	}

	private final Calibration calibration;

	public PinholeSizeModel(Calibration calibration) {
		this.calibration = calibration;
	}

	public Calibration calibration() {
		return calibration;
	}

	/**
	 * @param bboxLeftPixel      object's leftmost pixel (camera frame)
	 * @param bboxWidthPixel     object's pixel width
	 * @param bboxHeightPixel    object's pixel height
	 */
	public AiDimension measure(int bboxLeftPixel, int bboxWidthPixel, int bboxHeightPixel) {
		double k = calibration.cameraHeightMm;
		double heightMm = Math.max(0.0, bboxHeightPixel * calibration.mmPerPixel);
		// This maps the pixel-based height onto (0, k), so it always stays below the camera
		// height; for example, k=560 and 100 mm give 84.8 mm.
		double h = k * heightMm / (k + heightMm);
		// Because h < k, m >= 1 and stays finite; with h=84.8 it is about 1.18.
		double m = k / (k - h);

		double cx = calibration.opticalAxisPx;
		double left = bboxLeftPixel;
		double right = bboxLeftPixel + bboxWidthPixel;
		// Offsets on both sides of the axis are divided by m, so the correction is
		// symmetric.
		double leftFloor = (left - cx) / m;
		double rightFloor = (right - cx) / m;

		// Example: with cx=880 and m=1.18, pixels 980-1080 map to 84.7-169.5, a 84.7 px width,
		// which at 0.289 gives about 24 mm.
		int width = (int) Math.round((rightFloor - leftFloor) * calibration.mmPerPixel);
		int height = (int) Math.round(h);
		return new AiDimension(width, height);
	}

	/**
	 * The magnification m the model applies for an object of the given pixel
	 * height. m does not depend on horizontal position.
	 */
	public double magnification(int bboxHeightPixel) {
		double k = calibration.cameraHeightMm;
		double heightMm = Math.max(0.0, bboxHeightPixel * calibration.mmPerPixel);
		double h = k * heightMm / (k + heightMm);
		return k / (k - h);
	}

	/**
	 * Pixel distance from the optical axis to the object's near horizontal edge
	 * (0 when the object straddles the axis).
	 */
	public int nearEdgePixels(int bboxLeftPixel, int bboxWidthPixel) {
		int cx = calibration.opticalAxisPx;
		int right = bboxLeftPixel + bboxWidthPixel;
		if (bboxLeftPixel > cx) {
			return bboxLeftPixel - cx;
		} else if (right < cx) {
			return cx - right;
		}
		return 0;
	}
}
