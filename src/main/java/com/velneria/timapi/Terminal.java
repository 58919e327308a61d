package com.velneria.timapi;

import com.velneria.timapi.backends.Backend;
import com.velneria.timapi.backends.BackendOgone;
import com.velneria.timapi.backends.BackendRouting;
import com.velneria.timapi.backends.BackendSaferpay;
import com.velneria.timapi.backends.BackendSixml;
import com.velneria.timapi.comm.CommEndpoint;
import com.velneria.timapi.comm.CommEndpointFactories;
import com.velneria.timapi.comm.CommEndpointFactory;
import com.velneria.timapi.comm.CommListener;
import com.velneria.timapi.comm.PclUsbCommEndpoint;
import com.velneria.timapi.comm.SocketCommEndpoint;
import com.velneria.timapi.constants.AdditionalInfoItem;
import com.velneria.timapi.constants.ConnectionMode;
import com.velneria.timapi.constants.CounterType;
import com.velneria.timapi.constants.CustomerDataType;
import com.velneria.timapi.constants.EcrInfoType;
import com.velneria.timapi.constants.FunctionHint;
import com.velneria.timapi.constants.LoyaltyFunctionType;
import com.velneria.timapi.constants.MaintenanceType;
import com.velneria.timapi.constants.MobileTopupType;
import com.velneria.timapi.constants.PrintFlag;
import com.velneria.timapi.constants.PrintFormat;
import com.velneria.timapi.constants.ReceiptRequestType;
import com.velneria.timapi.constants.Recipient;
import com.velneria.timapi.constants.SettingType;
import com.velneria.timapi.constants.ThirdPartyApps;
import com.velneria.timapi.constants.TransactionType;
import com.velneria.timapi.constants.UpdateStatus;
import com.velneria.timapi.internal.TimSavedState;
import com.velneria.timapi.receipts.CustomReceiptFormatter;
import com.velneria.timapi.receipts.ReceiptFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * API to communicate with one terminal
 */
public class Terminal {
    //  ---------------------------------------- logging ---------------------------------------
    public  static final String LOGGER_NAME = Terminal.class.getPackage().getName();
    private static final String CLASS_NAME  = Terminal.class.getCanonicalName();

    private static Properties buildInfo = null;

    private Logger logger = null;
    
    /**
     * Get the name of the logger used by this instance
     * @return Logger name
     */
    public String getLoggerName() {
        return logger.getName();
    }
    
    //  ---------------------------------------- communication drivers ---------------------------------------
    public static final String COMM_DRIVER_TCPIP = "tcpip";

    static {
        CommEndpointFactories.addFactory("socket", new CommEndpointFactory() {
            @Override
            public CommEndpoint createEndpoint(Terminal terminal, TerminalSettingsImmutable settings, CommListener listener) {
                return new SocketCommEndpoint(terminal, settings, listener);
            }
        });
        CommEndpointFactories.addFactory("pcl", new CommEndpointFactory() {
            @Override
            public CommEndpoint createEndpoint(Terminal terminal, TerminalSettingsImmutable settings, CommListener listener) {
                return new PclUsbCommEndpoint(terminal, settings, listener);
            }
        });
    }

    protected final Backend backend;                    /** Backend processor for all requests */

    //  ---------------------------------------- constructors/finalizer/declarations ---------------------------------------

    /**
     * Terminal Constructor
     * @param terminalSettings Terminal settings for this instance
     */
    public Terminal(TerminalSettings terminalSettings) {
        this(terminalSettings, null);
    }
    
    /**
     * Terminal Constructor
     * @param terminalSettings Terminal settings for this instance
     * @param savedState State to restore from a previous instance
     */
    protected Terminal(TerminalSettings terminalSettings, TimSavedState savedState) {
        // The logger must exist before anything else runs. Every later step, including the catch
        // block below, logs through it.
        logger = null;
        // initLogging runs outside the try block, so an unchecked exception from it reaches the
        // caller unwrapped. Its IO and class-loading failures are handled inside it.
        initLogging(terminalSettings);
        // Only whether a saved state was given is logged, not its content.
        logger.entering(CLASS_NAME, "<constructor>", new Object[] {terminalSettings, savedState != null});
        logger.info("TimApiBuildInfo: Version='" + Terminal.getBuildInfo().getProperty("buildVersion") + "' Date='" + Terminal.getBuildInfo().getProperty("buildDate") + "'");
        logger.info("JavaInfo: " + "version='" + System.getProperty("java.version") + "' " + "vm.name='" + System.getProperty("java.vm.name") + "' " + "vm.version='" + System.getProperty("java.vm.version") + "' " + "runtime.name='" + System.getProperty("java.runtime.name") + "' " + "runtime.version='" + System.getProperty("java.runtime.version") + "'");
        logger.info("<constructor>(" + terminalSettings + ")");

        isDisposed = false;

        // Any failure from here on is logged and rethrown wrapped in RuntimeException. Callers
        // therefore see the IllegalArgumentException from the checks below only as the cause.
        try {
            // Broadcast mode needs a terminal ID. That ID also becomes part of the log file prefix
            // in initLogging.
            if (terminalSettings.getConnectionMode() == ConnectionMode.BROADCAST)
            {
                if (terminalSettings.getTerminalId().isEmpty())
                    throw new IllegalArgumentException("Terminal ID can not be empty if broadcast connection mode is used");
            }
            // Listen mode and connect mode check different IP fields. Only ON_FIX_IP requires the
            // field to be non-empty.
            if (terminalSettings.isConnectionListen())
            {
                if (terminalSettings.getConnectionMode() == ConnectionMode.ON_FIX_IP &&
                    terminalSettings.getConnectionListenIPString().isEmpty())
                    throw new IllegalArgumentException("Connection Listen IP can not be empty if IP connection mode is used");
            }
            else
            {
                if (terminalSettings.getConnectionMode() == ConnectionMode.ON_FIX_IP &&
                    terminalSettings.getConnectionIPString().isEmpty())
                    throw new IllegalArgumentException("Connection IP can not be empty if IP connection mode is used");
            }
            // The mutable settings are copied into an immutable snapshot. Changes the caller makes
            // later to terminalSettings do not reach this instance.
            settings = new TerminalSettingsImmutable(terminalSettings);
            transactionData = new TransactionData();
            accessibilityOptionList = new AccessibilityOptionList();

            // Defaults are filled in before the saved state is read. The loaders below receive the
            // current values as fallbacks, so entries missing from the saved state keep these
            // defaults.
            initEcrData();
            initPrintOptions();

            if (savedState != null) {
                // Each saved-state read passes the current value as its default. A partial saved
                // state restores only what it contains.
                posId = savedState.getString("posId", posId);
                userId = savedState.getInteger("userId", userId);
                // The nested loader names "ecrData" and "ecrInfo" must match what the entries
                // write in createSavedState, or the defaults stay in place.
                ecrData = savedState.getSavedState(
                        "ecrData",
                        new TimSavedState.SavedStateLoader<List<EcrInfo>>() {
                            @Override
                            public List<EcrInfo> load(TimSavedState savedState) {
                                return savedState.allSavedState(
                                        "ecrInfo",
                                        new TimSavedState.SavedStateLoader<EcrInfo>() {
                                            @Override
                                            public EcrInfo load(TimSavedState savedState) {
                                                return new EcrInfo(savedState);
                                            }
                                        });
                            }
                        },
                        ecrData);
                merchantOptions = savedState.getSavedState(
                        "merchantOptions",
                        new TimSavedState.SavedStateLoader<List<MerchantOption>>() {
                            @Override
                            public List<MerchantOption> load(TimSavedState savedState) {
                                return savedState.allSavedState(
                                        "merchantOption",
                                        new TimSavedState.SavedStateLoader<MerchantOption>() {
                                            @Override
                                            public MerchantOption load(TimSavedState savedState) {
                                                return new MerchantOption(savedState);
                                            }
                                        });
                            }
                        },
                        merchantOptions);
                // Entries are read back by the key names "key" and "value" that createSavedState
                // writes. If a key repeats, the later entry overwrites the earlier one in the map.
                customerData = savedState.getSavedState(
                        "customerData",
                        new TimSavedState.SavedStateLoader<Map<CustomerDataType, String>>() {
                            @Override
                            public Map<CustomerDataType, String> load(TimSavedState savedState) {
                                Map<CustomerDataType, String> customerData = new HashMap<>();
                                for (TimSavedState customerDataState : savedState.allSavedState("customerData")) {
                                    customerData.put(
                                            customerDataState.getEnum("key", CustomerDataType.class),
                                            customerDataState.getString("value")
                                    );
                                }
                                return customerData;
                            }
                        },
                        customerData);
                // transactionData was set just above, so a missing saved entry leaves a fresh,
                // empty TransactionData rather than null.
                transactionData = savedState.getSavedState(
                        "transactionData",
                        new TimSavedState.SavedStateLoader<TransactionData>() {
                            @Override
                            public TransactionData load(TimSavedState savedState) {
                                return new TransactionData(savedState);
                            }
                        },
                        transactionData);
                accessibilityOptionList = savedState.getSavedState(
                        "accessibilityOptionList",
                        new TimSavedState.SavedStateLoader<AccessibilityOptionList>() {
                            @Override
                            public AccessibilityOptionList load(TimSavedState savedState) {
                                return new AccessibilityOptionList(savedState);
                            }
                        },
                        accessibilityOptionList);
            }

            /* decide which backend to use */
            boolean useSaferpay = terminalSettings.getSaferpayTerminalId() != null && !terminalSettings.getSaferpayTerminalId().isEmpty() &&
                    terminalSettings.getSaferpayCredentials() != null && !terminalSettings.getSaferpayCredentials().isEmpty() &&
                    terminalSettings.getSaferpayCustomerId() != null && !terminalSettings.getSaferpayCustomerId().isEmpty();
            boolean useOmnichannel = terminalSettings.getOmnichannelAPIKey() != null && !terminalSettings.getOmnichannelAPIKey().isEmpty() &&
                    terminalSettings.getOmnichannelAPISecret() != null && !terminalSettings.getOmnichannelAPISecret().isEmpty() &&
                    terminalSettings.getOmnichannelHostURL() != null && !terminalSettings.getOmnichannelHostURL().isEmpty();
            logger.info("useSaferpay=" + useSaferpay + " useOmnichannel=" + useOmnichannel);

            // Connection mode NONE has no terminal link. It requires a complete Saferpay or
            // Omnichannel set, and Saferpay wins when both are complete. Each set is complete only
            // when all three of its values are non-null and non-empty.
            if (terminalSettings.getConnectionMode() == ConnectionMode.NONE) {
                if (useSaferpay) {
                    // The backend is built last because it gets this instance while construction
                    // is still running. Every field it might read is assigned by now.
                    backend = new BackendSaferpay(this, savedState);
                } else if (useOmnichannel) {
                    backend = new BackendOgone(this, savedState);
                } else {
                    throw new IllegalArgumentException("Saferpay and Omnichannel parameters can not be empty if None connection mode is used");
                }
            } else if (useSaferpay || useOmnichannel) {
                // The routing and SIXml backends receive only their own child state, found by
                // name. The NONE-mode backends receive the whole saved state.
                backend = new BackendRouting(this, savedState != null ? savedState.getSavedState("backendRouting") : null);
            } else {
                backend = new BackendSixml(this, savedState != null ? savedState.getSavedState("backendSixml") : null);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".<constructor>() exception", e);
            // Constructors cannot declare TimException here, so every failure surfaces as
            // unchecked. settings and backend are final, and the half-built object is never
            // returned.
            throw new RuntimeException(e);              // convert checked exception!
        }
        logger.exiting(CLASS_NAME, "<constructor>");
    }

    @Override
    protected void finalize() throws Throwable {
        // Loggers are kept by name in the global LogManager and outlive this object. Detaching the
        // handlers here lets them be collected and releases the file handlers held by this
        // instance.
        if (logger != null) {
            // Always removes index 0 and reads the array again. Removing while iterating over one
            // fixed array would skip entries.
            while (logger.getHandlers().length > 0) {
                logger.removeHandler(logger.getHandlers()[0]);
            }
        }
        super.finalize();
    }

