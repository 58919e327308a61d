/*
 * Gathers the app's file operations: whole-file text reads and writes, JPEG saves of camera frames
 * into per-day folders, recursive deletes, and choosing where recordings go. Errors are logged and
 * swallowed, so callers get null or nothing instead of an exception. The sdcardUnavailable flag is
 * shared across threads. markSdcardUnavailable, or a failed write check in
 * resolveWritableRecordingDir, sets it, and only requestSdcardReprobe clears it.
 */
package caltevex.velrabex.base.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import caltevex.velrabex.base.common.Constants;
import eu.velrabex.base.logging.RvmLogger;

/**
 * File helpers of the RVM app: text files under external storage, JPEG snapshots, cleanup of
 * the recording folders, and the TF-card state for recordings.
 */
public class FileUtil {

    /**
     * Set when the TF card went away (media receiver) or a recording folder on it could not be
     * written; cleared when a card is mounted again.
     */
    private static volatile boolean sdcardUnavailable = false;

    public static void createDir(String dirPath) {
        File dir = new File(dirPath);
        // mkdirs also creates missing parents. Its result is not checked, so a failure shows up
        // only when the folder is used.
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public static boolean judeFileExists(File file) {
        return file != null && file.exists();
    }

    /**
     * @return the file's text (UTF-8), or null when it cannot be read
     */
    public static String readFileSdcardFile(String fileName) {
        try {
            // Reads the whole file into memory in one step.
            return new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            RvmLogger.e("[FileUtil.readFileSdcardFile] " + fileName + ": " + e);
            return null;
        }
    }

    /**
     * Replaces the file's text (UTF-8), creating its folder when needed.
     */
    public static void writeFileSdcardFile(String fileName, String content) {
        File file = new File(fileName);
        File parent = file.getParentFile();
        // Missing parent folders are created first; otherwise opening the stream would fail.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // FileOutputStream truncates an existing file, so the old text is replaced, not appended
        // to.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            RvmLogger.e("[FileUtil.writeFileSdcardFile] " + fileName + ": " + e);
        }
    }

    public static void writeFileSdcardFileAsync(String fileName, String content) {
        // Returns before the write is done; any error is only logged, on the pool thread.
        ThreadManager.getThreadPollProxy().execute(() -> writeFileSdcardFile(fileName, content));
    }

    public static void deleteSingleFile(String filePath) {
        File file = new File(filePath);
        // Folders and missing paths are skipped silently. Only a failed delete of an existing file
        // is logged.
        if (file.isFile() && !file.delete()) {
            RvmLogger.w("[FileUtil.deleteSingleFile] could not delete " + filePath);
        }
    }

    public static void deleteSingleFileAsync(String filePath) {
        ThreadManager.getThreadPollProxy().execute(() -> deleteSingleFile(filePath));
    }

