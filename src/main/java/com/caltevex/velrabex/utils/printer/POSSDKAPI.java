/*
 * Turns a vendor printer library into a handle-based API. Init registers an empty Printer under a
 * new handle, and an Open*Port call attaches a USB, serial or network transport and builds
 * JALDAZA_2 on top of it. The print and query methods look the handle up and forward to JALDAZA_2,
 * and ClosePort removes the handle and closes the port. Printer sits between JALDAZA_2 and the
 * real transport, so the per-handle timeouts cap every read and write. The handle table is static
 * and shared, and a handle that is unknown or not yet opened yields ERR_PARAM from every call.
 */
package com.caltevex.velrabex.utils.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import JALDAZA.JALDAZA_2;
import POSAPI.POSInterfaceAPI;
import POSAPI.POSNetAPI;
import POSAPI.POSSerialAPI;
import POSAPI.POSUSBAPI;
import selvilor.SearchPortInfo;

/**
 * The printer SDK as JaldaZaV2Adapter calls it: a handle per printer and calls that return 0 on
 * success. Each handle is one JALDAZA_2 printer over the POSAPI transport its Open call picks
 * (USB, serial, network); JALDAZA_2's success code POS_SUCCESS (1000) comes back as 0, every other
 * code as it is.
 */
final class POSSDKAPI {

    static final int SDK_SUCCESS = 0;

    private POSSDKAPI() {
    }

    /** Lists the attached USB printers. */
    static final class USBEnum {

        /**
         * May be null when the device has no USB service; USBAPIEnumDevice then reports no
         * devices.
         */
        private final UsbManager usbManager;

        USBEnum(Context context) {
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        }

