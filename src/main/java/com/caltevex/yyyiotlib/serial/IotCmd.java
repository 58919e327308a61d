/*
 * Builds uppercase hex command frames. getCmdString formats the command, and the optional extra,
 * as the body, and Bean stamps the current time. toCmdString then assembles the start, length, two
 * checksums, timestamps, a type code and the body. getSumSign keeps the low byte of the summed
 * byte values, the same rule ConvertUtil.sign uses, and ConvertUtil.blockIot reads the command
 * back at char 36.
 */
package com.caltevex.yyyiotlib.serial;

/**
 * <p>
 * 描述：iot指令组合
 **/
public class IotCmd {
    /**
     * 请求
     *
     * @param start
     * @param cmd   指令
     * @return
     */
    public static String getCmdString(String start, Integer cmd) {
        // The command becomes four lowercase hex digits, so 20 gives "0014"; values above 0xFFFF
        // widen the body, and the length field follows.
        String body = String.format("%04x", cmd);
        Bean frame = new Bean(start, body);
        return frame.toCmdString("01");
    }

    /**
     * 请求
     *
     * @param start
     * @param cmd   指令
     * @param extra 剩余指令
     * @return
     */
    public static String getCmdString(String start, Integer cmd, Integer extra) {
        // extra is eight hex digits, and a negative value prints in two's-complement form, so -1
        // becomes "ffffffff".
        String body = String.format("%04x", cmd) + String.format("%08x", extra);
        Bean frame = new Bean(start, body);
        return frame.toCmdString("02");
    }

    /**
     * 标准帧
     */
    private static class Bean {
        // 开始位
        private String startByte;
        // 帧长度
        private String frameLength;
        // 校验位1
        private String checkCode1;
        // 校验位2
        private String checkCode2;
        // iot下发UTC
        private String sendUTC;
        // iot下发毫秒时间戳
        private String sentTimestamp;
        // id请求UTC
        private String checkUTC;
        // id请求毫秒时间戳
        private String checkTimestamp;
        // 数据体
        private String body;

        public String getStartByte() {
            return startByte;
        }

        public void setStartByte(String startByte) {
            this.startByte = startByte;
        }

        public String getFrameLength() {
            return frameLength;
        }

        public void setFrameLength(String frameLength) {
            this.frameLength = frameLength;
        }

        public String getCheckCode1() {
            return checkCode1;
        }

        public void setCheckCode1(String checkCode1) {
            this.checkCode1 = checkCode1;
        }

        public String getCheckCode2() {
            return checkCode2;
        }

        public void setCheckCode2(String checkCode2) {
            this.checkCode2 = checkCode2;
        }

        public String getSendUTC() {
            return sendUTC;
        }

        public void setSendUTC(String sendUTC) {
            this.sendUTC = sendUTC;
        }

        public String getSentTimestamp() {
            return sentTimestamp;
        }

        public void setSentTimestamp(String sentTimestamp) {
            this.sentTimestamp = sentTimestamp;
        }

        public String getCheckUTC() {
            return checkUTC;
        }

        public void setCheckUTC(String checkUTC) {
            this.checkUTC = checkUTC;
        }

        public String getCheckTimestamp() {
            return checkTimestamp;
        }

        public void setCheckTimestamp(String checkTimestamp) {
            this.checkTimestamp = checkTimestamp;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }

        /**
         * 实例化
         *
         * @param start
         * @param body
         */
        public Bean(String start, String body) {
            // One clock read gives the seconds as eight hex digits and the millisecond remainder
            // (0 to 999) as four. The check stamps copy them, so both pairs are equal.
            long time = System.currentTimeMillis();
            sendUTC = String.format("%08x", time / 1000);
            sentTimestamp = String.format("%04x", time % 1000);

            checkUTC = sendUTC;
            checkTimestamp = sentTimestamp;

            startByte = start;
            this.body = body;
        }

        /**
         * 转换成指令字符串
         *
         * @param type
         * @return
         */
        public String toCmdString(String type) {
            // For a two-digit start, 18 is the byte count outside the body: 1 start, 2 length, 1
            // per checksum, 12 for the two time pairs and 1 type. A 4-digit body gives 20, written
            // "0014".
            frameLength = String.format("%04x", body.length() / 2 + 18);
            String checkedPayload = sendUTC + sentTimestamp + checkUTC + checkTimestamp + type + body;
            // checkCode1 covers the payload and checkCode2 covers start, length and checkCode1, so
            // they must be computed in this order.
            checkCode1 = getSumSign(checkedPayload);
            String iot = startByte + frameLength + checkCode1;
            checkCode2 = getSumSign(iot);
            String iot_all = iot + checkCode2 + checkedPayload;
            // Uppercasing happens after the sums and does not change them, because hex parsing
            // ignores case.
            iot_all = iot_all.toUpperCase();
            return iot_all;
        }
    }

    /**
     * 获取签名累加和
     *
     * @param s
     * @return
     */
    private static String getSumSign(String s) {
        int sumSign = 0;
        int cnt = s.length() / 2;
        for (int i = 0; i < cnt; i++) {
            int start = i * 2;
            String hex = s.substring(start, start + 2);
            int cur = Integer.parseInt(hex, 16);
            sumSign += cur;
        }
        String lowHex = Integer.toHexString(sumSign);
        int lhl = lowHex.length();
        // Sums each two-digit byte and keeps the last two hex digits of the total: "0014" sums to
        // 20, giving "14", and a one-digit total such as 5 is padded to "05".
        if (lhl < 2) {
            return "0" + lowHex;
        } else {
            return lowHex.substring(lhl - 2, lhl);
        }
    }
}
