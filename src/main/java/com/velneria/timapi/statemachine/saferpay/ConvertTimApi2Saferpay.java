/*
 * Converts TIM API data into Saferpay protocol request objects: the request header, amounts,
 * payments, refunds, aliases and references. Amounts are rescaled to the currency's minor units,
 * and order IDs come from merchant options. Reference strings are parsed as
 * SixTransactionReference values and reduced to a bare Saferpay transaction ID. That ID is taken
 * either from a Saferpay-type reference with special source and acquirer 0, as built by
 * ConvertSaferpay2TimApi.createTransactionInformation, or from the part after the first 16
 * characters of a combined reference. All methods are static and keep no state.
 */
package com.velneria.timapi.statemachine.saferpay;

import com.velneria.timapi.MerchantOption;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.TransactionData;
import com.velneria.timapi.backends.SixTransactionReference;
import com.velneria.timapi.constants.MerchantOptionType;
import com.velneria.timapi.protocol.constants.saferpay.SpecVersion;
import com.velneria.timapi.protocol.saferpay.Alias;
import com.velneria.timapi.protocol.saferpay.Amount;
import com.velneria.timapi.protocol.saferpay.CaptureReference;
import com.velneria.timapi.protocol.saferpay.Payment;
import com.velneria.timapi.protocol.saferpay.PaymentMeans;
import com.velneria.timapi.protocol.saferpay.Refund;
import com.velneria.timapi.protocol.saferpay.RequestHeader;
import com.velneria.timapi.protocol.saferpay.TransactionReference;

import java.math.BigDecimal;
import java.util.List;

public class ConvertTimApi2Saferpay {

    /**
     * Uses the V1_27 spec version constant; the customer ID setting is parsed as a long, so a null
     * or non-numeric setting throws NumberFormatException.
     */
    public static RequestHeader createRequestHeader(Terminal terminal) {
        RequestHeader requestHeader = new RequestHeader();
        requestHeader.setSpecVersion(SpecVersion.V1_27.value);
        requestHeader.setCustomerId(Long.parseLong(terminal.getSettings().getSaferpayCustomerId()));
        return requestHeader;
    }
    
    public static Amount convertAmount(com.velneria.timapi.Amount amount) {
        Amount saferpayAmount = new Amount();
        saferpayAmount.setCurrencyCode(amount.getCurrency().code);
        // With equal exponents the amount is already in minor units and is copied as is. Otherwise
        // 12345 with exponent 3 in a currency with exponent 2 is 12.345, which rounds half even to
        // 12.34 and gives "1234"; 5 with exponent 0 becomes 5.00 and gives "500".
        if (amount.getExponent() == amount.getCurrency().exponent) {
            saferpayAmount.setValue(Long.toString(amount.getAmount()));
        } else {
            // The BigDecimal is built with the amount exponent as its scale and rescaled to the
            // currency exponent, for example from 3 to 2 decimals, rounding half even. The unscaled
            // value is then the amount in minor units of the currency.
            saferpayAmount.setValue(Long.toString(BigDecimal.valueOf(amount.getAmount(), amount.getExponent()).setScale(amount.getCurrency().exponent,
                                                                                              BigDecimal.ROUND_HALF_EVEN).unscaledValue().longValue()));
        }
        return saferpayAmount;
    }
    
    public static Amount convertAmountOrNull(com.velneria.timapi.Amount amount) {
        return amount != null ? convertAmount(amount) : null;
    }
    
    public static Payment createPayment(List<MerchantOption> options, com.velneria.timapi.Amount saferpayAmount) {
        Payment payment = new Payment();
        payment.setAmount(convertAmount(saferpayAmount));
        payment.setOrderId(orderIdFromMerchantOptions(options));
        return payment;
    }
     
    /**
     * Returns the value of the first ADDITIONAL_MERCHANT_DATA option and ignores later ones; the
     * result is null when none exists, and the list itself must be non-null.
     */
    public static String orderIdFromMerchantOptions(List<MerchantOption> options) {
        for (MerchantOption opt : options) {
            if (opt.getType() == MerchantOptionType.ADDITIONAL_MERCHANT_DATA) {
                return opt.getValue();
            }
        }
        return null;
    }
    
    /**
     * The payment means carry only an alias, so a transaction without a Saferpay alias makes
     * createAlias throw IllegalArgumentException.
     */
    public static PaymentMeans createPaymentMeans(TransactionData trxData) {
        PaymentMeans paymentMeans = new PaymentMeans();
        paymentMeans.setAlias(createAlias(trxData.getSaferpayAlias()));
        return paymentMeans;
     }
    
    public static Refund createRefund(List<MerchantOption> options, com.velneria.timapi.Amount saferpayAmount) {
        Refund refund = new Refund();
        refund.setAmount(convertAmount(saferpayAmount));
        refund.setOrderId(orderIdFromMerchantOptions(options));
        return refund;
     }
    
    public static Alias createAlias(String id) {
        if (id == null) {
            throw new IllegalArgumentException("alias is null");
        }
        Alias alias = new Alias();
        alias.setId(id);
        return alias;
    }

    /**
     * For any other reference form the transaction ID is left unset. In the combined case a
     * reference part shorter than 16 characters makes substring throw.
     */
    public static TransactionReference createTransactionReference(String reference) {
        TransactionReference trxRef = new TransactionReference();
        SixTransactionReference sixRef = new SixTransactionReference(reference);
        if (sixRef.getSourceID() == SixTransactionReference.SourceID.SOURCE_SPECIAL && sixRef.getAcqID() == 0L
            && sixRef.getRefType() == SixTransactionReference.ReferenceType.REFTYPE_SAFERPAY) {
            trxRef.setTransactionId(sixRef.getReference());
        } else if (sixRef.getRefType() == SixTransactionReference.ReferenceType.REFTYPE_COMBINED) {
            trxRef.setTransactionId(sixRef.getReference().substring(16));
        }
        return trxRef;
    }

    /**
     * Uses the same selection as createTransactionReference but fills a capture reference.
     */
    public static CaptureReference createCaptureReference(String reference) {
        CaptureReference captRef = new CaptureReference();
        SixTransactionReference sixRef = new SixTransactionReference(reference);
        if (sixRef.getSourceID() == SixTransactionReference.SourceID.SOURCE_SPECIAL && sixRef.getAcqID() == 0L
            && sixRef.getRefType() == SixTransactionReference.ReferenceType.REFTYPE_SAFERPAY) {
            captRef.setTransactionId(sixRef.getReference());
        } else if (sixRef.getRefType() == SixTransactionReference.ReferenceType.REFTYPE_COMBINED) {
            captRef.setTransactionId(sixRef.getReference().substring(16));
        }
        return captRef;
    }
    
    /**
     * Turns a combined reference into a reference number reference built from the part
     * after the first 16 characters; any other reference is returned unchanged.
     */
    public static String sanitizeReference(String refNum) {
        // Source and acquirer are kept, and the part after 16 characters is parsed as a long and
        // printed again. Leading zeros are therefore dropped, e.g. "000123" becomes "123", and a
        // non-numeric part throws NumberFormatException.
        SixTransactionReference sixRef = new SixTransactionReference(refNum);
        if (sixRef.getRefType() == SixTransactionReference.ReferenceType.REFTYPE_COMBINED) {
            return new SixTransactionReference(sixRef.getSourceID(), 
                    sixRef.getAcqID(),
                    SixTransactionReference.ReferenceType.REFTYPE_REF_NUM, 
                    Long.toString(Long.parseLong(sixRef.getReference().substring(16))))
                .toString();
        }
        return refNum;
    }
}
