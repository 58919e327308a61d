package com.velneria.timapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * TIMAPI java.util.logging logging handler that retains a certain number of
 * up-to-date log files and writes old logs into archives.
 * 
 */
@SuppressWarnings("UseCorrectlyTypedConstantsInspection")
public class FileRotationHandlerDeprecated extends Handler
{
	/** Directory containing log files. */
	private File logDirectory = null;

	/** Current logfile, or null if no current logfile: after a date change, when SecurityException, IOException, or close(). */
	private FileHandler logFile = null;
	
	/** Date of the current logfile, which may be different to the actual date. */
	private TimeDate logDate = null;
	
	/** Number of log files to retain. */
	private int retainFileCount = 7;

	/** Number of log files per archive. */
	private int fileCountPerArchive = 30;

	/** Number of log archives to retain. */
	private int retainArchiveCount = 3;

	/** String to print at the head of each new logfile. */
	private String newFileHeader = null;
	
	/** True if the new logfile header is to be printed, false otherwise. True for each new logfile (except after startup or close()), false after header printed. */
	private boolean doPrintHeader = false;

	/** SimpleDateFormat for formatting and parsing. */
	private final SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

	/** Prefix appended to the start of all log files before the date part. */
	private String logFilePrefix;

	/**
	 * Create a new instance of FileRotationHandlerDeprecated.
	 * 
	 * @param dirs Directory where log files reside, possibly null. If null the property "com.velneria.timapi.FileRotationHandler.directory" is used or the working directory if there is no property.
	 * @param _filePrefix Prefix appended to the start of all log files before the date part, possibly null. If null the property "com.velneria.timapi.FileRotationHandler.prefix" is used or "TimApi-" if there is no property.
	 * @param _logFormat Ignored. The property "com.velneria.timapi.FileRotationHandler.formatter" is used or {@link com.velneria.timapi.SimpleLineLogFormatter} if there is no property.
	 * @throws IOException Could not create the specified directory.
	 * @throws ClassNotFoundException Could not instantiate the specified formatter class.
	 */
	public FileRotationHandlerDeprecated(String dirs, String _filePrefix, Formatter _logFormat)
		throws IOException, ClassNotFoundException
	{
		// Settings come from LogManager properties read once here; later property changes do not
		// affect this instance, but the setters below can still change the counts.
		super();
		
		String value;
		final LogManager lm = LogManager.getLogManager();
		
		value = lm.getProperty("com.velneria.timapi.FileRotationHandler.level");
		if (value == null)
			setLevel(Level.ALL);
		else
			setLevel(Level.parse(value));
		
		if (_filePrefix == null)
			_filePrefix = lm.getProperty("com.velneria.timapi.FileRotationHandler.prefix");
		// A null prefix falls back to the property, then to "TimApi-". Every file-name filter and
		// date parse below depends on this prefix.
		this.logFilePrefix = _filePrefix == null ? "TimApi-" : _filePrefix;
		
		value = lm.getProperty("com.velneria.timapi.FileRotationHandler.retainFileCount");
		if (value == null)
			retainFileCount = 7;
		else
			retainFileCount = Math.max(Integer.parseInt(value), 1);

		// Set the formatter.
		value = lm.getProperty("com.velneria.timapi.FileRotationHandler.formatter");
		if (value == null)
			setFormatter(new SimpleLineLogFormatter());
		else
		{
			try
			{
				// The class named by the property must have a public no-argument constructor and
				// extend Formatter. Any failure is reported as ClassNotFoundException.
				setFormatter((Formatter)Class.forName(value).newInstance());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new ClassNotFoundException("Can not instanciate class " + value);
			}
		}
		
		// Create the directory.
		if (dirs == null)
			dirs = lm.getProperty("com.velneria.timapi.FileRotationHandler.directory");
		// With no argument and no property, logs go to the process working directory.
		if (dirs == null)
			dirs = System.getProperty("user.dir");
		logDirectory = new File(dirs);
		// An existing directory is accepted as is. Otherwise the whole path is created, and
		// failure aborts construction.
		if (!logDirectory.isDirectory() && !logDirectory.mkdirs())
			throw new IOException("Can not create directory '" + logDirectory + "'");
	}

