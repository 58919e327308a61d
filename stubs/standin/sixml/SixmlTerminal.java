/*
 * Every approval is decided locally from the fixed card limit and the shift flag, whereas a card
 * terminal seeks the card issuer's authorisation through its acquirer. The authorisation code is
 * only the transaction sequence number padded to six digits, the acquirer id is always 1, and the
 * counters always report one brand, whatever card was used.
 */
package standin.sixml;

import com.velneria.timapi.constants.AdminFunctions;
import com.velneria.timapi.constants.FinancialTransactions;
import com.velneria.timapi.constants.Guides;
import com.velneria.timapi.constants.NonFinancialTransactions;
import com.velneria.timapi.constants.ProtocolLevel;
import com.velneria.timapi.constants.ResultCode;
import com.velneria.timapi.constants.StatusFunctions;
import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;
import com.velneria.timapi.protocol.XmlReader;
import com.velneria.timapi.protocol.XmlWriter;
import com.velneria.timapi.protocol.constants.sixml.FeatureType;
import com.velneria.timapi.protocol.sixml.Amount;
import com.velneria.timapi.protocol.sixml.Counter;
import com.velneria.timapi.protocol.sixml.Counters;
import com.velneria.timapi.protocol.sixml.Feature;
import com.velneria.timapi.protocol.sixml.Features;
import com.velneria.timapi.protocol.sixml.Notification;
import com.velneria.timapi.protocol.sixml.Notification_KeepAlive;
import com.velneria.timapi.protocol.sixml.PrintData;
import com.velneria.timapi.protocol.sixml.Receipt;
import com.velneria.timapi.protocol.sixml.Request;
import com.velneria.timapi.protocol.sixml.Request_Credit;
import com.velneria.timapi.protocol.sixml.Response;
import com.velneria.timapi.protocol.sixml.Response_Activate;
import com.velneria.timapi.protocol.sixml.Response_Balance;
import com.velneria.timapi.protocol.sixml.Response_Credit;
import com.velneria.timapi.protocol.sixml.Response_Deactivate;
import com.velneria.timapi.protocol.sixml.Response_Error;
import com.velneria.timapi.protocol.sixml.Response_FeatureRequest;
import com.velneria.timapi.protocol.sixml.Response_Login;
import com.velneria.timapi.protocol.sixml.Response_Reconfig;
import com.velneria.timapi.protocol.sixml.Total;
import com.velneria.timapi.protocol.sixml.TransactionInformation;
import com.velneria.timapi.protocol.sixml.TrxDetail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Stand-in for a SIXml card terminal on the LAN (the Pay.One Self2000 of AustriaPayoneSelf2000): a
 * TCP server on 127.0.0.1 that speaks SIXml framed as SocketCommEndpoint frames it (4-byte
 * big-endian length, a 0x01 marker byte, the XML). It answers each request from what the request
 * carries: features with its terminal id, login and activate open its shift (activation sequence
 * counter), a Credit or Purchase is approved with the amount it carries up to the card's limit
 * and declined above it, Balance answers the counters of the transactions it approved since the
 * last balance, Deactivate closes the shift, Reconfig prints a configuration receipt.
 */
public class SixmlTerminal implements AutoCloseable {

	private final String terminalId;
	/** Largest amount (in minor units) the card in the reader may pay; more is declined. */
	private final long cardLimit;
	private final ServerSocket serverSocket;
	private final Thread acceptThread;
	private final List<Socket> sockets = new ArrayList<>();

	private boolean shiftOpen = false;
	private long actSeqCounter = 0;
	private long transSeq = 0;
	private long reconfigs = 0;
	private final List<Request_Credit> approved = new ArrayList<>();
	private final List<String> approvedTypes = new ArrayList<>();
	private final List<String> requests = new ArrayList<>();

