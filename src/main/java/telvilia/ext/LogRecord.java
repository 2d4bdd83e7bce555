package telvilia.ext;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

import telvilia.sql.SqlError;
import telvilia.sql.SqlException;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_S;

/**
 * One request's log: its times, user and memory use, plus detail, result and error text. addInfo()
 * appends that text and getAndClearInfos() drains it.
 */
public class LogRecord implements Serializable {

  // Log levels.
  public static final int OFF = 100000;
  /**
   * A higher value means more severe. DEBUG and CLASSLOAD are below ALL.
   */
  public static final int SEVERE = 1000;
  public static final int WARNING = 900;
  public static final int INFO = 800;
  public static final int CONFIG = 700;
  public static final int FINE = 500;
  public static final int FINER = 400;
  public static final int FINEST = 300;
  public static final int ALL = 0;

  public static final int DEBUG = -10000;

  public static final int CLASSLOAD = -20000;

  // No level: level() gives an empty prefix.
  public static final int NONE = -1;

/** Storing state of the record:
    -1: not stored yet
    +1: stored
    +2: stored, then updated
*/
  public static final int STATE_NOT_STORED = -1;
  public static final int STATE_STORED = +1;
  public static final int STATE_STORED_UPDATED = +2;

  // addinfo types
  public static final int TYPE_DETAIL = 1;
  public static final int TYPE_RESULT = 2;
  public static final int TYPE_ERROR = 3;
  public static final int TYPE_RESULT_ONLY = 4;
  public static final int TYPE_RESULT_REPLACE = 5;
  public static final int TYPE_ERROR_ONLY = 6;

  private String LogID;
  private Object RecordID;


  public Date StartTime;
  public Date EndTime;
  public long Duration;
  public String ServiceName;
  public String RequestName;
  public int UserID;
  public String ClientInfo;
  public String DetailInfo;
  public String ResultInfo;
  public String ErrorInfo;
  public int BeforeMemoryUsage;
  public String BeforeMemorySizeInfo;
  public int AfterMemoryUsage;
  public String AfterMemorySizeInfo;
  private int StoringState;

  private boolean HasError;

  /**
   * addInfo() only ever sets this to TYPE_RESULT_REPLACE, and nothing here resets it.
   */
  public int LastAddInfoResultType = 0;

  /**
   * Every text field starts as an empty string, so appends and Empty checks never meet null. A
   * null argument throws.
   */
  public LogRecord(String logid, String service, String request) {
    LogID = new String(logid);
    RecordID = null;
    StartTime = new Date();
    EndTime = null;
    Duration = 0;
    ServiceName = new String(service);
    RequestName = new String(request);
    UserID = 0;
    ClientInfo = new String();
    DetailInfo = new String();
    ResultInfo = new String();
    ErrorInfo = new String();
    BeforeMemoryUsage = 0;
    BeforeMemorySizeInfo = new String();
    AfterMemoryUsage = 0;
    AfterMemorySizeInfo = new String();
    StoringState = STATE_NOT_STORED;
    HasError = false;

    StatisticalInfo = new String();
  }

  public LogRecord(
    String logid,
    String service,
    String request,
    int userid,
    String clientinfo) {
    this(logid, service, request);

    UserID = userid;
    // Stored as given, so a null clientinfo stays null, unlike the empty default of the other
    // constructor.
    ClientInfo = clientinfo;
  }

  /**
   * Get the LogID (usually unique) identifier.
   */
  public String getLogID() {
    return LogID;
  }

  /**
   * Set the RecordID value; this is synchronized.
   */
  public synchronized void setRecordID(Object rid) {
    RecordID = rid;
  }

  /**
   * Get the RecordID value; this is synchronized.
   */
  public synchronized Object getRecordID() {
    return RecordID;
  }

  /**
   * Set the StoringState value; this is synchronized.
   * For the values see the corresponding static fields.
   */
  public synchronized void setStoringState(int state) {
    StoringState = state;
  }

  /**
   * Get the StoringState value; this is synchronized.
   * For the values see the corresponding static fields.
   */
  public synchronized int getStoringState() {
    return StoringState;
  }

  /**
   * Get the Fully Qualified Name of the ServiceName and the RequestName.
   */
  public String getFQName() {
    StringBuffer sb = new StringBuffer();
    sb.append(ServiceName);
    sb.append(": ");
    sb.append(RequestName);
    return sb.toString();
  }

  /**
   * Store the EndTime and compute the Duration.
   */
  public void end() {
    EndTime = new Date();
    // In milliseconds. For example, start 1000 and end 1250 give 250.
    Duration = EndTime.getTime() - StartTime.getTime();
  }

