package com.velneria.timapi.constants;

/**
 * Resultcode
 */
public enum ResultCode {
    /**
     * OK.
     */
    OK,

    // 0001 – 1399 API-interface
    /**
     * API, cancelled by ECR.
     */
    API_CANCEL_ECR,
    /**
     * API, received invalid or faulty answer.
     */
    API_INVALID_ANSWER,
    /**
     * API, feature has been disabled by the LPP.
     */
    API_DISABLED_FEATURE,
    /**
     * API, request not allowed in present terminal state.
     */
    API_FUNCTION_DISALLOWED,
    /**
     * API, persistency problem due to disabled FX.
     */
    API_PERSISTENCY_PROBLEM,
    /**
     * API, server did not respond on callback.
     */
    API_CONNECT_FAIL_SERVER,
    /**
     * API, terminal did not respond on callback.
     */
    API_CONNECT_FAIL_TERMINAL,
    /**
     * API, callback connection to server lost.
     */
    API_CONNECTION_LOST_SERVER,
    /**
     * API, callback connection to terminal lost.
     */
    API_CONNECTION_LOST_TERMINAL,
    /**
     * API, ethernet connection lost, e.g. connection was lost for about 30 seconds.
     */
    ETHERNET_DISCONNECTED,
    /**
     * API, USB/RS232 connection lost, e.g. timeout for receiving character below 1.5 times the time of one character.
     */
    RS232_DISCONNECTED,
    /**
     * API, server did not answer in a certain period of time.
     */
    API_TIMEOUT_SERVER,
    /**
     * API, terminal did not answer in a certain period of time.
     */
    API_TIMEOUT_TERMINAL,

    // 1400 – 2999 TIM protocol
    /**
     * API, ECR did not answer in a certain period of time.
     */
    TIM_TIMEOUT_ECR,
    /**
     * TIM, connection to payment host not possible.
     */
    TIM_CONNECT_FAIL_PAYMENT_HOST,
    /**
     * TIM, connection to payment host lost.
     */
    TIM_CONNECTION_LOST_PAYMENT_HOST,
    /**
     * API and TIM, timeout for receiving character below 1.5 times the time of one character.
     */
    TIM_TIMEOUT_ANSWER_RS232,
    /**
     * TIM, communication failure with payment terminal.
     */
    TIM_COMMUNICATION_FAILURE,
    /**
     * TIM, last configuration process failed.
     */
    TIM_CONFIG_FAILURE,
    /**
     * TIM, initialisation failed.
     */
    TIM_INIT_FAILURE,
    /**
     * TIM, payment host outcome unknown because of communication problems.
     */
    HOST_TIMEOUT_OUTCOME_UNKNOWN,
    /**
     * ThirdParty, third party application (e.g. Linkly slave) not available or available in unexpected version
     */
    THIRD_PARTY_APP_NOT_AVAILABLE,

    // 3000 – 3999 API-Server (LPP)
    /**
     * [API-Server] A requested away f_ref, POIRID or ID_SRC more than 2 days in the past or larger than 9 digits.
     */
    UNSUPPORTED_REFERENCE_AGE,
    /**
     * API, server received invalid answer from terminal.
     */
    SERVER_INVALID_ANSWER,
    /**
     * API, server received request from terminal without needed support for normal processing.
     */
    SERVER_INVALID_REQUEST,
    /**
     * API, feature has explicitly been disabled in LPP
     */
    SERVER_DISABLED_FEATURE,
    /**
     * API, invalid application state, persistency not possible
     */
    SERVER_PERSISTENCY_PROBLEM,
    /**
     * API, terminal did not respond on callback
     */
    SERVER_CONNECT_FAIL_TERMINAL,
    /**
     * API, callback connection to terminal lost
     */
    SERVER_CONNECTION_LOST_TERMINAL,
    /**
     * API, terminal did not answer in a certain period of time
     */
    SERVER_TIMEOUT_TERMINAL,

