/*
 * Maps SI-Xml protocol objects (print data, amounts, counters, baskets, card and transaction data,
 * loyalty and VAS records, log providers) onto TIM-API model types through stateless static
 * methods. Most converters have an OrNull variant that returns null for an absent element, so
 * callers can pass optional children straight through. The two map converters' variants return an
 * empty map instead of null. Enumerated strings go through convertIfValid, and each method decides
 * whether an unrecognised value becomes OTHER, stays null or is skipped. addSignatureReceiptItems
 * edits the protocol print data in place and must run before convertPrintData for its lines to
 * appear, while convertTransactionInformation calls createSixRefNum only in extended mode.
 */
package com.velneria.timapi.statemachine.sixml;

import com.velneria.timapi.Amount;
import com.velneria.timapi.AmountDcc;
import com.velneria.timapi.AmountDiscount;
import com.velneria.timapi.AmountFinal;
import com.velneria.timapi.Basket;
import com.velneria.timapi.BasketItem;
import com.velneria.timapi.CardTrackData;
import com.velneria.timapi.CommandResponse;
import com.velneria.timapi.Convenience;
import com.velneria.timapi.Counter;
import com.velneria.timapi.Counters;
import com.velneria.timapi.ItemQuantity;
import com.velneria.timapi.LoyaltyCoupon;
import com.velneria.timapi.LoyaltyDiscount;
import com.velneria.timapi.LoyaltyItem;
import com.velneria.timapi.MobileTopupValue;
import com.velneria.timapi.NativeError;
import com.velneria.timapi.PpInfo;
import com.velneria.timapi.PrintData;
import com.velneria.timapi.Receipt;
import com.velneria.timapi.ReceiptItem;
import com.velneria.timapi.ReceiptItems;
import com.velneria.timapi.SignatureInformation;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.TimException;
import com.velneria.timapi.TimeDate;
import com.velneria.timapi.Total;
import com.velneria.timapi.TrxDetail;
import com.velneria.timapi.VasCheckoutInformation;
import com.velneria.timapi.VasInformationList;
import com.velneria.timapi.backends.SixTransactionReference;
import com.velneria.timapi.constants.CardProductType;
import com.velneria.timapi.constants.Currency;
import com.velneria.timapi.constants.PaymentProtocol;
import com.velneria.timapi.constants.ReceiptItemType;
import com.velneria.timapi.constants.ResultCode;
import com.velneria.timapi.constants.TransactionType;
import com.velneria.timapi.constants.VasInfoListType;
import com.velneria.timapi.constants.VasInfoType;
import com.velneria.timapi.internal.LogProvider;
import com.velneria.timapi.protocol.constants.sixml.AccountType;
import com.velneria.timapi.protocol.constants.sixml.AdjustmentResult;
import com.velneria.timapi.protocol.constants.sixml.AgeCheckResult;
import com.velneria.timapi.protocol.constants.sixml.CouponRejectionReason;
import com.velneria.timapi.protocol.constants.sixml.Cvm;
import com.velneria.timapi.protocol.constants.sixml.Function;
import com.velneria.timapi.protocol.constants.sixml.ImageFileFormat;
import com.velneria.timapi.protocol.constants.sixml.LogProviderType;
import com.velneria.timapi.protocol.constants.sixml.LoyaltyFunctionType;
import com.velneria.timapi.protocol.constants.sixml.MerchantAction;
import com.velneria.timapi.protocol.constants.sixml.PosEntryMode;
import com.velneria.timapi.protocol.constants.sixml.ProcessingDisposition;
import com.velneria.timapi.protocol.constants.sixml.ReceiptType;
import com.velneria.timapi.protocol.constants.sixml.Recipient;
import com.velneria.timapi.protocol.constants.sixml.ResponseType;
import com.velneria.timapi.protocol.constants.sixml.TokenPanType;
import com.velneria.timapi.protocol.sixml.AdditionalErrorInfo;
import com.velneria.timapi.protocol.sixml.AdditionalErrorInfoList;
import com.velneria.timapi.protocol.sixml.AdditionalInfoItem;
import com.velneria.timapi.protocol.sixml.AdditionalInfoList;
import com.velneria.timapi.protocol.sixml.AmountDue;
import com.velneria.timapi.protocol.sixml.AmountGross;
import com.velneria.timapi.protocol.sixml.AmountOther;
import com.velneria.timapi.protocol.sixml.AmountSaldo;
import com.velneria.timapi.protocol.sixml.AmountSurcharge;
import com.velneria.timapi.protocol.sixml.AmountTax;
import com.velneria.timapi.protocol.sixml.AmountTip;
import com.velneria.timapi.protocol.sixml.AmountTotal;
import com.velneria.timapi.protocol.sixml.CardData;
import com.velneria.timapi.protocol.sixml.CommandResponseList;
import com.velneria.timapi.protocol.sixml.FinalAmount;
import com.velneria.timapi.protocol.sixml.Item;
import com.velneria.timapi.protocol.sixml.LogProviders;
import com.velneria.timapi.protocol.sixml.LoyaltyCashbackAmount;
import com.velneria.timapi.protocol.sixml.LoyaltyInformation;
import com.velneria.timapi.protocol.sixml.TransactionInformation;
import com.velneria.timapi.protocol.sixml.UnitAmountDiscount;
import com.velneria.timapi.protocol.sixml.UnitAmountGross;
import com.velneria.timapi.protocol.sixml.VasInformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * This class converts all available objects from SI-Xml over to the TIM-API.
 */
public class ConvertSIXml2TimApi
{
	/**
	 * SI-Xml strings that addSignatureReceiptItems compares against or writes into protocol
	 * objects. SIXML_SIGNATURE_ACTION and SIXML_SIGNATURE_CVM hold the same text but are matched
	 * against the merchant action and the CVM respectively, and VALUE_TRUE is the value stored in
	 * each added signature line.
	 */
	private static final String SIXML_SIGNATURE_LINE = "SignatureLine";
	private static final String SIXML_SIGNATURE_ACTION = "Signature";
	private static final String SIXML_SIGNATURE_CVM = "Signature";
	private static final String SIXML_PIN_SIGNATURE_CVM = "PinSignature";
	private static final String SIXML_MERCHANT_ID = "Merchant";
	private static final String SIXML_CARDHOLDER_ID = "Cardholder";
	private static final String VALUE_TRUE = "1";