	public SixmlTerminal(String terminalId, long cardLimit) throws IOException {
		this.terminalId = terminalId;
		this.cardLimit = cardLimit;
		serverSocket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		acceptThread = new Thread(this::acceptLoop, "sixml-terminal");
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** The functions of the requests received so far, in order. */
	public synchronized List<String> requests() {
		return new ArrayList<>(requests);
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
		synchronized (sockets) {
			for (Socket socket : sockets) {
				socket.close();
			}
		}
		try {
			acceptThread.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void acceptLoop() {
		try {
			while (true) {
				Socket socket = serverSocket.accept();
				synchronized (sockets) {
					sockets.add(socket);
				}
				Thread session = new Thread(() -> serve(socket), "sixml-terminal-session");
				session.setDaemon(true);
				session.start();
			}
		} catch (IOException closed) {
			// server closed
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (true) {
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				if (frame.length == 0 || frame[0] != 1) {
					continue;
				}
				XmlNode node = new XmlReader().readXml(new String(frame, 1, frame.length - 1, StandardCharsets.UTF_8));
				SixmlMessage answer = node.getName().equals("sixml:Request") ? answer(node) : answerNotification(node);
				if (answer != null) {
					byte[] xml = new XmlWriter(true, true).writeXml(answer.toXmlNode()).getBytes(StandardCharsets.UTF_8);
					out.writeInt(xml.length + 1);
					out.write(1);
					out.write(xml);
					out.flush();
				}
			}
		} catch (EOFException | java.net.SocketException closed) {
			// the ECR hung up
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private SixmlMessage answerNotification(XmlNode node) {
		return "KeepAlive".equals(new Notification(node).getFunction()) ? new Notification_KeepAlive() : null;
	}

	private synchronized SixmlMessage answer(XmlNode node) {
		Request request = new Request(node);
		requests.add(request.getFunction());
		SixmlMessage response;
		switch (request.getFunction()) {
			case "FeatureRequest":
				response = features();
				break;
			case "Login": {
				Response_Login login = new Response_Login();
				login.setManagementStatus(shiftOpen ? "Open" : "Closed");
				response = login;
				break;
			}
			case "Activate": {
				shiftOpen = true;
				Response_Activate activate = new Response_Activate();
				activate.setActSeqCounter(++actSeqCounter);
				activate.setPrintData(printData("Terminal " + terminalId + " activated, shift " + actSeqCounter));
				response = activate;
				break;
			}
			case "Deactivate": {
				shiftOpen = false;
				Response_Deactivate deactivate = new Response_Deactivate();
				deactivate.setCounters(counters("Shift"));
				deactivate.setPrintData(printData("Terminal " + terminalId + " shift " + actSeqCounter + " closed"));
				response = deactivate;
				break;
			}
			case "Credit":
			case "Purchase":
				response = transaction(node, request.getFunction());
				break;
			case "Balance": {
				Response_Balance balance = new Response_Balance();
				balance.setCounters(counters("Balance"));
				balance.setPrintData(printData("Balance " + terminalId + ": " + approved.size() + " transactions"));
				approved.clear();
				approvedTypes.clear();
				response = balance;
				break;
			}
			case "Reconfig": {
				Response_Reconfig reconfig = new Response_Reconfig();
				reconfig.setPrintData(printData("Terminal " + terminalId + " configuration " + (++reconfigs) + " loaded"));
				response = reconfig;
				break;
			}
			default: {
				Response plain = new Response();
				plain.setFunctionGroup(request.getFunctionGroup());
				plain.setFunction(request.getFunction());
				response = plain;
			}
		}
		response.setFunctionGroup(request.getFunctionGroup());
		response.setFunction(request.getFunction());
		response.setSequenceNumber(request.getSequenceNumber());
		if (response.getResultCode() == null) {
			response.setResultCode(0L);
		}
		return response;
	}

	private SixmlMessage transaction(XmlNode node, String function) {
		Request_Credit request = new Request_Credit(node);
		Amount amount = request.getAmount();
		if (!shiftOpen || amount == null || amount.getValue() > cardLimit) {
			Response_Error error = new Response_Error();
			error.setResultCode((long) com.velneria.timapi.protocol.constants.sixml.ResultCode.convert(
					shiftOpen ? ResultCode.DECLINED_GENERIC : ResultCode.SIXML_WRONG_STATE));
			error.setErrorMessage(shiftOpen ? "Declined: amount above the card limit" : "Shift closed");
			return error;
		}
		transSeq++;
		approved.add(request);
		approvedTypes.add(function);
		TransactionInformation information = new TransactionInformation();
		information.setTransSeq(transSeq);
		information.setTransRef(transSeq);
		information.setAuthCode(String.format("%06d", transSeq));
		information.setAcqId(1L);
		Response_Credit response = new Response_Credit();
		response.setAmount(amount);
		response.setTransactionInformation(information);
		response.setPrintData(printData(function + " " + amount.getValue() + " " + amount.getCurrency() + " approved, trx " + transSeq));
		return response;
	}

	/** Counters of the approved transactions: one counter, one total per currency, one detail per type. */
	private Counters counters(String counterType) {
		Counters counters = new Counters();
		counters.setCounterType(counterType);
		counters.setActSeqCounter(actSeqCounter);
		Counter counter = new Counter();
		counter.setBrandName("Standin Card");
		counter.setAcqId(1L);
		counter.setCount((long) approved.size());
		counter.setCountDcc(0L);
		counter.setCountForeign(0L);
		for (int i = 0; i < approved.size(); i++) {
			Amount amount = approved.get(i).getAmount();
			Total total = null;
			for (Total t : counter.getTotal()) {
				if (t.getCurrency().equals(amount.getCurrency())) {
					total = t;
				}
			}
			if (total == null) {
				total = new Total();
				total.setCurrency(amount.getCurrency());
				total.setExponent(amount.getExponent() != null ? amount.getExponent() : 2L);
				total.setCount(0L);
				total.setAmountSum(0L);
				counter.getTotal().add(total);
			}
			total.setCount(total.getCount() + 1);
			total.setAmountSum(total.getAmountSum() + amount.getValue());
			TrxDetail detail = null;
			for (TrxDetail d : total.getTrxDetail()) {
				if (d.getTransactionType().equals(approvedTypes.get(i))) {
					detail = d;
				}
			}
			if (detail == null) {
				detail = new TrxDetail();
				detail.setDccFlag(false);
				detail.setTransactionType(approvedTypes.get(i));
				detail.setCount(0L);
				detail.setAmountSum(0L);
				total.getTrxDetail().add(detail);
			}
			detail.setCount(detail.getCount() + 1);
			detail.setAmountSum(detail.getAmountSum() + amount.getValue());
		}
		counters.getCounter().add(counter);
		return counters;
	}

	private Response_FeatureRequest features() {
		Response_FeatureRequest response = new Response_FeatureRequest();
		response.setTerminalId(terminalId);
		Features features = new Features();
		feature(features, FeatureType.SIXML_ADMIN_FUNCTIONS,
				com.velneria.timapi.protocol.constants.sixml.AdminFunctions.convert(EnumSet.allOf(AdminFunctions.class)));
		feature(features, FeatureType.SIXML_STATUS_FUNCTIONS,
				com.velneria.timapi.protocol.constants.sixml.StatusFunctions.convert(EnumSet.of(StatusFunctions.SYSTEM_INFORMATION)));
		feature(features, FeatureType.SIXML_FINANCIAL_TRANSACTIONS, com.velneria.timapi.protocol.constants.sixml.FinancialTransactions
				.convert(EnumSet.of(FinancialTransactions.PURCHASE, FinancialTransactions.CREDIT)));
		feature(features, FeatureType.SIXML_NON_FINANCIAL_TRANSACTIONS,
				com.velneria.timapi.protocol.constants.sixml.NonFinancialTransactions.convert(EnumSet.noneOf(NonFinancialTransactions.class)));
		feature(features, FeatureType.SIXML_GUIDES, com.velneria.timapi.protocol.constants.sixml.Guides.convert(EnumSet.of(Guides.RETAIL)));
		StringBuilder levels = new StringBuilder();
		for (ProtocolLevel level : ProtocolLevel.values()) {
			levels.append(levels.length() > 0 ? " " : "").append(com.velneria.timapi.protocol.constants.sixml.ProtocolLevel.convert(level));
		}
		Feature protocolLevels = new Feature();
		protocolLevels.setFeatureType(FeatureType.SIXML_PROTOCOL_LEVEL.value);
		protocolLevels.setValue(levels.toString());
		features.getFeature().add(protocolLevels);
		Feature autoCommit = new Feature();
		autoCommit.setFeatureType(FeatureType.SIXML_AUTO_COMMIT.value);
		autoCommit.setValue("Mandatory");
		features.getFeature().add(autoCommit);
		response.setFeatures(features);
		return response;
	}

	private static void feature(Features features, FeatureType type, int bits) {
		Feature feature = new Feature();
		feature.setFeatureType(type.value);
		feature.setValue(Integer.toString(bits));
		features.getFeature().add(feature);
	}

	private static PrintData printData(String text) {
		PrintData printData = new PrintData();
		for (String recipient : new String[] { "Merchant", "Cardholder" }) {
			Receipt receipt = new Receipt();
			receipt.setRecipient(recipient);
			receipt.setValue(text);
			printData.getReceipt().add(receipt);
		}
		return printData;
	}
}
