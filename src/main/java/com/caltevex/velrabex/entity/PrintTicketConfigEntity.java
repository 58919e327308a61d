/*
 * Holds the settings that shape a printed ticket, all as plain strings: text lines such as the
 * welcome, title and closing text, column labels for item, quantity, points and deposit fee,
 * logos, address, currency, station and date format, plus the flags that switch parts on or off.
 * Every field starts null, and each setter stores its argument without any check, so whatever
 * reads this object must cope with missing values. The on/off flags are strings rather than
 * booleans, so their meaning depends on the values the reader compares them against, which this
 * class does not fix.
 */
package com.caltevex.velrabex.entity;

public class PrintTicketConfigEntity {


    /** Additional explanatory lines and whether each one is shown. **/
    private String additionalExplanatoryStatus;
    /**
     * Text of the first extra line, paired with additionalExplanatoryStatus just above.
     */
    private String additionalExplanatoryText;
    /**
     * This second status and text pair is separate from the first, and the 02 suffix is part of
     * its property names, so it is read through getAdditionalExplanatoryStatus02 and
     * getAdditionalExplanatoryText02.
     */
    private String additionalExplanatoryStatus02;
    private String additionalExplanatoryText02;

    private String DSR;//DSR identifier
    private String DSRText;
    private String bottomLogo;//Logo at the bottom of the ticket.
    private String showBottomLogo;//Whether the bottom logo is shown.
    private String dateFormat;//Defines the date format.

    /**
     * Two separate deposit fee labels: depositFeeText1 is its own property with its own getter and
     * setter, not an index into depositFeeText.
     */
    private String  depositFeeText;
    private String  depositFeeText1;
    /**
     * Column labels: pointsText is the label text, while the points field below is the show/hide
     * switch.
     */
    private String  itemText;
    private String  pointsText;
    private String  qtyText;


    private String currency;//Defines what currency should be printed on the voucher.
    /**
     * Like the other flags, this is kept as a String, and no range of allowed values is set here.
     */
    private String status;

    private String station;//The station identifier
    private String  titleText;


    private String showAddress;//Shows/hides the address.
    private String points;//Shows/hides the points.
    private String topLogo;//Logo at the top of the ticket.


    private String welcomeText;//Welcome message at the top of the ticket.
    private String perorationText;//Closing text at the foot of the ticket.
    private String address;//Address printed on the ticket.
    public String getAdditionalExplanatoryStatus02() {
        return additionalExplanatoryStatus02;
    }

    public void setAdditionalExplanatoryStatus02(String additionalExplanatoryStatus02) {
        this.additionalExplanatoryStatus02 = additionalExplanatoryStatus02;
    }

    public String getAdditionalExplanatoryText02() {
        return additionalExplanatoryText02;
    }

    public void setAdditionalExplanatoryText02(String additionalExplanatoryText02) {
        this.additionalExplanatoryText02 = additionalExplanatoryText02;
    }

    /**
     * The name starts with two capital letters, so JavaBeans introspection keeps the property name
     * as DSR instead of lowercasing its first letter; the same holds for DSRText.
     */
    public String getDSR() {
        return DSR;
    }

    public void setDSR(String DSR) {
        this.DSR = DSR;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getBottomLogo() {
        return bottomLogo;
    }

    public void setBottomLogo(String bottomLogo) {
        this.bottomLogo = bottomLogo;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    /**
     * The pattern is stored without parsing, so nothing here checks that it is a usable date
     * format.
     */
    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getShowBottomLogo() {
        return showBottomLogo;
    }

    /**
     * This flag is kept apart from bottomLogo, so setting a logo does not by itself turn this
     * switch on.
     */
    public void setShowBottomLogo(String showBottomLogo) {
        this.showBottomLogo = showBottomLogo;
    }

    public String getWelcomeText() {
        return welcomeText;
    }

    public void setWelcomeText(String welcomeText) {
        this.welcomeText = welcomeText;
    }

    public String getTopLogo() {
        return topLogo;
    }

    public void setTopLogo(String topLogo) {
        this.topLogo = topLogo;
    }

    public String getShowAddress() {
        return showAddress;
    }

    /**
     * This flag is independent of the address text, and both are needed for a reader to print an
     * address.
     */
    public void setShowAddress(String showAddress) {
        this.showAddress = showAddress;
    }

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public String getPerorationText() {
        return perorationText;
    }

    public void setPerorationText(String perorationText) {
        this.perorationText = perorationText;
    }

    public String getTitleText() {
        return titleText;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public String getStation() {
        return station;
    }

    public void setStation(String station) {
        this.station = station;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getItemText() {
        return itemText;
    }

    public void setItemText(String itemText) {
        this.itemText = itemText;
    }

    public String getQtyText() {
        return qtyText;
    }

    public void setQtyText(String qtyText) {
        this.qtyText = qtyText;
    }

    public String getPointsText() {
        return pointsText;
    }

    public void setPointsText(String pointsText) {
        this.pointsText = pointsText;
    }

    public String getDepositFeeText() {
        return depositFeeText;
    }

    public void setDepositFeeText(String depositFeeText) {
        this.depositFeeText = depositFeeText;
    }

    public String getDSRText() {
        return DSRText;
    }

    public void setDSRText(String DSRText) {
        this.DSRText = DSRText;
    }

    public String getAdditionalExplanatoryStatus() {
        return additionalExplanatoryStatus;
    }

    public void setAdditionalExplanatoryStatus(String additionalExplanatoryStatus) {
        this.additionalExplanatoryStatus = additionalExplanatoryStatus;
    }

    public String getDepositFeeText1() {
        return depositFeeText1;
    }

    public void setDepositFeeText1(String depositFeeText1) {
        this.depositFeeText1 = depositFeeText1;
    }

    public String getAdditionalExplanatoryText() {
        return additionalExplanatoryText;
    }

    /**
     * Like every setter here, this stores the value as given, and passing null returns the text to
     * its unset state.
     */
    public void setAdditionalExplanatoryText(String additionalExplanatoryText) {
        this.additionalExplanatoryText = additionalExplanatoryText;
    }

}
