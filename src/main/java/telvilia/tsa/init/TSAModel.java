/*
 * Holds the time-stamping service's settings as public static fields with built-in defaults, and
 * overwrites them from a property set given as a file path, an input stream or a Properties
 * object. Each Init overload first replaces the private properties table. It then calls
 * applyProperties to map keys onto fields, and finally hands the data dump path to TSALogger.
 * Loading the class first runs TimestampInit.initialize. The fields are plain statics with no
 * locking, so readers should use them only after an Init call has returned.
 */
package telvilia.tsa.init;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.tsa.asn.common.AlgorithmIdentifier;
import telvilia.tsa.util.TSALogger;

/**
 * <b><i>Description</i></b><br>
 * <b>Public class TSAModel</b>
 * 
 */
public final class TSAModel
{
    /**
     * Shared by all static methods: warnings report each resolved file and the dump path, and
     * fatal reports a failed property load.
     */
    static Log LOGGER = LogFactory.getLog("telvilia.tsa.init.TSAModel");

    /** DEFAULT_VALUE */
    public static String KEYSTORE_PROVIDER = null;
    /** DEFAULT_VALUE */
    public static String KEYSTORE_FILE = "." + File.separator;
    /** DEFAULT_VALUE */
    public static String PKCS11_CONFIG_FILE = null;
    /** DEFAULT_VALUE */
    public static String KEYSTORE_PWD = "";
    /** DEFAULT_VALUE */
    public static String KEYSTORE_TYPE = "PKCS12";
    /** DEFAULT_VALUE */
    public static String KEYSTORE_ALIAS = null;

    /** DEFAULT_VALUE */
    public static String TIME_DATE_FORMAT = "[dd.MM.yyyy HH:mm:ss] ";

    /** DEFAULT_VALUE */
    public static int NONCE_LENGTH = 64;
    /** DEFAULT_VALUE */
    public static boolean REQ_WITH_POLICY = false;
    /** DEFAULT_VALUE */
    public static String REQ_POLICY_ID = "";
    /** DEFAULT_VALUE */
    public static boolean CERT_REQUEST = false;
    /** DEFAULT_VALUE */
    public static boolean CERT_AND_CRL_DISPLAY = false;

    /** DEFAULT_VALUE */
    public static String TSA_TIME_FORMAT = "yyyyMMddHHmmss\'Z\'";
    /** DEFAULT_VALUE */
    public static int ACCURACY_MICROS = -1;
    /** DEFAULT_VALUE */
    public static int ACCURACY_MILLIS = -1;
    /** DEFAULT_VALUE */
    public static int ACCURACY_SECONDS = 10;

    /** DEFAULT_VALUE */
    public static int NEXT_TIME_CHECK = 1000;
    /** DEFAULT_VALUE */
    public static String DEFAULT_TIME_ZONE = "UTC";
    /** DEFAULT_VALUE */
    public static int MAX_TIME_DIFFERENCE = 2000;
    /** DEFAULT_VALUE */
    public static int DEFAULT_TIME_OUT = 1000;
    /** DEFAULT_VALUE */
    public static int MAX_TIME_SERVER_ERRORS = 10;
    /** DEFAULT_VALUE */
    public static int SERVER_TO_TEST = 0;

    /** DEFAULT_VALUE */
    public static String REDIRECT_TO_TCP_SERVER = "";
    /** DEFAULT_VALUE */
    public static String TIME_SERVER_LIST = "";
    /** DEFAULT_VALUE */
    public static String DATA_DUMP_PATH = "";
    /** DEFAULT_VALUE */
    public static String SERVER_POLICY_ID = "";

    /** DEFAULT_VALUE */
    public static boolean ENABLE_DATA_DUMP = false;
    /** DEFAULT_VALUE */
    public static int PROTOCOL_VERSION = 1;
    /** DEFAULT_VALUE */
    public static int MAX_INPUT_DATA = 100000;
    /** DEFAULT_VALUE */
    public static int MAX_TIME_OUT = 60000;

