/*
 * Asks the terminal for its status after a wrong-state reply, to recover the session. Entry sets
 * the recovering-wrong-state flag in the shared context, which LoggingOut reads and which both
 * LoggingOut and LoginRequestFeatures clear, and then sends a terminal-status request. If sending
 * throws, the state becomes ErrorState. A successful reply is processed and hands over to
 * RecoverWrongStateRetry. Error and busy replies clear the recovering flag and both pending flags,
 * process the error and go to ErrorState.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class RecoverWrongState extends DefaultState {

    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.RecoverWrongState";

    public RecoverWrongState(AbstractContext context) {
        super(context);
    }

    @Override
    public void enterState() throws Exception {
        super.enterState();
        /* RECOVER_WRONG_STATE/SET_RECOVERING_WRONG_STATE -> RECOVER_WRONG_STATE */
        getContext().actionSetRecoveringWrongState();
        // The flag is set before the try, so it stays set when the status request throws and the
        // machine moves to ErrorState.
        try {
            /* RECOVER_WRONG_STATE/TERMINAL_STATUS -> RECOVER_WRONG_STATE */
            getContext().actionTerminalStatus();
        } catch ( Throwable pThrowable ) {
            logger.log(Level.WARNING, "Exception", pThrowable);
            /* RECOVER_WRONG_STATE/ -> ERROR */
            getContext().setState(new ErrorState(getContext()));
        }
    }

    /**
     * No flag is cleared on success. The recovering flag is still set when RecoverWrongStateRetry
     * takes over.
     */
    @Override
    public void responseRequest() throws Exception {
        /* RECOVER_WRONG_STATE@RESPONSE_REQUEST/PROCESS_RESPONSE_TERMINAL_STATUS -> RECOVER_WRONG_STATE */
        getContext().actionProcessResponseTerminalStatus();
        /* RECOVER_WRONG_STATE@RESPONSE_REQUEST/ -> RECOVER_WRONG_STATE_RETRY */
        getContext().setState(new RecoverWrongStateRetry(getContext()));
    }

    @Override
    public void responseError() throws Exception {
        /* RECOVER_WRONG_STATE@RESPONSE_ERROR/CLEAR_RECOVERING_WRONG_STATE -> ERROR */
        getContext().actionClearRecoveringWrongState();
        /* RECOVER_WRONG_STATE@RESPONSE_ERROR/CLEAR_PENDING_EVENT -> ERROR */
        getContext().actionClearPendingEvent();
        /* RECOVER_WRONG_STATE@RESPONSE_ERROR/CLEAR_PENDING_CANCEL -> ERROR */
        getContext().actionClearPendingCancel();
        /* RECOVER_WRONG_STATE@RESPONSE_ERROR/PROCESS_RESPONSE_ERROR -> ERROR */
        getContext().actionProcessResponseError();
        /* RECOVER_WRONG_STATE@RESPONSE_ERROR/ -> ERROR */
        getContext().setState(new ErrorState(getContext()));
    }

    /**
     * Busy is handled exactly like an error reply, so a busy terminal is not retried during
     * recovery.
     */
    @Override
    public void responseBusy() throws Exception {
        /* RECOVER_WRONG_STATE@RESPONSE_BUSY/CLEAR_RECOVERING_WRONG_STATE -> ERROR */
        getContext().actionClearRecoveringWrongState();
        /* RECOVER_WRONG_STATE@RESPONSE_BUSY/CLEAR_PENDING_EVENT -> ERROR */
        getContext().actionClearPendingEvent();
        /* RECOVER_WRONG_STATE@RESPONSE_BUSY/CLEAR_PENDING_CANCEL -> ERROR */
        getContext().actionClearPendingCancel();
        /* RECOVER_WRONG_STATE@RESPONSE_BUSY/PROCESS_RESPONSE_ERROR -> ERROR */
        getContext().actionProcessResponseError();
        /* RECOVER_WRONG_STATE@RESPONSE_BUSY/ -> ERROR */
        getContext().setState(new ErrorState(getContext()));
    }

    /**
     * Builds a fresh RecoverWrongState for the given context on every call.
     */
    public static class Factory implements SixmlStateFactories.Factory {

        @Override
        public AbstractState createState(AbstractContext pContext) {
            return new RecoverWrongState(pContext);
        }

    }

}
