/*
 * Builds Omnichannel request pieces from TIM API values. One is an AmountOfMoney rescaled to the
 * currency's minor units; the other is a References object that carries only the merchant
 * reference. Each call creates a new object.
 */
package com.velneria.timapi.statemachine.ogone;

import com.velneria.timapi.Amount;
import com.velneria.timapi.protocol.ogone.AmountOfMoney;
import com.velneria.timapi.protocol.ogone.References;

import java.math.BigDecimal;

/** Converts TIM API values to Omnichannel (Ogone) request objects. */
public class ConvertTimApi2Ogone {

    /** The amount in the currency's minor units, as the Omnichannel API takes it. */
    public static AmountOfMoney convertAmount(Amount amount) {
        AmountOfMoney amountOfMoney = new AmountOfMoney();
        amountOfMoney.setCurrencyCode(amount.getCurrency().code);
        // The amount and its currency are dereferenced, so neither may be null. When the exponents
        // differ, the value is rescaled and rounded half-even: 12345 with exponent 3 in a currency
        // with exponent 2 gives 12.345, then 1234.5, then 1234.
        if (amount.getExponent() == amount.getCurrency().exponent) {
            amountOfMoney.setAmount(amount.getAmount());
        } else {
            amountOfMoney.setAmount(new BigDecimal(amount.getAmount()).movePointLeft(amount.getExponent())
                    .movePointRight(amount.getCurrency().exponent).setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        }
        return amountOfMoney;
    }

    public static References convertReference(String merchantReference) {
        References references = new References();
        references.setMerchantReference(merchantReference);
        return references;
    }
}