    /**
     * DEFAULT_VALUE<br>
     * Possible VALUES<br>
     * - SHA<br>
     * - MD5<br>
     * - RIPEMD160, RIPEMD-160<br>
     * - SHA1, SHA-1<br>
     * - SHA256, SHA-256<br>
     * - SHA384, SHA-384<br>
     * - SHA512, SHA-512<br>
     */
    public static AlgorithmIdentifier MESSAGE_DIGEST_ALGORITHM = AlgorithmIdentifier.sha1;
    /** DEFAULT_VALUE */
    public static AlgorithmIdentifier SIGNATURE_ALGORITHM = AlgorithmIdentifier.sha1WithRSAEncryption;
    /** DEFAULT_VALUE */
    public static String MESSAGE_DIGEST_PROVIDER = null;
    /** DEFAULT_VALUE */
    public static String CERTIFICATE_FACTORY_PROVIDER = null;

    /** DEFAULT_VALUE */
    public static boolean SYNCHRONIZE_SERVER_AT_STARTUP = false;
    /** DEFAULT_VALUE */
    public static String SYNCHRONIZE_WITH_TIME_SERVER = "";

    /** DEFAULT_VALUE */
    public static boolean ENABLE_TIMESOURCE_THREAD_MESSAGES = false;
    /** DEFAULT_VALUE */
    public static boolean ENABLE_TIMEORDERING_CHECK = true;

    /** is Initialized */
    protected boolean Initialized = false;

    /** properties */
    private static Properties properties = null;

    /**
     * Runs once, on first use of the class, so TimestampInit.initialize has finished before any
     * Init overload executes.
     */
    static 
    {
        TimestampInit.initialize();
    }

    /**
     * PRIVATE since no instances of this class needed.
     */
    private TSAModel()
    {
    }

