package com.velneria.timapi;

import com.velneria.timapi.constants.ConnectionMode;
import com.velneria.timapi.constants.Guides;
import com.velneria.timapi.constants.ProtocolType;
import com.velneria.timapi.constants.TransactionType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TerminalSettings {

    /**
     * setting for internal log configuration: directory
     */
    private String logDir = "";

    /**
     * setting for internal log configuration: Retain log file amount
     */
    private int logRetainFileCount = 7;

    /**
     * setting for internal log configuration: file amount per archive
     */
    private int logFileCountPerArchive = 30;

    /**
     * setting for internal log configuration: Archive retain amount
     */
    private int logRetainArchiveCount = 3;

    /**
     * setting for internal log configuration: path of Tim API configuration file
     */
    public static String pathTimApiCfg = "TimApi.cfg";

    /**
     * setting for Tim API: Terminal-ID
     */
    private String terminalId = "";

    /**
     * setting for Tim API: Connection mode
     */
    private ConnectionMode connectionMode = ConnectionMode.BROADCAST;

    /**
     * setting for Tim API: Connection IP (IP address or hostname)
     */
    private String connectionIPString = "";

    /**
     * setting for Tim API: Connection Port
     */
    private int connectionIPPort = 7784;

    /**
     * setting for Tim API: Listen IP (IP address or hostname)
     */
    private String connectionListenIPString = "";

    /**
     * setting for Tim API: Listen Port
     */
    private int connectionListenIPPort = 7784;

    /**
     * setting for Tim API: Interface to bind broadcasting to
     */
    private String broadcastInterface = "";

    /**
     * setting for Tim API: Terminal pushes connection
     */
    private boolean connectionListen = false;

    /**
     * setting for SIX Terminal API: Terminal protocol
     */
    private ProtocolType protocolType = ProtocolType.SIXML;

    /**
     * setting for SIX Terminal API: Integrator ID
     */
    private String integratorId = "0";

    /**
     * optional data for SWILOGIN: Guides. "RETAIL" is checked automatically.
     */
    private EnumSet<Guides> guides = EnumSet.of(Guides.RETAIL);
    /**
     * optional data for SWILOGIN: Manufacturer flags
     */
    private int manufacturerFlags = 0;

    /**
     * setting for Terminal: auto connect
     */
    private boolean autoConnect = false;

    /**
     * setting for Terminal: auto login
     */
    private boolean autoLogin = false;

    /**
     * setting for Terminal: silent login
     */
    private int silentLogin = 0;

    /**
     * setting for Terminal: retrieve supported brands during login
     */
    private boolean fetchBrands = false;

    /**
     * setting for Terminal: request SYSINFO during login
     */
    private boolean autoSysInfo = true;

    /**
     * setting for Terminal: auto activate
     */
    private boolean autoActivate = false;

    /**
     * setting for Terminal: Enable auto commit / force commit
     */
    private Boolean autoCommit = null;

    /**
     * setting for Terminal: auto deactivate
     */
    private boolean autoDeactivate = false;

    /**
     * setting for Terminal: auto logout
     */
    private boolean autoLogout = false;

    /**
     * setting for Terminal: auto disconnect
     */
    private boolean autoDisconnect = false;

    /**
     * setting for Terminal: auto shift management
     */
    private boolean autoShiftManagement = true;

    /**
     * setting for Terminal: auto shutter management
     */
    private boolean autoShutterManagement = true;

    /**
     * setting for Terminal: Enable partial commit / force commit
     */
    private Boolean partialCommit = null;

    /**
     * setting for Terminal: card insertion timeout in seconds
     */
    private int cardInsertionTimeout = 60;

    /**
     * setting for Terminal: card removal timeout in seconds
     */
    private int cardRemovalTimeout = 60;

    /**
     * setting for Terminal: commit timeout in seconds
     */
    private int commitTimeout = 60;

    /**
     * setting for Terminal: if dcc is enabled
     */
    private boolean dcc = true;

    /**
     * setting for Terminal: if partial approval is enabled
     */
    private boolean partialApproval = false;

    /**
     * setting for Terminal: proceed timeout in seconds
     */
    private int proceedTimeout = 60;

    /**
     * setting for Terminal: if transactions with closed chip cards are allowed
     */
    private boolean allowClosedCardInsert = false;

    /**
     * setting for Terminal: if it is allowed to add a tip
     */
    private boolean tipAllowed = true;

    /**
     * setting for Terminal: fast notification mode
     */
    private boolean fastNtfMode = false;

    /**
     * setting for Terminal: QRC timeout in seconds
     */
    private int qrcTimeout = 600;

    /**
     * setting for Terminal: Setting to delay the transaction checkin
     */
    private int lateCheckinTimeout = 0;

    /**
     * setting for Terminal: Setting to repeat sending of failed requests
     */
    private int requestRepetition = 0;

    /**
     * setting for Terminal: Setting to enable keep alive
     */
    private boolean enableKeepAlive = true;

    /**
     * setting for Terminal: Enable persistent state
     */
    private boolean persistentState = false;

    /**
     * setting for Terminal: wake up timeout in seconds
     */
    private int wakeupTimeout = 20;

    /**
     * setting for Saferpay: Terminal-ID
     */
    private String saferpayTerminalId = null;

    /**
     * setting for Saferpay: Credentials
     */
    private String saferpayCredentials = null;

    /**
     * setting for Saferpay: Customer-ID
     */
    private String saferpayCustomerId = null;

    /**
     * setting for Saferpay: Base URL
     */
    private String saferpayBaseUrl = "https://www.saferpay.com/api";

    /**
      * setting for Terminal: Prefer OmniChannel
      */
    private EnumSet<TransactionType> preferOmniChannel = EnumSet.noneOf(TransactionType.class);

    /**
     * setting for OmniChannel: API-Key
     */
    private String omnichannelAPIKey = null;

    /**
     * setting for OmniChannel: API-Secret
     */
    private String omnichannelAPISecret = null;

    /**
     * setting for OmniChannel: Host-URL
     */
    private String omnichannelHostURL = null;

    /**
     * setting for OmniChannel: Host-Timeout
     */
    private int omnichannelHostTimeout = 20;
    
    /**
     * setting for SIXMLTCP communication: request timeout in seconds
     */
    private int sixmlRequestTimeout = 300;

    /**
     * setting for Terminal: How long to wait for BUSY -> IDLE
     * transition before retrying request. In seconds.
     */
    private int maxWaitForIdleAfterBusy = 10;

    /**
     * setting for Terminal: How long to wait for connecting to the
     * terminal before failing to connect.
     * In seconds.
     */
    private int connectTimeout = 30;

    /**
     * Enabled hack numbers, read from the "_EnableHacks_" setting.
     */
    private Set<Integer> enabledHacks = new HashSet<Integer>();

    /**
     * Generates a settings object with default values, overridden by the
     * "global" section of the configuration file if present.
     */
    public TerminalSettings() {
        // Reads the file at the static pathTimApiCfg, so that path must be set before construction
        // to take effect; a missing file leaves defaults.
        Map<String, Map<String, String>> cfg = loadConfigFile(TerminalSettings.pathTimApiCfg);
        Map<String, String> globalcfg = cfg.get("global");
        if ( globalcfg != null ) {
            applyLoadedConfig(globalcfg);
        }
    }

    /**
     * Generates a settings object with default values, overridden by the
     * given section of the configuration file if present.
     * @param section Section of settings to read. Falls back to "global" if missing.
     */
    public TerminalSettings(String section) {
        Map<String, Map<String, String>> cfg = loadConfigFile(TerminalSettings.pathTimApiCfg);
        // A null or missing section falls back to "global"; if neither exists all defaults stay.
        Map<String, String> seccfg = cfg.get(section);
        if ( seccfg == null ) {
            seccfg = cfg.get("global");
        }
        if ( seccfg != null ) {
            applyLoadedConfig(seccfg);
        }
    }

    /**
      * Generates a settings object with default values, overridden by the
      * "global" section of the configuration data if present.
      * @param stream Stream to read configuration data from.
      */
    public TerminalSettings(InputStreamReader stream) {
        // The stream is read to its end and closed by loadConfigFile.
        Map<String, Map<String, String>> cfg = loadConfigFile(stream);
        Map<String, String> globalcfg = cfg.get("global");
        if ( globalcfg != null ) {
            applyLoadedConfig(globalcfg);
        }
    }

    /**
      * Generates a settings object with default values, overridden by the
      * given section of the configuration data if present.
      * @param stream Stream to read configuration data from.
      * @param section Section of settings to read. Falls back to "global" if missing.
      */
    public TerminalSettings(InputStreamReader stream, String section) {
        // Same section lookup and "global" fallback as the path-based constructor.
        Map<String, Map<String, String>> cfg = loadConfigFile(stream);
        Map<String, String> seccfg = cfg.get(section);
        if ( seccfg == null ) {
            seccfg = cfg.get("global");
        }
        if ( seccfg != null ) {
            applyLoadedConfig(seccfg);
        }
    }

    /**
     * Copy constructor.
     */
    public TerminalSettings(TerminalSettings settings) {
        logDir = settings.logDir;
        logRetainFileCount = settings.logRetainFileCount;
        logFileCountPerArchive = settings.logFileCountPerArchive;
        logRetainArchiveCount = settings.logRetainArchiveCount;
        terminalId = settings.terminalId;
        connectionMode = settings.connectionMode;
        connectionIPString = settings.connectionIPString;
        connectionIPPort = settings.connectionIPPort;
        connectionListenIPString = settings.connectionListenIPString;
        connectionListenIPPort = settings.connectionListenIPPort;
        broadcastInterface = settings.broadcastInterface;
        connectionListen = settings.connectionListen;
        protocolType = settings.protocolType;
        integratorId = settings.integratorId;
        // The guides set is shared by reference, which is harmless only as long as it is replaced
        // and never mutated in place; setGuides replaces it with a copy.
        guides = settings.guides;
        manufacturerFlags = settings.manufacturerFlags;
        autoConnect = settings.autoConnect;
        autoLogin = settings.autoLogin;
        silentLogin = settings.silentLogin;
        fetchBrands = settings.fetchBrands;
        autoSysInfo = settings.autoSysInfo;
        autoActivate = settings.autoActivate;
        autoCommit = settings.autoCommit;
        autoDeactivate = settings.autoDeactivate;
        autoLogout = settings.autoLogout;
        autoDisconnect = settings.autoDisconnect;
        partialCommit = settings.partialCommit;
        autoShiftManagement = settings.autoShiftManagement;
        autoShutterManagement = settings.autoShutterManagement;
        cardInsertionTimeout = settings.cardInsertionTimeout;
        cardRemovalTimeout = settings.cardRemovalTimeout;
        commitTimeout = settings.commitTimeout;
        dcc = settings.dcc;
        partialApproval = settings.partialApproval;
        proceedTimeout = settings.proceedTimeout;
        allowClosedCardInsert = settings.allowClosedCardInsert;
        tipAllowed = settings.tipAllowed;
        fastNtfMode = settings.fastNtfMode;
        qrcTimeout = settings.qrcTimeout;
        lateCheckinTimeout = settings.lateCheckinTimeout;
        requestRepetition = settings.requestRepetition;
        enableKeepAlive = settings.enableKeepAlive;
        persistentState = settings.persistentState;
        wakeupTimeout = settings.wakeupTimeout;
        saferpayTerminalId = settings.saferpayTerminalId;
        saferpayCredentials = settings.saferpayCredentials;
        saferpayCustomerId = settings.saferpayCustomerId;
        saferpayBaseUrl = settings.saferpayBaseUrl;
        omnichannelAPIKey = settings.getOmnichannelAPIKey();
        omnichannelAPISecret = settings.getOmnichannelAPISecret();
        omnichannelHostURL = settings.getOmnichannelHostURL();
        omnichannelHostTimeout = settings.getOmnichannelHostTimeout();
        // Hack numbers and preferred transactions are copied, so changes to the source do not
        // reach this copy.
        enabledHacks = new HashSet<Integer>(settings.enabledHacks);
        // EnumSet.copyOf on an EnumSet also works when the set is empty.
        preferOmniChannel = EnumSet.copyOf(settings.preferOmniChannel);
        sixmlRequestTimeout = settings.sixmlRequestTimeout;
        maxWaitForIdleAfterBusy = settings.maxWaitForIdleAfterBusy;
        connectTimeout = settings.connectTimeout;
    }

    /**
     * Returns the log directory setting.
     * @return Log directory path.
     */
    public String getLogDir() {
        return logDir;
    }

    /**
     * Sets the log directory setting.
     * @param value Log directory path.
     */
    public void setLogDir(String value) {
        logDir = value;
    }

    /**
     * Returns the log retain file count. (default: 7)
     * @return Log retain file count setting.
     */
    public int getLogRetainFileCount() {
        return logRetainFileCount;
    }

    /**
     * Sets the log retain file count. (default: 7)
     * @param value Log retain file count, must be >= 0.
     */
    public void setLogRetainFileCount(int value) {
        if ( value<0 ) throw new IllegalArgumentException();
        logRetainFileCount = value;
    }

    /**
     * Returns the log file count per archive. (default: 30)
     * @return Log file count per archive setting.
     */
    public int getLogFileCountPerArchive() {
        return logFileCountPerArchive;
    }

    /**
     * Sets the log file count per archive. (default: 30)
     * @param value Log file count per archive, must be >= 0.
     */
    public void setLogFileCountPerArchive(int value) {
        if ( value<0 ) throw new IllegalArgumentException();
        logFileCountPerArchive = value;
    }

    /**
     * Returns the log archive retain count. (default: 3)
     * @return Log archive retain count setting.
     */
    public int getLogRetainArchiveCount() {
        return logRetainArchiveCount;
    }

    /**
     * Sets the log archive retain count. (default: 3)
     * @param value Log archive retain count, must be >= 0.
     */
    public void setLogRetainArchiveCount(int value) {
        if ( value<0 ) throw new IllegalArgumentException();
        logRetainArchiveCount = value;
    }

    /**
     * Returns the terminal unit ID.
     * @return Terminal unit ID.
     */
    public String getTerminalId() {
        return terminalId;
    }

    /**
     * Sets the terminal unit ID.
     * @param value Terminal unit ID.
     */
    public void setTerminalId(String value) {
        terminalId = value;
    }

    /**
     * Returns the terminal connect mode.
     * @return Connectmode to use for connections.
     */
    public ConnectionMode getConnectionMode() {
        return connectionMode;
    }

    /**
     * Sets the terminal connect mode.
     * @param value Connectmode to use for connections. Default: BROADCAST
     */
    public void setConnectionMode(ConnectionMode value) {
        connectionMode = value;
    }

    /**
     * Returns the terminal IPv4 address/hostname to connect to.
     * @return IPv4 address/hostname to connect to.
     */
    public String getConnectionIPString() {
        return connectionIPString;
    }

    /**
     * Sets the terminal IPv4 address/hostname to connect to.
     * @param value IPv4 address/hostname to connect to. Default empty string.
     */
    public void setConnectionIPString(String value) {
        connectionIPString = value;
    }

    /**
     * Returns the terminal port to connect to.
     * @return Port to connect to.
     */
    public int getConnectionIPPort() {
        return connectionIPPort;
    }

    /**
     * Sets the terminal port to connect to.
     * @param value Port to connect to. Default: 7784
     */
    public void setConnectionIPPort(int value) {
        connectionIPPort = value;
    }

    /**
     * Returns the terminal IPv4 address/hostname to listen for connections.
     * @return IPv4 address/hostname to connect to.
     */
    public String getConnectionListenIPString() {
        return connectionListenIPString;
    }

    /**
     * Sets the terminal IPv4 address/hostname to listen for connections.
     * @param value IPv4 address/hostname to listen for connections. Default empty string.
     */
    public void setConnectionListenIPString(String value) {
        connectionListenIPString = value;
    }

    /**
     * Returns the terminal port to listen for connections.
     * @return Port to connect to.
     */
    public int getConnectionListenIPPort() {
        return connectionListenIPPort;
    }

    /**
     * Sets the terminal port to listen for connections.
     * @param value Port to listen for connections. Default: 7784
     */
    public void setConnectionListenIPPort(int value) {
        connectionListenIPPort = value;
    }

    /**
     * Returns the Interface to use for broadcasting.
     * @return Interface to use for broadcast.
     */
    public String getBroadcastInterface() {
        return broadcastInterface;
    }

    /**
     * Sets the Interface to use for broadcasting.
     * @param value Interface string to use, default: Empty-String.
     */
    public void setBroadcastInterface(String value) {
        broadcastInterface = value;
    }

    /**
     * Returns if the terminal connects to the library.
     * @return true if the terminal listens to connections.
     */
    public boolean isConnectionListen() {
        return connectionListen;
    }

    /**
     * Sets if the terminal connects to the library.
     * @param value Flag indicating if terminal connects to library. Default: false
     */
    public void setConnectionListen(boolean value) {
        connectionListen = value;
    }

    /**
     * Returns the used protocol type.
     * @return Protocol type to use.
     */
    public ProtocolType getProtocolType() {
        return protocolType;
    }

    /**
     * Sets the used protocol type.
     * @param value Protocol type to use.
     */
    public void setProtocolType(ProtocolType value) {
        protocolType = value;
    }

    /**
     * Returns the integrator ID.
     * @return Integrator ID to use.
     */
    public String getIntegratorId() {
        return integratorId;
    }

    /**
     * Sets the integrator ID.
     * @param value Integrator ID. Default: 0
     */
    public void setIntegratorId(String value) {
        integratorId = value;
    }

    /**
     * Returns the dataprotection guide support setting.
     * Used for for SWILOGIN.
     * @return Set of SWILOGIN supported guides.
     */
    public EnumSet<Guides> getGuides() {
        // Returns a copy, so callers cannot change the stored set.
        return EnumSet.copyOf(guides);
    }

    /**
     * Sets the dataprotection guides which are supported by the integrator.
     * Used for SWILOGIN.
     * RETAIL guide is always supported. Other guides can be added.
     * Default: RETAIL
     * @param value Set with guides to support.
     */
    public void setGuides(EnumSet<Guides> value) {
        // RETAIL must always be present; a set without it throws, and a null argument throws
        // NullPointerException.
        if (! value.contains(Guides.RETAIL)) {
            throw new IllegalArgumentException();
        }
        guides = EnumSet.copyOf(value);
    }

    /**
     * Returns the mnaufacturer flags setting.
     * Used for SWILOGIN
     * @return Manufacturer flags to use.
     */
    public int getManufacturerFlags() {
        return manufacturerFlags;
    }

    /**
     * Sets the mnaufacturer flags setting.
     * Used for SWILOGIN
     * @param value Manufacturer flags to use.
     */
    public void setManufacturerFlags(int value) {
        manufacturerFlags = value;
    }

    /**
     * Returns the auto connect setting.
     * @return Auto connect setting.
     */
    boolean isAutoConnect() {
        return autoConnect;
    }

    /**
     * Sets the auto connect setting.
     * @param value Flag indicating if should automatically connect to a terminal. Default: false
     */
    void setAutoConnect(boolean value) {
        autoConnect = value;
    }

    /**
     * Returns the auto login setting.
     * @return Auto login setting.
     */
    boolean isAutoLogin() {
        return autoLogin;
    }

    /**
     * Sets the auto login setting.
     * @param value Flag indicating if connections are automatically logged in. Default: false
     */
    void setAutoLogin(boolean value) {
        autoLogin = value;
    }

    /**
     * Returns the silent login setting.
     * 0: Silent Login disabled
     * 1: Silent Login enabled
     * @return AutoLogin setting
     */
    public int getSilentLogin() {
        return silentLogin;
    }

    /**
     * Sets the silent login setting.
     * @param value 0: Silent Login disabled (default)
     *              1: Silent Login enabled
     */
    public void setSilentLogin(int value) {
        // Only 0 and 1 are valid; any other value throws.
        if (value!=0 && value!=1) throw new IllegalArgumentException();
        silentLogin = value;
    }

    /**
     * Returns if supported brands are fetched on a successful login. (default: false)
     * @return Fetch brands setting.
     */
    public boolean isFetchBrands() {
        return fetchBrands;
    }

    /**
     * Sets if supported brands are fetched on a successful login. (default: false)
     * @param value Flag if supported brands are fetched on a successful login.
     */
    public void setFetchBrands(boolean value) {
        fetchBrands = value;
    }

    /**
     * Returns if SYSINFO is automatically requested on a successful login. (default: true)
     * @return Flag if SYSINFO is automatically requested on a successful login.
     */
    public boolean isAutoSysInfo() {
        return autoSysInfo;
    }

    /**
     * Sets if SYSINFO is automatically requested on a successful login. (default: true)
     * @param value Flag if SYSINFO is automatically requested on a successful login.
     */
    public void setAutoSysInfo(boolean value) {
        autoSysInfo = value;
    }

    /**
     * Returns the auto activate setting.
     * @return Auto activate setting.
     */
    boolean isAutoActivate() {
        return autoActivate;
    }

    /**
     * Sets the auto activate setting.
     * @param value Flag indicating if connections are automatically activated. Default: false.
     */
    void setAutoActivate(boolean value) {
        autoActivate = value;
    }

    /**
     * Returns the auto commit setting and shall terminal perform auto commit.
     * @return Auto commit setting.
     */
    public Boolean isAutoCommit() {
        return autoCommit;
    }

    /**
     * Sets the auto commit setting including 'shall terminal perform auto commit'.
     * @param value Flag indicating if auto commit should be performed. Default: null.<br>
     *               null : use terminal default setting<br>
     *              true : perform auto commit<br>
     *            false : do not perform auto commit
     */
    public void setAutoCommit(Boolean value) {
        autoCommit = value;
    }

    /**
     * Returns the auto deactivate setting.
     * @return Auto deactivate setting.
     */
    boolean isAutoDeactivate() {
        return autoDeactivate;
    }

    /**
     * Sets the auto deactivate setting.
     * @param value Flag indicating if connections are automatically deactivated. Default: false.
     */
    void setAutoDeactivate(boolean value) {
        autoDeactivate = value;
    }

    /**
     * Returns the auto logout setting.
     * @return Auto logout setting.
     */
    boolean isAutoLogout() {
        return autoLogout;
    }

    /**
     * Sets the auto logout setting.
     * @param value Flag indicating if connections are automatically loged out.
     *  Default: false.
     */
    void setAutoLogout(boolean value) {
        autoLogout = value;
    }

    /**
     * Returns the auto disconnect setting.
     * @return Auto disconnect setting.
     */
    boolean isAutoDisconnect() {
        return autoDisconnect;
    }

    /**
     * Sets the auto disconnect setting.
     * @param value Flag indicating if connections are automatically disconnected. Default: false
     */
    void setAutoDisconnect(boolean value) {
        autoDisconnect = value;
    }

    /**
     * Returns the auto shift management setting.
     * @return true if auto shift is enabled.
     */
    public boolean isAutoShiftManagement() {
        return autoShiftManagement;
    }

    /**
     * Sets the auto shift management setting.
     * @param value Flag indicating if shifts are managed automatically. Default: true
     */
    public void setAutoShiftManagement(boolean value) {
        autoShiftManagement = value;
    }

    /**
     * Returns the auto shutter management setting.
     * @return true if auto shutter is enabled.
     */
    public boolean isAutoShutterManagement() {
        return autoShutterManagement;
    }

    /**
     * Sets the auto shutter management setting.
     * @param value Flag indicating if shutter is managed automatically. Default: true
     */
    public void setAutoShutterManagement(boolean value) {
        autoShutterManagement = value;
    }

    /**
     * Returns the auto commit setting and shall terminal perform partial commit.
     * @return Auto commit setting.
     */
    public Boolean isPartialCommit() {
        return partialCommit;
    }

    /**
     * Sets the auto commit setting including 'shall terminal perform partial commit'.
     * @param value Flag indicating if partial commit should be performed. Default: null.<br>
     *               null : use terminal default setting<br>
     *              true : perform partial commit<br>
     *            false : do not perform partial commit
     */
    public void setPartialCommit(Boolean value) {
        partialCommit = value;
    }

    /**
     * Returns the card insertion timeout.
     * @return Card insertion timeout in seconds.
     */
    public int getCardInsertionTimeout() {
        return cardInsertionTimeout;
    }

    /**
     * Sets the card insertion timeout.
     * @param value Card insertion timeout in seconds. Must be >= 0. Default: 60.
     */
    public void setCardInsertionTimeout(int value)
    {
        // Zero is allowed here, while the removal, commit and proceed timeouts require at least 1.
        if ( value<0 ) throw new IllegalArgumentException();
        cardInsertionTimeout = value;
    }

    /**
     * Returns the card removal timeout.
     * @return Card removal timeout in seconds.
     */
    public int getCardRemovalTimeout() {
        return cardRemovalTimeout;
    }

    /**
     * Sets the card removal timeout.
     * @param value Card removal timeout in seconds. Default: 60
     */
    public void setCardRemovalTimeout(int value)
    {
        // Must be at least 1; 0 or a negative value throws.
        if ( value<1 ) throw new IllegalArgumentException();
        cardRemovalTimeout = value;
    }

    /**
     * Returns the commit timeout.
     * @return Commit timeout in seconds.
     */
    public int getCommitTimeout() {
        return commitTimeout;
    }

    /**
     * Sets the commit timeout.
     * @param value Commit timeout in seconds. Default: 60.
     */
    public void setCommitTimeout(int value)
    {
        // Must be at least 1.
        if ( value<1 ) throw new IllegalArgumentException();
        commitTimeout = value;
    }

    /**
     * Returns if dcc is enabled.
     * @return dcc flag.
     */
    public boolean isDcc() {
        return dcc;
    }

    /**
     * Sets the dcc setting.
     * @param value Flag indicating if dcc is enabled. Default: true
     */
    public void setDcc(boolean value) {
        dcc = value;
    }

    /**
     * Returns if partial approval is enabled.
     * @return Partial approval flag.
     */
    public boolean isPartialApproval() {
        return partialApproval;
    }

    /**
     * sets the partial approval setting.
     * @param value Flag indicating if partial approval is enabled. Default: false
     */
    public void setPartialApproval(boolean value) {
        partialApproval = value;
    }

    /**
     * Returns the proceed timeout.
     * @return Proceed timeout in seconds.
     */
    public int getProceedTimeout() {
        return proceedTimeout;
    }

    /**
     * Sets the proceed timeout.
     * @param value Proceed timeout in seconds. Default: 60.
     */
    public void setProceedTimeout(int value)
    {
        // Must be at least 1.
        if ( value<1 ) throw new IllegalArgumentException();
        proceedTimeout = value;
    }

    /**
     * Returns if transactions with non-inserted chip cards are allowed.
     * @return true if transactions with closed chip cards are allowed.
     */
    public boolean isAllowClosedCardInsert() {
        return allowClosedCardInsert;
    }

    /**
     * Sets if transactions with non-inserted chip cards are allowed.
     * @param value Flag indicating if transactions with closed chip cards
     * are allowed. Default: false.
     */
    public void setAllowClosedCardInsert(boolean value) {
        allowClosedCardInsert = value;
    }

    /**
     * Returns if TIP is allowed
     * @return TIP flag.
     */
    public boolean isTipAllowed() {
        return tipAllowed;
    }

    /**
     * Sets if TIP is allowed
     * @param value Flag indicating if tip is allowed. Default: true
     */
    public void setTipAllowed(boolean value) {
        tipAllowed = value;
    }

    /**
     * Returns if fast mode is enabled
     * @return fast mode flag.
     */
    public boolean isFastNtfMode() {
        return fastNtfMode;
    }

    /**
     * Sets fast mode
     * @param value Flag indicating if fast mode is enabled. Default: false
     */
    public void setFastNtfMode(boolean value) {
        fastNtfMode = value;
    }

    /**
     * Returns the late checkin timeout.
     * @return Late checkin timeout.
     */
    public int getLateCheckinTimeout() {
        return lateCheckinTimeout;
    }

    /**
     * Sets the late checkin timeout.
     * @param value Late checkin timeout. Default: 0.
     */
    public void setLateCheckinTimeout(int value)
    {
        lateCheckinTimeout = value;
    }

    /**
     * Returns the dynamic QR-code amount timeout (aka QRC).
     * @return Dynamic QR-code amount timeout in seconds.
     */
    public int getQRCTimeout() {
        return qrcTimeout;
    }

    /**
     * Sets the dynamic QR-code amount timeout (aka QRC).
     * @param value Dynamic QR-code amount timeout in seconds. Default: 600.
     */
    public void setQRCTimeout(int value)
    {
        qrcTimeout = value;
    }

    /**
     * Returns the amount for request repetition in case of fail.
     * @return Amount of request repetitions.
     */
    public int getRequestRepetition() {
        return requestRepetition;
    }

    /**
     * Sets the amount for request repetition in case of fail. 0 means no repetition.
     * @param value Amount of request repetitions, must be >= 0. Default: 0.
     */
    public void setRequestRepetition(int value)
    {
        if ( value<0 ) throw new IllegalArgumentException();
        requestRepetition = value;
    }

    /**
     * Returns if keep alive connections were enabled.
     * @return true if keep alive connections were enabled, otherwise false.
     */
    public boolean isEnabledKeepAlive() {
        return enableKeepAlive;
    }

    /**
     * Sets if keep alive connections were enabled.
     * @param value Flag indicating whether keep alive connections were enabled. Default: True
     */
    public void setEnableKeepAlive(boolean value) {
        enableKeepAlive = value;
    }

    /**
     * Returns if persistent state was enabled.
     * @return true if persistent state was enabled, otherwise false.
     */
    public boolean isPersistentState() {
        return persistentState;
    }

    /**
     * Sets if persistent state was enabled.
     * @param value Flag indicating whether persistent state was enabled. Default: False
     */
    public void setPersistentState(boolean value) {
        persistentState = value;
    }


    /**
     * Returns the wakeup timeout.
     * @return Wakeup timeout in seconds.
     */
    public int getWakeupTimeout() {
        return wakeupTimeout;
    }

    /**
     * Sets he wakeup timeout.
     * @param value Wakeup timeout in seconds. Must be >= 0. Default: 20.
     */
    public void setWakeupTimeout(int value)
    {
        if ( value<0 ) throw new IllegalArgumentException();
        wakeupTimeout = value;
    }

    /**
     * Returns the Saferpay terminal id
     * @return Saferpay terminal id
     */
    public String getSaferpayTerminalId() {
        return saferpayTerminalId;
    }

    /**
     * Sets the Saferpay terminal id
     * @param value Saferpay terminal id
     */
    public void setSaferpayTerminalId(String value) {
        saferpayTerminalId = value;
    }

    /**
     * Returns the Saferpay credentials id
     * @return Saferpay credentials id
     */
    public String getSaferpayCredentials() {
        return saferpayCredentials;
    }

    /**
     * Sets the Saferpay credentials id
     * @param value Saferpay credentials id
     */
    public void setSaferpayCredentials(String value) {
        saferpayCredentials = value;
    }

    /**
     * Returns the Saferpay customer id
     * @return Saferpay customer id
     */
    public String getSaferpayCustomerId() {
        return saferpayCustomerId;
    }

    /**
     * Sets the Saferpay customer id
     * @param value Saferpay customer id
     */
    public void setSaferpayCustomerId(String value) {
        saferpayCustomerId = value;
    }

    /**
     * Returns the Saferpay base url
     * @return Saferpay base url
     */
    public String getSaferpayBaseUrl() {
        return saferpayBaseUrl;
    }

    /**
     * Sets the Saferpay base url
     * @param value Saferpay base url
     */
    public void setSaferpayBaseUrl(String value) {
        saferpayBaseUrl = value;
    }

    /**
     * Returns the OmniChannel transactions to prefer.
     * @return OmniChannel transactions to prefer
     */
    public EnumSet<TransactionType> getPreferOmniChannel() {
        // Returns the stored set itself, so changes made by a caller change these settings.
        return preferOmniChannel;
    }

    /**
     * Sets the OmniChannel transactions to prefer.
     * @param value OmniChannel transactions to prefer
     */
    public void setPreferOmniChannel(EnumSet<TransactionType> value) {
        // Stores a copy; the argument must not be null.
        preferOmniChannel = EnumSet.copyOf(value);
    }


    /**
     * Returns the OmniChannel api key.
     * @return OmniChannel api key
     */
    public String getOmnichannelAPIKey() {
        return omnichannelAPIKey;
    }

    /**
     * Sets the OmniChannel api key.
     * @param value OmniChannel api key
     */
    public void setOmnichannelAPIKey(String value) {
        omnichannelAPIKey = value;
    }

    /**
     * Returns the OmniChannel api secret.
     * @return OmniChannel api secret.
     */
    public String getOmnichannelAPISecret() {
        return omnichannelAPISecret;
    }

    /**
     * Sets the OmniChannel api secret.
     * @param value OmniChannel api secret.
     */
    public void setOmnichannelAPISecret(String value) {
        omnichannelAPISecret = value;
    }

    /**
     * Returns the OmniChannel host url.
     * @return OmniChannel host url.
     */
    public String getOmnichannelHostURL() {
        return omnichannelHostURL;
    }

    /**
     * Sets the OmniChannel host url.
     * @param value OmniChannel host url.
     */
    public void setOmnichannelHostURL(String value) {
        omnichannelHostURL = value;
    }

    /**
     * Returns the OmniChannel host timeout.
     * @return OmniChannel host timeout.
     */
    public int getOmnichannelHostTimeout() {
        return omnichannelHostTimeout;
    }

    /**
     * Sets the OmniChannel host timeout. (default: 20s, minimum: 10s)
     * @param value OmniChannel host timeout.
     */
    public void setOmnichannelHostTimeout(int value) {
        // Never rejects: anything below 10, negatives included, is stored as 10, e.g. 5 becomes
        // 10.
        omnichannelHostTimeout = java.lang.Math.max(value,10);
    }

    /**
     * Returns the SIXMLTCP request timeout.
     * @return SIXMLTCP request timeout.
     */
    public int getSIXmlRequestTimeout() {
        return sixmlRequestTimeout;
    }

    /**
     * Sets the SIXMLTCP request timeout. (default: 300s, minimum: 3s)
     * @param value SIXMLTCP request timeout in seconds.
     */
    public void setSIXmlRequestTimeout(int value) {
        // Negatives throw, then 0 to 2 are raised to 3, e.g. 1 is stored as 3.
        if ( value<0 ) throw new IllegalArgumentException();
        sixmlRequestTimeout = java.lang.Math.max(value,3);
    }

    /**
     * Returns the maximum wait time for BUSY -> IDLE transition.
     * @return Maximum wait time. In seconds.
     */
    public int getMaxWaitForIdleAfterBusy() {
        return maxWaitForIdleAfterBusy;
    }

    /**
     * Sets the maximum wait time for BUSY -> IDLE transition
     * before retrying. (default: 10). Minimum value: 0
     * Odd values are rounded down to the next even value.
     */
    public void setMaxWaitForIdleAfterBusy(int value) {
        if ( value<0 ) throw new IllegalArgumentException();
        // After the check above the value is already non-negative, so this max does not change it.
        value = java.lang.Math.max(value, 0);
        // Integer halving then doubling clears the lowest bit, rounding odd values down, e.g. 11
        // becomes 10 and 1 becomes 0.
        value /= 2;
        value *= 2;
        maxWaitForIdleAfterBusy = value;
    }

    /**
     * Returns the estimated max timeout in seconds for connecting to the terminal.
     * @return The default connect timeout in seconds.
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * Sets the default connect timeout in seconds.
     * @param value Max wait for connect time in seconds
     */
    public void setConnectTimeout(int value) {
        if ( value<0 ) throw new IllegalArgumentException();
        connectTimeout = java.lang.Math.max(value, 0);
    }

    /**
     * Internal function. Returns enabled hacks.
     * @return Set with enable hacks.
     */
    Set<Integer> getEnabledHacks() {
        // Returns the stored set itself, so callers see and can change the live contents.
        return enabledHacks;
    }

    /**
     * Loads config files into loaded config map.
     * @param path Path of config file. If config file does not exist or cannot
     * be read, empty map is returned.
     */
    private Map<String, Map<String, String>> loadConfigFile(String path) {
        File file = new File(path);
        // A missing path or a directory yields an empty map, so construction still succeeds with
        // defaults.
        if (file.exists() && !file.isDirectory()) {
            try {
                FileReader fr = new FileReader(path);
                return loadConfigFile(fr);
            } catch (Exception ex) {
                ex.printStackTrace();
                return new HashMap<>();
            }
        }
        return new HashMap<>();
    }

    /**
      * Loads config files into loaded config map.
      * @param stream Stream to read configuration data from.
      */
    private Map<String, Map<String, String>> loadConfigFile(InputStreamReader stream) {
        BufferedReader br = null;
        // Section header: optional whitespace, "[name]", optional whitespace; the name may be
        // empty and is trimmed, e.g. "  [ pos1 ] " selects section "pos1".
        Pattern reSection = Pattern.compile("\\s*\\[([^]]*)\\]\\s*");
        // Key is everything before the first '=', value everything after it, so "A=b=c" gives key
        // "A" and value "b=c"; both are trimmed later.
        Pattern reKeyValue = Pattern.compile("\\s*([^=]*)=(.*)");
        Map<String, Map<String, String>> ret = new HashMap<>();
        String sec = null;

        try {
            br = new BufferedReader(stream);
            String line = br.readLine();
            while ( line != null ) {
                // Only lines whose very first character is '#' are comments; an indented "  #x" is
                // still parsed, and an empty line is skipped before any regex runs.
                if ( line.isEmpty() || line.charAt(0) == '#' ) {
                    line = br.readLine();
                    continue;
                }
                Matcher mkey = reSection.matcher(line);
                if ( mkey.matches() ) {
                    // A repeated header reopens the same section, so its keys merge with earlier
                    // ones and a later duplicate key overwrites the earlier value.
                    sec = mkey.group(1).trim();
                } else if ( sec != null ){
                    Matcher m = reKeyValue.matcher(line);
                    if ( m.matches() ) {
                        // A section map is created only on its first key, so a header with no keys
                        // never appears in the result and callers see it as missing.
                        Map<String, String> secObj = ret.get(sec);
                        if ( secObj == null ) {
                            secObj = new HashMap<>();
                            ret.put(sec, secObj);
                        }
                        // The same key inside one section keeps only its last value.
                        secObj.put(m.group(1).trim(), m.group(2).trim());
                    }
                }
                line = br.readLine();
            }
            try {
                br.close();
            } catch (Exception ignore) {
            }
            // Clearing br here stops the finally block from closing the reader a second time.
            br = null;
        } catch (Exception ex) {
            ex.printStackTrace();
            if (br!=null) {
                try {
                    br.close();
                } catch (Exception ignore) {
                }
                br = null;
            }
            return new HashMap<>();
        } finally {
            if (br!=null) {
                try {
                    br.close();
                } catch (Exception ignore) {
                }
            }
        }

        return ret;
    }

    /**
     * Sets the config from a loaded config map.
     * @param values Values to set to config values
     */
    private void applyLoadedConfig(Map<String, String> values) {
        // Map iteration order is unspecified, so when a setter throws, which of the other keys
        // were already applied varies; any exception propagates out of the constructor.
        for ( Map.Entry<String, String> i : values.entrySet() ) {
            final String key = i.getKey();
            // Keys are matched exactly and case-sensitively; any key not listed here throws
            // IllegalArgumentException, so a typo in the file aborts construction.
            switch ( key ) {
                case "LogDir":
                    setLogDir(i.getValue());
                    break;
                case "LogRetainFileCount":
                    // Integer.parseInt throws NumberFormatException on non-numeric text; the
                    // setter then rejects negatives.
                    setLogRetainFileCount(Integer.parseInt(i.getValue()));
                    break;
                case "LogFileCountPerArchive":
                    setLogFileCountPerArchive(Integer.parseInt(i.getValue()));
                    break;
                case "LogRetainArchiveCount":
                    setLogRetainArchiveCount(Integer.parseInt(i.getValue()));
                    break;
                case "TerminalId":
                    setTerminalId(i.getValue());
                    break;
                case "ConnectionMode":
                    // Values are matched exactly and case-sensitively; anything else throws.
                    switch (i.getValue()) {
                        case "None":
                            setConnectionMode(ConnectionMode.NONE);
                            break;
                        case "Broadcast":
                            setConnectionMode(ConnectionMode.BROADCAST);
                            break;
                        case "OnFixIP":
                            setConnectionMode(ConnectionMode.ON_FIX_IP);
                            break;
                        case "Pcl":
                            setConnectionMode(ConnectionMode.PCL);
                            break;
                        case "Intent":
                            setConnectionMode(ConnectionMode.INTENT);
                            break;
                        default:
                            throw new IllegalArgumentException("Unknown value '" + i.getValue() + "'");
                    }
                    break;
                case "ConnectionIPString":
                    setConnectionIPString(i.getValue());
                    break;
                case "ConnectionIPPort":
                    setConnectionIPPort(Integer.parseInt(i.getValue()));
                    break;
                case "ConnectionListenIPString":
                    setConnectionListenIPString(i.getValue());
                    break;
                case "ConnectionListenIPPort":
                    setConnectionListenIPPort(Integer.parseInt(i.getValue()));
                    break;
                case "ConnectionListen":
                    // Only exactly "On" or "Yes" give true; every other value, including "on" or
                    // "true", gives false.
                    setConnectionListen(i.getValue().equals("On") || i.getValue().equals("Yes"));
                    break;
                case "BroadcastInterface":
                    setBroadcastInterface(i.getValue());
                    break;
                case "ProtocolType":
                    // "SIXMLTCP" is the only accepted spelling and maps to ProtocolType.SIXML.
                    switch (i.getValue()) {
                        case "SIXMLTCP":
                            setProtocolType(ProtocolType.SIXML);
                            break;
                        default:
                            throw new IllegalArgumentException("Unknown value '" + i.getValue() + "'");
                    }
                    break;
                case "FetchBrands":
                    setFetchBrands(i.getValue().equals("On") || i.getValue().equals("Yes"));
                    break;
                case "AutoSysInfo":
                    setAutoSysInfo(i.getValue().equals("On") || i.getValue().equals("Yes"));
                    break;
                case "IntegratorId":
                    setIntegratorId(i.getValue());
                    break;
                case "SilentLogin":
                    setSilentLogin(Integer.parseInt(i.getValue()));
                    break;
                // Three-way value: "On"/"Yes" forces true, "Off"/"No" forces false, and any other
                // text resets to null.
                case "AutoCommit":
                    if (i.getValue().equals("On") || i.getValue().equals("Yes")) {
                        setAutoCommit(true);
                    } else if (i.getValue().equals("Off") || i.getValue().equals("No")) {
                        setAutoCommit(false);
                    } else {
                        setAutoCommit(null);
                    }
                    break;
                // Same three-way mapping as AutoCommit: unrecognised text gives null, not false.
                case "PartialCommit":
                    if (i.getValue().equals("On") || i.getValue().equals("Yes")) {
                        setPartialCommit(true);
                    } else if (i.getValue().equals("Off") || i.getValue().equals("No")) {
                        setPartialCommit(false);
                    } else {
                        setPartialCommit(null);
                    }
                    break;
                case "AutoShiftManagement":
                    setAutoShiftManagement(i.getValue().equals("On") || i.getValue().equals("Yes"));
                    break;
                case "AutoShutterManagement":
                    setAutoShutterManagement(i.getValue().equals("On") || i.getValue().equals("Yes"));
                    break;
                case "CardInsertionTimeout":
                    setCardInsertionTimeout(Integer.parseInt(i.getValue()));
                    break;
                case "CardRemovalTimeout":
                    // The setter requires at least 1, so 0 here throws although
                    // CardInsertionTimeout accepts 0.
                    setCardRemovalTimeout(Integer.parseInt(i.getValue()));
                    break;
                case "CommitTimeout":
                    setCommitTimeout(Integer.parseInt(i.getValue()));
                    break;
                case "Dcc":
                    setDcc(i.getValue().equals("On") || i.getValue().equals("Yes"));
                    break;
                case "PartialApproval":
                    setPartialApproval(i.getValue().equals("On") || i.getValue().equals("Yes"));
                    break;
                case "ProceedTimeout":
                    setProceedTimeout(Integer.parseInt(i.getValue()));
                    break;
                case "AllowClosedCardInsert":
                    setAllowClosedCardInsert(i.getValue().equals("On") || i.getValue().equals("Yes"));
                    break;
                case "TipAllowed":
                    setTipAllowed(i.getValue().equals("On") || i.getValue().equals("Yes"));
                    break;
                case "QRCTimeout":
                    setQRCTimeout(Integer.parseInt(i.getValue()));
                    break;
                case "RequestRepetition":
                    setRequestRepetition(Integer.parseInt(i.getValue()));
                    break;
                case "EnableKeepAlive":
                    setEnableKeepAlive(i.getValue().equals("On") || i.getValue().equals("Yes"));
                    break;
                case "PersistentState":
                    setPersistentState(i.getValue().equals("On") || i.getValue().equals("Yes"));
                    break;
                case "WakeupTimeout":
                    setWakeupTimeout(Integer.parseInt(i.getValue()));
                    break;
                case "SaferpayTerminalId":
                    setSaferpayTerminalId(i.getValue());
                    break;
                case "SaferpayCredentials":
                    setSaferpayCredentials(i.getValue());
                    break;
                case "SaferpayCustomerId":
                    setSaferpayCustomerId(i.getValue());
                    break;
                case "SaferpayBaseUrl":
                    setSaferpayBaseUrl(i.getValue());
                    break;
                case "PreferOmniChannel":
                    // Adds to the current set instead of replacing it, so entries accumulate; each
                    // name must exactly match a TransactionType constant after trimming, or
                    // Enum.valueOf throws.
                    for (String s: i.getValue().split(",")) {
                        preferOmniChannel.add(Enum.valueOf(TransactionType.class, s.trim()));
                    }
                    break;
                case "OmnichannelAPIKey":
                    // These three are assigned directly without going through a setter, so no
                    // validation applies.
                    omnichannelAPIKey = i.getValue();
                    break;
                case "OmnichannelAPISecret":
                    omnichannelAPISecret = i.getValue();
                    break;
                case "OmnichannelHostURL":
                    omnichannelHostURL = i.getValue();
                    break;
                case "OmnichannelHostTimeout":
                    // Values below 10 are raised to 10 by the setter, not rejected.
                    setOmnichannelHostTimeout(Integer.parseInt(i.getValue()));
                    break;
                case "SIXmlRequestTimeout":
                    setSIXmlRequestTimeout(Integer.parseInt(i.getValue()));
                    break;
                case "MaxWaitForIdleAfterBusy":
                    // The setter rounds down to an even number, e.g. 7 becomes 6.
                    setMaxWaitForIdleAfterBusy(Integer.parseInt(i.getValue()));
                    break;
                case "ConnectTimeout":
                    setConnectTimeout(Integer.parseInt(i.getValue()));
                    break;
                case "_EnableHacks_":
                    // Value is a comma separated list of hack numbers
                    enabledHacks = new HashSet<>();
                    for (String s: i.getValue().split(",")) {
                        enabledHacks.add(Integer.parseInt(s.trim()));
                    }
                    break;
                case "FastNtfMode":
                    setFastNtfMode(i.getValue().equals("On") || i.getValue().equals("Yes"));
                    break;
                case "LateCheckinTimeout":
                    setLateCheckinTimeout(Integer.parseInt(i.getValue()));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown key '" + i.getKey() + "'");
            }
        }
    }

    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append(getClass().getCanonicalName());
        ret.append("(logdir='");
        ret.append(logDir);
        ret.append("' logRetainFileCount=");
        ret.append(logRetainFileCount);
        ret.append(" logFileCountPerArchive=");
        ret.append(logFileCountPerArchive);
        ret.append(" logRetainArchiveCount=");
        ret.append(logRetainArchiveCount);
        ret.append(" terminalId='");
        ret.append(terminalId);
        ret.append("' connectionMode=");
        ret.append(connectionMode);
        ret.append(" connectionIPString='");
        ret.append(connectionIPString);
        ret.append("' connectionIPPort=");
        ret.append(connectionIPPort);
        ret.append(" connectionListenIPString='");
        ret.append(connectionListenIPString);
        ret.append("' connectionListenIPPort=");
        ret.append(connectionListenIPPort);
        ret.append(" broadcastInterface=");
        ret.append(broadcastInterface);
        ret.append(" connectionListen=");
        ret.append(connectionListen);
        ret.append(" protocolType=");
        ret.append(protocolType);
        ret.append(" integratorId=");
        ret.append(integratorId);
        ret.append(" guides=");
        ret.append(guides);
        ret.append(" manufacturerFlags=");
        ret.append(manufacturerFlags);
        ret.append(" silentLogin=");
        ret.append(silentLogin);
        ret.append(" fetchBrands=");
        ret.append(fetchBrands);
        ret.append(" autoSysInfo=");
        ret.append(autoSysInfo);
        ret.append(" autoCommit=");
        ret.append(autoCommit);
        ret.append(" partialCommit=");
        ret.append(partialCommit);
        ret.append(" autoShiftManagement=");
        ret.append(autoShiftManagement);
        ret.append(" autoShutterManagement=");
        ret.append(autoShutterManagement);
        ret.append(" cardInsertionTimeout=");
        ret.append(cardInsertionTimeout);
        ret.append(" cardRemovalTimeout=");
        ret.append(cardRemovalTimeout);
        ret.append(" commitTimeout=");
        ret.append(commitTimeout);
        ret.append(" dcc=");
        ret.append(dcc);
        ret.append(" partialApproval=");
        ret.append(partialApproval);
        ret.append(" proceedTimeout=");
        ret.append(proceedTimeout);
        ret.append(" allowClosedCardInsert=");
        ret.append(allowClosedCardInsert);
        ret.append(" tipAllowed=");
        ret.append(tipAllowed);
        ret.append(" fastNtfMode=");
        ret.append(fastNtfMode);
        ret.append(" qrcTimeout=");
        ret.append(qrcTimeout);
        ret.append(" lateCheckinTimeout=");
        ret.append(lateCheckinTimeout);
        ret.append(" requestRepetition=");
        ret.append(requestRepetition);
        ret.append(" enableKeepAlive=");
        ret.append(enableKeepAlive);
        ret.append(" persistentState=");
        ret.append(persistentState);
        ret.append(" wakeupTimeout=");
        ret.append(wakeupTimeout);
        ret.append(" saferpayTerminalId=");
        ret.append(saferpayTerminalId);
        // Credentials are masked so that this string can be logged.
        ret.append(" saferpayCredentials=****");
        ret.append(" saferpayCustomerId=");
        ret.append(saferpayCustomerId);
        ret.append(" saferpayBaseUrl=");
        ret.append(saferpayBaseUrl);
        ret.append(" preferOmniChannel=");
        ret.append(preferOmniChannel);
        // The API key and secret are likewise masked; the host URL is printed.
        ret.append(" omnichannelAPIKey=**** omnichannelAPISecret=**** omnichannelHostURL=");
        ret.append(omnichannelHostURL);
        ret.append(" omnichannelHostTimeout=");
        ret.append(omnichannelHostTimeout);
        ret.append(" sixmlRequestTimeout=");
        ret.append(sixmlRequestTimeout);
        ret.append(" maxWaitForIdleAfterBusy=");
        ret.append(maxWaitForIdleAfterBusy);
        ret.append(" connectTimeout=");
        ret.append(connectTimeout);
        // Hacks are listed only when some are enabled, so the usual output has no hacks field.
        if (!enabledHacks.isEmpty()) {
            ret.append(" hacks=");
            ret.append(enabledHacks);
        }

        ret.append(")");
        return ret.toString();
    }

    public int hashCode() {
        // The hash comes from toString, so two settings with equal printed fields hash alike; the
        // masked credentials and the auto connect/login/activate flags do not affect it.
        return toString().hashCode();
    }
}
