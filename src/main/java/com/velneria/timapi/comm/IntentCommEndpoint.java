/*
 * Acts as a communication endpoint that passes XML protocol messages through Android intents and
 * answers a small set of session messages itself. Each outgoing message reaches sendMessage as one
 * leading byte followed by UTF-8 XML. Feature, login, activate, deactivate and logout requests,
 * and keep-alive notifications, get answers built in this class; any other message goes unchanged
 * to the activity-result forwarder. Local answers are serialized and posted to the main looper,
 * where the public responseReceived adds the leading byte back and hands the bytes to the
 * CommListener. The constructor registers the endpoint with the forwarder, dispose removes it, and
 * most public methods synchronize on the instance.
 */
package com.velneria.timapi.comm;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.velneria.timapi.ErrorMessages;
import com.velneria.timapi.FeaturesSixml;
import com.velneria.timapi.ReceiptItem;
import com.velneria.timapi.ReceiptItems;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.TerminalAndroid;
import com.velneria.timapi.TerminalSettingsImmutable;
import com.velneria.timapi.TimeDate;
import com.velneria.timapi.constants.AdminFunctions;
import com.velneria.timapi.constants.CardReaderStatus;
import com.velneria.timapi.constants.ConnectionStatus;
import com.velneria.timapi.constants.FinancialTransactions;
import com.velneria.timapi.constants.Guides;
import com.velneria.timapi.constants.ManagementStatus;
import com.velneria.timapi.constants.ProtocolLevel;
import com.velneria.timapi.constants.ReceiptItemType;
import com.velneria.timapi.constants.ReceiptType;
import com.velneria.timapi.constants.Recipient;
import com.velneria.timapi.constants.ResultCode;
import com.velneria.timapi.constants.StatusFunctions;
import com.velneria.timapi.constants.TransactionStatus;
import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;
import com.velneria.timapi.protocol.XmlReader;
import com.velneria.timapi.protocol.XmlWriter;
import com.velneria.timapi.protocol.constants.sixml.FeatureType;
import com.velneria.timapi.protocol.constants.sixml.Function;
import com.velneria.timapi.protocol.constants.sixml.OptionType;
import com.velneria.timapi.protocol.sixml.DisplayContent;
import com.velneria.timapi.protocol.sixml.Feature;
import com.velneria.timapi.protocol.sixml.Features;
import com.velneria.timapi.protocol.sixml.NativeError;
import com.velneria.timapi.protocol.sixml.Notification;
import com.velneria.timapi.protocol.sixml.Notification_KeepAlive;
import com.velneria.timapi.protocol.sixml.Notification_TerminalStatus;
import com.velneria.timapi.protocol.sixml.PrintData;
import com.velneria.timapi.protocol.sixml.ProtocolOption;
import com.velneria.timapi.protocol.sixml.Request;
import com.velneria.timapi.protocol.sixml.Request_Activate;
import com.velneria.timapi.protocol.sixml.Request_Deactivate;
import com.velneria.timapi.protocol.sixml.Request_FeatureRequest;
import com.velneria.timapi.protocol.sixml.Request_Login;
import com.velneria.timapi.protocol.sixml.Request_Logout;
import com.velneria.timapi.protocol.sixml.Response_Activate;
import com.velneria.timapi.protocol.sixml.Response_Deactivate;
import com.velneria.timapi.protocol.sixml.Response_Error;
import com.velneria.timapi.protocol.sixml.Response_FeatureRequest;
import com.velneria.timapi.protocol.sixml.Response_Login;
import com.velneria.timapi.protocol.sixml.Response_Logout;
import com.velneria.timapi.receipts.CustomReceiptFormatter;
import com.velneria.timapi.receipts.CustomReceiptFormatter.Condition;
import com.velneria.timapi.receipts.CustomReceiptFormatter.LineFormat;
import com.velneria.timapi.receipts.CustomReceiptFormatter.TextAlignment;
import com.velneria.timapi.receipts.CustomReceiptFormatter.TextElement;
import com.velneria.timapi.receipts.CustomReceiptFormatter.TextType;
import com.velneria.timapi.statemachine.sixml.ConvertTimApi2SIXml;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;

public class IntentCommEndpoint implements CommEndpoint
{
	/**
	 * Used as the source class in every entering/exiting log call and as the prefix of the error
	 * source that answerError puts into a native error.
	 */
	public static final String CLASS_NAME = IntentCommEndpoint.class.getName();

