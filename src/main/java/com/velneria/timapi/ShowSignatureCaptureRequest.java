/*
 * Mutable bean holding the settings for a signature capture; fields are set one by one through
 * setters, with no checks and no copies, and read back through getters. Branding, resource, theme
 * and language sit beside the image and colour settings, which use java.awt.Color values.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.BrandBarBrand;
import com.velneria.timapi.constants.BrandMode;
import com.velneria.timapi.constants.ImageFileFormat;
import com.velneria.timapi.constants.ResourceId;
import com.velneria.timapi.constants.Theme;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/** A signature capture to run on the terminal: image format and size, colours, watermark, timeout (seconds). */
public class ShowSignatureCaptureRequest {

    private BrandMode brandMode;
    /**
     * Starts empty, not null, so brands can be added through getBrandBar(); the setter replaces
     * the list with the caller's own object.
     */
    private List<BrandBarBrand> brandBar = new ArrayList<>();
    private Color backgroundColor;
    private ImageFileFormat imageFileFormat;
    /**
     * Width and height are ints, so unless set they stay 0; nothing here rejects 0 or negative
     * sizes.
     */
    private int imageFileWidth;
    private int imageFileHeight;
    private String language;
    private ResourceId resourceId;
    /**
     * Colours left unset stay null; nothing here supplies a default.
     */
    private Color signatureColor;
    private Theme theme;
    /**
     * Unset, the timeout reads as 0.
     */
    private int timeout;
    private Color watermarkColor;
    /**
     * Starts as an empty ArrayList; watermark strings can be appended through getWatermarkItems(),
     * while setWatermarkItems stores the given list as is, null included.
     */
    private List<String> watermarkItems = new ArrayList<>();

    public ShowSignatureCaptureRequest() {
    }

    public BrandMode getBrandMode() {
        return brandMode;
    }

    public void setBrandMode(BrandMode value) {
        this.brandMode = value;
    }

    public List<BrandBarBrand> getBrandBar() {
        return brandBar;
    }

    public void setBrandBar(List<BrandBarBrand> value) {
        this.brandBar = value;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color value) {
        this.backgroundColor = value;
    }

    public ImageFileFormat getImageFileFormat() {
        return imageFileFormat;
    }

    public void setImageFileFormat(ImageFileFormat value) {
        this.imageFileFormat = value;
    }

    public int getImageFileWidth() {
        return imageFileWidth;
    }

    public void setImageFileWidth(int value) {
        this.imageFileWidth = value;
    }

    public int getImageFileHeight() {
        return imageFileHeight;
    }

    public void setImageFileHeight(int value) {
        this.imageFileHeight = value;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String value) {
        this.language = value;
    }

    public ResourceId getResourceId() {
        return resourceId;
    }

    public void setResourceId(ResourceId value) {
        this.resourceId = value;
    }

    public Color getSignatureColor() {
        return signatureColor;
    }

    public void setSignatureColor(Color value) {
        this.signatureColor = value;
    }

    public Theme getTheme() {
        return theme;
    }

    public void setTheme(Theme value) {
        this.theme = value;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int value) {
        this.timeout = value;
    }

    public Color getWatermarkColor() {
        return watermarkColor;
    }

    public void setWatermarkColor(Color value) {
        this.watermarkColor = value;
    }

    public List<String> getWatermarkItems() {
        return watermarkItems;
    }

    public void setWatermarkItems(List<String> value) {
        this.watermarkItems = value;
    }

}
