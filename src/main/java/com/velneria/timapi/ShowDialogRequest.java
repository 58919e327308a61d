/*
 * Mutable bean the ECR fills through setters before a dialog request; every field has a plain
 * getter and setter, and no value is checked or copied. Scalar fields start unset (null, or 0 for
 * timeout), while the three collections start as empty mutable containers.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.BrandBarBrand;
import com.velneria.timapi.constants.BrandMode;
import com.velneria.timapi.constants.ResourceId;
import com.velneria.timapi.constants.ResourceParameterType;
import com.velneria.timapi.constants.Theme;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A dialog to show on the terminal: resource, theme, language, placeholders, timeout (seconds). */
public class ShowDialogRequest {

    private BrandMode brandMode;
    /**
     * Starts as an empty list rather than null, so brands can be added through getBrandBar()
     * without a set call first; setBrandBar replaces the reference, and passing null leaves a null
     * list.
     */
    private List<BrandBarBrand> brandBar = new ArrayList<>();
    private ResourceId resourceId;
    private Theme theme;
    /**
     * An int, so an unset timeout reads as 0, not null.
     */
    private int timeout;
    private String language;
    /**
     * Keyed by Integer; add entries through getPlaceholderItems() or replace the whole map with
     * the setter, which keeps the caller's map object itself, as setResourceParameters does for
     * its map.
     */
    private Map<Integer, String> placeholderItems = new HashMap<>();
    private String dynamicPlaceholder;
    private String qrCode;
    private Map<ResourceParameterType, String> resourceParameters = new HashMap<>();

    public ShowDialogRequest() {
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

    public ResourceId getResourceId() {
        return resourceId;
    }

    public void setResourceId(ResourceId value) {
        this.resourceId = value;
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

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String value) {
        this.language = value;
    }

    public Map<Integer, String> getPlaceholderItems() {
        return placeholderItems;
    }

    public void setPlaceholderItems(Map<Integer, String> value) {
        this.placeholderItems = value;
    }

    public String getDynamicPlaceholder() {
        return dynamicPlaceholder;
    }

    public void setDynamicPlaceholder(String value) {
        this.dynamicPlaceholder = value;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String value) {
        this.qrCode = value;
    }

    public Map<ResourceParameterType, String> getResourceParameters() {
        return resourceParameters;
    }

    public void setResourceParameters(Map<ResourceParameterType, String> value) {
        this.resourceParameters = value;
    }

}