	public FileRotationHandlerDeprecated() throws IOException, ClassNotFoundException
	{
		this(null, null, null);
	}
	
	/**
	 * Get the number of log files to retain.
	 * 
	 * @return Positive integer greater than or equal to 1.
	 */
	public synchronized int getRetainFileCount()
	{
		return retainFileCount;
	}

	/**
	 * Set the number of log files to retain.
	 * 
	 * @param count Positive integer greater than or equal to 1.
	 */
	public synchronized void setRetainFileCount(int count)
	{
		if (count < 1)
			throw new IllegalArgumentException("count is less than 1");

		retainFileCount = count;
	}

	/**
	 * Get the number of log files per archive.
	 * 
	 * @return Integer greater than or equal to 0: 0 means files will not be archived.
	 */
	public synchronized int getFileCountPerArchive()
	{
		return fileCountPerArchive;
	}

	/**
	 * Set the number of log files per archive.
	 * 
	 * @param count Integer greater than or equal  to 0: 0 means files will not be archived.
	 */
	public synchronized void setFileCountPerArchive(int count)
	{
		if (count < 0)
			throw new IllegalArgumentException();
		fileCountPerArchive = count;
	}

	/**
	 * Get the number of archives to retain.
	 * 
	 * @return Integer greater than or equal to 0: 0 means all archives will be deleted.
	 */
	public synchronized int getRetainArchiveCount()
	{
		return retainArchiveCount;
	}
	
	/**
	 * Set the number of archives to retain.
	 * 
	 * @param count Integer greater than or equal to 0: 0 means all archives will be deleted.
	 */
	public synchronized void setRetainArchiveCount(int count)
	{
		if (count < 0)
			throw new IllegalArgumentException();
		retainArchiveCount = count;
	}
	
	/**
	 * Get the header string to print at the head of each new file.
	 * 
	 * @return Header string, or null if a header is not to be printed.
	 */
	public synchronized String getNewFileHeader()
	{
		return newFileHeader;
	}

	/**
 	 * Set the header string to print at the head of each new file.
	 * 
	 * @param header Header string to print at the head of each new file, or null if a header is not to be printed.
	 */
	public synchronized void setNewFileHeader(final String header)
	{
		newFileHeader = header;
	}
	
	/**
	 * @see Handler#close()
	 */
	@Override
	public synchronized void close()
	{
		closeLogFile();
	}

	/**
	 * @see Handler#flush()
	 */
	@Override
	public synchronized void flush()
	{
		if (logFile != null)
			logFile.flush();
	}

	/**
	 * @see Handler#publish(LogRecord)
	 */
	@Override
	public synchronized void publish(final LogRecord r)
	{
		// Check whether it is a new day.
		if (logDate != null)
		{
			// Do a check of the date, and create a new file if the date has changed.
			final TimeDate now = new TimeDate();
			// Only the calendar day is compared, so the file rolls over at the first record after
			// midnight, not exactly at midnight.
			if (now.getYear() != logDate.getYear() || 
				now.getMonth() != logDate.getMonth() || 
				now.getDay() != logDate.getDay())
			{
				// The day's file is closed and the header flag is set, so the next open writes the
				// header at the top of the new day's file.
				closeLogFile();
				logDate = now;
				doPrintHeader = true;
			}
		}
		else
			logDate = new TimeDate();

		// Open the output.
		if (logFile == null)
		{
			try
			{
				// On failure the record is dropped and the error goes to stderr, because publish
				// must not throw to the logger.
				openLogFile();
			}
			catch (SecurityException | IOException e)
			{
				e.printStackTrace();
				closeLogFile();
				return;
			}
			// Rotation runs each time a file is opened, which is once per record, so every write
			// scans the directory.
			retainLogFiles();
		}

		// Write the record to the output, then close the file.
		logFile.publish(r);
		// The file is closed after each record so that it is released between writes and a new day
		// always starts a new file.
		closeLogFile();
	}
			