  /**
   * Set the duration value directly.
   */
  public void setDuration(long duration) {
    Duration = duration;
  }

  /**
   * Set the EndTime AND Duration values.
   */
  public void end(long duration) {
    // Duration is taken as given, without checking it against StartTime.
    EndTime = new Date();
    Duration = duration;
  }

  /**
   * Add a log entry; if typein is TYPE_RESULT_REPLACE, then the results
   * are reset first. typein values are as follows:
   * <ul>
   * <li>DETAIL - Standard detail info, arguments, steps, etc.
   * <li>RESULT - Result of the request
   * <li>ERROR - A SQL Error, or exception is given here
   * </ul>
   *
   * @param typein        One of the TYPE_ values - what the info applies to.
   * @param levelin       One of the log level values or NONE.
   * @param messagein     A small text message.
   * @param itemin        A throwable item, or for results any object.
   */
  public synchronized void addInfo(
    int typein,
    int levelin,
    String messagein,
    Object itemin) { addInfo(null, typein, levelin, messagein, itemin); }

  /**
   * Works on copies and assigns all three fields only at the end. Any message except an empty one
   * or TYPE_RESULT_ONLY goes to the detail text, and that includes error types.
   * TYPE_RESULT_REPLACE empties the result text first.
   */
  public synchronized void addInfo(
    Date dateIn,
    int typein,
    int levelin,
    String messagein,
    Object itemin) {
    StringBuffer thisDetailInfo = new StringBuffer(DetailInfo);
    StringBuffer thisResultInfo = new StringBuffer(ResultInfo);
    StringBuffer thisErrorInfo = new StringBuffer(ErrorInfo);

    if (!(UTIL_.Empty(messagein) || (typein == TYPE_RESULT_ONLY))) {
      //Always put a newline before writing the message:
      if (!(UTIL_.Empty(DetailInfo) || DetailInfo.endsWith(UTIL_.CRLF))) {
        thisDetailInfo.append(UTIL_.CRLF);
      }

      if (dateIn != null) {
        thisDetailInfo.append(UTIL_.GetFormattedLongDate(dateIn));
        thisDetailInfo.append("  ");
      }

      thisDetailInfo.append(level(levelin));
      thisDetailInfo.append(messagein);
      thisDetailInfo.append(UTIL_.CRLF);
    }

    if (
      (typein == TYPE_RESULT)
        || (typein == TYPE_RESULT_ONLY)
        || (typein == TYPE_RESULT_REPLACE)) {
      if (typein == TYPE_RESULT_REPLACE) {
        thisResultInfo.setLength(0);

        this.LastAddInfoResultType = TYPE_RESULT_REPLACE;
      }

      // For TYPE_RESULT, the message goes only to the detail text, and the result text gets just
      // the item.
      if ((typein == TYPE_RESULT_ONLY) || (typein == TYPE_RESULT_REPLACE)) {
        if (dateIn != null) {
          thisResultInfo.append(UTIL_.GetFormattedLongDate(dateIn));
          thisResultInfo.append("  ");
        }

        thisResultInfo.append(level(levelin));
        thisResultInfo.append(messagein);
        thisResultInfo.append(UTIL_.CRLF);
      }

      if (itemin != null) {
        if (itemin instanceof Throwable) {
          Throwable t = (Throwable) itemin;

          //If exception is of specific type:
          if (t instanceof SqlException) {
            SqlError sqlerror = ((SqlException) t).getSqlError();

            thisResultInfo.append("CAUSED BY:");
            thisResultInfo.append(UTIL_.CRLF);
            thisResultInfo.append(sqlerror.getCausedBy());
            thisResultInfo.append(UTIL_.CRLF);
            thisResultInfo.append(sqlerror.getErrorMessage());
            thisResultInfo.append(UTIL_.CRLF);
          }

          thisResultInfo.append(UTIL_.FullStackTrace(t));
          thisResultInfo.append(UTIL_.CRLF);
        } else {
          // A non-Throwable result is written through toString().
          thisResultInfo.append(itemin.toString());
          thisResultInfo.append(UTIL_.CRLF);
        }
      }
    } else if ((typein == TYPE_ERROR) || (typein == TYPE_ERROR_ONLY)) {
      // Set even if no message and no item are given. It is never reset.
      HasError = true;
      if (messagein != null) {
        if (dateIn != null) {
          thisErrorInfo.append(UTIL_.GetFormattedLongDate(dateIn));
          thisErrorInfo.append("  ");
        }

        thisErrorInfo.append(level(levelin));
        thisErrorInfo.append(messagein);
        thisErrorInfo.append(UTIL_.CRLF);
      }

      if (itemin != null) {
        // For error types the item must be a Throwable, or this throws ClassCastException.
        Throwable t = (Throwable) itemin;
        //If exception is of specific type:
        if (t instanceof SqlException) {
          SqlError sqlerror = ((SqlException) t).getSqlError();

          thisErrorInfo.append("CAUSED BY:");
          thisErrorInfo.append(UTIL_.CRLF);
          thisErrorInfo.append(sqlerror.getCausedBy());
          thisErrorInfo.append(UTIL_.CRLF);
          thisErrorInfo.append(sqlerror.getErrorMessage());
          thisErrorInfo.append(UTIL_.CRLF);
        }

        thisErrorInfo.append(UTIL_.FullStackTrace(t));
        thisErrorInfo.append(UTIL_.CRLF);
      }
    }

    DetailInfo = thisDetailInfo.toString();
    ResultInfo = thisResultInfo.toString();
    ErrorInfo = thisErrorInfo.toString();
  }

