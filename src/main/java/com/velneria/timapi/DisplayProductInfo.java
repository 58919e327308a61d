/*
 * Holds a product image and its display attributes as a mutable bean: image bytes, a format tag,
 * pixel size, caption text and background color. Its defaults are no data, JPEG, 0×0, an empty
 * caption and white. The setImage overloads fill the bytes, width and height together from a
 * BufferedImage, and the file variant first reads the image through ImageIO. setValue and the size
 * setters change the same fields one at a time, so callers who use them keep bytes and dimensions
 * matching themselves.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.ImageFileFormat;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class DisplayProductInfo {
	/**
	 * Buffer for the image data.
	 */
    private byte[] imageData = null;

	/**
	 * Format of the received image.
	 */
	private ImageFileFormat imageFileFormat = ImageFileFormat.JPEG;

	/**
	 * Image width of the supplied image
	 */
	private int imageWidth = 0;
	/**
	 * Image height in pixels; setImage sets it together with the width.
	 */
	private int imageHeight = 0;

	/**
	 * Text to be displayed next to the product image.
	 */
	private String productDisplayName = "";

	/**
	 * Background color of the image.
	 */
	private Color backgroundColor = Color.WHITE;

	public DisplayProductInfo() {
		
	}

	/**
	 * The image byte array is shared, not copied, so changing its contents through either object
	 * affects both.
	 */
	public DisplayProductInfo(DisplayProductInfo copy) {
		this.imageData = copy.imageData;
		this.imageFileFormat = copy.imageFileFormat;
		this.imageWidth = copy.imageWidth;
		this.imageHeight = copy.imageHeight;
		this.productDisplayName = copy.productDisplayName;
		this.backgroundColor = copy.backgroundColor;
	}

	/**
	 * Returns the stored array itself, without a copy.
	 */
	public byte[] getValue() {
		return imageData;
	}

	public void setValue(byte[] imageData) {
		this.imageData = imageData;
	}

	public ImageFileFormat getImageFileFormat() {
		return imageFileFormat;
	}

	public void setImageFileFormat(ImageFileFormat imageFileFormat) {
		this.imageFileFormat = imageFileFormat;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	public String getProductDisplayName() {
		return productDisplayName;
	}

	public void setProductDisplayName(String productDisplayName) {
		this.productDisplayName = productDisplayName;
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setImage(final BufferedImage bufImage, final ImageFileFormat imageFileFormat) {
		if (bufImage == null || imageFileFormat == null) {
			throw new IllegalArgumentException();
		}
		// The raster must be backed by a DataBufferByte, otherwise this cast throws
		// ClassCastException; the stored bytes are the pixel samples taken from the image's own
		// backing array.
		this.imageData = ((DataBufferByte)bufImage.getRaster().getDataBuffer()).getData();
		this.imageWidth = bufImage.getWidth();
		this.imageHeight = bufImage.getHeight();
		this.imageFileFormat = imageFileFormat;
	}

	/**
	 * ImageIO.read returns null when no reader can decode the file, which the overload below
	 * rejects with IllegalArgumentException.
	 */
	public void setImage(String filename, ImageFileFormat imageFileFormat) throws IOException {
		//Read Image
		BufferedImage bufImage = ImageIO.read(new File(filename));
		setImage(bufImage, imageFileFormat);
	}

	@Override
	public String toString() {
		// Only the byte count of the image is shown, not its contents.
		return this.getClass().getCanonicalName() +
                "(imageData=" + (imageData != null ? imageData.length : 0) + " Bytes" +
                " imageFileFormat=" + imageFileFormat +
                " imageWidth=" + imageWidth +
                " imageHeight=" + imageHeight +
                " productDisplayName='" + productDisplayName + "'" +
                " backgroundColor=" + backgroundColor +
                ")";
	}
}
