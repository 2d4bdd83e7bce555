/*
 * Single-line Swing text field that edits a date in the locale's short format, widened so year,
 * month and day have fixed digit counts, with a popup calendar opened on right-click or focus. The
 * text and ShowingDate are kept in step: setText, setDate and the focus and validation handlers
 * parse through getFormatter() and store the result, clearing it to null when parsing fails.
 * Subclasses replace getMask() and getFormatter(), and the constructor, character checks and
 * validators all read the pattern through those two methods. Strings in yyyy-MM-dd HH:mm:ss form
 * are the exchange format for getTheText and setTheText.
 */
package telvilia.gui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import telvilia.ext.LingualTranslatorSupport;
import telvilia.ext.client.AppAssistant;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

/**
 * FullView tracks whether the calendar is open, and the component, mouse and focus handlers use it
 * to close or reposition the calendar as the field moves, hides or loses focus.
 */
public class InputDateField extends InputTextField implements ComponentWithPopup {

  /**
   * Calendar popup owned by this field; it is built and packed once in the constructor and reused
   * for every show and hide.
   */
  protected PopupCalendar Calenda;
  /**
   * True while the popup is open; showPopup and displayPopup set it and hidePopup clears it, and
   * it decides whether a right-click opens or closes the calendar.
   */
  protected boolean FullView;
  /**
   * Date parsed from the current text, or null when the text is empty or did not parse; several
   * validators overwrite it as a side effect.
   */
  protected Date ShowingDate = null;
  /**
   * Lazy cache of the mask with every pattern letter turned into 9, used only to size the field.
   */
  protected String ExampleString;
  /**
   * Shared by every instance; subclasses supply their own mask through getMask() rather than
   * changing this one.
   */
  protected static String Mask;
  protected static int LEN = 12;
  /**
   * One non-lenient formatter shared by every date field, so input such as month 13 fails to parse
   * instead of rolling into the next year.
   */
  private static SimpleDateFormat Formatter;
  /**
   * Counts of each pattern letter in getMask(), filled in by the constructor (yl for y, ml for M,
   * dl for d, Kl for H, Ml for m, Sl for s, MISl for S); the validators treat a field as fully
   * typed when its length equals its count.
   */
  protected int yl;
  protected int ml;
  protected int dl;
  protected int Kl;
  protected int Ml;
  protected int Sl;
  protected int MISl;

  /**
   * True whenever no accepted date is held; getTimestampString and setHHmmss do nothing while it
   * is set.
   */
  private boolean IsNull = true;

  static {
    // The formatter comes from the application locale's short date style, and the cast relies on
    // that locale yielding a SimpleDateFormat.
    Formatter = (SimpleDateFormat) (DateFormat.getDateInstance(DateFormat.SHORT, LingualTranslatorSupport.GetLocale()));
    Formatter.setLenient(false);
    // CorrectMask also applies the widened pattern back to Formatter, so parsing and formatting
    // use the same fixed-width mask that validation walks.
    Mask = CorrectMask(Formatter);
    // The date-time subclasses keep their own LEN, so this one stays the date mask's length.
    LEN = Mask.length();
  }

  public InputDateField(Date the_date) {
    this();
    // The argument is copied into a fresh Date, so later changes to the caller's object do not
    // reach this field.
    ShowingDate = new Date();
    ShowingDate.setTime(the_date.getTime());
    // setText parses the formatted string again, so ShowingDate ends up as that rendering, losing
    // any time of day the date pattern has no letters for.
    this.setText(getFormatter().format(this.ShowingDate));
    IsNull = false;
  }

