/*
 * Mutable holder for ticket-printing settings: switches, logos, title and welcome texts, a station
 * and address, and labels for quantity, item, deposit fee, points and DSR. It also holds two
 * additional-explanation blocks, a date format and a currency. Every value is a String or a list
 * of AdditionalExplanatory, including the ones that act as switches, so flags such as enable,
 * status and showAddress hold text that callers must compare. Setters store and getters return the
 * same references without copying or validation, so any field may be null until set.
 */
package com.torlarex.data.entity;

import java.util.List;

public class PrintTicketConfigEntity {

    private String enable; // enable print
    private String status;

    private String topLogo;
    private String bottomLogo;
    private String titleText;
    private String welcomeText;
    private String perorationText;

    /**
     * These show flags are strings like enable, not booleans, so an unset flag is null rather than
     * false.
     */
    private String showBottomLogo;
    private String showAddress;

    private String address;
    private String station;

    private String qtyText;

    private String itemText;
    /**
     * First explanation block: AdditionalExplanatory items, each with a center string plus bold
     * and plain text arrays. It pairs with additionalExplanatoryStatus and
     * additionalExplanatoryText below.
     */
    private List<AdditionalExplanatory> additionalExplanatoryList;

    private String depositFeeText;
    private String depositFeeText1;

    /**
     * Second explanation block, built like the first: a list plus a status and text pair carrying
     * the 02 suffix.
     */
    private List<AdditionalExplanatory> additionalExplanatoryList2;
    private String additionalExplanatoryStatus02;
    private String additionalExplanatoryText02;


    /**
     * Points and DSR each pair a value string with a label string, and both are stored as text.
     */
    private String points;
    private String pointsText;
    private String DSR;
    private String DSRText;

    /**
     * Status and text for the first explanation block, kept apart from additionalExplanatoryList.
     */
    private String additionalExplanatoryStatus;
    private String additionalExplanatoryText;

    /**
     * The date format and currency are raw strings; nothing in this class parses or checks them.
     */
    private String dateFormat;
    private String currency;


    /**
     * The list is stored as the same reference, so later changes to the caller's list show up
     * here.
     */
    public void setAdditionalExplanatoryList(List<AdditionalExplanatory> additionalExplanatoryList) {
        this.additionalExplanatoryList = additionalExplanatoryList;
    }

    public void setAdditionalExplanatoryList2(List<AdditionalExplanatory> additionalExplanatoryList2) {
        this.additionalExplanatoryList2 = additionalExplanatoryList2;
    }

    public void setAdditionalExplanatoryStatus(String additionalExplanatoryStatus) {
        this.additionalExplanatoryStatus = additionalExplanatoryStatus;
    }

    public void setAdditionalExplanatoryStatus02(String additionalExplanatoryStatus02) {
        this.additionalExplanatoryStatus02 = additionalExplanatoryStatus02;
    }

    public void setAdditionalExplanatoryText(String additionalExplanatoryText) {
        this.additionalExplanatoryText = additionalExplanatoryText;
    }

    public void setAdditionalExplanatoryText02(String additionalExplanatoryText02) {
        this.additionalExplanatoryText02 = additionalExplanatoryText02;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBottomLogo(String bottomLogo) {
        this.bottomLogo = bottomLogo;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Because the field is named DSR, its accessors are setDSR and getDSR rather than camel-cased
     * names.
     */
    public void setDSR(String DSR) {
        this.DSR = DSR;
    }

    public void setDSRText(String DSRText) {
        this.DSRText = DSRText;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public void setDepositFeeText(String depositFeeText) {
        this.depositFeeText = depositFeeText;
    }

    public void setDepositFeeText1(String depositFeeText1) {
        this.depositFeeText1 = depositFeeText1;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public void setItemText(String itemText) {
        this.itemText = itemText;
    }

    public void setPerorationText(String perorationText) {
        this.perorationText = perorationText;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public void setPointsText(String pointsText) {
        this.pointsText = pointsText;
    }

    public void setQtyText(String qtyText) {
        this.qtyText = qtyText;
    }

    public void setShowAddress(String showAddress) {
        this.showAddress = showAddress;
    }

    public void setShowBottomLogo(String showBottomLogo) {
        this.showBottomLogo = showBottomLogo;
    }

    public void setStation(String station) {
        this.station = station;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setTopLogo(String topLogo) {
        this.topLogo = topLogo;
    }

    public void setWelcomeText(String welcomeText) {
        this.welcomeText = welcomeText;
    }

    public String getEnable() {
        return enable;
    }

    public String getStatus() {
        return status;
    }

    public String getTopLogo() {
        return topLogo;
    }

    public String getBottomLogo() {
        return bottomLogo;
    }

    public String getShowBottomLogo() {
        return showBottomLogo;
    }

    public String getShowAddress() {
        return showAddress;
    }

    public String getAddress() {
        return address;
    }

    public String getStation() {
        return station;
    }

    public String getTitleText() {
        return titleText;
    }

    public String getWelcomeText() {
        return welcomeText;
    }

    public String getPerorationText() {
        return perorationText;
    }

    public String getItemText() {
        return itemText;
    }

    public String getQtyText() {
        return qtyText;
    }

    public String getDepositFeeText() {
        return depositFeeText;
    }

    public String getDepositFeeText1() {
        return depositFeeText1;
    }

    public String getPoints() {
        return points;
    }

    public String getPointsText() {
        return pointsText;
    }

    public String getDSR() {
        return DSR;
    }

    public String getDSRText() {
        return DSRText;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public String getCurrency() {
        return currency;
    }

    public String getAdditionalExplanatoryStatus() {
        return additionalExplanatoryStatus;
    }

    public String getAdditionalExplanatoryText() {
        return additionalExplanatoryText;
    }

    public String getAdditionalExplanatoryStatus02() {
        return additionalExplanatoryStatus02;
    }

    public String getAdditionalExplanatoryText02() {
        return additionalExplanatoryText02;
    }

    /**
     * Returns the stored list itself, or null if none was set, not a copy.
     */
    public List<AdditionalExplanatory> getAdditionalExplanatoryList() {
        return additionalExplanatoryList;
    }

    public List<AdditionalExplanatory> getAdditionalExplanatoryList2() {
        return additionalExplanatoryList2;
    }
}
