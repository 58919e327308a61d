/*
 * Holds USB vendor and product identifiers as public int constants, so callers can compare the two
 * numbers a USB device reports against named values instead of raw literals. The class has no
 * methods or state, and each value fits in the 16-bit idVendor and idProduct fields of a USB
 * device descriptor. Nothing in the code ties a product constant to a vendor constant; only the
 * name prefix groups them. A check should therefore compare both the vendor and the product value,
 * because several product values repeat across and within groups.
 */
package com.alnolix.pclutilities;

/**
 * Lists the USB vendor and product identifiers of the supported devices.
 * Use this class to easily identify the correct device.
 */
public final class IngenicoUsbId {

    /**
     * Sagem USB Vendor Id
     */
    public static final int VENDOR_SAGEM = 0x79B;
    /**
     * Product identifiers with the SAGEM prefix. A match also needs the device vendor to equal
     * VENDOR_SAGEM, since some of these numbers reappear under the INGENICO prefix, for example
     * 0x0081 as INGENICO_LANE5000.
     */
    public static final int SAGEM_TELIUM = 0x0028;
    public static final int SAGEM_PPR30 = 0x0029;
    public static final int SAGEM_CAD30VR = 0x0081;
    public static final int SAGEM_P30 = 0x006D;
    public static final int SAGEM_TELIUM_PASS = 0x006E;
    public static final int SAGEM_CAD30VT = 0x0090;
    public static final int SAGEM_CAD30UPP = 0x008C;
    public static final int SAGEM_PP30S = 0x008D;
    /**
     * 0x0088 is also INGENICO_OPEN1xxx, so this constant identifies a device only together with
     * the vendor value.
     */
    public static final int SAGEM_ELC930 = 0x0088;
    public static final int SAGEM_CAD30USR = 0x009C;

    /**
     * Ingenico USB Vendor Id
     */
    public static final int VENDOR_INGENICO = 0x0B00;
    /**
     * Product identifiers with the INGENICO prefix, listed in groups rather than in numeric order.
     * They are meant to be paired with VENDOR_INGENICO.
     */
    public static final int INGENICO_IUNUCI = 0x0050;
    public static final int INGENICO_IPP = 0x0060;
    public static final int INGENICO_IPP2xx = 0x0051;
    public static final int INGENICO_IPP3xx = 0x0058;
    public static final int INGENICO_ISC = 0x0061;
    public static final int INGENICO_ISC2xx = 0x0062;
    /**
     * Holds 0x0063, the same value as INGENICO_DESK3200, so a lookup from a reported product
     * number back to a single name cannot tell these two apart.
     */
    public static final int INGENICO_ISC4xx = 0x0063;
    public static final int INGENICO_IST = 0x0057;
    public static final int INGENICO_IWL = 0x0064;
    public static final int INGENICO_ICT = 0x0066;
    public static final int INGENICO_E532 = 0x0067;
    public static final int INGENICO_MOVE3500 = 0x0053;
    public static final int INGENICO_MOVE5000 = 0x0052;
    public static final int INGENICO_MOVE2500 = 0x0055;
    public static final int INGENICO_LANE7xxx = 0x0056;
    public static final int INGENICO_IUC150B = 0x007d;
    public static final int INGENICO_AXIUMD7 = 0x0086;
    public static final int INGENICO_LINK2xxx = 0x0083;

    /**
     * This group spans 0x0100 to 0x0116 but is not sorted: 0x0112 to 0x0114 are listed out of
     * order, and 0x010A to 0x010F have no name here.
     */
    public static final int INGENICO_MEDIATEK_G350_MTP = 0x0100;
    public static final int INGENICO_MEDIATEK_G350_MTP_ADB = 0x0101;
    public static final int INGENICO_MEDIATEK_G350_PTP = 0x0102;
    public static final int INGENICO_MEDIATEK_G350_PTP_ADB = 0x0103;
    public static final int INGENICO_MEDIATEK_G350_ACM0_ADB = 0x0104;
    public static final int INGENICO_MEDIATEK_G350_ACM0_EPAY = 0x0105;
    public static final int INGENICO_MEDIATEK_G350_MS = 0x0106;
    public static final int INGENICO_MEDIATEK_G350_MS_ADB = 0x0107;
    public static final int INGENICO_MEDIATEK_G350_RNDIS_EPAY = 0x0108;
    public static final int INGENICO_MEDIATEK_G350_RNDIS_ADB = 0x0109;
    public static final int INGENICO_MEDIATEK_G350_MS_EPAY = 0x0114;
    public static final int INGENICO_MEDIATEK_G350_MTP_EPAY = 0x0112;
    public static final int INGENICO_MEDIATEK_G350_PTP_EPAY = 0x0113;
    public static final int INGENICO_MEDIATEK_G350_RNDIS0_EPAY = 0x0111;
    public static final int INGENICO_MEDIATEK_G350_MTP_ADB_HID = 0x0110;
    public static final int INGENICO_MEDIATEK_G350_EPAY = 0x0115;
    public static final int INGENICO_MEDIATEK_G350_ADB = 0x0116;

    /**
     * Three consecutive values, 0x006a to 0x006c.
     */
    public static final int INGENICO_IRS1 = 0x006a;
    public static final int INGENICO_IRS2 = 0x006b;
    public static final int INGENICO_IRS3 = 0x006c;

    public static final int INGENICO_IPH = 0x0069;

    public static final int INGENICO_IUR250 = 0x006f;
    public static final int INGENICO_IUR255 = 0x007c;

