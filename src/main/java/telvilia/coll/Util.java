/*
 * Provides process-wide logging through one shared Util instance that the static methods fetch
 * with Instance(), which creates a console-only default on first use. ActivateForApp builds an
 * instance that opens up to three files (normal, error and debug output) named by the logcycle
 * rule, while ActivateForAppWithLog4j stores a log4j Logger instead; each replaces the shared
 * instance for all later calls. Log filters by level and writes to the console stream and normal
 * file, or maps the level to a log4j method, and Out writes only while Properties.isUnderDevelop()
 * holds. RunError writes to the error stream and error file, then calls Log at SEVERE. The sender
 * overloads add a padded prefix and delegate to the plain forms, and PassivateForApp writes a
 * closing banner and closes the files.
 */
package telvilia.coll;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

import telvilia.ext.LogRecord;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

/**
 * This class holds several methods for logging support.
 * It works either with its own "standard" log files or with log4j.
 * "Out" methods are used during the development phase, mainly for debugging;
 * they only write while the application is under development.
 * In case of a log4j configuration, they will output using a debug level.
 * "Log" methods are the regular methods used for logging, they will output using
 * a certain level.
 * In case of a standard log configuration, the level will be filtered by the log level
 * of the application and then will go to the log file; for a log4j configuration, the
 * level is mapped to a log4j level.
 * The "RunError" methods also write to the separate error log file.
 */

public class Util {
    /**
     * Shared timestamp formatter for every log line; it starts from a locale short-date instance
     * and gets its real pattern in the static block, and because SimpleDateFormat is not
     * thread-safe every use locks on it.
     */
    private static SimpleDateFormat LONG_DATETIME_FORMATTER = (SimpleDateFormat)SimpleDateFormat.getDateInstance(DateFormat.SHORT);
    static
    {
        LONG_DATETIME_FORMATTER.setLenient(false);
        // Pattern is year.month.day, then hours:minutes:seconds.milliseconds on a 24-hour clock;
        // setLenient(false) only affects parsing, which this class never does.
        String mask = new String("yyyy.MM.dd HH:mm:ss.SSS");
        LONG_DATETIME_FORMATTER.applyPattern(mask);
    }

    // Configuration items
    PrintStream Log = null;
    /**
     * The no-argument constructor sets the console streams to System.out and System.err, while the
     * log4j constructor leaves both null.
     */
    PrintStream Err = null;
    /**
     * Writers for the normal, error and debug files; each Has flag is set only after its writer
     * opened, and every write checks the flag rather than the writer.
     */
    PrintWriter PWLog = null;
    PrintWriter PWErr = null;
    PrintWriter PWOut = null;
    boolean HasPWLog = false;
    boolean HasPWErr = false;
    boolean HasPWOut = false;
    String AppName = null;
	/**
	 * Log emits a message only when its level is at least this value; 100000 stays in force until
	 * a configuration decodes a level string.
	 */
	int LogLevel = 100000;

    /**
     * Singleton.
     */
    protected static Util util;

    /**
     * When non-null, Log and Out send messages to this object as a log4j Logger; a failed cast
     * there is swallowed.
     */
    protected Object LoggerObject;

    /**
     * Protected constructor.
     */
    protected Util ()
    {
        Log = System.out;
        Err = System.err;
        // Keeps Err usable for RunError when System.err is unset.
        if(Err == null) Err = System.out;
    }

