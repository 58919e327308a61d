/*
 * Turns parts of an Omnichannel answer into TIM API objects: amounts, transaction information,
 * card data and receipt items. All methods are static and keep no state. A null at any nested
 * level gives a null result or leaves an item out, so callers may pass partial answers. The one
 * exception is an expiry date whose four characters are not digits, which makes parseInt throw.
 * Card data comes from the GetPayment answer stored on an OgoneTransaction, reached through a
 * private helper that walks its nested output.
 */
package com.velneria.timapi.statemachine.ogone;

import com.velneria.timapi.Amount;
import com.velneria.timapi.CardData;
import com.velneria.timapi.ReceiptItem;
import com.velneria.timapi.ReceiptItems;
import com.velneria.timapi.TimeDate;
import com.velneria.timapi.TransactionInformation;
import com.velneria.timapi.backends.BackendOgone.OgoneTransaction;
import com.velneria.timapi.backends.SixTransactionReference;
import com.velneria.timapi.constants.Currency;
import com.velneria.timapi.constants.Cvm;
import com.velneria.timapi.constants.MerchantAction;
import com.velneria.timapi.constants.PosEntryMode;
import com.velneria.timapi.constants.ReceiptItemType;
import com.velneria.timapi.constants.ReceiptType;
import com.velneria.timapi.constants.Recipient;
import com.velneria.timapi.protocol.ogone.AmountOfMoney;
import com.velneria.timapi.protocol.ogone.Card;
import com.velneria.timapi.protocol.ogone.CardPaymentMethodSpecificOutput;
import com.velneria.timapi.protocol.ogone.PaymentOutput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Converts Omnichannel (Ogone) answers to TIM API values, in the same form as the Saferpay
 * backend does (ConvertSaferpay2TimApi).
 */
public class ConvertOgone2TimApi {

    /** The amount in the currency's minor units; null stays null. */
    public static Amount convertAmount(AmountOfMoney amountOfMoney) {
        if (amountOfMoney == null || amountOfMoney.getAmount() == null)
            return null;
        // Currency.withCode resolves the three-letter code; the long amount is passed through
        // unchanged, already in minor units.
        return new Amount(amountOfMoney.getAmount(), Currency.withCode(amountOfMoney.getCurrencyCode()));
    }

    /**
     * Builds e-commerce information with no CVM and no merchant action, so only the time and two
     * reference strings carry data. A null time gives a null TimeDate. Otherwise the protocol
     * TimeDate is copied field by field into the TIM API TimeDate.
     */
    public static TransactionInformation createTransactionInformation(com.velneria.timapi.protocol.TimeDate time, String transactionID) {
        // The first reference is "01" plus 0 padded to eleven digits plus the ID, so ID "ABC"
        // gives "0100000000000ABC". The second is a SixTransactionReference's toString, built from
        // the special source, number 0, the Saferpay reference type and the same ID.
        return new TransactionInformation(
                PosEntryMode.ECOMMERCE,
                Cvm.NO_CVM,
                MerchantAction.NONE,
                null,
                time != null ? new TimeDate(time.getYear(), time.getMonth(), time.getDay(), time.getHour(), time.getMinute(), time.getSecond()) : null,
                null,
                null,
                0,
                null,
                null,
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

    /** The card of the stored GetPayment answer; null when there is none. */
    public static CardData convertCardData(OgoneTransaction transaction) {
        // Any missing level of the stored GetPayment answer yields null here, so there is no card
        // data at all.
        Card card = card(transaction);
        if (card == null)
            return null;
        String pan = card.getCardNumber();
        TimeDate expiry = null;
        String exp = card.getExpiryDate();
        // The expiry is read as MMYY: "0927" gives month 9 of year 2027, with day and time set to
        // 0. Strings of any other length leave expiry null.
        if (exp != null && exp.length() == 4)
            expiry = new TimeDate(2000 + Integer.parseInt(exp.substring(2)), Integer.parseInt(exp.substring(0, 2)), 0, 0, 0, 0);
        // The same PAN fills two CardData fields, and the list and map arguments start empty
        // rather than null.
        return new CardData(
                PosEntryMode.ECOMMERCE,
                null,
                null,
                null,
                pan,
                pan,
                null,
                0,
                expiry,
                null,
                null,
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

    /**
     * Walks transaction, GetPayment answer, payment output, card-specific output and card,
     * returning null at the first missing link.
     */
    private static Card card(OgoneTransaction transaction) {
        if (transaction == null || transaction.responseGetPayment == null)
            return null;
        PaymentOutput output = transaction.responseGetPayment.getPaymentOutput();
        CardPaymentMethodSpecificOutput cardOutput = output != null ? output.getCardPaymentMethodSpecificOutput() : null;
        return cardOutput != null ? cardOutput.getCard() : null;
    }

    /** The receipt items of a transaction: amount, card, time and the host's references. */
    public static ReceiptItems createReceiptItems(ReceiptType receiptType, Card card, AmountOfMoney amountOfMoney,
                                                  String hostTrxId, String trxLogNumId, TimeDate time) {
        // Every item on this receipt goes to both recipients.
        Recipient recipient = Recipient.BOTH;
        List<ReceiptItem> receiptItems = new ArrayList<>();
        // With no amount, the amount, currency and exponent items are all left out. The currency
        // item holds the raw code even when withCode cannot resolve it, but the exponent item
        // needs a resolved currency.
        if (amountOfMoney != null && amountOfMoney.getAmount() != null) {
            Currency currency = Currency.withCode(amountOfMoney.getCurrencyCode());
            receiptItems.add(new ReceiptItem(ReceiptItemType.AMOUNT, recipient, Long.toString(amountOfMoney.getAmount())));
            receiptItems.add(new ReceiptItem(ReceiptItemType.CURRENCY, recipient, amountOfMoney.getCurrencyCode()));
            if (currency != null)
                receiptItems.add(new ReceiptItem(ReceiptItemType.EXPONENT, recipient, String.format("%d", currency.exponent)));
        }
        if (card != null) {
            // Expiry "0927" is printed as "09/27". Other lengths add no expiry item, but the card
            // number is still added.
            if (card.getExpiryDate() != null && card.getExpiryDate().length() == 4)
                receiptItems.add(new ReceiptItem(ReceiptItemType.CARD_EXPIRY_DATE, recipient,
                        card.getExpiryDate().substring(0, 2) + "/" + card.getExpiryDate().substring(2)));
            receiptItems.add(new ReceiptItem(ReceiptItemType.CARD_NUMBER_PRINTABLE_CARDHOLDER, recipient, card.getCardNumber()));
        }
        if (time != null) {
            receiptItems.add(new ReceiptItem(ReceiptItemType.TIME_STAMP_DATE, recipient, time.toStringReceiptDate()));
            receiptItems.add(new ReceiptItem(ReceiptItemType.TIME_STAMP_TIME, recipient, time.toStringReceiptTime()));
        }
        // The reference item is always added, even when hostTrxId is null, while the sequence
        // counter below is added only when present.
        receiptItems.add(new ReceiptItem(ReceiptItemType.TRX_REF_NUM, recipient, hostTrxId));
        if (trxLogNumId != null)
            receiptItems.add(new ReceiptItem(ReceiptItemType.TRX_SEQ_CNT, recipient, trxLogNumId));
        // The list is built in this order: amount, currency, exponent, expiry, card number, date,
        // time, reference, sequence counter.
        return new ReceiptItems(receiptType, receiptItems);
    }
}
