/*
 * Models the machine configuration as a tree of plain holder classes. The outer class keeps the
 * top-level values and one reference per settings group, and each static nested class holds one
 * group, down to per-language texts and sounds. Lombok generates a getter and setter for every
 * field, so hasSortOrder is the only logic. Most numbers are boxed and stay null when a value is
 * absent, while the two motor speeds are primitive ints that read 0 instead. Two parts,
 * viewPicture and recyclingType, stay as Gson JsonObject trees whose keys this class does not fix.
 */
package caltevex.velrabex.base.entity;

import com.google.gson.JsonObject;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The machine configuration the own backend serves (server_config.txt keeps the last one): its
 * version and functions, hardware settings, third-party server, bins and their rubbish types,
 * screen texts and sounds per language. Flags are the strings "y"/"n" (or "open").
 */
@Getter
@Setter
public class DevConfigEntity {

    /**
     * Kept as text, so comparing two versions here compares strings unless a reader parses them.
     */
    private String version;
    private String timeZone;
    /** Comma-separated functions of the app. */
    private String appFunction;
    private CurrencySymbol currencySymbol;
    private AmountDisplayTypeEntity amountDisplayType;
    private HardwareSetting hardwareSetting;
    private ThirdPartyApiServer thirdPartyApiServer;
    private CleanerSetting cleanerSetting;
    private CarbonWallet carbonWallet;
    private StorageTiering storageTiering;
    /**
     * null when the configuration lists no bins; each entry pairs one bin code with the rubbish
     * types that bin takes.
     */
    private List<DeviceBoxType> deviceBoxType;
    private AppViewConfig appViewConfig;

    /** The currency the screens show amounts in. */
    @Getter
    @Setter
    public static class CurrencySymbol {
        private String currency;
    }

    /** Which amounts the receipt shows ("y"/"n"). */
    @Getter
    @Setter
    public static class AmountDisplayTypeEntity {
        /**
         * Lombok names the accessors getDSR and setDSR after this upper-case field name.
         */
        private String DSR;
        private String points;
    }

    @Getter
    @Setter
    public static class HardwareSetting {
        private String imageUpload;
        private String motorPosition;
        /** 0 when the configuration has none (its readers fall back then). */
        private int startingSpeedOfMotor;
        /**
         * Also a primitive int, so a missing value reads as 0 rather than null.
         */
        private int speedAfterMotorStartup;
        private String controlBoardSerialPort;
        private String barCordScanBoardSerialPort;
        private String the2thBarCordScanBoardSerialPort;
        private String metalDetectorBoardSerialPort;
        private String paymentTerminalBoardSerialPort;
        private String playAudioFile;
        private String playAudioStartTime;
        private String playAudioEndTime;
        private String operatorLoginPassword;
        private String barcodeDatabaseVerification;
        private String printerModel;
        private String printer;
        /**
         * Boxed: null when absent, and unboxing a null into an int throws NullPointerException.
         */
        private Integer weightThresholdSetting;
        private String aiRecognition;
        private String qrCodeScanner;
        private String userOperationDurationSetting;
        private String currentDetection;
        private String opticalEyeDetection;
        private String fraudAssessment;
        private String delayedClosingTime;
        private String checkBlockedDoor;
        private String weighingCell;
        /**
         * Boxed like weightThresholdSetting, so it is also null when absent.
         */
        private Integer phoneNumberLengthSetting;
        private String monitoringModel;
        /**
         * Ratios are boxed Doubles and null when absent; they must be unboxed before any
         * arithmetic with a size.
         */
        private Double aiHeightRatio;
        private Double aiWidthRatio;
        private String multithreading;
        private String displayCompletionButton;
        /**
         * Lombok's getter hands out this array itself, so changing its elements changes the
         * configuration held here; the accessor is named getEANCodeType.
         */
        private String[] EANCodeType;
        private String[] detectionMaterial;
        /**
         * Boxed count, null when absent.
         */
        private Integer scannerNumbers;
        private String displayBarcode;
        private String displayWeight;
        private String displayCPUUsage;
        /**
         * These counts and durations are held as text, so any numeric use needs parsing, and a
         * non-numeric text makes Integer.parseInt throw NumberFormatException.
         */
        private String maximumDeliveryCount;
        private String maximumRejectionCount;
        private String errorMessageDisplayDuration;
        private String logRetentionTime;
        private String rangingInterval;
    }

    @Getter
    @Setter
    public static class ThirdPartyApiServer {
        private String serverDomain;
        /**
         * The two server status flags are strings like the other flags, not booleans.
         */
        private String thirdServerStatus;
        private String tomrobotsServerStatus;
        private String serverConnectionMethod;
    }

    @Getter
    @Setter
    public static class CleanerSetting {
        private String cleanerPassword;
        /**
         * Each cleaning step has its own field, so one more step would need one more field here.
         */
        private String cleanStep1Url;
        private String cleanStep2Url;
        private String cleanStep3Url;
    }

    @Getter
    @Setter
    public static class CarbonWallet {
        private String status;
        private String campaignId;
        private String walletLogo;
    }

