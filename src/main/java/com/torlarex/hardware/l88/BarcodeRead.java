package com.torlarex.hardware.l88;

/**
 * One decoded barcode from the OEM scan boards. {@link #board} is 'A' or 'B' from {@code Status}
 * (1=A, 2=B); {@link #value} is the scanned code; the rest are the frame fields as reported.
 */
public final class BarcodeRead {

    /** Decoded barcode text. */
    public final String value;

    /** BoxCode reported with the frame. */
    public final int boxCode;

    /** PassageNum reported with the frame. */
    public final int passageNum;

    /** Status of the frame: 1 = scanner A, 2 = scanner B. */
    public final int status;

    /** FuncCode of the originating frame. */
    public final int funcCode;

    /** Raw frame data as reported by the SDK. */
    public final String rawData;

    /**
     * Fields are stored as given; value is already trimmed by the adapter, and rawData may be null
     * when the SDK reports no raw data.
     */
    public BarcodeRead(String value, int boxCode, int passageNum, int status, int funcCode, String rawData) {
        this.value = value;
        this.boxCode = boxCode;
        this.passageNum = passageNum;
        this.status = status;
        this.funcCode = funcCode;
        this.rawData = rawData;
    }

    /** Which OEM scanner decoded this — "A"/"B" from Status (1=A, 2=B), "#n" if unexpected. */
    public String board() {
        // Status values other than 1 and 2 still produce a label, so a caller logging board()
        // never sees an empty string.
        switch (status) {
            case 1: return "A";
            case 2: return "B";
            default: return "#" + status;
        }
    }

    /** Reader number, taken as the frame's {@link #boxCode}. */
    public int readerNo() {
        // Reader identity is the box code, not the status, so scanner A/B and reader number can
        // differ for the same frame.
        return boxCode;
    }
}
