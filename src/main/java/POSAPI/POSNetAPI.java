/*
 * Drives a network printer over TCP and configures discoverable devices over UDP broadcast.
 * OpenDevice connects a Socket and keeps its streams in public fields. WriteBuffer sends through
 * those streams and reopens the connection with the stored name and port whenever
 * getConnectedToPos reports the socket unusable. ReadBuffer does one read and then closes the
 * socket, so the next write reconnects. NetSearchPort runs searchPort twice with different probe
 * strings and merges the replies by MAC address, while each Set* method broadcasts one datagram
 * carrying the target MAC and a new setting to port 3000 without waiting for a reply.
 */
package POSAPI;

import logging.AppLog;

import selvilor.SearchPortInfo;
import selvilor.SocketSDK;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

public class POSNetAPI extends POSInterfaceAPI{
        private final static String LOG_TAG = "SNBC_WIFI_POS_SDK_API";

        //1000
        public final static int POS_SUCCESS = (1000);
        //1001
        public final static int ERR_PROCESSING = (POS_SUCCESS + 1);
        //1002
        public final static int POS_FAIL = (ERR_PROCESSING + 1);
        //1003
        public final static int PRINTER_FAIL = (POS_FAIL + 1);
        public final static int WRITETIMEOUT = 10000;
        private boolean connectedToPos;
        /**
         * WriteBuffer sends any payload larger than this in chunks of exactly this size and
         * flushes after each chunk.
         */
        public final static int WRITEBYTEMAX = 4*1024; // 4K
        public final static int READBYTEMAX = 1024; // 1K
        /**
         * Joined with a NUL character to end the text value in the DNS, gateway, IP and
         * subnet-mask packets.
         */
        private final static String D="D";
        private final static String E="E";
        public Socket mSocket = null;
        public int dstPort;
        public String dstName;
        /**
         * Read timeout in milliseconds, applied only inside OpenDevice, so a change made later
         * affects only sockets opened afterwards.
         */
        public int mTimeOut = 3000;
        public OutputStream mOutputStream = null;
        public InputStream mInputStream = null;
        public SocketSDK mSocketSDK;
        /**
         * ReadInput sets this to true while its blocking read on mInputStream runs and back to
         * false when the read returns or fails.
         */
        boolean ThreadFlg = false;

        /**
         * Maps an uppercase hex digit to 0-15 by its position in the digit string; indexOf gives
         * -1 for any other character.
         */
        private static int charToByte(char c) {
            return (byte) "0123456789ABCDEF".indexOf(c);
        }

        public static byte[] hexStringToBytes(String hexString) {
            if (hexString == null || hexString.equals("")) {
                return null;
            }
            // Uppercasing first lets lowercase digits match the uppercase table in charToByte.
            hexString = hexString.toUpperCase();
            // Each output byte consumes two characters, so an odd trailing character is dropped:
            // "1a2" gives length 1, and only "1A" is converted.
            int length = hexString.length() / 2;
            char[] hexChars = hexString.toCharArray();
            byte[] d = new byte[length];
            for (int i = 0; i < length; i++) {
                int pos = i * 2;
                // The first digit fills the high nibble and the second digit is OR'd in, so '1'
                // and 'A' give 1<<4 | 10 = 0x1A.
                d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
            }
            return d;
        }

        /**
         * 检测输入的IP地址是否合法
         */
        public static boolean ipCheck(String text) {
            if (text != null && !text.isEmpty()) {
                //定义一个正则表达式 ^$意味着匹配输入字符串的开始和结尾输入的字符串是否是rege，符合为true，否则为false
                String regex = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\."
                        +"(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\."
                        +"(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\."
                        +"(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
                //判断这个字符串是否符合regex的正则表达式，并将结果赋给result
                boolean result = text.matches(regex);
                return result;
            } else {
                return false;
            }
        }

