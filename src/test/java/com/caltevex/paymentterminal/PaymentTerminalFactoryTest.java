package com.caltevex.paymentterminal;

import static org.junit.Assert.assertSame;

import android.app.Application;

import com.caltevex.paymentterminal.definition.IPaymentTerminal;
import com.caltevex.paymentterminal.impl.DisabledPaymentTerminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The terminal the RVM app uses is the one its build configuration names: this build's
 * BuildConfig.paymentTerminalType is DISABLED, which gives the disabled terminal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PaymentTerminalFactoryTest {

    @Test
    public void theBuildConfigTypeGivesItsTerminal() {
        IPaymentTerminal terminal = PaymentTerminalFactory.getInstance();
        assertSame(DisabledPaymentTerminal.getInstance(), terminal);
        assertSame(terminal, PaymentTerminalFactory.getInstance());
    }
}