  /**
   * Makes a separate String record of the infos, then resets the original.
   * @returns vector containing the detail, result and error infos, in
   * this order.
   */
  public synchronized Vector getAndClearInfos() {
    // Returns copies in the order detail, result, error. HasError and StatisticalInfo are left
    // untouched.
    Vector v = new Vector();
    v.add(new String(DetailInfo));
    v.add(new String(ResultInfo));
    v.add(new String(ErrorInfo));

    DetailInfo = new String();
    ResultInfo = new String();
    ErrorInfo = new String();

    return v;
  }

  /**
   * Statistical info, written and overwriten upon request only.
   */
  public String StatisticalInfo;

  public synchronized void setStatisticalInfo(
    Date dateIn,
    int levelin,
    String infoin) {
    // Empty input keeps the previous value. Otherwise the value is replaced, not appended to.
    if (UTIL_.Empty(infoin)) return;

    StringBuffer sb = new StringBuffer();
    if (dateIn != null) {
      sb.append(UTIL_.GetFormattedLongDate(dateIn));
      sb.append("  ");
    }

    sb.append(level(levelin));
    sb.append(UTIL_.CRLF);
    sb.append(infoin);
    sb.append(UTIL_.CRLF);

    StatisticalInfo = sb.toString();
  }

  public synchronized String clearStatisticalInfo() {
    String s = new String(StatisticalInfo);

    StatisticalInfo = new String();

    return s;
  }

  /**
   * Always tells if there was an error.
   */
  public synchronized boolean hasError() {
    // Stays true after the first error-type addInfo(), even after getAndClearInfos().
    return HasError;
  }

  public void registerBefore() {
    // Percent in use. For example, 35 percent free gives 65.
    BeforeMemoryUsage = 100 - UTIL_S.FreeMemoryPercent();
    BeforeMemorySizeInfo = UTIL_S.FreePerTotalMemory();
  }

  public void registerAfter() {
    AfterMemoryUsage = 100 - UTIL_S.FreeMemoryPercent();
    AfterMemorySizeInfo = UTIL_S.FreePerTotalMemory();
  }

  /**
   * Convert a numerical level into a padded level name prefix.
   * Empty for NONE.
   */
  public String level(int levelin) {
    String s = "";

    switch (levelin) {
      case ALL :
        {
          s = "ALL";

          break;
        }

      case DEBUG :
        {
          s = "DEBUG";

          break;
        }

      case FINEST :
        {
          s = "FINEST";

          break;
        }

      case FINER :
        {
          s = "FINER";

          break;
        }

      case FINE :
        {
          s = "FINE";

          break;
        }

      case CONFIG :
        {
          s = "CONFIG";

          break;
        }

      case INFO :
        {
          s = "INFO";

          break;
        }

      case WARNING :
        {
          s = "WARNING";

          break;
        }

      case SEVERE :
        {
          s = "SEVERE";

          break;
        }

      case OFF :
        {
          s = "OFF";

          break;
        }

      case CLASSLOAD :
        {
          s = "CLASSLOAD";

          break;
        }

      default :
        {
          s = "notknown";

          break;
        }
    }

    // NONE (-1) hits the default case above and is only caught here. Other unknown values give
    // "notknown:". The prefix goes to UTIL_.Pad with width 10. "CLASSLOAD:" is exactly 10
    // characters.
    if (levelin == NONE) {
      return "";
    } else {
      return (UTIL_.Pad(s + ":", 10));
    }
  }