    /** internal method to set the properties. */
    private static void applyProperties()
    {
        // Copies each recognised key from the properties table into its field, so it needs a
        // non-null table and is called only after an Init overload has filled one. Text settings
        // are assigned directly, so a key missing from the table sets its field to null instead of
        // keeping the default.
        MESSAGE_DIGEST_PROVIDER =
            properties.getProperty("MESSAGE_DIGEST_PROVIDER");

        CERTIFICATE_FACTORY_PROVIDER =
            properties.getProperty("CERTIFICATE_FACTORY_PROVIDER");

        // Digest names match case-insensitively, with or without the hyphen. A null or
        // unrecognised name, such as "SHA-224", falls through to SHA-1 without any log message.
        String msgAlgo = properties.getProperty("MESSAGE_DIGEST_ALGORITHM");
        if (msgAlgo != null && msgAlgo.equalsIgnoreCase("SHA"))
        {
            MESSAGE_DIGEST_ALGORITHM = AlgorithmIdentifier.sha1;
        }
        else if (msgAlgo != null && msgAlgo.equalsIgnoreCase("MD5"))
        {
            MESSAGE_DIGEST_ALGORITHM = AlgorithmIdentifier.md5;
        }
        else if (msgAlgo != null && (msgAlgo.equalsIgnoreCase("RIPEMD160")
            || msgAlgo.equalsIgnoreCase("RIPEMD-160")))
        {
            MESSAGE_DIGEST_ALGORITHM = AlgorithmIdentifier.ripeMd160;
        }
        else if (msgAlgo != null && (msgAlgo.equalsIgnoreCase("SHA1")
            || msgAlgo.equalsIgnoreCase("SHA-1")))
        {
            MESSAGE_DIGEST_ALGORITHM = AlgorithmIdentifier.sha1;
        }
        else if (msgAlgo != null && (msgAlgo.equalsIgnoreCase("SHA256")
            || msgAlgo.equalsIgnoreCase("SHA-256")))
        {
            MESSAGE_DIGEST_ALGORITHM = AlgorithmIdentifier.sha256;
        }
        else if (msgAlgo != null && (msgAlgo.equalsIgnoreCase("SHA384")
            || msgAlgo.equalsIgnoreCase("SHA-384")))
        {
            MESSAGE_DIGEST_ALGORITHM = AlgorithmIdentifier.sha384;
        }
        else if (msgAlgo != null && (msgAlgo.equalsIgnoreCase("SHA512")
            || msgAlgo.equalsIgnoreCase("SHA-512")))
        {
            MESSAGE_DIGEST_ALGORITHM = AlgorithmIdentifier.sha512;
        }
        else
        {
            MESSAGE_DIGEST_ALGORITHM = AlgorithmIdentifier.sha1;
        }

        // Only these four RSA names are recognised, case-insensitively; anything else, including a
        // missing key, selects SHA-1 with RSA.
        String sigAlgo = properties.getProperty("SIGNATURE_ALGORITHM");
        if (sigAlgo != null && sigAlgo.equalsIgnoreCase("SHA1withRSA"))
        {
            SIGNATURE_ALGORITHM = AlgorithmIdentifier.sha1WithRSAEncryption;
        }
        else if (sigAlgo != null && sigAlgo.equalsIgnoreCase("SHA256withRSA"))
        {
            SIGNATURE_ALGORITHM = AlgorithmIdentifier.sha256WithRSAEncryption;
        }
        else if (sigAlgo != null && sigAlgo.equalsIgnoreCase("SHA384withRSA"))
        {
            SIGNATURE_ALGORITHM = AlgorithmIdentifier.sha384WithRSAEncryption;
        }
        else if (sigAlgo != null && sigAlgo.equalsIgnoreCase("SHA512withRSA"))
        {
            SIGNATURE_ALGORITHM = AlgorithmIdentifier.sha512WithRSAEncryption;
        }
        else
        {
            SIGNATURE_ALGORITHM = AlgorithmIdentifier.sha1WithRSAEncryption;
        }

        // Integer.parseInt throws NumberFormatException for both null and non-numeric text. A
        // missing or malformed MAX_TIME_OUT therefore leaves the current value, which is 60000 on
        // a first load.
        try
        {
            MAX_TIME_OUT = Integer.parseInt(properties
                .getProperty("MAX_TIME_OUT"));
        }
        catch (NumberFormatException e)
        {
        }
        try
        {
            PROTOCOL_VERSION = Integer.parseInt(properties
                .getProperty("PROTOCOL_VERSION"));
        }
        catch (NumberFormatException e)
        {
        }
        // new Boolean(String) is true only for "true" in any letter case; null or any other text
        // gives false, so a missing key turns data dumping off.
        try
        {
            ENABLE_DATA_DUMP = new Boolean(properties
                .getProperty("ENABLE_DATA_DUMP")).booleanValue();
        }
        catch (Exception e)
        {
        }

        // Becomes null when the key is missing; Init(String) checks for null before resolving this
        // path.
        DATA_DUMP_PATH = properties.getProperty("DATA_DUMP_PATH");
        // CERT_REQUEST, REQ_WITH_POLICY and CERT_AND_CRL_DISPLAY all become false when their key
        // is missing or holds anything but "true".
        CERT_REQUEST = new Boolean(properties.getProperty("CERT_REQUEST"))
            .booleanValue();

        REQ_WITH_POLICY = new Boolean(properties
            .getProperty("REQ_WITH_POLICY")).booleanValue();
        REQ_POLICY_ID = properties.getProperty("REQ_POLICY_ID");
        // NONCE_LENGTH keeps 64, or the value from an earlier load, when the key is missing or not
        // a number.
        try
        {
            NONCE_LENGTH = Integer.parseInt(properties
                .getProperty("NONCE_LENGTH"));
        }
        catch (NumberFormatException e)
        {
        }
        CERT_AND_CRL_DISPLAY = new Boolean(properties
            .getProperty("CERT_AND_CRL_DISPLAY")).booleanValue();
        TIME_DATE_FORMAT = properties.getProperty("TIME_DATE_FORMAT");

        // Keystore settings are taken verbatim; a missing KEYSTORE_FILE replaces the "." plus
        // separator default with null.
        KEYSTORE_FILE = properties.getProperty("KEYSTORE_FILE");
        KEYSTORE_PWD = properties.getProperty("KEYSTORE_PWD");
        KEYSTORE_TYPE = properties.getProperty("KEYSTORE_TYPE");
        KEYSTORE_ALIAS = properties.getProperty("KEYSTORE_ALIAS");
        PKCS11_CONFIG_FILE = properties.getProperty("PKCS11_CONFIG_FILE");

        SERVER_POLICY_ID = properties.getProperty("SERVER_POLICY_ID");
        TIME_SERVER_LIST = properties.getProperty("TIME_SERVER_LIST");
        REDIRECT_TO_TCP_SERVER =
            properties.getProperty("REDIRECT_TO_TCP_SERVER");

        // Both values share one try block. If SERVER_TO_TEST fails to parse,
        // MAX_TIME_SERVER_ERRORS is never read and keeps its earlier value, even when its own text
        // is valid.
        try
        {
            SERVER_TO_TEST = Integer.parseInt(properties
                .getProperty("SERVER_TO_TEST"));
            MAX_TIME_SERVER_ERRORS = Integer.parseInt(properties
                .getProperty("MAX_TIME_SERVER_ERRORS"));
        }
        catch (NumberFormatException e)
        {
        }
        // Same pairing as above: a bad DEFAULT_TIME_OUT skips MAX_TIME_DIFFERENCE, which stays at
        // 2000 on a first load.
        try
        {
            DEFAULT_TIME_OUT = Integer.parseInt(properties
                .getProperty("DEFAULT_TIME_OUT"));
            MAX_TIME_DIFFERENCE = Integer.parseInt(properties
                .getProperty("MAX_TIME_DIFFERENCE"));
        }
        catch (NumberFormatException e)
        {
        }
        DEFAULT_TIME_ZONE = properties.getProperty("DEFAULT_TIME_ZONE");
        try
        {
            NEXT_TIME_CHECK = Integer
                .parseInt(properties.getProperty("NEXT_TIME_CHECK"));
        }
        catch (NumberFormatException e)
        {
        }
        // Unlike the other numbers, each accuracy part is reset to -1 when missing or unparseable.
        // A file that sets only ACCURACY_MILLIS=500 yields seconds -1, millis 500 and micros -1,
        // replacing the built-in 10 seconds.
        try
        {
            ACCURACY_SECONDS = Integer.parseInt(properties
                .getProperty("ACCURACY_SECONDS"));
        }
        catch (NumberFormatException e)
        {
            ACCURACY_SECONDS = -1;
        }
        try
        {
            ACCURACY_MILLIS = Integer.parseInt(properties
                .getProperty("ACCURACY_MILLIS"));
        }
        catch (NumberFormatException e)
        {
            ACCURACY_MILLIS = -1;
        }
        try
        {
            ACCURACY_MICROS = Integer.parseInt(properties
                .getProperty("ACCURACY_MICROS"));
        }
        catch (NumberFormatException e)
        {
            ACCURACY_MICROS = -1;
        }
        TSA_TIME_FORMAT = properties.getProperty("TSA_TIME_FORMAT");

        // Startup synchronisation is considered only when its key exists; otherwise the previous
        // value stays. It remains enabled only if SYNCHRONIZE_WITH_TIME_SERVER is also present, so
        // "true" without a server name ends as false.
        if (properties.getProperty("SYNCHRONIZE_SERVER_AT_STARTUP") != null)
        {
	        SYNCHRONIZE_SERVER_AT_STARTUP = new Boolean(properties
	            .getProperty("SYNCHRONIZE_SERVER_AT_STARTUP"))
	            .booleanValue();

	        if (properties.getProperty("SYNCHRONIZE_WITH_TIME_SERVER") != null)
	            SYNCHRONIZE_WITH_TIME_SERVER = 
	                properties.getProperty("SYNCHRONIZE_WITH_TIME_SERVER");
	        else
	            SYNCHRONIZE_SERVER_AT_STARTUP = false;
        }
        
        // These two flags change only when their keys exist. An absent key keeps the default,
        // false for thread messages and true for the time-ordering check, rather than becoming
        // false.
        if (properties.getProperty("ENABLE_TIMESOURCE_THREAD_MESSAGES") != null)
        {
            ENABLE_TIMESOURCE_THREAD_MESSAGES = new Boolean(properties
                .getProperty("ENABLE_TIMESOURCE_THREAD_MESSAGES"))
                .booleanValue();
        }
        
        if (properties.getProperty("ENABLE_TIMEORDERING_CHECK") != null)
        {
            ENABLE_TIMEORDERING_CHECK = new Boolean(properties
                .getProperty("ENABLE_TIMEORDERING_CHECK"))
                .booleanValue();
        }
    }