	/**
	 * Open the log file. Send the header if it is a new file.
	 * 
	 * @throws java.io.IOException
	 */
	protected void openLogFile() throws IOException
	{
		// Closing first keeps at most one FileHandler open. The name is prefix plus the day, for
		// example "TimApi-20240105.log".
		closeLogFile();

		// Create the file.
		final File f = new File(logDirectory, logFilePrefix + logDate.format("yyyyMMdd") + ".log");
		// Append mode keeps earlier records written to the same day's file.
		logFile = new FileHandler(f.getAbsolutePath(), true);
		// Settings are copied from this handler so that a record the outer handler accepts is
		// formatted the same way inside.
		logFile.setEncoding(getEncoding());
		logFile.setErrorManager(getErrorManager());
		logFile.setFilter(getFilter());
		logFile.setFormatter(getFormatter());
		logFile.setLevel(getLevel());

		// Send the header if it is a new file.
		if (doPrintHeader)
		{
			// The flag is cleared before publishing so the header is written only once per new
			// file. A null header still produces a record.
			doPrintHeader = false;
			logFile.publish(new LogRecord(Level.INFO, newFileHeader));
		}
	}
	
	/**
	 * Close the log file, which may be null, in which case we simply return.
	 */
	protected void closeLogFile()
	{
		if (logFile == null)
			return;
		// This tolerates repeated calls because logFile is set to null afterwards.
		logFile.flush();
		logFile.close();
		logFile = null;
	}

	/**
	 * Delete log files that are beyond the number of files to retain.
	 */
	protected void retainLogFiles()
	{
		// Get the list of log files.
		List<File> logfiles = new ArrayList<>(Arrays.asList(logDirectory.listFiles(
			new FilenameFilter()
			{
				@Override
				public boolean accept(File dir, String name)
				{
					// listFiles returns null if the directory is unreadable, and Arrays.asList
					// then throws NullPointerException.
					return name.startsWith(logFilePrefix) && name.endsWith(".log");
				}
			})));
		
		// Ignore filenames that do not have a valid date.
		List<File> remove = new ArrayList<>();
		for (File f : logfiles)
		{
			try
			{
				// A name only needs a prefix, a parseable yyyyMMdd part and a dot. Other files
				// that share the prefix stay untouched.
				extractDateFromFilename(f.getCanonicalPath());
			}
			catch (Exception e)
			{
				remove.add(f);
			}
		}
		logfiles.removeAll(remove);

		// Determine whether there are more logs to retain than exists.
		if (logfiles.size() <= retainFileCount)
			return;
		
		// Sort in order of newest date first.
		logfiles.sort(new Comparator<File>()
		{
			@Override
			public int compare(File a, File b)
			{
				try
				{
					String pathA = a.getCanonicalPath();
					String pathB = b.getCanonicalPath();
					Date dateA = extractDateFromFilename(pathA);
					Date dateB = extractDateFromFilename(pathB);
					// The arguments are reversed so that the newest date sorts first and index 0
					// is the most recent file.
					return dateB.compareTo(dateA);
				}
				catch (Exception e)
				{
					return 0;
				}
			}
		});
		
		// Retain the most recent filecount files, moving other older files to zip archive.
		for (int i = retainFileCount; i < logfiles.size(); i++)
		{
			try
			{				
				// A file is deleted only after it has been archived. Any failure stops the loop,
				// leaving the rest for the next rotation.
				archiveLogFile(logfiles.get(i));
				if (!logfiles.get(i).delete())
					throw new IOException(String.format("Failed deleting file '%s'", logfiles.get(i).getCanonicalFile()));
			}
			catch (Exception e)
			{
				break;
			}
		}
	}
	