	private final Terminal terminal;
	private final CommListener listener;
	private final Logger logger;
	/**
	 * Reported as the terminal id in the feature response, in every terminal status notification
	 * and on the activation receipt.
	 */
	private String terminalId = "00000000";
	/**
	 * Shown twice for one activation: as the decimal Act-Id on the receipt and as the counter in
	 * the activate response, so both carry the same number.
	 */
	private long actSeqCounter = 1L;

	/**
	 * The reader parses outgoing messages to decide whether they are answered here; the writer
	 * turns locally built answers back into XML text.
	 */
	private final XmlReader xmlReader = new XmlReader();
	private final XmlWriter xmlWriter = new XmlWriter();

	/**
	 * Built once in the constructor and reused for every activation; it only defines merchant
	 * lines.
	 */
	private final CustomReceiptFormatter receiptFormatterActivate;

	/**
	 * Built once in the constructor, like the activation layout, and holds only merchant lines.
	 */
	private final CustomReceiptFormatter receiptFormatterBalance;

	public IntentCommEndpoint(final Terminal t, final TerminalSettingsImmutable settings, final CommListener l)
	{
		// If Terminal.LOGGER_NAME is a prefix of this package's name, only the remaining
		// sub-package path is appended to the terminal's own logger name, so this logger sits
		// below the terminal's logger.
		logger = Logger.getLogger(t.getLoggerName() + this.getClass().getPackage().getName().substring(Terminal.LOGGER_NAME.length()));
		logger.entering(CLASS_NAME, "<constructor>");
		terminal = t;
		listener = l;
		// Registration lets the forwarder reach this endpoint; dispose clears it again, so each
		// endpoint should be disposed before another one is created.
		TerminalAndroid.getActivityResultForwarder().setEndpoint(this);
		receiptFormatterActivate = createReceiptFormatterActivate();
		receiptFormatterBalance = createReceiptFormatterBalance();
		logger.exiting(CLASS_NAME, "<constructor>");
	}

	@Override
	public void dispose()
	{
		logger.entering(CLASS_NAME, "dispose()");
		// Disconnect runs first, then the forwarder link is cleared while holding this object's
		// lock, so the clearing cannot interleave with a synchronized send or receive.
		this.disconnect();
		synchronized (this)
		{
			TerminalAndroid.getActivityResultForwarder().setEndpoint(null);
		}
		logger.exiting(CLASS_NAME, "dispose()");
	}

	@Override
	synchronized public void connect(boolean wait)
	{
		logger.entering(CLASS_NAME, "connect", wait);
		// Signal the listener that the connection is established, whether or not the caller waits.
		Handler handler = new Handler(Looper.getMainLooper());
		// Because the callback is posted, connected() runs on the main thread only after connect
		// has returned and released its lock, even when connect is called from the main thread.
		handler.post(listener::connected);
		logger.exiting(CLASS_NAME, "connect");
	}

	@Override
	synchronized public void disconnect()
	{
		logger.entering(CLASS_NAME, "disconnect");
		logger.exiting(CLASS_NAME, "disconnect");
	}