    /**
     * Initialize the model.
     * 
     * @param propertyfile
     *            - the path of the property file.
     */
    public static void Init(String propertyfile)
    {
        // The table is replaced before the file is opened, so a failed load leaves an empty table
        // behind while the fields keep their earlier values.
        properties = new Properties();
        try
        {
            // The path goes through resolvePath first, so a relative name can also be found under
            // the working directory or the home directory.
            FileInputStream fis = new FileInputStream(resolvePath(propertyfile));
            try
            {
                properties.load(fis);
            }
            finally
            {
                // The finally block closes the stream even when load throws, before the
                // IOException reaches the catch below.
                fis.close();
            }
            // Fields are applied only after a successful load. A missing file raises
            // FileNotFoundException, an IOException, which skips straight to the fatal log.
            applyProperties();
            if (shouldResolvePaths()) resolveConfigPaths();

            // Only this overload resolves the dump path before passing it to TSALogger; the
            // DATA_DUMP_PATH field itself keeps the text as read.
            String ppath = DATA_DUMP_PATH == null ? null : resolvePath(DATA_DUMP_PATH);
            TSALogger.SetDataDumpPath(ppath);
            if (LOGGER.isWarnEnabled())
                LOGGER.warn("TSALogger is initialized with: " + ppath);
        }
        catch (IOException e)
        {
            LOGGER.fatal("Unable to load properties.\n"
                + "Will use the default values.", e);
        }
    }