  public InputDateField() {
    // Columns come from the static date length; getPreferredSize later computes the actual width
    // from the mask.
    super("", GetPreferredVisibleColumns(), GetPreferredVisibleColumns());
    // getMask() can be overridden, and a subclass's mask is already set by its static initialiser,
    // so it decides these counts; for a mask such as dd.MM.yyyy this gives dl 2, ml 2 and yl 4.
    int len = getMask().length();
    for (int pos = 0; pos < len; pos++) {
      String x = getMask().substring(pos, pos + 1);
      if (x.equals("y")) {
        yl++;
      } else if (x.equals("M")) {
        ml++;
      } else if (x.equals("d")) {
        dl++;
      } else if (x.equals("H")) {
        Kl++;
      } else if (x.equals("m")) {
        Ml++;
      } else if (x.equals("s")) {
        Sl++;
      } else if (x.equals("S")) {
        MISl++;
      }
    }

    addComponentListener(new ComponentAdapter() {

      public void componentMoved(ComponentEvent e) {
        componentMovedOrResized(e);
      }

      public void componentResized(ComponentEvent e) {
        componentMovedOrResized(e);
      }

      public void componentHidden(ComponentEvent e) {
        hidden(e);
      }

      public void componentShown(ComponentEvent e) {
        shown(e);
      }
    });
    addMouseListener(
            new MouseAdapter() {
              public void mouseClicked(MouseEvent e) {
                // A single right-click toggles the calendar, requesting focus first when the field
                // does not have it.
                if (SwingUtilities.isRightMouseButton(e) && e.getClickCount() == 1) {
                  if (FullView) {
                    hidePopup();
                  } else {
                    if (!isFocused()) {
                      requestFocus();
                    }
                    displayPopup();
                  }
                }
              }
            });

    Calenda = new PopupCalendar(this);
    Calenda.pack();
    this.FullView = false;
    this.ShowPopup = true;
  }

  public void activatePopupMenu(AppAssistant the_assistant) {
  }

  public void setShowPopup(boolean to_show) {
    this.ShowPopup = to_show;
  }

  public boolean isShowPopup() {
    return (this.ShowPopup);
  }
  /**
   * Gates showPopup and refreshPopup only; displayPopup ignores it, so a right-click still opens
   * the calendar when it is false.
   */
  protected boolean ShowPopup;


  /**
   * Static, so unqualified calls inside this class resolve here and return this class's LEN, not a
   * subclass's.
   */
  public static int GetPreferredVisibleColumns() {
    return (LEN);
  }

  /**
   * For a mask such as dd.MM.yyyy the loop produces 99.99.9999; separators are copied unchanged.
   */
  protected String getExampleString() {
    String s = getMask();
    if (ExampleString == null) {
      StringBuffer sb = new StringBuffer();
      int n = s.length();
      for (int i = 0; i < n; i++) {
        char character = s.charAt(i);
        if (character == 'y' || character == 'M' || character == 'd' || character == 'H' || character == 'm' || character == 's' || character == 'S') {
          sb.append("9");
        } else {
          sb.append(character);
        }
      }
      ExampleString = new String(sb.toString());
    }
    return (ExampleString);
  }

  /**
   * The popup is not in this field's component tree, so it gets its own UI update; the null check
   * covers the call made during superclass construction, before Calenda exists.
   */
  public void updateUI() {
    super.updateUI();
    setColumns(GetPreferredVisibleColumns());
    revalidate();
    this.repaint();
    if (Calenda != null) {
      SwingUtilities.updateComponentTreeUI(Calenda);
    }
  }

  /**
   * A null argument fails at getTime(), and the catch turns that into an empty field with
   * ShowingDate null.
   */
  public void setDate(Date the_date) {
    try {
      if (this.ShowingDate == null) {
        this.ShowingDate = new Date();
      }
      long time = 0;
      String s_new = new String();
      if (the_date instanceof java.sql.Timestamp) {
        java.sql.Timestamp st = (java.sql.Timestamp) the_date;
        time = st.getTime();
      } else {
        time = the_date.getTime();
      }
      this.ShowingDate.setTime(time);
      // Going through setText reparses the displayed string, so ShowingDate is replaced with the
      // parsed value of what is shown.
      this.setText(getFormatter().format(this.ShowingDate));
      IsNull = false;
    } catch (NullPointerException npe) {
      this.setText("");
      this.ShowingDate = null;
      IsNull = true;
    }
  }

  public String getText() {
    return (super.getText());
  }

