/*
 * Holds the default on-screen wording, button labels and countdown values for each page of a
 * container-return and refund screen flow, with one static nested class per page. Lombok generates
 * a getter and setter for every field, so any default can be read or replaced on an instance.
 * Pages that group several variants build those sub-objects in their constructors, so the getters
 * return populated objects with defaults rather than null. Each page instance is independent, and
 * changing one page's text does not touch another's.
 */
package com.torlarex.data.entity;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * The outer class declares no fields, so these Lombok annotations generate no accessors here; they
 * take effect only on the nested classes, which carry their own.
 */
@Getter
@Setter
public final class SingaporeViewText {

    /**
     * The private constructor blocks creating the holder itself; the nested classes are static, so
     * they are created directly, e.g. new SingaporeViewText.WelcomePage().
     */
    private SingaporeViewText() {
    }

    @Getter
    @Setter
    public static class WelcomePage{

        private Normal normal;
        private Overflow overflow;

        @Getter
        @Setter
        public static class Normal{

            private String startButton = "START";
        }

        @Getter
        @Setter
        public static class Overflow{

            /**
             * The \n breaks fix where the message wraps on screen, and the text ends with a colon
             * so it reads as a lead-in to a QR code shown after it.
             */
            private String text  = "Machine is almost full.\n" +
                    "If the bin becomes full during your return,\n" +
                    "please end transaction.\n" +
                    "Find another machine at https://recycling-info.example/\n" +
                    "or scan QR code:";
        }

        /**
         * Builds both variants up front so getNormal() and getOverflow() return objects holding
         * defaults; they become null only if a setter is given null.
         */
        public WelcomePage(){
            normal = new Normal();
            overflow = new Overflow();
        }

    }

    @Getter
    @Setter
    public static class PostingPage{

        private String text = "Please continue";

        private Status status;

        @Getter
        @Setter
        public static class Status {

            private String text1 = "PROCESSING";

            private String text2 = "READY";

        }

        /**
         * The constructor fills this from defaultTypes(); the setter replaces the whole list
         * rather than merging into it.
         */
        private List<TypeListItem> typeList;

        @Getter
        @Setter
        public static class TypeListItem{

            /**
             * A short code string paired with a display label, e.g. "01" with "Bottle".
             */
            private String code;

            private String text;
            /**
             * Leaves code and text null, so an item built this way needs its setters called before
             * it has anything to show.
             */
            public TypeListItem(){

            }
            public TypeListItem(String code, String text){
                this.code = code;
                this.text = text;
            }
        }

        private String backButton = "BACK";

        private String amountButton = "REFUND:";

        private String confirmButton = "TAP FOR REFUND";

        /**
         * Countdown defaults differ by page: 60 here, 30 on the processing page, 5 on the success
         * and invalid-scan pages.
         */
        private int countdown = 60;
        public PostingPage(){
            typeList = defaultTypes();

            status = new PostingPage.Status();

        }

        /**
         * Builds a new ArrayList on each call, so every PostingPage gets its own two-item list,
         * codes "01" and "02", and adding to one page's list leaves other pages unchanged.
         */
        private static List<TypeListItem> defaultTypes() {
            List<TypeListItem> list = new ArrayList<>();
            list.add(new TypeListItem("01", "Bottle"));
            list.add(new TypeListItem("02", "Can"));
            return list;
        }

    }

    @Getter
    @Setter
    public static class PaymentGuidancePage{

        /**
         * Because the field name is upper case, Lombok names its accessors getDBS() and setDBS().
         */
        private Dbs DBS;

        @Getter
        @Setter
        public static class Dbs{

            /**
             * The four texts are numbered guidance steps, each split with \n into short lines for
             * a narrow layout.
             */
            private String text1  = "Open your DBS\n" +
                    "PayLah! App on\n" +
                    "your mobile\n" +
                    "phone";

            private String text2  = "On the\n" +
                    "PayLah!\n" +
                    "Homepage,\n" +
                    "tap on MyQR\n";

            private String text3  = "Your QR\n" +
                    "code will be\n" +
                    "displayed\n";

            private String text4  = "Scan your QR\n" +
                    "code via the\n" +
                    "scanner\n" +
                    "below\n";
        }

        private Ezlink ezlink;

        @Getter
        @Setter
        public static class Ezlink{

            private String text  = "Place your EZ-Link Card on the card\n" +
                    "holder on the right of the screen";
        }

