/*
 * Converts between the API's resource id constants and the integer codes used by the SIXML
 * protocol, in both directions. Two lookup tables hold the pairs. The static initializer fills the
 * constant-to-code table first and then the code-to-constant table, so both are complete before
 * any convert method can run. The int-returning convert reads the first table, while the
 * constant-returning convert and convertIfValid read the second. Both tables are private and only
 * the static block writes to them, so every lookup sees the contents listed below.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

/**
 * Resource ids for SIXML.
 */
public final class ResourceId {
  /**
   * Forward table from an API constant to its protocol code, read only by convert(ResourceId). It
   * is created at its declaration and filled in the static block below. Its keys belong to
   * com.velneria.timapi.constants.ResourceId. That type has to be written fully qualified because
   * inside this class the simple name ResourceId means this class itself. A constant with no entry
   * here makes the forward convert throw instead of returning a default code.
   */
  private static final Map<com.velneria.timapi.constants.ResourceId, Integer> timApi2Protocol = new HashMap<com.velneria.timapi.constants.ResourceId, Integer>();
  
  /**
   * Reverse table from protocol code to API constant, read by convert(int) and convertIfValid. It
   * is a static final field with no initializer, so Java requires the static block to assign it
   * exactly once, and that happens just before the second run of puts. Keys are boxed Integers, so
   * a lookup with a primitive int is autoboxed and matched by value through Integer.equals and
   * hashCode, not by object identity.
   */
  private static final Map<Integer, com.velneria.timapi.constants.ResourceId> protocol2TimApi;
  