        /**
         * 关闭连接并释放资源
         *
         * @return 成功返回POS_SUCCESS
         */
        @Override
        public int CloseDevice() {
            AppLog.main.info(LOG_TAG, "CloseDevice into! ");
            int nReturn = POS_SUCCESS;
            try {
                // The streams and socket are still null if OpenDevice never succeeded, so each is
                // closed only when present. Only IOException is caught here.
                if (mOutputStream != null) {
                    mOutputStream.close();
                }
                if (mInputStream != null) {
                    mInputStream.close();
                }
                if (mSocket != null) {
                    mSocket.close();
                }
            } catch (IOException e) {
                AppLog.main.error(LOG_TAG, new String("wifi disconnect Io Error!"));
                nReturn = ERR_PROCESSING;
            }
            AppLog.main.info(LOG_TAG, "CloseDevice out! ");
            return nReturn;
        }

        /**
         * 查找网络端口，更新搜索到的端口列表
         * @param portInfo 被搜索到的端口列表
         * @param nSize    PRTDRV_SEARCH_PORT数组portinfo的长度
         * @return 搜索到的端口数目
         */
        @Override
        synchronized public int NetSearchPort(SearchPortInfo[] portInfo, int nSize) {
            //清空端口信息 prt_num=0;
            int prt_num = 0;
            // The caller's portInfo must already hold nSize non-null entries, because searchPort
            // fills existing objects in place instead of creating them.
            AppLog.main.info(LOG_TAG, "NetSearchPort into! ");
            // Scratch array for the second probe, so its replies can be checked against the first
            // probe's results before anything is copied into portInfo.
            SearchPortInfo[] my_Searchportinfo = new SearchPortInfo[nSize];
            for (int i = 0; i < nSize; i++) {
                my_Searchportinfo[i] = new SearchPortInfo();
            }
            //调用searchport查找端口，分别发送BG和B[]G
            prt_num = searchPort(portInfo, nSize, 1);
            // The two probes run back to back, and each keeps receiving until no reply arrives for
            // 3 seconds or another stop condition is met.
            int my_nReturn = searchPort(my_Searchportinfo, nSize, 2);
            //如果查找的端口数目大于的nSize则不需要查找剩余的端口
            if (prt_num >= nSize) {
                //返回搜索到的端口数目
                AppLog.main.info(LOG_TAG, "NetSearchPort out! prt_num:" + prt_num);
                return prt_num;
            }

            //对B[]G查找到的端口进行循环比较 判断是否有重复的端口如果不重复则在端口列表的后面加上该端口
            for (int k = 0; k < my_nReturn; k++) {
                boolean bExist = false;
                for (int i = 0; i < prt_num; i++) {
                    //比较端口Mac
                    bExist = portInfo[i].GetMACAddress().equals(my_Searchportinfo[k].GetMACAddress());
                    if (bExist) {
                        break;
                    }
                }
                if (!bExist) {
                    // The scratch object itself is stored, replacing the caller's object at that
                    // index.
                    portInfo[prt_num] = my_Searchportinfo[k];
                    ++prt_num;
                    //如果查找的端口数目大于的nSize则不需要查找剩余的端口
                    if (prt_num >= nSize) {
                        AppLog.main.info(LOG_TAG, "NetSearchPort out! prt_num:" + prt_num);
                        return prt_num;
                    }
                }
            }
            AppLog.main.info(LOG_TAG, "NetSearchPort out! prt_num:" + prt_num);
            return prt_num;
        }

        /**
         * 根据IP或域名和端口号连接网络设备
         *
         * @param dName 域名或者IP地址
         * @param iPort 端口
         * @return 成功返回POS_SUCCESS
         */
        @Override
        public int OpenDevice(String dName, int iPort) {
            AppLog.main.info(LOG_TAG, "OpenDevice into! " + "dstName:" +  dName + " dstPort:" +  iPort);
            int nReturn;
            try {
                // The target is stored before connecting, so WriteBuffer can later reconnect to
                // the same address even if this attempt fails.
                this.dstName = dName;
                this.dstPort = iPort;
                // The constructor resolves the name and connects with no connect timeout set here;
                // mTimeOut governs only later reads.
                mSocket = new Socket(dName,iPort);
                mSocket.setSoTimeout(mTimeOut);
                mOutputStream = mSocket.getOutputStream();
                mInputStream = mSocket.getInputStream();
                AppLog.main.info(LOG_TAG, " The printer with ip " + dName + " was successfully connected");
                nReturn = POS_SUCCESS;
            } catch (Exception e) {
                AppLog.main.error(LOG_TAG, " Failed to connect the printer with ip " + dName + ".Socket failed to create");
                nReturn = ERR_PROCESSING;
            }
            AppLog.main.info(LOG_TAG, "OpenDevice out! ");
            return nReturn;
        }

