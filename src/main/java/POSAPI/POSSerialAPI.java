/*
 * Adapts a serial port device to the POSInterfaceAPI calls: open, close, timed read and chunked
 * write. Each call reports through the POS_SUCCESS/ERR_PROCESSING codes or a byte count.
 * OpenDevice creates the shared mSerialport that reads and writes require, and CloseDevice clears
 * it, after which both return 0. A read runs the blocking stream read on a ReadInput thread while
 * the caller polls it. ThreadFlg, shared by that thread and ReadBuffer, keeps a second reader from
 * starting while one is still blocked.
 */
package POSAPI;

import logging.AppLog;

import android.os.SystemClock;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class POSSerialAPI extends POSInterfaceAPI {
	private static final String LOG_TAG = "POSSerialAPI11111";
	public  final static int ERR_PROCESSING = 1001;														/**<返回错误*/
	public  final static int POS_FAIL = 1002 ;
	public  final static int POS_SUCCESS = 1000 ;														    /**<返回成功*/
	public SerialPort mSerialport;  											//串口设备
	public final static int READBYTEMAX = 1024;/**<一次读取数据的最大字节数*/
	public final static int WRITEBYTEMAX = 4096;/**<一次写入数据的最大字节数*/

	boolean ThreadFlg = false; 					//read线程标志
	/**
	 * Performs one blocking read of up to max bytes into its own buffer and raises ThreadFlg while
	 * it runs; the caller polls isread() and then takes len and temp.
	 */
	private class ReadInput extends Thread {	//read线程
		private boolean isread;
		private int len;
		private byte[] temp;
		private int max = READBYTEMAX;
		ReadInput(){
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
			try{
				InputStream is = mSerialport.getInputStream();
				len =  is.read(temp, 0, max);	
			} catch (IOException e) {
				isread = false;
				e.printStackTrace();
			}

			isread = true;
			ThreadFlg = false;
		}
		
	}	

	@Override 
	public int OpenDevice(File device,int baudrate){
		AppLog.general.debug(LOG_TAG, "OpenDevice into! device:"+device.getName()+" baudrate:"+baudrate);
		try {
			mSerialport = new SerialPort(device, baudrate, 0);

		} catch (SecurityException e) {
			AppLog.general.error(LOG_TAG, String.valueOf(e));
			return ERR_PROCESSING;
		} catch (IOException e) {
			AppLog.general.error(LOG_TAG, String.valueOf(e));
			return ERR_PROCESSING;
		}
		AppLog.general.debug(LOG_TAG, "OpenDevice out!");
		return POS_SUCCESS;
	}

	@Override 
	public int CloseDevice(){
		AppLog.general.debug(LOG_TAG, "CloseDevice into!");
		if (mSerialport!=null){
			mSerialport.close();
			mSerialport = null;
		}
		AppLog.general.debug(LOG_TAG, "CloseDevice out!");
		return POS_SUCCESS;
	}

	@Override 
	public int ReadBuffer(byte[] readbuf,int offsetsize,int readbytesmax,int readtimeout){
		AppLog.general.debug(LOG_TAG, "ReadBuffer into!");
		ReadInput rd = new ReadInput();
		byte[] temp;
		int len ;
		if (mSerialport==null||readbytesmax<1){
			AppLog.general.error(LOG_TAG, "ReadBuffer param error ");
			return 0 ;
		}
		
		if(!ThreadFlg){
			// Caps the single read at the buffer size, so a readbytesmax of 5000 yields a read of
			// at most 1024 bytes.
			rd.max = Math.min(readbytesmax, READBYTEMAX);
			rd.start(); 								//线程启动。
			temp = new byte[READBYTEMAX];
			long systime=System.currentTimeMillis()+readtimeout;		//timeout。


			// Polls in 500 ms steps, so the wait rounds up: a readtimeout of 1200 breaks out after
			// the third sleep, about 1500 ms. On timeout the thread keeps blocking with ThreadFlg
			// set, so later calls take the else branch until it finishes.
			while(!rd.isread()) { 						//读取线程内数组直到满或者超时。
				SystemClock.sleep(500);
				if(systime<System.currentTimeMillis())
					break;	
			}	

			if (rd.isread()) {
				len = rd.getlen();
				temp = rd.gettemp();
			} else {
				return 0;
			}
			
		}else{
			temp = new byte[READBYTEMAX];
			// With a reader still pending, nothing is copied and 0 is returned.
			len = 0;
		}
	
		// Copies into readbuf starting at offsetsize, so readbuf needs room for offsetsize+len
		// bytes; a negative len from end of stream falls to the 0 branch.
		if(len>0){
			for(int i = offsetsize;i < (offsetsize+len);i++){
				readbuf[i]=temp[i-offsetsize];							//读取的数据存入返回数组中。
			}

			String readBytesStr = POSUSBAPI.bytesToHexString(temp, len);
			AppLog.data.info(LOG_TAG,"read:" + readBytesStr);
			AppLog.general.debug(LOG_TAG, "ReadBuffer out read_size:"+len);
			return len; //The real number of bytes read
		}else{
			AppLog.general.error(LOG_TAG, "ReadBuffer out read_size:0");
			return 0;
		}
	}

	@Override 
	public int WriteBuffer(byte[] writebuf,  int offsetsize, int writebytesnum, int write_timeout) {
		AppLog.general.debug(LOG_TAG, "WriteBuffer into! ");
		if(writebuf == null|| writebytesnum <= 0||offsetsize<0||mSerialport==null){
			AppLog.general.error(LOG_TAG, "WriteBuffer error 1 nBytesToWrite:" +writebytesnum +"OffsetSize:"+offsetsize);
			return 0;
		}
		long systime=System.currentTimeMillis()+write_timeout;	
		byte[] sendBuf = new byte[writebytesnum];
		Arrays.fill(sendBuf,(byte)(0x00));
		// Rejects a range that would run past writebuf before anything is sent.
		if ((offsetsize+writebytesnum) > writebuf.length){
			AppLog.general.error(LOG_TAG, "WriteBuffer error 3 ");
			return 0;
		}
		System.arraycopy(writebuf, offsetsize, sendBuf, 0, writebytesnum);

		// Payloads over WRITEBYTEMAX go out as full 4096-byte chunks and then a tail: 10000 bytes
		// gives writecnt 2 and remainder 1808. The deadline is checked only before each full
		// chunk, and a timeout or error there returns the bytes already sent, i*4096.
		if(writebytesnum>WRITEBYTEMAX){//一次写入大于4K的情况
			byte[] writebuft = new byte[WRITEBYTEMAX];
			Arrays.fill(writebuft,(byte)(0x00));
			int writecnt = writebytesnum/WRITEBYTEMAX;
			int remainder = writebytesnum%WRITEBYTEMAX;
			for (int i=0; i<writecnt; i++){
				if(System.currentTimeMillis()>systime){
					AppLog.general.error(LOG_TAG, "WriteBuffer error 4 ");
					return i*WRITEBYTEMAX;
				}
				System.arraycopy(sendBuf, i*WRITEBYTEMAX, writebuft,0, WRITEBYTEMAX);
				try {	
					mSerialport.getOutputStream().write(writebuft);
				} catch (IOException e) {
					AppLog.general.error(LOG_TAG, String.valueOf(e));
					return i*WRITEBYTEMAX;
				}
			}
			if (remainder != 0){
				byte[] remainder_buf = new byte[remainder];
				for (int j=0; j<remainder; j++){
					remainder_buf[j] = sendBuf[writecnt*WRITEBYTEMAX+j];
				}			
				try {	
					mSerialport.getOutputStream().write(remainder_buf);
				} catch (IOException e) {	
					AppLog.general.error(LOG_TAG, String.valueOf(e));
					return 0;
				}
			}
		} else{//一次写入数据小于4K的情况
			try {	
				mSerialport.getOutputStream().write(sendBuf);
			} catch (IOException e) {	
				AppLog.general.error(LOG_TAG, String.valueOf(e));
				return 0;
			}
		}
		return  writebytesnum;
	}


}
