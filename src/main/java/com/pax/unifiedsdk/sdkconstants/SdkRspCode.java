/*
 * Defines the SDK's result codes, with zero for success and negative values for failures. Each
 * code maps to an English message in a SparseArray filled once in a static block. getMessage looks
 * a code up there and falls back to a fixed text for any code not in the table.
 */
package com.pax.unifiedsdk.sdkconstants;

import android.util.SparseArray;

/**
 * 返回码定义
 *
 */
public class SdkRspCode {
    public static final int SUCC = 0; //请求成功
    public static final int ERR_TRANS_TIMEOUT = -1; //交易超时
    public static final int ERR_TRANS_CANCEL = -2; //用户取消
    public static final int ERR_TRANS_FAIL = -3; //交易失败
    public static final int ERR_CONNECT_MPOS = -4; //连接MPOS失败
    public static final int ERR_UNKNOWN = -101; //未知异常

    /**
     * SparseArray maps int keys to values without boxing them. It is written only in the static
     * block and only read afterwards.
     */
    private static final SparseArray<String> messageMap = new SparseArray<String>();

    static {
        messageMap.put(SUCC, "Transaction Successful");
        messageMap.put(ERR_TRANS_TIMEOUT, "Transaction Timeout");
        messageMap.put(ERR_TRANS_CANCEL, "Transaction Cancel");
        messageMap.put(ERR_TRANS_FAIL, "Transaction Fail");
        messageMap.put(ERR_CONNECT_MPOS, "MPOS Connect Error");
        messageMap.put(ERR_UNKNOWN, "Unknown Error");
    }

    /**
     * Private constructor, since the class is used only through its static members.
     */
    private SdkRspCode() {
    }

    /**
     * 获取返回码对应的描述信息
     */
    public static String getMessage(int retCode) {
        String retMessage = "UNDEFINE RESPONSE";
        // SparseArray.get with a default returns that default when the key is missing. For
        // example, getMessage(-4) yields "MPOS Connect Error", while getMessage(-5) yields
        // "UNDEFINE RESPONSE".
        retMessage = messageMap.get(retCode, retMessage);
        return retMessage;
    }
}
