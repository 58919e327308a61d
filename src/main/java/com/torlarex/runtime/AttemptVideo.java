package com.torlarex.runtime;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import caltevex.velrabex.base.common.StoragePaths;

/**
 * Records one transaction as one small, time-stamped MP4 file.
 *
 * Frames reach the recorder through {@link #offer(Bitmap)}; each is scaled to
 * the recording size and written by a background thread.
 *
 * The file name carries the attempt serial number, so the video in
 * {@code transaction_video/} can be found by that number.
 *
 * Storage is bounded: at every start the recordings older than eight days
 * are deleted, so the folder cannot fill the device.
 */
final class AttemptVideo {

    static final String FOLDER = "transaction_video";
    static final long KEEP_MILLIS = 8L * 24 * 60 * 60 * 1000; // 8 days

    /**
     * Frame size of every recording; fill() and the input size handed to queueInputBuffer both
     * depend on it, so the pool bitmaps and the encoder stay in agreement.
     */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 360;
    private static final int FRAME_RATE = 25;
    private static final int BITRATE = 800_000;
    private static final int I_FRAME_INTERVAL_SECONDS = 2;
    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final long DEQUEUE_TIMEOUT_US = 10_000;

    /** Frames waiting for the writer. When full, the oldest is discarded —
        the camera must never stall because the storage is slow. */
    private static final int QUEUE_DEPTH = 8;

    /** A frame and the attempt it was recorded in. */
    private static final class Shot {
        final Bitmap frame;
        final String attempt;

        Shot(Bitmap frame, String attempt) {
            this.frame = frame;
            this.attempt = attempt;
        }
    }

    private final Supplier<File> directory;
    private final Consumer<String> log;

    /**
     * Bounded at QUEUE_DEPTH so that offer() never blocks the preview thread; a full queue goes
     * through the drop path in offer().
     */
    private final BlockingQueue<Shot> queue = new ArrayBlockingQueue<>(QUEUE_DEPTH);
    /**
     * Recycled 640x360 bitmaps shared between the preview thread and the writer; it is only
     * touched under poolLock.
     */
    private final Deque<Bitmap> pool = new ArrayDeque<>();
    private final Object poolLock = new Object();
    /** Scales each shot to the recording size. */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private volatile boolean recording;
    private volatile String attempt;
    /**
     * Counts frames lost either to a full queue or to a busy encoder. It is reset only in start(),
     * so it adds up across every file written in one recording.
     */
    private volatile long dropped;
    private volatile Thread writer;

    AttemptVideo(Supplier<File> directory, Consumer<String> log) {
        this.directory = directory;
        this.log = log;
    }

    static File directory() {
        return new File(StoragePaths.appDir(), FOLDER);
    }

    boolean isRecording() {
        // Both flags are needed, because between start() and attempt() the recorder is running but
        // has no file name and offer() discards frames.
        return recording && attempt != null;
    }