        /**
         * 从网络设备中读数据，读完后关闭连接
         * @param ReadBuffer 将读到的数据存入ReadBuffer中
         * @param nOffset    未使用
         * @param sSize      未使用
         * @param nMilliseconds 未使用
         * @return           返回实际读到的数据长度，读不到返回0
         */
        @Override
        public int ReadBuffer(byte[] ReadBuffer, int nOffset, int sSize, int nMilliseconds) {
            AppLog.main.info(LOG_TAG, "ReadBuffer into!");
            int iSize = 0;
            // Returns 0 when OpenDevice has never succeeded, because the stream is still null.
            if (mInputStream == null) {
                return 0;
            }
            try {
                // A single read into the whole array that ignores nOffset and sSize. It blocks for
                // up to mTimeOut milliseconds, and a timeout arrives as an exception that yields
                // 0.
                iSize = mInputStream.read(ReadBuffer);
                // The socket is shut down and closed after every read, so getConnectedToPos then
                // reports false and the next WriteBuffer reconnects.
                mSocket.shutdownInput();
                mSocket.shutdownOutput();
                mSocket.close();
                AppLog.data.debug(LOG_TAG, "read:" + POSUSBAPI.bytesToHexString(ReadBuffer,iSize));
            }catch (Exception e) {
                AppLog.main.error(LOG_TAG, String.valueOf(e));
                return 0;
            }
            AppLog.main.info(LOG_TAG, "ReadBuffer out !" + "iSize:" + iSize);
            // read returns -1 at end of stream, which is reported as 0, so 0 covers no data, a
            // closed peer and errors alike.
            return iSize > 0 ? iSize : 0;
        }


        /**
         * 修改MAC地址对应的设备的DNS（configWifiDNS）
         * @param DrvPort PRTDRV_SEARCH_PORT MAC
         * @param dst_DNS 需要修改的DNS地址
         */
        @Override
        public int SetDnsAddress(String DrvPort, String dst_DNS) {
            // Spaces are stripped so that "AA BB CC DD EE FF" becomes 12 hex digits, which yields
            // the 6 bytes required below.
            String srcMac = DrvPort.replaceAll(" ", "");
            byte[] MAC = hexStringToBytes(srcMac);
            // Both a valid address string and a 6-byte MAC are required; when both hold, the empty
            // branch falls through to building the packet.
            if ((ipCheck(dst_DNS)) && (MAC.length == 6)) {
            }else {
                return POS_FAIL;
            }
            DatagramSocket dSocket = null;
            try {
                dSocket = new DatagramSocket();
            } catch (SocketException e) {
                return ERR_PROCESSING;
            }
            String terminator = D + (char) 0;

            byte[] idate = ("B[******]YJKE02N" + dst_DNS + terminator).getBytes();

            //MAC地址写入报文的第2~7字节
            System.arraycopy(MAC, 0, idate, 2, 6);

            InetAddress m_broadcast = null;
            //获取广播地址
            try {
                // Limited broadcast address, so the packet stays on the local network segment and
                // no device address is needed.
                m_broadcast = InetAddress.getByName("255.255.255.255");
            } catch (UnknownHostException e) {
                dSocket.close();
                return ERR_PROCESSING;
            }

            // Sent to UDP port 3000, the same port that searchPort probes.
            DatagramPacket packet = new DatagramPacket(idate,
                    idate.length, m_broadcast, 3000);

            try {
                // Success means only that the datagram was handed to the network stack, not that
                // any device applied the setting.
                dSocket.send(packet);
            } catch (IOException e) {
                e.printStackTrace();
                dSocket.close();
                return ERR_PROCESSING;
            }

            dSocket.close();
            return POS_SUCCESS;
        }

