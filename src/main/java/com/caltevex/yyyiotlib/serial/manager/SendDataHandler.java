/*
 * Turns a CmdEntity into the raw serial bytes for one outgoing command, choosing the frame's type
 * byte and payload from the entity's function code, status and value. getBytesToSent dispatches on
 * the function code and sends price labels, broadcasts and other parameter settings to the private
 * helpers. Every frame is built by CmdHelper.transToRawData with the caller's msgId. A box code of
 * -1 or the reboot code makes handlerAllBoxDataToSend emit one frame per box, concatenated. The
 * class keeps no mutable state, so its methods can be called in any order.
 */
package com.caltevex.yyyiotlib.serial.manager;

import com.caltevex.logger.Logger;
import com.caltevex.yyyiotlib.entity.CmdEntity;
import com.caltevex.yyyiotlib.util.DataConvertUtil;

import java.util.Date;

public class SendDataHandler {

    public static final String TAG = "SendDataHandler";


    /**
     * Builds the raw bytes to send for the given command.
     *
     * @param cmdEntity command to send
     * @param msgId     message sequence number
     * @return raw bytes for the serial port
     */
    public static byte[] getBytesToSent(CmdEntity cmdEntity, int msgId) {
        byte[] bytes = null;
        // Function codes that no case matches fall to handlerOtherParamSet.
        switch (cmdEntity.getFunc_code()) {
            case CmdConstants.CommonDataId.DEVICE_REBOOT:
                // Reboot goes to every box: the fixed DEVICE_RESET bytes become the payload of one
                // frame per box.
                bytes = handlerAllBoxDataToSend(cmdEntity, msgId, CmdConstants.DEVICE_RESET);
                break;
            case CmdConstants.CommonDataId.SECONDARY_DEVICE_VERSION_INFO:
            case CmdConstants.CommonDataId.SECONDARY_DEVICE_ID:
                // Type byte 1 with an empty string payload; only the box code and function code
                // vary.
                bytes = CmdHelper.getInstance().transToRawData(msgId, cmdEntity.getBox_code(), (byte) 1, cmdEntity.getFunc_code(), "");
                break;
            case CmdConstants.CommonDataId.IC_CARD:
            case CmdConstants.CommonDataId.SCAN_INFO:
                // Payload layout in 44 bytes: bytes 0–3 come from the first four "|" fields, bytes
                // 4–7 stay zero, the time starts at offset 8 and the sort-state bytes at offset
                // 12, so the sort-state text may be at most 32 bytes long.
                byte[] payload = new byte[44];
                int second = DataConvertUtil.getSecondTimestamp(new Date());
                Logger.i("Send user info command (" + cmdEntity.getBox_code() + " box) user id: " + cmdEntity.getValue());
                String[] userId = cmdEntity.getValue().split("\\|");
                byte[] sortState;
                byte[] time;
                // A "|"-separated value has its first four fields parsed as integers and kept as
                // their low byte, and its fifth field is the sort state; e.g. "1|2|3|4|AB" gives
                // payload bytes 1, 2, 3, 4 and "AB" at bytes 12–13. A value without "|" is sent
                // whole as the sort state.
                if (userId.length > 1) {
                    payload[0] = (byte) Integer.parseInt(userId[0]);
                    payload[1] = (byte) Integer.parseInt(userId[1]);
                    payload[2] = (byte) Integer.parseInt(userId[2]);
                    payload[3] = (byte) Integer.parseInt(userId[3]);
                    // getBytes uses the platform default charset, so non-ASCII text may take more
                    // than one byte per character.
                    sortState = userId[4].getBytes();
                } else {
                    sortState = cmdEntity.getValue().getBytes();
                }
                time = DataConvertUtil.intToBytesLittle(second);
                System.arraycopy(time, 0, payload, 8, time.length);
                System.arraycopy(sortState, 0, payload, 12, sortState.length);
                // The type byte defaults to 2; status 2 and status 3 replace it with -124 and -60,
                // and every other status keeps 2.
                int isWrite = 2;
                if (cmdEntity.getStatus() == 2) {
                    isWrite = -124;
                }
                if (cmdEntity.getStatus() == 3) {
                    isWrite = -60;
                }
                bytes = CmdHelper.getInstance().transToRawData(msgId, cmdEntity.getBox_code(), (byte) isWrite, cmdEntity.getFunc_code(), payload);
                break;
            case CmdConstants.CommonDataId.REQUEST_OR_ISSUED_PRICE:
                bytes = getBytesToSetLabelPrice(cmdEntity, msgId);
                break;
            case CmdConstants.ControlId.READ_STATUS:
                // The frame carries the fixed function code 8032 rather than the entity's, with
                // the entity's status as the payload.
                bytes = CmdHelper.getInstance().transToRawData(msgId, cmdEntity.getBox_code(), (byte) 2, 8032, DataConvertUtil.intToBytesLittle(cmdEntity.getStatus()));
                break;
            case CmdConstants.CommonDataId.FINISH_DELIVERY:
                bytes = CmdHelper.getInstance().transToRawData(msgId, cmdEntity.getBox_code(), (byte) 2, cmdEntity.getFunc_code(), "");
                break;

            // 打开/关闭单个通道，功能码即通道号
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                // For cases 1–18 the function code is the channel number and goes into the
                // payload, while the function code sent is SINGLE_OPEN when status is 1 and
                // SINGLE_CLOSE otherwise; e.g. func 5 with status 1 opens channel 5.
                bytes = CmdHelper.getInstance().transToRawData(msgId, cmdEntity.getBox_code(), (byte) 2, ((cmdEntity.getStatus() == 1) ? CmdConstants.ControlId.SINGLE_OPEN : CmdConstants.ControlId.SINGLE_CLOSE), DataConvertUtil.intToBytesLittle(cmdEntity.getFunc_code()));
                String openStr;
                // The log labels the action with Chinese text for open or close, matching the
                // function code chosen above.
                if (cmdEntity.getStatus() == 1) {
                    openStr = "打开";
                } else {
                    openStr = "关闭";
                }
                Logger.i("Operating(" + cmdEntity.getBox_code() + " box) " + openStr + "channel " + cmdEntity.getFunc_code());
                break;
            default:
                bytes = handlerOtherParamSet(cmdEntity, msgId);
                break;
        }
        return bytes;
    }