	/**
	 * Private constructor: every member is static, so the class is never instantiated.
	 */
	private ConvertSIXml2TimApi()
	{
	}

	/**
	 * Builds TIM-API print data from whole receipts and from typed receipt item groups, keeping
	 * the source order of both lists. A group is added even when all of its items were dropped for
	 * an unknown type, so it can end up empty.
	 */
	public static PrintData convertPrintData(com.velneria.timapi.protocol.sixml.PrintData source)
	{
		List<Receipt> receipts = new ArrayList<Receipt>();
		List<ReceiptItems> receiptItems = new ArrayList<ReceiptItems>();
		for (com.velneria.timapi.protocol.sixml.Receipt re: source.getReceipt())
		{
			// Only the recipient is converted; the receipt text is copied unchanged.
			receipts.add(new Receipt(Recipient.convert(re.getRecipient()), re.getValue()));
		}
		for (com.velneria.timapi.protocol.sixml.ReceiptItems reitems : source.getReceiptItems())
		{
			List<ReceiptItem> items = new ArrayList<ReceiptItem>();

			for (com.velneria.timapi.protocol.sixml.ReceiptItem reitem : reitems.getReceiptItem())
			{
				// Do not throw exception if unknown ReceiptItemType occurs, silently ignore
				ReceiptItemType timApiType = com.velneria.timapi.protocol.constants.sixml.ReceiptItemType.convertIfValid(reitem.getReceiptItemType());
				if (timApiType != null)
				{
					items.add(new ReceiptItem(timApiType, Recipient.convert(reitem.getRecipient()), reitem.getValue()));
				}
			}

			// Each converted group keeps the source group's receipt type, so source and result
			// groups stay paired one to one.
			receiptItems.add(new ReceiptItems(ReceiptType.convert(reitems.getReceiptType()), items));
		}
		Boolean merchantSuppression = source.getReceiptMerchantSuppression();
		Boolean cardholderSuppression = source.getReceiptCardholderSuppression();
		// When neither suppression flag is present the two-argument constructor is used; if only
		// one is set, the other is passed on as null.
		if (merchantSuppression == null && cardholderSuppression == null) {
			return new PrintData(receipts, receiptItems);
		} else {
			return new PrintData(receipts, receiptItems, merchantSuppression, cardholderSuppression);
		}
	}

	/**
	 * Converts first, then hands the result and the terminal to Convenience.processPrintReceipts,
	 * whose return value is what the caller gets.
	 */
	public static PrintData convertPrintData(Terminal terminal, com.velneria.timapi.protocol.sixml.PrintData source)
	{
		return Convenience.processPrintReceipts(terminal, convertPrintData(source));
	}

	public static PrintData convertPrintDataOrNull(com.velneria.timapi.protocol.sixml.PrintData source)
	{
		return source == null ? null : convertPrintData(source);
	}

	public static PrintData convertPrintDataOrNull(Terminal terminal, com.velneria.timapi.protocol.sixml.PrintData source)
	{
		// A null source returns null before Convenience.processPrintReceipts is reached.
		return source == null ? null : convertPrintData(terminal, source);
	}

	/**
	 * Adds SignatureLine receipt items to the protocol print data when the transaction calls for a
	 * signature and none is present yet. It changes the given object in place and returns that
	 * same object, so it must run before convertPrintData for the added lines to reach the TIM-API
	 * result. Null print data, null transaction information or an empty group list leave it
	 * unchanged.
	 */
	public static com.velneria.timapi.protocol.sixml.PrintData addSignatureReceiptItems(
			Function command,
			TransactionInformation transactionInformation,
			com.velneria.timapi.protocol.sixml.PrintData printData)
	{
		if (printData == null || transactionInformation == null || printData.getReceiptItems().isEmpty())
			return printData;

		List<com.velneria.timapi.protocol.sixml.ReceiptItems> receiptItems = printData.getReceiptItems();

		// If 'receiptItems' already contains a 'SignatureLine' nothing has to be added
		for (com.velneria.timapi.protocol.sixml.ReceiptItems rItems : receiptItems)
		{
			for (com.velneria.timapi.protocol.sixml.ReceiptItem rItem : rItems.getReceiptItem())
			{
				// The check ignores the recipient, so an existing merchant SignatureLine also
				// prevents a cardholder line from being added, and the other way round.
				if (rItem.getReceiptItemType().equals(SIXML_SIGNATURE_LINE))
					return printData;
			}
		}

		// 'receiptItems' does not contain a 'SignatureLine'. The question is now , should we add a 'SignatureLine'
		boolean signatureLineForMerchant = false;
		boolean signatureLineForCardholder = false;

		// At most one flag is set. CREDIT checks the merchant action and asks for a cardholder
		// line. The purchase commands and CASH_ADVANCE check the CVM for "Signature" or
		// "PinSignature" and ask for a merchant line. Every other command adds nothing. Example:
		// PURCHASE with Cvm "PinSignature" sets signatureLineForMerchant.
		switch (command)
		{
		case CREDIT:
			if (SIXML_SIGNATURE_ACTION.equals(transactionInformation.getMerchantAction()))
				signatureLineForCardholder = true;
			break;
		case PURCHASE:
		case PURCHASE_WITH_CASHBACK:
		case PURCHASE_PHONE_AUTHORIZED:
		case PURCHASE_FORCED_ACCEPTANCE:
		case CASH_ADVANCE:
			if (SIXML_SIGNATURE_CVM.equals(transactionInformation.getCvm()) || SIXML_PIN_SIGNATURE_CVM.equals(transactionInformation.getCvm()))
				signatureLineForMerchant = true;
			break;
		default:
			break;
		}

		// Every group gets its own new item, appended after its existing ones. With three groups
		// and a merchant signature, three SignatureLine items are added, each with recipient
		// "Merchant" and value "1".
		for (com.velneria.timapi.protocol.sixml.ReceiptItems rItems : receiptItems)
		{
			if (signatureLineForMerchant)
			{
				com.velneria.timapi.protocol.sixml.ReceiptItem rItem = new com.velneria.timapi.protocol.sixml.ReceiptItem();
				rItem.setReceiptItemType(SIXML_SIGNATURE_LINE);
				rItem.setRecipient(SIXML_MERCHANT_ID);
				rItem.setValue(VALUE_TRUE);

				rItems.getReceiptItem().add(rItem);
			}

			if (signatureLineForCardholder)
			{
				com.velneria.timapi.protocol.sixml.ReceiptItem rItem = new com.velneria.timapi.protocol.sixml.ReceiptItem();
				rItem.setReceiptItemType(SIXML_SIGNATURE_LINE);
				rItem.setRecipient(SIXML_CARDHOLDER_ID);
				rItem.setValue(VALUE_TRUE);

				rItems.getReceiptItem().add(rItem);
			}
		}
		return printData;
	}

