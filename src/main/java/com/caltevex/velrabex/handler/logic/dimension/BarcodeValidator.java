/*
 * Connects the shared validator to this machine's settings by passing a policy that asks
 * HardwareSettingHandler which code types are allowed and how to describe them.
 */
package com.caltevex.velrabex.handler.logic.dimension;

import com.caltevex.velrabex.handler.logic.HardwareSettingHandler;
import com.torlarex.domain.barcode.CodeTypePolicy;

/**
 * The shared EAN/DM validator, checked against the code types that the hardware setting allows.
 */
public class BarcodeValidator extends com.torlarex.logic.barcode.BarcodeValidator {

    /**
     * The policy holds no state and reads HardwareSettingHandler on every call, so a changed
     * hardware setting takes effect on the next validation without rebuilding anything.
     */
    private static final CodeTypePolicy HARDWARE_SETTING_POLICY = new CodeTypePolicy() {
        @Override
        public boolean isCodeTypeAllowed(String barcodeType) {
            return HardwareSettingHandler.checkEANCodeType(barcodeType);
        }

        @Override
        public String allowedCodeTypesDescription() {
            return HardwareSettingHandler.getEANCodeString();
        }
    };

    public static ValidationResult validateAuto(String barcode) {
        return validateAuto(barcode, HARDWARE_SETTING_POLICY);
    }
}
