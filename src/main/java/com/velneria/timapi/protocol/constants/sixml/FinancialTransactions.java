/*
 * Converts sets of financial transaction kinds in both directions between an EnumSet of the API
 * enum and the protocol's 32-bit integer mask. Each of the 30 kinds is given its own single bit.
 * One map goes from enum to bit and the other from bit to enum, and both are filled once when the
 * class loads. The set-to-int convert ORs together the bits of all members, and the int-to-set
 * convert walks every known bit and adds the kind whose bit is set in the mask. Adding a kind
 * therefore needs a matching put in each static block, using an unused single bit.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public final class FinancialTransactions {

  /**
   * The class is used only through its static convert methods, so it is never instantiated.
   */
  private FinancialTransactions() {}

  /**
   * Bit values are not listed in ascending order. The lowest unassigned bit is 0x00001000, and the
   * sign bit 0x80000000 is also unassigned, so every encoded mask is non-negative.
   */
  private static final Map<com.velneria.timapi.constants.FinancialTransactions, Integer> timApi2Protocol = new HashMap<>();

  static {
    timApi2Protocol.put(com.velneria.timapi.constants.FinancialTransactions.PURCHASE, 0x00000001);
    timApi2Protocol.put(com.velneria.timapi.constants.FinancialTransactions.CREDIT, 0x00000002);
    timApi2Protocol.put(com.velneria.timapi.constants.FinancialTransactions.REVERSAL, 0x00000004);
    timApi2Protocol.put(com.velneria.timapi.constants.FinancialTransactions.COMMIT, 0x00000020);
    timApi2Protocol.put(com.velneria.timapi.constants.FinancialTransactions.ROLLBACK, 0x00000040);
    timApi2Protocol.put(com.velneria.timapi.constants.FinancialTransactions.PRE_AUTHORIZATION, 0x00000008);
    timApi2Protocol.put(com.velneria.timapi.constants.FinancialTransactions.FINALIZE_PURCHASE, 0x00000800);
    timApi2Protocol.put(com.velneria.timapi.constants.FinancialTransactions.AMT_ADJUSTMENT, 0x00100000);
    timApi2Protocol.put(com.velneria.timapi.constants.FinancialTransactions.DEBT_RECOVERY, 0x10000000);
    timApi2Protocol.put(com.velneria.timapi.constants.FinancialTransactions.CASH_ADVANCE, 0x00000010);
    timApi2Protocol.put(com.velneria.timapi.constants.FinancialTransactions.PURCHASE_FORCED_ACCEPTANCE, 0x00002000);
    timApi2Protocol.put(com.velneria.timapi.constants.FinancialTransactions.PURCHASE_WITH_CASHBACK, 0x00004000);
    timApi2Protocol.put(com.velneria.timapi.constants.FinancialTransactions.PURCHASE_PHONE_AUTHORIZED, 0x00008000);
    timApi2Protocol.put(com.velneria.timapi.constants.FinancialTransactions.PURCHASE_PHONE_ORDERED, 0x00200000);
    timApi2Protocol.put(com.velneria.timapi.constants.FinancialTransactions.PURCHASE_MAIL_ORDERED, 0x00400000);
    timApi2Protocol.put(com.velneria.timapi.constants.FinancialTransactions.GIRO, 0x00000080);
    timApi2Protocol.put(com.velneria.timapi.constants.FinancialTransactions.COMBINED, 0x00000100);
    timApi2Protocol.put(com.velneria.timapi.constants.FinancialTransactions.AUTHORIZE_CREDIT, 0x00000200);
    timApi2Protocol.put(com.velneria.timapi.constants.FinancialTransactions.AUTHORIZE_DEPOSIT, 0x00000400);
    timApi2Protocol.put(com.velneria.timapi.constants.FinancialTransactions.PURCHASE_RESERVATION, 0x00040000);
    timApi2Protocol.put(com.velneria.timapi.constants.FinancialTransactions.PURCHASE_RESERVATION_PHONE_AUTHORIZED, 0x00080000);
    timApi2Protocol.put(com.velneria.timapi.constants.FinancialTransactions.LOAD_VOUCHER, 0x00010000);
    timApi2Protocol.put(com.velneria.timapi.constants.FinancialTransactions.COLLECT_POINTS, 0x00020000);
    timApi2Protocol.put(com.velneria.timapi.constants.FinancialTransactions.ACTIVATE_CARD, 0x00800000);
    timApi2Protocol.put(com.velneria.timapi.constants.FinancialTransactions.LOAD, 0x01000000);
    timApi2Protocol.put(com.velneria.timapi.constants.FinancialTransactions.UNLOAD, 0x02000000);
    timApi2Protocol.put(com.velneria.timapi.constants.FinancialTransactions.FUNDING, 0x04000000);
    timApi2Protocol.put(com.velneria.timapi.constants.FinancialTransactions.REFUNDING, 0x08000000);
    timApi2Protocol.put(com.velneria.timapi.constants.FinancialTransactions.MOBILE_TOPUP_PURCHASE, 0x20000000);
    timApi2Protocol.put(com.velneria.timapi.constants.FinancialTransactions.MOBILE_TOPUP_REVERSAL, 0x40000000);
  }

  /**
   * Exact inverse of timApi2Protocol. Because each key is a single bit, the decoder's test (key &
   * mask) != 0 means exactly that this kind's bit is set.
   */
  private static final Map<Integer, com.velneria.timapi.constants.FinancialTransactions> protocol2TimApi = new HashMap<>();

  static {
    protocol2TimApi.put(0x00000001, com.velneria.timapi.constants.FinancialTransactions.PURCHASE);
    protocol2TimApi.put(0x00000002, com.velneria.timapi.constants.FinancialTransactions.CREDIT);
    protocol2TimApi.put(0x00000004, com.velneria.timapi.constants.FinancialTransactions.REVERSAL);
    protocol2TimApi.put(0x00000020, com.velneria.timapi.constants.FinancialTransactions.COMMIT);
    protocol2TimApi.put(0x00000040, com.velneria.timapi.constants.FinancialTransactions.ROLLBACK);
    protocol2TimApi.put(0x00000008, com.velneria.timapi.constants.FinancialTransactions.PRE_AUTHORIZATION);
    protocol2TimApi.put(0x00000800, com.velneria.timapi.constants.FinancialTransactions.FINALIZE_PURCHASE);
    protocol2TimApi.put(0x00100000, com.velneria.timapi.constants.FinancialTransactions.AMT_ADJUSTMENT);
    protocol2TimApi.put(0x10000000, com.velneria.timapi.constants.FinancialTransactions.DEBT_RECOVERY);
    protocol2TimApi.put(0x00000010, com.velneria.timapi.constants.FinancialTransactions.CASH_ADVANCE);
    protocol2TimApi.put(0x00002000, com.velneria.timapi.constants.FinancialTransactions.PURCHASE_FORCED_ACCEPTANCE);
    protocol2TimApi.put(0x00004000, com.velneria.timapi.constants.FinancialTransactions.PURCHASE_WITH_CASHBACK);
    protocol2TimApi.put(0x00008000, com.velneria.timapi.constants.FinancialTransactions.PURCHASE_PHONE_AUTHORIZED);
    protocol2TimApi.put(0x00200000, com.velneria.timapi.constants.FinancialTransactions.PURCHASE_PHONE_ORDERED);
    protocol2TimApi.put(0x00400000, com.velneria.timapi.constants.FinancialTransactions.PURCHASE_MAIL_ORDERED);
    protocol2TimApi.put(0x00000080, com.velneria.timapi.constants.FinancialTransactions.GIRO);
    protocol2TimApi.put(0x00000100, com.velneria.timapi.constants.FinancialTransactions.COMBINED);
    protocol2TimApi.put(0x00000200, com.velneria.timapi.constants.FinancialTransactions.AUTHORIZE_CREDIT);
    protocol2TimApi.put(0x00000400, com.velneria.timapi.constants.FinancialTransactions.AUTHORIZE_DEPOSIT);
    protocol2TimApi.put(0x00040000, com.velneria.timapi.constants.FinancialTransactions.PURCHASE_RESERVATION);
    protocol2TimApi.put(0x00080000, com.velneria.timapi.constants.FinancialTransactions.PURCHASE_RESERVATION_PHONE_AUTHORIZED);
    protocol2TimApi.put(0x00010000, com.velneria.timapi.constants.FinancialTransactions.LOAD_VOUCHER);
    protocol2TimApi.put(0x00020000, com.velneria.timapi.constants.FinancialTransactions.COLLECT_POINTS);
    protocol2TimApi.put(0x00800000, com.velneria.timapi.constants.FinancialTransactions.ACTIVATE_CARD);
    protocol2TimApi.put(0x01000000, com.velneria.timapi.constants.FinancialTransactions.LOAD);
    protocol2TimApi.put(0x02000000, com.velneria.timapi.constants.FinancialTransactions.UNLOAD);
    protocol2TimApi.put(0x04000000, com.velneria.timapi.constants.FinancialTransactions.FUNDING);
    protocol2TimApi.put(0x08000000, com.velneria.timapi.constants.FinancialTransactions.REFUNDING);
    protocol2TimApi.put(0x20000000, com.velneria.timapi.constants.FinancialTransactions.MOBILE_TOPUP_PURCHASE);
    protocol2TimApi.put(0x40000000, com.velneria.timapi.constants.FinancialTransactions.MOBILE_TOPUP_REVERSAL);
  }

  /**
   * For example, {PURCHASE, REVERSAL, COMMIT} gives 0x1 | 0x4 | 0x20 = 0x25, and an empty set
   * gives 0. OR is idempotent and does not depend on order, so the order in which members are
   * visited does not change the result.
   */
  public static int convert(EnumSet<com.velneria.timapi.constants.FinancialTransactions> financialTransactions) {
    int protocolFinancialTransactions = 0;
    int bitValue;
    // The set must not be null, and each member must have an entry in timApi2Protocol, because
    // assigning a missing Integer to the int bitValue throws NullPointerException.
    for (com.velneria.timapi.constants.FinancialTransactions financialTransaction : financialTransactions) {
      bitValue = timApi2Protocol.get(financialTransaction);
      protocolFinancialTransactions = protocolFinancialTransactions | bitValue;
    }
    return protocolFinancialTransactions;
  }

  /**
   * For example, 0x25 decodes to {PURCHASE, REVERSAL, COMMIT}, and 0 decodes to an empty set. Bits
   * with no entry, such as 0x00001000 or the sign bit, are dropped, so 0x1025 decodes to the same
   * set and re-encodes as 0x25.
   */
  public static EnumSet<com.velneria.timapi.constants.FinancialTransactions> convert(int financialTransactions) {
    // A new EnumSet is built on each call, so callers can change the returned set without touching
    // either map.
    EnumSet<com.velneria.timapi.constants.FinancialTransactions> protocolFinancialTransactions = EnumSet.noneOf(com.velneria.timapi.constants.FinancialTransactions.class);
    // HashMap iteration order is unspecified, but the result does not depend on it, since an
    // EnumSet iterates its members in enum declaration order whatever order they were added in.
    for (Map.Entry<Integer, com.velneria.timapi.constants.FinancialTransactions> entry : protocol2TimApi.entrySet()) {
      int key = entry.getKey();
      if ((key & financialTransactions) != 0) {
        protocolFinancialTransactions.add(entry.getValue());
      }
    }
    return protocolFinancialTransactions;
  }

}
