package com.torlarex.logic.dimension;

import com.torlarex.domain.Logger;
import com.torlarex.domain.optical.AiDimension;

/**
 * Converts an object's camera-frame position+size into real-world mm.
 *
 * <p>The work is delegated to {@link PinholeSizeModel}, a nonlinear pinhole
 * model: an object's measured size depends on how far off the optical axis its
 * edges lie.
 */
public class CameraPerspektiveCorrection {

	private final Logger logger;
	private final PinholeSizeModel model;

	public CameraPerspektiveCorrection() {
		// The no-argument constructors always use the European calibration.
		this(null, PinholeSizeModel.EUROPE_2026_09_12);
	}

	public CameraPerspektiveCorrection(Logger logger) {
		this(logger, PinholeSizeModel.EUROPE_2026_09_12);
	}

	/**
	 * @param logger      sink for the per-call measurement line
	 * @param calibration active-venue calibration, e.g.
	 *                    {@link PinholeSizeModel#SINGAPORE_2026_08_22}
	 */
	public CameraPerspektiveCorrection(Logger logger, PinholeSizeModel.Calibration calibration) {
		this.logger = logger;
		this.model = new PinholeSizeModel(calibration);
	}

	private void log(String message) {
		if (logger != null) {
			logger.d(message);
		}
	}

	/**
	 * Measures the object in millimeters. {@code frameY} and the coefficients
	 * {@code coeff1}/{@code coeff2} are ignored — the pinhole model is fully
	 * determined by the constructor's calibration.
	 *
	 * @param bboxLeftPixel      the object's leftmost pixel (camera frame)
	 * @param frameY             not used
	 * @param bboxWidthPixel     the object's pixel width
	 * @param height             the object's pixel height
	 *
	 * @return the width and height in millimeters
	 */
	public AiDimension calculateDimensionInMillimeters(int bboxLeftPixel, int frameY, int bboxWidthPixel, int height,
	                                                   double coeff1, double coeff2) {
		// frameY, coeff1 and coeff2 are never read; the result depends only on the x position,
		// width, height and calibration.
		AiDimension dim = model.measure(bboxLeftPixel, bboxWidthPixel, height);
		log("[CameraPerspektiveCorrection.calculateDimensionInMillimeters] px(X=" + bboxLeftPixel + " W="
				+ bboxWidthPixel + " H=" + height + ") " + model.calibration() + " nearEdge="
				+ model.nearEdgePixels(bboxLeftPixel, bboxWidthPixel) + "px magnify="
				+ String.format("%.3f", model.magnification(height)) + " => L=" + dim.getWidth() + "mm D="
				+ dim.getHeight() + "mm");
		return dim;
	}

	/** Uncalibrated linear height conversion. */
	public double convertHeightPixelToMillimeter(double bboxHeightPixel, double mmPerPixel) {
		return bboxHeightPixel * mmPerPixel;
	}

	/** Uncalibrated linear width conversion. */
	public double convertWidthPixelToMillimeter(double bboxWidthPixel, double mmPerPixel) {
		return bboxWidthPixel * mmPerPixel;
	}

	public PinholeSizeModel model() {
		return model;
	}
}
