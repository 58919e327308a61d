/*
 * Carries the finished values for one printed voucher. Lombok generates a getter and a setter for
 * every field, and nothing here computes or checks those values.
 */
package caltevex.velrabex.base.entity;

import android.graphics.Bitmap;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * What a voucher (receipt) shows: logos, texts of the print template, the deposited items and
 * their total, the write-off code and its QR code.
 */
@Getter
@Setter
public class AIBottlePrintEntity {
    private Bitmap bitmap;
    private Bitmap bottomBitmap;
    private String sn;
    private String site;
    private String address;
    private String printTime;
    private String desc;
    private String desc2;
    private String itemText;
    private String currencySymbol;
    private List<DepositItem> depositItems;
    /**
     * totalMoney is a separate field. Nothing here sums the depositItems amounts into it, so the
     * two agree only if the caller sets them that way.
     */
    private double totalMoney;
    /**
     * Lombok names this boolean's getter isDisplayDSR. DSRText is kept even when the flag is
     * false.
     */
    private boolean displayDSR;
    private String DSRText;
    private boolean displayPoint;
    private String pointsText;
    private String remark;
    private String additionalExplanatoryText;
    private String voucherId;
    private String writeOffNumberMark;
    private String qrCode;

    /**
     * One line of the voucher: items of a kind, their unit price and amount.
     */
    @Getter
    public static class DepositItem {
        /**
         * The fields are final and have only getters, so an item cannot change after construction.
         * amount is passed in rather than computed from count and price: 3 items at 0.25 are not
         * turned into 0.75 here.
         */
        private final String name;
        private final int count;
        private final double price;
        private final double amount;

        public DepositItem(String name, int count, double price, double amount) {
            this.name = name;
            this.count = count;
            this.price = price;
            this.amount = amount;
        }
    }
}
