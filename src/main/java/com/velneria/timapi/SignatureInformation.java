/*
 * Holds a captured signature image as raw bytes plus its format, width and height, all fixed at
 * construction; the size is given separately and not read from the bytes.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.ImageFileFormat;

/** A captured signature image. */
public class SignatureInformation {

    private final ImageFileFormat imageFileFormat;
    private final int imageWidth;
    private final int imageHeight;
    private final byte[] signatureData;

    public SignatureInformation(ImageFileFormat imageFileFormat, int imageWidth, int imageHeight, byte[] signatureData) {
        this.imageFileFormat = imageFileFormat;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        // The array is kept and returned by getSignatureData as the same object, so writing into
        // it from either side changes this instance's data.
        this.signatureData = signatureData;
    }

    public ImageFileFormat getImageFileFormat() {
        return imageFileFormat;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public byte[] getSignatureData() {
        return signatureData;
    }

}
