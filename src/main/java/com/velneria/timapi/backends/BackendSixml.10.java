package com.velneria.timapi.backends;
import com.velneria.timapi.FeaturesSixml;
import com.velneria.timapi.TimException;
import com.velneria.timapi.constants.FinancialTransactions;
import com.velneria.timapi.constants.Guides;
import com.velneria.timapi.constants.NonFinancialTransactions;
import com.velneria.timapi.constants.ResultCode;
import com.velneria.timapi.constants.TransactionType;
import com.velneria.timapi.internal.TimSavedState;
import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;
import com.velneria.timapi.protocol.XmlReader;
import com.velneria.timapi.protocol.XmlWriter;
import com.velneria.timapi.protocol.XmlWriterPretty;
import com.velneria.timapi.protocol.constants.sixml.Function;
import com.velneria.timapi.protocol.constants.sixml.FunctionGroup;
import com.velneria.timapi.protocol.sixml.Notification;
import com.velneria.timapi.protocol.sixml.Response;
import com.velneria.timapi.statemachine.sixml.StateMachine;
import java.nio.charset.Charset;
import java.util.logging.Level;

public class BackendSixml extends BackendComm
{
    public static final String CLASS_NAME;

    /**
     * Charset used for converting received bytes to strings.
     */
    private static final Charset charsetByteToString;

    private int nextSequenceNumber = 0;

    private SixmlMessage pendingMessage = null;

    private final XmlReader m_xmlReader = new XmlReader();
    private final XmlWriter m_xmlWriter = new XmlWriter(true, true);
    private final XmlWriter m_xmlWriterLogger = new XmlWriterPretty();

    private final SixmlMessageHacks sixmlMessageHacks;
    private final StateMachine stateMachine;

    /*
     * ----------------------------------------------------------------------
     * Communication events
     * ----------------------------------------------------------------------
     */

    @Override
    public void connectionFailed(ResultCode resultCode)
    {
        logger.entering(CLASS_NAME, "connectionFailed");

        synchronized (stateMachine)
        {
            // The communication layer is torn down first, so no further messages are handled while
            // callers are being notified.
            commDisconnect();

            TimException exception = new TimException(resultCode);
            // Connect waiters are told before the running request fails; both get the same
            // exception carrying the reported result code.
            notifyConnectCompleted(exception);

            failRunningRequest(exception);

            try
            {
                // Exceptions from the state machine are swallowed so that a failed state
                // transition cannot abort the cleanup done above.
                stateMachine.eventConnectFailed();
            }
            catch (TimException e1)
            {
                // Ignored.
            }
        }

        logger.exiting(CLASS_NAME, "connectionFailed");
    }

    @Override
    public void disconnected()
    {
        logger.entering(CLASS_NAME, "disconnected");

        synchronized (stateMachine)
        {
            commDisconnect();

            // A drop of the link is always reported as a communication failure, whatever caused
            // it.
            TimException exception = new TimException(ResultCode.TIM_COMMUNICATION_FAILURE);

            // The running request fails first, then the terminal status is reset and announced,
            // then listeners hear about the disconnect, and the state machine is told last.
            failRunningRequest(exception);

            setDisconnectedTerminalStatus();
            notifyTerminalStatusChanged();

            notifyDisconnected(exception);

            try
            {
                stateMachine.eventDisconnected();
            }
            catch (TimException e1)
            {
                // Ignored.
            }
        }
        logger.exiting(CLASS_NAME, "disconnected");
    }

