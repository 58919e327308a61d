/*
 * Keeps static state for appending text lines to a log file in the app's private files area. init
 * must run before any other call: it stores the context and file name, checks whether external
 * storage is mounted and has room, and sets the storage flags from that. write then appends one
 * line per call through the context's append mode, but only once isExist finds the file name in
 * the context's file list.
 */
package JALDAZA;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LogManager {
    public static String FILE_NAME;
    private static final String LOG_TAG = "WriteLog";
    /**
     * 5 * 1024 * 1024 bytes, the free-space threshold for external storage; internal storage uses
     * a fifth of it.
     */
    private static final int MAX_FILE_LENGTH = 5242880;
    private static Context context;
    private static String pathOfSDCard;
    private static boolean sdCardCanWrite;
    /**
     * Set only in init, always as the opposite of sdCardCanWrite, so internal storage is the
     * fallback only when no card is mounted.
     */
    private static boolean LocalCanWrite;
    private static long LocalSpace;
    private static String LocalFilePath;

    private LogManager() {
    }

    /**
     * Returns true only when the file was absent and its stream opened and closed; if the file
     * already exists, nothing is touched and false is returned.
     */
    private static boolean create() {
        boolean fileSuccess = false;
        //Create the file if it's not exist
        if (!isExist()) {
            FileOutputStream fos = null;
            try {
                fos = context.openFileOutput(pathOfSDCard + File.separator + FILE_NAME, Context.MODE_PRIVATE);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                fileSuccess = true;
            }
        }
        return fileSuccess;
    }
    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory(); // 获取路径
        Log.d(LOG_TAG, "path="+path.getPath());
        StatFs stat = new StatFs(path.getPath()); // 读取文件的空间信息
        long blockSize = stat.getBlockSize(); // 获取块的大小，单位是btye
        long availableBlocks = stat.getAvailableBlocks(); // 获取可用空间大小
        // Both values are already long, so the product cannot overflow int.
        return availableBlocks * blockSize;
    }

    /*=====================
     * 传入参数（上下文，文件名）
     * 1.首先判断 SDCard 是否存在
     *   1.1 SDCard 存在，同时 SDCard 中存在足够的空间
     *       则可向 SDCard 中写入日志
     *   1.2 SDCard 存在，但是没有足够空闲空间
     *       则停止写日志
     *   1.3 SDCard 不存在,则使用内部存储器，判断空间
     =======================*/


    /*
    * @para1 上下文
    * @para2 日志文件名
     */
    public static void init(Context ctx, String fileName) {

        // Every other method reads context and FILE_NAME, so init must be called first.
        context = ctx;
        FILE_NAME = fileName;
        //首先判断 SD 卡是否插入
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            //有 SD 卡，并且可以读写
            sdCardCanWrite = true;
            LocalCanWrite = !sdCardCanWrite;
            Log.d(LOG_TAG, "SD卡已挂在，并且可以读写");
        } else {
            sdCardCanWrite = false;
            LocalCanWrite = !sdCardCanWrite;
            Log.d(LOG_TAG, "SD卡不存在");
        }

        //SD卡存在，则获得 SD 卡路径
        if (sdCardCanWrite) {
            pathOfSDCard = Environment.getExternalStorageDirectory().getAbsolutePath();
            Log.d(LOG_TAG, "SD卡路径为：" + pathOfSDCard);
        }

        //进行可用空间判断
        //1.SD 卡存在，但是空间不足
        if (sdCardCanWrite) {
            //SD卡存在，但是判断空间是否足够
            StatFs sf = new StatFs(pathOfSDCard);
            // The cast makes the product long; for example, 1,000,000 blocks of 4096 bytes gives
            // 4,096,000,000, past the int range.
            long sdRemain = (long) sf.getAvailableBlocks() * sf.getBlockSize();
            Log.d(LOG_TAG, "SD卡剩余容量（byte）：" + sdRemain);
            //判断空闲空间是否够
            if (sdRemain < (MAX_FILE_LENGTH)) {
                //空间不足，无法写入日志
                sdCardCanWrite = false;
                Log.d(LOG_TAG, "SD卡剩余容量过小，停止写日志。");
            }
        }

        //2.SD 卡不存在
        else {
            //若 SD 卡不存在，则获取本地内存可用空间
            LocalSpace = getAvailableInternalMemorySize();
            Log.d(LOG_TAG, "手机内存剩余容量为：" + LocalSpace);

            //若 SD 卡不存在，则获取本地内存目录
            LocalFilePath = context.getFilesDir().getAbsolutePath();
            Log.d(LOG_TAG, "手机内存日志文件路径：" + LocalFilePath);

            //判断空间是否足够
            if (LocalSpace < (MAX_FILE_LENGTH / 5)) {
                Log.d(LOG_TAG, "手机内存剩余容量过小，停止写日志。");
                LocalCanWrite = false;
            }
        }
    }
    /*
    * 返回一个布尔值，表示指定日志文件是否已经存在于文件系统中
     */
    private static boolean isExist() {
        boolean isFileExist = false;
        // fileList gives plain names from the app's files directory, so a match needs FILE_NAME to
        // be a bare name.
        String[] strFileList = context.fileList();
        for (int i = 0; i < strFileList.length; i++) {
            // The loop does not break, so a single match anywhere in the list makes the result
            // true.
            if (strFileList[i].equals(FILE_NAME)) {
                isFileExist = true;
            }
        }
        return isFileExist;
    }


    public static boolean write(String s) {
        // Starts as true, so when the file does not exist nothing is written and true is still
        // returned.
        boolean isWriteSuccess = true;
        if (isExist()) {
            FileOutputStream fos = null;

            try {
                fos = context.openFileOutput(FILE_NAME, context.MODE_APPEND);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                isWriteSuccess = false;
            }
            //将字符串转为字节数组
            byte[] msg = (s + "\n").getBytes();
            //写出字节数组
            if (fos != null) {
                try {
                    fos.write(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                    isWriteSuccess = false;
                }
                // Close is tried even after a failed write, so the stream is still released.
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    isWriteSuccess = false;
                }
            }
        }
        return isWriteSuccess;
    }

    public static boolean writeLog(String logPath,String msg){
        return true;
    }


    public static void writeLogUtilLog(String log) {

    }
}
