/*
 * A text field for a date with a time down to milliseconds, checked as the user types. All
 * instances share one formatter and one mask. The static block builds the mask from the locale's
 * short date pattern plus a time part and applies it to the formatter. validateContent matches the
 * typed text against the mask one character at a time and range-checks each finished field. If a
 * field is out of range it selects that field. Otherwise it builds a calendar and stores the
 * result in the inherited ShowingDate.
 */
package telvilia.gui;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import telvilia.ext.LingualTranslatorSupport;

public class InputDateTimeMillisField extends InputDateField
{

    
    /**
     * Shared by every instance; each character of this pattern decides which field the typed
     * character at the same index belongs to.
     */
    private static String Mask_;
    private static int LEN;
    /**
     * The cast is needed because the pattern is later replaced with applyPattern. The static block
     * changes this shared object, so every instance sees the full date-time pattern.
     */
    private static SimpleDateFormat Formatter_ = 
        (SimpleDateFormat)DateFormat.getDateInstance(
            java.text.DateFormat.SHORT , LingualTranslatorSupport.GetLocale());
    
    static 
    {
        // The order matters. The mask must be derived from the formatter's own short date pattern
        // through CorrectMask before applyPattern overwrites that pattern. For example, if
        // CorrectMask gave "yyyy.MM.dd", the mask would be "yyyy.MM.dd HH:mm:ss.SSS" and LEN would
        // be 23.
        Formatter_.setLenient(false);
        Mask_ = 
            new String(CorrectMask(Formatter_) +" HH:mm:ss.SSS");
        Formatter_.applyPattern(Mask_);
        LEN = Mask_.length();
    }
    

    public InputDateTimeMillisField(Date today)
    {
        super(today);
    }

    /**
     * Returns the mask length, so a field this many columns wide shows a complete value.
     */
    public static int GetPreferredVisibleColumns()
    {
        return LEN;
    }
    

   public InputDateTimeMillisField()
   {
       super();
       
   }

   public String getMask()
   {
       return Mask_;
   }

   public SimpleDateFormat getFormatter()
   {
       return Formatter_;
   }

