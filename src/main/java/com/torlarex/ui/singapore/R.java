package com.torlarex.ui.singapore;

public final class R {

    private R() {
    }

    public static final class animator {

        public static int button_press_feedback = 2130837504;

        private animator() {
        }
    }

    public static final class color {

        public static int sg_accent = 2131035420;
        public static int sg_frame_ad_background = 2131035421;
        public static int sg_frame_bar_background = 2131035422;

        private color() {
        }
    }

    public static final class drawable {

        public static int barcode_not_registered_icon = 2131165311;
        public static int bg_cctv_list = 2131165313;
        public static int bg_finish_order_guide = 2131165314;
        public static int bg_left_round = 2131165315;
        public static int bg_yellow_confirm_button = 2131165321;
        public static int bg_yellow_round_button = 2131165322;
        public static int bg_yellow_round_button_disable = 2131165323;
        public static int black_circle_bg = 2131165324;
        public static int btn_confirm_style = 2131165332;
        public static int btn_end_style = 2131165333;
        public static int btn_glow_bg = 2131165334;
        public static int btn_ready_style = 2131165341;
        public static int btn_reject_style = 2131165342;
        public static int btn_start_style = 2131165345;
        public static int left_black_right_transparent = 2131165383;
        public static int machine_unavailable_icon = 2131165396;
        public static int network_connection_lost_icon = 2131165447;
        public static int oval_black_bg = 2131165460;
        public static int pay_button_disable_new = 2131165461;
        public static int pay_button_new = 2131165462;
        public static int pay_tip_background = 2131165463;
        public static int pay_tip_button = 2131165464;
        public static int printer_jammed_icon = 2131165466;
        public static int processing = 2131165467;
        public static int processing_bg = 2131165468;
        public static int refund_mode_card = 2131165473;
        public static int ripple_key_press = 2131165475;
        public static int shape_white_radius = 2131165491;
        public static int step4_scanner = 2131165493;
        public static int welcome_screen_icon = 2131165508;

        private drawable() {
        }
    }

    public static final class id {

