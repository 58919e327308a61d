package com.torlarex.ui.singapore.app;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.torlarex.hardware.motor.L88MotorCore;
import com.torlarex.runtime.MachineRuntime;
import com.torlarex.velrabex.printer.PrinterConfig;

import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import caltevex.velrabex.base.common.Constants;
import standin.backend.OwnBackendStandIn;
import standin.camera.OssPeer;
import standin.printer.ReceiptPrinterStandIn;
import standin.serial.ControlBoardPeer;
import standin.serial.MetalDetectorPeer;
import standin.serial.ModbusTcpPeer;
import standin.terminal.PaxTerminalStandIn;

/**
 * The machine the Singapore app runs on, set up before the app starts, as the host does: the
 * control, scanner and meter boards on their serial lines and the PLC (stand-ins), the AI camera on
 * USB, the EZ-Link card terminal on USB (PAX stand-in, approving sales up to 5.00), the receipt
 * printer on its serial line, an ethernet network, the own cloud (stand-in) with the machine's
 * template (and its voucher template), payment methods (card refunds on), bins, article list and
 * ads (a banner picture in its object store), and the settings that name them; the board's model, which
 * the AI model is made for.
 */
public final class SingaporeHost {

    /** The id the control board stand-in reports, which the machine logs in with. */
    private static final String BOARD_ID = "0405060708090A0B0C0D0E0F";

    /**
     * The serial peers are named by device paths that the constructor writes into
     * serial-ports.txt, so the app opens exactly these lines.
     */
    public final ControlBoardPeer board = new ControlBoardPeer("/dev/standin-board");
    public final ControlBoardPeer scannerA = new ControlBoardPeer("/dev/standin-scanner-a");
    public final ControlBoardPeer scannerB = new ControlBoardPeer("/dev/standin-scanner-b");
    public final MetalDetectorPeer meter = new MetalDetectorPeer("/dev/standin-meter", 200);
    /**
     * Assigned in the constructor; the port it listens on is read back with getPort for the motor
     * core's address.
     */
    public final ModbusTcpPeer plc;
    public final OwnBackendStandIn cloud;
    public final PaxTerminalStandIn terminal;
    public final ReceiptPrinterStandIn printer = new ReceiptPrinterStandIn("/dev/standin-printer");
    public final OssPeer objectStore = new OssPeer();

