/*
 * Builds outgoing frames and parses incoming ones for a serial protocol with a fixed four-byte
 * header, a length byte, box and function codes, parameters and a trailing XOR check byte.
 * transYCCmdData assembles a frame. transToAndroidReadableData verifies the check byte of a
 * received frame, fills the common fields of a CmdResultEntity, then hands it to setReceiveValue,
 * which reads the per-command fields by function code. No state is kept between calls.
 */
package com.caltevex.yyyiotlib.serial.manager;

import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.util.DataConvertUtil;

public class YCCmdHelper {

    public static byte[] transYCCmdData(int boxCode, byte funCode, byte[] params) {
        // The total length is 8 fixed bytes plus the parameters; null parameters give an 8-byte
        // frame with the check byte right after the function code.
        int allByteLength = 8;
        if (params != null) {
            allByteLength = 8 + params.length;
        }
        byte[] resultByte = new byte[allByteLength];

        resultByte[0] = (byte) 0x57;
        resultByte[1] = (byte) 0x4B;
        resultByte[2] = (byte) 0x4C;
        resultByte[3] = (byte) 0x59;

        // The length is cast to a byte, so lengths above 255 keep only their low 8 bits.
        resultByte[4] = (byte) allByteLength;
        resultByte[5] = (byte) boxCode;
        resultByte[6] = funCode;

        if (params != null) {
            System.arraycopy(params, 0, resultByte, 7, params.length);
        }

        // 末字节为前面所有字节的异或校验
        for (int i = 0; i < resultByte.length - 1; i++) {
            // The last byte starts at zero and XORs in every earlier byte; e.g. earlier bytes 1, 2
            // and 4 give a check byte of 7.
            resultByte[resultByte.length - 1] ^= resultByte[i];
        }
        return resultByte;
    }


    /**
     * Returns null when the check byte does not match; an empty array throws on frame[-1].
     */
    public static CmdResultEntity transToAndroidReadableData(byte[] frame) {

        CmdResultEntity cmdResultEntity = null;
        //进行块检验
        byte temp = 0;
        // Recomputes the XOR of every byte except the last; a mismatch returns null before any
        // field is read.
        for (int i = 0; i < frame.length - 1; i++) {
            temp ^= frame[i];
        }
        if (temp != frame[frame.length - 1]) {
            return null;
        } else {
            cmdResultEntity = new CmdResultEntity();
            cmdResultEntity.setStatus(0);
            cmdResultEntity.setRaw_data(DataConvertUtil.byte2HexStr(frame, true));
            // Box code and function code sit at offsets 5 and 6, where transYCCmdData writes them.
            cmdResultEntity.setBox_code(frame[5]);
            cmdResultEntity.setFunc_code(frame[6]);
        }
        // setReceiveValue may replace the status of 0 set above with a byte from the frame.
        setReceiveValue(cmdResultEntity, frame);
        return cmdResultEntity;
    }


    private static void setReceiveValue(CmdResultEntity cmdResultEntity, byte[] frame) {
        // Function codes not listed leave description, value and channel unset, with status 0.
        switch (frame[6]) {
            case Cmd2Constants.CMDFromYCLOCKBoard.CMD_OPEN_MULTI_SAME:
            case Cmd2Constants.CMDFromYCLOCKBoard.OPEN_ALL_LOCK:
            case Cmd2Constants.CMDFromYCLOCKBoard.OPEN_MULTI_LOCK:
                // Byte 7 is the result: 0 is described as success and any other value as failure,
                // and the byte becomes the status.
                if (frame[7] == 0) {
                    cmdResultEntity.setDesc("指令执行成功");
                } else {
                    cmdResultEntity.setDesc("指令执行失败");
                }
                cmdResultEntity.setStatus(frame[7]);
                break;
            case Cmd2Constants.CMDFromYCLOCKBoard.OPEN_SINGLE_LOCK:
            case Cmd2Constants.CMDFromYCLOCKBoard.QUE_SINGLE_LOCK_STATUS:
                // Channel number at byte 8 and door state at byte 9, where 0 is open, 1 is closed
                // and anything else is failure; the raw state becomes the status.
                cmdResultEntity.setPassage_num(frame[8]);
                if (frame[9] == 0) {
                    cmdResultEntity.setDesc("门打开");
                } else if (frame[9] == 1) {
                    cmdResultEntity.setDesc("门关闭");
                } else {
                    cmdResultEntity.setDesc("执行失败");
                }

                cmdResultEntity.setStatus(frame[9]);
                break;
            case Cmd2Constants.CMDFromYCLOCKBoard.UPLOAD_LOCK_STATUS:
                // This reply has no result byte, so channel and state sit one byte earlier, at 7
                // and 8; states other than 0 or 1 get no description.
                cmdResultEntity.setPassage_num(frame[7]);
                if (frame[8] == 0) {
                    cmdResultEntity.setDesc("门打开");
                } else if (frame[8] == 1) {
                    cmdResultEntity.setDesc("门关闭");
                }
                cmdResultEntity.setStatus(frame[8]);
                break;
            case Cmd2Constants.CMDFromYCLOCKBoard.QUE_ALL_LOCK_STATUS:
                // The value becomes the count from byte 8 followed by each byte from 9 up to the
                // one before the check byte, joined by "|"; e.g. a 13-byte frame with count 3
                // yields "3|a|b|c" from bytes 9–11.
                int count = frame[8];
                StringBuilder builder = new StringBuilder(count + "|");
                for (int i = 9; i < frame.length - 1; i++) {
                    if (i != frame.length - 2) {
                        builder.append(frame[i]).append("|");
                    } else {
                        builder.append(frame[i]);
                    }
                }
                cmdResultEntity.setValue(builder.toString());
                if (frame[7] == 0) {
                    cmdResultEntity.setDesc("查询所有门状态指令执行成功");
                } else {
                    cmdResultEntity.setDesc("查询所有门状态指令执行失败");
                }
                cmdResultEntity.setStatus(frame[7]);

                break;
        }
    }
}