    /**
     * Deletes everything under the folder, and the folder itself when deleteSelf.
     */
    public static void deleteDirectory(String dirPath, boolean deleteSelf) {
        File dir = new File(dirPath);
        // listFiles returns null when the path is not a readable folder; in that case only the
        // optional delete of the folder itself runs.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteRecursively(file);
            }
        }
        if (deleteSelf) {
            // A folder can only be deleted when empty, so this fails quietly if anything inside
            // could not be removed.
            dir.delete();
        }
    }

    /**
     * Deletes the folder's content except the entries named in keep.
     */
    public static void deleteDirectoryContentExcept(String dirPath, String[] keep) {
        File[] files = new File(dirPath).listFiles();
        if (files == null) {
            return;
        }
        // Names are matched exactly, and only against entries directly in the folder. A nested
        // entry with a kept name is still deleted along with its parent.
        List<String> kept = Arrays.asList(keep);
        for (File file : files) {
            if (!kept.contains(file.getName())) {
                deleteRecursively(file);
            }
        }
    }

    /**
     * Deletes the folder's content except the entry named keep.
     */
    public static void deleteDirectoryContentExcept(String dirPath, String keep) {
        deleteDirectoryContentExcept(dirPath, new String[]{keep});
    }

    /**
     * Deletes the entries of the recording folder (POC_CAMERA_DIR) last changed more than the
     * given number of days ago.
     */
    public static void deleteDirAFewDaysAgo(int days) {
        File[] files = new File(Constants.POC_CAMERA_DIR).listFiles();
        if (files == null) {
            return;
        }
        // 24L forces long arithmetic so large day counts do not overflow an int. For example, 3
        // days puts the cut-off 259200000 ms before now.
        long limit = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
        for (File file : files) {
            // Only top-level entries are judged, each by its own modification time. An old folder
            // is deleted with all of its contents.
            if (file.lastModified() < limit) {
                deleteRecursively(file);
            }
        }
    }

    /**
     * Deletes children first, because File.delete fails on a non-empty folder. A plain file has
     * null children and is deleted directly.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * @return the paths of the files in the folder, sorted by name; empty when there are none
     */
    public static List<String> getFilePaths(String dirPath) {
        List<String> paths = new ArrayList<>();
        // The filter leaves sub-folders out.
        File[] files = new File(dirPath).listFiles(File::isFile);
        if (files != null) {
            // File compares by path text, and all entries share one folder, so this sorts them in
            // lexicographic name order.
            Arrays.sort(files);
            for (File file : files) {
                paths.add(file.getAbsolutePath());
            }
        }
        return paths;
    }

    public static void saveBitmapKR(String filePath, Bitmap bitmap) {
        // 100 is the highest JPEG quality.
        saveBitmapKR(filePath, bitmap, 100);
    }

    /**
     * Writes the bitmap as JPEG at the given quality (0-100).
     */
    public static void saveBitmapKR(String filePath, Bitmap bitmap, int quality) {
        if (bitmap == null) {
            return;
        }
        File file = new File(filePath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // compress writes straight into the stream, and try-with-resources closes the stream
            // even when writing fails.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
        } catch (IOException e) {
            RvmLogger.e("[FileUtil.saveBitmapKR] " + filePath + ": " + e);
        }
    }

    /**
     * Keeps the frame of a detected fraud under POC_FRAUD_DIR/&lt;yyyyMMdd&gt;/error.
     */
    public static void saveErrorBitmap(Bitmap bitmap, String trackId) {
        // Adding a millisecond timestamp gives repeated frames of one track distinct names, unless
        // two are saved within the same millisecond.
        saveBitmapKR(dayDir("error") + File.separator + trackId + "-" + timeStamp() + ".jpg", bitmap);
    }

    /**
     * Keeps a frame of the direction analysis under POC_FRAUD_DIR/&lt;yyyyMMdd&gt;/frame.
     */
    public static void saveFrameBitmap(Bitmap bitmap, String name) {
        saveBitmapKR(dayDir("frame") + File.separator + name + "-" + timeStamp() + ".jpg", bitmap);
    }

    private static String dayDir(String kind) {
        // Folders follow the local calendar day, and saveBitmapKR creates them on the first save.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        return Constants.POC_FRAUD_DIR + File.separator + day + File.separator + kind;
    }

    private static String timeStamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    // ---- TF card ----

    /**
     * A card was mounted: recording folders on it are tried again.
     */
    public static void requestSdcardReprobe() {
        sdcardUnavailable = false;
    }

    /**
     * The card was removed or unmounted: recordings go to internal storage.
     */
    public static void markSdcardUnavailable() {
        sdcardUnavailable = true;
    }

    /**
     * @return the folder itself when it can be written; for a folder under a TF card that is gone
     *         or read-only, the same folder under internal storage (BASE_CACHE_DIR)
     */
    public static String resolveWritableRecordingDir(String dirPath) {
        // Paths outside RECORDING_DIR pass through unchanged. So does every path when recordings
        // are not kept on the TF card.
        if (!Constants.RECORDING_ON_TF_CARD || !dirPath.startsWith(Constants.RECORDING_DIR)) {
            return dirPath;
        }
        if (!sdcardUnavailable) {
            File dir = new File(dirPath);
            // Creates the folder if it is missing, then checks write access; if either step fails,
            // recordings switch to internal storage.
            if ((dir.isDirectory() || dir.mkdirs()) && dir.canWrite()) {
                return dirPath;
            }
            // The flag sticks: later calls go straight to internal storage, without touching the
            // card, until requestSdcardReprobe clears it.
            sdcardUnavailable = true;
        }
        // Swaps the RECORDING_DIR prefix for BASE_CACHE_DIR and keeps the rest of the path. The
        // fallback folder is not created here.
        return Constants.BASE_CACHE_DIR + dirPath.substring(Constants.RECORDING_DIR.length());
    }
}