    public static final int INGENICO_MOVE5000F = 0x0085;
    public static final int INGENICO_LANE3xxx = 0x0084;
    public static final int INGENICO_AXIUMM7A = 0x0089;
    public static final int INGENICO_LANE8xxx = 0x0082;
    /**
     * Same value as SAGEM_ELC930; the two differ only by the vendor value they are checked
     * against.
     */
    public static final int INGENICO_OPEN1xxx = 0x0088;

    public static final int INGENICO_DESK5000 = 0x0080;
    public static final int INGENICO_LANE5000 = 0x0081;
    public static final int INGENICO_LANE3600 = 0x00A2;
    public static final int INGENICO_LINK2600 = 0x00A4;

    public static final int INGENICO_MOBYVAULT   = 0x0120;
    public static final int INGENICO_SELF7000 = 0x0099;
    public static final int INGENICO_SELF8000 = 0x0098;
    public static final int INGENICO_SELFXXXX = 0x0096;
    public static final int INGENICO_SELFXXXX_LE = 0x00A9;

    public static final int INGENICO_DESK1200 = 0x0095;
    public static final int INGENICO_DESK1500 = 0x0087;
    public static final int INGENICO_DESK1700 = 0x00B0;
    public static final int INGENICO_DESK2600 = 0x00A3;
    /**
     * Shares 0x0063 with INGENICO_ISC4xx. A switch on product values can list only one of the two
     * as a case label, because duplicate case labels do not compile.
     */
    public static final int INGENICO_DESK3200 = 0x0063;
    public static final int INGENICO_DESK3xxx = 0x0054;

    /**
     * Landi USB Vendor Id
     */
    public static final int VENDOR_LANDI = 0x26F1;
    /**
     * Landi Base USB Vendor Id
     */
    public static final int VENDOR_LANDI_BASE = 0x1A86;
    /**
     * Product value under the LANDI_BASE prefix, to be checked together with VENDOR_LANDI_BASE
     * rather than VENDOR_LANDI.
     */
    public static final int LANDI_BASE_DX8000 = 0x7523;

    /**
     * The LANDI groups below use values from 0x56E2 to 0x6070. None of these overlaps the SAGEM or
     * INGENICO values, which all stay at or below 0x0120.
     */
    public static final int LANDI_APOSA8_PTP_PROD             = 0x56EE;
    public static final int LANDI_APOSA8_PTP                  = 0x56E4;
    public static final int LANDI_APOSA8_MTP_PROD             = 0x56ED;
    public static final int LANDI_APOSA8_MTP                  = 0x56E2;
    public static final int LANDI_APOSA8_MASS_STORAGE         = 0x56E6;
    public static final int LANDI_APOSA8_MASS_STORAGE_PROD    = 0x56EF;

    /**
     * The DX8000 values split into a 0x57Cx block and a 0x57Dx block, matching the QUALCOMM and
     * UNISOC names respectively, with the same suffixes in each block.
     */
    public static final int LANDI_DX8000_PTP_UNISOC              = 0x57D3;
    public static final int LANDI_DX8000_PTP_QUALCOMM            = 0x57C3;
    public static final int LANDI_DX8000_PTP_UNISOC_PROD         = 0x57DD;
    public static final int LANDI_DX8000_PTP_QUALCOMM_PROD       = 0x57CD;
    public static final int LANDI_DX8000_FILE_TRANSFER_UNISOC    = 0x57D1;
    public static final int LANDI_DX8000_FILE_TRANSFER_QUALCOMM  = 0x57C1;
    public static final int LANDI_DX8000_FILE_TRANSFER_UNISOC_PROD = 0x57DC;
    public static final int LANDI_DX8000_FILE_TRANSFER_QUALCOMM_PROD = 0x57cc;

    public static final int LANDI_DX8000_UNISOC         = 0x57D4;
    public static final int LANDI_DX8000_QUALCOMM       = 0x57C4;
    public static final int LANDI_DX8000_UNISOC_PROD    = 0x57D5;
    public static final int LANDI_DX8000_QUALCOMM_PROD  = 0x57C5;

    /**
     * The RX7000 values cover every number from 0x6060 to 0x6070, seventeen in all, though they
     * are not listed in numeric order: 0x6065 precedes 0x6064, and 0x6068 follows 0x606B.
     */
    public static final int LANDI_RX7000_MTP                    = 0x6060;
    public static final int LANDI_RX7000_MTP_ADB                = 0x6061;
    public static final int LANDI_RX7000_PTP                    = 0x6062;
    public static final int LANDI_RX7000_PTP_ADB                = 0x6063;
    public static final int LANDI_RX7000_ACM0_EPAY_DL           = 0x6065;
    public static final int LANDI_RX7000_ACM0_ADB               = 0x6064;
    public static final int LANDI_RX7000_MASS_STORAGE           = 0x6066;
    public static final int LANDI_RX7000_MASS_STORAGE_ADB       = 0x6067;
    public static final int LANDI_RX7000_MTP_HID                = 0x6069;
    public static final int LANDI_RX7000_RNDIS0                 = 0x606A;
    public static final int LANDI_RX7000_RNDIS0_ADB             = 0x606B;
    public static final int LANDI_RX7000_RNDIS0_EPAY_DL         = 0x6068;
    public static final int LANDI_RX7000_MTP_EPAY_DL            = 0x606C;
    public static final int LANDI_RX7000_PTP_EPAY_DL            = 0x606D;
    public static final int LANDI_RX7000_MASS_STORAGE_EPAY_DL   = 0x606E;
    public static final int LANDI_RX7000_EPAY_DL                = 0x606F;
    public static final int LANDI_RX7000_ADB                    = 0x6070;

}
