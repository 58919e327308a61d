/*
 * Builds the device and cloud environment that the app expects and keeps it running in background
 * threads and servers for the whole test class. The constructor starts the serial peers, the
 * load-cell and compactor loops, the PLC, the object store and the backend. It fills the backend
 * with configuration, payout methods, ads and a barcode catalogue, and it publishes the backend
 * address through rvm.backend. plugIn must then run against the app's context before the launcher
 * starts; it writes the local settings and attaches the USB camera and printer. close stops
 * everything and clears both system properties.
 */
package com.caltevex.velrabex;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.caltevex.velrabex.entity.LocalConfigEntity;
import com.caltevex.velrabex.manager.LocalConfigManager;
import com.google.gson.JsonParser;

import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import caltevex.velrabex.base.common.Constants;
import standin.backend.OwnBackendStandIn;
import standin.camera.OssPeer;
import standin.printer.ReceiptPrinterStandIn;
import standin.serial.ControlBoardPeer;
import standin.serial.MetalDetectorPeer;
import standin.serial.ModbusTcpPeer;

/**
 * The machine the RVM app runs on, plugged in by the host before the launcher starts: the control
 * board (reporting its status) and scanner boards A/B on their serial lines, the metal detection
 * board, the PLC, the AI camera on USB, the own cloud with the machine's configuration, payout
 * methods, ads and barcode catalogue, the object store it leases, the receipt printer on USB, and
 * the local settings that name them.
 */
public final class RvmHost {

    /** The id the control board stand-in reports, which the machine logs in with. */
    public static final String BOARD_MAC = "0405060708090A0B0C0D0E0F";
    /** A known container of the barcode catalogue (PET bottle, 20-40 g). */
    public static final String BOTTLE = "5449000000996";
    /** A known container of the barcode catalogue (small PET bottle, 15-25 g). */
    public static final String SMALL_BOTTLE = "5449000131805";

    /**
     * Each serial peer is addressed by a device path, which plugIn and configuration both copy
     * into the app's settings so that the cloud and local settings agree.
     */
    public final ControlBoardPeer board = new ControlBoardPeer("/dev/standin-board");
    public final ControlBoardPeer scannerA = new ControlBoardPeer("/dev/standin-scanner-a");
    public final ControlBoardPeer scannerB = new ControlBoardPeer("/dev/standin-scanner-b");
    public final MetalDetectorPeer meter = new MetalDetectorPeer("/dev/standin-meter", 200);
    /**
     * The PLC, object store and backend fields are final but built in the constructor, because the
     * later setup steps use their ports and endpoints.
     */
    public final ModbusTcpPeer plc;
    public final OssPeer objectStore;
    public final OwnBackendStandIn backend;
    /** The receipt printer on USB, plugged in by plugIn. */
    public ReceiptPrinterStandIn printer;
    /** What the load cell under the entrance weighs (grams); the board reports it every 200 ms. */
    public volatile int scale;
    private final Thread loadCell;
    private final Thread compactor;

