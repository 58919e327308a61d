/*
 * Small external-storage helpers: write a byte array to a path, and return the external storage
 * directory only while its state is mounted.
 */
package com.caltevex.onvif;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {




    /**
     * Writes all of data, replacing any existing file, and returns path on success or null on
     * IOException. A null data array throws a NullPointerException, which is not caught.
     */
    public static String writeResToSDCard(String path, byte[] data) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(path);
            fileOutputStream.write(data, 0, data.length);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return path;
    }


    public static File getSDCardFile() {
        return getSDCardState() ? Environment.getExternalStorageDirectory() : null;
    }

    public static boolean getSDCardState() {
        return Environment.getExternalStorageState().equals("mounted");
    }
}