        /**
         * Writes the device id of each attached USB device with a printer-class interface into
         * devices, as decimal text, at most devices.length of them.
         *
         * @return the number of devices written
         */
        int USBAPIEnumDevice(String[] devices) {
            int count = 0;
            if (usbManager == null) {
                return 0;
            }
            // The order follows the iteration of the device map, which is not specified.
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                // Stops once the array is full. With a two-slot array and three printers attached,
                // two are written and 2 is returned.
                if (count >= devices.length) {
                    break;
                }
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    // Because of the break, a device counts once however many printer-class
                    // interfaces it has. Devices with none take no slot.
                    if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                        devices[count++] = String.valueOf(device.getDeviceId());
                        break;
                    }
                }
            }
            return count;
        }
    }

    static final class SDK {

        /** ESC * mode 33: 24-dot double density, one printer dot per bitmap pixel. */
        private static final int BIT_IMAGE_24_DOT_DOUBLE_DENSITY = 33;
        /** Length of the automatic status back (GS a) answer. */
        private static final int AUTO_STATUS_LENGTH = 4;
        /** GS I 65: the firmware version, answered as 0x5F, the text, NUL. */
        private static final byte[] FIRMWARE_VERSION_QUERY = {29, 73, 65};

        /**
         * Static, so a handle from one SDK instance works in every other; the concurrent map
         * allows calls from several threads.
         */
        private static final Map<Long, Printer> PRINTERS = new ConcurrentHashMap<>();
        /**
         * Starts at 1 and only grows, so 0 is never a handle and a closed handle is never
         * reissued.
         */
        private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

        private final Context context;

        SDK(Context context) {
            // Keeps the application context, so the instance does not hold on to an Activity.
            this.context = context.getApplicationContext();
        }

        /** One printer: its transport, bounded by the port timeouts, and JALDAZA_2 over it. */
        private static final class Printer extends POSInterfaceAPI {
            final String family;
            /**
             * JALDAZA_2 gets this Printer as its port, so every transfer it makes passes through
             * the overrides below to this real transport. The port is null until an Open call
             * succeeds, and pos is set together with it.
             */
            POSInterfaceAPI port;
            JALDAZA_2 pos;
            /**
             * Both caps start at JALDAZA_2.WRITETIMEOUT and change only through SetPortTimeout.
             */
            int writeTimeout = JALDAZA_2.WRITETIMEOUT;
            int readTimeout = JALDAZA_2.WRITETIMEOUT;

            Printer(String family) {
                this.family = family;
            }

            @Override
            public int ReadBuffer(byte[] readbuf, int offsetsize, int readbytesmax, int readtimeout) {
                // The smaller of the requested and the configured timeout wins. If JALDAZA_2 asks
                // for 5000 and readTimeout is 2000, the read waits at most 2000.
                return port.ReadBuffer(readbuf, offsetsize, readbytesmax, Math.min(readtimeout, readTimeout));
            }

            @Override
            public int WriteBuffer(byte[] writebuf, int offsetsize, int writebytesnum, int write_timeout) {
                return port.WriteBuffer(writebuf, offsetsize, writebytesnum, Math.min(write_timeout, writeTimeout));
            }

            @Override
            public int CloseDevice() {
                return port.CloseDevice();
            }

            @Override
            public int NetSearchPort(SearchPortInfo[] portInfo, int nSize) {
                return port.NetSearchPort(portInfo, nSize);
            }
        }

        private static int sdk(int code) {
            // Only POS_SUCCESS is rewritten: 1000 becomes 0, and every other code passes through
            // unchanged.
            return code == JALDAZA_2.POS_SUCCESS ? SDK_SUCCESS : code;
        }

        /** The printer of an open port, or null. */
        private static Printer open(long handle) {
            Printer printer = PRINTERS.get(handle);
            // A handle that was initialised but never opened counts as absent here, so every call
            // on it returns ERR_PARAM.
            return printer != null && printer.pos != null ? printer : null;
        }

        /** @return a new handle for a printer of this family (no port open yet) */
        long Init(String printerFamily) {
            long handle = NEXT_HANDLE.getAndIncrement();
            PRINTERS.put(handle, new Printer(printerFamily));
            return handle;
        }

        private int openPort(long handle, POSInterfaceAPI port, int openCode) {
            // The caller's argument expression has already opened the transport before this runs.
            // An unknown handle must therefore close it here, or it would stay open with no owner.
            Printer printer = PRINTERS.get(handle);
            if (printer == null) {
                port.CloseDevice();
                return JALDAZA_2.ERR_PARAM;
            }
            if (openCode != JALDAZA_2.POS_SUCCESS) {
                // A failed open leaves the handle registered but unopened, so an Open call can be
                // tried again on it.
                return openCode;
            }
            printer.port = port;
            // JALDAZA_2 gets the Printer wrapper rather than the raw port, so the timeout caps
            // apply.
            printer.pos = new JALDAZA_2(printer);
            return SDK_SUCCESS;
        }

        int OpenUsbApiPort(long handle, int deviceId) {
            POSUSBAPI port = new POSUSBAPI(context);
            return openPort(handle, port, port.OpenDevice(deviceId));
        }

        int OpenNetPort(long handle, String ip, int port, int reserved1, int reserved2) {
            POSNetAPI net = new POSNetAPI();
            return openPort(handle, net, net.OpenDevice(ip, port));
        }

        /** Data bits, stop bits, parity and flow control are the serial device's own (8N1). */
        int OpenCOMPort(long handle, String name, int baudRate, int dataBits, int stopBits, int parity, int flowControl) {
            POSSerialAPI serial = new POSSerialAPI();
            return openPort(handle, serial, serial.OpenDevice(new File(name), baudRate));
        }

        /** The printer SDK has no Bluetooth transport. */
        int OpenBlueToothPort(long handle, String address) {
            return JALDAZA_2.ERR_PROCESSING;
        }

        int ClosePort(long handle) {
            // The handle is removed before closing, so it is gone even when CloseDevice fails.
            // Closing an unknown or never-opened handle returns 0, and so does a second ClosePort.
            Printer printer = PRINTERS.remove(handle);
            if (printer == null || printer.pos == null) {
                return SDK_SUCCESS;
            }
            return sdk(printer.CloseDevice());
        }

        int SetPortTimeout(long handle, int writeTimeout, int readTimeout) {
            // Needs an opened port, since open() returns null before that. The new caps apply to
            // the next read or write.
            Printer printer = open(handle);
            if (printer == null) {
                return JALDAZA_2.ERR_PARAM;
            }
            printer.writeTimeout = writeTimeout;
            printer.readTimeout = readTimeout;
            return SDK_SUCCESS;
        }

        int MotionUnit(long handle, int horizontal, int vertical) {
            Printer printer = open(handle);
            return printer == null ? JALDAZA_2.ERR_PARAM : sdk(printer.pos.systemSetMotionUnit(horizontal, vertical));
        }

        /**
         * Asks for the automatic status back (GS a) and copies its 4 bytes into buffer.
         *
         * @param queryType the JALDAZA_2 query type (1: one answer, read directly)
         * @param length    [0] gets the number of status bytes
         */
        int AutoQueryStatus(long handle, byte[] buffer, int bufferLength, int queryType, int[] length) {
            Printer printer = open(handle);
            // The buffer must hold at least the four status bytes. queryType is passed to
            // systemQueryStatus unchanged.
            if (printer == null || bufferLength < AUTO_STATUS_LENGTH) {
                return JALDAZA_2.ERR_PARAM;
            }
            int code = printer.pos.systemQueryStatus(buffer, AUTO_STATUS_LENGTH, queryType);
            // length must have at least one element. It gets 4 on success and 0 on any failure.
            length[0] = code == JALDAZA_2.POS_SUCCESS ? AUTO_STATUS_LENGTH : 0;
            return sdk(code);
        }

        /** Copies the firmware version text (GS I 65) into buffer; length[0] gets its length. */
        int FirmwareVersion(long handle, byte[] buffer, int bufferLength, int[] length) {
            Printer printer = open(handle);
            if (printer == null) {
                return JALDAZA_2.ERR_PARAM;
            }
            // The whole three-byte query must be written, or the call fails with ERR_PROCESSING
            // before any read.
            if (printer.pos.pos_command.WriteBuffer(FIRMWARE_VERSION_QUERY, 0, FIRMWARE_VERSION_QUERY.length,
                    JALDAZA_2.WRITETIMEOUT) != FIRMWARE_VERSION_QUERY.length) {
                return JALDAZA_2.ERR_PROCESSING;
            }
            // The two extra bytes leave room for the 0x5F lead byte and the closing NUL around
            // bufferLength bytes of text.
            byte[] answer = new byte[bufferLength + 2];
            int n = printer.pos.pos_command.ReadBuffer(answer, 0, answer.length, JALDAZA_2.WRITETIMEOUT);
            // Fewer than two bytes, including a negative error from ReadBuffer, or a wrong lead
            // byte means there is no version text.
            if (n < 2 || answer[0] != 0x5F) {
                return JALDAZA_2.ERR_PROCESSING;
            }
            int end = 1;
            // Scans from just after the lead byte to the first NUL, or to the end of what was read
            // if no NUL came.
            while (end < n && answer[end] != 0) {
                end++;
            }
            // Example: the answer 0x5F, 'V', '2', 0 with n 4 gives end 3 and length 2, so buffer
            // receives "V2". Text longer than bufferLength is cut to fit.
            length[0] = Math.min(end - 1, bufferLength);
            System.arraycopy(answer, 1, buffer, 0, length[0]);
            return SDK_SUCCESS;
        }

        /**
         * Prints the image file as ESC * bit image bands, dot for dot.
         *
         * @param x    horizontal start in dots
         * @param y    -1: at the current line
         * @param mode 0: 24-dot double density; other values are ESC * modes
         */
        int PrintBitmap(long handle, String path, int x, int y, int mode) {
            Printer printer = open(handle);
            if (printer == null) {
                return JALDAZA_2.ERR_PARAM;
            }
            Bitmap image = BitmapFactory.decodeFile(path);
            // decodeFile gives null for a missing or undecodable file, which is reported as
            // ERR_PARAM.
            if (image == null) {
                return JALDAZA_2.ERR_PARAM;
            }
            // JALDAZA_2 hands its x and y on to POSCommand as the ESC * mode and the horizontal start.
            int code = printer.pos.imageStandardModePrint(image,
                    mode == 0 ? BIT_IMAGE_24_DOT_DOUBLE_DENSITY : mode, x, 0);
            // The bitmap is recycled after printing whatever the result, so it cannot be drawn
            // again.
            image.recycle();
            return sdk(code);
        }

        int CutPaper(long handle, int cutType, int feed) {
            Printer printer = open(handle);
            return printer == null ? JALDAZA_2.ERR_PARAM : sdk(printer.pos.systemCutPaper(cutType, feed));
        }

        int FeedLineNumber(long handle, int lines) {
            Printer printer = open(handle);
            return printer == null ? JALDAZA_2.ERR_PARAM : sdk(printer.pos.systemFeedLine(lines));
        }

        int SetTextCharsetAndCodepage(long handle, int charSet, int codePage) {
            Printer printer = open(handle);
            return printer == null ? JALDAZA_2.ERR_PARAM : sdk(printer.pos.textSelectCharSetAndCodePage(charSet, codePage));
        }

        /** Prints the text at the current position (x 0, y -1). */
        int PrintTextOut(long handle, String text, int x, int y) {
            Printer printer = open(handle);
            if (printer == null) {
                return JALDAZA_2.ERR_PARAM;
            }
            // The text is encoded with the platform default charset, UTF-8 on Android, and sent as
            // raw bytes. The printer reads them under the codepage chosen by
            // SetTextCharsetAndCodepage.
            byte[] bytes = text.getBytes();
            return sdk(printer.pos.textPrint(bytes, bytes.length));
        }

        int PageModeSetArea(long handle, int x, int y, int width, int height, int direction) {
            Printer printer = open(handle);
            return printer == null ? JALDAZA_2.ERR_PARAM
                    : sdk(printer.pos.pageModeSetPrintArea(x, y, width, height, direction));
        }

        int PageModePrint(long handle) {
            Printer printer = open(handle);
            return printer == null ? JALDAZA_2.ERR_PARAM : sdk(printer.pos.pageModePrint());
        }

        int PageModeClearBuffer(long handle) {
            Printer printer = open(handle);
            return printer == null ? JALDAZA_2.ERR_PARAM : sdk(printer.pos.pageModeClearBuffer());
        }

        /**
         * Prints a 1D barcode at (x, y) of the page.
         *
         * @param symbology ESC/POS GS k numbering: 0 UPC-A, 1 UPC-E, 2 EAN-13, 3 EAN-8, 4 CODE39,
         *                  5 ITF, 6 CODABAR, 7 CODE93, 8 CODE128
         */
        int PrintBarcode(long handle, String code, int x, int y, int height, int moduleWidth,
                         int hriPosition, int hriFont, int symbology, int rotation) {
            Printer printer = open(handle);
            if (printer == null) {
                return JALDAZA_2.ERR_PARAM;
            }
            // Moves to (x, y) first. If that fails, its JALDAZA_2 code is returned and nothing is
            // printed.
            int position = printer.pos.pageModeSetStartingPosition(x, y);
            if (position != JALDAZA_2.POS_SUCCESS) {
                return position;
            }
            // The symbology index is added to BarcodeUPC_A, so symbology 2 becomes BarcodeUPC_A +
            // 2. This mapping holds only while the JALDAZA_2 barcode constants follow the GS k
            // order above. The length passed is the char count.
            return sdk(printer.pos.barcodePrint1Dimension(code, code.length(),
                    JALDAZA_2.BarcodeUPC_A + symbology, moduleWidth, height, hriFont, hriPosition));
        }

        /**
         * Prints a QR code (model 2) starting x dots from the left.
         *
         * @param moduleSize dots per module (1-10)
         */
        int BarcodePrintQREx(long handle, String code, int x, int y, int moduleSize, int errorLevel, int reserved) {
            Printer printer = open(handle);
            if (printer == null) {
                return JALDAZA_2.ERR_PARAM;
            }
            // The length is counted in encoded bytes, not chars, so each multi-byte character
            // counts by its encoded size.
            int length = code.getBytes().length;
            // The model is fixed at 2, and errorLevel collapses to 0 or 1: 0 or less gives 0, and
            // 3 gives 1.
            return sdk(printer.pos.barcodePrintQR(code, length, x, moduleSize, 2, errorLevel > 0 ? 1 : 0));
        }

        /** Prints a PDF417 code with the printer's defaults for its shape. */
        int BarcodePrintPDF417Simple(long handle, String code, int moduleWidth, int y, int rowHeight, int errorLevel) {
            Printer printer = open(handle);
            if (printer == null) {
                return JALDAZA_2.ERR_PARAM;
            }
            int length = code.getBytes().length;
            // The module width is raised to at least 2 and errorLevel is capped at 8, so width 1
            // becomes 2 and level 10 becomes 8. The other shape arguments are fixed.
            return sdk(printer.pos.barcodePrintPDF417(code, length, 1, 1, 3, 1, 1, Math.max(2, moduleWidth),
                    Math.min(errorLevel, 8)));
        }
    }
}
