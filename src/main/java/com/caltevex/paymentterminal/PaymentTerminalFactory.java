/*
 * Picks the payment terminal implementation from the build-time terminal type string and hands it
 * out as one shared instance. getInstance reads a holder class whose static field calls
 * createFromBuildConfig. The type is therefore parsed and the implementation fetched only the
 * first time getInstance runs. Each switch case returns that implementation's own singleton, so
 * the factory adds no state of its own.
 */
package com.caltevex.paymentterminal;

import com.caltevex.paymentterminal.definition.IPaymentTerminal;
import com.caltevex.paymentterminal.definition.PaymentTerminalType;
import com.caltevex.paymentterminal.impl.AustriaPayoneSelf2000;
import com.caltevex.paymentterminal.impl.DisabledPaymentTerminal;
import com.caltevex.paymentterminal.impl.EDCTerminalHandler;
import com.caltevex.paymentterminal.impl.PaylahHandler;
import com.caltevex.paymentterminal.impl.PolandBrisarexTerminal;
import com.caltevex.velrabex.BuildConfig;
import com.caltevex.velrabex.handler.logic.LogHandler;

/**
 * 按构建配置的终端类型，单例返回对应的 {@link IPaymentTerminal} 实现。
 */
public class PaymentTerminalFactory {

    /**
     * 单例：首次访问时按构建配置的终端类型创建实现。
     */
    public static IPaymentTerminal getInstance() {
        return PaymentTerminalFactoryHolder.instance;
    }

    public static IPaymentTerminal createFromBuildConfig() {
        PaymentTerminalType type = PaymentTerminalType.fromString(BuildConfig.paymentTerminalType);
        LogHandler.d("[PaymentTerminalFactory] createFromBuildConfig: " + type);
        // A missing or unparseable type string fails here. The switch default only catches enum
        // values that have no case.
        if (type == null) {
            throw new IllegalStateException(
                    "Unknown or null PAYMENT_TERMINAL_TYPE: " + BuildConfig.paymentTerminalType);
        }
        switch (type) {
            case ATSELF2000:
                return AustriaPayoneSelf2000.getInstance();
            case SINGAPOREEDC:
                return EDCTerminalHandler.getInstance();
            case PAYLAH:
                return PaylahHandler.getInstance();
            case DISABLED:
                return DisabledPaymentTerminal.getInstance();
            case PLPRIMOPARTNER:
                return PolandBrisarexTerminal.getInstance();
            default:
                throw new IllegalStateException("Unsupported terminal type: " + type);
        }
    }

    /**
     * 懒加载单例 holder。
     */
    private static final class PaymentTerminalFactoryHolder {
        /**
         * If creation throws, the holder's class initialisation fails: the first getInstance sees
         * ExceptionInInitializerError and later calls see NoClassDefFoundError.
         */
        static final IPaymentTerminal instance = PaymentTerminalFactory.createFromBuildConfig();
    }
}