    /** Plugs the machine in, with the template (JSON) the cloud holds for it. */
    public SingaporeHost(String template) throws Exception {
        // The board and both scanners begin their periodic reports here, before the app opens
        // their lines.
        board.startStatusReports(500);
        scannerA.startScannerReports(1000);
        scannerB.startScannerReports(1000);
        plc = new ModbusTcpPeer(0);
        cloud = new OwnBackendStandIn();
        // The caller's template is parsed and extended with a voucher template before
        // registration, so the template the cloud holds for this board always carries
        // printVoucherTemplate; input that is not a JSON object makes getAsJsonObject throw.
        JsonObject machineTemplate = JsonParser.parseString(template).getAsJsonObject();
        machineTemplate.add("printVoucherTemplate", JsonParser.parseString("{\"titleText\":\"Thank you for recycling\","
                + "\"currency\":\"$\",\"additionalExplanatoryList\":[{\"center\":\"y\",\"textList\":[\"Transaction: \"]}],"
                + "\"additionalExplanatoryList2\":[{\"center\":\"y\",\"textList\":[\"Ticket code: \"],\"boldList\":[\"y\"]}]}"));
        // Registration is keyed by BOARD_ID, and the payment method and bins below use the same
        // key.
        cloud.registerMachine(BOARD_ID, "SG-0001", machineTemplate);
        cloud.setPaymentMethod(BOARD_ID, JsonParser.parseString("{\"isSwipeCardEnabled\":{\"isSelected\":\"y\"}}")
                .getAsJsonObject());
        // The bins: plastic bottles left, cans right, 10 cents each.
        cloud.setBoxes(BOARD_ID, JsonParser.parseString("[{\"boxCode\":\"1\",\"lockNO\":\"1\",\"typeList\":[{"
                + "\"typeCode\":\"PET\",\"typeName\":\"Plastic bottle\",\"price\":\"10\",\"unit\":\"pcs\"}]},"
                + "{\"boxCode\":\"2\",\"lockNO\":\"2\",\"typeList\":[{\"typeCode\":\"ALU\",\"typeName\":"
                + "\"Aluminium can\",\"price\":\"10\",\"unit\":\"pcs\"}]}]").getAsJsonArray());
        terminal = new PaxTerminalStandIn(5.00);
        // The article list: ten water bottles, EAN-13 4006381333900 to 4006381333993.
        JsonArray articles = new JsonArray();
        for (int i = 0; i < 10; i++) {
            // digits holds the first twelve EAN-13 digits: the eleven fixed ones followed by i.
            String digits = "40063813339" + i;
            int sum = 0;
            for (int d = 0; d < 12; d++) {
                // The weights alternate 1 and 3 starting at the first digit; for i = 0 the
                // weighted sum is 80, and each step of i adds 3.
                sum += (digits.charAt(d) - '0') * (d % 2 == 0 ? 1 : 3);
            }
            JsonObject article = new JsonObject();
            // The check digit is (10 - sum % 10) % 10; the outer modulo turns a sum ending in 0
            // into 0 rather than 10, so i = 0 gives 4006381333900, and i = 9 (sum 107) gives 3,
            // making 4006381333993.
            article.addProperty("barcode", digits + (10 - sum % 10) % 10);
            article.addProperty("name", "Water 500 ml");
            article.addProperty("material", "P");
            article.addProperty("weightMin", 10);
            article.addProperty("weightMax", 60);
            article.addProperty("depositFee", 0.1);
            articles.add(article);
        }
        JsonObject catalogue = new JsonObject();
        // The catalogue's version string is the same "3" it is stored under in
        // setBarcodeCatalogue.
        catalogue.addProperty("version", "3");
        catalogue.addProperty("count", articles.size());
        catalogue.add("list", articles);
        cloud.setBarcodeCatalogue("3", catalogue.toString());
        // The ads: one banner picture, put into the cloud's object store.
        BufferedImage banner = new BufferedImage(1080, 400, BufferedImage.TYPE_INT_RGB);
        // Fills the whole 1080 × 400 image with the graphics' current colour, so the PNG has solid
        // content.
        banner.getGraphics().fillRect(0, 0, 1080, 400);
        HttpURLConnection put = (HttpURLConnection) new URL(objectStore.endpoint() + "/ads/banner.png").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            javax.imageio.ImageIO.write(banner, "png", out);
        }
        // Asking for the response code makes HttpURLConnection send the PUT and wait for the
        // reply; the status itself is not checked.
        put.getResponseCode();
        JsonObject ad = new JsonObject();
        ad.addProperty("module", "app-banner");
        ad.addProperty("advertType", "img");
        ad.addProperty("advertName", "Recycle here");
        ad.addProperty("imgHref", objectStore.endpoint() + "/ads/banner.png");
        JsonArray ads = new JsonArray();
        ads.add(ad);
        cloud.setAds(ads);
        // The receipt printer on its serial line, where the printer settings look for it.
        PrinterConfig.setPortType("COM");
        // The port info is the printer peer's path and the baud rate, joined by a vertical bar.
        PrinterConfig.setPortInfo(printer.getPath() + "|115200");
        // The board's model (the SDK loads the AI model only on the board it is made for).
        ShadowSystemProperties.override("ro.ztl.model", "rk3576");
        // The machine folder: this manifest's package is the legacy id, which keeps the RVM folder.
        File machine = new File(Environment.getExternalStorageDirectory(), "RVM");
        File backend = new File(machine, "backend");
        backend.mkdirs();
        Files.write(new File(backend, "config-backend.txt").toPath(), cloud.url().getBytes(StandardCharsets.UTF_8));
        // One path per line in the order board, scanner A, scanner B, meter; the printer is not
        // listed because PrinterConfig already names it.
        Files.write(new File(machine, "serial-ports.txt").toPath(), (board.getPath() + "\n" + scannerA.getPath()
                + "\n" + scannerB.getPath() + "\n" + meter.getPath() + "\n").getBytes(StandardCharsets.UTF_8));
        // The motor core reaches the PLC peer over loopback at the port that peer listens on.
        L88MotorCore.setAddress("127.0.0.1", plc.getPort());
        // The RVM app's backend address, which its tests in this JVM may have set.
        Constants.BASE_URL = "";
        // The network: Robolectric's active network offers no internet unless told.
        ConnectivityManager connectivity = Shadow.newInstanceOf(ConnectivityManager.class);
        NetworkCapabilities ethernet = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(ethernet).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        Shadows.shadowOf(ethernet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The capabilities are set on whichever network the manager reports as active, marking it
        // as ethernet with internet.
        Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ethernet);
        // The AI camera: a USB video-class device (the UVC stand-in opens it as a camera).
        UsbDevice camera = ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/003"),
                ClassParameter.from(int.class, 0x0C45), ClassParameter.from(int.class, 0x6366),
                ClassParameter.from(int.class, UsbConstants.USB_CLASS_VIDEO), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "UVC"), ClassParameter.from(String.class, "AI camera"),
                ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[0]),
                ClassParameter.from(IUsbSerialReader.class, new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "STANDIN-CAMERA"; }
                }),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, true));
        // Attached before the app starts (ShadowUsbManager.addOrUpdateUsbDevice needs the app).
        ReflectionHelpers.<Map<String, UsbDevice>>getStaticField(ShadowUsbManager.class, "usbDevices")
                .put(camera.getDeviceName(), camera);
        // The EZ-Link terminal: a PAX device, its cable a loopback socket to the terminal stand-in.
        UsbDevice pax = ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/004"),
                ClassParameter.from(int.class, 0x2FB8), ClassParameter.from(int.class, 0x0101),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "PAX"), ClassParameter.from(String.class, null),
                ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[0]),
                ClassParameter.from(IUsbSerialReader.class, new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "STANDIN-PAX"; }
                }),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
        // As with the camera, the PAX device goes straight into the shadow's static device map
        // rather than through addOrUpdateUsbDevice.
        ReflectionHelpers.<Map<String, UsbDevice>>getStaticField(ShadowUsbManager.class, "usbDevices")
                .put(pax.getDeviceName(), pax);
        PaxGLComm.plugIn(pax.getDeviceName(), terminal.getAddress());
    }

    /** Unplugs everything, after the app's runtime is closed. */
    public void close() {
        // The runtime is closed before any peer is stopped; when no runtime is current, that step
        // is skipped.
        MachineRuntime runtime = MachineRuntime.current();
        if (runtime != null) {
            runtime.close();
        }
        board.stop();
        scannerA.stop();
        scannerB.stop();
        meter.stop();
        plc.stop();
        cloud.close();
        printer.stop();
        objectStore.close();
        try {
            terminal.close();
        } catch (IOException ignored) {
            // already unplugged
        }
    }
}