  static {
    // Each put below passes an assignment expression such as tempInt = 100. The int literal is
    // autoboxed to Integer on assignment, and the value of that expression is the Integer that put
    // receives as the code.
    Integer tempInt;
    
    // First table, constant to code. The codes come in blocks: 100 to 136, then blocks starting at
    // 601, 651, 701, 751, 801, 851, 901, 951, 1000, 1100, 2000, 3000, 4000, 4100, 4500 and 4600. A
    // code outside these blocks, for example 137 or 500, has no entry in either table. Each code
    // here must be used by only one constant, because the reverse table can hold only one constant
    // per code.
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.ENTER_MILEAGE, tempInt = 100);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.ENTER_CAR_NUMBER, tempInt = 101);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.ENTER_DRIVER_CODE, tempInt = 102);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.ENTER_FLEET_ID, tempInt = 103);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.SELECT_PUMP, tempInt = 104);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.SELECT_WASHING_STATION, tempInt = 105);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.SELECT_PROGRAM, tempInt = 106);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.SELECT_PRODUCT, tempInt = 107);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.LOAD_CARD, tempInt = 108);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.READ_CODE, tempInt = 109);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.CHECK_CODE, tempInt = 110);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.ENTER_ADDITIONAL_INFORMATION, tempInt = 111);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.ENTER_COST_CENTER, tempInt = 112);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.ENTER_EMPLOYEE_NUMBER, tempInt = 113);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.ENTER_LICENSE_PLATE, tempInt = 114);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.ENTER_PROJECT_NUMBER, tempInt = 115);
    // From 116 the first block continues with PETROL_ constants. The run has no gaps up to 136, so
    // every code from 100 to 136 has exactly one constant.
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_PRINT_RECEIPT, tempInt = 116);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_REMOVE_CARD, tempInt = 117);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_OUT_OF_ORDER, tempInt = 118);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_INVALID_ENTRY, tempInt = 119);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_REFUEL_AT_PUMP, tempInt = 120);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_SEE_OTHER_SCREEN, tempInt = 121);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_PLEASE_REFUEL, tempInt = 122);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_PLEASE_REFUEL_FOR_AMT, tempInt = 123);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_INSERT_CARD, tempInt = 124);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_PLEASE_WAIT, tempInt = 125);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_LAST_CODE_TRY, tempInt = 126);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_CODE_TRIES_LEFT, tempInt = 127);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_NO_CODE_TRIES_LEFT, tempInt = 128);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_CODE_INCORRECT, tempInt = 129);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_LAST_TANKCODE_TRY, tempInt = 130);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_TANKCODE_TRIES_LEFT, tempInt = 131);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_NO_MORE_TANKCODE_TRIES_LEFT, tempInt = 132);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_TANKCODE_INCORRECT, tempInt = 133);
    // These three entries close the first block at 136. Their names share no prefix with the
    // PETROL_ entries before them, but they continue the same numbering, and 137 has no entry.
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.UNENCRYPTED_ID_NO, tempInt = 134);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.WORK_ORDER_PO_NO, tempInt = 135);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.REPLACEMENT_CAR, tempInt = 136);
    // Codes 601 to 620 cover the PETROL_CARD_ constants. No constant is given 609, so that code
    // has no entry in either table, and convert(609) returns null while convertIfValid(609) also
    // returns null.
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_CARD_INVERTED, tempInt = 601);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_CARD_OUT_OF_ORDER, tempInt = 602);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_CARD_NOT_AUTHORISED, tempInt = 603);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_CARD_UNKNOWN, tempInt = 604);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_CARD_EXPIRED, tempInt = 605);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_CARD_BLOCKED, tempInt = 606);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_CARD_REFUSED, tempInt = 607);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_CARD_REFUSED_BY_HOST, tempInt = 608);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_CARD_WITHOUT_PAYMENT_FUNCTION, tempInt = 610);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_CARD_OPERATION_ABORTED, tempInt = 611);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_CARD_PRODUCT_NOT_ALLOWED, tempInt = 612);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_CARD_PRODUCT_NOT_AVAILABLE, tempInt = 613);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_CARD_AMOUNT_TOO_LOW, tempInt = 614);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_CARD_TRANSCTION_STILL_IN_PROGRESS, tempInt = 615);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_CARD_LIMIT_REACHED, tempInt = 616);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_CARD_PERSONALISATION_CARD, tempInt = 617);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_CARD_DUAL_CARD_SYSTEM, tempInt = 618);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_CARD_INSERT_SECOND_CARD, tempInt = 619);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_CARD_DUAL_CARD_SYSTEM_INSERT_SECOND_CARD, tempInt = 620);
    // The PETROL_PUMP_ constants take 651 to 657, a block of their own that starts well after the
    // last card code, 620.
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_PUMP_NOT_AVAILABLE, tempInt = 651);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_PUMP_NO_PUMP_FREE, tempInt = 652);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_PUMP_STOPPED_REFUELING, tempInt = 653);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_PUMP_REFUELING_IN_PROGRESS, tempInt = 654);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_PUMP_PRODUCT_NOT_AVAILABLE, tempInt = 655);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_PUMP_REFUELING_ABORTED, tempInt = 656);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_PUMP_PRESS_OK, tempInt = 657);
    // 701 to 704 hold the PETROL_WELCOME constants. The next block begins at 751, so 705 to 750
    // have no entries.
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_WELCOME_CLOSED, tempInt = 701);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_WELCOME, tempInt = 702);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_WELCOME_SHOP_OPEN, tempInt = 703);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_WELCOME_INSERT_CARD_RECEIPT_NOT_AVAILABLE, tempInt = 704);
    // 751 to 761 hold the banknote constants, followed by three receipt-language constants at 759,
    // 760 and 761. Those three carry the PETROL_TRX_ and PETROL_INSERT_CARD_ prefixes instead of
    // PETROL_BANKNOTE_, but continue the same numbering.
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_BANKNOTE_INSERT_BANKNOTE, tempInt = 751);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_BANKNOTE_CREDIT_AMOUNT, tempInt = 752);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_BANKNOTE_CREDIT_AMOUNT_INSERT_BANKNOTE, tempInt = 753);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_BANKNOTE_NO_CREDIT, tempInt = 754);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_BANKNOTE_OR_CARDS, tempInt = 755);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_BANKNOTE_ONLY, tempInt = 756);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_BANKNOTE_CARDS_ONLY, tempInt = 757);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_BANKNOTE_CREDIT_AMOUNT_PUMP_PRESS_OK, tempInt = 758);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_TRX_BANKNOTE_RECEIPT_LANGUAGE, tempInt = 759);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_TRX_RECEIPT_LANGUAGE, tempInt = 760);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_INSERT_CARD_RECEIPT_LANGUAGE, tempInt = 761);
    // 801 to 805 run from PETROL_PAYMENT_IN_SHOP to PETROL_PAYMEN_SEE_OTHER_DISPLAY. The key is
    // the constant itself, so these entries rely on the constant names exactly as spelled here.
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_PAYMENT_IN_SHOP, tempInt = 801);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_PAYMENT_IN_SHOP_PRESS_BTN, tempInt = 802);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_PAYMENT_AT_PUMP_PRESS_BTN, tempInt = 803);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_PAYMEN_SELECT_SHOP_PUMP, tempInt = 804);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_PAYMEN_SEE_OTHER_DISPLAY, tempInt = 805);
    // 851 to 854 hold the PETROL_PRINT_ constants.
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_PRINT_RECEIPT_NOT_AVAILABLE, tempInt = 851);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_PRINT_PRESS_KEY_FOR_SAFE_RECEIPT, tempInt = 852);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_PRINT_OUT_OF_ORDER, tempInt = 853);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_PRINT_RECEIPT_IN_PRINT, tempInt = 854);
    // 901 to 914 hold PETROL_VAS and the PETROL_VAS_ constants, with no gaps in the numbering.
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_VAS, tempInt = 901);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_VAS_AMOUNT_CHECKING_SCANCODE, tempInt = 902);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_VAS_WAIT_CHECKING_SCANCODE, tempInt = 903);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_VAS_VOUCHER_USED_UP, tempInt = 904);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_VAS_VOUCHER_INVALID_BLOCKED, tempInt = 905);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_VAS_VOUCHER_EXPIRED, tempInt = 906);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_VAS_VOUCHER_CANNOT_BE_EVALUATED, tempInt = 907);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_VAS_CUMULUS_SCANNED, tempInt = 908);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_VAS_DISCOUNT_BON_SCANNED, tempInt = 909);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_VAS_ENTER_SCANCODE, tempInt = 910);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_VAS_DISCOUNT_VOUCHER_NOT_ACTIVE, tempInt = 911);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_VAS_CLUBSMART_SCANNED, tempInt = 912);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_VAS_GIFTCARD_ALREADY_ACTIVE, tempInt = 913);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_VAS_GIFTCARD_NOT_POSSIBLE, tempInt = 914);
    // 951 to 955 hold the PETROL_MAINTENANCE_ constants, the last block below 1000.
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_MAINTENANCE_SERVICE_REQUIRED, tempInt = 951);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_MAINTENANCE_TECHNICAL_PROBLEM, tempInt = 952);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_MAINTENANCE_DOOR_OPEN, tempInt = 953);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_MAINTENANCE_COMM_FAILURE, tempInt = 954);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PETROL_MAINTENANCE_HOST_OUT_OF_ORDER, tempInt = 955);
    // 1000 to 1021 hold the POST_ constants in numeric order. DANGEROUS_GOODS takes the final
    // code, 1021, although its prefix differs. Codes 1022 to 1099 have no entry.
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.POST_NO_RECHARGE_CARD, tempInt = 1000);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.POST_SHOW_PHONE_NUMBER_WITH_AMOUNT, tempInt = 1001);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.POST_ENTER_PHONE_OR_PREPAID_NUMBER, tempInt = 1002);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.POST_PHONE_NUMBER_TOO_LONG, tempInt = 1003);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.POST_PHONE_NUMBER_TOO_SHORT, tempInt = 1004);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.POST_ENTER_PHONE_NUMBER, tempInt = 1005);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.POST_PLEASE_WAIT, tempInt = 1006);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.POST_PROCESSING_DECLINED, tempInt = 1007);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.POST_PROCESSING_OK, tempInt = 1008);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.POST_REGISTER_CARD, tempInt = 1009);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.POST_WELCOME_CARD, tempInt = 1010);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.POST_SHOW_PHONE_NUMBER, tempInt = 1011);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.POST_INTER_ACCOUNT_TRANSFER, tempInt = 1012);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.POST_INTER_ACCOUNT_TRANSFER_CONFIRMATION, tempInt = 1013);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.POST_DISBURSEMENT_FROM_ACCOUNT, tempInt = 1014);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.POST_DEPOSIT_OWN_ACCOUNT, tempInt = 1015);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.POST_EMPTY_DIALOG, tempInt = 1016);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.POST_PACKET_ACKNOWLEDGEMENT, tempInt = 1017);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.POST_PIN_ENTRY, tempInt = 1018);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.POST_CONFIRM_COSTS_FOR_USE_CASE, tempInt = 1019);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.POST_QRCODE_CONFIRMATION, tempInt = 1020);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.DANGEROUS_GOODS, tempInt = 1021);
    // 1100 to 1105 hold the BANKING_ constants.
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.BANKING_INSERT_CARD, tempInt = 1100);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.BANKING_PIN_CHECK, tempInt = 1101);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.BANKING_SHOW_SALDO, tempInt = 1102);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.BANKING_CONFIRM_AMOUNT, tempInt = 1103);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.BANKING_REMOVE_CARD, tempInt = 1104);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.BANKING_WELCOME, tempInt = 1105);
    // 2000 to 2002 form one block holding MDB_ACTIVATE_PAYMENT, DYNAMIC_SCREEN and QR_CODE.
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.MDB_ACTIVATE_PAYMENT, tempInt = 2000);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.DYNAMIC_SCREEN, tempInt = 2001);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.QR_CODE, tempInt = 2002);
    // The COMMON_ block covers 3000 to 3005, but it is not listed in numeric order: 3001 and 3005
    // come before 3000. A HashMap does not depend on insertion order, so each code maps exactly as
    // written. When adding an entry, check the number for clashes, not the position in the list.
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.COMMON_PLEASE_WAIT, tempInt = 3001);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.COMMON_REMOVE_CARD, tempInt = 3005);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.COMMON_REGULAR, tempInt = 3000);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.COMMON_DATA_SAVED, tempInt = 3002);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.COMMON_CARD_INITIALIZED, tempInt = 3003);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.COMMON_CARD_DEINITIALIZED, tempInt = 3004);
    // 4000 to 4003 hold the BLIK_ constants.
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.BLIK_ENTER_CODE, tempInt = 4000);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.BLIK_INVALID_CODE, tempInt = 4001);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.BLIK_TRANSACTION_ACCEPTED, tempInt = 4002);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.BLIK_TRANSACTION_DECLINED, tempInt = 4003);
    // 4500 to 4504 hold the MIGROS_ constants. They are listed before the 4600 and 4100 blocks,
    // and once again only the numbers decide the mapping.
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.MIGROS_GKKPIN_CHECK, tempInt = 4500);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.MIGROS_PASSCODE_INCORRECT_RETRY, tempInt = 4501);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.MIGROS_PASSCODE_INCORRECT_LAST_TRY, tempInt = 4502);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.MIGROS_PASSCODE_INCORRECT_ABORT, tempInt = 4503);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.MIGROS_PASSODE_OK, tempInt = 4504);
    // 4600 to 4602 hold the PAYBACK_ constants. 4602 is the largest code in either table.
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PAYBACK_READ_CODE, tempInt = 4600);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PAYBACK_SHOW_BALANCE, tempInt = 4601);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PAYBACK_SPEND_POINTS, tempInt = 4602);
    // 4100 and 4101 come last in the listing, although their numbers fall between the BLIK and
    // MIGROS blocks.
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.PRESENT_SPECIFIC_CARD, tempInt = 4100);
    timApi2Protocol.put(com.velneria.timapi.constants.ResourceId.SPECIFIC_CARD_READ_OK, tempInt = 4101);

    // Second table, code to constant. It is assigned here rather than at its declaration. The puts
    // that follow repeat each pair of the first table in the same order, with key and value
    // swapped. Each table has 157 entries, one per line of its run.
    protocol2TimApi = new HashMap<Integer, com.velneria.timapi.constants.ResourceId>();
    // The two tables are kept in step by hand, so a new constant needs a put in both. If a
    // constant is only in the first table, it converts to a code that converts back to null. If it
    // is only in the second table, convert(ResourceId) throws a NullPointerException for it. For
    // example, SELECT_PUMP goes to 104 in the first table, and 104 comes back to SELECT_PUMP at
    // the fifth entry below.
    protocol2TimApi.put(tempInt = 100, com.velneria.timapi.constants.ResourceId.ENTER_MILEAGE);
    protocol2TimApi.put(tempInt = 101, com.velneria.timapi.constants.ResourceId.ENTER_CAR_NUMBER);
    protocol2TimApi.put(tempInt = 102, com.velneria.timapi.constants.ResourceId.ENTER_DRIVER_CODE);
    protocol2TimApi.put(tempInt = 103, com.velneria.timapi.constants.ResourceId.ENTER_FLEET_ID);
    protocol2TimApi.put(tempInt = 104, com.velneria.timapi.constants.ResourceId.SELECT_PUMP);
    protocol2TimApi.put(tempInt = 105, com.velneria.timapi.constants.ResourceId.SELECT_WASHING_STATION);
    protocol2TimApi.put(tempInt = 106, com.velneria.timapi.constants.ResourceId.SELECT_PROGRAM);
    protocol2TimApi.put(tempInt = 107, com.velneria.timapi.constants.ResourceId.SELECT_PRODUCT);
    protocol2TimApi.put(tempInt = 108, com.velneria.timapi.constants.ResourceId.LOAD_CARD);
    protocol2TimApi.put(tempInt = 109, com.velneria.timapi.constants.ResourceId.READ_CODE);
    protocol2TimApi.put(tempInt = 110, com.velneria.timapi.constants.ResourceId.CHECK_CODE);
    protocol2TimApi.put(tempInt = 111, com.velneria.timapi.constants.ResourceId.ENTER_ADDITIONAL_INFORMATION);
    protocol2TimApi.put(tempInt = 112, com.velneria.timapi.constants.ResourceId.ENTER_COST_CENTER);
    protocol2TimApi.put(tempInt = 113, com.velneria.timapi.constants.ResourceId.ENTER_EMPLOYEE_NUMBER);
    protocol2TimApi.put(tempInt = 114, com.velneria.timapi.constants.ResourceId.ENTER_LICENSE_PLATE);
    protocol2TimApi.put(tempInt = 115, com.velneria.timapi.constants.ResourceId.ENTER_PROJECT_NUMBER);
    protocol2TimApi.put(tempInt = 116, com.velneria.timapi.constants.ResourceId.PETROL_PRINT_RECEIPT);
    protocol2TimApi.put(tempInt = 117, com.velneria.timapi.constants.ResourceId.PETROL_REMOVE_CARD);
    protocol2TimApi.put(tempInt = 118, com.velneria.timapi.constants.ResourceId.PETROL_OUT_OF_ORDER);
    protocol2TimApi.put(tempInt = 119, com.velneria.timapi.constants.ResourceId.PETROL_INVALID_ENTRY);
    protocol2TimApi.put(tempInt = 120, com.velneria.timapi.constants.ResourceId.PETROL_REFUEL_AT_PUMP);
    protocol2TimApi.put(tempInt = 121, com.velneria.timapi.constants.ResourceId.PETROL_SEE_OTHER_SCREEN);
    protocol2TimApi.put(tempInt = 122, com.velneria.timapi.constants.ResourceId.PETROL_PLEASE_REFUEL);
    protocol2TimApi.put(tempInt = 123, com.velneria.timapi.constants.ResourceId.PETROL_PLEASE_REFUEL_FOR_AMT);
    protocol2TimApi.put(tempInt = 124, com.velneria.timapi.constants.ResourceId.PETROL_INSERT_CARD);
    protocol2TimApi.put(tempInt = 125, com.velneria.timapi.constants.ResourceId.PETROL_PLEASE_WAIT);
    protocol2TimApi.put(tempInt = 126, com.velneria.timapi.constants.ResourceId.PETROL_LAST_CODE_TRY);
    protocol2TimApi.put(tempInt = 127, com.velneria.timapi.constants.ResourceId.PETROL_CODE_TRIES_LEFT);
    protocol2TimApi.put(tempInt = 128, com.velneria.timapi.constants.ResourceId.PETROL_NO_CODE_TRIES_LEFT);
    protocol2TimApi.put(tempInt = 129, com.velneria.timapi.constants.ResourceId.PETROL_CODE_INCORRECT);
    protocol2TimApi.put(tempInt = 130, com.velneria.timapi.constants.ResourceId.PETROL_LAST_TANKCODE_TRY);
    protocol2TimApi.put(tempInt = 131, com.velneria.timapi.constants.ResourceId.PETROL_TANKCODE_TRIES_LEFT);
    protocol2TimApi.put(tempInt = 132, com.velneria.timapi.constants.ResourceId.PETROL_NO_MORE_TANKCODE_TRIES_LEFT);
    protocol2TimApi.put(tempInt = 133, com.velneria.timapi.constants.ResourceId.PETROL_TANKCODE_INCORRECT);
    protocol2TimApi.put(tempInt = 134, com.velneria.timapi.constants.ResourceId.UNENCRYPTED_ID_NO);
    protocol2TimApi.put(tempInt = 135, com.velneria.timapi.constants.ResourceId.WORK_ORDER_PO_NO);
    protocol2TimApi.put(tempInt = 136, com.velneria.timapi.constants.ResourceId.REPLACEMENT_CAR);
    // A repeated key in this table would make HashMap.put replace the earlier constant with the
    // later one, so every code must be unique. The gap at 609 appears on this side too: 608 is
    // followed directly by 610.
    protocol2TimApi.put(tempInt = 601, com.velneria.timapi.constants.ResourceId.PETROL_CARD_INVERTED);
    protocol2TimApi.put(tempInt = 602, com.velneria.timapi.constants.ResourceId.PETROL_CARD_OUT_OF_ORDER);
    protocol2TimApi.put(tempInt = 603, com.velneria.timapi.constants.ResourceId.PETROL_CARD_NOT_AUTHORISED);
    protocol2TimApi.put(tempInt = 604, com.velneria.timapi.constants.ResourceId.PETROL_CARD_UNKNOWN);
    protocol2TimApi.put(tempInt = 605, com.velneria.timapi.constants.ResourceId.PETROL_CARD_EXPIRED);
    protocol2TimApi.put(tempInt = 606, com.velneria.timapi.constants.ResourceId.PETROL_CARD_BLOCKED);
    protocol2TimApi.put(tempInt = 607, com.velneria.timapi.constants.ResourceId.PETROL_CARD_REFUSED);
    protocol2TimApi.put(tempInt = 608, com.velneria.timapi.constants.ResourceId.PETROL_CARD_REFUSED_BY_HOST);
    protocol2TimApi.put(tempInt = 610, com.velneria.timapi.constants.ResourceId.PETROL_CARD_WITHOUT_PAYMENT_FUNCTION);
    protocol2TimApi.put(tempInt = 611, com.velneria.timapi.constants.ResourceId.PETROL_CARD_OPERATION_ABORTED);
    protocol2TimApi.put(tempInt = 612, com.velneria.timapi.constants.ResourceId.PETROL_CARD_PRODUCT_NOT_ALLOWED);
    protocol2TimApi.put(tempInt = 613, com.velneria.timapi.constants.ResourceId.PETROL_CARD_PRODUCT_NOT_AVAILABLE);
    protocol2TimApi.put(tempInt = 614, com.velneria.timapi.constants.ResourceId.PETROL_CARD_AMOUNT_TOO_LOW);
    protocol2TimApi.put(tempInt = 615, com.velneria.timapi.constants.ResourceId.PETROL_CARD_TRANSCTION_STILL_IN_PROGRESS);
    protocol2TimApi.put(tempInt = 616, com.velneria.timapi.constants.ResourceId.PETROL_CARD_LIMIT_REACHED);
    protocol2TimApi.put(tempInt = 617, com.velneria.timapi.constants.ResourceId.PETROL_CARD_PERSONALISATION_CARD);
    protocol2TimApi.put(tempInt = 618, com.velneria.timapi.constants.ResourceId.PETROL_CARD_DUAL_CARD_SYSTEM);
    protocol2TimApi.put(tempInt = 619, com.velneria.timapi.constants.ResourceId.PETROL_CARD_INSERT_SECOND_CARD);
    protocol2TimApi.put(tempInt = 620, com.velneria.timapi.constants.ResourceId.PETROL_CARD_DUAL_CARD_SYSTEM_INSERT_SECOND_CARD);
    protocol2TimApi.put(tempInt = 651, com.velneria.timapi.constants.ResourceId.PETROL_PUMP_NOT_AVAILABLE);
    protocol2TimApi.put(tempInt = 652, com.velneria.timapi.constants.ResourceId.PETROL_PUMP_NO_PUMP_FREE);
    protocol2TimApi.put(tempInt = 653, com.velneria.timapi.constants.ResourceId.PETROL_PUMP_STOPPED_REFUELING);
    protocol2TimApi.put(tempInt = 654, com.velneria.timapi.constants.ResourceId.PETROL_PUMP_REFUELING_IN_PROGRESS);
    protocol2TimApi.put(tempInt = 655, com.velneria.timapi.constants.ResourceId.PETROL_PUMP_PRODUCT_NOT_AVAILABLE);
    protocol2TimApi.put(tempInt = 656, com.velneria.timapi.constants.ResourceId.PETROL_PUMP_REFUELING_ABORTED);
    protocol2TimApi.put(tempInt = 657, com.velneria.timapi.constants.ResourceId.PETROL_PUMP_PRESS_OK);
    protocol2TimApi.put(tempInt = 701, com.velneria.timapi.constants.ResourceId.PETROL_WELCOME_CLOSED);
    protocol2TimApi.put(tempInt = 702, com.velneria.timapi.constants.ResourceId.PETROL_WELCOME);
    protocol2TimApi.put(tempInt = 703, com.velneria.timapi.constants.ResourceId.PETROL_WELCOME_SHOP_OPEN);
    protocol2TimApi.put(tempInt = 704, com.velneria.timapi.constants.ResourceId.PETROL_WELCOME_INSERT_CARD_RECEIPT_NOT_AVAILABLE);
    protocol2TimApi.put(tempInt = 751, com.velneria.timapi.constants.ResourceId.PETROL_BANKNOTE_INSERT_BANKNOTE);
    protocol2TimApi.put(tempInt = 752, com.velneria.timapi.constants.ResourceId.PETROL_BANKNOTE_CREDIT_AMOUNT);
    protocol2TimApi.put(tempInt = 753, com.velneria.timapi.constants.ResourceId.PETROL_BANKNOTE_CREDIT_AMOUNT_INSERT_BANKNOTE);
    protocol2TimApi.put(tempInt = 754, com.velneria.timapi.constants.ResourceId.PETROL_BANKNOTE_NO_CREDIT);
    protocol2TimApi.put(tempInt = 755, com.velneria.timapi.constants.ResourceId.PETROL_BANKNOTE_OR_CARDS);
    protocol2TimApi.put(tempInt = 756, com.velneria.timapi.constants.ResourceId.PETROL_BANKNOTE_ONLY);
    protocol2TimApi.put(tempInt = 757, com.velneria.timapi.constants.ResourceId.PETROL_BANKNOTE_CARDS_ONLY);
    protocol2TimApi.put(tempInt = 758, com.velneria.timapi.constants.ResourceId.PETROL_BANKNOTE_CREDIT_AMOUNT_PUMP_PRESS_OK);
    protocol2TimApi.put(tempInt = 759, com.velneria.timapi.constants.ResourceId.PETROL_TRX_BANKNOTE_RECEIPT_LANGUAGE);
    protocol2TimApi.put(tempInt = 760, com.velneria.timapi.constants.ResourceId.PETROL_TRX_RECEIPT_LANGUAGE);
    protocol2TimApi.put(tempInt = 761, com.velneria.timapi.constants.ResourceId.PETROL_INSERT_CARD_RECEIPT_LANGUAGE);
    protocol2TimApi.put(tempInt = 801, com.velneria.timapi.constants.ResourceId.PETROL_PAYMENT_IN_SHOP);
    protocol2TimApi.put(tempInt = 802, com.velneria.timapi.constants.ResourceId.PETROL_PAYMENT_IN_SHOP_PRESS_BTN);
    protocol2TimApi.put(tempInt = 803, com.velneria.timapi.constants.ResourceId.PETROL_PAYMENT_AT_PUMP_PRESS_BTN);
    protocol2TimApi.put(tempInt = 804, com.velneria.timapi.constants.ResourceId.PETROL_PAYMEN_SELECT_SHOP_PUMP);
    protocol2TimApi.put(tempInt = 805, com.velneria.timapi.constants.ResourceId.PETROL_PAYMEN_SEE_OTHER_DISPLAY);
    protocol2TimApi.put(tempInt = 851, com.velneria.timapi.constants.ResourceId.PETROL_PRINT_RECEIPT_NOT_AVAILABLE);
    protocol2TimApi.put(tempInt = 852, com.velneria.timapi.constants.ResourceId.PETROL_PRINT_PRESS_KEY_FOR_SAFE_RECEIPT);
    protocol2TimApi.put(tempInt = 853, com.velneria.timapi.constants.ResourceId.PETROL_PRINT_OUT_OF_ORDER);
    protocol2TimApi.put(tempInt = 854, com.velneria.timapi.constants.ResourceId.PETROL_PRINT_RECEIPT_IN_PRINT);
    protocol2TimApi.put(tempInt = 901, com.velneria.timapi.constants.ResourceId.PETROL_VAS);
    protocol2TimApi.put(tempInt = 902, com.velneria.timapi.constants.ResourceId.PETROL_VAS_AMOUNT_CHECKING_SCANCODE);
    protocol2TimApi.put(tempInt = 903, com.velneria.timapi.constants.ResourceId.PETROL_VAS_WAIT_CHECKING_SCANCODE);
    protocol2TimApi.put(tempInt = 904, com.velneria.timapi.constants.ResourceId.PETROL_VAS_VOUCHER_USED_UP);
    protocol2TimApi.put(tempInt = 905, com.velneria.timapi.constants.ResourceId.PETROL_VAS_VOUCHER_INVALID_BLOCKED);
    protocol2TimApi.put(tempInt = 906, com.velneria.timapi.constants.ResourceId.PETROL_VAS_VOUCHER_EXPIRED);
    protocol2TimApi.put(tempInt = 907, com.velneria.timapi.constants.ResourceId.PETROL_VAS_VOUCHER_CANNOT_BE_EVALUATED);
    protocol2TimApi.put(tempInt = 908, com.velneria.timapi.constants.ResourceId.PETROL_VAS_CUMULUS_SCANNED);
    protocol2TimApi.put(tempInt = 909, com.velneria.timapi.constants.ResourceId.PETROL_VAS_DISCOUNT_BON_SCANNED);
    protocol2TimApi.put(tempInt = 910, com.velneria.timapi.constants.ResourceId.PETROL_VAS_ENTER_SCANCODE);
    protocol2TimApi.put(tempInt = 911, com.velneria.timapi.constants.ResourceId.PETROL_VAS_DISCOUNT_VOUCHER_NOT_ACTIVE);
    protocol2TimApi.put(tempInt = 912, com.velneria.timapi.constants.ResourceId.PETROL_VAS_CLUBSMART_SCANNED);
    protocol2TimApi.put(tempInt = 913, com.velneria.timapi.constants.ResourceId.PETROL_VAS_GIFTCARD_ALREADY_ACTIVE);
    protocol2TimApi.put(tempInt = 914, com.velneria.timapi.constants.ResourceId.PETROL_VAS_GIFTCARD_NOT_POSSIBLE);
    protocol2TimApi.put(tempInt = 951, com.velneria.timapi.constants.ResourceId.PETROL_MAINTENANCE_SERVICE_REQUIRED);
    protocol2TimApi.put(tempInt = 952, com.velneria.timapi.constants.ResourceId.PETROL_MAINTENANCE_TECHNICAL_PROBLEM);
    protocol2TimApi.put(tempInt = 953, com.velneria.timapi.constants.ResourceId.PETROL_MAINTENANCE_DOOR_OPEN);
    protocol2TimApi.put(tempInt = 954, com.velneria.timapi.constants.ResourceId.PETROL_MAINTENANCE_COMM_FAILURE);
    protocol2TimApi.put(tempInt = 955, com.velneria.timapi.constants.ResourceId.PETROL_MAINTENANCE_HOST_OUT_OF_ORDER);
    // A code of 1022 or higher but below 1100 finds no key here. For such a code, both
    // convert(int) and convertIfValid return null.
    protocol2TimApi.put(tempInt = 1000, com.velneria.timapi.constants.ResourceId.POST_NO_RECHARGE_CARD);
    protocol2TimApi.put(tempInt = 1001, com.velneria.timapi.constants.ResourceId.POST_SHOW_PHONE_NUMBER_WITH_AMOUNT);
    protocol2TimApi.put(tempInt = 1002, com.velneria.timapi.constants.ResourceId.POST_ENTER_PHONE_OR_PREPAID_NUMBER);
    protocol2TimApi.put(tempInt = 1003, com.velneria.timapi.constants.ResourceId.POST_PHONE_NUMBER_TOO_LONG);
    protocol2TimApi.put(tempInt = 1004, com.velneria.timapi.constants.ResourceId.POST_PHONE_NUMBER_TOO_SHORT);
    protocol2TimApi.put(tempInt = 1005, com.velneria.timapi.constants.ResourceId.POST_ENTER_PHONE_NUMBER);
    protocol2TimApi.put(tempInt = 1006, com.velneria.timapi.constants.ResourceId.POST_PLEASE_WAIT);
    protocol2TimApi.put(tempInt = 1007, com.velneria.timapi.constants.ResourceId.POST_PROCESSING_DECLINED);
    protocol2TimApi.put(tempInt = 1008, com.velneria.timapi.constants.ResourceId.POST_PROCESSING_OK);
    protocol2TimApi.put(tempInt = 1009, com.velneria.timapi.constants.ResourceId.POST_REGISTER_CARD);
    protocol2TimApi.put(tempInt = 1010, com.velneria.timapi.constants.ResourceId.POST_WELCOME_CARD);
    protocol2TimApi.put(tempInt = 1011, com.velneria.timapi.constants.ResourceId.POST_SHOW_PHONE_NUMBER);
    protocol2TimApi.put(tempInt = 1012, com.velneria.timapi.constants.ResourceId.POST_INTER_ACCOUNT_TRANSFER);
    protocol2TimApi.put(tempInt = 1013, com.velneria.timapi.constants.ResourceId.POST_INTER_ACCOUNT_TRANSFER_CONFIRMATION);
    protocol2TimApi.put(tempInt = 1014, com.velneria.timapi.constants.ResourceId.POST_DISBURSEMENT_FROM_ACCOUNT);
    protocol2TimApi.put(tempInt = 1015, com.velneria.timapi.constants.ResourceId.POST_DEPOSIT_OWN_ACCOUNT);
    protocol2TimApi.put(tempInt = 1016, com.velneria.timapi.constants.ResourceId.POST_EMPTY_DIALOG);
    protocol2TimApi.put(tempInt = 1017, com.velneria.timapi.constants.ResourceId.POST_PACKET_ACKNOWLEDGEMENT);
    protocol2TimApi.put(tempInt = 1018, com.velneria.timapi.constants.ResourceId.POST_PIN_ENTRY);
    protocol2TimApi.put(tempInt = 1019, com.velneria.timapi.constants.ResourceId.POST_CONFIRM_COSTS_FOR_USE_CASE);
    protocol2TimApi.put(tempInt = 1020, com.velneria.timapi.constants.ResourceId.POST_QRCODE_CONFIRMATION);
    protocol2TimApi.put(tempInt = 1021, com.velneria.timapi.constants.ResourceId.DANGEROUS_GOODS);
    protocol2TimApi.put(tempInt = 1100, com.velneria.timapi.constants.ResourceId.BANKING_INSERT_CARD);
    protocol2TimApi.put(tempInt = 1101, com.velneria.timapi.constants.ResourceId.BANKING_PIN_CHECK);
    protocol2TimApi.put(tempInt = 1102, com.velneria.timapi.constants.ResourceId.BANKING_SHOW_SALDO);
    protocol2TimApi.put(tempInt = 1103, com.velneria.timapi.constants.ResourceId.BANKING_CONFIRM_AMOUNT);
    protocol2TimApi.put(tempInt = 1104, com.velneria.timapi.constants.ResourceId.BANKING_REMOVE_CARD);
    protocol2TimApi.put(tempInt = 1105, com.velneria.timapi.constants.ResourceId.BANKING_WELCOME);
    protocol2TimApi.put(tempInt = 2000, com.velneria.timapi.constants.ResourceId.MDB_ACTIVATE_PAYMENT);
    protocol2TimApi.put(tempInt = 2001, com.velneria.timapi.constants.ResourceId.DYNAMIC_SCREEN);
    protocol2TimApi.put(tempInt = 2002, com.velneria.timapi.constants.ResourceId.QR_CODE);
    // The 3000 block is listed out of order here as well. Lookups are unaffected because keys are
    // hashed by value, not by position.
    protocol2TimApi.put(tempInt = 3001, com.velneria.timapi.constants.ResourceId.COMMON_PLEASE_WAIT);
    protocol2TimApi.put(tempInt = 3005, com.velneria.timapi.constants.ResourceId.COMMON_REMOVE_CARD);
    protocol2TimApi.put(tempInt = 3000, com.velneria.timapi.constants.ResourceId.COMMON_REGULAR);
    protocol2TimApi.put(tempInt = 3002, com.velneria.timapi.constants.ResourceId.COMMON_DATA_SAVED);
    protocol2TimApi.put(tempInt = 3003, com.velneria.timapi.constants.ResourceId.COMMON_CARD_INITIALIZED);
    protocol2TimApi.put(tempInt = 3004, com.velneria.timapi.constants.ResourceId.COMMON_CARD_DEINITIALIZED);
    protocol2TimApi.put(tempInt = 4000, com.velneria.timapi.constants.ResourceId.BLIK_ENTER_CODE);
    protocol2TimApi.put(tempInt = 4001, com.velneria.timapi.constants.ResourceId.BLIK_INVALID_CODE);
    protocol2TimApi.put(tempInt = 4002, com.velneria.timapi.constants.ResourceId.BLIK_TRANSACTION_ACCEPTED);
    protocol2TimApi.put(tempInt = 4003, com.velneria.timapi.constants.ResourceId.BLIK_TRANSACTION_DECLINED);
    protocol2TimApi.put(tempInt = 4500, com.velneria.timapi.constants.ResourceId.MIGROS_GKKPIN_CHECK);
    protocol2TimApi.put(tempInt = 4501, com.velneria.timapi.constants.ResourceId.MIGROS_PASSCODE_INCORRECT_RETRY);
    protocol2TimApi.put(tempInt = 4502, com.velneria.timapi.constants.ResourceId.MIGROS_PASSCODE_INCORRECT_LAST_TRY);
    protocol2TimApi.put(tempInt = 4503, com.velneria.timapi.constants.ResourceId.MIGROS_PASSCODE_INCORRECT_ABORT);
    protocol2TimApi.put(tempInt = 4504, com.velneria.timapi.constants.ResourceId.MIGROS_PASSODE_OK);
    // Above 4602 there are no keys, so a code such as 5000 returns null from both reverse lookup
    // methods.
    protocol2TimApi.put(tempInt = 4600, com.velneria.timapi.constants.ResourceId.PAYBACK_READ_CODE);
    protocol2TimApi.put(tempInt = 4601, com.velneria.timapi.constants.ResourceId.PAYBACK_SHOW_BALANCE);
    protocol2TimApi.put(tempInt = 4602, com.velneria.timapi.constants.ResourceId.PAYBACK_SPEND_POINTS);
    protocol2TimApi.put(tempInt = 4100, com.velneria.timapi.constants.ResourceId.PRESENT_SPECIFIC_CARD);
    protocol2TimApi.put(tempInt = 4101, com.velneria.timapi.constants.ResourceId.SPECIFIC_CARD_READ_OK);
  }
  
  /**
   * The private constructor stops other classes from creating instances of this holder of static
   * tables and methods. Because the class is also final, it cannot be subclassed.
   */
  private ResourceId() {
  }
  
  /**
   * Maps an API constant to its protocol code. HashMap.get returns null for a constant with no
   * entry, and also for a null argument, since no null key is stored. The intValue() call that
   * follows then throws a NullPointerException instead of returning a sentinel code. Example:
   * PETROL_CARD_EXPIRED finds Integer 605, which is unboxed and returned as 605.
   */
  public static int convert(final com.velneria.timapi.constants.ResourceId resourceId) {
    // Unboxing through intValue() is the step that fails when get finds nothing. Callers that may
    // pass an unmapped constant have to expect that exception.
    return timApi2Protocol.get(resourceId).intValue();
  }
  
  /**
   * Maps a protocol code back to its API constant. The int argument is autoboxed before
   * HashMap.get. Any code without an entry, such as 609, 137 or a negative number, gives null, so
   * callers must check the result before using it. Example: 4101 returns SPECIFIC_CARD_READ_OK.
   */
  public static com.velneria.timapi.constants.ResourceId convert(final int resourceId) {
    return protocol2TimApi.get(resourceId);
  }
  
  /**
   * Returns the constant for a code, or null when the code has no entry. Unlike convert(int), it
   * takes a boxed Integer, so it also accepts null. containsKey(null) is false because no null key
   * was ever stored, so the method returns null rather than failing. Example: 4101 passes the
   * check and gives SPECIFIC_CARD_READ_OK, while 609 fails it and gives null.
   */
  public static com.velneria.timapi.constants.ResourceId convertIfValid(final Integer resourceId) {
    // The membership check runs before the lookup, so get is reached only with a code that is a
    // key of the reverse table.
    if (!protocol2TimApi.containsKey(resourceId)) {
      return null;
    }
    
    // Reached only when the code is a key. get then returns the constant stored for that code in
    // the static block.
    return protocol2TimApi.get(resourceId);
  }
}
