package com.velneria.timapi;

import com.velneria.timapi.constants.AccountType;
import com.velneria.timapi.constants.CardProductType;
import com.velneria.timapi.constants.PosEntryMode;
import com.velneria.timapi.constants.ProcessingDisposition;
import com.velneria.timapi.constants.TokenPanType;
import com.velneria.timapi.internal.TimSavedState;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Information about the card. The information is obtained from the card, if a card is read at the POI terminal.
 * The <b>cardRef</b> has to be presented in a subsequent payment call to identify the card to be charged.
 */
public class CardData {
  /**
   * All fields are final; the object is built either from the constructor arguments or from a
   * saved state, and never changed afterwards.
   */
  private final PosEntryMode posEntryMode;
  private final String aid;
  private final String acc;
  private final String cardNumber;
  private final String cardNumberPrintable;
  private final String cardNumberPrintableCardholder;
  /**
   * Byte arrays are stored and returned as they are, so a caller holding the array can change the
   * contents seen here.
   */
  private final byte[] cardNumberEnc;
  private final int cardNumberEncKeyIndex;
  private final TimeDate cardExpiryDate;
  private final String brandName;
  private final String tenderName;
  private final List<CardTrackData> cardTrackDatas;
  private final Map<String, byte[]> loyaltyInformation;
  private final String cardRef;
  private final ProcessingDisposition processingDisposition;
  private final String language;
  private final Integer cardCountryCode;
  private final Integer terminalCountryCode;
  private final String uid;
  private final byte[] asrpd;
  private final CardProductType cardProductType;
  private final Long cardType;
  private final String cardholder;
  private final AccountType accountType;
  private final String emvPar;
  private final String tokenPan;
  private final TokenPanType tokenPanType;
  private final String additionalCardData;
  private final byte[] surrogatePanSecondary;

