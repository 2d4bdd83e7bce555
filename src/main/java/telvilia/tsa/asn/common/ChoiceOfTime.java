package telvilia.tsa.asn.common;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.TextString;
import telvilia.tsa.asn.VisibleString;

/**
 * Holds either a UTCTime or a GeneralizedTime value and converts between it and Date or Calendar,
 * always in GMT.
 */
public class ChoiceOfTime {

    static private final TimeZone gmtZone = TimeZone.getTimeZone("GMT");

    // The ASN.1 time value, either a UTCTime or a GeneralizedTime
    private Asn1Type timeValue;

    /**
     * Constructs with the current system date
     */
    public ChoiceOfTime() {
        // Uses the current time and always encodes it as UTCTime, since allowGeneralTag is false.
        this(new Date(), false);
    }

    /**
     * Wraps the given ASN.1 time value, which must be a UTCTime or
     * a GeneralizedTime.
     * 
     * @param value Asn1Type
     */
    public ChoiceOfTime(Asn1Type value) throws CodingException {
        Asn1Tag tag = value.getTag();
        if (tag.equals(Asn1Tag.UTC_TIME) || tag.equals(Asn1Tag.GENERALIZED_TIME)) {
            this.timeValue = value;
            return;
        }
        throw new CodingException("Must be UTCTime or GeneralizedTime");
    }

    /**
     * Constructs from the String value
     * 
     * @param value String
     * @param tagToUse Asn1Tag
     * @throws ParseException
     */
    public ChoiceOfTime(String value, Asn1Tag tagToUse) throws ParseException {
        // The string is stored without parsing. A malformed value only surfaces later, in getDate
        // or convertTo, as IllegalArgumentException.
        if (tagToUse.equals(Asn1Tag.UTC_TIME)) {
            this.timeValue = new VisibleString(value);

        } else if (tagToUse.equals(Asn1Tag.GENERALIZED_TIME)) {
            this.timeValue = new TextString(value);

        } else {
            throw new IllegalArgumentException("Unable to create ChoiceOfTime for encoding format " + tagToUse);
        }
    }

    /**
     * Constructs from a Java Date object
     * 
     * @param date Date
     * @param allowGeneralTag boolean If true, generates a 
     *   ASN.1 Generalized Time for date-values from 1.1.2050 on
     */
    public ChoiceOfTime(Date date, boolean allowGeneralTag) {
        // ASN.1 requires that the GMT value is calculated, so we have to use
        // a Calendar object that is initialized with the correct time zone.
        GregorianCalendar dateCalendar = new GregorianCalendar(gmtZone);
        dateCalendar.clear();
        dateCalendar.setTime(date);

        // Select the best tag
        Asn1Tag encodingFormat;
        // UTCTime's two-digit year is read back as 1950 to 2049, so years from 2050 on cannot
        // round-trip through it. Without allowGeneralTag such dates still get UTCTime.
        if (allowGeneralTag && dateCalendar.get(Calendar.YEAR) >= 2050) {
            encodingFormat = Asn1Tag.GENERALIZED_TIME;
        } else {
            encodingFormat = Asn1Tag.UTC_TIME;
        }

        this.encodeCalendar(dateCalendar, encodingFormat);
    }

    public ChoiceOfTime(Date date, Asn1Tag encodingFormat) {

        if (!encodingFormat.equals(Asn1Tag.UTC_TIME) && !encodingFormat.equals(Asn1Tag.GENERALIZED_TIME)) {
            throw new IllegalArgumentException("Umable to create ChoiceOfTime for encoding format " + encodingFormat);
        }

        // ASN.1 requires that the GMT value is calculated, so we have to use
        // a Calendar object that is initialized with the correct time zone.
        GregorianCalendar dateCalendar = new GregorianCalendar(gmtZone);
        dateCalendar.clear();
        dateCalendar.setTime(date);

        this.encodeCalendar(dateCalendar, encodingFormat);
    }

    /**
     * Equivalent to {@link ChoiceOfTime#ChoiceOfTime(java.util.Date, boolean)
     * ChoiceOfTime(date, false)}
     * 
     * @param date Date
     */
    public ChoiceOfTime(Date date) {
        this(date, false);
    }

    /**
     * Converts this time representation into the specified format.
     * 
     * @param encodingFormat The format to convert to.
     * @exception IllegalArgumentException The current time value 
     *     cannot be parsed.
     */
    public void convertTo(Asn1Tag encodingFormat) throws IllegalArgumentException {
        // No re-encoding happens when the format already matches. Otherwise the value is parsed
        // and rewritten, and converting to UTCTime drops any fraction of a second.
        if (encodingFormat.equals(this.getFormat()))
            return;

        this.encodeCalendar(this.toCalendar(), encodingFormat);
    }

    /**
     * Returns the ASN.1 representation that this object currently uses to store
     * the underlying time.
     * 
     * @return The currently used time format for the 
     *     underlying time representation.
     */
    public Asn1Tag getFormat() {
        // Reports the tag of the stored value, so the string types chosen in encodeCalendar decide
        // the format reported here.
        return this.timeValue.getTag();
    }

