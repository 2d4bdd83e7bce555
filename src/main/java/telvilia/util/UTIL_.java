/*
 * Static helpers for developer-mode console logging, exception and stack-trace text, 1-based
 * string slicing and padding, colour and font text conversion, date formatting, file and directory
 * work, key and password generation, and operating-system queries. Most string helpers rest on
 * Substr, which takes a 1-based start and clamps out-of-range bounds, so Left, Right, PadLeft, the
 * colour parsers and the file-suffix helpers share its clamping. Shared state is all static: a
 * global developer flag that gates OUT, four date formatters set up once in the static
 * initializer, and a password alphabet with its SecureRandom built on first use. The instance part
 * of the class holds only a per-object developer flag used by out().
 */
package telvilia.util;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.security.Key;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import telvilia.ext.Base64Decoder;
import telvilia.ext.Base64Encoder;
import telvilia.ext.RigidOrdinal;
import telvilia.sql.SqlError;
import telvilia.sql.SqlException;

public class UTIL_ {
    /**
     * Per-instance switch read only by out() and isUnderDevelop(); switching it on also switches
     * the global flag on, but switching it off leaves the global flag unchanged.
     */
    private boolean IsUnderDevelop = false;
    /**
     * Global switch read by both OUT overloads and the static IsUnderDevelop(); set directly by
     * setGlobalUnderDevelop or turned on by any instance's setUnderDevelop(true).
     */
    private static boolean IsGlobalUnderDevelop = false;
    public static String CRLF = "\r\n";
    public static String TAB = "\t";
    public static char DQ = '"';
    public static char DOUBLE_QUOTE = DQ;
    public static char DEGREE_SIGN = '\u00b0';
    /**
     * Starts from the default locale's short date pattern; the static block appends a time part to
     * this same instance.
     */
    private static SimpleDateFormat SHORT_DATETIME_FORMATTER = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT);
    private static SimpleDateFormat LONG_DATETIME_FORMATTER;
    private static SimpleDateFormat LONG_TIME_FORMATTER;
    private static SimpleDateFormat SHORT_TIME_FORMATTER;
    public static boolean NEED_TRANSLATE = true;
    public static boolean NO_TRANSLATE = false;
    /**
     * Stays null until POSSIBLE_PWD_CHARACTERS() runs, which also creates PWD_RANDOM, so both are
     * ready only after that method has been called once.
     */
    private static Vector POSSIBLE_PWD_CHARACTERS = null;
    private static Random PWD_RANDOM = null;
    
    static {
        // Non-lenient mode only affects parsing; the format calls in this class are not changed by
        // it.
        SHORT_DATETIME_FORMATTER.setLenient(false);
        // The locale's short date pattern gets a 24-hour time appended; with a US locale, for
        // instance, "M/d/yy" becomes "M/d/yy HH:mm:ss".
        String mask = new String(SHORT_DATETIME_FORMATTER.toPattern()+" HH:mm:ss");
        SHORT_DATETIME_FORMATTER.applyPattern(mask);

        // Same locale date base as the short formatter, but the appended time also carries
        // milliseconds.
        LONG_DATETIME_FORMATTER = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT);
        LONG_DATETIME_FORMATTER.setLenient(false);
        String mask1 = new String(LONG_DATETIME_FORMATTER.toPattern()+" HH:mm:ss.SSS");
        LONG_DATETIME_FORMATTER.applyPattern(mask1);

        // The time instance is obtained only as a SimpleDateFormat; its locale pattern is replaced
        // completely by a fixed 24-hour pattern with milliseconds, so output does not depend on
        // the locale's time style.
        LONG_TIME_FORMATTER = (SimpleDateFormat)DateFormat.getTimeInstance(DateFormat.LONG);
        LONG_TIME_FORMATTER.setLenient(false);
        String mask2 = new String("HH:mm:ss.SSS");
        LONG_TIME_FORMATTER.applyPattern(mask2);

        // Same construction as the long time formatter, with seconds as the finest field.
        SHORT_TIME_FORMATTER = (SimpleDateFormat)DateFormat.getTimeInstance(DateFormat.LONG);
        SHORT_TIME_FORMATTER.setLenient(false);
        String mask3 = new String("HH:mm:ss");
        SHORT_TIME_FORMATTER.applyPattern(mask3);
    }

    public UTIL_() {
        IsUnderDevelop = false;
    }

    /**
     * Passing false clears only this instance's flag; passing true also enables global output for
     * every OUT call.
     */
    public void setUnderDevelop(boolean flag) {
        IsUnderDevelop = flag;
        if (flag) {
            IsGlobalUnderDevelop = true;
        }
    }

    public static void setGlobalUnderDevelop(boolean flag) {
        IsGlobalUnderDevelop = flag;
    }

    public boolean isUnderDevelop() {
        return IsUnderDevelop;
    }

    /**
     * Reports the global flag, not the instance flag that isUnderDevelop() returns, despite the
     * similar name.
     */
    public static boolean IsUnderDevelop() {
        return IsGlobalUnderDevelop;
    }

    public void out(String message) {
        if (isUnderDevelop()) System.out.println(message);
    }

    public static void OUT(String message) {
        if (IsGlobalUnderDevelop) System.out.println(message);
    }

    /**
     * The sender plus a colon is forced to exactly 20 characters by Pad: "Loader" becomes
     * "Loader:" followed by 13 spaces, and a longer sender is cut at 20 so the message column
     * stays aligned.
     */
    public static void OUT(String sender, String message) {
        if (IsGlobalUnderDevelop) {
            StringBuffer sb = new StringBuffer();
            sb.append(Pad(sender+":", 20));
            sb.append(message);
            System.out.println(sb.toString());
        }
    }
    
    /**
     * Unlike OUT, prints regardless of the developer flags. For a SqlException the details from
     * getSqlError are printed before the general message and trace produced by GetStackTrace.
     */
    public static void RunExc(Exception e) {
        System.out.println("---> RunExc start");

        if (e instanceof SqlException) {
            SqlError sqlerror = ((SqlException)e).getSqlError();
            StringBuffer message = new StringBuffer();
            message.append("CAUSED BY:");
            message.append(CRLF);
            message.append(sqlerror.getCausedBy());
            message.append(CRLF);
            message.append(sqlerror.getErrorMessage());
            System.out.println(message.toString());
        }
        System.out.println(e.getMessage());
        System.out.println(UTIL_.GetStackTrace(e));
        System.out.println("---> RunExc eof");
    }

    /**
     * Same output shape as RunExc for any Throwable, including Errors, but without the
     * SqlException detail block.
     */
    public static void RunExcOrErr(Throwable t) {
        System.out.println("---> RunExcOrErr start");
        System.out.println(t.getMessage());
        System.out.println(UTIL_.GetStackTrace(t));
        System.out.println("---> RunExcOrErr eof");
    }

    public static void RunError(String error) {
        System.out.println("RunError: " + error);
    }

    /**
     * Prints the caller's description first, then the full RunExc report for the exception.
     */
    public static void RunError(String error, Exception e) {
        System.out.println("RunError: " + error);
        RunExc(e);
    }

    public static void RunMessage(String message) {
        System.out.println("RunMessage: " + message);
    }

    /**
     * For a SqlException holding an original exception, that exception's message (or its toString
     * when the message is null) and its own trace, built recursively, come first, followed by the
     * trace of t itself.
     */
    public static String GetStackTrace(Throwable t) {
        StringBuffer stacktrace = new StringBuffer();
        if (t instanceof SqlException) {
            StringBuffer sb = new StringBuffer();
            Exception origexc = ((SqlException)t).getOrigException();
            if (origexc != null) {
                if (origexc.getMessage() != null) {
                    sb.append(origexc.getMessage());
                } else {
                    sb.append(origexc.toString());
                }
                stacktrace.append(sb);
                stacktrace.append(UTIL_.CRLF);
                stacktrace.append(UTIL_.GetStackTrace(origexc));
                stacktrace.append(UTIL_.CRLF);
            }
        }
        ByteArrayOutputStream byteArr = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteArr);
        // Auto-flush is on, and the println calls made by printStackTrace flush it, so the byte
        // array already holds the whole trace when it is read before close.
        PrintWriter pw = new PrintWriter(dataOut, true);
        t.printStackTrace(pw);
        stacktrace.append(byteArr.toString());
        pw.close();
        return stacktrace.toString();
    }
    
    
    
    /**
     * Adds the top-level message and trace, then walks getCause until it returns null, adding each
     * cause's message under a "CAUSED BY:" header followed by that cause's trace.
     */
    public static String FullStackTrace(Throwable t) {
        StringBuffer sb = new StringBuffer();
        
        sb.append( t.getMessage() );
        sb.append("\n");
        sb.append( GetStackTrace(t) );
        sb.append("\n");
        
        Throwable throwable = t;
        while ( throwable.getCause()!=null ){
            throwable = throwable.getCause();
            sb.append("\nCAUSED BY: "+throwable.getMessage());
            sb.append("\n");
            sb.append( GetStackTrace(throwable) );
            sb.append("\n");
        }
        
        return sb.toString();
    }

    public static String Iff(boolean boolexpr, String string1, String string2) {
        if (boolexpr) return string1; else return string2;
    }

    /**
     * Accepts either "r,g,b" or a java.awt.Color constant name matched case-insensitively;
     * anything unrecognised, a parse failure or a component outside 0-255 (which makes the Color
     * constructor throw) yields light gray.
     */
    public static Color CreateColor(String color) {
      Color retval = Color.lightGray;
      // The comma must appear after the first character; a leading comma skips numeric parsing and
      // falls through to the name checks.
      if (color.indexOf(",") > 0) {
        try {
          int r,g,b;
          int i = color.indexOf(",");
          // Substr is 1-based, so (color, 1, i) takes the i characters before the comma and i+1+1
          // is the position just after it; for "10,20,30", i is 2, giving "10" and then the
          // remainder "20,30".
          String sr = Substr(color, 1, i);
          color = Substr(color, i+1+1);
          i = color.indexOf(",");
          String sg = Substr(color, 1, i);
          String sb = Substr(color, i+1+1);
          r = Integer.parseInt(sr);
          g = Integer.parseInt(sg);
          b = Integer.parseInt(sb);
          retval = new Color(r, g, b);
        } catch (Exception e) {
         return retval;
        }
      }
      // After a successful numeric parse, color now holds only the "g,b" remainder, which matches
      // no name, so the RGB result is kept.
      if (color.equalsIgnoreCase("black")) {
        retval = Color.black;
      } else
      if (color.equalsIgnoreCase("blue")) {
        retval = Color.blue;
      } else
      if (color.equalsIgnoreCase("cyan")) {
        retval = Color.cyan;
      } else
      if (color.equalsIgnoreCase("darkGray")) {
        retval = Color.darkGray;
      } else
      if (color.equalsIgnoreCase("gray")) {
        retval = Color.gray;
      } else
      if (color.equalsIgnoreCase("green")) {
        retval = Color.green;
      } else
      if (color.equalsIgnoreCase("lightGray")) {
        retval = Color.lightGray;
      } else
      if (color.equalsIgnoreCase("magenta")) {
        retval = Color.magenta;
      } else
      if (color.equalsIgnoreCase("orange")) {
        retval = Color.orange;
      } else
      if (color.equalsIgnoreCase("pink")) {
        retval = Color.pink;
      } else
      if (color.equalsIgnoreCase("red")) {
        retval = Color.red;
      } else
      if (color.equalsIgnoreCase("white")) {
        retval = Color.white;
      } else
      if (color.equalsIgnoreCase("yellow")) {
        retval = Color.yellow;
      }

      return retval;
    }

    /**
     * Returns the largest channel divided by 255, the HSB brightness: (51, 204, 102) gives 204 /
     * 255 = 0.8.
     */
    public static float GetBrightness(Color c) {
      int r = c.getRed();
      int g = c.getGreen();
      int b = c.getBlue();
      int cmax = r;
      if (g > cmax) {
        cmax = g;
      }
      if (b > cmax) {
        cmax = b;
      }
      int cmin = r;
      if (g < cmin) {
        cmin = g;
      }
      if (b < cmin) {
        cmin = b;
      }
      float brightness = cmax / 255.0f;

      return brightness;
    }

    /**
     * Produces "r,g,b" with no spaces, the format CreateColorFromText and CreateColor read back.
     */
    public static String CreateTextFromColor(Color color) {
        return ""+color.getRed()+","+color.getGreen()+","+color.getBlue();
    }

    /**
     * Same numeric parse as CreateColor without the colour names; a string without a comma after
     * its first character, or any parse failure, gives light gray.
     */
    public static Color CreateColorFromText(String color) {
      Color retval = Color.lightGray;
      if (color.indexOf(",") > 0) {
        try {
          int r,g,b;
          int i = color.indexOf(",");
          String sr = Substr(color, 1, i);
          color = Substr(color, i+1+1);
          i = color.indexOf(",");
          String sg = Substr(color, 1, i);
          String sb = Substr(color, i+1+1);
          r = Integer.parseInt(sr);
          g = Integer.parseInt(sg);
          b = Integer.parseInt(sb);
          retval = new Color(r, g, b);
        } catch (Exception e) {
        }
      }
      return retval;
    }

    /**
     * Both null and zero length count as empty; a string of spaces does not.
     */
    public static boolean Empty(String stringToExamine) {
      if (stringToExamine == null) return true;
      if (stringToExamine.length() == 0) return true;

      return false;
    }

    public static boolean Empty(StringBuffer sb) {
      if (sb == null) return true;
      if (sb.length() == 0) return true;

      return false;
    }

    /**
     * Appends len fill characters and then cuts to len, so the result is always exactly len long:
     * Pad("ab", 4, '.') gives "ab..", Pad("abcdef", 4, '.') gives "abcd". A negative len makes
     * setLength throw.
     */
    public static String Pad(String str, int len, char letter) {
      StringBuffer sb = new StringBuffer(str);
      for (int i = 0; i<len; i++) {
        sb.append(letter);
      }
      sb.setLength(len);

      return sb.toString();
    }

    public static String Pad(String str, int len) {
      return Pad(str, len, ' ');
    }

    /**
     * First character upper case, all others lower case: "hELLO" becomes "Hello". An empty string
     * is returned unchanged; null throws.
     */
    public static String Capitalize(String s) {
      String r = s;
      if (s.length() > 0) {
        r = Substr(s, 1, 1).toUpperCase() + Substr(s, 2).toLowerCase();
      }
      return r;
    }

    /**
     * Right-aligns with spaces inside len characters; because PadLeft keeps only the rightmost len
     * characters, extra digits are lost from the left: (12345, 3) gives "345". A len of 0 gives
     * "".
     */
    public static String ToFixLenString(int i, int len) {
      return PadLeft(String.valueOf(i), " ", len);
    }
    
    /**
     * Same as ToFixLenString with zeros: (42, 5) gives "00042", and the sign of a negative number
     * stays in its place, so (-7, 4) gives "00-7".
     */
    public static String ToFixLenStringWithZeroPadding(int i, int len) {
        return PadLeft(String.valueOf(i), "0", len);
      }

    public static int MaxInt(int ii, int jj) {
      if (ii > jj) return ii; else return jj;
    }

    public static int MinInt(int ii, int jj) {
      if (ii < jj) return ii; else return jj;
    }

    public static String AddTextLine(String origss, String line) {
      StringBuffer sb = new StringBuffer(origss);
      sb.append(line);
      sb.append(CRLF);
      return sb.toString();
    }

    /**
     * Adds the line and then a row of dashes of the same length beneath it, each followed by CRLF.
     */
    public static String AddTextLineU(String origss, String line) {
      StringBuffer sb = new StringBuffer(origss);
      sb.append(line);
      sb.append(CRLF);
      sb.append(Replicate("-", line));
      sb.append(CRLF);
      return sb.toString();
    }

    /**
     * Repeats pattern once per character of x, so the output length matches x only when pattern is
     * one character long.
     */
    public static String Replicate(String pattern, String x) {
      return Replicate(pattern, x.length());
    }

    /**
     * Takes count characters from the 1-based startPos. Null gives null, an empty string or a
     * start past the end gives "", and the end is clamped to the length. A start below 1 is moved
     * to 1 while the end is still measured from the original start, so Substr("abcdef", 0, 3)
     * gives "ab". A negative count puts the end before the start and makes substring throw.
     */
    public static String Substr(String str, int startPos, int count) {

        if (str == null) return null;

        String retval = new String();
        int ll = str.length();
        if (ll == 0) return retval;
        int ii = startPos - 1;
        int kk = ii + count;
        if (startPos > ll)
          return retval;
        if (kk > ll)
          kk = ll;
        if (ii < 0) ii = 0;
        retval = str.substring(ii, kk);
        return retval;
    }

    public static String Substr(String str, int startPos) {
      // A count equal to the whole length always reaches the end, whatever the start.
      return Substr(str, startPos, str.length());
    }

    /**
     * Last ii characters: for "abcdef" and 2, the start is 6 - 2 + 1 = 5, and Substr gives "ef".
     * An ii larger than the length returns the whole string; null, empty or zero give "".
     */
    public static String Right(String str, int ii) {
      if (Empty(str) || ii == 0) return "";
      int ll = str.length();
      if (ii > ll) ii = ll;
      int kk = (ll - ii) + 1;
      return Substr(str, kk, ii);
    }

    /**
     * First ii characters, clamped by Substr; null, empty or zero give "".
     */
    public static String Left(String str, int ii) {
      if (Empty(str) || ii == 0) return "";
      return Substr(str, 1, ii);
    }

    /**
     * Zero or a negative count gives "".
     */
    public static String Replicate(String str, int ii) {
      StringBuffer sb = new StringBuffer();
      for (int jj=0; jj < ii; jj++) {
        sb.append(str);
      }
      return sb.toString();
    }

    /**
     * Puts ii copies of the first character of pat in front, then keeps the rightmost ii: ("42",
     * "0", 5) builds "0000042" and returns "00042". An empty str gives "" rather than a padded
     * string.
     */
    public static String PadLeft(String str, String pat, int ii) {
      if (Empty(str) || Empty(pat) || ii == 0) return "";
      StringBuffer sb = new StringBuffer();
      for (int i=0; i<ii; i++) {
        sb.append(pat.charAt(0));
      }
      sb.append(str);
      return Right(sb.toString(), ii);
    }

    /**
     * Mirror of PadLeft: fills on the right and cuts to ii, so a longer str keeps only its first
     * ii characters; ("abc", ".", 5) gives "abc..".
     */
    public static String PadRight(String str, String pat, int ii) {
      if (Empty(str) || Empty(pat) || ii == 0) return "";
      StringBuffer sb = new StringBuffer(str);
      for (int i=0; i<ii; i++) {
        sb.append(pat.charAt(0));
      }
      sb.setLength(ii);
      return sb.toString();
    }

    /**
     * Runs the input through UTIL_Text.Replace with a single quote and a doubled single quote,
     * then, when needseparator is set, wraps the result in single quotes.
     */
    public static String ToStr(String in, boolean needseparator) {
      String retval = UTIL_Text.Replace(in, "'", "''");
      if (needseparator) {
        StringBuffer sb = new StringBuffer();
        sb.append("'");
        sb.append(retval);
        sb.append("'");
        retval = sb.toString();
      }
      return retval;
    }

    /**
     * Only String values can be true, and only the exact spellings listed; mixed case such as
     * "Yes" and every non-String object give false, as does null.
     */
    public static boolean LogicalValueOfString(Object o) {

        boolean retval = false;
        if (o == null) return retval;
        if (o instanceof String) {
            String ss = (String)o;
            try {
                if ((ss.equals("y"))||(ss.equals("Y"))||
                    (ss.equals("yes"))||(ss.equals("YES"))||
                    (ss.equals("true"))||(ss.equals("TRUE"))||
                    (ss.equals("i"))||(ss.equals("I"))||
                    (ss.equals("igen"))||(ss.equals("IGEN"))
                )
                    retval = true;
                else
                    retval = false;

            } catch (NullPointerException e1) {
                retval = false;
            } catch (Exception e2) {
                UTIL_.RunError("Error converting object to int:", e2);
                retval = false;
            }

        }
        return retval;
    }

    /**
     * Gives "y" or "n", both of which LogicalValueOfString maps back to the same boolean.
     */
    public static String StringValueOfLogical(boolean logical) {
        String retval = new String("n");
        if (logical)
            retval = "y";
        return retval;
    }

    /**
     * Null gives ""; otherwise the toString text with surrounding whitespace trimmed. A failing
     * toString is reported and "" is returned.
     */
    public static String StringValueOf(Object obj) {
      String retval = new String();
      if (obj != null) {
	      try {
          retval = obj.toString();
          retval = retval.trim();
        } catch (Exception e) {
          UTIL_.RunError("Error converting object to string: "+obj, e);
        }
      }
      return retval;
    }

    /**
     * Parses toString without trimming, so " 5" fails; null and unparsable text both give 0, so a
     * 0 result cannot tell them apart.
     */
    public static int IntValueOf(Object obj) {
        int retval = 0;
        if (obj != null) {
            try {
                String tempStr = obj.toString();
                retval = Integer.parseInt(tempStr);
            } catch (NumberFormatException e1) {
                retval = 0;
            } catch (Exception e2) {
                UTIL_.RunError("Error converting object to int:", e2);
            }
        }
        return retval;
      }
    
    /**
     * Same rules as IntValueOf with a long range; null and unparsable text both give 0.
     */
    public static long LongValueOf(Object obj) {
        long retval = 0;
        if (obj != null) {
            try {
                String tempStr = obj.toString();
                retval = Long.parseLong(tempStr);
            } catch (NumberFormatException e1) {
                retval = 0;
            } catch (Exception e2) {
                UTIL_.RunError("Error converting object to int:", e2);
            }
        }
        return retval;
      }

    /**
     * Null gives "" instead of throwing; otherwise the locale short date plus HH:mm:ss from the
     * shared formatter.
     */
    public static String GetFormattedShortDate(Date date) {
      if (date != null) {
        return SHORT_DATETIME_FORMATTER.format(date);
      } else {
        return "";
      }
    }
    
    public static String GetFormattedShortDate() {
        return GetFormattedShortDate(new Date());
    }

    public static String GetFormattedLongDate(Date date) {
      if (date != null) {
        return LONG_DATETIME_FORMATTER.format(date);
      } else {
        return "";
      }
    }

    public static String GetFormattedLongDate() {
      return GetFormattedLongDate(new Date());
    }

    public static String GetFormattedLongTime(Date date) {
      if (date != null) {
        return LONG_TIME_FORMATTER.format(date);
      } else {
        return "";
      }
    }

    public static String GetFormattedLongTime() {
      return GetFormattedLongTime(new Date());
    }

    public static String GetFormattedShortTime(Date date) {
      if (date != null) {
        return SHORT_TIME_FORMATTER.format(date);
      } else {
        return "";
      }
    }

    public static String GetFormattedShortTime() {
      return GetFormattedShortTime(new Date());
    }

    /**
     * The four AWT style combinations map to their constant names; BOLD + ITALIC is the value 3.
     * Any other value falls back to "Font.PLAIN".
     */
    public static String DecodeFontStyleToString(int style) {
      String fontstyle = "Font.PLAIN";
      if (style == Font.PLAIN) fontstyle = "Font.PLAIN";
      if (style == Font.BOLD) fontstyle = "Font.BOLD";
      if (style == Font.ITALIC) fontstyle = "Font.ITALIC";
      if (style == Font.BOLD + Font.ITALIC) fontstyle = "Font.BOLD+Font.ITALIC";
      return fontstyle;
    }

    /**
     * Case-insensitive inverse of DecodeFontStyleToString; unrecognised text gives Font.PLAIN, and
     * null throws.
     */
    public static int DecodeFontStyleToInt(String fontstyle) {
      int style = Font.PLAIN;
      if (fontstyle.equalsIgnoreCase("Font.PLAIN")) style = Font.PLAIN;
      if (fontstyle.equalsIgnoreCase("Font.BOLD")) style = Font.BOLD;
      if (fontstyle.equalsIgnoreCase("Font.ITALIC")) style = Font.ITALIC;
      if (fontstyle.equalsIgnoreCase("Font.BOLD+Font.ITALIC")) style = Font.BOLD + Font.ITALIC;
      return style;
    }

    // Parses "name,style,size"; missing parts keep their defaults.
    public static Font CreateFontFromText(String text) {
      // The tokenizer starts with whitespace delimiters, but each nextToken(",") switches it to
      // commas for that and later calls. Text of only whitespace therefore yields no tokens and
      // keeps all defaults, and tokens after the third are read but ignored.
      StringTokenizer stok = new StringTokenizer(text);
      String fontname = "Dialog";
      String fontstyle = "Font.PLAIN";
      String fontsize = "12";
      int i = 0;
      while (stok.hasMoreTokens()) {
        // Each part is trimmed, so "Serif, Font.BOLD, 14" becomes the font Serif, bold, size 14.
        String tempstr = stok.nextToken(",").trim();
        i++;
        if (i == 1) {
          fontname = tempstr;
        } else if (i == 2) {
          fontstyle = tempstr;
        } else if (i == 3) {
          fontsize = tempstr;
        }
      }
      int style = DecodeFontStyleToInt(fontstyle);
      int size = 12;
      try {
        // A size that is not a plain integer keeps 12.
        size = Integer.parseInt(fontsize);
      } catch (NumberFormatException e) {
      }
      return new Font(fontname, style, size);
    }

    /**
     * Writes the comma form that CreateFontFromText reads; a style outside the four known
     * combinations is written as Font.PLAIN.
     */
    public static String CreateTextFromFont(Font font) {
      return font.getName()+","+DecodeFontStyleToString(font.getStyle())+","+font.getSize();
    }

    public static void LittleSleep() {
      LittleSleep(10);
    }

    /**
     * A delay of 0 returns without calling sleep. An interrupt ends the sleep early and is
     * swallowed here; Thread.sleep clears the thread's interrupted status when it throws.
     */
    public static void LittleSleep(int delay) {
      if (delay == 0) return;
      try {
        Thread.sleep(delay);
      } catch (InterruptedException e) {
      }
    }

    public static String EncodeBase64(String text) {
      // Uses the platform default charset; DecodeBase64 also decodes with the default charset, so
      // a round trip gives the original text when both run under the same default.
      byte[] data = text.getBytes();
      Base64Encoder encoder = new Base64Encoder();
      return encoder.encode(data);
    }

    public static String DecodeBase64(String text) {
      // If decoding throws IOException, the input text is returned unchanged.
      String retval = text;
      try {
        Base64Decoder decoder = new Base64Decoder();
        byte[] bytearray = decoder.decodeBuffer(text);
        retval = new String(bytearray);
      } catch (IOException ioe) {
      }
      return retval;
    }

    /**
     * Creates any missing parent directories, ignoring whether mkdirs succeeded, then returns
     * createNewFile's result: true if the file was made, false if it already existed. IOException
     * from createNewFile reaches the caller.
     */
    public static boolean EnsureFileCreation(File file) throws IOException {
      File dir = file.getParentFile();
      if (dir != null) {
        dir.mkdirs();
      }
      return file.createNewFile();
    }

    /**
     * Creates the parent directories of the given file, not the file or a directory at its own
     * path. Returns false when they already exist, and also when the file has no parent, where the
     * null parent's NullPointerException is caught.
     */
    public static boolean EnsureDirectoryCreation(File file) throws IOException {
      boolean created = false;
      File dir = file.getParentFile();
      try {
        created = dir.mkdirs();
      } catch (NullPointerException e) {
      }
      return created;
    }

    /**
     * Recurses through directories and adds the path of each matching file to v, in the order
     * File.list returns them. With an empty suffix every file is added; otherwise the text after
     * the last dot of the lower-cased path must equal the suffix case-insensitively, and paths
     * without any dot are skipped.
     */
    public static void GetFileNamesWithSuffix(File file, Vector v, String withsuffix) {
      boolean narrowtosuffix = true;
      if (Empty(withsuffix)) narrowtosuffix = false;
      if (file.isDirectory()) {
        String[] list = file.list();
        for (int i = 0; i < list.length; i++) {
          GetFileNamesWithSuffix(new File(file, list[i]), v, withsuffix);
        }
      } else {
        String filename = file.getPath().toLowerCase();
        if (!narrowtosuffix) {
          v.addElement(file.getPath());
        } else {
          int index = filename.lastIndexOf(".");
          if (index >= 0) {
            // lastIndexOf is 0-based and Substr 1-based, so index+1+1 is the first character after
            // the dot: for "a.txt", index 1 gives Substr from 3, "txt".
            String mimetype = Substr(filename, index+1+1);
            if (mimetype.equalsIgnoreCase(withsuffix)) {
              v.add(file.getPath());
            }
          }
        }
      }
    }

    /**
     * Same walk as GetFileNamesWithSuffix with the test reversed: files whose suffix differs are
     * added. When a suffix is given, paths containing no dot are not added either.
     */
    public static void GetFileNamesWithoutSuffix(File file, Vector v, String withoutsuffix) {
      boolean narrowtosuffix = true;
      if (Empty(withoutsuffix)) narrowtosuffix = false;
      if (file.isDirectory()) {
        String[] list = file.list();
        for (int i = 0; i < list.length; i++) {
          GetFileNamesWithoutSuffix(new File(file, list[i]), v, withoutsuffix);
        }
      } else {
        String filename = file.getPath().toLowerCase();
        if (!narrowtosuffix) {
          v.addElement(file.getPath());
        } else {
          int index = filename.lastIndexOf(".");
          if (index >= 0) {
            String mimetype = Substr(filename, index+1+1);
            if (!mimetype.equalsIgnoreCase(withoutsuffix)) {
              v.add(file.getPath());
            }
          }
        }
      }
    }

    /**
     * Replaces everything after the last dot with newsuffix, or appends "." and newsuffix when
     * there is no dot: ("report.txt", "pdf") keeps Substr(1, 6) = "report" and gives "report.pdf".
     * An empty filename is returned as "".
     */
    public static String AdjustFileNameSuffix(String filename, String newsuffix) {
      String newfilename = new String(filename);
      if (!Empty(filename)) {
        int index = filename.lastIndexOf(".");
        if (index < 0) {
          newfilename = filename+"."+newsuffix;
        } else {
          newfilename = Substr(filename, 1, index)+"."+newsuffix;
        }
      }
      return newfilename;
    }

    /**
     * Debug listing of signed byte values with their indexes: {1, -2, 3} gives "[length=3 0:1 1:-2
     * 2:3]".
     */
    public static String StringFromBytes(byte[] bytes) {
      StringBuffer sb = new StringBuffer();
      sb.append("[length="+bytes.length);
      for (int i = 0; i < bytes.length; i++) {
        sb.append(" ");
        sb.append(i);
        sb.append(":");
        sb.append(bytes[i]);
      }
      sb.append("]");
      return sb.toString();
    }

    /**
     * Each byte is sign-extended to int before conversion, so -1 prints "ffffffff" and 10 prints a
     * single "a"; every value, including the last, is followed by a space.
     */
    public static String HexStringFromBytes(byte[] bytes) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < bytes.length; i++) {
        Byte thebyte = new Byte(bytes[i]);
        sb.append(Integer.toHexString(thebyte.intValue()));
        sb.append(" ");
      }
      return sb.toString();
    }

    /**
     * Shows the key's class, algorithm and format; with detail set it also lists the encoded bytes
     * through StringFromBytes.
     */
    public static String StringFromKey(Key key, boolean detail) {
      StringBuffer sb = new StringBuffer();
      sb.append("{");
      sb.append(key.getClass().getName());
      sb.append(": ");
      sb.append(key.getAlgorithm());
      sb.append("(");
      sb.append(key.getFormat());
      sb.append(")");
      if (detail) {
        sb.append(" ");
        sb.append(StringFromBytes(key.getEncoded()));
      }
      sb.append("}");
      return sb.toString();
    }

    /**
     * Raw-array variant: no algorithm or format is known, so only the label and, with detail set,
     * the byte listing appear.
     */
    public static String StringFromKey(byte[] key, boolean detail) {
      StringBuffer sb = new StringBuffer();
      sb.append("{");
      sb.append("byte[]");
      sb.append(": ");
      if (detail) {
        sb.append(" ");
        sb.append(StringFromBytes(key));
      }
      sb.append("}");
      return sb.toString();
    }

    /**
     * An empty first array gives false even when the second is also empty. Otherwise lengths must
     * match and characters are compared in order, stopping at the first difference.
     */
    public static boolean SamePassword(char[] pwd1, char[] pwd2) {
      boolean equals = true;
      if (pwd1.length == 0) return false;
      if (pwd1.length != pwd2.length) return false;
      int n = pwd1.length;
      for (int i = 0; i < n; i++) {
        if (pwd1[i] != pwd2[i]) {
          equals = false;
          break;
        }
      }
      return equals;
    }

    /**
     * Creates the destination and its parent directories first, then copies through 64 KiB
     * buffered streams until read returns -1. On any failure both buffered streams are closed with
     * errors ignored, and the original exception is rethrown.
     */
    public static void CopyFile(File sourcefile, File destfile) throws Exception {
      FileInputStream fis = null;
      BufferedInputStream bufis = null;
      FileOutputStream fos = null;
      BufferedOutputStream bufos = null;
      int buffersize = 65536;
      try {
        EnsureFileCreation(destfile);
        fis = new FileInputStream(sourcefile);
        bufis = new BufferedInputStream(fis, buffersize);
        fos = new FileOutputStream(destfile);
        bufos = new BufferedOutputStream(fos, buffersize);
        byte[] buffer = new byte[buffersize];
        int bytesread = 0;
        while ((bytesread = bufis.read(buffer)) != -1) {
          bufos.write(buffer, 0, bytesread);
        }
        // Closing the buffered output flushes its last partial buffer, which must happen before
        // the lengths are compared below.
        bufis.close();
        bufos.close();
      } catch (Exception e) {
        if (bufis != null) {
          try {
            bufis.close();
          } catch (Exception exc) {
          }
        }
        if (bufos != null) {
          try {
            bufos.close();
          } catch (Exception exc) {
          }
        }
        throw e;
      }
      // A size mismatch after copying is taken as a full disk.
      if (sourcefile.length() != destfile.length()) {
        // The incomplete destination is removed before the error is raised.
        destfile.delete();
        throw new IOException("Disk full.");
      }
    }

    // Fills a key of keylen bits by cycling through the password bytes.
    public static byte[] GenerateKey(String password, int keylen) throws IOException {
      // ISO-8859-1 maps each character to a single byte; characters outside that set are replaced
      // by the charset's substitution byte.
      byte[] buff = password.getBytes("ISO8859_1");
      if (buff.length == 0) {
        throw new IOException("Password is empty");
      }
      // The bit length rounds up to whole bytes: 128 gives 16 and 100 gives 13. With the password
      // "abc" and 5 bytes, the key is a, b, c, a, b.
      int strength = (keylen + 7) / 8;
      byte[] secretkey = new byte[strength];
      int j = 0;
      for (int i = 0; i < strength; i++) {
        secretkey[i] = buff[j];
        if (j == buff.length - 1) {
          j = 0;
        } else {
          j++;
        }
      }
      return secretkey;
    }

    /**
     * Case-insensitive prefix test on the os.name system property.
     */
    public static boolean UnderWindows() {
      boolean retval = false;
      if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
        retval = true;
      }
      return retval;
    }

    /**
     * Case-insensitive prefix test on os.name for the "mac os x" spelling.
     */
    public static boolean UnderMacOSX() {
      boolean retval = false;
      if (System.getProperty("os.name").toLowerCase().startsWith("mac os x")) {
        retval = true;
      }
      return retval;
    }

    // Returns the longest common path prefix of both files if it is an existing directory, otherwise null.
    public static File CommonFolderOf(File file1, File file2) {
      // Absolute paths are compared, so relative inputs are resolved against the working directory
      // first.
      String filename1 = file1.getAbsolutePath();
      String filename2 = file2.getAbsolutePath();
      String shorter = null;
      String longer = null;
      if (filename1.length() <= filename2.length()) {
        shorter = filename1;
        longer = filename2;
      } else {
        shorter = filename2;
        longer = filename1;
      }
      StringBuffer sb = new StringBuffer();
      int n = shorter.length();
      // Collects the characters both paths share from the start, stopping at the first difference.
      for (int i = 0; i < n; i++) {
        String s1 = Substr(shorter, i+1, 1);
        String s2 = Substr(longer, i+1, 1);
        if (!s1.equals(s2)) break;
        sb.append(s1);
      }
      String name = sb.toString();
      // The matched text is kept whole only when it is all of the shorter path and the longer path
      // ends there or continues with a separator. Otherwise it is cut back to its last separator:
      // "/a/bc/x" and "/a/bd/y" share "/a/b", which becomes "/a/" and then "/a"; "/a/b" and
      // "/a/bc" also give "/a".
      if (!(name.length() == n && (longer.length() == n || longer.startsWith(File.separator, n)))) {
        name = Left(name, name.lastIndexOf(File.separator) + 1);
      }
      if (name.endsWith(File.separator)) {
        name = Left(name, name.length() - 1);
      }
      File commonparent = new File(name);
      if (!commonparent.exists() || !commonparent.isDirectory()) {
        commonparent = null;
      }
      return commonparent;
    }

    /**
     * A name with no dot gets ".dll" when os.name contains "windows" and ".so" otherwise. Each
     * java.library.path entry is tried in order, "." meaning the working directory, and the first
     * file that opens counts as found. Any Throwable gives false.
     */
    public static boolean IsNativeLibraryExists(String nativlibraryname) {
      boolean retval = false;
      try {
        String osname = System.getProperty("os.name");
        String javalibrarypath = System.getProperty("java.library.path");
        String pathseparator = System.getProperty("path.separator");
        String filename = nativlibraryname;
        if (nativlibraryname.indexOf(".") < 0) {
          if (osname.toLowerCase().indexOf("windows") >= 0) {
            filename = nativlibraryname+".dll";
          } else {
            filename = nativlibraryname+".so";
          }
        }
        boolean found = false;
        StringTokenizer stok = new StringTokenizer(javalibrarypath);
        while (stok.hasMoreTokens()) {
          // The first hasMoreTokens uses whitespace delimiters; from here on the platform path
          // separator splits the entries.
          String dir = stok.nextToken(pathseparator).trim();
          FileInputStream fis = null;
          File file = null;
          try {
            if (dir.equals(".")) {
              file = new File(filename);
            } else {
              file = new File(dir, filename);
            }
            fis = new FileInputStream(file);
            found = true;
          } catch (Exception e) {
            // A file that cannot be opened moves on to the next directory; the break below is
            // reached only after a successful open.
            continue;
          } finally {
            if (fis != null) {
              fis.close();
            }
          }
          break;
        }
        retval = found;
        return retval;
      } catch (Throwable t) {
      }
      return retval;
    }

    /**
     * True only when the class loader of obj's class has exactly that class name; the name is
     * compared, never the loader class itself.
     */
    public static boolean UnderWebStart(Object obj) {
      boolean retval = false;
      ClassLoader cl = obj.getClass().getClassLoader();
      String classloadername = cl.getClass().getName();
      if (classloadername.equals("com.sun.jnlp.JNLPClassLoader")) {
        retval = true;
      }
      return retval;
    }

    // Lazily builds the password alphabet (digits, upper and lower case letters).
    private static Vector POSSIBLE_PWD_CHARACTERS() {
      if (POSSIBLE_PWD_CHARACTERS == null) {
        Vector v = new Vector();
        int i;
        // Character codes for '0'-'9', 'A'-'Z' and 'a'-'z', giving 62 symbols in all.
        for (i = 48; i <= 57; i++) {
          v.addElement(new Character((char)i));
        }
        for (i = 65; i <= 90; i++) {
          v.addElement(new Character((char)i));
        }
        for (i = 97; i <= 122; i++) {
          v.addElement(new Character((char)i));
        }
        POSSIBLE_PWD_CHARACTERS = v;
        PWD_RANDOM = new SecureRandom();
      }
      return POSSIBLE_PWD_CHARACTERS;
    }

    public static char[] GenerateRandomPassword() {
      return GenerateRandomPassword(10);
    }

    public static char[] GenerateRandomPassword(int length) {
      return GenerateRandomPassword(length, length);
    }

    /**
     * The length is drawn uniformly from minlength to maxlength inclusive: 8 and 12 give 8 +
     * nextInt(5). Each character is then drawn independently from the 62 symbols. A maxlength
     * below minlength makes the bound zero or negative, and nextInt throws.
     */
    public static char[] GenerateRandomPassword(int minlength, int maxlength) {
      // Called for its side effect of filling the alphabet and PWD_RANDOM before they are read
      // directly below.
      POSSIBLE_PWD_CHARACTERS();
      int length = minlength;
      if (minlength != maxlength) {
        length = minlength + PWD_RANDOM.nextInt(maxlength - minlength + 1);
      }
      int size = POSSIBLE_PWD_CHARACTERS.size();
      char[] pwd = new char[length];
      for (int i = 0; i < length; i++) {
        int index = PWD_RANDOM.nextInt(size);
        Character character = (Character)POSSIBLE_PWD_CHARACTERS.elementAt(index);
        // The Character is auto-unboxed into the char array.
        pwd[i] = character;
      }
      return pwd;
    }

    // Uses the management API through reflection and falls back to Runtime if it is not available.
    public static int GetAvailableProcessors() {
      int processors = 0;
      try {
        // The ManagementFactory class is found by name through this class loader, so the code
        // compiles without a direct reference to it. Any failure, including a missing class or
        // method or a reflective access error on the bean's implementation class, falls back to
        // Runtime. A 0 result means both attempts failed.
        RigidOrdinal rigidordinal = new RigidOrdinal();
        ClassLoader cl = rigidordinal.getClass().getClassLoader();
        Class clazz = cl.loadClass("java.lang.management.ManagementFactory");
        Method method = clazz.getMethod("getOperatingSystemMXBean", (Class[])null);
        Object osbean = method.invoke(null, (Object[])null);
        method = osbean.getClass().getMethod("getAvailableProcessors", (Class[])null);
        Object o = method.invoke(osbean, (Object[])null);
        processors = (Integer)o;
      } catch (Throwable t) {
        try {
          processors = Runtime.getRuntime().availableProcessors();
        } catch (Throwable t2) {
        }
      }
      return processors;
    }

    /**
     * Keys are named after the bean methods they came from. If any step throws, the fallback
     * overwrites all four keys from system properties and Runtime. Properties rejects null values,
     * so a null from the bean also triggers the fallback.
     */
    public static Properties GetOperatingSystemMXBeanInfo() {
      Properties props = new Properties();
      try {
        RigidOrdinal rigidordinal = new RigidOrdinal();
        ClassLoader cl = rigidordinal.getClass().getClassLoader();
        Class clazz = cl.loadClass("java.lang.management.ManagementFactory");
        Method method = clazz.getMethod("getOperatingSystemMXBean", (Class[])null);
        Object osbean = method.invoke(null, (Object[])null);
        method = osbean.getClass().getMethod("getAvailableProcessors", (Class[])null);
        Object o = method.invoke(osbean, (Object[])null);
        int p = (Integer)o;
        props.put("getAvailableProcessors", ""+p);
        method = osbean.getClass().getMethod("getName", (Class[])null);
        o = method.invoke(osbean, (Object[])null);
        String s = (String)o;
        props.put("getName", s);
        method = osbean.getClass().getMethod("getArch", (Class[])null);
        o = method.invoke(osbean, (Object[])null);
        s = (String)o;
        props.put("getArch", s);
        method = osbean.getClass().getMethod("getVersion", (Class[])null);
        o = method.invoke(osbean, (Object[])null);
        s = (String)o;
        props.put("getVersion", s);
      } catch (Throwable t) {
        try {
          props.setProperty("getName", System.getProperty("os.name"));
          props.setProperty("getArch", System.getProperty("os.arch"));
          props.setProperty("getVersion", System.getProperty("os.version"));
          props.setProperty("getAvailableProcessors", ""+Runtime.getRuntime().availableProcessors());
        } catch (Throwable t2) {
        }
      }
      return props;
    }

    public static String GetOperatingSystemInfo() {
      StringBuffer sb = new StringBuffer();
      Properties p = GetOperatingSystemMXBeanInfo();
      // The properties are empty only if the fallback failed before its first setProperty; in that
      // case an empty string is returned.
      if (p.size() > 0) {
        sb.append("OS: ");
        sb.append(p.getProperty("getName"));
        sb.append(" ");
        sb.append(p.getProperty("getVersion"));
        sb.append(", arch: ");
        sb.append(p.getProperty("getArch"));
        sb.append(", processor: ");
        sb.append(p.getProperty("getAvailableProcessors"));
        sb.append(".");
      }
      return sb.toString();
    }
}
