package com.velneria.timapi.backends;
import com.velneria.timapi.Amount;
import com.velneria.timapi.AmountDiscount;
import com.velneria.timapi.LoyaltyCoupon;
import com.velneria.timapi.LoyaltyInformation;
import com.velneria.timapi.SynchronousTerminalListener;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.TimException;
import com.velneria.timapi.constants.AdminFunctions;
import com.velneria.timapi.constants.FinancialTransactions;
import com.velneria.timapi.constants.Guides;
import com.velneria.timapi.constants.NonFinancialTransactions;
import com.velneria.timapi.constants.RequestType;
import com.velneria.timapi.constants.ResultCode;
import com.velneria.timapi.constants.StatusFunctions;
import com.velneria.timapi.protocol.sixml.Notification_AmtAdjustment;
import com.velneria.timapi.protocol.sixml.Notification_ChangeLanguage;
import com.velneria.timapi.protocol.sixml.Notification_HoldCommit;
import com.velneria.timapi.protocol.sixml.Request_OpenDialogMode;
import com.velneria.timapi.statemachine.sixml.ConvertTimApi2SIXml;
import com.velneria.timapi.statemachine.sixml.StateMachine;
import java.util.List;

/**
 * SIXml backend that checks each call against the active guides and allowed functions, then hands
 * it to the state machine. Each blocking method waits on synchronousRequest for the result; each
 * Async variant returns as soon as the event has been sent.
 */
public class BackendSixml extends BackendComm
{

	public static final String CLASS_NAME = BackendSixml.class.getName();

	// -----------------------------------------------------------------------------------------------
	//	Variables
	// -----------------------------------------------------------------------------------------------
	private final StateMachine stateMachine;

	/**
	 * This one listener is shared by every blocking method; the REQUEST_PENDING check keeps two
	 * blocking calls from running on it at the same time.
	 */
	private SynchronousTerminalListener synchronousRequest = new SynchronousTerminalListener();

	@Override
	public void openReaderAsync() throws TimException
	{
		logger.entering(CLASS_NAME, "openReaderAsync");
		// Open the Reader
		// Guide			 	UA
		// Admin functions		x

		if (!hasGuide(Guides.UNATTENDED))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (!hasAdminFunction(AdminFunctions.OPEN_READER))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		// The checks run in a fixed order: the guide first, then the admin function, then a
		// pending request. A caller without the guide gets API_FUNCTION_DISALLOWED even while
		// another request is running.
		if (hasRunningRequest())
			throw new TimException (ResultCode.REQUEST_PENDING);

		// The running request is set and the event is sent under the stateMachine lock, so no
		// other event can be sent between the two steps.
		synchronized (stateMachine)
		{
			setRunningRequest(RequestType.OPEN_READER);
			try
			{
				// In the async variant an exception from the event is not thrown to the caller; it
				// is only passed to failRunningRequest, which is the only way the failure is
				// reported.
				stateMachine.eventOpenReader();
			}
			catch (TimException e)
			{
				failRunningRequest(e);
			}
			catch (Exception e)
			{
				// Any exception other than TimException is reported as SIXML_GENERAL_ERROR, and
				// its type and message are dropped.
				failRunningRequest(new TimException (ResultCode.SIXML_GENERAL_ERROR));
			}
		}
		logger.exiting(CLASS_NAME, "openReaderAsync");
	}

