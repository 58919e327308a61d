/*
 * Extends ISerialPort with one more operation, a firmware update from a path.
 */
package com.caltevex.yyyiotlib.serial;

/**
 * <p>
 * 描述：压缩机
 **/
public interface ICompressSerialPort extends ISerialPort {

    void updateFirmwareBySdk(String path);

}