    // 4000 – 4799 terminal API & TIM
    /**
     * Terminal, configured card reader (contactless) not existing or not working
     */
    CCR_UNAVAILABLE,
    /**
     * Terminal, configured card reader (magnetic stripe) not existing or not working
     */
    MCR_UNAVAILABLE,
    /**
     * Terminal, configured card reader (NFC) not existing or not working
     */
    NFC_UNAVAILABLE,
    /**
     * Terminal, display
     */
    DISPLAY_UNAVAILABLE,
    /**
     * Terminal, configured PIN pad not existing or not working
     */
    PIN_PAD_UNAVAILABLE,
    /**
     * Terminal, requested RS232 not available
     */
    RS232_UNAVAILABLE,
    /**
     * Terminal, requested RS232 not configured
     */
    RS232_NOT_CONFIGURED,
    /**
     * Terminal, SW installation failed
     */
    SW_INSTALLATION_FAILED,
    /**
     * Terminal, offered SW version not permitted for given conditions
     */
    SW_VERSION_NOT_SUITABLE,
    /**
     * Terminal, authentication of SW failed
     */
    SW_AUTHENTICATION_FAILED,

    // 4800 – 5999: card reader
    /**
     * Card reader, error when accessing CCR
     */
    CARD_READER_ERROR_CCR,
    /**
     * Card reader, error when accessing MCR.
     */
    CARD_READER_ERROR_MCR,
    /**
     * Card reader, error when accessing NFC.
     */
    CARD_READER_ERROR_NFC,
    /**
     * Card, error with CCR card
     */
    CARD_ERROR_CCR,
    /**
     * Card, error with MCR card
     */
    CARD_ERROR_MCR,
    /**
     * Card, error with NFC card
     */
    CARD_ERROR_NFC,
    /**
     * Card may have been inserted in wrong direction. Please re-insert card in proper direction.
     */
    CARD_READ_ERROR,
    /**
     * No card inserted / presented for too long time.
     */
    CARD_READ_TIMEOUT,
    /**
     * No card inserted for too long time.
     */
    CARD_INSERTION_TIMEOUT,
    /**
     * Card, secret keys have been lost (EMV spec., remote access only)
     */
    CARD_READER_KEYS_LOST,
    /**
     * Card, security check error (EMV spec., remote access only)
     */
    CARD_READER_SECURITY_ERROR,
    /**
     * Card, card timeout error (EMV spec., remote access only)
     */
    CARD_TIMEOUT,
    /**
     * Card, card track data not readable for this application which can expect only certain ISO format.
     */
    CARD_NOT_READABLE,
    /**
     * Card, Cannot complete requested application as card does not provide the requested data.
     */
    CARD_INVALID_DATA,
    /**
     * Card, requested function not found on chip card (EMV spec., remote access only).
     */
    CARD_FUNCTION_NOT_FOUND,
    /**
     * Card, denial of requested chip function by card (EMV spec., remote access only)
     */
    CARD_FUNCTION_NOT_ALLOWED,
    /**
     * Card, card is present in card reader although it was expected to be absent (EMV spec., remote access only)
     */
    CARD_UNEXPECTEDLY_PRESENT_IN_READER,

    // 6000 – 6999: pin pad
    /**
     * Pin pad, security error (EMV spec., remote access only)
     */
    PIN_PAD_SECURITY_ERROR,
    /**
     * Pin pad, pin pad has been illegally tampered with in the field by trusted service or selected at random.
     */
    PIN_PAD_TAMPERED,
    /**
     * deprecated use PIN_PAD_TAMPERED instead
     */
    PIN_PAD_KEYS_LOST,
    /**
     * Serial number of pin pad does not match configuration.
     */
    SERIAL_NUMBER_MISMATCH,

    // 7000 – 7999: cardholder
    /**
     * Cardholder has pressed Cancel or stop button (EMV spec., remote access only).
     */
    CARDHOLDER_STOP,
    /**
     * Cardholder has activated timeout (EMV spec., remote access only).
     */
    CARDHOLDER_TIMEOUT,
    /**
     * Card has been removed before the transaction could be closed properly.
     */
    CARD_REMOVED,