	@Override
	public void ejectCard() throws TimException
	{
		logger.entering(CLASS_NAME, "ejectCard");
		// Eject Card
		// Guide			 	UA
		// Admin functions		x
		if (!hasGuide(Guides.UNATTENDED))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (!hasAdminFunction(AdminFunctions.EJECT_CARD))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (hasRunningRequest())
			throw new TimException (ResultCode.REQUEST_PENDING);

		synchronized (stateMachine)
		{
			// Registering the waiter before the request is started means a completion signalled
			// straight away from eventEjectCard cannot be missed by the wait below.
			synchronousRequest.prepareWait(RequestType.EJECT_CARD);
			setRunningRequest(RequestType.EJECT_CARD);
			try
			{
				// If the event throws, the running request is failed first so that a later call is
				// not rejected with REQUEST_PENDING, and the exception is then passed on to the
				// caller.
				stateMachine.eventEjectCard();
			}
			catch (TimException e)
			{
				failRunningRequest(e);
				throw e;
			}
			catch (Exception e)
			{
				failRunningRequest(new TimException (ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}
		// The wait runs outside the stateMachine lock, so the thread that finishes the request can
		// take the lock while this caller is blocked.
		synchronousRequest.waitForRequestCompleted();
		// A failure that arrives after the event was sent reaches the caller here, since the
		// request itself returned without an exception.
		if (synchronousRequest.getLastException() != null)
		{
			throw synchronousRequest.getLastException();
		}
		logger.exiting(CLASS_NAME, "ejectCard");
	}

	@Override
	public void ejectCardAsync() throws TimException
	{
		logger.entering(CLASS_NAME, "ejectCardAsync");
		// Eject Card
		// Guide			 	UA
		// Admin functions		x
		if (!hasGuide(Guides.UNATTENDED))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (!hasAdminFunction(AdminFunctions.EJECT_CARD))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (hasRunningRequest())
			throw new TimException (ResultCode.REQUEST_PENDING);

		synchronized (stateMachine)
		{
			setRunningRequest(RequestType.EJECT_CARD);
			try
			{
				stateMachine.eventEjectCard();
			}
			catch (TimException e)
			{
				failRunningRequest(e);
			}
			catch (Exception e)
			{
				failRunningRequest(new TimException (ResultCode.SIXML_GENERAL_ERROR));
			}
		}
		logger.exiting(CLASS_NAME, "ejectCardAsync");
	}

	@Override
	public void openMaintenanceWindow() throws TimException
	{
		logger.entering(CLASS_NAME, "openMaintenanceWindow");
		// Open Maintenance Window
		// Guide			 	UA
		// Admin functions		x
		if (!hasGuide(Guides.UNATTENDED))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (!hasAdminFunction(AdminFunctions.OPEN_MAINTENANCE_WINDOW))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (hasRunningRequest())
			throw new TimException (ResultCode.REQUEST_PENDING);

		synchronized (stateMachine)
		{
			synchronousRequest.prepareWait(RequestType.OPEN_MAINTENANCE_WINDOW);
			setRunningRequest(RequestType.OPEN_MAINTENANCE_WINDOW);
			try
			{
				stateMachine.eventOpenMaintenanceWindow();
			}
			catch (TimException e)
			{
				failRunningRequest(e);
				throw e;
			}
			catch (Exception e)
			{
				failRunningRequest(new TimException (ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null)
		{
			throw synchronousRequest.getLastException();
		}
		logger.exiting(CLASS_NAME, "openMaintenanceWindow");
	}

	@Override
	public void openMaintenanceWindowAsync() throws TimException
	{
		logger.entering(CLASS_NAME, "openMaintenanceWindowAsync");
		// Open Maintenance Window
		// Guide			 	UA
		// Admin functions		x
		if (!hasGuide(Guides.UNATTENDED))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (!hasAdminFunction(AdminFunctions.OPEN_MAINTENANCE_WINDOW))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (hasRunningRequest())
			throw new TimException (ResultCode.REQUEST_PENDING);

		synchronized (stateMachine)
		{
			setRunningRequest(RequestType.OPEN_MAINTENANCE_WINDOW);
			try
			{
				stateMachine.eventOpenMaintenanceWindow();
			}
			catch (TimException e)
			{
				failRunningRequest(e);
			}
			catch (Exception e)
			{
				failRunningRequest(new TimException (ResultCode.SIXML_GENERAL_ERROR));
			}
		}
		logger.exiting(CLASS_NAME, "openMaintenanceWindowAsync");
	}

	@Override
	public void closeMaintenanceWindow() throws TimException
	{
		logger.entering(CLASS_NAME, "closeMaintenanceWindow");
		// Close Maintenance Window
		// Guide			 	UA
		// Admin functions		x
		if (!hasGuide(Guides.UNATTENDED))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (!hasAdminFunction(AdminFunctions.CLOSE_MAINTENANCE_WINDOW))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (hasRunningRequest())
			throw new TimException (ResultCode.REQUEST_PENDING);

		synchronized (stateMachine)
		{
			synchronousRequest.prepareWait(RequestType.CLOSE_MAINTENANCE_WINDOW);
			setRunningRequest(RequestType.CLOSE_MAINTENANCE_WINDOW);
			try
			{
				stateMachine.eventCloseMaintenanceWindow();
			}
			catch (TimException e)
			{
				failRunningRequest(e);
				throw e;
			}
			catch (Exception e)
			{
				failRunningRequest(new TimException (ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null)
		{
			throw synchronousRequest.getLastException();
		}
		logger.exiting(CLASS_NAME, "closeMaintenanceWindow");
	}

	@Override
	public void closeMaintenanceWindowAsync() throws TimException
	{
		logger.entering(CLASS_NAME, "closeMaintenanceWindowAsync");
		// Close Maintenance Window
		// Guide			 	UA
		// Admin functions		x
		if (!hasGuide(Guides.UNATTENDED))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (!hasAdminFunction(AdminFunctions.CLOSE_MAINTENANCE_WINDOW))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (hasRunningRequest())
			throw new TimException (ResultCode.REQUEST_PENDING);

		synchronized (stateMachine)
		{
			setRunningRequest(RequestType.CLOSE_MAINTENANCE_WINDOW);
			try
			{
				stateMachine.eventCloseMaintenanceWindow();
			}
			catch (TimException e)
			{
				failRunningRequest(e);
			}
			catch (Exception e)
			{
				failRunningRequest(new TimException (ResultCode.SIXML_GENERAL_ERROR));
			}
		}
		logger.exiting(CLASS_NAME, "closeMaintenanceWindowAsync");
	}

	@Override
	public void holdCommit() throws TimException
	{
		logger.entering(CLASS_NAME, "holdCommit");
		// Hold Commit of a reservation
		// Guide			 	UA
		// Non-financial function	x
		if (!hasGuide(Guides.UNATTENDED))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (!hasNonFinancialFunction(NonFinancialTransactions.HOLD_COMMIT))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);

		// holdCommit does not check or set a running request, so it can be sent while another
		// request is pending, and it never waits for a reply.
		Terminal terminal = this.getTerminal();
		Notification_HoldCommit notificationHoldCommit = new Notification_HoldCommit();

		//
		// AccessbilityOptionList into sixml
		//
		AccessibilityOptionList accessibilityOptionList = terminal.getAccessibilityOptionList();
		// The terminal's accessibility options go through handleAccessibilityOptionList before
		// conversion; the string given names this call in that helper.
		accessibilityOptionList = this.handleAccessibilityOptionList(accessibilityOptionList, "holdCommit()");
		// to Six Objects
		notificationHoldCommit.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(accessibilityOptionList));

		synchronized (stateMachine)
		{
			// The notification is stored on the state machine and the event is sent under one
			// lock, so a concurrent notification cannot replace it before the event reads it.
			stateMachine.setNotificationHoldCommit(notificationHoldCommit);
			stateMachine.eventHoldCommit();
		}
		logger.exiting(CLASS_NAME, "holdCommit");
	}

	@Override
	public void activateServiceMenu() throws TimException
	{
		logger.entering(CLASS_NAME, "activateServiceMenu");
		// Activate Service Menu
		// Guide			 	UA
		// Admin functions		x
		if (!hasGuide(Guides.UNATTENDED))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (!hasAdminFunction(AdminFunctions.ACTIVATE_SERVICE_MENU))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (hasRunningRequest())
			throw new TimException (ResultCode.REQUEST_PENDING);

		synchronized (stateMachine)
		{
			synchronousRequest.prepareWait(RequestType.ACTIVATE_SERVICE_MENU);
			setRunningRequest(RequestType.ACTIVATE_SERVICE_MENU);
			try
			{
				stateMachine.eventActivateServiceMenu();
			}
			catch (TimException e)
			{
				failRunningRequest(e);
				throw e;
			}
			catch (Exception e)
			{
				failRunningRequest(new TimException (ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null)
		{
			throw synchronousRequest.getLastException();
		}
		logger.exiting(CLASS_NAME, "activateServiceMenu");
	}

	@Override
	public void activateServiceMenuAsync() throws TimException
	{
		logger.entering(CLASS_NAME, "activateServiceMenuAsync");
		// Activate Service Menu
		// Guide			 	UA
		// Admin functions		x
		if (!hasGuide(Guides.UNATTENDED))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (!hasAdminFunction(AdminFunctions.ACTIVATE_SERVICE_MENU))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (hasRunningRequest())
			throw new TimException (ResultCode.REQUEST_PENDING);

		synchronized (stateMachine)
		{
			setRunningRequest(RequestType.ACTIVATE_SERVICE_MENU);
			try
			{
				stateMachine.eventActivateServiceMenu();
			}
			catch (TimException e)
			{
				failRunningRequest(e);
			}
			catch (Exception e)
			{
				failRunningRequest(new TimException (ResultCode.SIXML_GENERAL_ERROR));
			}
		}
		logger.exiting(CLASS_NAME, "activateServiceMenuAsync");
	}

	@Override
	public void amtAdjustment(Amount amount) throws TimException
	{
		// The log tag amtAdjust is used for this overload and amtAdjust2 for the one below, so the
		// two can be told apart in the log.
		logger.entering(CLASS_NAME, "amtAdjust");
		// Amount adjustment
		// Transaction			FT
		// Guide			 	UA / VA
		// Financial function	x

		if (!hasGuide(Guides.UNATTENDED) && !hasGuide(Guides.VALUE_ADDED_SERVICES))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (!hasFinancialFunction(FinancialTransactions.AMT_ADJUSTMENT))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);

		// Only this overload copies the terminal's accessibility options into the notification.
		Terminal terminal = this.getTerminal();
		Notification_AmtAdjustment notificationAmtAdjustment = new Notification_AmtAdjustment();

		// set amount
		notificationAmtAdjustment.setAmount(ConvertTimApi2SIXml.convertAmount(amount));

		//
		// AccessbilityOptionList into sixml
		//
		AccessibilityOptionList accessibilityOptionList = terminal.getAccessibilityOptionList();
		accessibilityOptionList = this.handleAccessibilityOptionList(accessibilityOptionList, "amtAdjust(amount)");
		// to Six Objects
		notificationAmtAdjustment.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(accessibilityOptionList));

		synchronized (stateMachine)
		{
			stateMachine.setNotificationAmtAdjustment(notificationAmtAdjustment);
			stateMachine.eventAmtAdjustment();
		}
		logger.exiting(CLASS_NAME, "amtAdjust");
	}

	/**
	 * Only the amount is always set. A null discount, coupon list or information list is left out
	 * of the notification rather than sent as empty.
	 */
	@Override
	public void amtAdjustment(Amount amount, AmountDiscount amountDiscount,
							  List<LoyaltyCoupon> loyaltyCouponList, List<LoyaltyInformation> loyaltyInformationList) throws TimException
	{
		logger.entering(CLASS_NAME, "amtAdjust2");
		// Amount adjustment
		// Transaction			FT
		// Guide			 	UA / VA
		// Financial function	x

		if (!hasGuide(Guides.UNATTENDED) && !hasGuide(Guides.VALUE_ADDED_SERVICES))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (!hasFinancialFunction(FinancialTransactions.AMT_ADJUSTMENT))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);

		// Unlike the single-argument overload, this one does not add accessibility options to the
		// notification.
		Notification_AmtAdjustment notificationAmtAdjustment = new Notification_AmtAdjustment();
		// set amount
		notificationAmtAdjustment.setAmount(ConvertTimApi2SIXml.convertAmount(amount));
		// set AmountDiscount
		if (amountDiscount != null)
			notificationAmtAdjustment.setAmountDiscount(ConvertTimApi2SIXml.convertAmountDiscount(amountDiscount));
		// set LoyaltyCouponList
		if (loyaltyCouponList != null)
			notificationAmtAdjustment.setLoyaltyCouponList(ConvertTimApi2SIXml.convertLoyaltyCouponList(loyaltyCouponList));
		// set LoyaltyInformationList
		if (loyaltyInformationList != null)
			notificationAmtAdjustment.setLoyaltyInformationList(ConvertTimApi2SIXml.convertLoyaltyInformationList(loyaltyInformationList));

		synchronized (stateMachine)
		{
			stateMachine.setNotificationAmtAdjustment(notificationAmtAdjustment);
			stateMachine.eventAmtAdjustment();
		}
		logger.exiting(CLASS_NAME, "amtAdjust2");
	}

	@Override
	public void changeLanguageForRequest(String language) throws TimException
	{
		logger.entering(CLASS_NAME, "changeLanguageForRequest");
		// Change language for the request (for multi-language support)
		// Guide			 	-
		// Status function		x

		if (!hasStatusFunction(StatusFunctions.CHANGE_LANGUAGE))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);

		Notification_ChangeLanguage notification = new Notification_ChangeLanguage();
		// set language
		notification.setLanguage(language);

		synchronized (stateMachine)
		{
			stateMachine.setNotificationChangeLanguage(notification);
			stateMachine.eventChangeLanguage();
		}
		logger.exiting(CLASS_NAME, "changeLanguageForRequest");
	}

	@Override
	public void openDialogMode(boolean silent) throws TimException
	{
		logger.entering(CLASS_NAME, "openDialogMode");
		// Open dialog mode
		// Guide			 	DA
		// Admin functions		x
		if (!hasGuide(Guides.DIALOG))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (!hasAdminFunction(AdminFunctions.OPEN_DIALOG_MODE))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (hasRunningRequest())
			throw new TimException (ResultCode.REQUEST_PENDING);

		// create request
		setRunningRequest(RequestType.OPEN_DIALOG_MODE);
		Request_OpenDialogMode requestOpenDialogMode = new Request_OpenDialogMode();
		if (silent == true)
			requestOpenDialogMode.setSilentFlag(true);
		// Unlike the other blocking calls, the running request is set and the waiter registered
		// before the stateMachine lock is taken.
		synchronousRequest.prepareWait(RequestType.OPEN_DIALOG_MODE);

		synchronized (stateMachine)
		{
			stateMachine.setRequestOpenDialogMode(requestOpenDialogMode);
			try
			{
				stateMachine.eventOpenDialogMode();
			}
			catch (TimException e)
			{
				failRunningRequest(e);
				throw e;
			}
			catch (Exception e)
			{
				failRunningRequest(new TimException (ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null)
		{
			throw synchronousRequest.getLastException();
		}
		logger.exiting(CLASS_NAME, "openDialogMode");
	}

	@Override
	public void openDialogModeAsync(boolean silent) throws TimException
	{
		logger.entering(CLASS_NAME, "openDialogModeAsync");
		// Open dialog mode
		// Guide			 	DA
		// Admin functions		x
		if (!hasGuide(Guides.DIALOG))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (!hasAdminFunction(AdminFunctions.OPEN_DIALOG_MODE))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (hasRunningRequest())
			throw new TimException (ResultCode.REQUEST_PENDING);

		// create request
		setRunningRequest(RequestType.OPEN_DIALOG_MODE);
		Request_OpenDialogMode requestOpenDialogMode = new Request_OpenDialogMode();
		// The silent flag is only set when requested; otherwise the request keeps its default.
		if (silent == true)
			requestOpenDialogMode.setSilentFlag(true);

		synchronized (stateMachine)
		{
			// The running request was already set above, before the lock was taken, so this second
			// call sets the same value again.
			setRunningRequest(RequestType.OPEN_DIALOG_MODE);
			stateMachine.setRequestOpenDialogMode(requestOpenDialogMode);
			try
			{
				stateMachine.eventOpenDialogMode();
			}
			catch (TimException e)
			{
				failRunningRequest(e);
			}
			catch (Exception e)
			{
				failRunningRequest(new TimException (ResultCode.SIXML_GENERAL_ERROR));
			}
		}
		logger.exiting(CLASS_NAME, "openDialogModeAsync");
	}

	@Override
	public void closeDialogMode() throws TimException
	{
		logger.entering(CLASS_NAME, "closeDialogMode");
		// Close dialog mode
		// Guide			 	DA
		// Admin functions		x
		if (!hasGuide(Guides.DIALOG))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (!hasAdminFunction(AdminFunctions.CLOSE_DIALOG_MODE))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (hasRunningRequest())
			throw new TimException (ResultCode.REQUEST_PENDING);

		synchronized (stateMachine)
		{
			synchronousRequest.prepareWait(RequestType.CLOSE_DIALOG_MODE);
			setRunningRequest(RequestType.CLOSE_DIALOG_MODE);
			try
			{
				// Closing dialog mode also fails with REQUEST_PENDING if another request is still
				// running.
				stateMachine.eventCloseDialogMode();
			}
			catch (TimException e)
			{
				failRunningRequest(e);
				throw e;
			}
			catch (Exception e)
			{
				failRunningRequest(new TimException (ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null)
		{
			throw synchronousRequest.getLastException();
		}
		logger.exiting(CLASS_NAME, "closeDialogMode");
	}

	@Override
	public void closeDialogModeAsync() throws TimException
	{
		logger.entering(CLASS_NAME, "closeDialogModeAsync");
		// Close dialog mode
		// Guide			 	DA
		// Admin functions		x
		if (!hasGuide(Guides.DIALOG))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (!hasAdminFunction(AdminFunctions.CLOSE_DIALOG_MODE))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (hasRunningRequest())
			throw new TimException (ResultCode.REQUEST_PENDING);

		synchronized (stateMachine)
		{
			setRunningRequest(RequestType.CLOSE_DIALOG_MODE);
			try
			{
				stateMachine.eventCloseDialogMode();
			}
			catch (TimException e)
			{
				failRunningRequest(e);
			}
			catch (Exception e)
			{
				failRunningRequest(new TimException (ResultCode.SIXML_GENERAL_ERROR));
			}
		}
		logger.exiting(CLASS_NAME, "closeDialogModeAsync");
	}

}