    /**
     * Constructor.
     * @param normallogfilename base name of the log file where the class will write its logs
     * @param errorlogfilename base name of the log file where the class will write its error logs
     * @param outlogfilename base name of the log file where the class will write its debug output
     * @param logcycle "day" for daily files, 0 for a new file, -1 for appending, or the number of days to keep
     */
    private Util (String appname, String loglevel, String normallogfilename, String errorlogfilename, String outlogfilename, String logcycle)
    {
        // Chains to the console defaults so Log and Err are set even if every file fails to open.
        this ();
        int logcyclevalue = 0;
        try 
        {
    		// A non-numeric logcycle leaves the value 0, so any such text other than "day" takes
    		// the plain overwrite branch.
    		try { logcyclevalue = Integer.parseInt(logcycle); } catch (Exception e){}
    		boolean normallogappend = false;
    		boolean errorlogappend = false;
    		boolean outlogappend = false;
    		
	    	// Checked first because "day" fails to parse and would otherwise count as 0; daily
	    	// files append, so restarts on the same day add to one base_date.log file.
	    	if ("day".equals(logcycle))
	        {
	            normallogappend = true;
	            errorlogappend = true;
	            outlogappend = true;
		        SimpleDateFormat formatter = (SimpleDateFormat)SimpleDateFormat.getDateInstance(DateFormat.SHORT);
		        String mask = new String("yyyy-MM-dd");
		        formatter.applyPattern(mask);
		        String pattern = formatter.format(new Date());
		        pattern = UTIL_Text.ToFileName(pattern);
		        normallogfilename = new StringBuffer().append(normallogfilename).append("_").append(pattern).append(".log").toString();
		        errorlogfilename = new StringBuffer().append(errorlogfilename).append("_").append(pattern).append(".log").toString();
		        outlogfilename = new StringBuffer().append(outlogfilename).append("_").append(pattern).append(".log").toString();
	        }
	    	else if (logcyclevalue == 0)
	        {
		        // Value 0 means fixed names, recreated rather than appended on each activation.
		        normallogfilename = new StringBuffer().append(normallogfilename).append(".log").toString();
		        errorlogfilename = new StringBuffer().append(errorlogfilename).append(".log").toString();
		        outlogfilename = new StringBuffer().append(outlogfilename).append(".log").toString();
	        }
	        else if (logcyclevalue == -1)
	        {
	            // Value -1 means the same fixed names, opened in append mode.
	            normallogappend = true;
	            errorlogappend = true;
	            outlogappend = true;
		        normallogfilename = new StringBuffer().append(normallogfilename).append(".log").toString();
		        errorlogfilename = new StringBuffer().append(errorlogfilename).append(".log").toString();
		        outlogfilename = new StringBuffer().append(outlogfilename).append(".log").toString();
	        }
	        else
	        {
		        // incremental logs
		        // delete the older ones and use a new timestamped name
		        try 
		        {
		        	// The cut-off is now minus logcyclevalue days; for example, logcycle "7"
		        	// deletes matching files last modified more than seven days ago.
		        	GregorianCalendar thedate = new GregorianCalendar();
		        	thedate.add(GregorianCalendar.DATE, -1 * logcyclevalue);
		        	int ii = 0;
			        // normal files
		    		File nf = new File(normallogfilename);
		    		File ef = new File(errorlogfilename);
		    		File of = new File(outlogfilename);
		        	// now we can scan directory for the files
		            File file = new File(new StringBuffer().append(normallogfilename).append(".log").toString());
		    		// Only the directory of the normal log is listed, and its files are matched by
		    		// name prefix against the three base names, so a base of app also matches
		    		// app2.log.
		    		String foldername = file.getAbsoluteFile().getParent();
		    		File folder = new File(foldername);
		    		int nn = 0;
		    		String[] list  = folder.list();
		    		// folder.list() returns null when the path is not a readable directory; nn
		    		// stays 0 and nothing is deleted.
		    		if (list != null) nn = list.length;
		    		for (ii=0; ii < nn; ii++)
		    		{
		    			file = new File(foldername, list[ii]);
		    			GregorianCalendar filedate = new GregorianCalendar();
	    				filedate.setTime(new Date(file.lastModified()));
		    			if ((file.getName().startsWith(nf.getName())) 
		    					|| (file.getName().startsWith(ef.getName()))
		    					|| (file.getName().startsWith(of.getName())))
		    			{
			    			if (filedate.getTime().before(thedate.getTime()))
			    			{
			    				file.delete();
			    			}
		    			}
		    		}
		    		
			        // Each activation gets fresh files named base_timestamp.log with the time to
			        // the second, opened without append; a failure anywhere in this branch is
			        // swallowed and leaves the bare base names without the .log suffix.
			        SimpleDateFormat formatter = (SimpleDateFormat)SimpleDateFormat.getDateInstance(DateFormat.SHORT);
			        String mask = new String("yyyy-MM-dd HH-mm-ss");
			        formatter.applyPattern(mask);
			        String pattern = formatter.format(new Date());
			        pattern = UTIL_Text.ToFileName(pattern);
			        normallogfilename = new StringBuffer().append(normallogfilename).append("_").append(pattern).append(".log").toString();
			        errorlogfilename = new StringBuffer().append(errorlogfilename).append("_").append(pattern).append(".log").toString();
			        outlogfilename = new StringBuffer().append(outlogfilename).append("_").append(pattern).append(".log").toString();
		        }
		        catch (Throwable t)
		        {
		        }
    		}	            
            // A null appname throws here and lands in the outer catch, so LogLevel keeps 100000
            // and no file is opened.
            AppName = new String(appname);

            // Log compares each message level against this decoded threshold.
            LogLevel = LogRecord.DecodeLogLevelFromStringToInt(loglevel);
    		
            // An empty name skips that file and leaves its Has flag false, so writes to it are
            // skipped.
            if(!UTIL_.Empty(normallogfilename))
            {
                // Log file
                try
                {
                	// The writer autoflushes on each println, so lines reach the file without a
                	// close; an IO or security failure leaves only this file off.
                	UTIL_.EnsureFileCreation(new File(normallogfilename));
                    PWLog = new PrintWriter (new FileWriter (normallogfilename, normallogappend), true);
                    HasPWLog = true;
                }
                catch(IOException ioe)
                {
                }
                catch(SecurityException se)
                {
                }
            }
            if(!UTIL_.Empty(errorlogfilename))
            {
                // Error log file
                try
                {
                	// Same pattern as the normal log; a failure on one file does not stop the
                	// others from opening.
                	UTIL_.EnsureFileCreation(new File(errorlogfilename));
                    PWErr = new PrintWriter (new FileWriter (errorlogfilename, errorlogappend), true);
                    HasPWErr = true;
                }
                catch(IOException ioe)
                {
                }
                catch(SecurityException se)
                {
                }
            }
            if(!UTIL_.Empty(outlogfilename))
            {
                // Out log file
                try
                {
                	UTIL_.EnsureFileCreation(new File(outlogfilename));
                    PWOut = new PrintWriter (new FileWriter (outlogfilename, outlogappend), true);
                    HasPWOut = true;
                }
                catch(IOException ioe)
                {
                }
                catch(SecurityException se)
                {
                }
            }
        }
        catch (Throwable t)
        {
            // Errors from naming, decoding or opening are reported through Out, which prints only
            // under development.
            Util.Out(UTIL_.FullStackTrace(t));
        }
    }
    