        public static int btTap = 2131296354;
        public static int btnEZlink = 2131296356;
        public static int btnPaylah = 2131296357;
        public static int clBottom = 2131296375;
        public static int clDepositInfoPanel = 2131296376;
        public static int clFooter = 2131296377;
        public static int clHeader = 2131296378;
        public static int cvEzlinkImage = 2131296491;
        public static int flAdvertising = 2131296547;
        public static int flContent = 2131296548;
        public static int fl_child_container = 2131296549;
        public static int ivBottle = 2131296602;
        public static int ivCans = 2131296604;
        public static int ivCompanyLogo = 2131296605;
        public static int ivEzlink = 2131296607;
        public static int ivLogo = 2131296609;
        public static int ivPaylah = 2131296610;
        public static int ivPaymentMethodLogo = 2131296611;
        public static int ivProcessing = 2131296612;
        public static int ivProcessingBG = 2131296613;
        public static int ivQRCode = 2131296614;
        public static int ivRejectIcon = 2131296616;
        public static int ivStatus = 2131296617;
        public static int ivWebSiteQrcode = 2131296618;
        public static int ivWelcome = 2131296619;
        public static int llBack = 2131296639;
        public static int llBottle = 2131296640;
        public static int llCans = 2131296641;
        public static int llCarbonWallet = 2131296642;
        public static int llCarbonWalletLogo = 2131296643;
        public static int llCenterLine = 2131296644;
        public static int llCentre = 2131296645;
        public static int llChangeMode = 2131296646;
        public static int llConfirm = 2131296647;
        public static int llConfirmInfo = 2131296648;
        public static int llConfirmPaylah = 2131296649;
        public static int llEZlink = 2131296651;
        public static int llEzlink = 2131296652;
        public static int llEzlinkContainer = 2131296653;
        public static int llEzlinkImage = 2131296654;
        public static int llFailedDetectItems = 2131296655;
        public static int llFinish = 2131296656;
        public static int llFinishOrderGuide = 2131296657;
        public static int llLanguages = 2131296658;
        public static int llLoading = 2131296659;
        public static int llMessageHint = 2131296660;
        public static int llPaylah = 2131296661;
        public static int llPaylahContainer = 2131296662;
        public static int llPrint = 2131296663;
        public static int llRVMData = 2131296664;
        public static int llRefundMode = 2131296665;
        public static int llReject = 2131296666;
        public static int llRejectTextBg = 2131296667;
        public static int llSecondTopInfo = 2131296668;
        public static int llTopInfo = 2131296670;
        public static int llVisitorLogin = 2131296671;
        public static int ll_reject = 2131296672;
        public static int ll_timer = 2131296673;
        public static int ll_type_root = 2131296674;
        public static int normalLayout = 2131296755;
        public static int pagViewStatus = 2131296784;
        public static int partEzlinkGuide = 2131296790;
        public static int partPaylahConfirm = 2131296791;
        public static int partPaylahGuide = 2131296792;
        public static int partPaylahLoading = 2131296793;
        public static int screenBlockedDoor = 2131296835;
        public static int screenDeposit = 2131296836;
        public static int screenFinish = 2131296837;
        public static int screenNoActivity = 2131296838;
        public static int screenNoActivity2 = 2131296839;
        public static int screenPayFailed = 2131296840;
        public static int screenPayFinish = 2131296841;
        public static int screenPayTip = 2131296842;
        public static int screenPrintError = 2131296843;
        public static int screenReject = 2131296844;
        public static int screenWelcome = 2131296845;
        public static int tvAdPlaceholder = 2131296961;
        public static int tvBack = 2131296964;
        public static int tvBin = 2131296967;
        public static int tvBottleInfo = 2131296968;
        public static int tvBottleWeight = 2131296969;
        public static int tvCans = 2131296970;
        public static int tvCansCount = 2131296971;
        public static int tvChangeMode = 2131296972;
        public static int tvCompanyName = 2131296973;
        public static int tvConfirm = 2131296974;
        public static int tvConfirmMoney = 2131296975;
        public static int tvConfirmMoneyTitle = 2131296976;
        public static int tvConfirmPhone = 2131296977;
        public static int tvConfirmTime = 2131296978;
        public static int tvConfirmTimeTitle = 2131296979;
        public static int tvDateTime = 2131296980;
        public static int tvDateTimeTitle = 2131296981;
        public static int tvEZlink = 2131296985;
        public static int tvEzlinkOffline = 2131296988;
        public static int tvEzlinkOfflineOverlay = 2131296989;
        public static int tvEzlinkTip = 2131296990;
        public static int tvFailedDetectItems = 2131296992;
        public static int tvFaultLines = 2131296993;
        public static int tvFinish = 2131296994;
        public static int tvIconText = 2131296996;
        public static int tvIconText2 = 2131296997;
        public static int tvInsertHint = 2131296998;
        public static int tvItem1 = 2131296999;
        public static int tvItem1Title = 2131297000;
        public static int tvItem2 = 2131297001;
        public static int tvItem2Title = 2131297002;
        public static int tvItem3 = 2131297003;
        public static int tvItem3Title = 2131297004;
        public static int tvItem4Title = 2131297005;
        public static int tvLoadingMobile = 2131297006;
        public static int tvLoadingMoney = 2131297007;
        public static int tvLoadingTime = 2131297008;
        public static int tvMachineStatus = 2131297009;
        public static int tvMessageHint = 2131297010;
        public static int tvMobile = 2131297011;
        public static int tvNowTime = 2131297012;
        public static int tvPaylah = 2131297014;
        public static int tvPlastic = 2131297016;
        public static int tvPlasticCount = 2131297017;
        public static int tvPrice = 2131297019;
        public static int tvPrintTicket = 2131297020;
        public static int tvQuit = 2131297021;
        public static int tvRefund = 2131297022;
        public static int tvRefund2 = 2131297023;
        public static int tvReject = 2131297024;
        public static int tvRejectCount = 2131297025;
        public static int tvRjectMessage = 2131297026;
        public static int tvRjectText = 2131297027;
        public static int tvRjectTitle = 2131297028;
        public static int tvRvmId = 2131297029;
        public static int tvSelectMode = 2131297032;
        public static int tvStep1Desc = 2131297036;
        public static int tvStep2Desc = 2131297037;
        public static int tvStep3Desc = 2131297038;
        public static int tvStep4Desc = 2131297039;
        public static int tvTap = 2131297040;
        public static int tvTimer = 2131297041;
        public static int tvTip = 2131297042;
        public static int tvTotalMoney = 2131297044;
        public static int tvTotalMoney2 = 2131297045;
        public static int tvTotalRefund = 2131297046;
        public static int tvTotallFeeView = 2131297047;
        public static int tvTotallInfo = 2131297048;
        public static int tvTotallView = 2131297049;
        public static int tvTotallView2 = 2131297050;
        public static int tvTransactionID = 2131297051;
        public static int tvTransactionIDTitle = 2131297052;
        public static int tvVersions = 2131297054;
        public static int tvVisitorLogin = 2131297055;
        public static int tv_tip = 2131297186;

