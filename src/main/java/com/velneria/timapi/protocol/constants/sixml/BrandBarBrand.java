/*
 * Translates between the API's card-brand enum constants and the exact text labels the protocol
 * uses for those brands, in both directions. Two static maps are filled once, when the class is
 * first loaded, and are only read afterwards. One map goes from constant to label and the other
 * from label to constant. The three static methods are plain lookups in one map or the other, and
 * each returns null instead of throwing when no entry matches. Nothing can be instantiated, so all
 * callers share the same two tables.
 */
package com.velneria.timapi.protocol.constants.sixml;

import static com.velneria.timapi.constants.BrandBarBrand.*;

import java.util.HashMap;
import java.util.Map;

/**
 * Every label literal is written twice, once in each map. The suppressed rule about duplicated
 * string literals would otherwise flag nearly every line of the static block.
 */
@SuppressWarnings("squid:S1192")
public final class BrandBarBrand {

  /**
   * Forward table from enum constant to protocol label, read by convert(BrandBarBrand). Any
   * constant without a line in the static block makes get return null, and so does a null
   * argument, because HashMap accepts null keys on lookup.
   */
  private static final Map<com.velneria.timapi.constants.BrandBarBrand, String> timApi2Protocol = new HashMap<>();

  /**
   * Reverse table from protocol label to enum constant. Keys are matched exactly by String
   * equality, so case, spaces and punctuation all count. For example, "Visa" finds VISA, but
   * "VISA" or "Visa " finds nothing.
   */
  private static final Map<String, com.velneria.timapi.constants.BrandBarBrand> protocol2TimApi = new HashMap<>();

