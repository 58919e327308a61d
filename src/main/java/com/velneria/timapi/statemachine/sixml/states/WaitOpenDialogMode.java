/*
 * Handles requests, responses, events and timer callbacks of the SIXML state machine while an
 * open-dialog-mode request is outstanding, using action and condition methods on the shared
 * AbstractContext and then setting the next state. Entering arms the ordinary request timeout and
 * leaves any pending event or cancel in place. A successful reply moves on to DialogMode; error,
 * busy and unrecoverable wrong-state replies fall back to Open, and a restorable wrong-state reply
 * goes to RecoverWrongState. Other requests get a request-in-progress error, and link failures end
 * in Disconnected or ErrorState.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

/**
 * State implementation.
 */

public class WaitOpenDialogMode extends DefaultState {
    /**
     * Fully qualified name of this class as a hand-maintained constant, so a rename needs a
     * matching edit here.
     */
    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WaitOpenDialogMode";
    
    public WaitOpenDialogMode(AbstractContext context) {
        super(context);
    }
    
    /**
     * Runs the inherited entry logic, then arms the standard request timeout; the pending event
     * and cancel flags are not cleared on entry.
     */
    @Override
    public void enterState() throws Exception {
        super.enterState();
        getContext().actionArmTimeoutRequest();
    }
    
    
/*****************************************************************************
 * Requests
 ****************************************************************************/
    
    public void activate() throws Exception {
        // A new request during the wait is refused with a request-in-progress error and the state
        // is unchanged; most request handlers below repeat this, including a second
        // openDialogMode.
        getContext().actionErrorRequestInProgress();
    }
    
    
    public void applicationInformation() throws Exception {
        getContext().actionErrorRequestInProgress(); 
    }
    

    public void balance() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    
    public void cancel() throws Exception {
        // There is no busy-state shortcut here: if an event is pending, a pending cancel is
        // recorded before the cancel is sent; otherwise only the cancel is sent. Either way the
        // state keeps waiting for the reply.
        if (getContext().conditionHasPendingEvent()) {
            getContext().actionSetPendingCancel();
            getContext().actionCancel();
        }
        else {
            getContext().actionCancel();
        }
    }
    
    
    public void changeSettings() throws Exception {
        getContext().actionErrorRequestInProgress();
    }
    
    
    public void commit() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    
    public void connect() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    
    public void counterRequest() throws Exception {
        getContext().actionErrorRequestInProgress();
    }
    
    
    public void deactivate() throws Exception {
        getContext().actionErrorRequestInProgress();
    }
    
    
    /**
     * Sends the disconnect error response, clears the pending flags and closes the link, and only
     * then switches to Disconnected.
     */
    public void disconnect() throws Exception {
        getContext().actionSendErrorResponseDisconnect();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionDisconnect();
        getContext().setState(new Disconnected(getContext()));
    }
    
    
    public void dccRates() throws Exception {
        getContext().actionErrorRequestInProgress();
    }
    
    
    public void hardwareInformation() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    
    public void initTransaction() throws Exception {
        getContext().actionErrorRequestInProgress();
    }
    
    
    public void initTransactionWithDialog() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    
    public void clientIdentification() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    
    public void login() throws Exception {
        getContext().actionErrorRequestInProgress();
    }
    
    
    public void logout() throws Exception {
        getContext().actionErrorRequestInProgress();
    }
    
    
    public void reboot() throws Exception {
        getContext().actionErrorRequestInProgress();
    } 


    public void reconciliation() throws Exception {
        getContext().actionErrorRequestInProgress();
    }
    

    public void receiptRequest() throws Exception {
        getContext().actionErrorRequestInProgress();
    }
    

    public void reconfig() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    
    public void rollback() throws Exception {
        getContext().actionErrorRequestInProgress();
    }
    
    
    public void softwareUpdate() throws Exception {
        getContext().actionErrorRequestInProgress();
    }
    
    
    public void systemInformation() throws Exception {
        getContext().actionErrorRequestInProgress();
    }
    

    public void transaction() throws Exception {
        getContext().actionErrorRequestInProgress();
    }
    
    
    public void transactionInfoRequest() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    
/*****************************************************************************
 * Responses
 ****************************************************************************/    
    
    public void connectFailed() throws Exception {
        // A failed connect clears the pending flags and goes to ErrorState without processing an
        // error response.
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().setState(new ErrorState(getContext()));
    }
    
    
    public void connected() throws Exception {
        // ignored in this state
    }

    
    /**
     * Success: the recovery flag is cleared, the open-dialog-mode reply is processed, and the
     * machine enters DialogMode rather than returning to Open.
     */
    public void responseRequest() throws Exception { 
        getContext().actionClearRecoveringWrongState();
        getContext().actionProcessResponseOpenDialogMode();
        getContext().setState(new DialogMode(getContext()));
    }
    
    
    /**
     * Error reply: the recovery and pending flags are cleared before the error is processed, then
     * the state falls back to Open.
     */
    public void responseError() throws Exception {
        getContext().actionClearRecoveringWrongState();        
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionProcessResponseError();
        getContext().setState(new Open(getContext()));
    }

    
    /**
     * A busy reply gets no retry in this state; it takes exactly the same steps as responseError
     * and ends in Open.
     */
    public void responseBusy() throws Exception { 
        getContext().actionClearRecoveringWrongState();        
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionProcessResponseError();
        getContext().setState(new Open(getContext()));
    }