        /**
         * 修改MAC地址对应的设备的网关（configWifiGateway）
         * @param DrvPort MAC地址
         * @param dst_GateWay 需要修改的网关地址
         */
        @Override
        public int SetGateWay(String DrvPort, String dst_GateWay) {
            String srcMac = DrvPort.replaceAll(" ", "");
            byte[] MAC = hexStringToBytes(srcMac);
            if ((ipCheck(dst_GateWay)) && (MAC.length == 6)) {
            }else {
                return POS_FAIL;
            }
            DatagramSocket dSocket = null;
            try {
                dSocket = new DatagramSocket();
            } catch (SocketException e) {
                e.printStackTrace();
                return ERR_PROCESSING;
            }
            String terminator = D + (char) 0;

            // Same layout as the DNS packet, with selector letter W.
            byte[] idate = ("B[******]YJKE02W" + dst_GateWay + terminator).getBytes();

            // The six '*' placeholders at indices 2-7 are overwritten by the MAC bytes.
            System.arraycopy(MAC, 0, idate, 2, 6);

            InetAddress m_broadcast = null;
            //获取广播地址
            try {
                m_broadcast = InetAddress.getByName("255.255.255.255");
            } catch (UnknownHostException e) {
                e.printStackTrace();
                dSocket.close();
                return ERR_PROCESSING;
            }

            DatagramPacket packet = new DatagramPacket(idate,
                    idate.length, m_broadcast, 3000);

            try {
                dSocket.send(packet);
            } catch (IOException e) {
                e.printStackTrace();
                dSocket.close();
                return ERR_PROCESSING;
            }
            dSocket.close();
            return POS_SUCCESS;
        }

        /**
         * 修改MAC地址对应的设备的ip（configWifiIP）
         * @param DrvPort MAC地址
         * @param dst_IP 需要修改的IP地址
         */
        @Override
        public int SetIpAddress(String DrvPort, String dst_IP) {
            String srcMac = DrvPort.replaceAll(" ", "");
            // Colons are also removed here, so "AA:BB:CC:DD:EE:FF" is accepted; the other setters
            // strip only spaces.
            srcMac = srcMac.replace(":", "");
            byte[] MAC = hexStringToBytes(srcMac);
            if ((ipCheck(dst_IP)) && (MAC.length == 6)) {
            }else{
                return POS_FAIL;
            }
            DatagramSocket dSocket = null;
            try {
                dSocket = new DatagramSocket();
            } catch (SocketException e) {
                e.printStackTrace();
                return ERR_PROCESSING;
            }
            String terminator = D + (char) 0;

            // Same layout as the DNS packet, with selector letter I.
            byte[] idate = ("B[******]YJKE02I" + dst_IP + terminator).getBytes();

            System.arraycopy(MAC, 0, idate, 2, 6);

            InetAddress m_broadcast = null;
            //获取广播地址
            try {
                m_broadcast = InetAddress.getByName("255.255.255.255");
            } catch (UnknownHostException e) {
                e.printStackTrace();
                dSocket.close();
                return ERR_PROCESSING;
            }
            DatagramPacket packet = new DatagramPacket(idate,
                    idate.length, m_broadcast, 3000);

            try {
                dSocket.send(packet);
            } catch (IOException e) {
                e.printStackTrace();
                dSocket.close();
                return ERR_PROCESSING;
            }
            dSocket.close();
            return POS_SUCCESS;
        }

