/*
 * Runs per-deposit fraud checks on AI camera frames while a barcode item passes through, as a
 * lazily created singleton. startFraudDetection or resetValues must run first, because they set
 * the session start and the first eye-light snapshot. Every later timestamp (frames, barcode scan,
 * light changes) is stored in milliseconds relative to that start. processNewFrame stores each raw
 * frame, filters it and tracks how far right the rightmost object has come, and it signals fraud
 * by throwing exceptions. stopFraudDetection writes the collected frames as a JSON file and starts
 * a fresh session.
 */
package com.caltevex.velrabex.handler.logic;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.brametec.rknn_yolov5.YoloDetector;
import com.caltevex.velrabex.handler.AiCameraHandler;
import com.caltevex.velrabex.handler.logic.exception.EntryFraudException;
import com.caltevex.velrabex.handler.logic.exception.HandFoundException;
import com.caltevex.velrabex.handler.logic.exception.NoBarcodeException;
import com.caltevex.velrabex.handler.logic.exception.TooManyObjectsException;
import com.caltevex.velrabex.utils.AiResultFilter;
import com.caltevex.yyyiotlib.entity.PeripheralStatusEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.utils.FileUtil;

public class AiBarcodeFraudHandler {
    /**
     * Unfiltered detections per frame, each stamped with its time relative to startFraud; they are
     * serialized into the JSON file on stop.
     */
    private List<FraudDetectionHandler.TimedFrame> storedFrames = new ArrayList<>();
    private Long startFraud;
    /**
     * Scan time relative to startFraud; 0 means no barcode has been scanned in this session, and
     * every check tests for a value above 0.
     */
    private Long scannedBarcode = 0L;
    /**
     * Largest right-edge pixel seen in this session; 0 means no object has been detected yet.
     */
    private Long maxRight = 0L;
    private boolean activeFraudDetection;
    private boolean writeAiTestFiles = true;
    /**
     * Eye-light history whose first entry is taken at reset with time 0; allEyeLightsOff reads
     * only the newest entry.
     */
    private List<EyeLightState> lightStates;

    public boolean isActiveFraudDetection() {
        return activeFraudDetection;
    }

    public void setActiveFraudDetection(boolean active) {
        activeFraudDetection = active;
    }

    public void setStartFraud(Long startFraud) {
        this.startFraud = startFraud;
    }

    public Long getMaxRight() {
        return maxRight;
    }

    public void setScannedBarcode(Long scannedBarcode) {
        this.scannedBarcode = scannedBarcode;
    }

    public void setWriteAiTestFiles(boolean writeAiTestFiles) {
        this.writeAiTestFiles = writeAiTestFiles;
    }

    public void processNewFrame(List<YoloDetector.DetectionInfo> resultEntity) throws TooManyObjectsException, HandFoundException, EntryFraudException, NoBarcodeException {
        // startFraud is unboxed here, so a session must have been started or reset before this
        // overload is called.
        long timeSinceStartFraudMs = System.currentTimeMillis() - startFraud;
        processNewFrame(timeSinceStartFraudMs, resultEntity);
    }