    /** Starts the devices and servers; before the app starts, as it reads the backend address then. */
    public RvmHost() throws Exception {
        // The status and scanner reports start before the app exists, so the boards are already
        // talking when the start-up check opens the ports.
        board.startStatusReports(500);
        scannerA.startScannerReports(1000);
        scannerB.startScannerReports(1000);
        // Sends the current scale value on channel 1 every 200 ms until close interrupts the
        // thread.
        loadCell = new Thread(() -> {
            try {
                while (true) {
                    board.pushWeight(1, scale);
                    Thread.sleep(200);
                }
            } catch (InterruptedException ignored) {
                // unplugged
            }
        }, "load-cell");
        // Daemon threads cannot keep the JVM alive if close is never reached.
        loadCell.setDaemon(true);
        loadCell.start();
        // plugIn takes the listening port from getPort and does not use this constructor argument.
        plc = new ModbusTcpPeer(0);
        // The compactor motor draws its phase current (register 300) while the PLC runs it
        // (register 500), at either address offset of the PLC model.
        compactor = new Thread(() -> {
            try {
                while (true) {
                    for (int offset : new int[]{0, 4096}) {
                        // For each offset the current register mirrors the run register. For
                        // example, register 4596 set non-zero makes register 4396 read 400, and
                        // register 4596 at 0 makes it read 0.
                        plc.setRegister(300 + offset, plc.getRegister(500 + offset) != 0 ? 400 : 0);
                    }
                    Thread.sleep(100);
                }
            } catch (InterruptedException ignored) {
                // unplugged
            }
        }, "compactor");
        compactor.setDaemon(true);
        compactor.start();
        objectStore = new OssPeer();
        backend = new OwnBackendStandIn();
        // The machine is registered under BOARD_MAC, the id the board reports, so the login
        // matches this configuration.
        backend.registerMachine(BOARD_MAC, "RVM-0001", JsonParser.parseString(configuration()).getAsJsonObject());
        // Its payout methods: a printed voucher or a donation.
        backend.setPaymentMethod(BOARD_MAC, JsonParser.parseString("{\"isPrintingEnabled\":{\"isSelected\":\"y\"},"
                + "\"isDonationEnabled\":{\"isSelected\":\"y\"}}").getAsJsonObject());
        // The object store descriptor points at the local peer's endpoint, and its expiration lies
        // far ahead so the lease never runs out during a test.
        backend.setObjectStore(JsonParser.parseString("{\"bucket\":\"rvm\",\"endpoint\":\"" + objectStore.endpoint()
                + "\",\"sts_config\":{\"StatusCode\":200,\"AccessKeyId\":\"STS.rvm\",\"AccessKeySecret\":\"secret\","
                + "\"SecurityToken\":\"token\",\"Expiration\":\"2099-01-01T00:00:00Z\"}}").getAsJsonObject());
        // The ads and the bins' pictures, kept in the object store that serves them.
        objectStore.put("ads/recycle.png", picture(new Color(0x2E, 0x7D, 0x32)));
        objectStore.put("types/pet.png", picture(new Color(0x15, 0x65, 0xC0)));
        objectStore.put("types/alu.png", picture(new Color(0x9E, 0x9E, 0x9E)));
        objectStore.put("ads/deposit.png", picture(new Color(0xF9, 0xA8, 0x25)));
        objectStore.put("flags/en.png", picture(new Color(0x28, 0x35, 0x93)));
        objectStore.put("flags/de.png", picture(new Color(0xC6, 0x28, 0x28)));
        // The app-banner ad feeds the idle page's banner, and the app-screen ad is the second
        // entry.
        backend.setAds(JsonParser.parseString("[{\"module\":\"app-banner\",\"advertName\":\"Recycle here\","
                + "\"advertType\":\"img\",\"imgHref\":\"" + objectStore.endpoint() + "/ads/recycle.png\"},"
                + "{\"module\":\"app-screen\",\"advertName\":\"25 cents a bottle\","
                + "\"advertType\":\"img\",\"imgHref\":\"" + objectStore.endpoint() + "/ads/deposit.png\"}]").getAsJsonArray());
        // The weight ranges match BOTTLE at 20 to 40 g and SMALL_BOTTLE at 15 to 25 g, as the
        // constants document.
        backend.setBarcodeCatalogue("1", "{\"version\":\"1\",\"count\":2,\"list\":["
                + "{\"barcode\":\"" + BOTTLE + "\",\"name\":\"Water 0.5 l\",\"material\":\"P\",\"depositFee\":0.25,"
                + "\"weightMin\":20,\"weightMax\":40,\"lengthMin\":150,\"lengthMax\":200,\"heightMin\":60,\"heightMax\":80,\"listOfDMCodes\":[]},"
                + "{\"barcode\":\"" + SMALL_BOTTLE + "\",\"name\":\"Juice 0.33 l\",\"material\":\"P\",\"depositFee\":0.25,"
                + "\"weightMin\":15,\"weightMax\":25,\"lengthMin\":130,\"lengthMax\":170,\"heightMin\":55,\"heightMax\":65,\"listOfDMCodes\":[]}]}");
        System.setProperty("rvm.backend", backend.url().substring("http://".length(), backend.url().length() - 1));
    }

