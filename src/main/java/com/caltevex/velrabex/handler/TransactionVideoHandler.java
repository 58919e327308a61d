/*
 * Turns a stream of JPEG camera frames into one H.264 MP4 file per attempt id, using MediaCodec to
 * encode and MediaMuxer to write. Public calls check their arguments on the caller's thread, then
 * queue work on one writer thread. On that thread, every change to settings or to the session map
 * runs under fileLock, and tasks run in the order they were submitted. Each frame goes through
 * these steps: copy the bytes, pick or open the session, maybe skip the frame to lower the frame
 * rate, decode the JPEG, center-crop it into a reusable bitmap, convert it to NV12, queue it to
 * the encoder and drain the output to the muxer. A session is finalized when its attempt is
 * finished, when an implicit frame arrives for a different attempt, or when all sessions are
 * finished or shut down.
 */
package com.caltevex.velrabex.handler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import eu.velrabex.base.logging.RvmLogger;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import caltevex.velrabex.base.common.Constants;

public class TransactionVideoHandler {

    private static final String TAG = "[TransactionVideoHandler]";
    private static final String VIDEO_MIME_TYPE = "video/avc";
    private static final String VIDEO_EXTENSION = ".mp4";
    private static final int DEFAULT_TARGET_WIDTH = 640;
    private static final int DEFAULT_TARGET_HEIGHT = 360;
    private static final int DEFAULT_INPUT_FRAME_RATE = 15;
    private static final int DEFAULT_OUTPUT_FRAME_RATE = 10;
    private static final int DEFAULT_TARGET_BITRATE = 800_000;
    private static final int DEFAULT_I_FRAME_INTERVAL = 2;
    private static final int DEQUEUE_TIMEOUT_US = 10_000;
    /**
     * Decode settings shared by every frame decode; they are only read, so one instance is used
     * for all calls.
     */
    private static final BitmapFactory.Options BITMAP_OPTIONS = createBitmapOptions();

    /**
     * MP4 writing runs on a single dedicated writer thread; all session state is
     * accessed under fileLock.
     */
    private final Object fileLock = new Object();
    /**
     * Guards only the writerExecutor reference. Session state uses fileLock instead, so replacing
     * the executor never waits on encoding work.
     */
    private final Object executorLock = new Object();
    /**
     * Set up eagerly here, and replaced by getOrCreateWriterExecutor whenever it has been shut
     * down or has terminated.
     */
    private volatile ExecutorService writerExecutor = createWriterExecutor();

    /**
     * Open sessions keyed by the exact attempt id string. An entry exists from the first accepted
     * frame for that attempt until the session is finalized.
     */
    private final Map<String, VideoSession> sessionByAttemptId = new HashMap<>();

    /**
     * Null until startNewVideo or configureVideoOutput runs on the writer thread. While it is
     * null, isWriterConfiguredLocked drops every frame.
     */
    private volatile File outputDirectory;

    /**
     * Source frame metadata can be reconfigured at runtime; the writer thread uses the
     * latest values when creating and finishing sessions.
     */
    private volatile int sourceFrameWidth = AiCameraHandler.DEFAULT_PREVIEW_WIDTH;
    /**
     * The target size and bit rate are reset to the class defaults by both configuration methods.
     * Their only effect is on sessions created after the reset.
     */
    private volatile int sourceFrameHeight = AiCameraHandler.DEFAULT_PREVIEW_HEIGHT;
    private volatile int inputFrameRate = DEFAULT_INPUT_FRAME_RATE;
    private volatile int outputFrameRate = DEFAULT_OUTPUT_FRAME_RATE;
    private volatile int targetWidth = DEFAULT_TARGET_WIDTH;
    private volatile int targetHeight = DEFAULT_TARGET_HEIGHT;
    private volatile int targetBitRate = DEFAULT_TARGET_BITRATE;

    /**
     * Attempt id of the session fed by the overload without an explicit attemptId.
     */
    private volatile String currentAttemptId = "";

    /**
     * Holds one attempt's encoder, muxer and scratch buffers, sized once from targetWidth and
     * targetHeight when the session is created. It is touched only on the writer thread under
     * fileLock.
     */
    private static final class VideoSession {
        private final String attemptId;
        private final String outputPath;
        private final MediaCodec mediaCodec;
        private final MediaMuxer mediaMuxer;
        private final Bitmap reusableBitmap;
        private final Canvas reusableCanvas;
        private final byte[] reusableNv12Buffer;
        private final int[] reusableArgbBuffer;

        /**
         * Statistics used for skip decisions, timestamps and log lines. encodedFrameCount also
         * serves as the frame index for presentation times.
         */
        private long receivedFrameCount;
        private long encodedFrameCount;
        private long skippedFrameCount;
        private long failedFrameCount;
        private long totalInputJpegBytes;
        private int largestInputJpegFrame;

        /**
         * Stays -1 and false until the encoder reports its output format. Until then, drainEncoder
         * writes no samples.
         */
        private int trackIndex = -1;
        private boolean muxerStarted;