	/**
	 * Keys the map by item text code; a repeated code keeps the value of the last item in the
	 * list. The source must not be null; convertAdditionalInfoOrEmpty handles optional lists.
	 */
	public static Map<Long, String> convertAdditionalInfo(AdditionalInfoList source)
	{
		Map<Long, String> result = new HashMap<Long, String>();
		for (AdditionalInfoItem additionalInfoItem : source.getAdditionalInfoItem())
		{
			result.put(additionalInfoItem.getItemTextcode(), additionalInfoItem.getValue());
		}
		return result;
	}

	public static Map<Long, String> convertAdditionalInfoOrEmpty(AdditionalInfoList source)
	{
		// A null list gives a new, modifiable empty map rather than null.
		return (source == null) ? new HashMap<Long, String>() : convertAdditionalInfo(source);
	}

	/**
	 * Keys the map by error info type; a repeated type keeps the value of the last entry.
	 */
	public static Map<String, String> convertAdditionalErrorInfo(AdditionalErrorInfoList source)
	{
		Map<String, String> result = new HashMap<String, String>();
		for (AdditionalErrorInfo item : source.getAdditionalErrorInfo())
		{
			result.put(item.getAdditionalErrorInfoType(), item.getValue());
		}
		return result;
	}

	public static Map<String, String> convertAdditionalErrorInfoOrNull(AdditionalErrorInfoList source)
	{
		// Despite the name, a null list yields a new empty map, not null.
		return (source == null) ? new HashMap<String, String>() : convertAdditionalErrorInfo(source);
	}

	/**
	 * Creates one BasketItem per source item, in list order. Each optional amount and the quantity
	 * go through their OrNull converters, so missing fields stay null on the item. The loyalty
	 * auth result is copied once for the whole basket.
	 */
	public static Basket convertBasket(final com.velneria.timapi.protocol.sixml.Basket source)
	{
		Basket target = new Basket();

		target.setLoyaltyAuthResult(source.getLoyaltyAuthResult());

		for (Item item : source.getItem())
		{
			BasketItem newItem = new BasketItem();
			newItem.setAmount(convertAmountOrNull(item.getAmount()));
			newItem.setAmountDiscount(convertAmountDiscountOrNull(item.getAmountDiscount()));
			newItem.setAmountTax(convertAmountOrNull(item.getAmountTax()));
			newItem.setAmountTotal(convertAmountOrNull(item.getAmountTotal()));
			newItem.setAmountGross(convertAmountGrossOrNull(item.getAmountGross()));
			newItem.setUnitAmountDiscount(convertUnitAmountDiscountOrNull(item.getUnitAmountDiscount()));
			newItem.setUnitAmountGross(convertUnitAmountGrossOrNull(item.getUnitAmountGross()));
			newItem.setAuthResult(item.getItemAuthResult());
			newItem.setItemId(item.getItemId());
			newItem.setItemQuantity(convertItemQuantityOrNull(item.getItemQuantity()));
			newItem.setLoyaltyId(item.getLoyaltyId());
			newItem.setProdDescription(item.getProdDescription());
			// The petrol pump number is narrowed to an Integer only when present, so an absent
			// number stays null rather than becoming 0.
			newItem.setPetrolPumpNumber(item.getPetrolPumpNumber() != null ? Integer.valueOf(item.getPetrolPumpNumber().intValue()) : null);

			target.getItems().add(newItem);
		}
		return target;
	}

	public static Basket convertBasketOrNull(final com.velneria.timapi.protocol.sixml.Basket source)
	{
		return source == null ? null : convertBasket(source);
	}

	public static ItemQuantity convertItemQuantity(final com.velneria.timapi.protocol.sixml.ItemQuantity source)
	{
		// Value and exponent must be present; the quantity type string is passed through without
		// conversion.
		return new ItemQuantity(source.getValue().intValue(), source.getExponent().intValue(), source.getItemQuantityType());
	}

	public static ItemQuantity convertItemQuantityOrNull(final com.velneria.timapi.protocol.sixml.ItemQuantity source)
	{
		return source == null ? null : convertItemQuantity(source);
	}

