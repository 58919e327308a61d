/*
 * Holds one read-only record of terminal feature support: sets of enum constants for each function
 * group, three-level Support values for the automatic management modes, and plain boolean flags.
 * It is built either from explicit values or from a TimSavedState. createSavedState writes every
 * field back under the same string keys the restoring constructor reads, so the two form a round
 * trip. toString prints every field on one line for logging.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.AdminFunctions;
import com.velneria.timapi.constants.DialogFunctions;
import com.velneria.timapi.constants.FinancialTransactions;
import com.velneria.timapi.constants.Guides;
import com.velneria.timapi.constants.NonFinancialTransactions;
import com.velneria.timapi.constants.ProtocolLevel;
import com.velneria.timapi.constants.RemoteFunctions;
import com.velneria.timapi.constants.StatusFunctions;
import com.velneria.timapi.constants.ThirdPartyApps;
import com.velneria.timapi.internal.TimSavedState;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * All fields are final and are set once by one of the two constructors. Adding a field therefore
 * means changing both constructors, createSavedState and toString, and using the same key string
 * in the save and restore paths.
 */
public class FeaturesSixml {
  /**
   * Three-level setting used in place of a boolean for autoCommit, autoShiftManagement and
   * autoShutterManagement. It is stored and restored through addEnum and getEnum, not as a
   * boolean.
   */
  public enum Support {
    DISABLED,
    SUPPORTED,
    MANDATORY
  };

  private final EnumSet<AdminFunctions> adminFunctions;
  private final Support autoCommit;
  private final Support autoShiftManagement;
  private final Support autoShutterManagement;
  private final boolean requestRepetitition;
  private final EnumSet<FinancialTransactions> financialFunctions;
  private final EnumSet<Guides> guides;
  private final EnumSet<NonFinancialTransactions> nonFinancialFunctions;
  /**
   * Declared as a plain Set rather than an EnumSet, so it holds different concrete types depending
   * on which constructor ran.
   */
  private final Set<ProtocolLevel> protocolLevels;
  private final boolean sleepTimer;
  private final EnumSet<StatusFunctions> statusFunctions;
  private final EnumSet<DialogFunctions> dialogFunctions;
  private final boolean allowClosedCardInsertion;
  private final boolean fastNtfMode;
  private final boolean persistentState;
  private final boolean ep2ReferencedTransaction;
  private final boolean ep2DeferredAuthorisation;
  private final boolean deferredAuthorisation;
  private final boolean ep2CredentialOnFile;
  private final boolean credentialOnFile;
  private final EnumSet<RemoteFunctions> remoteFunctions;
  private final boolean customInitTrxScreen;
  private final boolean wakeUp;
  private final boolean longEcrInfoSupported;
  private final boolean swUpdateInformation;
  private final EnumSet<ThirdPartyApps> thirdPartyApps;
  private final boolean receiptSuppressionFlag;

