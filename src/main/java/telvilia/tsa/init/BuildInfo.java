package telvilia.tsa.init;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements Build Information for the TimeStamp Library API.
 */
final class BuildInfo {

    /**
     * The version string for this project.
     */
    static final String VERSION = "2.0";


    /**
     * The library name.
     */
    public static final String LIBRARY_NAME =
        "Sample TimeStamp Library";

    /**
     * The incremental build number.
     */
    static final int BUILD_NUMBER = 237;

    /**
     * The build date string in the format "yyyy.MM.dd".
     * The last build date.
     */
    static final String BUILD_DATE = "2010.02.02";

    /**
     * The build date string in the format "yyyy.MM.dd HH:mm:ss".
     * The last build timestamp.
     */
    static final String BUILD_TIMESTAMP = "2010.02.02 17:42:46";


    /**
     * The build timestamp.
     *
     * @return Date  A Java date representation of the build timestamp.
     */
    static final Date getBuildTimestamp() {
        Date result = null;
        try {
            // The cast relies on getDateInstance returning a SimpleDateFormat. The pattern is
            // replaced right after, so the locale's short format is never used.
            SimpleDateFormat dateFormat =
                (SimpleDateFormat) DateFormat
                    .getDateInstance(DateFormat.SHORT);
            // Strict parsing rejects out-of-range fields such as month 13 rather than rolling them
            // over.
            dateFormat.setLenient(false);
            dateFormat.applyPattern("yyyy.MM.dd HH:mm:ss");
            // A parse failure is swallowed, and the method then returns null.
            result = dateFormat.parse(BUILD_TIMESTAMP);
        }
        catch (ParseException e) {
            //NoOp
        }
        return result;
    } //getBuildTimestamp()

}
