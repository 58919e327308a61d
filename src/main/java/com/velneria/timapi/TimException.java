package com.velneria.timapi;

import com.velneria.timapi.constants.ResultCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstraction of an error condition in the TimApi. In most cases an object of this class is thrown to the
 * UI while there is an unrecoverable error.
 */
@SuppressWarnings("unused")
public class TimException extends Exception {

	private static final long serialVersionUID = -4348442013266311780L;
	private final ResultCode resultCode;
	private final String localizedMessage;
	private final String errorMessage;
	private final NativeError nativeError;
	private final PpInfo ppInfo;
	private final Map<String, String> additionalErrorInfo;
    /**
     * Not final, unlike the other fields, because setPrintData() may replace it after the
     * exception is built.
     */
    private PrintData printData;
    private final Basket rejectedBasket;

	/**
	 * Constructs a new {@link TimException}
	 * @param resultCode {@link ResultCode} of the problem.
	 */
	public TimException(ResultCode resultCode) {
		super();
		this.resultCode = resultCode;
		// Both messages start as the English text for the result code; if no text is known, both
		// stay null and getLocalizedMessage() falls back to the result code name.
		this.localizedMessage = ErrorMessages.getErrorMessageOrNull(resultCode, "en");
		this.errorMessage = localizedMessage;
		this.nativeError = null;
		this.ppInfo = null;
		this.additionalErrorInfo = new HashMap<>();
		this.printData = null;
		this.rejectedBasket = null;
	}

	/**
	 * Constructs a new {@link TimException}
	 * @param resultCode {@link ResultCode} of the problem.
	 * @param errorMessage Error message.
	 * @param nativeError Native error information.
	 * @param ppInfo Payment Provider specific information.
	 * @param additionalErrorInfo Additional error info (key/value pairs).
	 * @param printData Print Data (if present).
	 * @param rejectedBasket Rejected Basket object.
	 */
	public TimException(ResultCode resultCode, String errorMessage, NativeError nativeError, PpInfo ppInfo,
                        Map<String, String> additionalErrorInfo, PrintData printData, Basket rejectedBasket) {
		super();
		this.resultCode = resultCode;
		this.errorMessage = errorMessage;
		this.nativeError = nativeError;
		this.ppInfo = ppInfo;
		// Read-only view of the caller's map; a null map fails here, while the single-argument
		// constructor always starts with an empty map, so toString() can test it for emptiness.
		this.additionalErrorInfo = Collections.unmodifiableMap(additionalErrorInfo);
		this.printData = printData;
		this.rejectedBasket = rejectedBasket;
		// Always looked up in English from the result code, so a localized text cannot be passed
		// through this constructor.
		this.localizedMessage = ErrorMessages.getErrorMessageOrNull(resultCode, "en");
	}

	/**
	 * Constructs a new {@link TimException}
	 * @param resultCode {@link ResultCode} of the problem.
	 * @param errorMessage Error message.
	 * @param localizedMessage Localized error message.
	 * @param nativeError Native error information.
	 * @param ppInfo Payment Provider specific information.
	 * @param additionalErrorInfo Additional error info (key/value pairs).
	 * @param printData Print Data (if present).
	 * @param rejectedBasket Rejected Basket object.
	 */
	public TimException(ResultCode resultCode, String errorMessage, String localizedMessage, NativeError nativeError,
                        PpInfo ppInfo, Map<String, String> additionalErrorInfo, PrintData printData, Basket rejectedBasket) {
		super();
		this.resultCode = resultCode;
		this.errorMessage = errorMessage;
		this.localizedMessage = localizedMessage;
		this.nativeError = nativeError;
		this.ppInfo = ppInfo;
		// Wraps the caller's map in a read-only view, so getAdditionalErrorInfo() cannot be used
		// to change it; a null map fails here instead of later in toString().
		this.additionalErrorInfo = Collections.unmodifiableMap(additionalErrorInfo);
		this.printData = printData;
		this.rejectedBasket = rejectedBasket;
	}