  /**
   * Creates new card data.
   *
   * @param posEntryMode How the card information was obtained.
   * @param aid The EMV ApplicationIdentifier. The terminal's identification if the card has been authenticated
   * offline, or null if the card has been authenticated online.
   * @param acc The application code (for example "DA").
   * @param cardNumber The masked card number, for example "5431..87XX XXXX X876".
   * @param cardNumberPrintable A printable representation of the card number, for example "**** **** **** 4543".
   * @param cardNumberPrintableCardholder A printable representation of the card number, for example "54 31** **** **87 6876".
   * @param cardNumberEnc The encrypted card number (PAN) as returned by the reader in clear, the encrypted PAN
   * incl. padding in a firmware specific format when using a SRED implementation (Vx820) or a firmware and platform
   * specific format when using a MPOS (e.g. SwipRight).
   * @param cardNumberEncKeyIndex The index of the decryption key inside the card reader.
   * @param cardExpiryDate The card's expiry date.
   * @param brandName The card's brand name (for example "MasterCard").
   * @param tenderName The card's tender name (for example "DEBIT MASTERCARD").
   * @param cardTrackDatas The card's Track2 and Track3 data (if field is physically present and readable).
   * @param loyaltyInformation The loyalty information from the loyalty card (if loyalty card was read). Maps name to value.
   * @param cardRef The reference of the card that can be used in subsequent calls.
   * @param processingDisposition The decision communicated by the issuer.
   * @param language The language indicated by the card. ISO 639-1.
   * @param cardCountryCode The ISO 3166 number of the card’s country. |Only set by CVFfastPay.
   * @param terminalCountryCode ISO 3166 numeric country code of the terminal's site.
   * @param uid The identification for non EMV cards.
   * @param asrpd The presentation data identifying the card. Do not use.
   * @param cardProductType The type of the card product.
   * @param cardType The card type (TLV tag 81) - CVFfastPay only.
   * @param cardholder The card holder name printed (for example “MR. SMITH”) formatted (for example “JOHN SMITH”).
   * @param accountType Specifies the account to be used.
   * @param emvPar Do not use.
   * @param tokenPan The token PAN of the card.
   * @param tokenPanType The type of the token PAN
   * @param additionalCardData Additional data of the card read.
   * @param surrogatePanSecondary Secondary value for subsequent payments. Do not use.
   */
  public CardData(PosEntryMode posEntryMode,
                  String aid,
                  String acc,
                  String cardNumber,
                  String cardNumberPrintable,
                  String cardNumberPrintableCardholder,
                  byte[] cardNumberEnc,
                  int cardNumberEncKeyIndex,
                  TimeDate cardExpiryDate,
                  String brandName,
                  String tenderName,
                  List<CardTrackData> cardTrackDatas,
                  Map<String, byte[]> loyaltyInformation,
                  String cardRef,
                  ProcessingDisposition processingDisposition,
                  String language,
                  Integer cardCountryCode,
                  Integer terminalCountryCode,
                  String uid,
                  byte[] asrpd,
                  CardProductType cardProductType,
                  Long cardType,
                  String cardholder,
                  AccountType accountType,
                  String emvPar,
                  String tokenPan,
                  TokenPanType tokenPanType,
                  String additionalCardData,
                  byte[] surrogatePanSecondary) {
    // Track data and loyalty information are wrapped read-only below; a null list or map passed in
    // makes the constructor throw.
    super();
    this.posEntryMode = posEntryMode;
    this.aid = aid;
    this.acc = acc;
    this.cardNumber = cardNumber;
    this.cardNumberPrintable = cardNumberPrintable;
    this.cardNumberPrintableCardholder = cardNumberPrintableCardholder;
    this.cardNumberEnc = cardNumberEnc;
    this.cardNumberEncKeyIndex = cardNumberEncKeyIndex;
    this.cardExpiryDate = cardExpiryDate;
    this.brandName = brandName;
    this.tenderName = tenderName;
    // The view still reflects later changes to the caller's list, since only a wrapper is made.
    this.cardTrackDatas = Collections.unmodifiableList(cardTrackDatas);
    // Same as above for the map: the map passed in is wrapped, not copied.
    this.loyaltyInformation = Collections.unmodifiableMap(loyaltyInformation);
    this.cardRef = cardRef;
    this.processingDisposition = processingDisposition;
    this.language = language;
    this.cardCountryCode = cardCountryCode;
    this.terminalCountryCode = terminalCountryCode;
    this.uid = uid;
    this.asrpd = asrpd;
    this.cardProductType = cardProductType;
    this.cardType = cardType;
    this.cardholder = cardholder;
    this.accountType = accountType;
    this.emvPar = emvPar;
    this.tokenPan = tokenPan;
    this.tokenPanType = tokenPanType;
    this.additionalCardData = additionalCardData;
    this.surrogatePanSecondary = surrogatePanSecondary;
  }

  /**
   * @return How the card information was obtained.
   */
  public PosEntryMode getPosEntryMode() {
    return posEntryMode;
  }

  /**
   * @return The EMV ApplicationIdentifier. The terminal's identification if the card has been authenticated
   * offline, or null if the card has been authenticated online.
   */
  public String getAid() {
    return aid;
  }

  /**
   * @return The application code (for example "DA").
   */
  public String getAcc() {
    return acc;
  }

  /**
   * @return The masked card number, for example "5431..87XX XXXX X876".
   */
  public String getCardNumber() {
    return cardNumber;
  }

  /**
   * @return A printable representation of the card number, for example "**** **** **** 4543".
   */
  public String getCardNumberPrintable() {
    return cardNumberPrintable;
  }

  /**
   * @return A printable representation of the card number, for example "54 31** **** **87 6876".
   */
  public String getCardNumberPrintableCardholder() {
    return cardNumberPrintableCardholder;
  }

  /**
   * @return The encrypted card number (PAN) as returned by the reader in clear, the encrypted PAN
   * incl. padding in a firmware specific format when using a SRED implementation (Vx820) or a firmware and platform
   * specific format when using a MPOS (e.g. SwipRight).
   */
  public byte[] getCardNumberEnc() {
    return cardNumberEnc;
  }

  /**
   * @return The index of the decryption key inside the card reader.
   */
  public int getCardNumberEncKeyIndex() {
    return cardNumberEncKeyIndex;
  }