	/**
	 * Converts each counter and its totals. Each total's currency code and exponent are resolved
	 * once and reused for the total's own sums and for all of its transaction details. Sum amounts
	 * are always built, while tip and other sums stay null when absent.
	 */
	public static Counters convertCounters(final com.velneria.timapi.protocol.sixml.Counters source)
	{
		final List<Counter> counters = new ArrayList<Counter>();
		for (com.velneria.timapi.protocol.sixml.Counter counter : source.getCounter())
		{
			final List<Total> totals = new ArrayList<Total>();
			for (com.velneria.timapi.protocol.sixml.Total total : counter.getTotal())
			{
				final Currency currency = Currency.withCode(total.getCurrency());
				final int exponent = total.getExponent().intValue();

                List<TrxDetail> details = new ArrayList<TrxDetail>();
                for( com.velneria.timapi.protocol.sixml.TrxDetail td : total.getTrxDetail() ) {
                	boolean dccFlag = td.getDccFlag();
                	// The transaction type uses convert rather than convertIfValid, so this field
                	// has no OTHER fallback.
                	TransactionType transactionType = com.velneria.timapi.protocol.constants.sixml.TransactionType.convert(td.getTransactionType());
                	int count = td.getCount().intValue();
                	Amount amountSum = new Amount(td.getAmountSum(), currency, exponent);
                	Amount amountSumTip = td.getAmountSumTip() != null ? new Amount(td.getAmountSumTip(), currency, exponent) : null;
                	Amount amountSumOther = td.getAmountSumOther() != null ? new Amount(td.getAmountSumOther(), currency, exponent) : null;
                	String aid = td.getAid();
                	Long markup = td.getMarkup();
                	Long markupExponent = td.getMarkupExponent();
                	
                	details.add(new TrxDetail(dccFlag, transactionType, count,
                			amountSum, amountSumTip, amountSumOther, aid,
                			markup, markupExponent));
                }
                
				// Total receives the currency and exponent again as separate arguments, taken from
				// the same source fields as its amounts.
				totals.add(new Total(
						total.getCount().intValue(),
						new Amount(total.getAmountSum(), currency, exponent),
						total.getAmountSumTip() != null ? new Amount(total.getAmountSumTip(), currency, exponent) : null,
						total.getAmountSumOther() != null ? new Amount(total.getAmountSumOther(), currency, exponent) : null, 
						details,
						Currency.withCode(total.getCurrency()),
						total.getExponent().intValue()));
			}

			// An unrecognised payment protocol becomes PaymentProtocol.OTHER. The card product
			// type stays null when absent, is converted when recognised and otherwise becomes
			// CardProductType.OTHER. The acquirer id and the three counts must be present.
			counters.add(new Counter(
					counter.getBrandName(),
					com.velneria.timapi.protocol.constants.sixml.PaymentProtocol.convertIfValid(counter.getPaymentProtocol()) != null ? com.velneria.timapi.protocol.constants.sixml.PaymentProtocol.convertIfValid(counter.getPaymentProtocol()) : PaymentProtocol.OTHER,
					counter.getCardProductType() != null 
						? com.velneria.timapi.protocol.constants.sixml.CardProductType.convertIfValid(counter.getCardProductType()) != null 
							? com.velneria.timapi.protocol.constants.sixml.CardProductType.convert(counter.getCardProductType()) 
								 : CardProductType.OTHER
					 : null,
					counter.getAcqId().intValue(),
					counter.getCount().intValue(),
					counter.getCountDcc().intValue(),
					counter.getCountForeign().intValue(),
					totals));
		}

		// The sequence counter comes from ActSeqCounter when present and otherwise from
		// PeriodSeqCounter; ActSeqCounter null and PeriodSeqCounter 17 gives 17.
		return new Counters(com.velneria.timapi.protocol.constants.sixml.CounterType.convert(source.getCounterType()),
				(source.getActSeqCounter() != null) ? source.getActSeqCounter()
						.intValue() : source.getPeriodSeqCounter()
						.intValue(), counters);
	}

	public static Counters convertCountersOrNull(
			final com.velneria.timapi.protocol.sixml.Counters source) {
		return (source == null) ? null : convertCounters(source);
	}

	public static TimeDate convertTimeDate(
			final com.velneria.timapi.protocol.TimeDate source) {
		// Copies the six date and time fields one to one.
		return new TimeDate(source.getYear(), source.getMonth(),
				source.getDay(), source.getHour(), source.getMinute(),
				source.getSecond());
	}

	public static TimeDate convertTimeDateOrNull(
			final com.velneria.timapi.protocol.TimeDate source) {
		return (source == null) ? null : convertTimeDate(source);
	}

	/**
	 * Each typed SI-Xml amount converter builds a plain Amount the same way: value as long,
	 * currency looked up by code, exponent as int. The overloads differ only in their source type.
	 */
	public static Amount convertAmount(
			final com.velneria.timapi.protocol.sixml.Amount source) {
		return new Amount(source.getValue().longValue(), Currency
				.withCode(source.getCurrency()), source.getExponent()
				.intValue());
	}

	public static Amount convertAmount(final AmountOther source) {
		return new Amount(source.getValue().longValue(), Currency
				.withCode(source.getCurrency()), source.getExponent()
				.intValue());
	}

	public static Amount convertAmountOrNull(final AmountOther source) {
		return (source == null) ? null : convertAmount(source);
	}

	public static Amount convertAmount(final AmountDue source) {
		return new Amount(source.getValue().longValue(), Currency
				.withCode(source.getCurrency()), source.getExponent()
				.intValue());
	}

	public static Amount convertAmount(final AmountTax source) {
		return new Amount(source.getValue().longValue(), Currency
				.withCode(source.getCurrency()), source.getExponent()
				.intValue());
	}

	public static Amount convertAmount(final AmountTotal source) {
		return new Amount(source.getValue().longValue(), Currency
				.withCode(source.getCurrency()), source.getExponent()
				.intValue());
	}

	public static Amount convertAmount(final AmountSaldo source) {
		return new Amount(source.getValue().longValue(), Currency
				.withCode(source.getCurrency()), source.getExponent()
				.intValue());
	}

	public static Amount convertAmountOrNull(
			final com.velneria.timapi.protocol.sixml.Amount source) {
		return (source == null) ? null : convertAmount(source);
	}

	public static Amount convertAmountOrNull(final AmountDue source) {
		return (source == null) ? null : convertAmount(source);
	}

	public static Amount convertAmountOrNull(final AmountSaldo source) {
		return (source == null) ? null : convertAmount(source);
	}

	public static Amount convertAmountOrNull(final AmountTax source) {
		return (source == null) ? null : convertAmount(source);
	}

	public static Amount convertAmountOrNull(final AmountTotal source) {
		return (source == null) ? null : convertAmount(source);
	}

	public static AmountDcc convertAmountDcc(
			final com.velneria.timapi.protocol.sixml.AmountDcc source) {
		AmountDcc result;
		
		// The regulated rate and its exponent default to 0 when absent. The markup, the markup
		// exponent and their regulated forms are passed on as given, possibly null.
		result = new AmountDcc(source.getValue().longValue(), Currency
				.withCode(source.getCurrency()), source.getExponent()
				.intValue(), source.getRate().longValue(), source
				.getRateExponent().intValue(), source.getMarkup(),
				source.getMarkupExponent(), source.getRateRegulated() != null ? source.getRateRegulated().longValue() : 0,
						source.getRateExponentRegulated() != null ? source.getRateExponentRegulated().intValue(): 0,
                                source.getMarkupRegulated(), source.getMarkupExponentRegulated());			

		return result;
	}

	public static AmountDcc convertAmountDccOrNull(
			final com.velneria.timapi.protocol.sixml.AmountDcc source) {
		return (source == null) ? null : convertAmountDcc(source);
	}

	public static Amount convertAmountTip(final AmountTip source) {
		return new Amount(source.getValue().longValue(), Currency
				.withCode(source.getCurrency()), source.getExponent()
				.intValue());
	}

	public static Amount convertAmountTipOrNull(final AmountTip source) {
		return (source == null) ? null : convertAmountTip(source);
	}

