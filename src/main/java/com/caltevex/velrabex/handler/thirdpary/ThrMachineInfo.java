package com.caltevex.velrabex.handler.thirdpary;

import com.alibaba.fastjson.JSON;
import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.entity.AppInitEntity;
import com.caltevex.velrabex.handler.AppConfigHandler;
import com.caltevex.velrabex.handler.logic.LogHandler;
import com.caltevex.velrabex.http.out.KeycloakTokenHandler;

import eu.velrabex.base.logging.RvmLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class ThrMachineInfo {
    public static boolean isMachineActive             = true;
    public static AppInitEntity.AppInitSettings  settingsMap               = new AppInitEntity.AppInitSettings();
    public static AppInitEntity.BarcodeType      voucherPrintType          = AppInitEntity.BarcodeType.DEFAULT;
    public static String                         operatorNumber;
    public static String                         vendorNumber;
    public static List<String>                   bagSizes                  = new ArrayList<>(List.of("10", "20", "30"));
    public static boolean                        showInfoOverlay           = true;
    public static boolean                        showInitDialog            = true;
    public static boolean                        showConfirmStartDialog    = true;
    public static String                         customDetailMessage       = "Custom disabled machine";
    public static Map<String, Map<String, String>>  messagesByLanguage        = new java.util.HashMap<>();
    public static String                         paymentTerminalId         = "";

    /**
     * Return the currently active brand name from backend or default if nothing returned
     */
    public static String brandName() {
        String brand = settingsMap == null ? null : settingsMap.getBrandingName();
        // Whitespace-only branding counts as absent, and the returned name is trimmed, e.g. "  Foo
        // " gives "Foo".
        return brand == null || brand.trim().isEmpty() ? "ACME" : brand.trim();
    }

    /* Translations */
    public static String T_CONFIRM_START_TRANSACTION_TITLE         = "CONFIRM_START_TRANSACTION_TITLE";
    public static String T_CONFIRM_START_TRANSACTION               = "CONFIRM_START_TRANSACTION";
    public static String T_RVM_INIT_DIALOG_TITLE                   = "RVM_INIT_DIALOG_TITLE";
    public static String T_RVM_INIT_DIALOG_MSG                     = "RVM_INIT_DIALOG_MSG";
    public static String T_RVM_INIT_DIALOG_WAIT_MSG                = "RVM_INIT_DIALOG_WAIT_MSG";
    public static String T_BTN_OK                                  = "BTN_OK";
    public static String T_BTN_CONTINUE                            = "BTN_CONTINUE";
    public static String T_BTN_CANCEL                              = "BTN_CANCEL";
    public static String T_BTN_CONFIRM                             = "BTN_CONFIRM";
    public static String T_BTN_PRINT                               = "BTN_PRINT";
    public static String T_BTN_DO_NOT_PRINT                        = "BTN_DO_NOT_PRINT";

    public static String T_PRINTOUT_DIALOG_TITLE                   = "PRINTOUT_DIALOG_TITLE";

    public static String T_PAYMENT_TERMINAL_ERROR_TITLE            = "PAYMENT_TERMINAL_ERROR_TITLE";
    public static String T_PAYMENT_TERMINAL_ERROR_MSG              = "PAYMENT_TERMINAL_ERROR_MSG";
    public static String T_PAYMENT_END_OF_DAY_TITLE                = "PAYMENT_END_OF_DAY_TITLE";
    public static String T_PAYMENT_END_OF_DAY_MSG                  = "PAYMENT_END_OF_DAY_MSG";

    public static String T_INFO_OVERLAY                            = "INFO_OVERLAY";

    public static       String qrCodeUrl     = "https://payout.example/";
    public static       boolean useQrCodeUrl = false;

    public static       String pendingAppUpdateUrl;

    public static       boolean isVerboseLoggingEnabled = false;

    /** OV-001 defaults, used only when rvmInit sends no operator/vendor number. */
    public static final String DEFAULT_OV001_OPERATOR = "1";
    public static final String DEFAULT_OV001_VENDOR   = "15";

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Resolve the effective barcode type.
     *
     * A backend value other than DEFAULT always wins. When the type is missing or DEFAULT
     * and the payoutUrl carries the OV-001 marker, MG_EAN128_OV_001 is used instead.
     */
    static AppInitEntity.BarcodeType barcodeTypeFrom(AppInitEntity.BarcodeType received, String payoutUrl) {
        // A null type is treated as DEFAULT, so a null type with the marker still resolves to
        // MG_EAN128_OV_001.
        AppInitEntity.BarcodeType type = received == null ? AppInitEntity.BarcodeType.DEFAULT : received;
        if (type != AppInitEntity.BarcodeType.DEFAULT || !payoutUrlCarriesOv001Marker(payoutUrl)) {
            return type;
        }
        RvmLogger.w("[ThrMachineInfo.barcodeTypeFrom] payoutUrl carries the OV-001 marker (\""
                + payoutUrl + "\") — using barcodeType MG-EAN128-OV-001. Temporary workaround; "
                + "remove once the backend can send the type itself.");
        return AppInitEntity.BarcodeType.MG_EAN128_OV_001;
    }

    /**
     * Does the payoutUrl carry an OV-001 marker instead of a voucher URL?
     *
     * Comparison is case-insensitive and ignores everything but letters and digits.
     *
     * @param payoutUrl the raw payoutUrl from rvmInit, as received
     * @return true when the value is an OV-001 marker rather than a voucher URL
     */
    static boolean payoutUrlCarriesOv001Marker(String payoutUrl) {
        if (isBlank(payoutUrl)) {
            return false;
        }
        // Example: "mg-ean128 ov.001" becomes "MGEAN128OV001" and matches. The marker may also sit
        // anywhere inside a longer value.
        return payoutUrl.toUpperCase().replaceAll("[^A-Z0-9]", "").contains("MGEAN128OV001");
    }

    /** Backend value wins (whitespace-only counts as missing); OV-001 machines fall back to the default. */
    static String operatorOrDefault(String received, AppInitEntity.BarcodeType type) {
        if (!isBlank(received)) {
            return received;
        }
        // A blank value on a non-OV-001 machine is returned as received, so null or whitespace
        // passes through unchanged.
        if (type != AppInitEntity.BarcodeType.MG_EAN128_OV_001) {
            return received;
        }
        RvmLogger.w("[ThrMachineInfo.operatorOrDefault] rvmInit sent no operatorNumber for an OV-001 machine — "
                + "using the default " + DEFAULT_OV001_OPERATOR + " until the backend delivers it");
        return DEFAULT_OV001_OPERATOR;
    }

    /** Backend value wins (whitespace-only counts as missing); OV-001 machines fall back to the default. */
    static String vendorOrDefault(String received, AppInitEntity.BarcodeType type) {
        if (!isBlank(received)) {
            return received;
        }
        // A blank value on a non-OV-001 machine is returned as received, so null or whitespace
        // passes through unchanged.
        if (type != AppInitEntity.BarcodeType.MG_EAN128_OV_001) {
            return received;
        }
        RvmLogger.w("[ThrMachineInfo.vendorOrDefault] rvmInit sent no vendorNumber for an OV-001 machine — "
                + "using the default " + DEFAULT_OV001_VENDOR + " until the backend delivers it");
        return DEFAULT_OV001_VENDOR;
    }

    public static String getTranslation(String ref) {
        // Dashes are stripped so that a code such as "en-US" matches the key "enUS" used in
        // messagesByLanguage.
        String lang = AppConfigHandler.getInstance().getViewLanguages().getLanguageCode().replace("-", "");
        if (messagesByLanguage.containsKey(lang)) {
            Map<String, String> defs = messagesByLanguage.get(lang);
            if (defs != null && defs.containsKey(ref)) {
                return defs.get(ref);
            }
        }
        // A missing text yields a visible placeholder, e.g. "DNF(enUS:BTN_OK)", instead of null.
        return "DNF(" + lang + ":" + ref + ")";
    }

    /**
     * <p>
     *     Returns the backend's translation of the message for the given fault code.
     * </p>
     * <p>
     *    The backend translation is looked up under L88_ERROR_XXX, where XXX is the
     *    error code. Without one, the built-in ErrorMsgZh or ErrorMsgEn is used,
     *    depending on whether the UI is in Mandarin mode.
     * </p>
     * @param faultCode the fault code returned by the L88 machine
     * @return the translated error message, or "" when no fault code is given
     */
    public static String localizedFaultMessage(ClientConstant.FaultCode faultCode, boolean isMandarin) {
        if (faultCode == null) {
            return "";
        }

        String ref = "L88_ERROR_" + faultCode.getErrorCode();
        // hasTranslation is checked first because getTranslation never returns null and would
        // otherwise hand back the DNF placeholder.
        if (hasTranslation(ref)) {
            return getTranslation(ref);
        }

        // The built-in texts are used only when the backend has no entry for the current language.
        return isMandarin ? faultCode.getErrorMsgZh() : faultCode.getErrorMsgEn();
    }

    public static boolean hasTranslation(String ref) {
        String lang = AppConfigHandler.getInstance().getViewLanguages().getLanguageCode().replace("-", "");
        if (messagesByLanguage.containsKey(lang)) {
            Map<String, String> defs = messagesByLanguage.get(lang);
            return defs != null && defs.containsKey(ref);
        }

        return false;
    }

    public static void updateData(AppInitEntity appInitEntity) {

        LogHandler.d("[ThrMachineInfo.updateData()] ---- START update data:");

        // A missing isActive keeps the machine active, while the missing dialog, overlay and
        // confirm flags below count as false.
        isMachineActive   = appInitEntity.getIsActive() == null || appInitEntity.getIsActive();
        showInitDialog    = appInitEntity.getShowInitDialog() != null && appInitEntity.getShowInitDialog();
        showInfoOverlay   = appInitEntity.getShowInfoOverlay() != null && appInitEntity.getShowInfoOverlay();
        paymentTerminalId = appInitEntity.getPaymentTerminalId(); //when null we package null

        showConfirmStartDialog = appInitEntity.getShowConfirmStartDialog() != null && appInitEntity.getShowConfirmStartDialog();

        // Resolve barcode type, operator and vendor once; the OV-001 marker in the
        // payoutUrl selects the OV-001 fallbacks.
        boolean isOv001Machine = payoutUrlCarriesOv001Marker(appInitEntity.getPayoutUrl());
        // The barcode type must be resolved before operator and vendor, because their OV-001
        // defaults depend on the resolved type and not on the raw backend value.
        voucherPrintType = barcodeTypeFrom(appInitEntity.getBarcodeType(), appInitEntity.getPayoutUrl());
        operatorNumber = operatorOrDefault(appInitEntity.getOperatorNumber(), voucherPrintType);
        vendorNumber = vendorOrDefault(appInitEntity.getVendorNumber(), voucherPrintType);

        LogHandler.d("[ThrMachineInfo.updateData()] update languages");
        LogHandler.d("[ThrMachineInfo.updateData()] languages：" + appInitEntity.getMessageLangMap().keySet());
        // This replaces the whole translation map. Lookups through getTranslation and
        // hasTranslation see only the languages in this reply.
        messagesByLanguage = appInitEntity.getMessageLangMap();

        LogHandler.d("[ThrMachineInfo.udpateData()] settings: " + JSON.toJSONString(appInitEntity.getSettingsMap()));
        // This may be null. brandName() then falls back to the built-in name.
        settingsMap = appInitEntity.getSettingsMap();
        LogHandler.d("[ThrMachineInfo.updateData()] maintenance header name: " + ThrMachineInfo.brandName()
                + (settingsMap != null && settingsMap.getBrandingName() != null
                && !settingsMap.getBrandingName().trim().isEmpty()
                ? " (from the backend)" : " (from the build — the backend sent none)"));

        LogHandler.d("[ThrMachineInfo.udpateData()] payoutURL: " + appInitEntity.getPayoutUrl() + " Print-Type:" + appInitEntity.getBarcodeType());
        // The OV-001 check comes first because a marker value can be longer than 10 characters and
        // would otherwise be taken as a QR URL.
        if (isOv001Machine) {
            // The marker is not a URL: keep the QR code off.
            LogHandler.d("[ThrMachineInfo.updateData()] payoutUrl carries the OV-001 marker, not a URL — no QR code");
            useQrCodeUrl = false;
        } else if (appInitEntity.getPayoutUrl() != null && !appInitEntity.getPayoutUrl().isEmpty() && appInitEntity.getPayoutUrl().length() > 10) {
            LogHandler.d("[ThrMachineInfo.updateData()] useQrCodeUrl");
            useQrCodeUrl = true; //we have a valid Url
            qrCodeUrl = appInitEntity.getPayoutUrl();
        } else {
            LogHandler.d("[ThrMachineInfo.updateData()] NOT useQrCodeUrl");
            useQrCodeUrl = false; //we don't have a valid Url, fall back to traditional printing
        }

        LogHandler.d("[ThrMachineInfo.updateData()] bagSizes:" + appInitEntity.getBagSizes());
        if (appInitEntity.getBagSizes() != null && !appInitEntity.getBagSizes().isEmpty()) {
            // Null entries are dropped. A list that holds only nulls therefore leaves bagSizes
            // empty instead of falling back to the defaults.
            bagSizes = appInitEntity.getBagSizes().stream().filter(Objects::nonNull).map(String::valueOf).collect(Collectors.toList());
        } else {
            LogHandler.d("[ThrMachineInfo.updateData()] bagSizes fallback to default");
            bagSizes = new ArrayList<>(List.of("10", "20", "30"));
        }

        //fills the configured view languages with the translations retrieved from the backend
        AppConfigHandler.getInstance().getDevConfigEntity().getAppViewConfig().getViewLanguages().forEach(language -> {
            String lang = language.getLanguageCode().replace("-", "");
            if (messagesByLanguage.containsKey(lang)) {
                //this fills up the translation texts by reflection in set methods
                ReflectionTextMapper.applyMap(language.getLanguageContent().getStatusTitleText(), messagesByLanguage.get(lang));
                ReflectionTextMapper.applyMap(language.getLanguageContent().getStatusContentText(), messagesByLanguage.get(lang));
                ReflectionTextMapper.applyMap(language.getLanguageContent().getLoginType(), messagesByLanguage.get(lang));
                ReflectionTextMapper.applyMap(language.getLanguageContent(), messagesByLanguage.get(lang));
            }
        });

        // A null flag counts as off.
        isVerboseLoggingEnabled = Boolean.TRUE.equals(appInitEntity.getVerboseLogging());
        LogHandler.d("[ThrMachineInfo.updateData()] verboseLogging: " + isVerboseLoggingEnabled);

        // Apply per-machine Keycloak credentials from rvmInit.
        KeycloakTokenHandler.getInstance().configure(appInitEntity.getKeycloakConfig());

        LogHandler.d("[ThrMachineInfo.updateData()] ---- FINISHED update data");
    }

    /**
     * These flags are volatile so that writes from one thread are seen by readers on other
     * threads.
     */
    public static volatile boolean ignoreEye2 = false;

    public static volatile boolean ignoreBinLeft  = false;

    public static volatile boolean ignoreBinRight = false;

    public static String T_CLEAN_DIALOG_STEP1_TITLE            = "CLEAN_DIALOG_STEP1_TITLE";
    public static String T_CLEAN_DIALOG_STEP2_TITLE            = "CLEAN_DIALOG_STEP2_TITLE";
    public static String T_CLEAN_DIALOG_STEP3_TITLE            = "CLEAN_DIALOG_STEP3_TITLE";
}
