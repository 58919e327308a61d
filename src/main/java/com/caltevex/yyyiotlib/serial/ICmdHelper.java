/*
 * Contract for turning a serial number, box code, flag, identity code and content into raw bytes,
 * and raw bytes back into a MessageEntity.
 */
package com.caltevex.yyyiotlib.serial;

import com.caltevex.yyyiotlib.entity.MessageEntity;

public interface ICmdHelper {
    /**
     * 转换成原始的数据
     */
    byte[] transToRawData(int serialNum, int boxCode, byte flag, int identityCode, String content);

    byte[] transToRawData(int serialNum, int boxCode, byte flag, int identityCode, byte[] content);


    /**
     * 将原始数据，根据不同产品类型转换成可阅读的数据
     *
     * @param rawData
     * @return
     */
    MessageEntity transToReadableData(byte[] rawData);
}
