/*
 * Plain mutable holder of one center string and two string arrays. Each setter stores the given
 * array reference and each getter returns it, so nothing is copied and any field may be null until
 * set.
 */
package com.torlarex.data.entity;

public class AdditionalExplanatory {
    private String center;
    private String[] boldList;
    private String[] textList;

    public void setBoldList(String[] boldList) {
        this.boldList = boldList;
    }

    public void setCenter(String center) {
        this.center = center;
    }

    public void setTextList(String[] textList) {
        this.textList = textList;
    }

    public String[] getTextList() {
        return textList;
    }

    public String[] getBoldList() {
        return boldList;
    }

    public String getCenter() {
        return center;
    }
}