	public static Amount convertAmountGross(final AmountGross source) {
		return new Amount(source.getValue().longValue(), Currency
				.withCode(source.getCurrency()), source.getExponent()
				.intValue());
	}

	public static Amount convertAmountGrossOrNull(final AmountGross source) {
		return (source == null) ? null : convertAmountGross(source);
	}

	public static Amount convertUnitAmountDiscount(
			final UnitAmountDiscount source) {
		return new Amount(source.getValue().longValue(), Currency
				.withCode(source.getCurrency()), source.getExponent()
				.intValue());
	}

	public static Amount convertUnitAmountDiscountOrNull(
			final UnitAmountDiscount source) {
		return (source == null) ? null : convertUnitAmountDiscount(source);
	}

	public static Amount convertUnitAmountGross(final UnitAmountGross source) {
		return new Amount(source.getValue().longValue(), Currency
				.withCode(source.getCurrency()), source.getExponent()
				.intValue());
	}

	public static Amount convertUnitAmountGrossOrNull(
			final UnitAmountGross source) {
		return (source == null) ? null : convertUnitAmountGross(source);
	}

	public static AmountFinal convertAmount(final FinalAmount source) {
		// Adds the adjustment result, converted from its integer code, to the usual value,
		// currency and exponent.
		return new AmountFinal(source.getValue().longValue(), Currency
				.withCode(source.getCurrency()), source.getExponent()
				.intValue(), AdjustmentResult.convert(
				source.getAdjustmentResult().intValue()));
	}

	public static AmountFinal convertAmountOrNull(final FinalAmount source) {
		return (source == null) ? null : convertAmount(source);
	}

	public static Amount convertAmount(final LoyaltyCashbackAmount source) {
		return new Amount(source.getValue().longValue(), Currency
				.withCode(source.getCurrency()), source.getExponent()
				.intValue());
	}

	public static Amount convertAmountOrNull(
			final LoyaltyCashbackAmount source) {
		return (source == null) ? null : convertAmount(source);
	}

	/**
	 * Private, so it is reached only through convertAmountOrNull(AmountSurcharge).
	 */
	private static Amount convertAmount(final AmountSurcharge source) {
		return new Amount(source.getValue().longValue(), Currency
				.withCode(source.getCurrency()), source.getExponent()
				.intValue());
	}

	public static Amount convertAmountOrNull(final AmountSurcharge source) {
		return (source == null) ? null : convertAmount(source);
	}

