package telvilia.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import telvilia.ext.LingualTranslatorSupport;

/**
 * The month calendar popup of an InputDateField: a click on a day puts that date into the field
 * and closes the popup; the arrows step the month.
 */
public class PopupCalendar extends PopupPanel
{
  protected InputDateField Field;
  protected Calendar Shown = new GregorianCalendar();
  protected JLabel MonthLabel = new JLabel("", SwingConstants.CENTER);
  protected JPanel Days = new JPanel(new GridLayout(0, 7, 1, 1));

  public PopupCalendar(InputDateField field)
  {
    Field = field;
    JPanel head = new JPanel(new BorderLayout());
    JButton prev = new JButton("<");
    JButton next = new JButton(">");
    prev.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { Shown.add(Calendar.MONTH, -1); fill(); }
    });
    next.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { Shown.add(Calendar.MONTH, 1); fill(); }
    });
    head.add(prev, BorderLayout.WEST);
    head.add(MonthLabel, BorderLayout.CENTER);
    head.add(next, BorderLayout.EAST);
    add(head, BorderLayout.NORTH);
    add(Days, BorderLayout.CENTER);
    setBorder(GUI_.GetNormalBorder());
    fill();
  }

  /** Shows the month of the date (today's for null), the date's day marked. */
  public void updateGUI(Date date)
  {
    Shown.setTime(date == null ? new Date() : date);
    fill();
  }

  protected void fill()
  {
    Days.removeAll();
    java.util.Locale locale = LingualTranslatorSupport.GetLocale();
    MonthLabel.setText(new SimpleDateFormat("yyyy MMMM", locale).format(Shown.getTime()));
    Calendar c = (Calendar) Shown.clone();
    int first = c.getFirstDayOfWeek();
    String[] names = new DateFormatSymbols(locale).getShortWeekdays();
    for (int i = 0; i < 7; i++)
    {
      Days.add(new JLabel(names[(first - 1 + i) % 7 + 1], SwingConstants.CENTER));
    }
    final int selected = c.get(Calendar.DAY_OF_MONTH);
    c.set(Calendar.DAY_OF_MONTH, 1);
    int skip = (c.get(Calendar.DAY_OF_WEEK) - first + 7) % 7;
    for (int i = 0; i < skip; i++) Days.add(new JLabel());
    int n = c.getActualMaximum(Calendar.DAY_OF_MONTH);
    for (int d = 1; d <= n; d++)
    {
      final int day = d;
      JButton b = new JButton(String.valueOf(d));
      b.setMargin(new java.awt.Insets(1, 1, 1, 1));
      if (d == selected) b.setFont(b.getFont().deriveFont(java.awt.Font.BOLD));
      b.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) { choose(day); }
      });
      Days.add(b);
    }
    Days.revalidate();
    Days.repaint();
    if (isShown()) pack();
  }

  /** Puts the day of the shown month into the field and closes the popup. */
  protected void choose(int day)
  {
    Calendar c = (Calendar) Shown.clone();
    c.set(Calendar.DAY_OF_MONTH, day);
    Field.setDate(c.getTime());
    Field.hidePopup();
  }
}