	/**
	 * Gets generic error message (as provided by the TimApi).
	 * @return Error message (generic).
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Gets localized error message (as provided by the TimApi).
	 * @return Localized error message.
	 */
	public String getLocalizedMessage() {
		// Fallback order: the stored localized text, then a non-empty error message, then the
		// result code name, so the result is non-null whenever resultCode is non-null.
		if ( localizedMessage != null) {
			return localizedMessage;
		}

		if ( errorMessage != null && !errorMessage.isEmpty() ) {
			return errorMessage;
		} else {
			return resultCode.toString();
		}
	}

    /**
     * Retrieves localized error message in specified locale.
     *
     * @param locale Locale to retrieve localized error message for (e.g. "en" or "de").
     * @return Localized error message.
     */
    public String getLocalizedMessage(String locale) {
        // The lookup by locale ignores the stored localizedMessage; with no text for that locale,
        // the same fallback as the no-argument version applies.
        String errorMessage = ErrorMessages.getErrorMessageOrNull(resultCode, locale);

        if ( errorMessage != null) {
            return errorMessage;
        }

        // The local errorMessage shadows the field, so the fallback needs the explicit this.
        if (this.errorMessage != null && !this.errorMessage.isEmpty() ) {
            return this.errorMessage;
        } else {
            return resultCode.toString();
        }
    }

	/**
     * Gets generic error message (as provided by the TimApi)
	 * @return Error message (generic).
     * @deprecated use {@link #getErrorMessage()}
	 */
	@Deprecated
	public String getMessage() {
		// Returns errorMessage instead of the Throwable detail message, which the constructors
		// never set because they call super() with no arguments.
		return errorMessage;
	}

	/**
     * Gets the (specific) result code of this {@link TimException}
	 * @return {@link ResultCode} that initiated the generation of this exception.
	 */
	public ResultCode getResultCode() {
		return resultCode;
	}

	/**
     * Gets Native Error data (if present)
	 * @return {@link NativeError} (if present)
	 */
	public NativeError getNativeError() {
		return nativeError;
	}

	/**
     * Gets Payment Provider (PP) specific information (if present)
	 * @return Payment Provider (PP) specific information (if present)
	 */
	public PpInfo getPpInfo() {
		return ppInfo;
	}

	/**
     * Gets additional error information
	 * @return Additional error information
	 */
	public Map<String, String> getAdditionalErrorInfo() {
		return additionalErrorInfo;
	}

	/**
     * Gets Print Data if supplied in exception
	 * @return Print Data (if present)
	 */
	public PrintData getPrintData() {
        return printData;
    }

    /**
     * Overrides PrintData field.
     *
     * @param printData Print Data to use
     */
    public void setPrintData(PrintData printData) {
        this.printData = printData;
    }

	/**
     * Gets rejected Basket object.
	 *
	 * @return rejected Basket object.
	 */
	public Basket getRejectedBasket() {
		return this.rejectedBasket;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder()
			.append(this.getClass().getCanonicalName())
			.append("(resultCode=")
			.append(resultCode);

		if (errorMessage != null) {
			sb.append(" errorMessage='")
					.append(errorMessage)
					.append('\'');
		}
		if (localizedMessage != null) {
			sb.append(" localizedMessage='")
					.append(localizedMessage)
					.append('\'');
		}
		if (nativeError != null) {
			sb.append(" nativeError=")
					.append(nativeError);
		}
		if (ppInfo != null) {
			sb.append(" ppInfo=")
					.append(ppInfo);
		}
		// No null check here; every constructor sets the map, so it is never null.
		if (!additionalErrorInfo.isEmpty()) {
			sb.append(" additionalErrorInfo=")
					.append(additionalErrorInfo);
		}
		if (printData != null) {
			sb.append(" printData=")
					.append(printData);
		}
		if (rejectedBasket != null) {
			sb.append(" rejectedBasket=")
					.append(rejectedBasket);
		}

		sb.append(")");
		return sb.toString();
	}
}