        private VideoSession(
                String attemptId,
                String outputPath,
                MediaCodec mediaCodec,
                MediaMuxer mediaMuxer,
                Bitmap reusableBitmap,
                Canvas reusableCanvas,
                byte[] reusableNv12Buffer,
                int[] reusableArgbBuffer
        ) {
            this.attemptId = attemptId;
            this.outputPath = outputPath;
            this.mediaCodec = mediaCodec;
            this.mediaMuxer = mediaMuxer;
            this.reusableBitmap = reusableBitmap;
            this.reusableCanvas = reusableCanvas;
            this.reusableNv12Buffer = reusableNv12Buffer;
            this.reusableArgbBuffer = reusableArgbBuffer;
        }

        /**
         * Spaces frames evenly by encoded count, not by arrival time. At 10 fps, frame 0 gets 0 µs
         * and frame 3 gets 300000 µs. At 3 fps, integer division gives 333333 µs per frame.
         */
        private long nextPresentationTimeUs(int outputFps) {
            return (encodedFrameCount * 1_000_000L) / outputFps;
        }
    }

    /**
     * A single thread keeps the queued tasks in FIFO order. Daemon threads do not keep the JVM
     * alive.
     */
    private ExecutorService createWriterExecutor() {
        return Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "transaction-video-writer");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Rebuilds the executor after a shutdown, so the handler accepts work again after shutdown()
     * has been called.
     */
    private ExecutorService getOrCreateWriterExecutor() {
        synchronized (executorLock) {
            if (writerExecutor == null || writerExecutor.isShutdown() || writerExecutor.isTerminated()) {
                writerExecutor = createWriterExecutor();
                RvmLogger.i(TAG + " created new writer executor.");
            }
            return writerExecutor;
        }
    }

    private void executeOnWriterThread(Runnable action) {
        getOrCreateWriterExecutor().execute(action);
    }

    /**
     * Resets every setting to the defaults and points output at the Constants.TRANSACTION_VIDEO
     * directory.
     */
    public void startNewVideo() {

        // The parent of a child path inside Constants.TRANSACTION_VIDEO is that directory itself.
        // It is computed before queuing so the lambda captures a fixed value.
        File videoDirectory = new File(Constants.TRANSACTION_VIDEO + "/template.mp4").getParentFile();

        // Queued before recording is enabled, so any frame queued after this call runs after the
        // new settings are in place.
        executeOnWriterThread(() -> {
            synchronized (fileLock) {
                outputDirectory = videoDirectory;
                sourceFrameWidth = AiCameraHandler.DEFAULT_PREVIEW_WIDTH;
                sourceFrameHeight = AiCameraHandler.DEFAULT_PREVIEW_HEIGHT;
                inputFrameRate = DEFAULT_INPUT_FRAME_RATE;
                outputFrameRate = DEFAULT_OUTPUT_FRAME_RATE;
                targetWidth = DEFAULT_TARGET_WIDTH;
                targetHeight = DEFAULT_TARGET_HEIGHT;
                targetBitRate = DEFAULT_TARGET_BITRATE;

                if (outputDirectory != null && !outputDirectory.exists()) {
                    outputDirectory.mkdirs();
                }

                RvmLogger.i(TAG + " startNewVideo configured. " +
                        "dir=" + (outputDirectory == null ? "null" : outputDirectory.getAbsolutePath()) +
                        ", sourceWidth=" + sourceFrameWidth +
                        ", sourceHeight=" + sourceFrameHeight +
                        ", inputFps=" + inputFrameRate +
                        ", outputFps=" + outputFrameRate +
                        ", targetWidth=" + targetWidth +
                        ", targetHeight=" + targetHeight +
                        ", bitRate=" + targetBitRate);
            }
        });
        // Runs on the caller's thread right away, not on the writer thread, and may happen before
        // the queued configuration task has run.
        AiCameraHandler.getInstance().enableVideoRecording();
        RvmLogger.i(TAG + " video recording enabled in AiCameraHandler.");
    }

    /**
     * Uses DEFAULT_INPUT_FRAME_RATE (15) as the source rate.
     */
    public void configureVideoOutput(String outputPath, int sourceWidth, int sourceHeight) {
        configureVideoOutput(outputPath, sourceWidth, sourceHeight, DEFAULT_INPUT_FRAME_RATE);
    }

