/*
 * Writes log entries to two files in a background thread, keeping one backup per file when a file
 * grows too large. onLogEvent starts the thread lazily once a path is set, then sends each entry
 * to the utilities file if its tag contains "PCLUTIL" and to the service file otherwise. The
 * thread opens both files in append mode, then once a second flushes each file under its own lock
 * and rotates it once it exceeds MAX_FILE_LENGTH. Writers are shared between the caller and the
 * thread, and entries are dropped while a writer is null. remove() interrupts the thread, whose
 * finally block closes both files.
 */
package com.alnolix.pclutilities;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Log listener writing pclUtilities and pclService logs into files on the device,
 * using a background thread that flushes them and rotates them when they grow too large.
 */
class ThreadFilePclLogListener extends FilePclLogListener {
	private static final String TAG = "PCLFileLog";

	private static final String PCL_UTIL_FILE_NAME = "PclUtilitiesLog.txt";
	private static final String PCL_UTIL_FILE_NAME_0 = "PclUtilitiesLog0.txt";

	private LogFileThread mThread = null;
	/**
	 * Set by the caller and read by the thread when it starts, so it is held in an
	 * AtomicReference.
	 */
	private AtomicReference< String > mPath = new AtomicReference<>( null );
	/**
	 * Static, so it is shared by all instances; once it reaches 10, onLogEvent starts no more
	 * threads.
	 */
	private static int mFailCount = 0;

	@NonNull
	@Override
	ThreadFilePclLogListener setPath( @NonNull String path ) {
		mPath.set( path );
		return this;
	}

	@Override
	public void onLogEvent( @NonNull PclLog.Log log ) throws InterruptedException {
		// mFailCount counts threads that ended on an IOException and goes back to 0 after any loop
		// pass that completes, so ten failed starts in a row stop file logging.
		if( !mRemoved.get() && mPath.get() != null && mFailCount < 10 ) {
			if( mThread == null || !mThread.isAlive() ) {

				Log.v( TAG, "start LogFileThread" );

				mThread = new LogFileThread();
				mThread.start();

				// Gives the new thread a moment to open its writers; an entry that arrives before
				// then is dropped by the null checks in the write methods.
				Thread.currentThread().sleep( 10 );
			}
			// For example, UsbError's tag "PCLUTIL_2.24.03-UsbError" goes to the utilities file.
			if( log.getTag().contains( "PCLUTIL" ) ) {
				mThread.writePclUtilitiesFile( log.toString() );
			}
			else {
				mThread.writePclServiceFile( log.toString() );
			}
		}
	}

	@Override
	void remove() {
		super.remove();
		if( mThread != null ) {
			// The interrupt ends the thread's one-second sleep with InterruptedException, so its
			// finally block flushes and closes both writers.
			mThread.interrupt();
			mThread = null;
		}
	}

	class LogFileThread extends Thread {
		private FileWriter mPclServiceFileWriter = null;
		private FileWriter mPclUtilitiesFileWriter = null;
		/**
		 * Each file has its own lock, so writing to one file never waits on the other file's flush
		 * or rotation.
		 */
		final private Object mPclServiceLock = new Object();
		final private Object mPclUtilitiesLock = new Object();

