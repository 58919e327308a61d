/*
 * Copies a bundled asset into the app's private files directory and returns the copy's absolute
 * path; later calls reuse an existing non-empty copy instead of copying again.
 */
package com.brametec.rknn_yolov5.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetHelper {

    public static String assetFilePath(Context context, String assetName) throws IOException {
        File file = new File(context.getFilesDir(), assetName);
        // An empty file counts as absent, so it is copied again.
        if (file.exists() && file.length() > 0) {
            return file.getAbsolutePath();
        }

        // Writing to a ".tmp" sibling and then renaming keeps a partial copy off the final name if
        // copying fails midway.
        File tmp = new File(file.getPath() + ".tmp");
        try (InputStream is = context.getAssets().open(assetName);
             OutputStream os = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[4 * 1024];
            int read;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            os.flush();
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("Could not rename " + tmp.getAbsolutePath());
        }

        return file.getAbsolutePath();
    }
}