    /**
     * Only the parent directory of outputPath is used. Files are always named after the attempt id
     * with the .mp4 extension.
     */
    public void configureVideoOutput(String outputPath, int sourceWidth, int sourceHeight, int sourceFps) {

        // Rejects non-positive values before queuing, so the writer never stores values that would
        // make isWriterConfiguredLocked fail or divide by zero in shouldSkipFrame.
        if (sourceWidth <= 0 || sourceHeight <= 0 || sourceFps <= 0) {
            RvmLogger.w(TAG + " configureVideoOutput ignored. Invalid args: " +
                    "width=" + sourceWidth + ", height=" + sourceHeight + ", fps=" + sourceFps);
            return;
        }

        // A null path, or a path with no parent such as "a.mp4", gives a null directory. Frames
        // are then dropped until a later configuration sets one.
        final File targetDir = outputPath == null ? null : new File(outputPath).getParentFile();
        executeOnWriterThread(() -> {
            synchronized (fileLock) {
                outputDirectory = targetDir;
                sourceFrameWidth = sourceWidth;
                sourceFrameHeight = sourceHeight;
                inputFrameRate = sourceFps;
                // Caps the output rate at 10 fps without going above the source rate. A 30 fps
                // source encodes at 10, while an 8 fps source keeps 8 and skips no frames.
                outputFrameRate = Math.min(DEFAULT_OUTPUT_FRAME_RATE, sourceFps);
                targetWidth = DEFAULT_TARGET_WIDTH;
                targetHeight = DEFAULT_TARGET_HEIGHT;
                targetBitRate = DEFAULT_TARGET_BITRATE;

                if (outputDirectory != null && !outputDirectory.exists()) {
                    outputDirectory.mkdirs();
                }

                RvmLogger.i(TAG + " configureVideoOutput applied. " +
                        "filePath=" + outputPath +
                        ", dir=" + (outputDirectory == null ? "null" : outputDirectory.getAbsolutePath()) +
                        ", sourceWidth=" + sourceFrameWidth +
                        ", sourceHeight=" + sourceFrameHeight +
                        ", inputFps=" + inputFrameRate +
                        ", outputFps=" + outputFrameRate +
                        ", targetWidth=" + targetWidth +
                        ", targetHeight=" + targetHeight +
                        ", bitRate=" + targetBitRate);
            }
        });
    }

    /**
     * Writes this frame to the session identified by attemptId.
     */
    public void storeVideoFrame(ByteBuffer jpegFrame, String attemptId) {

        if (jpegFrame == null || !jpegFrame.hasRemaining()) {
            RvmLogger.w(TAG + " storeVideoFrame ignored. frame is null or empty for explicit attemptId.");
            return;
        }

        if (attemptId == null || attemptId.trim().isEmpty()) {
            RvmLogger.w(TAG + " storeVideoFrame ignored. attemptId is empty for explicit overload.");
            return;
        }

        // The bytes are read later on the writer thread, so they are copied now instead of keeping
        // the caller's buffer, whose contents may change.
        final byte[] frameBytes = copyFrame(jpegFrame);
        if (frameBytes.length == 0) {
            RvmLogger.w(TAG + " storeVideoFrame ignored. Could not copy frame for attemptId=" + attemptId);
            return;
        }

        // false means this explicit overload neither reads nor changes currentAttemptId, so it
        // never auto-finishes another session.
        enqueueFrameWrite(frameBytes, attemptId, false);
    }


    /**
     * Takes the attempt id from L88LogicHandler's containers at call time and tracks it as the
     * current attempt.
     */
    public void storeVideoFrame(ByteBuffer jpegFrame) {

        if (jpegFrame == null || !jpegFrame.hasRemaining()) {
            RvmLogger.w(TAG + " storeVideoFrame ignored. frame is null or empty.");
            return;
        }

        String attemptId = L88LogicHandler.getInstance().getContainers().getAttemptId();
        if (attemptId == null || attemptId.trim().isEmpty()) {
            RvmLogger.w(TAG + " storeVideoFrame ignored. current attemptId is empty.");
            return;
        }

        final byte[] frameBytes = copyFrame(jpegFrame);
        if (frameBytes.length == 0) {
            RvmLogger.w(TAG + " storeVideoFrame ignored. Could not copy frame for attemptId=" + attemptId);
            return;
        }

        // true lets the writer finish the previous current session when the attempt id changes.
        enqueueFrameWrite(frameBytes, attemptId, true);
    }

    /**
     * Checks the id on the caller's thread. The lookup and the finalizing run on the writer thread
     * after every frame queued before this call.
     */
    public void finishVideo(String attemptId) {

        if (attemptId == null || attemptId.trim().isEmpty()) {
            RvmLogger.w(TAG + " finishVideo ignored. attemptId is empty.");
            return;
        }

        executeOnWriterThread(() -> {
            synchronized (fileLock) {
                // Removed before finalizing, so a later frame with the same id opens a new session
                // and overwrites the file.
                VideoSession session = sessionByAttemptId.remove(attemptId);
                if (session != null) {
                    RvmLogger.i(TAG + " finishVideo for attemptId=" + attemptId);
                    finishSessionLocked(session);
                } else {
                    RvmLogger.i(TAG + " finishVideo found no open session for attemptId=" + attemptId);
                }

                // Compared ignoring case. Clearing the id stops a later implicit frame from trying
                // to auto-finish a session that is already gone.
                if (attemptId.equalsIgnoreCase(currentAttemptId)) {
                    currentAttemptId = "";
                }
            }
        });
    }