    /**
     * Constructor for log4j.
     */
    private Util (String appname, Object logger)
    {
        // Does not chain to the protected constructor, so Log and Err stay null and every Has flag
        // stays false; Log and Out take the log4j branch while LoggerObject is non-null.
        AppName = new String(appname);
        LoggerObject = logger;
    }
    
    /**
     * Returns the moment activation began, taken before any file is opened; synchronized on the
     * class so two activations cannot interleave the closing and replacing of the shared instance.
     */
    public static synchronized Date ActivateForApp (String appname, String loglevel, String normallogfilename, String errorlogfilename, String outlogfilename, String logcycle)
    {
        Date d = new Date();
        // Replaces the singleton, so every later static call uses the new configuration. The log
        // files of the replaced one are closed first.
        if (util != null)
        {
            if (util.HasPWLog) util.PWLog.close();
            if (util.HasPWOut) util.PWOut.close();
            if (util.HasPWErr) util.PWErr.close();
        }
        util = new Util(appname, loglevel, normallogfilename, errorlogfilename, outlogfilename, logcycle);
        Util u = Instance();
        StringBuffer sb = new StringBuffer();
        // The banner is 25 spaces, then the app name and start time between === markers; it goes
        // only to the open files, without the usual timestamp prefix.
        sb.append(UTIL_.Replicate(" ", 25));
        sb.append("=== ");
        sb.append(appname);
        sb.append(" started at ");
        sb.append(getFormattedDate());
        sb.append(" ===");
        String s = sb.toString();
        if(u.HasPWLog) u.log(s);
        if(u.HasPWOut) u.out(s);
        if(u.HasPWErr) u.err(s);
        return d;
    }
    
    /**
     * Writes the closing banner to each open file, then flushes and closes each one in its own try
     * so one failure does not stop the rest; the shared instance and its Has flags are left as
     * they are.
     */
    public static synchronized void PassivateForApp (String appname)
    {
        Util u = Instance();
        StringBuffer sb = new StringBuffer();
        sb.append(UTIL_.Replicate(" ", 25));
        sb.append("=== ");
        sb.append(appname);
        sb.append(" logging stopped at ");
        sb.append(getFormattedDate());
        sb.append(" ===");
        String s = sb.toString();
        if(u.HasPWLog) u.log(s);
        if(u.HasPWOut) u.out(s);
        if(u.HasPWErr) u.err(s);
        try
        {
	        // close everything possible
	        if(u.HasPWLog)
	        {
	            u.PWLog.flush();
	        	u.PWLog.close();
	        }
        }
        catch (Exception e)
        {
        }
        try
        {
	        if(u.HasPWOut)
	        {
	            u.PWOut.flush();
	        	u.PWOut.close();
	        }
        }
        catch (Exception e)
        {
        }
        try
        {
	        if(u.HasPWErr)
	        {
	            u.PWErr.flush();
	        	u.PWErr.close();
	        }
        }
        catch (Exception e)
        {
        }
    }
    