    /**
     * Expects a value of three "|" fields: label number, first price and second price. Example:
     * box 3 with "5|1200|-1" gives labels[0]=2, labels[1]=5 and labels[3]=0, because the second
     * price is -1, then 1200 from offset 4 and -1 from offset 8.
     */
    private static byte[] getBytesToSetLabelPrice(CmdEntity cmdEntity, int msgId) {
        String[] values = cmdEntity.getValue().split("\\|");
        byte[] labels = new byte[12];
        // Byte 0 holds the box code minus one, so box 1 becomes 0.
        labels[0] = (byte) (cmdEntity.getBox_code() - 1);
        labels[1] = (byte) Integer.parseInt(values[0]);
        labels[2] = 2;

        // Byte 3 is 0 only when the second price is -1, otherwise 1.
        byte end = 1;
        if (Integer.parseInt(values[2]) == -1) {
            end = 0;
        }
        labels[3] = end;
        int firstPrice = Integer.parseInt(values[1]);
        byte[] first = DataConvertUtil.intToBytesLittle(firstPrice);
        System.arraycopy(first, 0, labels, 4, first.length);
        int secondPrice = Integer.parseInt(values[2]);
        byte[] second = DataConvertUtil.intToBytesLittle(secondPrice);
        System.arraycopy(second, 0, labels, 8, second.length);

        return CmdHelper.getInstance().transToRawData(msgId, cmdEntity.getBox_code(), (byte) 2, cmdEntity.getFunc_code(), labels);
    }


    /********************  盒子下发的指令 *************************/
    private static byte[] handlerOtherParamSet(CmdEntity cmdEntity, int msgId) {
        byte[] bytes = null;
        // A box code of -1 broadcasts the value, parsed as an int, to every box.
        if (cmdEntity.getBox_code() == -1) {
            bytes = handlerAllBoxDataToSend(cmdEntity, msgId, DataConvertUtil.intToBytesLittle(Integer.parseInt(cmdEntity.getValue())));
        } else if(cmdEntity.getStatus() == 7){
            bytes = CmdHelper.getInstance().transToRawData(msgId, cmdEntity.getBox_code(), (byte) 2, cmdEntity.getFunc_code(), new byte[0]);
        } else {
            // Status 0 sends type 2 with the value parsed as an int; any other status sends type 1
            // with an empty payload and leaves the value unparsed.
            bytes = CmdHelper.getInstance().transToRawData(msgId, cmdEntity.getBox_code(), cmdEntity.getStatus() == 0 ? (byte) 2 : (byte) 1, cmdEntity.getFunc_code(),
                    cmdEntity.getStatus() == 0 ? DataConvertUtil.intToBytesLittle(Integer.parseInt(cmdEntity.getValue())) : new byte[0]);
        }
        // Only status 0 is logged; with a box code of -1 the hex dump covers the frames for all
        // boxes.
        if(cmdEntity.getStatus() == 0) {
            Logger.i("[Parameter Config] box code: " + cmdEntity.getBox_code() + "  func code: " + cmdEntity.getFunc_code()
                    + "  set param value: " + DataConvertUtil.byte2HexStr(bytes, true));
        }
        return bytes;
    }


    private static byte[] handlerAllBoxDataToSend(CmdEntity cmdEntity, int msgId, byte[] content) {
        byte[] resultAll = null;
        byte[] childByte = null;
        int allBoxSize = 0;

        // Each box from 1 to BOX_COUNT gets its own frame with the same msgId, function code and
        // content; with a BOX_COUNT of 0 the loop never runs and null is returned.
        for (int i = 1; i <= CmdConstants.BOX_COUNT; i++) {
            childByte = CmdHelper.getInstance().transToRawData(msgId, i, cmdEntity.getStatus() == 0 ? (byte) 2 : (byte) 1, cmdEntity.getFunc_code(), content);
            if (resultAll == null) {
                // The buffer is sized from the first frame, so it fits only when every box yields
                // a frame of the same length; e.g. 3 boxes of 20 bytes give 60 bytes, copied at
                // offsets 0, 20 and 40.
                resultAll = new byte[childByte.length * CmdConstants.BOX_COUNT];
                allBoxSize = 0;
            }
            System.arraycopy(childByte, 0, resultAll, allBoxSize, childByte.length);
            allBoxSize += childByte.length;
        }

        return resultAll;
    }
    /********************  盒子下发的指令 ********************** end *****/

}