    /**
     * Finalizes all open MP4 sessions and disables video recording in the camera handler.
     */
    public void finishCurrentVideo() {
        // Finishes every open session, including ones fed through the explicit overload, not only
        // the current one.
        executeOnWriterThread(() -> {
            synchronized (fileLock) {
                RvmLogger.i(TAG + " finishCurrentVideo invoked. openSessions=" + sessionByAttemptId.size());
                // Removing through the iterator avoids a ConcurrentModificationException while the
                // map is emptied.
                Iterator<VideoSession> iterator = sessionByAttemptId.values().iterator();
                while (iterator.hasNext()) {
                    VideoSession session = iterator.next();
                    finishSessionLocked(session);
                    iterator.remove();
                }
                currentAttemptId = "";
                AiCameraHandler.getInstance().disableVideoRecording();
            }
        });
    }

    /**
     * Finalizes all sessions and deletes no files.
     */
    public void shutdown() {
        shutdown(null);
    }


    /**
     * Stops MP4 writing, finalizes all open sessions and deletes the videos of the
     * given accepted attempts.
     *
     * @param attemptIds accepted attempt identifiers whose videos are deleted; may be null.
     */
    public void shutdown(Collection<String> attemptIds) {

        RvmLogger.i(TAG + " shutdown requested. acceptedAttempts=" + (attemptIds == null ? 0 : attemptIds.size()));
        // Recording is stopped at once on the caller's thread, before the queued finalize task
        // runs.
        AiCameraHandler.getInstance().disableVideoRecording();

        // Copied so that later changes by the caller to its collection cannot affect the deletion
        // that runs later.
        final List<String> acceptedAttemptIdsCopy =
                attemptIds == null ? Collections.emptyList() : new ArrayList<>(attemptIds);

        // The reference is read under executorLock so a concurrent getOrCreateWriterExecutor
        // cannot swap it halfway.
        ExecutorService executor;
        synchronized (executorLock) {
            executor = writerExecutor;
        }

        // Normal path: queue one final task, then shut down. ExecutorService.shutdown still runs
        // tasks already queued, so pending frames and this finalize task complete first.
        if (executor != null && !executor.isShutdown() && !executor.isTerminated()) {
            executor.execute(() -> {
                synchronized (fileLock) {
                    RvmLogger.i(TAG + " shutdown finalizing open sessions=" + sessionByAttemptId.size());
                    Iterator<VideoSession> iterator = sessionByAttemptId.values().iterator();
                    while (iterator.hasNext()) {
                        VideoSession session = iterator.next();
                        finishSessionLocked(session);
                        iterator.remove();
                    }
                    currentAttemptId = "";
                    deleteVideosLocked(acceptedAttemptIdsCopy);
                }
            });

            synchronized (executorLock) {
                writerExecutor.shutdown();
            }
            return;
        }

        // Reached when the executor is already shut down or terminated. The map is cleared on the
        // caller's thread without finalizing the sessions, and the deletion runs here.
        synchronized (fileLock) {
            sessionByAttemptId.clear();
            currentAttemptId = "";
            deleteVideosLocked(acceptedAttemptIdsCopy);
        }
    }

    /**
     * Deletes each listed attempt's video in the output directory and in the mirror directory. It
     * only counts and logs the outcomes and never throws on a failed delete.
     */
    private void deleteVideosLocked(Collection<String> attemptIds) {
        if (attemptIds == null || attemptIds.isEmpty()) {
            return;
        }

        int deleted = 0;
        int failed = 0;
        int skipped = 0;

        // Blank or null ids are skipped, so a path can never be just ".mp4".
        for (String attemptId : attemptIds) {
            if (attemptId == null || attemptId.trim().isEmpty()) {
                continue;
            }
            // A file that is not on disk counts as notPresent, not failed. For two ids with only
            // the main file present, the log shows deleted=2, notPresent=0, or notPresent=2 if the
            // mirror root exists.
            for (File videoFile : videoFilesForLocked(attemptId)) {
                if (!videoFile.exists()) {
                    skipped++;
                    continue;
                }
                if (videoFile.delete()) {
                    deleted++;
                } else {
                    failed++;
                    RvmLogger.w(TAG + " could not delete accepted attempt video " + videoFile.getAbsolutePath());
                }
            }
        }

        RvmLogger.i(TAG + " purged accepted attempt videos. attempts=" + attemptIds.size() +
                ", deleted=" + deleted + ", notPresent=" + skipped + ", failed=" + failed);
    }

    /**
     * Lists one or two candidate paths, depending on whether Constants.getTfMirrorRoot returns a
     * value.
     */
    private List<File> videoFilesForLocked(String attemptId) {
        ArrayList<File> files = new ArrayList<>(2);
        // Falls back to Constants.TRANSACTION_VIDEO when no configuration has run, so deletion
        // still works on the unconfigured path.
        File directory = outputDirectory == null ? new File(Constants.TRANSACTION_VIDEO) : outputDirectory;
        files.add(new File(directory, attemptId + VIDEO_EXTENSION));

        String tfMirrorRoot = Constants.getTfMirrorRoot();
        if (tfMirrorRoot != null) {
            files.add(new File(tfMirrorRoot + "/transaction_video", attemptId + VIDEO_EXTENSION));
        }
        return files;
    }