        private String backButton = "BACK";

        private int countdown = 60;

        public PaymentGuidancePage(){
            DBS = new Dbs();
            ezlink = new Ezlink();
        }

    }

    @Getter
    @Setter
    public static class PaymentInfoPage{

        /**
         * These labels end in ": " so a value placed straight after them reads as label and value,
         * e.g. "Total refund: " followed by an amount.
         */
        private String text1  = "Date & Time: ";

        private String text2  = "Last 4-digit of mobile: ";

        private String text3  = "Total refund: ";

        private String backButton = "BACK";

        private String confirmButton = "CONFIRM";

        private int countdown = 60;

        public PaymentInfoPage(){
        }
    }


    @Getter
    @Setter
    public static class PaymentProcessingPage{

        private String text1 = "Date & Time: ";

        private String text2 = "Total refund: ";

        private String text3 = "Transaction ID: ";

        private int countdown = 30;

        public PaymentProcessingPage(){
        }
    }


    @Getter
    @Setter
    public static class TransactionSuccessPage{

        private String text1 = "Date & Time: ";

        private String text2 = "Total refund: ";

        private String text3 = "Transaction ID: ";

        private String text4 = "Thank you for recycling!";

        private String endButton = "END";

        private int countdown = 5;

        public TransactionSuccessPage(){
        }
    }

    @Getter
    @Setter
    public static class FaultPage{

        /**
         * The fault variants are separate sub-objects built in the constructor, while the back,
         * end, refund and print button labels sit at page level and are shared by all three.
         */
        private NoActivityDetected noActivityDetected;

        @Getter
        @Setter
        public static class NoActivityDetected{

            private String title  = "No activity detected.\n" +
                    "Refund will be forfeited in 30 seconds.\n\n" +
                    " Take a photo of this screen, call 6000 0001 \n" +
                    " or email hi@recycling-info.example \n" +
                    " to request a manual refund.";

            /**
             * text1, text2 and text3 differ only in which button the prompt names, REFUND, END or
             * both, so whichever fits the buttons on screen can be shown.
             */
            private String text1  = "Insert a container to continue, or tap REFUND to\n" +
                    "complete your return.";

            private String text2  = "Insert a container to continue, or tap END to\n" +
                    "complete your return.";

            private String text3  = "Tap REFUND to complete your return.";

            private int countdown = 30;
        }

        private RefundCannotProcessed refundCannotProcessed;

        @Getter
        @Setter
        public static class RefundCannotProcessed{

            private String title  = "We’re sorry, refund cannot be processed at\n" +
                    "this time.";

            private String text1  = "Please print service ticket for manual refund.";

            private String text2  = "";

            private int countdown = 30;
        }

        private Block block;

        @Getter
        @Setter
        public static class Block{

            private String title  = "We’re sorry, machine is jammed.\n" +
                    "Claim refund now.";

            private String text1  = "Transaction ID: ";

            private String text2  = "Date & Time:";

            private String text3  = "Please record or take photo of transaction ID.\n" +
                    "Email [email address] or call +65 6000 0002 for help";

            private int countdown = 60;
        }

        private String backButton = "BACK";

        private String endButton = "END";

        private String amountButton = "REFUND: ";

        private String printButton = "PRINT TICKET";

        public FaultPage(){
            noActivityDetected = new NoActivityDetected();
            refundCannotProcessed = new RefundCannotProcessed();
            block = new Block();
        }
    }


    @Getter
    @Setter
    public static class InvalidScanningPage{

        /**
         * One NotEligible type serves three cases, but the constructor gives each its own
         * instance, so all start with the same wording and can then be changed independently.
         */
        private NotEligible containerNotEligible;

        private NotEligible barcodeUnreadable;

        private NotEligible objectInvalid;

        @Getter
        @Setter
        public static class NotEligible{

            private String title  = "We’re sorry, this container is not eligible";

            /**
             * The two prompts differ only in the button named, END or BACK.
             */
            private String text1  = "Remove and insert another container\n" +
                    ",or tap “END”.";

            private String text2  = "Remove and insert another container\n" +
                    ",or tap “BACK”.";
        }

        private String backButton = "BACK";

        private String endButton = "END";

        private String amountButton = "REFUND: ";

        private int countdown = 5;

        public InvalidScanningPage(){
            containerNotEligible = new NotEligible();
            barcodeUnreadable = new NotEligible();
            objectInvalid = new NotEligible();
        }
    }

