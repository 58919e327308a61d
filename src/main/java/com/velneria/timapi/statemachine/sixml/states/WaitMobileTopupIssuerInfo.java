/*
 * Handles requests, responses, events and timer callbacks of the SIXML state machine while a
 * mobile top-up issuer-info request is outstanding. Each handler calls action and condition
 * methods on the shared AbstractContext, and where the state changes it calls setState last.
 * Entering the state clears any pending event and pending cancel and arms the long request
 * timeout. A reply, or a failure that cannot be retried, ends in CommandFinishedInOpen; a
 * restorable busy or wrong-state reply goes to BusyRetryOpen or RecoverWrongState; link failures
 * end in Disconnected or ErrorState.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

/**
 * State implementation.
 */

public class WaitMobileTopupIssuerInfo extends DefaultState {
    /**
     * Fully qualified name of this class, kept as a hand-written constant, so it has to be edited
     * by hand if the class or package is renamed.
     */
    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WaitMobileTopupIssuerInfo";

    /**
     * Binds the state to the shared context that every handler below reaches through getContext().
     */
    public WaitMobileTopupIssuerInfo(AbstractContext context) {
        super(context);
    }
    
    /**
     * Runs the inherited entry logic first, then drops any pending event or cancel left over from
     * an earlier state, so the branch tests in cancel, responseBusy and responseWrongState start
     * from cleared flags, and arms the long request timeout.
     */
    @Override
    public void enterState() throws Exception {
        super.enterState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionArmTimeoutLongRequest();
    }
    

/*****************************************************************************
 * Requests
 ****************************************************************************/
    
    public void activate() throws Exception {
        // A new request while this one is outstanding gets a request-in-progress error and leaves
        // the state unchanged; most request handlers below do the same, including a repeated
        // mobileTopupIssuerInfo.
        getContext().actionErrorRequestInProgress();
    }
    
    
    public void applicationInformation() throws Exception {
        getContext().actionErrorRequestInProgress(); 
    }
    

    public void balance() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    
    /**
     * Three cases: if the context reports the state busy, the pending flags are cleared, a
     * cancelled-by-ECR error is reported, the cancel is sent and the state moves straight to
     * CommandFinishedInOpen; if an event is pending, a pending cancel is recorded before the
     * cancel is sent; otherwise only the cancel is sent and the state keeps waiting for the reply.
     */
    public void cancel() throws Exception {
        if (getContext().conditionIsStateBusy()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorCancelledByEcr();
            getContext().actionCancel();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        }
        else if (getContext().conditionHasPendingEvent()) {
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
     * Sends the disconnect error response first and clears the pending flags before the link is
     * closed, so no pending flag is carried into Disconnected.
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
     * Normal reply: clears the wrong-state recovery flag, processes the issuer-info response and
     * finishes in CommandFinishedInOpen; unlike the error paths, it leaves the pending flags
     * untouched.
     */
    public void responseRequest() throws Exception { 
        getContext().actionClearRecoveringWrongState();
        getContext().actionProcessResponseMobileTopupIssuerInfo();
        getContext().setState(new CommandFinishedInOpen(getContext()));
    }
    
    
    /**
     * Error reply: the recovery, pending-event and pending-cancel flags are cleared before the
     * error is processed, and the request ends in CommandFinishedInOpen.
     */
    public void responseError() throws Exception {
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionProcessResponseError();
        getContext().setState(new CommandFinishedInOpen(getContext()));
    }

    
    public void responseBusy() throws Exception { 
    	// Busy reply, case one: with no pending event and a restorable message, the message is
    	// restored and marked as a pending issuer-info request, then BusyRetryOpen takes over.
    	if (!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {            getContext().actionRestorePendingMessage();
            getContext().actionSetPendingMobileTopupIssuerInfo();              getContext().setState(new BusyRetryOpen(getContext()));
        } else if (getContext().conditionCanRestorePendingMessage()) {
            // Case two: an event is already pending and the message is restorable, so the existing
            // pending event is kept and only the state changes. Example: pending event set and
            // restorable true lands here; restorable false falls to the error branch whatever the
            // pending flag is.
            getContext().setState(new BusyRetryOpen(getContext()));            
        } else {
            // Case three: there is nothing to retry, so the busy reply is processed as an error
            // and the request ends.
            getContext().actionClearRecoveringWrongState();        
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInOpen(getContext()));            
        }
    }


    public void responseWrongState() throws Exception { 
        // Wrong-state reply, tested in this order: if the recovery flag is already set and the
        // message is restorable, the request ends with an error instead of entering
        // RecoverWrongState again; if an event is pending and the message is restorable, the state
        // moves to RecoverWrongState and keeps that event; if only the message is restorable, it
        // is first marked as a pending issuer-info request; anything not restorable ends with an
        // error. Example: flag clear, no pending event and restorable true take the third branch.
        if (getContext().conditionIsRecoveringWrongState() && (getContext().conditionCanRestorePendingMessage())) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionClearRecoveringWrongState();
            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        }
        else if ((getContext().conditionHasPendingEvent()) && (getContext().conditionCanRestorePendingMessage())) {
            getContext().setState(new RecoverWrongState(getContext()));        
        }
        else if (getContext().conditionCanRestorePendingMessage()) {
            getContext().actionSetPendingMobileTopupIssuerInfo();
            getContext().setState(new RecoverWrongState(getContext()));        
        }
        else {
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInOpen(getContext()));            
        }
    }
    
    
/**************************************************************************
 * Events
 **************************************************************************/
    
    public void notificationStatusChanged() throws Exception {
        // Status notifications are processed and rearm the transaction timeout, which extends the
        // wait without changing state.
        getContext().actionProcessNotificationStatusChanged();
        getContext().actionRearmTimeoutTransaction();
    }
    
    
/**************************************************************************
 * Timeout
 **************************************************************************/
    
    public void timeout() throws Exception {
        // The dead timer is armed before the cancel is sent, so if no reply follows,
        // deadTimerTimeout reports a timeout and disconnects.
        getContext().actionArmDeadTimer();
        getContext().actionCancel();
    }
    
    
    public void keepAliveTimeout() throws Exception {
        // Catching Throwable lets the state still move to Disconnected when any of these actions
        // throws; the failure is logged as a warning and not rethrown.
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
     * Clears the pending flags, reports a timeout error and disconnects; unlike disconnect(), it
     * does not call actionSendErrorResponseDisconnect.
     */
    public void deadTimerTimeout() throws Exception {
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionErrorTimeout();
        getContext().actionDisconnect();
        getContext().setState(new Disconnected(getContext()));
    }
    
    /**
     * The reader, dialog, loyalty, checkout and maintenance requests from here on are rejected in
     * the same way as the requests above.
     */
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
	public void activateServiceMenu() throws Exception { getContext().actionErrorRequestInProgress();		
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
         * Each call builds a new WaitMobileTopupIssuerInfo bound to the given context, so no state
         * object is shared between uses.
         */
        public AbstractState createState(AbstractContext context) {
            return new WaitMobileTopupIssuerInfo(context);
        }
    }
}
