/*
 * Drives a networked printer over TCP and finds printers on the local network by UDP broadcast.
 * OpenDevice stores the host and port, then opens the socket and its streams. WriteBuffer checks
 * getConnectedToPos and, if the link is down, closes and reopens with the stored host and port
 * before sending in chunks. ReadBuffer reads one reply and then shuts down and closes the socket,
 * so the next write reconnects. WIFISearchPort runs searchPort with two request types and merges
 * the answers by MAC address into the caller's array.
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

public class POSWIFIAPI extends POSInterfaceAPI 
{
	private static final String LOG_TAG = "SNBC_WIFI_POS_SDK_API";
	private static final String E = "E";
	private static final String D = "D";
	public  final static int ERR_PROCESSING = 1001;														/**<返回错误*/
	public  final static int POS_FAIL = 1002 ;
	public  final static int POS_SUCCESS = 1000 ;														    /**<返回成功*/
	public final static int READBYTEMAX = 1024;//一次读取最大字节数
	public final static int WRITEBYTEMAX = 4096;//一次写入最大字节数
	public final static int WRITETIMEOUT = 10000;
	/**
	 * Kept by OpenDevice so that WriteBuffer can reconnect to the same target.
	 */
	private String dstName;
	private int    dstPort;
	public SocketSDK    mSocketSDK;
	public Socket       mSocket   =null;
	/**
	 * Read timeout in milliseconds, applied to the socket in OpenDevice; a read that gets no data
	 * for this long throws, and ReadBuffer returns 0.
	 */
	public int    	    mTimeOut  =3000;
	public OutputStream mOutputStream =null;
	public InputStream  mInputStream =null;
	private boolean connectedToPos;
	boolean ThreadFlg = false; 					//read线程标志
	private class ReadInput extends Thread
	{
		private boolean isread;
		private int len;
		private byte[] temp;
		private ReadInput()
		{
			isread = false;
			len = 0;
			temp = new byte[READBYTEMAX];
		}
		public int getlen(){return len;}
		public byte[] gettemp(){return temp;}
		public boolean isread(){return isread;}

		@Override
		public void run() {
			super.run();
			ThreadFlg = true;
			len =  mSocketSDK.read(temp);	
			isread = true;
			ThreadFlg = false;
		}		
	}	

	/**
	 * Fields stay set after closing; getConnectedToPos then reports false because the socket is
	 * closed.
	 */
	@Override
	public int CloseDevice(){
		AppLog.general.debug(LOG_TAG, "CloseDevice into! ");		
		int result;
		try {
			// Streams and socket that were never opened are skipped; only
			// IOException is caught.
			if (mOutputStream != null)
				mOutputStream.close();
			if (mInputStream != null)
				mInputStream.close();
			if (mSocket != null)
				mSocket.close();
			result = POS_SUCCESS;

		} catch (IOException e) {
			AppLog.general.error(LOG_TAG, new String("wifi disconnect Io Error!"));
			result = ERR_PROCESSING;
		}
		AppLog.general.debug(LOG_TAG, "CloseDevice out! ");
		return result;
	}

	@Override
	public int OpenDevice(String dstName,int dstPort){

		AppLog.general.debug(LOG_TAG, "OpenDevice into! dstName:"+dstName+" dstPort:"+dstPort);
		int result;
		try {
			// Stored before connecting, so they hold the last requested target even when the
			// connection fails.
			this.dstName = dstName;
			this.dstPort = dstPort;
			// The constructor resolves the host and connects, blocking until it succeeds or
			// throws; any exception, including a resolution failure, yields ERR_PROCESSING.
			mSocket = new Socket(this.dstName,this.dstPort);
			mSocket.setSoTimeout(mTimeOut);
			mOutputStream = mSocket.getOutputStream();
			mInputStream = mSocket.getInputStream();
			AppLog.general.debug(LOG_TAG," The printer with ip "+dstName+" was successfully connected");
			result = POS_SUCCESS;

		} catch (Exception e) {
			AppLog.general.error(LOG_TAG, " Failed to connect the printer with ip "+dstName+".Socket failed to create");
			result = ERR_PROCESSING;
		}
		AppLog.general.debug(LOG_TAG, "OpenDevice out! ");
		return result;

	}

	@Override
	public int ReadBuffer(byte[] readbuf,int offsetsize,int readbytesmax,int readtimeout)
	{
		AppLog.general.debug(LOG_TAG, "ReadBuffer into!");
		if(mInputStream == null)
		{
			return 0;
		}  
		int n=0;	
		try
		{
			// Fills readbuf from index 0 with whatever one read returns, up to readbuf.length;
			// offsetsize, readbytesmax and readtimeout are not used, and mTimeOut bounds the wait.
			n= mInputStream.read(readbuf);
			// The socket is closed after each read, so the next WriteBuffer finds the connection
			// down and reopens it.
			mSocket.shutdownInput();
			mSocket.shutdownOutput();
			mSocket.close();
			String readBytesStr = bytesToHexString(readbuf, n);
			AppLog.data.info(LOG_TAG,"read:" + readBytesStr);

		} catch (Exception e) {
			AppLog.general.error(LOG_TAG, String.valueOf(e));
			return 0;
		}
		AppLog.general.debug(LOG_TAG, "ReadBuffer out !iSize:"+n);
		return (n > 0)?n:0;
	}
	@Override
	public int WriteBuffer(byte[] writebuf,  int offsetsize, int writebytesnum, int write_timeout) {
		AppLog.general.debug(LOG_TAG, "WriteBuffer into! ");
		// Logs the whole writebuf in hex, not just the requested range, before any check.
		if (writebuf != null) {
			String writebuf_str = bytesToHexString(writebuf, writebuf.length);
			AppLog.data.info(LOG_TAG, writebuf_str);
		}
		if(writebuf == null|| writebytesnum <= 0||offsetsize<0){
			AppLog.general.error(LOG_TAG, "WriteBuffer error 1 nBytesToWrite:" +writebytesnum +"OffsetSize:"+offsetsize);
			return 0;
		}
		// Reconnection happens before the range check, so a call with an out-of-range offset can
		// still reconnect.
		if(!getConnectedToPos())//连接已断开
		{      
			CloseDevice();	
			if(OpenDevice(dstName,dstPort) != POS_SUCCESS){
				AppLog.general.error(LOG_TAG, "getConnectedToPos fail");
				return 0;
			}  
		}
		long systime=System.currentTimeMillis()+write_timeout;	
		byte[] sendBuf = new byte[writebytesnum];
		Arrays.fill(sendBuf,(byte)(0x00));
		if ((offsetsize+writebytesnum) > writebuf.length){
			AppLog.general.error(LOG_TAG, "(OffsetSize+nBytesToWrite) > WriteBuffer.length");
			return 0;
		}
		System.arraycopy(writebuf, offsetsize, sendBuf, 0, writebytesnum);
		try{
			// Each 4096-byte chunk is written and flushed in turn: 9000 bytes gives writecnt 2 and
			// remainder 808. The deadline is checked only before full chunks and returns i*4096,
			// while an IOException at any point returns 0.
			if(writebytesnum>WRITEBYTEMAX)
			{
				byte[] writebuft = new byte[WRITEBYTEMAX];
				Arrays.fill(writebuft,(byte)(0x00));
				int writecnt = writebytesnum/WRITEBYTEMAX;
				int remainder = writebytesnum%WRITEBYTEMAX;
				for (int i=0; i<writecnt; i++){
					if(System.currentTimeMillis()>systime){
						AppLog.general.error(LOG_TAG, "tick > totulTick");
						return i*WRITEBYTEMAX;
					}
					System.arraycopy(sendBuf, i*WRITEBYTEMAX, writebuft,0, WRITEBYTEMAX);
					mOutputStream.write(writebuft);
					mOutputStream.flush();
				}
				if (remainder != 0){
					byte[] remainder_buf = new byte[remainder];
					for (int j=0; j<remainder; j++){
						remainder_buf[j] = sendBuf[writecnt*WRITEBYTEMAX+j];
					}
					mOutputStream.write(remainder_buf);
					mOutputStream.flush();
				}
			}//一次写入数据小于4K的情况
			else{
				mOutputStream.write(sendBuf);
				mOutputStream.flush();
			}

		}catch (IOException e) {
			AppLog.general.error(LOG_TAG, String.valueOf(e));
			return 0;

		} 
		AppLog.general.debug(LOG_TAG, "WriteBuffer out!");
		return writebytesnum;
	}
	/**
	 * 用16进制的方式显示字节数组中的值
	 * @param b 字节数组
	 * @param length 最多显示的字节数
	 * @return 16进制显示的字符串
	 */
	private static String bytesToHexString(byte[] b, int length){
		// Clamps to the array length, then turns each byte into two uppercase hex digits: -1
		// becomes 0xFF & -1 = 255, then "ff", then "FF", and 10 becomes "a", padded to "0A".
		int bufferLen = 0;
		if (b.length < length){
			bufferLen = b.length;
		}
		else{
			bufferLen = length;
		}
		StringBuffer stringBuffer = new StringBuffer(bufferLen);
		String temp = null;
		for (int i = 0; i < bufferLen; i++){
			temp = Integer.toHexString(0xFF & b[i]);
			if (temp.length() < 2)
			{
				stringBuffer.append(0);
			}
			stringBuffer.append(temp.toUpperCase());
		}
		return stringBuffer.toString();
	}
	/**
	 * PrinterInfo must already hold max_prt_num SearchPortInfo objects, because searchPort fills
	 * entries in place. Type 1 results go straight into PrinterInfo and type 2 results into a
	 * scratch array. Both broadcasts run before the early return.
	 */
	@Override
	public synchronized int WIFISearchPort(final SearchPortInfo[] PrinterInfo, final int max_prt_num){
		AppLog.general.debug(LOG_TAG, "NetSearchPort into! ");
		byte bbType = 1;//定义搜索种类
		SearchPortInfo[] PrinterInfo2 = new SearchPortInfo[max_prt_num];
		for (int m=0; m < max_prt_num; m++) {
			PrinterInfo2[m] = new SearchPortInfo();
		}
		int prt_num = searchPort(PrinterInfo, max_prt_num, bbType);
		bbType = 2;
		int prt_num2 = searchPort(PrinterInfo2, max_prt_num, bbType);
		if(prt_num >= max_prt_num){//表明已全部搜到
			AppLog.general.debug(LOG_TAG, "NetSearchPort out! prt_num:"+prt_num);
			return prt_num;
		}
		// Appends each type-2 result whose MAC matches no type-1 entry and stops once the array
		// holds max_prt_num entries; a null MAC on either side never counts as a match.
		for (int n=0; n < prt_num2; n++){
			boolean existFlag = false;
			for (int k=0; k < prt_num; k++){
				String strMacAddr_1st = PrinterInfo[k].GetMACAddress();
				if(strMacAddr_1st == null)
					PrinterInfo[k] = PrinterInfo2[k];
				if (strMacAddr_1st != null && PrinterInfo2[n].GetMACAddress() != null)	    
					existFlag = strMacAddr_1st.equals(PrinterInfo2[n].GetMACAddress());
					if (existFlag){
						break;
					}
			}
			if (existFlag == false){
				PrinterInfo[prt_num] = PrinterInfo2[n];
				prt_num++;
				if(prt_num >= max_prt_num){
					AppLog.general.debug(LOG_TAG, "NetSearchPort out! prt_num:"+prt_num);
					return prt_num;
				}
			}
		}
		AppLog.general.debug(LOG_TAG, "NetSearchPort out! prt_num:"+prt_num);
		return prt_num;
	}
	public synchronized int searchPort(final SearchPortInfo[] PrintInfo, final int max_prt_num,int ntype) {
		DatagramSocket mDatagramSocket = null;
		try {
			mDatagramSocket = new DatagramSocket();
		} catch (SocketException e) {
			AppLog.general.error(LOG_TAG, " Search printer failed.Failed to create agramSocket,nReturn=0");
			return 0;
		}
		String str = null;
		// ntype picks the request payload; any other value returns 0 without sending.
		if (ntype == 1)
			str = new String("BG");
		else if (ntype == 2)
			str = new String("B[]G");
		else
			return 0;

		byte[] bBytes =str.getBytes();

		DatagramPacket sendDP = null;
		try {
			// Broadcasts the request to the local network at UDP port 3000.
			sendDP = new DatagramPacket(bBytes, bBytes.length,InetAddress.getByName("255.255.255.255"), 3000);
		} catch (UnknownHostException e) {
			AppLog.general.error(LOG_TAG,String.valueOf(e));		
		}

		try {
			mDatagramSocket.send(sendDP);			
		} catch (IOException e) {
			AppLog.general.error(LOG_TAG, " Search printer failed.Failed to send data over a socket,nReturn=0");
			return 0;
		}

		byte buffer[] = null;
		buffer = new byte[1024];

		DatagramPacket recDP = null;
		int prt_num = 0;
		recDP = new DatagramPacket(buffer, buffer.length);

		try {		 
			// Each receive waits at most 3000 ms, and the timeout exception ends the loop; unless
			// a duplicate or a full array stops it first, the search ends 3000 ms after the last
			// reply.
			mDatagramSocket.setSoTimeout(3000);			
		} catch (SocketException e) {
			AppLog.general.error(LOG_TAG, " Search printer failed.Read timed out,nReturn=0");
			return 0;
		}		

		while (true){
			try {	
				mDatagramSocket.receive(recDP);

			} catch (IOException e) {	
				e.printStackTrace();
				break;
			}

			if (recDP.getLength() == 0) {
				AppLog.general.error(LOG_TAG, " Not search Printer devices");
				break;
			}

			String RecivedCont = new String(buffer, 0, recDP.getLength());
			int Buffsize = RecivedCont.length();
			char[] CharArray = RecivedCont.toCharArray();

			if (Buffsize>=1){
				// Each reply is stored whole, then the IP:, DEVICENAME: and MAC: values are cut
				// from just after the key up to the next ';'; the offsets 3, 11 and 4 are the key
				// lengths. A missing key (nX is -1) or a key with no following ';' leaves that
				// field unset.
				PrintInfo[prt_num].SetAllinfo(RecivedCont);
				// 查找IP关键字
				int nX = RecivedCont.indexOf("IP:");
				// 查找IP地址
				for (int len=nX; nX >= 0 && len<CharArray.length; len++) {
					if (CharArray[len] == ';') {
						PrintInfo[prt_num].SetIPAddress(RecivedCont.substring(nX+3, len));
						break;
					}
				}

				// 查找printer名称
				nX = RecivedCont.indexOf("DEVICENAME:");
				for (int len=nX; nX >= 0 && len<CharArray.length; len++) {
					if (CharArray[len] == ';') {
						PrintInfo[prt_num].SetPrtName(RecivedCont.substring(nX+11, len));
						break;
					}
				}

				nX = RecivedCont.indexOf("MAC:");
				for (int len=nX; nX >= 0 && len<CharArray.length; len++) {
					if (CharArray[len] == ';') {
						PrintInfo[prt_num].SetMACAddress(RecivedCont.substring(nX+4, len));
						break;
					}
				}

				// The reply is counted before the duplicate check, so a reply that repeats an
				// earlier MAC stays in the returned total and ends the search; reaching
				// max_prt_num also ends it.
				prt_num++;
				// 搜索到了最多PORTNUM则提前返回
				if (prt_num<max_prt_num){
					boolean existflg = false;
					for (int k=0; k<prt_num-1; k++){
						String strMacAddr_1st = PrintInfo[k].GetMACAddress();
						if (strMacAddr_1st != null && strMacAddr_1st.equals(PrintInfo[prt_num-1].GetMACAddress())) {
							existflg = true;
							break;
						}
					}
					if (!existflg){
						continue;
					}
					else
					{
						break;
					}
				}
				else{
					break;
				}
			}
			else{
				break;
			}
		}
		mDatagramSocket.close();
		return prt_num;
	}

	/**
	 * True only if the socket exists, is open and connected, and neither direction is shut down;
	 * the result is also cached in connectedToPos.
	 */
	public boolean getConnectedToPos(){
		connectedToPos = mSocket!=null&&!mSocket.isClosed()&&mSocket.isConnected()
				&&!mSocket.isInputShutdown()&&!mSocket.isOutputShutdown();
		return connectedToPos;
	}
}