    // 8000 – 8199: SIXML
    /**
     * SIXML, the transaction failed due to a general problem.
     */
    SIXML_GENERAL_ERROR,
    /**
     * SIXML, invalid REQUEST.
     */
    SIXML_INVALID_REQUEST,
    /**
     * SIXML, cashier who placed order is currently not logged in
     */
    SIXML_WRONG_CASHIER,
    /**
     * SIXML, ECR was not registered or has been registered with another ECR-ID
     */
    SIXML_WRONG_ECR_ID,
    /**
     * SIXML, TIM reference number unknown or owned by another ECR.
     */
    SIXML_UNKNOWN_REFERENCE_NUMBER,
    /**
     * SIXML, request not allowed in this TIM state.
     */
    SIXML_WRONG_STATE,

    // 8200 – 8699: agent / controller
    /**
     * Request has been rejected because another controller is using the device and running a transaction (i.e. having a reference to transaction manager).
     */
    BUSY_OTHER_CONTROLLER,
    /**
     * Request is not allowed in maintenance state.
     */
    BUSY_MAINTENANCE,
    /**
     * Request pending, try again.
     */
    REQUEST_PENDING,
    /**
     * SIXML, data element or flag in request is not supported by TIM.
     */
    SIXML_UNSUPPORTED_REQUEST,
    /**
     * SIXML, terminal wake up failure, no power saving
     */
    TERMINAL_WAKEUP_FAILURE,

    // 8700 – 8900: request (reasons for failures, exactly like call reason & event reason in LPP terminal directory)
    /**
     * SIXML, none of the combinations card + POS entry mode + KAC is supported
     */
    TRX_NO_COMMON_APPLICATIONS,
    /**
     * SIXML, the amount of the transaction exceeds the limits set for this card.
     */
    TRX_LIMIT_EXCEEDED,
    /**
     * EMV only: The amount of the transaction exceeds the limit set for using this particular cardholder verification method.
     */
    TRX_NO_COMMON_CVM,
    /**
     * EMV, declined because card applied offline data authentication failed
     */
    DECLINED_CVM_FAILED,
    /**
     * SIXML, referral as reaction to services received from the terminal
     */
    TRX_REFERRAL,
    /**
     * SIXML, received invalid authorisation response from payment host.
     */
    TRX_INVALID_AUTH_RESPONSE,
    /**
     * SIXML, transaction declined due to unspecified reason.
     */
    DECLINED_GENERIC,
    /**
     * SIXML only: Debit card declined due to insufficient balance.
     */
    DECLINED_SALDO_TOO_LOW,
    /**
     * SIXML / EMV: PIN was wrong.
     */
    DECLINED_WRONG_PIN,
    /**
     * SIXML only: card is blocked, transaction declined.
     */
    DECLINED_CARD_BLOCKED,
    /**
     * EMV, security issue between chip and payment host (both AC are declined)
     */
    DECLINED_SECURITY_ISSUE,
    /**
     * EMV, card do not allow for the commercial activity, AC are not necessary
     */
    DECLINED_USAGE_CONTROL,
    /**
     * EMV, double transaction is not allowed for the card application.
     */
    DECLINED_DOUBLE_TRANSACTION,
    /**
     * EMV, generic declined because authorisation was declined and first AC was declined.
     */
    DECLINED_GENERIC_FIRST_AC,
    /**
     * EMV, generic declined because authorisation was declined, but first AC was approved and second AC was declined.
     */
    DECLINED_GENERIC_SECOND_AC,
    /**
     * should not occur, unspecified reason: transaction log may be corrupt.
     */
    TRX_COMMIT_TIMEOUT,
    /**
     * should not occur, unspecified reason: transaction log may be corrupt.
     */
    TRX_ROLLBACK_IMPOSSIBLE,
    /**
     * Requested cashback amount below value allowed by configuration.
     */
    CASHBACK_AMOUNT_TOO_LOW,
    /**
     * Requested cashback amount above value allowed by configuration.
     */
    CASHBACK_AMOUNT_TOO_HIGH,
    /**
     * Basket entered by customer was declined: missing basket data or basket does not meet requirements.
     */
    BASKET_DECLINED,
    /**
     * NHT: number of transactions of the authorisation group exceeded
     */
    NO_TRX_IN_GROUP_EXCEEDED,
    /**
     * SIXML: unsupported characters in present message.
     */
    UNSUPPORTED_CHARACTERS_IN_MESSAGE,
    /**
     * Loyalty in pending mode, transaction not completed.
     */
    LOYALTY_CHECK_IN_PENDING,

