/*
 * Date-and-time variant of the date field: its mask is the normalised short date pattern followed
 * by HH:mm:ss, and it keeps its own formatter and length in its own statics. Overriding getMask()
 * and getFormatter() makes the inherited constructor, character checks, parsing and popup logic
 * all work on the longer pattern. Its validateContent replaces the date-only check with one that
 * also range-checks hour, minute and second and builds ShowingDate from the fields itself.
 */
package telvilia.gui;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import telvilia.ext.LingualTranslatorSupport;

public class InputDateTimeField extends InputDateField {

  /**
   * Mask_ and Formatter_ are reached from inherited code only through getMask() and
   * getFormatter().
   */
  private static String Mask_;
  private static int LEN;
  /**
   * Initialised at its declaration, which runs before the static block below, so the block can
   * configure it.
   */
  private static SimpleDateFormat Formatter_ = (SimpleDateFormat) (DateFormat.getDateInstance(DateFormat.SHORT, LingualTranslatorSupport.GetLocale()));

  static {
    Formatter_.setLenient(false);
    // CorrectMask applies the widened date pattern to Formatter_, and the next line then replaces
    // it with the pattern that includes the time.
    Mask_ = new String(CorrectMask(Formatter_) + " HH:mm:ss");
    Formatter_.applyPattern(Mask_);
    // This class keeps its own LEN, separate from the one in InputDateField.
    LEN = Mask_.length();
  }


  public InputDateTimeField(Date the_date) {
    super(the_date);
  }

  /**
   * The implicit super() counts the pattern letters of this class's mask, so Kl, Ml and Sl are set
   * here; with dd.MM.yyyy HH:mm:ss each of them is 2.
   */
  public InputDateTimeField() {
  }

  /**
   * Static methods are not overridden, so this returns the date-time length only when it is called
   * through this class.
   */
  public static int GetPreferredVisibleColumns() {
    return (LEN);
  }

  public String getMask() {
    return (Mask_);
  }

  public SimpleDateFormat getFormatter() {
    return (Formatter_);
  }

  /**
   * Unlike the date-only check, success writes ShowingDate from the calendar instead of parsing
   * the text, and failure leaves ShowingDate unchanged.
   */
  protected boolean validateContent() {
    String content = this.getText();

    int len = content.length ();
    if (len == 0) {
      return (true);
    }

    boolean retval = true;
    StringBuffer year = new StringBuffer();
    StringBuffer month = new StringBuffer();
    StringBuffer day = new StringBuffer();
    StringBuffer hour = new StringBuffer();
    StringBuffer min = new StringBuffer();
    StringBuffer sec = new StringBuffer();

    int yp = -1;
    int mp = -1;
    int dp = -1;
    int Kp = -1;
    int Mp = -1;
    int Sp = -1;

    int y = -1;
    int m = -1;
    int d = -1;
    int K = -1;
    int M = -1;
    int S = -1;

    // Each character is routed by the mask letter at the same position; separator positions add to
    // no field.
    for (int ii = 0, l = content.length(); ii < l; ii++) {
      String x = getMask().substring(ii, ii + 1);
      if (x.equals("y")) {
        if (year.length () == 0) {
          yp = ii;
        }
        year.append(content.substring(ii, ii + 1));
      } else if (x.equals("M")) {
        if (month.length () == 0) {
          mp = ii;
        }
        month.append(content.substring(ii, ii + 1));
      } else if (x.equals("d")) {
        if (day.length () == 0) {
          dp = ii;
        }
        day.append(content.substring(ii, ii + 1));
      }
      else if (x.equals("H")) {
        if (hour.length () == 0) {
          Kp = ii;
        }
        hour.append(content.substring(ii, ii + 1));
      } else if (x.equals("m")) {
        if (min.length () == 0) {
          Mp = ii;
        }
        min.append(content.substring(ii, ii + 1));
      } else if (x.equals("s")) {
        if (sec.length () == 0) {
          Sp = ii;
        }
        sec.append(content.substring(ii, ii + 1));
      }

    }

    try {
      if (year.length() == yl) {
        y = Integer.parseInt(year.toString());
        if (y <= 0) {
          this.setCaretPosition(yp);
          this.setSelectionStart(yp);
          this.setSelectionEnd(yp + yl);
          retval = false;
        }
      }
      if (month.length() == ml) {
        m = Integer.parseInt(month.toString());
        if (m < 1 || m > 12) {
          this.setCaretPosition(mp);
          this.setSelectionStart(mp);
          this.setSelectionEnd(mp + ml);
          retval = false;
        }
      }
      if (day.length() == dl) {
        d = Integer.parseInt(day.toString());
        if (d < 1 || d > 31) {
          this.setCaretPosition(dp);
          this.setSelectionStart(dp);
          this.setSelectionEnd(dp + dl);
          retval = false;
        }
      }
      // A partly typed time field does not fail here: its -1 is carried to the defaults below,
      // while a partly typed date field fails the calendar comparison.
      if (hour.length () == Kl) {
        K = Integer.parseInt(hour.toString());
        if (K < 0 || K > 23) {
          this.setCaretPosition(Kp);
          this.setSelectionStart(Kp);
          this.setSelectionEnd(Kp + Kl);
          retval = false;
        }
      }
      if (min.length () == Ml) {
        M = Integer.parseInt(min.toString());
        if (M < 0 || M > 59) {
          this.setCaretPosition(Mp);
          this.setSelectionStart(Mp);
          this.setSelectionEnd(Mp + Ml);
          retval = false;
        }
      }
      if (sec.length () == Sl) {
        S = Integer.parseInt(sec.toString());
        if (S < 0 || S > 59) {
          this.setCaretPosition(Sp);
          this.setSelectionStart(Sp);
          this.setSelectionEnd(Sp + Sl);
          retval = false;
        }
      }


      if (retval) {
        Calendar calendar = new GregorianCalendar(y, m - 1, d);

        if ((y != calendar.get(Calendar.YEAR))
                || (m - 1 != calendar.get(Calendar.MONTH))
                || (d != calendar.get(Calendar.DAY_OF_MONTH))) {
          retval = false;
        }
        else {
          // missing time parts default to 08:00:00
          if (K == -1) {
            K = 8;
          }
          if (M == -1) {
            M = 0;
          }
          if (S == -1) {
            S = 0;
          }

          // The calendar was created at midnight of the checked date, so these three sets fully
          // determine the time and milliseconds stay zero.
          calendar.set(Calendar.HOUR_OF_DAY, K);
          calendar.set(Calendar.MINUTE, M);
          calendar.set(Calendar.SECOND, S);
          this.ShowingDate = calendar.getTime();
        }

      }
    }
    catch (Exception e) {
      this.setCaretPosition(0);
      this.setSelectionStart(0);
      this.setSelectionEnd(len);
      retval = false;
    }

    return (retval);
  }

}