	/**
	 * Builds the SIX transaction reference string from the acquirer reference (or TransRef) and
	 * the terminal reference (or TransSeq), and picks the reference type by which parts are
	 * available. Throws IllegalArgumentException when a reference has an unknown two-character
	 * prefix or when neither part can be found.
	 */
	public static String createSixRefNum(final String terminalId, final TransactionInformation source) {
		// The acquirer id starts from AcqId (narrowed to int, then widened back) or from 0; a "01"
		// acquirer reference of at least 13 characters overrides it.
		long acqId = (source.getAcqId() != null) ? source.getAcqId().intValue() : 0;
		String refNum = null;
		String terminalSeqCount = null;

		// Acquirer Transaction Ref
		if (source.getAcqTransRef() != null && source.getAcqTransRef().length() >= 2) {
			// Prefix "01": the next 11 characters are the acquirer id and the rest is the
			// reference number, so "0100000001234567890" gives acqId 1234 and refNum "567890". A
			// "01" value shorter than 13 characters falls back to TransRef. Prefix "09":
			// everything after the prefix is the reference number and acqId is kept. A value
			// shorter than two characters takes the TransRef branch below.
			switch (source.getAcqTransRef().substring(0, 2)) {
			case "01":
				if (source.getAcqTransRef().length() >= 13) {
					acqId = Long.parseLong(source.getAcqTransRef().substring(2, 13));
					refNum = source.getAcqTransRef().substring(13);
				} else if (source.getTransRef() != null) {
					// fallback to TransRef field
					refNum = source.getTransRef().toString();
				}
				break;
			case "09":
				refNum = source.getAcqTransRef().substring(2);
				break;
			default:
				throw new IllegalArgumentException(String.format("AcqTransRef: Invalid format: '%s'",
						source.getAcqTransRef()));
			}
		} else if (source.getTransRef() != null) {
			// fallback to TransRef field
			refNum = source.getTransRef().toString();
		}

		// Terminal Transaction Reference
		if (source.getTrmTransRef() != null && source.getTrmTransRef().length() >= 2) {
			// Prefix "00": everything from index 10 on is the sequence count, matching the "00"
			// plus eight-character terminal id plus sequence layout that
			// convertTransactionInformation builds. Prefix "09" yields no sequence count. A null
			// or one-character value falls back to TransSeq.
			switch (source.getTrmTransRef().substring(0, 2)) {
			case "00":
				terminalSeqCount = source.getTrmTransRef().substring(10);
				break;
			case "09":
				break;
			default:
				throw new IllegalArgumentException(String.format("TrmTransRef: Invalid format: '%s'",
						source.getTrmTransRef()));
			}
		} else if (source.getTransSeq() != null) {
			// fallback to TransSeq field
			terminalSeqCount = source.getTransSeq().toString();
		}

		// ### Construct the SixRefNum

		if (refNum != null && terminalSeqCount != null) {
			// Both parts present: the terminal id and the sequence count are each right-aligned in
			// eight characters, every space becomes 0, and the reference number follows. Terminal
			// "1234", sequence "42" and refNum "567890" give "0000123400000042567890".
			return new SixTransactionReference(SixTransactionReference.SourceID.SOURCE_EP2,
					acqId,
					SixTransactionReference.ReferenceType.REFTYPE_COMBINED,
					String.format("%8s%8s%s", terminalId, terminalSeqCount, refNum).replace(' ', '0')).toString();
		} else if (refNum != null) {
			// Only the reference number: it is passed unpadded with type REFTYPE_REF_NUM.
			return new SixTransactionReference(SixTransactionReference.SourceID.SOURCE_EP2,
					acqId,
					SixTransactionReference.ReferenceType.REFTYPE_REF_NUM,
					refNum).toString();
		} else if (terminalSeqCount != null) {
			// Only the sequence count: the terminal id is zero-padded to eight characters and
			// followed by the unpadded count, so "1234" and "42" give "0000123442".
			return new SixTransactionReference(SixTransactionReference.SourceID.SOURCE_EP2,
					acqId,
					SixTransactionReference.ReferenceType.REFTYPE_TID_SEQ_CNT,
					String.format("%8s%s", terminalId, terminalSeqCount).replace(' ', '0')).toString();
		} else {
			// Neither part is available, so no reference can be formed and an
			// IllegalArgumentException without a message is thrown.
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Converts transaction information and fills in missing terminal and acquirer references from
	 * TransSeq and TransRef. In extended mode it also computes the SIX reference, whose exceptions
	 * reach the caller. The cardholder name comes from cardData, not from the transaction record.
	 */
	public static com.velneria.timapi.TransactionInformation
			convertTransactionInformation(final String terminalId, final TransactionInformation source, final boolean extendedMode, final CardData cardData)
					throws TimException {
		String trmTransRef = source.getTrmTransRef();
		String acqTransRef = source.getAcqTransRef();
		String sixRefNum = extendedMode ? createSixRefNum(terminalId, source) : null;
		Long transRef = source.getTransRef() != null ? source.getTransRef() : null;
		Long transSeq = source.getTransSeq() != null ? source.getTransSeq() : null;
		// The acquirer id comes from AcqId, otherwise from the 11 digits after a "01" prefix in an
		// AcqTransRef of at least 13 characters, otherwise 0. AcqId null with AcqTransRef
		// "0100000001234567890" gives 1234.
		long acqId = (source.getAcqId() != null) ? source.getAcqId().longValue() : source.getAcqTransRef() != null
				&& source.getAcqTransRef().length() >= 13 && source.getAcqTransRef().startsWith("01") ?
				Long.parseLong(source.getAcqTransRef().substring(2, 13)) :
				0;
		String fallbackIndictor = null;
		String cardHolder = null;

		// Build Terminal Transaction Ref from TerminalSeqCount if missing
		if (source.getTrmTransRef() == null && transSeq != null) {
			// The terminal id is right-aligned in eight characters with spaces, not zeros, and the
			// sequence is unpadded; terminal "1234" with sequence 42 gives "00    123442".
			trmTransRef = String.format("00%8s%d", terminalId, transSeq);
		}

		// Build Acquirer Transaction Ref from TransRef if missing
		if (source.getAcqTransRef() == null && transRef != null) {
			// The acquirer id is zero-padded to 11 digits after "01" and followed by the unpadded
			// TransRef. AcqId 1234 and TransRef 567890 give "0100000001234567890", which
			// createSixRefNum splits back into the same two values.
			acqTransRef = String.format("01%011d%d", acqId, transRef);
		}

		// Only "ELV" and "OLV" are accepted. Any other present value, including an empty string,
		// aborts the conversion with API_INVALID_ANSWER, while an absent indicator stays null.
		if (source.getFallbackIndicator() != null) {
			if (!source.getFallbackIndicator().isEmpty() &&
					(source.getFallbackIndicator().equals("ELV") ||
					source.getFallbackIndicator().equals("OLV"))) {
				fallbackIndictor = source.getFallbackIndicator();
			} else {
				throw new TimException(ResultCode.API_INVALID_ANSWER);
			}
		}

		if (cardData != null)
			cardHolder = cardData.getCardholder();

		// POS entry mode, merchant action and age check result go through convertIfValid with no
		// OTHER fallback. A present but unrecognised CVM becomes Cvm.OTHER, and an absent one
		// stays null. The remaining fields are copied unchanged.
		return new com.velneria.timapi.TransactionInformation(
				PosEntryMode.convertIfValid((source.getPosEntryMode())),
				source.getCvm() != null ? Cvm.convertIfValid(source.getCvm()) != null ? Cvm.convert(source.getCvm()) : com.velneria.timapi.constants.Cvm.OTHER : null,
						MerchantAction.convertIfValid(source.getMerchantAction()),
						source.getAuthCode(),
						convertTimeDateOrNull(source.getTimeStamp()),
						transRef,
						transSeq,
						acqId,
						convertSignatureInformationOrNull(source.getSignatureInformation()),
						trmTransRef,
						acqTransRef,
						sixRefNum,
								cardHolder,
								source.getClientIdentifier(),
								source.getAccountNumber(),
								source.getPersonOid(),
								source.getCardId(),
								source.getNGVUsedFlag(),
								source.getOmnichannelPaymentId(),
								source.getSchemeTrxId(),
								AgeCheckResult.convertIfValid(source.getAgeCheckResult()),
								source.getOwnRisk2Outcome(),
								fallbackIndictor
								);
	}

	public static com.velneria.timapi.TransactionInformation
			convertTransactionInformationOrNull( final String terminalId,
					final TransactionInformation source,
					final boolean extendedMode, final CardData cardData) throws TimException {
		return (source == null) ? null : convertTransactionInformation(terminalId, source, extendedMode, cardData);
	}

	public static AmountDiscount convertAmountDiscount(final com.velneria.timapi.protocol.sixml.AmountDiscount source) {
		// Built like the plain amounts, plus the discount id copied unchanged.
		return new AmountDiscount(source.getValue().longValue(), Currency
				.withCode(source.getCurrency()), source.getExponent()
				.intValue(), source.getDiscountId());
	}

	public static AmountDiscount convertAmountDiscountOrNull(final com.velneria.timapi.protocol.sixml.AmountDiscount source) {
		return (source == null) ? null : convertAmountDiscount(source);
	}

	public static SignatureInformation convertSignatureInformation(final com.velneria.timapi.protocol.sixml.SignatureInformation source) {
		// Width and height must be present; the image format is converted with convert and the
		// image value is copied.
		return new SignatureInformation(ImageFileFormat.convert(
				source.getImageFileFormat()), source.getImageWidth()
				.intValue(), source.getImageHeight().intValue(),
				source.getValue());
	}

	public static SignatureInformation convertSignatureInformationOrNull(
			final com.velneria.timapi.protocol.sixml.SignatureInformation source) {
		return (source == null) ? null : convertSignatureInformation(source);
	}

	/**
	 * Converts card data. Track data keep their source order, an absent encryption key index
	 * becomes 0 and absent country codes stay null. Card product type and token PAN type each stay
	 * null when absent, convert when recognised and otherwise become OTHER.
	 */
	public static com.velneria.timapi.CardData convertCardData(final CardData source) {
		final List<CardTrackData> cardTrackData = new ArrayList<CardTrackData>();
		for (final com.velneria.timapi.protocol.sixml.CardTrackData ctd : source
				.getCardTrackData()) {
			cardTrackData.add(new CardTrackData(ctd.getTrackNum().intValue(),
					ctd.getValue()));
		}

		// Raw map keyed by loyalty info type; a repeated type keeps the last value, and an absent
		// list leaves the map empty rather than null.
		final Map loyaltyInformation = new HashMap();

		if (source.getLoyaltyInformationList() != null) {
			for (final LoyaltyInformation li : source
					.getLoyaltyInformationList().getLoyaltyInformation()) {
				loyaltyInformation.put(li.getLoyaltyInfoType(), li.getValue());
			}
		}

		return new com.velneria.timapi.CardData(
				PosEntryMode.convertIfValid(source.getPosEntryMode()),
				source.getAid(), source.getAcc(), source.getCardNumber(),
				source.getCardNumberPrintable(),
				source.getCardNumberPrintableCardholder(),
				source.getCardNumberEnc(),
				source.getCardNumberEncKeyIndex() != null ? source
						.getCardNumberEncKeyIndex().intValue() : 0,
				convertTimeDateOrNull(source.getCardExpiryDate()),
				source.getBrandName(), source.getTenderName(), cardTrackData,
				loyaltyInformation, source.getCardRef(),
				ProcessingDisposition.convertIfValid(source.getProcessingDisposition()),
				source.getLanguage(), 
				(source.getCardCountryCode() != null) ?
						Integer.valueOf(source.getCardCountryCode().intValue()) : null,
				(source.getTerminalCountryCode() != null) ?
						Integer.valueOf(source.getTerminalCountryCode().intValue()) : null,
				source.getUid(), source.getAsrpd(),
				source.getCardProductType() != null 
					? com.velneria.timapi.protocol.constants.sixml.CardProductType.convertIfValid(source.getCardProductType()) != null 
						? com.velneria.timapi.protocol.constants.sixml.CardProductType.convert(source.getCardProductType()) 
							: CardProductType.OTHER
				: null, 
				source.getCardType(), source.getCardholder(),
				AccountType.convertIfValid(source.getAccountType()),
				source.getEmvPar(),
				source.getTokenPan(),
				source.getTokenPanType() != null 
					? TokenPanType.convertIfValid(source.getTokenPanType()) != null
						? TokenPanType.convert(source.getTokenPanType()) 
								: com.velneria.timapi.constants.TokenPanType.OTHER
				: null,
				source.getAdditionalCardData(),
				source.getSurrogatePanSecondary());
	}

	public static com.velneria.timapi.CardData convertCardDataOrNull(
			final CardData source) {
		return (source == null) ? null : convertCardData(source);
	}

	public static com.velneria.timapi.NativeError convertNativeErrorOrNull(
			final com.velneria.timapi.protocol.sixml.NativeError source) {
		return (source == null) ? null : convertNativeError(source);
	}

	public static com.velneria.timapi.NativeError convertNativeError(
			final com.velneria.timapi.protocol.sixml.NativeError source) {
		// The error code must be present; the message and source are copied as they are.
		return new NativeError(source.getErrorMessage(),
				source.getErrorSource(), source.getErrorCode().intValue());
	}

    public static PpInfo convertPpInfoOrNull(
                                final com.velneria.timapi.protocol.sixml.PpInfo source) {
                return (source == null) ? null : convertPpInfo(source);
        }

        public static PpInfo convertPpInfo(
                                                                final com.velneria.timapi.protocol.sixml.PpInfo source) {
                // The payment protocol goes through convertIfValid without the OTHER fallback that
                // convertCounters applies; the EP2 fields are copied unchanged.
                return new PpInfo(
                                                        com.velneria.timapi.protocol.constants.sixml.PaymentProtocol.convertIfValid(source.getPaymentProtocol()),
                                                        source.getPpEp2TransSeqCntOrig(),
                                                        source.getPpEp2TransSeqCnt(),
                                                        source.getPpEp2AuthReslt(),
                                                        source.getPpEp2AuthRespC());
        }

	public static List<CommandResponse> convertCommandResponseList(
			final CommandResponseList source) {
		// One CommandResponse per source entry, in source order. The order number must be present
		// and the response type is converted with convert.
		final List<CommandResponse> target = new ArrayList<CommandResponse>();
		for (final com.velneria.timapi.protocol.sixml.CommandResponse commandResponse : source
				.getCommandResponse()) {
			target.add(new CommandResponse(commandResponse.getOrderNumber()
					.intValue(), ResponseType.convert(commandResponse
					.getResponseType()), commandResponse.getCardResponse(),
					commandResponse.getUid(), commandResponse.getATR()));
		}
		return target;
	}

	public static LoyaltyCoupon convertLoyaltyCoupon(
            final com.velneria.timapi.protocol.sixml.LoyaltyCoupon source) {
		LoyaltyCoupon result;
		
		// The value must be present. An absent currency stays null and an absent exponent becomes
		// 0. A rejection reason stays null when absent, converts when recognised and otherwise
		// becomes CouponRejectionReason.OTHER.
		result = new LoyaltyCoupon(source.getValue().intValue(), 
								   source.getCouponId(), 
								   source.getCurrency() != null ? Currency.withCode(source.getCurrency()) : null, 
								   source.getExponent() != null ? source.getExponent().intValue() : 0,
								   source.getCouponRejectionReason() != null ? 
										   CouponRejectionReason.convertIfValid(source.getCouponRejectionReason()) != null ? 
												   CouponRejectionReason.convert(source.getCouponRejectionReason()) : com.velneria.timapi.constants.CouponRejectionReason.OTHER
										   
								   : null
								  );
		return result;
	}

	public static com.velneria.timapi.LoyaltyInformation convertLoyaltyInformation(
			final LoyaltyInformation source) {
		// The loyalty function type goes through convertIfValid; value, info type and loyalty
		// number are copied.
		return new com.velneria.timapi.LoyaltyInformation(source.getValue(), source
				.getLoyaltyInfoType(), LoyaltyFunctionType
				.convertIfValid(source.getLoyaltyFunctionType()), source
				.getLoyaltyNumber());
	}

	/**
	 * Each of the three lists stays null when its source list is absent, and is an empty list when
	 * the source list exists but has no entries, so callers can tell the two cases apart. VAS
	 * information lists whose type is unrecognised are dropped.
	 */
	public static VasCheckoutInformation convertCheckoutInformation(
			final com.velneria.timapi.protocol.sixml.VasCheckoutInformation source) {
		List<LoyaltyCoupon> loyaltyCoupons = null;
		List<com.velneria.timapi.LoyaltyInformation> loyaltyInfos = null;
		List<VasInformationList> vasInfoLists = null;

		if (source.getLoyaltyCouponList() != null) {
			loyaltyCoupons = new ArrayList<LoyaltyCoupon>();
			for (final com.velneria.timapi.protocol.sixml.LoyaltyCoupon lc : source
					.getLoyaltyCouponList().getLoyaltyCoupon()) {
				loyaltyCoupons.add(convertLoyaltyCoupon(lc));
			}
		}

		if (source.getLoyaltyInformationList() != null) {
			loyaltyInfos = new ArrayList<com.velneria.timapi.LoyaltyInformation>();
			for (final LoyaltyInformation li : source
					.getLoyaltyInformationList().getLoyaltyInformation()) {
				loyaltyInfos.add(convertLoyaltyInformation(li));
			}
		}

		if (source.getVasInformationList() != null) {
			vasInfoLists = new ArrayList<VasInformationList>();
			for (final com.velneria.timapi.protocol.sixml.VasInformationList vil : source.getVasInformationList()) {
				VasInformationList converted = convertVasInformationList(vil);
				if (converted != null)
					vasInfoLists.add(converted);
			}
		}

		return new VasCheckoutInformation(loyaltyCoupons, loyaltyInfos,
				source.getProvideBasketFlag(), vasInfoLists);
	}

	/**
	 * Returns null for an unrecognised list type, which convertCheckoutInformation uses to drop
	 * the list. Entries with unrecognised info types are skipped, and a repeated type keeps the
	 * last value.
	 */
	public static VasInformationList convertVasInformationList(final com.velneria.timapi.protocol.sixml.VasInformationList source) {
		Map<VasInfoType, String> map = new HashMap<VasInfoType, String>();
		VasInfoListType type = com.velneria.timapi.protocol.constants.sixml.VasInfoListType.convertIfValid(source.getVasInfoListType());
		if (type == null)
			return null;
		
		for (VasInformation vi : source.getVasInformation()) {
			VasInfoType infoType = com.velneria.timapi.protocol.constants.sixml.VasInfoType.convertIfValid(vi.getVasInfoType());
			if (infoType != null) {
				map.put(infoType, vi.getValue());
			}
		}
		
		return new VasInformationList(type, map);
	}
	
	
	
	/**
	 * The expiration date is set only when present, and each amount is appended to the result's
	 * own amount list in source order.
	 */
	public static MobileTopupValue convertMobileTopupValue(final com.velneria.timapi.protocol.sixml.MobileTopupValue source) {
		MobileTopupValue result = new MobileTopupValue();
		
		result.setIssuerName(source.getIssuerName());
		if (source.getAppExpirationDate() != null) {
			result.setAppExpirationDate(convertTimeDate(source.getAppExpirationDate()));
		}
		result.setCardRef(source.getCardRef());
		if (source.getAmount() != null) {
			for (com.velneria.timapi.protocol.sixml.Amount amount : source.getAmount()) {
				result.getAmount().add(convertAmount(amount));
			}
		}
		
		return result;
	}

	public static LoyaltyDiscount convertLoyaltyDiscount(
			final com.velneria.timapi.protocol.sixml.LoyaltyDiscount source) {
		// The value is narrowed to int; currency and exponent must be present.
		return new LoyaltyDiscount(source.getValue().intValue(), Currency
				.withCode(source.getCurrency()), source.getExponent()
				.intValue(), source.getDiscountDescription());
	}

	public static LoyaltyItem convertLoyaltyItem(
			final com.velneria.timapi.protocol.sixml.LoyaltyItem source) {
		LoyaltyItem result = new LoyaltyItem();
		result.setItemId(source.getItemId());
		result.setProdDescription(source.getProdDescription());
		result.setAmount(convertAmountOrNull(source.getAmount()));
		result.setItemQuantity(convertItemQuantityOrNull(source.getItemQuantity()));
		result.setAmountTotal(convertAmountOrNull(source.getAmountTotal()));

		// Discounts and coupons are appended only when their lists are present; otherwise the
		// result's lists are left as the constructor created them.
		if (source.getLoyaltyDiscountList() != null) {
			for (com.velneria.timapi.protocol.sixml.LoyaltyDiscount ld : source.getLoyaltyDiscountList().getLoyaltyDiscount()) {
				result.getLoyaltyDiscounts().add(convertLoyaltyDiscount(ld));
			}
		}

		if (source.getLoyaltyCouponList() != null) {
			for (com.velneria.timapi.protocol.sixml.LoyaltyCoupon lc : source.getLoyaltyCouponList().getLoyaltyCoupon()) {
				result.getLoyaltyCoupons().add(convertLoyaltyCoupon(lc));
			}
		}

		return result;
	}

	/**
	 * Returns the first provider whose type is recognised as TIMAPI, or null when there is none;
	 * providers of other or unknown types are skipped.
	 */
	public static LogProvider convertLogProviders(LogProviders logProviders) {
		for (com.velneria.timapi.protocol.sixml.LogProvider logProvider : logProviders.getLogProvider()) {
			LogProviderType logProviderType = LogProviderType.withValueIfValid(logProvider.getLogProviderType());
			if (logProviderType != null && logProviderType == LogProviderType.TIMAPI) {
				LogProvider result = new LogProvider(logProvider.getLogProviderUrl(),
						logProvider.getLogProviderCertificateFingerprint(),
						convertTimeDateOrNull(logProvider.getTraceStart()),
						convertTimeDateOrNull(logProvider.getTraceEnd()));

				// The trace setup is split at single spaces, and only tokens starting with "ALL:"
				// are used. The rest of such a token names a java.util.logging level, so
				// "ALL:FINE" sets levelAll to Level.FINE. With several ALL tokens the last one
				// wins, and Level.parse throws IllegalArgumentException for an unknown name.
				for (String s : logProvider.getTraceLogActSetup().split(" ")) {
					if (s.startsWith("ALL:"))
						result.levelAll = Level.parse(s.substring(4));
				}
				return result;
			}
		}
		return null; // no matching LogProvider
	}
}
