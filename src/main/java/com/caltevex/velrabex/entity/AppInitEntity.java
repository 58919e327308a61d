/*
 * Holds the configuration the app receives at startup, with Gson @SerializedName annotations
 * mapping JSON keys that differ from field names. When Gson builds it through the implicit no-arg
 * constructor, the field initializers run, so a key missing from the JSON keeps its default. The
 * nested RabbitMqConfig and KeycloakConfig each decide through isUsable whether enough was
 * supplied to connect, AppInitSettings carries further optional settings, and BarcodeType fixes
 * the accepted barcode kinds. Getters hand back the stored objects themselves.
 */
package com.caltevex.velrabex.entity;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppInitEntity {
    private KeycloakConfig keycloakConfig;
    @SerializedName("rabbitMqConfig")
    private RabbitMqConfig rabbitmqConfig;
    private Integer maxVoucherContainer;
    private Integer maxBarcodeContainer;
    private Integer maxRejectedContainer;
    private Integer maxFraudAttempts;
    /**
     * This ratio and the next keep these defaults unless the init data or a setter replaces them.
     */
    private Double aiHeightRatio = 0.299;
    private Double aiWidthRatio = 0.287;
    private Boolean verboseLogging = true;
    private Integer weightCorrection = 0;
    private Boolean isActive = false;
    private Boolean showInitDialog = true;
    private Boolean showInfoOverlay = true;
    private Boolean showConfirmStartDialog = true;
    private String operatorNumber;
    private String vendorNumber;
    /**
     * Package-private, unlike the other fields. It starts as DEFAULT, so an absent key leaves it
     * at DEFAULT.
     */
    BarcodeType barcodeType = BarcodeType.DEFAULT;
    private String paymentTerminalId = "";
    private String payoutUrl = "";

    @SerializedName("bagsizes")
    private List<Integer> bagSizes = new ArrayList<>();
    /**
     * Starts empty, so a lookup with a missing key returns null instead of failing on a null map.
     */
    private Map<String, Map<String, String>> messageLangMap = new HashMap<>();
    private AppInitSettings settingsMap = new AppInitSettings();

    public void setAiHeightRatio(Double aiHeightRatio) {
        this.aiHeightRatio = aiHeightRatio;
    }

    public void setAiWidthRatio(Double aiWidthRatio) {
        this.aiWidthRatio = aiWidthRatio;
    }

    /**
     * Stores the given list itself, so later changes by the caller show through getBagSizes; null
     * is accepted.
     */
    public void setBagSizes(List<Integer> bagSizes) {
        this.bagSizes = bagSizes;
    }

    public void setBarcodeType(BarcodeType barcodeType) {
        this.barcodeType = barcodeType;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public void setKeycloakConfig(KeycloakConfig keycloakConfig) {
        this.keycloakConfig = keycloakConfig;
    }

    public void setMaxBarcodeContainer(Integer maxBarcodeContainer) {
        this.maxBarcodeContainer = maxBarcodeContainer;
    }

    public void setMaxFraudAttempts(Integer maxFraudAttempts) {
        this.maxFraudAttempts = maxFraudAttempts;
    }

    public void setMaxRejectedContainer(Integer maxRejectedContainer) {
        this.maxRejectedContainer = maxRejectedContainer;
    }

    public void setMaxVoucherContainer(Integer maxVoucherContainer) {
        this.maxVoucherContainer = maxVoucherContainer;
    }

    public void setMessageLangMap(Map<String, Map<String, String>> messageLangMap) {
        this.messageLangMap = messageLangMap;
    }

    public void setOperatorNumber(String operatorNumber) {
        this.operatorNumber = operatorNumber;
    }

    public void setPaymentTerminalId(String paymentTerminalId) {
        this.paymentTerminalId = paymentTerminalId;
    }

    public void setPayoutUrl(String payoutUrl) {
        this.payoutUrl = payoutUrl;
    }

    public void setSettingsMap(AppInitSettings settingsMap) {
        this.settingsMap = settingsMap;
    }

    public void setShowConfirmStartDialog(Boolean showConfirmStartDialog) {
        this.showConfirmStartDialog = showConfirmStartDialog;
    }

    public void setShowInfoOverlay(Boolean showInfoOverlay) {
        this.showInfoOverlay = showInfoOverlay;
    }

    public void setShowInitDialog(Boolean showInitDialog) {
        this.showInitDialog = showInitDialog;
    }

    public void setVendorNumber(String vendorNumber) {
        this.vendorNumber = vendorNumber;
    }

    public void setVerboseLogging(Boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }

    public void setWeightCorrection(Integer weightCorrection) {
        this.weightCorrection = weightCorrection;
    }

    public Integer getMaxVoucherContainer() {
        return maxVoucherContainer;
    }

    public Integer getMaxBarcodeContainer() {
        return maxBarcodeContainer;
    }

    public Integer getMaxRejectedContainer() {
        return maxRejectedContainer;
    }

    public Integer getMaxFraudAttempts() {
        return maxFraudAttempts;
    }

    public Double getAiHeightRatio() {
        return aiHeightRatio;
    }

    public Double getAiWidthRatio() {
        return aiWidthRatio;
    }

    public Boolean getVerboseLogging() {
        return verboseLogging;
    }

    public Integer getWeightCorrection() {
        return weightCorrection;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public Boolean getShowInitDialog() {
        return showInitDialog;
    }

    public Boolean getShowInfoOverlay() {
        return showInfoOverlay;
    }

    public Boolean getShowConfirmStartDialog() {
        return showConfirmStartDialog;
    }

    public BarcodeType getBarcodeType() {
        return barcodeType;
    }

    public String getPaymentTerminalId() {
        return paymentTerminalId;
    }

    public String getPayoutUrl() {
        return payoutUrl;
    }

    public String getOperatorNumber() {
        return operatorNumber;
    }

    public String getVendorNumber() {
        return vendorNumber;
    }

    /**
     * Returns the stored list itself, so changes by the caller alter this entity's state.
     */
    public List<Integer> getBagSizes() {
        return bagSizes;
    }

    public Map<String, Map<String, String>> getMessageLangMap() {
        return messageLangMap;
    }

    public AppInitSettings getSettingsMap() {
        return settingsMap;
    }

    public KeycloakConfig getKeycloakConfig() {
        return keycloakConfig;
    }

    public RabbitMqConfig getRabbitmqConfig() {
        return rabbitmqConfig;
    }

    /**
     * RabbitMQ downlink offered by rvmInit: the broker and the queue of this machine. The broker
     * login is the Keycloak access token.
     */
    public static class RabbitMqConfig {
        private Boolean enabled = false;
        private String host;
        private Integer port;
        private String virtualHost;
        private String queue;
        private Boolean tls = false;

        /**
         * Treats a null flag the same as false.
         */
        public boolean isEnabled() {
            return Boolean.TRUE.equals(enabled);
        }

        public String getHost() {
            return host;
        }

        public int portOrDefault() {
            // Example: with no port and tls true this returns 5671, and with tls false or null it
            // returns 5672, the usual AMQPS and AMQP ports. Any configured port wins.
            return port != null ? port : (isTls() ? 5671 : 5672);
        }

        public String virtualHostOrDefault() {
            // Only null or "" fall back to "/", the default virtual host; a string of spaces is
            // returned as it stands.
            return virtualHost == null || virtualHost.isEmpty() ? "/" : virtualHost;
        }

        public String getQueue() {
            return queue;
        }

        public boolean isTls() {
            return Boolean.TRUE.equals(tls);
        }

        /** Enabled, with a host and a queue. */
        public boolean isUsable() {
            // Unlike KeycloakConfig.isUsable, host and queue are not trimmed, so values of only
            // spaces pass. Port and virtual host are not checked here because their OrDefault
            // methods fill any gap.
            return isEnabled() && host != null && !host.isEmpty() && queue != null && !queue.isEmpty();
        }
    }

    /**
     * Client credentials and endpoint data for a Keycloak client; only isUsable interprets them
     * together.
     */
    public static class KeycloakConfig {
        private String serverUrl;
        private String realm;
        private String clientId;
        private String clientSecret;
        private String scope;
        private String tokenEndpoint;
        private Boolean enabled = false;

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        public void setClientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
        }

        public void setEnabled(Boolean enabled) {
            this.enabled = enabled;
        }

        public void setRealm(String realm) {
            this.realm = realm;
        }

        public void setScope(String scope) {
            this.scope = scope;
        }

        public void setServerUrl(String serverUrl) {
            this.serverUrl = serverUrl;
        }

        public void setTokenEndpoint(String tokenEndpoint) {
            this.tokenEndpoint = tokenEndpoint;
        }

        /**
         * May return null, while isUsable treats null as disabled.
         */
        public Boolean getEnabled() {
            return enabled;
        }

        public String getServerUrl() {
            return serverUrl;
        }

        public String getRealm() {
            return realm;
        }

        public String getClientId() {
            return clientId;
        }

        public String getClientSecret() {
            return clientSecret;
        }

        public String getScope() {
            return scope;
        }

        public String getTokenEndpoint() {
            return tokenEndpoint;
        }

        public boolean isUsable() {
            // Both credentials must be non-blank after trimming. Scope is never checked, so it may
            // be absent.
            boolean hasCredentials = notEmpty(clientId) && notEmpty(clientSecret);
            // Either a full tokenEndpoint or the serverUrl plus realm pair suffices. With
            // serverUrl set, realm blank and no tokenEndpoint, this is false.
            boolean hasEndpoint = notEmpty(tokenEndpoint) || (notEmpty(serverUrl) && notEmpty(realm));
            // Example: enabled true, clientId and clientSecret set and only tokenEndpoint given
            // returns true. The same with enabled null returns false.
            return Boolean.TRUE.equals(enabled) && hasCredentials && hasEndpoint;
        }

        private static boolean notEmpty(String value) {
            // Whitespace-only counts as empty. Null is checked first, so trim never runs on null.
            return value != null && !value.trim().isEmpty();
        }
    }

    /**
     * Holds three separate URL strings and the settings below; any of them may be null when the
     * init data omits it.
     */
    public static class AppInitSettings {
        private String cleanStep1Url;
        private String cleanStep2Url;
        private String cleanStep3Url;
        private String brandingName;
        /**
         * These two flags start false, and their is-methods also turn a null into false.
         */
        private Boolean compactorMonitoringEnabled = false;
        private Boolean paymentTerminalReceiptDialogEnabled = false;
        /**
         * These five settings have getters but no setters, so only deserialization or reflection
         * fills them; each stays null when absent.
         */
        private String okRandomizingKey;
        private String okContractorPrefix;
        private String okCollectionPointId;
        private String okDeviceId;
        private String okSecretKey;

        public String getBrandingName() {
            return brandingName;
        }

        public boolean isCompactorMonitoringEnabled() {
            return Boolean.TRUE.equals(compactorMonitoringEnabled);
        }

        public boolean isPaymentTerminalReceiptDialogEnabled() {
            return Boolean.TRUE.equals(paymentTerminalReceiptDialogEnabled);
        }

        public String getOkRandomizingKey() {
            return okRandomizingKey;
        }

        public String getOkContractorPrefix() {
            return okContractorPrefix;
        }

        public String getOkCollectionPointId() {
            return okCollectionPointId;
        }

        public String getOkDeviceId() {
            return okDeviceId;
        }

        public String getOkSecretKey() {
            return okSecretKey;
        }

        public void setCleanStep1Url(String cleanStep1Url) {
            this.cleanStep1Url = cleanStep1Url;
        }

        public void setCleanStep2Url(String cleanStep2Url) {
            this.cleanStep2Url = cleanStep2Url;
        }

        public void setCleanStep3Url(String cleanStep3Url) {
            this.cleanStep3Url = cleanStep3Url;
        }

        public String getCleanStep1Url() {
            return cleanStep1Url;
        }

        public String getCleanStep2Url() {
            return cleanStep2Url;
        }

        public String getCleanStep3Url() {
            return cleanStep3Url;
        }
    }

    /**
     * Constants without an annotation match JSON strings equal to their names.
     */
    public enum BarcodeType {
        DEFAULT,
        QR_VOUCHER_URL,
        CODE_128_VOUCHER_ID,
        /**
         * The JSON carries this value with hyphens, which a Java constant name cannot hold, so the
         * annotation maps it.
         */
        @SerializedName("MG-EAN128-OV-001")
        MG_EAN128_OV_001,
        @SerializedName("MG-EAN128-OV-002")
        MG_EAN128_OV_002
    }
}