    /** Whether the media of accepted attempts are kept (else purged). */
    @Getter
    @Setter
    public static class StorageTiering {
        /**
         * Boxed, so it can be null as well as true or false; unboxing a null into a boolean throws
         * NullPointerException.
         */
        private Boolean keepAcceptedAttemptMedia;
    }

    @Getter
    @Setter
    public static class DeviceBoxType {
        private String boxCode;
        /**
         * Heights are boxed and carry no unit in this class; either one is null when absent.
         */
        private Integer probeHeight;
        private Integer boxHeight;
        /** Fill limit in percent. */
        private Integer fillValue;
        /**
         * null when absent.
         */
        private List<TypeList> typeList;

        /**
         * One rubbish type a bin takes; with the price in cents, a price of 25 stands for 0.25 of
         * the configured currency.
         */
        @Getter
        @Setter
        public static class TypeList {
            private String code;
            private String name;
            /** Price in cents. */
            private Integer price;
        }
    }

    @Getter
    @Setter
    public static class AppViewConfig {
        /**
         * One entry per language the screens offer; an entry may carry a sortOrder.
         */
        private List<ViewLanguages> viewLanguages;
        /**
         * An untyped JsonObject, so its keys are read by name at use, and JsonObject.get returns
         * null for a key that is not there.
         */
        private JsonObject viewPicture;

        @Getter
        @Setter
        public static class ViewLanguages {
            private String languageCode;
            private String languageName;
            private String logo;
            /**
             * Boxed so that an absent order is null; call hasSortOrder before unboxing it.
             */
            private Integer sortOrder;
            private LanguageContent languageContent;

            /**
             * True for any non-null order, including 0 or a negative number; while it is false,
             * unboxing getSortOrder into an int throws NullPointerException.
             */
            public boolean hasSortOrder() {
                return sortOrder != null;
            }

            @Getter
            @Setter
            public static class LanguageContent {
                /**
                 * Single texts of the service screen; the per-state titles, texts and sounds sit
                 * in the nested groups below.
                 */
                private String serviceContentText;
                private String donationModel;
                private String printReceipts;
                private String swipeCard;
                private String finishButton;
                /**
                 * An untyped JsonObject like viewPicture, so the rubbish-type texts are keyed by
                 * name and not checked here.
                 */
                private JsonObject recyclingType;
                private LoginType loginType;
                private StatusTitleText statusTitleText;
                private StatusContentText statusContentText;
                private AudioUrl audioUrl;

                @Getter
                @Setter
                public static class LoginType {
                    private String qrCodeText;
                    private String mobileText;
                    private String anonyouslyText;
                }

                @Getter
                @Setter
                public static class StatusTitleText {
                    /**
                     * One title per state; the numbered variants such as fault2 exist only in
                     * StatusContentText and AudioUrl.
                     */
                    private String danger;
                    private String disabled;
                    private String fault;
                    private String full;
                    private String maintenance;
                    private String printing;
                    private String processing;
                    private String ready;
                    private String reject;
                    private String warning;
                    private String welcome;
                    private String wellDone;
                }

                @Getter
                @Setter
                public static class StatusContentText {
                    /**
                     * Has the same field names as AudioUrl, so a state key such as fault2 finds
                     * its text and its sound under one name.
                     */
                    private String danger1;
                    private String danger2;
                    private String disabled;
                    private String fault;
                    private String fault2;
                    private String fault3;
                    private String fault4;
                    private String full;
                    private String loading1;
                    private String loading2;
                    private String loading3;
                    private String loading4;
                    private String loading5;
                    private String loading6;
                    private String maintenance;
                    private String printing;
                    private String processing;
                    private String processing1;
                    private String processing2;
                    private String ready;
                    private String reject1;
                    private String reject10;
                    private String reject11;
                    private String reject12;
                    private String reject2;
                    private String reject3;
                    private String reject4;
                    private String reject5;
                    private String reject6;
                    private String reject8;
                    private String reject9;
                    private String warning;
                    private String warning4;
                    private String warning5;
                    private String warning6;
                    private String warning7;
                    private String warning8;
                    private String warning9;
                    private String welcome;
                    private String wellDone;
                }

                /** The sound of each state; only String fields (Mp4Downloader fetches each). */
                @Getter
                @Setter
                public static class AudioUrl {
                    /**
                     * Each field stays null when the configuration gives no sound for that state.
                     */
                    private String danger1;
                    private String danger2;
                    private String disabled;
                    private String fault;
                    private String fault2;
                    private String fault3;
                    private String fault4;
                    private String full;
                    private String loading1;
                    private String loading2;
                    private String loading3;
                    private String loading4;
                    private String loading5;
                    private String loading6;
                    private String maintenance;
                    private String printing;
                    private String processing;
                    private String processing1;
                    private String processing2;
                    private String ready;
                    private String reject1;
                    private String reject10;
                    private String reject11;
                    private String reject12;
                    private String reject2;
                    private String reject3;
                    private String reject4;
                    private String reject5;
                    private String reject6;
                    private String reject8;
                    private String reject9;
                    private String warning;
                    private String warning4;
                    private String warning5;
                    private String warning6;
                    private String warning7;
                    private String warning8;
                    private String warning9;
                    private String welcome;
                    private String wellDone;
                }
            }
        }
    }
}
