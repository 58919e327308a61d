/*
 * Maps state names to factory objects that build a fresh state for a given context, so the state
 * machine can create any state from its name. Callers pass a name to named, which fills a shared
 * static HashMap on the first call and afterwards only reads it, returning the registered factory
 * or null. The factory then receives the context through createState and returns the state bound
 * to it. Every key in the table equals the simple name of the state class whose Factory it holds;
 * for example, the key RecoverWrongStateRetry yields RecoverWrongStateRetry.Factory.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static members, so the one table is shared by every caller in the class loader.
 */
public class SixmlStateFactories {


    /**
     * Null until the first call to named; it is private and only touched inside that synchronized
     * method, so no read happens outside the lock.
     */
    private static Map<String, Factory> factories = null;

    /**
     * Synchronized on the class object, so ordinary lookups are also serialized after the table
     * exists.
     */
    public static synchronized Factory named(String name) {
        // The table is built lazily on the first lookup. The lookup is synchronized, so only one
        // thread builds the table and others see it fully filled.
        if (factories==null) {
            // The map is assigned before it is filled, which does no harm here because every
            // reader holds the same lock while the puts run.
            factories = new HashMap<String, Factory>();
            // The order of the puts does not matter to lookup; a repeated key would silently
            // replace the earlier factory, so each state name must appear once.
            factories.put("ErrorState", new ErrorState.Factory());
            factories.put("Initial", new Initial.Factory());
            factories.put("Disconnected", new Disconnected.Factory());
            factories.put("Connecting", new Connecting.Factory());
            factories.put("LoggedOut", new LoggedOut.Factory());
            factories.put("LoginRequest", new LoginRequest.Factory());
            factories.put("LoginRequestFeatures", new LoginRequestFeatures.Factory());
            factories.put("LoggingIn", new LoggingIn.Factory());
            factories.put("LoggingInBrands", new LoggingInBrands.Factory());
            factories.put("LoggingInSysinfo", new LoggingInSysinfo.Factory());
            factories.put("LoggingInFailed", new LoggingInFailed.Factory());
            factories.put("LoggingInFailedLogout", new LoggingInFailedLogout.Factory());
            factories.put("LoggedIn", new LoggedIn.Factory());
            factories.put("CommandFinishedInClosed", new CommandFinishedInClosed.Factory());
            factories.put("WaitApplicationInformation", new WaitApplicationInformation.Factory());
            factories.put("WaitBalance", new WaitBalance.Factory());
            factories.put("WaitChangeSettings", new WaitChangeSettings.Factory());
            factories.put("WaitDccRates", new WaitDccRates.Factory());
            factories.put("WaitHardwareInformation", new WaitHardwareInformation.Factory());
            factories.put("WaitReboot", new WaitReboot.Factory());
            factories.put("WaitReconciliation", new WaitReconciliation.Factory());
            factories.put("WaitReconfig", new WaitReconfig.Factory());
            factories.put("WaitSoftwareUpdate", new WaitSoftwareUpdate.Factory());
            factories.put("WaitSystemInformation", new WaitSystemInformation.Factory());
            factories.put("WaitOpenMaintenanceWindow", new WaitOpenMaintenanceWindow.Factory());
            factories.put("WaitCloseMaintenanceWindow", new WaitCloseMaintenanceWindow.Factory());
            factories.put("WaitActivateServiceMenu", new WaitActivateServiceMenu.Factory());
            factories.put("WaitDeviceMaintenanceClosed", new WaitDeviceMaintenanceClosed.Factory());
            factories.put("WaitAgeCheckClosed", new WaitAgeCheckClosed.Factory());
            factories.put("LoggingOut", new LoggingOut.Factory());
            factories.put("ActivatingInClosed", new ActivatingInClosed.Factory());
            factories.put("ActivatingInOpen", new ActivatingInOpen.Factory());
            factories.put("Open", new Open.Factory());
            factories.put("CommandFinishedInOpen", new CommandFinishedInOpen.Factory());
            factories.put("WaitCounterRequest", new WaitCounterRequest.Factory());
            factories.put("WaitInitTransaction", new WaitInitTransaction.Factory());
            factories.put("WaitClientIdentification", new WaitClientIdentification.Factory());
            factories.put("WaitInitTransactionWithDialog", new WaitInitTransactionWithDialog.Factory());
            factories.put("WaitReceiptRequestClosed", new WaitReceiptRequestClosed.Factory());
            factories.put("WaitReceiptRequestOpen", new WaitReceiptRequestOpen.Factory());
            factories.put("WaitTransactionInfoRequestClosed", new WaitTransactionInfoRequestClosed.Factory());
            factories.put("WaitTransactionInfoRequestOpen", new WaitTransactionInfoRequestOpen.Factory());
            factories.put("WaitRollback", new WaitRollback.Factory());
            factories.put("WaitCloseReaderOpen", new WaitCloseReaderOpen.Factory());
            factories.put("WaitCloseReaderClosed", new WaitCloseReaderClosed.Factory());
            factories.put("WaitCloseReaderDialog", new WaitCloseReaderDialog.Factory());
            factories.put("WaitOpenReaderOpen", new WaitOpenReaderOpen.Factory());
            factories.put("WaitOpenReaderClosed", new WaitOpenReaderClosed.Factory());
            factories.put("WaitOpenReaderDialog", new WaitOpenReaderDialog.Factory());
            factories.put("WaitEjectCardOpen", new WaitEjectCardOpen.Factory());
            factories.put("WaitEjectCardClosed", new WaitEjectCardClosed.Factory());
            factories.put("WaitEjectCardDialog", new WaitEjectCardDialog.Factory());
            factories.put("WaitBalanceInquiry", new WaitBalanceInquiry.Factory());
            factories.put("WaitLoyaltyData", new WaitLoyaltyData.Factory());
            factories.put("WaitStartCheckout", new WaitStartCheckout.Factory());
            factories.put("WaitFinishCheckout", new WaitFinishCheckout.Factory());
            factories.put("WaitProvideLoyaltyBasket", new WaitProvideLoyaltyBasket.Factory());
            factories.put("WaitProvideVasResult", new WaitProvideVasResult.Factory());
            factories.put("WaitMobileTopupIssuerInfo", new WaitMobileTopupIssuerInfo.Factory());
            factories.put("WaitMobileTopup", new WaitMobileTopup.Factory());
            factories.put("WaitAgeCheckOpen", new WaitAgeCheckOpen.Factory());
            factories.put("WaitDeviceMaintenanceOpen", new WaitDeviceMaintenanceOpen.Factory());
            factories.put("WaitOpenDialogMode", new WaitOpenDialogMode.Factory());
            factories.put("DialogMode", new DialogMode.Factory());
            factories.put("WaitShowSignatureCapture", new WaitShowSignatureCapture.Factory());
            factories.put("WaitShowDialog", new WaitShowDialog.Factory());
            factories.put("WaitPrintOnTerminal", new WaitPrintOnTerminal.Factory());
            factories.put("WaitSendCardCommand", new WaitSendCardCommand.Factory());
            factories.put("WaitDeviceMaintenanceDialog", new WaitDeviceMaintenanceDialog.Factory());
            factories.put("WaitCloseDialogMode", new WaitCloseDialogMode.Factory());
            factories.put("DeactivatingInOpen", new DeactivatingInOpen.Factory());
            factories.put("DeactivatingInClosed", new DeactivatingInClosed.Factory());
            factories.put("WaitTransaction", new WaitTransaction.Factory());
            factories.put("WaitForCommit", new WaitForCommit.Factory());
            factories.put("WaitForCommitStatusNotification", new WaitForCommitStatusNotification.Factory());
            factories.put("WaitCommit", new WaitCommit.Factory());
            // A state class reached through this table needs its own put here; a class left out
            // makes named return null for its name.
            factories.put("RecoverWrongState", new RecoverWrongState.Factory());
            factories.put("RecoverWrongStateRetry", new RecoverWrongStateRetry.Factory());
            factories.put("WakeupLoggedIn", new WakeupLoggedIn.Factory());
            factories.put("WakeupOpen", new WakeupOpen.Factory());
            factories.put("WakeupDialogMode", new WakeupDialogMode.Factory());
            // Keys are case-sensitive exact strings, so a lookup must match these literals
            // character for character; BusyRetryLoggedIn and busyRetryLoggedIn would be different
            // keys.
            factories.put("BusyRetryLoggingInLoggingIn", new BusyRetryLoggingInLoggingIn.Factory());
            factories.put("BusyRetryLoggingInLoginRequestFeatures", new BusyRetryLoggingInLoginRequestFeatures.Factory());
            factories.put("BusyRetryLoggingInAppinfo", new BusyRetryLoggingInAppinfo.Factory());
            factories.put("BusyRetryLoggingInSysinfo", new BusyRetryLoggingInSysinfo.Factory());
            factories.put("BusyRetryLoggedIn", new BusyRetryLoggedIn.Factory());
            factories.put("BusyRetryOpen", new BusyRetryOpen.Factory());
            factories.put("BusyRetryDialogMode", new BusyRetryDialogMode.Factory());
        }
        // HashMap.get returns null for a name with no entry instead of throwing. A null name also
        // yields null, since no null key is stored. The caller receives that null and must handle
        // it before calling createState.
        return factories.get(name);
    }


    /**
     * Single-method contract for building a state; the registered instances are reused across
     * lookups, so one factory object serves every createState call for its name.
     */
    public interface Factory {
        /**
         * The implementations in RecoverWrongStateRetry and WaitActivateServiceMenu construct a
         * new state on each call, passing the context to its constructor.
         */
        AbstractState createState(AbstractContext context);
    }
}
