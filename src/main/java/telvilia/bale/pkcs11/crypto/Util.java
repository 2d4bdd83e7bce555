/*
 * Provides a process-wide logger plus string helpers used by the PKCS#11 crypto code.
 * ActivateForApp builds the shared Util instance, opens up to three log files and writes a start
 * banner to each. After that, Log, RunError and the level accessors all reach that instance
 * through Instance(). Log sends messages to the console and the primary file, RunError sends them
 * to stderr and the secondary file, and the tertiary file receives only the banner. The string
 * helpers (Pad, Substr, Replace, ToFileName and others) support this formatting, and the rolling
 * file names are built from them.
 */
package telvilia.bale.pkcs11.crypto;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import telvilia.bale.pkcs11.bridge.TokenException;
import telvilia.bale.pkcs11.bridge.TokenRuntimeException;


public class Util
{
	
	private static final boolean outEnabled = false;
	/**
	 * Shared formatter for timestamps; the static block turns it into the locale's short date
	 * pattern followed by "HH:mm:ss.SSS". Callers synchronize on it because SimpleDateFormat keeps
	 * mutable state between format calls.
	 */
	private static SimpleDateFormat dateFormat = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT);
	public static String CRLF = "\r\n";
	public static String TAB = "\t";
	PrintStream consoleOut = null;
	PrintStream consoleErr = null;
	/**
	 * Each writer has an enabled flag that is set only after the writer was opened, so the write
	 * methods test the flag rather than the writer reference.
	 */
	PrintWriter primaryWriter = null;
	PrintWriter secondaryWriter = null;
	PrintWriter tertiaryWriter = null;
	boolean primaryEnabled = false;
	boolean secondaryEnabled = false;
	boolean tertiaryEnabled = false;
	String appName = null;
	/**
	 * Messages are written only when their level is at least this value; it starts at
	 * LogRecord.OFF until ActivateForApp or SetLogLevel decodes a level string.
	 */
	int logLevel = LogRecord.OFF;
	protected static Util instance = null;

	static
	{
		dateFormat.setLenient(false);
		String f = dateFormat.toPattern();
		f = f + " " + "HH:mm:ss.SSS";
		dateFormat.applyPattern(f);
		CRLF = "\r\n";
	}

	/**
	 * Default instance created lazily by Instance(): it has console streams but no file writers,
	 * so logging reaches only the console.
	 */
	protected Util()
	{
		consoleOut = System.out;
		consoleErr = System.err;
	}

	private Util(String appName, String loglevel, String aPrimaryName, String aSecondaryName, String aTertiaryName, String aRollingInDays)
	{
		this();
		String primaryRollingName = "";
		String secondaryRollingName = "";
		String tertiaryRollingName = "";
		int rollingInDays = 0;
		try
		{
			// An unparsable or null day count leaves rollingInDays at 0, which selects the
			// overwrite mode below.
			rollingInDays = Integer.parseInt(aRollingInDays);
		}
		catch (Exception e1)
		{
		}
		boolean primaryAppends = false;
		boolean secondaryAppends = false;
		boolean tertiaryAppends = false;
		// A value of 0 truncates fixed ".log" files, -1 appends to them, and any other value
		// switches to timestamped files after old ones are purged.
		if (rollingInDays == 0)
		{
			primaryRollingName = aPrimaryName + ".log";
			secondaryRollingName = aSecondaryName + ".log";
			tertiaryRollingName = aTertiaryName + ".log";
		}
		else if (rollingInDays == -1)
		{
			primaryAppends = true;
			secondaryAppends = true;
			tertiaryAppends = true;

			primaryRollingName = aPrimaryName + ".log";
			secondaryRollingName = aSecondaryName + ".log";
			tertiaryRollingName = aTertiaryName + ".log";
		}
		else
		{
			// Rolling mode: remove log files older than the given number of days, then start timestamped files
			GregorianCalendar nowMinusRDays = new GregorianCalendar();
			nowMinusRDays.add(Calendar.DATE, -1 * rollingInDays);
			int deletedPriFiles = 0;

			File primaryNameFile = new File(aPrimaryName);
			File secondaryNameFile = new File(aSecondaryName);
			File tertiaryNameFile = new File(aTertiaryName);
			// Old files are searched only in the directory of the primary log, even when the
			// secondary or tertiary names point elsewhere.
			String logLocation = new File(aPrimaryName + ".log").getAbsoluteFile().getParent();
			File dirFile = new File(logLocation);
			String[] filesInDir = dirFile.list();
			for (int i = 0; filesInDir != null && i < filesInDir.length; i++)
			{
				File file = new File(logLocation, filesInDir[i]);
				GregorianCalendar fileDate = new GregorianCalendar();
				fileDate.setTime(new Date(file.lastModified()));
				// A file is deleted when its name starts with any of the three base names and it
				// was last modified before now minus rollingInDays days; with 7, anything older
				// than a week is removed.
				if ((file.getName().startsWith(primaryNameFile.getName()) ||
						 file.getName().startsWith(secondaryNameFile.getName()) ||
						 file.getName().startsWith(tertiaryNameFile.getName())) &&
						fileDate.getTime().before(nowMinusRDays.getTime()))
				{
					file.delete();
				}
			}
			SimpleDateFormat format = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT);
			format.applyPattern(new String("yyyy-MM-dd HH-mm-ss"));
			// The timestamp contains a space, so ToFileName turns "base" into a name such as
			// base_<date>_<time>.log with underscores instead of spaces, slashes or colons.
			String ts = ToFileName(format.format(new Date()));
			primaryRollingName = aPrimaryName + "_" + ts + ".log";
			secondaryRollingName = aSecondaryName + "_" + ts + ".log";
			tertiaryRollingName = aTertiaryName + "_" + ts + ".log";
		}
		this.appName = new String(appName);
		this.logLevel = LogRecord.DecodeLogLevelFromStringToInt(loglevel);

		if (!Empty(primaryRollingName))
		{
			try
			{
				File primFile = new File(primaryRollingName);
				{
					// Creates missing parent directories first, so FileWriter does not fail on a
					// fresh path; a failure here leaves primaryEnabled false and logging continues
					// without this file.
					EnsureFileCreation(primFile);
					// The second argument selects append mode (only for -1), and autoflush makes
					// each println reach the file right away.
					primaryWriter = new PrintWriter(new FileWriter(primaryRollingName, primaryAppends), true);
					primaryEnabled = true;
				}
			}
			catch (IOException ex)
			{
			}
			catch (SecurityException ex)
			{
			}
		}

		if (!Empty(secondaryRollingName))
		{
			try
			{
				File secondFile = new File(secondaryRollingName);
				{
					EnsureFileCreation(secondFile);
					secondaryWriter = new PrintWriter(new FileWriter(secondaryRollingName, secondaryAppends), true);
					secondaryEnabled = true;
				}
			}
			catch (IOException ex)
			{
			}
			catch (SecurityException ex)
			{
			}
		}

		if (!Empty(tertiaryRollingName))
		{
			try
			{
				File tertiaryFile = new File(tertiaryRollingName);
				{
					EnsureFileCreation(tertiaryFile);
					tertiaryWriter = new PrintWriter(new FileWriter(tertiaryRollingName, tertiaryAppends), true);
					tertiaryEnabled = true;
				}
			}
			catch (IOException ex)
			{
			}
			catch (SecurityException ex)
			{
			}
		}
	}

	/**
	 * Replaces any earlier instance after closing its writers, so repeated activation switches
	 * files without leaking handles; returns the start time printed in the banner.
	 */
	public static synchronized Date ActivateForApp(String appName, String loglevel, String aPrimaryName, String aSecondaryName, String aTertiaryName, String aRollingInDays)
	{
		Date startDate = new Date();
		if (instance != null)
		{
			instance.closeWriters();
		}
		instance = new Util(appName, loglevel, aPrimaryName, aSecondaryName, aTertiaryName, aRollingInDays);
		Util u = Util.Instance();
		// The banner is indented by 25 spaces and written to each file that opened.
		String str = Replicate(" ", 25) + "=== " + appName + " started at " + getFormattedDate(startDate) + " ===";
		if (u.primaryEnabled)
		{
			u.writePrimary(str);
		}
		if (u.tertiaryEnabled)
		{
			u.writeTertiary(str);
		}
		if (u.secondaryEnabled)
		{
			u.writeSecondary(str);
		}
		return startDate;
	}

	public static int getLogLevel()
	{
		Util u = Util.Instance();
		return u.logLevel;
	}

	/**
	 * The level change takes effect on the next Log call, because the check happens per message.
	 */
	public static void SetLogLevel(String loglevel)
	{
		Util u = Util.Instance();
		u.logLevel = LogRecord.DecodeLogLevelFromStringToInt(loglevel);
	}

	public static synchronized Util Instance()
	{
		if (instance == null)
		{
			instance = new Util();
		}
		return instance;
	}

	public static void Out(String msg)
	{
		if (!outEnabled)
		{
			return;
		}
	}

	/**
	 * The parameter name plus colon is padded or cut to 20 characters so values line up in
	 * columns, e.g. "slot:" becomes "slot:" followed by 15 spaces.
	 */
	public static void Out(String param, String value)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Pad(param + ":", 20));
		sb.append(" ");
		sb.append(value);
		Out(sb.toString());
	}

	public static int GetLogLevel()
	{
		return Util.Instance().logLevel;
	}

	public static void Log(String logData, int level)
	{
		Util u = Util.Instance();
		// The console copy is the bare message, while the primary file copy gets a timestamp and
		// the level name padded to 7 characters.
		if (level >= u.logLevel)
		{
			u.consoleOut.println(logData);
			StringBuffer b = new StringBuffer();
			b.append(timestamp());
			b.append(" ");
			b.append(Pad(LogRecord.DecodeLogLevelFromIntToString(level), 7));
			b.append(" ");
			b.append(logData);
			u.writePrimary(b.toString());
		}
	}

	public static void Log(String param, String value, int level)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Pad(param + ":", 20));
		sb.append(" ");
		sb.append(value);
		Log(sb.toString(), level);
	}

	public static PrintStream GetLogStream()
	{
		return Util.Instance().consoleOut;
	}

	/**
	 * The error goes to stderr untimestamped, to the secondary file with a timestamp, and then
	 * through Log at SEVERE, so it can appear up to four times.
	 */
	public static void RunError(String errData)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("RunError: ");
		sb.append(errData);
		Util.Instance().consoleErr.println(sb.toString());
		Util u = Util.Instance();
		if (u.secondaryEnabled)
		{
			StringBuffer sb2 = new StringBuffer();
			sb2.append(timestamp());
			sb2.append(" RunError: ");
			sb2.append(errData);
			u.writeSecondary(sb2.toString());
		}

		Log(errData, LogRecord.SEVERE);
	}

	/**
	 * Wraps the stack trace in start and end markers and logs it as one RunError message.
	 */
	public static void RunError(Throwable e)
	{

		StringBuffer sb = new StringBuffer();
		sb.append(" ---> Exception start");
		sb.append(CRLF);
		sb.append(" ");
		sb.append(GetStackTrace(e));
		sb.append(CRLF);
		sb.append(" ---> Exception end");
		RunError(sb.toString());
	}

	public static void RunError(String text, Throwable e)
	{

		RunError(text);
		RunError(e);
	}

	public static void RunError(String param, String value, Throwable e)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Pad(param + ":", 20));
		sb.append(" ");
		sb.append(value);
		RunError(sb.toString());
		RunError(e);
	}

	private synchronized void writePrimary(String s)
	{
		if (primaryEnabled)
		{
			primaryWriter.println(s);
		}
	}

	private synchronized void writeSecondary(String s)
	{
		if (secondaryEnabled)
		{
			secondaryWriter.println(s);
		}
	}

	/**
	 * Flags are cleared before closing, so any later write call skips the closed writers instead
	 * of printing to them.
	 */
	private synchronized void closeWriters()
	{
		primaryEnabled = false;
		secondaryEnabled = false;
		tertiaryEnabled = false;
		if (primaryWriter != null)
		{
			primaryWriter.close();
		}
		if (secondaryWriter != null)
		{
			secondaryWriter.close();
		}
		if (tertiaryWriter != null)
		{
			tertiaryWriter.close();
		}
	}

	private synchronized void writeTertiary(String s)
	{
		if (tertiaryEnabled)
		{
			tertiaryWriter.println(s);
		}
	}

	private static String timestamp()
	{
		synchronized (dateFormat)
		{
			return dateFormat.format(new Date());
		}
	}

	public static String getFormattedDate(Date date)
	{
		synchronized (dateFormat)
		{
			return dateFormat.format(date);
		}
	}




	/**
	 * Appends size fill characters and then truncates to size, so the result is always exactly
	 * size long: Pad("ab", 4, '.') gives "ab.." and Pad("abcdef", 4, '.') gives "abcd".
	 */
	public static String Pad(String str, int size, char c)
	{
		StringBuffer sb = new StringBuffer(str);
		for (int i = 0; i < size; i++)
		{
			sb.append(c);
		}
		sb.setLength(size);
		return sb.toString();
	}

	public static String Pad(String str, int size)
	{
		return Pad(str, size, ' ');
	}

	public static String GetStackTrace(Throwable T)
	{
		StringBuffer sBuf = new StringBuffer();
		// For the token exception types, the wrapped exception's message (or its toString when the
		// message is null) and its full trace come first, then the wrapper's own trace.
		if (T instanceof telvilia.bale.pkcs11.bridge.TokenException || T instanceof telvilia.bale.pkcs11.bridge.TokenRuntimeException)
		{
			StringBuffer sb = new StringBuffer();
			Exception origExc = null;
			if (T instanceof telvilia.bale.pkcs11.bridge.TokenException)
			{
				origExc = ( (telvilia.bale.pkcs11.bridge.TokenException)T).getOriginalException();
			}
			else if (T instanceof telvilia.bale.pkcs11.bridge.TokenRuntimeException)
			{
				origExc = ( (telvilia.bale.pkcs11.bridge.TokenRuntimeException)T).getOriginalException();
			}
			// Prepend the wrapped exception's message and trace
			if (origExc != null)
			{
				if (origExc.getMessage() != null)
				{
					sb.append(origExc.getMessage());
				}
				else
				{
					sb.append(origExc.toString());
				}
				sBuf.append(sb);
				sBuf.append(CRLF);
				sBuf.append(GetStackTrace(origExc));

				sBuf.append(CRLF);

			}
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		// Autoflush matters here: printStackTrace prints with println, so the bytes reach bos
		// before bos.toString() reads them.
		PrintWriter pw = new PrintWriter(dos, true);

		T.printStackTrace(pw);
		sBuf.append(bos.toString());
		pw.close();
		return sBuf.toString();
	}

	public static String Replicate(String pattern, int _times)
	{
		StringBuffer sBuf = new StringBuffer();
		for (int i = 0; i < _times; i++)
		{
			sBuf.append(pattern);
		}
		return sBuf.toString();
	}

	/**
	 * Repeats pattern once per character of t, e.g. Replicate("-", "abc") gives "---".
	 */
	public static String Replicate(String pattern, String t)
	{
		return Replicate(pattern, t.length());
	}

	// Substring with a 1-based start position; out-of-range bounds are clamped
	public static String Substr(String source, int where, int count)
	{
		String value = new String();
		int sourceLen = source.length();
		if (sourceLen == 0)
		{
			return value;
		}
		// Converts to 0-based bounds and clamps the end to the length: Substr("hello", 2, 3) gives
		// startIndex 1 and endIndex 4, which is "ell".
		int startIndex = where - 1;
		int endIndex = startIndex + count;
		// A start past the end gives the empty string instead of an exception.
		if (where > sourceLen)
		{
			return value;
		}
		if (endIndex > sourceLen)
		{
			endIndex = sourceLen;
		}
		if (startIndex < 0)
		{
			startIndex = 0;
		}

		value = source.substring(startIndex, endIndex);

		return value;
	}

	public static String Substr(String source, int where)
	{
		// Passing the full length as count takes everything from where to the end, since endIndex
		// is clamped.
		return Substr(source, where, source.length());
	}

	public static boolean Empty(String s)
	{
		if (s == null)
		{
			return true;
		}
		else if (s.length() == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static boolean Empty(StringBuffer s)
	{
		if (s == null)
		{
			return true;
		}
		else if (s.length() == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static boolean EnsureFileCreation(File fileToCreate) throws java.io.IOException
	{
		File dirOfFile = fileToCreate.getParentFile();
		if (dirOfFile != null)
		{
			dirOfFile.mkdirs();
		}
		// Returns false when the file already exists; the constructor ignores this and opens it
		// anyway.
		return fileToCreate.createNewFile();
	}

	public static String Replace(String aSource, String aSeekString, String aReplacementString)
	{
		String retval = new String(aSource);
		// An empty needle would match at every position, so it returns the source unchanged.
		if (Empty(aSource) || Empty(aSeekString))
		{
			return retval;
		}

		int indexOfNeedle = -1;

		int neddleLen = aSeekString.length();
		int startPos = 0;
		int replLen = aReplacementString.length();

		boolean succeeded = false;
		while (!succeeded)
		{
			indexOfNeedle = retval.indexOf(aSeekString, startPos);
			if (indexOfNeedle >= 0)
			{
				// Substr is 1-based, so pre is retval[0..indexOfNeedle) and post starts just after
				// the needle; for "a b" with needle " " this gives "a" and "b".
				String pre = Substr(retval, 1, indexOfNeedle);
				String post = Substr(retval, indexOfNeedle + 1 + neddleLen);
				retval = pre + aReplacementString + post;
				// The search resumes after the inserted replacement, so a replacement that
				// contains the needle is not matched again and the loop ends.
				startPos = indexOfNeedle + replLen;
			}
			else
			{
				succeeded = true;
			}
		}

		return retval;
	}

	/**
	 * Strips Hungarian accents and maps space, slash and colon to underscore, which keeps a
	 * formatted date usable in a file name.
	 */
	public static String ToFileName(String s)
	{
		s = ToNonAccent(s);
		s = Replace(s, " ", "_");
		s = Replace(s, "/", "_");
		s = Replace(s, ":", "_");
		return s;
	}

	public static String ToNonAccent(String s)
	{
		s = Replace(s, "á", "a");
		s = Replace(s, "Á", "A");

		s = Replace(s, "é", "e");
		s = Replace(s, "É", "E");

		s = Replace(s, "í", "i");
		s = Replace(s, "Í", "I");

		s = Replace(s, "ó", "o");
		s = Replace(s, "Ó", "O");

		s = Replace(s, "ö", "o");
		s = Replace(s, "Ö", "O");

		s = Replace(s, "ő", "o");
		s = Replace(s, "Ő", "O");

		s = Replace(s, "ú", "u");
		s = Replace(s, "Ú", "U");

		s = Replace(s, "ü", "u");
		s = Replace(s, "Ü", "U");

		s = Replace(s, "ű", "u");
		s = Replace(s, "Ű", "U");
		return s;
	}

	// Replaces control characters with spaces and cuts the string at the first NUL
	public static String FixString(String s)
	{
		if (s == null)
		{
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			char c = chars[i];
			// Characters below space become spaces and the first NUL ends the result: "a\tb\0c"
			// gives "a b".
			if (c >= ' ')
			{
				sb.append(c);
			}
			else
			{
				if (c == '\0')
				{
					break;
				}
				sb.append(' ');
			}
		}
		return sb.toString();
	}

	public static String ReplaceKeyWithValue(String source, String key, String value)
	{
		String result = source;
		int pos = 0;
		// An empty key returns the source unchanged, and pos moves past the inserted value so it
		// is not rescanned; "x%k%y" with key "%k%" and value "1" gives "x1y".
		while (key.length() > 0 && (pos = result.indexOf(key, pos)) >= 0)
		{
			result = result.substring(0, pos) + value + result.substring(pos + key.length());
			pos += value.length();
		}
		return result;
	}


}
