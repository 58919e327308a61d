/*
 * Encodes a file to Base64 one chunk at a time. setInputFile must be called first to open the
 * stream. Each encode call then reads up to 24 KB and returns that chunk's encoding. It returns
 * null, closing the stream, at end of file or on a read error.
 */
package caltevex.velrabex.base.utils;

import android.util.Base64;

import com.torlarex.data.log.DataLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileBase64Encoder {

  /**
   * 24576 is divisible by 3, so a full chunk encodes without padding.
   */
  private static final int BUFFER_SIZE = 24 * 1024;

  private InputStream inputStream;
  private byte[] buffer = new byte[BUFFER_SIZE];

  public void setInputFile(File file) throws FileNotFoundException {
    inputStream = new FileInputStream(file);
  }

  public byte[] encode() {
    try {
      int count = inputStream.read(buffer);
      if (count == -1) {
        closeInputStream();
        return null;
      }
      return Base64.encode(buffer, 0, count, 0);
    } catch (IOException e) {
      closeInputStream();
      DataLog.get().e("Exception:", e);
    }
    return null;
  }

  private void closeInputStream() {
    try {
      inputStream.close();
    } catch (Exception e) {
      DataLog.get().e("Exception:", e);
    }
  }
}