  /**
   * Text the formatter rejects, including the empty string, leaves the field empty and ShowingDate
   * null; accepted text is shown exactly as given, not reformatted.
   */
  public void setText(String datestr) {
    String s = new String(datestr);
    try {

      this.ShowingDate = getFormatter().parse(datestr);
      IsNull = false;
      if (!UTIL_.Empty(datestr)) {
      }
    } catch (Exception e) {
      this.ShowingDate = null;
      IsNull = true;
      s = "";
    }
    super.setText(s);

  }

  public String getTheText() {
    String s = getTimestampString();
    return (s);
  }

  public void setTheText(String date) {
    setTimestampString(date);
  }

  public Date getDate() {
    return (this.ShowingDate);
  }

  /**
   * Returns the held date as yyyy-MM-dd HH:mm:ss, or an empty string when no date is held or
   * validateContent fails; validation can move the selection onto a bad field as a side effect.
   */
  public String getTimestampString() {
    String retval = new String();
    SimpleDateFormat formatter = (SimpleDateFormat) (DateFormat.getDateInstance(DateFormat.SHORT, LingualTranslatorSupport.GetLocale()));
    if (!IsNull && this.validateContent()) {
      try {
        formatter.setLenient(false);
        String mask = new String("yyyy-MM-dd HH:mm:ss");
        formatter.applyPattern(mask);
        retval = formatter.format(this.ShowingDate);
      } catch (Exception e) {
      }
    }
    return (retval);
  }

  /**
   * Ten characters select the date-only pattern and anything else the full pattern; hyphen
   * separators are tried first and dot separators after a ParseException, and any further failure,
   * including a null argument, clears the field.
   */
  public void setTimestampString(String timestamp) {
    SimpleDateFormat formatter = (SimpleDateFormat) (DateFormat.getDateInstance(DateFormat.SHORT, LingualTranslatorSupport.GetLocale()));
    try {
      try {
        String mask = "yyyy-MM-dd HH:mm:ss";
        if (timestamp.length() == 10) {
          mask = "yyyy-MM-dd";
        }
        formatter.applyPattern(mask);
        Date d = formatter.parse(timestamp);
        setDate(d);
      } catch (ParseException pe) {
        String mask = "yyyy.MM.dd HH:mm:ss";
        if (timestamp.length() == 10) {
          mask = "yyyy.MM.dd";
        }
        formatter.applyPattern(mask);
        Date d = formatter.parse(timestamp);
        setDate(d);
      }
    } catch (Exception e) {
      this.setText("");
    }
  }

