package com.velneria.timapi.backends;

import com.velneria.timapi.LoyaltyItem;
import com.velneria.timapi.MobileTopupValue;
import com.velneria.timapi.SynchronousTerminalListener;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.TimException;
import com.velneria.timapi.VasCheckoutInformation;
import com.velneria.timapi.VasInformationList;
import com.velneria.timapi.VasResult;
import com.velneria.timapi.constants.AdminFunctions;
import com.velneria.timapi.constants.Guides;
import com.velneria.timapi.constants.LoyaltyFunctionType;
import com.velneria.timapi.constants.NonFinancialTransactions;
import com.velneria.timapi.constants.RequestType;
import com.velneria.timapi.constants.ResultCode;
import com.velneria.timapi.protocol.sixml.LoyaltyBasket;
import com.velneria.timapi.protocol.sixml.LoyaltyData;
import com.velneria.timapi.protocol.sixml.Request_FinishCheckout;
import com.velneria.timapi.protocol.sixml.Request_LoyaltyData;
import com.velneria.timapi.protocol.sixml.Request_ProvideLoyaltyBasket;
import com.velneria.timapi.protocol.sixml.Request_ProvideVasResult;
import com.velneria.timapi.protocol.sixml.Request_StartCheckout;
import com.velneria.timapi.statemachine.sixml.ConvertTimApi2SIXml;
import com.velneria.timapi.statemachine.sixml.StateMachine;
import java.util.List;

public class BackendSixml extends BackendComm
{
    public static final String CLASS_NAME;
 
    /**
     * Shared by all blocking methods. It is armed with prepareWait inside the state machine lock
     * and read after waitForRequestCompleted, so only one blocking request may use it at a time.
     */
    private SynchronousTerminalListener synchronousRequest = new SynchronousTerminalListener();
    
    /**
     * Serves as the lock for every request start. Storing the request, marking it running and
     * firing the event all happen while this monitor is held.
     */
    private final StateMachine stateMachine;
    