    @Getter
    @Setter
    public static class NetworkDisconnectionPage{

        /**
         * With no constructor declared, Java supplies a default one, and the field initializers
         * set every default.
         */
        private String title  = "We’re sorry, refund mode is temporarily unavailable";

        private String text  = "Please change refund mode \n" +
                "or print ticket for manual refund.";

        private String printButton = "PRINT TICKET";

        private String selectPaymentMethodButton = "CHANGE MODE";

        private int countdown = 60;


    }

    @Getter
    @Setter
    public static class PrinterFaultPage{

        private String title  = "We’re sorry, printer is temporarily unavailable.";

        private String text1  = "Transaction ID: ";

        private String text2  = "Refund Amount: ";

        private String text3  = "Date & Time: ";

        private String text4  = "Please record or take photo of the transaction ID and call \n" +
                "+65 6000 0001 for manual refund.";

        private int countdown = 60;

    }

    @Getter
    @Setter
    public static class DeviceSelfTestPage {

        private String text = "";

        public DeviceSelfTestPage() {
        }
    }

    @Getter
    @Setter
    public static class EmergencyPage{

        /**
         * EmergencyPage.Message and the unqualified Message name the same nested type; all six
         * fields hold separate instances built in the constructor.
         */
        private EmergencyPage.Message machineFull;

        private EmergencyPage.Message machineJammed;


        private Message allModesUnavailable;

        private Message softwareUpdate;

        private Message networkDown;

        private Message fault;

        @Getter
        @Setter
        public static class Message {
            /**
             * Every Message starts with this same title and text, so the six emergency cases look
             * alike until a setter gives one its own wording.
             */
            private String title  = "We’re sorry, machine is temporarily unavailable.";

            private String text  = "Please visit https://recycling-info.example/ to find another\n" +
                    "machine or scan QR code:";

        }

        public EmergencyPage(){
            machineFull = new Message();
            machineJammed = new Message();
            allModesUnavailable = new Message();
            softwareUpdate = new Message();
            networkDown = new Message();
            fault = new Message();
        }
    }


    @Getter
    @Setter
    public static class SelectPaymentMethodPage {

        /**
         * The multiple-choice text has a refund line plus a prompt; the single-choice text has
         * only a prompt, so the two layouts need different fields.
         */
        private MultipleChoiceText multipleChoiceText;

        @Getter
        @Setter
        public static class MultipleChoiceText{

            private String text1  = "Your refund is: ";

            private String text2  = "Choose refund mode";
        }


        private SingleChoiceText singleChoiceText;

        @Getter
        @Setter
        public static class SingleChoiceText{

            private String text   = "Select refund mode.";
        }


        private PaymentModel paymentModel;


        @Getter
        @Setter
        public static class PaymentModel{

            /**
             * As on the guidance page, the upper-case field name gives Lombok accessors named
             * getDBS() and setDBS().
             */
            private Dbs DBS;


            @Getter
            @Setter
            public static class Dbs{

                private String pic    = "";

                private String text   = "Have DBS\n" +
                        " PayLah!\n" +
                        " mobile app\n"+
                        " ready";
            }


            private Ezlink ezlink;


            @Getter
            @Setter
            public static class Ezlink{

                private String pic    = "";

                private String text   = "Have EZ-\n" +
                        "Link card\n"+
                        " ready";
            }

            /**
             * Creates both payment options so the getters return populated objects with default
             * text.
             */
            public PaymentModel(){
                DBS = new Dbs();
                ezlink = new Ezlink();
            }
        }

        private String backButton = "BACK";

        private String printButton = "PRINT TICKET";

        private int countdown = 60;

        /**
         * Builds all three sub-objects so that nested access such as getPaymentModel().getEzlink()
         * works on a fresh page.
         */
        public SelectPaymentMethodPage(){
            multipleChoiceText = new MultipleChoiceText();
            singleChoiceText = new SingleChoiceText();
            paymentModel = new PaymentModel();
        }
    }


    @Getter
    @Setter
    public static class GettingReadyPage {

        /**
         * No constructor is declared, so the default one applies, and the field initializers
         * supply both texts.
         */
        private String title  = "We are getting ready!";

        private String text  = "This return point will be available from 1 April 2026.\n For more info, visit https://recycling-info.example/ or scan QR code";

    }
}