    /**
     * Initialize the model.
     * 
     * @param propertystream
     *            - the inputstream of the property file.
     */
    public static void Init(InputStream propertystream)
    {
        // Reads from a caller's stream and closes it after a successful load. The dump path is
        // passed to TSALogger as read, without resolvePath.
        properties = new Properties();
        try
        {
            properties.load(propertystream);
            propertystream.close();
            applyProperties();
            if (shouldResolvePaths()) resolveConfigPaths();

            TSALogger.SetDataDumpPath(DATA_DUMP_PATH);
            // Unlike the other overloads, this one logs the dump path only when ENABLE_DATA_DUMP
            // is true.
            if (ENABLE_DATA_DUMP && LOGGER.isWarnEnabled())
                LOGGER.warn("TSALogger is initialized with: " + DATA_DUMP_PATH);
        }
        catch (IOException e)
        {
            LOGGER.fatal("Unable to load properties.\n"
                + "Will use the default values.", e);
        }
    }

    /**
     * Initialize the model.
     * 
     * @param properties
     *            - Properties.
     */
    public static void Init(Properties properties)
    {
        // Entries are copied into a fresh table, so later changes to the caller's object do not
        // reach this class.
        TSAModel.properties = new Properties();

        for (Enumeration e = properties.keys(); e.hasMoreElements();)
        {
            // Every key must be a String, or this cast throws ClassCastException before any field
            // is applied.
            String key = (String) e.nextElement();
            String value = properties.getProperty(key);
            TSAModel.properties.setProperty(key, value);
        }

        // TSALogger.SetDataDumpPath is the only call in this block that can declare IOException.
        // An error logged here therefore comes after the fields were already applied.
        try
        {
            applyProperties();
            if (shouldResolvePaths()) resolveConfigPaths();

            TSALogger.SetDataDumpPath(DATA_DUMP_PATH);
            if (LOGGER.isWarnEnabled())
                LOGGER.warn("TSALogger is initialized with: " + DATA_DUMP_PATH);
        }
        catch (IOException e)
        {
            LOGGER.fatal("Unable to load properties.\n"
                + "Will use the default values.", e);
        }
    }

