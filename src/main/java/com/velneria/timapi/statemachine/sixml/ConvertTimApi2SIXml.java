/*
 * Converts TIM API request objects into SIXML protocol request objects. Every method is static,
 * and the private constructor keeps the class from being instantiated, so no state is shared
 * between calls. convertTransactionRequest is the largest path: it first gathers the optional
 * lists and the transaction-data values that the enabled guides allow, then switches on the
 * transaction type to build one Request_* message and copy a per-type subset of those values into
 * a single SIXML TransactionData. Small converters for amounts, baskets, dates, colors and options
 * are reused by the larger builders, including createLoginRequest, which turns terminal settings
 * into protocol options.
 */
package com.velneria.timapi.statemachine.sixml;

import com.velneria.timapi.AccessibilityOption;
import com.velneria.timapi.BasketItem;
import com.velneria.timapi.CommandRequest;
import com.velneria.timapi.Features;
import com.velneria.timapi.FeaturesSixml;
import com.velneria.timapi.LoyaltyCoupon;
import com.velneria.timapi.LoyaltyInformation;
import com.velneria.timapi.MerchantOption;
import com.velneria.timapi.PrintOption;
import com.velneria.timapi.ShowDialogRequest;
import com.velneria.timapi.ShowSignatureCaptureRequest;
import com.velneria.timapi.SubTransaction;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.TerminalSettingsImmutable;
import com.velneria.timapi.TimException;
import com.velneria.timapi.TransactionData;
import com.velneria.timapi.TransactionRequest;
import com.velneria.timapi.backends.BackendSixml;
import com.velneria.timapi.backends.SixTransactionReference;
import com.velneria.timapi.constants.BrandBarBrand;
import com.velneria.timapi.constants.BrandMode;
import com.velneria.timapi.constants.Currency;
import com.velneria.timapi.constants.CustomerDataType;
import com.velneria.timapi.constants.FunctionHint;
import com.velneria.timapi.constants.Guides;
import com.velneria.timapi.constants.ProtocolLevel;
import com.velneria.timapi.constants.ResourceParameterType;
import com.velneria.timapi.constants.ResultCode;
import com.velneria.timapi.constants.SettingType;
import com.velneria.timapi.constants.TransactionType;
import com.velneria.timapi.constants.VasInfoType;
import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.constants.sixml.AccessibilityOptionType;
import com.velneria.timapi.protocol.constants.sixml.AllowedAccounts;
import com.velneria.timapi.protocol.constants.sixml.CardReader;
import com.velneria.timapi.protocol.constants.sixml.CouponRejectionReason;
import com.velneria.timapi.protocol.constants.sixml.ImageFileFormat;
import com.velneria.timapi.protocol.constants.sixml.LoyaltyFunctionType;
import com.velneria.timapi.protocol.constants.sixml.MerchantOptionType;
import com.velneria.timapi.protocol.constants.sixml.NgvMode;
import com.velneria.timapi.protocol.constants.sixml.OptionType;
import com.velneria.timapi.protocol.constants.sixml.PrintFlag;
import com.velneria.timapi.protocol.constants.sixml.PrintFormat;
import com.velneria.timapi.protocol.constants.sixml.Recipient;
import com.velneria.timapi.protocol.constants.sixml.ReconfigMode;
import com.velneria.timapi.protocol.constants.sixml.ResourceId;
import com.velneria.timapi.protocol.constants.sixml.Theme;
import com.velneria.timapi.protocol.constants.sixml.ThirdPartyApps;
import com.velneria.timapi.protocol.constants.sixml.TokenPanType;
import com.velneria.timapi.protocol.constants.sixml.TransactionReason;
import com.velneria.timapi.protocol.constants.sixml.VasInfoListType;
import com.velneria.timapi.protocol.sixml.AccessibilityOptionList;
import com.velneria.timapi.protocol.sixml.AdditionalInfoItem;
import com.velneria.timapi.protocol.sixml.AdditionalInfoList;
import com.velneria.timapi.protocol.sixml.AllowedAppList;
import com.velneria.timapi.protocol.sixml.Amount;
import com.velneria.timapi.protocol.sixml.AmountDiscount;
import com.velneria.timapi.protocol.sixml.AmountGross;
import com.velneria.timapi.protocol.sixml.AmountOther;
import com.velneria.timapi.protocol.sixml.AmountTax;
import com.velneria.timapi.protocol.sixml.AmountTip;
import com.velneria.timapi.protocol.sixml.AmountTotal;
import com.velneria.timapi.protocol.sixml.Basket;
import com.velneria.timapi.protocol.sixml.BrandBar;
import com.velneria.timapi.protocol.sixml.CommandRequestList;
import com.velneria.timapi.protocol.sixml.CommandResources;
import com.velneria.timapi.protocol.sixml.CustomerData;
import com.velneria.timapi.protocol.sixml.CustomerDataItem;
import com.velneria.timapi.protocol.sixml.DisplayProductInfo;
import com.velneria.timapi.protocol.sixml.Item;
import com.velneria.timapi.protocol.sixml.ItemQuantity;
import com.velneria.timapi.protocol.sixml.LoyaltyCouponList;
import com.velneria.timapi.protocol.sixml.LoyaltyDiscount;
import com.velneria.timapi.protocol.sixml.LoyaltyDiscountList;
import com.velneria.timapi.protocol.sixml.LoyaltyInformationList;
import com.velneria.timapi.protocol.sixml.LoyaltyItem;
import com.velneria.timapi.protocol.sixml.MerchantOptionList;
import com.velneria.timapi.protocol.sixml.MobileTopupValue;
import com.velneria.timapi.protocol.sixml.PlaceholderItem;
import com.velneria.timapi.protocol.sixml.PlaceholderItemList;
import com.velneria.timapi.protocol.sixml.PositiveAnswerList;
import com.velneria.timapi.protocol.sixml.PrintOptionList;
import com.velneria.timapi.protocol.sixml.PrintOptions;
import com.velneria.timapi.protocol.sixml.ProtocolOption;
import com.velneria.timapi.protocol.sixml.ProtocolOptionList;
import com.velneria.timapi.protocol.sixml.ReconfigParameters;
import com.velneria.timapi.protocol.sixml.Request_AccountVerification;
import com.velneria.timapi.protocol.sixml.Request_ActivateCard;
import com.velneria.timapi.protocol.sixml.Request_AdjustReservation;
import com.velneria.timapi.protocol.sixml.Request_AuthorizeCredit;
import com.velneria.timapi.protocol.sixml.Request_AuthorizeDeposit;
import com.velneria.timapi.protocol.sixml.Request_CancelReservation;
import com.velneria.timapi.protocol.sixml.Request_CashAdvance;
import com.velneria.timapi.protocol.sixml.Request_CollectPoints;
import com.velneria.timapi.protocol.sixml.Request_Combined;
import com.velneria.timapi.protocol.sixml.Request_Credit;
import com.velneria.timapi.protocol.sixml.Request_DebtRecovery;
import com.velneria.timapi.protocol.sixml.Request_FinalizePurchase;
import com.velneria.timapi.protocol.sixml.Request_Funding;
import com.velneria.timapi.protocol.sixml.Request_Giro;
import com.velneria.timapi.protocol.sixml.Request_InitTransaction;
import com.velneria.timapi.protocol.sixml.Request_Load;
import com.velneria.timapi.protocol.sixml.Request_LoadVoucher;
import com.velneria.timapi.protocol.sixml.Request_Login;
import com.velneria.timapi.protocol.sixml.Request_PreAuthorization;
import com.velneria.timapi.protocol.sixml.Request_Purchase;
import com.velneria.timapi.protocol.sixml.Request_PurchaseForcedAcceptance;
import com.velneria.timapi.protocol.sixml.Request_PurchaseMailOrdered;
import com.velneria.timapi.protocol.sixml.Request_PurchasePhoneAuthorized;
import com.velneria.timapi.protocol.sixml.Request_PurchasePhoneOrdered;
import com.velneria.timapi.protocol.sixml.Request_PurchaseReservation;
import com.velneria.timapi.protocol.sixml.Request_PurchaseReservationPhoneAuthorized;
import com.velneria.timapi.protocol.sixml.Request_PurchaseWithCashback;
import com.velneria.timapi.protocol.sixml.Request_Refunding;
import com.velneria.timapi.protocol.sixml.Request_Reservation;
import com.velneria.timapi.protocol.sixml.Request_Reversal;
import com.velneria.timapi.protocol.sixml.Request_SendCardCommand;
import com.velneria.timapi.protocol.sixml.Request_ShowDialog;
import com.velneria.timapi.protocol.sixml.Request_ShowSignatureCapture;
import com.velneria.timapi.protocol.sixml.Request_Unload;
import com.velneria.timapi.protocol.sixml.ResourceData;
import com.velneria.timapi.protocol.sixml.ResourceParameter;
import com.velneria.timapi.protocol.sixml.ResourceParameterList;
import com.velneria.timapi.protocol.sixml.Setting;
import com.velneria.timapi.protocol.sixml.SettingsList;
import com.velneria.timapi.protocol.sixml.SignatureData;
import com.velneria.timapi.protocol.sixml.SubTransactionList;
import com.velneria.timapi.protocol.sixml.UnitAmountDiscount;
import com.velneria.timapi.protocol.sixml.UnitAmountGross;
import com.velneria.timapi.protocol.sixml.VasInformation;
import com.velneria.timapi.protocol.sixml.VasInformationList;
import com.velneria.timapi.protocol.sixml.WatermarkItemList;

import java.awt.Color;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Converts TIM API classes to SIXML request classes.
 */
public final class ConvertTimApi2SIXml
{
	// Private constructor to avoid instantiating the class
	private ConvertTimApi2SIXml()
	{
	}

	/**
	 * Builds one Setting per map entry, in the map's iteration order, translating each TIM API
	 * SettingType into its protocol constant and copying the string value unchanged. An empty map
	 * yields an empty SettingsList, not null.
	 */
	public static SettingsList convertSettings(Map<SettingType, String> settings) 
	{
		SettingsList settingsList = new SettingsList();
		
		for (Map.Entry<SettingType, String> entry: settings.entrySet() )
		{
			Setting setting = new Setting();
			setting.setSettingType (com.velneria.timapi.protocol.constants.sixml.SettingType.convert(entry.getKey()));
			setting.setValue(entry.getValue());
			settingsList.getSetting().add(setting);
		}
		
		return settingsList;
	}
	