    /**
     * Opens a new recording for the named transaction.
     *
     * Synchronized with {@link #stop()} so a start can never overtake the
     * stop of the recording before it.
     */
    synchronized void start(String attemptSerial) {
        // Recording already — nothing to do.
        if (recording) {
            return;
        }
        // A previous writer that is still running keeps its file open;
        // starting a second one would run two writers against the same
        // queue. If the previous one did not close in 2 s this one yields
        // nothing for this transaction.
        Thread previous = writer;
        if (previous != null && previous.isAlive()) {
            try {
                previous.join(2_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (previous.isAlive()) {
                log.accept("[AttemptVideo.start] the previous recording is still closing — "
                        + "no video for " + attemptSerial);
                return;
            }
        }
        // A frame left from the previous attempt must not end up in the new
        // file — the name of the file says which transaction it belongs to.
        attempt = null;
        dropped = 0;
        queue.clear();
        recording = true;
        writer = new Thread(this::write, "attempt-video");
        writer.setDaemon(true);
        writer.setPriority(Thread.NORM_PRIORITY - 1);
        writer.start();
    }

    /**
     * Names the file once the serial is known. Frames arriving before that
     * are not kept.
     */
    void attempt(String attemptSerial) {
        if (recording) {
            attempt = attemptSerial;
        }
    }

    /**
     * Ends the recording; the frames already queued are written, then the
     * file gets its end.
     */
    synchronized void stop() {
        if (!recording) {
            return;
        }
        // Stop only raises the signal. The writer sees it the next time its 200 ms poll comes back
        // empty, writes out whatever is still queued, and then finishes the file.
        recording = false;
        attempt = null;
    }

    /**
     * Takes one frame. Called from the preview thread.
     */
    void offer(Bitmap frame) {
        // The serial is read once, so the check and the Shot use the same value even when stop()
        // or attempt() runs at the same time.
        String serial = attempt;
        if (!recording || serial == null || frame == null || frame.isRecycled()) {
            return;
        }
        try {
            // Draw a fixed-size copy here, on the preview thread, so the
            // writer only converts colors.
            Bitmap small = take();
            // The source frame is stretched to exactly WIDTH x HEIGHT, so any aspect ratio other
            // than 16:9 comes out distorted.
            Canvas canvas = new Canvas(small);
            canvas.drawBitmap(frame,
                    new Rect(0, 0, frame.getWidth(), frame.getHeight()),
                    new Rect(0, 0, WIDTH, HEIGHT), paint);

            Shot shot = new Shot(small, serial);
            // Preview and writer can interleave between poll and offer, so the second offer can
            // still fail; in that case the new frame goes back to the pool.
            if (!queue.offer(shot)) {
                // The writer falls behind — the oldest frame goes, the
                // current one stays.
                Shot older = queue.poll();
                if (older != null) {
                    give(older.frame);
                }
                if (!queue.offer(shot)) {
                    give(small);
                }
                // The counter goes up once per overflow, even when the new frame itself was also
                // lost.
                dropped++;
            }
        } catch (Throwable error) {
            log.accept("[AttemptVideo.offer] frame dropped: " + error);
        }
    }

    private void write() {
        File dir = directory.get();
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            log.accept("[AttemptVideo.write] no directory to record into: " + dir);
            // Clearing the flag here makes isRecording() report false and makes offer() stop
            // taking frames that no writer would ever consume.
            recording = false;
            return;
        }
        removeOld(dir);

        Segment segment = null;
        // The serial a file could not be opened for. Without this the writer
        // would retry for every frame and flood the log with identical errors.
        String unopenable = null;
        try {
            while (true) {
                // The timeout lets the writer notice the stop signal and drain the encoder while
                // no frames are coming in.
                Shot shot = queue.poll(200, TimeUnit.MILLISECONDS);
                if (shot == null) {
                    // The finish is decided by the stop signal, not by an
                    // empty queue.
                    if (!recording) {
                        break;
                    }
                    if (segment != null) {
                        segment.drain();
                    }
                    continue;
                }
                // A new attempt — finish the previous file.
                if (segment != null && !segment.attempt.equals(shot.attempt)) {
                    segment.finish(dropped);
                    segment = null;
                }
                if (segment == null && !shot.attempt.equals(unopenable)) {
                    segment = Segment.open(dir, shot.attempt, log);
                    if (segment == null) {
                        // Do not retry this attempt for every following frame.
                        unopenable = shot.attempt;
                    }
                }
                if (segment != null && !segment.write(shot.frame)) {
                    // The encoder had no input buffer within the timeout —
                    // the frame is missing from the file.
                    dropped++;
                }
                // The bitmap returns to the pool even when no segment could be opened, so the pool
                // keeps being reused.
                give(shot.frame);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable error) {
            log.accept("[AttemptVideo.write] recording failed: " + error);
        } finally {
            // Cleared in every exit path, including an error, so a later start() does not see a
            // recording flag without a writer behind it.
            recording = false;
            if (segment != null) {
                segment.finish(dropped);
            }
            synchronized (poolLock) {
                pool.clear();
            }
            queue.clear();
        }
    }

    /** Deletes the recordings older than eight days. */
    private void removeOld(File dir) {
        // Leftover .tmp files from interrupted recordings are counted too, so they get removed by
        // age like everything else.
        File[] all = dir.listFiles((folder, name) ->
                name.endsWith(".mp4") || name.endsWith(".mp4.tmp"));
        if (all == null) {
            return;
        }
        long cutoff = System.currentTimeMillis() - KEEP_MILLIS;
        for (File file : all) {
            if (file.lastModified() < cutoff && !file.delete()) {
                log.accept("[AttemptVideo.removeOld] cannot delete " + file);
            }
        }
    }

    // ---- frame pool ---------------------------------------------------------

    private Bitmap take() {
        synchronized (poolLock) {
            Bitmap bitmap = pool.pollFirst();
            if (bitmap != null && !bitmap.isRecycled()) {
                return bitmap;
            }
        }
        // An empty or recycled pool falls back to a new allocation; every bitmap handed out has
        // the recording size.
        return Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    }

    private void give(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        synchronized (poolLock) {
            // The pool is capped at QUEUE_DEPTH + 2, which covers a full queue plus the frames
            // being filled and written; anything beyond that is left to the garbage collector.
            if (pool.size() < QUEUE_DEPTH + 2) {
                pool.addLast(bitmap);
            }
        }
    }

    // ---- one recording ------------------------------------------------------

    private static final class Segment {

        final String attempt;
        private final File file;
        /** The file being written — renamed to {@link #file} only when the
         *  recording has frames. */
        private final File partial;
        private final MediaCodec codec;
        private final MediaMuxer muxer;
        private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        private final Consumer<String> log;

        private int track = -1;
        private long written;
        private long lastPtsUs = -1;
        private long startedAtNanos;

        private Segment(String attempt, File file, MediaCodec codec, MediaMuxer muxer,
                        Consumer<String> log) {
            this.attempt = attempt;
            this.file = file;
            this.partial = partialOf(file);
            this.codec = codec;
            this.muxer = muxer;
            this.log = log;
        }

        private static File partialOf(File file) {
            // For example 123.mp4 is written as 123.mp4.tmp, which removeOld also matches.
            return new File(file.getAbsolutePath() + ".tmp");
        }

        /** Returns null when the encoder or muxer cannot be set up — a log line
         * replaces the video. */
        static Segment open(File dir, String attempt, Consumer<String> log) {
            File file = new File(dir, attempt + ".mp4");
            MediaCodec codec = null;
            try {
                MediaFormat format = MediaFormat.createVideoFormat(MIME, WIDTH, HEIGHT);
                // The flexible YUV420 format is what makes getInputImage return planes with
                // explicit strides, as fill() expects.
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                format.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL_SECONDS);

                codec = MediaCodec.createEncoderByType(MIME);
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                codec.start();

                // The muxer writes to the partial file, so an interrupted
                // transaction does not leave a file that looks finished.
                MediaMuxer muxer = new MediaMuxer(partialOf(file).getAbsolutePath(),
                        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                log.accept("[AttemptVideo.open] recording " + WIDTH + "x" + HEIGHT + " at "
                        + FRAME_RATE + " fps to " + file.getAbsolutePath());
                return new Segment(attempt, file, codec, muxer, log);
            } catch (Throwable error) {
                log.accept("[AttemptVideo.open] no video for " + attempt + ": " + error);
                // The muxer is created last, so after a failure only the codec can be holding
                // resources.
                if (codec != null) {
                    try {
                        codec.stop();
                    } catch (Throwable ignored) {
                    }
                    codec.release();
                }
                return null;
            }
        }

        /** Writes one frame; the presentation time is taken here, on the
         *  writer thread, and kept strictly increasing. */
        boolean write(Bitmap frame) {
            // Timing starts at the first written frame rather than at open, so the video begins at
            // 0 µs.
            if (startedAtNanos == 0) {
                startedAtNanos = System.nanoTime();
            }
            // Two frames can never carry the same mark.
            long presentationUs = (System.nanoTime() - startedAtNanos) / 1_000;
            // Two nanoTime readings can give the same microsecond. The muxer needs increasing
            // timestamps, so 5000, 5000 becomes 5000, 5001.
            if (presentationUs <= lastPtsUs) {
                presentationUs = lastPtsUs + 1;
            }
            boolean accepted = false;
            int index = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
            if (index >= 0) {
                accepted = true;
                Image image = codec.getInputImage(index);
                fill(image, frame);
                codec.queueInputBuffer(index, 0,
                        WIDTH * HEIGHT * 3 / 2, presentationUs, 0);
                lastPtsUs = presentationUs;
                written++;
            }
            drain();
            return accepted;
        }

        /** Takes the encoded data out of the codec and writes it into the file. */
        void drain() {
            while (true) {
                // A zero timeout never blocks; the loop runs until the codec has no more output
                // ready.
                int index = codec.dequeueOutputBuffer(info, 0);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    return;
                }
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (track < 0) {
                        // A track can only be added before muxer.start(), and the codec reports
                        // its format once, before any data.
                        track = muxer.addTrack(codec.getOutputFormat());
                        muxer.start();
                    }
                    continue;
                }
                if (index < 0) {
                    continue;
                }
                ByteBuffer data = codec.getOutputBuffer(index);
                if (data != null && track >= 0 && info.size > 0
                        && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    muxer.writeSampleData(track, data, info);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }

        /** Gives the codec the end-of-stream signal and closes the file. */
        void finish(long dropped) {
            try {
                if (written > 0) {
                    // A stream without an end-of-stream flag is a wrong file.
                    // The 100 ms timeout of dequeueInputBuffer is waited out
                    // here only when the recording is over.
                    int index = codec.dequeueInputBuffer(100_000);
                    if (index >= 0) {
                        long presentationUs = (System.nanoTime() - startedAtNanos) / 1_000;
                        codec.queueInputBuffer(index, 0, 0, presentationUs,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                    // At most 100 drain passes, each followed by a short wait, are made while
                    // waiting for the end-of-stream flag; if it never comes, the file is closed
                    // anyway.
                    for (int i = 0; i < 100; i++) {
                        drain();
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            break;
                        }
                        Thread.sleep(DEQUEUE_TIMEOUT_US / 1_000);
                    }
                }
            } catch (Throwable error) {
                log.accept("[AttemptVideo.finish] closing the stream of "
                        + attempt + " failed: " + error);
            }
            close();
            // Only a recording with frames gets its final name; an empty one
            // is deleted.
            try {
                if (written > 0 && track >= 0
                        && partial.isFile() && partial.length() > 0) {
                    // The rename happens only after the muxer has been stopped, so a file with the
                    // final name is always a finished MP4.
                    if (!partial.renameTo(file)) {
                        log.accept("[AttemptVideo.finish] could not rename "
                                + partial.getName());
                    }
                } else if (partial.isFile() && !partial.delete()) {
                    log.accept("[AttemptVideo.finish] an empty recording stayed behind: "
                            + partial.getName());
                }
            } catch (Throwable error) {
                log.accept("[AttemptVideo.finish] closing the file failed: " + error);
            }
            log.accept("[AttemptVideo.finish] " + file.getName() + ": "
                    + written + " frames (" + file.length() / 1024 + " kB), "
                    + dropped + " dropped in this transaction so far");
        }

        private void close() {
            try {
                codec.stop();
                codec.release();
            } catch (Throwable ignored) {
            }
            try {
                // The muxer is only started once a track was added.
                if (track >= 0) {
                    muxer.stop();
                }
                muxer.release();
            } catch (Throwable error) {
                log.accept("[AttemptVideo.close] the file may be unplayable: " + error);
            }
        }

        /**
         * Writes the frame into the encoder's input image, converting ARGB to
         * YUV line by line.
         */
        private static void fill(Image image, Bitmap frame) {
            if (image == null) {
                return;
            }
            // The copy is limited to the smaller of the recording size and the image size, so
            // writes stay inside the planes if the encoder reports different dimensions.
            int width = Math.min(WIDTH, image.getWidth());
            int height = Math.min(HEIGHT, image.getHeight());
            int[] line = new int[width];
            Image.Plane[] planes = image.getPlanes();
            Image.Plane yPlane = planes[0];
            Image.Plane uPlane = planes[1];
            Image.Plane vPlane = planes[2];
            ByteBuffer y = yPlane.getBuffer();
            ByteBuffer u = uPlane.getBuffer();
            ByteBuffer v = vPlane.getBuffer();
            int yRow = yPlane.getRowStride();
            int uRow = uPlane.getRowStride();
            int vRow = vPlane.getRowStride();
            int uStep = uPlane.getPixelStride();
            int vStep = vPlane.getPixelStride();

            for (int row = 0; row < height; row++) {
                frame.getPixels(line, 0, width, 0, row, width, 1);
                for (int x = 0; x < width; x++) {
                    int color = line[x];
                    int r = (color >> 16) & 0xff;
                    int g = (color >> 8) & 0xff;
                    int b = color & 0xff;
                    // ITU-R BT.601 coefficients.
                    int lum = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                    y.put(row * yRow + x, (byte) clamp(lum));
                    // With 4:2:0 subsampling, each 2x2 block takes its chroma from its top-left
                    // pixel, for example pixel (4,6) writes chroma position (2,3).
                    if ((row & 1) == 0 && (x & 1) == 0) {
                        int chromaRow = row >> 1;
                        int chromaX = x >> 1;
                        int cb = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                        int cr = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                        // The pixel stride handles both planar layouts (stride 1) and interleaved
                        // layouts (stride 2).
                        u.put(chromaRow * uRow + chromaX * uStep, (byte) clamp(cb));
                        v.put(chromaRow * vRow + chromaX * vStep, (byte) clamp(cr));
                    }
                }
            }
        }

        private static int clamp(int value) {
            return value < 0 ? 0 : value > 255 ? 255 : value;
        }
    }
}
