/*
 * Carries the data of one voucher printout in mutable fields whose getters and setters Lombok
 * generates: the deposited rows, the total and currency, identifiers and texts, two display flags
 * and the rendered bitmaps. Nothing is computed here; callers fill the fields and read them back
 * when they print.
 */
package com.torlarex.velrabex.printer.model;

import android.graphics.Bitmap;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Everything one printed voucher carries: the deposited items and total, the voucher code and its
 * QR code, the ticket texts of the layout and the rendered bitmaps.
 */
@Getter
@Setter
public class VoucherPrintJob {

    private List<DepositItem> depositItems;
    /**
     * Stored as set: it is never summed from the depositItems rows here, so keeping the two
     * consistent is up to the caller.
     */
    private double totalMoney;
    private String currencySymbol;
    private String printTime;
    private String orderId;
    private String voucherId;
    private String writeOffNumberMark;
    private String qrCode;
    private String desc;
    private String desc2;
    private String sn;
    private String address;
    private String site;
    private String itemText;
    /**
     * Lombok builds the accessors from the field name as it stands, giving getDSRText and
     * setDSRText.
     */
    private String DSRText;
    private String pointsText;
    /**
     * For boolean fields Lombok generates is-getters, so these read as isDisplayDSR and
     * isDisplayPoint.
     */
    private boolean displayDSR;
    private boolean displayPoint;
    private String remark;
    private String additionalExplanatoryText;
    private List<TicketTextBlock> additionalExplanatoryList;
    private List<TicketTextBlock> additionalExplanatoryList2;
    /** The rendered ticket (top part). */
    private Bitmap bitmap;
    /** The rendered bottom part (e.g. a refund QR), printed after the ticket. */
    private Bitmap bottomBitmap;

    /** One voucher row: the item, how many, the unit price and the row amount. */
    @Getter
    @Setter
    public static class DepositItem {

        private String itemName;
        private Integer itemQuantity;
        private Double itemPrice;
        private Double itemAmount;

        /**
         * The primitive arguments are boxed into the Integer and Double fields, so a row built
         * here never holds null; only the setters can store null.
         */
        public DepositItem(String itemName, int itemQuantity, double itemPrice, double itemAmount) {
            this.itemName = itemName;
            this.itemQuantity = itemQuantity;
            this.itemPrice = itemPrice;
            this.itemAmount = itemAmount;
        }
    }
}
