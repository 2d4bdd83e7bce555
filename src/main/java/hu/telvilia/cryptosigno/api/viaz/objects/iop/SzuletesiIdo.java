package hu.telvilia.cryptosigno.api.viaz.objects.iop;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The time of birth: a date, or only the year.
 */
public class SzuletesiIdo {

    /** Form of the date in text. */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    protected Date SzuletesDatum;
    protected int SzuletesEv;

    /** The date of birth; its year is the year of birth. */
    public SzuletesiIdo(Date szuletesdatum) throws NullPointerException {
        if (szuletesdatum == null) {
            throw new NullPointerException("null szuletesdatum");
        }
        this.SzuletesDatum = szuletesdatum;
        Calendar c = new GregorianCalendar();
        c.setTime(szuletesdatum);
        this.SzuletesEv = c.get(Calendar.YEAR);
    }

    /** Only the year of birth. */
    public SzuletesiIdo(int szuletesev) throws IllegalArgumentException {
        if (szuletesev < 1 || szuletesev > 9999) {
            throw new IllegalArgumentException("Bad year of birth: " + szuletesev);
        }
        this.SzuletesDatum = null;
        this.SzuletesEv = szuletesev;
    }

    /** The date of birth, or null if only the year is known. */
    public Date getSzuletesDatum() { return SzuletesDatum; }

    public int getSzuletesEv() { return SzuletesEv; }

    /** The date of birth as yyyy-MM-dd, or null if only the year is known. */
    public String getSzuletesDatumString() {
        if (SzuletesDatum == null) {
            return null;
        }
        return new SimpleDateFormat(DATE_FORMAT).format(SzuletesDatum);
    }
}
