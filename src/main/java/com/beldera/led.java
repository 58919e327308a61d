/*
 * Declares the Java side of a native library: the static initializer loads "ledplayer7" when the
 * class is first initialized, and every other member is a static native entry point with no Java
 * body. Judging by the signatures, CreateProgram is the only call that returns a long handle, and
 * AddProgram, DeleteProgram, the Add*Area calls and NetWorkSend take that handle as their first
 * argument. Most of the remaining calls take an IP string and return an int.
 * RegisterLedServerCallback hands a ledCallBack object to the native side.
 */
package com.beldera;

public class led {
    static {
        // The static block runs before any native method can be called. If the library cannot be
        // found, System.loadLibrary throws UnsatisfiedLinkError, the class fails to initialize and
        // no method here is usable.
        System.loadLibrary("ledplayer7"); // 加载共享库
    }

	 /**
	  * This is the only method that returns a long. Keep the returned value and pass it as the
	  * handle argument of the program, area and send calls below.
	  */
	 public native static long CreateProgram(int windowshowtype ,int width, int height, int color, int screentype) ;
	 public native static int  AddProgram(long handle, int zindex, int breplay, int AVfirst) ;
	 public native static void DeleteProgram(long handle) ;
	 /**
	  * Takes the handle and a rectangle given as x, y, w and h. The text and file calls below then
	  * address content by handle plus programno and areano.
	  */
	 public native static int  AddImageTextArea(long handle, int x, int y, int w, int h,int overalltype, int borderlen, int backgroundtype) ;
	 public native static int  AddSinglelineTextToImageTextArea(long handle, int programno, int areano, int addtype, String text, String fontfacename, int fontheight, int color, int bold, int italic, int underline, int effecttype, int effectspeed, int efffectstaytime);
	 public native static int  AddStaticTextToImageTextArea(long handle, int programno, int areano, int addtype, String text, String fontfacename, int fontheight, int color, int bold, int italic, int underline, int effecttype, int effectspeed, int efffectstaytime);
     public native static int  AddMultiLineTextToImageTextArea(long handle, int programno, int areano, int addtype, String text, String fontfacename, int fontheight, int color, int bold, int italic, int underline, int horizontalalign, int verticalalign, int effecttype, int effectspeed, int efffectstaytime);
	 public native static int  AddFileToImageTextArea(long handle, int programno, int areano, String filepath, int effecttype, int effectspeed, int efffectstaytime);
	 /**
	  * The time and clock areas take their rectangle directly, together with the handle, programno
	  * and areano.
	  */
	 public native static int  AddTimeArea(long handle, int programno, int areano, int x, int y, int w, int h, String fontfacename, int fontheight, int color, int bold, int italic, int underline, int alignment, int multiline, int linespacing, String customtext, int customcolor, int showdate, int dateformat, int datecolor, int showweek, int weekformat, int weekcolor, int showtime, int timeformat, int timecolor);
	 public native static int  AddDigitalClockArea (long handle, int programno, int areano, int x, int y, int w, int h, String fontfacename, int fontheight, int bold, int italic, int underline, int timediff, int alignment, int multiline, int linespacing, int showdate, int dateformat, int datecolor, int showweek, int weekformat, int weekcolor, int showtime, int timeformat, int timecolor, int hourformat, int secondcolor);
	 public native static int  AddNeiMaArea(long handle, int programno, int areano, int x, int y, int w, int h, String text, int fontheight, int color, int effecttype, int effectspeed, int efffectstaytime);
	 
	 public native static int  AddVoiceArea (long handle, int programno, int areano, String text, int playcount, int mode);
     /**
      * Pairs a target IP string with a handle from CreateProgram.
      */
     public native static int  NetWorkSend (String ip, long handle);	 
     public native static void InitLedType (int type);
	 public native static int  PowerOnOff (String ip, int type) ;
	 public native static int  SetBasicInfo(String ip, int type, int width, int height, int color) ;
	 public native static int  TimePowerOnOff(String ip, int htype, int mtype, int htype1, int mtype1) ;
	 public native static int  AdjustTime(String ip) ;
	 public native static int  TestOnline(String ip) ;
	 public native static int  SetBrightness(String ip,  int type) ;
	 public native static int  LedTest(String ip, int type) ;
	 public native static int  LedShudownServer() ;
	 public native static int  LedInitServer(int port) ;
	 /**
	  * Takes an int of the kind the other calls return and yields a String for it.
	  */
	 public native static String GetErrorCodeInfo(int errorcode) ;	 
	 public native static int  SetOEDA(String ip, int lan, int type) ;	 
	 /**
	  * The native side receives an implementation of ledCallBack, whose LedServerCallback method
	  * it can invoke.
	  */
	 public static native void RegisterLedServerCallback(ledCallBack callback);
}