	/**
	 * Works in two phases. The first phase converts the optional request parts and reads the
	 * shared transaction-data values once, filtered by the guide set. The second phase switches on
	 * transactionType, builds the matching request and copies only the fields that request type
	 * carries. A reference a type needs is checked before the message is built and raises
	 * IllegalArgumentException when null, as does any unhandled type. The returned object is the
	 * concrete Request_* typed as SixmlMessage.
	 */
	public static SixmlMessage convertTransactionRequest(Terminal terminal, TransactionRequest transactionRequest, TransactionType transactionType, EnumSet<Guides> guides) 
	{
		// May be null. In that case sixmlTransactionData stays null, every derived reference stays
		// null, and the cases that guard with a null check send no transaction data at all.
		TransactionData timApiTransactionData = transactionRequest.getTransactionData();
		
		// The guide flags decide which optional values get through. For example, a tip amount or
		// tipAllowed flag set on the request is dropped unless GASTRO is in the set, and the
		// discount, coupons and ageToCheck need VALUE_ADDED_SERVICES.
		boolean isGastroGuide = guides.contains(Guides.GASTRO);
		boolean isUnattendedGuide = guides.contains(Guides.UNATTENDED);
		boolean isBankingGuide = guides.contains(Guides.BANKING);
		boolean isAustrianGuide = guides.contains(Guides.AUSTRIAN_USE_CASES);
		boolean isValueAddedGuide = guides.contains(Guides.VALUE_ADDED_SERVICES);

		// optional request fields
		MerchantOptionList merchantOptionList = null;
		// Each optional part stays null unless the request supplies it, so the setter calls in the
		// cases below leave the element out instead of sending an empty list.
		AccessibilityOptionList accessibilityOptionList = null;
		CustomerData customerData = null;
		AmountDiscount amountDiscount = null;
		LoyaltyCouponList loyaltyCouponList = null;
		AdditionalInfoList additionalInfoList = null;
		Basket basket = null;
		com.velneria.timapi.protocol.sixml.TransactionData sixmlTransactionData = null;

		// An empty merchant option list is treated the same as none, so no empty
		// MerchantOptionList is ever attached.
		if (!transactionRequest.getMerchantOptions().isEmpty())
		{
			merchantOptionList = convertMerchantOptions(transactionRequest.getMerchantOptions());
		}
		
		// The accessibility list is tested for null rather than emptiness, so a present but empty
		// list is still converted and sent with only its mode.
		if (transactionRequest.getAccessibilityOptionList() != null)
		{
			accessibilityOptionList = convertAccessibilityOptions(transactionRequest.getAccessibilityOptionList());
		}
		
		// Customer data is a map; an empty map leaves customerData null.
		if (!transactionRequest.getCustomerData().isEmpty())
		{
			customerData = convertCustomerData(transactionRequest.getCustomerData());
		}

		// Needs both a discount and the value-added guide; without the guide a discount on the
		// request is silently ignored. Only the PURCHASE case attaches it.
		if (transactionRequest.getAmountDiscount() != null && isValueAddedGuide)
		{
			amountDiscount = convertAmountDiscount(transactionRequest.getAmountDiscount());
		}
		
		// Coupons are converted only under the value-added guide. As with the discount, only
		// PURCHASE uses the result.
		if (!transactionRequest.getLoyaltyCouponList().isEmpty() && isValueAddedGuide)
		{
			loyaltyCouponList = convertLoyaltyCouponList(transactionRequest.getLoyaltyCouponList());
		}
		
		// Additional info is converted for every type but is attached only by FINALIZE_PURCHASE.
		if (!transactionRequest.getAdditionalInfo().isEmpty())
		{
			additionalInfoList = convertAdditionalInfoList(transactionRequest.getAdditionalInfo());
		}
		
		// The converted basket is attached by the purchase, credit, pre-authorization, finalize,
		// forced-acceptance, cash-advance, cashback and phone/mail-order cases.
		if (transactionRequest.getBasket() != null)
		{
			basket = convertBasket(transactionRequest.getBasket());
		}

		// Transaction data fields shared among the requests
		TimeDate appExp = null;
		// Shared values are boxed types so that null can mean "not sent". Each stays null unless
		// the transaction-data block below assigns it, and every case copies only the subset that
		// fits its request type.
		String tokenPan = null;
		String tokenPanType = null;
		Long ageToCheck = null;
		Long forcePosEntryModes = null;
		AllowedAppList allowedAppList = null;
		Boolean tipAllowed = null;
		Boolean dccAllowed = null;
		Boolean partialApprovalAllowed = null;
		Long allowedAccounts = null;
		Boolean installmentAllowed = null;
		Boolean deferredAuthInd = null;
		Long acqId = null;
		String acqTransRef = null;
		String cardRef = null;
		String authCode = null;
		Long transRef = null;
		String trmTransRef = null;
		Long transSeq = null;
		TimeDate trxOriginalDate = null;
		String transactionReason = null;
		
		// These three values are filled only under the banking or Austrian guides.
		Boolean multiCurrencyFlag = null;
		Long NGVClearingDelay = null;
		String NGVMode = null;
		
		String language = null;
		
		// Every shared value is assigned inside this block, so a non-null reference such as
		// transSeq, trmTransRef or acqTransRef also proves that sixmlTransactionData was created
		// here.
		if (timApiTransactionData != null)
		{
			// Each reference is resolved by a SixTransactionReference helper from the combined trx
			// reference number together with the separate field of the same kind.
			acqId = SixTransactionReference.parseAcqId(timApiTransactionData.getSixTrxRefNum(), timApiTransactionData.getAcqTransRef(), timApiTransactionData.getAcqId());
			acqTransRef = SixTransactionReference.parseAcqTransRef(timApiTransactionData.getSixTrxRefNum(), timApiTransactionData.getAcqTransRef());
			
			cardRef = timApiTransactionData.getCardRef();
			transRef = SixTransactionReference.parseTransRef(timApiTransactionData.getSixTrxRefNum(), timApiTransactionData.getTransRef());
			
			transSeq = SixTransactionReference.parseTransSeq(timApiTransactionData.getSixTrxRefNum(), timApiTransactionData.getTransSeq());
			trmTransRef = SixTransactionReference.parseTrmTransRef(timApiTransactionData.getSixTrxRefNum(), timApiTransactionData.getTrmTransRef());
			
			// Guarded because convertTimeDate dereferences its argument and does not accept null.
			if (timApiTransactionData.getTrxOriginalDate() != null)
				trxOriginalDate = convertTimeDate(timApiTransactionData.getTrxOriginalDate());
			
			// tipAllowed stays null outside the gastro guide, so the cases that copy it send
			// nothing for it.
			if (isGastroGuide)
				tipAllowed = timApiTransactionData.getTipAllowed();
			
			// The multi-currency flag is read only under the banking guide.
			if (isBankingGuide)
				multiCurrencyFlag = timApiTransactionData.getMultiCurrencyFlag();
			
			// Mode and clearing delay are taken together, and only when the Austrian guide is on
			// and a mode is set. Without a mode, the delay is not read and both stay null.
			if (isAustrianGuide  && timApiTransactionData.getNGVMode() != null) 
			{
				NGVMode = NgvMode.convert(timApiTransactionData.getNGVMode());
				// The clearing delay is widened to long for the protocol field.
				NGVClearingDelay = (long) timApiTransactionData.getNGVClearingDelay();
			}
			
			// The null-tolerant variant is used here, so an absent expiration date simply yields
			// null.
			appExp = convertTimeDateOrNull(timApiTransactionData.getAppExpirationDate());
			
			if (timApiTransactionData.getTransactionReason() != null)
				transactionReason = TransactionReason.convert(timApiTransactionData.getTransactionReason());
			
			// The converted accounts value is widened to long; without accounts on the request it
			// stays null.
			if (timApiTransactionData.getAllowedAccounts() != null)
				allowedAccounts = (long) AllowedAccounts.convert(timApiTransactionData.getAllowedAccounts());
			
			// The age check is passed on only under the value-added guide.
			if (isValueAddedGuide)
				ageToCheck = timApiTransactionData.getAgeToCheck();
			
			// Language is copied with no guide or null check; every case that sets a language uses
			// this value.
			language = timApiTransactionData.getLanguage();
	
			tokenPan = timApiTransactionData.getTokenPan();
			// Only the type needs conversion and therefore a null guard; the token PAN string is
			// copied as is.
			if (timApiTransactionData.getTokenPanType() != null)
				tokenPanType = TokenPanType.convert(timApiTransactionData.getTokenPanType());
			authCode = timApiTransactionData.getAuthCode();
			// forcePosEntryModes is converted to a long value only when present.
			if (timApiTransactionData.getForcePosEntryModes() != null)
			{
				forcePosEntryModes = timApiTransactionData.getForcePosEntryModes().longValue();
			}
	
			// A null list leaves allowedAppList null. An empty list produces an empty
			// AllowedAppList, which is still attached by the cases that copy it.
			if (timApiTransactionData.getAllowedAppList() != null)
			{
				allowedAppList = new AllowedAppList();
				for (String appString : timApiTransactionData.getAllowedAppList())
				{
					allowedAppList.getAllowedApp().add(appString);
				}
			}
	
			// One SIXML TransactionData is created here with only the ECR sequence counter. The
			// chosen case adds its own fields and then attaches this same instance to the request
			// it returns.
			sixmlTransactionData = new com.velneria.timapi.protocol.sixml.TransactionData();
			sixmlTransactionData.setEcrSeqCounter(timApiTransactionData.getEcrSeqCounter());
	
		}
				
		
		// create a message for each transaction type.
		switch (transactionType)
		{
		// The purchase carries the widest set of values: the tip (gastro only), discount and
		// coupons (value-added only), the basket and the user id taken from the request.
		case PURCHASE:
		{
			Request_Purchase purchase = new Request_Purchase();
			
			// mandatory
			purchase.setAmount(convertAmount(transactionRequest.getAmount()));
			
			// optional
			if (isGastroGuide && transactionRequest.getAmountTip() != null)
			{
				// The tip is added only under the gastro guide, and only when the request provides
				// a tip amount.
				purchase.setAmountTip(convertAmountTip(transactionRequest.getAmountTip()));
			}

			purchase.setMerchantOptionList(merchantOptionList);
			purchase.setCustomerData(customerData);
			purchase.setAccessibilityOptionList(accessibilityOptionList);
			purchase.setBasket(basket);
			purchase.setAmountDiscount(amountDiscount);
			purchase.setLoyaltyCouponList(loyaltyCouponList);
			purchase.setLanguage(language);
			purchase.setUsrId(transactionRequest.getUserId());

			// Purchase-specific flags such as DCC, partial approval, installment and deferred
			// authorization are read from the transaction data only here. They are not taken from
			// the shared block.
			if (null != sixmlTransactionData)
			{
				// dccAllowed and partialApprovalAllowed are reassigned in each case that uses
				// them. They are never read outside the case that sets them.
				dccAllowed = timApiTransactionData.getDccAllowed();
				sixmlTransactionData.setDccAllowed(dccAllowed);

				partialApprovalAllowed = timApiTransactionData.getPartialApprovalAllowed();
				sixmlTransactionData.setPartialApprovalAllowed(partialApprovalAllowed);

				// This is null unless the gastro guide applied, so in that case the element is
				// left out.
				sixmlTransactionData.setTipAllowed(tipAllowed);

				installmentAllowed = timApiTransactionData.getInstallmentAllowed();
				sixmlTransactionData.setInstallmentAllowed(installmentAllowed);

				deferredAuthInd = timApiTransactionData.getDeferredAuthInd();
				sixmlTransactionData.setDeferredAuthInd(deferredAuthInd);

				sixmlTransactionData.setMultiCurrencyFlag(multiCurrencyFlag);
				// NGV mode and delay stay null unless the Austrian guide applied and a mode was
				// given.
				sixmlTransactionData.setNGVMode(NGVMode);
				sixmlTransactionData.setNGVClearingDelay(NGVClearingDelay);
				sixmlTransactionData.setCvc2(timApiTransactionData.getCvc2());
				sixmlTransactionData.setAppExpirationDate(appExp);

				sixmlTransactionData.setTransactionReason(transactionReason);
				sixmlTransactionData.setAllowedAccounts(allowedAccounts);
				sixmlTransactionData.setTokenPan(tokenPan);
				sixmlTransactionData.setTokenPanType(tokenPanType);
				sixmlTransactionData.setAgeToCheck(ageToCheck);
				sixmlTransactionData.setForcePosEntryModes(forcePosEntryModes);
				sixmlTransactionData.setAllowedAppList(allowedAppList);

				sixmlTransactionData.setAcqId(acqId);
				sixmlTransactionData.setAcqTransRef(acqTransRef);
				sixmlTransactionData.setCardRef(cardRef);
				sixmlTransactionData.setTrmTransRef(trmTransRef);

				// The request now owns the shared TransactionData instance, which already holds
				// the ECR counter set earlier.
				purchase.setTransactionData(sixmlTransactionData);
			}

			return purchase;
		}

		// Unlike purchase, a credit sends the original authorization code, transRef and the
		// original transaction date, and has no DCC, partial-approval or tip flags.
		case CREDIT:
		{
			Request_Credit credit = new Request_Credit();
			
			// mandatory
			credit.setAmount(convertAmount(transactionRequest.getAmount()));
			
			// optional
			credit.setMerchantOptionList(merchantOptionList);
			credit.setCustomerData(customerData);
			credit.setAccessibilityOptionList(accessibilityOptionList);
			credit.setBasket(basket);
			credit.setUsrId(transactionRequest.getUserId());
			credit.setLanguage(language);

			if (null != sixmlTransactionData)
			{
				installmentAllowed = timApiTransactionData.getInstallmentAllowed();
				sixmlTransactionData.setInstallmentAllowed(installmentAllowed);

				deferredAuthInd = timApiTransactionData.getDeferredAuthInd();
				sixmlTransactionData.setDeferredAuthInd(deferredAuthInd);
				sixmlTransactionData.setMultiCurrencyFlag(multiCurrencyFlag);
				sixmlTransactionData.setCvc2(timApiTransactionData.getCvc2());
				sixmlTransactionData.setAppExpirationDate(appExp);

				sixmlTransactionData.setAllowedAccounts(allowedAccounts);
				sixmlTransactionData.setTokenPan(tokenPan);
				sixmlTransactionData.setTokenPanType(tokenPanType);
				// authCode is read in the shared block but attached only by the credit request.
				sixmlTransactionData.setAuthCode(authCode);
				sixmlTransactionData.setForcePosEntryModes(forcePosEntryModes);
				sixmlTransactionData.setAllowedAppList(allowedAppList);

				sixmlTransactionData.setAcqId(acqId);
				sixmlTransactionData.setAcqTransRef(acqTransRef);
				sixmlTransactionData.setCardRef(cardRef);
				sixmlTransactionData.setTransRef(transRef);
				sixmlTransactionData.setTrmTransRef(trmTransRef);
				sixmlTransactionData.setTrxOriginalDate(trxOriginalDate);

				credit.setTransactionData(sixmlTransactionData);
			}

			return credit;
		}

		// A reversal has no amount and is identified through transSeq, which must be present.
		case REVERSAL:
		{
			// mandatory
			if (transSeq == null)
					throw new IllegalArgumentException("transSeq is null");
			
			// The reversal has no amount, basket or language.
			Request_Reversal reversal = new Request_Reversal();
			// optional
			reversal.setMerchantOptionList(merchantOptionList);
			reversal.setAccessibilityOptionList(accessibilityOptionList);
			reversal.setCustomerData(customerData);
			reversal.setUsrId(transactionRequest.getUserId());

			// No null check is needed here: transSeq is assigned only inside the transaction-data
			// block, so passing the check above means sixmlTransactionData exists.
			sixmlTransactionData.setInstallmentAllowed(timApiTransactionData.getInstallmentAllowed());
			sixmlTransactionData.setDeferredAuthInd(timApiTransactionData.getDeferredAuthInd());
			sixmlTransactionData.setMultiCurrencyFlag(multiCurrencyFlag);
			sixmlTransactionData.setCvc2(timApiTransactionData.getCvc2());
			sixmlTransactionData.setAppExpirationDate(appExp);

			sixmlTransactionData.setForcePosEntryModes(forcePosEntryModes);
			sixmlTransactionData.setAllowedAppList(allowedAppList);

			sixmlTransactionData.setAcqId(acqId);
			sixmlTransactionData.setAcqTransRef(acqTransRef);
			sixmlTransactionData.setCardRef(cardRef);
			sixmlTransactionData.setTransSeq(transSeq);
			sixmlTransactionData.setTrmTransRef(trmTransRef);

			reversal.setTransactionData(sixmlTransactionData);

			return reversal;
		}

		// The only amount-carrying type where the amount is optional. It also sends the
		// retain-card flag from the request.
		case PRE_AUTHORIZATION:
		{
			// mandatory - no mandatory values
			
			Request_PreAuthorization preAuth = new Request_PreAuthorization();
			
			// optional
			if (transactionRequest.getAmount() != null)
				preAuth.setAmount(convertAmount(transactionRequest.getAmount()));
			preAuth.setMerchantOptionList(merchantOptionList);
			preAuth.setAccessibilityOptionList(accessibilityOptionList);
			preAuth.setCustomerData(customerData);
			preAuth.setUsrId(transactionRequest.getUserId());
			// The retain-card flag is sent only by pre-authorization.
			preAuth.setRetainCardFlag(transactionRequest.getRetainCard());
			preAuth.setLanguage(language);
			preAuth.setBasket(basket);
			
			if (null != sixmlTransactionData)
			{	
				dccAllowed = timApiTransactionData.getDccAllowed();
				sixmlTransactionData.setDccAllowed(dccAllowed);

				partialApprovalAllowed = timApiTransactionData.getPartialApprovalAllowed();
				sixmlTransactionData.setPartialApprovalAllowed(partialApprovalAllowed);

				sixmlTransactionData.setCvc2(timApiTransactionData.getCvc2());
				sixmlTransactionData.setAppExpirationDate(appExp);

				sixmlTransactionData.setInstallmentAllowed(timApiTransactionData.getInstallmentAllowed());
				sixmlTransactionData.setDeferredAuthInd(timApiTransactionData.getDeferredAuthInd());

				sixmlTransactionData.setTokenPan(tokenPan);
				sixmlTransactionData.setTokenPanType(tokenPanType);
				sixmlTransactionData.setAgeToCheck(ageToCheck);
				sixmlTransactionData.setForcePosEntryModes(forcePosEntryModes);
				sixmlTransactionData.setAllowedAppList(allowedAppList);

				sixmlTransactionData.setAcqId(acqId);
				sixmlTransactionData.setAcqTransRef(acqTransRef);
				sixmlTransactionData.setTrmTransRef(trmTransRef);

				// Under the unattended guide, a pre-authorization also carries the card reference,
				// transRef, transSeq and the original date, which the other guides leave out.
				if (isUnattendedGuide)
				{
					sixmlTransactionData.setCardRef(cardRef);
					sixmlTransactionData.setTransRef(transRef);
					sixmlTransactionData.setTransSeq(transSeq);
					sixmlTransactionData.setTrxOriginalDate(trxOriginalDate);
				}

				preAuth.setTransactionData(sixmlTransactionData);
				preAuth.setLanguage(language);
			}

			return preAuth;
		}
		// trmTransRef is required. Because it is set only inside the transaction-data block, a
		// passing check also means the guarded block below runs.
		case FINALIZE_PURCHASE:
		{
			if (trmTransRef == null)
				throw new IllegalArgumentException("trmTransref is null");
			
			// This is the only type that attaches the additional info list. It sends no merchant
			// options, customer data, user id or language.
			Request_FinalizePurchase finalizePurchase = new Request_FinalizePurchase();
			
			// mandatory
			finalizePurchase.setAmount(convertAmount(transactionRequest.getAmount()));

			// optional
			finalizePurchase.setAccessibilityOptionList(accessibilityOptionList);
			finalizePurchase.setAdditionalInfoList(additionalInfoList);
			finalizePurchase.setBasket(basket);
			
			if (null != sixmlTransactionData)
			{
				sixmlTransactionData.setCvc2(timApiTransactionData.getCvc2());
				sixmlTransactionData.setAppExpirationDate(appExp);

				sixmlTransactionData.setInstallmentAllowed(timApiTransactionData.getInstallmentAllowed());
				sixmlTransactionData.setDeferredAuthInd(timApiTransactionData.getDeferredAuthInd());
				sixmlTransactionData.setForcePosEntryModes(forcePosEntryModes);
				sixmlTransactionData.setAllowedAppList(allowedAppList);

				sixmlTransactionData.setAcqId(acqId);
				sixmlTransactionData.setAcqTransRef(acqTransRef);
				sixmlTransactionData.setCardRef(cardRef);
				sixmlTransactionData.setTransRef(transRef);
				sixmlTransactionData.setTransSeq(transSeq);
				sixmlTransactionData.setTrmTransRef(trmTransRef);

				// The original date is added only in unattended mode, while transRef and transSeq
				// are sent regardless.
				if (isUnattendedGuide)
				{
					sixmlTransactionData.setTrxOriginalDate(trxOriginalDate);
				}

				finalizePurchase.setTransactionData(sixmlTransactionData);
			}

			return finalizePurchase;
		}
		// Same optional parts as purchase, except that the tip amount, discount and coupons are
		// not attached.
		case PURCHASE_FORCED_ACCEPTANCE:
		{
			Request_PurchaseForcedAcceptance purchaseForcedAcceptance = new Request_PurchaseForcedAcceptance();
			
			// mandatory
			purchaseForcedAcceptance.setAmount(convertAmount(transactionRequest.getAmount()));

			// optional
			purchaseForcedAcceptance.setMerchantOptionList(merchantOptionList);
			purchaseForcedAcceptance.setAccessibilityOptionList(accessibilityOptionList);
			purchaseForcedAcceptance.setCustomerData(customerData);
			purchaseForcedAcceptance.setBasket(basket);
			purchaseForcedAcceptance.setUsrId(transactionRequest.getUserId());
			purchaseForcedAcceptance.setLanguage(language);

			if (null != sixmlTransactionData)
			{
				dccAllowed = timApiTransactionData.getDccAllowed();
				sixmlTransactionData.setDccAllowed(dccAllowed);

				partialApprovalAllowed = timApiTransactionData.getPartialApprovalAllowed();
				sixmlTransactionData.setPartialApprovalAllowed(partialApprovalAllowed);

				sixmlTransactionData.setTipAllowed(tipAllowed);
				sixmlTransactionData.setCvc2(timApiTransactionData.getCvc2());
				sixmlTransactionData.setAppExpirationDate(appExp);

				sixmlTransactionData.setInstallmentAllowed(timApiTransactionData.getInstallmentAllowed());
				sixmlTransactionData.setDeferredAuthInd(timApiTransactionData.getDeferredAuthInd());
				sixmlTransactionData.setAllowedAccounts(allowedAccounts);
				sixmlTransactionData.setTokenPan(tokenPan);
				sixmlTransactionData.setTokenPanType(tokenPanType);
				sixmlTransactionData.setForcePosEntryModes(forcePosEntryModes);
				sixmlTransactionData.setAllowedAppList(allowedAppList);

				sixmlTransactionData.setAcqId(acqId);
				sixmlTransactionData.setAcqTransRef(acqTransRef);
				sixmlTransactionData.setCardRef(cardRef);
				sixmlTransactionData.setTrmTransRef(trmTransRef);

				purchaseForcedAcceptance.setTransactionData(sixmlTransactionData);
			}

			return purchaseForcedAcceptance;
		}
		// Cash advance takes its user id from the terminal, not from the request, and sends no DCC
		// or partial-approval flags.
		case CASH_ADVANCE:
		{
			Request_CashAdvance cashAdvance = new Request_CashAdvance();
			
			// mandatory
			cashAdvance.setAmount(convertAmount(transactionRequest.getAmount()));

			// optional
			cashAdvance.setMerchantOptionList(merchantOptionList);
			cashAdvance.setAccessibilityOptionList(accessibilityOptionList);
			cashAdvance.setCustomerData(customerData);
			cashAdvance.setBasket(basket);
			// The terminal's user id is widened to long for the protocol field.
			cashAdvance.setUsrId((long)terminal.getUserId());
			cashAdvance.setLanguage(language);

			if (null != sixmlTransactionData)
			{
				sixmlTransactionData.setMultiCurrencyFlag(multiCurrencyFlag);
				sixmlTransactionData.setCvc2(timApiTransactionData.getCvc2());
				sixmlTransactionData.setAppExpirationDate(appExp);

				sixmlTransactionData.setInstallmentAllowed(timApiTransactionData.getInstallmentAllowed());
				sixmlTransactionData.setDeferredAuthInd(timApiTransactionData.getDeferredAuthInd());
				sixmlTransactionData.setAllowedAccounts(allowedAccounts);
				sixmlTransactionData.setTokenPan(tokenPan);
				sixmlTransactionData.setTokenPanType(tokenPanType);
				sixmlTransactionData.setForcePosEntryModes(forcePosEntryModes);
				sixmlTransactionData.setAllowedAppList(allowedAppList);

				sixmlTransactionData.setAcqId(acqId);
				sixmlTransactionData.setAcqTransRef(acqTransRef);
				sixmlTransactionData.setCardRef(cardRef);
				sixmlTransactionData.setTrmTransRef(trmTransRef);

				cashAdvance.setTransactionData(sixmlTransactionData);
			}

			return cashAdvance;
		}
		// Both amounts are mandatory. convertAmountOther dereferences its argument, so the request
		// must supply an other amount for this type.
		case PURCHASE_WITH_CASHBACK:
		{
			Request_PurchaseWithCashback purchaseWithCashback = new Request_PurchaseWithCashback();

			// mandatory
			purchaseWithCashback.setAmount(convertAmount(transactionRequest.getAmount() ));
			purchaseWithCashback.setAmountOther(convertAmountOther(transactionRequest.getAmountOther() ));

			// optional
			purchaseWithCashback.setMerchantOptionList(merchantOptionList);
			purchaseWithCashback.setAccessibilityOptionList(accessibilityOptionList);
			purchaseWithCashback.setCustomerData(customerData);
			purchaseWithCashback.setBasket(basket);
			purchaseWithCashback.setUsrId(transactionRequest.getUserId());
			purchaseWithCashback.setLanguage(language);
			
			if (null != sixmlTransactionData)
			{
				dccAllowed = timApiTransactionData.getDccAllowed();
				sixmlTransactionData.setDccAllowed(dccAllowed);

				partialApprovalAllowed = timApiTransactionData.getPartialApprovalAllowed();
				sixmlTransactionData.setPartialApprovalAllowed(partialApprovalAllowed);

				sixmlTransactionData.setTipAllowed(tipAllowed);

				sixmlTransactionData.setCvc2(timApiTransactionData.getCvc2());
				sixmlTransactionData.setAppExpirationDate(appExp);

				sixmlTransactionData.setInstallmentAllowed(timApiTransactionData.getInstallmentAllowed());
				sixmlTransactionData.setDeferredAuthInd(timApiTransactionData.getDeferredAuthInd());
				sixmlTransactionData.setAllowedAccounts(allowedAccounts);
				sixmlTransactionData.setTokenPan(tokenPan);
				sixmlTransactionData.setTokenPanType(tokenPanType);
				sixmlTransactionData.setAgeToCheck(ageToCheck);
				sixmlTransactionData.setForcePosEntryModes(forcePosEntryModes);
				sixmlTransactionData.setAllowedAppList(allowedAppList);

				sixmlTransactionData.setAcqId(acqId);
				sixmlTransactionData.setAcqTransRef(acqTransRef);
				sixmlTransactionData.setCardRef(cardRef);
				sixmlTransactionData.setTrmTransRef(trmTransRef);

				purchaseWithCashback.setTransactionData(sixmlTransactionData);
			}

			return purchaseWithCashback;
		}
		// The phone-authorized purchase adds the phone authorization code and takes its user id
		// from the terminal.
		case PURCHASE_PHONE_AUTHORIZED:
		{
			Request_PurchasePhoneAuthorized purchasePhnAuthorized = new Request_PurchasePhoneAuthorized();

			// mandatory
			purchasePhnAuthorized.setAmount(convertAmount(transactionRequest.getAmount()));

			// optional
			purchasePhnAuthorized.setMerchantOptionList(merchantOptionList);
			purchasePhnAuthorized.setAccessibilityOptionList(accessibilityOptionList);
			purchasePhnAuthorized.setCustomerData(customerData);
			purchasePhnAuthorized.setBasket(basket);
			purchasePhnAuthorized.setUsrId((long)(terminal.getUserId()));
			purchasePhnAuthorized.setLanguage(language);

			if (null != sixmlTransactionData)
			{
				dccAllowed = timApiTransactionData.getDccAllowed();
				sixmlTransactionData.setDccAllowed(dccAllowed);

				partialApprovalAllowed = timApiTransactionData.getPartialApprovalAllowed();
				sixmlTransactionData.setPartialApprovalAllowed(partialApprovalAllowed);

				sixmlTransactionData.setTipAllowed(tipAllowed);

				// The phone authorization code is read directly from the transaction data, because
				// it has no shared local value.
				sixmlTransactionData.setPhoneAuthCode(timApiTransactionData.getPhoneAuthCode());
				sixmlTransactionData.setCvc2(timApiTransactionData.getCvc2());
				sixmlTransactionData.setAppExpirationDate(appExp);

				sixmlTransactionData.setInstallmentAllowed(timApiTransactionData.getInstallmentAllowed());
				sixmlTransactionData.setDeferredAuthInd(timApiTransactionData.getDeferredAuthInd());

				sixmlTransactionData.setForcePosEntryModes(forcePosEntryModes);
				sixmlTransactionData.setAllowedAppList(allowedAppList);

				sixmlTransactionData.setAcqId(acqId);
				sixmlTransactionData.setAcqTransRef(acqTransRef);
				sixmlTransactionData.setCardRef(cardRef);
				sixmlTransactionData.setTrmTransRef(trmTransRef);

				purchasePhnAuthorized.setTransactionData(sixmlTransactionData);
			}

			return purchasePhnAuthorized;
		}
		// Phone-ordered purchases also send the phone authorization code, along with
		// allowedAccounts and the token PAN, which phone-authorized purchases do not.
		case PURCHASE_PHONE_ORDERED:
		{
			Request_PurchasePhoneOrdered purchasePhoneOrdered = new Request_PurchasePhoneOrdered();
			
			// mandatory
			purchasePhoneOrdered.setAmount(convertAmount(transactionRequest.getAmount()));

			// optional
			purchasePhoneOrdered.setMerchantOptionList(merchantOptionList);
			purchasePhoneOrdered.setAccessibilityOptionList(accessibilityOptionList);
			purchasePhoneOrdered.setCustomerData(customerData);
			purchasePhoneOrdered.setBasket(basket);
			purchasePhoneOrdered.setUsrId((long)(terminal.getUserId()));
			purchasePhoneOrdered.setLanguage(language);

			if (null != sixmlTransactionData)
			{
				dccAllowed = timApiTransactionData.getDccAllowed();
				sixmlTransactionData.setDccAllowed(dccAllowed);

				partialApprovalAllowed = timApiTransactionData.getPartialApprovalAllowed();
				sixmlTransactionData.setPartialApprovalAllowed(partialApprovalAllowed);

				sixmlTransactionData.setTipAllowed(tipAllowed);

				sixmlTransactionData.setPhoneAuthCode(timApiTransactionData.getPhoneAuthCode());
				sixmlTransactionData.setCvc2(timApiTransactionData.getCvc2());
				sixmlTransactionData.setAppExpirationDate(appExp);

				sixmlTransactionData.setInstallmentAllowed(timApiTransactionData.getInstallmentAllowed());
				sixmlTransactionData.setDeferredAuthInd(timApiTransactionData.getDeferredAuthInd());
				sixmlTransactionData.setAllowedAccounts(allowedAccounts);
				sixmlTransactionData.setTokenPan(tokenPan);
				sixmlTransactionData.setTokenPanType(tokenPanType);
				sixmlTransactionData.setForcePosEntryModes(forcePosEntryModes);
				sixmlTransactionData.setAllowedAppList(allowedAppList);

				sixmlTransactionData.setAcqId(acqId);
				sixmlTransactionData.setAcqTransRef(acqTransRef);
				sixmlTransactionData.setCardRef(cardRef);
				sixmlTransactionData.setTrmTransRef(trmTransRef);

				purchasePhoneOrdered.setTransactionData(sixmlTransactionData);
			}
			
			return purchasePhoneOrdered;
		}
		// Mail-ordered purchases carry the same fields as phone-ordered ones, user id from the
		// terminal included.
		case PURCHASE_MAIL_ORDERED:
		{
			Request_PurchaseMailOrdered purchaseMailOrdered = new Request_PurchaseMailOrdered();
			
			// mandatory
			purchaseMailOrdered.setAmount(convertAmount(transactionRequest.getAmount()));

			// optional
			purchaseMailOrdered.setMerchantOptionList(merchantOptionList);
			purchaseMailOrdered.setAccessibilityOptionList(accessibilityOptionList);
			purchaseMailOrdered.setCustomerData(customerData);
			purchaseMailOrdered.setBasket(basket);
			purchaseMailOrdered.setUsrId((long) (terminal.getUserId()));
			purchaseMailOrdered.setLanguage(language);

			if (null != sixmlTransactionData)
			{
				dccAllowed = timApiTransactionData.getDccAllowed();
				sixmlTransactionData.setDccAllowed(dccAllowed);

				partialApprovalAllowed = timApiTransactionData.getPartialApprovalAllowed();
				sixmlTransactionData.setPartialApprovalAllowed(partialApprovalAllowed);

				sixmlTransactionData.setTipAllowed(tipAllowed);

				sixmlTransactionData.setPhoneAuthCode(timApiTransactionData.getPhoneAuthCode());
				sixmlTransactionData.setCvc2(timApiTransactionData.getCvc2());
				sixmlTransactionData.setAppExpirationDate(appExp);

				sixmlTransactionData.setInstallmentAllowed(timApiTransactionData.getInstallmentAllowed());
				sixmlTransactionData.setDeferredAuthInd(timApiTransactionData.getDeferredAuthInd());
				sixmlTransactionData.setAllowedAccounts(allowedAccounts);
				sixmlTransactionData.setTokenPan(tokenPan);
				sixmlTransactionData.setTokenPanType(tokenPanType);
				sixmlTransactionData.setForcePosEntryModes(forcePosEntryModes);
				sixmlTransactionData.setAllowedAppList(allowedAppList);

				sixmlTransactionData.setAcqId(acqId);
				sixmlTransactionData.setAcqTransRef(acqTransRef);
				sixmlTransactionData.setCardRef(cardRef);
				sixmlTransactionData.setTrmTransRef(trmTransRef);

				purchaseMailOrdered.setTransactionData(sixmlTransactionData);
			}

			return purchaseMailOrdered;
		}
		// A reservation sends customer data but no basket or user id. It carries ageToCheck but
		// not allowedAccounts.
		case RESERVATION:
		{
			Request_Reservation reservation = new Request_Reservation();
			
			// mandatory
			reservation.setAmount(convertAmount(transactionRequest.getAmount()));

			// optional
			reservation.setCustomerData(customerData);
			reservation.setLanguage(language);
			reservation.setMerchantOptionList(merchantOptionList);
			reservation.setAccessibilityOptionList(accessibilityOptionList);
			
			if (null != sixmlTransactionData)
			{
				dccAllowed = timApiTransactionData.getDccAllowed();
				sixmlTransactionData.setDccAllowed(dccAllowed);

				partialApprovalAllowed = timApiTransactionData.getPartialApprovalAllowed();
				sixmlTransactionData.setPartialApprovalAllowed(partialApprovalAllowed);

				sixmlTransactionData.setCvc2(timApiTransactionData.getCvc2());
				sixmlTransactionData.setAppExpirationDate(appExp);

				sixmlTransactionData.setInstallmentAllowed(timApiTransactionData.getInstallmentAllowed());
				sixmlTransactionData.setDeferredAuthInd(timApiTransactionData.getDeferredAuthInd());

				sixmlTransactionData.setTokenPan(tokenPan);
				sixmlTransactionData.setTokenPanType(tokenPanType);
				sixmlTransactionData.setAgeToCheck(ageToCheck);
				sixmlTransactionData.setForcePosEntryModes(forcePosEntryModes);
				sixmlTransactionData.setAllowedAppList(allowedAppList);

				sixmlTransactionData.setAcqId(acqId);
				sixmlTransactionData.setAcqTransRef(acqTransRef);
				sixmlTransactionData.setCardRef(cardRef);
				sixmlTransactionData.setTrmTransRef(trmTransRef);

				reservation.setTransactionData(sixmlTransactionData);
			}
			
			return reservation;
		}

		// Adjusting a reservation needs both acquirer references, which identify the original
		// reservation.
		case ADJUST_RESERVATION:
		{
			if(acqId == null)
				throw new IllegalArgumentException("acqId is null");
			if(acqTransRef == null)
				throw new IllegalArgumentException("acqTransRef is null");
 	
			// Only acquirer references are sent; the card and terminal references are left out for
			// this type.
			Request_AdjustReservation adjustReservation = new Request_AdjustReservation();
			// mandatory
			adjustReservation.setAmount(convertAmount(transactionRequest.getAmount()));

			// optional
			adjustReservation.setLanguage(language);
			adjustReservation.setMerchantOptionList(merchantOptionList);
			adjustReservation.setAccessibilityOptionList(accessibilityOptionList);
			
			if (null != sixmlTransactionData)
			{
				dccAllowed = timApiTransactionData.getDccAllowed();
				sixmlTransactionData.setDccAllowed(dccAllowed);

				partialApprovalAllowed = timApiTransactionData.getPartialApprovalAllowed();
				sixmlTransactionData.setPartialApprovalAllowed(partialApprovalAllowed);

				sixmlTransactionData.setCvc2(timApiTransactionData.getCvc2());
				sixmlTransactionData.setAppExpirationDate(appExp);

				sixmlTransactionData.setInstallmentAllowed(timApiTransactionData.getInstallmentAllowed());
				sixmlTransactionData.setDeferredAuthInd(timApiTransactionData.getDeferredAuthInd());

				sixmlTransactionData.setForcePosEntryModes(forcePosEntryModes);
				sixmlTransactionData.setAllowedAppList(allowedAppList);

				sixmlTransactionData.setAcqId(acqId);
				sixmlTransactionData.setAcqTransRef(acqTransRef);

				adjustReservation.setTransactionData(sixmlTransactionData);
			}

			return adjustReservation;
		}

		// Cancelling a reservation needs the same two acquirer references but sends no amount.
		case CANCEL_RESERVATION:
		{
			if(acqId == null)
				throw new IllegalArgumentException("acqId is null");
			if(acqTransRef == null)
				throw new IllegalArgumentException("acqTransRef is null");
			
			Request_CancelReservation cancelReservation = new Request_CancelReservation();
			// optional
			cancelReservation.setLanguage(language);
			cancelReservation.setMerchantOptionList(merchantOptionList);
			cancelReservation.setAccessibilityOptionList(accessibilityOptionList);
			
			if (null != sixmlTransactionData)
			{
				sixmlTransactionData.setCvc2(timApiTransactionData.getCvc2());
				sixmlTransactionData.setAppExpirationDate(appExp);

				sixmlTransactionData.setInstallmentAllowed(timApiTransactionData.getInstallmentAllowed());
				sixmlTransactionData.setDeferredAuthInd(timApiTransactionData.getDeferredAuthInd());

				sixmlTransactionData.setForcePosEntryModes(forcePosEntryModes);
				sixmlTransactionData.setAllowedAppList(allowedAppList);

				sixmlTransactionData.setAcqId(acqId);
				sixmlTransactionData.setAcqTransRef(acqTransRef);

				cancelReservation.setTransactionData(sixmlTransactionData);
			}

			return cancelReservation;
		}
		
		// Requires both acquirer references, and sends the tip flag but no partial-approval flag.
		case PURCHASE_RESERVATION:
		{
			if(acqId == null)
				throw new IllegalArgumentException("acqId is null");
			if(acqTransRef == null)
				throw new IllegalArgumentException("acqTransRef is null");
			
			Request_PurchaseReservation purchaseReservation = new Request_PurchaseReservation();
			
			// mandatory
			purchaseReservation.setAmount(convertAmount(transactionRequest.getAmount()));

			// optional
			purchaseReservation.setLanguage(language);
			purchaseReservation.setMerchantOptionList(merchantOptionList);
			purchaseReservation.setAccessibilityOptionList(accessibilityOptionList);
			
			if (null != sixmlTransactionData)
			{
				dccAllowed = timApiTransactionData.getDccAllowed();
				sixmlTransactionData.setDccAllowed(dccAllowed);

				sixmlTransactionData.setTipAllowed(tipAllowed);

				sixmlTransactionData.setCvc2(timApiTransactionData.getCvc2());
				sixmlTransactionData.setAppExpirationDate(appExp);

				sixmlTransactionData.setInstallmentAllowed(timApiTransactionData.getInstallmentAllowed());
				sixmlTransactionData.setDeferredAuthInd(timApiTransactionData.getDeferredAuthInd());
				sixmlTransactionData.setForcePosEntryModes(forcePosEntryModes);
				sixmlTransactionData.setAllowedAppList(allowedAppList);

				sixmlTransactionData.setAcqId(acqId);
				sixmlTransactionData.setAcqTransRef(acqTransRef);
				sixmlTransactionData.setCardRef(cardRef);

				purchaseReservation.setTransactionData(sixmlTransactionData);
			}

			return purchaseReservation;
		}
	
		// Only acqTransRef is required and sent; acqId is not included in this request.
		case PURCHASE_RESERVATION_PHONE_AUTHORIZED:
		{
			if(acqTransRef == null)
				throw new IllegalArgumentException("acqTransRef is null");
			
			Request_PurchaseReservationPhoneAuthorized purchaseResPhoneAuthorized = 
				new Request_PurchaseReservationPhoneAuthorized();
			
			// mandatory
			purchaseResPhoneAuthorized.setAmount(convertAmount(transactionRequest.getAmount()));

			// optional
			purchaseResPhoneAuthorized.setLanguage(language);
			purchaseResPhoneAuthorized.setMerchantOptionList(merchantOptionList);
			purchaseResPhoneAuthorized.setAccessibilityOptionList(accessibilityOptionList);
			
			if (null != sixmlTransactionData)
			{
				dccAllowed = timApiTransactionData.getDccAllowed();
				sixmlTransactionData.setDccAllowed(dccAllowed);

				sixmlTransactionData.setTipAllowed(tipAllowed);

				sixmlTransactionData.setCvc2(timApiTransactionData.getCvc2());
				sixmlTransactionData.setAppExpirationDate(appExp);

				sixmlTransactionData.setInstallmentAllowed(timApiTransactionData.getInstallmentAllowed());
				sixmlTransactionData.setDeferredAuthInd(timApiTransactionData.getDeferredAuthInd());

				// The phone authorization code is added among the reservation types only for the
				// phone-authorized variant.
				sixmlTransactionData.setPhoneAuthCode(timApiTransactionData.getPhoneAuthCode());

				sixmlTransactionData.setForcePosEntryModes(forcePosEntryModes);
				sixmlTransactionData.setAllowedAppList(allowedAppList);

				sixmlTransactionData.setAcqTransRef(acqTransRef);
				sixmlTransactionData.setCardRef(cardRef);

				purchaseResPhoneAuthorized.setTransactionData(sixmlTransactionData);
			}

			return purchaseResPhoneAuthorized;
		}

		// Giro sends transRef and the multi-currency flag but no DCC or tip flag, and no customer
		// data or basket.
		case GIRO:
		{
			Request_Giro giro = new Request_Giro();
			
			// mandatory
			giro.setAmount(convertAmount(transactionRequest.getAmount()));

			// optional
			giro.setMerchantOptionList(merchantOptionList);
			giro.setAccessibilityOptionList(accessibilityOptionList);
			giro.setLanguage(language);

			if (null != sixmlTransactionData)
			{
				partialApprovalAllowed = timApiTransactionData.getPartialApprovalAllowed();
				sixmlTransactionData.setPartialApprovalAllowed(partialApprovalAllowed);

				sixmlTransactionData.setMultiCurrencyFlag(multiCurrencyFlag);
				sixmlTransactionData.setCvc2(timApiTransactionData.getCvc2());
				sixmlTransactionData.setAppExpirationDate(appExp);

				sixmlTransactionData.setInstallmentAllowed(timApiTransactionData.getInstallmentAllowed());
				sixmlTransactionData.setDeferredAuthInd(timApiTransactionData.getDeferredAuthInd());

				sixmlTransactionData.setTokenPan(tokenPan);
				sixmlTransactionData.setTokenPanType(tokenPanType);
				sixmlTransactionData.setForcePosEntryModes(forcePosEntryModes);
				sixmlTransactionData.setAllowedAppList(allowedAppList);

				sixmlTransactionData.setAcqId(acqId);
				sixmlTransactionData.setAcqTransRef(acqTransRef);
				sixmlTransactionData.setCardRef(cardRef);
				sixmlTransactionData.setTransRef(transRef);

				giro.setTransactionData(sixmlTransactionData);
			}

			return giro;
		}

		// The other amount is optional here, unlike in the cashback case.
		case COMBINED:
		{
			Request_Combined combined = new Request_Combined();
			
			// mandatory
			combined.setAmount(convertAmount(transactionRequest.getAmount()));

			// optional
			if (transactionRequest.getAmountOther() != null)
				combined.setAmountOther(convertAmountOther(transactionRequest.getAmountOther()));
			
			combined.setMerchantOptionList(merchantOptionList);
			combined.setAccessibilityOptionList(accessibilityOptionList);
			combined.setLanguage(language);

			if (null != sixmlTransactionData)
			{
				partialApprovalAllowed = timApiTransactionData.getPartialApprovalAllowed();
				sixmlTransactionData.setPartialApprovalAllowed(partialApprovalAllowed);

				sixmlTransactionData.setMultiCurrencyFlag(multiCurrencyFlag);
				sixmlTransactionData.setCvc2(timApiTransactionData.getCvc2());
				sixmlTransactionData.setAppExpirationDate(appExp);

				sixmlTransactionData.setInstallmentAllowed(timApiTransactionData.getInstallmentAllowed());
				sixmlTransactionData.setDeferredAuthInd(timApiTransactionData.getDeferredAuthInd());

				sixmlTransactionData.setTokenPan(tokenPan);
				sixmlTransactionData.setTokenPanType(tokenPanType);
				sixmlTransactionData.setForcePosEntryModes(forcePosEntryModes);
				sixmlTransactionData.setAllowedAppList(allowedAppList);

				sixmlTransactionData.setAcqId(acqId);
				sixmlTransactionData.setAcqTransRef(acqTransRef);
				sixmlTransactionData.setCardRef(cardRef);
				sixmlTransactionData.setTransRef(transRef);

				combined.setTransactionData(sixmlTransactionData);

				// Sub-transactions are converted only when transaction data exists, since they
				// come from it. A function other than purchase, cash advance or giro throws from
				// convertSubTransactionList.
				if (timApiTransactionData.getSubTransactions() != null)
					combined.setSubTransactionList(convertSubTransactionList(timApiTransactionData.getSubTransactions()));
			}

			return combined;
		}
		// Authorize credit matches giro's reference set and adds the original transaction date.
		case AUTHORIZE_CREDIT:
		{
			Request_AuthorizeCredit authCredit = new Request_AuthorizeCredit();
			
			// mandatory
			authCredit.setAmount(convertAmount(transactionRequest.getAmount()));

			// optional
			authCredit.setMerchantOptionList(merchantOptionList);
			authCredit.setAccessibilityOptionList(accessibilityOptionList);
			authCredit.setLanguage(language);

			if (null != sixmlTransactionData)
			{
				sixmlTransactionData.setMultiCurrencyFlag(multiCurrencyFlag);
				sixmlTransactionData.setCvc2(timApiTransactionData.getCvc2());
				sixmlTransactionData.setAppExpirationDate(appExp);

				sixmlTransactionData.setInstallmentAllowed(timApiTransactionData.getInstallmentAllowed());
				sixmlTransactionData.setDeferredAuthInd(timApiTransactionData.getDeferredAuthInd());

				sixmlTransactionData.setTokenPan(tokenPan);
				sixmlTransactionData.setTokenPanType(tokenPanType);
				sixmlTransactionData.setForcePosEntryModes(forcePosEntryModes);
				sixmlTransactionData.setAllowedAppList(allowedAppList);

				sixmlTransactionData.setAcqId(acqId);
				sixmlTransactionData.setAcqTransRef(acqTransRef);
				sixmlTransactionData.setCardRef(cardRef);
				sixmlTransactionData.setTransRef(transRef);
				sixmlTransactionData.setTrxOriginalDate(trxOriginalDate);

				authCredit.setTransactionData(sixmlTransactionData);
			}

			return authCredit;
		}

		// Authorize deposit sends the same references as authorize credit, without the original
		// date.
		case AUTHORIZE_DEPOSIT:
		{
			Request_AuthorizeDeposit authDepot = new Request_AuthorizeDeposit();
			
			// mandatory
			authDepot.setAmount(convertAmount(transactionRequest.getAmount()));

			// optional
			authDepot.setMerchantOptionList(merchantOptionList);
			authDepot.setAccessibilityOptionList(accessibilityOptionList);
			authDepot.setLanguage(language);

			if (null != sixmlTransactionData)
			{
				sixmlTransactionData.setMultiCurrencyFlag(multiCurrencyFlag);
				sixmlTransactionData.setCvc2(timApiTransactionData.getCvc2());
				sixmlTransactionData.setAppExpirationDate(appExp);

				sixmlTransactionData.setInstallmentAllowed(timApiTransactionData.getInstallmentAllowed());
				sixmlTransactionData.setDeferredAuthInd(timApiTransactionData.getDeferredAuthInd());

				sixmlTransactionData.setTokenPan(tokenPan);
				sixmlTransactionData.setTokenPanType(tokenPanType);
				sixmlTransactionData.setForcePosEntryModes(forcePosEntryModes);
				sixmlTransactionData.setAllowedAppList(allowedAppList);

				sixmlTransactionData.setAcqId(acqId);
				sixmlTransactionData.setAcqTransRef(acqTransRef);
				sixmlTransactionData.setCardRef(cardRef);
				sixmlTransactionData.setTransRef(transRef);

				authDepot.setTransactionData(sixmlTransactionData);
			}

			return authDepot;
		}

		// Collecting points sends acqTransRef, cardRef and trmTransRef but no acqId.
		case COLLECT_POINTS:
		{
			Request_CollectPoints  collectPoints= new  Request_CollectPoints();
			// mandatory
			collectPoints.setAmount(convertAmount(transactionRequest.getAmount()));
			// optional
			collectPoints.setMerchantOptionList(merchantOptionList);
			collectPoints.setAccessibilityOptionList(accessibilityOptionList);
			collectPoints.setLanguage(language);
			
			if (null != sixmlTransactionData)
			{
				sixmlTransactionData.setCvc2(timApiTransactionData.getCvc2());
				sixmlTransactionData.setAppExpirationDate(appExp);

				sixmlTransactionData.setInstallmentAllowed(timApiTransactionData.getInstallmentAllowed());
				sixmlTransactionData.setDeferredAuthInd(timApiTransactionData.getDeferredAuthInd());

				sixmlTransactionData.setTokenPan(tokenPan);
				sixmlTransactionData.setTokenPanType(tokenPanType);
				sixmlTransactionData.setForcePosEntryModes(forcePosEntryModes);
				sixmlTransactionData.setAllowedAppList(allowedAppList);

				sixmlTransactionData.setAcqTransRef(acqTransRef);
				sixmlTransactionData.setCardRef(cardRef);
				sixmlTransactionData.setTrmTransRef(trmTransRef);

				collectPoints.setTransactionData(sixmlTransactionData);
			}

			return collectPoints;
		}

		// The amount is set unconditionally, so the request must supply one, as in the other
		// amount-carrying cases.
		case LOAD_VOUCHER:
		{
			Request_LoadVoucher loadVoucher = new Request_LoadVoucher();
			
			loadVoucher.setAmount(convertAmount(transactionRequest.getAmount()));

			// optional
			loadVoucher.setMerchantOptionList(merchantOptionList);
			loadVoucher.setAccessibilityOptionList(accessibilityOptionList);
			loadVoucher.setLanguage(language);

			if (null != sixmlTransactionData)
			{
				sixmlTransactionData.setCvc2(timApiTransactionData.getCvc2());
				sixmlTransactionData.setAppExpirationDate(appExp);

				sixmlTransactionData.setInstallmentAllowed(timApiTransactionData.getInstallmentAllowed());
				sixmlTransactionData.setDeferredAuthInd(timApiTransactionData.getDeferredAuthInd());

				sixmlTransactionData.setTokenPan(tokenPan);
				sixmlTransactionData.setTokenPanType(tokenPanType);
				sixmlTransactionData.setForcePosEntryModes(forcePosEntryModes);
				sixmlTransactionData.setAllowedAppList(allowedAppList);

				sixmlTransactionData.setAcqTransRef(acqTransRef);
				sixmlTransactionData.setCardRef(cardRef);
				sixmlTransactionData.setTrmTransRef(trmTransRef);

				loadVoucher.setTransactionData(sixmlTransactionData);
			}

			return loadVoucher;
		}
		
		// Debt recovery copies purchase-like flags including NGV mode, but no basket, token PAN or
		// allowed accounts.
		case DEBT_RECOVERY:
		{
			Request_DebtRecovery debtRecovery = new Request_DebtRecovery();
			// mandatory
			debtRecovery.setAmount(convertAmount(transactionRequest.getAmount()));
			// optional
			debtRecovery.setMerchantOptionList(merchantOptionList);
			debtRecovery.setCustomerData(customerData);
			debtRecovery.setAccessibilityOptionList(accessibilityOptionList);
			debtRecovery.setUsrId(transactionRequest.getUserId());
			debtRecovery.setLanguage(language);

			if (null != sixmlTransactionData)
			{
				dccAllowed = timApiTransactionData.getDccAllowed();
				sixmlTransactionData.setDccAllowed(dccAllowed);

				partialApprovalAllowed = timApiTransactionData.getPartialApprovalAllowed();
				sixmlTransactionData.setPartialApprovalAllowed(partialApprovalAllowed);

				sixmlTransactionData.setTipAllowed(tipAllowed);

				sixmlTransactionData.setInstallmentAllowed(timApiTransactionData.getInstallmentAllowed());
				sixmlTransactionData.setDeferredAuthInd(timApiTransactionData.getDeferredAuthInd());
				sixmlTransactionData.setMultiCurrencyFlag(multiCurrencyFlag);
				sixmlTransactionData.setNGVMode(NGVMode);
				sixmlTransactionData.setNGVClearingDelay(NGVClearingDelay);
				sixmlTransactionData.setCvc2(timApiTransactionData.getCvc2());
				sixmlTransactionData.setAppExpirationDate(appExp);

				sixmlTransactionData.setForcePosEntryModes(forcePosEntryModes);
				sixmlTransactionData.setAllowedAppList(allowedAppList);

				sixmlTransactionData.setAcqId(acqId);
				sixmlTransactionData.setAcqTransRef(acqTransRef);
				sixmlTransactionData.setCardRef(cardRef);
				sixmlTransactionData.setTrmTransRef(trmTransRef);

				debtRecovery.setTransactionData(sixmlTransactionData);
			}

			return debtRecovery;
		}

		// Account verification has no amount, merchant options or language. It is the only case
		// that sends every reference, from acqId through the original date.
		case ACCOUNT_VERIFICATION:
		{
			Request_AccountVerification accVerification = new Request_AccountVerification();
			accVerification.setCustomerData(customerData);
			accVerification.setAccessibilityOptionList(accessibilityOptionList);
			
			if (null != sixmlTransactionData)
			{
				sixmlTransactionData.setTransactionReason(transactionReason);

				sixmlTransactionData.setTokenPan(tokenPan);
				sixmlTransactionData.setTokenPanType(tokenPanType);
				sixmlTransactionData.setForcePosEntryModes(forcePosEntryModes);
				sixmlTransactionData.setAllowedAppList(allowedAppList);

				sixmlTransactionData.setAcqId(acqId);
				sixmlTransactionData.setAcqTransRef(acqTransRef);
				sixmlTransactionData.setCardRef(cardRef);
				sixmlTransactionData.setTransRef(transRef);
				sixmlTransactionData.setTransSeq(transSeq);
				sixmlTransactionData.setTrmTransRef(trmTransRef);
				sixmlTransactionData.setTrxOriginalDate(trxOriginalDate);

				accVerification.setTransactionData(sixmlTransactionData);
			}

			return accVerification;
		}

		// Load sends transRef and the original date in addition to the usual acquirer, card and
		// terminal references.
		case LOAD:
		{
			Request_Load requestLoad = new Request_Load();
			
			// mandatory
			requestLoad.setAmount(convertAmount(transactionRequest.getAmount()));

			// optional
			requestLoad.setMerchantOptionList(merchantOptionList);
			requestLoad.setAccessibilityOptionList(accessibilityOptionList);
			requestLoad.setCustomerData(customerData);
			requestLoad.setLanguage(language);

			if (null != sixmlTransactionData)
			{
				sixmlTransactionData.setInstallmentAllowed(timApiTransactionData.getInstallmentAllowed());
				sixmlTransactionData.setDeferredAuthInd(timApiTransactionData.getDeferredAuthInd());
				
				sixmlTransactionData.setMultiCurrencyFlag(multiCurrencyFlag);
				sixmlTransactionData.setCvc2(timApiTransactionData.getCvc2());
				sixmlTransactionData.setAppExpirationDate(appExp);

				sixmlTransactionData.setTokenPan(tokenPan);
				sixmlTransactionData.setTokenPanType(tokenPanType);
				sixmlTransactionData.setForcePosEntryModes(forcePosEntryModes);
				sixmlTransactionData.setAllowedAppList(allowedAppList);

				sixmlTransactionData.setAcqId(acqId);
				sixmlTransactionData.setAcqTransRef(acqTransRef);
				sixmlTransactionData.setCardRef(cardRef);
				sixmlTransactionData.setTransRef(transRef);
				sixmlTransactionData.setTrmTransRef(trmTransRef);
				sixmlTransactionData.setTrxOriginalDate(trxOriginalDate);

				requestLoad.setTransactionData(sixmlTransactionData);
			}

			return requestLoad;
		}

		// A refund must reference an acquirer transaction; otherwise it has the same fields as
		// load.
		case REFUNDING:
		{
			if (acqTransRef == null)
				throw new IllegalArgumentException("acqTransRef is null");
			
			Request_Refunding requestRefunding = new Request_Refunding();
			
			// Mandatory
			requestRefunding.setAmount(convertAmount(transactionRequest.getAmount()));
			
			// optional
			requestRefunding.setMerchantOptionList(merchantOptionList);
			requestRefunding.setAccessibilityOptionList(accessibilityOptionList);
			requestRefunding.setCustomerData(customerData);
			requestRefunding.setLanguage(language);
			
			if (null != sixmlTransactionData)
			{
				sixmlTransactionData.setInstallmentAllowed(timApiTransactionData.getInstallmentAllowed());
				sixmlTransactionData.setDeferredAuthInd(timApiTransactionData.getDeferredAuthInd());
				
				sixmlTransactionData.setMultiCurrencyFlag(multiCurrencyFlag);
				sixmlTransactionData.setCvc2(timApiTransactionData.getCvc2());
				sixmlTransactionData.setAppExpirationDate(appExp);

				sixmlTransactionData.setTokenPan(tokenPan);
				sixmlTransactionData.setTokenPanType(tokenPanType);
				sixmlTransactionData.setForcePosEntryModes(forcePosEntryModes);
				sixmlTransactionData.setAllowedAppList(allowedAppList);

				sixmlTransactionData.setAcqId(acqId);
				sixmlTransactionData.setAcqTransRef(acqTransRef);
				sixmlTransactionData.setCardRef(cardRef);
				sixmlTransactionData.setTransRef(transRef);
				sixmlTransactionData.setTrmTransRef(trmTransRef);
				sixmlTransactionData.setTrxOriginalDate(trxOriginalDate);

				requestRefunding.setTransactionData(sixmlTransactionData);
			}

			return requestRefunding;
		}

		
		// Funding sends the transaction reason and NGV values, but no acqId.
		case FUNDING:
		{
			Request_Funding requestFunding = new Request_Funding();
			
			// mandatory
			requestFunding.setAmount(convertAmount(transactionRequest.getAmount()));
			// optional
			requestFunding.setMerchantOptionList(merchantOptionList);
			requestFunding.setAccessibilityOptionList(accessibilityOptionList);
			requestFunding.setLanguage(language);
			
			if (null != sixmlTransactionData)
			{
				dccAllowed = timApiTransactionData.getDccAllowed();
				sixmlTransactionData.setDccAllowed(dccAllowed);

				partialApprovalAllowed = timApiTransactionData.getPartialApprovalAllowed();
				sixmlTransactionData.setPartialApprovalAllowed(partialApprovalAllowed);

				sixmlTransactionData.setTipAllowed(tipAllowed);

				sixmlTransactionData.setInstallmentAllowed(timApiTransactionData.getInstallmentAllowed());
				sixmlTransactionData.setDeferredAuthInd(timApiTransactionData.getDeferredAuthInd());
				sixmlTransactionData.setMultiCurrencyFlag(multiCurrencyFlag);
				sixmlTransactionData.setNGVMode(NGVMode);
				sixmlTransactionData.setNGVClearingDelay(NGVClearingDelay);
				sixmlTransactionData.setCvc2(timApiTransactionData.getCvc2());
				sixmlTransactionData.setAppExpirationDate(appExp);

				sixmlTransactionData.setTransactionReason(transactionReason);
				sixmlTransactionData.setTokenPan(tokenPan);
				sixmlTransactionData.setTokenPanType(tokenPanType);
				sixmlTransactionData.setForcePosEntryModes(forcePosEntryModes);
				sixmlTransactionData.setAllowedAppList(allowedAppList);

				sixmlTransactionData.setAcqTransRef(acqTransRef);
				sixmlTransactionData.setCardRef(cardRef);
				sixmlTransactionData.setTrmTransRef(trmTransRef);

				requestFunding.setTransactionData(sixmlTransactionData);
			}

			return requestFunding;
		}

		// Unload requires acqTransRef and otherwise copies the same fields as funding.
		case UNLOAD:
		{
			if (acqTransRef == null)
				throw new IllegalArgumentException("acqTransRef is null");
			
			Request_Unload requestUnload = new Request_Unload();
			
			// mandatory
			requestUnload.setAmount(convertAmount(transactionRequest.getAmount()));
			
			// optional
			requestUnload.setMerchantOptionList(merchantOptionList);
			requestUnload.setAccessibilityOptionList(accessibilityOptionList);
			requestUnload.setLanguage(language);
			
			if (null != sixmlTransactionData)
			{
				dccAllowed = timApiTransactionData.getDccAllowed();
				sixmlTransactionData.setDccAllowed(dccAllowed);

				partialApprovalAllowed = timApiTransactionData.getPartialApprovalAllowed();
				sixmlTransactionData.setPartialApprovalAllowed(partialApprovalAllowed);

				sixmlTransactionData.setTipAllowed(tipAllowed);
				sixmlTransactionData.setInstallmentAllowed(timApiTransactionData.getInstallmentAllowed());
				sixmlTransactionData.setDeferredAuthInd(timApiTransactionData.getDeferredAuthInd());
				
				sixmlTransactionData.setMultiCurrencyFlag(multiCurrencyFlag);
				sixmlTransactionData.setNGVMode(NGVMode);
				sixmlTransactionData.setNGVClearingDelay(NGVClearingDelay);
				sixmlTransactionData.setCvc2(timApiTransactionData.getCvc2());
				sixmlTransactionData.setAppExpirationDate(appExp);
				sixmlTransactionData.setTransactionReason(transactionReason);

				sixmlTransactionData.setTokenPan(tokenPan);
				sixmlTransactionData.setTokenPanType(tokenPanType);
				sixmlTransactionData.setForcePosEntryModes(forcePosEntryModes);
				sixmlTransactionData.setAllowedAppList(allowedAppList);

				sixmlTransactionData.setAcqTransRef(acqTransRef);
				sixmlTransactionData.setCardRef(cardRef);
				sixmlTransactionData.setTrmTransRef(trmTransRef);
				
				requestUnload.setTransactionData(sixmlTransactionData);
				
			}
			return requestUnload;
		}

		// Card activation has no amount and is the only type besides reversal, account
		// verification and the unattended pre-authorization that sends transSeq.
		case ACTIVATE_CARD:
		{
			Request_ActivateCard requestActivateCard = new Request_ActivateCard();
			requestActivateCard.setMerchantOptionList(merchantOptionList);
			requestActivateCard.setAccessibilityOptionList(accessibilityOptionList);
			requestActivateCard.setLanguage(language);
			
			if (null != sixmlTransactionData)
			{
			sixmlTransactionData.setDccAllowed(timApiTransactionData.getDccAllowed());
			sixmlTransactionData.setPartialApprovalAllowed(timApiTransactionData.getPartialApprovalAllowed());

			sixmlTransactionData.setTipAllowed(tipAllowed);

			sixmlTransactionData.setInstallmentAllowed(timApiTransactionData.getInstallmentAllowed());
			sixmlTransactionData.setDeferredAuthInd(timApiTransactionData.getDeferredAuthInd());

			sixmlTransactionData.setMultiCurrencyFlag(multiCurrencyFlag);
			sixmlTransactionData.setNGVMode(NGVMode);
			sixmlTransactionData.setNGVClearingDelay(NGVClearingDelay);
			sixmlTransactionData.setCvc2(timApiTransactionData.getCvc2());
			sixmlTransactionData.setAppExpirationDate(appExp);
			sixmlTransactionData.setTransactionReason(transactionReason);

			sixmlTransactionData.setTokenPan(tokenPan);
			sixmlTransactionData.setTokenPanType(tokenPanType);
			sixmlTransactionData.setForcePosEntryModes(forcePosEntryModes);
			sixmlTransactionData.setAllowedAppList(allowedAppList);

			sixmlTransactionData.setAcqTransRef(acqTransRef);
			sixmlTransactionData.setCardRef(cardRef);
			sixmlTransactionData.setTransSeq(transSeq);
			sixmlTransactionData.setTrmTransRef(trmTransRef);
			requestActivateCard.setTransactionData(sixmlTransactionData);
			}
			return requestActivateCard;
		}


		// Any transaction type without a case here throws IllegalArgumentException, with no
		// message.
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Copies the ISO currency code, the value and the exponent (widened to long) without
	 * rescaling, so a value of 1050 with exponent 2 is sent as 1050 and 2. The argument must not
	 * be null, which is why callers guard optional amounts.
	 */
	public static Amount convertAmount(com.velneria.timapi.Amount timApiAmount)
	{
		Amount amount = new Amount();
		amount.setCurrency(timApiAmount.getCurrency().code);
		amount.setValue(timApiAmount.getAmount());
		amount.setExponent((long) timApiAmount.getExponent());
		return amount;
	}
	
	/**
	 * Same field copy as convertAmount, but produces the tip element type.
	 */
	public static AmountTip convertAmountTip(com.velneria.timapi.Amount timApiAmountTip)
	{
		AmountTip amountTip = new AmountTip();
		amountTip.setCurrency(timApiAmountTip.getCurrency().code);
		amountTip.setValue(timApiAmountTip.getAmount());
		amountTip.setExponent((long) timApiAmountTip.getExponent());
		return amountTip;
	}
	
	/**
	 * Same field copy as convertAmount, for the other-amount element used by cashback, combined
	 * and init transactions.
	 */
	public static AmountOther convertAmountOther(com.velneria.timapi.Amount timApiAmountOther)
	{
		AmountOther amountOther = new AmountOther();
		amountOther.setCurrency(timApiAmountOther.getCurrency().code);
		amountOther.setValue(timApiAmountOther.getAmount());
		amountOther.setExponent((long) timApiAmountOther.getExponent());
		return amountOther;
	}	
	
	/**
	 * Copies the amount fields and also the discount id, which the plain amount types do not have.
	 */
	public static AmountDiscount convertAmountDiscount(com.velneria.timapi.AmountDiscount timApiAmountDiscount)
	{
		AmountDiscount amountDiscount = new AmountDiscount();
		amountDiscount.setCurrency(timApiAmountDiscount.getCurrency().code);
		amountDiscount.setValue(timApiAmountDiscount.getAmount());
		amountDiscount.setExponent((long) timApiAmountDiscount.getExponent());
		amountDiscount.setDiscountId(timApiAmountDiscount.getDiscountId());
		return amountDiscount;
	}
	
	/**
	 * Tax amount for basket items; the fields are copied unchanged.
	 */
	public static AmountTax convertAmountTax(com.velneria.timapi.Amount timApiAmountTax)
	{
		AmountTax amountTax = new AmountTax();
		amountTax.setCurrency(timApiAmountTax.getCurrency().code);
		amountTax.setValue(timApiAmountTax.getAmount());
		amountTax.setExponent((long) timApiAmountTax.getExponent());
		return amountTax;
	}
	
	/**
	 * Total amount element, used by basket items and loyalty items.
	 */
	public static AmountTotal convertAmountTotal(com.velneria.timapi.Amount timApiAmountTotal)
	{
		AmountTotal amountTotal = new AmountTotal();
		amountTotal.setCurrency(timApiAmountTotal.getCurrency().code);
		amountTotal.setValue(timApiAmountTotal.getAmount());
		amountTotal.setExponent((long) timApiAmountTotal.getExponent());
		return amountTotal;
	}
	
	/**
	 * Gross amount element for basket items.
	 */
	public static AmountGross convertAmountGross(com.velneria.timapi.Amount timApiAmountGross)
	{
		AmountGross amountGross = new AmountGross();
		amountGross.setCurrency(timApiAmountGross.getCurrency().code);
		amountGross.setValue(timApiAmountGross.getAmount());
		amountGross.setExponent((long) timApiAmountGross.getExponent());
		return amountGross;
	}
	
	/**
	 * Per-unit discount for basket items, with the same field copy as the other amount types.
	 */
	public static UnitAmountDiscount convertUnitAmountDiscount(com.velneria.timapi.Amount timApiUnitAmountDiscount)
	{
		UnitAmountDiscount unitAmountDiscount = new UnitAmountDiscount();
		unitAmountDiscount.setCurrency(timApiUnitAmountDiscount.getCurrency().code);
		unitAmountDiscount.setValue(timApiUnitAmountDiscount.getAmount());
		unitAmountDiscount.setExponent((long) timApiUnitAmountDiscount.getExponent());
		return unitAmountDiscount;
	}
	
	/**
	 * Per-unit gross amount for basket items.
	 */
	public static UnitAmountGross convertUnitAmountGross(com.velneria.timapi.Amount timApiUnitAmountGross)
	{
		UnitAmountGross unitAmountGross = new UnitAmountGross();
		unitAmountGross.setCurrency(timApiUnitAmountGross.getCurrency().code);
		unitAmountGross.setValue(timApiUnitAmountGross.getAmount());
		unitAmountGross.setExponent((long) timApiUnitAmountGross.getExponent());
		return unitAmountGross;
	}
	
	/**
	 * Converts each option in list order. PAYER_NOTE values longer than 40 characters are cut to
	 * their first 40, so a 55-character note keeps characters 0 to 39. Every other type and any
	 * null value passes through unchanged.
	 */
	public static MerchantOptionList convertMerchantOptions(List<MerchantOption> merchantOptions)
	{
		MerchantOptionList merchantOptionList = new MerchantOptionList();
		
		for (MerchantOption timApiMerchantOption : merchantOptions)
		{						
			com.velneria.timapi.protocol.sixml.MerchantOption option = new com.velneria.timapi.protocol.sixml.MerchantOption();
			
			option.setMerchantOptionType(MerchantOptionType.convert(timApiMerchantOption.getType()));
			
			if (timApiMerchantOption.getType() == com.velneria.timapi.constants.MerchantOptionType.PAYER_NOTE &&
				timApiMerchantOption.getValue() != null && timApiMerchantOption.getValue().length() > 40)
			{
				option.setValue(timApiMerchantOption.getValue().substring(0, 40));
			}
			else
			{
				option.setValue(timApiMerchantOption.getValue());
			}
				
			merchantOptionList.getMerchantOption().add(option);
		}
		
		return merchantOptionList;
	}
	
	/**
	 * Returns null for a null list. Otherwise it copies the accessibility mode and converts each
	 * option's type, keeping its value.
	 */
	public static AccessibilityOptionList convertAccessibilityOptions(com.velneria.timapi.AccessibilityOptionList accessibilityOptionList)
	{
		AccessibilityOptionList result = null;
		
		if (accessibilityOptionList != null)
		{
			result = new AccessibilityOptionList();
			
			result.setAccessibilityMode(accessibilityOptionList.getAccessibilityMode());
			
			for (AccessibilityOption timApiAccessibilityOption : accessibilityOptionList.getAccessibilityOptions())
			{						
				com.velneria.timapi.protocol.sixml.AccessibilityOption option = new com.velneria.timapi.protocol.sixml.AccessibilityOption();
				
				option.setAccessibilityOptionType(AccessibilityOptionType.convert(timApiAccessibilityOption.getType()));
				
				option.setValue(timApiAccessibilityOption.getValue());
				
				result.getAccessibilityOption().add(option);
			}
		}
		return result;
	}
	
	/**
	 * Builds one CustomerDataItem per map entry, with the key converted to the protocol constant
	 * and the value copied.
	 */
	public static CustomerData convertCustomerData(Map<CustomerDataType, String> customerDataMap)
	{
		CustomerData customerData = new CustomerData();
		
		for (Map.Entry<CustomerDataType, String> entry : customerDataMap.entrySet())
		{
			CustomerDataItem item = new CustomerDataItem();
			item.setCustomerDataType(com.velneria.timapi.protocol.constants.sixml.CustomerDataType.convert(entry.getKey()));
			item.setValue(entry.getValue());
			customerData.getCustomerDataItem().add(item);
		}
		
		return customerData;
	}
	
	/**
	 * The map key becomes the item's text code and the value its text; an empty map yields an
	 * empty list.
	 */
	public static AdditionalInfoList convertAdditionalInfoList(Map<Long, String> additionalInfoMap)
	{
		AdditionalInfoList list = new AdditionalInfoList();
		
		for (Map.Entry<Long, String> entry : additionalInfoMap.entrySet())
		{
			AdditionalInfoItem item = new AdditionalInfoItem();
			item.setItemTextcode(entry.getKey());
			item.setValue(entry.getValue());
			list.getAdditionalInfoItem().add(item);
		}
		
		return list;
	}
	
	/**
	 * Picks the highest protocol level as a number. With no feature report, it takes the maximum
	 * over every ProtocolLevel constant. With a report, it takes the maximum over the levels the
	 * terminal lists, and returns 0 for an empty list. For example, reported levels converting to
	 * 3 and 5 give 5.
	 */
	public static int findMatchingProtocolLevel(Terminal terminal) 
	{
		int level = 0;
		Features features = terminal.getFeatures();
		if (features == null) {
			for (ProtocolLevel protocolLevel : ProtocolLevel.values())
				level = Math.max(level, com.velneria.timapi.protocol.constants.sixml.ProtocolLevel.convert(protocolLevel));
		} else {
			// An empty reported list returns 0 at once, which createLoginRequest turns into
			// API_FUNCTION_DISALLOWED.
			if (terminal.getFeatures().getSixml().getProtocolLevels().isEmpty())
				return 0;
			
			for (ProtocolLevel protocolLevel : terminal.getFeatures().getSixml().getProtocolLevels())
				level = Math.max(level, com.velneria.timapi.protocol.constants.sixml.ProtocolLevel.convert(protocolLevel));
		}
		return level;
	}
	
	/**
	 * Converts each basket item in order. Every amount-typed field and the quantity are converted
	 * only when present, while auth result, item id, loyalty id and description are copied even
	 * when null. The basket-level loyalty result is set after all items.
	 */
	public static Basket convertBasket(com.velneria.timapi.Basket timApiBasket)
	{
		Basket basket = new Basket();
		
		for (BasketItem timApiBasketItem : timApiBasket.getItems())
		{
			Item item = new Item();
			
			if (timApiBasketItem.getAmount() != null)
				item.setAmount(convertAmount(timApiBasketItem.getAmount()));
			
			if (timApiBasketItem.getAmountDiscount() != null)
				item.setAmountDiscount(convertAmountDiscount(timApiBasketItem.getAmountDiscount()));
			
			if (timApiBasketItem.getAmountTax() != null)
				item.setAmountTax(convertAmountTax(timApiBasketItem.getAmountTax()));
			
			if (timApiBasketItem.getAmountTotal() != null)
				item.setAmountTotal(convertAmountTotal(timApiBasketItem.getAmountTotal()));
			
			if (timApiBasketItem.getAmountGross() != null)
				item.setAmountGross(convertAmountGross(timApiBasketItem.getAmountGross()));
			
			if (timApiBasketItem.getUnitAmountDiscount() != null)
				item.setUnitAmountDiscount(convertUnitAmountDiscount(timApiBasketItem.getUnitAmountDiscount()));
			
			if (timApiBasketItem.getUnitAmountGross() != null)
				item.setUnitAmountGross(convertUnitAmountGross(timApiBasketItem.getUnitAmountGross()));
			
			item.setItemAuthResult(timApiBasketItem.getAuthResult());
			
			item.setItemId(timApiBasketItem.getItemId());
			
			if (timApiBasketItem.getItemQuantity() != null)
				item.setItemQuantity(convertItemQuantity(timApiBasketItem.getItemQuantity()));
			
			item.setLoyaltyId(timApiBasketItem.getLoyaltyId());
			
			item.setProdDescription(timApiBasketItem.getProdDescription());
			
			// The pump number is widened to long only when present.
			if (timApiBasketItem.getPetrolPumpNumber() != null)
				item.setPetrolPumpNumber(timApiBasketItem.getPetrolPumpNumber().longValue());
			
			basket.getItem().add(item);
			
		}
		
		basket.setLoyaltyAuthResult(timApiBasket.getLoyaltyAuthResult());
		
		return basket;
	}
	
	/**
	 * Quantity and exponent are widened to long and the quantity type is copied, so 15 with
	 * exponent 1 is sent as 15 and 1.
	 */
	public static ItemQuantity convertItemQuantity(com.velneria.timapi.ItemQuantity timApiItemQuantity)
	{
		ItemQuantity itemQuantity = new ItemQuantity();
		
		itemQuantity.setValue((long)timApiItemQuantity.getQuantity());
		itemQuantity.setExponent((long)timApiItemQuantity.getExponent());
		itemQuantity.setItemQuantityType(timApiItemQuantity.getQuantityType());
		
		return itemQuantity;
	}
	
	/**
	 * Copies year, month, day, hour, minute and second field by field. It throws on a null
	 * argument, so callers that may hold null use convertTimeDateOrNull.
	 */
	public static TimeDate convertTimeDate(com.velneria.timapi.TimeDate timApiTimeDate) 
	{
		return new TimeDate(timApiTimeDate.getYear(), timApiTimeDate.getMonth(), timApiTimeDate.getDay(), timApiTimeDate.getHour(), timApiTimeDate.getMinute(), timApiTimeDate.getSecond());
	}
	
	/**
	 * Null-tolerant wrapper: null in gives null out, and anything else goes through
	 * convertTimeDate.
	 */
	public static TimeDate convertTimeDateOrNull(com.velneria.timapi.TimeDate timApiTimeDate) 
	{
		TimeDate timeDate = null;
		if (timApiTimeDate != null)
			timeDate = convertTimeDate(timApiTimeDate);
		
		return timeDate;
	}
	
	/**
	 * Builds the login message from the backend's terminal and its immutable settings. Most
	 * protocol options are added only when the setting differs from its default, and the method
	 * throws TimException with API_FUNCTION_DISALLOWED when no protocol level matches or receipt
	 * suppression is requested but the reported features lack it.
	 */
	public static Request_Login createLoginRequest(BackendSixml backendSixml) throws TimException {

		Terminal terminal = backendSixml.getTerminal();
		TerminalSettingsImmutable settings = terminal.getSettings();
		EnumSet<Guides> guides = settings.getGuides();
		
		Request_Login loginRequest = new Request_Login();

		loginRequest.setIntegratorId(settings.getIntegratorId());
		loginRequest.setManufacturerFlags((long) settings.getManufacturerFlags());
		loginRequest.setPosId(terminal.getPosId());

		// The print option list is attached only when the terminal has at least one print option.
		if (!terminal.getPrintOptions().isEmpty())
		{
			PrintOptionList poList = new PrintOptionList();
			
			for (PrintOption timApiPrintOption : terminal.getPrintOptions())
			{
				PrintOptions printOption = new PrintOptions();
				
				printOption.setPrintFlags((long) PrintFlag.convert(timApiPrintOption.getPrintFlags()));
				printOption.setPrintFormat(PrintFormat.convert(timApiPrintOption.getPrintFormat()));
				printOption.setPrintWidth((long) timApiPrintOption.getPrintWidth());
				printOption.setRecipient(Recipient.convert(timApiPrintOption.getRecipient()));
				// The receipt items version is fixed at 2 for every print option.
				printOption.setReceiptItemsVersion(2L);
				
				// The suppression flag is passed on when no features are known, or when the
				// reported features allow it. If the features are known and do not allow it, login
				// fails with API_FUNCTION_DISALLOWED.
				if (timApiPrintOption.getReceiptSuppressionFlag() != null)
				{
					if (terminal.getFeatures() != null) {
						if (terminal.getFeatures().getSixml().getReceiptSuppressionFlag())
							printOption.setReceiptSuppressionFlag(timApiPrintOption.getReceiptSuppressionFlag());
						else
							throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
					} else {
						printOption.setReceiptSuppressionFlag(timApiPrintOption.getReceiptSuppressionFlag());
					}
				}
				
				poList.getPrintOptions().add(printOption);
			}

			loginRequest.setPrintOptionList(poList);
		}

		// Auto commit needs both the setting and backend support that is not DISABLED; either one
		// alone turns it off.
		boolean autoCommit = (settings.isAutoCommit() && backendSixml.getSupportAutoCommit() != FeaturesSixml.Support.DISABLED);
		boolean persistentState = settings.isPersistentState();
		// A feature report without persistent state support overrides the setting. When features
		// are unknown, the setting is kept as it is.
		if (terminal.getFeatures() != null && !terminal.getFeatures().getSixml().getPersistentState())
			persistentState = false;

		ProtocolOptionList options = new ProtocolOptionList();
		
		ProtocolOption level = new ProtocolOption();
		level.setOptionType(OptionType.SIXML_PROTOCOL_LEVEL.value);
		// A level of 0 means no usable level, and login is refused.
		int supportedLevel = findMatchingProtocolLevel(terminal);
		if (supportedLevel == 0) 
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		// The level is written as a decimal string, for example 5 becomes "5".
		level.setValue(String.format("%d", supportedLevel));
		options.getProtocolOption().add(level);
		
		ProtocolOption guideOption = new ProtocolOption();
		guideOption.setOptionType(OptionType.SIXML_GUIDES.value);
		// The guide set is converted to a number and written as uppercase hex with no prefix, for
		// example 26 becomes "1A".
		guideOption.setValue(String.format("%X", com.velneria.timapi.protocol.constants.sixml.Guides.convert(guides)));
		options.getProtocolOption().add(guideOption);

		// Auto commit is announced only when off. Inside this branch autoCommit is false, so the
		// value written is always "0".
		if (!autoCommit)
		{
			ProtocolOption autoCommitProtocolOption = new ProtocolOption();
			autoCommitProtocolOption.setOptionType(OptionType.SIXML_AUTO_COMMIT.value);
			autoCommitProtocolOption.setValue(autoCommit ? "1" : "0");
			options.getProtocolOption().add(autoCommitProtocolOption);
		}

		// DCC is announced only when disabled, so its value here is always "0".
		if (!settings.isDcc())
		{
			ProtocolOption dccProtocolOption = new ProtocolOption();
			dccProtocolOption.setOptionType(OptionType.SIXML_DCC.value);
			dccProtocolOption.setValue(settings.isDcc() ? "1" : "0");
			options.getProtocolOption().add(dccProtocolOption);
		}
		
		// Under the unattended guide, shift and shutter management are sent only when off ("0"),
		// and partial commit only when on ("1").
		if (guides.contains(Guides.UNATTENDED))
		{
			if (!settings.isAutoShiftManagement())
			{
				ProtocolOption autoShiftManagement = new ProtocolOption();
				autoShiftManagement.setOptionType(OptionType.SIXML_AUTO_SHIFT_MANAGEMENT.value);
				autoShiftManagement.setValue(settings.isAutoShiftManagement() ? "1" : "0");
				options.getProtocolOption().add(autoShiftManagement);
			}
			if (!settings.isAutoShutterManagement())
			{
				ProtocolOption autoShutterManagement = new ProtocolOption();
				autoShutterManagement.setOptionType(OptionType.SIXML_AUTO_SHUTTER_MANAGEMENT.value);
				autoShutterManagement.setValue(settings.isAutoShutterManagement() ? "1" : "0");
				options.getProtocolOption().add(autoShutterManagement);
			}
			
			if (settings.isPartialCommit())
			{
				ProtocolOption partialCommit = new ProtocolOption();
				partialCommit.setOptionType(OptionType.SIXML_PARTIAL_COMMIT.value);
				partialCommit.setValue(settings.isPartialCommit() ? "1" : "0");
				options.getProtocolOption().add(partialCommit);
			}
		}
		
		// Each timeout is sent only when it differs from 60, as its decimal value; a setting of 30
		// is sent as "30".
		if (settings.getCardInsertionTimeout() != 60)
		{
			ProtocolOption cardInsertionTimeout = new ProtocolOption();
			cardInsertionTimeout.setOptionType(OptionType.SIXML_CARD_INSERTION_TIMEOUT.value);
			cardInsertionTimeout.setValue(String.format("%d", settings.getCardInsertionTimeout()));
			options.getProtocolOption().add(cardInsertionTimeout);
		}
		
		if (settings.getCardRemovalTimeout() != 60)
		{
			ProtocolOption cardRemovalTimeout = new ProtocolOption();
			cardRemovalTimeout.setOptionType(OptionType.SIXML_CARD_REMOVAL_TIMEOUT.value);
			cardRemovalTimeout.setValue(String.format("%d", settings.getCardRemovalTimeout()));
			options.getProtocolOption().add(cardRemovalTimeout);
		}
		
		if (settings.getCommitTimeout() != 60)
		{
			ProtocolOption commitTimeout = new ProtocolOption();
			commitTimeout.setOptionType(OptionType.SIXML_COMMIT_TIMEOUT.value);
			commitTimeout.setValue(String.format("%d", settings.getCommitTimeout()));
			options.getProtocolOption().add(commitTimeout);
		}
		
		// Partial approval is announced only when enabled, so its value here is "1".
		if (settings.isPartialApproval())
		{
			ProtocolOption partialApproval = new ProtocolOption();
			partialApproval.setOptionType(OptionType.SIXML_PARTIAL_APPROVAL.value);
			partialApproval.setValue(settings.isPartialApproval() ? "1" : "0");
			options.getProtocolOption().add(partialApproval);
		}	
		
		// The proceed timeout applies only with the petrol guide and, like the other timeouts,
		// only when it is not 60.
		if (guides.contains(Guides.PETROL))
		{
			if (settings.getProceedTimeout() != 60)
			{
				ProtocolOption proceedTimeout = new ProtocolOption();
				proceedTimeout.setOptionType(OptionType.SIXML_PROCEED_TIMEOUT.value);
				proceedTimeout.setValue(String.format("%d", settings.getProceedTimeout()));
				options.getProtocolOption().add(proceedTimeout);
			}
		}
		
		// With the gastro guide, a tip option is sent only to switch tipping off, with the value
		// "0".
		if (guides.contains(Guides.GASTRO))
		{
			if (!settings.isTipAllowed())
			{
				ProtocolOption tipAllowedProtocolOption = new ProtocolOption();
				tipAllowedProtocolOption.setOptionType(OptionType.SIXML_TIP.value);
				tipAllowedProtocolOption.setValue(settings.isTipAllowed() ? "1" : "0");
				options.getProtocolOption().add(tipAllowedProtocolOption);
			}
		}
		
		// Fast notification mode is sent only under the Austrian guide and only when on.
		if (guides.contains(Guides.AUSTRIAN_USE_CASES))
		{
			if (settings.isFastNtfMode())
			{
				ProtocolOption fastNtfOption = new ProtocolOption();
				fastNtfOption.setOptionType(OptionType.SIXML_FAST_NTF_MODE.value);
				fastNtfOption.setValue(settings.isFastNtfMode() ? "1" : "0");
				options.getProtocolOption().add(fastNtfOption);
			}
		}
		
		// The QR code timeout is compared against 600 instead of 60 and sent only under the
		// value-added guide.
		if (guides.contains(Guides.VALUE_ADDED_SERVICES))
		{
			if (settings.getQRCTimeout() != 600)
			{
				ProtocolOption qrcTimeout = new ProtocolOption();
				qrcTimeout.setOptionType(OptionType.SIXML_QRCTIMEOUT.value);
				qrcTimeout.setValue(String.format("%d", settings.getQRCTimeout()));
				options.getProtocolOption().add(qrcTimeout);
			}
		}	
		
		// The late check-in timeout is sent only when non-zero and only under the value-added
		// guide.
		if (guides.contains(Guides.VALUE_ADDED_SERVICES))
		{
			if (settings.getLateCheckinTimeout() != 0)
			{
				ProtocolOption lateCheckinTO = new ProtocolOption();
				lateCheckinTO.setOptionType(OptionType.SIXML_LATE_CHECKIN_TIMEOUT.value);
				lateCheckinTO.setValue(String.format("%d", settings.getLateCheckinTimeout()));
				options.getProtocolOption().add(lateCheckinTO);
			}
		}		
		
		// Closed-card insertion is announced only when allowed, so its value here is "1".
		if (settings.isAllowClosedCardInsert())
		{
			ProtocolOption allowClosedCardInsert = new ProtocolOption();
			allowClosedCardInsert.setOptionType(OptionType.SIXML_ALLOW_CLOSED_CARD_INSERT.value);
			allowClosedCardInsert.setValue(settings.isAllowClosedCardInsert() ? "1" : "0");
			options.getProtocolOption().add(allowClosedCardInsert);
		}		
		
		// persistentState already includes the feature override above, so this sends "1" only when
		// both the setting and the reported features allow it.
		if (persistentState)
		{
			ProtocolOption persistentStateProtocolOption = new ProtocolOption();
			persistentStateProtocolOption.setOptionType(OptionType.SIXML_PERSISTENT_STATE.value);
			persistentStateProtocolOption.setValue(persistentState ? "1" : "0");
			options.getProtocolOption().add(persistentStateProtocolOption);
		}
		
		
		// Third-party apps are sent under the value-added guide when the set is non-empty,
		// converted to a number and formatted as uppercase hex.
		if (guides.contains(Guides.VALUE_ADDED_SERVICES)) 
		{
			if (!terminal.getAllowedThirdPartyApps().isEmpty())
			{
				ProtocolOption thirdPartyApps = new ProtocolOption();
				thirdPartyApps.setOptionType(OptionType.SIXML_THIRD_PARTY_APPS.value);
				thirdPartyApps.setValue(String.format("%X", ThirdPartyApps.convert(terminal.getAllowedThirdPartyApps())));
				options.getProtocolOption().add(thirdPartyApps);
			}
		}

		loginRequest.setProtocolOptionList(options);
		
		return loginRequest;
	}

	/**
	 * Builds the brand bar and the signature data from the request. Colors become six-digit hex
	 * strings, language and watermark color are set only when present, and the watermark list is
	 * attached only when non-empty.
	 */
	public static Request_ShowSignatureCapture convertRequestShowSignatureCapture(ShowSignatureCaptureRequest showSignatureCaptureRequest)
	{
		Request_ShowSignatureCapture request = new Request_ShowSignatureCapture();
		
		request.setBrandBar(convertBrandBar(showSignatureCaptureRequest.getBrandMode(), showSignatureCaptureRequest.getBrandBar()));
		
		SignatureData signatureData = new SignatureData();
		
		signatureData.setBackgroundColor(convertColor(showSignatureCaptureRequest.getBackgroundColor()));
		signatureData.setImageFileFormat(ImageFileFormat.convert(showSignatureCaptureRequest.getImageFileFormat()));
		// Image dimensions and the timeout are widened to long.
		signatureData.setImageHeight((long) showSignatureCaptureRequest.getImageFileHeight());
		signatureData.setImageWidth((long) showSignatureCaptureRequest.getImageFileWidth());
		
		if (showSignatureCaptureRequest.getLanguage() != null)
			signatureData.setLanguage(showSignatureCaptureRequest.getLanguage());
		
		signatureData.setResourceId(ResourceId.convert(showSignatureCaptureRequest.getResourceId()));
		signatureData.setSignatureColor(convertColor(showSignatureCaptureRequest.getSignatureColor()));
		signatureData.setTheme(Theme.convert(showSignatureCaptureRequest.getTheme()));
		signatureData.setTimeout((long) showSignatureCaptureRequest.getTimeout());
		
		if (showSignatureCaptureRequest.getWatermarkColor() != null)
			signatureData.setWatermarkColor(convertColor(showSignatureCaptureRequest.getWatermarkColor()));
		
		if (!showSignatureCaptureRequest.getWatermarkItems().isEmpty())
		{
			WatermarkItemList watermarkList = new WatermarkItemList();
			for (String watermarkItem : showSignatureCaptureRequest.getWatermarkItems())
			{
				watermarkList.getWatermarkItem().add(watermarkItem);
			}
			signatureData.setWatermarkItemList(watermarkList);
		}
		request.setSignatureData(signatureData);
		
		return request;
	}
	
	/**
	 * The brand mode is always converted. A value string is built only for SELECTED, joining each
	 * converted brand with ", " so two brands give "A, B"; in other modes the value is left unset
	 * and the brand list is not read.
	 */
	public static BrandBar convertBrandBar(BrandMode timApiBrandMode, List<BrandBarBrand> timApiBrandBarBrands)
	{
		BrandBar timApiBrandBar = new BrandBar();
		
		timApiBrandBar.setBrandMode(com.velneria.timapi.protocol.constants.sixml.BrandMode.convert(timApiBrandMode));
		
		if(timApiBrandMode == BrandMode.SELECTED)
		{
			StringBuilder brandBarBrands = new StringBuilder();
			
			int i = 0;
			for(BrandBarBrand brandBarBrand : timApiBrandBarBrands)
			{
				
				// The counter i skips the separator before the first brand, so there is no leading
				// comma.
				if(i != 0)
					brandBarBrands.append(", ");

				brandBarBrands.append(com.velneria.timapi.protocol.constants.sixml.BrandBarBrand.convert(brandBarBrand));
				i++;
			}
			
			timApiBrandBar.setValue(brandBarBrands.toString());
		}

		return timApiBrandBar;
	}
	
	/**
	 * Builds the brand bar and resource data (resource id, theme, timeout, and language,
	 * placeholders, dynamic placeholder and QR code when present). Resource parameters go in a
	 * separate list attached only when the request has any.
	 */
	public static Request_ShowDialog convertRequestShowDialog(ShowDialogRequest showDialogRequest)
	{
		Request_ShowDialog request = new Request_ShowDialog();
		
		request.setBrandBar(convertBrandBar(showDialogRequest.getBrandMode(), showDialogRequest.getBrandBar()));
		
        ResourceData resourceData = new ResourceData();
		
		resourceData.setResourceId(ResourceId.convert(showDialogRequest.getResourceId()));
		resourceData.setTheme(Theme.convert(showDialogRequest.getTheme()));
		resourceData.setTimeout((long) showDialogRequest.getTimeout());
		
		if(showDialogRequest.getLanguage() != null)
		  resourceData.setLanguage(showDialogRequest.getLanguage());
		
		if(!showDialogRequest.getPlaceholderItems().isEmpty())
		{
			PlaceholderItemList placeholderItems = new PlaceholderItemList();
			
			// Each placeholder entry keeps its integer key as the placeholder number, widened to
			// long.
			for(Map.Entry<Integer, String> placeholderItem : showDialogRequest.getPlaceholderItems().entrySet())
			{
				PlaceholderItem timApiPlaceholderItem = new PlaceholderItem();
				
				timApiPlaceholderItem.setPlaceholderNumber((long)placeholderItem.getKey().intValue());
				timApiPlaceholderItem.setValue(placeholderItem.getValue());
				
				placeholderItems.getPlaceholderItem().add(timApiPlaceholderItem);
			}
			
			resourceData.setPlaceholderItemList(placeholderItems);
		}
		
		if(showDialogRequest.getDynamicPlaceholder() != null)
			resourceData.setDynamicPlaceholder(showDialogRequest.getDynamicPlaceholder());
		
		if(showDialogRequest.getQrCode() != null)
			resourceData.setQrCode(showDialogRequest.getQrCode());
		
		request.setResourceData(resourceData);
		
		// Resource parameters sit beside the resource data, not inside it. Their types are
		// converted to protocol constants.
		if(!showDialogRequest.getResourceParameters().isEmpty())
		{
			ResourceParameterList resourceParameterList = new ResourceParameterList();
			
			for(Map.Entry<ResourceParameterType, String> resourceParameterEntry : showDialogRequest.getResourceParameters().entrySet())
			{
				ResourceParameter timApiResourceParameter = new ResourceParameter();
				
				timApiResourceParameter.setResourceParameterType(com.velneria.timapi.protocol.constants.sixml.ResourceParameterType.convert(resourceParameterEntry.getKey()));
				timApiResourceParameter.setValue(resourceParameterEntry.getValue());
				
				resourceParameterList.getResourceParameter().add(timApiResourceParameter);
			}
			
			request.setResourceParameterList(resourceParameterList);
		}
		
		return request;
	}
	
	/**
	 * Formats red, green and blue as two uppercase hex digits each and ignores alpha, so
	 * Color(255, 128, 0) becomes "FF8000". A null color throws.
	 */
	public static String convertColor(Color color)
	{
		return String.format(Locale.getDefault(),"%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * Language comes from the terminal's current transaction data when there is any. Each command
	 * request keeps its order number, card reader and command. A CommandResources element is
	 * always attached, but holds only the resource ids that are set, and positive answers are
	 * added only when there are some.
	 */
	public static Request_SendCardCommand convertRequestSendCardCommand(Terminal terminal, List<CommandRequest> commandRequests) 
	{
		Request_SendCardCommand request = new Request_SendCardCommand();

		if (terminal.getTransactionData() != null)
		{
			request.setLanguage(terminal.getTransactionData().getLanguage());
		}
		
		CommandRequestList cmdRequestList = new CommandRequestList();
		
		for (CommandRequest timApiCommandRequest : commandRequests)
		{
			com.velneria.timapi.protocol.sixml.CommandRequest commandRequest = new com.velneria.timapi.protocol.sixml.CommandRequest();
			
			commandRequest.setOrderNumber((long) timApiCommandRequest.getOrder());
			commandRequest.setCardReader(CardReader.convert(timApiCommandRequest.getCardReader()));
			commandRequest.setCardCommand(timApiCommandRequest.getCardCommand());
			
			CommandResources commandResources = new CommandResources();
			
			if (timApiCommandRequest.getPositiveResource() != null)
			   commandResources.setPositiveResource((long) ResourceId.convert(timApiCommandRequest.getPositiveResource()));
			   
			if (timApiCommandRequest.getNegativeResource() != null)
			   commandResources.setNegativeResource((long) ResourceId.convert(timApiCommandRequest.getNegativeResource()));
			
			if (timApiCommandRequest.getExecutionResource() != null)
			   commandResources.setExecutionResource((long) ResourceId.convert(timApiCommandRequest.getExecutionResource()));
			
			if (timApiCommandRequest.getPreResource() != null)
			   commandResources.setPreResource((long) ResourceId.convert(timApiCommandRequest.getPreResource()));
			
			commandRequest.setCommandResources(commandResources);
			
			if(!timApiCommandRequest.getPositiveAnswers().isEmpty())
			{
				PositiveAnswerList positiveAnswerList = new PositiveAnswerList();
				positiveAnswerList.getPositiveAnswer().addAll(timApiCommandRequest.getPositiveAnswers());
				commandRequest.setPositiveAnswerList(positiveAnswerList);
			}
			
			cmdRequestList.getCommandRequest().add(commandRequest);
		}
		
		request.setCommandRequestList(cmdRequestList);
		
		return request;
	}
	
	/**
	 * Each coupon's amount is cast to long and sent with its id, currency and exponent. The
	 * rejection reason is converted only when present.
	 */
	public static LoyaltyCouponList convertLoyaltyCouponList(List<LoyaltyCoupon> loyaltyCouponList)
	{
		LoyaltyCouponList couponList = new LoyaltyCouponList();
		
		for (LoyaltyCoupon timApiLoyaltyCoupon : loyaltyCouponList)
		{
			com.velneria.timapi.protocol.sixml.LoyaltyCoupon loyaltyCoupon = new com.velneria.timapi.protocol.sixml.LoyaltyCoupon();
			
			loyaltyCoupon.setValue((long)timApiLoyaltyCoupon.getAmount());
			loyaltyCoupon.setCouponId(timApiLoyaltyCoupon.getCouponId());
			if (timApiLoyaltyCoupon.getCouponRejectionReason() != null)
				loyaltyCoupon.setCouponRejectionReason(CouponRejectionReason.convert(timApiLoyaltyCoupon.getCouponRejectionReason()));
			loyaltyCoupon.setCurrency(timApiLoyaltyCoupon.getCurrency().code);
			loyaltyCoupon.setExponent((long)timApiLoyaltyCoupon.getExponent());
			
			couponList.getLoyaltyCoupon().add(loyaltyCoupon);
	    }	
		
		return couponList;
	}
	
	/**
	 * Value and info type are copied directly; the function type and loyalty number are set only
	 * when present.
	 */
	public static LoyaltyInformationList convertLoyaltyInformationList(List<LoyaltyInformation> loyaltyInformationList)
	{
		LoyaltyInformationList loyaltyInfoList = new LoyaltyInformationList();
		
		for (LoyaltyInformation timApiLoyaltyInformation : loyaltyInformationList)
		{		
			com.velneria.timapi.protocol.sixml.LoyaltyInformation loyaltyInfo = new com.velneria.timapi.protocol.sixml.LoyaltyInformation();
			
			loyaltyInfo.setValue(timApiLoyaltyInformation.getValue());
			if (timApiLoyaltyInformation.getLoyaltyFunctionType() != null)
				loyaltyInfo.setLoyaltyFunctionType(LoyaltyFunctionType.convert(timApiLoyaltyInformation.getLoyaltyFunctionType()));
			loyaltyInfo.setLoyaltyInfoType(timApiLoyaltyInformation.getLoyaltyInfoType());
			if (timApiLoyaltyInformation.getLoyaltyNumber() != null)
				loyaltyInfo.setLoyaltyNumber(timApiLoyaltyInformation.getLoyaltyNumber());
			
			loyaltyInfoList.getLoyaltyInformation().add(loyaltyInfo);
		}		
		return loyaltyInfoList;
	}

	/**
	 * Copies the amount fields and the discount description.
	 */
	public static LoyaltyDiscount convertLoyaltyDiscount(com.velneria.timapi.LoyaltyDiscount timApiLoyaltyDiscount)
	{
		LoyaltyDiscount loyaltyDiscount = new LoyaltyDiscount();
		
		loyaltyDiscount.setCurrency(timApiLoyaltyDiscount.getCurrency().code);
		loyaltyDiscount.setValue(timApiLoyaltyDiscount.getAmount());
		loyaltyDiscount.setExponent((long) timApiLoyaltyDiscount.getExponent());
		loyaltyDiscount.setDiscountDescription(timApiLoyaltyDiscount.getdiscountDescription());
		
		return loyaltyDiscount;
	}

	/**
	 * Copies the product image settings and name. The background color goes through convertColor,
	 * so it must not be null.
	 */
	public static DisplayProductInfo convertDisplayProductInfo(com.velneria.timapi.DisplayProductInfo timApiProductInfo)
	{
		DisplayProductInfo displayProductInfo = new DisplayProductInfo();
		
		displayProductInfo.setBackgroundColor(convertColor(timApiProductInfo.getBackgroundColor()));
		displayProductInfo.setImageFileFormat(ImageFileFormat.convert(timApiProductInfo.getImageFileFormat()));
		displayProductInfo.setImageHeight((long) timApiProductInfo.getImageHeight());
		displayProductInfo.setImageWidth((long) timApiProductInfo.getImageWidth());
		displayProductInfo.setProductDisplayName(timApiProductInfo.getProductDisplayName());
		displayProductInfo.setValue(timApiProductInfo.getValue());

		return displayProductInfo;
	}

	/**
	 * Item id and description are always copied. Amounts, quantity and display info are converted
	 * only when present, and the discount and coupon lists only when non-empty.
	 */
	public static LoyaltyItem convertLoyaltyItem(com.velneria.timapi.LoyaltyItem timApiLoyaltyItem)
	{
		LoyaltyItem loyaltyItem = new LoyaltyItem();
		
		loyaltyItem.setItemId(timApiLoyaltyItem.getItemId());
		loyaltyItem.setProdDescription(timApiLoyaltyItem.getProdDescription());
		
		if(timApiLoyaltyItem.getAmount() != null)
			loyaltyItem.setAmount(convertAmount(timApiLoyaltyItem.getAmount()));
		
		if(timApiLoyaltyItem.getItemQuantity() != null)
			loyaltyItem.setItemQuantity(convertItemQuantity(timApiLoyaltyItem.getItemQuantity()));
		
		if(timApiLoyaltyItem.getAmountTotal() != null)
			loyaltyItem.setAmountTotal(convertAmountTotal(timApiLoyaltyItem.getAmountTotal()));
		
		// Each discount is converted on its own through convertLoyaltyDiscount and collected into
		// one list.
		if(!timApiLoyaltyItem.getLoyaltyDiscounts().isEmpty())
		{
			LoyaltyDiscountList loyaltyDiscountList = new LoyaltyDiscountList();
			for(com.velneria.timapi.LoyaltyDiscount timApiLoyaltyDiscount : timApiLoyaltyItem.getLoyaltyDiscounts())
			{
				loyaltyDiscountList.getLoyaltyDiscount().add(convertLoyaltyDiscount(timApiLoyaltyDiscount));
			}
			
			loyaltyItem.setLoyaltyDiscountList(loyaltyDiscountList);
		}
		
		if(!timApiLoyaltyItem.getLoyaltyCoupons().isEmpty())
			loyaltyItem.setLoyaltyCouponList(convertLoyaltyCouponList(timApiLoyaltyItem.getLoyaltyCoupons()));

		if(timApiLoyaltyItem.getDisplayProductInfo() != null)
			loyaltyItem.setDisplayProductInfo(convertDisplayProductInfo(timApiLoyaltyItem.getDisplayProductInfo()));
		
		return loyaltyItem;		
	}

	/**
	 * Maps each sub-transaction's function to a fixed protocol name; only purchase, cash advance
	 * and giro are accepted, and any other function throws IllegalArgumentException. Amount, rate
	 * and rate exponent are copied.
	 */
	public static SubTransactionList convertSubTransactionList(List<SubTransaction> timApiSubTransactions)
	{
		SubTransactionList subTransactionList = new SubTransactionList();
		
		for(SubTransaction timApiSubTransaction : timApiSubTransactions)
		{
			com.velneria.timapi.protocol.sixml.SubTransaction subTransaction = 
				new com.velneria.timapi.protocol.sixml.SubTransaction();
			
			switch(timApiSubTransaction.getFunction())
			{
			case PURCHASE:
				subTransaction.setFunction("Purchase");
				break;
			case CASH_ADVANCE:
				subTransaction.setFunction("CashAdvance");
				break;
			case GIRO:
				subTransaction.setFunction("Giro");
				break;
			default:
				throw new IllegalArgumentException();
			}
			
			subTransaction.setAmount(convertAmount(timApiSubTransaction.getAmount()));
			subTransaction.setRate(timApiSubTransaction.getRate());
			subTransaction.setRateExponent(timApiSubTransaction.getRateExponent());
					
			subTransactionList.getSubTransaction().add(subTransaction);
		}
		
		return subTransactionList;
	}

	/**
	 * The list type is converted only when present. Each map entry becomes a VasInformation with
	 * its converted type and value.
	 */
	public static VasInformationList convertVasInformationList(com.velneria.timapi.VasInformationList timApiInfoList)
	{
		VasInformationList vasInfoList = new VasInformationList();
		
		if(timApiInfoList.getVasInfoListType() != null)
		   vasInfoList.setVasInfoListType(VasInfoListType.convert(timApiInfoList.getVasInfoListType()));

		for (Map.Entry<VasInfoType, String> vasInfoType : timApiInfoList.getVasInformation().entrySet() )
		{
			VasInformation vasInformation = new VasInformation();
			
			vasInformation.setVasInfoType(com.velneria.timapi.protocol.constants.sixml.VasInfoType.convert(vasInfoType.getKey()));
			vasInformation.setValue(vasInfoType.getValue());
		
			vasInfoList.getVasInformation().add(vasInformation);
		}
		
		return vasInfoList;
	}

	/**
	 * The expiration date may be null. Each amount is appended to the target's own amount list,
	 * and a null amount list adds nothing.
	 */
	public static MobileTopupValue convertMobileTopupValue(com.velneria.timapi.MobileTopupValue mobileTopupValue)
	{
		MobileTopupValue timApiMobileTopupValue = new MobileTopupValue();
		
		timApiMobileTopupValue.setAppExpirationDate(convertTimeDateOrNull(mobileTopupValue.getAppExpirationDate()));
		timApiMobileTopupValue.setIssuerName(mobileTopupValue.getIssuerName());
		timApiMobileTopupValue.setCardRef(mobileTopupValue.getCardRef());
		
		if (mobileTopupValue.getAmount() != null) {
			for (com.velneria.timapi.Amount timapiAmount : mobileTopupValue.getAmount())
				timApiMobileTopupValue.getAmount().add(convertAmount(timapiAmount));
		}
		
		return timApiMobileTopupValue;
	}

	/**
	 * Each argument is optional. A cashback hint always sends an other amount, defaulting to zero
	 * in CHF. Transaction data is attached only when at least one of card reference, expiration
	 * date, allowed accounts or CVC2 is set. A dialog contributes resource id, theme, timeout and
	 * parameters but no placeholders, and its language replaces the one taken from the transaction
	 * data.
	 */
	public static Request_InitTransaction convertInitTransaction(TransactionData transactionData, Boolean displayAmount, com.velneria.timapi.Amount amount, 
			com.velneria.timapi.Amount amountOther,FunctionHint functionHint, ShowDialogRequest showDialogRequest)
	{
		Request_InitTransaction initTransaction = new Request_InitTransaction();
	
		if(displayAmount != null)
			initTransaction.setDisplayAmountFlag(displayAmount);
		
		if(amount != null)
			initTransaction.setAmount(convertAmount(amount));
		
		// Becomes true once any of the four copied fields is set, so an otherwise empty
		// TransactionData is never attached.
		boolean containValue = false;
		if(functionHint != null)
		{
			initTransaction.setFunctionHint(com.velneria.timapi.protocol.constants.sixml.FunctionHint.convert(functionHint));
		    // Only the cashback hint adds an other amount; other hints ignore amountOther.
		    if(FunctionHint.PURCHASE_WITH_CASHBACK.equals(functionHint))
		    {
		    	if(amountOther == null)
		    		amountOther = new com.velneria.timapi.Amount(0, Currency.CHF);
		    	initTransaction.setAmountOther(convertAmountOther(amountOther));
		    }
		}
		
		if(transactionData != null)
		{
			initTransaction.setLanguage(transactionData.getLanguage());
			
			com.velneria.timapi.protocol.sixml.TransactionData sixmlTransactionData = new com.velneria.timapi.protocol.sixml.TransactionData();
			
			if(transactionData.getCardRef() != null)
			{
				sixmlTransactionData.setCardRef(transactionData.getCardRef());
			    containValue = true;
			}	
			
			if(transactionData.getAppExpirationDate() != null)
			{
				sixmlTransactionData.setAppExpirationDate(convertTimeDateOrNull(transactionData.getAppExpirationDate()));
				containValue = true;
			}	
			
			if(transactionData.getAllowedAccounts() != null)
			{
				sixmlTransactionData.setAllowedAccounts((long)AllowedAccounts.convert(transactionData.getAllowedAccounts()));
				containValue = true;
			}
				
			if(transactionData.getCvc2() != null)
			{
				sixmlTransactionData.setCvc2(transactionData.getCvc2());
				containValue = true;
			}
			
			if(containValue)
			   initTransaction.setTransactionData(sixmlTransactionData);
		}
		
		if(showDialogRequest != null)
		{
			ResourceData resourceData = new ResourceData();
			
			resourceData.setResourceId(ResourceId.convert(showDialogRequest.getResourceId()));
			resourceData.setTheme(Theme.convert(showDialogRequest.getTheme()));
			resourceData.setTimeout((long) showDialogRequest.getTimeout());
			
			// The dialog language is set on the init request itself, not on the resource data, and
			// overrides any language set from the transaction data.
			if(showDialogRequest.getLanguage() != null)
			  initTransaction.setLanguage(showDialogRequest.getLanguage());
			
			initTransaction.setResourceData(resourceData);
			
			if(!showDialogRequest.getResourceParameters().isEmpty())
			{
				ResourceParameterList resourceParameterList = new ResourceParameterList();
				
				for(Map.Entry<ResourceParameterType, String> resourceParameterEntry : showDialogRequest.getResourceParameters().entrySet())
				{
					ResourceParameter timApiResourceParameter = new ResourceParameter();
					
					timApiResourceParameter.setResourceParameterType(com.velneria.timapi.protocol.constants.sixml.ResourceParameterType.convert(resourceParameterEntry.getKey()));
					timApiResourceParameter.setValue(resourceParameterEntry.getValue());
					
					resourceParameterList.getResourceParameter().add(timApiResourceParameter);
				}
				
				initTransaction.setResourceParameterList(resourceParameterList);
			}
		}
		
		return initTransaction;
	}
	
	/**
	 * The reconfiguration mode is always converted; the acquirer id is added only when set.
	 */
	public static ReconfigParameters convertReconfigParameters(com.velneria.timapi.ReconfigParameters parameters){
		ReconfigParameters reconfigParameters = new ReconfigParameters();
		reconfigParameters.setReconfigMode(ReconfigMode.convert(parameters.getReconfigMode()));
		if(parameters.getAcqId() != null)
			reconfigParameters.setAcqId(parameters.getAcqId());
		return reconfigParameters;
	}
	
	/**
	 * Gives three outcomes. A dialog with a positive timeout returns that timeout plus 10, so 30
	 * becomes 40. A dialog with a timeout of 0 or less returns 0. Without a dialog, a non-zero
	 * card insertion timeout returns null, and otherwise 0, so callers must handle a null result.
	 */
	public static Long customRequestTimeout(ShowDialogRequest showDialog, TerminalSettingsImmutable settings)
	{
		Long customTimeout = 0l;
		if (showDialog != null)
		{
			if (showDialog.getTimeout() > 0)
			{
				// Dialog timeout in seconds plus 10 seconds
				customTimeout = (long)(showDialog.getTimeout()) + 10l; 
			}
		}
		else if (settings.getCardInsertionTimeout() != 0)
			customTimeout = null;
		
		return customTimeout;
	}

	/**
	 * A positive timeout gains 10, so 45 becomes 55; zero or a negative timeout returns 0.
	 */
	public static long customRequestTimeout(ShowSignatureCaptureRequest request)
	{
		long customTimeout = 0;
		if (request.getTimeout() > 0)
		{
			// Dialog timeout in seconds plus 10 seconds
			customTimeout = request.getTimeout() + 10L;
		}
		return customTimeout;
	}
	
	/**
	 * Uses the same rule as the signature-capture overload, applied to a dialog request: a
	 * positive timeout plus 10, otherwise 0.
	 */
	public static long customRequestTimeout(ShowDialogRequest request)
	{
		long customTimeout = 0;
		if (request.getTimeout() > 0)
		{
			// Dialog timeout in seconds plus 10 seconds
			customTimeout = request.getTimeout() + 10L;
		}
		return customTimeout;		
	}

	
}
