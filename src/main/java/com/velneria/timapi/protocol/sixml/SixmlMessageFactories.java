/*
 * Maps a message name string to the factory that builds the matching SixmlMessage subclass from an
 * XmlNode. A caller first gets a Factory from named and then calls createMessage on it with the
 * node. The table behind named is a static map that is filled in full on the first lookup and only
 * read afterwards. Each key is the exact simple name of the class whose nested Factory it holds. A
 * name with no entry yields null, so every new message class needs its own put in the initializer
 * block before named can return a factory for it.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

import java.util.HashMap;
import java.util.Map;

/**
 * returns factories for sixml messages
 *
 */
public class SixmlMessageFactories {

    /**
     * Contract that each message class meets through its nested Factory: given the XML node for
     * one message, return the parsed message object. named only picks the factory by name and
     * never sees the node, so all parsing and validation of the node happens inside createMessage.
     */
    public interface Factory {

        /**
         * creates the sixml message object from the xml node
         *
         * @param aXml
         * @return the message
         */
        public SixmlMessage createMessage(XmlNode aXml);
    }

    // map message name to factory.
    private static Map<String, Factory> factories = null;

    /**
     * Factories by name.
     *
     * @param aName
     * @return factory for name
     */
    public static synchronized Factory named(String aName) {
        // The map is built lazily on first lookup and never rebuilt; the lookup is
        // synchronized, so only one thread builds the map and others see it fully filled.
        if (factories == null) {
            // initialize

            factories = new HashMap<>();
            // The three unsuffixed keys map to the generic Request, Response and Notification
            // classes. The lookup is an exact string match, so a suffixed name such as
            // Request_Purchase never falls back to one of these entries when its own key is
            // missing; it gets null instead.
            factories.put("Request", new Request.Factory());
            factories.put("Response", new Response.Factory());
            factories.put("Notification", new Notification.Factory());
            // Response_Error is the only name in the table ending in _Error with a Response_
            // prefix, and there is no Request_Error key, so a lookup of "Request_Error" returns
            // null from named.
            factories.put("Response_Error", new Response_Error.Factory());
            // From here on, each key string is the simple name of the class whose nested Factory
            // is stored, for example "Request_Activate" maps to Request_Activate.Factory. The
            // compiler checks only the class part; a typo in the string would make the intended
            // name resolve to null, and a wrong class would silently parse that name with another
            // message's parser.
            factories.put("Request_Activate", new Request_Activate.Factory());
            factories.put("Request_ApplicationInformation", new Request_ApplicationInformation.Factory());
            factories.put("Request_Balance", new Request_Balance.Factory());
            factories.put("Request_ChangeSettings", new Request_ChangeSettings.Factory());
            factories.put("Request_Commit", new Request_Commit.Factory());
            factories.put("Request_CounterRequest", new Request_CounterRequest.Factory());
            factories.put("Request_Credit", new Request_Credit.Factory());
            factories.put("Request_Deactivate", new Request_Deactivate.Factory());
            factories.put("Request_DccRates", new Request_DccRates.Factory());
            factories.put("Request_FeatureRequest", new Request_FeatureRequest.Factory());
            factories.put("Request_HardwareInformation", new Request_HardwareInformation.Factory());
            factories.put("Request_Login", new Request_Login.Factory());
            factories.put("Request_Logout", new Request_Logout.Factory());
            factories.put("Request_Purchase", new Request_Purchase.Factory());
            factories.put("Request_Reconfig", new Request_Reconfig.Factory());
            factories.put("Request_Reboot", new Request_Reboot.Factory());
            factories.put("Request_Reconciliation", new Request_Reconciliation.Factory());
            factories.put("Request_ReceiptRequest", new Request_ReceiptRequest.Factory());
            factories.put("Request_Reversal", new Request_Reversal.Factory());
            factories.put("Request_Rollback", new Request_Rollback.Factory());
            factories.put("Request_SoftwareUpdate", new Request_SoftwareUpdate.Factory());
            factories.put("Request_SystemInformation", new Request_SystemInformation.Factory());
            factories.put("Request_TerminalStatus", new Request_TerminalStatus.Factory());
            // The Response_ entries in this block match the Request_ names above one for one,
            // though not in the same order. A request and its response are separate keys, so both
            // must be registered for either direction to be resolvable.
            factories.put("Response_Activate", new Response_Activate.Factory());
            factories.put("Response_ApplicationInformation", new Response_ApplicationInformation.Factory());
            factories.put("Response_Balance", new Response_Balance.Factory());
            factories.put("Response_ChangeSettings", new Response_ChangeSettings.Factory());
            factories.put("Response_Commit", new Response_Commit.Factory());
            factories.put("Response_CounterRequest", new Response_CounterRequest.Factory());
            factories.put("Response_Credit", new Response_Credit.Factory());
            factories.put("Response_Deactivate", new Response_Deactivate.Factory());
            factories.put("Response_DccRates", new Response_DccRates.Factory());
            factories.put("Response_FeatureRequest", new Response_FeatureRequest.Factory());
            factories.put("Response_HardwareInformation", new Response_HardwareInformation.Factory());
            factories.put("Response_Login", new Response_Login.Factory());
            factories.put("Response_Logout", new Response_Logout.Factory());
            factories.put("Response_Purchase", new Response_Purchase.Factory());
            factories.put("Response_Reconciliation", new Response_Reconciliation.Factory());
            factories.put("Response_ReceiptRequest", new Response_ReceiptRequest.Factory());
            // Response_Reconfig and Response_Reboot come after Response_ReceiptRequest here but
            // before Request_ReceiptRequest in the request block. Insertion order has no effect on
            // a HashMap lookup, so the listing order carries no meaning and new lines can go
            // anywhere inside the block.
            factories.put("Response_Reconfig", new Response_Reconfig.Factory());
            factories.put("Response_Reboot", new Response_Reboot.Factory());
            factories.put("Response_Reversal", new Response_Reversal.Factory());
            factories.put("Response_Rollback", new Response_Rollback.Factory());
            factories.put("Response_SoftwareUpdate", new Response_SoftwareUpdate.Factory());
            factories.put("Response_SystemInformation", new Response_SystemInformation.Factory());
            factories.put("Response_TerminalStatus", new Response_TerminalStatus.Factory());
            // Notification names are looked up by the full string including the Notification_
            // prefix, the same way as requests and responses. Putting a key that already exists
            // would silently replace the earlier factory, so every key in this block must stay
            // unique.
            factories.put("Notification_TerminalStatus", new Notification_TerminalStatus.Factory());
            factories.put("Notification_Cancel", new Notification_Cancel.Factory());
            factories.put("Notification_KeepAlive", new Notification_KeepAlive.Factory());
            factories.put("Notification_ConfigurationChanged", new Notification_ConfigurationChanged.Factory());
            factories.put("Notification_Error", new Notification_Error.Factory());
            factories.put("Notification_WakeUp", new Notification_WakeUp.Factory());
            // The entries from here are added either as adjacent request/response pairs or as a
            // block of requests followed by a block of their responses. Nothing requires the two
            // halves to sit next to each other, but a missing half leaves that name returning
            // null.
            factories.put("Request_TransactionInfoRequest", new Request_TransactionInfoRequest.Factory());
            factories.put("Response_TransactionInfoRequest", new Response_TransactionInfoRequest.Factory());
            factories.put("Request_PreAuthorization", new Request_PreAuthorization.Factory());
            factories.put("Response_PreAuthorization", new Response_PreAuthorization.Factory());
            factories.put("Request_FinalizePurchase", new Request_FinalizePurchase.Factory());
            factories.put("Response_FinalizePurchase", new Response_FinalizePurchase.Factory());
            factories.put("Request_InitTransaction", new Request_InitTransaction.Factory());
            factories.put("Response_InitTransaction", new Response_InitTransaction.Factory());
            factories.put("Notification_ChangeLanguage", new Notification_ChangeLanguage.Factory());
            factories.put("Notification_KeyPress", new Notification_KeyPress.Factory());
            // Seven request names, from Request_DebtRecovery to Request_ActivateServiceMenu, are
            // listed here. Their seven matching responses follow as a block starting at
            // Response_DebtRecovery.
            factories.put("Request_DebtRecovery", new Request_DebtRecovery.Factory());
            factories.put("Request_CloseReader", new Request_CloseReader.Factory());
            factories.put("Request_OpenReader", new Request_OpenReader.Factory());
            factories.put("Request_EjectCard", new Request_EjectCard.Factory());
            factories.put("Request_OpenMaintenanceWindow", new Request_OpenMaintenanceWindow.Factory());
            factories.put("Request_CloseMaintenanceWindow", new Request_CloseMaintenanceWindow.Factory());
            // Notification_HoldCommit sits inside the request block. Its position has no effect on
            // the lookup; only the uniqueness of its key matters.
            factories.put("Notification_HoldCommit", new Notification_HoldCommit.Factory());
            factories.put("Request_ActivateServiceMenu", new Request_ActivateServiceMenu.Factory());
            factories.put("Response_DebtRecovery", new Response_DebtRecovery.Factory());
            factories.put("Response_CloseReader", new Response_CloseReader.Factory());
            factories.put("Response_OpenReader", new Response_OpenReader.Factory());
            factories.put("Response_EjectCard", new Response_EjectCard.Factory());
            factories.put("Response_OpenMaintenanceWindow", new Response_OpenMaintenanceWindow.Factory());
            factories.put("Response_CloseMaintenanceWindow", new Response_CloseMaintenanceWindow.Factory());
            factories.put("Response_ActivateServiceMenu", new Response_ActivateServiceMenu.Factory());
            factories.put("Notification_DeferredAuth", new Notification_DeferredAuth.Factory());
            factories.put("Notification_AmtAdjustment", new Notification_AmtAdjustment.Factory());
            // These eight requests, from Request_BalanceInquiry to Request_PurchaseMailOrdered,
            // each have a response in the next eight lines, with CashAdvance and
            // PurchaseForcedAcceptance swapped in order there. Request_Balance and
            // Request_BalanceInquiry are different keys; lookup never matches by prefix.
            factories.put("Request_BalanceInquiry", new Request_BalanceInquiry.Factory());
            factories.put("Request_AccountVerification", new Request_AccountVerification.Factory());
            factories.put("Request_CashAdvance", new Request_CashAdvance.Factory());
            factories.put("Request_PurchaseForcedAcceptance", new Request_PurchaseForcedAcceptance.Factory());
            factories.put("Request_PurchaseWithCashback", new Request_PurchaseWithCashback.Factory());
            factories.put("Request_PurchasePhoneAuthorized", new Request_PurchasePhoneAuthorized.Factory());
            factories.put("Request_PurchasePhoneOrdered", new Request_PurchasePhoneOrdered.Factory());
            factories.put("Request_PurchaseMailOrdered", new Request_PurchaseMailOrdered.Factory());
            factories.put("Response_BalanceInquiry", new Response_BalanceInquiry.Factory());
            factories.put("Response_AccountVerification", new Response_AccountVerification.Factory());
            factories.put("Response_PurchaseForcedAcceptance", new Response_PurchaseForcedAcceptance.Factory());
            factories.put("Response_CashAdvance", new Response_CashAdvance.Factory());
            factories.put("Response_PurchaseWithCashback", new Response_PurchaseWithCashback.Factory());
            factories.put("Response_PurchasePhoneAuthorized", new Response_PurchasePhoneAuthorized.Factory());
            factories.put("Response_PurchasePhoneOrdered", new Response_PurchasePhoneOrdered.Factory());
            factories.put("Response_PurchaseMailOrdered", new Response_PurchaseMailOrdered.Factory());
            // Five requests, from AuthorizeCredit to Giro, are followed by their five responses in
            // the same order.
            factories.put("Request_AuthorizeCredit", new Request_AuthorizeCredit.Factory());
            factories.put("Request_AuthorizeDeposit", new Request_AuthorizeDeposit.Factory());
            factories.put("Request_ClientIdentification", new Request_ClientIdentification.Factory());
            factories.put("Request_Combined", new Request_Combined.Factory());
            factories.put("Request_Giro", new Request_Giro.Factory());
            factories.put("Response_AuthorizeCredit", new Response_AuthorizeCredit.Factory());
            factories.put("Response_AuthorizeDeposit", new Response_AuthorizeDeposit.Factory());
            factories.put("Response_ClientIdentification", new Response_ClientIdentification.Factory());
            factories.put("Response_Combined", new Response_Combined.Factory());
            factories.put("Response_Giro", new Response_Giro.Factory());
            // The six requests here have six responses below. Response_ShowSignatureCapture and
            // Response_ShowDialog are listed in the reverse order of their requests, which the map
            // ignores.
            factories.put("Request_OpenDialogMode", new Request_OpenDialogMode.Factory());
            factories.put("Request_CloseDialogMode", new Request_CloseDialogMode.Factory());
            factories.put("Request_ShowDialog", new Request_ShowDialog.Factory());
            factories.put("Request_ShowSignatureCapture", new Request_ShowSignatureCapture.Factory());
            factories.put("Request_SendCardCommand", new Request_SendCardCommand.Factory());
            factories.put("Request_PrintOnTerminal", new Request_PrintOnTerminal.Factory());
            factories.put("Response_OpenDialogMode", new Response_OpenDialogMode.Factory());
            factories.put("Response_CloseDialogMode", new Response_CloseDialogMode.Factory());
            factories.put("Response_ShowSignatureCapture", new Response_ShowSignatureCapture.Factory());
            factories.put("Response_ShowDialog", new Response_ShowDialog.Factory());
            factories.put("Response_SendCardCommand", new Response_SendCardCommand.Factory());
            factories.put("Response_PrintOnTerminal", new Response_PrintOnTerminal.Factory());
            factories.put("Request_DeviceMaintenance", new Request_DeviceMaintenance.Factory());
            factories.put("Response_DeviceMaintenance", new Response_DeviceMaintenance.Factory());
            factories.put("Notification_Screenshot", new Notification_Screenshot.Factory());
            // Five reservation-named requests are followed by their five responses.
            // Request_PurchaseReservation and Request_PurchaseReservationPhoneAuthorized share a
            // prefix but stay distinct because keys are compared as whole strings.
            factories.put("Request_Reservation", new Request_Reservation.Factory());
            factories.put("Request_AdjustReservation", new Request_AdjustReservation.Factory());
            factories.put("Request_CancelReservation", new Request_CancelReservation.Factory());
            factories.put("Request_PurchaseReservation", new Request_PurchaseReservation.Factory());
            factories.put("Request_PurchaseReservationPhoneAuthorized", new Request_PurchaseReservationPhoneAuthorized.Factory());
            factories.put("Response_Reservation", new Response_Reservation.Factory());
            factories.put("Response_AdjustReservation", new Response_AdjustReservation.Factory());
            factories.put("Response_CancelReservation", new Response_CancelReservation.Factory());
            factories.put("Response_PurchaseReservation", new Response_PurchaseReservation.Factory());
            factories.put("Response_PurchaseReservationPhoneAuthorized", new Response_PurchaseReservationPhoneAuthorized.Factory());
            // Eight requests, from Request_ActivateCard to Request_ProvideVasResult, each have a
            // response in the next eight lines. Response_ProvideVasResult is placed before
            // Response_LoadVoucher and Response_CollectPoints there.
            factories.put("Request_ActivateCard", new Request_ActivateCard.Factory());
            factories.put("Request_Load", new Request_Load.Factory());
            factories.put("Request_Unload", new Request_Unload.Factory());
            factories.put("Request_Funding", new Request_Funding.Factory());
            factories.put("Request_Refunding", new Request_Refunding.Factory());
            factories.put("Request_LoadVoucher", new Request_LoadVoucher.Factory());
            factories.put("Request_CollectPoints", new Request_CollectPoints.Factory());
            factories.put("Request_ProvideVasResult", new Request_ProvideVasResult.Factory());
            factories.put("Response_ActivateCard", new Response_ActivateCard.Factory());
            factories.put("Response_Load", new Response_Load.Factory());
            factories.put("Response_Unload", new Response_Unload.Factory());
            factories.put("Response_Funding", new Response_Funding.Factory());
            factories.put("Response_Refunding", new Response_Refunding.Factory());
            factories.put("Response_ProvideVasResult", new Response_ProvideVasResult.Factory());
            factories.put("Response_LoadVoucher", new Response_LoadVoucher.Factory());
            factories.put("Response_CollectPoints", new Response_CollectPoints.Factory());
            // From here each request is immediately followed by its response, except for the
            // Notification_ lines that stand alone.
            factories.put("Request_LoyaltyData", new Request_LoyaltyData.Factory());
            factories.put("Response_LoyaltyData", new Response_LoyaltyData.Factory());
            factories.put("Request_StartCheckout", new Request_StartCheckout.Factory());
            factories.put("Response_StartCheckout", new Response_StartCheckout.Factory());
            factories.put("Request_FinishCheckout", new Request_FinishCheckout.Factory());
            factories.put("Response_FinishCheckout", new Response_FinishCheckout.Factory());
            factories.put("Request_ProvideLoyaltyBasket", new Request_ProvideLoyaltyBasket.Factory());
            factories.put("Response_ProvideLoyaltyBasket", new Response_ProvideLoyaltyBasket.Factory());
            factories.put("Notification_VasInfo", new Notification_VasInfo.Factory());
            factories.put("Request_MobileTopupPurchase", new Request_MobileTopupPurchase.Factory());
            factories.put("Response_MobileTopupPurchase", new Response_MobileTopupPurchase.Factory());
            factories.put("Request_MobileTopupReversal", new Request_MobileTopupReversal.Factory());
            factories.put("Response_MobileTopupReversal", new Response_MobileTopupReversal.Factory());
            factories.put("Request_MobileTopupIssuerInfo", new Request_MobileTopupIssuerInfo.Factory());
            factories.put("Response_MobileTopupIssuerInfo", new Response_MobileTopupIssuerInfo.Factory());
            factories.put("Notification_ThirdPartyAppData", new Notification_ThirdPartyAppData.Factory());
            // Request_AgeCheck and Response_AgeCheck are the last pair. A new message type can be
            // appended here or anywhere else in the block, provided its key string equals the
            // class name and appears nowhere else in the map.
            factories.put("Request_AgeCheck", new Request_AgeCheck.Factory());
            factories.put("Response_AgeCheck", new Response_AgeCheck.Factory());
        }
        // HashMap.get returns null for any name not put above. It also returns null for a null
        // name, because no null key is ever stored, so callers must check the result before
        // calling createMessage. Every hit returns the same Factory object created during
        // initialization, shared by all callers. The class lock is still taken on each call even
        // after the map exists.
        return factories.get(aName);
    }

}