	/**
	 * Move log files into an archive.
	 * 
	 * @param logfile Old log file to move into an archive.
	 * @throws IOException Failed creating or modifying an archive.
	 */
	protected void archiveLogFile(final File logfile)
		throws IOException
	{
		// Get a list of existing archives.
		List<File> archives = new ArrayList<>(Arrays.asList(logDirectory.listFiles(
			new FilenameFilter()
			{
				@Override
				public boolean accept(File dir, String name)
				{
					return name.startsWith(logFilePrefix) && name.endsWith(".zip");
				}
			})));

		// Remove all archives if the archive is disabled.
		if (fileCountPerArchive == 0 || retainArchiveCount == 0)
		{
			for (final File f : archives)
				f.delete();
			return;
		}

		// Arrange the archives into a newest first list.
		
		// Ignore filenames that do not have a valid date.
		List<File> remove = new ArrayList<>();
		for (File f : archives)
		{
			try
			{
				extractDateFromFilename(f.getCanonicalPath());
			}
			catch (Exception e)
			{
				remove.add(f);
			}
		}
		archives.removeAll(remove);
		
		archives.sort(new Comparator<File>()
		{
			@Override
			public int compare(File a, File b)
			{
				try
				{
					final String pathA = a.getCanonicalPath();
					final String pathB = b.getCanonicalPath();
					final Date dateA = extractDateFromFilename(pathA);
					final Date dateB = extractDateFromFilename(pathB);
					return dateB.compareTo(dateA);
				}
				catch (Exception e)
				{
					return 0;
				}
			}
		});
		
		// Need to pack the file into either a new archive, or else an existing one.
		
		// Create a temporary archive with all the old archive file, plus the specified file.
		final File tempnam = new File(logDirectory, "_timapilog.zip.temporary");
		// The temporary file has a fixed name in the log directory, so a leftover from an earlier
		// crash is removed first.
		if (tempnam.exists() && !tempnam.delete())
			throw new IOException(String.format("Can not delete file '%s'", "_timapilog.zip.temporary"));
		FileOutputStream out = null;
		ZipOutputStream zipout = null;
		try
		{
			out = new FileOutputStream(tempnam);
			zipout = new ZipOutputStream(out);
			// The archive is rebuilt into a new zip because the zip streams used here cannot
			// append to an existing zip.
			zipout.setLevel(Deflater.BEST_COMPRESSION);
			byte[] buf = new byte[1024];
			File lastArchive = null;
			boolean exists = false;
			
			// Pack all files from zero or one archive(s).
			if (!archives.isEmpty())
			{
				// Pick the newest archive to merge with the log file.
				lastArchive = archives.get(0);
				ZipFile zipfile = null;
				try
				{
					zipfile = new ZipFile(lastArchive);
					
					// Check for a new archive or an old archive.
					exists = zipfile.size() < fileCountPerArchive;
					
					// Copy the entries to the temporary zip file.
					if (exists)
					{
						Enumeration<? extends ZipEntry> zipEntities = zipfile.entries();
						while (zipEntities.hasMoreElements())
						{
							ZipEntry zipEntry = zipEntities.nextElement();
							// Reusing the source entry keeps its name and time stamp. The entry's
							// input stream is not closed here.
							zipout.putNextEntry(zipEntry);
							InputStream in = zipfile.getInputStream(zipEntry);
							for (; ; )
							{
								int len = in.read(buf, 0, buf.length);
								if (len == -1)
									break;
								zipout.write(buf, 0, len);
							}
							zipout.closeEntry();
						}
					}
					// This path closes the ZipFile only on IOException; other exceptions leave it
					// open.
					zipfile.close();
				}
				catch (IOException e)
				{
					if (zipfile != null)
						zipfile.close();
					throw e;
				}
			}
			
			// Add the log file to the temporary zip file.
			ZipEntry zipEntry = new ZipEntry(logfile.getName());
			// The entry keeps the log file's modification time, not the time of archiving.
			zipEntry.setTime(logfile.lastModified());
			zipout.putNextEntry(zipEntry);
			FileInputStream fin = new FileInputStream(logfile);
			for (; ; )
			{
				int len = fin.read(buf, 0, buf.length);
				if (len == -1)
					break;
				zipout.write(buf, 0, len);
			}
			fin.close();
			zipout.closeEntry();
			zipout.finish();
			zipout.close();
			// The stream is set to null so the finally block does not finish or close it a second
			// time.
			zipout = null;
			
			// Flush and close the temporary zip file.
			out.flush();
			out.close();
			out = null;
			
			// Replace the appropriate zip file with the log file.
			if (exists)
			{
				// The old archive is deleted before the rename because renameTo may fail if the
				// target exists.
				if (!lastArchive.delete())
					throw new IOException(String.format("Can not delete file '%s'", lastArchive.getCanonicalPath()));

				// The reused archive stays among the first retainArchiveCount entries, and older
				// ones beyond the limit are deleted.
				for (int i = retainArchiveCount; i < archives.size(); i++)
				{
					if (!archives.get(i).delete())
						throw new IOException(String.format("Can not delete file '%s'", archives.get(i).getCanonicalPath()));
				}
			}
			else
			{
				// One slot is kept free for the new archive. Example: with a limit of 3 and
				// archives A, B, C, C is deleted so that the result is the new archive plus A and
				// B.
				for (int i = retainArchiveCount - 1; i < archives.size(); i++)
				{
					if (!archives.get(i).delete())
						throw new IOException(String.format("Can not delete file '%s'", archives.get(i).getCanonicalPath()));
				}
				
				lastArchive = null;
			}
			// A new archive is named after the current log day, not after the archived file's
			// date. If an archive of that name already exists, the day after the newest archive
			// is used instead.
			File newArchive = new File(logDirectory, logFilePrefix + logDate.format("yyyyMMdd") + ".zip");
			if (lastArchive == null && newArchive.exists())
				newArchive = nextArchiveAfter(archives.get(0));
			if (!tempnam.renameTo(lastArchive == null ? newArchive : lastArchive))
				throw new IOException("Failed renaming log file");
		}
		catch (IOException e)
		{
			// More specific exceptions identified above.
			e.printStackTrace();
			throw e;
		}
		finally
		{
			if (zipout != null)
			{
				zipout.finish();
				zipout.close();
			}
			if (out != null)
			{
				out.flush();
				out.close();
			}
			// After a successful rename the temporary file no longer exists; otherwise a partial
			// archive is removed here.
			if (tempnam.exists())
				tempnam.delete();
		}
	}

