/*
 * Holds the result data of a mobile top-up: card expiry date, brand name, serial number, refill
 * code and print data, set once by the constructor and only read back through getters.
 */
package com.velneria.timapi;

public class MobileTopupData {

    private TimeDate cardExpiryDate;
    private String brandName;
    private String mobileTopupSerialNumber;
    private String mobileTopupRefillCode;
    private PrintData printData;

    /**
     * Stores each argument as given with no checks, so any of them may be null and the matching
     * getter then returns null.
     */
    public MobileTopupData(TimeDate cardExpiryDate, String brandName,
                           String mobileTopupSerialNumber,
                           String mobileTopupRefillCode, PrintData printData) {
        this.cardExpiryDate = cardExpiryDate;
        this.brandName = brandName;
        this.mobileTopupSerialNumber = mobileTopupSerialNumber;
        this.mobileTopupRefillCode = mobileTopupRefillCode;
        this.printData = printData;
    }

    //Getters
    public TimeDate getCardExpiryDate() {
        return cardExpiryDate;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getMobileTopupSerialNumber() {
        return mobileTopupSerialNumber;
    }

    public String getMobileTopupRefillCode() {
        return mobileTopupRefillCode;
    }

    public PrintData getPrintData() {
        return printData;
    }
}
