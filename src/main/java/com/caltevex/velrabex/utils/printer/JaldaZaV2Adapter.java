/*
 * Wraps one vendor POS printer SDK object and the handle its Init call returns. Every later SDK
 * call is made against that handle. Most print and setup calls convert the SDK's success code 0
 * into the legacy success code 1000 through legacy(), while the port-open, close and motion-unit
 * calls return the SDK's raw codes. Images are printed by writing the bitmap to a temporary 24-bit
 * BMP file in the cache directory and passing its path to the SDK. 1D barcode calls reuse the X/Y
 * position stored by pageModeSetStartingPosition.
 */
package com.caltevex.velrabex.utils.printer;

import android.content.Context;
import android.util.Log;

import com.caltevex.velrabex.handler.logic.LogHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class JaldaZaV2Adapter {

    /**
     * The SDK reports success as 0, and callers of the legacy-wrapped methods compare against 1000
     * instead; ADAPTER_ERROR marks a failure detected here rather than one reported by the SDK.
     */
    static final int SDK_SUCCESS = 0;
    static final int LEGACY_SUCCESS = 1000;
    static final int ADAPTER_ERROR = -110;

    /**
     * isInitialized treats both this value and 0 as "no handle".
     */
    private static final long INVALID_HANDLE = -1L;

    private final Context context;
    private final POSSDKAPI.SDK sdk;
    private final long handle;

    // Our legacy callers omit the position in PrintBarcode, so we remember the
    // latest SetStartingPosition and pass it to each barcode call.
    private int pageModeX;
    private int pageModeY;

    /**
     * The application context is kept for the cache directory used by image printing, while the
     * SDK receives the context passed in. A failed Init is not checked here, so callers must check
     * isInitialized before opening a port.
     */
    JaldaZaV2Adapter(Context context, String printerFamily) {
        this.context = context.getApplicationContext();
        this.sdk = new POSSDKAPI.SDK(context);
        this.handle = sdk.Init(printerFamily);
    }

    /**
     * A non-blank configured id always wins: " 3 " yields 3, while "abc" yields ADAPTER_ERROR
     * without falling back to USB enumeration.
     */
    static int resolveUsbDeviceId(Context context, String configuredPortId) {
        if (configuredPortId != null && !configuredPortId.trim().isEmpty()) {
            try {
                return Integer.parseInt(configuredPortId.trim());
            } catch (NumberFormatException ignore) {
                LogHandler.warn("[JaldaZaV2Adapter.resolveUsbDeviceId] not a device id: "
                        + configuredPortId);
                return ADAPTER_ERROR;
            }
        }

        // Slots are pre-filled with "" so that unwritten entries log and test as empty. Only the
        // first enumerated device is ever used.
        String[] devices = new String[10];
        java.util.Arrays.fill(devices, "");
        POSSDKAPI.USBEnum usbEnum = new POSSDKAPI.USBEnum(context);
        int count = usbEnum.USBAPIEnumDevice(devices);
        LogHandler.info("[JaldaZaV2Adapter.resolveUsbDeviceId] found " + count
                + " USB device(s): " + java.util.Arrays.toString(devices));
        // A missing device yields a negative code, the same as an unparsable id.
        if (count <= 0 || devices[0] == null || devices[0].trim().isEmpty()) {
            return ADAPTER_ERROR;
        }
        try {
            return Integer.parseInt(devices[0].trim());
        } catch (NumberFormatException ignore) {
            LogHandler.warn("[JaldaZaV2Adapter.resolveUsbDeviceId] unparsable device id: " + devices[0]);
            return ADAPTER_ERROR;
        }
    }

    boolean isInitialized() {
        return handle != INVALID_HANDLE && handle != 0L;
    }

    int openUsbApiPort(int deviceId) {
        return sdk.OpenUsbApiPort(handle, deviceId);
    }

    int openNetPort(String ip, int port) {
        return sdk.OpenNetPort(handle, ip, port, 0, 0);
    }

    int openComPort(String name, int baudRate) {
        return sdk.OpenCOMPort(handle, name, baudRate, 8, 1, 0, 0);
    }

    int openBluetoothPort(String address) {
        return sdk.OpenBlueToothPort(handle, address);
    }

    int closePort() {
        return sdk.ClosePort(handle);
    }

    int setPortTimeout(int timeout) {
        return legacy(sdk.SetPortTimeout(handle, timeout, timeout));
    }

    int setMotionUnit(int modeHorizontal, int modeVertical) {
        return sdk.MotionUnit(handle, modeHorizontal, modeVertical);
    }

    /**
     * A null or empty target fails before any SDK call. On success, min(100, value.length) bytes
     * are copied and the SDK's reported length is ignored, so a 4-byte target receives only the
     * first 4 status bytes.
     */
    int autoQueryStatus(byte[] value) {
        if (value == null || value.length == 0) {
            return ADAPTER_ERROR;
        }
        byte[] buffer = new byte[100];
        int[] length = new int[10];
        int code = sdk.AutoQueryStatus(handle, buffer, buffer.length, 1, length);
        if (code != SDK_SUCCESS) {
            return code;
        }
        System.arraycopy(buffer, 0, value, 0, Math.min(buffer.length, value.length));
        return LEGACY_SUCCESS;
    }

    /**
     * Firmware version reported by the printer, or {@code null} when the query
     * fails or returns no text.
     */
    String getFirmwareVersion() {
        byte[] buffer = new byte[50];
        int[] length = new int[10];
        int code = sdk.FirmwareVersion(handle, buffer, buffer.length, length);
        if (code != SDK_SUCCESS) {
            return null;
        }
        // The SDK writes the text length into the first slot of the length array.
        int n = length[0];
        if (n <= 0 || n > buffer.length) {
            // Reported length is out of range; fall back to the NUL terminator.
            n = 0;
            // Example: if the reported length is 0 and the first NUL byte is at index 6, n becomes
            // 6.
            while (n < buffer.length && buffer[n] != 0) {
                n++;
            }
        }
        if (n <= 0) {
            return null;
        }
        // Bytes are decoded with the platform default charset, and surrounding whitespace is
        // trimmed.
        String asText = new String(buffer, 0, n).trim();
        if (asText.isEmpty()) {
            return null;
        }
        return asText;
    }

    int imageStandardModeRasterPrint(android.graphics.Bitmap bitmap, int printWidth, int xPosition) {
        if (bitmap == null) {
            return ADAPTER_ERROR;
        }
        // The same cache file name is reused for every print. The finally block deletes the file
        // whether printing succeeds, fails or throws.
        File image = new File(context.getCacheDir(), "pos_ticket.bmp");
        try {
            write24BitBmp(bitmap, image);
            LogHandler.info("[JaldaZaV2Adapter.imageStandardModeRasterPrint] bitmap="
                    + bitmap.getWidth() + "x" + bitmap.getHeight()
                    + " bmpBytes=" + image.length());
            // The SDK's code is translated, so success returns 1000. An IOException while writing
            // the BMP yields ADAPTER_ERROR, and the SDK is not called.
            return legacy(sdk.PrintBitmap(
                    handle, image.getAbsolutePath(), 0, -1, 0));
        } catch (IOException ex) {
            Log.e("PrinterManager", "Create JALDAZA BMP failed", ex);
            return ADAPTER_ERROR;
        } finally {
            if (image.exists() && !image.delete()) {
                Log.w("PrinterManager", "Unable to delete temporary BMP: " + image);
            }
        }
    }

    /**
     * Writes an uncompressed Windows BMP: a 14-byte file header plus a 40-byte info header (54
     * bytes in total), followed by bottom-up BGR rows.
     */
    private static void write24BitBmp(android.graphics.Bitmap bitmap, File target) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Each row is padded to a multiple of 4 bytes. For example, width 641 gives 1923 + 3 =
        // 1926, masked down to 1924, while width 640 gives exactly 1920.
        int rowSize = ((width * 3) + 3) & ~3;
        // The size is computed in long arithmetic so it cannot overflow. It is then rejected if it
        // exceeds Integer.MAX_VALUE, because the header size fields are 32-bit.
        long pixelBytes = (long) rowSize * height;
        long fileBytes = 54L + pixelBytes;
        if (fileBytes > Integer.MAX_VALUE) {
            throw new IOException("Bitmap is too large");
        }
        try (BufferedOutputStream output = new BufferedOutputStream(
                new FileOutputStream(target), 64 * 1024)) {
            // File header: the signature, total file size, reserved zero, and pixel data offset of
            // 54.
            output.write('B');
            output.write('M');
            writeLittleEndianInt(output, (int) fileBytes);
            writeLittleEndianInt(output, 0);
            writeLittleEndianInt(output, 54);
            // Info header: header size 40, width, and a positive height, which means rows are
            // stored bottom-up. These are followed by 1 plane, 24 bits per pixel, no compression,
            // the pixel byte count, and zero for resolution and palette counts.
            writeLittleEndianInt(output, 40);
            writeLittleEndianInt(output, width);
            writeLittleEndianInt(output, height);
            writeLittleEndianShort(output, 1);
            writeLittleEndianShort(output, 24);
            writeLittleEndianInt(output, 0);
            writeLittleEndianInt(output, (int) pixelBytes);
            writeLittleEndianInt(output, 0);
            writeLittleEndianInt(output, 0);
            writeLittleEndianInt(output, 0);
            writeLittleEndianInt(output, 0);

            int[] pixels = new int[width];
            byte[] row = new byte[rowSize];
            // Rows are read from the last one upward to match the bottom-up order declared by the
            // positive height.
            for (int y = height - 1; y >= 0; y--) {
                bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
                int offset = 0;
                for (int x = 0; x < width; x++) {
                    int color = pixels[x];
                    // Android colour ints are ARGB, so the low byte is blue, then green, then red;
                    // alpha is dropped.
                    row[offset++] = (byte) color;
                    row[offset++] = (byte) (color >> 8);
                    row[offset++] = (byte) (color >> 16);
                }
                // The row buffer is reused for every row, so the padding bytes are zeroed
                // explicitly each time.
                while (offset < rowSize) {
                    row[offset++] = 0;
                }
                output.write(row);
            }
        }
    }

    private static void writeLittleEndianShort(BufferedOutputStream output, int value)
            throws IOException {
        output.write(value & 0xff);
        output.write((value >>> 8) & 0xff);
    }

    /**
     * Least significant byte first, as BMP headers require. For example, 54 is written as 36 00 00
     * 00 in hex.
     */
    private static void writeLittleEndianInt(BufferedOutputStream output, int value)
            throws IOException {
        output.write(value & 0xff);
        output.write((value >>> 8) & 0xff);
        output.write((value >>> 16) & 0xff);
        output.write((value >>> 24) & 0xff);
    }

    int systemCutPaper(int cutState, int feedLen) {
        // The cut arguments are fixed; the caller's values are ignored.
        return legacy(sdk.CutPaper(handle, 1, 10));
    }

    int systemFeedLine(int beatNum) {
        return legacy(sdk.FeedLineNumber(handle, beatNum));
    }

    int textSelectCharSetAndCodePage(int commandSet, int commandPage) {
        return legacy(sdk.SetTextCharsetAndCodepage(
                handle, commandSet, commandPage));
    }

    /**
     * The length is clamped to [0, text.length]: 50 on a 20-byte array prints 20 bytes, and -1
     * prints an empty string.
     */
    int textPrint(byte[] text, int length) {
        int safeLength = Math.max(0, Math.min(length, text.length));
        String plainText = new String(text, 0, safeLength);
        return legacy(sdk.PrintTextOut(handle, plainText, 0, -1));
    }

    int pageModeSetPrintArea(int orgX, int orgY, int width, int height, int drawDirection) {
        return legacy(sdk.PageModeSetArea(
                handle, orgX, orgY, width, height, drawDirection));
    }

    /**
     * No SDK call is made and success is always returned. The stored values only take effect in
     * the next barcodePrint1Dimension call.
     */
    int pageModeSetStartingPosition(int printPosX, int printPosY) {
        pageModeX = printPosX;
        pageModeY = printPosY;
        return LEGACY_SUCCESS;
    }

    int pageModePrint() {
        return legacy(sdk.PageModePrint(handle));
    }

    int pageModeClearBuffer() {
        return legacy(sdk.PageModeClearBuffer(handle));
    }

    int barcodePrint1Dimension(
            String code,
            int symbology,
            int symbologyHeight,
            int modelWidth,
            int position,
            int font,
            int allowAutoWrap) {
        // X and Y come from the last stored starting position, or 0,0 if none has been set, since
        // the int fields default to zero.
        return legacy(sdk.PrintBarcode(
                handle,
                code,
                pageModeX,
                pageModeY,
                symbologyHeight,
                modelWidth,
                position,
                font,
                2,
                0));
    }

    int barcodePrintQR(
            String code,
            int width,
            int position,
            int symbologyWidth,
            int qrErrorLevel,
            int allowAutoWrap) {
        return legacy(sdk.BarcodePrintQREx(
                handle,
                code,
                10,
                -1,
                symbologyWidth,
                qrErrorLevel,
                9));
    }

    int barcodePrintPDF417(
            String code,
            int errorLevel,
            int columns,
            int rows,
            int length,
            int width,
            int ratio,
            int allowAutoWrap,
            int position) {
        return legacy(sdk.BarcodePrintPDF417Simple(
                handle,
                code,
                1,
                -1,
                100,
                10));
    }

    /**
     * Only 0 is remapped. For example, 0 becomes 1000, and -3 is returned unchanged.
     */
    private static int legacy(int code) {
        return code == SDK_SUCCESS ? LEGACY_SUCCESS : code;
    }
}