  static {

    // The two blocks below must stay in step. A brand added to only one of them converts in one
    // direction and yields null in the other. Each label here appears again in the reverse block
    // with the same constant, so a round trip returns the start value, for example TWINT to
    // "TWINT" to TWINT.
    timApi2Protocol.put(ALIPAY, "Alipay");
    timApi2Protocol.put(AMEX, "Amex");
    timApi2Protocol.put(ARAL_ROUTEX, "ARAL Routex");
    timApi2Protocol.put(AURORA, "Aurora");
    timApi2Protocol.put(AUSTRO_CARD, "AustroCard");
    timApi2Protocol.put(BANCOMAT, "Bancomat");
    timApi2Protocol.put(BCMC, "BCMC");
    timApi2Protocol.put(BONCARD_PAY, "Boncard PAY");
    timApi2Protocol.put(BONCARD_POINTS, "Boncard POINTS");
    timApi2Protocol.put(BONUS, "BONUS");
    timApi2Protocol.put(BONUSCARD, "Bonuscard");
    timApi2Protocol.put(BP_ROUTEX, "BP Routex");
    timApi2Protocol.put(BRUNSCHWIG, "Brunschwig");
    timApi2Protocol.put(BUSINESS_CARD, "BUSINESScard");
    timApi2Protocol.put(CASH, "Cash");
    timApi2Protocol.put(CO2NEUTRAL_CARD, "CO2Neutral Card");
    timApi2Protocol.put(CONFORAMA, "Conforama");
    timApi2Protocol.put(COOP_EKZ, "Coop EKZ");
    timApi2Protocol.put(COOP_MOBILE, "CoopMobile");
    timApi2Protocol.put(COOP_PRONTO_CARD, "Coop Pronto Card");
    timApi2Protocol.put(COSY_CARD, "COSY CARD");
    timApi2Protocol.put(CUP, "CUP");
    // DINERS and DINER_CLUB are separate constants with distinct labels, "Diners" and "DinerClub".
    // Neither one is an alias of the other.
    timApi2Protocol.put(DINERS, "Diners");
    timApi2Protocol.put(DINER_CLUB, "DinerClub");
    timApi2Protocol.put(DIPLOMATKARTE, "Diplomatkarte");
    timApi2Protocol.put(DKV, "DKV");
    timApi2Protocol.put(ENI_ROUTEX, "ENI Routex");
    timApi2Protocol.put(ESHELL_PREPAID, "e-Shell Prepaid");
    timApi2Protocol.put(ESSO, "Esso");
    timApi2Protocol.put(EURO_SHELL, "euroShell");
    timApi2Protocol.put(FNAC, "Fnac");
    timApi2Protocol.put(FREI_UND_FLOTT, "FreiUndFlott");
    timApi2Protocol.put(GIFTC, "GIFTC");
    timApi2Protocol.put(GIFT_CARD, "GiftCard");
    timApi2Protocol.put(GROUP_CARD, "GroupCard");
    timApi2Protocol.put(IP_ROUTEX, "IP Routex");
    timApi2Protocol.put(IQ, "IQ");
    timApi2Protocol.put(JCB, "Jcb");
    timApi2Protocol.put(JELMOLI_PAYCARD, "Jelmoli Paycard");
    timApi2Protocol.put(JET, "Jet");
    timApi2Protocol.put(JGESCHENKKARTE, "J-Geschenkkarte");
    // Labels are stored verbatim, including inner spaces and the " / " separator. The reverse
    // lookup only succeeds for this exact spelling.
    timApi2Protocol.put(JUBIN_CARD_PETROL, "Jubin Card / Petrol");
    timApi2Protocol.put(LEBARA, "Lebara");
    timApi2Protocol.put(LOEB, "Loeb");
    timApi2Protocol.put(LOG_PAY, "LogPay");
    timApi2Protocol.put(LUNCH_CHECK_CARD, "Lunch-Check Card");
    timApi2Protocol.put(LYCA_MOBILE, "LycaMobile");
    timApi2Protocol.put(MAESTRO, "Maestro");
    timApi2Protocol.put(MAESTRO_CH, "Maestro-CH");
    timApi2Protocol.put(MASTER_CARD, "MasterCard");
    timApi2Protocol.put(MBUDGET_MC, "MBudgetMc");
    timApi2Protocol.put(MCARD, "MCard");
    timApi2Protocol.put(MEDIA_MARKT, "MediaMarkt");
    timApi2Protocol.put(MERGER_CARD, "Merger Card");
    timApi2Protocol.put(MIGROLCARD, "Migrolcard");
    timApi2Protocol.put(MIGROS, "Migros");
    timApi2Protocol.put(MOVERI, "Moveri");
    timApi2Protocol.put(MSCOMPANY_CARD, "M-S Company Card");
    timApi2Protocol.put(MY_ONE, "MyOne");
    timApi2Protocol.put(NOVOFLEET, "Novofleet");
    timApi2Protocol.put(OMV_ROUTEX, "OMV Routex");
    timApi2Protocol.put(PAYCARD, "Paycard");
    timApi2Protocol.put(PAYCARD_F, "Paycard F");
    timApi2Protocol.put(PAYCARD_APP, "Paycard App");
    timApi2Protocol.put(PAY_PAL, "PayPal");
    timApi2Protocol.put(PAY_SYS_GIFTCARD, "PaySys Giftcard");
    timApi2Protocol.put(PHARMACARD, "Pharmacard");
    timApi2Protocol.put(PHONECARD, "Phonecard");
    timApi2Protocol.put(POST_CARD, "PostCard");
    timApi2Protocol.put(POWER_CARD, "PowerCard");
    timApi2Protocol.put(REKA, "Reka");
    timApi2Protocol.put(REKA_LUNCH, "Reka-Lunch");
    timApi2Protocol.put(REKA_RAIL, "Reka-Rail");
    // The trailing period belongs to the label, so "Salt" without it does not resolve back to
    // SALT.
    timApi2Protocol.put(SALT, "Salt.");
    timApi2Protocol.put(SBBKARTE, "SBB Karte");
    timApi2Protocol.put(SHELL_MCA, "Shell MCA");
    timApi2Protocol.put(STAEDTEKARTE, "STAEDTEKARTE");
    timApi2Protocol.put(STATOIL_ROUTEX, "Statoil Routex");
    timApi2Protocol.put(SUNRISE, "Sunrise");
    timApi2Protocol.put(SUPERCARD_PLUS, "SupercardPlus");
    timApi2Protocol.put(SUPERCARD_VISA, "Supercard VISA");
    timApi2Protocol.put(SWISS_BONUS_CARD, "Swiss Bonus Card");
    timApi2Protocol.put(SWISSCOM, "Swisscom");
    timApi2Protocol.put(TWINT, "TWINT");
    timApi2Protocol.put(UTA_FULL_SERVICE, "UTA Full Service");
    timApi2Protocol.put(UTA_SELECT_CARD, "UTA Select Card");
    timApi2Protocol.put(VALUEMASTER, "Valuemaster");
    timApi2Protocol.put(VISA, "Visa");
    timApi2Protocol.put(VISA_ELECTRON, "VisaElectron");
    timApi2Protocol.put(VORTEILS_CARD, "VORTEILScard");
    timApi2Protocol.put(VPAY, "VPay");
    timApi2Protocol.put(WE_CHAT, "WeChat");
    timApi2Protocol.put(WIR_CARD, "WirCard");
    timApi2Protocol.put(YALLO, "Yallo");
    // Insertion order has no effect, because HashMap keeps no order. This entry can sit at the end
    // without changing any lookup.
    timApi2Protocol.put(POST_MOBILE, "PostMobile");

    // Mirror of the forward block. It lists the same labels paired with the same constants, so
    // both directions agree for every brand listed.
    protocol2TimApi.put("Alipay", ALIPAY);
    protocol2TimApi.put("Amex", AMEX);
    protocol2TimApi.put("ARAL Routex", ARAL_ROUTEX);
    protocol2TimApi.put("Aurora", AURORA);
    protocol2TimApi.put("AustroCard", AUSTRO_CARD);
    protocol2TimApi.put("Bancomat", BANCOMAT);
    protocol2TimApi.put("BCMC", BCMC);
    protocol2TimApi.put("Boncard PAY", BONCARD_PAY);
    protocol2TimApi.put("Boncard POINTS", BONCARD_POINTS);
    protocol2TimApi.put("BONUS", BONUS);
    protocol2TimApi.put("Bonuscard", BONUSCARD);
    protocol2TimApi.put("BP Routex", BP_ROUTEX);
    protocol2TimApi.put("Brunschwig", BRUNSCHWIG);
    protocol2TimApi.put("BUSINESScard", BUSINESS_CARD);
    protocol2TimApi.put("Cash", CASH);
    protocol2TimApi.put("CO2Neutral Card", CO2NEUTRAL_CARD);
    protocol2TimApi.put("Conforama", CONFORAMA);
    protocol2TimApi.put("Coop EKZ", COOP_EKZ);
    protocol2TimApi.put("CoopMobile", COOP_MOBILE);
    protocol2TimApi.put("Coop Pronto Card", COOP_PRONTO_CARD);
    protocol2TimApi.put("COSY CARD", COSY_CARD);
    protocol2TimApi.put("CUP", CUP);
    protocol2TimApi.put("Diners", DINERS);
    protocol2TimApi.put("DinerClub", DINER_CLUB);
    protocol2TimApi.put("Diplomatkarte", DIPLOMATKARTE);
    protocol2TimApi.put("DKV", DKV);
    protocol2TimApi.put("ENI Routex", ENI_ROUTEX);
    protocol2TimApi.put("e-Shell Prepaid", ESHELL_PREPAID);
    protocol2TimApi.put("Esso", ESSO);
    protocol2TimApi.put("euroShell", EURO_SHELL);
    protocol2TimApi.put("Fnac", FNAC);
    protocol2TimApi.put("FreiUndFlott", FREI_UND_FLOTT);
    protocol2TimApi.put("GIFTC", GIFTC);
    protocol2TimApi.put("GiftCard", GIFT_CARD);
    protocol2TimApi.put("GroupCard", GROUP_CARD);
    protocol2TimApi.put("IP Routex", IP_ROUTEX);
    protocol2TimApi.put("IQ", IQ);
    protocol2TimApi.put("Jcb", JCB);
    protocol2TimApi.put("Jelmoli Paycard", JELMOLI_PAYCARD);
    protocol2TimApi.put("Jet", JET);
    protocol2TimApi.put("J-Geschenkkarte", JGESCHENKKARTE);
    // The key must match the forward entry character for character, slash and spaces included.
    // Otherwise JUBIN_CARD_PETROL would not survive a round trip.
    protocol2TimApi.put("Jubin Card / Petrol", JUBIN_CARD_PETROL);
    protocol2TimApi.put("Lebara", LEBARA);
    protocol2TimApi.put("Loeb", LOEB);
    protocol2TimApi.put("LogPay", LOG_PAY);
    protocol2TimApi.put("Lunch-Check Card", LUNCH_CHECK_CARD);
    protocol2TimApi.put("LycaMobile", LYCA_MOBILE);
    protocol2TimApi.put("Maestro", MAESTRO);
    protocol2TimApi.put("Maestro-CH", MAESTRO_CH);
    protocol2TimApi.put("MasterCard", MASTER_CARD);
    protocol2TimApi.put("MBudgetMc", MBUDGET_MC);
    protocol2TimApi.put("MCard", MCARD);
    protocol2TimApi.put("MediaMarkt", MEDIA_MARKT);
    protocol2TimApi.put("Merger Card", MERGER_CARD);
    protocol2TimApi.put("Migrolcard", MIGROLCARD);
    protocol2TimApi.put("Migros", MIGROS);
    protocol2TimApi.put("Moveri", MOVERI);
    protocol2TimApi.put("M-S Company Card", MSCOMPANY_CARD);
    protocol2TimApi.put("MyOne", MY_ONE);
    protocol2TimApi.put("Novofleet", NOVOFLEET);
    protocol2TimApi.put("OMV Routex", OMV_ROUTEX);
    protocol2TimApi.put("Paycard", PAYCARD);
    protocol2TimApi.put("Paycard F", PAYCARD_F);
    protocol2TimApi.put("Paycard App", PAYCARD_APP);
    protocol2TimApi.put("PayPal", PAY_PAL);
    protocol2TimApi.put("PaySys Giftcard", PAY_SYS_GIFTCARD);
    protocol2TimApi.put("Pharmacard", PHARMACARD);
    protocol2TimApi.put("Phonecard", PHONECARD);
    protocol2TimApi.put("PostCard", POST_CARD);
    protocol2TimApi.put("PowerCard", POWER_CARD);
    protocol2TimApi.put("Reka", REKA);
    protocol2TimApi.put("Reka-Lunch", REKA_LUNCH);
    protocol2TimApi.put("Reka-Rail", REKA_RAIL);
    // The key keeps the trailing period so that it equals the forward label for SALT.
    protocol2TimApi.put("Salt.", SALT);
    protocol2TimApi.put("SBB Karte", SBBKARTE);
    protocol2TimApi.put("Shell MCA", SHELL_MCA);
    protocol2TimApi.put("STAEDTEKARTE", STAEDTEKARTE);
    protocol2TimApi.put("Statoil Routex", STATOIL_ROUTEX);
    protocol2TimApi.put("Sunrise", SUNRISE);
    protocol2TimApi.put("SupercardPlus", SUPERCARD_PLUS);
    protocol2TimApi.put("Supercard VISA", SUPERCARD_VISA);
    protocol2TimApi.put("Swiss Bonus Card", SWISS_BONUS_CARD);
    protocol2TimApi.put("Swisscom", SWISSCOM);
    protocol2TimApi.put("TWINT", TWINT);
    protocol2TimApi.put("UTA Full Service", UTA_FULL_SERVICE);
    protocol2TimApi.put("UTA Select Card", UTA_SELECT_CARD);
    protocol2TimApi.put("Valuemaster", VALUEMASTER);
    protocol2TimApi.put("Visa", VISA);
    protocol2TimApi.put("VisaElectron", VISA_ELECTRON);
    protocol2TimApi.put("VORTEILScard", VORTEILS_CARD);
    protocol2TimApi.put("VPay", VPAY);
    protocol2TimApi.put("WeChat", WE_CHAT);
    protocol2TimApi.put("WirCard", WIR_CARD);
    protocol2TimApi.put("Yallo", YALLO);
    protocol2TimApi.put("PostMobile", POST_MOBILE);
  }