  /**
   * @return The card's expiry date.
   */
  public TimeDate getCardExpiryDate() {
    return cardExpiryDate;
  }

  /**
   * @return The card's brand name (for example "MasterCard").
   */
  public String getBrandName() {
    return brandName;
  }

  /**
   * @return The card's tender name (for example "DEBIT MASTERCARD").
   */
  public String getTenderName() {
    return tenderName;
  }

  /**
   * @return The card's Track2 and Track3 data (if field is physically present and readable).
   */
  public List<CardTrackData> getCardTrackDatas() {
    return cardTrackDatas;
  }

  /**
   * Obsolete. Please use {@link #getLoyaltyInformation()}.
   *
   * @return The loyalty information from the loyalty card (if loyalty card was read).
   */
  public Map<String, byte[]> getLoyaltyInformations() {
    return loyaltyInformation;
  }

  /**
   * @return The loyalty information from the loyalty card (if loyalty card was read).
   */
  public Map<String, byte[]> getLoyaltyInformation() {
    return loyaltyInformation;
  }

  /**
   * @return The reference of the card that can be used in subsequent calls.
   */
  public String getCardRef() {
    return cardRef;
  }

  /**
   * @return The decision communicated by the issuer.
   */
  public ProcessingDisposition getProcessingDisposition() {
    return processingDisposition;
  }

  /**
   * @return The language indicated by the card. ISO 639-1.
   */
  public String getLanguage() {
    return language;
  }

  /**
   * @return The ISO 3166 number of the card’s country.
   */
  public Integer getCardCountryCode() {
    return cardCountryCode;
  }

  /**
   * @return ISO 3166 numeric country code of the terminal's site.
   */
  public Integer getTerminalCountryCode() {
    return terminalCountryCode;
  }

  /**
   * @return The identification for non EMV cards.
   */
  public String getUid() {
    return uid;
  }

  /**
   * @return The presentation data identifying the card. Do not use.
   */
  public byte[] getAsrpd() {
    return asrpd;
  }

  /**
   * @return The type of the card product.
   */
  public CardProductType getCardProductType() {
    return cardProductType;
  }

  /**
   * @return The card type (TLV tag 81) - CVFfastPay only.
   */
  public Long getCardType() {
    return cardType;
  }

  /**
   * @return The card holder name printed (for example “MR. SMITH”) formatted (for example “JOHN SMITH”).
   */
  public String getCardholder() {
    return cardholder;
  }

  /**
   * @return Specifies the account to be used.
   */
  public AccountType getAccountType() {
    return accountType;
  }

  /**
   * @return Do not use.
   */
  public String getEmvPar() {
    return emvPar;
  }

  /**
   * @return The token PAN of the card.
   */
  public String getTokenPan() {
    return tokenPan;
  }

  /**
   * @return The type of the token PAN.
   */
  public TokenPanType getTokenPanType() {
    return tokenPanType;
  }

  /**
   * @return Additional data of the card read.
   */
  public String getAdditionalCardData() {
    return additionalCardData;
  }

  /**
   * @return Secondary value for subsequent payments. Do not use.
   */
  public byte[] getSurrogatePanSecondary() {
    return surrogatePanSecondary;
  }

