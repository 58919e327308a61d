package com.velneria.timapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Implementation of the {@link java.util.logging.Handler} class that outputs log
 * messages to rotated log files.
 * <p>
 * This handler writes the log records produced by the application to a log file.
 * The name of the log file contains the current date, so a new file is started
 * every day. Old log files are archived into ZIP files in the background.
 * <p>
 * The following logging properties may be set:
 * <ul>
 * <li>com.velneria.timapi.FileRotationHandler.level</li>
 * <li>com.velneria.timapi.FileRotationHandler.directory</li>
 * <li>com.velneria.timapi.FileRotationHandler.prefix</li>
 * <li>com.velneria.timapi.FileRotationHandler.retainFileCount</li>
 * <li>com.velneria.timapi.FileRotationHandler.formatter</li>
 * </ul>
 * <p>
 * The implementation of this log file is adopted from
 * {@link java.util.logging.FileHandler}.
 * <P>
 * This class is thread safe.
 */
public class FileRotationHandler extends Handler {
	// ----------- Static members -----------
	// single background thread running the retain log files logic
	private static ScheduledExecutorService schedulerRetain = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r);
		t.setDaemon(true);
		return t;
	});

	// ----------- Instance members -----------
	// base log directory
	private File logDirectory = null;
	// current log file
	private FileHandler logFile = null;
	// date on which the current log file will be closed automatically
	private TimeDate logDate = null;
	// maximum number of log files to retain
	private int retainFileCount = 7;
	// maximum number of log files to group to an level 2 archive
	private int fileCountPerArchive = 30;
	// maximum number of level2 archive files to retain
	private int retainArchiveCount = 3;
	// log file's prefix
	private String logFilePrefix;
	// string with new file text
	private String newFileHeader = null;
	// flag for printing the header info
	private boolean doPrintHeader = false;

	/**
	 * Create a new log file handler writing to a log file with the specified
	 * directory and prefix.
	 * <p>
	 * Example usage:
	 *
	 * <pre>
	 * Logger rootLogger = Logger.getLogger(&quot;com.velneria.timapi&quot;);
	 * rootLogger.setUseParentHandlers(false); // avoid duplicate logs on parent loggers
	 * FileRotationHandler rotatingHandler = new FileRotationHandler(null, &quot;TimApi-&quot;, null);
	 * rotatingHandler.setNewFileHeader(System.getProperty(&quot;line.separator&quot;) + &quot;New FileHandler (my text here)&quot;
	 * 		+ System.getProperty(&quot;line.separator&quot;));
	 * rotatingHandler.setFileCountPerArchive(9);
	 * rotatingHandler.setRetainArchiveCount(1);
	 * rootLogger.addHandler(rotatingHandler);
	 *
	 * rootLogger.info(&quot;Logger get info&quot;);
	 * </pre>
	 *
	 * @param logDirectoryParam
	 *            Optional path of the logging directory where log files are
	 *            created. If set to null, the logging property
	 *            <i>com.velneria.timapi.FileRotationHandler.directory</i> is used.
	 *            If that has not been set either, the current directory is
	 *            used.
	 * @param logFilePrefixParam
	 *            Optional name of the log file's prefix which will be
	 *            concatenated with the current date and the file suffix. If
	 *            set to null, the logging property
	 *            <i>com.velneria.timapi.FileRotationHandler.prefix</i> is used. If
	 *            that has not been set either, "TimApi-" is used. The format
	 *            of the log file is: "&lt;logFilePrefixParam&gt;YYYYMMDD.log".
	 * @param formatter
	 *            Not used. The formatter is taken from the logging property
	 *            <i>com.velneria.timapi.FileRotationHandler.formatter</i>, or
	 *            {@link SimpleLineLogFormatter} if that has not been set.
	 * @exception IOException
	 *                In case log directory could not be created
	 * @exception ClassNotFoundException
	 * 				  Could not find the specified formatter
	 */
	public FileRotationHandler(String logDirectoryParam, String logFilePrefixParam, Formatter formatter)
			throws IOException, ClassNotFoundException {
		super();

		// snapshot synchronized
		LogManager manager = LogManager.getLogManager();

		// set default level
		String ll = manager.getProperty(FileRotationHandler.class.getName() + ".level");
		if (ll == null) {
			setLevel(Level.ALL);
		} else {
			setLevel(Level.parse(ll));
		}

		// set default lfp
		String lpf = logFilePrefixParam;
		if (lpf == null) {
			lpf = manager.getProperty(FileRotationHandler.class.getName() + ".prefix");
		}
		if (lpf == null) {
			lpf = "TimApi-";
		}
		logFilePrefix = lpf;

		// get amount of log files to retain
		String rfc = manager.getProperty(FileRotationHandler.class.getName() + ".retainFileCount");
		if (rfc == null) {
			retainFileCount = 7;
		} else {
			// Values below 1 are raised to 1 so at least today's file is always kept; a non-number
			// throws NumberFormatException from the constructor.
			retainFileCount = Math.max(Integer.parseInt(rfc), 1);
		}

		// get formatter or default simple text formatter
		String rf = manager.getProperty(FileRotationHandler.class.getName() + ".formatter");
		if (rf == null) {
			setFormatter(new SimpleLineLogFormatter());
		} else {
			try {
				@SuppressWarnings("unchecked")
				Class<Formatter> formatterclazz = (Class<Formatter>) Class.forName(rf);
				Constructor<Formatter> constructorFormatter = formatterclazz.getDeclaredConstructor();
				Formatter formatterInstance = constructorFormatter.newInstance();
				setFormatter(formatterInstance);
			} catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException
					| InstantiationException | NoSuchMethodException | SecurityException
					| InvocationTargetException e) {
				// Any reflection failure, including a class that is not a Formatter, is reported
				// as ClassNotFoundException.
				System.err.println(Arrays.toString(e.getStackTrace()));
				throw new ClassNotFoundException("Can not instantiate class " + rf);
			}
		}

		// get log directory
		String ld = logDirectoryParam;
		if (ld == null) {
			ld = manager.getProperty(FileRotationHandler.class.getName() + ".directory");
		}
		if (ld == null) {
			// Relative paths from the parameter or property are resolved against the working
			// directory by File.
			ld = System.getProperty("user.dir");
		}
		logDirectory = new File(ld);
		// mkdirs also fails if the path exists as a regular file, giving the IOException.
		if (!logDirectory.isDirectory()) {
			// create directory
			if (!logDirectory.mkdirs()) {
				throw new IOException("Can not create directory '" + logDirectory + "'");
			}
		}
	}

	/**
	 * Create a new log file handler writing to the default log file
	 *
	 * @exception IOException
	 * 				 In case log directory could not be created
	 * @exception ClassNotFoundException
	 * 				Could not find the specified formatter
	 */
	public FileRotationHandler() throws IOException, ClassNotFoundException {
		this(null, null, null);
	}

	/**
	 * Gets the currently configured value which defines the number of retained
	 * log files.
	 *
	 * @return the currently configured value which defines the number of
	 *         retained log files.
	 */
	public synchronized int getRetainFileCount() {
		return retainFileCount;
	}

	/**
	 * Sets the maximum number of retained log files.
	 * <p>
	 * Older log files exceeding this count are archived.<br>
	 * This and the "retainArchiveCount" property can be used together to
	 * archive old log files.
	 *
	 * @param retainFileCount
	 *            New value for the maximum number of log files. The value
	 *            cannot be less than 1. The default value is 7.
	 *
	 * @see #FileRotationHandler()
	 * @see #setFileCountPerArchive(int)
	 */
	public synchronized void setRetainFileCount(int retainFileCount) {
		if (retainFileCount < 1) {
			throw new IllegalArgumentException("count is less than 1");
		}
		this.retainFileCount = retainFileCount;
	}

	/**
	 * Gets the maximum number of single log files which will be grouped to an
	 * level 2 archive zip file.
	 * <p>
	 * If this value or the retainArchiveCount is 0, no archive is created and
	 * existing archive files are deleted.
	 *
	 * @return Maximum number of log files grouped to a level 2 archive zip file.
	 * @see #FileRotationHandler()
	 * @see #setRetainArchiveCount(int)
	 */
	public synchronized int getFileCountPerArchive() {
		return fileCountPerArchive;
	}

	/**
	 * Sets the maximum number of single log files which will be grouped to an
	 * level 2 archive zip file. Default 30, if not configured.
	 *
	 * @param fileCountPerArchiveParam
	 *            Maximum filenumbers grouped to a level 2 archive zip file.
	 * @see #getFileCountPerArchive()
	 * @see #FileRotationHandler()
	 * @see #setRetainArchiveCount(int)
	 */
	public synchronized void setFileCountPerArchive(int fileCountPerArchiveParam) {
		if (fileCountPerArchiveParam < 0) {
			throw new IllegalArgumentException();
		}
		fileCountPerArchive = fileCountPerArchiveParam;
	}

	/**
	 * Gets the currently configured value which defines the number of retained
	 * level 2 archives.
	 *
	 * @return Currently configured value which defines the number of retained
	 *         level 2 archives. 0 for no filesystem archiving.
	 * @see #getFileCountPerArchive()
	 * @see #FileRotationHandler()
	 * @see #setRetainArchiveCount(int)
	 * @see #setFileCountPerArchive(int)
	 */
	public synchronized int getRetainArchiveCount() {
		return retainArchiveCount;
	}

	/**
	 * Sets the maximum number of retention of level 2 archive files.
	 * <p>
	 * This and the "fileCountPerArchive" property can be used together to
	 * archive old log files.<br>
	 * If you set the retainArchiveCount to 0, no filesystem archive is kept.
	 *
	 * @param retainArchiveCountParam
	 *            New value for retention of level 2 archives. Default value is
	 *            3 if not configured, 0 is allowed.
	 *
	 * @see #FileRotationHandler()
	 * @see #getFileCountPerArchive()
	 * @see #setRetainArchiveCount(int)
	 */
	public synchronized void setRetainArchiveCount(int retainArchiveCountParam) {
		if (retainArchiveCountParam < 0) {
			throw new IllegalArgumentException();
		}
		retainArchiveCount = retainArchiveCountParam;
	}

	/**
	 * Gets a new currently configured header string.
	 *
	 * @return New header string, may be null if reset.
	 */
	public synchronized String getNewFileHeader() {
		return newFileHeader;
	}

	/**
	 * Sets new file text typically used to display a header.
	 * <p>
	 * A typical value for this would be:
	 *
	 * <pre>
	 * String newFileHeaderString = System.getProperty(&quot;line.separator&quot;) + &quot;Session starts&quot;
	 * 		+ System.getProperty(&quot;line.separator&quot;);
	 * </pre>
	 *
	 * @param newFileHeader
	 *            New header string, use null, if no header is needed.
	 */
	public synchronized void setNewFileHeader(String newFileHeader) {
		this.newFileHeader = newFileHeader;
	}

	/**
	 * Close all files.
	 */
	@Override
	public synchronized void close() {
		closeLogFile();
	}

	/**
	 * Flush any buffered output.
	 */
	@Override
	public synchronized void flush() {
		if (logFile != null) {
			logFile.flush();
		}
	}

	/**
	 * Publishes the record with the handler's formatter to the log file.
	 * <p>
	 * If the log date has changed, a new log file will be opened.
	 * <p>
	 * Each call creates a new {@link FileHandler} in the "append-mode", writes
	 * the record and closes it again.
	 *
	 * @param record
	 *            Record which will be publish to the file
	 */
	@Override
	public synchronized void publish(LogRecord record) {
		if (logDate == null) {
			// create date instance
			logDate = new TimeDate();
		} else {
			// check date change
			TimeDate cj = new TimeDate();
			// Only the calendar day is compared, so a change of hour or minute within the same day
			// keeps writing to the same file.
			if (cj.getYear() != logDate.getYear() || cj.getMonth() != logDate.getMonth()
					|| cj.getDay() != logDate.getDay()) {
				closeLogFile();

				logDate = cj;

				// the header will be printed in
				// the next openLogFile() call
				doPrintHeader = true;
			}
		}
		if (logFile == null) {
			// open initially or new file
			try {
				openLogFile();
			} catch (SecurityException | IOException e) {
				e.printStackTrace();
				// On a failed open the record is dropped, and logFile stays null so the next
				// publish tries to open the file again.
				closeLogFile();
				return;
			}
			// archive old log files in the background
			retainLogFiles();
		}
		// Each record opens, writes and closes the file, so it is never held open between calls
		// and every record reaches disk before publish returns.
		logFile.publish(record);
		closeLogFile();
	}

	/**
	 * Open the new log file for output. Sets the filename according to current
	 * date using the format:
	 * <p>
	 * [logFilePrefix][year][month][day].log
	 * <p>
	 * A {@link FileHandler} is created which appends to existing log files and
	 * this {@link FileRotationHandler}'s settings will be copied to the new
	 * {@link FileHandler} object.
	 */
	protected void openLogFile() throws IOException {
		closeLogFile();
		File lf = new File(logDirectory, logFilePrefix + logDate.format("yyyyMMdd") + ".log");
		// Append mode, so reopening on every record keeps the earlier content of the same day's
		// file.
		FileHandler fhp = new FileHandler(lf.getAbsolutePath(), true);
		logFile = fhp;
		// Copying the handler's settings keeps encoding, filter, formatter and level the same on
		// every reopened FileHandler.
		fhp.setEncoding(getEncoding());
		fhp.setErrorManager(getErrorManager());
		fhp.setFilter(getFilter());
		fhp.setFormatter(getFormatter());
		fhp.setLevel(getLevel());

		if (doPrintHeader) {
			doPrintHeader = false;
			// The header is logged as an INFO record through the copied formatter and level, so a
			// level above INFO or a filter can suppress it.
			logFile.publish(new LogRecord(Level.INFO, newFileHeader));
		}
	}

	/** Close the current log file */
	protected void closeLogFile() {
		if (logFile == null)
			return;
		logFile.flush();
		logFile.close();
		logFile = null;
	}

	/**
	 * Schedules the archiving of old log files exceeding retainFileCount.
	 * <p>
	 * The rotation is simply done by an Runnable instance submitted by the
	 * scheduler while all runs are done by a single Background Thread.
	 * <p>
	 * Access protection: all outer calls must be synchronized on this.<br>
	 */

	protected void retainLogFiles() {
		// The task receives the current settings by value, so setter calls made after scheduling
		// do not affect a run that is already queued.
		schedulerRetain.schedule(
				new RetainLogFiles(logDirectory, logFilePrefix, logDate, retainFileCount,
						fileCountPerArchive, retainArchiveCount), 0, TimeUnit.SECONDS);
	}

	// Synchronizes on RETAIN_LOCK so only one log rotation runs at a time.
	private static class RetainLogFiles implements Runnable {

		// lock for retaining log files
		private static final Object RETAIN_LOCK = new Object();

		// base log directory
		private final File logDirectory;
		// log file's prefix
		private final String logFilePrefix;
		// date on which the current log file will be closed
		// automatically
		private final TimeDate logDate;
		// number of log files to retain
		private final int retainFileCount;
		// number of log files to group as an level 2 archiv
		private final int fileCountPerArchive;
		// number of zip archives to retain
		private final int retainArchiveCount;

		/**
		 * @param logDirectory
		 *            base log directory
		 * @param logFilePrefix
		 *            log file's prefix
		 * @param logDate
		 *            date on which this task is executed
		 * @param retainFileCount
		 *            number of log files to retain
		 * @param fileCountPerArchive
		 *            number of log files to group as an level 2 archiv
		 * @param retainArchiveCount
		 *            number of zip archives to retain
		 */
		public RetainLogFiles(File logDirectory, String logFilePrefix, TimeDate logDate,
				int retainFileCount, int fileCountPerArchive, int retainArchiveCount) {
			this.logDirectory = logDirectory;
			this.logFilePrefix = logFilePrefix;
			this.logDate = logDate;
			this.retainFileCount = retainFileCount;
			this.fileCountPerArchive = fileCountPerArchive;
			this.retainArchiveCount = retainArchiveCount;
		}

		@Override
		public void run() {
			// allow just one FileRotationHandler to retain the
			// file system at a time (e.g. there are multiple Loggers configured) !
			synchronized (RETAIN_LOCK) {
				// The lock is static, so handlers with different directories or prefixes also run
				// their retention one after another.
				retainLogFiles();
			}
		}

		/**
		 * This retention procedure ensures that log files exceeding
		 * retainFileCount are archived (or deleted if empty).
		 * <p>
		 * A file is eligible if it matches the following pattern:
		 * <p>
		 * [logFilePrefix]*.log
		 * <p>
		 * e. g.: TimApi-20020825.log<br>
		 * <br>
		 * The files are sorted by creation time, oldest first.
		 * <p>
		 * Access protection: all outer calls must be synchronized on this.<br>
		 */

		protected void retainLogFiles() {
			// files which are eligible for deletion
			File[] files = logDirectory.listFiles((dir, name) -> {
				// Any file starting with the prefix and ending in .log matches, not only dated
				// names, and the file being written today counts towards the total too.
				if (name.startsWith(logFilePrefix) && name.endsWith(".log")) {
					return true;
				}
				return false;
			});

			if (files == null || files.length == 0) {
				// log directory is empty
				return;
			}

			// Example: with retainFileCount 7 and 10 matching files, the 3 oldest are handled and
			// the 7 newest stay.
			if (files.length <= retainFileCount) {
				// files can be retained
				return;
			}

			// oldest first
			Arrays.sort(files, (f1, f2) -> {
				int ret;
				try {
					ret = Files.readAttributes(f1.toPath(), BasicFileAttributes.class).creationTime()
							.compareTo(
									Files.readAttributes(f2.toPath(), BasicFileAttributes.class).creationTime());
				} catch (IOException e) {
					// A file that vanishes or cannot be read during sorting aborts the whole sort,
					// and with it this run.
					throw new RuntimeException(e);
				}
				if (ret == 0) {
					// Equal creation times fall back to name order, which for dated names is also
					// day order.
					ret = f1.getName().compareTo(f2.getName());
				}
				return ret;
			});

			// retain at most the newest retainFileCount files
			for (int i = 0; i < files.length - retainFileCount; i++) {
				// Empty log files are deleted instead of being archived.
				if (!deleteIfEmptyLogFile(files[i])) {
					try {
						archiveLogFile(files[i]);
						// The log file is removed only after its archive is renamed into place, so
						// a failure before that leaves the log file where it was.
						if (!files[i].delete()) {
							System.err.println("Could not delete log file after archiving: "
									+ files[i].getAbsolutePath());
						}
					} catch (IOException e) {
						// stop archiving on the first failure
						return;
					}
				}
			}
		}

		/**
		 * This method archives an already rotated logfile into a zip archive.
		 *
		 * @param logFile
		 *            log file to archive
		 * @throws IOException
		 */
		protected void archiveLogFile(File logFile) throws IOException {
			// files which are eligible for zipping
			File[] zipfiles = logDirectory.listFiles((dir, name) -> {
				// Archives are matched by prefix only, so any .zip with that prefix counts towards
				// retainArchiveCount.
				if (name.startsWith(logFilePrefix) && name.endsWith(".zip")) {
					return true;
				}
				return false;
			});

			//
			// clean up the overall amount of archive files
			if (zipfiles == null) {
				// log directory is empty
				zipfiles = new File[0];
			}

			// delete 0 bytes zip files
			for (File zf : zipfiles) {
				if (zf.length() == 0) {
					System.out.println("Delete empty File: " + zf.getName());
					zf.delete(); // ignore failures
				}
			}

			// With archiving disabled every matching archive is deleted, and because the method
			// returns without an exception, the caller then deletes the log file without archiving
			// it.
			if (fileCountPerArchive == 0 || retainArchiveCount == 0) {
				// archiving disabled
				for (File zf : zipfiles) {
					zf.delete(); // Ignore failures
				}
				return;
			}

			// newest first
			Arrays.sort(zipfiles, (f1, f2) -> {
				int ret;
				try {
					ret = Files.readAttributes(f2.toPath(), BasicFileAttributes.class).creationTime()
							.compareTo(
									Files.readAttributes(f1.toPath(), BasicFileAttributes.class).creationTime());
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				if (ret == 0) {
					ret = f2.getName().compareTo(f1.getName());
				}
				return ret;
			});

			// begin rotation procedure here:
			File zipTempFile = new File(logDirectory, "_timapi__log.zip.temporary");
			if (zipTempFile.exists()) {
				zipTempFile.delete();
			}

			FileOutputStream zipOutputStream = null;
			ZipOutputStream zip = null;
			try {
				zipOutputStream = new FileOutputStream(zipTempFile);
				zip = new ZipOutputStream(zipOutputStream);
				zip.setLevel(Deflater.BEST_COMPRESSION);

				// single reusable buffer
				byte[] buf = new byte[16384];

				// try to find a zip file to store the logFile into
				// we keep the newest if it can accept another logFile
				// if not, we continue as if no zip file was found at all.
				boolean copyOldZipFile = false;

				// newest zip file fits if it contains less than fileCountPerArchive
				File oldZip = null;
				if (zipfiles.length > 0) {
					oldZip = zipfiles[0];
					ZipFile oldZipInputFile = null;
					try {
						oldZipInputFile = new ZipFile(oldZip);
						// The newest archive is reused only while it holds fewer than
						// fileCountPerArchive entries; example: with 30, an archive holding 29
						// takes one more, one holding 30 starts a new archive.
						copyOldZipFile = oldZipInputFile.size() < fileCountPerArchive;
						// copy the compressed bits from old to temporary
						if (copyOldZipFile) {
							Enumeration<? extends ZipEntry> zippedEntries = oldZipInputFile.entries();
							while (zippedEntries.hasMoreElements()) {
								ZipEntry entryValue = zippedEntries.nextElement();
								// A fresh entry is created so the data is compressed again at the
								// new level instead of reusing the old compressed size fields.
								ZipEntry storeOld = new ZipEntry(entryValue.getName());
								storeOld.setTime(entryValue.getTime());
								zip.putNextEntry(storeOld);
								// let the copy routine compress the entries too

								try (InputStream fis = oldZipInputFile.getInputStream(entryValue)) {
									int bytesRead;
									while ((bytesRead = fis.read(buf, 0, buf.length)) != -1) {
										zip.write(buf, 0, bytesRead);
									}
								}
								zip.closeEntry();
							}
						}
					} catch (IOException e) {
						System.err.println(Arrays.toString(e.getStackTrace()));
						System.err.println(e.getLocalizedMessage());
						throw e;
					} finally {
						if (oldZipInputFile != null) {
							oldZipInputFile.close();
						}
					}
				} // if zipfiles.length

				// store current logFile into the new zipTempFile
				BasicFileAttributes attrs = null;
				ZipEntry storeOldFile = null;
				attrs = Files.readAttributes(logFile.toPath(), BasicFileAttributes.class);
				storeOldFile = new ZipEntry(logFile.getName());
				// persist the same attributes
				storeOldFile.setCreationTime(attrs.creationTime());
				storeOldFile.setLastModifiedTime(attrs.lastModifiedTime());
				storeOldFile.setLastAccessTime(attrs.lastAccessTime());
				zip.putNextEntry(storeOldFile);
				// let the copy routine compress the entries too
				try (FileInputStream fis = new FileInputStream(logFile)) {
					int bytesRead;
					while ((bytesRead = fis.read(buf, 0, buf.length)) != -1) {
						zip.write(buf, 0, bytesRead);
					}
				}
				zip.closeEntry();
				// force the data to get out to disk
				zip.finish();
				zip.close();
				zip = null;
				zipOutputStream.flush();
				zipOutputStream.close();
				zipOutputStream = null;

				// index of the first archive to delete
				int firstToDelete;
				// When the old archive was copied, the temporary file later replaces it under
				// its name.
				if (copyOldZipFile && oldZip != null) {
					// temp file will be renamed to the old zip file name
					// Example: with retainArchiveCount 3 and a reused archive, indices 3 and up
					// are deleted, keeping 3 archives.
					firstToDelete = retainArchiveCount;
				} else {
					// a new archive is added, so keep one old archive less
					firstToDelete = retainArchiveCount - 1;
					oldZip = null;
				}
				for (int i = firstToDelete; i < zipfiles.length; i++) {
					if (zipfiles[i].delete()) {
						// Deleted entries are set to null so the number search below ignores them;
						// files that could not be deleted still count.
						zipfiles[i] = null;
					}
				}
				// The name uses the date of the day that triggered this run, not the date of the
				// archived log, with the next free number for that date; example: with
				// TimApi-20240105_2.zip present the result ends in _3.zip.
				String fileDateName = generateNewZipFilename(zipfiles, logFilePrefix,
						logDate.format("yyyyMMdd"));

				String newNameArchiveZip = fileDateName;

				// If the rename fails, the finally block removes the temporary copy, and the old
				// archive and the log file stay in place.
				Files.move(zipTempFile.toPath(),
						(oldZip != null ? oldZip : new File(logDirectory, newNameArchiveZip)).toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				System.out.println(Arrays.toString(e.getStackTrace()));
				System.out.println(e.getLocalizedMessage());
				throw e;
			} finally {
				if (zip != null) {
					zip.finish();
					zip.close();
				}
				if (zipOutputStream != null) {
					zipOutputStream.flush();
					zipOutputStream.close();
				}
				// Removes a half-written temporary file after any failure; after a successful
				// rename it no longer exists.
				if (zipTempFile.exists()) {
					// remove temporary file
					// if something unexpected happened
					zipTempFile.delete();
				}
			}

		}

		/**
		 * Generates a new ZIP archive filename.
		 *
		 * @param files
		 *            existing files and the maximum found pattern is increased
		 * @param logFileStartPattern
		 *            prefix of the zip file
		 * @param logFileMedianPattern
		 *            starts with date format YYYYMMdd
		 * @return <i>&lt;logFileStartPattern&gt;YYYYMMdd_&lt;new
		 *         number&gt;.zip</i> if there is at least one matching zip file in
		 *         the log directory <i>&lt;logFileStartPattern&gt;YYYYMMdd_1.zip</i>
		 *         if the log directory is empty or has no matching archive
		 *         files
		 */
		private static String generateNewZipFilename(File[] files, String logFileStartPattern,
				String logFileMedianPattern) {
			return logFileStartPattern + logFileMedianPattern + "_"
					+ (findHighestPostfixNumber(files, logFileStartPattern, logFileMedianPattern) + 1) + ".zip";
		} // generateNewZipFilename

		/**
		 * Finds the highest postfix number of the zip files matching
		 * &lt;logFileStartPattern&gt;&lt;logFileMedianPattern&gt;_&lt;number&gt;.zip<br>
		 * Example for the name: "log-20020307_2.zip"
		 *
		 * @param files
		 *            listfiles() result, null entries are skipped
		 * @param logFileStartPattern
		 *            prefix of the zip file
		 * @param logFileMedianPattern
		 *            starts with date format YYYYMMdd
		 * @return highest postfix number, 0 if none was found
		 */
		private static int findHighestPostfixNumber(File[] files, String logFileStartPattern,
				String logFileMedianPattern) {
			int ret = 0;

			// The prefix is quoted because it can hold regex characters; the date part is only
			// digits and needs no quoting.
			Pattern pat = Pattern.compile(Pattern.quote(logFileStartPattern) + logFileMedianPattern + "_(\\d+)\\.zip");
			for (File file : files) {
				if (file == null) {
					continue;
				}
				Matcher m = pat.matcher(file.getName());
				if (m.matches()) {
					int postfixNumber = 0;
					try {
						// Digit runs too long for an int throw NumberFormatException and are
						// skipped.
						postfixNumber = Integer.parseInt(m.group(1));
					} catch (NumberFormatException e) {
						continue;
					}
					if (postfixNumber > ret) {
						ret = postfixNumber;
					}
				}
			}
			return ret;
		}

		/**
		 * Deletes a file if it is an empty file.
		 *
		 * @param file
		 *            current log file
		 * @return true if the log file was empty
		 */
		private boolean deleteIfEmptyLogFile(File file) {
			if (file.length() == 0) {
				if (!file.delete()) {
					System.err.println("Could not delete empty log file: " + file.getAbsolutePath());
				}
				return true;
			} else {
				return false;
			}
		}

	} // innerclass RetainLogFiles
} // class FileRotationHandler