    public void processNewFrame(long forTime, List<YoloDetector.DetectionInfo> resultEntity) throws TooManyObjectsException, HandFoundException, EntryFraudException, NoBarcodeException {
        resultEntity.forEach(result -> LogHandler.debug("[AiBarcodeFraudHandler.processNewFrame]: ----- resultEntity(" + AiResultFilter.detectionInfoString(result) + ") --- " + forTime));

        // A copy is stored because the filters below remove entries from the caller's list in
        // place.
        storedFrames.add(new FraudDetectionHandler.TimedFrame(forTime, new ArrayList<>(resultEntity)));

        AiResultFilter.removeCap(resultEntity);
        AiResultFilter.removeLowConfidence(resultEntity);
        AiResultFilter.removeLowConfidenceRightEdge(resultEntity);

        // A non-empty frame is sorted by right edge in ascending order, so the last element is the
        // rightmost object.
        if (!resultEntity.isEmpty()) {
            // Sort by right edge so the right-most object is last:
            resultEntity.sort(Comparator.comparingInt(result -> result.getRight()));

            // Conditions:
            // (1) Der erkannte Eintrag ist am rechten Rand und es wurde kein Barcode gescannt. Das darf nicht sein.
            if (maxRight > 1400 && scannedBarcode <= 0) {
                // Uses maxRight from earlier frames, checked before this frame updates it; for
                // example maxRight 1450 with scannedBarcode 0 throws NoBarcodeException.
                LogHandler.debug("[AiBarcodeFraudHandler.processNewFrame] no barcode detected, maxRight: " + maxRight);
                throw new NoBarcodeException();
            }
            // (2) Zeit zwischen Barcode-Scan und Erkennung des ersten Objekts darf nicht zu lang sein.
            if (maxRight == 0L && scannedBarcode > 0) {
                // Only on the first frame with an object after a scan; for example a scan at 300
                // and a frame at 1200 give 900, so it throws, while 600 only logs a warning.
                long timeOnScan = forTime - scannedBarcode;
                if (timeOnScan >= 400L) {
                    LogHandler.w("[AiBarcodeFraudHandler.processNewFrame] scan time fraud detected: " + timeOnScan);
                }

                if (timeOnScan >= 800L) {
                    LogHandler.w("[AiBarcodeFraudHandler.processNewFrame] scan time fraud detected: " + timeOnScan);
                    throw new EntryFraudException();
                }
            }

            // Update maximum for right side.
            long newRight = resultEntity.get(resultEntity.size() - 1).getRight();
            // maxRight only grows, so the backward check compares against the furthest point the
            // object has reached.
            if (newRight > maxRight) {
                maxRight = newRight;
            }
            // If right <= MaximumRight - ALARM if the object moved back to right <= 250px
            else {
                // For example maxRight 900 and newRight 200 give a difference of 700, which is at
                // least 200, and 200 is at most 250; this throws only if a barcode was scanned,
                // otherwise it is only logged.
                long rightDiffPixel = maxRight - newRight;
                // A step back of 200px or more counts as fraud once a barcode was scanned
                if (rightDiffPixel >= 200 && newRight  <= 250) {
                    LogHandler.debug("[AiBarcodeFraudHandler.processNewFrame] right fraud detected: " + rightDiffPixel);
                    if (scannedBarcode > 0) {
                        throw new EntryFraudException();
                    }
                }
            }
        } else if (maxRight > 0 && allEyeLightsOff()) { // wait for at least one item.
            LogHandler.debug("[AiBarcodeFraudHandler.processNewFrame] empty frame after result found and all lights Off maxRight: " +
                    maxRight);
            if (scannedBarcode > 0) {
                throw new EntryFraudException();
            }else{
                // No barcode scanned: restart monitoring
                LogHandler.debug("[AiBarcodeFraudHandler.processNewFrame] empty frame after result found. reset monitoring NO BARCODE scanned.");
                // Clears the frames, the light history, the scan time and maxRight, and stores
                // forTime as the new startFraud.
                resetValues(forTime);
            }
            // Add final even when there was nothing to detect
            storedFrames.add(new FraudDetectionHandler.TimedFrame(forTime, new ArrayList<>(resultEntity)));
        }

        // Non-empty frames are always logged; empty ones only when the frame count is a multiple
        // of 5, which thins out the logging.
        if (!resultEntity.isEmpty() || storedFrames.size() % 5 == 0) {
            LogHandler.debug("[AiBarcodeFraudHandler.processNewFrame] frame added. " +
                    "storedFrames.size = " + storedFrames.size() + " " +
                    "maxRight: " + maxRight);
        }
    }

    private boolean allEyeLightsOff() {
        // The newest entry reflects the current sensor state; resetValues guarantees the list has
        // at least one entry.
        EyeLightState lastState = lightStates.get(lightStates.size() - 1);
        return lastState.allLightsOff();
    }

    /**
     * Start AI-Fraud detection.
     */
    public void startFraudDetection() {
        LogHandler.debug("[AiBarcodeFraudHandler] start fraud detection");
        AiCameraHandler.getInstance().setEntranceStatus(3, true);
        startFraudDetection(System.currentTimeMillis());
    }

    /**
     * Sets the flag first, so the log inside resetValues reports the session as active.
     */
    public void startFraudDetection(Long startTime) {
        activeFraudDetection = true;
        resetValues(startTime);
    }

    public void resetValues(Long startFraudTimestamp) {
        LogHandler.debug("[AiBarcodeFraudHandler.resetValues] isActive: " + activeFraudDetection);
        // The lists are replaced with new ones rather than cleared.
        storedFrames = new ArrayList<>();
        lightStates = new ArrayList<>();
        this.startFraud = startFraudTimestamp;
        this.scannedBarcode = 0L;
        this.maxRight = 0L;

        // Initial lightState from the current eye lights
        lightStates.add(new EyeLightState(0L, // Initial: Relative timestamp between frame and event
                EyeLightHandler.getInstance().isLight1(),
                EyeLightHandler.getInstance().isLight2(),
                EyeLightHandler.getInstance().isLight3(),
                EyeLightHandler.getInstance().isLight4()
        ));
    }

    public void stopFraudDetection() {
        LogHandler.debug("[AiBarcodeFraudHandler] stop fraud detection isActive: " + activeFraudDetection);
        // stop fraud detection for a barcode
        stopFraudDetection("BCOK");
    }