  /**
   * Creates a simple string representation.
   * It is primarily for logging/debugging/monitoring purposes.
   *
   * @return A simple string representation.
   */
  @Override
  public String toString() {
    // Byte arrays go through the hex helper and strings through the quoting helper, while emvPar,
    // tokenPan and additionalCardData are appended raw.
    return this.getClass().getCanonicalName() +
               "(posEntryMode=" + posEntryMode +
               " aid=" + ConversionHelper.quotedOrNull(aid) +
               " acc=" + ConversionHelper.quotedOrNull(acc) +
               " cardNumber=" + ConversionHelper.quotedOrNull(cardNumber) +
               " cardNumberPrintable=" + ConversionHelper.quotedOrNull(cardNumberPrintable) +
               " cardNumberPrintableCardholder=" + ConversionHelper.quotedOrNull(cardNumberPrintableCardholder) +
               " cardNumberEnc=" + ConversionHelper.byteOrNullToHexString(cardNumberEnc) +
               " cardNumberEncKeyIndex=" + cardNumberEncKeyIndex +
               " cardExpiryDate=" + cardExpiryDate +
               " brandName=" + ConversionHelper.quotedOrNull(brandName) +
               " tenderName=" + ConversionHelper.quotedOrNull(tenderName) +
               " cardTrackDatas=" + ConversionHelper.toString(cardTrackDatas) +
               " loyaltyInformation=" + ConversionHelper.toString(loyaltyInformation) +
               " cardRef=" + ConversionHelper.quotedOrNull(cardRef) +
               " processingDisposition=" + processingDisposition +
               " language=" + ConversionHelper.quotedOrNull(language) +
               " cardCountryCode=" + cardCountryCode +
               " terminalCountryCode=" + terminalCountryCode +
               " uid=" + ConversionHelper.quotedOrNull(uid) +
               " asrpd=" + ConversionHelper.byteOrNullToHexString(asrpd) +
               " cardProductType=" + cardProductType +
               " cardType=" + cardType +
               " cardholder=" + ConversionHelper.quotedOrNull(cardholder) +
               " accountType=" + accountType +
               " emvPar=" + emvPar +
               " tokenPan=" + tokenPan +
               " tokenPanType=" + tokenPanType +
               " additionalCardData=" + additionalCardData +
               " surrogatePanSecondary=" + ConversionHelper.byteOrNullToHexString(surrogatePanSecondary) +
            ")";
  }

  /////////////////////////////////////
  // Saved/persisted state
  /////////////////////////////////////

  /**
   * Used internally to load from a saved state.
   *
   * @param stored The saved data to load.
   */
  public CardData(TimSavedState stored) {
    // Each key read here has to match the key written in createSavedState; a key renamed on one
    // side only loads as missing.
    super();
    posEntryMode = stored.getEnum("posEntryMode", PosEntryMode.class);
    aid = stored.getString("aid");
    acc = stored.getString("acc");
    cardNumber = stored.getString("cardNumber");
    cardNumberPrintable = stored.getString("cardNumberPrintable");
    cardNumberPrintableCardholder = stored.getString("cardNumberPrintableCardholder");
    cardNumberEnc = stored.getBytes("cardNumberEnc");
    // Read into an int field, so the stored value must be present; the other Integer fields can
    // stay null.
    cardNumberEncKeyIndex = stored.getInteger("cardNumberEncKeyIndex");
    // A nested state is loaded with an explicit loader, because the saved state holds only generic
    // entries.
    cardExpiryDate = stored.getSavedState("cardExpiryDate", new TimSavedState.SavedStateLoader<TimeDate>() {
      @Override
      public TimeDate load(TimSavedState savedState) {
        return new TimeDate(savedState);
      }
    });
    brandName = stored.getString("brandName");
    tenderName = stored.getString("tenderName");
    // The outer "cardTrackDatas" entry holds one child tagged "cardTrackData" per track, in the
    // layout createSavedState writes.
    cardTrackDatas = stored.getSavedState("cardTrackDatas", new TimSavedState.SavedStateLoader<List<CardTrackData>>() {
      @Override
      public List<CardTrackData> load(TimSavedState savedState) {
        return savedState.allSavedState("cardTrackData", new TimSavedState.SavedStateLoader<CardTrackData>() {
          @Override
          public CardTrackData load(TimSavedState savedState) {
            return new CardTrackData(savedState);
          }
        });
      }
    });
    // Each entry is a child with a "key" string and a "value" byte array; a repeated key keeps the
    // later value.
    loyaltyInformation = stored.getSavedState("loyaltyInformation", new TimSavedState.SavedStateLoader<Map<String, byte[]>>() {
      @Override
      public Map<String, byte[]> load(TimSavedState savedState) {
        Map<String, byte[]> map = new HashMap<>();
        for (TimSavedState entry : savedState.allSavedState("loyaltyInformation")) {
          map.put(entry.getString("key"), entry.getBytes("value"));
        }
        return map;
      }
    });
    cardRef = stored.getString("cardRef");
    processingDisposition = stored.getEnum("processingDisposition", ProcessingDisposition.class);
    language = stored.getString("language");
    cardCountryCode = stored.getInteger("cardCountryCode");
    terminalCountryCode = stored.getInteger("terminalCountryCode");
    uid = stored.getString("uid");
    asrpd = stored.getBytes("asrpd");
    cardProductType = stored.getEnum("cardProductType", CardProductType.class);
    // Loaded as Long to match addLong below; cardType may be null.
    cardType = stored.getLong("cardType");
    cardholder = stored.getString("cardholder");
    accountType = stored.getEnum("accountType", AccountType.class);
    emvPar = stored.getString("emvPar");
    tokenPan = stored.getString("tokenPan");
    tokenPanType = stored.getEnum("tokenPanType", TokenPanType.class);
    additionalCardData = stored.getString("additionalCardData");
    surrogatePanSecondary = stored.getBytes("surrogatePanSecondary");
  }