    // 10050 – 10299: ORS (see spec. “ORS CONDITIONS EMVCO” for details)
    /**
     * EMVCO (ORS requirement 10096), card error (e.g. DE13 “Unable to go online “, DE9 “Offline declined by the application based on the terminal parameters” e.g. offline limit, DE31 “Card read error”)
     */
    DECLINED_CARD_ERROR,
    /**
     * EMVCO (ORS requirement 10097), expired card (Java Card is returning a “generic error” during an attempt to select the applicatio)
     */
    DECLINED_CARD_EXPIRED,
    /**
     * EMVCO (ORS requirement 10098), transaction must not take place (e.g. DE9 “Offline declined by the application based on the terminal parameters” e.g. Currency code or Country code mismatch)
     */
    DECLINED_TRX_INVALID,
    /**
     * EMVCO (ORS requirement 10099), problems with the host, asking the cardholder to proceed later on (e.g. DE15 “After online”, DE25 “Not able to online: normal host timeout”, DE22 “After online: service is not allowed”).
     */
    DECLINED_TRY_LATER,
    /**
     * EMVCO (ORS requirement 10100), card might don't have the application to perform the transactio).
     */
    DECLINED_TRY_ANOTHER_INTERFACE,

    // 10400 – 10999: authorisation
    /**
     * Authorisation decline: invalid merchant.
     */
    DECLINED_INVALID_MERCHANT,
    /**
     * Authorisation decline: restricted card.
     */
    DECLINED_RESTRICTION_DECLINED,
    /**
     * Authorisation decline: wrong currency.
     */
    DECLINED_WRONG_CURRENCY,
    /**
     * Authorisation decline: autoreversal pending.
     */
    DECLINED_AUTOREVERSAL_PENDING,
    /**
     * Authorisation decline: wrong card number
     */
    DECLINED_WRONG_CARD_NUMBER,
    /**
     * Authorisation decline: wrong card expiry data
     */
    DECLINED_WRONG_CARD_EXPIRY_DATE,
    /**
     * Authorisation decline: retry temporarily unavailable
     */
    DECLINED_RETRY_TEMPORARY_UNAVAILABLE,
    /**
     * Authorisation decline: service not allowed
     */
    DECLINED_SERVICE_NOT_ALLOWED,
    /**
     * Authorisation decline: cardholder information issue
     */
    DECLINED_CARDHOLDER_INFORMATION_ISSUE,

    // 11000 – 11999: authorique referral
    /**
     * Referral declined: wrong authorisation code.
     */
    DECLINED_REFERRAL_WRONG_AUTH_CODE,
    /**
     * Referral declined: wrong amount
     */
    DECLINED_REFERRAL_WRONG_AMOUNT,
    /**
     * Referral declined: unspecified reason.
     */
    DECLINED_REFERRAL_OTHER_REASON,

    // 12000 – 12999: authorique capture card
    /**
     * Declined capture card generic
     */
    DECLINED_CAPTURE_CARD_GENERIC,
    /**
     * Declined capture card info to client
     */
    DECLINED_CAPTURE_CARD_INFO_TO_CLIENT,
    /**
     * Declined capture card order to client
     */
    DECLINED_CAPTURE_CARD_ORDER_TO_CLIENT,
    /**
     * Declined capture card timeout removing card
     */
    DECLINED_CAPTURE_CARD_TIMEOUT_REMOVING_CARD,

    // 13000 – 13999: authorique various
    /**
     * Request not allowed / not supported.
     */
    DECLINED_NOT_SUPPORTED,
    /**
     * Value requested is out of the range provided in the context (tip, refund, basket amount).
     */
    VALUE_OUT_OF_RANGE_IN_THIS_CONTEXT,
    /**
     * Voucher type not available for given card type.
     */
    VOUCHER_TYPE_NOT_AVAILABLE,
    /**
     * Transaction referenced by given voucher is not matching transaction data.
     */
    TRANSACTION_MISMATCH,
    /**
     * Voucher cannot be reversed or already reversed.
     */
    VOUCHER_CANNOT_BE_REVERSED,
    /**
     * Transaction amount somehow invalid, e.g. amount > refund amount where the amount should represent the net amount of the transaction.
     */
    DECLINED_AMOUNT_INVALID,

