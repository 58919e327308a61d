package com.velneria.timapi.backends;

import com.velneria.timapi.AccessibilityOptionList;
import com.velneria.timapi.MobileTopupData;
import com.velneria.timapi.MobileTopupValue;
import com.velneria.timapi.SynchronousTerminalListener;
import com.velneria.timapi.ThirdPartyAppPayload;
import com.velneria.timapi.TimException;
import com.velneria.timapi.TransactionInformation;
import com.velneria.timapi.constants.FinancialTransactions;
import com.velneria.timapi.constants.Guides;
import com.velneria.timapi.constants.MaintenanceType;
import com.velneria.timapi.constants.MobileTopupType;
import com.velneria.timapi.constants.NonFinancialTransactions;
import com.velneria.timapi.constants.RemoteFunctions;
import com.velneria.timapi.constants.RequestType;
import com.velneria.timapi.constants.ResultCode;
import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlWriter;
import com.velneria.timapi.protocol.XmlWriterPretty;
import com.velneria.timapi.protocol.sixml.Notification_ThirdPartyAppData;
import com.velneria.timapi.protocol.sixml.Request_AgeCheck;
import com.velneria.timapi.protocol.sixml.Request_DeviceMaintenance;
import com.velneria.timapi.protocol.sixml.Request_MobileTopupPurchase;
import com.velneria.timapi.protocol.sixml.Request_MobileTopupReversal;
import com.velneria.timapi.statemachine.sixml.ConvertTimApi2SIXml;
import com.velneria.timapi.statemachine.sixml.StateMachine;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.logging.Level;

public class BackendSixml extends BackendComm {

    private static final Charset charsetByteToString;

    /** Writes the XML of messages sent to the terminal */
    private final XmlWriter m_xmlWriter = new XmlWriter(true, true);

    /** Writes readable XML of messages for logging */
    private final XmlWriter m_xmlWriterLogger = new XmlWriterPretty();

    private SynchronousTerminalListener synchronousRequest = new SynchronousTerminalListener();

    public static final String CLASS_NAME;

    // Next sequence number
    private int nextSequenceNumber = 0;

    private SixmlMessage pendingMessage = null;

    private final SixmlMessageHacks sixmlMessageHacks;

    private final StateMachine stateMachine;