    /**
     * Copies the bytes from position to limit.
     */
    private byte[] copyFrame(ByteBuffer jpegFrame) {
        // Reading through a duplicate leaves the caller's position and limit unchanged.
        ByteBuffer duplicate = jpegFrame.duplicate();
        byte[] frameBytes = new byte[duplicate.remaining()];
        duplicate.get(frameBytes);
        return frameBytes;
    }

    /**
     * The whole decision, from choosing the session to encoding, runs as one writer task under
     * fileLock, so frames for one attempt are encoded in the order they were submitted.
     */
    private void enqueueFrameWrite(byte[] frameBytes, String attemptId, boolean autoSwitchSession) {

        executeOnWriterThread(() -> {
            synchronized (fileLock) {
                // Frames queued before any configuration, or after configuring with no directory,
                // are dropped with a warning.
                if (!isWriterConfiguredLocked()) {
                    RvmLogger.w(TAG + " frame ignored because writer is not configured. attemptId=" + attemptId);
                    return;
                }

                // Comparison ignores case. With current "A1" and an incoming "B7", the "A1"
                // session is removed and finalized before "B7" is written.
                if (autoSwitchSession && !currentAttemptId.isEmpty() && !currentAttemptId.equalsIgnoreCase(attemptId)) {
                    VideoSession previous = sessionByAttemptId.remove(currentAttemptId);
                    if (previous != null) {
                        RvmLogger.i(TAG + " auto-finishing previous attemptId=" + currentAttemptId +
                                " before writing new attemptId=" + attemptId);
                        finishSessionLocked(previous);
                    }
                }

                // Updated even when nothing was finished, so the first implicit frame sets the
                // current attempt.
                if (autoSwitchSession) {
                    currentAttemptId = attemptId;
                }

                // If the file or encoder cannot be created, no session is returned here and the
                // frame is dropped.
                VideoSession session = getOrCreateSessionLocked(attemptId);
                if (session == null) {
                    RvmLogger.e(TAG + " no session available for attemptId=" + attemptId);
                    return;
                }

                // Counted before the skip check, because shouldSkipFrame compares this count with
                // the number of encoded frames.
                session.receivedFrameCount++;

                // Skipped frames still create the session, and so the file, if none exists yet.
                if (shouldSkipFrame(session)) {
                    session.skippedFrameCount++;
                    // Logs the first skip and then every 30th skip, to limit log volume.
                    if (session.skippedFrameCount == 1 || session.skippedFrameCount % 30 == 0) {
                        RvmLogger.i(TAG + " skipped frame. attemptId=" + attemptId +
                                ", received=" + session.receivedFrameCount +
                                ", skipped=" + session.skippedFrameCount);
                    }
                    return;
                }

                // An error on one frame drops only that frame. The session stays open, and
                // encodedFrameCount does not advance, so the next timestamp is unchanged.
                try {
                    encodeJpegFrameLocked(session, frameBytes);
                } catch (OutOfMemoryError throwable) {
                    session.failedFrameCount++;
                    RvmLogger.e(TAG + " out of memory while encoding MP4 frame. Dropping frame. attemptId=" + attemptId +
                            ", failed=" + session.failedFrameCount +
                            ", jpegBytes=" + frameBytes.length +
                            ", message=" + throwable.getMessage());
                    // Requests a collection after a failed allocation so the next frame has a
                    // better chance of decoding.
                    System.gc();
                } catch (Throwable throwable) {
                    session.failedFrameCount++;
                    RvmLogger.e(TAG + " could not encode MP4 frame. Dropping frame. attemptId=" + attemptId +
                            ", failed=" + session.failedFrameCount +
                            ", jpegBytes=" + frameBytes.length +
                            ", message=" + throwable.getMessage());
                }
            }
        });
    }

    /**
     * Drops frames evenly to bring the input rate down to the output rate. At 15 in and 10 out:
     * received 1 gives 0 ≤ 0 and is skipped, 2 gives 1 > 0 and is encoded, 3 gives 2 > 1 and is
     * encoded, 4 gives 2 ≤ 2 and is skipped. That is two of every three frames.
     */
    private boolean shouldSkipFrame(VideoSession session) {
        if (outputFrameRate >= inputFrameRate) {
            return false;
        }

        // Integer division rounds down, so a frame is encoded only once the expected output count
        // has moved past the number already encoded.
        long expectedOutputFrames =
                ((session.receivedFrameCount) * outputFrameRate) / inputFrameRate;

        return expectedOutputFrames <= session.encodedFrameCount;
    }

    /**
     * Together these values are the state needed to open an encoder and compute timestamps.
     */
    private boolean isWriterConfiguredLocked() {
        return outputDirectory != null
                && sourceFrameWidth > 0
                && sourceFrameHeight > 0
                && inputFrameRate > 0
                && outputFrameRate > 0
                && targetWidth > 0
                && targetHeight > 0
                && targetBitRate > 0;
    }