  /**
   * Each EnumSet parameter is copied, so later changes to the caller's sets do not reach this
   * object. A null set argument fails with NullPointerException. The Support and boolean values
   * are stored as given, and no check ties the ep2 flags to their plain counterparts.
   */
  public FeaturesSixml(
      EnumSet<AdminFunctions> adminFunctions,
      Support autoCommit,
      Support autoShiftManagement,
      Support autoShutterManagement,
      boolean requestRepetititon,
      EnumSet<FinancialTransactions> financialFunctions,
      EnumSet<Guides> guides,
      EnumSet<NonFinancialTransactions> nonFinancialFunctions,
      Set<ProtocolLevel> protocolLevels,
      boolean sleepTimer,
      EnumSet<StatusFunctions> statusFunctions,
      EnumSet<DialogFunctions> dialogFunctions,
      boolean allowClosedCardInsertion,
      boolean fastNtfMode,
      boolean persistentState,
      boolean ep2ReferencedTransaction,
      boolean ep2DeferredAuthorisation,
      boolean deferredAuthorisation,
      boolean ep2CredentialOnFile,
      boolean credentialOnFile,
      EnumSet<RemoteFunctions> remoteFunctions,
      boolean customInitTrxScreen,
      boolean wakeUp,
      boolean longEcrInfoSupported,
      boolean swUpdateInformation,
      EnumSet<ThirdPartyApps> thirdPartyApps,
      boolean receiptSuppressionFlag) {
    // The EnumSet overload of copyOf takes the element type from the source set, so an empty set
    // copies without error. This differs from copyOf on a plain Collection, which needs at least
    // one element.
    this.adminFunctions = EnumSet.copyOf(adminFunctions);
    this.autoCommit = autoCommit;
    this.autoShiftManagement = autoShiftManagement;
    this.autoShutterManagement = autoShutterManagement;
    this.requestRepetitition = requestRepetititon;
    this.financialFunctions = EnumSet.copyOf(financialFunctions);
    this.guides = EnumSet.copyOf(guides);
    this.nonFinancialFunctions = EnumSet.copyOf(nonFinancialFunctions);
    // unmodifiableSet wraps the caller's set as a read-only view instead of copying it. Changes
    // the caller makes to that set afterwards show through here, and a null argument throws
    // NullPointerException.
    this.protocolLevels = Collections.unmodifiableSet(protocolLevels);
    this.sleepTimer = sleepTimer;
    this.statusFunctions = EnumSet.copyOf(statusFunctions);
    this.dialogFunctions = EnumSet.copyOf(dialogFunctions);
    this.allowClosedCardInsertion = allowClosedCardInsertion;
    this.fastNtfMode = fastNtfMode;
    this.persistentState = persistentState;
    this.ep2ReferencedTransaction = ep2ReferencedTransaction;
    this.ep2DeferredAuthorisation = ep2DeferredAuthorisation;
    this.deferredAuthorisation = deferredAuthorisation;
    this.ep2CredentialOnFile = ep2CredentialOnFile;
    this.credentialOnFile = credentialOnFile;
    this.remoteFunctions = EnumSet.copyOf(remoteFunctions);
    this.customInitTrxScreen = customInitTrxScreen;
    this.wakeUp = wakeUp;
    this.longEcrInfoSupported = longEcrInfoSupported;
    this.swUpdateInformation = swUpdateInformation;
    this.thirdPartyApps = EnumSet.copyOf(thirdPartyApps);
    this.receiptSuppressionFlag = receiptSuppressionFlag;
  }

  /**
   * Returns the stored EnumSet instance itself, not a copy, so the caller and this object share
   * the same set.
   */
  public EnumSet<AdminFunctions> getAdminFunctions() {
    return adminFunctions;
  }

  public Support getAutoCommit() {
    return autoCommit;
  }

  public Support getAutoShiftManagement() {
    return autoShiftManagement;
  }

  public Support getAutoShutterManagement() {
    return autoShutterManagement;
  }

  /**
   * Both getRequestRepetition and getRequestRepetitition read the same field, so the two names
   * always return the same value.
   */
  public boolean getRequestRepetition() {
    return requestRepetitition;
  }

  public EnumSet<FinancialTransactions> getFinancialFunctions() {
    return financialFunctions;
  }

  public EnumSet<Guides> getGuides() {
    return guides;
  }

  public EnumSet<NonFinancialTransactions> getNonFinancialFunctions() {
    return nonFinancialFunctions;
  }

  /**
   * Returns either the read-only view from the explicit constructor or the HashSet built when
   * restoring, depending on how the object was created.
   */
  public Set<ProtocolLevel> getProtocolLevels() {
    return protocolLevels;
  }

  public boolean getSleepTimer() {
    return sleepTimer;
  }

  public EnumSet<StatusFunctions> getStatusFunctions() {
    return statusFunctions;
  }

  public EnumSet<DialogFunctions> getDialogFunctions() {
    return dialogFunctions;
  }

  public boolean getAllowClosedCardInsertion() {
    return allowClosedCardInsertion;
  }

  public boolean getFastNtfMode() {
    return fastNtfMode;
  }

  public boolean getPersistentState() {
    return persistentState;
  }

  public boolean getRequestRepetitition() {
    return requestRepetitition;
  }

  public boolean getEp2ReferencedTransaction() {
    return ep2ReferencedTransaction;
  }

  public boolean getEp2DeferredAuthorisation() {
    return ep2DeferredAuthorisation;
  }

  public boolean getDeferredAuthorisation() {
    return deferredAuthorisation;
  }

  public boolean getEp2CredentialOnFile() {
    return ep2CredentialOnFile;
  }

  public boolean getCredentialOnFile() {
    return credentialOnFile;
  }

