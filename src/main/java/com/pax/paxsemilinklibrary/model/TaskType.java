/*
 * Names the string keys for terminal tasks such as payments, pre-authorisation steps, settlement,
 * card reader commands and device queries, grouped in an annotation type so String parameters can
 * be tagged with it. Each constant is implicitly public, static and final.
 */
package com.pax.paxsemilinklibrary.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * SOURCE retention means the annotation is not kept in class files, so it only guides tools and
 * readers; the constants are compile-time strings inlined where they are used.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface TaskType {


    String CHECK_BALANCE = "checkBalance";
    String VERIFYID = "verifyId";
    String REBOOT = "reboot";
    String SETTLEMENT = "settle";
    String LAST_TRANSACTION_INFO = "transactionInfo";
    String SALE = "sale";
    String REFUND = "refund";
    String PREAUTH = "preAuth";
    String PREAUTH_COMPLETE = "preAuthComplete";
    String PREAUTH_INCREASE = "preAuthIncrease";
    String PREAUTH_CANCEL = "preAuthCancel";
    String CANCEL = "cancel";
    String DETECT_CARD = "detectCard";
    String M1_READ = "mifareRead";
    String M1_WRITE = "mifareWrite";
    String PICC_CLOSE = "piccClose";
    String PICC_ISO_CMD = "piccIsoCommand";
    String ICC_DETECT = "iccDetect";
    String ICC_ISO_CMD = "iccIsoCommand";
    String ICC_CLOSE = "iccClose";
    String ACTIVE_PAYMENT = "activePayment";
    String REQUIRE_DATA = "requireData";
    String DEVICE_INFO = "deviceInfo";

}
