/*
 * Carries one page's status texts, status and page numbers, and option labels as a single mutable
 * object, with Lombok-generated getters and setters for every field.
 */
package com.torlarex.data.entity;

import lombok.Getter;
import lombok.Setter;

@Setter @Getter
public class StatusTextEntity {

    private String statusTitleText;

    private String statusContentText;

    private Integer status;

    private Integer currentPage;

    private String qrCodeText;

    private String mobileText;

    private String anonyouslyText;

    private String logo;

    private String donationModel;

    private String printReceipts;

    private String swipeCard;

    /**
     * Takes all eleven values in field order and assigns each one unchanged, so callers must match
     * that order; the Integer parameters also accept null.
     */
    public StatusTextEntity(String statusTitleText, String statusContentText, Integer status,
                            Integer currentPage, String qrCodeText,
                            String mobileText, String anonyouslyText, String logo, String donationModel, String printReceipts, String swipeCard) {
        this.statusTitleText = statusTitleText;
        this.statusContentText = statusContentText;
        this.status = status;
        this.currentPage = currentPage;
        this.qrCodeText = qrCodeText;
        this.mobileText = mobileText;
        this.anonyouslyText = anonyouslyText;
        this.logo = logo;
        this.donationModel = donationModel;
        this.printReceipts = printReceipts;
        this.swipeCard = swipeCard;
    }


}
