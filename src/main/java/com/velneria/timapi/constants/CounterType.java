/*
 * SHIFT or BALANCE; CollectBalanceResponses passes the caller's choice into Counters unchanged.
 */
package com.velneria.timapi.constants;

public enum CounterType {

    SHIFT,

    BALANCE

}