  /**
   * Keeps the date and replaces the time of day: the date part of the current timestamp string is
   * joined with HHmmss, expected as HH:mm:ss, and parsed; any failure leaves the field unchanged.
   */
  public void setHHmmss(String HHmmss) {
    if (!IsNull && this.validateContent()) {
      try {
        String s = getTimestampString();
        s = UTIL_.Substr(s, 1, 10) + " " + HHmmss;
        SimpleDateFormat formatter = (SimpleDateFormat) (DateFormat.getDateInstance(DateFormat.SHORT, LingualTranslatorSupport.GetLocale()));
        String mask = new String("yyyy-MM-dd HH:mm:ss");
        formatter.applyPattern(mask);
        Date d = formatter.parse(s);
        setDate(d);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Called on focus gain; it honours ShowPopup and passes ShowingDate as it is, which may be null.
   */
  public void showPopup() {
    if (this.isVisible() && this.isEditableState() && this.isShowPopup()) {
      synchronized (getTreeLock()) {
        Calenda.updateGUI(ShowingDate);
        Calenda.showIt(this);
        FullView = true;
      }
    }
  }

  /**
   * Called by the right-click handler; it ignores ShowPopup and falls back to the current date
   * when none is held.
   */
  public void displayPopup() {
    if (this.isVisible() && this.isEditableState()) {
      synchronized (getTreeLock()) {
        Date date = ShowingDate;
        if (date == null) {
          date = new Date();
        }
        Calenda.updateGUI(date);
        Calenda.showIt(this);
        FullView = true;
      }
    }
  }

  public void hidePopup() {
    synchronized (getTreeLock()) {
      Calenda.hideIt();
      FullView = false;
    }
  }

  public void updatePopup() {
    if (FullView) {
      Calenda.updateGUI(ShowingDate);
    }
  }

  /**
   * Hides an open popup and shows it again through showIt; componentMovedOrResized calls this
   * after the field moves or changes size, and a closed popup is left closed.
   */
  public void refreshPopup() {
    if (this.isVisible() && this.isEditableState() && this.isShowPopup()) {
      synchronized (getTreeLock()) {
        if (FullView) {
          Calenda.hideIt();
          if (this.isVisible()) {
            Calenda.showIt(this);
          }
        }
      }
    }
  }

  public void componentMovedOrResized(ComponentEvent e) {
    if (FullView && isVisible()) {
      refreshPopup();
    }
  }

  /**
   * Closes an open popup when the field itself is hidden.
   */
  final void hidden(ComponentEvent e) {
    if (FullView) {
      hidePopup();
    }
  }

  final void shown(ComponentEvent e) {
  }

  /**
   * Empty or unparseable text makes ShowingDate the current time, so the popup opens on today.
   */
  public void focusGained(FocusEvent e) {
    super.focusGained(e);
    try {
      this.ShowingDate = getFormatter().parse(this.getText());
    } catch (ParseException ex) {
      this.ShowingDate = new Date();
    }
    this.showPopup();
  }

  /**
   * Valid text is rewritten in the formatter's own form and invalid text is cleared before the
   * superclass handler runs; the popup is closed last.
   */
  public void focusLost(FocusEvent e) {
    if (!isEmpty()) {
      try {
        this.ShowingDate = getFormatter().parse(this.getText());
        this.setText(getFormatter().format(this.ShowingDate));
      } catch (ParseException ex) {
        this.setText("");
      }
    }
    super.focusLost(e);
    hidePopup();
  }

  /**
   * Empty text counts as valid; otherwise the text must parse, and a successful parse also
   * replaces ShowingDate.
   */
  public boolean isValidContent() {
    boolean retval = true;
    if (!isEmpty()) {
      try {
        this.ShowingDate = getFormatter().parse(this.getText());
      } catch (ParseException ex) {
        retval = false;
      }
    }
    return (retval);
  }

  public void keyReleased(KeyEvent e) {
  }

  /**
   * Throws StringIndexOutOfBoundsException when pos is at or past the end of the mask.
   */
  protected boolean isMaskPos(int pos)
          throws StringIndexOutOfBoundsException {
    // literal separator positions are "mask" positions, pattern letters are not
    boolean ismask = false;
    String x = getMask().substring(pos, pos + 1);
    if (x.equals("y")
            || x.equals("M")
            || x.equals("d")
            || x.equals("H")
            || x.equals("m")
            || x.equals("s")
            || x.equals("S")) {
      ismask = false;
    } else {
      ismask = true;
    }
    return (ismask);
  }

  /**
   * With mask dd.MM.yyyy, position 2 accepts only '.' and position 0 accepts any digit; a position
   * past the mask end throws from substring.
   */
  protected boolean isValidCharAt(char c, int pos) {
    String x = getMask().substring(pos, pos + 1);
    boolean retval = false;
    if (this.isMaskPos(pos)) {
      if (x.equals(new String("" + c))) {
        retval = true;
      }
    } else {
      if (x.equals("y")
              || x.equals("M")
              || x.equals("d")
              || x.equals("H")
              || x.equals("m")
              || x.equals("s")
              || x.equals("S")) {
        retval = Character.isDigit(c);
      }
    }
    return (retval);
  }

  /**
   * Checks str as if it were placed starting at pos, one character per mask position; null is
   * rejected, empty is accepted, and a string running past the mask end throws.
   */
  protected boolean isValidStringAt(String str, int pos) {
    boolean retval = true;
    if (str == null) {
      retval = false;
    } else if (str.length() == 0) {
      retval = true;
    } else {
      int ll = str.length();
      for (int ii = 0, jj = pos; ii < ll; ii++, jj++) {
        char c = str.charAt(ii);
        if (isValidCharAt(c, jj) == false) {
          retval = false;
          break;
        }
      }
    }
    return (retval);
  }


  /**
   * Splits the text by the mask letter at each position, then range-checks only the fields that
   * are fully typed, selecting the offending field; when several fail, the last one checked keeps
   * the selection.
   */
  protected boolean validateContentOnlyDate () {
    String content = this.getText();

    int len = content.length ();
    // Empty text is accepted, so the field may be left blank.
    if (len == 0) {
      return (true);
    }

    boolean retval = true;
    StringBuffer year = new StringBuffer();
    StringBuffer month = new StringBuffer();
    StringBuffer day = new StringBuffer();

    int yp = -1;
    int mp = -1;
    int dp = -1;

    int y = -1;
    int m = -1;
    int d = -1;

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
    }
    // A partly typed field keeps -1; when all range checks pass, that -1 makes the calendar
    // comparison below fail, so incomplete input returns false without moving the selection.
    try {
      // Non-digits in a complete field throw NumberFormatException, and the catch then selects the
      // whole text.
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
      // For example, day 31 with month 04 builds a calendar that rolls over to day 1 of month 05,
      // so the day comparison fails.
      if (retval) {
        // a lenient calendar rolls invalid dates over, so compare the fields back
        Calendar calendar = new GregorianCalendar(y, m - 1, d);

        if ((y != calendar.get(Calendar.YEAR))
                || (m - 1 != calendar.get(Calendar.MONTH))
                || (d != calendar.get(Calendar.DAY_OF_MONTH))) {
          retval = false;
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

  /**
   * Runs the date check first; on success the text is parsed into ShowingDate, and a parse failure
   * there is ignored, leaving the previous value.
   */
  protected boolean validateContent() {
    boolean retval = this.validateContentOnlyDate ();
    if (retval) {
      try {
        this.ShowingDate = getFormatter().parse(this.getText());
      } catch (ParseException ex) {
      }

    }
    return (retval);
  }

  public String getMask() {
    return (Mask);
  }

  public SimpleDateFormat getFormatter() {
    return (Formatter);
  }

  /**
   * Changes the passed formatter's pattern as well as returning it: the y, M and d letters are
   * forced to runs of four, two and two, so each field has a fixed width for the character checks
   * and the validators.
   */
  public static String CorrectMask(SimpleDateFormat formatter) {
    String mask = formatter.toPattern();
    int count = UTIL_Text.CountOfOccurence(mask, "y");
    if (count > 0 && count != 4) {
      String pattern = UTIL_.Replicate("y", count);
      mask = UTIL_Text.Replace(mask, pattern, "yyyy");
    }
    count = UTIL_Text.CountOfOccurence(mask, "M");
    if (count > 0 && count != 2) {
      String pattern = UTIL_.Replicate("M", count);
      mask = UTIL_Text.Replace(mask, pattern, "MM");
    }
    count = UTIL_Text.CountOfOccurence(mask, "d");
    if (count > 0 && count != 2) {
      String pattern = UTIL_.Replicate("d", count);
      mask = UTIL_Text.Replace(mask, pattern, "dd");
    }
    // Applying the pattern and reading it back returns it in the formatter's own normalised form.
    formatter.applyPattern(mask);
    String s = formatter.toPattern();
    return (s);
  }

  protected Document createDefaultModel() {
    return new InputDateDoc(this);
  }

  /**
   * Compares only year, month and day of month; time of day is not looked at.
   */
  public static boolean isSameDays(Calendar c1, Calendar c2) {
    boolean retval = false;
    if ((c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR))
            && (c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH))
            && (c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH))) {
      retval = true;
    }
    return retval;
  }

  /**
   * Get the column width.
   */
  protected int getColumnWidth() {
    // Uses the width of 'm' in the current font, as JTextField does, and stores it in the
    // inherited columnWidth field.
    FontMetrics metrics = getFontMetrics(getFont());
    columnWidth = metrics.charWidth('m');
    return columnWidth;
  }

  /**
   * Width comes from the example string in the current font plus insets rather than from the
   * column count; height stays as the superclass computes it.
   */
  public Dimension getPreferredSize() {
    Dimension size = super.getPreferredSize();
    FontMetrics metrics = getFontMetrics(getFont());
    int x = metrics.stringWidth(getExampleString());
    Insets insets = getInsets();
    size.width = x + insets.left + insets.right;
    return size;
  }
  
}