		@Override
		public void run() {
			try {
				String path = mPath.get();
				File pclUtilitiesFile = new File( path, PCL_UTIL_FILE_NAME );
				if( !pclUtilitiesFile.exists() ) {
					pclUtilitiesFile.createNewFile();
				}
				// Append mode keeps earlier content when a new thread reopens the file after a
				// restart.
				mPclUtilitiesFileWriter = new FileWriter( pclUtilitiesFile, true );
				File pclServiceFile = new File( path, FILE_NAME );
				if( !pclServiceFile.exists() ) {
					pclServiceFile.createNewFile();
				}
				mPclServiceFileWriter = new FileWriter( pclServiceFile, true );
				while( !mRemoved.get() ) {
					// sleep 1s
					this.sleep( 1000 );
					synchronized( mPclServiceLock ) {
						mPclServiceFileWriter.flush();
						// The size is checked after the flush, so it counts every entry written so
						// far.
						if( pclServiceFile.length() > MAX_FILE_LENGTH ) {
							mPclServiceFileWriter.close();
							// If the rename fails, the same file comes back, and opening it
							// without append starts it over empty.
							pclServiceFile = changeLogFile( pclServiceFile, FILE_NAME, FILE_NAME_0 );
							mPclServiceFileWriter = new FileWriter( pclServiceFile );
						}
					}
					synchronized( mPclUtilitiesLock ) {
						mPclUtilitiesFileWriter.flush();
						if( pclUtilitiesFile.length() > MAX_FILE_LENGTH ) {
							mPclUtilitiesFileWriter.close();
							pclUtilitiesFile = changeLogFile( pclUtilitiesFile, PCL_UTIL_FILE_NAME, PCL_UTIL_FILE_NAME_0 );
							mPclUtilitiesFileWriter = new FileWriter( pclUtilitiesFile );
						}
					}
					// A completed pass resets the failure count, so only back-to-back failures
					// reach the limit.
					mFailCount = 0;
				}
			}
			catch( InterruptedException | IOException catchedException ) {
				// log it
				Log.i( TAG, Log.getStackTraceString( catchedException ).replace( "Exception", " - Internal:" ) );

				// reset interruption state
				if( catchedException instanceof InterruptedException ) {
					// Restores the interrupt flag cleared by the exception; the thread then closes
					// its files and ends.
					Thread.currentThread().interrupt();
				}
				else {
					mFailCount++;
					try {
						// The thread stays alive during this pause, so onLogEvent cannot start a
						// new one for at least a second after a failure.
						this.sleep( 1000 );
					}
					catch( InterruptedException e ) {
						Log.w( TAG, Log.getStackTraceString( e ) );
					}
				}
			}
			finally {
				synchronized( mPclServiceLock ) {
					if( mPclServiceFileWriter != null ) {
						try {
							mPclServiceFileWriter.flush();
							mPclServiceFileWriter.close();
						}
						catch( IOException e ) {
							Log.w( TAG, Log.getStackTraceString( e ) );
						}
						finally {
							// Nulling the writer makes later write calls skip this file instead of
							// writing to a closed stream.
							mPclServiceFileWriter = null;
						}
					}
				}
				synchronized( mPclUtilitiesLock ) {
					if( mPclUtilitiesFileWriter != null ) {
						try {
							mPclUtilitiesFileWriter.flush();
							mPclUtilitiesFileWriter.close();
						}
						catch( IOException e ) {
							Log.w( TAG, Log.getStackTraceString( e ) );
						}
						finally {
							mPclUtilitiesFileWriter = null;
						}
					}
				}
			}
		}

		void writePclUtilitiesFile( @NonNull String trace ) {
			synchronized( mPclUtilitiesLock ) {
				if( mPclUtilitiesFileWriter != null ) {
					try {
						mPclUtilitiesFileWriter.write( trace );
						mPclUtilitiesFileWriter.write( "\r\n" );
					}
					catch( IOException e ) {
						Log.w( TAG, Log.getStackTraceString( e ) );
					}
				}
			}
		}

		void writePclServiceFile( @NonNull String trace ) {
			synchronized( mPclServiceLock ) {
				if( mPclServiceFileWriter != null ) {
					try {
						mPclServiceFileWriter.write( trace );
						mPclServiceFileWriter.write( "\r\n" );
					}
					catch( IOException e ) {
						Log.w( TAG, Log.getStackTraceString( e ) );
					}
				}
			}
		}

		/**
		 * Renames the current log file to the backup name and creates a new empty file
		 * with the current name. Returns the given file unchanged if the rename fails.
		 */
		@NonNull
		File changeLogFile( @NonNull File pFile, @NonNull String pOldName, @NonNull String pNewName ) {
			try {
				// Here pNewName is the backup name, for example "PclUtilitiesLog0.txt", and
				// pOldName is the live name, "PclUtilitiesLog.txt".
				File oldFile = new File( pFile.getParent(), pNewName );
				// delete pcl_0
				oldFile.delete();
				if( pFile.renameTo( oldFile ) ) {
					File file = new File( pFile.getParent(), pOldName );
					// Recreates the live file empty so the caller can open a fresh writer on it.
					file.createNewFile();
					return file;
				}
				else {
					return pFile;
				}
			}
			catch( IOException e ) {
				Log.w( TAG, Log.getStackTraceString( e ) );
				return pFile;
			}
		}
	}
}