    /* =======================================================================
     * >>> VAS FUNCTIONS
     * ======================================================================= 
     */
    /**
     * Asynchronously sends loyalty data of a loyalty card to the terminal.
     * The response is delivered as callback.
     * 
     * @param loyaltyFunctionType loyalty function
     * @param loyaltyDataType data type for loyalty data
     * @param loyaltyData data of the referred loyalty card
     * @param retainCardFlag indicates that the card is needed again for a financial transaction.
     * @throws TimException
     */    
    @Override
    public void loyaltyDataAsync(LoyaltyFunctionType loyaltyFunctionType, String loyaltyDataType, byte[] loyaltyData, boolean retainCardFlag) throws TimException
    {
    	// The checks run in a fixed order: the VAS guide, then the function permission, then no
    	// pending request. A disallowed call therefore reports API_FUNCTION_DISALLOWED even while
    	// another request is running.
    	logger.entering(CLASS_NAME, "loyaltyDataAsync");
    	
    	if (!hasGuide(Guides.VALUE_ADDED_SERVICES)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (!hasNonFinancialFunction(NonFinancialTransactions.LOYALTY_DATA)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		
		// Only one request may run at a time. A second call fails with REQUEST_PENDING before any
		// request object is built or any state changes.
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		
    	// create sixml data object
    	Request_LoyaltyData loyaltyDataRequest = new Request_LoyaltyData();
    	// When true, the terminal is asked to keep the card for a following financial transaction.
    	loyaltyDataRequest.setRetainCardFlag(retainCardFlag);
    	
    	LoyaltyData data = new LoyaltyData();
    	// The public enum is mapped to the protocol enum of the same name. The two types share a
    	// simple name, so the protocol one has to be written fully qualified.
    	data.setLoyaltyFunctionType(com.velneria.timapi.protocol.constants.sixml.LoyaltyFunctionType.convert(loyaltyFunctionType));
    	data.setLoyaltyDataType(loyaltyDataType);
    	data.setValue(loyaltyData);
    	loyaltyDataRequest.setLoyaltyData(data);
    	
    	// - set accessibility configuration
        Terminal terminal = getTerminal();
        // The method signature text passed here only identifies the caller to
        // handleAccessibilityOptionList. It does not change the options that get converted.
        loyaltyDataRequest.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(
                handleAccessibilityOptionList(terminal.getAccessibilityOptionList(), "loyaltyDataAsync(functionType, dataType, data, retainCard)")));
    	
        // run asynchronously
        synchronized (this.stateMachine) {
			
        	// The request must be stored in the state machine before its event fires, because the
        	// event handler reads the stored request.
        	stateMachine.setRequestLoyaltyData(loyaltyDataRequest);
        	// The request is marked running before the event fires. That way failRunningRequest,
        	// and the completion later, always have a running request to close.
        	setRunningRequest(RequestType.LOYALTY_DATA);
        	
			try {
				// Async variant: failures are not thrown to the caller. They go to
				// failRunningRequest, which ends the running request and reports the error through
				// the listener callback instead.
				stateMachine.eventLoyaltyData();
			} catch (TimException timExc) {
				failRunningRequest(timExc);
			} catch (Exception e) {
				// - clean up: assume TimException but with general error code 
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
			}
		}
		
        logger.exiting(CLASS_NAME, "loyaltyDataAsync");
	}

    /**
     * Starts a checkout and waits until the request is completed.
     * 
     * @throws TimException
     */    
	@Override
    public void startCheckout() throws TimException
    {
		logger.entering(CLASS_NAME, "startCheckout");
    	
    	if (!hasGuide(Guides.VALUE_ADDED_SERVICES)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (!hasNonFinancialFunction(NonFinancialTransactions.START_CHECKOUT)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		
        Terminal terminal = getTerminal();
        
        // create sixml data object
        Request_StartCheckout checkoutRequest = new Request_StartCheckout();
        // no initialisation data required
    	
    	// - set accessibility configuration
        checkoutRequest.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(
                handleAccessibilityOptionList(terminal.getAccessibilityOptionList(), "startCheckout()")));
        
        // - run synchronously
        synchronized (this.stateMachine) {
			// prepareWait is armed before the request is marked running and before the event
			// fires. A completion that arrives during or right after eventStartCheckout then still
			// reaches the waiter and is not lost.
			synchronousRequest.prepareWait(RequestType.START_CHECKOUT);
			stateMachine.setRequestStartCheckout(checkoutRequest);
			setRunningRequest(RequestType.START_CHECKOUT);

			try {
				stateMachine.eventStartCheckout();
			} catch (TimException timExc) {
				failRunningRequest(timExc);
				// When the start itself fails, the running request is failed first so the next
				// call does not see REQUEST_PENDING. The same exception is then thrown to the
				// caller.
				throw timExc;	
			} catch (Exception e) {
				// clean up: assume TimException but with general error code 
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				// Only TimException is declared, so this path can only rethrow unchecked
				// exceptions. They propagate unchanged, while listeners receive
				// SIXML_GENERAL_ERROR.
				throw e;
			}
		}	
    	
		// - wait for the (asynchronous processed) result
		synchronousRequest.waitForRequestCompleted();
		
		// - throw exception to caller if occured for the processed request
		if (synchronousRequest.getLastException() != null) {
			// The terminal's answer is processed asynchronously. An error reported there is
			// rethrown here, so the blocking call fails the same way the callback would.
			throw synchronousRequest.getLastException(); 
		}
		
		// This is reached only on success. A failure leaves through one of the throws above
		// without logging the exit.
		logger.exiting(CLASS_NAME, "startCheckout");
	}

    /**
     * Asynchronously starts a checkout.
     * 
     * @throws TimException
     */
	@Override
    public void startCheckoutAsync() throws TimException
    {
		logger.entering(CLASS_NAME, "startCheckoutAsync");
    	
    	if (!hasGuide(Guides.VALUE_ADDED_SERVICES)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (!hasNonFinancialFunction(NonFinancialTransactions.START_CHECKOUT)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		
        Terminal terminal = getTerminal();
        
        // create sixml data object
        Request_StartCheckout checkoutRequest = new Request_StartCheckout();
        // no initialisation data required
    	
    	// - set accessibility configuration
        checkoutRequest.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(
                handleAccessibilityOptionList(terminal.getAccessibilityOptionList(), "startCheckoutAsync()")));
        
        // - run asynchronously
        synchronized (this.stateMachine) {
			// No prepareWait here: the async path has no waiter, and the result arrives only
			// through listener callbacks.
			stateMachine.setRequestStartCheckout(checkoutRequest);
			setRunningRequest(RequestType.START_CHECKOUT);

			try {
				// Same request and event as startCheckout. Only the error handling differs:
				// nothing is rethrown.
				stateMachine.eventStartCheckout();
			} catch (TimException timExc) {
				failRunningRequest(timExc);
			} catch (Exception e) {
				// clean up: assume TimException but with general error code 
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
			}
		}	
    	
		logger.exiting(CLASS_NAME, "startCheckoutAsync");
	}

    
	/**
     * Finishes a checkout and waits until the request is completed.
     * 
     * @return checkout information
     * @throws TimException
     */
	@Override
    public VasCheckoutInformation finishCheckout() throws TimException
    {
		logger.entering(CLASS_NAME, "finishCheckout");
		
		if (!hasGuide(Guides.VALUE_ADDED_SERVICES)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (!hasNonFinancialFunction(NonFinancialTransactions.FINISH_CHECKOUT)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		
        // create sixml data object
        Request_FinishCheckout updateRequest = new Request_FinishCheckout();
    	
    	// - set accessibility configuration
        updateRequest.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(
                handleAccessibilityOptionList(getTerminal().getAccessibilityOptionList(), "finishCheckout()")));
        
        // - run synchronously
        synchronized (this.stateMachine) {
			// Armed before firing the event so the finish checkout response is captured for the
			// waiter.
			synchronousRequest.prepareWait(RequestType.FINISH_CHECKOUT);
			stateMachine.setRequestFinishCheckout(updateRequest);
			setRunningRequest(RequestType.FINISH_CHECKOUT);

			try {
				stateMachine.eventFinishCheckout();
			} catch (TimException timExc) {
				failRunningRequest(timExc);
				// The running request is cleaned up before rethrowing, so a later call is not
				// blocked with REQUEST_PENDING.
				throw timExc;	
			} catch (Exception e) {
				// clean up: assume TimException but with general error code 
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
			
		}	
    	
		// - wait for the (asynchronous processed) result
		synchronousRequest.waitForRequestCompleted();

		// - throw exception to caller if occured for the processed request
		if (synchronousRequest.getLastException() != null) {
			// A reported error takes priority. The checkout information is read only when no
			// exception was recorded.
			throw synchronousRequest.getLastException(); 
		}

		// - return result
		VasCheckoutInformation result = synchronousRequest.getLastFinishCheckoutResponse();

		// The result may be whatever the listener recorded for FINISH_CHECKOUT. This method does
		// not check it for null.
		logger.exiting(CLASS_NAME, "finishCheckout", result);
		
		return result;
	}

    /**
     * Asynchronously finishes a checkout.
     * 
     * @throws TimException
     */
	@Override
    public void finishCheckoutAsync() throws TimException
    {
		logger.entering(CLASS_NAME, "finishCheckoutAsync");
		
		if (!hasGuide(Guides.VALUE_ADDED_SERVICES)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (!hasNonFinancialFunction(NonFinancialTransactions.FINISH_CHECKOUT)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		
        // create sixml data object
        Request_FinishCheckout updateRequest = new Request_FinishCheckout();
    	
    	// - set accessibility configuration
        updateRequest.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(
                handleAccessibilityOptionList(getTerminal().getAccessibilityOptionList(), "finishCheckoutAsync()")));
        
        // - run asynchronously
        synchronized (this.stateMachine) {
			// Async variant: no waiter is prepared, and errors go to failRunningRequest only.
			stateMachine.setRequestFinishCheckout(updateRequest);
			setRunningRequest(RequestType.FINISH_CHECKOUT);

			try {
				stateMachine.eventFinishCheckout();
			} catch (TimException timExc) {
				failRunningRequest(timExc);
			} catch (Exception e) {
				// clean up: assume TimException but with general error code 
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
			}
		}

		logger.exiting(CLASS_NAME, "finishCheckoutAsync");
	}

    
	/**
     * Sends a loyalty basket to the terminal and waits until the request is completed.
     * 
     * @param loyaltyBasketItems items of the loyalty basket
     * @return loyalty items returned by the terminal
     * @throws TimException
     */
	@Override
    public List<LoyaltyItem> provideLoyaltyBasket(List<LoyaltyItem> loyaltyBasketItems) throws TimException
    {
		logger.entering(CLASS_NAME, "provideLoyaltyBasket");
		
		if (!hasGuide(Guides.VALUE_ADDED_SERVICES)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (!hasNonFinancialFunction(NonFinancialTransactions.PROVIDE_LOYALTY_BASKET)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		
        // create sixml data object
        Request_ProvideLoyaltyBasket updateRequest = new Request_ProvideLoyaltyBasket();
        
        // Each item is converted in list order into the protocol basket. An empty list sends an
        // empty basket, and a null list throws NullPointerException before any state changes.
        LoyaltyBasket basket = new LoyaltyBasket();
        for (LoyaltyItem loyaltyItem : loyaltyBasketItems) {
			basket.getLoyaltyItem().add(ConvertTimApi2SIXml.convertLoyaltyItem(loyaltyItem));
		}
        updateRequest.setLoyaltyBasket(basket);
    	
    	// - set accessibility configuration
        updateRequest.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(
                handleAccessibilityOptionList(getTerminal().getAccessibilityOptionList(), "provideLoyaltyBasket(basket)")));
        
        // - run synchronously
        synchronized (this.stateMachine) {
			synchronousRequest.prepareWait(RequestType.PROVIDE_LOYALTY_BASKET);
			// The basket request is stored through setRequestProvideLoyaltyData. That setter takes
			// Request_ProvideLoyaltyBasket, as eventProvideLoyaltyBasket expects.
			stateMachine.setRequestProvideLoyaltyData(updateRequest);
			setRunningRequest(RequestType.PROVIDE_LOYALTY_BASKET);

			try {
				stateMachine.eventProvideLoyaltyBasket();
			} catch (TimException timExc) {
				failRunningRequest(timExc);
				// The running request is cleaned up first, then the caller gets the original
				// exception.
				throw timExc;	
			} catch (Exception e) {
				// clean up: assume TimException but with general error code 
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}	
    	
		// - wait for the (asynchronous processed) result
		synchronousRequest.waitForRequestCompleted();

		// - throw exception to caller if occured for the processed request
		if (synchronousRequest.getLastException() != null) {
			// An error recorded during asynchronous processing wins over any returned items.
			throw synchronousRequest.getLastException(); 
		}

		// - return result
		List<LoyaltyItem> result = synchronousRequest.getLastProvideLoyaltyBasketResponse();

		logger.exiting(CLASS_NAME, "provideLoyaltyBasket", result);
		
		return result;
	}

    /**
     * Asynchronously sends a loyalty basket to the terminal.
     * 
     * @param loyaltyBasketItems items of the loyalty basket
     * @throws TimException
     */
	@Override
    public void provideLoyaltyBasketAsync(List<LoyaltyItem> loyaltyBasketItems) throws TimException
    {
		logger.entering(CLASS_NAME, "provideLoyaltyBasketAsync");
		
		if (!hasGuide(Guides.VALUE_ADDED_SERVICES)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (!hasNonFinancialFunction(NonFinancialTransactions.PROVIDE_LOYALTY_BASKET)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		
        // create sixml data object
        Request_ProvideLoyaltyBasket updateRequest = new Request_ProvideLoyaltyBasket();
        
        // Same conversion as the blocking variant. A null list fails here, before the running
        // request is set.
        LoyaltyBasket basket = new LoyaltyBasket();
        for (LoyaltyItem loyaltyItem : loyaltyBasketItems) {
			basket.getLoyaltyItem().add(ConvertTimApi2SIXml.convertLoyaltyItem(loyaltyItem));
		}
        updateRequest.setLoyaltyBasket(basket);
    	
    	// - set accessibility configuration
        updateRequest.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(
                handleAccessibilityOptionList(getTerminal().getAccessibilityOptionList(), "provideLoyaltyBasketAsync(basket)")));
        
        // - run asynchronously
        synchronized (this.stateMachine) {
			// Stored under the lock together with the running flag, so the event sees a consistent
			// request.
			stateMachine.setRequestProvideLoyaltyData(updateRequest);
			setRunningRequest(RequestType.PROVIDE_LOYALTY_BASKET);

			try {
				stateMachine.eventProvideLoyaltyBasket();
			} catch (TimException timExc) {
				failRunningRequest(timExc);
			} catch (Exception e) {
				// clean up: assume TimException but with general error code 
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
			}
		}
		
		logger.exiting(CLASS_NAME, "provideLoyaltyBasketAsync");
	}

    
	/**
     * Sends the result of value added services to the terminal and waits until the request is completed.
     * 
     * @param vasResult value added service result whose information lists are sent
     * @return value added service result returned by the terminal
     * @throws TimException
     */
	@Override
    public VasResult provideVasResult(VasResult vasResult) throws TimException
    {
		logger.entering(CLASS_NAME, "provideVasResult");
		
		if (!hasGuide(Guides.VALUE_ADDED_SERVICES)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (!hasNonFinancialFunction(NonFinancialTransactions.PROVIDE_VAS_RESULT)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		
        // create sixml data object
        Request_ProvideVasResult updateRequest = new Request_ProvideVasResult();
    	
        // A null information list is allowed and sends a request without VAS information. A null
        // vasResult itself throws NullPointerException before any state changes.
        if (vasResult.getVasInformationList() != null) {
			for (VasInformationList vasInformationListItem : vasResult.getVasInformationList()) {
				// Each information list is converted and appended in order, so the terminal
				// receives them in the caller's order.
				updateRequest.getVasInformationList().add(ConvertTimApi2SIXml.convertVasInformationList(vasInformationListItem));
			}
		}

        
        // - set accessibility configuration
        updateRequest.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(
                handleAccessibilityOptionList(getTerminal().getAccessibilityOptionList(), "provideVasResult(result)")));
        
		
		// - run synchronously
        synchronized (this.stateMachine) {
			// Armed before the event so the VAS result response cannot complete unseen.
			synchronousRequest.prepareWait(RequestType.PROVIDE_VAS_RESULT);
			stateMachine.setRequestProvideVasResult(updateRequest);
			setRunningRequest(RequestType.PROVIDE_VAS_RESULT);

			try {
				stateMachine.eventProvideVasResult();
			} catch (TimException timExc) {
				failRunningRequest(timExc);
				// The running request is failed before rethrowing, which keeps later calls from
				// seeing REQUEST_PENDING.
				throw timExc;	
			} catch (Exception e) {
				// clean up: assume TimException but with general error code 
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}	
    	
		// - wait for the (asynchronous processed) result
		synchronousRequest.waitForRequestCompleted();

		// - throw exception to caller if occured for the processed request
		if (synchronousRequest.getLastException() != null) {
			// The terminal's VasResult is returned only when no error was recorded.
			throw synchronousRequest.getLastException(); 
		}

		// - return result
		VasResult result = synchronousRequest.getLastProvideVasResultResponse();

		logger.exiting(CLASS_NAME, "provideVasResult", result);
		
		return result;
	}

	/**
     * Asynchronously sends the result of value added services to the terminal.
     * 
     * @param vasResult value added service result whose information lists are sent
     * @throws TimException
     */
	@Override
    public void provideVasResultAsync(VasResult vasResult) throws TimException
    {
		logger.entering(CLASS_NAME, "provideVasResultAsync");
		
		if (!hasGuide(Guides.VALUE_ADDED_SERVICES)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (!hasNonFinancialFunction(NonFinancialTransactions.PROVIDE_VAS_RESULT)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		
        // create sixml data object
        Request_ProvideVasResult updateRequest = new Request_ProvideVasResult();
    	
        // Same null handling as provideVasResult: a missing list sends no entries.
        if (vasResult.getVasInformationList() != null) {
			for (VasInformationList vasInformationListItem : vasResult.getVasInformationList()) {
				updateRequest.getVasInformationList().add(ConvertTimApi2SIXml.convertVasInformationList(vasInformationListItem));
			}
		}
    	
    	// - set accessibility configuration
        updateRequest.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(
                handleAccessibilityOptionList(getTerminal().getAccessibilityOptionList(), "provideVasResultAsync(result)")));

        // - run asynchronously
        synchronized (this.stateMachine) {
			// Async variant: errors reach the caller only through listener callbacks.
			stateMachine.setRequestProvideVasResult(updateRequest);
			setRunningRequest(RequestType.PROVIDE_VAS_RESULT);

			try {
				stateMachine.eventProvideVasResult();
			} catch (TimException timExc) {
				failRunningRequest(timExc);
			} catch (Exception e) {
				// clean up: assume TimException but with general error code 
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
			}
		}
		
		logger.exiting(CLASS_NAME, "provideVasResultAsync");
	}


    
	/**
     * Requests the mobile top-up issuer information and waits until the request is completed.
     * 
     * @return mobile top-up values
     * @throws TimException 
     */
	@Override
    public List<MobileTopupValue> mobileTopupIssuerInfo() throws TimException
    {
		logger.entering(CLASS_NAME, "mobileTopupIssuerInfo");
		
		if (!hasGuide(Guides.VALUE_ADDED_SERVICES)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		// This is gated by an admin function, not a non-financial transaction like the other VAS
		// calls. The VAS guide is still required.
		if (!hasAdminFunction(AdminFunctions.MOBILE_TOPUP_ISSUER_INFO)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		
        // - run synchronously
        synchronized (this.stateMachine) {
			// No request object is stored for this call. The event alone starts it, so prepareWait
			// and the running flag are the only state set.
			synchronousRequest.prepareWait(RequestType.MOBILE_TOPUP_ISSUER_INFO);
			setRunningRequest(RequestType.MOBILE_TOPUP_ISSUER_INFO);

			try {
				stateMachine.eventMobileTopupIssuerInfo();
			} catch (TimException timExc) {
				failRunningRequest(timExc);
				// The running request is cleaned up before the caller receives the exception.
				throw timExc;	
			} catch (Exception e) {
				// clean up: assume TimException but with general error code 
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
			
		}	
    	
		// - wait for the (asynchronous processed) result
		synchronousRequest.waitForRequestCompleted();

		// - throw exception to caller if occured for the processed request
		if (synchronousRequest.getLastException() != null) {
			// The top-up values are read only if no error was recorded for the request.
			throw synchronousRequest.getLastException(); 
		}

		// - return result
		List<MobileTopupValue> result = synchronousRequest.getLastMobileTopupIssuerInfoResponse();

		logger.exiting(CLASS_NAME, "mobileTopupIssuerInfo", result);
		
		return result;
	}

    /**
     * Asynchronously requests the mobile top-up issuer information.
     * 
     * @throws TimException
     */
	@Override
    public void mobileTopupIssuerInfoAsync() throws TimException
    {
		logger.entering(CLASS_NAME, "mobileTopupIssuerInfoAsync");
		
		if (!hasGuide(Guides.VALUE_ADDED_SERVICES)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (!hasAdminFunction(AdminFunctions.MOBILE_TOPUP_ISSUER_INFO)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		
        // - run asynchronously
        synchronized (this.stateMachine) {
			// There is no waiter and no request object here. The result and any error arrive
			// through the listener.
			setRunningRequest(RequestType.MOBILE_TOPUP_ISSUER_INFO);

			try {
				stateMachine.eventMobileTopupIssuerInfo();
			} catch (TimException timExc) {
				failRunningRequest(timExc);
			} catch (Exception e) {
				// clean up: assume TimException but with general error code 
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
			}
		}

		logger.exiting(CLASS_NAME, "mobileTopupIssuerInfoAsync");
	}

}