    public static synchronized Date ActivateForAppWithLog4j (String appname, Object logger)
    {
        Date d = new Date();
        // Replaces the shared instance with a log4j-backed one and announces the start through Log
        // at CONFIG, which picks the log4j method by the numeric range of that level.
        util = new Util(appname, logger);
        Instance();
        StringBuffer sb = new StringBuffer();
        sb.append(UTIL_.Replicate(" ", 25));
        sb.append("=== ");
        sb.append(appname);
        sb.append(" started at ");
        sb.append(getFormattedDate());
        sb.append(" ===");
        String s = sb.toString();
        Util.Log(s, LogRecord.CONFIG);
        return d;
    }
    
    /**
     * Returns the same field as GetLogLevel.
     */
    public static int getLogLevel ()
    {
    	return Instance().LogLevel;	
    }
    
    /**
     * Changes only the current instance's threshold; a later ActivateForApp replaces it with the
     * level passed there.
     */
    public static void SetLogLevel(String loglevel)
    {
        Instance().LogLevel = LogRecord.DecodeLogLevelFromStringToInt(loglevel);
    }
        
    /**
     * Lazily creates a console-only instance so static calls work before any activation;
     * synchronized so concurrent first calls share one instance.
     */
    private static synchronized Util Instance (
        )
    {
        if (util == null)
        {
            util = new Util ();
        }
        return util;
    }

    /**
     * Output a debug string, only while under development.
     * @param message the text to output
     */
    public static void Out (String message)
    {
    	// Outside development nothing is written at all, in either mode.
    	if (Properties.isUnderDevelop())
    	{
	    	Util u = Instance();
	    	if(u.LoggerObject == null)
	    	{
			    // The console gets the raw message, while the debug file gets the timestamp, a
			    // space and the message.
			    Instance().Log.println(message);
			    if(u.HasPWOut)
			    {
			    	StringBuffer sb = new StringBuffer();
			        sb.append(getFormattedDate());
			        sb.append(" ");
			        sb.append(message);
			        u.out(sb.toString());
			    }
	    	}
	    	else
	    	{
	    		try
	    		{
					Logger logger = (Logger)u.LoggerObject;
					// In log4j mode the message goes to debug with an OUT: prefix, and any
					// failure, including a wrong logger type, is ignored.
					logger.debug(new StringBuffer().append("OUT: ").append(message).toString());
	    		}
	    		catch(Throwable t)
	    		{
	    		}
	    	}
    	}
    }    
    
    /**
     * Output a debug string
     * @param sender the ID of the object generating the message
     */
    public static void Out (String sender, String message)
    {
        StringBuffer sb = new StringBuffer();
        // The sender plus a colon is passed through UTIL_.Pad with width 30 before the message.
        sb.append(UTIL_.Pad(new StringBuffer().append(sender).append(":").toString(), 30));
        sb.append(" ");
        sb.append(message);
        Out(sb.toString());
    }    
    
    public static int GetLogLevel ()
    {
    	Util u = Instance();
    	return u.LogLevel;
    }
    
    public static void Log (String message, int level)
    {
    	Util u = Instance();
    	if(u.LoggerObject == null)
    	{
    		// no Logger is used, we use our standard code
	    	if (level >= u.LogLevel)
	    	{
			    // The message goes raw to the console stream and to the normal file as the
			    // timestamp, the level name padded to 7, and the message.
			    u.Log.println(message);
			    StringBuffer sb = new StringBuffer();
			    sb.append(getFormattedDate());
			    sb.append(" ");
			    sb.append(UTIL_.Pad(LogRecord.DecodeLogLevelFromIntToString(level), 7));
			    sb.append(" ");
			    sb.append(message);
			    u.log(sb.toString());
	    	}
    	}
    	else
    	{
    		try
    		{
    	    	// a Logger is used: map the level to a log4j level
		    	Logger logger = (Logger)u.LoggerObject;
			    // Ranges: up to 500 is debug, 501–800 info, 801–900 warn, 901–1000 error, and
			    // above 1000 fatal; for example, level 850 goes to warn. LogLevel is not checked
			    // in this branch.
			    if(level <= 500) 
			    	logger.debug(message);
			    else if(500 < level && level <= 800) 
			    	logger.info(message);
			    else if(800 < level && level <= 900) 
			    	logger.warn(message);
			    else if(900 < level && level <= 1000) 
			    	logger.error(message);
			    else logger.fatal(message);
    		}
    		catch(Throwable t)
    		{
    		}
	    }
    }

