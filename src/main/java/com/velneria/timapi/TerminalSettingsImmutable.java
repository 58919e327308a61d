package com.velneria.timapi;

import com.velneria.timapi.constants.ConnectionMode;
import com.velneria.timapi.constants.Guides;
import com.velneria.timapi.constants.ProtocolType;
import com.velneria.timapi.constants.TransactionType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Immutable copy of terminal settings - the constructor throws
 * <code>IllegalArgumentException</code> if no settings have
 * been passed. Sets are wrapped with {@link Collections#unmodifiableSet}
 */
public final class TerminalSettingsImmutable {

	private int             logRetainFileCount = 7;
	private int             logFileCountPerArchive = 30;
	private int             logRetainArchiveCount = 3;

	private final String    logDir;
	private final String    terminalId;
	private final ConnectionMode connectionMode;
	private final String    connectionIPString;
	private final int       connectionIPPort;
	private final String    connectionListenIPString;
	private final int       connectionListenIPPort;
	private final String    broadcastInterface; 
	private final boolean	connectionListen;
	private final ProtocolType   protocolType;
	private final String    integratorId;
	private final EnumSet<Guides>     guides;
	private final int       manufacturerFlags;
	private final boolean   autoConnect;
	private final boolean   autoLogin;
	private final int       silentLogin;
	private final boolean   fetchBrands;
	private final boolean   autoSysInfo;
	private final boolean   autoActivate;
	private final boolean   autoCommit;
	private final boolean   autoDeactivate;
	private final boolean   autoLogout;
	private final boolean   autoDisconnect;
	private final boolean   partialCommit;
	private final boolean   autoShiftManagement;
	private final boolean   autoShutterManagement;
	private final int       cardInsertionTimeout;
	private final int       cardRemovalTimeout;
	private final int       commitTimeout;
	private final boolean   dcc;
	private final boolean   partialApproval;
	private final int       proceedTimeout;
	private boolean   allowClosedCardInsert = true;
	private final boolean   tipAllowed;
	private       boolean   fastNtfMode;
	private       int       qrcTimeout = 600;
	private       int       lateCheckinTimeout;
	private       final int       requestRepetition;
	private final boolean   enableKeepAlive;
	private final boolean   persistentState;
	private final int       wakeupTimeout;
	private final String    saferpayTerminalId;
	private final String    saferpayCredentials;
	private final String    saferpayCustomerId;
	private final String    saferpayBaseUrl;
	private Set<TransactionType>     preferOmniChannel;
	private       String    omnichannelAPIKey = null;
	private       String    omnichannelAPISecret = null;
	private       String    omnichannelHostURL = null;
	private       int       omnichannelHostTimeout = 20;
	private       int       sixmlRequestTimeout = 300;
	private       int       maxWaitForIdleAfterBusy = 10;
	private       int       connectTimeout = 30;
	private final Set<Integer>       enabledHacks;

	/**
	 * TerminalSettingsImmutable constructor.
	 *
	 * @param settings the settings to copy from
	 */
	public TerminalSettingsImmutable(TerminalSettings settings) {
		// A null source is rejected up front, so every read below can call the settings getters
		// directly.
		if (settings == null) {
			throw new IllegalArgumentException();
		}

		// The field initializers above (7, 30, 3, 600, 20, 300, 10, 30, true, null) are always
		// replaced here, because the constructor assigns every one of those fields from the
		// settings.
		this.logDir = settings.getLogDir();
		this.logRetainFileCount = settings.getLogRetainFileCount();
		this.logFileCountPerArchive = settings.getLogFileCountPerArchive();
		this.logRetainArchiveCount = settings.getLogRetainArchiveCount();
		this.terminalId = settings.getTerminalId();
		this.connectionMode = settings.getConnectionMode();
		this.connectionIPString = settings.getConnectionIPString();
		this.connectionIPPort = settings.getConnectionIPPort();
		this.connectionListenIPString = settings.getConnectionListenIPString();
		this.connectionListenIPPort = settings.getConnectionListenIPPort();
		this.broadcastInterface = settings.getBroadcastInterface();
		this.connectionListen = settings.isConnectionListen();
		this.protocolType = settings.getProtocolType();
		this.integratorId = settings.getIntegratorId();
		// The set is stored as returned by the settings; callers get an independent copy through
		// getGuides().
		this.guides = settings.getGuides();
		this.manufacturerFlags = settings.getManufacturerFlags();
		this.autoConnect = settings.isAutoConnect();
		this.autoLogin = settings.isAutoLogin();
		this.silentLogin = settings.getSilentLogin();
		this.fetchBrands = settings.isFetchBrands();
		this.autoSysInfo = settings.isAutoSysInfo();
		this.autoActivate = settings.isAutoActivate();
		// An explicit autoCommit value from the settings wins. When it is null, the default
		// depends on the guides: it is on unless UNATTENDED is among them. For example, null with
		// guides {UNATTENDED} gives false, and null with an empty guides set gives true.
		if (settings.isAutoCommit() != null) {
			this.autoCommit = settings.isAutoCommit();
		} else {
			// getGuides() must not return null here, or this fallback throws a
			// NullPointerException.
			this.autoCommit = !settings.getGuides().contains(Guides.UNATTENDED);
		}
		this.autoDeactivate = settings.isAutoDeactivate();
		this.autoLogout = settings.isAutoLogout();
		this.autoDisconnect = settings.isAutoDisconnect();
		// Partial commit is on only when it is explicitly set to true and UNATTENDED is also among
		// the guides. A null value, false, or true without UNATTENDED all give false.
		this.partialCommit = settings.isPartialCommit() != null
				&& settings.isPartialCommit()
				&& settings.getGuides().contains(Guides.UNATTENDED);

		this.autoShiftManagement = settings.isAutoShiftManagement();
		this.autoShutterManagement = settings.isAutoShutterManagement();
		this.cardInsertionTimeout = settings.getCardInsertionTimeout();
		this.cardRemovalTimeout = settings.getCardRemovalTimeout();
		this.commitTimeout = settings.getCommitTimeout();
		this.dcc = settings.isDcc();
		this.partialApproval = settings.isPartialApproval();
		this.proceedTimeout = settings.getProceedTimeout();
		this.allowClosedCardInsert = settings.isAllowClosedCardInsert();
		this.tipAllowed = settings.isTipAllowed();
		this.fastNtfMode = settings.isFastNtfMode();
		this.qrcTimeout = settings.getQRCTimeout();
		this.lateCheckinTimeout = settings.getLateCheckinTimeout();
		this.requestRepetition = settings.getRequestRepetition();
		this.enableKeepAlive = settings.isEnabledKeepAlive();
		this.persistentState = settings.isPersistentState();
		this.wakeupTimeout = settings.getWakeupTimeout();
		this.saferpayTerminalId = settings.getSaferpayTerminalId();
		this.saferpayCredentials = settings.getSaferpayCredentials();
		this.saferpayCustomerId = settings.getSaferpayCustomerId();
		this.saferpayBaseUrl = settings.getSaferpayBaseUrl(); 
		// This is a read-only view over the set returned by the settings, not a snapshot.
		// Collections.unmodifiableSet throws a NullPointerException if that set is null.
		this.preferOmniChannel = Collections.unmodifiableSet(settings.getPreferOmniChannel());
		this.omnichannelAPIKey = settings.getOmnichannelAPIKey();
		this.omnichannelAPISecret = settings.getOmnichannelAPISecret();
		this.omnichannelHostURL = settings.getOmnichannelHostURL();
		this.omnichannelHostTimeout = settings.getOmnichannelHostTimeout();
		this.sixmlRequestTimeout = settings.getSIXmlRequestTimeout();
		this.maxWaitForIdleAfterBusy = settings.getMaxWaitForIdleAfterBusy();
		this.connectTimeout = settings.getConnectTimeout();
		// This is also a read-only view; a null set makes construction fail with a
		// NullPointerException. toString() reads isEmpty() on it, so it is never null after
		// construction.
		this.enabledHacks = Collections.unmodifiableSet(settings.getEnabledHacks());
	}

	/**
	 * Getter for logging directory
	 * @return directory
	 */
	public String getLogDir() {
		return logDir;
	}

	public int getLogRetainFileCount() {
		return logRetainFileCount;
	}
	
	public int getLogFileCountPerArchive() {
		return logFileCountPerArchive;
	}

	public int getLogRetainArchiveCount() {
		return logRetainArchiveCount;
	}

	/**
	 * Getter for terminalId
	 * @return terminalId
	 */
	public String getTerminalId(){
		return terminalId;
	}

	/**
	 * Getter for connection mode
	 * @return ConnectionMode
	 */
	public ConnectionMode getConnectionMode() {
		return connectionMode;
	}

	/**
	 * Getter for connection IP String
	 * @return IP string
	 */
	public String getConnectionIPString() {
		return connectionIPString;
	}

	/**
	 * Getter for connection IP port
	 * @return IP port
	 */
	public int getConnectionIPPort() {
		return connectionIPPort;
	}

	/**
	 * Getter for connection listen IP string
	 * @return IP string
	 */
	public String getConnectionListenIPString() {
		return connectionListenIPString;
	}

	/**
	 * Getter for connection listen IP port
	 * @return IP port
	 */
	public int getConnectionListenIPPort() {
		return connectionListenIPPort;
	}

	/**
	 * Getter for the broadcast interface
	 * @return name of the interface where broadcast discovery is sent
	 * and received
	 */
	public String getBroadcastInterface(){
		return broadcastInterface;
	}

	/**
	 * Getter for connection listen enabled/disabled
	 * @return true if connection listen enabled
	 */
	public boolean isConnectionListen() {
		return connectionListen;
	}

	/**
	 * Getter for protocol type
	 * @return ProtocolType
	 */
	public ProtocolType getProtocolType() {
		return protocolType;
	}

	/**
	 * Getter for Integrator Id
	 * @return integrator Id
	 */
	public String getIntegratorId() {
		return integratorId;
	}

	/**
	 * Getter for guides
	 * @return copy of the guides EnumSet
	 */
	public EnumSet<Guides> getGuides() {
		// EnumSet.copyOf(EnumSet) also copies an empty set, so callers can change the returned set
		// without touching this instance.
		return EnumSet.copyOf(this.guides);
	}

	/**
	 * Getter for manufacturer flags
	 * @return manufacturerFlags
	 */
	public int getManufacturerFlags() {
		return manufacturerFlags;
	}

	/**
	 * Getter for auto connect
	 * @return true if auto connect enabled
	 */
	public boolean isAutoConnect() {
		return autoConnect;
	}

	/**
	 * Getter for auto login
	 * @return true if auto login enabled
	 */
	public boolean isAutoLogin() {
		return autoLogin;
	}

	/**
	 * Getter for silentLogin
	 * @return SilentLogin value
	 */
	public int getSilentLogin() {
		return silentLogin;
	}

	/**
	 * Getter for fetchBrands
	 * @return FetchBrands value
	 */
	public boolean isFetchBrands() {
		return fetchBrands;
	}

	/**
	 * Getter for autoSysInfo
	 * @return autoSysInfo value
	 */
	public boolean isAutoSysInfo() {
		return autoSysInfo;
	}

	/**
	 * Getter for autoActivate
	 * @return true if terminal manages activation state
	 */
	public boolean isAutoActivate() { return autoActivate; }

	/**
	 * Getter for autoCommit
	 * @return true if Auto Commit enabled
	 */
	public boolean isAutoCommit() { return autoCommit; }

	/**
	 * Getter for autoDeactivate
	 * @return true if terminal manages deactivation state
	 */
	public boolean isAutoDeactivate() { return autoDeactivate; }

	/**
	 * Getter for autoLogout
	 * @return true if terminal manages logout
	 */
	public boolean isAutoLogout() { return autoLogout; }

	/**
	 * Getter for autoDisconnect
	 * @return true if terminal is allowed to disconnect on its own
	 */
	public boolean isAutoDisconnect() { return autoDisconnect; }

	/**
	 * Getter for partialCommit
	 * @return true if Partial Commit is enabled
	 */
	public boolean isPartialCommit() { return partialCommit; }


	/**
	 * Getter for autoShiftManagement
	 * @return true if terminal manages shift state
	 */
	public boolean isAutoShiftManagement() { return autoShiftManagement; }

	/**
	 * Getter for autoShutterManagement
	 * @return true if terminal manages shutter state
	 */
	public boolean isAutoShutterManagement() { return autoShutterManagement; }


	/**
	 * Getter for cardInsertionTimeout value
	 * @return timeout value
	 */
	public int getCardInsertionTimeout() {
		return cardInsertionTimeout;
	}

	/**
	 * Getter for cardRemovalTimeout
	 * @return timeout value
	 */
	public int getCardRemovalTimeout() {
		return cardRemovalTimeout;
	}

	/**
	 * Getter for commitTimeout
	 * @return timeout value
	 */
	public int getCommitTimeout() { return this.commitTimeout; }

	/**
	 * Getter for dcc
	 * @return true if DCC is enabled
	 */
	public boolean isDcc() { return this.dcc; }

	/**
	 * Getter for partialApproval
	 * @return true if terminal allows partial approvals
	 */
	public boolean isPartialApproval() { return this.partialApproval; }

	/**
	 * Getter for proceedTimeout
	 * @return timeout value
	 */
	public int getProceedTimeout() {
		return proceedTimeout;
	}

	/**
	 * Closed Card insert handling
	 * @return true if closed card insert is allowed
	 */
	public boolean isAllowClosedCardInsert() { return allowClosedCardInsert; }

	/**
	 * Tip Allowed notification setting
	 * @return true: yes
	 * @return false: no
	 */
	public boolean isTipAllowed() { return tipAllowed; }

	/**
	 * Fast notification mode setting
	 * @return fast notifier mode
	 */
	public boolean isFastNtfMode() { return fastNtfMode; }

	/**
	 * Timeout for QRC transactions
	 * @return QRC Timeout setting
	 */
	public int getQRCTimeout() { return qrcTimeout; }

	/**
	 * Timeout to wait for receiving a new shift after the last shift is closed
	 * @return timeout value
	 */
	public int getLateCheckinTimeout() { return lateCheckinTimeout; }

	/**
	 * Defines the number of repetitions for request in TIM API
	 * @return Number of new SIXml requests
	 */
	public int getRequestRepetition() { return requestRepetition; }

	/**
	 * Enable keep alive message for TCP/IP connection
	 * @return True if enabled
	 */
	public boolean isEnabledKeepAlive() { return enableKeepAlive; }

	/**
	 * Store last terminal status and subsequently update after loading
	 * storage file
	 * 
	 */
	public boolean isPersistentState() { return persistentState; }

	/**
	 * @return timeout to wake up a powered off terminal
	 */
	public int getWakeupTimeout() { return wakeupTimeout; }

	/**
	 * Terminal id as required by Saferpay Payment Page API
	 * @return Terminal id
	 */
	public String getSaferpayTerminalId() { return saferpayTerminalId; }

	/**
	 * Credentials for Saferpay Payment Page API
	 * @return Credentials
	 */
	public String getSaferpayCredentials() { return saferpayCredentials; }

	/**
	 * Customer id for Saferpay Payment Page API
	 * @return Customer id
	 */
	public String getSaferpayCustomerId() { return saferpayCustomerId; }

	/**
	 * Base URL for Saferpay Interface
	 * @return Base URL
	 */
	public String getSaferpayBaseUrl() { return saferpayBaseUrl; }

	/**
	 * Transaction types for which omnichannel is preferred.
	 * @return set the omnichannel preferences
	 */
	public Set<TransactionType> getPreferOmniChannel() { return preferOmniChannel; }

	/**
	 * 
	 * @return the key for the omnichannel API
	 */
	public String getOmnichannelAPIKey() { return omnichannelAPIKey; }

	/**
	 * 
	 * @return the secret for the omnichannel API
	 */
	public String getOmnichannelAPISecret() { return omnichannelAPISecret; }

	/**
	 * 
	 * @return the hostname/ip of the omnichannel backend
	 */
	public String getOmnichannelHostURL() { return omnichannelHostURL; }

	/**
	 * 
	 * @return the timeout for a connection to the omnichannel backend
	 */
	public int getOmnichannelHostTimeout() { return omnichannelHostTimeout; }

	/**
	 * 
	 *
	 * @return the timeout to wait for a response for SIXml requests
	 */
	public int getSIXmlRequestTimeout() { return sixmlRequestTimeout; }
	
	/** 
	 *
	 * @return the timeout to wait for the idle state after a Notification busy is received
	 */
	public int getMaxWaitForIdleAfterBusy() { return maxWaitForIdleAfterBusy; }
	
	/**
	 * 
	 *
	 * @return the timeout for a connection attempt
	 */
	public int getConnectTimeout() { return connectTimeout; }


	/**
	 * String representation begins with the canonical class name and
	 * then the properties enclosed in parentheses. Secrets are masked.
	 */
	@Override
	public String toString() {
		// Credentials, the API key and the API secret are always printed as "****", so this output
		// can go into logs. Enabled hacks appear only when the set is non-empty.
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getCanonicalName());
		sb.append("(");
		sb.append("logDir='").append(logDir).append("'");
		sb.append(" logRetainFileCount=").append(logRetainFileCount);
		sb.append(" logFileCountPerArchive=").append(logFileCountPerArchive);
		sb.append(" logRetainArchiveCount=").append(logRetainArchiveCount);
		sb.append(" terminalId='").append(terminalId).append("'");
		sb.append(" connectionMode=").append(connectionMode);
		sb.append(" connectionIPString='").append(connectionIPString).append("'");
		sb.append(" connectionIPPort=").append(connectionIPPort);
		sb.append(" broadcastInterface=").append(broadcastInterface);
		sb.append(" connectionListen=").append(connectionListen);
		sb.append(" protocolType=").append(protocolType);
		sb.append(" logDir='").append(logDir).append("'");
		sb.append(" silentLogin=").append(silentLogin);
		sb.append(" fetchBrands=").append(fetchBrands);
		sb.append(" autoSysInfo=").append(autoSysInfo);
		sb.append(" autoCommit=").append(autoCommit);
		sb.append(" partialCommit=").append(partialCommit);
		sb.append(" autoShiftManagement=").append(autoShiftManagement);
		sb.append(" autoShutterManagement=").append(autoShutterManagement);
		sb.append(" cardInsertionTimeout=").append(cardInsertionTimeout);
		sb.append(" cardRemovalTimeout=").append(cardRemovalTimeout);
		sb.append(" commitTimeout=").append(commitTimeout);
		sb.append(" dcc=").append(dcc);
		sb.append(" partialApproval=").append(partialApproval);
		sb.append(" proceedTimeout=").append(proceedTimeout);
		sb.append(" allowClosedCardInsert=").append(allowClosedCardInsert);
		sb.append(" tipAllowed=").append(tipAllowed);
		sb.append(" fastNtfMode=").append(fastNtfMode);
		sb.append(" qrcTimeout=").append(qrcTimeout);
		sb.append(" lateCheckinTimeout=").append(lateCheckinTimeout);
		sb.append(" requestRepetition=").append(requestRepetition);
		sb.append(" enableKeepAlive=").append(enableKeepAlive);
		sb.append(" persistentState=").append(persistentState);
		sb.append(" wakeupTimeout=").append(wakeupTimeout);
		sb.append(" saferpayTerminalId=").append(saferpayTerminalId);
		sb.append(" saferpayCredentials=").append("****");
		sb.append(" saferpayCustomerId=").append(saferpayCustomerId);
		sb.append(" saferpayBaseUrl=").append(saferpayBaseUrl);
		sb.append(" preferOmniChannel=").append(preferOmniChannel);
		sb.append(" omnichannelAPIKey=").append("****");
		sb.append(" omnichannelAPISecret=").append("****");
		sb.append(" omnichannelHostURL=").append(omnichannelHostURL);
		sb.append(" omnichannelHostTimeout=").append(omnichannelHostTimeout);
		sb.append(" sixmlRequestTimeout=").append(sixmlRequestTimeout);
		sb.append(" maxWaitForIdleAfterBusy=").append(maxWaitForIdleAfterBusy);
		sb.append(" connectTimeout=").append(connectTimeout);
		if (!enabledHacks.isEmpty()) {
			sb.append(" hacks=").append(enabledHacks);
		}
		sb.append(")");
		return sb.toString();
	}
	
	@Override
	public int hashCode() {
		// The hash comes from the toString() text. Fields left out of it or masked there
		// (integratorId, guides, manufacturerFlags, the auto flags not printed, credentials, API
		// key and secret) therefore never change the hash. Two instances that differ only in those
		// fields hash equal.
		return toString().hashCode();
	}

	/**
	 * This returns the unmodifiable view built in the constructor; callers cannot add or remove
	 * hacks through it.
	 */
	public Set<Integer> getEnabledHacks() {
		return enabledHacks;
	}

}