  /**
   * The private constructor blocks instantiation. All state is static, and access goes only
   * through the static convert methods.
   */
  private BrandBarBrand() {
  }

  /**
   * Returns the protocol label for a constant by a single forward-map get. The result is null for
   * a null argument or for a constant with no entry, so callers that write the label out must
   * handle null themselves.
   */
  public static String convert(final com.velneria.timapi.constants.BrandBarBrand appBarBrand) {

    return timApi2Protocol.get(appBarBrand);
  }

  /**
   * Returns the constant for a received protocol label by a single reverse-map get. An unknown,
   * misspelled or null label gives null. A call written as convert(null) does not compile, because
   * both overloads take a reference type and neither is more specific. Such a call needs a cast to
   * pick one.
   */
  public static com.velneria.timapi.constants.BrandBarBrand convert(final String appBarBrand) {

    return protocol2TimApi.get(appBarBrand);
  }

  /**
   * Checks containsKey first and only then calls get. No entry in the reverse map holds a null
   * value, so the result matches convert(String): the constant for a known label, otherwise null.
   * For example, "PayPal" gives PAY_PAL and "Paypal" gives null.
   */
  public static com.velneria.timapi.constants.BrandBarBrand convertIfValid(final String appBarBrand) {

    // These are two lookups on a map that is only read after class loading. Nothing changes the
    // map between them, so the check and the fetch always agree.
    return protocol2TimApi.containsKey(appBarBrand) ? protocol2TimApi.get(appBarBrand) : null;
  }
}