    /**
     * Stop fraud-detection logging, write summary and reset the values.
     * @param barcode Suffix of the written test file name
     */
    public void stopFraudDetection(String barcode) {
        if (!activeFraudDetection) {
            LogHandler.debug("[AiBarcodeFraudHandler.stopFraudDetection] ignore stop fraud detection: " + barcode + " isActive: " + activeFraudDetection);
        }

        // The flag is cleared and the dump and reset still run, even when the session was not
        // active.
        this.activeFraudDetection = false;
        LogHandler.debug("[AiBarcodeFraudHandler] stop fraud detection: " + barcode + " isActive: " + activeFraudDetection);

        // Must run before resetValues, which discards the frames and the scan time that the dump
        // serializes.
        logFrameHistoryForUnitTests(barcode);
        resetValues(System.currentTimeMillis());
    }

    public void logFrameHistoryForUnitTests(String barcode) {
        if(!writeAiTestFiles) {
            LogHandler.d("[AiBarcodeFraudHandler.logFrameHistoryForUnitTests] disabled AI-Test generation.");
            return;
        }
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd.HHmmssSSS", Locale.getDefault());
        // The path has the form AI_BARCODE_TESTS/DEVICE_CODE-timestamp-barcode.json, with the
        // timestamp down to milliseconds.
        String barcodeFile = Constants.AI_BARCODE_TESTS + "/" + Constants.DEVICE_CODE + "-" + dateFormatter.format(new Date()) + "-" + barcode + ".json";
        LogHandler.d("[AiBarcodeFraudHandler.logFrameHistoryForUnitTests] create AI auto test: " + barcodeFile);
        Gson gson = new Gson();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("barcodeScanned", scannedBarcode);
        jsonObject.add("storedFrames", gson.toJsonTree(storedFrames));

        // Only serialization and the start of the asynchronous write are inside the try; a failure
        // is logged and nothing is rethrown.
        try {
            Gson pretty = new GsonBuilder().setPrettyPrinting().create();
            String jsonObectTxt = pretty.toJson(jsonObject);
            LogHandler.d("[AiBarcodeFraudHandler.logFrameHistoryForUnitTests] write file (async)");
            FileUtil.writeFileSdcardFileAsync(barcodeFile, jsonObectTxt);
        } catch (Exception ex){
            LogHandler.d("[AiBarcodeFraudHandler.logFrameHistoryForUnitTests] Exception: " + ex.toString());
        }
        LogHandler.d("[AiBarcodeFraudHandler.logFrameHistoryForUnitTests] FINISHED-JSON");
    }

    /**
     * log barcode scan to fraud (aka current timestamp - startFraud)
     */
    public void setBarcodeScannedTimestamp() {
        // Uses the same relative clock as the frame times, so processNewFrame can subtract the two
        // directly.
        scannedBarcode = System.currentTimeMillis() - startFraud;
        LogHandler.d("[AiBarcodeFraudHandler.setBarcodeScannedTimestamp] barcode scanned at: " + scannedBarcode);
    }

    /**
     * Record the eye light states relative to startFraud.
     */
    public void addEyeLightHistory(PeripheralStatusEntity msg) {
        Long now = System.currentTimeMillis();
        Long timeSinceFraud = now - startFraud;
        addEyeLightState(timeSinceFraud, msg);
        LogHandler.d("[AiBarcodeFraudHandler.addEyeLightHistory] new eyelight states at: " + timeSinceFraud);
    }

    private void addEyeLightState(Long timeStamp, PeripheralStatusEntity msg) {
        // Sensors 1, 3 and 4 are read from the message, while sensor 2 goes through
        // EyeLightHandler.eye2Activated.
        lightStates.add(new EyeLightState(timeStamp,
                msg.isLightSensor1Activated(),
                EyeLightHandler.eye2Activated(msg),
                msg.isLightSensor3Activated(),
                msg.isLightSensor4Activated()
        ));
    }

    /**
     * Snapshot of the four light sensors at a time relative to startFraud.
     */
    public static class EyeLightState {
        public long timeMillis;
        public boolean isLight1;
        public boolean isLight2;
        public boolean isLight3;
        public boolean isLight4;

        public EyeLightState(long timeMillis, boolean isLight1, boolean isLight2, boolean isLight3, boolean isLight4) {
            this.timeMillis = timeMillis;
            this.isLight1 = isLight1;
            this.isLight2 = isLight2;
            this.isLight3 = isLight3;
            this.isLight4 = isLight4;
        }

        public boolean allLightsOff() {
            return !isLight1 && !isLight2 && !isLight3 && !isLight4;
        }
    }

    /**
     * The Holder class creates the instance on the first call, and the JVM's class initialization
     * makes that creation happen once.
     */
    public static AiBarcodeFraudHandler getInstance() {
        return Holder.handler;
    }

    private static final class Holder {
        static final AiBarcodeFraudHandler handler = new AiBarcodeFraudHandler();
    }
}
