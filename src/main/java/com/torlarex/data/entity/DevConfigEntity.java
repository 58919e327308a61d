package com.torlarex.data.entity;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The machine template the own cloud serves (read from its JSON): hardware settings, the
 * third-party server, bins, screens, the voucher template. Flags are the strings "y" and "n".
 */
@Getter
@Setter
public class DevConfigEntity {

    private String version;
    private String timeZone;
    private String appFunction;
    private CurrencySymbol currencySymbol;
    private AmountDisplayTypeEntity amountDisplayType;
    private HardwareSetting hardwareSetting;
    private ThirdPartyApiServer thirdPartyApiServer;
    private CleanerSetting cleanerSetting;
    private List<DeviceBoxType> deviceBoxType;
    private AppViewConfig appViewConfig;
    private PrintTicketConfigEntity printVoucherTemplate;

    @Getter
    @Setter
    public static class CurrencySymbol {
        private String currency;
    }

    @Getter
    @Setter
    public static class AmountDisplayTypeEntity {
        private String DSR;
    }

    @Getter
    @Setter
    public static class HardwareSetting {
        private String imageUpload;
        private String motorPosition;
        private Integer startingSpeedOfMotor;
        private Integer speedAfterMotorStartup;
        private String controlBoardSerialPort;
        private String barCordScanBoardSerialPort;
        private String the2thBarCordScanBoardSerialPort;
        private String metalDetectorBoardSerialPort;
        private String paymentTerminalBoardSerialPort;
        private String playAudioFile;
        private String playAudioStartTime;
        private String playAudioEndTime;
        private Integer voucherStockLowWater;
        private String operatorLoginPassword;
        private String printTicketQrCode;
        private String barcodeDatabaseVerification;
        private String printerModel;
        private String printer;
        private Integer weightThresholdSetting;
        private String transmission;
        private String aiRecognition;
        private String qrCodeScanner;
        private String userOperationDurationSetting;
        private String currentDetection;
        private String fraudHandling;
        private String opticalEyeDetection;
        private String fraudAssessment;
        private Integer fraudTimeout;
        private String vlmFraud;
        private String delayedClosingTime;
        private String checkBlockedDoor;
        private String weighingCell;
        private String flatteningMechanism;
        private Integer phoneNumberLengthSetting;
        private String monitoringModel;
        private Double aiHeightRatio;
        private Double aiWidthRatio;
        private Integer aiHeightOffset;
        private Integer aiWidthOffset;
        private Integer nonMetallicWeightOffset;
        private Integer metalWeightOffset;
        private String aiSizeCheck;
        private String aiCapcheck;
        private String multithreading;
        private String displayCompletionButton;
        private String[] EANCodeType;
        private String[] detectionMaterial;
        private String[] checkCapacity;
        private String uniqueDMCode;
        private String fullMatchDMCode;
        private String matchMultipleDigits;
        private Integer scannerNumbers;
        private String displayBarcode;
        private String displayWeight;
        private String displayCPUUsage;
        private String maximumDeliveryCount;
        private String maximumRejectionCount;
        private String errorMessageDisplayDuration;
        private String startOrderRecord;
        private String isFraudPrint;
        private String logRetentionTime;
        private String logReportStatus;
        private String timeInterval;
        private String timeOffset;
        private String verboseLogging;
        private String currentLog;
        private String rangingInterval;
    }

    @Getter
    @Setter
    public static class ThirdPartyApiServer {
        private String serverDomain;
        private String thirdServerStatus;
        private String tomrobotsServerStatus;
        private String serverConnectionMethod;
        private String imageServer;
    }

    @Getter
    @Setter
    public static class CleanerSetting {
        private String cleanerPassword;
        private String cleanStep1Url;
        private String cleanStep2Url;
        private String cleanStep3Url;
    }

    @Getter
    @Setter
    public static class DeviceBoxType {
        private String boxCode;
        private Integer probeHeight;
        private Integer boxHeight;
        private Integer fillValue;
        private Integer currentCapacity;
        private Boolean isFull;
        private String compressSwitch;
        private List<TypeList> typeList;

        @Getter
        @Setter
        public static class TypeList {
            private String code;
            private String name;
            private Integer price;
        }
    }

    @Getter
    @Setter
    public static class AppViewConfig {
        private List<ViewLanguages> viewLanguages;
        private ViewPicture viewPictureAsSingapore;

        @Getter
        @Setter
        public static class ViewPicture {
            private String logo;
            private String paymentMethodLogo;
            private String webSiteQrcode;
            private String DBS;
            private String ezlink;
        }

        @Getter
        @Setter
        public static class ViewLanguages {
            private String languageCode;
            private String languageName;
            private com.google.gson.JsonObject languageContent;
        }
    }
}