	@Override
	synchronized public void sendMessage(final int msgType, final byte[] message) throws IOException
	{
		// Skips the leading byte and decodes the rest as UTF-8; the array must hold at least that
		// one byte, because an empty array gives a negative length and the String constructor
		// throws before the try block. Example: bytes [1,'<','a','/','>'] give "<a/>".
		String msgString = new String(message, 1, message.length - 1, StandardCharsets.UTF_8);
		logger.entering(CLASS_NAME, "sendMessage", msgString);

		try
		{
			// A null result means the message is not one answered here.
			List<SixmlMessage> answerMessages = answerSendMessage(msgString);
			// The forwarded string has no leading byte; only the XML text leaves through the
			// forwarder.
			if (answerMessages == null)
				TerminalAndroid.getActivityResultForwarder().sendMessage(msgString);
			else
			{
				// Locally answered messages are delivered later on the main thread.
				Handler handler = new Handler(Looper.getMainLooper());
				// The answers are written and delivered later on the main thread, in list order,
				// so a status notification placed before its response reaches the listener first.
				handler.post(()->
				{
					for (SixmlMessage answerMessage : answerMessages)
					{
						String answerStr = xmlWriter.writeXml(answerMessage.toXmlNode());
						// responseReceived takes this object's lock, so delivery waits for any
						// send still in progress.
						responseReceived(answerStr);
					}
				});
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Send failed with exception: ", e);
			// Any failure, including a DataFormatException from XML parsing, reaches the caller as
			// an IOException carrying only the cause's text; the stack trace is only in the log.
			throw new IOException(e.toString());
		}

		logger.exiting(CLASS_NAME, "sendMessage");
	}

	/**
	 * The extra key is the same one parseResult reads back from a result intent.
	 */
	public synchronized Intent createIntent(final String msg)
	{
		Intent intent = new Intent("com.worldline.sixml.1.REQUEST");
		intent.putExtra("SIXml-PL3", msg);
		return intent;
	}

	/**
	 * Returns null when the intent is null, when it has no extras, or when the key is absent.
	 */
	public synchronized String parseResult(final Intent msg)
	{
		if (msg != null)
		{
			Bundle extras = msg.getExtras();
			if (extras != null)
				return extras.getString("SIXml-PL3");
		}
		return null;
	}
	/**
	 * Rebuilds the one-byte-prefixed frame the listener expects; a null response is reported as a
	 * disconnect instead of a message.
	 */
	public synchronized void responseReceived(final String response)
	{
		logger.entering(CLASS_NAME, "responseReceived", response);

		try
		{
			if (response != null)
			{
				byte[] buf = response.getBytes(StandardCharsets.UTF_8);
				// One extra byte for the prefix; for example "<a/>" (4 bytes) becomes a 5-byte
				// array starting with 1.
				ByteBuffer bb = ByteBuffer.allocate(buf.length+1);
				bb.put((byte)1);
				bb.put(buf);
				listener.messageReceived(bb.array());
			}
			else
				listener.disconnected();
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Receive message failed with exception: ", e);
			// Any exception from the listener is reported as an invalid answer; the early return
			// skips the exiting log entry.
			listener.connectionFailed(ResultCode.API_INVALID_ANSWER);
			return;
		}

		logger.exiting(CLASS_NAME, "responseReceived");
	}

	/**
	 * Chooses local handling by the root element name; any root other than a request or
	 * notification returns null and is forwarded.
	 */
	private List<SixmlMessage> answerSendMessage(String messageSIXml) throws DataFormatException
	{
		XmlNode xmlNode = xmlReader.readXml(messageSIXml);

		switch (xmlNode.getName())
		{
			case "sixml:Request":
			{
				Request requestBase = new Request(xmlNode);
				return answerSendRequest(xmlNode, requestBase);
			}

			case "sixml:Notification":
			{
				Notification notification = new Notification(xmlNode);
				return answerSendNotification(notification);
			}

			default:
				return null;
		}
	}

	/**
	 * Only five request functions are answered here; every other function returns null, so those
	 * requests go out through the forwarder.
	 */
	private List<SixmlMessage> answerSendRequest(XmlNode xmlNode, Request requestBase)
	{
		switch (Function.withValueIfValid(requestBase.getFunction()))
		{
			case  FEATURE_REQUEST:
			{
				Request_FeatureRequest request = new Request_FeatureRequest(xmlNode);
				return answerFeatureRequest(request);
			}

			case  LOGIN:
			{
				Request_Login request = new Request_Login(xmlNode);
				return answerLoginRequest(request);
			}

			case ACTIVATE:
			{
				Request_Activate request = new Request_Activate(xmlNode);
				return answerActivateRequest(request);
			}

			case DEACTIVATE:
			{
				Request_Deactivate request = new Request_Deactivate(xmlNode);
				return answerDeactivateRequest(request);
			}

			case LOGOUT:
			{
				Request_Logout request = new Request_Logout(xmlNode);
				return answerLogoutRequest(request);
			}

			default:
				return null;
		}
	}

	/**
	 * Builds one OK feature response that echoes the request's sequence number, so the caller can
	 * match it to its request, and lists the capabilities this endpoint reports.
	 */
	private List<SixmlMessage> answerFeatureRequest(Request_FeatureRequest request)
	{
		Response_FeatureRequest response = new Response_FeatureRequest();
		response.setResultCode((long) com.velneria.timapi.protocol.constants.sixml.ResultCode.convert(ResultCode.OK));
		response.setTimeStamp(ConvertTimApi2SIXml.convertTimeDate(new TimeDate()));
		response.setSequenceNumber(request.getSequenceNumber());
		response.setTerminalId(terminalId);

		Features features = new Features();
		response.setFeatures(features);

		// Features are appended to the list returned by features.getFeature(), which is already
		// attached to the response.
		List<Feature> featureList = features.getFeature();

		// The protocol level is written as a decimal string; the flag-set features below are
		// written as hex strings.
		addFeature(featureList, FeatureType.SIXML_PROTOCOL_LEVEL, com.velneria.timapi.protocol.constants.sixml.ProtocolLevel.convert(ProtocolLevel.SIXML_2_2));
		addFeatureHex(featureList, FeatureType.SIXML_GUIDES, com.velneria.timapi.protocol.constants.sixml.Guides.convert(EnumSet.of(Guides.RETAIL)));
		addFeatureHex(featureList, FeatureType.SIXML_STATUS_FUNCTIONS, com.velneria.timapi.protocol.constants.sixml.StatusFunctions.convert(EnumSet.of(StatusFunctions.ERROR, StatusFunctions.FEATURE_REQUEST, StatusFunctions.TERMINAL_STATUS)));
		addFeatureHex(featureList, FeatureType.SIXML_ADMIN_FUNCTIONS, com.velneria.timapi.protocol.constants.sixml.AdminFunctions.convert(EnumSet.of(AdminFunctions.ACTIVATE, AdminFunctions.DEACTIVATE, AdminFunctions.LOGIN, AdminFunctions.LOGOUT, AdminFunctions.BALANCE)));
		addFeatureHex(featureList, FeatureType.SIXML_FINANCIAL_TRANSACTIONS, com.velneria.timapi.protocol.constants.sixml.FinancialTransactions.convert(EnumSet.of(FinancialTransactions.PURCHASE, FinancialTransactions.REVERSAL)));
		// A zero flag set is written as "0".
		addFeatureHex(featureList, FeatureType.SIXML_NON_FINANCIAL_TRANSACTIONS, 0);
		addFeature(featureList, FeatureType.DEFERRED_AUTHORISATION, false);
		// MANDATORY support is written as "2" by the Support overload.
		addFeature(featureList, FeatureType.SIXML_AUTO_COMMIT, FeaturesSixml.Support.MANDATORY);
		addFeature(featureList, FeatureType.SIXML_REQUEST_REPETITION, false);
		addFeature(featureList, FeatureType.SIXML_ALLOW_CLOSED_CARD_INSERTION, false);
		addFeature(featureList, FeatureType.SIXML_PERSISTENT_STATE, true);
		addFeature(featureList, FeatureType.SIXML_CUSTOM_INIT_TRANSACTION_SCREEN, false);
		addFeature(featureList, FeatureType.SIXML_WAKE_UP, false);
		addFeature(featureList, FeatureType.PAYMENT_DCC, false);
		addFeature(featureList, FeatureType.PAYMENT_DECLINED_RECEIPTS, false);
		addFeature(featureList, FeatureType.PAYMENT_PARTIAL_APPROVAL, false);
		addFeature(featureList, FeatureType.PAYMENT_PARTIAL_COMMIT, false);
		addFeature(featureList, FeatureType.EP2_AVAILABLE, true);
		addFeature(featureList, FeatureType.EP2_DCC, false);
		addFeature(featureList, FeatureType.EP2_DECLINED_RECEIPTS, false);
		addFeature(featureList, FeatureType.EP2_INSTALLMENT, false);
		addFeature(featureList, FeatureType.EP2_REFERENCED_TRANSACTIONS, false);
		addFeature(featureList, FeatureType.EP2_DEFERRED_AUTHORISATION, false);
		addFeature(featureList, FeatureType.EP2_CREDENTIAL_ON_FILE, false);
		addFeature(featureList, FeatureType.HARDWARE_PRINTER_INSTALLED, true);
		addFeature(featureList, FeatureType.HARDWARE_DISPLAY_CARDHOLDER_INSTALLED, true);
		addFeature(featureList, FeatureType.HARDWARE_DISPLAY_MERCHANT_INSTALLED, true);
		addFeature(featureList, FeatureType.HARDWARE_SETTING_DISPLAY_BRIGHTNESS, false);
		addFeature(featureList, FeatureType.HARDWARE_SETTING_DISPLAY_CONTRAST, false);
		addFeature(featureList, FeatureType.HARDWARE_SETTING_TONES_ALERT, false);
		addFeature(featureList, FeatureType.HARDWARE_SETTING_TONES_KEYPAD, false);
		addFeature(featureList, FeatureType.HARDWARE_SETTING_TERMINAL_LANGUAGE, false);
		addFeature(featureList, FeatureType.HARDWARE_SETTING_POWER_MANAGEMENT_MODE, false);

		ArrayList<SixmlMessage> ret = new ArrayList<>();
		ret.add(response);
		return ret;
	}

	/**
	 * All overloads end here: each adds one feature whose value is a string, in call order.
	 */
	private void addFeature(List<Feature> featureList, FeatureType type, String value)
	{
		Feature feature = new Feature();
		feature.setFeatureType(type.value);
		feature.setValue(value);
		featureList.add(feature);
	}

	private void addFeature(List<Feature> featureList, FeatureType type, int value)
	{
		addFeature(featureList, type, Integer.toString(value));
	}

	/**
	 * Maps DISABLED, SUPPORTED and MANDATORY to 0, 1 and 2; a null value throws
	 * NullPointerException from the switch.
	 */
	private void addFeature(List<Feature> featureList, FeatureType type, FeaturesSixml.Support value)
	{
		switch (value)
		{
			case DISABLED:
				addFeature(featureList, type, 0);
				break;

			case SUPPORTED:
				addFeature(featureList, type, 1);
				break;

			case MANDATORY:
				addFeature(featureList, type, 2);
				break;
		}
	}

	/**
	 * Booleans become "1" or "0".
	 */
	private void addFeature(List<Feature> featureList, FeatureType type, boolean value)
	{
		addFeature(featureList, type, value ? "1" : "0");
	}

	/**
	 * Lowercase hex with no leading zeros, for example 26 becomes "1a" and 0 becomes "0".
	 */
	private void addFeatureHex(List<Feature> featureList, FeatureType type, int value)
	{
		addFeature(featureList, type, Integer.toHexString(value));
	}

	/**
	 * Checks the two required protocol options before logging in; a missing or different value
	 * returns an error response and no status notification.
	 */
	private List<SixmlMessage> answerLoginRequest(Request_Login request)
	{
		List<ProtocolOption> protocolOptionList = request.getProtocolOptionList().getProtocolOption();
		String strProtocolLevelExpected = Integer.toString(com.velneria.timapi.protocol.constants.sixml.ProtocolLevel.convert(ProtocolLevel.SIXML_2_2));
		String strProtocolLevel = protocolOptionValue(protocolOptionList, OptionType.SIXML_PROTOCOL_LEVEL);

		// The comparison is an exact string match against the decimal protocol level this endpoint
		// supports.
		if (strProtocolLevel == null || !strProtocolLevel.equals(strProtocolLevelExpected))
			return answerError(request.getSequenceNumber(), ResultCode.SIXML_INVALID_REQUEST, CLASS_NAME + ".answerLoginRequest",
							   String.format("Protocol option 'Protocol Level' invalid: is '%s' should be '%s'", strProtocolLevel, strProtocolLevelExpected));

		// The expected value comes from Integer.toHexString, so it is lowercase without padding,
		// and equals is case-sensitive: a request sending "1A" for the value "1a" fails.
		String strGuidesExpected = Integer.toHexString(com.velneria.timapi.protocol.constants.sixml.Guides.convert(EnumSet.of(Guides.RETAIL)));
		String strGuides = protocolOptionValue(protocolOptionList, OptionType.SIXML_GUIDES);

		if (strGuides == null || !strGuides.equals(strGuidesExpected))
			return answerError(request.getSequenceNumber(), ResultCode.SIXML_INVALID_REQUEST, CLASS_NAME + ".answerLoginRequest",
							   String.format("Protocol option 'Guides' invalid: is '%s' should be '%s'", strGuides, strGuidesExpected));

		// The status notification is listed before the response, so the listener sees the
		// logged-in state before the login result.
		Notification_TerminalStatus notification = createBaseStatusNotification();
		notification.setConnectionStatus(com.velneria.timapi.protocol.constants.sixml.ConnectionStatus.convert(ConnectionStatus.LOGGED_IN));

		ArrayList<SixmlMessage> ret = new ArrayList<>();
		ret.add(notification);

		Response_Login response = new Response_Login();
		response.setResultCode((long) com.velneria.timapi.protocol.constants.sixml.ResultCode.convert(ResultCode.OK));
		response.setTimeStamp(ConvertTimApi2SIXml.convertTimeDate(new TimeDate()));
		response.setSequenceNumber(request.getSequenceNumber());
		// After login the management status stays CLOSED until an activate request is answered.
		response.setManagementStatus(com.velneria.timapi.protocol.constants.sixml.ManagementStatus.convert(ManagementStatus.CLOSED));
		ret.add(response);

		return ret;
	}

	/**
	 * Builds a single error response: the converted result code, a readable message from
	 * ErrorMessages for the terminal, and a native error with the given source and detail text.
	 */
	private List<SixmlMessage> answerError(long sequenceNumber, ResultCode resultCode, String errorSrouce, String errorMsg)
	{
		Response_Error response = new Response_Error();
		response.setResultCode((long) com.velneria.timapi.protocol.constants.sixml.ResultCode.convert(ResultCode.OK));
		response.setTimeStamp(ConvertTimApi2SIXml.convertTimeDate(new TimeDate()));
		response.setSequenceNumber(sequenceNumber);
		response.setResultCode((long) com.velneria.timapi.protocol.constants.sixml.ResultCode.convert(resultCode));
		response.setErrorMessage(ErrorMessages.getErrorMessage(resultCode, terminal));

		NativeError nativeError = new NativeError();
		nativeError.setErrorSource(errorSrouce);
		// Reads the code back from the response, so it matches the resultCode argument set just
		// above.
		nativeError.setErrorCode(response.getResultCode());
		nativeError.setErrorMessage(errorMsg);
		response.setNativeError(nativeError);

		ArrayList<SixmlMessage> ret = new ArrayList<>();
		ret.add(response);
		return ret;
	}

	/**
	 * Returns the value of the first option whose type matches, or null when none matches; later
	 * duplicates are ignored.
	 */
	private String protocolOptionValue(List<ProtocolOption> protocolOptionList, OptionType optionType)
	{
		for (ProtocolOption protocolOption : protocolOptionList)
			if (optionType == OptionType.withValueIfValid(protocolOption.getOptionType()))
				return protocolOption.getValue();
		return null;
	}

	/**
	 * Answers activation with a merchant receipt, a status notification showing the terminal
	 * logged in and open, and an OK response carrying the counter and print data.
	 */
	private List<SixmlMessage> answerActivateRequest(Request_Activate request)
	{
		TimeDate now = new TimeDate();
		// The counter is turned into the Act-Id text shown on the receipt.
		String actId = Long.toString(actSeqCounter);

		List<ReceiptItem> recItems = new ArrayList<>();
		recItems.add(new ReceiptItem(ReceiptItemType.TRM_ID, Recipient.MERCHANT, terminalId));
		recItems.add(new ReceiptItem(ReceiptItemType.ACT_ID, Recipient.MERCHANT, actId));
		// Date and time come from the same instant later used as the response time stamp, so
		// receipt and response agree.
		recItems.add(new ReceiptItem(ReceiptItemType.TIME_STAMP_DATE, Recipient.MERCHANT, now.toStringReceiptDate()));
		recItems.add(new ReceiptItem(ReceiptItemType.TIME_STAMP_TIME, Recipient.MERCHANT, now.toStringReceiptTime()));
		ReceiptItems act = new ReceiptItems(ReceiptType.PURCHASE, recItems);
		// Each formatted receipt is copied into the protocol's receipt type, keeping its recipient
		// and text.
		List<com.velneria.timapi.Receipt> receipts = receiptFormatterActivate.formatReceipt(terminal, act);

		PrintData printData = new PrintData();

		for (com.velneria.timapi.Receipt r : receipts)
		{
			com.velneria.timapi.protocol.sixml.Receipt rec = new com.velneria.timapi.protocol.sixml.Receipt();
			rec.setRecipient(com.velneria.timapi.protocol.constants.sixml.Recipient.convert(r.getRecipient()));
			rec.setValue(r.getValue());
			printData.getReceipt().add(rec);
		}

		Notification_TerminalStatus notification = createBaseStatusNotification();
		notification.setConnectionStatus(com.velneria.timapi.protocol.constants.sixml.ConnectionStatus.convert(ConnectionStatus.LOGGED_IN));
		// OPEN here is what differs from the login and deactivate notifications, which leave the
		// management status CLOSED.
		notification.setManagementStatus(com.velneria.timapi.protocol.constants.sixml.ManagementStatus.convert(ManagementStatus.OPEN));

		ArrayList<SixmlMessage> ret = new ArrayList<>();
		ret.add(notification);

		Response_Activate response = new Response_Activate();
		response.setResultCode((long) com.velneria.timapi.protocol.constants.sixml.ResultCode.convert(ResultCode.OK));
		response.setTimeStamp(ConvertTimApi2SIXml.convertTimeDate(now));
		response.setSequenceNumber(request.getSequenceNumber());
		response.setActSeqCounter(actSeqCounter);
		response.setPrintData(printData);
		ret.add(response);

		return ret;
	}

	/**
	 * Defaults describe an idle, empty, logged-out and closed terminal with empty display content;
	 * callers override only the fields that differ.
	 */
	private Notification_TerminalStatus createBaseStatusNotification()
	{
		Notification_TerminalStatus notification = new Notification_TerminalStatus();
		notification.setCardReaderStatus(com.velneria.timapi.protocol.constants.sixml.CardReaderStatus.convert(CardReaderStatus.CARD_READER_EMPTY));
		notification.setConnectionStatus(com.velneria.timapi.protocol.constants.sixml.ConnectionStatus.convert(ConnectionStatus.LOGGED_OUT));
		notification.setManagementStatus(com.velneria.timapi.protocol.constants.sixml.ManagementStatus.convert(ManagementStatus.CLOSED));
		notification.setTransactionStatus(com.velneria.timapi.protocol.constants.sixml.TransactionStatus.convert(TransactionStatus.IDLE));
		notification.setTerminalId(terminalId);
		notification.setDisplayContent(new DisplayContent());
		return notification;
	}

	/**
	 * Deactivation keeps the session logged in but returns the management status to the default
	 * CLOSED.
	 */
	private List<SixmlMessage> answerDeactivateRequest(Request_Deactivate request)
	{
		Notification_TerminalStatus notification = createBaseStatusNotification();
		notification.setConnectionStatus(com.velneria.timapi.protocol.constants.sixml.ConnectionStatus.convert(ConnectionStatus.LOGGED_IN));

		ArrayList<SixmlMessage> ret = new ArrayList<>();
		ret.add(notification);

		Response_Deactivate response = new Response_Deactivate();
		response.setResultCode((long) com.velneria.timapi.protocol.constants.sixml.ResultCode.convert(ResultCode.OK));
		response.setTimeStamp(ConvertTimApi2SIXml.convertTimeDate(new TimeDate()));
		response.setSequenceNumber(request.getSequenceNumber());
		ret.add(response);

		return ret;
	}

	/**
	 * The base notification is sent unchanged, so after logout the terminal is reported logged out
	 * and closed.
	 */
	private List<SixmlMessage> answerLogoutRequest(Request_Logout request)
	{
		ArrayList<SixmlMessage> ret = new ArrayList<>();
		Notification_TerminalStatus notification = createBaseStatusNotification();
		ret.add(notification);

		Response_Logout response = new Response_Logout();
		response.setResultCode((long) com.velneria.timapi.protocol.constants.sixml.ResultCode.convert(ResultCode.OK));
		response.setTimeStamp(ConvertTimApi2SIXml.convertTimeDate(new TimeDate()));
		response.setSequenceNumber(request.getSequenceNumber());
		ret.add(response);

		return ret;
	}

	/**
	 * Only keep-alive notifications are answered here; any other function falls through to null
	 * and is forwarded.
	 */
	private List<SixmlMessage> answerSendNotification(Notification notification)
	{
		switch (Function.withValueIfValid(notification.getFunction()))
		{
			case KEEP_ALIVE:
				return answerKeepAlive();
		}

		return null;
	}

	/**
	 * The keep-alive answer is a fresh keep-alive notification with no fields set.
	 */
	private List<SixmlMessage> answerKeepAlive()
	{
		ArrayList<SixmlMessage> ret = new ArrayList<>();
		Notification_KeepAlive notification = new Notification_KeepAlive();
		ret.add(notification);
		return ret;
	}

	/**
	 * The merchant receipt prints a centered header, a blank line, date left and time right, a
	 * blank line, the Trm-Id and Act-Id lines and a closing blank line.
	 */
	private static CustomReceiptFormatter createReceiptFormatterActivate()
	{
		CustomReceiptFormatter ret = new CustomReceiptFormatter();
		List<LineFormat> formatMerchant = new ArrayList<>();

		List<TextElement> activateHeaderElements = new ArrayList<>();
		activateHeaderElements.add(new TextElement("*** Terminal activation ***", TextAlignment.CENTER));
		LineFormat activateHeader = new LineFormat(activateHeaderElements);
		formatMerchant.add(activateHeader);
		// A LineFormat with no elements prints an empty line.
		formatMerchant.add(new LineFormat());

		List<TextElement> timeStampLineElements = new ArrayList<>();
		timeStampLineElements.add(new TextElement(TextType.FIELD_TIME_STAMP_DATE, TextAlignment.LEFT));
		timeStampLineElements.add(new TextElement(TextType.FIELD_TIME_STAMP_TIME, TextAlignment.RIGHT));
		LineFormat timeStampLine = new LineFormat(timeStampLineElements);
		formatMerchant.add(timeStampLine);
		formatMerchant.add(new LineFormat());

		List<TextElement> trmIdLineElements = new ArrayList<>();
		trmIdLineElements.add(new TextElement("Trm-Id: ", TextAlignment.LEFT));
		trmIdLineElements.add(new TextElement(TextType.FIELD_TRM_ID, TextAlignment.RIGHT));
		LineFormat trmIdLine = new LineFormat(trmIdLineElements);
		formatMerchant.add(trmIdLine);

		List<TextElement> actIdLineElements = new ArrayList<>();
		actIdLineElements.add(new TextElement("Act-Id: ", TextAlignment.LEFT));
		actIdLineElements.add(new TextElement(TextType.FIELD_ACT_ID, TextAlignment.RIGHT));
		LineFormat actrmIdLine = new LineFormat(actIdLineElements);
		formatMerchant.add(actrmIdLine);

		formatMerchant.add(new LineFormat());
		ret.setLineFormatsMerchant(formatMerchant);
		return ret;
	}

	/**
	 * The merchant layout prints a blank line, a centered balance line, a blank line, date and
	 * time, then attendant, ECR and terminal id lines.
	 */
	private static CustomReceiptFormatter createReceiptFormatterBalance()
	{
		CustomReceiptFormatter ret = new CustomReceiptFormatter();
		List<LineFormat> formatMerchant = new ArrayList<>();
		formatMerchant.add(new LineFormat());

		List<TextElement> totalLineElements = new ArrayList<>();
		totalLineElements.add(new TextElement("Balance OK ", TextAlignment.CENTER));
		LineFormat totalLine = new LineFormat(totalLineElements);
		formatMerchant.add(totalLine);
		formatMerchant.add(new LineFormat());

		List<TextElement> timeStampLineElements = new ArrayList<>();
		timeStampLineElements.add(new TextElement(TextType.FIELD_TIME_STAMP_DATE, TextAlignment.LEFT));
		timeStampLineElements.add(new TextElement(TextType.FIELD_TIME_STAMP_TIME, TextAlignment.RIGHT));
		LineFormat timeStampLine = new LineFormat(timeStampLineElements);
		formatMerchant.add(timeStampLine);

		List<TextElement> attendantElements = new ArrayList<>();
		attendantElements.add(new TextElement("Attendant-Id: ", TextAlignment.LEFT));
		attendantElements.add(new TextElement(TextType.USER_ID, TextAlignment.RIGHT));
		LineFormat attendantLine = new LineFormat(attendantElements);
		formatMerchant.add(attendantLine);

		List<TextElement> posIdElements = new ArrayList<>();
		posIdElements.add(new TextElement("ECR-Id: ", TextAlignment.LEFT));
		posIdElements.add(new TextElement(TextType.POS_ID, TextAlignment.RIGHT));
		// This line is printed only when the ECR_INFO condition holds.
		LineFormat posIdLine = new LineFormat(Condition.ECR_INFO, posIdElements);
		formatMerchant.add(posIdLine);

		List<TextElement> trmIdLineElements = new ArrayList<>();
		trmIdLineElements.add(new TextElement("Trm-Id: ", TextAlignment.LEFT));
		trmIdLineElements.add(new TextElement(TextType.FIELD_TRM_ID, TextAlignment.RIGHT));
		LineFormat trmIdLine = new LineFormat(trmIdLineElements);
		formatMerchant.add(trmIdLine);

		ret.setLineFormatsMerchant(formatMerchant);
		return ret;
	}
}