    /**
     * return true, if the configured paths are to be resolved.
     * 
     * @return true, if needed
     */
    private static boolean shouldResolvePaths()
    {
        // Constant false, so every Init overload skips resolveConfigPaths and keeps configured
        // paths as read.
        return false;
    }

    /**
     * resolve a path property
     * 
     * @param propPath
     * @return the abs. path for the prop. path
     */
    private static String resolvePath(String propPath)
    {
        // Tries candidate locations in a fixed order and returns the first that exists, as an
        // absolute path. Two concatenations per base directory cover names with and without a
        // leading separator.
        String path = null;
        String origPath = propPath;

        propPath = origPath;
        File fpropPath = new File(propPath);
        if (fpropPath.exists())
        {
            if (LOGGER.isWarnEnabled())
                LOGGER.warn("File " + origPath + " resolved to "
                    + fpropPath.getAbsolutePath());
            return fpropPath.getAbsolutePath();
        }

        // Joined with no separator, so this matches only when origPath already starts with one.
        // For example, "/tsa.properties" under user.dir "/srv" gives "/srv/tsa.properties".
        propPath = System.getProperty("user.dir") + origPath;
        fpropPath = new File(propPath);
        if (fpropPath.exists())
        {
            if (LOGGER.isWarnEnabled())
                LOGGER.warn("File " + origPath + " resolved to "
                    + fpropPath.getAbsolutePath());
            return fpropPath.getAbsolutePath();
        }

        // Covers a plain relative name: "conf/tsa.properties" with user.dir "/srv" tries
        // "/srv/conf/tsa.properties".
        propPath =
            System.getProperty("user.dir") + File.separator + origPath;
        fpropPath = new File(propPath);
        if (fpropPath.exists())
        {
            if (LOGGER.isWarnEnabled())
                LOGGER.warn("File " + origPath + " resolved to "
                    + fpropPath.getAbsolutePath());
            return fpropPath.getAbsolutePath();
        }

        // The same two forms are then tried under the user's home directory, after every
        // working-directory candidate has failed.
        propPath = System.getProperty("user.home") + origPath;
        fpropPath = new File(propPath);
        if (fpropPath.exists())
        {
            if (LOGGER.isWarnEnabled())
                LOGGER.warn("File " + origPath + " resolved to "
                    + fpropPath.getAbsolutePath());
            return fpropPath.getAbsolutePath();
        }

        propPath =
            System.getProperty("user.home") + File.separator + origPath;
        fpropPath = new File(propPath);
        if (fpropPath.exists())
        {
            if (LOGGER.isWarnEnabled())
                LOGGER.warn("File " + origPath + " resolved to "
                    + fpropPath.getAbsolutePath());
            return fpropPath.getAbsolutePath();
        }

        /** try if absolute path should be resolved to relative path */
        if (new File(origPath).isAbsolute()) return origPath;

        // Nothing was found, and an absolute name was already returned unchanged above. A relative
        // name is built on the working directory, which new File("").getAbsolutePath() yields.
        fpropPath = new File("");

        String basePath = fpropPath.getAbsolutePath() + File.separator;
        // A "." plus separator prefix is dropped, so "./dump" under "/srv" becomes "/srv/dump".
        // Any other name gets a trailing separator, so "dump" becomes "/srv/dump/".
        if (origPath.startsWith("." + File.separator))
            path =
                (new File(basePath
                    + origPath.substring(2, origPath.length())))
                    .getAbsolutePath();
        else
            path =
                (new File(basePath + origPath)).getAbsolutePath()
                    + File.separator;

        if (LOGGER.isWarnEnabled())
            LOGGER.warn("File " + origPath + " resolved to " + path);

        // The returned path need not exist. Init(String) then fails when opening it and falls back
        // to the fatal log.
        return path;
    }