    /**
     * Returns the current value of this object as a valid Java Date object.
     * 
     * @return The current value of this object as a valid Java Date object.
     */
    public Date getDate() {
        return this.toCalendar().getTime();
    }

    /**
     * Returns the ASN.1 value of this choice of time
     * 
     * @return Asn1Type
     */
    public Asn1Type getAsn1Object() {
        return this.timeValue;
    }

    /**
     * Returns a String representation of this object
     * 
     * @return String
     */
    public String toString() {
        return this.getDate().toString();
    }

    /**
     * Encodes the value of v according to calendarFormat into timeValue
     * 
     * @param v Calendar
     * @param calendarFormat Asn1Tag
     */
    private void encodeCalendar(Calendar v, Asn1Tag calendarFormat) {
        // UTC: YYMMDDHHMMSSZ
        // Generalized: YYYYMMDDHHMMSS[.fff]Z
        //
        // Y = year, M = month, D = day, H = hour, M = minute, S = second
        String encodedDate = new String();
        if (calendarFormat.equals(Asn1Tag.UTC_TIME)) {
            // Keeps only the last two digits of the year: 1999 gives "99" and 2049 gives "49".
            encodedDate += padTwoDigits(v.get(GregorianCalendar.YEAR));
        } else {
            encodedDate += String.valueOf(v.get(GregorianCalendar.YEAR));
        }

        encodedDate += padTwoDigits(v.get(GregorianCalendar.MONTH) + 1); // beware - java calendar indexes months starting from 0
        encodedDate += padTwoDigits(v.get(GregorianCalendar.DAY_OF_MONTH));
        encodedDate += padTwoDigits(v.get(GregorianCalendar.HOUR_OF_DAY));
        encodedDate += padTwoDigits(v.get(GregorianCalendar.MINUTE));
        encodedDate += padTwoDigits(v.get(GregorianCalendar.SECOND));
        if (calendarFormat.equals(Asn1Tag.GENERALIZED_TIME)) {
            int msec = v.get(GregorianCalendar.MILLISECOND);

            // Whole seconds get no fraction. Adding 1000 and dropping the first digit pads to
            // three digits: 45 ms gives "1045", then ".045"; 500 ms gives "500", stripped to ".5".
            if (msec > 0) {
                // fraction of a second as three digits before stripping
                encodedDate += "." + stripTrailingZeros(String.valueOf(msec + 1000).substring(1));
            }
        }
        encodedDate += "Z";

        // Create a new ASN1 time object of the given format
        if (calendarFormat.equals(Asn1Tag.UTC_TIME)) {
            this.timeValue = new VisibleString(encodedDate);
        } else {
            this.timeValue = new TextString(encodedDate);
        }
    }