    @Override
    public MobileTopupData mobileTopup(MobileTopupType type, MobileTopupValue value) throws TimException {

        logger.entering(CLASS_NAME, "mobileTopup");

        if (!hasGuide(Guides.VALUE_ADDED_SERVICES)) {
            throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
        }

        // The running-request check happens before and outside the lock, so two callers can both
        // pass it; setRunningRequest below is what marks the request as started.
        if (hasRunningRequest()) {
            throw new TimException(ResultCode.REQUEST_PENDING);
        }

        AccessibilityOptionList accessibilityOptionList = getTerminal().getAccessibilityOptionList();
        SixmlMessage message = null;
        // Each branch checks its own financial function in addition to the value added services
        // guide checked above.
        switch (type) {
            case PURCHASE: {
                if (!hasFinancialFunction(FinancialTransactions.MOBILE_TOPUP_PURCHASE)) {
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                }
                Request_MobileTopupPurchase mobileTopupPurchase = new Request_MobileTopupPurchase();
                mobileTopupPurchase.setMobileTopupValue(ConvertTimApi2SIXml.convertMobileTopupValue(value));
                mobileTopupPurchase.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(handleAccessibilityOptionList(accessibilityOptionList, "mobileTopup(Type, Value)")));
                message = mobileTopupPurchase;
                break;
            }
            case REVERSAL: {
                if (!hasFinancialFunction(FinancialTransactions.MOBILE_TOPUP_REVERSAL)) {
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                }
                Request_MobileTopupReversal mobileTopupReversal = new Request_MobileTopupReversal();
                mobileTopupReversal.setMobileTopupValue(ConvertTimApi2SIXml.convertMobileTopupValue(value));
                mobileTopupReversal.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(handleAccessibilityOptionList(accessibilityOptionList, "mobileTopup(Type, Value)")));
                message = mobileTopupReversal;
                break;
            }
            default:
                throw new IllegalArgumentException();
        }
        // All state machine access happens under its monitor; the failure type, wait preparation,
        // request and running state are set together before the event so a completion arriving
        // from another thread sees them consistent.
        synchronized (stateMachine) {
            setFailMobileTopupType(type);
            // The wait is prepared before the event fires, so a response that completes the
            // request immediately is not missed by waitForRequestCompleted below.
            synchronousRequest.prepareWait(RequestType.MOBILE_TOPUP);
            stateMachine.setRequestMobilePopup(message);
            setRunningRequest(RequestType.MOBILE_TOPUP);
            try {
                stateMachine.eventMobileTopup();
            } catch (TimException tim) {
                failRunningRequest(tim);
                throw tim;
            } catch (Exception ex) {
                failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
                throw ex;
            }
        }
        // The wait happens outside the synchronized block so the thread delivering the response
        // can take the state machine lock.
        synchronousRequest.waitForRequestCompleted();

        // An error reported asynchronously while waiting is rethrown here instead of returning a
        // result.
        if (synchronousRequest.getLastException() != null) {
            throw synchronousRequest.getLastException();
        }

        MobileTopupData ret = synchronousRequest.getLastMobileTopupResponse();
        logger.exiting(CLASS_NAME, "mobileTopup", ret);
        return ret;
    }

    @Override
    public void mobileTopupAsync(MobileTopupType type, MobileTopupValue value) throws TimException {

        logger.entering(CLASS_NAME, "mobileTopupAsync");

        if (!hasGuide(Guides.VALUE_ADDED_SERVICES)) {
            throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
        }

        if (hasRunningRequest()) {
            throw new TimException(ResultCode.REQUEST_PENDING);
        }

        AccessibilityOptionList accessibilityOptionList = getTerminal().getAccessibilityOptionList();
        SixmlMessage message = null;
        switch (type) {
            case PURCHASE: {
                if (!hasFinancialFunction(FinancialTransactions.MOBILE_TOPUP_PURCHASE)) {
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                }
                Request_MobileTopupPurchase mobileTopupPurchase = new Request_MobileTopupPurchase();
                mobileTopupPurchase.setMobileTopupValue(ConvertTimApi2SIXml.convertMobileTopupValue(value));
                mobileTopupPurchase.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(handleAccessibilityOptionList(accessibilityOptionList, "mobileTopup(Type, Value)")));
                message = mobileTopupPurchase;
                break;
            }
            case REVERSAL: {
                if (!hasFinancialFunction(FinancialTransactions.MOBILE_TOPUP_REVERSAL)) {
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                }
                Request_MobileTopupReversal mobileTopupReversal = new Request_MobileTopupReversal();
                mobileTopupReversal.setMobileTopupValue(ConvertTimApi2SIXml.convertMobileTopupValue(value));
                mobileTopupReversal.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(handleAccessibilityOptionList(accessibilityOptionList, "mobileTopup(Type, Value)")));
                message = mobileTopupReversal;
                break;
            }
            default:
                throw new IllegalArgumentException("type is not PURCHASE or REVERSAL");
        }
        // No prepareWait here because nothing blocks on the result.
        synchronized (stateMachine) {
            setFailMobileTopupType(type);
            stateMachine.setRequestMobilePopup(message);
            setRunningRequest(RequestType.MOBILE_TOPUP);
            // Unlike the synchronous variant, errors are not rethrown; they are reported only
            // through failRunningRequest, so the caller learns of them via the completion
            // callback.
            try {
                stateMachine.eventMobileTopup();
            } catch (TimException tim) {
                failRunningRequest(tim);
            } catch (Exception ex) {
                failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
            }
        }
        logger.exiting(CLASS_NAME, "mobileTopup");
    }

    @Override
    public void thirdPartyAppData(ThirdPartyAppPayload thirdPartyAppData) throws TimException {
        logger.entering(CLASS_NAME, "thirdPartyAppData", thirdPartyAppData);
        if (!hasGuide(Guides.VALUE_ADDED_SERVICES)) {
            throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
        }
        if (!hasNonFinancialFunction(NonFinancialTransactions.THIRD_PARTY_APP_DATA)) {
            throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
        }
        // This is a notification, not a request: no running request is set and nothing waits for a
        // reply, so it is allowed while another request runs.
        com.velneria.timapi.protocol.sixml.Notification_ThirdPartyAppData notification = new Notification_ThirdPartyAppData();
        com.velneria.timapi.protocol.sixml.ThirdPartyAppPayload sixmlPayload = new com.velneria.timapi.protocol.sixml.ThirdPartyAppPayload();
        sixmlPayload.setThirdPartyAppId(com.velneria.timapi.protocol.constants.sixml.ThirdPartyAppId.convert(thirdPartyAppData.getThirdPartyAppId()));
        sixmlPayload.setValue(thirdPartyAppData.getData());
        notification.setThirdPartyAppPayload(sixmlPayload);
        notification.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(handleAccessibilityOptionList(getTerminal().getAccessibilityOptionList(), "thirdPartyAppData(ThirdPartyAppPayload)")));
        synchronized (stateMachine) {
            stateMachine.setNotificationThirdPartyAppData(notification);
            stateMachine.eventThirdPartyAppData();
        }
        logger.exiting(CLASS_NAME, "thirdPartyAppData");
    }

    /**
     * Alias requests are always refused on this backend.
     */
    @Override
    public String requestAlias(String aliasName) throws TimException {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override
    public void requestAliasAsync(String aliasName) throws TimException {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override
    public void deviceMaintenance(MaintenanceType maintenanceType) throws TimException {
        logger.entering(CLASS_NAME, "deviceMaintenance", maintenanceType);

        if (!hasGuide(Guides.REMOTE)) {
            throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
        }
        if (!hasRemoteFunction(RemoteFunctions.DEVICE_MAINTENANCE)) {
            throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
        }

        if (hasRunningRequest()) {
            throw new TimException(ResultCode.REQUEST_PENDING);
        }
        Request_DeviceMaintenance request_DeviceMaintenance = new Request_DeviceMaintenance();
        request_DeviceMaintenance.setMaintenanceType(com.velneria.timapi.protocol.constants.sixml.MaintenanceType.convert(maintenanceType));
        synchronized (stateMachine) {
            synchronousRequest.prepareWait(RequestType.DEVICE_MAINTENANCE);
            stateMachine.setRequestDeviceMaintenance(request_DeviceMaintenance);
            setRunningRequest(RequestType.DEVICE_MAINTENANCE);
            try {
                stateMachine.eventDeviceMaintenance();
            } catch (TimException tim) {
                failRunningRequest(tim);
                throw tim;
            } catch (Exception ex) {
                failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
                throw ex;
            }
        }
        synchronousRequest.waitForRequestCompleted();

        if (synchronousRequest.getLastException() != null) {
            throw synchronousRequest.getLastException();
        }

        logger.exiting(CLASS_NAME, "deviceMaintenance");

    }

    @Override
    public void deviceMaintenanceAsync(MaintenanceType maintenanceType) throws TimException {
        logger.entering(CLASS_NAME, "deviceMaintenanceAsync");

        if (!hasGuide(Guides.REMOTE)) {
            throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
        }
        if (!hasRemoteFunction(RemoteFunctions.DEVICE_MAINTENANCE)) {
            throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
        }

        if (hasRunningRequest()) {
            throw new TimException(ResultCode.REQUEST_PENDING);
        }
        Request_DeviceMaintenance request_DeviceMaintenance = new Request_DeviceMaintenance();
        request_DeviceMaintenance.setMaintenanceType(com.velneria.timapi.protocol.constants.sixml.MaintenanceType.convert(maintenanceType));
        synchronized (stateMachine) {
            stateMachine.setRequestDeviceMaintenance(request_DeviceMaintenance);
            setRunningRequest(RequestType.DEVICE_MAINTENANCE);
            try {
                stateMachine.eventDeviceMaintenance();
            } catch (TimException tim) {
                failRunningRequest(tim);
            } catch (Exception ex) {
                failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
            }
        }
        logger.exiting(CLASS_NAME, "deviceMaintenanceAsync");
    }

    @Override
    public void screenshot() throws TimException {
        logger.entering(CLASS_NAME, "screenshot");

        if (!hasGuide(Guides.REMOTE)) {
            throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
        }
        if (!hasRemoteFunction(RemoteFunctions.SCREENSHOT)) {
            throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
        }

        // A screenshot does not check or set a running request.
        synchronized (stateMachine) {
            stateMachine.eventScreenshot();
        }
        logger.exiting(CLASS_NAME, "screenshot");
    }

    @Override
    public TransactionInformation ageCheck(long age) throws TimException {
        logger.entering(CLASS_NAME, "ageCheck(long)", new Object[]{age});
        if (!hasGuide(Guides.VALUE_ADDED_SERVICES)) {
            throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
        }

        if (!hasNonFinancialFunction(NonFinancialTransactions.AGE_CHECK)) {
            throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
        }

        if (hasRunningRequest()) {
            throw new TimException(ResultCode.REQUEST_PENDING);
        }
        Request_AgeCheck message = new Request_AgeCheck();

        // A fresh TransactionData is created so the age is carried without any other transaction
        // fields.
        message.setTransactionData(new com.velneria.timapi.protocol.sixml.TransactionData());
        message.getTransactionData().setAgeToCheck(age);
        message.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(handleAccessibilityOptionList(getTerminal().getAccessibilityOptionList(), "ageCheck(Age)")));
        synchronized (stateMachine) {
            synchronousRequest.prepareWait(RequestType.AGE_CHECK);
            stateMachine.setRequestAgeCheck(message);
            setRunningRequest(RequestType.AGE_CHECK);
            try {
                stateMachine.eventAgeCheck();
            } catch (TimException tim) {
                failRunningRequest(tim);
                throw tim;
            } catch (Exception ex) {
                failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
                throw ex;
            }
        }
        synchronousRequest.waitForRequestCompleted();

        if (synchronousRequest.getLastException() != null) {
            throw synchronousRequest.getLastException();
        }

        logger.exiting(CLASS_NAME, "ageCheck()");
        return synchronousRequest.getLastAgeCheckResponse();
    }

    @Override
    public void ageCheckAsync(long age) throws TimException {
        logger.entering(CLASS_NAME, "ageCheckAsync(age)", new Object[]{age});
        if (!hasGuide(Guides.VALUE_ADDED_SERVICES)) {
            throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
        }

        if (!hasNonFinancialFunction(NonFinancialTransactions.AGE_CHECK)) {
            throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
        }

        if (hasRunningRequest()) {
            throw new TimException(ResultCode.REQUEST_PENDING);
        }

        Request_AgeCheck message = new Request_AgeCheck();
        message.setTransactionData(new com.velneria.timapi.protocol.sixml.TransactionData());
        message.getTransactionData().setAgeToCheck(age);
        message.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(handleAccessibilityOptionList(getTerminal().getAccessibilityOptionList(), "ageCheckAsync(Age)")));

        synchronized (stateMachine) {
            stateMachine.setRequestAgeCheck(message);
            setRunningRequest(RequestType.AGE_CHECK);
            try {
                stateMachine.eventAgeCheck();
            } catch (TimException tim) {
                failRunningRequest(tim);
            } catch (Exception ex) {
                failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
            }
        }
        logger.exiting(CLASS_NAME, "ageCheckAsync()");
    }

    /**
     * Consume the current Sequence number and increment the stored sequence number.
     *
     * @return Current sequence number (which was then incremented)
     */
    public long consumeNextSequenceNumber() {

        logger.entering(CLASS_NAME, "consumeNextSequenceNumber");

        // At Integer.MAX_VALUE the counter wraps to 1, not 0, so after the wrap 0 is never issued
        // again; the returned value is still MAX_VALUE, so no number is skipped at the boundary.
        if (nextSequenceNumber == Integer.MAX_VALUE) {

            // Reset sequence id and use MAX_VALUE
            nextSequenceNumber = 1;
            return Integer.MAX_VALUE;

        }

        logger.exiting(CLASS_NAME, "consumeNextSequenceNumber", nextSequenceNumber + 1);

        // Post-increment returns the current value and stores the next; the first call on a fresh
        // instance returns 0. The exit log shows the stored value after the call.
        return nextSequenceNumber++;
    }

    /**
     * Check the accessibility option list against the features set by the Terminal
     * 
     * @param accessibilityList
     *        list to check
     * @param methodName
     *        name of the calling method, used in log messages
     * @return Return the list or null if accessibility is not supported according to the Features
     * @throws TimException
     */
    private AccessibilityOptionList handleAccessibilityOptionList(AccessibilityOptionList accessibilityList, String methodName) throws TimException {
        // A list is worth sending only if it carries a mode or at least one option; a non-null
        // list with neither counts as empty.
        boolean sendAccessibilityList = accessibilityList != null
                && (accessibilityList.getAccessibilityMode() != null || (accessibilityList.getAccessibilityOptions() != null && !accessibilityList.getAccessibilityOptions().isEmpty()));
        // Without features the support cannot be decided, so a non-empty list is dropped with a
        // warning rather than rejected.
        if (getFeatures() != null) {
            // Sending accessibility data to a terminal that does not support it is an error, but
            // an empty list is simply omitted.
            if (!getFeatures().getPayment().canAccessibility() && sendAccessibilityList) {
                throw new TimException(ResultCode.API_DISABLED_FEATURE);
            } else if (getFeatures().getPayment().canAccessibility()) {
                // The mode is mandatory; options without a mode are not sent and only logged.
                if (accessibilityList != null && accessibilityList.getAccessibilityMode() != null) {
                    return accessibilityList;
                } else if (accessibilityList != null && accessibilityList.getAccessibilityOptions() != null && !accessibilityList.getAccessibilityOptions().isEmpty()) {
                    logger.log(Level.WARNING,
                            String.format("%s.%s: AccessibilityOptionList present but missing mandatory AccessibilityMode, not sent. AccessibilityOptions count: %d",
                                    CLASS_NAME, methodName, accessibilityList.getAccessibilityOptions().size()));
                    return null;
                }
            }
        } else if (sendAccessibilityList) {
            logger
                    .log(Level.WARNING, String.format("%s.%s: Features missing, cannot determine if accessibility is supported. AccessibilityOptionList not sent.", CLASS_NAME, methodName));
        }

        return null;

    }

    /**
     * True once a message has been sent through sendMessage; nothing in this class clears it.
     */
    public boolean hasPendingMessage() {
        return pendingMessage != null;
    }

    public void sendMessage(SixmlMessage msg)
            throws TimException {
        logger.entering(CLASS_NAME, "sendMessage");
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Message: " + m_xmlWriterLogger.writeXml(msg.toXmlNode()));
        }
        if (!isCommConnected()) {
            throw new TimException(ResultCode.TIM_COMMUNICATION_FAILURE);
        }
        // The XML for the wire passes through sixmlMessageHacks first, while the logged form above
        // does not, so the log can differ from the bytes actually sent.
        byte[] contentNew = m_xmlWriter.writeXml(sixmlMessageHacks.processSendMessage(msg.toXmlNode())).getBytes(charsetByteToString);

        // The frame is one marker byte followed by the encoded XML, so the buffer is one byte
        // longer than the payload; for 120 bytes of XML, 121 bytes are sent.
        ByteBuffer messageNew = ByteBuffer.allocate(contentNew.length + 1);
        messageNew.put((byte) (0x01));
        messageNew.put(contentNew);
        try {
            getCommEndpoint().sendMessage(1, messageNew.array());
            // The message is recorded as pending only after the endpoint accepted it; if
            // sendMessage throws, pendingMessage keeps its previous value.
            pendingMessage = msg;
        } catch (IOException e) {
            throw new TimException(ResultCode.TIM_COMMUNICATION_FAILURE);
        }
        logger.exiting(CLASS_NAME, "sendMessage");
    }

    public void sendNotification(SixmlMessage msg)
            throws IOException {
        logger.entering(CLASS_NAME, "sendNotification");
        // KeepAlive notifications are logged at FINEST so the periodic traffic does not flood the
        // INFO log.
        if (msg.getFunction().equals("KeepAlive")) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Notification: " + m_xmlWriterLogger.writeXml(msg.toXmlNode()));
            }
        } else {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("Notification: " + m_xmlWriterLogger.writeXml(msg.toXmlNode()));
            }
        }
        // Unlike sendMessage, a missing connection here raises IllegalStateException rather than
        // TimException.
        if (!isCommConnected()) {
            throw new IllegalStateException("Not connected to terminal");
        }

        byte[] contentNew = m_xmlWriter.writeXml(msg.toXmlNode()).getBytes(charsetByteToString);

        ByteBuffer messageNew = ByteBuffer.allocate(contentNew.length + 1);
        messageNew.put((byte) (0x01));
        messageNew.put(contentNew);

        // Notifications do not set pendingMessage, so hasPendingMessage reflects only requests
        // sent with sendMessage.
        getCommEndpoint().sendMessage(1, messageNew.array());
        logger.exiting(CLASS_NAME, "sendNotification");
    }

    @Override
    public void connected() {
        logger.entering(CLASS_NAME, "connected");
        // The connect completion is signalled under the state machine lock before the connected
        // event, and a TimException from that event is ignored so connect still reports success.
        synchronized (stateMachine) {
            notifyConnectCompleted(null);
            try {
                stateMachine.eventConnected();
            } catch (TimException e) {
                // ignore
            }
        }
        logger.exiting(CLASS_NAME, "connected");
    }
}