        /**
         * 修改MAC地址对应的设备的RAW时间（configWifiTime）
         * @param DrvPort MAC地址
         * @param nRawTime 需要设置的RAW时间
         */
        @Override
        public int SetRawTime(String DrvPort, int nRawTime) {

            // Fixed 20-byte packet: a 16-byte header, two time bytes, and two trailing bytes left
            // zero by the fill below.
            byte[] idate = new byte[17 + 3];
            Arrays.fill(idate, (byte) 0x00);

            String src_DrvPort = DrvPort.replaceAll(" ", "");
            byte[] MAC = hexStringToBytes(src_DrvPort);
            if (MAC.length != 6) {
                return POS_FAIL;
            }
            DatagramSocket dSocket = null;
            try {
                dSocket = new DatagramSocket();
            } catch (SocketException e) {
                return ERR_PROCESSING;
            }

            // Selector letter a, with no text value or terminator because the time is sent as
            // binary.
            byte[] set_idate = ("B[******]YJKE02a").getBytes();

            System.arraycopy(MAC, 0, set_idate, 2, 6);

            // Only the 16 header bytes are copied, so the time bytes start at index 16.
            System.arraycopy(set_idate, 0, idate, 0, 16);
            //时间按低字节在前写入第16、17字节
            byte[] rawTimeBytes = new byte[2];
            byte low, High;
            // Low byte first: 300 gives High 1 and low 44, so bytes 16-17 are 0x2C 0x01. Values
            // above 65535 keep only their low 16 bits through the byte casts, so 70000 becomes
            // 0x70 0x11.
            High = (byte) (nRawTime / 256);
            low = (byte) (nRawTime % 256);
            rawTimeBytes[0] = low;
            rawTimeBytes[1] = High;
            System.arraycopy(rawTimeBytes, 0, idate, 16, 2);


            InetAddress m_broadcast = null;
            //获取广播地址
            try {
                m_broadcast = InetAddress.getByName("255.255.255.255");
            } catch (UnknownHostException e) {
                dSocket.close();
                return ERR_PROCESSING;
            }
            DatagramPacket packet = new DatagramPacket(idate,
                    idate.length, m_broadcast, 3000);
            try {
                dSocket.send(packet);
            } catch (IOException e) {
                e.printStackTrace();
                dSocket.close();
                return ERR_PROCESSING;
            }
            dSocket.close();
            return POS_SUCCESS;
        }

        /**
         * 修改MAC地址对应的设备的子网掩码（configWifiSUBNetwork）
         * @param DrvPort MAC地址
         * @param dst_SubMask 需要修改的子网掩码
         */
        @Override
        public int SetSubMask(String DrvPort, String dst_SubMask) {
            String srcMac = DrvPort.replaceAll(" ", "");
            byte[] MAC = hexStringToBytes(srcMac);
            if ((ipCheck(dst_SubMask)) && (MAC.length == 6)) {
            }else{
                return POS_FAIL;
            }

            DatagramSocket dSocket = null;
            try {
                dSocket = new DatagramSocket();
            } catch (SocketException e) {
                e.printStackTrace();
                return ERR_PROCESSING;
            }
            String terminator = D + (char) 0;

            byte[] idate = ("B[******]YJKE02S" + dst_SubMask + terminator).getBytes();

            System.arraycopy(MAC, 0, idate, 2, 6);

            InetAddress m_broadcast = null;
            //获取广播地址
            try {
                m_broadcast = InetAddress.getByName("255.255.255.255");
            } catch (UnknownHostException e) {
                e.printStackTrace();
                dSocket.close();
                return ERR_PROCESSING;
            }

            DatagramPacket packet = new DatagramPacket(idate,
                    idate.length, m_broadcast, 3000);

            try {
                dSocket.send(packet);
            } catch (IOException e) {
                e.printStackTrace();
                dSocket.close();
                return ERR_PROCESSING;
            }

            dSocket.close();
            return POS_SUCCESS;
        }