    /**
     * Returns a Calendar object that represents the underlying time value.
     * 
     * @exception IllegalArgumentException Date cannot be parsed correctly
     * @return A Calendar object that represents the underlying time value.
     */
    private Calendar toCalendar() throws IllegalArgumentException {
        // A state machine reads one field per pass: 0 year, 1 month, 2 day, 3 hour, 4 minute, 5
        // second, 6 optional fraction, 7 zone, 8 end. The calendar is cleared first so fields
        // never reached stay zero.
        String timeString = (String) this.timeValue.getValue();
        Asn1Tag tag = this.timeValue.getTag();
        GregorianCalendar calendar = new GregorianCalendar(gmtZone);
        calendar.clear();

        int currentPosition = 0;
        int state = 0;
        String msString = "";

        // Parse throi the string and set each time value
        try {

            // Stops before the last character, so a trailing 'Z' is never read as a field. For
            // example, "250101120000Z" (13 characters) ends right after the seconds state.
            while (currentPosition < timeString.length() - 1) {
                switch (state) {
                case 0: {// Year
                    if (tag.equals(Asn1Tag.UTC_TIME)) {// UTC Form
                        String year = timeString.substring(currentPosition, currentPosition + 2);
                        currentPosition += 2;
                        int yearNum = Integer.parseInt(year);

                        // Values under 50 are 20xx, the rest are 19xx
                        if (yearNum < 50)
                            yearNum += 2000;
                        else
                            yearNum += 1900;
                        calendar.set(GregorianCalendar.YEAR, yearNum);

                    } else { // Generalize Time Form
                        String year = timeString.substring(currentPosition, currentPosition + 4);
                        currentPosition += 4;
                        calendar.set(GregorianCalendar.YEAR, new Integer(year).intValue());
                    }
                    break;
                }

                case 1: {// Month
                    String month = timeString.substring(currentPosition, currentPosition + 2);
                    currentPosition += 2;
                    calendar.set(GregorianCalendar.MONTH, new Integer(month).intValue() - 1);
                    break;
                }

                case 2: {// Day
                    String date = timeString.substring(currentPosition, currentPosition + 2);
                    currentPosition += 2;
                    calendar.set(GregorianCalendar.DAY_OF_MONTH, new Integer(date).intValue());
                    break;
                }

                case 3: {// Hour
                    String hour = timeString.substring(currentPosition, currentPosition + 2);
                    currentPosition += 2;
                    calendar.set(GregorianCalendar.HOUR_OF_DAY, new Integer(hour).intValue());
                    break;
                }

                case 4: {// Minute
                    String minute = timeString.substring(currentPosition, currentPosition + 2);
                    currentPosition += 2;
                    calendar.set(GregorianCalendar.MINUTE, new Integer(minute).intValue());
                    break;
                }

                case 5: {// Second
                    String second = timeString.substring(currentPosition, currentPosition + 2);
                    currentPosition += 2;
                    calendar.set(GregorianCalendar.SECOND, new Integer(second).intValue());
                    break;
                }

                case 6: {// Millisecond (optional)
                    // Both '.' and ',' start a fraction, but only GeneralizedTime reads it; for
                    // UTCTime this state consumes nothing.
                    if (timeString.charAt(currentPosition) == '.' || timeString.charAt(currentPosition) == ',') {
                        if (tag.equals(Asn1Tag.GENERALIZED_TIME)) {
                            currentPosition++;
                            int startPosition = currentPosition;

                            // Find where the ms field ends
                            while (currentPosition < timeString.length()
                                    && timeString.charAt(currentPosition) != '+'
                                    && timeString.charAt(currentPosition) != '-'
                                    && timeString.charAt(currentPosition) != 'Z') {
                                currentPosition++;
                            }

                            // If there is any millisecond data
                            if (currentPosition > startPosition) {
                                // At most three digits are used, and shorter ones are
                                // right-padded: ".5" gives 500 ms, ".45" gives 450 ms, ".1234"
                                // gives 123 ms.
                                msString = timeString.substring(
                                        startPosition,
                                        Math.min(startPosition + 3, currentPosition)
                                       );

                                // Make sure the string is the correct length
                                switch (3 - msString.length()) {
                                case 1:
                                    msString = msString.concat("0");
                                    break;
                                case 2:
                                    msString = msString.concat("00");
                                    break;
                                }
                                calendar.set(GregorianCalendar.MILLISECOND,
                                        new Integer(msString).intValue());
                            }
                        }
                    }
                    break;
                }

                case 7: {// Time zone (Z or a '+'/'-' offset)
                    // A '+' offset is subtracted and a '-' offset is added, moving local time back
                    // to GMT. For example, 14:00 at +02 becomes 12:00.
                    if (timeString.charAt(currentPosition) == '+') {
                        currentPosition++;
                        String hour = timeString.substring(currentPosition, currentPosition + 2);
                        currentPosition += 2;
                        calendar.add(GregorianCalendar.HOUR_OF_DAY,
                                    -new Integer(hour).intValue());
                        String minute = timeString.substring(currentPosition, currentPosition + 2);
                        currentPosition += 2;
                        calendar.add(GregorianCalendar.MINUTE,
                                    -new Integer(minute).intValue());
                        currentPosition = timeString.length();

                    } else if (timeString.charAt(currentPosition) == '-') {
                        currentPosition++;
                        String hour = timeString.substring(currentPosition, currentPosition + 2);
                        currentPosition += 2;
                        calendar.add(GregorianCalendar.HOUR_OF_DAY, new Integer(hour));

                        String minute = timeString.substring(currentPosition, currentPosition + 2);
                        currentPosition += 2;
                        calendar.add(GregorianCalendar.MINUTE, new Integer(minute));
                    }
                    // Whatever state 7 reads, parsing ends after it.
                    currentPosition = timeString.length();
                    break;
                }

                case 8: {
                    currentPosition = timeString.length();
                    break;
                }
                }
                state++;
            }
        } catch (NumberFormatException nfe) {
            // Only NumberFormatException is converted here. The message carries the position
            // reached, not the input text.
            throw new IllegalArgumentException("Unable to parse date from: " + currentPosition);
        }

        return calendar;
    }

    /**
     * Returns the last two digits of the value, padded with a leading
     * zero if necessary.
     * 
     * @param value int
     * @return String
     */
    private static String padTwoDigits(int value) {
        // Prefixes a zero and keeps the last two characters: 7 gives "07", 12 gives "12", 2024
        // gives "24".
        String temp = new String("0").concat(String.valueOf(value));

        return temp.substring(temp.length() - 2);
    }

    /**
     * Strips trailing zeros from the input string and returns the stripped-down
     * version.
     * 
     * @param temp String
     * @return String
     */
    private static String stripTrailingZeros(String temp) {
        int lastValidPosition = temp.length() - 1;
        // Stops at index 0, so at least one character always remains: "000" gives "0" and "450"
        // gives "45".
        while (lastValidPosition > 0 && temp.charAt(lastValidPosition) == '0') {
            lastValidPosition--;
        }

        return temp.substring(0, lastValidPosition + 1);
    }
}
