/*
 * Report-parameter panel for a start and end date-time pair held in two InputDateTimeFields. The
 * start defaults to today at 00:00:00 and the end to today at 23:59:59. It returns the raw field
 * texts, SQL comparison fragments built for the server type set through confideDatabaseServerType,
 * and converted expressions registered with setConvertExp. It also builds a summary of the form
 * "title: start - end.", which is pushed to an optional Callback whenever either field's text
 * changes. A value is valid only when both fields are valid and the end is strictly after the
 * start.
 */
package telvilia.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import telvilia.ext.Callback;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.sql.DCT;
import telvilia.sql.SqlUtils;

public class ChooseDateTimeInterval extends RowPanel
      implements CallableAsReportParameterDependOnType {

public InputDateTimeField StartDateTime;
public InputDateTimeField EndDateTime;

JLabel StartLabel;
JLabel EndLabel;

TitledBorder Border;
AppAssistant Ass;

/**
 * Starts as DCT.NOTKOWN. Every SQL builder passes it to SqlUtils.CheckServerType before converting
 * anything.
 */
int DatabaseServerType;
/**
 * Stays null until activateCallback is called; documentChanged does nothing while it is null.
 */
Callback Callback;

/**
 * Maps a reference SQL name to the expression that getConverted converts; registering the same
 * name again replaces the earlier entry.
 */
SortedMap ExpToConvertMap;

/**
 * Places each label in the left column and its field in the right column, one row for the start
 * and one for the end, under a translated default border title.
 */
public ChooseDateTimeInterval(App app) {
    super(5, 5, 8, 5);
    Ass = app.getAssistant();
    Ass.setAccessibility(this, "ChooseDateTimeInterval",
                         "Dátum-idő intervallum megadása",
                         "telvilia.gui.ChooseDateTimeInterval");
    DatabaseServerType = DCT.NOTKOWN;
    Callback = null;
    ExpToConvertMap = new TreeMap();

    StartDateTime = new InputDateTimeField(new Date());
    StartDateTime.setHHmmss("00:00:00");
    Ass.setAccessibility(StartDateTime, "kezdő időpont", "kezdő időpont",
                         "telvilia.gui.ChooseDateTimeInterval#StartDateTime");
    EndDateTime = new InputDateTimeField(new Date());
    EndDateTime.setHHmmss("23:59:59");
    Ass.setAccessibility(EndDateTime, "befejező időpont", "befejező időpont",
                         "telvilia.gui.ChooseDateTimeInterval#EndDateTime");

    StartLabel = new JLabel(Ass.translateIt("Kezdő időpont:"));
    EndLabel   = new JLabel(Ass.translateIt("Befejező időpont:"));
    addLeft(StartLabel);
    addRight(StartDateTime);
    addLeft(EndLabel);
    addRight(EndDateTime);
    Border = BorderFactory.createTitledBorder(
          BorderFactory.createRaisedBevelBorder(),
          Ass.translateIt("Időszak"));
    setBorder(Border);
    }

/**
 * Puts both fields on one row around a " - " label four points larger than its default font.
 * StartLabel and EndLabel are created but never added, so setting their text has no visible
 * effect. The title is used as given, without translation.
 */
public ChooseDateTimeInterval(App app, String translatedtitle) {
    super(5, 5, 8, 5);
    Ass = app.getAssistant();
    Ass.setAccessibility(this, "ChooseDateTimeInterval",
                         "Dátum-idő intervallum megadása",
                         "telvilia.gui.ChooseDateTimeInterval");
    DatabaseServerType = DCT.NOTKOWN;
    Callback = null;
    ExpToConvertMap = new TreeMap();

    StartDateTime = new InputDateTimeField(new Date());
    StartDateTime.setHHmmss("00:00:00");
    Ass.setAccessibility(StartDateTime, "kezdő időpont", "kezdő időpont",
                         "telvilia.gui.ChooseDateTimeInterval#StartDateTime");
    EndDateTime = new InputDateTimeField(new Date());
    EndDateTime.setHHmmss("23:59:59");
    Ass.setAccessibility(EndDateTime, "befejező időpont", "befejező időpont",
                         "telvilia.gui.ChooseDateTimeInterval#EndDateTime");

    StartLabel = new JLabel(Ass.translateIt("Kezdő időpont:"));
    EndLabel   = new JLabel(Ass.translateIt("Befejező időpont:"));
    JLabel label = new JLabel(" - ");
    Font oldfont = label.getFont();
    label.setFont(new Font(oldfont.getName(), oldfont.getStyle(),
                           oldfont.getSize() + 4));
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(StartDateTime, BorderLayout.WEST);
    panel.add(label, BorderLayout.CENTER);
    panel.add(EndDateTime, BorderLayout.EAST);
    addLeft(new JLabel());
    addRight(panel);
    
    Border = BorderFactory.createTitledBorder(
           BorderFactory.createRaisedBevelBorder(), translatedtitle);
    setBorder(Border);
    }

public void setTranslatedBorderTitle(String translatedtitle) {
    Border.setTitle(translatedtitle);
    }

public void setTranslatedStartLabel(String translatedtext) {
    StartLabel.setText(translatedtext);
    }

public void setTranslatedEndLabel(String translatedtext) {
    EndLabel.setText(translatedtext);
    }

/**
 * Sets the start to the end date shifted by fillvalue units of filltype, then resets the start
 * time to midnight; the end field is not changed. For example, "Day" with "-7" puts the start
 * seven days before the end's date at 00:00:00. An unrecognised filltype leaves the shift at zero,
 * so the start becomes the end's date at midnight. A fillvalue that is not a number throws before
 * any field changes.
 */
public void fillDates(String filltype, String fillvalue) throws NumberFormatException {
    Calendar calendar = new GregorianCalendar();
    calendar.setTime(EndDateTime.getDate());
    int i = Integer.parseInt(fillvalue);
    if (filltype.equalsIgnoreCase("Day"))
        { calendar.add(Calendar.DATE, i); }
    else if (filltype.equalsIgnoreCase("Week"))
        { calendar.add(Calendar.WEEK_OF_YEAR, i); }
    else if (filltype.equalsIgnoreCase("Month"))
        { calendar.add(Calendar.MONTH, i); }
    else if (filltype.equalsIgnoreCase("Year"))
        { calendar.add(Calendar.YEAR, i); }
    Date d = calendar.getTime();
    StartDateTime.setDate(d);
    StartDateTime.setHHmmss("00:00:00");
    }

public void confideDatabaseServerType(int servertype) {
    DatabaseServerType = servertype;
    }

public void addItToPanel(Container targetPanel, Object constraints) {
    targetPanel.add(this, constraints);
    }

public boolean isValidValue() {
    boolean retval =
        (StartDateTime.isValidContent() && EndDateTime.isValidContent());
    if (retval) {
        Date start = StartDateTime.getDate();
        Date end   = EndDateTime.getDate();
        // Equal start and end times count as invalid, because end.after(start) is then false.
        if (!end.after(start)) {
            retval = false;
            }
        }
    return retval;
    }

/**
 * Returns an empty string when the value is valid. Otherwise it returns the translated message
 * with the two raw field texts put in place of {0} and {1}.
 */
public String isValidValue(App app) {
    boolean ok = isValidValue();
    String errormessage = new String();
    if (!ok) {
        AppAssistant ass = app.getAssistant();
        errormessage = ass.translateIt("Hibás értékek: {0} vagy {1}",
                           new Object[] {StartDateTime.getText(),
                                         EndDateTime.getText()});
        }
    return errormessage;
    }

// here we are not concern with SQLData Types !!!!!!!!!!!!!!!!!
public String getStartDate(String refsqlname, String refsqltype,
                           String refsqlconv) {
    // The three reference arguments are ignored, and the text is returned exactly as typed,
    // without any SQL formatting.
    return StartDateTime.getText();
    }

public void setStartDate(Date date) {
    StartDateTime.setDate(date);
    }

public Date getStartDate() {
    return StartDateTime.getDate();
    }

public String getStartDateText() {
    return StartDateTime.getText();
    }

public String getEndDate(String refsqlname, String refsqltype,
                         String refsqlconv) {
    return EndDateTime.getText();
    }

public void setEndDate(Date date) {
    EndDateTime.setDate(date);
    }

public Date getEndDate() {
    return EndDateTime.getDate();
    }

public String getEndDateText() {
    return EndDateTime.getText();
    }


// here we are concern with SQLData Types !!!!!!!!!!!!!!!!!
public String getStartDateForWhere(String refsqlname, String refsqltype,
                                   String refsqlconv) throws Exception {
    // The reference arguments are ignored. The result is ">=" followed by the field's timestamp
    // string converted by SqlUtils for the current server type, so the start bound is inclusive.
    String d = StartDateTime.getTimestampString();
    StringBuffer sb = new StringBuffer();
    sb.append(">=");
    SqlUtils.CheckServerType(DatabaseServerType);
    sb.append(SqlUtils.StringConvertDate(d, DatabaseServerType));
    return sb.toString();
    }

public String getEndDateForWhere(String refsqlname, String refsqltype,
                                 String refsqlconv) throws Exception {
    // The end bound is "<=" and therefore also inclusive, which pairs with the default end time of
    // 23:59:59.
    String d = EndDateTime.getTimestampString();
    StringBuffer sb = new StringBuffer();
    sb.append("<=");
    SqlUtils.CheckServerType(DatabaseServerType);
    sb.append(SqlUtils.StringConvertDate(d, DatabaseServerType));
    return sb.toString();      
}


//************** conversion ***********************
public void setConvertExp(String refsqlname, String toconvert) {
   ExpToConvertMap.put(new String(refsqlname), new String(toconvert));
}

public String getConverted(String refsqlname, String refsqltype,
                           String refsqlconv) throws Exception {
    // An empty map raises an exception, but a name that was never registered passes a null
    // expression on to SqlUtils. Only the varchar type with DateToString (date only) or
    // DateTimeToString (date and time) produces text; any other combination returns an empty
    // string.
    if (ExpToConvertMap.size() == 0) {
        throw new Exception("Must call setConvertExp() method before calling getConverted() !");    
        }
    String exptoconvert = (String)ExpToConvertMap.get(refsqlname);
    StringBuffer retval = new StringBuffer();
    SqlUtils.CheckServerType(DatabaseServerType);
    if (refsqltype.equalsIgnoreCase("varchar")) {
        if (refsqlconv.equalsIgnoreCase("DateToString")) {
           retval.append(
            SqlUtils.DateConvertString(exptoconvert, false, DatabaseServerType));
        }    
        else if (refsqlconv.equalsIgnoreCase("DateTimeToString")) {
           retval.append(
            SqlUtils.DateConvertString(exptoconvert, true, DatabaseServerType));
        }
    }
    return retval.toString();
}

/**
 * The arguments are ignored. The summary joins the border title, the start text and the end text,
 * for example "title: start - end."
 */
public String getComment(String refsqlname, String refsqltype,
                         String refsqlconv) {
    StringBuffer sb = new StringBuffer();
    sb.append(Border.getTitle());
    sb.append(": ");
    sb.append(getStartDate("", "", ""));
    sb.append(" - ");
    sb.append(getEndDate("", "", ""));
    sb.append(".");
    return sb.toString();    
    }

/**
 * Each call adds another pair of listeners, so calling it twice sends the callback twice for every
 * edit.
 */
public void activateCallback(Callback callback) {
    Callback = callback;
    StartDateTime.getDocument().addDocumentListener(new DocumentListener(){
        public void removeUpdate(DocumentEvent e) { documentChanged(e); }
        public void insertUpdate(DocumentEvent e) { documentChanged(e); }
        public void changedUpdate(DocumentEvent e) { documentChanged(e); }
    });
    EndDateTime.getDocument().addDocumentListener(new DocumentListener(){
        public void removeUpdate(DocumentEvent e) { documentChanged(e); }
        public void insertUpdate(DocumentEvent e) { documentChanged(e); }
        public void changedUpdate(DocumentEvent e) { documentChanged(e); }
    });
    
}

/**
 * Sends the current getComment summary on every insert, remove or attribute change in either
 * field.
 */
private void documentChanged(DocumentEvent e) {
    if (Callback != null) {
        Callback.callback(2, 
                          "ChooseDateTimeInterval", getComment("", "", ""));        
        }
}

}