  public EnumSet<RemoteFunctions> getRemoteFunctions() {
    return remoteFunctions;
  }

  public boolean getCustomInitTrxScreen() {
    return customInitTrxScreen;
  }

  public boolean getWakeUp() {
    return wakeUp;
  }

  public boolean getLongEcrInfoSupported() {
    return longEcrInfoSupported;
  }

  /**
   * A plain getter despite the can prefix; it returns the stored flag unchanged.
   */
  public boolean canSwUpdateInformation() {
    return swUpdateInformation;
  }

  public EnumSet<ThirdPartyApps> getThirdPartyApps() {
    return thirdPartyApps;
  }

  public boolean getReceiptSuppressionFlag() {
    return receiptSuppressionFlag;
  }

  @Override
  public String toString() {
    // getCanonicalName is taken from the runtime class, so a subclass would print its own name.
    // Each EnumSet prints through the collection toString as bracketed constants. For example, an
    // empty admin set with autoCommit SUPPORTED starts as "(adminFunctions=[]
    // autoCommit=SUPPORTED". The label requestRepetition is printed for the requestRepetitition
    // field.
    return getClass().getCanonicalName()
        + "(adminFunctions="
        + adminFunctions
        + " autoCommit="
        + autoCommit
        + " autoShiftManagement="
        + autoShiftManagement
        + " autoShutterManagement="
        + autoShutterManagement
        + " requestRepetition="
        + requestRepetitition
        + " financialFunctions="
        + financialFunctions
        + " guides="
        + guides
        + " nonFinancialFunctions="
        + nonFinancialFunctions
        + " protocolLevels="
        + protocolLevels
        + " sleepTimer="
        + sleepTimer
        + " statusFunctions="
        + statusFunctions
        + " dialogFunctions="
        + dialogFunctions
        + " allowClosedCardInsertion="
        + allowClosedCardInsertion
        + " fastNtfMode="
        + fastNtfMode
        + " persistentState="
        + persistentState
        + " ep2ReferencedTransaction="
        + ep2ReferencedTransaction
        + " ep2DeferredAuthorisation="
        + ep2DeferredAuthorisation
        + " deferredAuthorisation="
        + deferredAuthorisation
        + " ep2CredentialOnFile="
        + ep2CredentialOnFile
        + " credentialOnFile="
        + credentialOnFile
        + " remoteFunctions="
        + remoteFunctions
        + " customInitTrxScreen="
        + customInitTrxScreen
        + " wakeUp="
        + wakeUp
        + " longEcrInfoSupported="
        + longEcrInfoSupported
        + " swUpdateInformation="
        + swUpdateInformation
        + " thirdPartyApps="
        + thirdPartyApps
        + " receiptSuppressionFlag="
        + receiptSuppressionFlag
        + ")";
  }

  /**
   * Restores every field by reading the saved state under the exact keys createSavedState writes,
   * with the matching enum class for each set or Support value. A key spelled differently on
   * either side would read a value that was never written. Reads are by key, so the order of these
   * lines does not matter.
   */
  public FeaturesSixml(TimSavedState savedState) {
    adminFunctions = savedState.getEnumSet("adminFunctions", AdminFunctions.class);
    autoCommit = savedState.getEnum("autoCommit", Support.class);
    autoShiftManagement = savedState.getEnum("autoShiftManagement", Support.class);
    autoShutterManagement = savedState.getEnum("autoShutterManagement", Support.class);
    // The key string must stay identical to the one used in createSavedState so the saved flag is
    // found again.
    requestRepetitition = savedState.getBoolean("requestRepetitition");
    financialFunctions =
        savedState.getEnumSet("financialFunctions", FinancialTransactions.class);
    guides = savedState.getEnumSet("guides", Guides.class);
    nonFinancialFunctions =
        savedState.getEnumSet("nonFinancialFunctions", NonFinancialTransactions.class);
    // getEnumSet is asked for ProtocolLevel constants, and the result is copied into a HashSet so
    // the field keeps its declared Set type on this path.
    protocolLevels =
        new HashSet<ProtocolLevel>(savedState.getEnumSet("protocolLevels", ProtocolLevel.class));
    sleepTimer = savedState.getBoolean("sleepTimer");
    statusFunctions = savedState.getEnumSet("statusFunctions", StatusFunctions.class);
    dialogFunctions = savedState.getEnumSet("dialogFunctions", DialogFunctions.class);
    allowClosedCardInsertion = savedState.getBoolean("allowClosedCardInsertion");
    fastNtfMode = savedState.getBoolean("fastNtfMode");
    persistentState = savedState.getBoolean("persistentState");
    ep2ReferencedTransaction = savedState.getBoolean("ep2ReferencedTransaction");
    ep2DeferredAuthorisation = savedState.getBoolean("ep2DeferredAuthorisation");
    deferredAuthorisation = savedState.getBoolean("deferredAuthorisation");
    ep2CredentialOnFile = savedState.getBoolean("ep2CredentialOnFile");
    credentialOnFile = savedState.getBoolean("credentialOnFile");
    remoteFunctions = savedState.getEnumSet("remoteFunctions", RemoteFunctions.class);
    customInitTrxScreen = savedState.getBoolean("customInitTrxScreen");
    wakeUp = savedState.getBoolean("wakeUp");
    longEcrInfoSupported = savedState.getBoolean("longEcrInfoSupported");
    swUpdateInformation = savedState.getBoolean("swUpdateInformation");
    thirdPartyApps = savedState.getEnumSet("thirdPartyApps", ThirdPartyApps.class);
    receiptSuppressionFlag = savedState.getBoolean("receiptSuppressionFlag");
  }

