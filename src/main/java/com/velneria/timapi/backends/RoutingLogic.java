/*
 * Chooses which Backend runs each command. The constructor always creates a SIXml backend as the
 * default and adds Ogone and Saferpay backends only when their settings are present, registering a
 * ForwardListener on each. routeTransaction checks a request's omnichannel payment id, Saferpay
 * alias, SIX reference and terminal reference in that order, then falls back to the default.
 * dispose and createSavedState both walk allSupportedRoutes, so each backend has to be added there
 * when created.
 */
package com.velneria.timapi.backends;

import com.velneria.timapi.Terminal;
import com.velneria.timapi.TerminalSettingsImmutable;
import com.velneria.timapi.TransactionData;
import com.velneria.timapi.TransactionRequest;
import com.velneria.timapi.constants.TransactionType;
import com.velneria.timapi.internal.TimSavedState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Defines through which backend transactions are executed.
 */
public class RoutingLogic {
	
	public static final String CLASS_NAME = RoutingLogic.class.getName();
	
	/** Real backend to route to. */
	private Backend defaultBackend;

	/** Alternate routes for transactions. */
	private List<RouteByReferenceNumber> routesRefNumber = new ArrayList<RouteByReferenceNumber>();
	/**
	 * Scanned front to back by findRouteBySixTrxRefNum; the first matching route wins, so
	 * insertion order in addSaferPayRoute decides precedence.
	 */
	private List<RouteBySixTrxRefNum> routesSixTrxRefNum = new ArrayList<RouteBySixTrxRefNum>();
	private List<RouteByOmnichannelPaymentId> routeOmnichanelPaymentId = new ArrayList<RouteByOmnichannelPaymentId>();
	
	/** quick access to routes for Saferpay */
	private Backend routeSaferpayAlias = null;
	/** quick access to routes for Ogone */
	private Backend routeOgone = null;

	/** list of all routing targets */
	private List<Backend> allSupportedRoutes = new ArrayList<Backend>();
	
	/** Logger */
	protected Logger logger = null;
	
	public RoutingLogic(BackendRouting backendRouting, TimSavedState savedState) throws IOException {
		logger = Logger.getLogger(backendRouting.getTerminal().getLoggerName() + this.getClass().getPackage().getName().substring(Terminal.LOGGER_NAME.length()));
		logger.entering(CLASS_NAME, "<constructor>");
		final TerminalSettingsImmutable settings = backendRouting.getTerminal().getSettings();
		
		// Added first and unconditionally, so defaultBackend is set before any alternate route and
		// heads allSupportedRoutes; it receives only the "backendSixml" sub-state.
		addSixmlRoute(backendRouting, savedState != null ? savedState.getSavedState("backendSixml") : null);
		// Omnichannel
		if (settings.getOmnichannelAPIKey() != null && settings.getOmnichannelAPISecret() != null) {
			// Ogone receives the whole saved state rather than a named sub-state, unlike SIXml and
			// Saferpay.
			addOgoneRoute(backendRouting, savedState);
		}
		// SaferPay
		if (settings.getSaferpayTerminalId() != null && settings.getSaferpayCredentials() != null && settings.getSaferpayCustomerId() != null) {
			// If any of the three settings is null, routeSaferpayAlias stays null and both
			// routeTransaction and routeRequestAlias skip Saferpay.
			addSaferPayRoute(backendRouting, savedState != null ? savedState.getSavedState("backendSaferpay") : null);
		}
	
		logger.exiting(CLASS_NAME, "<constructor>");
	}
	
	/**
	 * clear all pointers to backends
	 */
	public void dispose() {
		for (Backend supportedRoute : allSupportedRoutes) {
			supportedRoute.dispose();
		}
		allSupportedRoutes.clear();
		routeOgone = null;
		routeSaferpayAlias = null;
		
		routesSixTrxRefNum.clear();
		routesRefNumber.clear();
		defaultBackend = null;
	}
	
	private void addSixmlRoute(BackendRouting backendRouting,TimSavedState savedState) {
		logger.info("Assign SIXml Route as Default Route");
		defaultBackend = new BackendSixml(backendRouting.getTerminal(), savedState);
		// backendRouting is passed where a Backend is expected, so this backend's events flow into
		// the routing object.
		defaultBackend.addListener(new ForwardListener(backendRouting));
		allSupportedRoutes.add(defaultBackend);		
	}
	
	private void addSaferPayRoute(BackendRouting backendRouting,TimSavedState savedState) {
		logger.info("Assign SaferPay as Alternate Route");
		
		// add route for Saferpay references
		BackendSaferpay backend = new BackendSaferpay(backendRouting.getTerminal(), savedState);
		backend.addListener(new ForwardListener(backendRouting));
		allSupportedRoutes.add(backend);
		routeSaferpayAlias = backend;			
		// Catch-all for Saferpay references: source, acquirer and transaction type are
		// unconstrained (null, -1, null), so any SAFERPAY-type reference routes here.
		routesSixTrxRefNum.add(new RouteBySixTrxRefNum(null, -1, SixTransactionReference.ReferenceType.REFTYPE_SAFERPAY, null, backend));
		
		// add routes for preferOmnichannel TransactionTypes
		final Set<TransactionType> prefferedTransactionTypes = backendRouting.getTerminal().getSettings().getPreferOmniChannel();
		// For each of these types that is preferred in settings, REF_NUM and COMBINED references
		// route to Saferpay. Example: preferOmniChannel = {CREDIT} adds two routes, so a REF_NUM
		// reference in a CREDIT matches while the same reference under another type does not; a
		// null transactionType skips the type filter and matches too.
		for (TransactionType transactionType : EnumSet.of(TransactionType.CREDIT, TransactionType.PURCHASE_RESERVATION, TransactionType.CANCEL_RESERVATION)) {
			if (prefferedTransactionTypes.contains(transactionType)) {
				routesSixTrxRefNum.add(new RouteBySixTrxRefNum(null, -1, SixTransactionReference.ReferenceType.REFTYPE_REF_NUM, transactionType, backend));
				routesSixTrxRefNum.add(new RouteBySixTrxRefNum(null, -1, SixTransactionReference.ReferenceType.REFTYPE_COMBINED, transactionType, backend));
			}
		}
	}
	