    public static void Log (String sender, String message, int level)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(UTIL_.Pad(new StringBuffer().append(sender).append(":").toString(), 30));
        sb.append(" ");
        sb.append(message);
        Log(sb.toString(), level);
    }    

    public static PrintStream GetLogStream (
        )
    {
        // The stream is null for a log4j-backed instance.
        return Instance().Log;
    }

    public static void RunError (String error)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("RunError: ");
        sb.append(error);
        try
        {
            // If Err is null or println throws, the exception is caught and the text goes to
            // System.out instead.
            Instance().Err.println(sb.toString());
        }
        catch(Exception e)
        {
            System.out.println(sb.toString());
        }
        Util u = Instance();
        // The error-file line is the timestamp, then " RunError: " and the error.
        if(u.HasPWErr)
        {
        	sb = new StringBuffer();
            sb.append(getFormattedDate());
            sb.append(" RunError: ");
            sb.append(error);
            u.err(sb.toString());
        }
        // Also logged at SEVERE, so in standard mode the error reaches the console stream and
        // normal file when SEVERE meets LogLevel, and in log4j mode it goes to the method for
        // SEVERE's range.
        Util.Log(error, LogRecord.SEVERE);
    }

    public static void RunError (String sender, String error)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(UTIL_.Pad(new StringBuffer().append(sender).append(":").toString(), 30));
        sb.append(" ");
        sb.append(error);
        RunError(sb.toString());
    }

    public static void RunError (Throwable t)
    {
        // The stack text from UTIL_.FullStackTrace is wrapped between start and end markers and
        // sent as a single RunError entry.
        StringBuffer sb = new StringBuffer();
        sb.append(" ---> Throwable start:");
        sb.append(UTIL_.FullStackTrace(t));
        sb.append(" ---> Throwable end");
        RunError(sb.toString());
    }   
    
    public static void RunExcOrErr (Throwable t)
    {
        // Builds exactly the same text as RunError(Throwable).
        StringBuffer sb = new StringBuffer();
        sb.append(" ---> Throwable start:");
        sb.append(UTIL_.FullStackTrace(t));
        sb.append(" ---> Throwable end");
        RunError(sb.toString());
    }   

    public static void RunError (String error, Throwable t)
    {
        // Produces two separate RunError entries, message first and then the trace, each with its
        // own timestamp.
        RunError(error);
        RunError(t);
    }

    public static void RunError (String sender, String error, Throwable t)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(UTIL_.Pad(new StringBuffer().append(sender).append(":").toString(), 30));
        sb.append(" ");
        sb.append(error);
        RunError(sb.toString());
        RunError(t);
    }

    /**
     * Synchronized on the instance so log, err and out calls from several threads run one at a
     * time.
     */
    private synchronized void log (String text)
    {
        if(HasPWLog) PWLog.println(text);
    }
    
    private synchronized void err (String text)
    {
        if(HasPWErr) PWErr.println(text);
    }

    private synchronized void out (String text)
    {
        if(HasPWOut) PWOut.println(text);
    }

    private static String getFormattedDate ()
    {
    	// Locks the shared formatter, since SimpleDateFormat keeps internal state while
    	// formatting.
    	synchronized (LONG_DATETIME_FORMATTER)
    	{
    		return LONG_DATETIME_FORMATTER.format(new Date());
    	}
    }
    
    public static String getFormattedDate (Date date)
    {
    	synchronized (LONG_DATETIME_FORMATTER)
    	{
    		return LONG_DATETIME_FORMATTER.format(date);
    	}
    }
    
    public static String GetKeyManagerFactoryAlgorithm()
    {
        // Stays SunX509 unless the java.vendor system property starts with the checked vendor
        // prefix; if the property is missing, the resulting exception is caught and SunX509 is
        // kept.
        String retval = "SunX509";
        try
        {
            if (System.getProperty("java.vendor").startsWith("IBM Corporation")) 
            {
                retval = "IbmX509";
            }
        }
        catch (Exception e)
        {
        }
        return retval;
    }
}