        private id() {
        }
    }

    public static final class layout {

        public static int part_ezlink_guide_singapore = 2131492992;
        public static int part_paylah_confirm_singapore = 2131492993;
        public static int part_paylah_guide_singapore = 2131492994;
        public static int part_paylah_loading_singapore = 2131492995;
        public static int screen_blocked_door_singapore = 2131493016;
        public static int screen_deposit_singapore = 2131493017;
        public static int screen_finish_singapore = 2131493018;
        public static int screen_frame_singapore = 2131493019;
        public static int screen_no_activity2_singapore = 2131493020;
        public static int screen_no_activity_singapore = 2131493021;
        public static int screen_pay_failed_singapore = 2131493022;
        public static int screen_pay_finish_singapore = 2131493023;
        public static int screen_pay_tip_singapore = 2131493024;
        public static int screen_print_error_singapore = 2131493025;
        public static int screen_reject_singapore = 2131493026;
        public static int screen_welcome_singapore = 2131493027;
        public static int view_ezlink_offline_overlay = 2131493034;

        private layout() {
        }
    }

    public static final class mipmap {

        public static int arrow_right = 2131623938;
        public static int back_02 = 2131623939;
        public static int bg_date = 2131623941;
        public static int bg_small_icon = 2131623945;
        public static int ezlink_icon = 2131623966;
        public static int finish_yes = 2131623967;
        public static int flag_checked = 2131623968;
        public static int icon_bottle = 2131623983;
        public static int icon_cans = 2131623985;
        public static int icon_reject = 2131623987;
        public static int machine_error = 2131623989;
        public static int paylah_icon = 2131623992;
        public static int returnright_qrcode = 2131623994;
        public static int rvm_background = 2131623995;
        public static int simply_go = 2131624000;
        public static int step1_phone = 2131624002;
        public static int step2_myqr = 2131624003;
        public static int step3_qrcode = 2131624004;
        public static int timer = 2131624005;

        private mipmap() {
        }
    }

    public static final class string {

        public static int date_time = 2131820616;
        public static int frame_quit = 2131820632;
        public static int init_wait = 2131820636;
        public static int sg_frame_logo = 2131820881;
        public static int sg_frame_no_ads = 2131820882;
        public static int sg_insert_hint = 2131820883;
        public static int sg_refund_ezlink = 2131820884;
        public static int sg_refund_or = 2131820885;
        public static int sg_refund_paylah = 2131820886;
        public static int sg_refund_simplygo = 2131820887;
        public static int sg_refund_via = 2131820888;
        public static int sg_start_button = 2131820889;
        public static int start_sequence_hint = 2131820894;
        public static int start_sequence_not_ready = 2131820895;
        public static int start_sequence_running = 2131820896;
        public static int start_sequence_title = 2131820897;

        private string() {
        }
    }
}