    @Override
    public void messageReceived(byte[] bytes)
    {
        logger.entering(CLASS_NAME, "messageReceived", "bytes=" + bytes.length);

        byte firstByte = bytes[0];
        // Only frames whose first byte is 1 are handled; all other frames are ignored and nothing
        // is logged for them.
        if (firstByte == 1)
        {
            try
            {
                // The leading marker byte is skipped, so the XML text starts at offset 1.
                String sessionMessage = new String(bytes, 1, bytes.length - 1, charsetByteToString);

                XmlNode rootNode = m_xmlReader.readXml(sessionMessage);

                // Received messages are adjusted by the message hacks before any name or attribute
                // is read, so all later checks see the adjusted tree.
                rootNode = sixmlMessageHacks.processReceivedMessage(rootNode);

                String nodeName = rootNode.getName();

                // Keep-alive notifications are only logged at the finest level
                boolean ignorePayload = nodeName.equals("sixml:Notification") &&
                    rootNode.getAttributes()
                        .getOrDefault("Function", "")
                        .equals("KeepAlive");

                if (ignorePayload)
                {
                    // The isLoggable guards avoid pretty-printing the whole tree when the log
                    // level would drop it.
                    if (logger.isLoggable(Level.FINEST))
                        logger.finest(
                            "Received message:\n" +
                                m_xmlWriterLogger.writeXml(rootNode));
                }
                else
                {
                    if (logger.isLoggable(Level.INFO))
                        logger.info(
                            "Received message:\n" +
                                m_xmlWriterLogger.writeXml(rootNode));
                }

                synchronized (stateMachine)
                {
                    // This is checked again under the lock because a disconnect may have run
                    // between parsing and taking the lock; messages that arrive after that are
                    // dropped.
                    if (!isCommConnected())
                        return;

                    // The message is stored on the state machine before any event fires, because
                    // the event handlers read their data from it.
                    stateMachine.setLastReceivedMessage(rootNode);
                    // Any message that gets this far re-arms the keep-alive timeout, not only
                    // keep-alive notifications.
                    stateMachine.armKeepAliveTimeout();

                    if (nodeName.equals("sixml:Notification"))
                    {
                        Notification notification = new Notification(rootNode);

                        if (notification.getFunctionGroup().equals(FunctionGroup.STATUS.value))
                        {
                            if (notification.getFunction().equals(Function.TERMINAL_STATUS.value))
                            {
                                stateMachine.eventNotificationStatusChanged();
                                // The busy-to-idle flag is cleared before its event fires, so a
                                // nested status notification cannot deliver the same transition
                                // twice.
                                if (stateMachine.trxStateChangedBusyToIdle())
                                {
                                    stateMachine.clearTrxStateChangeBusyToIdle();
                                    stateMachine.eventTrxStateBusyToIdle();
                                }
                            }
                            else if (notification.getFunction().equals(Function.LICENSE_CHANGED.value))
                            {
                                // Nothing to do for license changes.
                            }
                            else if (notification.getFunction().equals(Function.CONFIGURATION_CHANGED.value))
                            {
                                stateMachine.eventNotificationConfigurationChanged();
                            }
                            else if (notification.getFunction().equals(Function.VAS_INFO.value))
                            {
                                stateMachine.eventNotificationVasInfo();
                            }
                            else if (notification.getFunction().equals(Function.KEY_PRESS.value))
                            {
                                stateMachine.eventNotificationKeyPressed();
                            }
                            else if (notification.getFunction().equals(Function.KEEP_ALIVE.value))
                            {
                                stateMachine.eventNotificationKeepAlive();
                            }
                            else if (notification.getFunction().equals(Function.ERROR.value))
                            {
                                stateMachine.eventNotificationError();
                            }
                            else
                            {
                                logger.log(Level.INFO, "Unknown notification received:\n" + m_xmlWriterLogger.writeXml(rootNode));
                            }
                        }
                        else if (notification.getFunctionGroup().equals(FunctionGroup.FIN_TRANSACTION.value))
                        {
                            if (notification.getFunction().equals(Function.DEFERRED_AUTH.value))
                            {
                                stateMachine.eventNotificationDeferredAuth();
                            }
                            else
                            {
                                logger.log(Level.INFO, "Unknown notification received:\n" + m_xmlWriterLogger.writeXml(rootNode));
                            }
                        }
                        else if (notification.getFunctionGroup().equals(FunctionGroup.NON_FIN_TRANSACTION.value))
                        {
                            if (notification.getFunction().equals(Function.THIRD_PARTY_APP_DATA.value))
                            {
                                stateMachine.eventNotificationThirdPartyAppData();
                            }
                            else
                            {
                                logger.log(Level.INFO, "Unknown notification received:\n" + m_xmlWriterLogger.writeXml(rootNode));
                            }
                        }
                        else if (notification.getFunctionGroup().equals(FunctionGroup.REMOTE.value))
                        {
                            if (notification.getFunction().equals(Function.SCREENSHOT.value))
                            {
                                stateMachine.eventNotificationScreenshot();
                            }
                            else
                            {
                                logger.log(Level.INFO, "Unknown notification received:\n" + m_xmlWriterLogger.writeXml(rootNode));
                            }
                        }
                        else
                        {
                            logger.log(Level.INFO, "Unknown notification received:\n" + m_xmlWriterLogger.writeXml(rootNode));
                        }
                    }
                    else if (nodeName.equals("sixml:Response"))
                    {
                        if (pendingMessage != null)
                        {
                            Response response = new Response(rootNode);

                            // A response is accepted only when both its sequence number and its
                            // function group and function match the pending request.
                            boolean sequenceNumberMatches = response.getSequenceNumber().equals(pendingMessage.getSequenceNumber());
                            boolean senderMatches =
                                response.getFunctionGroup().equals(pendingMessage.getFunctionGroup()) &&
                                    response.getFunction().equals(pendingMessage.getFunction());

                            if (sequenceNumberMatches && senderMatches)
                            {
                                // The pending request is cleared before the state machine event
                                // fires, so a request sent from within that event can become the
                                // new pending message.
                                pendingMessage = null;

                                // A result code of 0 is the success path; 705 and 707 get their
                                // own events; every other non-zero code goes to the generic error
                                // event.
                                if (response.getResultCode() == 0L)
                                {
                                    stateMachine.eventResponseRequest();
                                }
                                else if (response.getResultCode() == 705L)
                                {
                                    stateMachine.eventResponseWrongState();
                                }
                                else if (response.getResultCode() == 707L)
                                {
                                    stateMachine.eventResponseBusy();
                                }
                                else
                                {
                                    stateMachine.eventResponseError();
                                }
                            }
                            else if (sequenceNumberMatches || senderMatches)
                                stateMachine.eventResponseInvalid();
                        }
                        else
                        {
                            Response response = new Response(rootNode);

                            // With no request pending, a response is tolerated only if it carries
                            // a repeat value; any other unsolicited response is reported as
                            // invalid.
                            if (response.getRepeat() == null)
                            {
                                stateMachine.eventResponseInvalid();
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any exception from parsing, the hacks or the state machine lands here and is
                // reported to the state machine as an invalid response.
                logger.log(Level.WARNING, "Failed to parse received message", e);
                if (firstByte == 1)
                    logger.log(Level.WARNING, new String(bytes, 1, bytes.length - 1, charsetByteToString));

                try
                {
                    // This event is raised without holding the state machine lock, unlike the
                    // events raised in the normal path.
                    stateMachine.eventResponseInvalid();
                }
                catch (TimException e1)
                {
                    // Ignored.
                }
            }
        }

        logger.exiting(CLASS_NAME, "messageReceived");
    }

    /*
     * ----------------------------------------------------------------------
     * SavedState
     * ----------------------------------------------------------------------
     */

    @Override
    public TimSavedState createSavedState()
    {
        // The snapshot is tagged "backendSixml"; updateSavedState fills in the fields.
        TimSavedState result = new TimSavedState("backendSixml");
        updateSavedState(result);
        return result;
    }

    @Override
    protected void updateSavedState(TimSavedState savedState)
    {
        // Base class fields come first, then this backend's sequence counter, the pending message
        // if any, and finally the state machine's own snapshot.
        super.updateSavedState(savedState);

        savedState.addInteger("nextSequenceNumber", nextSequenceNumber);

        // The pending message entry is left out entirely when nothing is pending, so readers must
        // treat a missing entry as no pending request.
        if (pendingMessage != null)
        {
            TimSavedState pendingMessageResult = new TimSavedState("pendingMessage");
            pendingMessageResult.addString("class", pendingMessage.getClass().getSimpleName());
            // The pending message is stored as compact XML together with its simple class name,
            // which is enough to tell its type when reading it back.
            pendingMessageResult.addString("xml", m_xmlWriter.writeXml(pendingMessage.toXmlNode()));
            savedState.addSavedState(pendingMessageResult);
        }

        savedState.addSavedState(stateMachine.createSavedState());
    }

    /*
     * ----------------------------------------------------------------------
     * Allowed transactions
     * ----------------------------------------------------------------------
     */

    private void checkTransactionTypeAllowed(TransactionType transactionType) throws TimException
    {
        // Each allowed type needs its guide, where one is listed, and its matching financial or
        // non-financial function; the first missing item throws API_FUNCTION_DISALLOWED.
        switch (transactionType)
        {
            case PURCHASE:
                if (!hasFinancialFunction(FinancialTransactions.PURCHASE))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case CREDIT:
                if (!hasFinancialFunction(FinancialTransactions.CREDIT))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case REVERSAL:
                if (!hasFinancialFunction(FinancialTransactions.REVERSAL))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;

            case PRE_AUTHORIZATION:
                // Pre-authorization needs either the petrol or the unattended guide; one of them
                // is enough.
                if (!hasGuide(Guides.PETROL) && !hasGuide(Guides.UNATTENDED))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.PRE_AUTHORIZATION))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case FINALIZE_PURCHASE:
                if (!hasGuide(Guides.PETROL) && !hasGuide(Guides.UNATTENDED))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.FINALIZE_PURCHASE))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case PURCHASE_FORCED_ACCEPTANCE:
                if (!hasGuide(Guides.ADVANCED_RETAIL))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.PURCHASE_FORCED_ACCEPTANCE))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case CASH_ADVANCE:
                if (!hasGuide(Guides.ADVANCED_RETAIL))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.CASH_ADVANCE))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case PURCHASE_WITH_CASHBACK:
                if (!hasGuide(Guides.ADVANCED_RETAIL))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.PURCHASE_WITH_CASHBACK))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case PURCHASE_PHONE_AUTHORIZED:
                if (!hasGuide(Guides.ADVANCED_RETAIL))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.PURCHASE_PHONE_AUTHORIZED))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case PURCHASE_PHONE_ORDERED:
                if (!hasGuide(Guides.ADVANCED_RETAIL))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.PURCHASE_PHONE_ORDERED))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case PURCHASE_MAIL_ORDERED:
                if (!hasGuide(Guides.ADVANCED_RETAIL))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.PURCHASE_MAIL_ORDERED))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case RESERVATION:
                // Reservation, adjust and cancel are checked against non-financial functions,
                // while the purchase variants of a reservation are checked against financial ones.
                if (!hasGuide(Guides.HOSPITALITY))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasNonFinancialFunction(NonFinancialTransactions.RESERVATION))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case ADJUST_RESERVATION:
                if (!hasGuide(Guides.HOSPITALITY))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasNonFinancialFunction(NonFinancialTransactions.ADJUST_RESERVATION))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case CANCEL_RESERVATION:
                if (!hasGuide(Guides.HOSPITALITY))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasNonFinancialFunction(NonFinancialTransactions.CANCEL_RESERVATION))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case PURCHASE_RESERVATION:
                if (!hasGuide(Guides.HOSPITALITY))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.PURCHASE_RESERVATION))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case PURCHASE_RESERVATION_PHONE_AUTHORIZED:
                if (!hasGuide(Guides.HOSPITALITY))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.PURCHASE_RESERVATION_PHONE_AUTHORIZED))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case AUTHORIZE_CREDIT:
                if (!hasGuide(Guides.BANKING))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.AUTHORIZE_CREDIT))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case AUTHORIZE_DEPOSIT:
                if (!hasGuide(Guides.BANKING))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.AUTHORIZE_DEPOSIT))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case COMBINED:
                if (!hasGuide(Guides.BANKING))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.COMBINED))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case GIRO:
                if (!hasGuide(Guides.BANKING))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.GIRO))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case COLLECT_POINTS:
                if (!hasGuide(Guides.VALUE_ADDED_SERVICES))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.COLLECT_POINTS))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case LOAD_VOUCHER:
                if (!hasGuide(Guides.VALUE_ADDED_SERVICES))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.LOAD_VOUCHER))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case ACCOUNT_VERIFICATION:
                // Account verification needs the advanced retail guide and a non-financial
                // function, unlike the other retail types, which need financial functions.
                if (!hasGuide(Guides.ADVANCED_RETAIL))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasNonFinancialFunction(NonFinancialTransactions.ACCOUNT_VERIFICATION))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case LOAD:
                if (!hasGuide(Guides.VALUE_ADDED_SERVICES))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.LOAD))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case UNLOAD:
                if (!hasGuide(Guides.VALUE_ADDED_SERVICES))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.UNLOAD))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case FUNDING:
                if (!hasGuide(Guides.VALUE_ADDED_SERVICES))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.FUNDING))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case REFUNDING:
                if (!hasGuide(Guides.VALUE_ADDED_SERVICES))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.REFUNDING))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case ACTIVATE_CARD:
                if (!hasGuide(Guides.VALUE_ADDED_SERVICES))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.ACTIVATE_CARD))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case DEBT_RECOVERY:
                if (!hasGuide(Guides.UNATTENDED))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.DEBT_RECOVERY))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
        }
    }

    public com.velneria.timapi.FeaturesSixml.Support getSupportAutoCommit()
    {
        // Without features, auto-commit is reported as DISABLED.
        if (getFeatures() != null)
        {
            // A SUPPORTED value from the terminal is reported as DISABLED; any other value is
            // passed through unchanged.
            if (getFeatures().getSixml().getAutoCommit() == FeaturesSixml.Support.SUPPORTED)
                return FeaturesSixml.Support.DISABLED;
            return getFeatures().getSixml().getAutoCommit();
        }

        return FeaturesSixml.Support.DISABLED;
    }
}