    public void responseWrongState() throws Exception { 
        // Wrong-state reply, tested in order: if the recovery flag is set and the message is
        // restorable, the request ends with an error in Open instead of a second recovery round;
        // if an event is pending and the message is restorable, the state moves to
        // RecoverWrongState and keeps that event; if only the message is restorable, it is first
        // marked as a pending open-dialog-mode request; anything not restorable ends with an error
        // in Open. Example: flag set but not restorable fails the first three tests and takes the
        // last branch.
        if (getContext().conditionIsRecoveringWrongState() && (getContext().conditionCanRestorePendingMessage())) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionClearRecoveringWrongState();
            getContext().actionProcessResponseError();
            getContext().setState(new Open(getContext()));
        }
        else if ((getContext().conditionHasPendingEvent()) && (getContext().conditionCanRestorePendingMessage())) {
            getContext().setState(new RecoverWrongState(getContext()));        
        }
        else if (getContext().conditionCanRestorePendingMessage()) {
            getContext().actionSetPendingOpenDialogMode();
            getContext().setState(new RecoverWrongState(getContext()));        
        }
        else {
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionProcessResponseError();
            getContext().setState(new Open(getContext()));
        }
    }
    
    
/**************************************************************************
 * Events
 **************************************************************************/
    
    public void notificationStatusChanged() throws Exception {
        // Status notifications are processed and rearm the transaction timeout without leaving the
        // state.
        getContext().actionProcessNotificationStatusChanged();
        getContext().actionRearmTimeoutTransaction();
    }
    
    
/**************************************************************************
 * Timeout
 **************************************************************************/
    
    public void timeout() throws Exception {
        // The dead timer is armed before the cancel is sent, so a cancel that gets no reply ends
        // in the disconnect done by deadTimerTimeout.
        getContext().actionArmDeadTimer();
        getContext().actionCancel();
    }
    
    
    public void keepAliveTimeout() throws Exception {
        // Catching Throwable lets the state still move to Disconnected when any action fails; the
        // failure is logged as a warning and not rethrown.
        try {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorConnectionLost();
            getContext().actionDisconnectConnectionLost();
            getContext().setState(new Disconnected(getContext()));
        }
        catch (Throwable e) {
            logger.log(Level.WARNING, "Exception", e);
            getContext().setState(new Disconnected(getContext()));
        }
    }
    
    
    /**
     * Dead-timer expiry clears the pending flags, reports a timeout error and disconnects, without
     * calling actionSendErrorResponseDisconnect.
     */
    public void deadTimerTimeout() throws Exception {
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionErrorTimeout();
        getContext().actionDisconnect();
        getContext().setState(new Disconnected(getContext()));
    }

	/**
	 * The reader, dialog, checkout, loyalty and maintenance requests from here on, closeDialogMode
	 * included, are refused with the same request-in-progress error.
	 */
	@Override
	public void closeReader() throws Exception {getContext().actionErrorRequestInProgress();		
	}

	@Override
	public void openReader() throws Exception {getContext().actionErrorRequestInProgress();		
	}

	@Override
	public void ejectCard() throws Exception {getContext().actionErrorRequestInProgress();		
	}

	@Override
	public void openMaintenanceWindow() throws Exception {getContext().actionErrorRequestInProgress();		
	}

	@Override
	public void closeMaintenanceWindow() throws Exception {getContext().actionErrorRequestInProgress();		
	}

	@Override
	public void activateServiceMenu() throws Exception {getContext().actionErrorRequestInProgress();		
	}

	@Override
	public void balanceInquiry() throws Exception {getContext().actionErrorRequestInProgress();		
	}

	@Override
	public void openDialogMode() throws Exception {getContext().actionErrorRequestInProgress();		
	}

	@Override
	public void closeDialogMode() throws Exception {getContext().actionErrorRequestInProgress();		
	}

	@Override
	public void showSignatureCapture() throws Exception {getContext().actionErrorRequestInProgress();		
	}

	@Override
	public void showDialog() throws Exception {getContext().actionErrorRequestInProgress();
		
	}

	@Override
	public void sendCardCommand() throws Exception {getContext().actionErrorRequestInProgress();		
	}

	@Override
	public void printOnTerminal() throws Exception {getContext().actionErrorRequestInProgress();
		
	}

	@Override
	public void loyaltyData() throws Exception {getContext().actionErrorRequestInProgress();
		
	}

	@Override
	public void startCheckout() throws Exception {getContext().actionErrorRequestInProgress();
		
	}

	@Override
	public void finishCheckout() throws Exception {getContext().actionErrorRequestInProgress();
		
	}

	@Override
	public void provideLoyaltyBasket() throws Exception {getContext().actionErrorRequestInProgress();
		
	}

	@Override
	public void provideVasResult() throws Exception {getContext().actionErrorRequestInProgress();
		
	}

	@Override
	public void mobileTopupIssuerInfo() throws Exception {getContext().actionErrorRequestInProgress();
		
	}

	@Override
	public void mobileTopup() throws Exception {getContext().actionErrorRequestInProgress();
		
	}

	@Override
	public void ageCheck() throws Exception {getContext().actionErrorRequestInProgress();
    	
    }
	
	@Override
	public void deviceMaintenance() throws Exception {getContext().actionErrorRequestInProgress();
    	
    }


    /***********************************************************************
     * Inner Class
     ***********************************************************************/
    
    public static class Factory implements SixmlStateFactories.Factory {
        /**
         * Each call creates a new WaitOpenDialogMode for the given context.
         */
        public AbstractState createState(AbstractContext context) {
            return new WaitOpenDialogMode(context);
        }
    }
}