   /**
    * Empty text counts as valid. Otherwise the result is true only if every finished field is in
    * range and the date really exists.
    */
   protected boolean validateContent()
   {
       String content = getText();
       int len = content.length();

       if (len == 0)
           return true;
       
       boolean retval = true;

       StringBuffer year = new StringBuffer();
       StringBuffer month = new StringBuffer();
       StringBuffer day = new StringBuffer();
       StringBuffer hour = new StringBuffer();
       StringBuffer min = new StringBuffer();
       StringBuffer sec = new StringBuffer();
       StringBuffer millis = new StringBuffer();

       int yp = -1;
       int mp = -1;
       int dp = -1;
       int Kp = -1;
       int Mp = -1;
       int Sp = -1;
       int MISp = -1;

       int y = -1;
       int m = -1;
       int d = -1;
       int K = -1;
       int M = -1;
       int S = -1;
       int MIS = -1;

       // Each typed character is sorted by the mask character at the same index. "M" is month and
       // "m" is minute; "S" is millisecond and "s" is second. Separators are skipped. The first
       // index of each field is kept so the field can be selected later.
       int l = content.length();
       for (int ii = 0; ii < l; ii++)
       {
           String x = getMask().substring(ii, ii+1);
           if (x.equals("y"))
           {
               if (year.length() == 0)
                 yp = ii;
               year.append(content.substring(ii,ii+1));
           }
           else
           if (x.equals("M"))
           {
               if (month.length() == 0)
                 mp = ii;
               month.append(content.substring(ii,ii+1));
           }
           else
           if (x.equals("d"))
           {
               if (day.length() == 0)
                 dp = ii;
               day.append(content.substring(ii,ii+1));
           }
           else
           if (x.equals("H"))
           {
               if (hour.length() == 0)
                 Kp = ii;
               hour.append(content.substring(ii,ii+1));
           }
           else
           if (x.equals("m"))
           {
               if (min.length() == 0)
                 Mp = ii;
               min.append(content.substring(ii,ii+1));
           }
           else
           if (x.equals("s"))
           {
               if (sec.length() == 0)
                 Sp = ii;
               sec.append(content.substring(ii,ii+1));
           }
           else
           if (x.equals("S"))
           {
               if (millis.length() == 0)
                 MISp = ii;
               millis.append(content.substring(ii,ii+1));
           }
       }

       try
       {
           // A field is checked only once it reaches its full width (yl, ml and so on), so
           // half-typed fields pass. Each failing field selects its own characters, so the last
           // failing field in checking order stays selected.
           if (year.length() == yl)
           {
               y = Integer.parseInt(year.toString());
               if (y <= 0)
               {
                  setCaretPosition(yp);
                  setSelectionStart(yp);
                  setSelectionEnd(yp+yl);
                  retval = false;
               }
           }

           if (month.length() == ml)
           {
               m = Integer.parseInt(month.toString());
               if ((m < 1) || (m > 12))
               {
                  setCaretPosition(mp);
                  setSelectionStart(mp);
                  setSelectionEnd(mp+ml);
                  retval = false;
               }
           }

           if (day.length() == dl)
           {
               d = Integer.parseInt(day.toString());
               if ((d < 1) || (d > 31))
               {
                  setCaretPosition(dp);
                  setSelectionStart(dp);
                  setSelectionEnd(dp+dl);
                  retval = false;
               }
           }
           
           if (hour.length() == Kl)
           {
               K = Integer.parseInt(hour.toString());
               if ((K < 0) || (K > 23))
               {
                  setCaretPosition(Kp);
                  setSelectionStart(Kp);
                  setSelectionEnd(Kp+Kl);
                  retval = false;
               }
           }
           
           if (min.length() == Ml)
           {
               M = Integer.parseInt(min.toString());
               if ((M < 0) || (M > 59))
               {
                  setCaretPosition(Mp);
                  setSelectionStart(Mp);
                  setSelectionEnd(Mp+Ml);
                  retval = false;
               }
           }
           
           if (sec.length() == Sl)
           {
               S = Integer.parseInt(sec.toString());
               if ((S < 0) || (S > 59))
               {
                  setCaretPosition(Sp);
                  setSelectionStart(Sp);
                  setSelectionEnd(Sp+Sl);
                  retval = false;
               }
           }
           
           // Milliseconds are checked as soon as one digit is typed, and the selection covers only
           // the digits typed so far.
           if (millis.length() >= 1)
           {
               MIS = Integer.parseInt(millis.toString());
               if ((MIS < 0) || (MIS > 999))
               {
                  setCaretPosition(MISp);
                  setSelectionStart(MISp);
                  setSelectionEnd(MISp+millis.length());
                  retval = false;
               }
           }

           // Passing the range checks does not prove the date is real. GregorianCalendar is
           // lenient by default and rolls days over: day 31 of month 4 becomes May 1. The
           // read-back comparison then fails, and the date is rejected.
           if (retval)
           {
                Calendar calendar = new GregorianCalendar(y,m-1,d);
                if ( (y == calendar.get(Calendar.YEAR))  &&
                     (m-1 == calendar.get(Calendar.MONTH))  &&
                     (d == calendar.get(Calendar.DAY_OF_MONTH))   )
                {   // Ok
                    // Missing time parts default to 08:00:00.000. A value with only the date typed
                    // therefore stands for eight o'clock.
                    if (K == -1)
                       K = 8;
                    if (M == -1)
                       M = 0;
                    if (S == -1)
                       S = 0;
                    if (MIS == -1)
                       MIS = 0;
                    calendar.set(Calendar.HOUR_OF_DAY,K);
                    calendar.set(Calendar.MINUTE,M);
                    calendar.set(Calendar.SECOND,S);
                    calendar.set(Calendar.MILLISECOND,MIS);
                    // ShowingDate changes only on success; a failed check leaves the previous
                    // value in place.
                    ShowingDate = calendar.getTime();
                }
                else
                   retval = false;
           }
       }
       catch(Exception e)
       {
           // A parse error, such as a letter where a digit belongs, selects the whole text.
           setCaretPosition(0);
           setSelectionStart(0);
           setSelectionEnd(len);
           retval = false;
       }
       

       
       return retval;


   }

}