        /**
         * 把数据写到网络设备
         * @param WriteBuffer 需要写的数据存入WriteBuffer中
         * @param OffsetSize WriteBuffer的偏移地址，将WriteBuffer的nOffset地址开始数据写入端口
         * @param nBytesToWrite 需要写入的字节数
         * @param nMilliseconds 写命令的超时时间
         * @return           返回实际写到端口的数据长度，写失败返回0
         */
        @Override
        public int WriteBuffer(byte[] WriteBuffer, int OffsetSize, int nBytesToWrite, int nMilliseconds) {
            AppLog.main.info(LOG_TAG, "WriteBuffer into! ");
            AppLog.data.debug(LOG_TAG, POSUSBAPI.bytesToHexString(WriteBuffer,WriteBuffer.length));
            // Rejects null data, non-positive counts and negative offsets with 0. The upper bound
            // is checked later, after any reconnect.
            if ((null == WriteBuffer) || (nBytesToWrite <= 0) || (OffsetSize < 0)) {
                AppLog.main.error(LOG_TAG, "WriteBuffer error 1 " + "nBytesToWrite:" + nBytesToWrite + "OffsetSize:" + OffsetSize);
                return 0;
            } else {
                //连接断开时重新连接
                if (!getConnectedToPos()){
                    // Closes whatever is left and reopens with the target saved by the last
                    // OpenDevice, which is how writes recover after ReadBuffer closes the socket.
                    this.CloseDevice();
                    int nResult = OpenDevice(this.dstName,this.dstPort);
                    if (nResult != POS_SUCCESS){
                        AppLog.main.error(LOG_TAG,"getConnectedToPos fail");
                        return 0;
                    }
                }
                // The deadline is checked only before each full chunk on the chunked path, so a
                // single write or the final partial chunk is never cut short. With nMilliseconds
                // 0, a large write can stop before its first chunk and return 0.
                long deadline = System.currentTimeMillis() + nMilliseconds;
                //对数据数据buf进行初始化
                byte[] WriteBytes = new byte[nBytesToWrite];
                Arrays.fill(WriteBytes, (byte) 0x00);
                //判断偏移位置是否大于buf的长度
                if ((OffsetSize + nBytesToWrite) > WriteBuffer.length) {
                    AppLog.main.error(LOG_TAG, "(OffsetSize+nBytesToWrite) > WriteBuffer.length");
                    return 0;
                } else {
                    // Copies the requested slice so that chunk offsets can count from 0.
                    System.arraycopy(WriteBuffer, OffsetSize, WriteBytes, 0, nBytesToWrite);
                    try {
                        // Worked example: 10000 bytes gives m = 2 full chunks of 4096 and n = 1808
                        // remaining bytes, written as three write/flush pairs.
                        if (nBytesToWrite > WRITEBYTEMAX) {
                            byte[] tempbuf = new byte[WRITEBYTEMAX];
                            Arrays.fill(tempbuf, (byte) 0x00);
                            int m = nBytesToWrite / WRITEBYTEMAX;
                            int n = nBytesToWrite % WRITEBYTEMAX;
                            for(int i=0;i<m;i++){
                                if (System.currentTimeMillis() > deadline) {
                                    AppLog.main.error(LOG_TAG, "tick > totulTick");
                                    // Returns the number of bytes already sent when the deadline
                                    // passes, so a partial count signals a timeout.
                                    return i * WRITEBYTEMAX;
                                }
                                System.arraycopy(WriteBytes, i * WRITEBYTEMAX, tempbuf, 0, WRITEBYTEMAX);
                                mOutputStream.write(tempbuf);
                                mOutputStream.flush();
                            }

                            if (n != 0) {
                                byte[] tempbuf2 = new byte[n];
                                for (int i = 0;i<n;i++){
                                    tempbuf2[i] = WriteBytes[m * WRITEBYTEMAX + i];
                                }
                                mOutputStream.write(tempbuf2);
                                mOutputStream.flush();
                            }

                        } else {
                            mOutputStream.write(WriteBytes);
                            mOutputStream.flush();
                        }

                    } catch (IOException e) {
                        // Any write failure reports 0, even if earlier chunks were already sent.
                        AppLog.main.error(LOG_TAG,String.valueOf(e));
                        return 0;
                    }
                    AppLog.main.info(LOG_TAG, "WriteBuffer out!");
                    // Full success returns the requested count rather than a count measured from
                    // the stream.
                    return nBytesToWrite;
                }
            }
        }