  /**
   * Get as String with most important info.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("{" + this.getClass().getName());
    sb.append(": ");
    sb.append("LogID=");
    sb.append(LogID);
    sb.append(",");

    sb.append("StartTime=");
    sb.append(StartTime);
    sb.append(",");

    sb.append("EndTime=");
    sb.append(EndTime);
    sb.append(",");

    sb.append("ServiceName=");
    sb.append(ServiceName);
    sb.append(",");

    sb.append("RequestName=");
    sb.append(RequestName);
    sb.append(UTIL_.CRLF);

    sb.append("DetailInfo=");
    sb.append(DetailInfo);

    // Result and error text appear only when non-empty.
    if (!UTIL_.Empty(ResultInfo)) {
      sb.append(UTIL_.CRLF);
      sb.append("ResultInfo=");
      sb.append(ResultInfo);
    }

    if (!UTIL_.Empty(ErrorInfo)) {
      sb.append(UTIL_.CRLF);
      sb.append("ErrorInfo=");
      sb.append(ErrorInfo);
    }

    sb.append("}");

    return sb.toString();
  }

  /**
   * Decode from int to String val of LogLevel.
   */
  public static String DecodeLogLevelFromIntToString(int level) {
    String s = new String();

    switch (level) {
      case OFF :
        {
          s = "OFF";

          break;
        }

      case SEVERE :
        {
          s = "SEVERE";

          break;
        }

      case WARNING :
        {
          s = "WARNING";

          break;
        }

      case INFO :
        {
          s = "INFO";

          break;
        }

      case CONFIG :
        {
          s = "CONFIG";

          break;
        }

      case FINE :
        {
          s = "FINE";

          break;
        }

      case FINER :
        {
          s = "FINER";

          break;
        }

      case FINEST :
        {
          s = "FINEST";

          break;
        }

      case ALL :
        {
          s = "ALL";

          break;
        }

      case DEBUG :
        {
          s = "DEBUG";

          break;
        }

      case CLASSLOAD :
        {
          s = "CLASSLOAD";

          break;
        }

      default :
        {
          // Unknown values give "OFF" here, while level() gives "notknown".
          s = "OFF";

          break;
        }
    }

    return s;
  }

  /**
   * Decode from String to int val of LogLevel.
   */
  public static int DecodeLogLevelFromStringToInt(String levelname) {
    // Matched ignoring case. An unknown name gives OFF, and null throws a NullPointerException.
    int i = OFF;

    if (levelname.equalsIgnoreCase("OFF")) {
      i = OFF;
    } else if (levelname.equalsIgnoreCase("SEVERE")) {
      i = SEVERE;
    } else if (levelname.equalsIgnoreCase("WARNING")) {
      i = WARNING;
    } else if (levelname.equalsIgnoreCase("INFO")) {
      i = INFO;
    } else if (levelname.equalsIgnoreCase("CONFIG")) {
      i = CONFIG;
    } else if (levelname.equalsIgnoreCase("FINE")) {
      i = FINE;
    } else if (levelname.equalsIgnoreCase("FINER")) {
      i = FINER;
    } else if (levelname.equalsIgnoreCase("FINEST")) {
      i = FINEST;
    } else if (levelname.equalsIgnoreCase("ALL")) {
      i = ALL;
    } else if (levelname.equalsIgnoreCase("DEBUG")) {
      i = DEBUG;
    } else if (levelname.equalsIgnoreCase("CLASSLOAD")) {
      i = CLASSLOAD;
    }

    return i;
  }

  /**
   * Get all the names for the levels, from OFF down to CLASSLOAD.
   */
  public static Vector GetLogLevelNames() {
    // Listed in strictly falling value order, from 100000 down to -20000.
    Vector v = new Vector();

    v.addElement(new String(DecodeLogLevelFromIntToString(OFF)));
    v.addElement(new String(DecodeLogLevelFromIntToString(SEVERE)));
    v.addElement(new String(DecodeLogLevelFromIntToString(WARNING)));
    v.addElement(new String(DecodeLogLevelFromIntToString(INFO)));
    v.addElement(new String(DecodeLogLevelFromIntToString(CONFIG)));
    v.addElement(new String(DecodeLogLevelFromIntToString(FINE)));
    v.addElement(new String(DecodeLogLevelFromIntToString(FINER)));
    v.addElement(new String(DecodeLogLevelFromIntToString(FINEST)));
    v.addElement(new String(DecodeLogLevelFromIntToString(ALL)));
    v.addElement(new String(DecodeLogLevelFromIntToString(DEBUG)));
    v.addElement(new String(DecodeLogLevelFromIntToString(CLASSLOAD)));

    return v;
  }
}