	/**
	 * Get the archive file named after the day following the date of the given archive.
	 * 
	 * @param archive Archive whose name holds a valid date.
	 * @return Archive file for the following day.
	 * @throws IOException Unable to read the date of the archive.
	 */
	private File nextArchiveAfter(final File archive)
		throws IOException
	{
		final Calendar next = Calendar.getInstance();
		try
		{
			next.setTime(extractDateFromFilename(archive.getCanonicalPath()));
		}
		catch (ParseException e)
		{
			throw new IOException(e);
		}
		next.add(Calendar.DAY_OF_MONTH, 1);
		return new File(logDirectory, logFilePrefix + timeFormatter.format(next.getTime()) + ".zip");
	}

	/**
	 * Extract the date from the log filename.
	 * 
	 * @param path Canonical path of the file.
	 * @return Date extracted from the filename.
	 * @throws ParseException Unable to parse date; for example an invalid path.
	 */
	private Date extractDateFromFilename(final String path)
		throws ParseException
	{
		final File f = new File(path);
		// This assumes the name starts with the prefix; a shorter name throws
		// StringIndexOutOfBoundsException, which callers catch as Exception.
		final String filename = f.getName().substring(logFilePrefix.length());
		// The date part runs up to the first dot, so a prefix containing a dot breaks parsing.
		final String filedate = filename.substring(0, filename.indexOf('.'));
		// SimpleDateFormat is lenient by default and is not thread safe; callers here hold the
		// handler's lock.
		return timeFormatter.parse(filedate);
	}
}
