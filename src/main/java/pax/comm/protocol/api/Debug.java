/*
 * Static logger for the protocol code. Each call forwards to the Android log only when the
 * configured level names that severity or is ALL. Every call also hands the line, as TAG:msg, to
 * FileLogger together with the enableWriteLog flag.
 */
package pax.comm.protocol.api;

import android.util.Log;

public class Debug {
	static private EDebugLevel level = EDebugLevel.DEBUG_LEVEL_NONE;
	static private boolean enableWriteLog;

	private Debug() {
	}

	/**
	 * Also calls FileLogger.deleteOldLogs each time the level is set.
	 */
	public static void setDebugLevel(EDebugLevel lv) {
		level = lv;

		pax.comm.protocol.logging.FileLogger.deleteOldLogs();
	}

	public enum EDebugLevel {
		DEBUG_LEVEL_NONE,
		DEBUG_LEVEL_ALL,
		DEBUG_LEVEL_D,
		DEBUG_LEVEL_W,
		DEBUG_LEVEL_I,
		DEBUG_LEVEL_E
	}

	/**
	 * Levels match exactly rather than acting as a threshold: DEBUG_LEVEL_W shows warnings only,
	 * not errors.
	 */
	static void debug(final String TAG, final String msg) {
		if (level == EDebugLevel.DEBUG_LEVEL_D
			|| level == EDebugLevel.DEBUG_LEVEL_ALL) {
			Log.d(TAG, msg);
		}

		pax.comm.protocol.logging.FileLogger.enqueueLine(TAG + ":" + msg, enableWriteLog);
	}

	static void warn(final String TAG, final String msg) {
		if (level == EDebugLevel.DEBUG_LEVEL_W
			|| level == EDebugLevel.DEBUG_LEVEL_ALL) {
			Log.w(TAG, msg);
		}

		pax.comm.protocol.logging.FileLogger.enqueueLine(TAG + ":" + msg, enableWriteLog);
	}

	static void info(final String TAG, final String msg) {
		if (level == EDebugLevel.DEBUG_LEVEL_I
			|| level == EDebugLevel.DEBUG_LEVEL_ALL) {
			Log.i(TAG, msg);
		}

		pax.comm.protocol.logging.FileLogger.enqueueLine(TAG + ":" + msg, enableWriteLog);
	}

	static void error(final String TAG, final String msg) {
		if (level == EDebugLevel.DEBUG_LEVEL_E
			|| level == EDebugLevel.DEBUG_LEVEL_ALL) {
			Log.e(TAG, msg);
		}

		pax.comm.protocol.logging.FileLogger.enqueueLine(TAG + ":" + msg, enableWriteLog);
	}

	public static void setEnableWriteLog(boolean val) {
		enableWriteLog = val;
	}
}