    /**
     * resolve paths from config to absolute path.
     */
    private static void resolveConfigPaths()
    {
        // Rewrites four path settings against the working directory using the same three rules. A
        // "./" prefix is resolved under the base, a name containing ":" (such as a drive letter)
        // is made absolute as given, and anything else is appended to the base.
        String basePath;
        File fpropPath = new File("");
        // new File("") prints as an empty string, so the else branch adds the separator that the
        // concatenations below rely on.
        if (fpropPath.toString().endsWith(File.separator))
            basePath = fpropPath.getAbsolutePath();
        else
            basePath = fpropPath.getAbsolutePath() + File.separator;

        // The dump path gets a trailing separator in both non-prefix branches; for example, "dump"
        // under "/srv/" becomes "/srv/dump/".
        if (DATA_DUMP_PATH
            .startsWith("." + File.separator))
            DATA_DUMP_PATH =
                (new File(basePath
                    + DATA_DUMP_PATH.substring(2, DATA_DUMP_PATH
                        .length()))).getAbsolutePath();
        else if (DATA_DUMP_PATH.indexOf(":") > -1)
            DATA_DUMP_PATH =
                (new File(DATA_DUMP_PATH)).getAbsolutePath()
                    + File.separator;
        else
            DATA_DUMP_PATH =
                (new File(basePath + DATA_DUMP_PATH))
                    .getAbsolutePath()
                    + File.separator;

        // The file settings below are skipped when null. Outside the ":" branch they get no
        // trailing separator, so "tsa.p12" becomes "/srv/tsa.p12".
        if (TIME_SERVER_LIST != null)
        {
            if (TIME_SERVER_LIST
                .startsWith("." + File.separator))
                TIME_SERVER_LIST =
                    (new File(basePath
                        + TIME_SERVER_LIST.substring(2,
                            TIME_SERVER_LIST.length())))
                        .getAbsolutePath();
            else if (TIME_SERVER_LIST.indexOf(":") > -1)
                TIME_SERVER_LIST =
                    (new File(TIME_SERVER_LIST)).getAbsolutePath()
                        + File.separator;
            else
                TIME_SERVER_LIST =
                    (new File(basePath + TIME_SERVER_LIST))
                        .getAbsolutePath();
        }

        // KEYSTORE_FILE follows the same three rules; a name containing ":" keeps its own root and
        // gains a trailing separator.
        if (KEYSTORE_FILE != null)
        {
            if (KEYSTORE_FILE.startsWith("." + File.separator))
                KEYSTORE_FILE =
                    (new File(basePath
                        + KEYSTORE_FILE.substring(2, KEYSTORE_FILE
                            .length()))).getAbsolutePath();
            else if (KEYSTORE_FILE.indexOf(":") > -1)
                KEYSTORE_FILE =
                    (new File(KEYSTORE_FILE)).getAbsolutePath()
                        + File.separator;
            else
                KEYSTORE_FILE =
                    (new File(basePath + KEYSTORE_FILE))
                        .getAbsolutePath();
        }

        // PKCS11_CONFIG_FILE follows the same rules as KEYSTORE_FILE and is left untouched when
        // null.
        if (PKCS11_CONFIG_FILE != null)
        {
            if (PKCS11_CONFIG_FILE.startsWith("." + File.separator))
                PKCS11_CONFIG_FILE =
                    (new File(basePath
                        + PKCS11_CONFIG_FILE.substring(2,
                            PKCS11_CONFIG_FILE.length())))
                        .getAbsolutePath();
            else if (PKCS11_CONFIG_FILE.indexOf(":") > -1)
                PKCS11_CONFIG_FILE =
                    (new File(PKCS11_CONFIG_FILE)).getAbsolutePath()
                        + File.separator;
            else
                PKCS11_CONFIG_FILE =
                    (new File(basePath + PKCS11_CONFIG_FILE))
                        .getAbsolutePath();
        }

    }

}
