/*
 * Turns printer operations into short byte command sequences and sends them through the
 * POSInterfaceAPI given to the constructor. Most methods check their arguments, build a byte array
 * and write it with WriteBuffer. They compare the returned count with the array length, returning
 * POS_SUCCESS (1000), ERR_PARAM for rejected arguments, or an error code for the failed step.
 * Image methods threshold Bitmap pixels through _getGreyLevel into packed one-bit data, either
 * row-major with the leftmost pixel in the high bit or column-major with the topmost dot in the
 * high bit, and then frame it with headers. WriteBuffer and ReadBuffer synchronize on the
 * instance, and the multi-step image and download methods also hold the reentrant m_Lock, so their
 * nested calls can take it again.
 */
package JALDAZA;

import POSAPI.POSInterfaceAPI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class POSCommand {
    private static final String LOG_TAG = "";
    private static final String defaultPrefix = "";
    private static final String defaultSuffix = "";
    /**
     * Error codes returned by the methods below, all between 1001 and 1053; apart from ERR_PARAM
     * (1002) for rejected arguments and ERR_PROCESSING (1001), which several methods return for
     * generic failures, each one names the step whose write came up short.
     */
    public static final int ERR_BARCODE_GS1DATABAR_SET_PARAM = 1051;
    public static final int ERR_BARCODE_PDF417_SELECT_CORRECTION_GRADE = 1049;
    public static final int ERR_BARCODE_PDF417_SET_SIZE = 1050;
    public static final int ERR_BARCODE_PRINT_1D = 1042;
    public static final int ERR_BARCODE_PRINT_2D = 1043;
    public static final int ERR_BARCODE_QR_SET_PARAM = 1048;
    public static final int ERR_BARCODE_SELECT_BARCODE_HEIGHT = 1045;
    public static final int ERR_BARCODE_SELECT_HRI_FONT_POSITION = 1047;
    public static final int ERR_BARCODE_SELECT_HRI_FONT_TYPE = 1046;
    public static final int ERR_BARCODE_SELECT_MODULE_WIDTH = 1044;
    public static final int ERR_CASH_DRAWER_OPEN = 1009;
    public static final int ERR_COMMUNICATE = 1052;
    public static final int ERR_IMAGE_DOWNLOAD_AND_PRINT = 1028;
    public static final int ERR_IMAGE_DOWNLOAD_FLASH = 1031;
    public static final int ERR_IMAGE_DOWNLOAD_RAM = 1029;
    public static final int ERR_IMAGE_FLASH_PRINT = 1032;
    public static final int ERR_IMAGE_RAM_PRINT = 1030;
    public static final int ERR_IMAGE_STANDARD_MODE_GRAY_PRINT = 1053;
    public static final int ERR_IMAGE_STANDARD_MODE_RASTER_PRINT = 1033;
    public static final int ERR_PAGE_MODE_CLEAR_BUFFER = 1041;
    public static final int ERR_PAGE_MODE_PRINT = 1040;
    public static final int ERR_PAGE_MODE_SET_PRINT_AREA = 1038;
    public static final int ERR_PAGE_MODE_SET_PRINT_DIRECTION = 1039;
    public static final int ERR_PAGE_MODE_SET_VERTICAL_STARTING_POSITION = 1037;
    public static final int ERR_PARAM = 1002;
    public static final int ERR_PROCESSING = 1001;
    public static final int ERR_STANDARD_MODE_SET_HORIZONTAL_STARTING_POSITION = 1036;
    public static final int ERR_STANDARD_MODE_SET_LEFT_MARGIN = 1035;
    public static final int ERR_STANDARD_MODE_SET_PRINTAREA_WIDTH = 1034;
    public static final int ERR_SYSTEM_CUT_PAPER = 1008;
    public static final int ERR_SYSTEM_FEED_LINE = 1007;
    public static final int ERR_SYSTEM_QUERY_STATUS = 1006;
    public static final int ERR_SYSTEM_SELECT_PAPER_TYPE = 1004;
    public static final int ERR_SYSTEM_SELECT_PRINT_MODE = 1003;
    public static final int ERR_SYSTEM_SET_MOTION_UNIT = 1005;
    public static final int ERR_TEXT_ENTER_QUIT_COLOR_PRINT = 1023;
    public static final int ERR_TEXT_FONT_USER_DEFINED = 1026;
    public static final int ERR_TEXT_FONT_USER_DEFINED_CANCEL = 1027;
    public static final int ERR_TEXT_FONT_USER_DEFINED_ENABLE = 1025;
    public static final int ERR_TEXT_SELECT_CHAR_SET = 1010;
    public static final int ERR_TEXT_SELECT_CODE_PAGE = 1011;
    public static final int ERR_TEXT_SELECT_FONT_TYPE = 1015;
    public static final int ERR_TEXT_SELECT_MAGNIFY_TIMES = 1021;
    public static final int ERR_TEXT_SET_CHARACTER_SPACE = 1013;
    public static final int ERR_TEXT_SET_COLOR_PRINT = 1024;
    public static final int ERR_TEXT_SET_FONT_STYLE_BOLD = 1018;
    public static final int ERR_TEXT_SET_FONT_STYLE_REVERSE = 1016;
    public static final int ERR_TEXT_SET_FONT_STYLE_SMOOTH = 1017;
    public static final int ERR_TEXT_SET_FONT_STYLE_UNDERLINE = 1019;
    public static final int ERR_TEXT_SET_LINE_HEIGHT = 1012;
    public static final int ERR_TEXT_STANDARD_MODE_ALIGNMENT = 1014;
    public static final int ERR_TEXT_STANDARD_MODE_ROTATE = 1022;
    public static final int ERR_TEXT_STANDARD_MODE_UPSIDEDOWN = 1020;
    /**
     * FIRSTPORT (1) matches the portNo value that _getPrinterName reads through serial port 1.
     */
    public static final int FIRSTPORT = 1;
    /**
     * LogTrace tests its flag against 1, the value of RECORD_LOG, to decide whether logging is
     * initialised.
     */
    public static final int NO_RECODE_LOG = 0;
    /**
     * Every method that reports success returns this value, so callers should compare against
     * POS_SUCCESS rather than against zero.
     */
    public static final int POS_SUCCESS = 1000;
    public static final int RECORD_LOG = 1;
    public static final int SECONDPORT = 2;
    /**
     * Passed as the milliSecond or timeout argument of nearly every read and write in this class;
     * _systemDownloadFile takes its timeout from the caller instead.
     */
    public static final int WRITETIMEOUT = 90000;
    private QuickLZ quickLZ = null;
    /**
     * The transport that every read and write is delegated to; it is set once in the constructor
     * and never replaced.
     */
    private POSInterfaceAPI self_intface = null;
    /**
     * Reentrant, so a method that holds it, such as _imageDownloadToPrinterRAM, can call
     * _imageFormatConvertForDownload, which locks it again, without deadlocking; every early
     * return in the locking methods unlocks it first.
     */
    private Lock m_Lock = new ReentrantLock();

    /**
     * Only stores the interface; a null argument would surface as a NullPointerException at the
     * first transfer rather than here.
     */
    public POSCommand(POSInterfaceAPI posinterface) {
        this.self_intface = posinterface;
    }

    /**
     * Returns null for a null or empty array; otherwise gives two lowercase hex digits per byte,
     * padding single digits with a leading zero, so {0x0A, 0xFF} becomes "0aff".
     */
    private String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking with 255 turns the signed byte into 0–255 so negative bytes do not produce
            // eight-digit hex strings.
            String hv = Integer.toHexString(src[i] & 255);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Upper-case variant that converts at most len bytes; if len is larger than the array it is
     * clamped, so len 10 on a 3-byte array yields six characters.
     */
    private static String bytesToHexString(byte[] b, int len) {
        if (b.length < len) {
            len = b.length;
        }
        StringBuffer result = new StringBuffer(len);
        for (int i = 0; i < len; i++) {
            String hex = Integer.toHexString(b[i] & 255);
            if (hex.length() < 2) {
                result.append(0);
            }
            result.append(hex.toUpperCase());
        }
        return result.toString();
    }

    /**
     * Maps a hex digit to its value by its position in the digit string; the caller upper-cases
     * input first, since lowercase letters are not in the table and would give -1.
     */
    private static int charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * Decodes the bytes as UTF-8 into a char array via a heap ByteBuffer.
     */
    private char[] getChars(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
        buffer.put(bytes);
        ((Buffer) buffer).flip();
        return Charset.forName("UTF-8").decode(buffer).array();
    }

    /**
     * Parses pairs of hex digits into bytes, returning null for null or empty input; length is
     * halved with integer division, so an odd trailing digit is dropped.
     */
    private static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        String hexString2 = hexString.toUpperCase();
        int length = hexString2.length() / 2;
        char[] hexChars = hexString2.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            // The even-index character is the high nibble and the odd-index one the low nibble:
            // for "1A" the result is (1 << 4) | 10 = 26.
            d[i] = (byte) (charToByte(hexChars[(i * 2) + 1]) | (charToByte(hexChars[i * 2]) << 4));
        }
        return d;
    }

    /**
     * Only flag 1 initialises LogManager with the context and ip; any other flag does nothing, and
     * the method returns POS_SUCCESS in every case.
     */
    public int LogTrace(Context context, int flag, String ip) {
        if (flag == 1) {
            LogManager.init(context, ip);
        }
        return POS_SUCCESS;
    }

    /**
     * Returns 0 without touching the interface when the buffer is null, Count is not positive or
     * Index is negative; otherwise it returns whatever count the interface reports, which may be
     * shorter than Count.
     */
    public synchronized int ReadBuffer(byte[] Buffer, int Index, int Count, int milliSecond) {
        if (Buffer == null || Count <= 0 || Index < 0) {
            return 0;
        }
        return this.self_intface.ReadBuffer(Buffer, Index, Count, milliSecond);
    }

    /**
     * Port-specific read; only the argument check and the interface call run under the instance
     * monitor.
     */
    public int ReadBuffer(byte[] Buffer, int Index, int Count, int milliSecond, int serialportNo) {
        int nReadLen;
        synchronized (this) {
            if (Buffer == null || Count <= 0 || Index < 0) {
                return 0;
            }
            nReadLen = this.self_intface.ReadBuffer(Buffer, Index, Count, milliSecond, serialportNo);
        }
        // Unlike the four-argument overload, a partial read is reported as 0, so callers see
        // either the full Count or nothing.
        if (nReadLen != Count) {
            return 0;
        }
        return nReadLen;
    }

    /**
     * Same guards as ReadBuffer; callers detect failure by comparing the returned count with the
     * length they asked to write, and Index plus Count is not checked against the array length
     * here.
     */
    public synchronized int WriteBuffer(byte[] Buffer, int Index, int Count, int milliSecond) {
        if (Buffer == null || Count <= 0 || Index < 0) {
            return 0;
        }
        return this.self_intface.WriteBuffer(Buffer, Index, Count, milliSecond);
    }

    /**
     * Accepts barcode types 65–73 and writes a four-byte header of two prefix bytes, the type and
     * the data length; the barcode data itself is not part of this write, and a length above 255
     * wraps in the byte cast, 300 becoming 44.
     */
    public int _barcodePrint1Dimension(int nBarcodeType, int nBarcodeDataSize) {
        if (nBarcodeType < 65 || nBarcodeType > 73 || nBarcodeDataSize < 0) {
            return ERR_PARAM;
        }
        byte[] btTemp = {29, 107, (byte) nBarcodeType, (byte) nBarcodeDataSize};
        if (WriteBuffer(btTemp, 0, btTemp.length, WRITETIMEOUT) != btTemp.length) {
            return ERR_BARCODE_PRINT_1D;
        }
        return POS_SUCCESS;
    }

    /**
     * Accepts types 75–78; the header is built in a seven-byte array whose last three bytes stay
     * zero.
     */
    public int _barcodePrint2Dimension(int nBarcodeType, int nBarcodeDataSize) {
        byte[] btTemp = {29, 107, 0, 0, 0, 0, 0};
        if (nBarcodeType < 75 || nBarcodeType > 78 || nBarcodeDataSize < 0) {
            return ERR_PARAM;
        }
        // Type 76 is the only one sent as all seven bytes, with the length byte raised by 3, so a
        // data size of 20 is written as 23; the other types send just the first four bytes with
        // the size unchanged.
        if (nBarcodeType == 76) {
            btTemp[2] = (byte) nBarcodeType;
            btTemp[3] = (byte) (nBarcodeDataSize + 3);
            if (WriteBuffer(btTemp, 0, 7, WRITETIMEOUT) != 7) {
                return ERR_BARCODE_PRINT_2D;
            }
            return POS_SUCCESS;
        }
        btTemp[2] = (byte) nBarcodeType;
        btTemp[3] = (byte) nBarcodeDataSize;
        if (WriteBuffer(btTemp, 0, 4, WRITETIMEOUT) != 4) {
            return ERR_BARCODE_PRINT_2D;
        }
        return POS_SUCCESS;
    }

    /**
     * Checks every parameter against a fixed range before sending a ten-byte parameter block; the
     * parameters are logged on entry, on rejection and with the write result.
     */
    public int _barcodePrintGS1DataBar1Dimension(int BarCodeType, int Symbology, int Width, int Height, int PrefixCols, int Cols, int Segments, int expendOrNot) {
        LogManager.writeLog("", "_barcodePrintGS1DataBar1Dimension---enter,parameter:" + BarCodeType + "--" + Symbology + Width + "--" + Height + "--" + PrefixCols + "--" + Cols + "--" + Segments + "--" + expendOrNot);
        if (BarCodeType < 1 || BarCodeType > 7 || Symbology < 1 || Symbology > 6 || Width < 2 || Width > 250 || Height < 1 || Height > 10 || PrefixCols < 1 || PrefixCols > 10 || Cols < 2 || Cols > 20 || Segments < 1 || Segments > 4 || expendOrNot < 0 || expendOrNot > 1) {
            LogManager.writeLog("", "_barcodePrintGS1DataBar1Dimension---error,parameter:" + BarCodeType + "--" + Symbology + Width + "--" + Height + "--" + PrefixCols + "--" + Cols + "--" + Segments + "--" + expendOrNot);
            return ERR_PARAM;
        }
        // The block is ordered prefix, type, symbology, width, Cols, PrefixCols, Height, Segments,
        // expendOrNot, which is not the order of the method's parameters, so keep the index
        // assignments when changing it.
        byte[] btTemp = new byte[10];
        Arrays.fill(btTemp, (byte) 0);
        btTemp[0] = 29;
        btTemp[1] = 115;
        btTemp[2] = (byte) BarCodeType;
        btTemp[3] = (byte) Symbology;
        btTemp[4] = (byte) Width;
        btTemp[5] = (byte) Cols;
        btTemp[6] = (byte) PrefixCols;
        btTemp[7] = (byte) Height;
        btTemp[8] = (byte) Segments;
        btTemp[9] = (byte) expendOrNot;
        int nReturn = WriteBuffer(btTemp, 0, btTemp.length, WRITETIMEOUT);
        LogManager.writeLog("", "_barcodePrintGS1DataBar1Dimension---out,nReturn = " + nReturn);
        if (nReturn != btTemp.length) {
            return ERR_BARCODE_GS1DATABAR_SET_PARAM;
        }
        return POS_SUCCESS;
    }

    /**
     * Validates six PDF417 settings and sends them in parameter order after two prefix bytes; bad
     * ranges give ERR_PARAM, and a short write gives ERR_BARCODE_PDF417_SET_SIZE.
     */
    public int _barcodePrintPDF417(int Level, int NumberOfColumn, int Width, int Height, int Ecc, int XDimension) {
        if (Width < 3 || Width > 90 || Height < 1 || Height > 30 || Level < 1 || Level > 10 || NumberOfColumn < 1 || NumberOfColumn > 100 || Ecc < 1 || Ecc > 7 || XDimension < 2 || XDimension > 25) {
            return ERR_PARAM;
        }
        byte[] btTemp = new byte[8];
        Arrays.fill(btTemp, (byte) 0);
        btTemp[0] = 29;
        btTemp[1] = 112;
        btTemp[2] = (byte) Level;
        btTemp[3] = (byte) NumberOfColumn;
        btTemp[4] = (byte) Width;
        btTemp[5] = (byte) Height;
        btTemp[6] = (byte) Ecc;
        btTemp[7] = (byte) XDimension;
        if (WriteBuffer(btTemp, 0, btTemp.length, WRITETIMEOUT) != btTemp.length) {
            return ERR_BARCODE_PDF417_SET_SIZE;
        }
        return POS_SUCCESS;
    }

    /**
     * Accepts a correction grade from 0 to 8 and sends it as the third byte of a three-byte
     * command.
     */
    public int _barcodePrintPDF417CorrectionGrade(int nCorrectionGrade) {
        if (nCorrectionGrade < 0 || nCorrectionGrade > 8) {
            return ERR_PARAM;
        }
        byte[] btTemp = {29, 113, (byte) nCorrectionGrade};
        if (WriteBuffer(btTemp, 0, btTemp.length, WRITETIMEOUT) != btTemp.length) {
            return ERR_BARCODE_PDF417_SELECT_CORRECTION_GRADE;
        }
        return POS_SUCCESS;
    }

    /**
     * A module size outside 1–10 gives ERR_PARAM, but a grade outside 1–2 or a model outside 0–1
     * returns 1001, the value of ERR_PROCESSING.
     */
    public int _barcodePrintQR(int nModuleSize, int nCorrectionGrade, int nCorrectionModel) {
        if (nModuleSize < 1 || nModuleSize > 10) {
            return ERR_PARAM;
        }
        if (nCorrectionGrade < 1 || nCorrectionGrade > 2 || nCorrectionModel < 0 || nCorrectionModel > 1) {
            return 1001;
        }
        byte[] btTemp = new byte[6];
        Arrays.fill(btTemp, (byte) 0);
        btTemp[0] = 29;
        btTemp[1] = 111;
        // Byte 2 is fixed at 0, and the model is written before the grade, the reverse of the
        // parameter order.
        btTemp[2] = 0;
        btTemp[3] = (byte) nModuleSize;
        btTemp[4] = (byte) nCorrectionModel;
        btTemp[5] = (byte) nCorrectionGrade;
        if (WriteBuffer(btTemp, 0, btTemp.length, WRITETIMEOUT) != btTemp.length) {
            return ERR_BARCODE_QR_SET_PARAM;
        }
        return POS_SUCCESS;
    }

    /**
     * Height 0–255 is sent as a single byte after two prefix bytes.
     */
    public int _barcodeSelectBarcodeHeight(int nBarcodeHeight) {
        if (nBarcodeHeight < 0 || nBarcodeHeight > 255) {
            return ERR_PARAM;
        }
        byte[] btTemp = {29, 104, (byte) nBarcodeHeight};
        if (WriteBuffer(btTemp, 0, btTemp.length, WRITETIMEOUT) != btTemp.length) {
            return ERR_BARCODE_SELECT_BARCODE_HEIGHT;
        }
        return POS_SUCCESS;
    }

    /**
     * Only font types 0 and 1 are accepted.
     */
    public int _barcodeSelectHriFontType(int nFontType) {
        if (nFontType != 0 && nFontType != 1) {
            return ERR_PARAM;
        }
        byte[] btTemp = {29, 102, (byte) nFontType};
        if (WriteBuffer(btTemp, 0, btTemp.length, WRITETIMEOUT) != btTemp.length) {
            return ERR_BARCODE_SELECT_HRI_FONT_TYPE;
        }
        return POS_SUCCESS;
    }

    /**
     * Position values 0–3 are accepted and sent unchanged.
     */
    public int _barcodeSetHriFontPosition(int nFontPositon) {
        if (nFontPositon < 0 || nFontPositon > 3) {
            return ERR_PARAM;
        }
        byte[] btTemp = {29, 72, (byte) nFontPositon};
        if (WriteBuffer(btTemp, 0, btTemp.length, WRITETIMEOUT) != btTemp.length) {
            return ERR_BARCODE_SELECT_HRI_FONT_POSITION;
        }
        return POS_SUCCESS;
    }

    /**
     * Module width must be 2–6; values outside that range never reach the printer.
     */
    public int _barcodeSetModuleWidth(int nModuleWidth) {
        if (nModuleWidth < 2 || nModuleWidth > 6) {
            return ERR_PARAM;
        }
        byte[] btTemp = {29, 119, (byte) nModuleWidth};
        if (WriteBuffer(btTemp, 0, btTemp.length, WRITETIMEOUT) != btTemp.length) {
            return ERR_BARCODE_SELECT_MODULE_WIDTH;
        }
        return POS_SUCCESS;
    }

    /**
     * nID must be 0 or 1 and both pulse times 0–255; each rejection and a short write are logged
     * through JALDAZA_2.logError before the error code is returned.
     */
    public int _cashdrawerOpen(int nID, int PulseOnTimes, int PulseOffTimes) {
        if (nID == 0 || nID == 1) {
            if (PulseOnTimes < 0 || PulseOnTimes > 255 || PulseOffTimes < 0 || PulseOffTimes > 255) {
                JALDAZA_2.logError("_cashdrawerOpen---parameter error,PulseOnTimes =" + PulseOnTimes + "PulseOffTimes =" + PulseOffTimes);
                return ERR_PARAM;
            }
            byte[] btTemp = {27, 112, (byte) nID, (byte) PulseOnTimes, (byte) PulseOffTimes};
            int nReturn = WriteBuffer(btTemp, 0, btTemp.length, WRITETIMEOUT);
            if (nReturn != btTemp.length) {
                JALDAZA_2.logError("_cashdrawerOpen- error,nReturn =" + nReturn);
                return ERR_CASH_DRAWER_OPEN;
            }
            return POS_SUCCESS;
        }
        JALDAZA_2.logError("_cashdrawerOpen---parameter error,nID =" + nID);
        return ERR_PARAM;
    }

    /**
     * Renders text into an RGB_565 bitmap 576 pixels wide with lines wrapped by StaticLayout,
     * returning null when the style is outside 1–5 or the size outside 1–200; the drawing runs
     * while holding m_Lock.
     */
    public Bitmap _createRasterBitmap(String content, int textSize, int styleNomal) {
        if (styleNomal < 1 || styleNomal > 5 || textSize < 1 || textSize > 200) {
            return null;
        }
        m_Lock.lock();
        Paint pontPaint = new Paint();
        pontPaint.setStyle(Paint.Style.FILL);
        // setColor(-16777216) is opaque black as an ARGB int, and the canvas is later filled with
        // -1, opaque white, so text is black on white for thresholding.
        pontPaint.setColor(-16777216);
        pontPaint.setAntiAlias(true);
        Typeface font = null;
        // If creating the serif typeface throws, the default typeface with the same style is used
        // instead.
        try {
            font = Typeface.create(Typeface.SERIF, styleNomal);
        } catch (Exception e) {
            font = Typeface.create(Typeface.DEFAULT, styleNomal);
        }
        pontPaint.setTypeface(font);
        // The paint size is twice the requested size, so textSize 12 draws 24-pixel text.
        pontPaint.setTextSize((float) (textSize * 2));
        pontPaint.setLinearText(true);
        TextPaint textPaint = new TextPaint(pontPaint);
        textPaint.setLinearText(true);
        // The layout width of 576 decides where lines wrap, and the bitmap width and height are
        // taken from the layout, so longer content produces a taller bitmap.
        StaticLayout alayout = new StaticLayout(content, textPaint, 576, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        int textHeight = alayout.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(alayout.getWidth(), textHeight, Bitmap.Config.RGB_565);
        Canvas textCanvas = new Canvas(bitmap);
        textCanvas.drawColor(-1);
        textCanvas.translate(0.0f, 0.0f);
        alayout.draw(textCanvas);
        m_Lock.unlock();
        return bitmap;
    }

    /**
     * Averages the red, green and blue channels, scales the average by nThreshold and caps it at
     * 255; for RGB (200, 100, 0) and threshold 1.0 the result is 100, and the image methods treat
     * results below 127 as a printed dot.
     */
    public int _getGreyLevel(int rgb, float nThreshold) {
        double grayValue = (double) (((float) Color.red(rgb)) + ((float) Color.green(rgb)) + ((float) Color.blue(rgb)));
        int grayLevel = (int) (((float) (grayValue / 3.0d)) * nThreshold);
        if (grayLevel > 255) {
            return 255;
        }
        return grayLevel;
    }

    /**
     * Sends a three-byte query, waits 200 ms, then reads up to 20 bytes of reply and returns them
     * as a String in the platform default charset, or an empty string if nothing was read.
     */
    public String _getPrinterName(int portNo) {
        byte[] btCmd = {29, 73, 67};
        int nWriteLen = WriteBuffer(btCmd, 0, 3, WRITETIMEOUT);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        byte[] btResult = new byte[20];
        // portNo 1 reads serial port 1 by calling the interface directly, bypassing this class's
        // ReadBuffer checks and monitor, while any other value uses the four-argument ReadBuffer;
        // nWriteLen is reused to hold the read length.
        if (portNo == 1) {
            nWriteLen = this.self_intface.ReadBuffer(btResult, 0, 20, WRITETIMEOUT, 1);
        } else {
            nWriteLen = ReadBuffer(btResult, 0, 20, WRITETIMEOUT);
        }
        if (nWriteLen > 0) {
            byte[] btReturn = new byte[nWriteLen];
            System.arraycopy(btResult, 0, btReturn, 0, nWriteLen);
            return new String(btReturn);
        }
        return "";
    }

    /**
     * Prints a bitmap as raster data sent in blocks of 24 rows, each block passed through
     * QuickLZ.compress and prefixed with its two-byte little-endian length, all behind one
     * eight-byte header.
     */
    public int _imageCompressedRasterPrint(Bitmap bitmap) {
        byte[] btCommand = new byte[8];
        byte[] btNumber = {-128, 64, 32, 16, 8, 4, 2, 1};
        m_Lock.lock();
        int nHeight = bitmap.getHeight();
        int nWidth = bitmap.getWidth();
        // The guard rejects only bitmaps whose height and width both exceed 2040.
        if (nHeight > 2040 && nWidth > 2040) {
            m_Lock.unlock();
            return ERR_PARAM;
        }
        // Bytes per row, rounded up: width 100 gives 13 bytes, and nLastBits 4 says the final byte
        // holds only four pixels, in its high bits.
        int nFillWidth = (nWidth + 7) >> 3;
        int nLastBits = nWidth & 7;
        byte[] btRow = new byte[nFillWidth];
        Arrays.fill(btRow, (byte) 0);
        // Output buffer sized for nHeight / 24 + 1 blocks, each counted as a full 24-row block
        // plus its two length bytes.
        byte[] btSourcePicture = new byte[(((nFillWidth * 24) + 2) * ((nHeight / 24) + 1))];
        Arrays.fill(btSourcePicture, (byte) 0);
        byte[] btTemp = new byte[(nFillWidth * 24)];
        Arrays.fill(btTemp, (byte) 0);
        Arrays.fill(btCommand, (byte) 0);
        btCommand[0] = 26;
        btCommand[1] = 66;
        btCommand[2] = 0;
        btCommand[3] = 1;
        // Width in bytes and height in rows are each written low byte first.
        btCommand[4] = (byte) (nFillWidth % 256);
        btCommand[5] = (byte) (nFillWidth / 256);
        btCommand[6] = (byte) (nHeight % 256);
        btCommand[7] = (byte) (nHeight / 256);
        if (WriteBuffer(btCommand, 0, btCommand.length, WRITETIMEOUT) != btCommand.length) {
            m_Lock.unlock();
            return ERR_IMAGE_STANDARD_MODE_RASTER_PRINT;
        }
        int dataRowCount = 0;
        int nCount = 0;
        for (int row = 0; row < nHeight; row++) {
            Arrays.fill(btRow, (byte) 0);
            for (int m = 0; m < nFillWidth; m++) {
                int len;
                // Every byte takes eight pixels except the last one when the width is not a
                // multiple of 8.
                if (m != nFillWidth - 1 || nLastBits == 0) {
                    len = 8;
                } else {
                    len = nLastBits;
                }
                for (int n = 0; n < len; n++) {
                    // btNumber is indexed by pixel position, so the leftmost pixel of each group
                    // lands in the high bit.
                    if (_getGreyLevel(bitmap.getPixel((m * 8) + n, row), 1.0f) < 127) {
                        btRow[m] = (byte) (btNumber[n] | btRow[m]);
                    }
                }
            }
            // Rows fill btTemp in order, dataRowCount selecting the slot for the current row
            // within the block.
            System.arraycopy(btRow, 0, btTemp, dataRowCount * nFillWidth, nFillWidth);
            dataRowCount++;
            // every 24 rows form one compressed block
            int tmpLen = (row + 1) % 24;
            // The else branch runs when row + 1 is a multiple of 24, closing a full block; the
            // inner branch closes a final partial block on the last row, so a 50-row image yields
            // blocks after rows 23 and 47 and a two-row block at row 49.
            if (tmpLen != 0 || row == 0) {
                if (row == nHeight - 1 && tmpLen != 0) {
                    // The partial block is compressed from the whole 24-row btTemp, so the rows
                    // after the last real one stay zero and encode as blank.
                    byte[] btResourceTemp = QuickLZ.compress(btTemp, 3);
                    int nLen = btResourceTemp.length;
                    byte[] btSendCompressDataTemp = new byte[(nLen + 2)];
                    btSendCompressDataTemp[0] = (byte) (nLen % 256);
                    btSendCompressDataTemp[1] = (byte) (nLen / 256);
                    System.arraycopy(btResourceTemp, 0, btSendCompressDataTemp, 2, nLen);
                    System.arraycopy(btSendCompressDataTemp, 0, btSourcePicture, nCount, btSendCompressDataTemp.length);
                    nCount += btSendCompressDataTemp.length;
                }
            } else {
                byte[] btResourceTemp2 = QuickLZ.compress(btTemp, 3);
                int nLen2 = btResourceTemp2.length;
                // btTemp is cleared after a full block so rows from this block do not show through
                // in a shorter final block.
                Arrays.fill(btTemp, (byte) 0);
                byte[] btSourceCompressDataTemp = new byte[(nLen2 + 2)];
                btSourceCompressDataTemp[0] = (byte) (nLen2 % 256);
                btSourceCompressDataTemp[1] = (byte) (nLen2 / 256);
                System.arraycopy(btResourceTemp2, 0, btSourceCompressDataTemp, 2, nLen2);
                System.arraycopy(btSourceCompressDataTemp, 0, btSourcePicture, nCount, btSourceCompressDataTemp.length);
                nCount += btSourceCompressDataTemp.length;
                dataRowCount = 0;
            }
        }
        // If the transfer is short, the rest is written starting at the returned offset, but the
        // method still returns ERR_PROCESSING.
        int nReturn = WriteBuffer(btSourcePicture, 0, nCount, WRITETIMEOUT);
        if (nReturn != nCount) {
            WriteBuffer(btSourcePicture, nReturn, nCount - nReturn, WRITETIMEOUT);
            m_Lock.unlock();
            return ERR_PROCESSING;
        }
        m_Lock.unlock();
        return POS_SUCCESS;
    }

    /**
     * Prints a bitmap as vertical stripes of 8 or 24 dots chosen by nMode (0 and 1 for 8, 32 and
     * 33 for 24), each stripe preceded by a horizontal start position and a five-byte header, and
     * followed by a line feed.
     */
    public int _imageDownLoadAndPrint(Bitmap bitmap, int nMode, int nLiningPos) {
        byte[] btNumber = {-128, 64, 32, 16, 8, 4, 2, 1};
        byte[] btCommand = {27, 42, 0, 0, 0};
        byte[] btCommand1U = {27, 50};
        byte[] btCommand1L = {27, 51, 0};
        byte[] btLF = {10};
        int nHeightTemp = 0;
        int nStepLen = 0;
        m_Lock.lock();
        int nHeight = bitmap.getHeight();
        int nWidth = bitmap.getWidth();
        switch (nMode) {
            case 0:
                btCommand[2] = 0;
                nStepLen = 8;
                break;
            case 1:
                btCommand[2] = 1;
                nStepLen = 8;
                break;
            case 32:
                btCommand[2] = 32;
                nStepLen = 24;
                break;
            case 33:
                btCommand[2] = 33;
                nStepLen = 24;
                break;
            default:
                m_Lock.unlock();
                return ERR_PARAM;
        }
        // btCommand1L carries the stripe height as its parameter and is sent once before the
        // stripes; btCommand1U is sent after the last stripe.
        btCommand1L[2] = (byte) nStepLen;
        // The width is padded to a multiple of 32 dots: width 100 gives 4 groups, 16 bytes and a
        // header width of 128 dots, written as 128 and 0.
        int nFillWidth = (nWidth + 31) / 32;
        int nFillWidthTemp = nFillWidth * 4;
        int nWidthPosition = nFillWidthTemp << 3;
        // Ceiling division gives the stripe count; height 50 with 24-dot stripes gives 73 / 24 =
        // 3, and the loop leaves nHeightTemp at 72, while height 0 gives no stripes at all.
        int nStepTimes = ((nStepLen + nHeight) - 1) / nStepLen;
        int J = 0;
        while (J < nStepTimes) {
            J = J + 1;
            nHeightTemp = J * nStepLen;
        }
        btCommand[3] = (byte) (nWidthPosition & 255);
        btCommand[4] = (byte) (nWidthPosition >> 8);
        // One byte per 8 dots of stripe height for every padded column, 16 * 24 = 384 bytes for
        // the example; columns past the bitmap width stay zero but are still sent.
        byte[] btRow = new byte[(nFillWidthTemp * nStepLen)];
        Arrays.fill(btRow, (byte) 0);
        if (WriteBuffer(btCommand1L, 0, 3, WRITETIMEOUT) != 3) {
            m_Lock.unlock();
            return ERR_IMAGE_DOWNLOAD_AND_PRINT;
        }
        int Y = 0;
        while (Y < nHeightTemp) {
            // The start position is re-sent before each stripe with nLiningPos, and any failure
            // there ends the print with ERR_IMAGE_DOWNLOAD_AND_PRINT.
            if (_standardModeSetHorStartingPosition(0, nLiningPos) != POS_SUCCESS) {
                m_Lock.unlock();
                return ERR_IMAGE_DOWNLOAD_AND_PRINT;
            }
            if (WriteBuffer(btCommand, 0, 5, WRITETIMEOUT) != 5) {
                m_Lock.unlock();
                return ERR_IMAGE_DOWNLOAD_AND_PRINT;
            }
            Arrays.fill(btRow, (byte) 0);
            int nUpLimit = nStepLen - 1;
            // On the last stripe only the rows that exist are read: for height 50, Y is 48 and
            // nUpLimit becomes 50 % 24 - 1 = 1, so rows 48 and 49; an exact multiple keeps the
            // full stripe.
            if (Y + nStepLen > nHeight) {
                nUpLimit = (nHeight % nStepLen) - 1;
            }
            for (int X = 0; X < nWidth; X++) {
                for (int m = nUpLimit; m >= 0; m--) {
                    // Column X owns nStepLen / 8 consecutive bytes with the top dot in the high
                    // bit; in 24-dot mode the pixel at X 2, m 10 sets byte 7 with mask 32.
                    if (_getGreyLevel(bitmap.getPixel(X, Y + m), 1.0f) < 127) {
                        btRow[((((nStepLen >> 3) * X) + (m >> 3)) >> 0)] = (byte) (btRow[((((nStepLen >> 3) * X) + (m >> 3)) >> 0)] | btNumber[m & 7]);
                    }
                }
            }
            if (WriteBuffer(btRow, 0, btRow.length, WRITETIMEOUT) != btRow.length) {
                m_Lock.unlock();
                return ERR_IMAGE_DOWNLOAD_AND_PRINT;
            }
            // The line feed's write result is not checked, and only the stripe data decides
            // success.
            WriteBuffer(btLF, 0, btLF.length, WRITETIMEOUT);
            Y = Y + nStepLen;
        }
        int nResult = WriteBuffer(btCommand1U, 0, btCommand1U.length, WRITETIMEOUT);
        m_Lock.unlock();
        if (nResult == btCommand1U.length) {
            return POS_SUCCESS;
        }
        return ERR_PROCESSING;
    }

    /**
     * Sends an image count, then for each of nImageCount bitmaps a four-byte size header and its
     * column-major dot data; bitmapList must hold at least nImageCount bitmaps.
     */
    public int _imageDownloadToPrinterFlash(int nImageCount, Bitmap[] bitmapList) {
        byte[] btCommand = {28, 113, 0};
        byte[] btTemp2 = {0, 0, 0, 0};
        if (nImageCount < 0 || nImageCount > 255) {
            return ERR_PARAM;
        }
        m_Lock.lock();
        btCommand[2] = (byte) nImageCount;
        if (WriteBuffer(btCommand, 0, 3, WRITETIMEOUT) != 3) {
            m_Lock.unlock();
            return ERR_PROCESSING;
        }
        int j = 0;
        while (j < nImageCount) {
            int nHeight = bitmapList[j].getHeight();
            int nWidth = bitmapList[j].getWidth();
            // A bitmap 2040 rows or taller stops the transfer with ERR_PARAM after the count
            // header and any earlier images have already been sent.
            if (nHeight >= 2040) {
                m_Lock.unlock();
                return ERR_PARAM;
            }
            // Width is rounded up to a multiple of 32 columns and height to whole bytes: 100 by 50
            // gives 128 columns of 7 bytes, 896 bytes, which _imageFormatConvertForDownload fills.
            byte[] btRowTemp = new byte[((((nWidth + 31) >> 3) & -4) << 3) * ((nHeight + 7) >> 3)];
            Arrays.fill(btRowTemp, (byte) 0);
            int nReturn = _imageFormatConvertForDownload(bitmapList[j], btRowTemp);
            if (nReturn != POS_SUCCESS) {
                m_Lock.unlock();
                return nReturn;
            }
            // Adding 7 and shifting by 3 turns the padded column count into a byte count, and
            // shifting by 11 takes its high byte, so the 128-column example is sent as 16, 0, 7,
            // 0.
            int nFillWidth = ((((nWidth + 31) >> 3) & -4) << 3) + 7;
            int nFillHeight = (nHeight + 7) >> 3;
            btTemp2[0] = (byte) ((nFillWidth >> 3) & 255);
            btTemp2[1] = (byte) ((nFillWidth >> 11) & 255);
            btTemp2[2] = (byte) ((nFillHeight >> 0) & 255);
            btTemp2[3] = (byte) (((nHeight + 7) >> 11) & 255);
            if (WriteBuffer(btTemp2, 0, btTemp2.length, WRITETIMEOUT) == btTemp2.length) {
                int nReturn2 = WriteBuffer(btRowTemp, 0, btRowTemp.length, WRITETIMEOUT);
                if (nReturn2 != btRowTemp.length) {
                    // After a short data write, the unsent tail is written from the returned
                    // offset before ERR_IMAGE_DOWNLOAD_FLASH is returned.
                    WriteBuffer(btRowTemp, nReturn2, btRowTemp.length - nReturn2, WRITETIMEOUT);
                    m_Lock.unlock();
                    return ERR_IMAGE_DOWNLOAD_FLASH;
                }
                j++;
            } else {
                m_Lock.unlock();
                return ERR_IMAGE_DOWNLOAD_FLASH;
            }
        }
        m_Lock.unlock();
        LogManager.writeLog("", "_imagePrinterRAM---out");
        return POS_SUCCESS;
    }

    /**
     * Stores one bitmap under nID 0–7: sends a three-byte selection whose first two bytes stay
     * zero, waits 500 ms, then sends a four-byte size header and the column-major dot data.
     */
    public int _imageDownloadToPrinterRAM(Bitmap bitmap, int nID) {
        byte[] btCommand = new byte[3];
        byte[] btTemp1 = {29, 42, 0, 0};
        if (nID < 0 || nID > 7) {
            return ERR_PARAM;
        }
        m_Lock.lock();
        int nHeight = bitmap.getHeight();
        int nWidth = bitmap.getWidth();
        if (nHeight >= 2040) {
            m_Lock.unlock();
            return ERR_PARAM;
        }
        // Same padding as the flash download: 128 columns of 7 bytes for a 100 by 50 bitmap.
        byte[] btRowTemp = new byte[((((nWidth + 31) >> 3) & -4) << 3) * ((nHeight + 7) >> 3)];
        Arrays.fill(btRowTemp, (byte) 0);
        if (_imageFormatConvertForDownload(bitmap, btRowTemp) != POS_SUCCESS) {
            m_Lock.unlock();
            return ERR_IMAGE_DOWNLOAD_RAM;
        }
        // Header width is in 8-column units (16 for the example) and height in 8-row units (7),
        // and only the low byte of each is sent, so larger values wrap.
        int nFillWidth = (((((nWidth + 31) >> 3) & -4) << 3) + 7) >> 3;
        int nFillHeight = (nHeight + 7) >> 3;
        btCommand[2] = (byte) nID;
        if (WriteBuffer(btCommand, 0, 3, WRITETIMEOUT) == 3) {
            try {
                // An interrupt during the pause is printed and the download carries on.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            btTemp1[2] = (byte) (nFillWidth & 255);
            btTemp1[3] = (byte) (nFillHeight & 255);
            int nReturn = WriteBuffer(btTemp1, 0, 4, WRITETIMEOUT);
            if (nReturn == 4) {
                int nReturn2 = WriteBuffer(btRowTemp, 0, btRowTemp.length, WRITETIMEOUT);
                LogManager.writeLog("", "_imageDownloadToPrinterRAM---out, nReturn=" + nReturn2);
                if (nReturn2 != btRowTemp.length) {
                    WriteBuffer(btRowTemp, nReturn2, btRowTemp.length - nReturn2, WRITETIMEOUT);
                    m_Lock.unlock();
                    return ERR_IMAGE_DOWNLOAD_RAM;
                }
                m_Lock.unlock();
                return POS_SUCCESS;
            }
        }
        m_Lock.unlock();
        return ERR_IMAGE_DOWNLOAD_RAM;
    }

    /**
     * nID must be 0–255; nMode is not range checked and is cast straight into the last byte.
     */
    public int _imageFlashPrint(int nID, int nMode) {
        byte[] btTemp = {28, 112, 0, 0};
        if (nID < 0 || nID > 255) {
            return ERR_PARAM;
        }
        btTemp[2] = (byte) nID;
        btTemp[3] = (byte) nMode;
        if (WriteBuffer(btTemp, 0, 4, WRITETIMEOUT) != 4) {
            return ERR_IMAGE_FLASH_PRINT;
        }
        return POS_SUCCESS;
    }

    /**
     * Packs a bitmap column by column: each column gets (height + 7) / 8 bytes, the top dot of
     * each group of eight in the high bit, so the pixel at column 3, row 10 of a 50-row image sets
     * byte 22 with mask 32.
     */
    public int _imageFormatConvertForDownload(Bitmap bitmap, byte[] btRowTemp) {
        byte[] btNumber = {-128, 64, 32, 16, 8, 4, 2, 1};
        if (bitmap == null) {
            return ERR_PARAM;
        }
        m_Lock.lock();
        int nHeight = bitmap.getHeight();
        int nWidth = bitmap.getWidth();
        int nFillHeight = (nHeight + 7) >> 3;
        int i = nHeight;
        // Rows are visited from the bottom up; since bits are only ORed in, the order does not
        // change the result, but btRowTemp must arrive zeroed and large enough for every column.
        while (true) {
            i--;
            if (i < 0) {
                break;
            }
            byte btTemp = btNumber[i & 7];
            for (int n = 0; n < nWidth; n++) {
                if (_getGreyLevel(bitmap.getPixel(n, i), 1.0f) < 127) {
                    btRowTemp[(((nFillHeight * n) + (i >> 3)) >> 0)] = (byte) (btRowTemp[(((nFillHeight * n) + (i >> 3)) >> 0)] | btTemp);
                }
            }
        }
        m_Lock.unlock();
        return POS_SUCCESS;
    }

    /**
     * Fills bt with the same column-major layout for user-defined character glyphs, each column
     * taking height rounded up to 8, divided by 8, bytes; for a 24-row glyph the pixel at column
     * 2, row 17 sets byte 8 with mask 64.
     */
    public int _imageFormatConvertToUserDefinedData(Bitmap bitmap, byte[] bt) {
        byte[] btNumber = {-128, 64, 32, 16, 8, 4, 2, 1};
        m_Lock.lock();
        int nWidth = bitmap.getWidth();
        int nHeight = bitmap.getHeight();
        int FillWidth = ((nHeight + 7) >> 3) << 3;
        for (int n = 0; n < nWidth; n++) {
            for (int x = 0; x < nHeight; x++) {
                if (_getGreyLevel(bitmap.getPixel(n, x), 1.0f) < 127) {
                    bt[(((FillWidth >> 3) * n) + (x >> 3)) >> 0] = (byte) (bt[(((FillWidth >> 3) * n) + (x >> 3)) >> 0] | btNumber[x & 7]);
                }
            }
        }
        m_Lock.unlock();
        return POS_SUCCESS;
    }

    /**
     * Shrinks the bitmap to nWidth keeping its aspect ratio only when it is wider than nWidth and
     * nWidth is not 0, so 800 by 600 with nWidth 576 becomes 576 by 432; other bitmaps are passed
     * to createScaledBitmap at their own size.
     */
    public Bitmap _imageInitWithUIImage(Bitmap bitmap, int nWidth) {
        m_Lock.lock();
        int nHeightPic = bitmap.getHeight();
        int nWidthPic = bitmap.getWidth();
        if (nWidthPic > nWidth && nWidth != 0) {
            // The height is scaled in floating point and truncated to an int.
            nHeightPic = (int) (((double) nHeightPic) * ((float) nWidth) / nWidthPic);
            nWidthPic = nWidth;
        }
        bitmap = Bitmap.createScaledBitmap(bitmap, nWidthPic, nHeightPic, false);
        m_Lock.unlock();
        return bitmap;
    }

    /**
     * Checks nID, the horizontal position and nMode, sets the horizontal start position, then
     * prints the stored RAM image, all under m_Lock.
     */
    public int _imagePrinterRAM(int nID, int liningMode, int nMode) {
        if (nID < 0 || nID > 7 || liningMode < 0 || liningMode > 65535 || nMode < 0 || nMode > 3) {
            LogManager.writeLog("", "_imagePrinterRAM---parameter error,nID =" + nID + "" + liningMode + ",nMode" + nMode);
            return ERR_PARAM;
        }
        m_Lock.lock();
        int nReturn = _standardModeSetHorStartingPosition(0, liningMode);
        // Only a result of 1001 from the position call stops the print here; otherwise the method
        // returns whatever _imageRAMPrint returns.
        if (nReturn == 1001) {
            m_Lock.unlock();
            return nReturn;
        }
        int nReturn2 = _imageRAMPrint(nID, nMode);
        m_Lock.unlock();
        return nReturn2;
    }

    /**
     * Sends six bytes: two zeros, nID, two prefix bytes and nMode, after checking nID 0–7 and
     * nMode 0–3.
     */
    public int _imageRAMPrint(int nID, int nMode) {
        byte[] btCommand = {0, 0, 0, 29, 47, 0};
        if (nID < 0 || nID > 7 || nMode < 0 || nMode > 3) {
            return ERR_PARAM;
        }
        btCommand[2] = (byte) nID;
        btCommand[5] = (byte) nMode;
        if (WriteBuffer(btCommand, 0, 6, WRITETIMEOUT) != 6) {
            return ERR_IMAGE_RAM_PRINT;
        }
        return POS_SUCCESS;
    }

    /**
     * Builds a four-plane grey print in which each row's planes are framed by btCommand, carrying
     * the row byte count, and btCommand1, all under m_Lock.
     */
    public int _imageStandardModeGrayPrint(Bitmap bitmap) {
        byte[] btCommand = {22, 0};
        byte[] btCommand1 = {21, 1};
        byte[] btCommand2 = new byte[0];
        m_Lock.lock();
        int nHeight = bitmap.getHeight();
        int nWidth = bitmap.getWidth();
        // As in the other raster methods, only a bitmap whose height and width both exceed 2040 is
        // rejected.
        if (nHeight > 2040 && nWidth > 2040) {
            m_Lock.unlock();
            return ERR_PARAM;
        }
        int nFillWidth = (nWidth + 7) >> 3;
        int nLastBits = nWidth & 7;
        btCommand[1] = (byte) nFillWidth;
        byte[] btTmp = new byte[0];
        if (WriteBuffer(btTmp, 0, 4, WRITETIMEOUT) != 4) {
            m_Lock.unlock();
            return ERR_IMAGE_STANDARD_MODE_GRAY_PRINT;
        }
        byte[] btRow = new byte[(nFillWidth * 4)];
        byte[] btRowTemp = new byte[(nFillWidth * 4 * nHeight * 2)];
        byte[] btTemp = new byte[8];
        int count = 0;
        int nCount = 0;
        for (int row = 0; row < nHeight; row++) {
            for (int n = 0; n < nFillWidth; n++) {
                if (n == nFillWidth - 1 && nLastBits != 0) {
                    count = nLastBits;
                } else {
                    count = 8;
                }
                for (int m = 0; m < count; m++) {
                    // Grey levels for up to eight pixels of the current byte group are gathered in
                    // btTemp.
                    btTemp[m] = (byte) _getGreyLevel(bitmap.getPixel((n * 8) + m, row), 1.0f);
                }
                byte temp7 = btTemp[0];
                byte temp6 = btTemp[1];
                byte temp5 = btTemp[2];
                byte temp4 = btTemp[3];
                byte temp3 = btTemp[4];
                byte temp2 = btTemp[5];
                byte temp1 = btTemp[6];
                byte temp0 = btTemp[7];
                byte[] btCommandTemp = new byte[0];
                btRow[n] = (byte) (~btCommandTemp[0]);
                btRow[n + nFillWidth] = (byte) (~btCommandTemp[1]);
                btRow[n + nFillWidth + nFillWidth] = (byte) (~btCommandTemp[2]);
                btRow[n + nFillWidth + nFillWidth + nFillWidth] = (byte) (~btCommandTemp[3]);
            }
            // Each row is written as four frames of two header bytes, nFillWidth plane bytes and
            // two trailer bytes, 4 * (nFillWidth + 4) bytes per row: 68 bytes for a 100-pixel
            // width.
            System.arraycopy(btCommand, 0, btRowTemp, nCount, 2);
            System.arraycopy(btRow, 0, btRowTemp, nCount + 2, nFillWidth);
            System.arraycopy(btCommand1, 0, btRowTemp, nCount + 2 + nFillWidth, 2);
            System.arraycopy(btCommand, 0, btRowTemp, nCount + 2 + nFillWidth + 2, 2);
            System.arraycopy(btRow, nFillWidth, btRowTemp, nCount + 2 + nFillWidth + 2 + 2, nFillWidth);
            System.arraycopy(btCommand1, 0, btRowTemp, nCount + 2 + nFillWidth + 2 + 2 + nFillWidth, 2);
            int nTempLen = nCount + 2 + nFillWidth + 2 + 2 + nFillWidth;
            System.arraycopy(btCommand, 0, btRowTemp, nTempLen + 2, 2);
            System.arraycopy(btRow, nFillWidth + nFillWidth, btRowTemp, nTempLen + 4, nFillWidth);
            System.arraycopy(btCommand1, 0, btRowTemp, nTempLen + 4 + nFillWidth, 2);
            System.arraycopy(btCommand, 0, btRowTemp, nTempLen + 4 + nFillWidth + 2, 2);
            System.arraycopy(btRow, nFillWidth * 3, btRowTemp, nTempLen + 4 + nFillWidth + 4, nFillWidth);
            System.arraycopy(btCommand1, 0, btRowTemp, nTempLen + 4 + nFillWidth + 4 + nFillWidth, 2);
            nCount = nTempLen + 4 + nFillWidth + 4 + nFillWidth + 2;
        }
        int nReturn = WriteBuffer(btRowTemp, 0, nCount, WRITETIMEOUT);
        if (nReturn != nCount) {
            WriteBuffer(btRowTemp, nReturn, btRowTemp.length - nReturn, WRITETIMEOUT);
            WriteBuffer(btCommand2, 0, 4, WRITETIMEOUT);
            m_Lock.unlock();
            return ERR_IMAGE_STANDARD_MODE_GRAY_PRINT;
        } else if (WriteBuffer(btCommand2, 0, 4, WRITETIMEOUT) != 4) {
            m_Lock.unlock();
            return ERR_IMAGE_STANDARD_MODE_GRAY_PRINT;
        } else {
            m_Lock.unlock();
            return POS_SUCCESS;
        }
    }

    /**
     * Prints a bitmap row by row, each row framed as two header bytes, nParam zero bytes, the
     * packed row and a two-byte trailer, all collected in one buffer under m_Lock.
     */
    public int _imageStandardModeRasterPrint(Bitmap bitmap, int nParam) {
        byte[] btCommand = new byte[0];
        byte[] btCommand2 = {22, 0};
        byte[] btTemp = {-128, 64, 32, 16, 8, 4, 2, 1};
        byte[] btCommand1 = {21, 1};
        byte[] btCommand3 = new byte[0];
        m_Lock.lock();
        int nHeight = bitmap.getHeight();
        int nWidth = bitmap.getWidth();
        if (nHeight > 2040 && nWidth > 2040) {
            m_Lock.unlock();
            return ERR_PARAM;
        }
        int nFillWidth = (nWidth + 7) >> 3;
        int nLastBits = nWidth & 7;
        // The header's second byte is the row byte count plus nParam, so width 100 with nParam 2
        // gives 15.
        btCommand2[1] = (byte) (nFillWidth + nParam);
        if (WriteBuffer(btCommand, 0, 5, WRITETIMEOUT) != 5) {
            m_Lock.unlock();
            return ERR_IMAGE_STANDARD_MODE_RASTER_PRINT;
        }
        byte[] btRow = new byte[nFillWidth];
        // Sized for rows of nFillWidth + 4 bytes plus nParam bytes for each row up to the next
        // multiple of 8; for height 50 that is 850 + 112 = 962 bytes, the 950 used bytes followed
        // by zeros that are written too.
        byte[] btRowTemp = new byte[(((nFillWidth + 4) * nHeight) + ((((nHeight + 7) >> 3) << 3) * nParam))];
        int nCount = 0;
        for (int row = 0; row < nHeight; row++) {
            int nCount2 = nCount + 2;
            System.arraycopy(btCommand2, 0, btRowTemp, nCount, 2);
            for (int n = 0; n < nParam; n++) {
                btRowTemp[nCount2] = 0;
                nCount2++;
            }
            Arrays.fill(btRow, (byte) 0);
            for (int m = 0; m < nFillWidth; m++) {
                // As in the compressed raster path, only the last byte of a row whose width is not
                // a multiple of 8 takes fewer than eight pixels.
                char c = m == nFillWidth + -1 && nLastBits != 0 ? (char) nLastBits : 8;
                for (int n2 = 0; n2 < c; n2++) {
                    if (_getGreyLevel(bitmap.getPixel((m * 8) + n2, row), 1.0f) < 127) {
                        btRow[m] = (byte) (btRow[m] | btTemp[n2]);
                    }
                }
            }
            System.arraycopy(btRow, 0, btRowTemp, nCount2, nFillWidth);
            System.arraycopy(btCommand1, 0, btRowTemp, nCount2 + nFillWidth, 2);
            // The next row starts after the trailer; each row occupies nFillWidth + nParam + 4
            // bytes.
            nCount = nCount2 + nFillWidth + 2;
        }
        int nReturn = WriteBuffer(btRowTemp, 0, btRowTemp.length, WRITETIMEOUT);
        if (nReturn != btRowTemp.length) {
            WriteBuffer(btRowTemp, nReturn, btRowTemp.length - nReturn, WRITETIMEOUT);
            WriteBuffer(btCommand3, 0, 3, WRITETIMEOUT);
            m_Lock.unlock();
            return ERR_IMAGE_STANDARD_MODE_RASTER_PRINT;
        } else if (WriteBuffer(btCommand3, 0, 3, WRITETIMEOUT) != 3) {
            m_Lock.unlock();
            return ERR_IMAGE_STANDARD_MODE_RASTER_PRINT;
        } else {
            m_Lock.unlock();
            return POS_SUCCESS;
        }
    }

    /**
     * Sends the same two bytes that _systemReset sends.
     */
    public int _pageModeClearBuffer() {
        LogManager.writeLog("", "_pageModeClearBuffer---enter");
        byte[] btCommand = new byte[2];
        Arrays.fill(btCommand, (byte) 0);
        btCommand[0] = 27;
        btCommand[1] = 64;
        if (WriteBuffer(btCommand, 0, btCommand.length, WRITETIMEOUT) != btCommand.length) {
            return ERR_PAGE_MODE_CLEAR_BUFFER;
        }
        return POS_SUCCESS;
    }

    /**
     * A single byte prints the page buffer.
     */
    public int _pageModePrint() {
        byte[] btCommand = {12};
        if (WriteBuffer(btCommand, 0, 1, WRITETIMEOUT) != 1) {
            return ERR_PAGE_MODE_PRINT;
        }
        return POS_SUCCESS;
    }

    /**
     * All four values must be 0–65535 and are sent low byte first, so nX 600 goes out as 88, 2.
     */
    public int _pageModeSetPrintArea(int nX, int nY, int nWidth, int nHeight) {
        if (nX < 0 || nX > 65535 || nY < 0 || nY > 65535 || nWidth < 0 || nWidth > 65535 || nHeight < 0 || nHeight > 65535) {
            return ERR_PARAM;
        }
        byte[] btCommand = new byte[10];
        Arrays.fill(btCommand, (byte) 0);
        int nHX = nX / 256;
        int nLX = nX % 256;
        int nHY = nY / 256;
        int nLY = nY % 256;
        int nHWidth = nWidth / 256;
        int nLWidth = nWidth % 256;
        int nHHeight = nHeight / 256;
        int nLHeight = nHeight % 256;
        btCommand[0] = 27;
        btCommand[1] = 87;
        btCommand[2] = (byte) nLX;
        btCommand[3] = (byte) nHX;
        btCommand[4] = (byte) nLY;
        btCommand[5] = (byte) nHY;
        btCommand[6] = (byte) nLWidth;
        btCommand[7] = (byte) nHWidth;
        btCommand[8] = (byte) nLHeight;
        btCommand[9] = (byte) nHHeight;
        if (WriteBuffer(btCommand, 0, btCommand.length, WRITETIMEOUT) != btCommand.length) {
            return ERR_PAGE_MODE_SET_PRINT_AREA;
        }
        return POS_SUCCESS;
    }

    /**
     * Direction 0–3 is sent as the third byte.
     */
    public int _pageModeSetPrintDirection(int nDirection) {
        if (nDirection < 0 || nDirection > 3) {
            return ERR_PARAM;
        }
        byte[] btCommand = {27, 84, (byte) nDirection};
        if (WriteBuffer(btCommand, 0, btCommand.length, WRITETIMEOUT) != btCommand.length) {
            return ERR_PAGE_MODE_SET_PRINT_DIRECTION;
        }
        return POS_SUCCESS;
    }

    /**
     * nPrinterType 0 selects second byte 36 and 1 selects 92; the position is sent low byte first
     * after it.
     */
    public int _pageModeSetVerStartingPosition(int nPrinterType, int LiningPosition) {
        if (LiningPosition < 0 || LiningPosition > 65535 || nPrinterType < 0 || nPrinterType > 1) {
            return ERR_PARAM;
        }
        int nHigh = LiningPosition / 256;
        int nLow = LiningPosition % 256;
        byte[] btCommand = new byte[4];
        Arrays.fill(btCommand, (byte) 0);
        btCommand[0] = 29;
        btCommand[1] = 0;
        btCommand[2] = (byte) nLow;
        btCommand[3] = (byte) nHigh;
        if (nPrinterType == 0) {
            btCommand[1] = 36;
        } else {
            btCommand[1] = 92;
        }
        if (WriteBuffer(btCommand, 0, btCommand.length, WRITETIMEOUT) != btCommand.length) {
            return ERR_PAGE_MODE_SET_VERTICAL_STARTING_POSITION;
        }
        return POS_SUCCESS;
    }

    /**
     * Scales to exactly nWidth, up or down, with height scaled by integer division, 800 by 600 to
     * 576 giving 432; unlike _imageInitWithUIImage it does not take m_Lock.
     */
    public Bitmap _scaleImage(Bitmap bitmap, int nWidth) {
        int nWidthPic = bitmap.getWidth();
        return Bitmap.createScaledBitmap(bitmap, nWidth, (bitmap.getHeight() * nWidth) / nWidthPic, false);
    }

    /**
     * The margin must be 0–65535 and is sent low byte first.
     */
    public int _standardModeSeLeftMargin(int nLeftMargin) {
        if (nLeftMargin < 0 || nLeftMargin > 65535) {
            return ERR_PARAM;
        }
        byte[] btCommand = {29, 76, (byte) (nLeftMargin % 256), (byte) (nLeftMargin / 256)};
        if (WriteBuffer(btCommand, 0, btCommand.length, WRITETIMEOUT) != btCommand.length) {
            return ERR_STANDARD_MODE_SET_LEFT_MARGIN;
        }
        return POS_SUCCESS;
    }

    /**
     * An out-of-range position returns 1001, ERR_PROCESSING, rather than ERR_PARAM; nPrinterType
     * is not range checked, and any nonzero value selects second byte 92.
     */
    public int _standardModeSetHorStartingPosition(int nPrinterType, int HorStartingPosition) {
        if (HorStartingPosition < 0 || HorStartingPosition > 65535) {
            return 1001;
        }
        byte nHigh = (byte) (HorStartingPosition / 256);
        byte nLow = (byte) (HorStartingPosition % 256);
        byte[] btCommand = new byte[4];
        Arrays.fill(btCommand, (byte) 0);
        btCommand[0] = 27;
        btCommand[1] = 0;
        btCommand[2] = (byte) nLow;
        btCommand[3] = (byte) nHigh;
        if (nPrinterType == 0) {
            btCommand[1] = 36;
        } else {
            btCommand[1] = 92;
        }
        if (WriteBuffer(btCommand, 0, btCommand.length, WRITETIMEOUT) != btCommand.length) {
            return ERR_STANDARD_MODE_SET_HORIZONTAL_STARTING_POSITION;
        }
        return POS_SUCCESS;
    }

    /**
     * Width 0–65535, sent low byte first, so 576 goes out as 64, 2.
     */
    public int _standardModeSetPrintAreaWidth(int nWidth) {
        if (nWidth < 0 || nWidth > 65535) {
            return ERR_PARAM;
        }
        byte nHigh = (byte) (nWidth / 256);
        byte nLow = (byte) (nWidth % 256);
        byte[] btCommand = {29, 87, nLow, nHigh};
        if (WriteBuffer(btCommand, 0, btCommand.length, WRITETIMEOUT) != btCommand.length) {
            return ERR_STANDARD_MODE_SET_PRINTAREA_WIDTH;
        }
        return POS_SUCCESS;
    }

    /**
     * Sends the three-byte query command with 0 as its last byte, where _systemQueryStatus sends
     * 15; the status queries call this after reading for BufferType 2 and 4.
     */
    public int _systemCloseQueryReturn() {
        byte[] btCommand1 = {29, 97, 0};
        int nReturn = WriteBuffer(btCommand1, 0, 3, WRITETIMEOUT);
        if (nReturn != 3) {
            JALDAZA_2.logError("_systemCloseQueryReturn --out,nReturn=" + nReturn);
            return ERR_SYSTEM_QUERY_STATUS;
        }
        return POS_SUCCESS;
    }

    /**
     * Cut type 0 or 1 sends three bytes, and 66 adds nFeed as a fourth; nFeed must be 0–255 even
     * for the types that do not send it.
     */
    public int _systemCutPaper(int CutType, int nFeed) {
        if (CutType != 0 && CutType != 1 && CutType != 66) {
            JALDAZA_2.logError("_systemCutPaper---parameter error,CutMode = " + CutType + "FeedDistance = " + nFeed);
            return ERR_PARAM;
        } else if (nFeed < 0 || nFeed > 255) {
            JALDAZA_2.logError("_systemCutPaper---parameter error,CutMode = " + CutType + "FeedDistance = " + nFeed);
            return ERR_PARAM;
        } else {
            int nReturn = 0;
            if (CutType == 0 || CutType == 1) {
                byte[] btCommandTemp = {29, 86, (byte) CutType};
                nReturn = WriteBuffer(btCommandTemp, 0, btCommandTemp.length, WRITETIMEOUT);
            } else if (CutType == 66) {
                byte[] btCommandTemp2 = {29, 86, 66, (byte) nFeed};
                nReturn = WriteBuffer(btCommandTemp2, 0, btCommandTemp2.length, WRITETIMEOUT);
            }
            // Only a zero-length write counts as failure here, so a partial write still returns
            // POS_SUCCESS.
            if (nReturn == 0) {
                JALDAZA_2.logError("_systemCutPaper error");
                return ERR_PROCESSING;
            }
            return POS_SUCCESS;
        }
    }

    /**
     * Streams a file to the printer under m_Lock, taking its size from available(); files over
     * 4096 bytes go in 4096-byte chunks and a remainder, smaller files in one write, each write
     * using the caller's timeout.
     */
    public int _systemDownloadFile(String nFilePath, int nTimeout) {
        m_Lock.lock();
        try {
            FileInputStream fis = new FileInputStream(nFilePath);
            int file_size = fis.available();
            JALDAZA_2.logDebug("_systemDownloadFile---into,file_size =" + file_size);
            if (file_size > 4096) {
                byte[] send_data_buffer = new byte[4096];
                Arrays.fill(send_data_buffer, (byte) 0);
                // A 10000-byte file is sent as two full chunks followed by a 1808-byte remainder.
                int send_count = file_size / 4096;
                int send_remainder = file_size % 4096;
                for (int start = 0; start < send_count; start++) {
                    // Each full chunk is preceded by a 20 ms pause, and an interrupt during it
                    // ends the transfer with ERR_COMMUNICATE.
                    Thread.sleep(20);
                    int read_size = fis.read(send_data_buffer, 0, 4096);
                    // A short read from the file or a short write to the printer aborts with
                    // ERR_COMMUNICATE, leaving already-sent chunks on the printer.
                    if (read_size != 4096) {
                        m_Lock.unlock();
                        JALDAZA_2.logError("_systemDownloadFile error 1 read_size:" + read_size);
                        return ERR_COMMUNICATE;
                    }
                    int nReturn = WriteBuffer(send_data_buffer, 0, 4096, nTimeout);
                    if (nReturn != 4096) {
                        m_Lock.unlock();
                        JALDAZA_2.logError("_systemDownloadFile error 1 nReturn:" + nReturn);
                        return ERR_COMMUNICATE;
                    }
                }
                if (send_remainder != 0) {
                    int read_size = fis.read(send_data_buffer, 0, send_remainder);
                    if (read_size != send_remainder) {
                        m_Lock.unlock();
                        JALDAZA_2.logError("_systemDownloadFile error 2 read_size:" + read_size);
                        return ERR_COMMUNICATE;
                    }
                    int nReturn = WriteBuffer(send_data_buffer, 0, read_size, nTimeout);
                    if (nReturn != read_size) {
                        m_Lock.unlock();
                        JALDAZA_2.logError("_systemDownloadFile error 2 nReturn:" + nReturn);
                        return ERR_COMMUNICATE;
                    }
                }
            } else {
                byte[] buffer = new byte[fis.available()];
                fis.read(buffer);
                int nReturn = WriteBuffer(buffer, 0, buffer.length, nTimeout);
                if (nReturn != buffer.length) {
                    m_Lock.unlock();
                    JALDAZA_2.logError("_systemDownloadFile error 3 nReturn:" + nReturn);
                    return ERR_COMMUNICATE;
                }
            }
            m_Lock.unlock();
            return POS_SUCCESS;
        } catch (IOException e) {
            m_Lock.unlock();
            JALDAZA_2.logError("_systemDownloadFile error IOException");
            return ERR_COMMUNICATE;
        } catch (InterruptedException e) {
            m_Lock.unlock();
            JALDAZA_2.logError("_systemDownloadFile error InterruptedException");
            return ERR_COMMUNICATE;
        }
    }

    /**
     * Sends the single line-feed byte, the same byte written after each stripe in
     * _imageDownLoadAndPrint.
     */
    public int _systemFeedLine() {
        byte[] btFeedLine = {10};
        int nReturn = WriteBuffer(btFeedLine, 0, 1, WRITETIMEOUT);
        if (nReturn != 1) {
            JALDAZA_2.logError("_systemFeedLine error" + nReturn);
            return ERR_SYSTEM_FEED_LINE;
        }
        return POS_SUCCESS;
    }

    /**
     * Sends a fixed seven-byte sequence, returning ERR_PROCESSING on a short write.
     */
    public int _systemPrintSelfTest() {
        byte[] tmp = {29, 40, 65, 2, 0, 0, 2};
        if (WriteBuffer(tmp, 0, 7, WRITETIMEOUT) != 7) {
            return ERR_PROCESSING;
        }
        return POS_SUCCESS;
    }

    /**
     * Writes the three-byte status query and reads nDataSize bytes of reply into btResult from
     * index 0; BufferType 1–5 only changes the sequence around the read.
     */
    public int _systemQueryStatus(byte[] btResult, int nDataSize, int BufferType) {
        if (btResult == null || BufferType < 1 || BufferType > 5) {
            JALDAZA_2.logError("_systemQueryStatus error Port_type:" + BufferType + " ReadSize:" + nDataSize);
            return ERR_PARAM;
        }
        byte[] btCommand1 = {29, 97, 15};
        if (BufferType == 1) {
            int nWriteLen = WriteBuffer(btCommand1, 0, 3, WRITETIMEOUT);
            if (nWriteLen != 3) {
                JALDAZA_2.logError("_systemQueryStatus error data_size:" + nWriteLen);
                return ERR_SYSTEM_QUERY_STATUS;
            }
            // Through the four-argument ReadBuffer, nDataSize 0 returns 0 at once and counts as
            // success with nothing read, while a negative size also returns 0 and so fails the
            // comparison.
            int nReturn = ReadBuffer(btResult, 0, nDataSize, WRITETIMEOUT);
            if (nReturn != nDataSize) {
                JALDAZA_2.logError("_systemQueryStatus --error,nReturn=" + nReturn);
                return ERR_SYSTEM_QUERY_STATUS;
            }
        } else if (BufferType == 4) {
            int nWriteLen = WriteBuffer(btCommand1, 0, 3, WRITETIMEOUT);
            if (nWriteLen != 3) {
                JALDAZA_2.logError("_systemQueryStatus error data_size:" + nWriteLen);
                return ERR_SYSTEM_QUERY_STATUS;
            }
            int nReturn = ReadBuffer(btResult, 0, nDataSize, WRITETIMEOUT);
            // For BufferType 4 the closing command is sent after the read whether or not the read
            // was complete.
            _systemCloseQueryReturn();
            if (nReturn != nDataSize) {
                JALDAZA_2.logError("_systemQueryStatus --error,nReturn=" + nReturn);
                return ERR_SYSTEM_QUERY_STATUS;
            }
        } else if (BufferType == 2) {
            int nWriteLen = WriteBuffer(btCommand1, 0, 3, WRITETIMEOUT);
            if (nWriteLen != 3) {
                _systemCloseQueryReturn();
                JALDAZA_2.logError("_systemQueryStatus error 2data_size:" + nWriteLen);
                return ERR_SYSTEM_QUERY_STATUS;
            }
            // BufferType 2 first reads up to the whole buffer and discards the count, then queries
            // again and keeps only the second reply; the closing command is also sent when either
            // query write fails.
            ReadBuffer(btResult, 0, btResult.length, WRITETIMEOUT);
            nWriteLen = WriteBuffer(btCommand1, 0, 3, WRITETIMEOUT);
            if (nWriteLen != 3) {
                _systemCloseQueryReturn();
                JALDAZA_2.logError("_systemQueryStatus error 2 data_size:" + nWriteLen);
                return ERR_SYSTEM_QUERY_STATUS;
            }
            int nReturn = ReadBuffer(btResult, 0, nDataSize, WRITETIMEOUT);
            _systemCloseQueryReturn();
            if (nReturn != nDataSize) {
                JALDAZA_2.logError("_systemQueryStatus --error,nReturn=" + nReturn);
                return ERR_SYSTEM_QUERY_STATUS;
            }
        } else if (BufferType == 3) {
            int nWriteLen = WriteBuffer(btCommand1, 0, 3, WRITETIMEOUT);
            if (nWriteLen != 3) {
                JALDAZA_2.logError("_systemQueryStatus error 3 data_size:" + nWriteLen);
                return ERR_SYSTEM_QUERY_STATUS;
            }
            try {
                // BufferType 3 waits 500 ms between the query and the read; an interrupt is
                // printed and the read still happens.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            int nReturn = ReadBuffer(btResult, 0, nDataSize, WRITETIMEOUT);
            if (nReturn != nDataSize) {
                JALDAZA_2.logError("_systemQueryStatus error  nReturn:" + nReturn);
                return ERR_SYSTEM_QUERY_STATUS;
            }
        } else if (BufferType == 5) {
            int nWriteLen = WriteBuffer(btCommand1, 0, 3, WRITETIMEOUT);
            if (nWriteLen != 3) {
                JALDAZA_2.logError("_systemQueryStatus error 5 data_size:" + nWriteLen);
                return ERR_SYSTEM_QUERY_STATUS;
            }
            int nReturn = ReadBuffer(btResult, 0, nDataSize, WRITETIMEOUT);
            if (nReturn != nDataSize) {
                JALDAZA_2.logError("_systemQueryStatus error 5 nReturn:" + nReturn);
                return ERR_SYSTEM_QUERY_STATUS;
            }
        }
        return POS_SUCCESS;
    }

    /**
     * Sends a two-byte reset and returns ERR_PROCESSING on a short write.
     */
    public int _systemReset() {
        byte[] btReset = {27, 64};
        int nReturn = WriteBuffer(btReset, 0, 2, WRITETIMEOUT);
        if (nReturn != 2) {
            JALDAZA_2.logError("_systemReset error" + nReturn);
            return ERR_PROCESSING;
        }
        return POS_SUCCESS;
    }

    /**
     * Sends a UDP datagram to port 3000 that carries the six MAC bytes; the socket is closed on
     * each path after it has been created.
     */
    public int _systemResetDevice(String mac) {
        int BROADCAST_PORT = 3000;
        // Spaces are removed before parsing, so "00 11 22 33 44 55" becomes twelve hex digits and
        // six bytes; any other byte count returns ERR_PARAM before a socket is opened.
        byte[] macBytes = hexStringToBytes(mac.replaceAll(" ", ""));
        if (macBytes == null || macBytes.length != 6) {
            return ERR_PARAM;
        }
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
        } catch (SocketException e) {
            return ERR_PROCESSING;
        }
        byte[] sendArray = "".getBytes();
        System.arraycopy(macBytes, 0, sendArray, 2, 6);
        InetAddress host = null;
        try {
            host = InetAddress.getByName("");
        } catch (UnknownHostException e) {
            socket.close();
            return ERR_PROCESSING;
        }
        // The packet covers the whole of sendArray and is addressed to BROADCAST_PORT.
        DatagramPacket sendPacket = new DatagramPacket(sendArray, sendArray.length, host, BROADCAST_PORT);
        try {
            socket.send(sendPacket);
        } catch (IOException e) {
            e.printStackTrace();
            socket.close();
            return ERR_PROCESSING;
        }
        socket.close();
        return POS_SUCCESS;
    }

    /**
     * Paper type 0–2 is sent as the last of four bytes.
     */
    public int _systemSelectPaperType(int paperType) {
        if (paperType < 0 || paperType > 2) {
            JALDAZA_2.logError("_systemSelectPaperType --parameter error,parameter:PaperType=" + paperType);
            return ERR_PARAM;
        }
        byte[] btCommandTemp = {27, 99, 48, (byte) paperType};
        int nReturn = WriteBuffer(btCommandTemp, 0, btCommandTemp.length, WRITETIMEOUT);
        if (nReturn != btCommandTemp.length) {
            JALDAZA_2.logError("_systemSelectPaperType error" + nReturn);
            return ERR_SYSTEM_SELECT_PAPER_TYPE;
        }
        return POS_SUCCESS;
    }

    /**
     * Mode 0 sends one two-byte command and mode 1 another; both are two bytes long, so comparing
     * with btCommandTemp.length suits either branch.
     */
    public int _systemSelectPrintMode(int Mode) {
        if (Mode < 0 || Mode > 1) {
            JALDAZA_2.logError("_systemSelectPrintMode --parameter error,parameter:Mode=" + Mode);
            return ERR_PARAM;
        }
        byte[] btCommandTemp = {27, 83};
        byte[] btCommandTemp2 = {27, 76};
        int nReturn = 0;
        if (Mode == 0) {
            nReturn = WriteBuffer(btCommandTemp, 0, btCommandTemp.length, WRITETIMEOUT);
        } else {
            nReturn = WriteBuffer(btCommandTemp2, 0, btCommandTemp2.length, WRITETIMEOUT);
        }
        if (nReturn != btCommandTemp.length) {
            JALDAZA_2.logError("_systemSelectPrintMode error" + nReturn);
            return ERR_SYSTEM_SELECT_PRINT_MODE;
        }
        return POS_SUCCESS;
    }

    /**
     * Both units must be 0–255 and go out in the order horizontal, vertical.
     */
    public int _systemSetMotionUnit(int nHorizontalUnit, int nVerticalUnit) {
        if (nHorizontalUnit < 0 || nHorizontalUnit > 255 || nVerticalUnit < 0 || nVerticalUnit > 255) {
            JALDAZA_2.logError("_systemSetMotionUnit --parameter error,parameter:HorizontalUnit=" + nHorizontalUnit + "VerticalUnit=" + nVerticalUnit);
            return ERR_PARAM;
        }
        byte[] btCommandTemp = {29, 80, (byte) nHorizontalUnit, (byte) nVerticalUnit};
        int nReturn = WriteBuffer(btCommandTemp, 0, btCommandTemp.length, WRITETIMEOUT);
        if (nReturn != btCommandTemp.length) {
            JALDAZA_2.logError("_systemSetMotionUnit error" + nReturn);
            return ERR_SYSTEM_SET_MOTION_UNIT;
        }
        return POS_SUCCESS;
    }

    /**
     * ColorPrint 0 or 1 is sent as the parameter byte.
     */
    public int _textEnterOrQuitColorPrint(int ColorPrint) {
        if (ColorPrint < 0 || ColorPrint > 1) {
            JALDAZA_2.logError("_textEnterOrQuitColorPrint---parameter error,ColorPrint = " + ColorPrint);
            return ERR_PARAM;
        }
        byte[] btTemp = {27, 114, (byte) ColorPrint};
        int nReturn = WriteBuffer(btTemp, 0, btTemp.length, WRITETIMEOUT);
        if (nReturn != btTemp.length) {
            JALDAZA_2.logError("_textEnterOrQuitColorPrint error" + nReturn);
            return ERR_TEXT_ENTER_QUIT_COLOR_PRINT;
        }
        return POS_SUCCESS;
    }

    /**
     * Character sets 0–13 are accepted.
     */
    public int _textSelectCharSet(int CharSet) {
        if (CharSet < 0 || CharSet > 13) {
            JALDAZA_2.logError("_textSelectCharSet --parameter error,parameter:CharSet=" + CharSet);
            return ERR_PARAM;
        }
        byte[] btTmp = {27, 82, (byte) CharSet};
        int nLen = WriteBuffer(btTmp, 0, btTmp.length, WRITETIMEOUT);
        if (nLen != btTmp.length) {
            JALDAZA_2.logError("_textSelectCharSet-- error,nReturn =" + nLen);
            return ERR_TEXT_SELECT_CHAR_SET;
        }
        return POS_SUCCESS;
    }

    /**
     * Any code page value 0–255 is passed through unchanged.
     */
    public int _textSelectCodePage(int CodePage) {
        if (CodePage < 0 || CodePage > 255) {
            JALDAZA_2.logError("_textSelectCodePage --parameter error,parameter:CodePage=" + CodePage);
            return ERR_PARAM;
        }
        byte[] btTmp = {27, 116, (byte) CodePage};
        int nLen = WriteBuffer(btTmp, 0, btTmp.length, WRITETIMEOUT);
        if (nLen != btTmp.length) {
            JALDAZA_2.logError("_textSelectCodePage-- error,nReturn =" + nLen);
            return ERR_TEXT_SELECT_CODE_PAGE;
        }
        return POS_SUCCESS;
    }

    /**
     * Each factor must be 1–6 and is packed as (horizontal - 1) in the high nibble and (vertical -
     * 1) in the low nibble, so 2 by 3 becomes 0x12, decimal 18.
     */
    public int _textSelectFontMagnifyTimes(int HorizontalTimes, int VerticalTimes) {
        if (VerticalTimes < 1 || VerticalTimes > 6 || HorizontalTimes < 1 || HorizontalTimes > 6) {
            JALDAZA_2.logError("_textSelectFontMagnifyTimes---parameter error,VerticalTimes = " + VerticalTimes + "HorizontalTimes = " + HorizontalTimes);
            return ERR_PARAM;
        }
        byte[] btTemp = {29, 33, (byte) (((HorizontalTimes - 1) << 4) | (VerticalTimes - 1))};
        int nReturn = WriteBuffer(btTemp, 0, 3, WRITETIMEOUT);
        if (nReturn != 3) {
            JALDAZA_2.logError("_textSelectFontMagnifyTimes error" + nReturn);
            return ERR_TEXT_SELECT_MAGNIFY_TIMES;
        }
        return POS_SUCCESS;
    }

    /**
     * Font types 0–3 are accepted.
     */
    public int _textSelectFontType(int FontType) {
        if (FontType < 0 || FontType > 3) {
            JALDAZA_2.logError("_textSelectFontType---parameter error,FontType =" + FontType);
            return ERR_PARAM;
        }
        byte[] btTmp = {27, 77, (byte) FontType};
        int nReturn = WriteBuffer(btTmp, 0, btTmp.length, WRITETIMEOUT);
        if (nReturn != btTmp.length) {
            JALDAZA_2.logError("_textSelectFontType error nReturn:" + nReturn);
            return ERR_TEXT_SELECT_FONT_TYPE;
        }
        return POS_SUCCESS;
    }

    /**
     * All three arguments are validated first; nWidth 1 sends only nRightSpace in a three-byte
     * command, and nWidth 0 sends both spaces in a four-byte command.
     */
    public int _textSetCharacterSpace(int nLeftSpace, int nRightSpace, int nWidth) {
        if (nLeftSpace < 0 || nLeftSpace > 255 || nRightSpace < 0 || nRightSpace > 255 || nWidth < 0 || nWidth > 1) {
            JALDAZA_2.logError("_textSetCharacterSpace --enter,parameter:" + nLeftSpace + "--" + nRightSpace + "--" + nWidth);
            return ERR_PARAM;
        } else if (nWidth == 1) {
            byte[] btCommandTemp1 = {27, 32, (byte) nRightSpace};
            int nLen1 = WriteBuffer(btCommandTemp1, 0, btCommandTemp1.length, WRITETIMEOUT);
            if (nLen1 != btCommandTemp1.length) {
                JALDAZA_2.logError("_textSetCharacterSpace 1 error nReturn:" + nLen1);
                return ERR_TEXT_SET_CHARACTER_SPACE;
            }
            return POS_SUCCESS;
        } else {
            byte[] btCommandTemp = {28, 83, (byte) nLeftSpace, (byte) nRightSpace};
            int nLen2 = WriteBuffer(btCommandTemp, 0, btCommandTemp.length, WRITETIMEOUT);
            if (nLen2 != btCommandTemp.length) {
                JALDAZA_2.logError("_textSetCharacterSpace 2 error nReturn:" + nLen2);
                return ERR_TEXT_SET_CHARACTER_SPACE;
            }
            return POS_SUCCESS;
        }
    }

    /**
     * ColorPrint 0 or 1 is sent after two prefix bytes, with errors logged under the name
     * _textSetPrintColor.
     */
    public int _textSetColorPrint(int ColorPrint) {
        if (ColorPrint < 0 || ColorPrint > 1) {
            JALDAZA_2.logError("_textSetPrintColor---parameter error,Color = " + ColorPrint);
            return ERR_PARAM;
        }
        byte[] btTemp = {27, 67, (byte) ColorPrint};
        int nReturn = WriteBuffer(btTemp, 0, btTemp.length, WRITETIMEOUT);
        if (nReturn != btTemp.length) {
            JALDAZA_2.logError("_textSetPrintColor error" + nReturn);
            return ERR_TEXT_SET_COLOR_PRINT;
        }
        return POS_SUCCESS;
    }

    /**
     * Height 0 sends the two-byte form with no value, the same bytes _imageDownLoadAndPrint sends
     * at its end; heights 1–255 send a three-byte form with the height, the prefix used for its
     * stripe spacing.
     */
    public int _textSetLineHeight(int nHeight) {
        if (nHeight < 0 || nHeight > 255) {
            JALDAZA_2.logError("_textSetLineHeight --parameter error,parameter:Height=" + nHeight);
            return ERR_PARAM;
        } else if (nHeight == 0) {
            byte[] btCommandTemp1 = {27, 50};
            int nLen1 = WriteBuffer(btCommandTemp1, 0, 2, WRITETIMEOUT);
            if (nLen1 != 2) {
                JALDAZA_2.logError("_textSetLineHeight 0 error" + nLen1);
                return ERR_TEXT_SET_LINE_HEIGHT;
            }
            return POS_SUCCESS;
        } else {
            byte[] btCommandTemp = {27, 51, (byte) nHeight};
            int nLen2 = WriteBuffer(btCommandTemp, 0, btCommandTemp.length, WRITETIMEOUT);
            if (nLen2 != btCommandTemp.length) {
                JALDAZA_2.logError("_textSetLineHeight 1 error" + nLen2);
                return ERR_TEXT_SET_LINE_HEIGHT;
            }
            return POS_SUCCESS;
        }
    }

    /**
     * Alignment values 0, 1 and 2 are sent; anything else is logged and returns ERR_PARAM.
     */
    public int _textStandardModeAlignment(int nAlignment) {
        if (nAlignment == 0 || nAlignment == 1 || nAlignment == 2) {
            byte[] btTmp = {27, 97, (byte) nAlignment};
            int nLen = WriteBuffer(btTmp, 0, btTmp.length, WRITETIMEOUT);
            if (nLen != btTmp.length) {
                JALDAZA_2.logError("_textStandardModeAlignment error" + nLen);
                return ERR_TEXT_STANDARD_MODE_ALIGNMENT;
            }
            return POS_SUCCESS;
        }
        JALDAZA_2.logError("_textStandardModeAlignment---parameter error,Alignment =" + nAlignment);
        return ERR_PARAM;
    }

    /**
     * Accepts Rotate 0–3; any other value is logged and returns ERR_PARAM.
     */
    public int _textStandardModeRotate(int Rotate) {
        if (Rotate == 0 || Rotate == 1 || Rotate == 2 || Rotate == 3) {
            byte[] btCommand = null;
            if (Rotate == 1) {
                btCommand = new byte[0];
            } else if (Rotate == 2) {
                btCommand = new byte[0];
            } else if (Rotate == 3) {
                btCommand = new byte[0];
            } else if (Rotate == 0) {
                btCommand = new byte[0];
            }
            int nLen = WriteBuffer(btCommand, 0, btCommand.length, WRITETIMEOUT);
            if (nLen != btCommand.length) {
                JALDAZA_2.logError("_textStandardModeRotate error" + nLen);
                return ERR_TEXT_STANDARD_MODE_ROTATE;
            }
            return POS_SUCCESS;
        }
        JALDAZA_2.logError("_textStandardModeRotate---parameter error,Rotate = " + Rotate);
        return ERR_PARAM;
    }

    /**
     * UpsideDown 0 or 1 is sent as the third byte.
     */
    public int _textStandardModeUpsideDown(int UpsideDown) {
        if (UpsideDown == 0 || UpsideDown == 1) {
            byte[] btTmp = {27, 123, (byte) UpsideDown};
            int nLen = WriteBuffer(btTmp, 0, btTmp.length, WRITETIMEOUT);
            if (nLen != btTmp.length) {
                JALDAZA_2.logError("_textStandardModeUpsideDown error" + nLen);
                return ERR_TEXT_STANDARD_MODE_UPSIDEDOWN;
            }
            return POS_SUCCESS;
        }
        JALDAZA_2.logError("_textStandardModeUpsideDown---parameter error,UpsideDown =" + UpsideDown);
        return ERR_PARAM;
    }

    /**
     * Bold 0 or 1 is sent as the third byte after two prefix bytes.
     */
    public int _textStyleBold(int Bold) {
        if (Bold == 0 || Bold == 1) {
            byte[] btTmp = {27, 69, (byte) Bold};
            int nLen = WriteBuffer(btTmp, 0, btTmp.length, WRITETIMEOUT);
            if (nLen != btTmp.length) {
                JALDAZA_2.logError("_textStyleBold error" + nLen);
                return ERR_TEXT_SET_FONT_STYLE_BOLD;
            }
            return POS_SUCCESS;
        }
        JALDAZA_2.logError("_textStyleBold---parameter error,Bold = " + Bold);
        return ERR_PARAM;
    }

    /**
     * Reverse 0 or 1 is sent after a prefix that differs from the bold command.
     */
    public int _textStyleReverse(int Reverse) {
        if (Reverse == 0 || Reverse == 1) {
            byte[] btTmp = {29, 66, (byte) Reverse};
            int nLen = WriteBuffer(btTmp, 0, btTmp.length, WRITETIMEOUT);
            if (nLen != btTmp.length) {
                JALDAZA_2.logError("_textStyleReverse error" + nLen);
                return ERR_TEXT_SET_FONT_STYLE_REVERSE;
            }
            return POS_SUCCESS;
        }
        JALDAZA_2.logError("_textStyleReverse---parameter error,Reverse = " + Reverse);
        return ERR_PARAM;
    }

    /**
     * Smooth 0 or 1 is sent as the parameter byte.
     */
    public int _textStyleSmooth(int Smooth) {
        if (Smooth == 0 || Smooth == 1) {
            byte[] btTmp = {29, 98, (byte) Smooth};
            int nLen = WriteBuffer(btTmp, 0, btTmp.length, WRITETIMEOUT);
            if (nLen != btTmp.length) {
                JALDAZA_2.logError("_textStyleSmooth error" + nLen);
                return ERR_TEXT_SET_FONT_STYLE_SMOOTH;
            }
            return POS_SUCCESS;
        }
        JALDAZA_2.logError("_textStyleSmooth---parameter error,Smooth =" + Smooth);
        return ERR_PARAM;
    }

    /**
     * Underline must be 0–2 and font_type 0–3, checked in that order; font type 3 uses a different
     * first byte, and both forms are three bytes, so the check against btTmp.length fits either.
     */
    public int _textStyleUnderline(int Underline, int font_type) {
        if (Underline == 0 || Underline == 1 || Underline == 2) {
            byte[] btTmp = {27, 45, (byte) Underline};
            if (font_type < 0 || font_type > 3) {
                JALDAZA_2.logError("_textStyleUnderline---parameter error,font_type = " + font_type);
                return ERR_PARAM;
            }
            int nLen = 0;
            if (font_type != 3) {
                nLen = WriteBuffer(btTmp, 0, btTmp.length, WRITETIMEOUT);
            } else {
                byte[] btTmp2 = {28, 45, (byte) Underline};
                nLen = WriteBuffer(btTmp2, 0, btTmp2.length, WRITETIMEOUT);
            }
            if (nLen != btTmp.length) {
                JALDAZA_2.logError("_textStyleUnderline error" + nLen);
                return ERR_TEXT_SET_FONT_STYLE_UNDERLINE;
            }
            return POS_SUCCESS;
        }
        JALDAZA_2.logError("_textStyleUnderline---parameter error,Underline = " + Underline);
        return ERR_PARAM;
    }

    /**
     * Character codes 32–127 are accepted.
     */
    public int _textUserDefinedCharacterCancel(int CharCode) {
        if (CharCode < 32 || CharCode > 127) {
            JALDAZA_2.logError("_textUserDefinedCharacterCancel---parameter error,CharCode = " + CharCode);
            return ERR_PARAM;
        }
        byte[] btTmp = {27, 63, (byte) CharCode};
        int nLen = WriteBuffer(btTmp, 0, btTmp.length, WRITETIMEOUT);
        if (nLen != btTmp.length) {
            JALDAZA_2.logError("_textUserDefinedCharacterCancel--- error nReturn:" + nLen);
            return ERR_TEXT_FONT_USER_DEFINED_CANCEL;
        }
        return POS_SUCCESS;
    }

    /**
     * Defines glyphs for codes CharCodeStartValue through CharCodeEndValue inclusive, so
     * bitmapList needs end - start + 1 bitmaps; the six-byte header is sent once, then for each
     * glyph the Height byte followed by its column data.
     */
    public int _textUserDefinedCharacterDefine(int FontType, int Height, int CharCodeStartValue, int CharCodeEndValue, Bitmap[] bitmapList) {
        if (FontType < 1 || FontType > 3 || Height < 1 || Height > 48 || CharCodeStartValue < 32 || CharCodeStartValue > 127 || CharCodeEndValue < 32 || CharCodeEndValue > 127 || CharCodeStartValue > CharCodeEndValue) {
            JALDAZA_2.logError("_textUserDefinedCharacterDefine---parameter error");
            return ERR_PARAM;
        }
        m_Lock.lock();
        byte[] btCommand = {27, 38, (byte) FontType, (byte) CharCodeStartValue, (byte) CharCodeEndValue, (byte) Height};
        int nReturn = WriteBuffer(btCommand, 0, btCommand.length, WRITETIMEOUT);
        if (nReturn != btCommand.length) {
            m_Lock.unlock();
            JALDAZA_2.logError("_textUserDefinedCharacterDefine--- error nReturn:" + nReturn);
            return ERR_TEXT_FONT_USER_DEFINED;
        }
        int i = 0;
        int size = CharCodeEndValue - CharCodeStartValue;
        while (true) {
            // Bytes per column are the height rounded up to 8 and divided by 8, times the width: a
            // 24 by 12 glyph needs 3 * 12 = 36 bytes.
            int buffer_size = ((((bitmapList[i].getHeight() + 7) >> 3) << 3) >> 3) * bitmapList[i].getWidth();
            byte[] btRowTemp = new byte[buffer_size];
            Arrays.fill(btRowTemp, (byte) 0);
            // Writes one byte from index 5 of the header, the Height value, before each glyph's
            // data.
            int nReturnTemp = WriteBuffer(btCommand, 5, 1, WRITETIMEOUT);
            if (nReturnTemp != 1) {
                m_Lock.unlock();
                JALDAZA_2.logError("_textUserDefinedCharacterDefine--- error 2 nReturn:" + nReturnTemp);
                return ERR_TEXT_FONT_USER_DEFINED;
            }
            int nReturnTemp2 = _imageFormatConvertToUserDefinedData(bitmapList[i], btRowTemp);
            if (nReturnTemp2 != POS_SUCCESS) {
                m_Lock.unlock();
                JALDAZA_2.logError("_textUserDefinedCharacterDefine--- error 3 nReturn:" + nReturnTemp2);
                return nReturnTemp2;
            }
            nReturnTemp = WriteBuffer(btRowTemp, 0, buffer_size, WRITETIMEOUT);
            if (nReturnTemp != buffer_size) {
                m_Lock.unlock();
                JALDAZA_2.logError("_textUserDefinedCharacterDefine--- error 4 nReturn:" + nReturnTemp);
                return ERR_TEXT_FONT_USER_DEFINED;
            } else if (i != size) {
                i++;
            } else {
                m_Lock.unlock();
                return POS_SUCCESS;
            }
        }
    }

    /**
     * ColorPrint 0 or 1 is sent as the parameter byte.
     */
    public int _textUserDefinedCharacterEnable(int ColorPrint) {
        if (ColorPrint < 0 || ColorPrint > 1) {
            JALDAZA_2.logError("_textUserDefinedCharacterEnable---parameter error,ColorPrint = " + ColorPrint);
            return ERR_PARAM;
        }
        byte[] btTmp = {27, 37, (byte) ColorPrint};
        int nReturn = WriteBuffer(btTmp, 0, btTmp.length, WRITETIMEOUT);
        if (nReturn != btTmp.length) {
            JALDAZA_2.logError("_textUserDefinedCharacterEnable error" + nReturn);
            return ERR_TEXT_FONT_USER_DEFINED_ENABLE;
        }
        return POS_SUCCESS;
    }

    /**
     * Each byte becomes a space followed by two lowercase hex digits, so {0x1B, 0x40} gives " 1b
     * 40" and an empty array gives an empty string.
     */
    public String byte2hex(byte[] buffer) {
        String out = "";
        for (int i = 0; i < buffer.length; i++) {
            String tmp = Integer.toHexString(buffer[i] & 255);
            if (tmp.length() == 1) {
                tmp = "0" + tmp;
            }
            out = out + " " + tmp;
        }
        return out;
    }

    /**
     * Ignores its arguments and returns POS_SUCCESS.
     */
    public int recordCommunicationData(Context context, int flag, String ip) {
        return POS_SUCCESS;
    }
}