    /**
     * Returns the existing session for the id, or opens a new file and encoder. Returns null when
     * opening fails, and the caller then drops the frame.
     */
    private VideoSession getOrCreateSessionLocked(String attemptId) {

        VideoSession session = sessionByAttemptId.get(attemptId);
        if (session != null) {
            return session;
        }

        // Only Exception is caught here. An Error from createSession reaches the Throwable
        // handlers in enqueueFrameWrite.
        try {
            File outputFile = new File(outputDirectory, attemptId + VIDEO_EXTENSION);
            File parentDir = outputFile.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }

            // Stored in the map only after full construction, so a failed open leaves no
            // half-built entry.
            session = createSession(outputFile, attemptId);
            sessionByAttemptId.put(attemptId, session);

            RvmLogger.i(TAG + " opened new MP4 session. attemptId=" + attemptId +
                    ", path=" + outputFile.getAbsolutePath());
            return session;
        } catch (Exception exception) {
            RvmLogger.e(TAG + " could not open MP4 file for attemptId=" + attemptId + ": " + exception.getMessage());
            return null;
        }
    }

    /**
     * Builds the encoder from the current target size, bit rate and output rate. Settings changed
     * later do not affect a session that is already open.
     */
    private VideoSession createSession(File outputFile, String attemptId) throws IOException {

        MediaFormat outputFormat = MediaFormat.createVideoFormat(
                VIDEO_MIME_TYPE,
                targetWidth,
                targetHeight
        );
        // Semi-planar YUV 4:2:0 is the layout convertBitmapToNv12 produces: a full Y plane
        // followed by interleaved U and V pairs.
        outputFormat.setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
        );
        outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, targetBitRate);
        outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, outputFrameRate);
        outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, DEFAULT_I_FRAME_INTERVAL);

        // The encoder is started before the muxer exists. The muxer is started later in
        // drainEncoder, once the output format is known.
        MediaCodec mediaCodec = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE);
        mediaCodec.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mediaCodec.start();

        // If the muxer or the buffers cannot be created, the started codec is stopped and released
        // before the error is rethrown.
        try {
            MediaMuxer mediaMuxer = new MediaMuxer(
                    outputFile.getAbsolutePath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
            );

            Bitmap reusableBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            Canvas reusableCanvas = new Canvas(reusableBitmap);
            // NV12 needs 1.5 bytes per pixel. At 640x360 that is 230400 Y bytes plus 115200 UV
            // bytes, 345600 in total.
            byte[] reusableNv12Buffer = new byte[targetWidth * targetHeight * 3 / 2];
            int[] reusableArgbBuffer = new int[targetWidth * targetHeight];

            return new VideoSession(
                    attemptId,
                    outputFile.getAbsolutePath(),
                    mediaCodec,
                    mediaMuxer,
                    reusableBitmap,
                    reusableCanvas,
                    reusableNv12Buffer,
                    reusableArgbBuffer
            );
        } catch (Throwable throwable) {
            try {
                mediaCodec.stop();
            } catch (Exception ignored) {
            }
            try {
                mediaCodec.release();
            } catch (Exception ignored) {
            }
            throw throwable;
        }
    }

    /**
     * Processes one frame through decode, crop, color conversion, encoding and draining. Any
     * failure throws to enqueueFrameWrite, which counts it as failed.
     */
    private void encodeJpegFrameLocked(VideoSession session, byte[] jpegFrame) {

        // A new bitmap is decoded for every frame at the JPEG's own size, then recycled in the
        // finally block.
        Bitmap decodedBitmap = BitmapFactory.decodeByteArray(
                jpegFrame,
                0,
                jpegFrame.length,
                BITMAP_OPTIONS
        );

        // Corrupt or non-image bytes give null here. This becomes an exception and a failed-frame
        // count upstream.
        if (decodedBitmap == null) {
            throw new IllegalArgumentException("Could not decode JPEG frame.");
        }

        try {
            drawScaledCenterCrop(
                    decodedBitmap,
                    session.reusableCanvas,
                    session.reusableBitmap,
                    targetWidth,
                    targetHeight
            );
            convertBitmapToNv12(
                    session.reusableBitmap,
                    session.reusableNv12Buffer,
                    session.reusableArgbBuffer
            );

            // Taken before encodedFrameCount is incremented, so the first encoded frame gets
            // timestamp 0.
            long presentationTimeUs = session.nextPresentationTimeUs(outputFrameRate);
            queueInputFrame(session, session.reusableNv12Buffer, presentationTimeUs);
            // Non-blocking drain: it returns after the first empty wait, so a frame does not wait
            // for its own output.
            drainEncoder(session, false);

            // Counts are updated only after queuing and draining succeed.
            session.encodedFrameCount++;
            session.totalInputJpegBytes += jpegFrame.length;
            session.largestInputJpegFrame = Math.max(session.largestInputJpegFrame, jpegFrame.length);

            if (session.encodedFrameCount == 1 || session.encodedFrameCount % 30 == 0) {
                RvmLogger.i(TAG + " encoded frame. attemptId=" + session.attemptId +
                        ", encoded=" + session.encodedFrameCount +
                        ", received=" + session.receivedFrameCount +
                        ", skipped=" + session.skippedFrameCount +
                        ", jpegBytes=" + jpegFrame.length);
            }
        } finally {
            // Frees the decoded bitmap's memory right away, without waiting for garbage
            // collection.
            if (decodedBitmap != session.reusableBitmap) {
                decodedBitmap.recycle();
            }
        }
    }

    /**
     * Scales the source so it covers the whole target and crops the overflow evenly on both sides.
     */
    private void drawScaledCenterCrop(Bitmap sourceBitmap, Canvas targetCanvas, Bitmap targetBitmap, int width, int height) {

        // Clears to opaque black first, so any part the scaled image does not cover, for example
        // after rounding, is black rather than left over from the last frame.
        targetCanvas.drawColor(0xFF000000);

        // The larger of the two ratios ensures coverage. A 640x480 source into 640x360 uses
        // max(1.0, 0.75) = 1.0. Math.max(..., 1) prevents division by zero.
        float scale = Math.max(
                (float) width / Math.max(sourceBitmap.getWidth(), 1),
                (float) height / Math.max(sourceBitmap.getHeight(), 1)
        );

        int scaledWidth = Math.round(sourceBitmap.getWidth() * scale);
        int scaledHeight = Math.round(sourceBitmap.getHeight() * scale);

        // Negative offsets center the overflow. In the 640x480 example, top = (360 - 480) / 2 =
        // -60, so 60 rows are cut at the top and 60 at the bottom.
        int left = (width - scaledWidth) / 2;
        int top = (height - scaledHeight) / 2;

        Rect destinationRect = new Rect(left, top, left + scaledWidth, top + scaledHeight);
        targetCanvas.drawBitmap(sourceBitmap, null, destinationRect, null);
    }

    /**
     * Converts ARGB pixels to NV12 in output. Alpha is ignored.
     */
    private void convertBitmapToNv12(Bitmap bitmap, byte[] output, int[] rgbPixels) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int pixelCount = width * height;

        // rgbPixels must hold at least width * height entries, and output must hold width * height
        // * 3 / 2 bytes.
        if (rgbPixels == null || rgbPixels.length < pixelCount) {
            throw new IllegalArgumentException("Reusable ARGB buffer is too small. required=" + pixelCount);
        }

        // Fills rgbPixels row by row with a stride equal to the width.
        bitmap.getPixels(rgbPixels, 0, width, 0, 0, width, height);

        int yIndex = 0;
        // Chroma is written right after the luma plane, starting at byte pixelCount.
        int uvIndex = pixelCount;

        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                int color = rgbPixels[row + x];

                int red = (color >> 16) & 0xFF;
                int green = (color >> 8) & 0xFF;
                int blue = color & 0xFF;

                // Integer BT.601 studio-range formulas, with +128 for rounding before the shift.
                // White (255,255,255) gives Y 235 and U = V = 128.
                int yValue = clamp(((66 * red + 129 * green + 25 * blue + 128) >> 8) + 16);
                int uValue = clamp(((-38 * red - 74 * green + 112 * blue + 128) >> 8) + 128);
                int vValue = clamp(((112 * red - 94 * green - 18 * blue + 128) >> 8) + 128);

                output[yIndex++] = (byte) yValue;

                // One U and V pair per 2x2 block, taken from its top-left pixel. That is width/2
                // pairs on each even row.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    output[uvIndex++] = (byte) uValue;
                    output[uvIndex++] = (byte) vValue;
                }
            }
        }
    }

    /**
     * Keeps the results of the conversion formulas within 0 to 255 before they are narrowed to
     * byte.
     */
    private int clamp(int value) {
        if (value < 0) {
            return 0;
        }
        if (value > 255) {
            return 255;
        }
        return value;
    }

    /**
     * Sends end of stream, drains until the encoder confirms it, then always releases the
     * resources. Errors are logged, not thrown, so the callers' loops over sessions continue.
     */
    private void finishSessionLocked(VideoSession session) {
        try {
            // The end-of-stream marker takes the next timestamp slot. After 25 frames at 10 fps it
            // is 2500000 µs.
            long endOfStreamPts = session.nextPresentationTimeUs(outputFrameRate);
            queueEndOfStream(session, endOfStreamPts);
            // Blocking drain: it keeps polling until an output buffer with the end-of-stream flag
            // arrives.
            drainEncoder(session, true);

            RvmLogger.i(TAG + " finalized MP4 session. attemptId=" + session.attemptId +
                    ", path=" + session.outputPath +
                    ", received=" + session.receivedFrameCount +
                    ", encoded=" + session.encodedFrameCount +
                    ", skipped=" + session.skippedFrameCount +
                    ", failed=" + session.failedFrameCount +
                    ", largestJpeg=" + session.largestInputJpegFrame +
                    ", totalJpegBytes=" + session.totalInputJpegBytes);
        } catch (Exception exception) {
            RvmLogger.e(TAG + " finalize failed for attemptId=" + session.attemptId + ": " + exception.getMessage());
        } finally {
            // Runs even when finalizing fails, so the codec, muxer and bitmap are freed either
            // way.
            closeSessionQuietly(session);
        }
    }

    /**
     * Waits up to DEQUEUE_TIMEOUT_US (10 ms) for a free input buffer. If none is free, it returns
     * without queuing, and this method itself does not throw.
     */
    private void queueInputFrame(VideoSession session, byte[] nv12Frame, long presentationTimeUs) {

        int inputBufferIndex = session.mediaCodec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
        if (inputBufferIndex < 0) {
            RvmLogger.w(TAG + " input buffer unavailable. Dropping encoded frame for attemptId=" + session.attemptId);
            return;
        }

        ByteBuffer inputBuffer = session.mediaCodec.getInputBuffer(inputBufferIndex);
        // An index that was taken has to be given back to the codec, so an empty buffer is queued
        // under it.
        if (inputBuffer == null) {
            session.mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, presentationTimeUs, 0);
            return;
        }

        ((Buffer) inputBuffer).clear();
        inputBuffer.put(nv12Frame, 0, nv12Frame.length);
        // The size given here has to match the bytes written into the buffer above. Otherwise the
        // encoder reads a partial or stale frame.
        session.mediaCodec.queueInputBuffer(
                inputBufferIndex,
                0,
                nv12Frame.length,
                presentationTimeUs,
                0
        );
    }

    /**
     * Waits until an input slot is free to carry the end-of-stream flag.
     */
    private void queueEndOfStream(VideoSession session, long presentationTimeUs) {

        while (true) {
            int inputBufferIndex = session.mediaCodec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
            if (inputBufferIndex >= 0) {
                session.mediaCodec.queueInputBuffer(
                        inputBufferIndex,
                        0,
                        0,
                        presentationTimeUs,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM
                );
                break;
            }

            // Drains output while waiting, because the encoder may not free input buffers until
            // its output has been taken.
            drainEncoder(session, false);
        }
    }

    /**
     * Moves encoded samples into the muxer. With endOfStream false it stops at the first empty 10
     * ms wait; with true it loops until the end-of-stream buffer appears.
     */
    private void drainEncoder(VideoSession session, boolean endOfStream) {

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        while (true) {
            // Codes for other states, such as a buffers-changed notice, match none of the branches
            // below, so the loop just polls again.
            int outputBufferIndex = session.mediaCodec.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US);

            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
                continue;
            }

            // The format arrives once, before the first encoded sample. The track is added and the
            // muxer started only then. A second change throws, because a muxer cannot add tracks
            // after starting.
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (session.muxerStarted) {
                    throw new IllegalStateException("Output format changed twice for " + session.outputPath);
                }

                session.trackIndex = session.mediaMuxer.addTrack(session.mediaCodec.getOutputFormat());
                session.mediaMuxer.start();
                session.muxerStarted = true;

                RvmLogger.i(TAG + " muxer started. attemptId=" + session.attemptId +
                        ", trackIndex=" + session.trackIndex);
            } else if (outputBufferIndex >= 0) {
                ByteBuffer outputBuffer = session.mediaCodec.getOutputBuffer(outputBufferIndex);

                // Data is written only once the muxer has started. Position and limit are set so
                // only this sample's bytes are read.
                if (outputBuffer != null && bufferInfo.size > 0 && session.muxerStarted) {
                    ((Buffer) outputBuffer).position(bufferInfo.offset);
                    ((Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);
                    session.mediaMuxer.writeSampleData(session.trackIndex, outputBuffer, bufferInfo);
                }

                // Each dequeued output buffer is returned to the codec, whether or not it was
                // written, so the codec does not run out of buffers.
                session.mediaCodec.releaseOutputBuffer(outputBufferIndex, false);

                // The end-of-stream buffer is the last one, so the drain ends here when
                // finalizing.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /**
     * Releases everything a session owns. Each step has its own try block, so a failure in one
     * does not skip the rest.
     */
    private void closeSessionQuietly(VideoSession session) {
        if (session == null) {
            return;
        }

        try {
            if (!session.reusableBitmap.isRecycled()) {
                session.reusableBitmap.recycle();
            }
        } catch (Exception ignored) {
        }

        try {
            session.mediaCodec.stop();
        } catch (Exception ignored) {
        }

        try {
            session.mediaCodec.release();
        } catch (Exception ignored) {
        }

        // MediaMuxer.stop throws on a muxer that was never started, which happens when no output
        // format arrived. That case goes straight to release.
        try {
            if (session.muxerStarted) {
                session.mediaMuxer.stop();
            }
        } catch (Exception ignored) {
        }

        try {
            session.mediaMuxer.release();
        } catch (Exception ignored) {
        }
    }

    /**
     * ARGB_8888 matches the layout convertBitmapToNv12 unpacks. Decoded bitmaps stay immutable
     * because they are only drawn from.
     */
    private static BitmapFactory.Options createBitmapOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = false;
        return options;
    }

    /**
     * The JVM creates this class's instance on the first getInstance call. Class initialization is
     * done once and is thread-safe.
     */
    private static final class Holder {
        static final TransactionVideoHandler handler = new TransactionVideoHandler();
    }

    /**
     * Returns the same shared handler every time, so all callers share one writer thread and one
     * session map.
     */
    public static TransactionVideoHandler getInstance() {
        return Holder.handler;
    }
}