    // 20000 – 25299 MOC
    /**
     * MOC, card does not allow selected products
     */
    MOC_PRODUCTS_NOT_ALLOWED,
    /**
     * MOC, incorrect mileage was entered
     */
    MOC_INCORRECT_MILEAGE,
    /**
     * MOC, incorrect car number was entered
     */
    MOC_INCORRECT_CAR_NUMBER,
    /**
     * MOC, incorrect driver code was entered
     */
    MOC_INCORRECT_DRIVER_CODE,
    /**
     * MOC, incorrect fleed id was entered
     */
    MOC_INCORRECT_FLEET_ID,
    /**
     * MOC, incorrect additional information was entered
     */
    MOC_INCORRECT_ADDITIONAL_INFO,
    /**
     * MOC, incorrect employee number was entered
     */
    MOC_INCORRECT_EMPLOYEE_NUMBER,
    /**
     * MOC, incorrect cost centre was entered
     */
    MOC_INCORRECT_COST_CENTRE,
    /**
     * MOC, incorrect project number was entered
     */
    MOC_INCORRECT_PROJECT_NUMBER,
    /**
     * MOC, incorrect license plate was entered
     */
    MOC_INCORRECT_LICENSE_PLATE,
    /**
     * MOC, incorrect reference was entered
     */
    MOC_INCORRECT_REFERENCE,

    // 28270 – 28599 POI configuration validation
    /**
     * POI configuration validation, card BIN is blacklisted
     */
    CARD_BLACKLISTED,
    /**
     * POI configuration validation, product not supported by the card
     */
    PRODUCT_NOT_SUPPORTED,

    // 28610 – 28720 payment host error code defined by SIX acquiring
    /**
     * payment host error code, transaction not allowed
     */
    NO_ACCOUNT_SELECTABLE_WITH_GIVEN_RESTRICTIONS,
    /**
     * payment host error code, transaction not allowed
     */
    TRANSACTION_TYPE_NOT_ALLOWED_FOR_SELECTED_ACCOUNT,
    /**
     * payment host error code, action not allowed on the transaction
     */
    ACTION_NOT_ALLOWED_ON_THE_TRANSACTION,
    /**
     * payment host error code, identification request
     */
    AUTHORISATION_DECLINED_DIFFERENT_CARD_USED,
    /**
     * payment host error code, identification request
     */
    AUTHORISATION_DECLINED_PAN_KEY_ENTRY_NOT_ALLOWED,
    /**
     * payment host error code, identification request
     */
    AUTHORISATION_DECLINED_CVC2_ENTRY_NOT_ALLOWED,
    /**
     * payment host error code from acquirer
     */
    RESULT_UNKNOWN_ACQUIRER_SPECIFIC,
    /**
     * SIXML, card BIN is not blacklisted, however, card number is not known to card service host
     */
    UNKNOWN_CARD,
    /**
     * SIXML, invalid transaction reference no. - transaction is not existing in transaction management
     */
    INVALID_TRANSACTION_REFERENCE_NO,
    /**
     * own risk, Own Risk transaction could not be stored due to log full, transaction must be cancelled or authorised online.
     */
    OWN_RISK_TRANSACTION_LOG_FULL,
    /**
     * SIXML, BIN is blacklisted, matches any of the following BIN:
     * 1. BIN range specified with VAS inquiring
     * 2. BIN range specified with session init
     * 3. BIN range specified with payment service event
     */
    GENERIC_BLACKLIST_MATCH,
    /**
     * API, duplicate request already waiting for response
     */
    DUPLICATE_REQUEST_IN_PROGRESS,

    /**
     * MOC, incorrect user id was entered
     */
    MOC_INCORRECT_USER_ID,

    /**
     * MOC, incorrect work order po no was entered
     */
    MOC_INCORRECT_WORK_ORDER_PO_NO,
}