  /**
   * Used internally to create the saved state, so that it can be persisted.
   *
   * @return A saved/persisted state representing the card data.
   */
  public TimSavedState createSavedState() {
    // Every value written here is read back by the saved-state constructor under the same key, so
    // names and types must change in both places at once.
    TimSavedState savedState = new TimSavedState("cardData");
    savedState.addEnum("posEntryMode", posEntryMode);
    savedState.addString("aid", aid);
    savedState.addString("acc", acc);
    savedState.addString("cardNumber", cardNumber);
    savedState.addString("cardNumberPrintable", cardNumberPrintable);
    savedState.addString("cardNumberPrintableCardholder", cardNumberPrintableCardholder);
    savedState.addBytes("cardNumberEnc", cardNumberEnc);
    savedState.addInteger("cardNumberEncKeyIndex", cardNumberEncKeyIndex);
    // The expiry date is only written when present; on reload it then comes back as whatever the
    // loader yields for a missing entry.
    if (cardExpiryDate != null) {
      savedState.addSavedState(cardExpiryDate.createSavedState("cardExpiryDate"));
    }
    savedState.addString("brandName", brandName);
    savedState.addString("tenderName", tenderName);

    // These null checks never fail for objects built by either constructor, since both lists are
    // always wrapped or loaded.
    if (cardTrackDatas != null) {
      TimSavedState trackDatas = new TimSavedState("cardTrackDatas");
      for (CardTrackData cardTrackData : cardTrackDatas) {
        trackDatas.addSavedState(cardTrackData.createSavedState());
      }
      savedState.addSavedState(trackDatas);
    }

    if (loyaltyInformation != null) {
      TimSavedState loyaltyInformations = new TimSavedState("loyaltyInformation");
      for (Map.Entry<String, byte[]> entry : loyaltyInformation.entrySet()) {
        // The child tag repeats the container tag, which is the tag the loader iterates over on
        // reload.
        TimSavedState entryState = new TimSavedState("loyaltyInformation");
        entryState.addString("key", entry.getKey());
        entryState.addBytes("value", entry.getValue());
        loyaltyInformations.addSavedState(entryState);
      }
      savedState.addSavedState(loyaltyInformations);
    }

    savedState.addString("cardRef", cardRef);
    savedState.addEnum("processingDisposition", processingDisposition);
    savedState.addString("language", language);
    savedState.addInteger("cardCountryCode", cardCountryCode);
    savedState.addInteger("terminalCountryCode", terminalCountryCode);
    savedState.addString("uid", uid);
    savedState.addBytes("asrpd", asrpd);
    savedState.addEnum("cardProductType", cardProductType);
    savedState.addLong("cardType", cardType);
    savedState.addString("cardholder", cardholder);
    savedState.addEnum("accountType", accountType);
    savedState.addString("emvPar", emvPar);
    savedState.addString("tokenPan", tokenPan);
    savedState.addEnum("tokenPanType", tokenPanType);
    savedState.addString("additionalCardData", additionalCardData);
    savedState.addBytes("surrogatePanSecondary", surrogatePanSecondary);
    return savedState;
  }
}