	private void addOgoneRoute(BackendRouting backendRouting, TimSavedState state) throws IOException {
		logger.info("Assign Ogone as Alternate Route");
		final BackendOgone backend = new BackendOgone(backendRouting.getTerminal(), state);
		backend.addListener(new ForwardListener(backendRouting));
		this.allSupportedRoutes.add(backend);
		routeOgone = backend;
		
		// add routes for preferOmnichannel TransactionTypes
		final Set<TransactionType> prefferedTransactionTypes = backendRouting.getTerminal().getSettings().getPreferOmniChannel();
		for (TransactionType transactionType : EnumSet.of(TransactionType.CREDIT)) {
			if (prefferedTransactionTypes.contains(transactionType)) {
				routeOmnichanelPaymentId.add(new RouteByOmnichannelPaymentId(null, -1, OmnichannelReference.ReferenceType.REFTYPE_PAYMENT_ID, transactionType, backend));
			}
		}
	}
	
	/** Returns the default route. */
	public Backend routeDefault() {
		return defaultBackend;
	}
	
	/** Returns the route for a specific transaction request. */
	public Backend routeTransaction(TransactionType transactionType, TransactionRequest transactionRequest) {
		// Without transaction data there is nothing to route on, so the default backend is
		// returned.
		if (transactionRequest.getTransactionData()!=null) {
			final TransactionData transactionData = transactionRequest.getTransactionData();
			if (transactionData.getOmnichannelPaymentId() != null) {
				String checkForOmnichannel = OmnichannelReference.checkPaymentIdForOmnichannelCompatibility(transactionData.getOmnichannelPaymentId());
				if (checkForOmnichannel != null) {
					switch (checkForOmnichannel) {
					case "Ogone":
						// A "90" payment id never falls back: a missing merchant id or
						// unconfigured Ogone backend throws instead of using the default route.
						if (transactionData.getOmnichannelMerchantId() != null && routeOgone != null) {
							return  routeOgone;
						} else {
							throw new IllegalArgumentException ("Invalid Ogone host parameters");
						}
					}
				}
			}
			// check for Saferpay Customers provided PaymentMethodAlias
			if (transactionData.getSaferpayAlias() != null && routeSaferpayAlias != null) {
				// An alias wins over any SIX or terminal reference, but only when a Saferpay
				// backend exists; otherwise routing continues.
				return routeSaferpayAlias;
			}	
						
			// check reference route
			 if (transactionData.getSixTrxRefNum() != null) {
				// A SIX reference with no matching route falls through to the terminal-reference
				// check rather than returning the default at once.
				final Backend sixBackend = findRouteBySixTrxRefNum(
						new SixTransactionReference(transactionData.getSixTrxRefNum()),
						transactionType);
				if (sixBackend != null)
					return sixBackend;
			}
			if (transactionData.getTrmTransRef() != null) {
				final Backend refNumBackend = findRouteByRefNum(
						new TrmTransRef(transactionData.getTrmTransRef()));
				if (refNumBackend != null)
				return refNumBackend;
			}
		}
		
		return defaultBackend;
	}

	/** Returns the route for a SIX transaction reference. */
	public Backend routeSixTransRef(String sixTransRef, TransactionType transactionType) {
		final Backend sixBackend = findRouteBySixTrxRefNum(new SixTransactionReference(sixTransRef), transactionType);
		if (sixBackend != null)
			return sixBackend;
		return defaultBackend;
	}

	/** Returns the route for the requestAlias command. */
	public Backend routeRequestAlias(String transactionReference) {
		/* route to saferpay if configured */
		if (routeSaferpayAlias != null)
			return routeSaferpayAlias;
		// The transactionReference argument is not consulted; only whether Saferpay is configured
		// decides.
		return defaultBackend;
	}	
	
	public List<Backend> getAllSupportedRoutes() {
		// Returns the internal list itself, so changes made by callers affect dispose and
		// createSavedState.
		return allSupportedRoutes;
	}
	
	/**
	 * Returns null instead of the default on no match, letting callers try further checks.
	 */
	protected Backend findRouteBySixTrxRefNum(SixTransactionReference transactionReference, TransactionType transactionType) {
		for (RouteBySixTrxRefNum route : routesSixTrxRefNum) {
			if (route.matches(transactionReference, transactionType))
				return route.getBackend();
		}
		return null;
	}
	
	protected Backend findRouteByRefNum(TrmTransRef transactionReference) {
		for (RouteByReferenceNumber route : routesRefNumber) {
			if (route.matches(transactionReference))
				return route.getBackend();
		}
		return null;
	}
	
	public TimSavedState createSavedState() {
		// One child state per backend, in insertion order: SIXml first, then Ogone and Saferpay
		// when configured.
		final TimSavedState result = new TimSavedState("routingLogic");
		for (Backend supportedRoute : allSupportedRoutes) {
			final TimSavedState savedState = supportedRoute.createSavedState();
			result.addSavedState(savedState);
		}
		return result;
	}
	
}
