/*
 * Converts Saferpay protocol objects (amounts, DCC data, time stamps and payment means) into TIM
 * API value objects, and assembles the receipt item lists for a transaction, a balance and an
 * activation. Every method is static and keeps no state. Each "OrNull" variant returns null for
 * null input and otherwise delegates to its plain counterpart, which expects a non-null argument.
 * Decimal strings from DCC data pass through parseDecToMantExp to become mantissa and exponent
 * pairs. createTransactionInformation builds a reference with the same source, acquirer and type
 * values that ConvertTimApi2Saferpay.createTransactionReference tests for when it extracts the
 * Saferpay transaction ID again.
 */
package com.velneria.timapi.statemachine.saferpay;

import com.velneria.timapi.Amount;
import com.velneria.timapi.AmountDcc;
import com.velneria.timapi.CardData;
import com.velneria.timapi.ReceiptItem;
import com.velneria.timapi.ReceiptItems;
import com.velneria.timapi.TimeDate;
import com.velneria.timapi.TransactionInformation;
import com.velneria.timapi.backends.SixTransactionReference;
import com.velneria.timapi.constants.Currency;
import com.velneria.timapi.constants.Cvm;
import com.velneria.timapi.constants.MerchantAction;
import com.velneria.timapi.constants.PosEntryMode;
import com.velneria.timapi.constants.ReceiptItemType;
import com.velneria.timapi.constants.ReceiptType;
import com.velneria.timapi.constants.Recipient;
import com.velneria.timapi.protocol.saferpay.Card;
import com.velneria.timapi.protocol.saferpay.Dcc;
import com.velneria.timapi.protocol.saferpay.PaymentMeans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConvertSaferpay2TimApi {

    /**
     * The private constructor keeps the class from being instantiated, so it is used only through
     * its static methods.
     */
    private ConvertSaferpay2TimApi() {
    }

    static Amount convertAmountOrNull(com.velneria.timapi.protocol.saferpay.Amount saferpayAmount) {
        return saferpayAmount != null ? convertAmount(saferpayAmount) : null;
    }

    /**
     * The Saferpay value is a string of integer minor units parsed with Long.parseLong, so a
     * non-numeric or empty value throws NumberFormatException; the currency is looked up by its
     * code.
     */
    static Amount convertAmount(com.velneria.timapi.protocol.saferpay.Amount saferpayAmount) {
        return new Amount(Long.parseLong(saferpayAmount.getValue()),
                          Currency.withCode(saferpayAmount.getCurrencyCode()));
    }

    static AmountDcc convertAmountDccOrNull(Dcc dcc) {
        return dcc != null ? convertAmountDcc(dcc) : null;
    }

    /**
     * Payer amount and currency come from the DCC payer amount, which must be present. Exchange
     * rate and markup are each split into mantissa and exponent, e.g. a rate "1.0825" becomes
     * mantissa 10825 and exponent 4. The rate exponent is narrowed to int while the markup
     * exponent is passed as a long, and the remaining constructor arguments are zeros and nulls.
     */
    static AmountDcc convertAmountDcc(Dcc dcc) {
        long[] exchangerate = parseDecToMantExp(dcc.getExchangeRate());
        long[] markup = parseDecToMantExp(dcc.getMarkup());
        return new AmountDcc(Long.parseLong(dcc.getPayerAmount().getValue()),
                             Currency.withCode(dcc.getPayerAmount().getCurrencyCode()),
                             exchangerate[0],
                             (int) exchangerate[1],
                             markup[0],
                             markup[1],
                             0,
                             0,
                             null,
                             null);
    }
    
    /**
     * convert decimal string value to mantissa and exponent value
     * @param value
     * @return array with mantissa at first and exponent at 2nd position
     */
    public static long[] parseDecToMantExp(String value) {
        // A null input yields mantissa 0 and exponent 0, so an absent DCC rate or markup converts
        // to zero instead of failing.
        if (value == null) {
            return new long[] {0,0};
        }
        long mant = 0;
        int exp = 0;
        boolean comma = false;
        // Digits are appended to the mantissa in order, and once a '.' has been seen each further
        // digit raises the exponent by one. For "2.50%" the loop stops at '%' with mantissa 250
        // and exponent 2, meaning 250 × 10^-2. Any character other than a digit, '.' or '%' is
        // skipped without changing either value.
        for (int i = 0; i < value.length(); i++) {
            char digit = value.charAt(i);
            if (digit == '%') { // Markup could have a "%" at the end ...
                break;
            } else if (digit == '.') {
                comma = true;
                continue;
            } else if (digit < '0' || digit > '9') {
                continue;
            }
            // Shift and add
            digit -= '0';                      // numeric value of the digit character
            mant = mant * 10 + digit;
            if (comma == true) {
                exp++;
            }
        }
        return new long[] {mant, exp};
    }
    
    /**
     * Copies the six fields one to one, so the month keeps whatever numbering the protocol object
     * uses; the receipt methods below add one to it when printing.
     */
    public static TimeDate convertTimeDate(com.velneria.timapi.protocol.TimeDate timeDate) {
        return new TimeDate(timeDate.getYear(),
                            timeDate.getMonth(),
                            timeDate.getDay(),
                            timeDate.getHour(),
                            timeDate.getMinute(),
                            timeDate.getSecond());
    }

    public static TimeDate convertTimeDateOrNull(com.velneria.timapi.protocol.TimeDate timeDate) {
        return timeDate != null ? convertTimeDate(timeDate) : null;
    }

    /**
     * Only the card part supplies number and expiry, so without a card both stay null and only the
     * brand can be filled.
     */
    public static CardData convertCardData(PaymentMeans means) {

        TimeDate expiry = null;
        String panx = null;
        String pan = null;
        Card card = means.getCard();
        if (card != null) {
            card = means.getCard();
            // The same masked number fills both the PAN and the printable PAN arguments of
            // CardData.
            pan = card.getMaskedNumber();
            panx = pan;
            // The expiry carries only year and month, with day and time fields set to 0;
            // intValue() needs both expiry values to be non-null whenever a card is present.
            expiry = new TimeDate(card.getExpYear().intValue(),
                                  card.getExpMonth().intValue(),
                                  0,
                                  0,
                                  0,
                                  0);
        }

        // The brand name fills two constructor arguments; the entry mode is always e-commerce and
        // the list and map arguments are fresh empty collections.
        String brandString = means.getBrand() != null ? means.getBrand().getName() : null;

        // convert to CardData
        return new CardData(
                PosEntryMode.ECOMMERCE,
                null,
                null,
                null,
                pan,
                panx,
                null,
                0,
                expiry,
                brandString,
                brandString,
                new ArrayList<>(),
                new HashMap<>(),
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null);
    }
    
    public static CardData convertCardDataOrNull(PaymentMeans means){
        return means != null ? convertCardData(means) : null;
    }
    
    /**
     * The transaction ID is used twice. The first ID is "01", eleven zeros and the ID, so "X9"
     * gives "0100000000000X9". The reference is built from special source, acquirer 0 and the
     * Saferpay type, the exact combination createTransactionReference recognises to recover the ID
     * unchanged. time must be non-null because convertTimeDate is called directly.
     */
    public static TransactionInformation createTransactionInformation(com.velneria.timapi.protocol.TimeDate time, String transactionID){
        return new TransactionInformation(
                PosEntryMode.ECOMMERCE,
                Cvm.NO_CVM,
                MerchantAction.NONE,
                null,
                convertTimeDate(time),
                null,
                null,
                0,
                null,
                null,
                // "01", zero sequence count (11 digits), transaction ID
                String.format("01%011d%s", 0, transactionID), 
                new SixTransactionReference(SixTransactionReference.SourceID.SOURCE_SPECIAL,
                                            0,
                                            SixTransactionReference.ReferenceType.REFTYPE_SAFERPAY,
                                            transactionID).toString(),
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null);
    } 

    /**
     * Items for one recipient are added in a fixed order: amount block, DCC block, card block,
     * time block, then sequence counter and terminal ID. Each block is skipped when its input is
     * null, but the last two items are always added, even when sequenceNumber or terminalId is
     * null.
     */
    public static ReceiptItems createReceiptItems(ReceiptType receiptType,
            Recipient recipient,
            String terminalId,
            com.velneria.timapi.protocol.saferpay.Amount amount,
            Dcc dcc,
            String sequenceNumber,
            com.velneria.timapi.protocol.TimeDate time,
            PaymentMeans means) {

        List<ReceiptItem> receiptItems = new ArrayList<>();
        
        if (amount != null) {
            // The amount text is the raw minor-unit string, and the currency code and exponent let
            // the receipt place the decimal point, e.g. value "1250" with exponent 2 reads as
            // 12.50.
            Currency currency = Currency.withCode(amount.getCurrencyCode());    
            receiptItems.add(new ReceiptItem(ReceiptItemType.AMOUNT,
                    recipient,
                    formatAmount(amount)));
            receiptItems.add(new ReceiptItem(ReceiptItemType.CURRENCY,
                    recipient,
                    currency.code));
            receiptItems.add(new ReceiptItem(ReceiptItemType.EXPONENT,
                    recipient,
                    String.format("%d", currency.exponent)));
        }
        
        // The DCC block needs the payer amount, while rate and markup inside it are optional.
        if(dcc != null && dcc.getPayerAmount() != null) {
            Currency currency = Currency.withCode(dcc.getPayerAmount().getCurrencyCode());
            receiptItems.add(new ReceiptItem(ReceiptItemType.AMOUNT_DCC,
                    recipient,
                    dcc.getPayerAmount().getValue()));
            receiptItems.add(new ReceiptItem(ReceiptItemType.CURRENCY_DCC,
                    recipient,
                    currency.code));
            receiptItems.add(new ReceiptItem(ReceiptItemType.EXPONENT_DCC,
                    recipient,
                    String.format("%d", currency.exponent)));
            if (dcc.getExchangeRate() != null) {
                // In effect the rate item is added whenever the rate string is non-empty; '%' is
                // removed and surrounding whitespace trimmed, so " 3.5% " prints as "3.5".
                if (!dcc.getExchangeRate().isEmpty() || "0".equals(dcc.getExchangeRate())) {
                    String str = dcc.getExchangeRate().replace("%", "").trim();
                    receiptItems.add(new ReceiptItem(ReceiptItemType.RATE_DCC,
                            recipient,
                            str));
                }
            }
            // The markup follows the same rule, so "2.5%" prints as "2.5".
            if (dcc.getMarkup() != null) {
                if (!dcc.getMarkup().isEmpty()|| "0".equals(dcc.getMarkup())) {
                    String str = dcc.getMarkup().replace("%", "").trim();
                    receiptItems.add(new ReceiptItem(ReceiptItemType.MARKUP_DCC,
                            recipient,
                            str));
                }
            }
        }
        
        if (means != null) {
            if (means.getBrand() != null) {
                receiptItems.add(new ReceiptItem(ReceiptItemType.BRAND_NAME,
                        recipient,
                        means.getBrand().getName()));
            }
            Card card = means.getCard();
            if (card != null) {
                receiptItems.add(new ReceiptItem(ReceiptItemType.CARD_EXPIRY_DATE,
                        recipient,
                        String.format("%02d/%02d", card.getExpMonth(), (card.getExpYear() % 100))));
                receiptItems.add(new ReceiptItem(ReceiptItemType.CARD_NUMBER_PRINTABLE_CARDHOLDER,
                        recipient,
                        card.getMaskedNumber()));
            }
        }
        // The date prints as day.month.year with getMonth() + 1, so a stored month of 0 prints as
        // "01"; day 5 and month 2 give "05.03." followed by the four-digit year.
        if (time != null) {
            receiptItems.add(new ReceiptItem(ReceiptItemType.TIME_STAMP_DATE,
                    recipient,
                    String.format("%02d.%02d.%04d", time.getDay(), time.getMonth() + 1, time.getYear())));
            receiptItems.add(new ReceiptItem(ReceiptItemType.TIME_STAMP_TIME,
                    recipient,
                    String.format("%02d:%02d:%02d", time.getHour(), time.getMinute(), time.getSecond())));
        }
        receiptItems.add(new ReceiptItem(ReceiptItemType.TRX_SEQ_CNT,
                recipient,
                sequenceNumber));
        receiptItems.add(new ReceiptItem(ReceiptItemType.TRM_ID,
                recipient,
                terminalId));
        return new ReceiptItems(receiptType, receiptItems);
    }

    /**
     * The merchant receipt holds only the receipt time and terminal ID and is typed PURCHASE;
     * receiptDate must be non-null, and its month is likewise printed plus one.
     */
    public static ReceiptItems createReceiptItemsBalance(String terminalId, TimeDate receiptDate) {

        // Time e.g. ReceiptItemType.TIME_STAMP_DATE dd.mm.yyyy
        List<ReceiptItem> lst = new ArrayList<>();
        lst.add(new ReceiptItem(ReceiptItemType.TIME_STAMP_DATE,
                Recipient.MERCHANT,
                String.format("%02d.%02d.%04d",
                        receiptDate.getDay(),
                        receiptDate.getMonth() + 1,
                        receiptDate.getYear())));
        lst.add(new ReceiptItem(ReceiptItemType.TIME_STAMP_TIME,
                Recipient.MERCHANT,
                String.format("%02d:%02d:%02d",
                        receiptDate.getHour(),
                        receiptDate.getMinute(),
                        receiptDate.getSecond())));
        // TRM_ID
        lst.add(new ReceiptItem(ReceiptItemType.TRM_ID, Recipient.MERCHANT, terminalId));
        return new ReceiptItems(ReceiptType.PURCHASE, lst);
    }

    /**
     * Same three items as the balance receipt, followed by the activation ID printed in decimal.
     */
    public static ReceiptItems createReceiptItemsActivate(String terminalId, TimeDate receiptDate, int actId) {

        // Time e.g. ReceiptItemType.TIME_STAMP_DATE dd.mm.yyyy
        List<ReceiptItem> lst = new ArrayList<>();
        lst.add(new ReceiptItem(ReceiptItemType.TIME_STAMP_DATE,
                Recipient.MERCHANT,
                String.format("%02d.%02d.%04d",
                        receiptDate.getDay(),
                        receiptDate.getMonth() + 1,
                        receiptDate.getYear())));
        lst.add(new ReceiptItem(ReceiptItemType.TIME_STAMP_TIME,
                Recipient.MERCHANT,
                String.format("%02d:%02d:%02d",
                        receiptDate.getHour(),
                        receiptDate.getMinute(),
                        receiptDate.getSecond())));
        // TRM_ID
        lst.add(new ReceiptItem(ReceiptItemType.TRM_ID, Recipient.MERCHANT, terminalId));
        lst.add(new ReceiptItem(ReceiptItemType.ACT_ID, Recipient.MERCHANT, Integer.toString(actId)));
        return new ReceiptItems(ReceiptType.PURCHASE, lst);
    }

    /**
     * Returns the Saferpay value string unchanged, so receipt amounts appear in minor units
     * without a decimal separator.
     */
    public static String formatAmount(com.velneria.timapi.protocol.saferpay.Amount saferpayAmount) {
        return saferpayAmount.getValue();
    }
}