  /**
   * Builds a fresh TimSavedState and adds each field with the add method that matches its type:
   * addEnumSet for sets, addEnum for Support values, addBoolean for flags. This keeps them
   * readable by the matching get method in the restoring constructor.
   */
  public TimSavedState createSavedState() {
    TimSavedState savedState = new TimSavedState("sixml");

    savedState.addEnumSet("adminFunctions", adminFunctions);
    savedState.addEnum("autoCommit", autoCommit);
    savedState.addEnum("autoShiftManagement", autoShiftManagement);
    savedState.addEnum("autoShutterManagement", autoShutterManagement);
    savedState.addBoolean("requestRepetitition", requestRepetitition);
    savedState.addEnumSet("financialFunctions", financialFunctions);
    savedState.addEnumSet("guides", guides);
    savedState.addEnumSet("nonFinancialFunctions", nonFinancialFunctions);
    // EnumSet.copyOf on a plain Set needs at least one element to learn the enum type, so the
    // levels are added to an EnumSet created with the enum class, which also handles an empty set.
    EnumSet<ProtocolLevel> levels = EnumSet.noneOf(ProtocolLevel.class);
    // protocolLevels may be a read-only view or a HashSet. Copying it element by element into the
    // EnumSet gives addEnumSet the EnumSet type it takes either way. For example, two stored
    // levels become a two-element EnumSet, and an empty set yields an empty one.
    levels.addAll(protocolLevels);
    savedState.addEnumSet("protocolLevels", levels);
    savedState.addBoolean("sleepTimer", sleepTimer);
    savedState.addEnumSet("statusFunctions", statusFunctions);
    savedState.addEnumSet("dialogFunctions", dialogFunctions);
    savedState.addBoolean("allowClosedCardInsertion", allowClosedCardInsertion);
    savedState.addBoolean("fastNtfMode", fastNtfMode);
    savedState.addBoolean("persistentState", persistentState);
    savedState.addBoolean("ep2ReferencedTransaction", ep2ReferencedTransaction);
    savedState.addBoolean("ep2DeferredAuthorisation", ep2DeferredAuthorisation);
    savedState.addBoolean("deferredAuthorisation", deferredAuthorisation);
    savedState.addBoolean("ep2CredentialOnFile", ep2CredentialOnFile);
    savedState.addBoolean("credentialOnFile", credentialOnFile);
    savedState.addEnumSet("remoteFunctions", remoteFunctions);
    savedState.addBoolean("customInitTrxScreen", customInitTrxScreen);
    savedState.addBoolean("wakeUp", wakeUp);
    savedState.addBoolean("longEcrInfoSupported", longEcrInfoSupported);
    savedState.addBoolean("swUpdateInformation", swUpdateInformation);
    savedState.addEnumSet("thirdPartyApps", thirdPartyApps);
    // This is the last field written. Each of the 27 fields has exactly one add call here, which
    // mirrors the 27 reads in the restoring constructor.
    savedState.addBoolean("receiptSuppressionFlag", receiptSuppressionFlag);

    return savedState;
  }
}
