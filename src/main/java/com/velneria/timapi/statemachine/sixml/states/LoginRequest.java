/*
 * Decides how a login starts and then hands over at once, without waiting for any event. On entry,
 * a pending cancel aborts to LoggingInFailed with a cancelled-by-ECR error. Otherwise the login is
 * sent directly when the context reports terminal features, and the state moves to LoggingIn. When
 * no features are reported, a feature request is sent first and the state moves to
 * LoginRequestFeatures. If either send throws, the failure is logged and the state becomes
 * LoggingInFailed.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class LoginRequest extends DefaultState {

    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.LoginRequest";

    public LoginRequest(AbstractContext context) {
        super(context);
    }

    @Override
    public void enterState() throws Exception {
        super.enterState();
        /* LOGIN_REQUEST -> LOGIN_REQUEST */
        if ( getContext().conditionHasPendingCancel() ) {
            /* LOGIN_REQUEST@/CLEAR_PENDING_CANCEL -> LOGGING_IN_FAILED */
            getContext().actionClearPendingCancel();
            /* LOGIN_REQUEST@/CLEAR_PENDING_EVENT -> LOGGING_IN_FAILED */
            getContext().actionClearPendingEvent();
            /* LOGIN_REQUEST@/ERROR_CANCELLED_BY_ECR -> LOGGING_IN_FAILED */
            getContext().actionErrorCancelledByEcr();
            /* LOGIN_REQUEST -> LOGGING_IN_FAILED */
            getContext().setState(new LoggingInFailed(getContext()));
            return;
        }
        else {
            /* LOGIN_REQUEST -> LOGIN_REQUEST */
            if ( getContext().conditionHasTerminalFeatures() ) {
                // Only actionLogin is inside the try, so the move to LoggingIn happens only when
                // sending the login did not throw.
                try {
                    /* LOGIN_REQUEST@/LOGIN -> LOGGING_IN */
                    getContext().actionLogin();
                } catch ( Throwable pThrowable ) {
                    logger.log(Level.WARNING, "Exception", pThrowable);
                    /* LOGIN_REQUEST@/ -> LOGGING_IN_FAILED */
                    getContext().setState(new LoggingInFailed(getContext()));
                    // This return skips the LoggingIn transition, which would otherwise replace
                    // LoggingInFailed.
                    return;
                }
                /* LOGIN_REQUEST@/ -> LOGGING_IN */
                getContext().setState(new LoggingIn(getContext()));
            }
            else {
                try {
                    /* LOGIN_REQUEST@/REQUEST_FEATURES -> LOGIN_REQUEST_FEATURES */
                    getContext().actionRequestFeatures();
                } catch ( Throwable pThrowable ) {
                    logger.log(Level.WARNING, "Exception", pThrowable);
                    /* LOGIN_REQUEST@/ -> LOGGING_IN_FAILED */
                    getContext().setState(new LoggingInFailed(getContext()));
                    return;
                }
                /* LOGIN_REQUEST@/ -> LOGIN_REQUEST_FEATURES */
                getContext().setState(new LoginRequestFeatures(getContext()));
            }
        }
    }

    /**
     * Builds a fresh LoginRequest for the given context on every call.
     */
    public static class Factory implements SixmlStateFactories.Factory {

        @Override
        public AbstractState createState(AbstractContext pContext) {
            return new LoginRequest(pContext);
        }

    }

}