    /**
     * Recomputes and caches connectedToPos from the live socket state. isClosed is checked because
     * Socket.isConnected stays true after close, and the shutdown checks catch a socket that was
     * half shut down but not closed.
     */
    public boolean getConnectedToPos(){
        connectedToPos = !(mSocket == null ||
                mSocket.isClosed() ||
                !mSocket.isConnected() ||
                mSocket.isInputShutdown() ||
                mSocket.isOutputShutdown());
        return connectedToPos;
    }
    /**
         * 搜索wifi设备
         * @param portInfo 被搜索到的端口列表
         * @param nSize    PRTDRV_SEARCH_PORT数组portinfo的长度
         * @param nType    1发送BG，2发送B[]G
         * @return 搜索到的端口数目
         */
        public synchronized int searchPort(SearchPortInfo[] portInfo, int nSize, int nType) {
            //定义已搜索端口的数目nReturn
            int nReturn = 0;
            boolean macRepeat = false;
            byte[] sendData = null;

            String str_send = "";

            DatagramSocket dSocket = null;
            try {
                //打开一个UDP套接字
                dSocket = new DatagramSocket();
            } catch (SocketException e) {
                AppLog.main.error(LOG_TAG, " Search printer failed.Failed to create agramSocket,nReturn=0");
                //返回0没有搜索到端口
                return 0;
            }

            //选择发送字符串nType =1查找G口设备nType =2查找B[]G设备
            if (nType == 1) {
                str_send = "BG";
            } else if (nType == 2) {
                str_send = "B[]G";
            } else {
                // Any other nType returns 0 without sending anything.
                return 0;
            }
            sendData = str_send.getBytes();

            InetAddress m_broadcast = null;
            //获取广播地址
            try {
                m_broadcast = InetAddress.getByName("255.255.255.255");
            } catch (UnknownHostException e) {
                AppLog.main.error(LOG_TAG,String.valueOf(e));
            }
            // The probe goes to UDP port 3000 on the local broadcast address, and replies are read
            // from this same socket.
            DatagramPacket packet = new DatagramPacket(sendData,
                    sendData.length, m_broadcast, 3000);

            try {
                dSocket.send(packet);
            } catch (IOException e) {
                AppLog.main.error(LOG_TAG, " Search printer failed.Failed to send data over a socket,nReturn=0");
                //返回0没有搜索到端口
                return 0;
            }

            byte[] gBuf = new byte[1024];
            DatagramPacket m_receivePacket = new DatagramPacket(gBuf, gBuf.length);
            // Each receive waits at most 3 seconds, so collection ends once no reply has arrived
            // for 3 seconds; the timeout exception lands in the IOException branch of the loop.
            try {
                //设置Socket超时时间3000毫秒
                dSocket.setSoTimeout(3000);
            } catch (SocketException e1) {
                AppLog.main.error(LOG_TAG, " Search printer failed.Read timed out,nReturn=0");
                //返回0没有搜索到端口
                return 0;
            }

            // The loop stops on a receive timeout or error, an empty datagram, a full portInfo
            // array, or a reply whose MAC repeats an earlier one.
            while (true) {
                try {
                    // gBuf is reused for every reply, and only the received length is decoded each
                    // time.
                    dSocket.receive(m_receivePacket);
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
                if (m_receivePacket.getLength() == 0) {
                    break;
                }
                int iPos = 0;
                // Decoded with the platform default charset. A reply is parsed as KEY:value;
                // pairs, each value running from just after its key up to the next ';'.
                String S_temp = new String(gBuf, 0, m_receivePacket.getLength());
                char[] g_str = S_temp.toCharArray();

                if (S_temp.length() >= 1) {
                    // The whole raw reply is stored before the individual fields are extracted.
                    portInfo[nReturn].SetAllinfo(S_temp);

                    //获取PrtDrv_SetIPAddress
                    iPos = S_temp.indexOf("IP:");
                    for (int n = iPos; iPos >= 0 && n < g_str.length; n++) {
                        if (g_str[n] == ';') {
                            portInfo[nReturn].SetIPAddress(S_temp.substring(iPos + 3, n));
                            break;
                        }
                        continue;
                    }

                    //获取PrtDrv_SetPrtName
                    iPos = S_temp.indexOf("DEVICENAME:");
                    for (int n = iPos; iPos >= 0 && n < g_str.length; n++) {
                        if (g_str[n] == ';') {
                            // The offset 11 is the length of "DEVICENAME:"; each field's offset
                            // equals its key length in the same way.
                            portInfo[nReturn].SetPrtName(S_temp.substring(iPos + 11, n));
                            break;
                        }
                        continue;
                    }

                    //获取PrtDrv_SetMACAddress
                    iPos = S_temp.indexOf("MAC:");
                    for (int n = iPos; iPos >= 0 && n < g_str.length; n++) {
                        if (g_str[n] == ';') {
                            portInfo[nReturn].SetMACAddress(S_temp.substring(iPos + 4, n));
                            break;
                        }
                        continue;
                    }

                    //获取PrtDrv_SetSUBNETWORKAddress
                    iPos = S_temp.indexOf("SUBNETWORK:");
                    for (int n = iPos; iPos >= 0 && n < g_str.length; n++) {
                        if (g_str[n] == ';') {
                            portInfo[nReturn].SetSUBNETWORKAddress(S_temp.substring(iPos + 11, n));
                            break;
                        }
                        continue;
                    }

                    //获取PrtDrv_SetGATEWAYAddress
                    iPos = S_temp.indexOf("GATEWAY:");
                    for (int n = iPos; iPos >= 0 && n < g_str.length; n++) {
                        if (g_str[n] == ';') {
                            portInfo[nReturn].SetGATEWAYAddress(S_temp.substring(iPos + 8, n));
                            break;
                        }
                        continue;
                    }

                    // DNS and RAWTIME are parsed only when the reply contains them.
                    if (S_temp.contains("DNS")) {
                        //获取PrtDrv_SetDNSAddress
                        iPos = S_temp.indexOf("DNS:");
                        for (int n = iPos; iPos >= 0 && n < g_str.length; n++) {
                            if (g_str[n] == ';') {
                                portInfo[nReturn].SetDNSAddress(S_temp.substring(iPos + 4, n));
                                break;
                            }
                        }
                    }

                    if (S_temp.contains("RAWTIME")) {
                        //获取PrtDrv_SetRAWTime
                        iPos = S_temp.indexOf("RAWTIME:");
                        for (int n = iPos; iPos >= 0 && n < g_str.length; n++) {
                            if (g_str[n] == ';') {
                                try {
                                    // The reported value is divided by 50 with integer division
                                    // before storing, so "RAWTIME:500;" and "RAWTIME:520;" are
                                    // both stored as "10". A non-numeric value is logged and
                                    // leaves the field unset.
                                    int rawTime = Integer.parseInt(S_temp.substring(iPos + 8, n));
                                    rawTime = rawTime / 50;
                                    portInfo[nReturn].SetRAWTime((String.valueOf(rawTime)));
                                } catch (NumberFormatException e) {
                                    AppLog.main.error(LOG_TAG, String.valueOf(e));
                                }
                                break;
                            }
                        }
                    }

                } else {
                    AppLog.main.error(LOG_TAG, " Not search Printer devices");
                    break;
                }
                // The entry is counted before the capacity and duplicate checks, so a reply whose
                // MAC repeats an earlier one is included in the returned count.
                nReturn++;
                //如果数组空间不够则退出循环。
                if (nReturn >= nSize) {
                    break;
                }

                //判断刚加入的端口是否与之前的端口重复
                for (int i = 0; i < nReturn - 1; i++) {
                    // Compares the newest entry with every earlier one, and any repeat ends
                    // collection.
                    macRepeat = portInfo[i].GetMACAddress().equals(portInfo[nReturn - 1].GetMACAddress());
                    if (macRepeat) {
                        break;
                    }
                }
                if (macRepeat)//如果重复则退出循环。
                {
                    break;
                }

            }
            dSocket.close();
            return nReturn;
        }

    }