    /** Names the devices in the machine's settings and attaches the AI camera, before the launcher starts. */
    public void plugIn(Context context) throws Exception {
        // The serial ports, PLC and router as the serial port settings screen stores them.
        LocalConfigEntity local = LocalConfigManager.getInstance().getLocalConfigEntity();
        // These setters write into the entity that LocalConfigManager returns, so the app reads
        // the same paths and ports when it starts.
        local.setControlBoardSerialPort(board.getPath());
        local.setBarScannerBoardSerialPort(scannerA.getPath());
        local.setBarScannerBoardSerialPort2(scannerB.getPath());
        local.setMeterBoardSerialPort(meter.getPath());
        local.setPlcHost("127.0.0.1");
        local.setPlcPort(plc.getPort());
        local.setRouterHost("127.0.0.1");
        // Every monitored address is pointed at the local machine, so the network checks reach
        // local hosts.
        Arrays.fill(Constants.monitoringIp, "127.0.0.1");

        // The AI camera: a USB video-class device that looks at the empty belt.
        File view = new File(context.getCacheDir(), "belt.png");
        java.nio.file.Files.write(view.toPath(), picture(Color.DARK_GRAY));
        // The camera image path is passed by system property, and close clears it again.
        System.setProperty("standin.uvc.image", view.getPath());
        // UsbDevice has no public constructor, so one is built by reflection with the video class.
        // The last boolean argument is the only one set to true.
        UsbDevice camera = ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/003"),
                ClassParameter.from(int.class, 0x0C45), ClassParameter.from(int.class, 0x6366),
                ClassParameter.from(int.class, UsbConstants.USB_CLASS_VIDEO), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "UVC"), ClassParameter.from(String.class, "AI camera"),
                ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[0]),
                ClassParameter.from(IUsbSerialReader.class, new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "STANDIN-CAMERA";
                    }
                }),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, true));
        // The device is added with permission already granted, so opening it needs no permission
        // dialog.
        Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(camera, true);
        // The printer is attached last and kept in a field so that close can stop it.
        printer = ReceiptPrinterStandIn.overUsb(context);
    }

    /**
     * The machine's configuration on the own cloud: its boards on the stand-in ports, weighing and
     * barcode check on, two bins (plastic, cans) and the screen texts and flags in English and German.
     */
    private String configuration() {
        // The hardware ports repeat the peers' device paths, weighing and barcode verification are
        // on, and AI recognition is off. Both bins price their type at 25, and each language takes
        // its flag logo from the object store.
        return "{\"version\":\"1\",\"timeZone\":\"Europe/Vienna\",\"appFunction\":\"publicAccount\","
                + "\"currencySymbol\":{\"currency\":\"€\"},"
                + "\"hardwareSetting\":{\"controlBoardSerialPort\":\"" + board.getPath() + "\","
                + "\"barCordScanBoardSerialPort\":\"" + scannerA.getPath() + "\","
                + "\"the2thBarCordScanBoardSerialPort\":\"" + scannerB.getPath() + "\","
                + "\"metalDetectorBoardSerialPort\":\"" + meter.getPath() + "\","
                + "\"weighingCell\":\"y\",\"qrCodeScanner\":\"open\",\"barcodeDatabaseVerification\":\"open\","
                + "\"printer\":\"y\",\"aiRecognition\":\"n\",\"checkBlockedDoor\":\"close\",\"multithreading\":\"close\"},"
                + "\"deviceBoxType\":["
                + "{\"boxCode\":\"B1\",\"probeHeight\":80,\"boxHeight\":70,\"fillValue\":90,"
                + "\"typeList\":[{\"code\":\"PET\",\"name\":\"Plastic\",\"price\":25}]},"
                + "{\"boxCode\":\"B2\",\"probeHeight\":80,\"boxHeight\":70,\"fillValue\":90,"
                + "\"typeList\":[{\"code\":\"ALU\",\"name\":\"Cans\",\"price\":25}]}],"
                + "\"appViewConfig\":{\"viewPicture\":{\"logo\":\"\",\"PET\":\"" + objectStore.endpoint() + "/types/pet.png\","
                + "\"ALU\":\"" + objectStore.endpoint() + "/types/alu.png\"},\"viewLanguages\":[{\"languageCode\":\"en\",\"languageName\":\"English\",\"logo\":\"" + objectStore.endpoint() + "/flags/en.png\",\"sortOrder\":1,"
                + "\"languageContent\":{\"finishButton\":\"Finish\",\"donationModel\":\"Donate\","
                + "\"printReceipts\":\"Print voucher\",\"swipeCard\":\"Pay to card\","
                + "\"recyclingType\":{\"PET\":\"Bottles\",\"ALU\":\"Cans\",\"reject\":\"Returned\"},"
                + "\"loginType\":{\"qrCodeText\":\"Scan\",\"mobileText\":\"Phone\",\"anonyouslyText\":\"Tap to start\"},"
                + "\"statusTitleText\":{\"welcome\":\"Welcome\"},\"statusContentText\":{\"welcome\":\"Tap to start\"}}},"
                + "{\"languageCode\":\"de\",\"languageName\":\"Deutsch\",\"logo\":\"" + objectStore.endpoint() + "/flags/de.png\",\"sortOrder\":2,"
                + "\"languageContent\":{\"finishButton\":\"Fertig\",\"donationModel\":\"Spenden\","
                + "\"printReceipts\":\"Bon drucken\",\"swipeCard\":\"Auf Karte\","
                + "\"recyclingType\":{\"PET\":\"Flaschen\",\"ALU\":\"Dosen\",\"reject\":\"Zurück\"},"
                + "\"loginType\":{\"qrCodeText\":\"Scannen\",\"mobileText\":\"Telefon\",\"anonyouslyText\":\"Start\"},"
                + "\"statusTitleText\":{\"welcome\":\"Willkommen\"},\"statusContentText\":{\"welcome\":\"Start\"}}}]}}";
    }

    /** A plain picture in one colour (PNG). */
    private static byte[] picture(Color colour) throws Exception {
        // The 64x36 size is fixed for every picture, which keeps the ad ratio check in RvmAppStart
        // valid.
        BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 36; y++) {
                image.setRGB(x, y, colour.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** Unplugs everything. */
    public void close() {
        // The properties are cleared first so a later test does not read the address of a backend
        // that is being shut down.
        System.clearProperty("rvm.backend");
        System.clearProperty("standin.uvc.image");
        // printer stays null when plugIn was never called.
        if (printer != null) {
            printer.stop();
        }
        // Interrupting the threads ends their sleep loops through the caught InterruptedException.
        loadCell.interrupt();
        compactor.interrupt();
        board.stop();
        scannerA.stop();
        scannerB.stop();
        meter.stop();
        plc.stop();
        objectStore.close();
        backend.close();
    }
}