    /**
     * Frees all resources used by this instance
     */
    public void dispose() {
        // Logging happens before the disposal check, so a repeated dispose still leaves entry and
        // exit records.
        logger.entering(CLASS_NAME, "dispose");
        logger.info("dispose()");

        try {
            if (!isDisposed) {
                // isDisposed is set only after the backend disposes without error. If the backend
                // throws, the instance stays usable and dispose can be retried.
                backend.dispose();

                isDisposed = true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".dispose() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "dispose");
    }

    // ---------------------------------------- attributes ----------------------------------------

    private boolean isDisposed = false;

    /** Don't use this field directly. Use the getter method */
    private final TerminalSettingsImmutable settings;           /**< Settings for this instance */

    /**
     * Default POS ID used until setPosId or a saved state replaces it.
     */
    private String posId = "0";                                 /**< ID of the POS terminal */
    private int userId = 0;                                     /**< ID of a user to be used when logged in */
    private EnumSet<ThirdPartyApps> allowedThirdPartyApps = EnumSet.noneOf(ThirdPartyApps.class);      /**< List of the allowed third party applications */
    /**
     * Filled by initEcrData in the constructor with the API and OS entries.
     */
    private List<EcrInfo> ecrData = new ArrayList<>();                              /**< List of POS details */
    /**
     * Filled by initPrintOptions with one MERCHANT and one CARDHOLDER option of width 40.
     */
    private List<PrintOption> printOptions = new ArrayList<>();                     /**< List of print options */
    private List<MerchantOption> merchantOptions = new ArrayList<>();               /**< List of the registered merchant options */
    private Map<CustomerDataType, String> customerData = new HashMap<>();           /**< Map of customer data */
    private TransactionData transactionData;                    /**< Transaction data */
    private AccessibilityOptionList accessibilityOptionList = new AccessibilityOptionList();    /**< List of the accessibility options */
    /**
     * A formatter is present by default. setReceiptFormatter can replace it, and a null is stored
     * as given.
     */
    private ReceiptFormatter receiptFormatter = new CustomReceiptFormatter();

    /**
     * Get the TimApi version
     * @return TimApi Version
     */
    public static final String getTimApiVersion() {
        return Terminal.getBuildInfo().getProperty("buildVersion");
    }

    /**
     * Get the TimApi build date
     * @return TimApi Build Date
     */
    public static final String getTimApiBuildDate() {
        return Terminal.getBuildInfo().getProperty("buildDate");
    }

    /**
     * Get the terminal settings for this terminal instance
     * @return Terminal settings
     */
    public TerminalSettingsImmutable getSettings() {
        assertNotDisposed("getSettings");
        return settings;
    }

    /**
     * Get the terminal's ID
     * @return The terminal ID reported by the backend
     */
    public String getTerminalId() {
        assertNotDisposed("getTerminalId");
        return backend.getTerminalId();
    }

    /**
     * Get the terminal's license
     * @return An all-zero license
     */
    public byte[] getLicense() {
        assertNotDisposed("getLicense");
        return new byte[] {0, 0, 0, 0, 0, 0, 0, 0};  // 0x00 license
    }

    /**
     * Get the point-of-sale ID
     * @return The ID of the point-of-sale
     */
    public String getPosId() {
        assertNotDisposed("getPosId");
        return posId;
    }

    /**
     * Set the point-of-sale ID
     * @param posId Point-of-sale ID
     */
    public void setPosId(String posId) {
        logger.entering(CLASS_NAME, "setPosId", posId);
        logger.info("setPosId(" + posId + ")");
        assertNotDisposed("setPosId");

        this.posId = posId;

        logger.exiting(CLASS_NAME, "setPosId");
    }

    /**
     * Get the user ID
     * @return The ID of the user logged in to the POS software
     */
    public int getUserId() {
        assertNotDisposed("getUserId");
        return userId;
    }

    /**
     * Set the user ID
     * @param userId User ID
     */
    public void setUserId(int userId) {
        logger.entering(CLASS_NAME, "setUserId", userId);
        logger.info("setUserId(" + userId + ")");
        assertNotDisposed("setUserId");

        this.userId = userId;

        logger.exiting(CLASS_NAME, "setUserId");
    }
    
    /**
     * Get the allowed third party apps
     * @return The allowed third party apps
     */
    public EnumSet<ThirdPartyApps> getAllowedThirdPartyApps() {
        // Returns a copy, so callers cannot change the stored set. This getter does not check for
        // disposal.
        return EnumSet.copyOf(allowedThirdPartyApps);
    }
    
    /**
     * Set allowed third party apps
     * @param allowedThirdPartyApps The new third party apps
     */
    public void setAllowedThirdPartyApps(EnumSet<ThirdPartyApps> allowedThirdPartyApps) {
        // Stores a copy, so later changes to the caller's set have no effect. A null argument
        // throws NullPointerException, and no disposal check is made.
        this.allowedThirdPartyApps = EnumSet.copyOf(allowedThirdPartyApps);
    }
    
    /**
     * Get all ECR information
     * @return List of detailed information about the POS
     */
    public List<EcrInfo> getEcrData() {
        assertNotDisposed("getEcrData");
        // Returns the stored list itself. Changes made by the caller change what this instance
        // holds and what it saves.
        return ecrData;
    }

    /**
     * Set the data for all point-of-sale systems
     * @param ecrData List of EcrInfo
     */
    public void setEcrData(List<EcrInfo> ecrData) {
        logger.entering(CLASS_NAME, "setEcrData", ecrData);
        logger.info("setEcrData(" + ecrData + ")");
        assertNotDisposed("setEcrData");

        // Stores the caller's list by reference, with no copy and no null check.
        this.ecrData = ecrData;

        logger.exiting(CLASS_NAME, "setEcrData");
    }
    
    /**
     * Add a single point-of-sale data object, replacing an existing one of the same type
     * @param info The new POS information
     */
    public void addEcrData(EcrInfo info) {   
        logger.entering(CLASS_NAME, "addEcrData", info);
        logger.info("addEcrData(" + info + ")");
        
        try {        
        // The no-argument check does not log. The catch below logs the failure instead.
        assertNotDisposed();
        
        // Only the first entry whose type matches is replaced. Leaving the loop right after the
        // remove prevents a ConcurrentModificationException from continuing the iteration.
        for (EcrInfo old : this.ecrData) {
            if (old.getType() == info.getType()) {
                this.ecrData.remove(old);
                break;
            }
        }
        
        // The new entry always goes to the end, so replacing an entry moves its type to the last
        // position. A null info fails with NullPointerException on getType only when the list is
        // non-empty.
        this.ecrData.add(info);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".addEcrData() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "addEcrData");
    }
    
    /**
     * Get the list of print options
     * @return List of options for printing on the POS
     */
    public List<PrintOption> getPrintOptions() {
        assertNotDisposed("getPrintOptions");
        // Returns the live list. Mutations by the caller take effect directly.
        return printOptions;
    }

    /**
     * Set the list of print options
     * @param printOptions  List of print options
     */
    public void setPrintOptions(List<PrintOption> printOptions) {
        logger.entering(CLASS_NAME, "setPrintOptions", printOptions);
        logger.info("setPrintOptions(" + printOptions + ")");
        assertNotDisposed("setPrintOptions");

        // Only a list that holds exactly one BOTH option is split into a MERCHANT copy and a
        // CARDHOLDER copy. A BOTH entry inside a longer list is stored unchanged.
        if (printOptions.size() == 1
            && printOptions.get(0).getRecipient() == Recipient.BOTH)
        {
            PrintOption printOptionBoth = printOptions.get(0);
            List<PrintOption> expandedOptions = new ArrayList<>();
            // A receipt suppression flag is carried over only when one is set. The four-argument
            // constructor is used otherwise.
            if (printOptionBoth.getReceiptSuppressionFlag() != null) {
                expandedOptions.add(new PrintOption(Recipient.MERCHANT, printOptionBoth.getPrintFormat(), printOptionBoth.getPrintWidth(), printOptionBoth.getPrintFlags(), printOptionBoth.getReceiptSuppressionFlag()));
                expandedOptions.add(new PrintOption(Recipient.CARDHOLDER, printOptionBoth.getPrintFormat(), printOptionBoth.getPrintWidth(), printOptionBoth.getPrintFlags(), printOptionBoth.getReceiptSuppressionFlag()));
            } else {
                expandedOptions.add(new PrintOption(Recipient.MERCHANT, printOptionBoth.getPrintFormat(), printOptionBoth.getPrintWidth(), printOptionBoth.getPrintFlags()));
                expandedOptions.add(new PrintOption(Recipient.CARDHOLDER, printOptionBoth.getPrintFormat(), printOptionBoth.getPrintWidth(), printOptionBoth.getPrintFlags()));
            }
            this.printOptions = expandedOptions;
            logger.info("Expanded PrintOption with BOTH into MERCHANT and CARDHOLDER");
        } else {
            // Other lists are stored by reference, with no copy.
            this.printOptions = printOptions;
        }

        logger.exiting(CLASS_NAME, "setPrintOptions");
    }

    /**
     * Gets the merchant options
     * @return The merchant's options
     */
    public List<MerchantOption> getMerchantOptions() {
        assertNotDisposed("getMerchantOptions");
        // Returns the live list. Mutations by the caller take effect directly.
        return merchantOptions;
    }

    /**
     * Set the merchant options
     * @param merchantOptions Merchant options list
     */
    public void setMerchantOptions(List<MerchantOption> merchantOptions) {
        logger.entering(CLASS_NAME, "setMerchantOptions", merchantOptions);
        logger.info("setMerchantOptions(" + merchantOptions + ")");
        assertNotDisposed("setMerchantOptions");

        this.merchantOptions = merchantOptions;

        logger.exiting(CLASS_NAME, "setMerchantOptions");
    }

    /**
     * Get the customer data
     * @return Customer data of the current transaction
     */
    public Map<CustomerDataType, String> getCustomerData() {
        assertNotDisposed("getCustomerData");
        // Returns the live map. Mutations by the caller take effect directly.
        return customerData;
    }

    /**
     * Set the customer data
     * @param customerData Map of customer data, where the key is the type of customer data
     */
    public void setCustomerData(Map<CustomerDataType, String> customerData) {
        logger.entering(CLASS_NAME, "setCustomerData", customerData);
        logger.info("setCustomerData(" + customerData + ")");
        assertNotDisposed("setCustomerData");

        this.customerData = customerData;

        logger.exiting(CLASS_NAME, "setCustomerData");
    }

    /**
     * Get the transaction data
     * @return Data of the current transaction
     */
    public TransactionData getTransactionData() {
        assertNotDisposed("getTransactionData");
        // Returns the live object. Changes to it affect later requests and the saved state.
        return transactionData;
    }

    /**
     * Set the transaction data
     * @param transactionData Data of the current transaction
     */
    public void setTransactionData(TransactionData transactionData) {
        logger.entering(CLASS_NAME, "setTransactionData", transactionData);
        logger.info("setTransactionData(" + transactionData + ")");
        assertNotDisposed("setTransactionData");

        this.transactionData = transactionData;

        logger.exiting(CLASS_NAME, "setTransactionData");
    }

    /**
     * Get the list of accessibility options
     * @return List of accessibility options
     */
    public AccessibilityOptionList getAccessibilityOptionList() {
        assertNotDisposed("getAccessibilityOptionList");
        // Returns the live object. Changes to it affect later requests and the saved state.
        return accessibilityOptionList;
    }

    /**
     * Set the list of accessibility options
     * @param accessibilityOptionList List of accessibility options
     */
    public void setAccessibilityOptionList(AccessibilityOptionList accessibilityOptionList) {
        logger.entering(CLASS_NAME, "setAccessibilityOptionList", accessibilityOptionList);
        logger.info("setAccessibilityOptionList(" + accessibilityOptionList + ")");
        assertNotDisposed("setAccessibilityOptionList");

        this.accessibilityOptionList = accessibilityOptionList;

        logger.exiting(CLASS_NAME, "setAccessibilityOptionList");
    }

    /**
     * Get the receipt formatter
     * @return formatter for the customer receipt
     */
    public ReceiptFormatter getReceiptFormatter() {
        assertNotDisposed("getReceiptFormatter");
        return receiptFormatter;
    }

    /**
     * Set the receipt formatter
     * @param formatter for the (customer) receipt.
     */
    public void setReceiptFormatter(ReceiptFormatter formatter) {
        // Checks for disposal but does not log the new value, unlike the other setters.
        assertNotDisposed("setReceiptFormatter");
        receiptFormatter = formatter;
    }

    /**
     * Get the status information about the terminal
     *
     * @return The gathered terminal status information
     */
    public TerminalStatus getTerminalStatus() {
        assertNotDisposed("getTerminalStatus");
        // Delegates to the backend chosen in the constructor. The result may be null, and
        // hasSwUpdate handles that case.
        return backend.getTerminalStatus();
    }

    /**
     * Get the list of available card brands
     *
     * @return List of available card brands
     */
    public List<Brands> getBrands() {
        assertNotDisposed("getBrands");
        return backend.getBrands();
    }

    /**
     * Get the features of the terminal
     *
     * @return The terminal features
     */
    public Features getFeatures() {
        assertNotDisposed("getFeatures");
        return backend.getFeatures();
    }

    /**
     * Get the activation sequence counter
     * @return Activation sequence counter
     */
    public int getActSeqCounter() {
        assertNotDisposed("getActSeqCounter");
        return backend.getActSeqCounter();
    }

    /**
     * Get the data of the POS configuration
     *
     * @return POS configuration
     */
    public ConfigData getConfigData() {
        assertNotDisposed("getConfigData");
        return backend.getConfigData();
    }

    // ---------------------------------------- functions ----------------------------------------

    /**
     * Activates the terminal.
     * @return Activation response
     * @throws TimException
     */
    public ActivateResponse activate() throws TimException {
        logger.entering(CLASS_NAME, "activate");
        logger.info("activate()");

        ActivateResponse response = null;
        // Every command below follows the same pattern. It logs entry, throws
        // IllegalStateException once disposed, delegates to the backend, logs and rethrows any
        // failure unchanged, and then logs exit with the result.
        try {
            assertNotDisposed();

            response = backend.activate();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".activate() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "activate", response);
        return response;
    }

    /**
     * Activates the terminal.
     * This command is intended for asynchronous use only.
     * @throws TimException
     */
    public void activateAsync() throws TimException {
        logger.entering(CLASS_NAME, "activateAsync");
        logger.info("activateAsync()");

        try {
            assertNotDisposed();

            // The Async variants return once the backend has accepted the request. The outcome
            // reaches the listeners registered through addListener.
            backend.activateAsync();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".activateAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "activateAsync");
    }

    /**
     * Starts the application information process
     * @throws TimException
     */
    public void applicationInformation() throws TimException {
        logger.entering(CLASS_NAME, "applicationInformation");
        logger.info("applicationInformation()");

        try {
            assertNotDisposed();

            backend.applicationInformation();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".applicationInformation() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "applicationInformation");
    }

    /**
     * Starts the application information process
     * This command is intended for asynchronous use only.
     * @throws TimException
     */
    public void applicationInformationAsync() throws TimException {
        logger.entering(CLASS_NAME, "applicationInformationAsync");
        logger.info("applicationInformationAsync()");

        try {
            assertNotDisposed();

            backend.applicationInformationAsync();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".applicationInformationAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "applicationInformationAsync");
    }

    /**
     * Queries the balance.
     * @return Balance response
     * @throws TimException
     */
    public BalanceResponse balance() throws TimException {
        logger.entering(CLASS_NAME, "balance");
        logger.info("balance()");

        BalanceResponse response = null;
        try {
            assertNotDisposed();

            response = backend.balance();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".balance() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "balance", response);
        return response;
    }

    /**
     * Queries the balance.
     * This command is intended for asynchronous use only.
     * @throws TimException
     */
    public void balanceAsync() throws TimException {
        logger.entering(CLASS_NAME, "balanceAsync");
        logger.info("balanceAsync()");

        try {
            assertNotDisposed();

            backend.balanceAsync();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".balanceAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "balanceAsync");
    }

    /**
     * Cancels the current session.
     * @throws TimException
     */
    public void cancel() throws TimException {
        logger.entering(CLASS_NAME, "cancel");
        logger.info("cancel()");

        try {
            assertNotDisposed();

            backend.cancel();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".cancel() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME,"cancel");
    }

    /**
     * Cancels the current session.
     * @param repeat Request repetition
     * @param abort Request abortion
     * @throws TimException
     */
    public void cancel(boolean repeat, boolean abort) throws TimException {
        logger.entering(CLASS_NAME, "cancel(boolean,boolean)", new Object[] {repeat,abort});
        logger.info("cancel(" + repeat + "," + abort +  ")");

        try {
            assertNotDisposed();

            backend.cancel(repeat, abort);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".cancel(boolean,boolean) exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME,"cancel(boolean,boolean)");
    }

    /**
     * Updates and saves the configuration with the given values
     * @param parameter Parameters to update
     * @throws TimException
     */
    public void changeSettings(Map<SettingType, String> parameter) throws TimException {
        logger.entering(CLASS_NAME, "changeSettings", parameter);
        logger.info("changeSettings(" + parameter + ")");

        try {
            assertNotDisposed();

            backend.changeSettings(parameter);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".changeSettings() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME,"changeSettings");
    }

    /**
     * Updates and saves the configuration with the given values.
     * This command is intended for asynchronous use only.
     * @param parameter Parameters to update
     * @throws TimException
     */
    public void changeSettingsAsync(Map<SettingType, String> parameter) throws TimException
    {
        logger.entering(CLASS_NAME, "changeSettingsAsync", parameter);
        logger.info("changeSettingsAsync(" + parameter + ")");

        try {
            assertNotDisposed();

            backend.changeSettingsAsync(parameter);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".changeSettingsAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME,"changeSettingsAsync");
    }

    /**
     * Commits the transaction
     * @throws TimException
     */
    public void commit() throws TimException {
        logger.entering(CLASS_NAME,"commit");
        logger.info("commit()");

        try {
            assertNotDisposed();

            backend.commit();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".commit() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME,"commit");
    }

    /**
     * Commits the transaction.
     * This command is intended for asynchronous use only.
     * @throws TimException
     */
    public void commitAsync() throws TimException {
        logger.entering(CLASS_NAME,"commitAsync");
        logger.info("commitAsync()");

        try {
            assertNotDisposed();

            backend.commitAsync();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".commitAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME,"commitAsync");
    }

    /**
     * Commits the transaction
     * @param creditAmount Credit amount to check
     * @return PrintData response
     * @throws TimException
     */
    public PrintData commit(Amount creditAmount) throws TimException {
        logger.entering(CLASS_NAME,"commit", creditAmount);
        logger.info("commit(" + creditAmount + ")");

        PrintData response = null;
        try {
            assertNotDisposed();

            response = backend.commit(creditAmount);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".commit() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME,"commit");
        return response;
    }

    /**
     * Commits the transaction.
     * This command is intended for asynchronous use only.
     * @param creditAmount Credit amount to check
     * @throws TimException
     */
    public void commitAsync(Amount creditAmount) throws TimException {
        logger.entering(CLASS_NAME,"commitAsync", creditAmount);
        logger.info("commitAsync(" + creditAmount + ")");

        try {
            assertNotDisposed();

            backend.commitAsync(creditAmount);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".commitAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME,"commitAsync");
    }

    /**
     * Establishes connection to the terminal.
     * @throws TimException
     */
    public void connect() throws TimException {
        logger.entering(CLASS_NAME,"connect");
        logger.info("connect()");

        try {
            assertNotDisposed();

            backend.connect();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".connect() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME,"connect");
    }

    /**
     * Establishes connection to the terminal.
     * This command is intended for asynchronous use only.
     * @throws TimException
     */
    public void connectAsync() throws TimException {
        logger.entering(CLASS_NAME,"connectAsync");
        logger.info("connectAsync()");

        try {
            assertNotDisposed();

            backend.connectAsync();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".connectAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME,"connectAsync");
    }

    /**
     * Queries the current terminal report
     * @param type Counter to check
     * @return Counters response
     * @throws TimException
     */
    public Counters counterRequest(CounterType type) throws TimException
    {
        logger.entering(CLASS_NAME, "counterRequest", type);
        // This info line duplicates the one after it in a different format.
        logger.info("called: type=" + type);
        logger.info("counterRequest(" + type + ")");

        Counters response = null;
        try {
            assertNotDisposed();

            response = backend.counterRequest(type);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".counterRequest() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME,"counterRequest", response);
        return response;
    }

    /**
     * Queries the current terminal report
     * This command is intended for asynchronous use only.
     * @param type Counter to check
     * @throws TimException
     */
    public void counterRequestAsync(CounterType type) throws TimException
    {
        logger.entering(CLASS_NAME, "counterRequestAsync", type);
        logger.info("counterRequestAsync(" + type + ")");

        try {
            assertNotDisposed();

            backend.counterRequestAsync(type);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".counterRequestAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME,"counterRequestAsync");
    }

    /**
     * Deactivates the terminal.
     * @return Deactivate response
     * @throws TimException
     */
    public DeactivateResponse deactivate() throws TimException
    {
        logger.entering(CLASS_NAME,"deactivate");
        logger.info("deactivate()");

        DeactivateResponse response = null;
        try {
            assertNotDisposed();

            response = backend.deactivate();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".deactivate() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME,"deactivate", response);
        return response;
    }

    /**
     * Deactivates the terminal.
     * This command is intended for asynchronous use only.
     * @throws TimException
     */
    public void deactivateAsync() throws TimException {
        logger.entering(CLASS_NAME,"deactivateAsync");
        logger.info("deactivateAsync()");

        try {
            assertNotDisposed();

            backend.deactivateAsync();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".deactivateAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME,"deactivateAsync");
    }

    /**
     * Disconnects from the terminal.
     * @throws TimException
     */
    public void disconnect() throws TimException
    {
        logger.entering(CLASS_NAME,"disconnect");
        logger.info("disconnect()");

        try {
            assertNotDisposed();

            backend.disconnect();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".disconnect() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME,"disconnect");
    }

    /**
     * Disconnects from the terminal.
     * This command is intended for asynchronous use only.
     * @throws TimException
     */
    public void disconnectAsync() throws TimException
    {
        logger.entering(CLASS_NAME, "disconnectAsync");
        logger.info("disconnectAsync()");

        try {
            assertNotDisposed();

            backend.disconnectAsync();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".disconnectAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME,"disconnectAsync");
    }

    /**
     * Requests the DCC exchange rates.
     * @return PrintData response
     * @throws TimException
     */
    public PrintData dccRates() throws TimException {
        logger.entering(CLASS_NAME, "dccRates");
        logger.info("dccRates()");

        PrintData response = null;
        try {
            assertNotDisposed();

            response = backend.dccRates();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".dccRates() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "dccRates", response);
        return response;
    }

    /**
     * Requests the DCC exchange rates.
     * This command is intended for asynchronous use only.
     * @throws TimException
     */
    public void dccRatesAsync() throws TimException {
        logger.entering(CLASS_NAME, "dccRatesAsync");
        logger.info("dccRatesAsync()");

        try {
            assertNotDisposed();

            backend.dccRatesAsync();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".dccRatesAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "dccRatesAsync");
    }

    /**
     * Requests for information about the terminal hardware
     * @throws TimException
     */
    public HardwareInformationResponse hardwareInformation() throws TimException
    {
        logger.entering(CLASS_NAME,"hardwareInformation");
        logger.info("hardwareInformation()");

        HardwareInformationResponse response = null;
        try {
            assertNotDisposed();

            response = backend.hardwareInformation();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".hardwareInformation() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME,"hardwareInformation", response);
        return response;
    }

    /**
     * Requests for information about the terminal hardware.
     * This command is intended for asynchronous use only.
     * @throws TimException
     */
    public void hardwareInformationAsync() throws TimException
    {
        logger.entering(CLASS_NAME,"hardwareInformationAsync");
        logger.info("hardwareInformationAsync()");

        try {
            assertNotDisposed();

            backend.hardwareInformationAsync();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".hardwareInformationAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME,"hardwareInformationAsync");
    }

    /**
     * Initializes a transaction by reading card data
     * @param waitForCardEx       If true the terminal waits for card insertion.
     * @param amount              Amount of the corresponding transaction
     * @return Card response
     */
    public CardData initTransaction(boolean waitForCardEx, Amount amount) throws TimException
    {
        logger.entering(CLASS_NAME,"initTransaction(boolean,Amount)", new Object[] {waitForCardEx, amount});
        logger.info("initTransaction(" + waitForCardEx + "," + amount + ")");

        CardData response = null;
        try {
            assertNotDisposed();

            // The two-argument form sends null both for the additional amount and for the function
            // hint.
            response = backend.initTransaction(waitForCardEx, amount, null, null);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".initTransaction(boolean,Amount) exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME,"initTransaction(boolean,Amount)", response);
        return response;
    }

    /**
     * Initializes a transaction by reading card data
     * @param waitForCardEx       If true the terminal waits for card insertion.
     * @param amount              Amount of the corresponding transaction
     * @param functionHint        Hint for the function to be executed.
     * @return Card response
     */
    public CardData initTransaction(boolean waitForCardEx, Amount amount, FunctionHint functionHint) throws TimException
    {
        logger.entering(CLASS_NAME,"initTransaction(boolean,Amount,FunctionHint)", new Object[] {waitForCardEx, amount, functionHint});
        logger.info("initTransaction(" + waitForCardEx + "," + amount + "," + functionHint + ")");

        CardData response = null;
        try {
            assertNotDisposed();

            // No additional amount is sent with this overload.
            response = backend.initTransaction(waitForCardEx, amount, null, functionHint);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".initTransaction(boolean,Amount,FunctionHint) exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME,"initTransaction(boolean,Amount,FunctionHint)", response);
        return response;
    }

    /**
     * Initializes a transaction by reading card data
     * @param waitForCardEx       If true the terminal waits for card insertion.
     * @param amount              Amount of the corresponding transaction
     * @param additionalAmount    Additional amount of the transaction
     * @param functionHint        Hint for the function to be executed.
     * @return Card response
     */
    public CardData initTransaction(boolean waitForCardEx, Amount amount, Amount additionalAmount, FunctionHint functionHint) throws TimException {
        logger.entering(CLASS_NAME,"initTransaction(boolean,Amount,FunctionHint)", new Object[] {waitForCardEx, amount, additionalAmount, functionHint});
        logger.info("initTransaction(" + waitForCardEx + "," + amount + "," + additionalAmount + "," + functionHint + ")");

        CardData response = null;
        try {
            assertNotDisposed();

            response = backend.initTransaction(waitForCardEx, amount, additionalAmount, functionHint);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".initTransaction(boolean,Amount,AmountOther,FunctionHint) exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME,"initTransaction(boolean,Amount,AmountOther,FunctionHint)", response);
        return response;
    }

    /**
     * Initializes a transaction by reading card data
     * This command is intended for asynchronous use only.
     * @param waitForCardEx       If true the terminal waits for card insertion.
     * @param amount              Amount of the corresponding transaction
     */
    public void initTransactionAsync(boolean waitForCardEx, Amount amount) throws TimException
    {
        logger.entering(CLASS_NAME,"initTransactionAsync(boolean,Amount)", new Object[] {waitForCardEx, amount});
        logger.info("initTransactionAsync(" + waitForCardEx + "," + amount + ")");

        try {
            assertNotDisposed();

            backend.initTransactionAsync(waitForCardEx, amount, null, null);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".initTransactionAsync(boolean,Amount) exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME,"initTransactionAsync(boolean,Amount)");
    }

    /**
     * Initializes a transaction by reading card data
     * This command is intended for asynchronous use only.
     * @param waitForCardEx       If true the terminal waits for card insertion.
     * @param amount              Amount of the corresponding transaction
     * @param functionHint        Hint for the function to be executed.
     */
    public void initTransactionAsync(boolean waitForCardEx, Amount amount, FunctionHint functionHint) throws TimException
    {
        logger.entering(CLASS_NAME,"initTransactionAsync(boolean,Amount,FunctionHint)", new Object[] {waitForCardEx, amount, functionHint});
        logger.info("initTransactionAsync(" + waitForCardEx + "," + amount + "," + functionHint + ")");

        try {
            assertNotDisposed();

            backend.initTransactionAsync(waitForCardEx, amount, null, functionHint);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".initTransactionAsync(boolean,Amount,FunctionHint) exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME,"initTransactionAsync(boolean,Amount,FunctionHint)");
    }

    /**
     * Initializes a transaction by reading card data
     * This command is intended for asynchronous use only.
     * @param waitForCardEx       If true the terminal waits for card insertion.
     * @param amount              Amount of the corresponding transaction
     * @param additionalAmount    Additional amount of the transaction
     * @param functionHint        Hint for the function to be executed.
     */
    public void initTransactionAsync(boolean waitForCardEx, Amount amount, Amount additionalAmount, FunctionHint functionHint) throws TimException {
        logger.entering(CLASS_NAME,"initTransactionAsync(boolean,Amount,AmountOther,FunctionHint)", new Object[] {waitForCardEx, amount, additionalAmount, functionHint});
        logger.info("initTransactionAsync(" + waitForCardEx + "," + amount + "," + additionalAmount + "," + functionHint + ")");

        try {
            assertNotDisposed();

            backend.initTransactionAsync(waitForCardEx, amount, additionalAmount, functionHint);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".initTransactionAsync(boolean,Amount,AmountOther,FunctionHint) exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME,"initTransactionAsync(boolean,Amount,AmountOther,FunctionHint)");
    }

    /**
     * Initializes a transaction together with a dialog.
     * @param amount                Amount of the corresponding transaction
     * @param functionHint          Hint for the function to be executed
     * @param showDialogRequest     Dialog to show
     * @return Init transaction response
     * @throws TimException
     */
    public InitTransactionResponse initTransactionWithDialog(Amount amount, FunctionHint functionHint, ShowDialogRequest showDialogRequest) throws TimException {
        logger.entering(CLASS_NAME, "initTransactionWithDialog", new Object[] {amount, functionHint, showDialogRequest});
        logger.info("initTransactionWithDialog(" + amount + "," + functionHint + "," + showDialogRequest + ")");

        InitTransactionResponse response = null;
        try {
            assertNotDisposed();

            // This overload sends null as the additional amount. The backend parameter order is
            // amount, additionalAmount, functionHint, dialog.
            response = backend.initTransactionWithDialog(amount, null, functionHint, showDialogRequest);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".initTransactionWithDialog() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "initTransactionWithDialog", response);
        return response;
    }

    /**
     * Initializes a transaction together with a dialog.
     * @param amount                Amount of the corresponding transaction
     * @param additionalAmount      Additional amount of the transaction
     * @param functionHint          Hint for the function to be executed
     * @param showDialogRequest     Dialog to show
     * @return Init transaction response
     * @throws TimException
     */
    public InitTransactionResponse initTransactionWithDialog(Amount amount, Amount additionalAmount, FunctionHint functionHint, ShowDialogRequest showDialogRequest) throws TimException {
        logger.entering(CLASS_NAME, "initTransactionWithDialog", new Object[] {amount, additionalAmount, functionHint, showDialogRequest});
        logger.info("initTransactionWithDialog(" + amount + "," + additionalAmount + "," + functionHint + "," + showDialogRequest + ")");

        InitTransactionResponse response = null;
        try {
            assertNotDisposed();

            response = backend.initTransactionWithDialog(amount, additionalAmount, functionHint, showDialogRequest);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".initTransactionWithDialog() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "initTransactionWithDialog", response);
        return response;
    }

    /**
     * Initializes a transaction together with a dialog.
     * This command is intended for asynchronous use only.
     * @param amount                Amount of the corresponding transaction
     * @param functionHint          Hint for the function to be executed
     * @param showDialogRequest     Dialog to show
     */
    public void initTransactionWithDialogAsync(Amount amount, FunctionHint functionHint, ShowDialogRequest showDialogRequest) throws TimException
    {
        logger.entering(CLASS_NAME, "initTransactionWithDialogAsync", new Object[] {amount, functionHint, showDialogRequest});
        logger.info("initTransactionWithDialogAsync(" + amount + "," + functionHint + "," + showDialogRequest + ")");

        try {
            assertNotDisposed();

            backend.initTransactionWithDialogAsync(amount, null, functionHint, showDialogRequest);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".initTransactionWithDialogAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "initTransactionWithDialogAsync");
    }

    /**
     * Initializes a transaction together with a dialog.
     * This command is intended for asynchronous use only.
     * @param amount                Amount of the corresponding transaction
     * @param additionalAmount      Additional amount of the transaction
     * @param functionHint          Hint for the function to be executed
     * @param showDialogRequest     Dialog to show
     */
    public void initTransactionWithDialogAsync(Amount amount, Amount additionalAmount, FunctionHint functionHint, ShowDialogRequest showDialogRequest) throws TimException
    {
        logger.entering(CLASS_NAME, "initTransactionWithDialogAsync", new Object[] {amount, additionalAmount, functionHint, showDialogRequest});
        logger.info("initTransactionWithDialogAsync(" + amount + "," + additionalAmount + "," + functionHint + "," + showDialogRequest + ")");

        try {
            assertNotDisposed();

            backend.initTransactionWithDialogAsync(amount, additionalAmount, functionHint, showDialogRequest);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".initTransactionWithDialogAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "initTransactionWithDialogAsync");
    }

    /**
     * Logs in to the terminal.
     * @throws TimException
     */
    public void login() throws TimException
    {
        logger.entering(CLASS_NAME,"login");
        logger.info("login()");

        try {
            assertNotDisposed();

            backend.login();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".login() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME,"login");
    }

    /**
     * Logs in to the terminal.
     * This command is intended for asynchronous use only.
     * @throws TimException
     */
    public void loginAsync() throws TimException
    {
        logger.entering(CLASS_NAME,"loginAsync");
        logger.info("loginAsync()");

        try {
            assertNotDisposed();

            backend.loginAsync();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".loginAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME,"loginAsync");
    }

    /**
     * Logs out from the terminal.
     * @throws TimException
     */
    public void logout() throws TimException
    {
        logger.entering(CLASS_NAME, "logout");
        logger.info("logout()");

        try {
            assertNotDisposed();

            backend.logout();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".logout() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "logout");
    }

    /**
     * Logs out from the terminal.
     * This command is intended for asynchronous use only.
     * @throws TimException
     */
    public void logoutAsync() throws TimException
    {
        logger.entering(CLASS_NAME, "logoutAsync");
        logger.info("logoutAsync()");

        try {
            assertNotDisposed();

            backend.logoutAsync();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".logoutAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "logoutAsync");
    }

    /**
     * Reboots the terminal
     * @throws TimException
     */
    public void reboot() throws TimException {
        logger.entering(CLASS_NAME, "reboot");
        logger.info("reboot()");

        try {
            assertNotDisposed();

            backend.reboot();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".reboot() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "reboot");
    }

    /**
     * Reboots the terminal.
     * This command is intended for asynchronous use only.
     * @throws TimException
     */
    public void rebootAsync() throws TimException {
        logger.entering(CLASS_NAME, "rebootAsync");
        logger.info("rebootAsync()");

        try {
            assertNotDisposed();

            backend.rebootAsync();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".rebootAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "rebootAsync");
    }

    /**
     * Closes the current terminal day.
     * @return Reconciliation response
     * @throws TimException
     */
    public ReconciliationResponse reconciliation() throws TimException
    {
        logger.entering(CLASS_NAME, "reconciliation");
        logger.info("reconciliation()");

        ReconciliationResponse response = null;
        try {
            assertNotDisposed();

            response = backend.reconciliation();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".reconciliation() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "reconciliation", response);
        return response;
    }

    /**
     * Closes the current terminal day.
     * This command is intended for asynchronous use only.
     * @throws TimException
     */
    public void reconciliationAsync() throws TimException
    {
        logger.entering(CLASS_NAME, "reconciliationAsync");
        logger.info("reconciliationAsync()");

        try {
            assertNotDisposed();

            backend.reconciliationAsync();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".reconciliationAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "reconciliationAsync");
    }

    /**
     * Requests a specified receipt from the terminal.
     * @param receiptRequestType Type of receipt to request
     * @throws TimException
     */
    public ReceiptRequestResponse receiptRequest(ReceiptRequestType receiptRequestType) throws TimException
    {
        logger.entering(CLASS_NAME, "receiptRequest", receiptRequestType);
        // The receipt type goes to the entering record only, not to the info line.
        logger.info("receiptRequest()");

        ReceiptRequestResponse response = null;
        try {
            assertNotDisposed();

            response = backend.receiptRequest(receiptRequestType);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".receiptRequest() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "receiptRequest", response);
        return response;
    }

    /**
     * Requests a specified receipt from the terminal.
     * This command is intended for asynchronous use only.
     * @param receiptRequestType Type of receipt to request
     * @throws TimException
     */
    public void receiptRequestAsync(ReceiptRequestType receiptRequestType) throws TimException
    {
        logger.entering(CLASS_NAME, "receiptRequestAsync", receiptRequestType);
        logger.info("receiptRequestAsync()");

        try {
            assertNotDisposed();

            backend.receiptRequestAsync(receiptRequestType);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".receiptRequestAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "receiptRequestAsync");
    }

    /**
     * Requests information about the current active session.
     * @throws TimException
     */
    public TransactionInfoRequestResponse transactionInfoRequest() throws TimException
    {
        logger.entering(CLASS_NAME, "transactionInfoRequest");
        logger.info("transactionInfoRequest()");

        TransactionInfoRequestResponse response = null;
        try {
            assertNotDisposed();

            response = backend.transactionInfoRequest();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".transactionInfoRequest() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "transactionInfoRequest", response);
        return response;
    }

    /**
     * Requests information about the current active session.
     * This command is intended for asynchronous use only.
     * @throws TimException
     */
    public void transactionInfoRequestAsync() throws TimException
    {
        logger.entering(CLASS_NAME, "transactionInfoRequestAsync");
        logger.info("transactionInfoRequestAsync()");

        try {
            assertNotDisposed();

            backend.transactionInfoRequestAsync();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".transactionInfoRequestAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "transactionInfoRequestAsync");
    }

    /**
     * Reconfigures the terminal.
     * @return PrintData response
     * @throws TimException
     */
    public PrintData reconfig() throws TimException
    {
        logger.entering(CLASS_NAME, "reconfig");
        logger.info("reconfig()");

        PrintData response = null;
        try {
            assertNotDisposed();

            response = backend.reconfig();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".reconfig() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "reconfig", response);
        return response;
    }

    /**
     * Reconfigures the terminal.
     * @param reconfigParameters Parameter holder
     * @return PrintData response
     * @throws TimException
     */
    public PrintData reconfig(ReconfigParameters reconfigParameters) throws TimException {
        logger.entering(CLASS_NAME, "reconfig");
        logger.info("reconfig(reconfigParameters)");

        PrintData response = null;
        try {
            assertNotDisposed();

            response = backend.reconfig(reconfigParameters);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".reconfig(reconfigParameters) exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "reconfig", response);
        return response;
    }

    /**
     * Reconfigures the terminal.
     * This command is intended for asynchronous use only.
     * @throws TimException
     */
    public void reconfigAsync() throws TimException
    {
        logger.entering(CLASS_NAME, "reconfigAsync");
        logger.info("reconfigAsync()");

        try {
            assertNotDisposed();

            backend.reconfigAsync();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".reconfigAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "reconfigAsync");
    }

    /**
     * Reconfigures the terminal.
     * This command is intended for asynchronous use only.
     * @param reconfigParameters Reconfiguration parameters
     * @throws TimException
     */
    public void reconfigAsync(ReconfigParameters reconfigParameters) throws TimException {
        logger.entering(CLASS_NAME, "reconfigAsync");
        logger.info("reconfigAsync(reconfigParameters)");

        try {
            assertNotDisposed();

            backend.reconfigAsync(reconfigParameters);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".reconfigAsync(reconfigParameters) exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "reconfigAsync");
    }

    /**
     * Rolls back a started transaction
     * @return PrintData response
     * @throws TimException
     */
    public PrintData rollback() throws TimException
    {
        logger.entering(CLASS_NAME, "rollback");
        logger.info("rollback()");

        PrintData response = null;
        try {
            assertNotDisposed();

            response = backend.rollback();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".rollback() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "rollback", response);
        return response;
    }

    /**
     * Rolls back a started transaction
     * This command is intended for asynchronous use only.
     * @throws TimException
     */
    public void rollbackAsync() throws TimException
    {
        logger.entering(CLASS_NAME, "rollbackAsync");
        logger.info("rollbackAsync()");

        try {
            assertNotDisposed();

            backend.rollbackAsync();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".rollbackAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "rollbackAsync");
    }

    /**
     * Initializes software update on the terminal.
     * @return Current update status of the terminal
     * @throws TimException
     */
    public UpdateStatus softwareUpdate() throws TimException
    {
        logger.entering(CLASS_NAME, "softwareUpdate");
        logger.info("softwareUpdate()");

        UpdateStatus response = null;
        try {
            assertNotDisposed();

            response = backend.softwareUpdate();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".softwareUpdate() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "softwareUpdate", response);
        return response;
    }

    /**
     * Initializes software update on the terminal.
     * This command is intended for asynchronous use only.
     * @throws TimException
     */
    public void softwareUpdateAsync() throws TimException
    {
        logger.entering(CLASS_NAME, "softwareUpdateAsync");
        logger.info("softwareUpdateAsync()");

        try {
            assertNotDisposed();

            backend.softwareUpdateAsync();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".softwareUpdateAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "softwareUpdateAsync");
    }

    /**
     * Get system information
     * @return System information
     * @throws TimException
     */
    public SystemInformationResponse systemInformation() throws TimException {
        logger.entering(CLASS_NAME, "systemInformation");
        logger.info("systemInformation()");

        SystemInformationResponse response = null;
        try {
            assertNotDisposed();

            response = backend.systemInformation();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".systemInformation() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "systemInformation", response);
        return response;
    }

    /**
     * Get system information
     * This command is intended for asynchronous use only.
     * @throws TimException
     */
    public void systemInformationAsync() throws TimException {
        logger.entering(CLASS_NAME, "systemInformationAsync");
        logger.info("systemInformationAsync()");

        try {
            assertNotDisposed();

            backend.systemInformationAsync();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".systemInformationAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "systemInformationAsync");
    }

    /**
     * Starts a transaction with a given amount
     * @return Transaction response
     * @param transactionType Type of transaction
     * @param transactionAmount Amount of the corresponding transaction
     * @throws TimException
     */
    public TransactionResponse transaction(TransactionType transactionType, Amount transactionAmount) throws TimException {
        logger.entering(CLASS_NAME, "transaction(TransactionType,Amount)", new Object[] {transactionType, transactionAmount});
        logger.info("transaction(" + transactionType + "," + transactionAmount + ")");

        TransactionResponse response = null;
        try {
            assertNotDisposed();

            response = backend.transaction(transactionType, transactionAmount);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".transaction(TransactionType,Amount) exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "transaction(TransactionType,Amount)", response);
        return response;
    }

    /**
     * Starts a transaction
     * @return Transaction response
     * @param transactionType Type of transaction
     * @param transactionRequest Specification of the corresponding transaction
     * @throws TimException
     */
    public TransactionResponse transaction(TransactionType transactionType, TransactionRequest transactionRequest) throws TimException {
        logger.entering(CLASS_NAME, "transaction(TransactionType,TransactionRequest)", new Object[] {transactionType, transactionRequest});
        logger.info("transaction(" + transactionType + "," + transactionRequest + ")");

        TransactionResponse response = null;
        try {
            assertNotDisposed();

            response = backend.transaction(transactionType, transactionRequest);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".transaction(TransactionType,TransactionRequest) exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "transaction(TransactionType,TransactionRequest)", response);
        return response;
    }

    /**
     * Starts a transaction with a given amount.
     * This command is intended for asynchronous use only.
     * @param transactionType Type of transaction
     * @param amount Amount of the corresponding transaction
     * @throws TimException
     */
    public void transactionAsync(TransactionType transactionType, Amount amount) throws TimException
    {
        logger.entering(CLASS_NAME, "transactionAsync(TransactionType,Amount)", new Object[] {transactionType, amount});
        logger.info("transactionAsync(" + transactionType + "," + amount + ")");

        try {
            assertNotDisposed();

            backend.transactionAsync(transactionType, amount);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".transactionAsync(TransactionType,Amount) exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "transactionAsync(TransactionType,Amount)");
    }

    /**
     * Starts a transaction.
     * This command is intended for asynchronous use only.
     * @param transactionType Type of transaction
     * @param transactionRequest Specification of the corresponding transaction
     * @throws TimException
     */
    public void transactionAsync(TransactionType transactionType, TransactionRequest transactionRequest) throws TimException
    {
        logger.entering(CLASS_NAME, "transactionAsync(TransactionType,TransactionRequest)", new Object[] {transactionType, transactionRequest});
        logger.info("transactionAsync(" + transactionType + "," + transactionRequest + ")");

        try {
            assertNotDisposed();

            backend.transactionAsync(transactionType, transactionRequest);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".transactionAsync(TransactionType,TransactionRequest) exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "transactionAsync(TransactionType,TransactionRequest)");
    }

    /**
     * Starts a tip transaction
     * @param tipAmount     Amount of the transaction
     * @param toGrossPrice  Total price
     * @return Transaction response
     * @throws TimException
     */
    public TransactionResponse transactionTip(TransactionType transactionType, Amount tipAmount, Amount toGrossPrice) throws TimException
    {
        logger.entering(CLASS_NAME, "transactionTip", new Object[] {transactionType, tipAmount, toGrossPrice});
        logger.info("transactionTip(" + transactionType + "," + tipAmount + "," + toGrossPrice + ")");

        TransactionResponse response = null;
        try {
            assertNotDisposed();

            response = backend.transactionTip(transactionType, tipAmount, toGrossPrice);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".transactionTip() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "transactionTip", response);
        return response;
    }

    /**
     * Starts a tip transaction.
     * This command is intended for asynchronous use only.
     * @param tipAmount     Amount of the transaction
     * @param toGrossPrice  Total price
     * @throws TimException
     */
    public void transactionTipAsync(TransactionType transactionType, Amount tipAmount, Amount toGrossPrice) throws TimException
    {
        logger.entering(CLASS_NAME, "transactionTipAsync", new Object[] {transactionType, tipAmount, toGrossPrice});
        logger.info("transactionTipAsync(" + transactionType + "," + tipAmount + "," + toGrossPrice + ")");

        try {
            assertNotDisposed();

            backend.transactionTipAsync(transactionType, tipAmount, toGrossPrice);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".transactionTipAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "transactionTipAsync");
    }

    /**
     * Starts a transaction with cashback
     * @param cashbackAmount Amount of the transaction
     * @param toGrossPrice   Total price
     * @return Transaction response
     * @throws TimException
     */
    public TransactionResponse transactionCashback(TransactionType transactionType, Amount cashbackAmount, Amount toGrossPrice) throws TimException
    {
        logger.entering(CLASS_NAME, "transactionCashback", new Object[] {transactionType, cashbackAmount, toGrossPrice});
        logger.info("transactionCashback(" + transactionType + "," + cashbackAmount + "," + toGrossPrice + ")");

        TransactionResponse response = null;
        try {
            assertNotDisposed();

            response = backend.transactionCashback(transactionType, cashbackAmount, toGrossPrice);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".transactionCashback() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "transactionCashback", response);
        return response;
    }

    /**
     * Starts a transaction with cashback.
     * This command is intended for asynchronous use only.
     * @param cashbackAmount Amount of the transaction
     * @param toGrossPrice   Total price
     * @throws TimException
     */
    public void transactionCashbackAsync(TransactionType transactionType, Amount cashbackAmount, Amount toGrossPrice) throws TimException
    {
        logger.entering(CLASS_NAME, "transactionCashbackAsync", new Object[] {transactionType, cashbackAmount, toGrossPrice});
        logger.info("transactionCashbackAsync(" + transactionType + "," + cashbackAmount + "," + toGrossPrice + ")");

        try {
            assertNotDisposed();

            backend.transactionCashbackAsync(transactionType, cashbackAmount, toGrossPrice);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".transactionCashback() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "transactionCashbackAsync()");
    }

    /**
     * This command is used for identifying the client.
     * @return Client identification response
     * @throws TimException
     */
    public ClientIdentificationResponse clientIdentification() throws TimException {
        logger.entering(CLASS_NAME, "clientIdentification");
        logger.info("clientIdentification()");

        ClientIdentificationResponse response = null;
        try {
            assertNotDisposed();

            response = backend.clientIdentification();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".clientIdentification() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "clientIdentification", response);
        return response;
    }

    /**
     * This command is used for identifying the client.
     * This command is intended for asynchronous use only.
     * @throws TimException
     */
    public void clientIdentificationAsync() throws TimException {
        logger.entering(CLASS_NAME, "clientIdentificationAsync");
        logger.info("clientIdentificationAsync()");

        try {
            assertNotDisposed();

            backend.clientIdentificationAsync();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".clientIdentificationAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "clientIdentificationAsync");
    }

    /**
     * Closes the reader
     * @throws TimException
     */
    public void closeReader() throws TimException {
        logger.entering(CLASS_NAME, "closeReader");
        logger.info("closeReader()");

        try {
            assertNotDisposed();

            backend.closeReader();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".closeReader() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "closeReader");
    }

    /**
     * Closes the reader
     * This command is intended for asynchronous use only.
     * @throws TimException
     */
    public void closeReaderAsync() throws TimException {
        logger.entering(CLASS_NAME, "closeReaderAsync");
        logger.info("closeReaderAsync()");

        try {
            assertNotDisposed();

            backend.closeReaderAsync();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".closeReaderAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "closeReaderAsync");
    }

    /**
     * Opens the reader
     * @throws TimException
     */
    public void openReader() throws TimException {
        logger.entering(CLASS_NAME, "openReader");
        logger.info("openReader()");

        try {
            assertNotDisposed();

            backend.openReader();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".openReader() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "openReader");
    }

    /**
     * Opens the reader
     * This command is intended for asynchronous use only.
     * @throws TimException
     */
    public void openReaderAsync() throws TimException {
        logger.entering(CLASS_NAME, "openReaderAsync");
        logger.info("openReaderAsync()");

        try {
            assertNotDisposed();

            backend.openReaderAsync();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".openReaderAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "openReaderAsync");
    }

    /**
     * Ejects the card
     * @throws TimException
     */
    public void ejectCard() throws TimException {
        logger.entering(CLASS_NAME, "ejectCard");
        logger.info("ejectCard()");

        try {
            assertNotDisposed();

            backend.ejectCard();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".ejectCard() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "ejectCard");
    }

    /**
     * Ejects the card
     * This command is intended for asynchronous use only.
     * @throws TimException
     */
    public void ejectCardAsync() throws TimException {
        logger.entering(CLASS_NAME, "ejectCardAsync");
        logger.info("ejectCardAsync()");

        try {
            assertNotDisposed();

            backend.ejectCardAsync();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".ejectCardAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "ejectCardAsync");
    }

    /**
     * Opens maintenance window
     * @throws TimException
     */
    public void openMaintenanceWindow() throws TimException
    {
        logger.entering(CLASS_NAME, "openMaintenanceWindow");
        logger.info("openMaintenanceWindow()");

        try {
            assertNotDisposed();

            backend.openMaintenanceWindow();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".openMaintenanceWindow() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "openMaintenanceWindow");
    }

    /**
     * Opens maintenance window
     * This command is intended for asynchronous use only.
     * @throws TimException
     */
    public void openMaintenanceWindowAsync() throws TimException
    {
        logger.entering(CLASS_NAME, "openMaintenanceWindowAsync");
        logger.info("openMaintenanceWindowAsync()");

        try {
            assertNotDisposed();

            backend.openMaintenanceWindowAsync();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".openMaintenanceWindowAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "openMaintenanceWindowAsync");
    }

    /**
     * Closes maintenance window
     * @throws TimException
     */
    public void closeMaintenanceWindow() throws TimException
    {
        logger.entering(CLASS_NAME, "closeMaintenanceWindow");
        logger.info("closeMaintenanceWindow()");

        try {
            assertNotDisposed();

            backend.closeMaintenanceWindow();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".closeMaintenanceWindow() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "closeMaintenanceWindow");
    }

    /**
     * Closes maintenance window
     * This command is intended for asynchronous use only.
     * @throws TimException
     */
    public void closeMaintenanceWindowAsync() throws TimException
    {
        logger.entering(CLASS_NAME, "closeMaintenanceWindowAsync");
        logger.info("closeMaintenanceWindowAsync()");

        try {
            assertNotDisposed();

            backend.closeMaintenanceWindowAsync();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".closeMaintenanceWindowAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "closeMaintenanceWindowAsync");
    }

    /**
     * Holds the commit of the transaction
     * @throws TimException
     */
    public void holdCommit() throws TimException
    {
        logger.entering(CLASS_NAME, "holdCommit");
        logger.info("holdCommit()");

        try {
            assertNotDisposed();

            backend.holdCommit();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".holdCommit() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "holdCommit");
    }

    /**
     * Activates the service menu on the terminal
     * @throws TimException
     */
    public void activateServiceMenu() throws TimException
    {
        logger.entering(CLASS_NAME, "activateServiceMenu");
        logger.info("activateServiceMenu()");

        try {
            assertNotDisposed();

            backend.activateServiceMenu();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".activateServiceMenu() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "activateServiceMenu");
    }

    /**
     * Activates the service menu on the terminal
     * This command is intended for asynchronous use only.
     * @throws TimException
     */
    public void activateServiceMenuAsync() throws TimException
    {
        logger.entering(CLASS_NAME, "activateServiceMenuAsync");
        logger.info("activateServiceMenuAsync()");

        try {
            assertNotDisposed();

            backend.activateServiceMenuAsync();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".activateServiceMenuAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "activateServiceMenuAsync");
    }

    /**
     * Adjusts the amount of the transaction.
     * @param creditAmount Adjusted amount
     * @throws TimException
     */
    public void amtAdjustment(Amount creditAmount) throws TimException
    {
        logger.entering(CLASS_NAME, "amtAdjustment(Amount)", creditAmount);
        logger.info("amtAdjustment(" + creditAmount + ")");

        try {
            assertNotDisposed();

            backend.amtAdjustment(creditAmount);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".amtAdjustment(Amount) exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "amtAdjustment(Amount)");
    }

    /**
     * Adjusts the amount of the transaction.
     * @param creditAmount Adjusted amount
     * @throws TimException
     */
    public void amtAdjustment(Amount creditAmount,  AmountDiscount amountDiscount, List<LoyaltyCoupon> couponInfo, List<LoyaltyInformation> loyaltyInfo) throws TimException
    {
        logger.entering(CLASS_NAME, "amtAdjustment(Amount,AmountDiscount,List<LoyaltyCoupon>,List<LoyaltyInformation>)", new Object[] {creditAmount, amountDiscount, couponInfo, loyaltyInfo});
        logger.info("amtAdjustment(" + creditAmount + "," + amountDiscount + "," + couponInfo + "," + loyaltyInfo + ")");

        try {
            assertNotDisposed();

            backend.amtAdjustment(creditAmount, amountDiscount, couponInfo, loyaltyInfo);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".amtAdjustment(Amount,AmountDiscount,List<LoyaltyCoupon>,List<LoyaltyInformation>) exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "amtAdjustment(Amount,AmountDiscount,List<LoyaltyCoupon>,List<LoyaltyInformation>)");
    }

    /**
     * Change the display language for the request
     * @param language Language code
     * @throws TimException
     */
    public void changeLanguageForRequest(String language) throws TimException
    {
        logger.entering(CLASS_NAME, "changeLanguageForRequest", language);
        logger.info("changeLanguageForRequest(" + language + ")");

        try {
            assertNotDisposed();

            backend.changeLanguageForRequest(language);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".changeLanguageForRequest() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "changeLanguageForRequest");
    }

    /**
     * Requests the loyalty data for the inserted card
     * @param loyaltyFunctionType Loyalty function to execute
     * @param receiptTemplate Template of receipt
     * @param loyaltyBasket Loyalty basket
     * @param waitForCardEx If true the terminal waits for card insertion.
     * @return Response with loyalty data
     * @throws TimException
     */
    public CardData loyaltyData(LoyaltyFunctionType loyaltyFunctionType, String receiptTemplate, byte[] loyaltyBasket, boolean waitForCardEx) throws TimException
    {
        logger.entering(CLASS_NAME, "loyaltyData", new Object[] {loyaltyFunctionType, receiptTemplate, loyaltyBasket, waitForCardEx});
        logger.info("loyaltyData(" + loyaltyFunctionType + "," + receiptTemplate + "," + loyaltyBasket + "," + waitForCardEx + ")");

        CardData response = null;
        try {
            assertNotDisposed();

            response = backend.loyaltyData(loyaltyFunctionType, receiptTemplate, loyaltyBasket, waitForCardEx);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".loyaltyData() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "loyaltyData", response);
        return response;
    }

    /**
     * Requests the loyalty data for the inserted card
     * This command is intended for asynchronous use only.
     * @param loyaltyFunctionType Loyalty function to execute
     * @param receiptTemplate Template of receipt
     * @param loyaltyBasket Loyalty basket
     * @param waitForCardEx If true the terminal waits for card insertion.
     * @throws TimException
     */
    public void loyaltyDataAsync(LoyaltyFunctionType loyaltyFunctionType, String receiptTemplate, byte[] loyaltyBasket, boolean waitForCardEx) throws TimException
    {
        logger.entering(CLASS_NAME, "loyaltyDataAsync", new Object[] {loyaltyFunctionType, receiptTemplate, loyaltyBasket, waitForCardEx});
        logger.info("loyaltyDataAsync(" + loyaltyFunctionType + "," + receiptTemplate + "," + loyaltyBasket + "," + waitForCardEx + ")");

        try {
            assertNotDisposed();

            backend.loyaltyDataAsync(loyaltyFunctionType, receiptTemplate, loyaltyBasket, waitForCardEx);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".loyaltyDataAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "loyaltyDataAsync");
    }

    /**
     * Starts the loyalty / coupon checkout.
     * @throws TimException
     */
    public void startCheckout() throws TimException
    {
        logger.entering(CLASS_NAME, "startCheckout");
        logger.info("startCheckout()");

        try {
            assertNotDisposed();

            backend.startCheckout();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".startCheckout() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "startCheckout");
    }

    /**
     * Starts the loyalty / coupon checkout.
     * This command is intended for asynchronous use only.
     * @throws TimException
     */
    public void startCheckoutAsync() throws TimException
    {
        logger.entering(CLASS_NAME, "startCheckoutAsync");
        logger.info("startCheckoutAsync()");

        try {
            assertNotDisposed();

            backend.startCheckoutAsync();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".startCheckoutAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "startCheckoutAsync");
    }

    /**
     * Finishes the loyalty / coupon checkout.
     * @return Checkout information
     * @throws TimException
     */
    public VasCheckoutInformation finishCheckout() throws TimException
    {
        logger.entering(CLASS_NAME, "finishCheckout");
        logger.info("finishCheckout()");

        VasCheckoutInformation response = null;
        try {
            assertNotDisposed();

            response = backend.finishCheckout();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".finishCheckout() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "finishCheckout", response);
        return response;
    }

    /**
     * Finishes the loyalty / coupon checkout.
     * This command is intended for asynchronous use only.
     * @throws TimException
     */
    public void finishCheckoutAsync() throws TimException
    {
        logger.entering(CLASS_NAME, "finishCheckoutAsync");
        logger.info("finishCheckoutAsync()");

        try {
            assertNotDisposed();

            backend.finishCheckoutAsync();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".finishCheckoutAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "finishCheckoutAsync");
    }

    /**
     * Adds loyalty items to the basket.
     * @param items the items to be added
     * @return the updated basket
     * @throws TimException
     */
    public List<LoyaltyItem> provideLoyaltyBasket(List<LoyaltyItem> items) throws TimException
    {
        logger.entering(CLASS_NAME, "provideLoyaltyBasket", items);
        logger.info("provideLoyaltyBasket(" + items + ")");

        List<LoyaltyItem> response = null;
        try {
            assertNotDisposed();

            response = backend.provideLoyaltyBasket(items);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".provideLoyaltyBasket() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "provideLoyaltyBasket", response);
        return response;
    }

    /**
     * Adds loyalty items to the basket.
     * This command is intended for asynchronous use only.
     * @param items the items to be added
     * @throws TimException
     */
    public void provideLoyaltyBasketAsync(List<LoyaltyItem> items) throws TimException
    {
        logger.entering(CLASS_NAME, "provideLoyaltyBasketAsync", items);
        logger.info("provideLoyaltyBasketAsync(" + items + ")");

        try {
            assertNotDisposed();

            backend.provideLoyaltyBasketAsync(items);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".provideLoyaltyBasketAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "provideLoyaltyBasketAsync");
    }

    /**
     * Provides a VAS result to the terminal.
     * @param vasResult The input VasResult
     * @return The resulting VasResult
     * @throws TimException
     */
    public VasResult provideVasResult(VasResult vasResult) throws TimException
    {
        logger.entering(CLASS_NAME, "provideVasResult", vasResult);
        logger.info("provideVasResult(" + vasResult + ")");

        VasResult response = null;
        try {
            assertNotDisposed();

            response = backend.provideVasResult(vasResult);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".provideVasResult() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "provideVasResult", response);
        return response;
    }

    /**
     * Provides a VAS result to the terminal.
     * This command is intended for asynchronous use only.
     * @param vasResult The input VasResult
     * @throws TimException
     */
    public void provideVasResultAsync(VasResult vasResult) throws TimException
    {
        logger.entering(CLASS_NAME, "provideVasResultAsync", vasResult);
        logger.info("provideVasResultAsync(" + vasResult + ")");

        try {
            assertNotDisposed();

            backend.provideVasResultAsync(vasResult);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".provideVasResultAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "provideVasResultAsync");
    }

    /**
     * Opens the PIN pad to work with Show* commands
     * @throws TimException
     */
    public void openDialogMode() throws TimException
    {
        // Defaults to not opening the dialog when it is already in use.
        openDialogMode(false);
    }

    /**
     * Opens the PIN pad to work with Show* commands.
     * @param openIfUsed indicates whether the dialog should be opened if already in use.
     * @throws TimException
     */
    public void openDialogMode(boolean openIfUsed) throws TimException
    {
        logger.entering(CLASS_NAME, "openDialogMode");
        logger.info("openDialogMode()");

        try {
            assertNotDisposed();

            backend.openDialogMode(openIfUsed);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".openDialogMode() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "openDialogMode");
    }

    /**
     * Opens the PIN pad to work with Show* commands.
     * This command is intended for asynchronous use only.
     * @throws TimException
     */
    public void openDialogModeAsync() throws TimException
    {
        // Defaults to not opening the dialog when it is already in use.
        openDialogModeAsync(false);
    }

    /**
     * Opens the PIN pad to work with Show* commands.
     * This command is intended for asynchronous use only.
     * @param openIfUsed indicates whether the dialog should be opened if already in use.
     * @throws TimException
     */
    public void openDialogModeAsync(boolean openIfUsed) throws TimException
    {
        logger.entering(CLASS_NAME, "openDialogModeAsync");
        logger.info("openDialogModeAsync()");

        try {
            assertNotDisposed();

            backend.openDialogModeAsync(openIfUsed);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".openDialogModeAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "openDialogModeAsync");
    }

    /**
     * Closes the dialog on the PIN pad
     * @throws TimException
     */
    public void closeDialogMode() throws TimException
    {
        logger.entering(CLASS_NAME, "closeDialogMode");
        logger.info("closeDialogMode()");

        try {
            assertNotDisposed();

            backend.closeDialogMode();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".closeDialogMode() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "closeDialogMode");
    }

    /**
     * Closes the dialog on the PIN pad
     * This command is intended for asynchronous use only.
     * @throws TimException
     */
    public void closeDialogModeAsync() throws TimException
    {
        logger.entering(CLASS_NAME, "closeDialogModeAsync");
        logger.info("closeDialogModeAsync()");

        try {
            assertNotDisposed();

            backend.closeDialogModeAsync();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".closeDialogModeAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "closeDialogModeAsync");
    }

    /**
     * Takes and returns a signature on the terminal
     * @param dialog parameters for the signature.
     * @return signature taken on the terminal
     * @throws TimException
     */
    public ShowSignatureCaptureResponse showSignatureCapture(ShowSignatureCaptureRequest dialog) throws TimException
    {
        logger.entering(CLASS_NAME, "showSignatureCapture", dialog);
        logger.info("showSignatureCapture(" + dialog + ")");

        ShowSignatureCaptureResponse response = null;
        try {
            assertNotDisposed();

            response = backend.showSignatureCapture(dialog);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".showSignatureCapture() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "showSignatureCapture", response);
        return response;
    }

    /**
     * Takes and returns a signature on the terminal
     * This command is intended for asynchronous use only.
     * @param dialog parameters for the signature.
     * @throws TimException
     */
    public void showSignatureCaptureAsync(ShowSignatureCaptureRequest dialog) throws TimException
    {
        logger.entering(CLASS_NAME, "showSignatureCaptureAsync", dialog);
        logger.info("showSignatureCaptureAsync(" + dialog + ")");

        try {
            assertNotDisposed();

            backend.showSignatureCaptureAsync(dialog);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".showSignatureCaptureAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "showSignatureCaptureAsync");
    }


    /**
     * Shows a (generic) dialog on the PIN pad.
     * @param dialog parameters for the dialog to be shown
     * @return the dialog response
     * @throws TimException
     */
    public ShowDialogResponse showDialog(ShowDialogRequest dialog) throws TimException
    {
        logger.entering(CLASS_NAME, "showDialog", dialog);
        logger.info("showDialog(" + dialog + ")");

        ShowDialogResponse response = null;
        try {
            assertNotDisposed();

            response = backend.showDialog(dialog);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".showDialog() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "showDialog", response);
        return response;
    }

    /**
     * Shows a (generic) dialog on the PIN pad.
     * This command is intended for asynchronous use only.
     * @param dialog parameters for the dialog to be shown
     * @throws TimException
     */
    public void showDialogAsync(ShowDialogRequest dialog) throws TimException
    {
        logger.entering(CLASS_NAME, "showDialogAsync", dialog);
        logger.info("showDialogAsync(" + dialog + ")");

        try {
            assertNotDisposed();

            backend.showDialogAsync(dialog);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".showDialogAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "showDialogAsync");
    }

    /**
     * Send one or more card specific commands.
     * @param commands List of card commands
     * @return List of card commands responses
     * @throws TimException
     */
    public List<CommandResponse> sendCardCommand(List<CommandRequest> commands) throws TimException
    {
        logger.entering(CLASS_NAME, "sendCardCommand", commands);
        logger.info("sendCardCommand(" + commands + ")");

        List<CommandResponse> response = null;
        try {
            assertNotDisposed();

            response = backend.sendCardCommand(commands);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".sendCardCommand() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "sendCardCommand", response);
        return response;
    }

    /**
     * Send one or more card specific commands.
     * This command is intended for asynchronous use only.
     * @param commands List of card commands
     * @throws TimException
     */
    public void sendCardCommandAsync(List<CommandRequest> commands) throws TimException
    {
        logger.entering(CLASS_NAME, "sendCardCommandAsync", commands);
        logger.info("sendCardCommandAsync(" + commands + ")");

        try {
            assertNotDisposed();

            backend.sendCardCommandAsync(commands);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".sendCardCommandAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "sendCardCommandAsync");
    }

    /**
     * Prints text on the terminal
     * @param textToPrint Text for printing
     * @throws TimException
     */
    public void printOnTerminal(String textToPrint) throws TimException
    {
        logger.entering(CLASS_NAME, "printOnTerminal", textToPrint);
        logger.info("printOnTerminal(" + textToPrint + ")");

        try {
            assertNotDisposed();

            backend.printOnTerminal(textToPrint);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".printOnTerminal() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "printOnTerminal");
    }

    /**
     * Prints text on the terminal
     * This command is intended for asynchronous use only.
     * @param textToPrint Text for printing
     * @throws TimException
     */
    public void printOnTerminalAsync(String textToPrint) throws TimException
    {
        logger.entering(CLASS_NAME, "printOnTerminalAsync", textToPrint);
        logger.info("printOnTerminalAsync(" + textToPrint + ")");

        try {
            assertNotDisposed();

            backend.printOnTerminalAsync(textToPrint);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".printOnTerminalAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "printOnTerminalAsync");
    }

    /**
     * Reads the current balance of the card
     * @return the balance inquiry response
     * @throws TimException
     */
    public BalanceInquiryResponse balanceInquiry() throws TimException {
        logger.entering(CLASS_NAME, "balanceInquiry");
        logger.info("balanceInquiry()");

        BalanceInquiryResponse response = null;
        try {
            assertNotDisposed();

            response = backend.balanceInquiry();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".balanceInquiry() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "balanceInquiry", response);
        return response;
    }

    /**
     * Reads the current balance of the card
     * This command is intended for asynchronous use only.
     * @throws TimException
     */
    public void balanceInquiryAsync() throws TimException {
        logger.entering(CLASS_NAME, "balanceInquiryAsync");
        logger.info("balanceInquiryAsync()");

        try {
            assertNotDisposed();

            backend.balanceInquiryAsync();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".balanceInquiryAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "balanceInquiryAsync");
    }

    /**
     * Requests the alias of a card.
     * @param cardId Card ID
     * @return Alias string
     * @throws TimException
     */
    public String requestAlias(String cardId) throws TimException {
        logger.entering(CLASS_NAME, "requestAlias", cardId);
        logger.info("requestAlias(" + cardId + ")");

        String response = null;
        try {
            assertNotDisposed();

            response = backend.requestAlias(cardId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".requestAlias() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "requestAlias", response);
        return response;
    }

    /**
     * Requests the alias of a card.
     * This command is intended for asynchronous use only.
     * @param cardId Card ID
     * @throws TimException
     */
    public void requestAliasAsync(String cardId) throws TimException {
        logger.entering(CLASS_NAME, "requestAliasAsync", cardId);
        logger.info("requestAliasAsync(" + cardId + ")");

        try {
            assertNotDisposed();

            backend.requestAliasAsync(cardId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".requestAliasAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "requestAliasAsync");
    }

    /**
     * Runs a device maintenance of the given type.
     * @param type The type of maintenance requested.
     * @throws TimException
     */
    public void deviceMaintenance(MaintenanceType type) throws TimException {
        logger.entering(CLASS_NAME, "deviceMaintenance", type);
        logger.info("deviceMaintenance(" + type + ")");

        try {
            assertNotDisposed();

            backend.deviceMaintenance(type);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".deviceMaintenance() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "deviceMaintenance");
    }

    /**
     * Runs a device maintenance of the given type.
     * This command is intended for asynchronous use only.
     * @param type The type of maintenance requested.
     * @throws TimException
     */
    public void deviceMaintenanceAsync(MaintenanceType type) throws TimException {
        logger.entering(CLASS_NAME, "deviceMaintenanceAsync", type);
        logger.info("deviceMaintenanceAsync(" + type + ")");

        try {
            assertNotDisposed();

            backend.deviceMaintenanceAsync(type);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".deviceMaintenanceAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "deviceMaintenanceAsync");
    }


    /**
     * Takes a screenshot of the terminal screen.
     * @throws TimException
     */
    public void screenshot() throws TimException {
        logger.entering(CLASS_NAME, "screenshot");
        logger.info("screenshot()");

        try {
            assertNotDisposed();

            backend.screenshot();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".screenshot() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "screenshot");
    }

    /**
     * Gets information about supported mobile issuers for top-up
     * @return List of the mobile top-up values
     * @throws TimException
     */
    public List<MobileTopupValue> mobileTopupIssuerInfo() throws TimException {
        logger.entering(CLASS_NAME, "mobileTopupIssuerInfo");
        logger.info("mobileTopupIssuerInfo()");

        List<MobileTopupValue> listOfMobileTopupValue = null;
        try {
            assertNotDisposed();

            listOfMobileTopupValue = backend.mobileTopupIssuerInfo();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".mobileTopupIssuerInfo() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "mobileTopupIssuerInfo");
        return listOfMobileTopupValue;
    }

    /**
     * Gets information about supported mobile issuers for top-up.
     * This command is intended for asynchronous use only.
     * @throws TimException
     */
    public void mobileTopupIssuerInfoAsync() throws TimException {
        logger.entering(CLASS_NAME, "mobileTopupIssuerInfoAsync");
        logger.info("mobileTopupIssuerInfoAsync()");

        try {
            assertNotDisposed();

            backend.mobileTopupIssuerInfoAsync();
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".mobileTopupIssuerInfoAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "mobileTopupIssuerInfoAsync");
    }

    /**
     * Top-up mobile wallet
     * @param mobileTopupTransactionType Type of transaction to perform
     * @param mobileTopupIssuer Issuer for mobile top-up
     * @param amount Amount to top-up
     * @return Mobile top-up data
     * @throws TimException
     */
    public MobileTopupData mobileTopup(MobileTopupType mobileTopupTransactionType, String mobileTopupIssuer, Amount amount) throws TimException {
        logger.entering(CLASS_NAME, "mobileTopup(TransactionType,String,Amount)");
        logger.info("mobileTopup(TransactionType,String,Amount)");

        MobileTopupData response = null;
        // Wraps the issuer and the single amount in a new MobileTopupValue, so both mobileTopup
        // forms reach the same backend call.
        MobileTopupValue mobileTopupValue = new MobileTopupValue();
        mobileTopupValue.setIssuerName(mobileTopupIssuer);
        // Adds to the list returned by getAmount. That list must exist on a fresh
        // MobileTopupValue.
        mobileTopupValue.getAmount().add(amount);

        try {
            assertNotDisposed();

            response = backend.mobileTopup(mobileTopupTransactionType, mobileTopupValue);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".mobileTopup(TransactionType,String,Amount) exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "mobileTopup(TransactionType,String,Amount)");
        return response;
    }

    /**
     * Top-up mobile wallet
     * @param mobileTopupTransactionType Type of transaction to perform
     * @param mobileTopupValue Top-up value
     * @return Mobile top-up data
     * @throws TimException
     */
    public MobileTopupData mobileTopup(MobileTopupType mobileTopupTransactionType, MobileTopupValue mobileTopupValue) throws TimException {
        logger.entering(CLASS_NAME, "mobileTopup(TransactionType,MobileTopupValue)");
        logger.info("mobileTopup(TransactionType,MobileTopupValue)");

        MobileTopupData response = null;
        try {
            assertNotDisposed();

            response = backend.mobileTopup(mobileTopupTransactionType, mobileTopupValue);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".mobileTopup(TransactionType,MobileTopupValue) exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "mobileTopup(TransactionType,MobileTopupValue)");
        return response;
    }

    /**
     * Top-up mobile wallet
     * This command is intended for asynchronous use only.
     * @param mobileTopupTransactionType Type of transaction to perform
     * @param mobileTopupIssuer Issuer for mobile top-up
     * @param amount Amount to top-up
     * @throws TimException
     */
    public void mobileTopupAsync(MobileTopupType mobileTopupTransactionType, String mobileTopupIssuer, Amount amount) throws TimException {
        logger.entering(CLASS_NAME, "mobileTopup(TransactionType,String,Amount)");
        logger.info("mobileTopup(TransactionType,String,Amount)");

        // Builds the value the same way as the synchronous form. The log names match the
        // synchronous method.
        MobileTopupValue mobileTopupValue = new MobileTopupValue();
        mobileTopupValue.setIssuerName(mobileTopupIssuer);
        mobileTopupValue.getAmount().add(amount);

        try {
            assertNotDisposed();

            backend.mobileTopupAsync(mobileTopupTransactionType, mobileTopupValue);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".mobileTopup(TransactionType,String,Amount) exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "mobileTopup(TransactionType,String,Amount)");
    }

    /**
     * Top-up mobile wallet
     * This command is intended for asynchronous use only.
     * @param mobileTopupTransactionType Type of transaction to perform
     * @param mobileTopupValue Top-up value
     * @throws TimException
     */
    public void mobileTopupAsync(MobileTopupType mobileTopupTransactionType, MobileTopupValue mobileTopupValue) throws TimException {
        logger.entering(CLASS_NAME, "mobileTopup(TransactionType,MobileTopupValue)");
        logger.info("mobileTopup(TransactionType,MobileTopupValue)");

        try {
            assertNotDisposed();

            backend.mobileTopupAsync(mobileTopupTransactionType, mobileTopupValue);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".mobileTopup(TransactionType,MobileTopupValue) exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "mobileTopup(TransactionType,MobileTopupValue)");
    }

    /**
     * @param thirdPartyAppPayload Data to pass to the third party application
     * @throws TimException
     */
    public void thirdPartyAppData(ThirdPartyAppPayload thirdPartyAppPayload) throws TimException {
        logger.entering(CLASS_NAME, "thirdPartyAppData", thirdPartyAppPayload);
        logger.info("thirdPartyAppData()");

        try {
            assertNotDisposed();

            backend.thirdPartyAppData(thirdPartyAppPayload);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".thirdPartyAppData() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "thirdPartyAppData");
    }
    
    /**
     * Age check
     *
     * @param minimumAge the minimum age
     * @return the {@link TransactionInformation} object
     * @throws TimException
     */
    public TransactionInformation ageCheck(long minimumAge) throws TimException {
        logger.entering(CLASS_NAME, "ageCheck(long)", new Object[] {minimumAge});
        // The minimum age appears in the entering record only.
        logger.info("ageCheck(long)");

        TransactionInformation response = null;
        try {
            assertNotDisposed();

            response = backend.ageCheck(minimumAge);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".ageCheck() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "ageCheck()", response);
        return response;
    }
    
    /**
     * Age check
     *
     * @param minimumAge the minimum age
     * @throws TimException
     */
    public void ageCheckAsync(long minimumAge) throws TimException {
        logger.entering(CLASS_NAME, "ageCheckAsync(long)", new Object[] {minimumAge});
        logger.info("ageCheckAsync()");

        try {
            assertNotDisposed();

            backend.ageCheckAsync(minimumAge);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".ageCheckAsync() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "ageCheckAsync()");
    }

    /**
     * Returns true if this terminal supports Dcc.
     *
     * @return true, if supports dcc
     */
    public boolean canDcc() {
        // DCC is only reported when the settings allow it. Once the settings allow it, either
        // payment feature flag is enough. This check reads the settings field directly, so it runs
        // before the disposal check inside getFeatures.
        if (!settings.isDcc()) {
            return false;
        }

        // getFeatures checks disposal, so every can* method throws IllegalStateException once the
        // instance is disposed.
        Features terminalFeatures = this.getFeatures();
        // When the backend has no features yet, support is assumed. Callers get true rather than a
        // refusal.
        if (terminalFeatures == null) {
            return true;
        }

        return terminalFeatures.getPayment().canDcc()
                || terminalFeatures.getPayment().canEp2Dcc();
    }

    /**
     * Returns true if this terminal supports declined receipts.
     *
     * @return true, if supports declined receipts
     */
    public boolean canDeclinedReceipts() {
        Features terminalFeatures = this.getFeatures();
        // Same rule as canDcc: no features means assumed support. Either the plain flag or the EP2
        // flag is enough.
        if (terminalFeatures == null) {
            return true;
        }

        return terminalFeatures.getPayment().canDeclinedReceipts()
                || terminalFeatures.getPayment().canEp2DeclinedReceipts();
    }

    /**
     * Returns true if this terminal supports accessibility.
     *
     * @return true, if supports accessibility
     */
    public boolean canAccessibility() {
        Features terminalFeatures = this.getFeatures();
        // No features means assumed support. Only the payment accessibility flag is read.
        if (terminalFeatures == null) {
            return true;
        }

        return terminalFeatures.getPayment().canAccessibility();
    }

    /**
     * Returns true if this terminal supports receipt suppression.
     *
     * @return true, if supports receipt suppression
     */
    public boolean canReceiptSuppression() {
        Features terminalFeatures = this.getFeatures();
        // No features means assumed support. This flag comes from the SIXml features, not from the
        // payment features.
        if (terminalFeatures == null) {
            return true;
        }

        return terminalFeatures.getSixml().getReceiptSuppressionFlag();
    }

    /**
     * Returns true if this terminal supports multi account selection.
     *
     * @return true, if supports multi account selection
     */
    public boolean canMultiAccountSelection() {
        Features terminalFeatures = this.getFeatures();
        // No features means assumed support. Only the EP2 multi-account flag is read.
        if (terminalFeatures == null) {
            return true;
        }

        return terminalFeatures.getPayment().canEp2MultiAccountSelection();
    }

    /**
     * Determines if the terminal has a software update available.
     *
     * @return true, if has software update
     */
    public boolean hasSwUpdate(){
      // Goes through getTerminalStatus, so it throws IllegalStateException after dispose. A
      // missing status gives false, not an assumed true.
      TerminalStatus terminalStatus = getTerminalStatus();
      if(terminalStatus == null){
        return false;
      }
      return terminalStatus.getSwUpdateAvailable();
    }

  /**
   * Returns the AdditionalInfoItem Text Code for it's position in AdditionalInfoList.
   *
   * null if dataItem is not a Text Code item
   *
   * @param dataItem the data item (Long Number) in AdditionalInfoList
   * @return AdditionalInfoItem 
   */
  public AdditionalInfoItem getItemTextcode(Long dataItem){
    if(dataItem == null){
      return null;
    }
    // intValue keeps only the low 32 bits of the Long. So 4294967395 (2^32 + 99) is treated like
    // 99 and maps to REPLACEMENT_CAR. Values outside 99 to 111 give null.
    switch(dataItem.intValue()){
      case 99: return AdditionalInfoItem.REPLACEMENT_CAR;
      case 100: return AdditionalInfoItem.MILEAGE;
      case 101: return AdditionalInfoItem.CAR_NUMBER;
      case 102: return AdditionalInfoItem.DRIVER_CODE;
      case 103: return AdditionalInfoItem.FLEET_ID;
      case 104: return AdditionalInfoItem.ADDITIONAL_INFORMATION;
      case 105: return AdditionalInfoItem.EMPLOYEE_NO;
      case 106: return AdditionalInfoItem.COST_CENTER;
      case 107: return AdditionalInfoItem.PROJECT_NO;
      case 108: return AdditionalInfoItem.LICENSE_PLATE;
      case 109: return AdditionalInfoItem.REFERENCE;
      case 110: return AdditionalInfoItem.UNENCRYPTED_ID_NO;
      case 111: return AdditionalInfoItem.WORK_ORDER_PO_NO;
      default: return null;
    }
  }

  /**
   * Returns an additional info item description of the text code.
   * 
   * "" if the item is not a Text Code item
   *
   * @param item the additional info item
   * @return the description
   */
  public String getItemTextcodeDescription(AdditionalInfoItem item){
    // A null item and any item outside the text-code set both give the empty string, never null.
    if(item == null){
      return "";
    }else{
      switch(item){
        // The "\\n" in this literal is a backslash followed by the letter n, not a line break. Any
        // line break in the prompt depends on whoever shows the text.
        case REPLACEMENT_CAR: return "Replacement car? \\n0: No, 1: Yes + OK";
        case MILEAGE: return "Enter Mileage + OK";
        case CAR_NUMBER: return "Enter your car number + OK";
        case DRIVER_CODE: return "Enter drivercode + OK";
        case FLEET_ID: return "Enter fleet ID + OK";
        case ADDITIONAL_INFORMATION: return "Enter additional information + OK";
        case EMPLOYEE_NO: return "Enter employee no + OK";
        case COST_CENTER: return "Enter cost center + OK";
        case PROJECT_NO: return "Enter project no + OK";
        case LICENSE_PLATE: return "Enter license plate + OK";
        case REFERENCE: return "Enter reference no + OK";
        case UNENCRYPTED_ID_NO: return "Enter user ID + OK";
        case WORK_ORDER_PO_NO: return "Enter work order PO no + OK";
        default: return "";
      }
    }
  }

    /**
     * Convert a four part receivedTransReference with type "4" to the legacy form.
     * The fourth part must be longer than 16 and at most 27 characters; its first 16 characters are dropped.
     *
     * @param transRef The receivedTransReference from the TransactionResponse as a String
     *
     * @return The converted String in the form %s:%s:1:%s, or the input unchanged
     */
    public static String convertSIXTransRefToLegacy(String transRef) {
        // String.split drops trailing empty parts, so "A:B:4:" yields three parts and is returned
        // as is. A null reference throws NullPointerException here.
        String[] parts = transRef.split(":");

        // Converts only when there are exactly four parts, the third is "4" and the fourth is 17
        // to 27 characters long. Those characters are cut to the 1 to 11 that follow the first 16.
        // For example, "A:B:4:" followed by 20 characters becomes "A:B:1:" followed by the last 4
        // of them. Any other input comes back unchanged.
        if (parts.length == 4 && parts[2].equals("4") && parts[3].length() > 16 && parts[3].length()-16 <= 11) {
            // The third part is always rewritten to "1". The first two parts are carried over
            // unchanged.
            transRef = String.format("%s:%s:1:%s", parts[0], parts[1], parts[3].substring(16));
        }
        return transRef;
    }


    /**
     * Add a terminal listener to this instance
     * @param listener TerminalListener object to add
     */
    public void addListener(TerminalListener listener) {
        logger.entering(CLASS_NAME, "addListener", listener);
        logger.info("addListener(" + listener + ")");

        try {
            assertNotDisposed();

            backend.addListener(listener);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".addListener() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "addListener");
    }


    /**
     * Remove a terminal listener from this instance
     * @param listener  TerminalListener object to remove
     */
    public void removeListener(TerminalListener listener) {
        logger.entering(CLASS_NAME, "removeListener", listener);
        logger.info("removeListener(" + listener + ")");

        try {
            assertNotDisposed();

            backend.removeListener(listener);
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + ".removeListener() exception", e);
            throw e;
        }
        logger.exiting(CLASS_NAME, "removeListener");
    }

    /*===========================================================================================================*/
    /*
     * =====    SERIALIZE    =====
     */


    protected TimSavedState createSavedState() {
        assertNotDisposed("createSaveState");
        // Children are added under fixed names. The constructor reads them back by those names:
        // posId, userId, ecrData, merchantOptions, customerData, transactionData and
        // accessibilityOptionList.
        TimSavedState savedState = new TimSavedState("terminal");
        if (backend != null) {
            // The backend writes its own child state. The constructor finds that state by the
            // backend's name, either "backendRouting" or "backendSixml", or passes the whole state
            // on for NONE mode.
            savedState.addSavedState(backend.createSavedState());
        }
        savedState.addString("posId", posId);
        savedState.addInteger("userId", userId);
        TimSavedState ecrDataSavedState = new TimSavedState("ecrData");
        for (EcrInfo entry : ecrData) {
            ecrDataSavedState.addSavedState(entry.createSavedState());
        }
        savedState.addSavedState(ecrDataSavedState);
        TimSavedState merchantOptionsSavedState = new TimSavedState("merchantOptions");
        for (MerchantOption entry : merchantOptions) {
            merchantOptionsSavedState.addSavedState(entry.createSavedState());
        }
        savedState.addSavedState(merchantOptionsSavedState);
        TimSavedState customerDataSavedState = new TimSavedState("customerData");
        for (Map.Entry<CustomerDataType, String> entry : customerData.entrySet()) {
            // Each entry uses the same name "customerData" as its container, because the
            // constructor loads entries with allSavedState("customerData").
            TimSavedState entryState = new TimSavedState("customerData");
            // The key is stored as an enum, and the constructor reads it back with getEnum against
            // CustomerDataType.
            entryState.addEnum("key", entry.getKey());
            entryState.addString("value", entry.getValue());
            customerDataSavedState.addSavedState(entryState);
        }
        savedState.addSavedState(customerDataSavedState);
        // transactionData and accessibilityOptionList are always set by the constructor. A setter
        // call with null would make this line throw.
        savedState.addSavedState(transactionData.createSavedState());
        savedState.addSavedState(accessibilityOptionList.createSavedState());
        return savedState;
    }


    /*===========================================================================================================*/
    @Override
    public String toString() {
        // Throws after dispose, including when the instance is only concatenated into a log
        // message.
        assertNotDisposed("toString");
        return "Terminal[" + hashCode() + "]";
    }

    // ---------------------------------------- private methods ----------------------------------------

    private void initLogging(TerminalSettings terminalSettings) {
        String logDirectory = terminalSettings.getLogDir();
        int retainFileCount = terminalSettings.getLogRetainFileCount();

        // The logger name contains the class name and the identity hash in hex, giving each
        // instance its own logger. Two instances with equal hashes would share a logger.
        logger = Logger.getLogger(String.format("%s@%x", getClass().getName(), hashCode()));
        // INFO is fixed here and is not taken from the settings.
        logger.setLevel(Level.INFO);

        // An empty log directory or a retain count of 0 turns file logging off. The logger still
        // passes records to its parent handlers.
        if (logDirectory.isEmpty() || retainFileCount == 0) {
            return;
        }

        try {
            String newFileHeader =
                            "TimApiBuildInfo: Version='" + Terminal.getBuildInfo().getProperty("buildVersion") + "' Date='" + Terminal.getBuildInfo().getProperty("buildDate") + "'\n" +
                            "JavaInfo: " +
                            "version='" + System.getProperty("java.version") + "' " +
                            "vm.name='"  + System.getProperty("java.vm.name") + "' " +
                            "vm.version='"  + System.getProperty("java.vm.version") + "' " +
                            "runtime.name='"  + System.getProperty("java.runtime.name") + "' " +
                            "runtime.version='"  + System.getProperty("java.runtime.version") + "'" +
                            "\n" + "settings=" + terminalSettings;

            // Logger.getLogger returns an existing logger when the name is already known. Clearing
            // the old handlers stops records from being written twice.
            while (logger.getHandlers().length > 0) {
                logger.removeHandler(logger.getHandlers()[0]);
            }

            String filePrefix = "TimApi-";
            switch (terminalSettings.getConnectionMode()) {
                case PCL:
                    filePrefix += "-pcl-";
                    break;
                case INTENT:
                    filePrefix += "-intent-";
                    break;
                case BROADCAST:
                    filePrefix += terminalSettings.getTerminalId() + "-";
                    break;
                case ON_FIX_IP:
                    if (terminalSettings.isConnectionListen()) {
                        // Every non-alphanumeric character becomes "_" so the address is usable in
                        // a file name.
                        filePrefix += terminalSettings.getConnectionListenIPString().replaceAll("[^a-zA-Z0-9]", "_") + "-";
                    } else {
                        filePrefix += terminalSettings.getConnectionIPString().replaceAll("[^a-zA-Z0-9]", "_") + "-";
                    }
                    break;
                case NONE:
                    // Includes the Saferpay terminal ID. A null ID appears as the text "null".
                    filePrefix += "-none-" + terminalSettings.getSaferpayTerminalId() + "-";
                    break;
                default:
                    break;
            }

            // Any exception in this block, including ClassNotFoundException from the probe below,
            // selects the older rotation handler.
            try {
                //Java 7
                Class.forName("java.nio.file.Files");
                FileRotationHandler logHandler = new FileRotationHandler(logDirectory, filePrefix, null);
                logHandler.setRetainFileCount(retainFileCount);
                logHandler.setFileCountPerArchive(terminalSettings.getLogFileCountPerArchive());
                logHandler.setRetainArchiveCount(terminalSettings.getLogRetainArchiveCount());
                // The header written at the start of each new file repeats the build, Java and
                // settings details that the constructor also logs.
                logHandler.setNewFileHeader(newFileHeader);
                logger.addHandler(logHandler);
            } catch (Exception e) {
                //Pre Java 7
                FileRotationHandlerDeprecated logHandler = new FileRotationHandlerDeprecated(logDirectory, filePrefix, null);
                logHandler.setRetainFileCount(retainFileCount);
                logHandler.setFileCountPerArchive(terminalSettings.getLogFileCountPerArchive());
                logHandler.setRetainArchiveCount(terminalSettings.getLogRetainArchiveCount());
                logHandler.setNewFileHeader(newFileHeader);
                logger.addHandler(logHandler);

                logger.log(Level.INFO, "Using Deprecated File Rotation Handler");
            }
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Clears the list first, so a repeated call never adds duplicates. The API entry comes first
     * and the OS entry second.
     */
    private void initEcrData() {
        ecrData.clear();
        EcrInfo thisEcrInfo = new EcrInfo();
        thisEcrInfo.setType(EcrInfoType.EFT_API);
        thisEcrInfo.setName("TIM API");
        // The version comes from the build properties and is "?" when those could not be read.
        thisEcrInfo.setVersion(Terminal.getTimApiVersion());
        thisEcrInfo.setArchitecture("Java");
        thisEcrInfo.setManufacturerName("Worldline");
        ecrData.add(thisEcrInfo);

        EcrInfo osEcrInfo = new EcrInfo();
        osEcrInfo.setType(EcrInfoType.OS);
        // OS values come from standard Java system properties.
        osEcrInfo.setName(System.getProperty("os.name"));
        osEcrInfo.setVersion(System.getProperty("os.version"));
        osEcrInfo.setArchitecture(System.getProperty("os.arch"));
        ecrData.add(osEcrInfo);
    }

    /**
     * Default layout: one option per recipient, normal format, width 40 and no print flags.
     * setPrintOptions replaces it as a whole.
     */
    private void initPrintOptions() {
        printOptions.clear();
        printOptions.add(new PrintOption(Recipient.MERCHANT, PrintFormat.NORMAL, 40, EnumSet.noneOf(PrintFlag.class)));
        printOptions.add(new PrintOption(Recipient.CARDHOLDER, PrintFormat.NORMAL, 40, EnumSet.noneOf(PrintFlag.class)));
    }

    /**
     * Does not log. Each caller logs in its own catch block.
     */
    private void assertNotDisposed() {
        if (isDisposed) {
            throw new IllegalStateException("Terminal instance has been disposed");
        }
    }

    /**
     * Used by getters and setters that have no catch block of their own. It logs the failure at
     * SEVERE under the caller's name before rethrowing.
     */
    private void assertNotDisposed(String callerMethodName) {
        if (!isDisposed) {
            return;
        }
        try {
            throw new IllegalStateException("Terminal instance has been disposed");
        } catch (Exception e) {
            logger.log(Level.SEVERE, CLASS_NAME + "." + callerMethodName + "() exception", e);
            throw e;
        }
    }

    /**
     * Loads the build properties once and caches them in a static field for every instance.
     */
    private static Properties getBuildInfo()
    {
        if (Terminal.buildInfo == null)
        {
            Terminal.buildInfo = new Properties();
            try
            {
                Terminal.buildInfo.load(Terminal.class.getResourceAsStream("/resources/buildInfo.properties"));
            }
            catch (IOException | NullPointerException e)
            {
                // A read failure or a missing resource leaves "?" for both values, so the log and
                // version strings still build.
                Terminal.buildInfo.setProperty("buildVersion", "?");
                Terminal.buildInfo.setProperty("buildDate", "?");
            }
        }
        return Terminal.buildInfo;
    }
}
