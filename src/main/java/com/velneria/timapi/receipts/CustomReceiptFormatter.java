/*
 * Turns a terminal's receipt items into plain-text receipts, one for the cardholder and one for
 * the merchant, by following configurable lists of line formats. formatReceipt splits the items by
 * recipient. formatReceiptText then writes the optional configured header lines, every LineFormat
 * of that recipient, and the saldo formats when a saldo amount item is present. For each
 * LineFormat, formatReceiptAddLine turns each TextElement into a string (fixed or translated text,
 * terminal data, or a receipt item formatted as an amount, date or time), tallies found fields in
 * a per-line Counters object, tests the line's conditions, and gathers left, center and right
 * columns. The lower-level formatReceiptAddLine overload pads and wraps those columns to the print
 * width by code points, using breakLine. The three format lists, emptyValueString and
 * autoAddHeader are instance state read on every call.
 */
package com.velneria.timapi.receipts;

import com.velneria.timapi.ConfigData;
import com.velneria.timapi.PrintOption;
import com.velneria.timapi.Receipt;
import com.velneria.timapi.ReceiptItem;
import com.velneria.timapi.ReceiptItems;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.constants.Currency;
import com.velneria.timapi.constants.PrintFlag;
import com.velneria.timapi.constants.ReceiptItemType;
import com.velneria.timapi.constants.ReceiptType;
import com.velneria.timapi.constants.Recipient;
import com.velneria.timapi.internal.InternalTranslations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomReceiptFormatter implements ReceiptFormatter
{
	/**
	 * Keys for fixed labels: a TEXT element that carries one of these is mapped through
	 * translationMap to a translation key, localized for the recipient, and inserted into the
	 * element's text as a format argument.
	 */
	public enum TranslatedText
	{
		TRX_TYPE_CREDIT, // "trxTypeCredit"
		TRX_TYPE_PURCHASE, // "trxTypePurchase"
		TRX_TYPE_REVERSAL, // "trxTypeReversal"
		ATTENDANT_ID, // "recAttendantId"
		ECR_ID, // "recEcrId"
		ECR_SEQ, // "recEcrSeqCounter"
		TRM_ID, // "recTrmId"
		ACT_ID, // "recActId"
		AID, // "recAid"
		TRX_SEQ_CNT, // "recTrxSeqCnt"
		TRX_CURR, // "recTransactionAmount"
		LOCAL_CURR, // "recLocalCurr"
		RATE, // "recRate"
		INSTALLMENT_PAYMENT, // "recInstallmentPayment"
		NO_INSTALLMENTS, // "recNoInstallments"
		TRX_REF_NO, // "recTrxRefNo"
		ORIGINAL_TRANS_REF, // "recOriginalTransRef"
		AUTH_CODE, // "recAuthCode"
		TOTAL_EFT, // "recTotalEft"
		CARDHOLDER, // "recCardholder"
		MERCHANT, // "recMerchant"
		SALDO, // "recSaldo"
		ATT_ECR_ID_SEQ, // "recAttEcrIdSeq"
		EFT_REF_NO, // "recEftRefNo"
		EXPIRATION_DATE, // "recExpirationDate"
		EXP, // "recExp"
		TRM_ACT_ID, // "recTrmActId"
		SEQ_REF_AUTH, // "recSeqRefAut"
		EPF, // "recEpf"
		SEQ_AUT, // "recSeqAut"
		ACCOUNT_TYPE, // "recAccountType"
		SURCHARGE_AMOUNT, // "recSurchargeAmount"
		ACQ_ID, // "recAcqId"
		PRODUCT, // "recProduct"
		REV_SEQ_COUNTER, // "recRevSeqCnt"
		USER_ID, // "recUserId"
		TRANSACTION_AMOUNT, // "recTransactionAmount"
		AMOUNT_EFT, // "recAmountEft"
		AMOUNT_TIP, // "recAmountTip"
		BALANCE_EXP_DATE, // "recBalanceExpDate"
		INSTALLMENT_FEE, // "recInstallmentFee"
		AMOUNT_INSTALLMENT_TOTAL, // "recAmountInstallmentTotal"
		INSTALLMENT_FIRST, // "recInstallmentFirst"
		INSTALLMENT_ONE, // "recInstallmentOne"
		INSTALLMENT_INTEREST, // "recInstallmentInterest"
		AMOUNT_CASHBACK, // "recAmountCashback"
		MARKUP, // "recMarkupDcc"
		PRE_AUTHORIZATION_EXP_DATE, // "recPreAuthorizationExpDate"
		PARTIAL_APPROVAL, // "recPartialApproval"
		APPROVED, // "recApproved"
		AMOUNT_DUE, // "recAmountDue"
		AMOUNT_TOTAL, // "recAmountTotal"
		AMOUNT_INCREASE, // "recAmountIncrease"
		TOTAL_RES, // "recTotalRes"
		LAST_4_DIGITS_OF_PAN, // "recLast4DigitsOfPan"
		SIGNATURE, // "recSignature"
		MERCHANT_SIGNATURE, // "recMerchantSignature"
		RES_EXP_DATE, // "recResExpDate"
		AMOUNT_AVAILABLE, // "recAmountAvailable"
		MARKUP_DCC_REGULATED, // "recMarkupDccRegulated"
		TRX_OK, // "recTrxOK"
		VERIFIED_BY_DEVICE, // "recVerifiedByDevice"
		CONTACTLESS, // "recContactless"
		PFA_EVT_SEQ_CNT, // "recPfaEvtSeqCnt"
		EP2TRM_ID, // "recEp2TrmId"
		EMV_DATA, // "recEmvData"
		SHORT_BANK_CODE, // "recShortBankCode"
		ACCOUNT_NUMBER, // "recAccountNumber"
		CARD_SEQ_NO, // "recCard"
		VALID_UNTIL, // "recValidUntil"
		IBAN, // "recIban"
		TRACE_NUMBER, // "recTraceNumber"
		CDGM, // "recCdgm"
		ONLINE, // "recOnline"
		ELV_CREDITOR_ID, // "recCreditorId"
		MANDATE_ID, // "recMandateId"
		OFFLINE, // "recOffline"
	}

	/**
	 * Chooses how formatReceiptAddLine produces an element's string; a type that has no case in
	 * that method's switch keeps a null result, so the element adds nothing to the line. FIELD_
	 * types and RECEIPT_HEADER add to the line's field count, while USER_ID, POS_ID and
	 * TRANSACTION_TYPE add a value without adding a field.
	 */
	public enum TextType
	{
		// NOTE: a text may contain line breaks.
		TEXT, // a simple text
		USER_ID, // the user id of the terminal
		POS_ID, // the pos id of the terminal
		TRANSACTION_TYPE, // the transaction type
		DASHED_LINE, // a dashed line over the entire width
		RECEIPT_HEADER, // the receipt header set in ConfigData
		CVM, // the CVM
		// fields with the values from these types are retrieved from the <ReceiptItems> parameter
		// in method formatReceipt().
		FIELD_ACT_ID,
		FIELD_ACC_PER,
		FIELD_ACQ_ID,
		FIELD_AID,
		FIELD_AMOUNT,
		FIELD_AMOUNT_DCC,
		FIELD_AMOUNT_OTHER,
		FIELD_AUTH_CODE,
		FIELD_BRAND_NAME,
		FIELD_CURRENCY,
		FIELD_CURRENCY_DCC,
		FIELD_DCC_DISCLAIMER,
		FIELD_DISCLAIMER,
		FIELD_EXPONENT,
		FIELD_EXPONENT_DCC,
		FIELD_MARKUP_DCC,
		FIELD_MARKUP_EXPONENT_DCC,
		FIELD_CARD_NUMBER_PRINTABLE_MERCHANT,
		FIELD_CARD_NUMBER_PRINTABLE_CARDHOLDER,
		FIELD_RATE_DCC,
		FIELD_RATE_EXPONENT_DCC,
		FIELD_TIME_STAMP_DATE,
		FIELD_TIME_STAMP_TIME,
		FIELD_TRM_ID,
		FIELD_TRX_REF_NUM,
		FIELD_TRX_SEQ_CNT,
		FIELD_POS_ENTRY_MODE,
		FIELD_CARD_EXPIRY_DATE,
		FIELD_CARD_NUMBER_ENC,
		FIELD_AMOUNT_SALDO,
		FIELD_ECR_SEQ_CNT,
		FIELD_NUMBER_OF_INSTALLMENTS,
		FIELD_INSTALLMENT_DISCLAIMER,
		FIELD_TENDER_NAME,
		FIELD_TENDER_OR_BRAND_NAME,

		FIELD_MARKUP_DCC_REGULATED,
		FIELD_MARKUP_EXPONENT_DCC_REGULATED,
		FIELD_RATE_DCC_REGULATED,
		FIELD_RATE_EXPONENT_DCC_REGULATED,
		FIELD_ORIGINAL_TRANS_REF,

		FIELD_KEY_PAN_RECEIPT_INDEX,
		FIELD_PAN_RECEIPT_DOL_INDEX,

		// fields with amounts
		FIELD_AMOUNT_INSTALLMENT_FEE,
		FIELD_AMOUNT_INSTALLMENT_FIRST,
		FIELD_AMOUNT_INSTALLMENT_ONE,
		FIELD_AMOUNT_INSTALLMENT_TOTAL,
		FIELD_AMOUNT_RESERVATION,
		FIELD_AMOUNT_TIP,

		FIELD_AUTH_RESLT,
		FIELD_AUTH_RESP_C,
		FIELD_AUTH_RESP_TEXT_C,
		FIELD_CLERK_IDENTIFIER,
		FIELD_FUEL_DISPENSER_NUMBER,
		FIELD_INTEREST_INSTALLMENT,
		FIELD_MERCHANT_TID,
		FIELD_MULTI_ACCOUNT_INDEX,
		FIELD_MULTI_CONTRACT_INDEX,
		FIELD_ORIGINAL_AID,
		FIELD_ORIGINAL_BRAND_NAME,
		FIELD_ORIGINAL_CARD_COUNTRY_CODE,
		FIELD_ORIGINAL_CARD_NUMBER_PRINTABLE,
		FIELD_ORIGINAL_TENDER_NAME,
		FIELD_POSDNUMBER,
		FIELD_PAN_RECEIPT_DOL,
		FIELD_PRE_AUTHORIZATION_EXP_DATE,
		FIELD_RECEIPT_NUMBER,
		FIELD_SHIFT_NUMBER,
		FIELD_CARD_PRODUCT_TYPE,
		FIELD_ACCOUNT_TYPE,

		// field with amount
		FIELD_SURCHARGE_AMOUNT,

		FIELD_ORIGINAL_TRANS_SEQ,
		FIELD_ORIGINAL_TRANS_SEQ_SEP,
		FIELD_BALANCE_EXP_DATE,
		FIELD_AMOUNT_OF_GOODS,
		FIELD_SIGNATURE_LINE,
		FIELD_AMOUNT_DUE,
		FIELD_AMOUNT_TOTAL,
		FIELD_TRX_OK,
		FIELD_VERIFIED_BY_DEVICE,
		FIELD_LAST_4_DIGITS_OF_PAN,
		FIELD_ORDER_ID,
		FIELD_TRANSACTION_TYPE,

		FIELD_HOST_MERCHANT_TEXT,
		FIELD_HOST_CARDHOLDER_TEXT,

		FIELD_PFA_EVT_SEQ_CNT,
		FIELD_EP2_ID,
		FIELD_EMV_DATA,
		FIELD_SHORT_BANK_CODE,
		FIELD_SHORT_BANK_CODE_MASKED,
		FIELD_ACCOUNT_NO,
		FIELD_ACCOUNT_NO_MASKED,
		FIELD_CARD_SEQ_NO,
		FIELD_IBAN,
		FIELD_TRACE_NO,
		FIELD_CDGM,
		FIELD_ONLINE,
		FIELD_ELV_CREDITOR_ID,
		FIELD_MANDATE_ID,
		FIELD_ELV_LEGAL_TEXT,
		FIELD_OFFLINE,
		FIELD_IBAN_MASKED,
	}

	/**
	 * Text alignment
	 */
	public enum TextAlignment
	{
		/**
		 * Elements with the same alignment are concatenated in element order into one column
		 * before layout, with no separator added, so any spacing between them must be part of
		 * their texts.
		 */
		LEFT, RIGHT, CENTER
	}
	
	/**
	 * Condition for line formafter formatting
	 * The line format will be used if ANY of the specified conditions is met
	 */
	public enum Condition
	{
		/**
		 * NONE makes the condition loop accept the line at once, without testing the conditions
		 * listed after it.
		 */
		NONE, // always
		ECR_INFO, // fixed amount of line formats to make ecr data (e.g. userId, posId...) appear correct on receipt
		EFT_INFO, // fixed amount of line formats to make eft data (e.g. transSeqCnt) appear correct on receipt
		ECR_INFO_WITH_TRANS_SEQ, // fixed amount of line formats to make ecr data & trans seq (e.g. userId, posId, transSeq...) appear correct on receipt
		SIGNATURE, // signature needed indicator
		/**
		 * Counts values from any element, including USER_ID, POS_ID and TRANSACTION_TYPE, not only
		 * FIELD_ elements.
		 */
		HAS_VALUES, // line has at least one value
		HAS_VALUES_NO_INVALID_FIELD, // line has values and no field with invalid value
		INSTALLMENT, // receipt has installment amount field -> has installment items
		DCC, // receipt has amountDcc field -> is DCC receipt
		HEADER, // has header to print
		FOOTER, // has footer to print
		IS_REVERSAL, // receipt is reversal
		HAS_ALL_VALUES,
		PARTIAL_APPROVAL, // receipt has amount due field
		NO_PARTIAL_APPROVAL, // receipt has no amount due field
		HAS_ADDITIONAL_AMOUNTS, // has other, tip or surcharge
		SIGNATURE_MERCHANT, // receipt needs signature field
		RESERVATION_ADJUSTMENT, // receipt is an adjust reservation
		NO_RESERVATION_ADJUSTMENT, // receipt is not an adjust reservation
		TRX_OK_OR_VERIFIED_BY_DEVICE,
		NO_PARTIAL_APPROVAL_AND_NO_RESERVATION_ADJUSTMENT,
		FIELD_TRANSACTION_TYPE,
		NO_FIELD_TRANSACTION_TYPE,
		NO_DCC_REGULATED,
		TRX_OK, // field trxOk is set to 1
		VERIFIED_BY_DEVICE, // field verifiedByDevice is set to 1
		NO_TENDER_NAME, // no tender name is present
		CONTACTLESS, // transaction was contactless
		EMV_DATA, // emv data field is present
		EXP_DATE_NO_CARD_SEQ_NO,
		CDGM,
		ONLINE,
		FIELD_TRANSACTION_TYPE_AND_TENDER_NAME,
		FIELD_TRANSACTION_TYPE_AND_NO_TENDER_NAME,
		NO_FIELD_TRANSACTION_TYPE_AND_TENDER_NAME,
		NO_FIELD_TRANSACTION_TYPE_AND_NO_TENDER_NAME,
		BAL_EXP_DATE_OR_RES_EXP_DATE_OR_AVAILABLE,
		OFFLINE,
		ELV_LEGAL_TEXT,
	}

	/**
	 * A format for a single text line
	 *
	 */
	public static class LineFormat
	{
		/**
		 * Read directly by formatReceiptAddLine in list order; the constructors that take a list
		 * wrap it read-only, while the no-list constructors start with an empty ArrayList.
		 */
		private final List<TextElement> elements;
		/**
		 * An empty list makes the line unconditional; otherwise the line is printed when at least
		 * one listed condition holds.
		 */
		private final List<Condition> conditions;
		/**
		 * Code point repeated to fill gaps, alignment and indentation; 32 is the space character
		 * and is the default in every constructor without a padding argument.
		 */
		private final int padding;

		/**
		 * Get the list of elements on that line
		 */
		public List<TextElement> getElements()
		{
			return elements;
		}

		/**
		 * Get the list of conditions that this line is used for
		 */
		public List<Condition> getConditions()
		{
			// For the single-condition constructors this is a fixed-size Arrays.asList list, so
			// add or remove on it throws UnsupportedOperationException.
			return conditions;
		}

		public int getPadding()
		{
			return padding;
		}

		/**
		 * Empty line
		 */
		public LineFormat()
		{
			// A format without elements prints one blank row: the empty columns split into one
			// empty string each, and the layout then fills the whole printWidth with padding, e.g.
			// 32 spaces at width 32.
			this.elements = new ArrayList<TextElement>();
			this.padding = 32;
			this.conditions = new ArrayList<Condition>();
		}

		/**
		 * Empty line with a condition
		 */
		public LineFormat(Condition condition)
		{
			this.elements = new ArrayList<TextElement>();
			this.padding = 32;
			// A blank separator row that is printed only when this one condition holds.
			this.conditions = Arrays.asList(condition);
		}

		/**
		 * Line with elements
		 *
		 * @param elements The elements of the line
		 */
		public LineFormat(List<TextElement> elements)
		{
			// unmodifiableList is a read-only view of the caller's list, so later changes made
			// through the caller's own reference still show up in this line.
			this.elements = Collections.unmodifiableList(elements);
			this.padding = 32;
			this.conditions = new ArrayList<Condition>();
		}

		/**
		 * Line with elements
		 *
		 * @param elements The elements of the line
		 */
		public LineFormat(List<TextElement> elements, Character padding)
		{
			this.elements = Collections.unmodifiableList(elements);
			// The Character is unboxed and stored as an int code point; passing null throws
			// NullPointerException on unboxing.
			this.padding = padding;
			this.conditions = new ArrayList<Condition>();
		}

		/**
		 * Line with elements and conditions
		 *
		 * @param conditions The conditions for using this format
		 * @param elements The elements of the line
		 */
		public LineFormat(List<Condition> conditions, List<TextElement> elements)
		{
			this.elements = Collections.unmodifiableList(elements);
			this.padding = 32;
			// The condition list is stored as given, not wrapped, so the caller's later changes to
			// it take effect.
			this.conditions = conditions;
		}
		/**
		 * Line with elements and condition
		 *
		 * @param condition The condition for using this format
		 * @param elements The elements of the line
		 */
		public LineFormat(Condition condition, List<TextElement> elements)
		{
			this.elements = Collections.unmodifiableList(elements);
			this.padding = 32;
			this.conditions = Arrays.asList(condition);
		}

		/**
		 * Line with elements and conditions
		 *
		 * @param conditions The conditions for using this format
		 * @param elements The elements of the line
		 * @param padding padding character
		 */
		public LineFormat(List<Condition> conditions, List<TextElement> elements, int padding)
		{
			this.elements = Collections.unmodifiableList(elements);
			// The padding can be any code point; for example '-' gives dashes instead of spaces
			// between the columns and after a short left column.
			this.padding = padding;
			this.conditions = conditions;
		}
		/**
		 * Line with elements and condition
		 *
		 * @param condition The condition for using this format
		 * @param elements The elements of the line
		 * @param padding padding character
		 */
		public LineFormat(Condition condition, List<TextElement> elements, int padding)
		{
			// Same as the list overload but with a fixed-size single-condition list.
			this.elements = Collections.unmodifiableList(elements);
			this.padding = padding;
			this.conditions = Arrays.asList(condition);
		}
	}

	/**
	 * A text element with information about position and style
	 */
	public static class TextElement
	{
		private final TextType type;
		private final TextAlignment alignment;
		/**
		 * For TEXT elements with a translation key, this is a String.format pattern that receives
		 * the translated string as its only argument, e.g. "%s:" gives the label followed by a
		 * colon.
		 */
		private final String text;
		private final TranslatedText translatedText;
		/**
		 * null means the element is used for every receipt type; otherwise the element is skipped
		 * unless the receipt's type is exactly this one.
		 */
		private final ReceiptType receiptType;

		/**
		 * Returns the type of text element
		 */
		public TextType getType()
		{
			return type;
		}

		/**
		 * Returns the text alignment
		 */
		public TextAlignment getAlignment()
		{
			return alignment;
		}

		/**
		 * Get the text for fixed text elements
		 */
		public String getText()
		{
			return text;
		}

		/**
		 * Get the translation text key for fixed text elements
		 *
		 * @return If this value is null look at {@link #getText() }
		 */
		public TranslatedText getTranslatedText()
		{
			return translatedText;
		}

		public ReceiptType getReceiptType()
		{
			return receiptType;
		}

		public TextElement(String text, TextAlignment alignment)
		{
			this.type = TextType.TEXT;
			this.alignment = alignment;
			this.text = text;
			this.translatedText = null;
			this.receiptType = null;
		}

		/**
		 * If the pattern has no format specifier, String.format ignores the extra argument and the
		 * text is printed unchanged.
		 */
		public TextElement(TranslatedText translatedText, String text, TextAlignment alignment)
		{
			this.type = TextType.TEXT;
			this.alignment = alignment;
			this.text = text;
			this.translatedText = translatedText;
			this.receiptType = null;
		}

		/**
		 * Fixed text that appears only on receipts of the given type.
		 */
		public TextElement(String text, TextAlignment alignment, ReceiptType receiptType)
		{
			this.type = TextType.TEXT;
			this.alignment = alignment;
			this.text = text;
			this.translatedText = null;
			this.receiptType = receiptType;
		}

		public TextElement(TranslatedText translatedText, String text, TextAlignment alignment, ReceiptType receiptType)
		{
			this.type = TextType.TEXT;
			this.alignment = alignment;
			this.text = text;
			this.translatedText = translatedText;
			this.receiptType = receiptType;
		}

		public TextElement(TextType type, TextAlignment alignment)
		{
			this.type = type;
			this.alignment = alignment;
			// Non-text types get an empty text because their value comes from the terminal or from
			// the receipt items at format time.
			this.text = "";
			this.translatedText = null;
			this.receiptType = null;
		}

		/**
		 * Same as the two-argument form, limited to one receipt type.
		 */
		public TextElement(TextType type, TextAlignment alignment, ReceiptType receiptType)
		{
			this.type = type;
			this.alignment = alignment;
			this.text = "";
			this.translatedText = null;
			this.receiptType = receiptType;
		}
	}

	/**
	 * Built once when the class is initialized and shared by all instances; the shown code only
	 * reads it after that.
	 */
	private static Map<TranslatedText, String> translationMap = createTranslationMap();

	/**
	 * One format list per recipient, each applied in order by formatReceiptText.
	 */
	private List<LineFormat> lineFormatsCardholder = new ArrayList<LineFormat>();
	private List<LineFormat> lineFormatsMerchant = new ArrayList<LineFormat>();
	/**
	 * Appended to whichever recipient's receipt is being built, and only when a saldo amount item
	 * is present.
	 */
	private List<LineFormat> lineFormatsSaldo = new ArrayList<LineFormat>();
	/**
	 * Returned by the resolvers when an item is missing or empty; it is non-null, so it is still
	 * printed, but it adds no value, so a line whose fields all fall back to it is dropped.
	 */
	private String emptyValueString = "";
	/**
	 * When true, formatReceiptText writes the configured header lines before any line format
	 * unless SUPPRESS_HEADER is set.
	 */
	protected boolean autoAddHeader = true; 

	public List<LineFormat> getLineFormatsCardholder()
	{
		// Returns the live list, so changes made through it affect later formatting.
		return lineFormatsCardholder;
	}

	public void setLineFormatsCardholder(List<LineFormat> newLineFormatsCardholder)
	{
		// Copies the entries into the existing list instead of replacing it, so a list obtained
		// earlier from the getter stays the one in use.
		lineFormatsCardholder.clear();
		for (LineFormat lf : newLineFormatsCardholder)
		{
			lineFormatsCardholder.add(lf);
		}
	}

	public List<LineFormat> getLineFormatsMerchant()
	{
		return lineFormatsMerchant;
	}

	public void setLineFormatsMerchant(List<LineFormat> newLineFormatsMerchant)
	{
		lineFormatsMerchant.clear();
		for (LineFormat lf : newLineFormatsMerchant)
		{
			lineFormatsMerchant.add(lf);
		}
	}

	public List<LineFormat> getLineFormatsSaldo()
	{
		return lineFormatsSaldo;
	}

	public void setLineFormatsSaldo(List<LineFormat> newLineFormatsSaldo)
	{
		lineFormatsSaldo.clear();
		for (LineFormat lf : newLineFormatsSaldo)
		{
			lineFormatsSaldo.add(lf);
		}
	}

	public String getEmptyValueString()
	{
		return emptyValueString;
	}

	/**
	 * Sets the default only for resolver calls without an explicit default; calls that pass their
	 * own default, such as the condition checks, are not affected.
	 */
	public void setEmptyValueString(String emptyValueString)
	{
		this.emptyValueString = emptyValueString;
	}

	@Override
	public List<Receipt> formatReceipt(Terminal terminal, ReceiptItems items)
	{
		// get the recipients to filter for
		List<ReceiptItem> itemsBothRecipients = filterRecipient(items, Recipient.BOTH);
		// BOTH items come first, so resolveField, which stops at the first matching type, prefers
		// a shared item; the amount, date and time resolvers keep the last match instead, so there
		// a recipient-specific item wins.
		List<ReceiptItem> itemsCardholder = new ArrayList<ReceiptItem>(itemsBothRecipients);
		itemsCardholder.addAll(filterRecipient(items, Recipient.CARDHOLDER));
		List<ReceiptItem> itemsMerchant = new ArrayList<ReceiptItem>(itemsBothRecipients);
		itemsMerchant.addAll(filterRecipient(items, Recipient.MERCHANT));
		// get the receipt type
		ReceiptType receiptType = items.getReceiptType();
		// create a receipt for every recipient to print for
		List<Receipt> resultValues = new ArrayList<Receipt>();
		// A receipt is built only if the recipient has at least one item; width and flags come
		// from the terminal's first print option for that recipient.
		if (!itemsCardholder.isEmpty())
		{
			StringBuilder sb = new StringBuilder();
			formatReceiptText(Recipient.CARDHOLDER, sb, terminal, //
					getPrintOption(terminal, Recipient.CARDHOLDER).getPrintWidth(), //
					getPrintOption(terminal, Recipient.CARDHOLDER).getPrintFlags(), //
					itemsCardholder, receiptType, lineFormatsCardholder);
			String text = sb.toString();
			// When nothing was written (no header and no line passed its checks), no receipt is
			// returned for this recipient.
			if (!text.isEmpty())
			{
				resultValues.add(new Receipt(Recipient.CARDHOLDER, text));
			}
		}
		if (!itemsMerchant.isEmpty())
		{
			StringBuilder sb = new StringBuilder();
			formatReceiptText(Recipient.MERCHANT, sb, terminal, //
					getPrintOption(terminal, Recipient.MERCHANT).getPrintWidth(), //
					getPrintOption(terminal, Recipient.MERCHANT).getPrintFlags(), //
					itemsMerchant, receiptType, lineFormatsMerchant);
			String text = sb.toString();
			if (!text.isEmpty())
			{
				resultValues.add(new Receipt(Recipient.MERCHANT, text));
			}
		}
		// Holds zero to two receipts, the cardholder one always before the merchant one.
		return resultValues;

	}

	protected void formatReceiptText(Recipient recipient, StringBuilder sb, Terminal terminal, int printWidth, EnumSet<PrintFlag> printFlags, List<ReceiptItem> items, ReceiptType receiptType, List<LineFormat> lineFormats)
	{
		ConfigData cfg = terminal.getConfigData();
		// The header is skipped when autoAddHeader is false, when the terminal has no config, or
		// when the recipient's print flags suppress it.
		if (autoAddHeader && cfg != null && ! printFlags.contains(PrintFlag.SUPPRESS_HEADER))
		{
			for (String headerLine : cfg.getReceiptHeader())
			{
				// Each header line is laid out as a left column with space padding, so a long line
				// is wrapped to printWidth and a short one is padded to full width.
				formatReceiptAddLine(sb, printWidth, headerLine, "", "", 32);
			}
		}

		for (LineFormat format : lineFormats)
		{
			formatReceiptAddLine(recipient, sb, terminal, printWidth, printFlags, format, items, receiptType);
		}

		// Presence is tested by item type only, so a saldo item with an empty value still appends
		// the saldo formats.
		if (hasReceiptItemType(items, ReceiptItemType.AMOUNT_SALDO))
		{
			for (LineFormat format : lineFormatsSaldo)
			{
				formatReceiptAddLine(recipient, sb, terminal, printWidth, printFlags, format, items, receiptType);
			}
		}
	}

	/**
	 * True as soon as any item has the given type, whatever its value.
	 */
	protected boolean hasReceiptItemType(List<ReceiptItem> items, ReceiptItemType value)
	{
		for (ReceiptItem item : items)
		{
			if (item.getReceiptItemType() == value)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Matches the recipient exactly, so BOTH items are returned only when BOTH is requested;
	 * formatReceipt merges them in itself.
	 */
	protected List<ReceiptItem> filterRecipient(ReceiptItems items, Recipient recipient)
	{
		List<ReceiptItem> result = new ArrayList<ReceiptItem>();

		for (ReceiptItem item : items.getReceiptItem())
		{
			if (item.getRecipient() == recipient)
			{
				result.add(item);
			}
		}

		return result;
	}
	
	/**
	 * Returns the first option with a matching recipient, or null if the terminal has none.
	 */
	protected PrintOption getPrintOption(Terminal terminal, Recipient recipient)
	{
		for (PrintOption printOption : terminal.getPrintOptions())
		{
			if (printOption.getRecipient() == recipient)
			{
				return printOption;
			}
		}
		
		return null;
	}

	protected void formatReceiptAddLine(Recipient recipient, StringBuilder sb, Terminal terminal, int printWidth, EnumSet<PrintFlag> printFlags, LineFormat format, List<ReceiptItem> items, ReceiptType receiptType)
	{
		// counts fields, values and valid fields of this line
		Counters counters = new Counters();
		// The three column texts for this line; each non-null element result is appended to one of
		// them according to its alignment.
		String left = "", center = "", right = "";
		for (TextElement element : format.elements)
		{
			// ignore element if receipt types do not match
			if (element.getReceiptType() != null && element.getReceiptType() != receiptType)
			{
				// A receipt-type-specific element is skipped before resolution, so it adds nothing
				// to the counters either.
				continue;
			}
			
			// null means the element contributes nothing; an empty string is still appended.
			String result = null;
			switch (element.getType())
			{
			case CVM:
			{
				result = null;
				break;
			}
			case DASHED_LINE:
			{
				// A new char array is zero-filled, and replacing each zero with '_' gives exactly
				// printWidth underscores, e.g. 32 at width 32.
				char[] chars = new char[printWidth];
				result = new String(chars).replace('\0', '_');
				break;
			}
			case TEXT:
			{
				if (element.getTranslatedText() != null)
				{
					// The key is localized in the recipient's own language for the label and
					// transaction type keys, and in the terminal's language otherwise, then
					// inserted into the element's text.
					String str = getTranslationForRecipient(translationMap.get(element.getTranslatedText()), recipient, items, terminal);
					result = String.format(element.getText(), str);
				}
				else
				{
					// Plain text may contain line breaks; they are split into separate printed
					// rows after all elements are resolved.
					result = element.getText();
				}
				break;
			}
			case TRANSACTION_TYPE:
			{
				String text = "";
				// The language comes from the recipient's own language item; for any other
				// recipient the text stays empty and the config fallback below applies.
				if (recipient == Recipient.CARDHOLDER)
				{
					for (ReceiptItem item : items)
					{
						if (item.getReceiptItemType() == ReceiptItemType.LANGUAGE_CARDHOLDER)
						{
							text = item.getValue();
							break;
						}
					}
				}
				else if (recipient == Recipient.MERCHANT)
				{
					for (ReceiptItem item : items)
					{
						if (item.getReceiptItemType() == ReceiptItemType.LANGUAGE_MERCHANT)
						{
							text = item.getValue();
							break;
						}
					}
				}
				
				// An empty language from the items falls back to the terminal's configured
				// language, if the terminal has a config.
				if ((text == null || text.isEmpty() || text.equals("")) && terminal.getConfigData() != null)
				{
					text = terminal.getConfigData().getLanguage();
				}

				// Each receipt type maps to its own translation key; a type without a case leaves
				// the result null, so nothing is printed, although the value is still counted
				// below.
				switch (receiptType)
				{
				case CREDIT:
					result = InternalTranslations.getString("trxTypeCredit", text);
					break;
				case PURCHASE:
					result = InternalTranslations.getString("trxTypePurchase", text);
					break;
				case REVERSAL:
					result = InternalTranslations.getString("trxTypeReversal", text);
					break;
				case CASH_ADVANCE:
					result = InternalTranslations.getString("trxTypeCashAdvance", text);
					break;
				case CONFIRM_RESERVATION:
					result = InternalTranslations.getString("trxTypeConfirmReservation", text);
					break;
				case PURCHASE_MAIL_ORDERED:
					result = InternalTranslations.getString("trxTypePurchaseMailOrdered", text);
					break;
				case PURCHASE_FORCED_ACCEPTANCE:
					result = InternalTranslations.getString("trxTypePurchaseForcedAcceptance", text);
					break;
				case PURCHASE_PHONE_AUTHORIZED:
					result = InternalTranslations.getString("trxTypePurchasePhoneAuthorized", text);
					break;
				case PURCHASE_PHONE_ORDERED:
					result = InternalTranslations.getString("trxTypePurchasePhoneOrdered", text);
					break;
				case PURCHASE_RESERVATION:
					result = InternalTranslations.getString("trxTypePurchaseReservation", text);
					break;
				case ADJUST_RESERVATION:
					result = InternalTranslations.getString("trxTypeAdjustReservation", text);
					break;
				case RESERVATION:
					result = InternalTranslations.getString("trxTypeReservation", text);
					break;
				case PURCHASE_WITH_CASHBACK:
					result = InternalTranslations.getString("trxTypePurchaseWithCashback", text);
					break;
				case BALANCE_INQUIRY:
					result = InternalTranslations.getString("trxTypeBalanceInquiry", text);
					break;
				case ACTIVATE_CARD:
					result = InternalTranslations.getString("trxTypeActivateCard", text);
					break;
				case GIRO:
					result = InternalTranslations.getString("trxTypeGiro", text);
					break;
				case CLIENT_ID_REQUEST:
					result = InternalTranslations.getString("trxTypeClientIdRequest", text);
					break;
				case AUTHORIZE_DEPOSIT:
					result = InternalTranslations.getString("trxTypeAuthorizeDeposit", text);
					break;
				case AUTHORIZE_CREDIT:
					result = InternalTranslations.getString("trxTypeAuthorizeCredit", text);
					break;
				case COMBINED:
					result = InternalTranslations.getString("trxTypeCombined", text);
					break;
				case CANCEL_RESERVATION:
					result = InternalTranslations.getString("trxTypeCancelReservation", text);
					break;
				case LOAD:
					result = InternalTranslations.getString("trxTypeLoad", text);
					break;
				case ACCOUNT_VERIFICATION:
					result = InternalTranslations.getString("trxTypeAccountVerification", text);
					break;
				case FINALIZE_PURCHASE:
					result = InternalTranslations.getString("trxTypeFinalizePurchase", text);
					break;
				case PRE_AUTHORIZATION:
					result = InternalTranslations.getString("trxTypePreAuthorization", text);
					break;
				case UNLOAD:
					result = InternalTranslations.getString("trxTypeUnload", text);
					break;
				case FUNDING:
					result = InternalTranslations.getString("trxTypeFunding", text);
					break;
				case REFUNDING:
					result = InternalTranslations.getString("trxTypeRefunding", text);
					break;
				default:
					break;
				}
				// Counted as a value but not as a field, so a line holding only this element is
				// never dropped by the empty-field check.
				counters.values++;
				break;
			}
			case USER_ID:
			{
				// Concatenation turns the numeric id into text; an id of 0 still prints "0",
				// although ECR_INFO treats 0 as absent.
				result = "" + terminal.getUserId();
				counters.values++;
				break;
			}
			case POS_ID:
			{
				result = terminal.getPosId();
				counters.values++;
				break;
			}
			case RECEIPT_HEADER:
			{
				ConfigData cfg = terminal.getConfigData();
				// The header counts as a field even without a config, so a line made only of this
				// element is dropped when there is no header.
				counters.fields++;
				if (cfg != null)
				{
					StringBuilder nl = new StringBuilder();
					// Lines are joined with '\n' and the trailing break is cut off, e.g. ["A","B"]
					// gives "A\nB", which is later printed as two rows.
					for (String headerLine : cfg.getReceiptHeader())
					{
						nl.append(headerLine);
						nl.append('\n');
					}
					if (nl.length() == 0)
					{
						result = null;
					}
					else
					{
						result = nl.substring(0, nl.length() - 1);
						counters.values++; // there is a value
						counters.validFields++; // we have a valid field
					}
				}
				break;
			}
			case FIELD_ACC_PER:
			{
				// Plain FIELD_ cases copy the first item of the matching type through
				// resolveField, which always counts a field and counts a value and a valid field
				// only if the item has text.
				result = resolveField(items, ReceiptItemType.ACC_PER, counters);
				break;
			}
			case FIELD_SURCHARGE_AMOUNT:
			{
				// Amount fields use the amount, currency and exponent items of the transaction
				// currency; the DCC variants use the DCC currency and exponent items instead.
				result = resolveFieldAmount(items, ReceiptItemType.SURCHARGE_AMOUNT, ReceiptItemType.CURRENCY, ReceiptItemType.EXPONENT, counters);
				break;
			}
			case FIELD_AMOUNT:
			{
				result = resolveFieldAmount(items, ReceiptItemType.AMOUNT, ReceiptItemType.CURRENCY, ReceiptItemType.EXPONENT, counters);
				break;
			}
			case FIELD_AMOUNT_DCC:
			{
				result = resolveFieldAmount(items, ReceiptItemType.AMOUNT_DCC, ReceiptItemType.CURRENCY_DCC, ReceiptItemType.EXPONENT_DCC, counters);
				break;
			}
			case FIELD_AMOUNT_OTHER:
			{
				result = resolveFieldAmount(items, ReceiptItemType.AMOUNT_OTHER, ReceiptItemType.CURRENCY, ReceiptItemType.EXPONENT, counters);
				break;
			}
			case FIELD_AMOUNT_SALDO:
			{
				result = resolveFieldAmount(items, ReceiptItemType.AMOUNT_SALDO, ReceiptItemType.CURRENCY, ReceiptItemType.EXPONENT, counters);
				break;
			}
			case FIELD_AUTH_CODE:
			{
				result = resolveField(items, ReceiptItemType.AUTH_CODE, counters);
				break;
			}
			case FIELD_BRAND_NAME:
			{
				result = resolveField(items, ReceiptItemType.BRAND_NAME, counters);
				break;
			}
			case FIELD_PFA_EVT_SEQ_CNT:
			{
				result = resolveField(items, ReceiptItemType.PFA_EVT_SEQ_CNT, counters);
				break;
			}
			case FIELD_EP2_ID:
			{
				result = resolveField(items, ReceiptItemType.EP2TRM_ID, counters);
				break;
			}
			case FIELD_EMV_DATA:
			{
				result = resolveField(items, ReceiptItemType.EMV_DATA, counters);
				break;
			}
			case FIELD_SHORT_BANK_CODE:
			{
				result = resolveField(items, ReceiptItemType.SHORT_BANK_CODE, counters);
				break;
			}
			case FIELD_SHORT_BANK_CODE_MASKED:
			{
				result = resolveField(items, ReceiptItemType.SHORT_BANK_CODE_MASKED, counters);
				break;
			}
			case FIELD_ACCOUNT_NO:
			{
				result = resolveField(items, ReceiptItemType.ACCOUNT_NUMBER, counters);
				break;
			}
			case FIELD_ACCOUNT_NO_MASKED:
			{
				result = resolveField(items, ReceiptItemType.ACCOUNT_NUMBER_MASKED, counters);
				break;
			}
			case FIELD_CARD_SEQ_NO:
			{
				result = resolveField(items, ReceiptItemType.CARD_SEQ_NO, counters);
				break;
			}
			case FIELD_IBAN:
			{
				result = resolveField(items, ReceiptItemType.IBAN, counters);
				break;
			}
			case FIELD_TRACE_NO:
			{
				result = resolveField(items, ReceiptItemType.TRACE_NUMBER, counters);
				break;
			}
			case FIELD_CDGM:
			{
				result = resolveField(items, ReceiptItemType.CDGM, counters);
				break;
			}
			case FIELD_ONLINE:
			{
				result = resolveField(items, ReceiptItemType.ONLINE, counters);
				break;
			}
			case FIELD_ELV_CREDITOR_ID:
			{
				result = resolveField(items, ReceiptItemType.ELV_CREDITOR_ID, counters);
				break;
			}
			case FIELD_MANDATE_ID:
			{
				result = resolveField(items, ReceiptItemType.MANDATE_ID, counters);
				break;
			}
			case FIELD_ELV_LEGAL_TEXT:
			{
				result = resolveField(items, ReceiptItemType.ELV_LEGAL_TEXT, counters);
				break;
			}
			case FIELD_OFFLINE:
			{
				result = resolveField(items, ReceiptItemType.OFFLINE, counters);
				break;
			}
			case FIELD_IBAN_MASKED:
			{
				result = resolveField(items, ReceiptItemType.IBAN_MASKED, counters);
				break;
			}
			case FIELD_CARD_EXPIRY_DATE:
			{
				result = resolveField(items, ReceiptItemType.CARD_EXPIRY_DATE, counters);
				break;
			}
			case FIELD_CARD_NUMBER_ENC:
			{
				result = resolveField(items, ReceiptItemType.CARD_NUMBER_ENC, counters);
				break;
			}
			case FIELD_MARKUP_DCC_REGULATED:
			{
				// Regulated DCC markup and rate use the DCC currency item but their own exponent
				// items.
				result = resolveFieldAmount(items, ReceiptItemType.MARKUP_DCC_REGULATED, ReceiptItemType.CURRENCY_DCC, ReceiptItemType.MARKUP_EXPONENT_DCC_REGULATED, counters);
				break;
			}
			case FIELD_RATE_DCC_REGULATED:
			{
				result = resolveFieldAmount(items, ReceiptItemType.RATE_DCC_REGULATED, ReceiptItemType.CURRENCY_DCC, ReceiptItemType.RATE_EXPONENT_DCC_REGULATED, counters);
				break;
			}
			case FIELD_CARD_NUMBER_PRINTABLE_MERCHANT:
			{
				result = resolveField(items, ReceiptItemType.CARD_NUMBER_PRINTABLE_MERCHANT, counters);
				break;
			}
			case FIELD_CARD_NUMBER_PRINTABLE_CARDHOLDER:
			{
				result = resolveField(items, ReceiptItemType.CARD_NUMBER_PRINTABLE_CARDHOLDER, counters);
				break;
			}
			case FIELD_EXPONENT:
			{
				result = resolveField(items, ReceiptItemType.EXPONENT, counters);
				break;
			}
			case FIELD_EXPONENT_DCC:
			{
				result = resolveField(items, ReceiptItemType.EXPONENT_DCC, counters);
				break;
			}
			case FIELD_RATE_EXPONENT_DCC_REGULATED:
			{
				result = resolveField(items, ReceiptItemType.RATE_EXPONENT_DCC_REGULATED, counters);
				break;
			}
			case FIELD_CURRENCY:
			{
				result = resolveField(items, ReceiptItemType.CURRENCY, counters);
				break;
			}
			case FIELD_CURRENCY_DCC:
			{
				result = resolveField(items, ReceiptItemType.CURRENCY_DCC, counters);
				break;
			}
			case FIELD_DCC_DISCLAIMER:
			{
				result = resolveField(items, ReceiptItemType.DCC_DISCLAIMER, counters);
				break;
			}
			case FIELD_DISCLAIMER:
			{
				// This overload takes no counters, so the disclaimer adds no field or value and
				// falls back to a fixed literal when the item is missing or empty.
				result = resolveField(items, ReceiptItemType.DISCLAIMER, "Worldline");
				break;
			}
			case FIELD_MARKUP_DCC:
			{
				result = resolveFieldAmount(items, ReceiptItemType.MARKUP_DCC, ReceiptItemType.CURRENCY_DCC, ReceiptItemType.MARKUP_EXPONENT_DCC, counters);
				break;
			}
			case FIELD_MARKUP_EXPONENT_DCC:
			{
				result = resolveField(items, ReceiptItemType.MARKUP_EXPONENT_DCC, counters);
				break;
			}
			case FIELD_MARKUP_EXPONENT_DCC_REGULATED:
			{
				result = resolveField(items, ReceiptItemType.MARKUP_EXPONENT_DCC_REGULATED, counters);
				break;
			}
			case FIELD_POS_ENTRY_MODE:
			{
				result = resolveField(items, ReceiptItemType.POS_ENTRY_MODE, counters);
				break;
			}
			case FIELD_RATE_DCC:
			{
				result = resolveFieldAmount(items, ReceiptItemType.RATE_DCC, ReceiptItemType.CURRENCY_DCC, ReceiptItemType.RATE_EXPONENT_DCC, counters);
				break;
			}
			case FIELD_RATE_EXPONENT_DCC:
			{
				result = resolveField(items, ReceiptItemType.RATE_EXPONENT_DCC, counters);
				break;
			}
			case FIELD_ORIGINAL_TRANS_REF:
			{
				result = resolveField(items, ReceiptItemType.ORIGINAL_TRANS_REF, counters);
				break;
			}
			case FIELD_KEY_PAN_RECEIPT_INDEX:
			{
				// Left-pads to at least two characters with '0', e.g. "7" becomes "07"; "123"
				// stays as it is.
				result = resolveField(items, ReceiptItemType.KEY_PAN_RECEIPT_INDEX, counters, 2, '0');
				break;
			}
			case FIELD_PAN_RECEIPT_DOL_INDEX:
			{
				result = resolveField(items, ReceiptItemType.PAN_RECEIPT_DOL_INDEX, counters, 2, '0');
				break;
			}
			case FIELD_TIME_STAMP_DATE:
			{
				// An eight-character date is reordered into dotted form; see resolveFieldDate.
				result = resolveFieldDate(items, ReceiptItemType.TIME_STAMP_DATE, counters);
				break;
			}
			case FIELD_TIME_STAMP_TIME:
			{
				// A six-character time is split into colon-separated pairs; see resolveFieldTime.
				result = resolveFieldTime(items, ReceiptItemType.TIME_STAMP_TIME, counters);
				break;
			}
			case FIELD_TRM_ID:
			{
				result = resolveField(items, ReceiptItemType.TRM_ID, counters);
				break;
			}
			case FIELD_TRX_REF_NUM:
			{
				result = resolveField(items, ReceiptItemType.TRX_REF_NUM, counters);
				break;
			}
			case FIELD_TRX_SEQ_CNT:
			{
				result = resolveField(items, ReceiptItemType.TRX_SEQ_CNT, counters);
				break;
			}
			case FIELD_ECR_SEQ_CNT:
			{
				result = resolveField(items, ReceiptItemType.ECR_SEQ_COUNTER, counters);
				break;
			}
			case FIELD_NUMBER_OF_INSTALLMENTS:
			{
				result = resolveField(items, ReceiptItemType.NUMBER_OF_INSTALLMENTS, counters);
				break;
			}
			case FIELD_INSTALLMENT_DISCLAIMER:
			{
				result = resolveField(items, ReceiptItemType.INSTALLMENT_DISCLAIMER, counters);
				break;
			}
			case FIELD_TENDER_NAME:
			{
				result = resolveField(items, ReceiptItemType.TENDER_NAME, counters);
				break;
			}
			case FIELD_TENDER_OR_BRAND_NAME:
			{
				// validFields rises only when the tender name item has text, so an unchanged count
				// means the brand name is used instead; both lookups add to counters.fields.
				int valuesBefore = counters.validFields;
				result = resolveField(items, ReceiptItemType.TENDER_NAME, counters);
				if (counters.validFields == valuesBefore)
				{
					result = resolveField(items, ReceiptItemType.BRAND_NAME, counters);
				}
				break;
			}
			case FIELD_AMOUNT_INSTALLMENT_FEE:
			{
				result = resolveFieldAmount(items, ReceiptItemType.AMOUNT_INSTALLMENT_FEE, ReceiptItemType.CURRENCY, ReceiptItemType.EXPONENT, counters);
				break;
			}
			case FIELD_AMOUNT_INSTALLMENT_FIRST:
			{
				result = resolveFieldAmount(items, ReceiptItemType.AMOUNT_INSTALLMENT_FIRST, ReceiptItemType.CURRENCY, ReceiptItemType.EXPONENT, counters);
				break;
			}
			case FIELD_AMOUNT_INSTALLMENT_ONE:
			{
				result = resolveFieldAmount(items, ReceiptItemType.AMOUNT_INSTALLMENT_ONE, ReceiptItemType.CURRENCY, ReceiptItemType.EXPONENT, counters);
				break;
			}
			case FIELD_AMOUNT_INSTALLMENT_TOTAL:
			{
				result = resolveFieldAmount(items, ReceiptItemType.AMOUNT_INSTALLMENT_TOTAL, ReceiptItemType.CURRENCY, ReceiptItemType.EXPONENT, counters);
				break;
			}
			case FIELD_AMOUNT_RESERVATION:
			{
				result = resolveFieldAmount(items, ReceiptItemType.AMOUNT_RESERVATION, ReceiptItemType.CURRENCY, ReceiptItemType.EXPONENT, counters);
				break;
			}
			case FIELD_AMOUNT_TIP:
			{
				result = resolveFieldAmount(items, ReceiptItemType.AMOUNT_TIP, ReceiptItemType.CURRENCY, ReceiptItemType.EXPONENT, counters);
				break;
			}
			case FIELD_AMOUNT_DUE:
			{
				result = resolveFieldAmount(items, ReceiptItemType.AMOUNT_DUE, ReceiptItemType.CURRENCY, ReceiptItemType.EXPONENT, counters);
				break;
			}
			case FIELD_AMOUNT_TOTAL:
			{
				result = resolveFieldAmount(items, ReceiptItemType.AMOUNT_TOTAL, ReceiptItemType.CURRENCY, ReceiptItemType.EXPONENT, counters);
				break;
			}
			case FIELD_AUTH_RESLT:
			{
				result = resolveField(items, ReceiptItemType.AUTH_RESLT, counters);
				break;
			}
			case FIELD_AUTH_RESP_C:
			{
				result = resolveField(items, ReceiptItemType.AUTH_RESP_C, counters);
				break;
			}
			case FIELD_AUTH_RESP_TEXT_C:
			{
				result = resolveField(items, ReceiptItemType.AUTH_RESP_TEXT_C, counters);
				break;
			}
			case FIELD_CLERK_IDENTIFIER:
			{
				result = resolveField(items, ReceiptItemType.CLERK_IDENTIFIER, counters);
				break;
			}
			case FIELD_FUEL_DISPENSER_NUMBER:
			{
				result = resolveField(items, ReceiptItemType.FUEL_DISPENSER_NUMBER, counters);
				break;
			}

			case FIELD_INTEREST_INSTALLMENT:
			{
				result = resolveField(items, ReceiptItemType.INTEREST_INSTALLMENT, counters);
				break;
			}

			case FIELD_MERCHANT_TID:
			{
				result = resolveField(items, ReceiptItemType.MERCHANT_TID, counters);
				break;
			}

			case FIELD_MULTI_ACCOUNT_INDEX:
			{
				result = resolveField(items, ReceiptItemType.MULTI_ACCOUNT_INDEX, counters);
				break;
			}

			case FIELD_MULTI_CONTRACT_INDEX:
			{
				result = resolveField(items, ReceiptItemType.MULTI_CONTRACT_INDEX, counters);
				break;
			}

			case FIELD_ORIGINAL_AID:
			{
				result = resolveField(items, ReceiptItemType.ORIGINAL_AID, counters);
				break;
			}

			case FIELD_ORIGINAL_BRAND_NAME:
			{
				result = resolveField(items, ReceiptItemType.ORIGINAL_BRAND_NAME, counters);
				break;
			}

			case FIELD_ORIGINAL_CARD_COUNTRY_CODE:
			{
				result = resolveField(items, ReceiptItemType.ORIGINAL_CARD_COUNTRY_CODE, counters);
				break;
			}

			case FIELD_ORIGINAL_CARD_NUMBER_PRINTABLE:
			{
				result = resolveField(items, ReceiptItemType.ORIGINAL_CARD_NUMBER_PRINTABLE, counters);
				break;
			}

			case FIELD_ORIGINAL_TENDER_NAME:
			{
				result = resolveField(items, ReceiptItemType.ORIGINAL_TENDER_NAME, counters);
				break;
			}

			case FIELD_POSDNUMBER:
			{
				result = resolveField(items, ReceiptItemType.POSDNUMBER, counters);
				break;
			}

			case FIELD_PAN_RECEIPT_DOL:
			{
				result = resolveField(items, ReceiptItemType.PAN_RECEIPT_DOL, counters);
				break;
			}

			case FIELD_PRE_AUTHORIZATION_EXP_DATE:
			{
				result = resolveField(items, ReceiptItemType.PRE_AUTHORIZATION_EXP_DATE, counters);
				break;
			}

			case FIELD_RECEIPT_NUMBER:
			{
				result = resolveField(items, ReceiptItemType.RECEIPT_NUMBER, counters);
				break;
			}

			case FIELD_SHIFT_NUMBER:
			{
				result = resolveField(items, ReceiptItemType.SHIFT_NUMBER, counters);
				break;
			}

			case FIELD_ACCOUNT_TYPE:
			{
				result = resolveField(items, ReceiptItemType.ACCOUNT_TYPE, counters);
				break;
			}

			case FIELD_CARD_PRODUCT_TYPE:
			{
				result = resolveField(items, ReceiptItemType.CARD_PRODUCT_TYPE, counters);
				break;
			}

			case FIELD_ACQ_ID:
			{
				result = resolveField(items, ReceiptItemType.ACQ_ID, counters);
				break;
			}

			case FIELD_ACT_ID:
			{
				result = resolveField(items, ReceiptItemType.ACT_ID, counters);
				break;
			}

			case FIELD_AID:
			{
				result = resolveField(items, ReceiptItemType.AID, counters);
				break;
			}

			case FIELD_ORIGINAL_TRANS_SEQ:
			{
				result = resolveField(items, ReceiptItemType.ORIGINAL_TRANS_SEQ, counters);
				break;
			}

			case FIELD_ORIGINAL_TRANS_SEQ_SEP:
			{
				// Used only on reversal receipts; the explicit "" default lets an absent value
				// stay empty, while a present one gets the separator prefix so no lone separator
				// is printed.
				if (receiptType == ReceiptType.REVERSAL)
				{
					result = resolveField(items, ReceiptItemType.ORIGINAL_TRANS_SEQ, counters, "");
					if (!result.isEmpty())
					{
						result = "?" + result;
					}
				}
				else
				{
					result = null;
				}
				break;
			}

			case FIELD_BALANCE_EXP_DATE:
			{
				result = resolveField(items, ReceiptItemType.BALANCE_EXP_DATE, counters);
				break;
			}
			case FIELD_AMOUNT_OF_GOODS:
			{
				result = resolveFieldAmount(items, ReceiptItemType.AMOUNT_OF_GOODS, ReceiptItemType.CURRENCY, ReceiptItemType.EXPONENT, counters);
				break;
			}
			case FIELD_SIGNATURE_LINE:
			{
				result = resolveField(items, ReceiptItemType.SIGNATURE_LINE, counters);
				break;
			}
			case FIELD_TRX_OK:
			{
				result = resolveField(items, ReceiptItemType.TRX_OK, counters);
				break;
			}
			case FIELD_VERIFIED_BY_DEVICE:
			{
				result = resolveField(items, ReceiptItemType.VERIFIED_BY_DEVICE, counters);
				break;
			}
			case FIELD_LAST_4_DIGITS_OF_PAN:
			{
				result = resolveField(items, ReceiptItemType.LAST4DIGITS_OF_PAN, counters);
				break;
			}
			case FIELD_ORDER_ID:
			{
				result = resolveField(items, ReceiptItemType.ORDER_ID, counters);
				break;
			}

			case FIELD_TRANSACTION_TYPE:
			{
				result = resolveField(items, ReceiptItemType.TRANSACTION_TYPE, counters);
				// A value that maps to a known transaction type is replaced by its translation;
				// any other value is printed as it is.
				result = translateReceiptItemTransactionType(result, recipient, items, terminal);
				break;
			}
			
			case FIELD_HOST_MERCHANT_TEXT:
			{
				result = resolveField(items, ReceiptItemType.HOST_MERCHANT_TEXT, counters);
				break;
			}
			
			case FIELD_HOST_CARDHOLDER_TEXT:
			{
				result = resolveField(items, ReceiptItemType.HOST_CARDHOLDER_TEXT, counters);
				break;
			}
			}

			// if result is null the field was not provided or for other reasons no text
			if (result == null)
			{
				// Skipped elements leave the columns unchanged; counters already updated by the
				// resolver still count.
				continue;
			}

			switch (element.getAlignment())
			{
			// No separator is added, e.g. two LEFT elements "Amount " and "12.00" give "Amount
			// 12.00".
			case LEFT:
				left += result;
				break;
			case CENTER:
				center += result;
				break;
			case RIGHT:
				right += result;
				break;
			}
		}

		// if the line has fields but none of them has a value, do not add this line
		if (counters.fields > 0 && counters.values == 0)
		{
			// A line with fields but no value among them is dropped even when one of its
			// conditions would accept it.
			return;
		}

		// check if we should use this line
		boolean ok = format.conditions.isEmpty();
		// Conditions are tested in list order and the loop stops at the first one that holds; a
		// false result is overwritten by later ones, so ok ends false only when every tested
		// condition fails.
		for (Condition cond : format.conditions)
		{
			if (cond == Condition.NONE)
			{
				// always use this line
				ok = true;
				break;
			}
			else if (cond == Condition.ECR_INFO)
			{
				// Accepts the line unless ECR info is suppressed, and only if the terminal has a
				// non-zero user id, a non-empty POS id, or the items hold an ECR sequence counter.
				if (!printFlags.contains(PrintFlag.SUPPRESS_ECR_INFO) && //
					(terminal.getUserId() != 0 || !terminal.getPosId().isEmpty() || //
					 hasField(items, ReceiptItemType.ECR_SEQ_COUNTER)))
				{
					ok = true;
				}
				else
				{
					// ecr info needed but not present or suppressed -> don't use this line
					ok = false;
				}
			}
			else if (cond == Condition.ECR_INFO_WITH_TRANS_SEQ)
			{
				// Like ECR_INFO, but it also needs at least one valid field on this line and also
				// accepts a transaction sequence counter item.
				if (!printFlags.contains(PrintFlag.SUPPRESS_ECR_INFO) && //
					counters.validFields > 0 && // at least one valid field on this line
					(terminal.getUserId() != 0 || !terminal.getPosId().isEmpty() || //
					 hasField(items, ReceiptItemType.ECR_SEQ_COUNTER) ||
					 hasField(items, ReceiptItemType.TRX_SEQ_CNT)))
				{
					ok = true;
				}
				else
				{
					// ecr info needed but not present or suppressed -> don't use this line
					ok = false;
				}
			}
			else if (cond == Condition.EXP_DATE_NO_CARD_SEQ_NO)
			{
				// Presence of the item types only; their values are not checked.
				if (hasField(items, ReceiptItemType.CARD_EXPIRY_DATE) && //
					!hasField(items, ReceiptItemType.CARD_SEQ_NO))
				{
					ok = true;
				}
				else
				{
					// exp date missing or card seq no present -> don't use this line
					ok = false;
				}
			}
			else if (cond == Condition.EFT_INFO)
			{
				// All fields of the line must be valid; a line without fields passes that part
				// because 0 equals 0.
				if (!printFlags.contains(PrintFlag.SUPPRESS_EFT_INFO) && //
					 counters.validFields == counters.fields && //
					 hasField(items, ReceiptItemType.TRX_SEQ_CNT))
				{
					ok = true;
				}
				else
				{
					// eft info needed but not present or suppressed -> don't use this line
					ok = false;
				}
			}
			else if (cond == Condition.ONLINE)
			{
				// A missing or empty item defaults to "0", so only an exact "1" accepts the line;
				// the same rule holds for OFFLINE, CDGM, TRX_OK and VERIFIED_BY_DEVICE.
				if (resolveField(items, ReceiptItemType.ONLINE, "0").equals("1"))
				{
					ok = true;
				}
				else
				{
					// not online -> don't use this line
					ok = false;
				}
			}
			else if (cond == Condition.OFFLINE)
			{
				if (resolveField(items, ReceiptItemType.OFFLINE, "0").equals("1"))
				{
					ok = true;
				}
				else
				{
					// not offline -> don't use this line
					ok = false;
				}
			}
			else if (cond == Condition.ELV_LEGAL_TEXT)
			{
				if (hasField(items, ReceiptItemType.ELV_LEGAL_TEXT))
				{
					ok = true;
				}
				else
				{
					// no legal text present -> don't use this line
					ok = false;
				}
			}
			else if (cond == Condition.CDGM)
			{
				if (resolveField(items, ReceiptItemType.CDGM, "0").equals("1"))
				{
					ok = true;
				}
				else
				{
					// cdgm not set -> don't use this line
					ok = false;
				}
			}
			else if (cond == Condition.CONTACTLESS)
			{
				// Compares the POS entry mode text with the two codes "97" and "98"; a missing
				// mode defaults to "0" and fails.
				if (resolveField(items, ReceiptItemType.POS_ENTRY_MODE, "0").equals("97") || //
					resolveField(items, ReceiptItemType.POS_ENTRY_MODE, "0").equals("98"))
				{
					ok = true;
				}
				else
				{
					// contactless info needed but not present or suppressed -> don't use this line
					ok = false;
				}
			}
			else if (cond == Condition.EMV_DATA)
			{
				if (hasField(items, ReceiptItemType.EMV_DATA))
				{
					ok = true;
				}
				else
				{
					// emv data needed but not present or suppressed -> don't use this line
					ok = false;
				}
			}
			else if (cond == Condition.FIELD_TRANSACTION_TYPE_AND_TENDER_NAME)
			{
				if (hasField(items, ReceiptItemType.TRANSACTION_TYPE) && //
					hasField(items, ReceiptItemType.TENDER_NAME))
				{
					ok = true;
				}
				else
				{
					// required field combination not present -> don't use this line
					ok = false;
				}
			}
			else if (cond == Condition.FIELD_TRANSACTION_TYPE_AND_NO_TENDER_NAME)
			{
				if (hasField(items, ReceiptItemType.TRANSACTION_TYPE) && //
					!hasField(items, ReceiptItemType.TENDER_NAME))
				{
					ok = true;
				}
				else
				{
					// required field combination not present -> don't use this line
					ok = false;
				}
			}
			else if (cond == Condition.NO_FIELD_TRANSACTION_TYPE_AND_TENDER_NAME)
			{
				if (!hasField(items, ReceiptItemType.TRANSACTION_TYPE) && //
					hasField(items, ReceiptItemType.TENDER_NAME))
				{
					ok = true;
				}
				else
				{
					// required field combination not present -> don't use this line
					ok = false;
				}
			}
			else if (cond == Condition.NO_FIELD_TRANSACTION_TYPE_AND_NO_TENDER_NAME)
			{
				if (!hasField(items, ReceiptItemType.TRANSACTION_TYPE) && //
					!hasField(items, ReceiptItemType.TENDER_NAME))
				{
					ok = true;
				}
				else
				{
					// required field combination not present -> don't use this line
					ok = false;
				}
			}
			else if (cond == Condition.BAL_EXP_DATE_OR_RES_EXP_DATE_OR_AVAILABLE)
			{
				// Accepts the line if any of the balance expiry date, pre-authorization expiry
				// date or saldo amount items is present.
				if (hasField(items, ReceiptItemType.BALANCE_EXP_DATE) || //
					hasField(items, ReceiptItemType.PRE_AUTHORIZATION_EXP_DATE) || //
					hasField(items, ReceiptItemType.AMOUNT_SALDO))
				{
					ok = true;
				}
				else
				{
					// none of the fields present -> don't use this line
					ok = false;
				}
			}
			else if (cond == Condition.SIGNATURE)
			{
				// Needs the signature line item to be exactly "1" and signatures not suppressed.
				if (! printFlags.contains(PrintFlag.SUPPRESS_SIGNATURE) && //
					resolveField(items, ReceiptItemType.SIGNATURE_LINE, "0").equals("1"))
				{
					ok = true;
				}
				else
				{
					// signature needed but not present or suppressed -> don't use this line
					ok = false;
				}
			}
			else if (cond == Condition.HEADER)
			{
				// Needs a config with at least one header line and no SUPPRESS_HEADER flag.
				if (!printFlags.contains(PrintFlag.SUPPRESS_HEADER) && //
					terminal.getConfigData() != null && //
					!terminal.getConfigData().getReceiptHeader().isEmpty())
				{
					ok = true;
				}
				else
				{
					// header not present or suppressed -> don't use this line
					ok = false;
				}
			}
			else if (cond == Condition.IS_REVERSAL)
			{
				if (receiptType == ReceiptType.REVERSAL) {
					ok = true;
				}
				else {
					ok = false;
				}
			}
			else if (cond == Condition.FOOTER)
			{
				// Depends only on the print flag, not on any item.
				ok = !printFlags.contains(PrintFlag.SUPPRESS_FOOTER);
			}
			else if (cond == Condition.HAS_VALUES)
			{
				// using at least one of the fields from this line
				if (counters.values > 0)
				{
					ok = true;
				}
				else
				{
					// no values present from this line
					ok = false;
				}
			}
			else if (cond == Condition.HAS_VALUES_NO_INVALID_FIELD)
			{
				// using at least one of the fields from this line, none of them invalid
				if (counters.values > 0 && counters.validFields == counters.fields)
				{
					// Unlike HAS_ALL_VALUES, this also needs at least one value, so a line without
					// fields or values is rejected.
					ok = true;
				}
				else
				{
					// no values present from this line or invalid field
					ok = false;
				}
			}
			else if (cond == Condition.HAS_ALL_VALUES)
			{
				// using all of the fields from this line
				if (counters.validFields == counters.fields)
				{
					// A line without fields passes because 0 equals 0.
					ok = true;
				}
				else
				{
					// not all values present
					ok = false;
				}
			}
			else if (cond == Condition.HAS_ADDITIONAL_AMOUNTS)
			{
				// any of the additional amounts present
				if (hasField(items, ReceiptItemType.AMOUNT_OTHER) || //
					hasField(items, ReceiptItemType.AMOUNT_TIP) || //
					hasField(items, ReceiptItemType.SURCHARGE_AMOUNT))
				{
					ok = true;
				}
				else
				{
					// no additional amounts present
					ok = false;
				}
			}
			else if (cond == Condition.INSTALLMENT)
			{
				if (hasField(items, ReceiptItemType.AMOUNT_INSTALLMENT_TOTAL))
				{
					ok = true;
				}
				else
				{
					ok = false;
				}
			}
			else if (cond == Condition.DCC)
			{
				if (hasField(items, ReceiptItemType.AMOUNT_DCC))
				{
					ok = true;
				}
				else
				{
					ok = false;
				}
			}
			else if (cond == Condition.PARTIAL_APPROVAL)
			{
				if (hasField(items, ReceiptItemType.AMOUNT_DUE))
				{
					ok = true;
				}
				else
				{
					ok = false;
				}
			}
			else if (cond == Condition.NO_PARTIAL_APPROVAL)
			{
				if (!hasField(items, ReceiptItemType.AMOUNT_DUE))
				{
					ok = true;
				}
				else
				{
					ok = false;
				}
			}
			else if (cond == Condition.NO_DCC_REGULATED)
			{
				// Needs a DCC markup and a DCC amount but no regulated DCC markup.
				if (hasField(items, ReceiptItemType.MARKUP_DCC) && //
					!hasField(items, ReceiptItemType.MARKUP_DCC_REGULATED) && //
					hasField(items, ReceiptItemType.AMOUNT_DCC))
				{
					ok = true;
				}
				else
				{
					ok = false;
				}
			}
			else if (cond == Condition.TRX_OK)
			{
				if (resolveField(items, ReceiptItemType.TRX_OK, "0").equals("1"))
				{
					ok = true;
				}
				else
				{
					ok = false;
				}
			}
			else if (cond == Condition.VERIFIED_BY_DEVICE)
			{
				if (resolveField(items, ReceiptItemType.VERIFIED_BY_DEVICE, "0").equals("1"))
				{
					ok = true;
				}
				else
				{
					ok = false;
				}
			}
			else if (cond == Condition.NO_TENDER_NAME)
			{
				if (!hasField(items, ReceiptItemType.TENDER_NAME))
				{
					ok = true;
				}
				else
				{
					ok = false;
				}
			}

			else if (cond == Condition.FIELD_TRANSACTION_TYPE)
			{
				if (hasField(items, ReceiptItemType.TRANSACTION_TYPE))
				{
					ok = true;
				}
				else
				{
					ok = false;
				}
			}
			else if (cond == Condition.NO_FIELD_TRANSACTION_TYPE)
			{
				if (!hasField(items, ReceiptItemType.TRANSACTION_TYPE))
				{
					ok = true;
				}
				else
				{
					ok = false;
				}
			}
			else if (cond == Condition.SIGNATURE_MERCHANT)
			{
				// Unlike SIGNATURE, the signature line item only needs to be present with any
				// value, and credit receipts qualify without it.
				if (! printFlags.contains(PrintFlag.SUPPRESS_SIGNATURE) && //
					(receiptType == ReceiptType.CREDIT || hasField(items, ReceiptItemType.SIGNATURE_LINE)))
				{
					ok = true;
				}
				else
				{
					// signature needed but not present or suppressed -> don't use this line
					ok = false;
				}
			}
			else if (cond == Condition.RESERVATION_ADJUSTMENT)
			{
				if (hasField(items, ReceiptItemType.AMOUNT_RESERVATION))
				{
					ok = true;
				}
				else
				{
					ok = false;
				}
			}
			else if (cond == Condition.NO_RESERVATION_ADJUSTMENT)
			{
				if (!hasField(items, ReceiptItemType.AMOUNT_RESERVATION))
				{
					ok = true;
				}
				else
				{
					ok = false;
				}
			}
			else if (cond == Condition.TRX_OK_OR_VERIFIED_BY_DEVICE)
			{
				// Presence alone is enough here, unlike TRX_OK and VERIFIED_BY_DEVICE, which need
				// the value "1".
				if (hasField(items, ReceiptItemType.TRX_OK) || //
					hasField(items, ReceiptItemType.VERIFIED_BY_DEVICE))
					{
						ok = true;
					}
					else {
						ok = false;
					}
			}
			else if (cond == Condition.NO_PARTIAL_APPROVAL_AND_NO_RESERVATION_ADJUSTMENT)
			{
				if (!hasField(items, ReceiptItemType.AMOUNT_DUE) && //
					!hasField(items, ReceiptItemType.AMOUNT_RESERVATION))
					{
						ok = true;
					}
					else {
						ok = false;
					}
			}

			// found a reason to add this line
			if (ok)
			{
				// The first condition that holds ends the loop.
				break;
			}
		}

		if (!ok)
		{
			// skip this line format
			return;
		}

		// get the lines
		List<String> leftLines = new ArrayList<String>(Arrays.asList(left.split("\n")));
		// split drops trailing empty strings, so "A\n" gives one row, while "" gives a single
		// empty string and therefore still one row.
		List<String> centerLines = new ArrayList<String>(Arrays.asList(center.split("\n")));
		List<String> rightLines = new ArrayList<String>(Arrays.asList(right.split("\n")));

		// get maximum of lines
		int noLines = Math.max(Math.max(Math.max(leftLines.size(), centerLines.size()), rightLines.size()), 1);

		// add with this many lines
		while (leftLines.size() < noLines)
		{
			// Shorter columns are filled with empty strings so rows pair up by index, e.g. left
			// "A\nB" with right "1" prints rows (A,1) and (B,"").
			leftLines.add("");
		}
		while (centerLines.size() < noLines)
		{
			centerLines.add("");
		}
		while (rightLines.size() < noLines)
		{
			rightLines.add("");
		}

		for (int i = 0; i < noLines; i++)
		{
			// Each row is laid out on its own and may wrap into several printed lines.
			formatReceiptAddLine(sb, printWidth, leftLines.get(i), centerLines.get(i), rightLines.get(i), format.padding);
		}
	}

	protected String resolveField(List<ReceiptItem> items, ReceiptItemType type, Counters counters)
	{
		// No minimum width, a space fill and emptyValueString as the default.
		return resolveField(items, type, counters, 0, ' ', emptyValueString);
	}
	protected String resolveField(List<ReceiptItem> items, ReceiptItemType type, Counters counters, String defaultValue)
	{
		return resolveField(items, type, counters, 0, ' ', defaultValue);
	}

	protected String resolveField(List<ReceiptItem> items, ReceiptItemType type, Counters counters, int minFieldSize, char fillChar)
	{
		return resolveField(items, type, counters, minFieldSize, fillChar, emptyValueString);
	}
	
	/**
	 * Always counts one field. The first item of the given type decides: if its value is null or
	 * empty, the search stops and the default is returned without counting a value, even if a
	 * later item of that type has text.
	 */
	protected String resolveField(List<ReceiptItem> items, ReceiptItemType type, Counters counters, int minFieldSize, char fillChar, String defaultValue)
	{
		counters.fields++;
		for (ReceiptItem item : items)
		{
			if (item.getReceiptItemType() == type)
			{
				// null or empty value -> return defaultValue, not counted as valid field
				if (item.getValue() != null && !item.getValue().isEmpty())
				{
					counters.values++;
					counters.validFields++;
					String value = item.getValue();
					if (value.length() < minFieldSize)
					{
						// A zero-filled char array with its zeros replaced by fillChar gives the
						// needed prefix, e.g. minFieldSize 4 and "12" with '0' give "0012".
						String addedString = new String(new char[minFieldSize - value.length()]).replace('\0', fillChar);
						value = addedString + value;
					}
					return value;
				}
				// type found but no value, abort
				break;
			}
		}

		return defaultValue;
	}

	/**
	 * The counter-free lookup used by the conditions and the translation code; it follows the same
	 * first-match rule and returns val when there is no usable value.
	 */
	protected String resolveField(List<ReceiptItem> items, ReceiptItemType type, String val)
	{
		for (ReceiptItem item : items)
		{
			if (item.getReceiptItemType() == type)
			{
				// null or empty value -> return val
				if (item.getValue() != null && !item.getValue().isEmpty())
				{
					return item.getValue();
				}
				// type found but no value, abort
				break;
			}
		}

		return val;
	}

	protected String resolveFieldAmount(List<ReceiptItem> items, ReceiptItemType fieldNameAmount, ReceiptItemType fieldNameCurrency, ReceiptItemType fieldNameExponent, Counters counters)
	{
		// No minimum width and a space fill.
		return resolveFieldAmount(items, fieldNameAmount, fieldNameCurrency, fieldNameExponent, counters, 0, ' ');
	}
	
	/**
	 * Counts one field, then keeps the last item of each of the three types. The amount is scaled
	 * by the exponent only when it is a plain integer; a non-numeric amount or exponent makes
	 * Long.parseLong throw NumberFormatException, which is passed to the caller.
	 */
	protected String resolveFieldAmount(List<ReceiptItem> items, ReceiptItemType fieldNameAmount, ReceiptItemType fieldNameCurrency, ReceiptItemType fieldNameExponent, Counters counters, int minFieldSize, char fillChar)
	{
		// get amount, currency and exponent
		counters.fields++;
		Long exponent = null;
		String amount = null;
		String exponentString = null;
		String currencyCode = null;
		
		for (ReceiptItem item : items)
		{
			if (item.getReceiptItemType() == fieldNameAmount)
			{
				amount = item.getValue();
			}
			else if (item.getReceiptItemType() == fieldNameCurrency)
			{
				currencyCode = item.getValue();
			}
			else if (item.getReceiptItemType() == fieldNameExponent)
			{
				exponentString = item.getValue();
			}
		}

		// is amount present
		if (amount == null || amount.isEmpty())
		{
			// A missing or empty amount returns the default without counting a value, even if
			// currency or exponent items exist.
			return emptyValueString;
		}

		// An explicit exponent item takes precedence over the currency's exponent; with neither,
		// the amount is printed unchanged.
		if (exponentString != null && !exponentString.isEmpty())
		{
			// get the exponent directly
			exponent = Long.parseLong(exponentString);
		}
		else if (currencyCode != null && !currencyCode.isEmpty())
		{
			// get the exponent from the currency
			Currency currency = Currency.withCode(currencyCode);
			exponent = (long) currency.exponent;
		}

		// Amounts that already contain '.' or ',' are taken as formatted and passed through
		// unchanged.
		if (exponent != null && !amount.contains(".") && !amount.contains(","))
		{
			// calculate 10**exponent
			long exponentMul = 1;
			// Computes 10 to the power of the exponent, e.g. exponent 2 gives 100.
			for (long i = 0; i < exponent; i++)
			{
				exponentMul *= 10;
			}

			// calculate [value]/10**exponent
			long amountNum = Long.parseLong(amount);
			// With exponent 0 the divisor is 1, so "1500" prints as "1500".
			if (exponent == 0)
			{
				amount = String.format("%d", amountNum / exponentMul);
			}
			else
			{
				// Builds a pattern such as "%d.%02d" for exponent 2, so the fraction keeps its
				// leading zeros.
				String format = String.format("%%d.%%0%dd", exponent);
				long amountNumLeft = amountNum / exponentMul;
				long amountNumRight = amountNum;
				// The fraction is taken from the absolute value so it never gets a minus sign:
				// "-12345" with exponent 2 gives -123 and 45, so "-123.45".
				if (amountNumRight < 0)
				{
					amountNumRight = -amountNumRight;
				}
				amountNumRight %= exponentMul;
				// Integer division loses the sign when the whole part is 0, so it is added back:
				// "-5" with exponent 2 gives "-0.05" instead of "0.05".
				amount = (amountNum < 0 && amountNumLeft == 0 ? "-" : "") + String.format(format, amountNumLeft, amountNumRight);
			}
		}
		// Counted as valid whenever the amount has text, whether or not it was scaled.
		counters.values++;
		counters.validFields++;
		if (amount.length() < minFieldSize)
		{
			String addedString = new String(new char[minFieldSize - amount.length()]).replace('\0', fillChar);
			amount = addedString + amount;
		}
		return amount;
	}

	protected String resolveFieldTime(List<ReceiptItem> items, ReceiptItemType itemType, Counters counters)
	{
		// No minimum width and a space fill.
		return resolveFieldTime(items, itemType, counters, 0, ' ');
	}
	
	/**
	 * Counts a field and keeps the last item of the type. A six-character value is split into
	 * pairs, e.g. "143005" becomes "14:30:05"; other lengths are printed unchanged.
	 */
	protected String resolveFieldTime(List<ReceiptItem> items, ReceiptItemType itemType, Counters counters, int minFieldSize, char fillChar)
	{
		counters.fields++;
		String value = null;
		for (ReceiptItem item : items)
		{
			if (item.getReceiptItemType() == itemType)
			{
				value = item.getValue();
			}
		}
		
		if (value == null || value.isEmpty())
		{
			return emptyValueString;
		}
		
		if (value.length() == 6)
		{
			value = String.format("%s:%s:%s",value.substring(0,2),value.substring(2,4),value.substring(4,6));
		}
		
		counters.values++;
		counters.validFields++;
		if (value.length() < minFieldSize)
		{
			String addedString = new String(new char[minFieldSize - value.length()]).replace('\0', fillChar);
			value = addedString + value;
		}
		return value;
	}
	
	protected String resolveFieldDate(List<ReceiptItem> items, ReceiptItemType itemType, Counters counters)
	{
		// No minimum width and a space fill.
		return resolveFieldDate(items, itemType, counters, 0, ' ');
	}
	
	/**
	 * Counts a field and keeps the last item of the type. An eight-character value is reordered as
	 * last two, middle two, first four with dots, e.g. "12345678" becomes "78.56.1234"; other
	 * lengths are printed unchanged.
	 */
	protected String resolveFieldDate(List<ReceiptItem> items, ReceiptItemType itemType, Counters counters, int minFieldSize, char fillChar)
	{
		counters.fields++;
		String value = null;
		for (ReceiptItem item : items)
		{
			if (item.getReceiptItemType() == itemType)
			{
				value = item.getValue();
			}
		}
		
		if (value == null || value.isEmpty())
		{
			return emptyValueString;
		}
		
		if (value.length() == 8)
		{
			value = String.format("%s.%s.%s",value.substring(6,8),value.substring(4,6),value.substring(0,4));
		}
		
		counters.values++;
		counters.validFields++;
		if (value.length() < minFieldSize)
		{
			String addedString = new String(new char[minFieldSize - value.length()]).replace('\0', fillChar);
			value = addedString + value;
		}
		return value;
	}

	/**
	 * Tests presence of the type only, so an item with an empty value still counts as present.
	 */
	protected boolean hasField(List<ReceiptItem> items, ReceiptItemType fieldName)
	{
		boolean ok = false;
		for (ReceiptItem item : items)
		{
			if (item.getReceiptItemType() == fieldName)
			{
				ok = true;
				break;
			}
		}

		return ok;
	}

	/**
	 * Writes one logical row of at most three columns to sb, always ending with '\n'. Lengths are
	 * counted in code points, so a surrogate pair takes one position.
	 */
	protected void formatReceiptAddLine(StringBuilder sb, int printWidth, String left, String center, String right, int padding)
	{
		int[] leftCodePoints = stringToCodePoints(left);
		int[] centerCodePoints = stringToCodePoints(center);
		int[] rightCodePoints = stringToCodePoints(right);
		SplitLine splitLine;
		int leftLen = leftCodePoints.length; // length in code points
		int centerLen = centerCodePoints.length; // length in code points
		int rightLen = rightCodePoints.length; // length in code points
		int spaceLeft = 0; // number of padding characters
		int spaceRight = 0; // number of padding characters
		// Left and right alone need at least one padding character between them; with a center,
		// each neighbour of the center gets one.
		int spaceNeeded = 1; // we need 1 extra space (left,center) or (center,right)
		if (leftLen > 0 && centerLen > 0)
		{
			// *Left|Center|Right
			spaceLeft += 1;
		}
		if (centerLen > 0 && rightLen > 0)
		{
			// Left|Center|Right*
			spaceRight += 1;
		}
		if (leftLen > 0 && centerLen == 0 && rightLen > 0)
		{
			// Left*|Right
			spaceLeft += spaceNeeded;
		}

		// we have some space to align left/right
		int spareSpace = printWidth - leftLen - centerLen - rightLen - spaceLeft - spaceRight;

		// Spare room is split with the smaller half on the left side, e.g. width 20 with "Total"
		// and "12.00": spaceLeft 1, spare 9, so 5 padding characters before the center and 5 after
		// it, with the center empty here, filling the row to exactly 20.
		if (spareSpace > 0)
		{
			spaceLeft += spareSpace / 2;
			spaceRight += spareSpace - (spareSpace / 2);
		}

		// Wrapping happens only for a left column alone, left plus right, or a center column
		// alone; when the center is combined with another column, the pieces are written on one
		// line as they are, even if longer than printWidth.
		if (centerLen == 0)
		{
			// no center
			if (rightLen == 0)
			{
				// no center, no right
				if (leftLen > printWidth)
				{
					// left does not fit alone
					while (leftCodePoints.length > printWidth)
					{
						// Each piece is cut at a word boundary where possible; the loop repeats
						// until the rest fits on one line.
						splitLine = breakLine(leftCodePoints, printWidth);
						sb.append(codePointsToString(splitLine.left)).append('\n');
						leftCodePoints = splitLine.right;
					}

					sb.append(codePointsToString(leftCodePoints)).append('\n');
					return;
				}
			}
			else
			{
				// no center but right
				int leftRightLen = leftLen + spaceLeft + spaceRight;
				// if left and right fit on the same line -> print it
				if (rightLen + leftRightLen > printWidth)
				{
					// left and right does not fit -> need more than one line

					if (leftRightLen >= printWidth)
					{
						// left does not fit alone... so right will of cause have a line break
						while (leftCodePoints.length > printWidth)
						{
							// When left with its padding fills the width, left and right are each
							// wrapped onto their own lines instead of sharing one.
							splitLine = breakLine(leftCodePoints, printWidth);
							sb.append(codePointsToString(splitLine.left));
							leftCodePoints = splitLine.right;
							sb.append('\n');
						}
						sb.append(codePointsToString(leftCodePoints)).append('\n');
						while (rightCodePoints.length > printWidth)
						{
							splitLine = breakLine(rightCodePoints, printWidth);
							sb.append(codePointsToString(splitLine.left));
							rightCodePoints = splitLine.right;
							sb.append('\n');
						}
						sb.append(codePointsToString(rightCodePoints)).append('\n');
						return;
					}
					else
					{
						// left fits, but it will not fit on a line with the right part
						sb.append(codePointsToString(leftCodePoints));
						// Here the spare room is negative, so the fill is just the one separator
						// character.
						int fillLen = spaceLeft + spaceRight;
						if (fillLen > 0)
						{
							sb.append(paddedString(fillLen, padding));
						}
						int newPrintWidth = printWidth - leftRightLen;
						// The right column is wrapped into the room left of the row, e.g. width
						// 20, left "Card number" (11) and right "1234 5678 9012" (14):
						// leftRightLen 12, room 8, giving "1234", then "5678" and "9012" each
						// indented by 12 padding characters.
						splitLine = breakLine(rightCodePoints, newPrintWidth);
						sb.append(codePointsToString(splitLine.left));
						rightCodePoints = splitLine.right;
						sb.append('\n');

						// split up the remaining part of rightCodePoints
						while (rightCodePoints.length > newPrintWidth)
						{
							if (leftRightLen > 0)
							{
								sb.append(paddedString(leftRightLen, padding));
							}
							splitLine = breakLine(rightCodePoints, newPrintWidth);
							sb.append(codePointsToString(splitLine.left));
							rightCodePoints = splitLine.right;
							sb.append('\n');
						}

						// print the remaining part
						if (leftRightLen > 0)
						{
							sb.append(paddedString(leftRightLen, padding));
						}
						sb.append(codePointsToString(rightCodePoints));
						sb.append('\n');
						return;
					}
				}
			}
		}
		else if (leftLen == 0 && rightLen == 0)
		{
			// no left, no right but center
			if (centerLen > printWidth)
			{
				// center does not fit alone
				while (centerCodePoints.length > printWidth)
				{
					splitLine = breakLine(centerCodePoints, printWidth);
					// Each wrapped piece of a center column is centered on its own, with the
					// smaller half of the gap on the left.
					int paddingWidth = (printWidth - splitLine.left.length) / 2;
					if (paddingWidth > 0)
					{
						sb.append(paddedString(paddingWidth, padding));
					}
					sb.append(codePointsToString(splitLine.left));
					paddingWidth = printWidth - splitLine.left.length - paddingWidth;
					if (paddingWidth > 0)
					{
						sb.append(paddedString(paddingWidth, padding));
					}
					sb.append('\n');
					centerCodePoints = splitLine.right;
				}

				int paddingWidth = (printWidth - centerCodePoints.length) / 2;
				if (paddingWidth > 0)
				{
					sb.append(paddedString(paddingWidth, padding));
				}
				sb.append(codePointsToString(centerCodePoints));
				paddingWidth = printWidth - centerCodePoints.length - paddingWidth;
				if (paddingWidth > 0)
				{
					sb.append(paddedString(paddingWidth, padding));
				}
				sb.append('\n');
				return;
			}
		}

		// left or right or center fits
		
		sb.append(codePointsToString(leftCodePoints));
		// Covers every row that fits, and center combinations that are not wrapped; a left column
		// alone is padded to full width because both spaces follow it.
		if (spaceLeft > 0)
		{
			sb.append(paddedString(spaceLeft, padding));
		}
		sb.append(codePointsToString(centerCodePoints));
		if (spaceRight > 0)
		{
			sb.append(paddedString(spaceRight, padding));
		}
		sb.append(codePointsToString(rightCodePoints));
		sb.append('\n');
	}

	/**
	 * Retrieves code points of a string
	 * @param txt the string to convert
	 * @return Array of Code Points
	 */
	public int[] stringToCodePoints(String txt)
	{
		// codePointAt at index 0 would throw on an empty array, so the empty string is handled
		// first.
		if (txt.isEmpty())
		{
			return new int[0];
		}

		char[] chars = txt.toCharArray();
		int codeLen = chars.length;
		int cp, nextCp;
		int i = 0;
		int length = Character.codePointCount(chars, 0, codeLen);
		int[] result = new int[length];

		// Each pass stores the code point found before and reads the next one at pos; the last one
		// is stored after the loop, so result holds exactly codePointCount entries.
		cp = Character.codePointAt(chars, 0);
		int pos = Character.charCount(cp);
		while (pos < codeLen)
		{
			result[i] = cp;
			nextCp = Character.codePointAt(chars, pos);
			pos += Character.charCount(nextCp);
			cp = nextCp;
			i++;
		}

		result[i] = cp;

		return result;
	}

	public String codePointsToString(int[] cp)
	{
		// Inverse of stringToCodePoints.
		return new String(cp, 0, cp.length);
	}

	/**
	 * The two parts of a wrapped line; code points between posLeft and posRight, which are the
	 * whitespace at the break, belong to neither part.
	 */
	private class SplitLine
	{
		public final int[] left;
		public final int[] right;

		public SplitLine(int[] cp, int posLeft, int posRight)
		{
			left = Arrays.copyOfRange(cp, 0, posLeft);
			right = Arrays.copyOfRange(cp, posRight, cp.length);
		}
	}

	/**
	 * Picks a break near newLineWidth. Examples: "ab cd" at 3 gives "ab" and "cd"; "abc  de" at 3
	 * skips the whitespace run and gives "abc" and "de"; "abcdef" at 4 has no whitespace and is
	 * cut into "abcd" and "ef".
	 */
	private SplitLine breakLine(int[] cp, int newLineWidth)
	{
		int pos;

		// The look-ahead stays below the last index, so checking pos + 1 never leaves the array; a
		// width at the last index takes the other branch.
		if (newLineWidth < cp.length - 1 && Character.isWhitespace(cp[newLineWidth]))
		{
			// newLineWidth is at whitespace: find the last whitespace of this run
			// to the right. The right part starts after this position.
			pos = newLineWidth;
			while (pos < cp.length - 1 && Character.isWhitespace(cp[pos + 1]))
			{
				pos++;
			}
		}
		else
		{
			// newLineWidth is not at whitespace: find the whitespace left of
			// newLineWidth. The right part starts at the character right of
			// this whitespace (this character may be a whitespace)
			pos = newLineWidth - 1;
			// Searches backwards from just before the width for the nearest whitespace; pos
			// becomes -1 if there is none.
			while (pos >= 0 && !Character.isWhitespace(cp[pos]))
			{
				pos--;
			}
		}

		if (pos >= 0)
		{
			// whitespace character found
			
			int posLeft = pos - 1;
			// Whitespace before the break point is trimmed so the left part never ends in blanks,
			// and the right part starts right after the chosen whitespace.
			int posRight = pos + 1;
			// remove trailing whitespace
			while (posLeft >= 0 && Character.isWhitespace(cp[posLeft]))
			{
				posLeft--;
			}
			// posLeft + 1 is an exclusive end; a break at index 0 makes the left part empty.
			return new SplitLine(cp, posLeft + 1, posRight);
		}
		
		// no whitespace found -> split at newLineWidth
		return new SplitLine(cp, newLineWidth, newLineWidth);
	}

	/**
	 * Builds len copies of the padding code point; callers pass only positive lengths, and 0
	 * returns "" directly.
	 */
	private String paddedString(int len, int padding)
	{
		if (len == 0)
		{
			return "";
		}
		int[] arr = new int[len];
		Arrays.fill(arr, padding);
		return new String(arr, 0, len);
	}

	private String getTranslationForRecipient(String key, Recipient recipient, List<ReceiptItem> items, Terminal terminal)
	{
		// Only the cardholder label, the merchant label and transaction type keys follow the
		// language item of the receipt's recipient; all other keys use the terminal's language.
		if ("recCardholder".equals(key) || "recMerchant".equals(key) || (key != null && key.startsWith("trxType")))
		{
			String itemLanguage;
			if (recipient == Recipient.CARDHOLDER )
			{
				// The cast picks the String overload, since a bare null would match both the
				// String and the Counters overloads.
				itemLanguage = resolveField(items, ReceiptItemType.LANGUAGE_CARDHOLDER, (String)null);
			}
			else
			{
				itemLanguage = resolveField(items, ReceiptItemType.LANGUAGE_MERCHANT, (String)null);
			}

			if (itemLanguage != null && !itemLanguage.isEmpty())
			{
				return InternalTranslations.getString(key, itemLanguage);
			}
		}

		// Also reached when the recipient has no usable language item.
		return InternalTranslations.getString(key, terminal);
	}

	private String translateReceiptItemTransactionType(String transType, Recipient recipient, List<ReceiptItem> items, Terminal terminal)
	{
		// No key means the raw item value is printed.
		String translationKey = getTransactionTypeTranslationKey(transType);
		
		if (translationKey == null)
		{
			return transType;
		}
		else
		{
			String translatedText = getTranslationForRecipient(translationKey, recipient, items, terminal);

			// An empty translation falls back to the raw value so the field never prints blank.
			return (translatedText == null || translatedText.isEmpty()) ? transType : translatedText;
		}
	}

	private String getTransactionTypeTranslationKey(String transactionType)
	{
		if (transactionType == null || transactionType.isEmpty())
		{
			return null;
		}

		// First tries the protocol-level conversion of the value, then the public enum's constant
		// name; the result is turned back into the protocol name and prefixed to form the key.
		com.velneria.timapi.constants.TransactionType timapiTransType =
			com.velneria.timapi.protocol.constants.sixml.TransactionType.convertIfValid(transactionType);
		if (timapiTransType == null)
		{
			try
			{
				timapiTransType = com.velneria.timapi.constants.TransactionType.valueOf(transactionType);
			}
			catch (IllegalArgumentException e)
			{
				// A value that is already a key (starts with "trxType") is used directly; anything
				// else gets no translation.
				return !transactionType.startsWith("trxType") ? null : transactionType;
			}
		}
		
		String transactionTypeName = com.velneria.timapi.protocol.constants.sixml.TransactionType.convert(timapiTransType);

		return "trxType" + transactionTypeName;
	}

	/**
	 * TEXT elements use these keys through translationMap; a constant with no entry yields a null
	 * key.
	 */
	private static Map<TranslatedText, String> createTranslationMap()
	{
		Map<TranslatedText, String> map = new HashMap<TranslatedText, String>();
		map.put(TranslatedText.TRX_TYPE_CREDIT, "trxTypeCredit");
		map.put(TranslatedText.TRX_TYPE_PURCHASE, "trxTypePurchase");
		map.put(TranslatedText.TRX_TYPE_REVERSAL, "trxTypeReversal");
		map.put(TranslatedText.ATTENDANT_ID, "recAttendantId");
		map.put(TranslatedText.ECR_ID, "recEcrId");
		map.put(TranslatedText.ECR_SEQ, "recEcrSeqCounter");
		map.put(TranslatedText.TRM_ID, "recTrmId"); // trm id
		map.put(TranslatedText.ACT_ID, "recActId");
		map.put(TranslatedText.AID, "recAid");
		map.put(TranslatedText.TRX_SEQ_CNT, "recTrxSeqCnt");
		map.put(TranslatedText.TRX_CURR, "recTransactionAmount");
		map.put(TranslatedText.LOCAL_CURR, "recLocalCurr");
		map.put(TranslatedText.RATE, "recRate");
		map.put(TranslatedText.INSTALLMENT_PAYMENT, "recInstallmentPayment");
		map.put(TranslatedText.NO_INSTALLMENTS, "recNoInstallments");
		map.put(TranslatedText.TRX_REF_NO, "recTrxRefNo");
		map.put(TranslatedText.ORIGINAL_TRANS_REF, "recOriginalTransRef");
		map.put(TranslatedText.AUTH_CODE, "recAuthCode");
		map.put(TranslatedText.TOTAL_EFT, "recTotalEft");
		map.put(TranslatedText.CARDHOLDER, "recCardholder");
		map.put(TranslatedText.MERCHANT, "recMerchant");
		map.put(TranslatedText.SALDO, "recSaldo");
		map.put(TranslatedText.ATT_ECR_ID_SEQ, "recAttEcrIdSeq");
		map.put(TranslatedText.EFT_REF_NO, "recEftRefNo");
		map.put(TranslatedText.EXPIRATION_DATE, "recExpirationDate");
		map.put(TranslatedText.EXP, "recExp");
		map.put(TranslatedText.TRM_ACT_ID, "recTrmActId");
		map.put(TranslatedText.SEQ_REF_AUTH, "recSeqRefAut");
		map.put(TranslatedText.EPF, "recEpf");
		map.put(TranslatedText.SEQ_AUT, "recSeqAut");
		map.put(TranslatedText.SURCHARGE_AMOUNT, "recSurchargeAmount");
		map.put(TranslatedText.ACCOUNT_TYPE, "recAccountType");
		map.put(TranslatedText.ACQ_ID, "recAcqId");
		map.put(TranslatedText.PRODUCT, "recProduct");
		map.put(TranslatedText.REV_SEQ_COUNTER, "recRevSeqCnt");
		map.put(TranslatedText.USER_ID, "recUserId");
		map.put(TranslatedText.TRANSACTION_AMOUNT, "recTransactionAmount");
		map.put(TranslatedText.AMOUNT_EFT, "recAmountEft");
		map.put(TranslatedText.AMOUNT_TIP, "recAmountTip");
		map.put(TranslatedText.BALANCE_EXP_DATE, "recBalanceExpDate");
		map.put(TranslatedText.INSTALLMENT_FEE, "recInstallmentFee");
		map.put(TranslatedText.AMOUNT_INSTALLMENT_TOTAL, "recAmountInstallmentTotal");
		map.put(TranslatedText.INSTALLMENT_FIRST, "recInstallmentFirst");
		map.put(TranslatedText.INSTALLMENT_ONE, "recInstallmentOne");
		map.put(TranslatedText.INSTALLMENT_INTEREST, "recInstallmentInterest");
		map.put(TranslatedText.AMOUNT_CASHBACK, "recAmountCashback");
		map.put(TranslatedText.MARKUP, "recMarkupDcc");
		map.put(TranslatedText.PRE_AUTHORIZATION_EXP_DATE, "recPreAuthorizationExpDate");
		map.put(TranslatedText.PARTIAL_APPROVAL, "recPartialApproval");
		map.put(TranslatedText.APPROVED, "recApproved");
		map.put(TranslatedText.AMOUNT_DUE, "recAmountDue");
		map.put(TranslatedText.AMOUNT_TOTAL, "recAmountTotal");
		map.put(TranslatedText.AMOUNT_INCREASE, "recAmountIncrease");
		map.put(TranslatedText.TOTAL_RES, "recTotalRes");
		map.put(TranslatedText.LAST_4_DIGITS_OF_PAN, "recLast4DigitsOfPan");
		map.put(TranslatedText.SIGNATURE, "recSignature");
		map.put(TranslatedText.MERCHANT_SIGNATURE, "recMerchantSignature");
		map.put(TranslatedText.RES_EXP_DATE, "recResExpDate");
		map.put(TranslatedText.AMOUNT_AVAILABLE, "recAmountAvailable");
		map.put(TranslatedText.MARKUP_DCC_REGULATED, "recMarkupDccRegulated");
		map.put(TranslatedText.TRX_OK, "recTrxOK");
		map.put(TranslatedText.VERIFIED_BY_DEVICE, "recVerifiedByDevice");
		map.put(TranslatedText.CONTACTLESS, "recContactless");
		map.put(TranslatedText.PFA_EVT_SEQ_CNT, "recPfaEvtSeqCnt");
		map.put(TranslatedText.EP2TRM_ID, "recEp2TrmId");
		map.put(TranslatedText.EMV_DATA, "recEmvData");
		
		map.put(TranslatedText.SHORT_BANK_CODE, "recShortBankCode");
		map.put(TranslatedText.ACCOUNT_NUMBER, "recAccountNumber");
		map.put(TranslatedText.CARD_SEQ_NO, "recCard");
		map.put(TranslatedText.VALID_UNTIL, "recValidUntil");
		map.put(TranslatedText.IBAN, "recIban");
		map.put(TranslatedText.TRACE_NUMBER, "recTraceNumber");
		map.put(TranslatedText.CDGM, "recCdgm");
		map.put(TranslatedText.ONLINE, "recOnline");
		map.put(TranslatedText.ELV_CREDITOR_ID, "recCreditorId");
		map.put(TranslatedText.MANDATE_ID, "recMandateId");
		map.put(TranslatedText.OFFLINE, "recOffline");
		return map;
	}
	
	/**
	 * Created fresh for each formatReceiptAddLine call, so the counts cover one line format only;
	 * resolvers add to fields on every call, and to values and validFields only when they return
	 * real content.
	 */
	private class Counters
	{
		// the amount of fields that are not empty
		public int values = 0;
		// the number of fields that have textelements (includes empty)
		public int fields = 0;
		// the numbers of valid fields (no exception)
		public int validFields = 0;
	}
}
