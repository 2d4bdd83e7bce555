/*
 * Static helpers for a signing library. They format and parse dates, turn bytes into hex text,
 * swap a set of accented letters for their URL-encoded UTF-8 forms and back, copy streams and
 * files, read and write DOM documents, decode X.509 certificates and CRLs, read certificate
 * extensions, and allocate large buffers sized from free heap. Shared static state is the four
 * date formatters, the accent array with its two maps, and an optional XML document handler. The
 * accent maps are filled by a static block that must come after their field initializers.
 * ReadDocumentFrom and WriteTo call InitOrgApacheXml first. Certificate and CRL decoding tries the
 * default X.509 factory and then retries with the provider from GetTelviliaProvider.
 */
package hu.telvilia.cryptosigno.api;

import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPResponse_;
import hu.telvilia.cryptosigno.api.a2.xas.XasResetter;
import hu.telvilia.cryptosigno.api.a2.xml.DefaultXMLDocumentHandler;
import hu.telvilia.cryptosigno.api.a2.xml.XMLDocumentHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import telvilia.util.UTIL_;

/**
 * Utility class of static methods often used in different parts of the api.
 *
 */
public class Util
{
    /**
     * The name passed to Security.getProvider in GetTelviliaProvider to find an already installed
     * provider.
     */
    public static final String TELVILIA_CRYPTOPROVIDER_NAME = "TelviliaCryptoProvider";        
    /**
     * Chunk size for the copy loops in SaveToFile, CopyFile and ToByteArray, and the smallest size
     * CreateMaxSizeBuffer falls back to.
     */
    public static final int BUFFER_SIZE = 65536; //64*1024
    
    /**
     * The cast needs the default locale's date format to be a SimpleDateFormat, or class
     * initialization fails with ClassCastException. The static block below appends a time to this
     * locale short-date pattern, and FormatDate uses the result.
     */
    private static SimpleDateFormat longDateFormatter = (SimpleDateFormat)DateFormat.getDateInstance( DateFormat.SHORT );
    private static SimpleDateFormat shortDateTimeFormatter;
    private static SimpleDateFormat zuluDateTimeFormatter;
    private static SimpleDateFormat isoDateTimeFormatter;
     
    static
    {
        longDateFormatter.setLenient( false );
        // Whatever the locale's short date pattern P is, the pattern becomes P followed by a space
        // and 24-hour time to the second, with no time zone.
        String pattern = new String( longDateFormatter.toPattern() + " HH:mm:ss" );
        longDateFormatter.applyPattern( pattern );
        
        // Used by FormatDateLong: the same locale short date, plus milliseconds and a zone name,
        // in the JVM default time zone.
        shortDateTimeFormatter = (SimpleDateFormat)DateFormat.getDateInstance( DateFormat.SHORT );
        shortDateTimeFormatter.setLenient( false );        
        pattern = new String( shortDateTimeFormatter.toPattern() + " HH:mm:ss.SSS zzz" );        
        shortDateTimeFormatter.applyPattern( pattern );     
               
        // Shared pattern for FormatZuluDate, which copies it. The zzz zone name is printed as a
        // name rather than an offset, so FormatZuluDate swaps a trailing UTC for Z.
        zuluDateTimeFormatter = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:sszzz" );
        zuluDateTimeFormatter.setTimeZone( new SimpleTimeZone( 0, "UTC" ) );

        // Z is a quoted literal here, which is only correct because the formatter's zone is fixed
        // to UTC. A result looks like 2005-04-15T13:13:00.500Z.
        isoDateTimeFormatter = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" );
        isoDateTimeFormatter.setTimeZone( new SimpleTimeZone( 0, "UTC" ) );
    }
    
    /**
     * Default accent set: nine lower/upper case pairs of accented letters, given as Unicode
     * escapes.
     */
    private static String[] accentChars = { "\u00e1", "\u00c1", "\u00e9", "\u00c9", "\u00ed", "\u00cd", "\u00f3", "\u00d3", "\u00f6", "\u00d6", "\u0151", "\u0150", "\u00fa", "\u00da", "\u00fc", "\u00dc", "\u0171", "\u0170" };
    /**
     * Keys are the accent strings and values their URL-encoded UTF-8 forms; encodedToAccentMap
     * holds the reverse. Both are sorted maps, so dumps and ToAccent walk the keys in string
     * order.
     */
    private static TreeMap accentToEncodedMap = new TreeMap();
    private static TreeMap encodedToAccentMap = new TreeMap();

    // fills the accent maps with the default accent characters
    static
    {
        // Static initializers run in the order they appear, so this must follow the field
        // initializers above; placed earlier, the maps would still be null.
        SetAccentChars( accentChars );
    }

    /**
     * 0x0fffffff is 268435455, one byte under 256 MiB. It is the ceiling for boundedBufferSize.
     */
    private static int maxBufferSizeLimit = 0x0fffffff; // 256MB
    
    /**
     * No outside instances, though GetClassLoader and InitOrgApacheXml build throwaway ones to
     * reach getClass.
     */
    private Util()
    {}    

    /**
     * Installs a new accent set, adds each accent and its encoded form to both maps, and returns a
     * readable dump of the maps. Entries are only added, never removed, so pairs from an earlier
     * set stay in the maps and ToAccent still decodes them. The array is stored by reference.
     */
    public static StringBuffer SetAccentChars( String[] accentchars )
    {
        if( accentchars==null )
        {
            throw new NullPointerException("null accentchars");
        }

        if( accentchars.length==0 )
        {
            // An empty array is refused with the same exception type as null, so callers see
            // NullPointerException for both.
            throw new NullPointerException("empty accentchars");
        }        
        
        accentChars = accentchars;

        String[] waccentchars;
        waccentchars = accentChars;

        String accent;        
        String encoded;
        
        int accentcharslen;
        accentcharslen = waccentchars.length;

        for (int i = 0; i < accentcharslen; i ++)
        {
            accent = waccentchars[i];
            encoded = URLEncoder.encode(accent);
            try
            {
                encoded = URLEncoder.encode(accent, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
            }

            // A repeated accent just overwrites its own entry, since both directions are keyed by
            // unique strings.
            accentToEncodedMap.put(accent, encoded);
            encodedToAccentMap.put(encoded, accent);
        }

        StringBuffer accentMaps = new StringBuffer();

        Object key;
        Object value;
        int counter;

        counter = 1;
        key = null;
        // Each map is dumped under a header as tab-indented lines numbered from 1, such as "1: key
        // -> value". The counter restarts at 1 for the second map.
        accentMaps.append( "\nAccent -> Encoded:");
        for( Iterator it=accentToEncodedMap.keySet().iterator(); it.hasNext(); )
        {   
            key = it.next();
            value = accentToEncodedMap.get(key);
            accentMaps.append( "\n\t");
            accentMaps.append(""+(counter++)+": ");
            accentMaps.append( key );
            accentMaps.append( " -> " );
            accentMaps.append( value );
        }

        counter = 1;
        key = null;
        accentMaps.append( "\n\nEncoded -> Accent:");
        for( Iterator it=encodedToAccentMap.keySet().iterator(); it.hasNext(); )
        {
            key = it.next();
            value = encodedToAccentMap.get(key);
            accentMaps.append( "\n\t");
            accentMaps.append(""+(counter++)+": ");
            accentMaps.append( key );
            accentMaps.append(" -> ");
            accentMaps.append( value );
        }
        accentMaps.append( "\n\n" );

        return accentMaps;
    }

    public static String[] GetAccentChars()
    {
        // A caller who changes this array changes what ContainsAccentChars and ToNonAccent look
        // for, but the maps are not updated to match.
        return accentChars; // not copied!
    }

    /**
     * System.getProperties throws SecurityException when a security manager denies access to the
     * properties.
     */
    public static String GetJavaVersion() throws SecurityException
    {
        return System.getProperties().getProperty("java.version");
    }    

    /**
     * Only version strings starting with 1.5 or 1.6 count. Strings such as 1.8.0_x or 11 give
     * false.
     */
    public static boolean IsJava5()
    {
        String version = GetJavaVersion();
        if(    version.startsWith("1.5")
            || version.startsWith("1.6")
           )
        {
            return true;
        }
        return false;
    }

    /**
     * A string of only whitespace is not empty here.
     */
    public static boolean Empty( String s )
    {
        if( s == null ) return true;
        if( s.length() == 0 ) return true;
        return false;
    }

    /**
     * A null date gives the four-letter text "null", not a null reference, so the result can
     * always be appended.
     */
    public static String FormatDate( Date date )
    {
        String formatedDate;
        if( date != null )
        {
            formatedDate = longDateFormatter.format( date );
        }
        else
        {
            formatedDate = "null";
        }
        return formatedDate;
    }

    public static String FormatDate( Calendar cal )
    {
        String formatedDate;
        if( cal != null )
        {
            formatedDate = longDateFormatter.format( cal.getTime() );
        }
        else
        {
            formatedDate = "null";
        }
        return formatedDate;
    }

    /**
     * Adds milliseconds and a time zone name to the locale short date, which FormatDate leaves
     * out.
     */
    public static String FormatDateLong( Date date )
    {
        String formatedDate;
        if( date != null )
        {
            formatedDate = shortDateTimeFormatter.format( date );
        }
        else
        {
            formatedDate = "null";
        }
        return formatedDate;
    }

    public static String FormatDateLong( Calendar cal )
    {
        String formatedDate;
        if( cal != null )
        {
            formatedDate = shortDateTimeFormatter.format( cal.getTime() );
        }
        else
        {
            formatedDate = "null";
        }
        return formatedDate;
    }

    /**
     * Always prints UTC with millisecond precision, whatever the JVM default time zone is.
     */
    public static String FormatDateISO( Date date )
    {
        String formatedDate;
        if( date != null )
        {
            formatedDate = isoDateTimeFormatter.format( date );
        }
        else
        {
            formatedDate = "null";
        }
        return formatedDate;
    }
    
    public static String FormatDateISO( Calendar cal )
    {
        String formatedDate;
        if( cal != null )
        {
            formatedDate = isoDateTimeFormatter.format( cal.getTime() );
        }
        else
        {
            formatedDate = "null";
        }
        return formatedDate;
    }

    // hexadecimal form of the bytes, separated by a space
    public static String HexStringFromBytes(byte[] thedata)
    {
        // The two-argument form passes null for the separator (which becomes a single space) and
        // -1 for the line length (no line breaks).
        return HexStringFromBytes(thedata, null);
    }

    public static String HexStringFromBytes(byte[] thedata, String separator)
    {
        return HexStringFromBytes(thedata, separator, -1);
    }
    
    /**
     * Converts the bytes to uppercase hex pairs, then walks the pairs with the 1-based Substr. The
     * separator goes after every pair that has more data behind it, and a newline goes after every
     * N pairs. For example, bytes 0A FF 10 with ":" and N=2 give "0A:FF:" then a newline then
     * "10"; the separator comes before the line break. With N<=0 the result is the single line
     * "0A:FF:10". An empty array gives "", and null data throws NullPointerException at
     * hs.length().
     */
    public static String HexStringFromBytes(byte[] thedata, String separator, int numberofbytesinaline)
    {
        if(separator==null) separator=" ";
        int NoM = numberofbytesinaline;
        // A zero or negative line length means no line breaks at all.
        if(NoM<=0) NoM = Integer.MAX_VALUE;
        
        String hs = Util.toHexString(thedata);
        StringBuffer chunk = new StringBuffer();
        StringBuffer hexhash = new StringBuffer();
        int c=0;
        int i1=1;
        int i2=2;
        int strend=0;
        
        strend=hs.length();
        while(i1<=strend)
        {
            chunk.setLength(0);
            for(int cc=0; cc<NoM; cc++)
            {
                chunk.append(Substr( hs, i1, i2));
        	i1=i1+2;
                c=c+1;
                // i1 is a 1-based odd index and strend an even length, so i1>strend means no pairs
                // remain. The separator is then skipped, and no separator follows the last pair.
                if(i1>strend)
                {
                    break;
                }
        	chunk.append(separator);
            }
            hexhash.append(chunk);
            // Only add a newline when more pairs follow, so the output never ends with one.
            if(i1<strend)
            {
                hexhash.append("\n");
            }
        }

        return hexhash.toString();                
    }

    /**
     * 0xff is 255, used here as the size of the character lookup table.
     */
    private static final int BYTE_MASK = 0xff;
    private static final int HEX_RADIX = 16;

    /**
     * Valid indexes are 0..254, so fromHexString throws ArrayIndexOutOfBoundsException for a
     * character at or above 255. Non-hex characters in range map to -1.
     */
    private static final byte[] hexCharValues = new byte[BYTE_MASK];
    static
    {
        int ii;
        for (ii = 0; ii < BYTE_MASK; ii++) hexCharValues[ii] = -1;
        // Digits and both letter cases map to 0..15, so parsing ignores case.
        for (ii = '9'; ii >= '0'; ii--) hexCharValues[ii] = (byte) (ii - '0');
        for (ii = 'F'; ii >= 'A'; ii--) hexCharValues[ii] = (byte) (ii - 'A' + 10);
        for (ii = 'f'; ii >= 'a'; ii--) hexCharValues[ii] = (byte) (ii - 'a' + 10);
    }

    /**
     * Uppercase digits only, so every hex string produced here uses A-F.
     */
    private static final char[] hexDigits = new char[16];
    static
    {
        for (int i = 0; i < 10; i++) hexDigits[i] = (char)('0' + i);
        for (int i = 10; i <= 15; i++) hexDigits[i] = (char)('A' + i - 10);
    }
    
    /*
     * Converts b[], an array of bytes, into a String of hexadecimal
     * characters. This typically helps to make the result (of digests, etc.)
     * more readable.
     */
    private static String toHexString(byte b[])
    {
        if (b == null) return null;
        
        int numBytes = b.length;
        char[] digits = new char[numBytes * 2];
        for (int i = 0; i < numBytes; i++)
        {
            int intVal = b[i];
            // Java bytes are signed. Adding 256 maps a byte of -1 to 255, which prints as "FF"
            // instead of indexing out of range with a negative nibble.
            if (intVal < 0) intVal += 256;
            digits[i * 2] = hexDigits[intVal >> 4];
            digits[i * 2 + 1] = hexDigits[intVal & 0x0f];
        }
        return new String (digits);
    }

    /*
     * Converts a String of hexadecimal characters (presumably of the type
     * produced by toHexString) back into a byte array.
     */
    private static byte[] fromHexString(String s)
    {
        if (s == null) return null;
        
        int stringLength = s.length();
        // Odd-length input cannot form whole bytes and gives null.
        if ((stringLength & 0x1) != 0) return null;

        char theChars[] = s.toCharArray();
        byte theBytes[] = new byte[stringLength / 2];

        int value;
        for (int i = 0; i < stringLength / 2; i++)
        {
            // Each character pair gives one byte: the high nibble shifted left by four, ORed with
            // the low nibble.
            value = hexCharValues[theChars[i * 2]];
            if (value == -1) return null;
            value <<= 4;

            value |= hexCharValues[theChars[i * 2 + 1]];
            // After the shift the high part is 0..240. ORing in a -1 low nibble gives all bits
            // set, so this one test also catches an invalid second character. For example, "0G"
            // gives 0 | -1 = -1, and the result is null.
            if (value == -1) return null;

            theBytes[i] = (byte) value;
        }

        return theBytes;
    }
    
    /**
     * SHA-256 over the DER encoding, printed on one line with colons. The 32 digest bytes give 64
     * hex digits and 31 colons, 95 characters in all.
     */
    public static String SHA256FingerPrint(X509Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException
    {
        StringBuffer sb = new StringBuffer();
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(cert.getEncoded());
        sb.append(HexStringFromBytes(md.digest(), ":"));
        return sb.toString();
    }    
        
    public static String SHA256FingerPrint(X509CRL crl) throws NoSuchAlgorithmException, CRLException
    {
        StringBuffer sb = new StringBuffer();
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(crl.getEncoded());
        sb.append(HexStringFromBytes(md.digest(), ":"));
        return sb.toString();
    }
    
    /**
     * Creates the missing parent directories of f. Returns true only if mkdirs created them on
     * this call, so it is false both when the directory already existed and when f has no parent.
     * A null parent throws NullPointerException, which is swallowed; a null f itself throws before
     * the try.
     */
    public static boolean EnsureDirectoryCreation( File f ) throws IOException
    {
        boolean createdOk = false;
        File d = f.getParentFile();
        try
        {
            createdOk = d.mkdirs();
        }
        catch(NullPointerException npe)
        {}
        return createdOk;
    }
    
    /**
     * Creates the parent directories, then the file. Returns false when the file already exists.
     */
    public static boolean EnsureFileCreation( File f ) throws IOException
    {
        File d = f.getParentFile();
        try
        {
            d.mkdirs();
        }
        catch(NullPointerException npe)
        {}
        return f.createNewFile();
    }

    /**
    part of a string
    @param s the string
    @param start starting position, >=1
    @param len length of (maximum) returned substring, >=0
    @returns if the string is empty, or 'len' is = 0, or start position is over the end of the string then an empty string is returned,
    if 'start' < 1, then starting position is 1
    @returns substring (with length between 1 and 'len'). If the substring would
    exceed the end of the string, then the substring will be shorter.
    @throws NullPointerException if s is null
    */
    public static String Substr(String s, int start, int len)
    {
        // For example, Substr("abcdef", 2, 3): the window is 1..4, which gives "bcd". The end is
        // computed before start is clamped, so a start below 1 shortens the result. Substr("abc",
        // 0, 2) gives "a", not "ab". If len is smaller than 1-start, the end goes negative and
        // substring throws StringIndexOutOfBoundsException.
        String result = new String();
    
        int slen = s.length();
    
        if (slen == 0) return result;
    
        int local_start = start - 1;
    
        int local_end = local_start + len;
    
        // start is 1-based, so a start beyond the last character gives an empty string instead of
        // an exception.
        if (start > slen) return result;
    
        if (local_end > slen) local_end = slen;
    
        if (local_start < 0) local_start = 0;
    
        result = s.substring(local_start, local_end);
    
        return result;
    }
    
    /**
    from a position to the end of the string
    @see Util.Substr(String, int, int)
    */
    public static String Substr(String s, int start)
    {
        // Passing the whole length as len always reaches the end, because local_end is clamped to
        // the string length.
        return Substr(s, start, s.length());
    }
    
    /**
    replacement of strings in a string
    @param s string to search the substring
    @param substring the substring to search
    @param replacement string to insert in place of the substring
    @returns the original string (not modified) if substring is not found
    @returns copy of the original string, will all occurrences of the substring replaced by the replacement string
    */
    public static String Replace(String s, String substring, String replacement )
    {
        // s must not be null: the copy runs before the Empty check and throws
        // NullPointerException. replacement must not be null either, because its length is read
        // below.
        String result = new String(s);
        if (Empty(s) || Empty(substring) ) return result;
    
        final int NOTFOUND = -1;
        int start_pos = 0;

        int subst_len = substring.length();
        int replac_len = replacement.length();
    
        int diff = NOTFOUND;
        boolean has_next = false;

        String str_1 = null;
        String str_2 = null;
    
        // has_next becomes true once no further match is found, which ends the loop.
        while (! has_next)
        {
            diff = result.indexOf(substring, start_pos);
            if (diff >= 0)
            {
                // With diff 0, Substr(result, 1, 0) returns "" because the window end is 0.
                str_1 = Substr(result, 1, diff);
    
                str_2 = Substr(result, diff+1 + subst_len);
    
                result = str_1 + replacement + str_2;
    
                // The search resumes just past the inserted replacement, so a replacement that
                // contains the substring is not matched again. For example,
                // Replace("aXbX","X","YY") gives "aYYbX" and then "aYYbYY", and stops at position
                // 6.
                start_pos = diff + replac_len;
            }
            else
            {
            	has_next = true;
            }
        }
    
        return result;
    }
    
    /**
    reads from input stream until new line character is found, the return value contains the read characters without the new line
    characters, the stream is left pointing after the new line characters (if no new line is read then till the end of the stream)
    @returns char array of the characters
    @returns null if no character has been read from the stream
    @throws IOException
    */
    public static char[] ReadIn( InputStream is) throws IOException
    {
        // Each byte read becomes one char in U+0000..U+00FF with no charset decoding. A line ends
        // at LF, at CRLF, at CR followed by end of stream, or at end of stream.
        char buf[] = new char[128];
        char b[] = buf;
        int ch=0;
        int chc=0;
        boolean lnbr = false;
    
        int len = b.length;
        while(!lnbr)
        {
            switch(ch=is.read())
            {
                case -1:
                case '\n':
                lnbr = true;
                break;
                case '\r':
                int next = is.read();
                // This break leaves only the switch; the loop then ends because lnbr is true.
                if(next == '\n' || next == -1)
                {
                    lnbr = true;
                    break;
                }
                // A lone CR needs one byte of lookahead. That byte is pushed back into a local
                // PushbackInputStream wrapper and read again on the next pass. Control then falls
                // through so the CR itself is stored.
                if(!(is instanceof PushbackInputStream)) is = new PushbackInputStream(is);
                ((PushbackInputStream)is).unread(next);
                // a lone carriage return is stored like any other character
                default:
                // len counts the free slots left. For example, the 129th character drives it to
                // -1. The array then grows to chc+128 = 256, and len becomes 256-128-1 = 127,
                // counting the slot about to be filled.
                if(--len < 0)
                {
                    buf = new char[chc + 128];
                    len = buf.length - chc - 1;
                    System.arraycopy(b, 0, buf, 0, chc);
                    // The old array is overwritten with spaces before it is dropped, so no copy of
                    // the line stays in it.
                    Arrays.fill(b, ' ');
                    b = buf;
                }
                buf[chc++] = (char)ch;
                break;
            }
        }
        // An empty line and an end of stream with no data both give null, so callers cannot tell
        // them apart.
        if(chc == 0) return null;        
        char ret[] = new char[chc];
        System.arraycopy(buf, 0, ret, 0, chc);
        Arrays.fill(buf, ' ');        
        return ret;
    }

    /**
     * Checks against the current accent array. A null parameter throws NullPointerException.
     */
    public static boolean ContainsAccentChars(String parameter)
    {
        String[] achars = Util.GetAccentChars();
        boolean acc = false;
        for (int id=0; id<achars.length; id++)
        {
            if (parameter.indexOf(achars[id]) > -1) { acc = true; break; }
        }
        return acc;
    }

    /**
     * Replaces each accent in the array, in array order, with its encoded form. For example,
     * U+00E1 becomes "%C3%A1".
     */
    public static String ToNonAccent(String parameter)
    {
        if( parameter == null ) { return null; }

        String result = new String(parameter);
        if( parameter.length() == 0 ) { return result; }

        String[] accentchars = GetAccentChars();
        for( int i=0; i<accentchars.length; i++ )
        {
            String accentchar = accentchars[i];
            result = Util.Replace(result, accentchar, (String)accentToEncodedMap.get(accentchar));
        }

        return result;
    }

    /**
     * Every encoded key in the map is decoded, including keys left from earlier accent sets. Any
     * matching percent sequence already in the input is decoded too, even if ToNonAccent did not
     * produce it.
     */
    public static String ToAccent(String parameter)
    {
        if( parameter == null ) { return null; }

        String result = new String(parameter);
        if( parameter.length() == 0 ) { return result; }

        String encodedchar;
        for( Iterator it=encodedToAccentMap.keySet().iterator(); it.hasNext(); )
        {
            encodedchar = (String)it.next();
            result = Util.Replace(result, encodedchar, (String)encodedToAccentMap.get(encodedchar));
        }

        return result;
    }

    //returns the file as a URI string (file:/...) with the accented characters encoded,
    //true → absolute URI, false → URI relative to the parent directory
    public static String ToURI(File file, boolean isAbsolutePath) throws URISyntaxException
    {        
        if( file == null )
        {
            throw new NullPointerException( "null file" );
        }
        
        // A path containing % is refused before encoding, since the result is built from percent
        // sequences that ToAccent would later decode.
        if( file.toString().indexOf("%") > -1 ) throw new URISyntaxException( "Invalid % character in filename", file.toString() );
        // File.toURI gives an absolute file URI. ToNonAccent then encodes the configured accented
        // letters in it.
        String result = ToNonAccent(file.toURI().toString());
        
        try
        {            
            // fails if the encoded URI does not denote a file
            File testfile = new File(new URI(result));       
            // Relative form: relativizing against the parent's URI leaves just the last name
            // component, as in file:a%20b.xml for a file a b.xml.
            if( !isAbsolutePath )
            {
                if( file.getParentFile() != null )
                {
                    URI furi = file.toURI();                
                    URI relativeuri = file.getParentFile().toURI().relativize(furi);
                    String relativepath = ToNonAccent(relativeuri.toString());
                    result = "file:"+relativepath;                    
                }
                else result = "file:"+ToNonAccent(file.getName());                
            }
        }                                 
        catch (Exception e)
        {                  
            // Any failure, including the File(URI) check above, is rethrown as URISyntaxException
            // with the path as input and the cause attached.
            URISyntaxException syntaxException = new URISyntaxException( file.toString(), e.getMessage() );
            syntaxException.initCause(e);
            throw syntaxException;            
        }
    
        return result;
    }

    public static String RemoveFileSchemeFromURI(String parameter) //file:/ or file://
    {
        String param = parameter;
        if( param.indexOf("file://") > -1 ) param = Replace( param, "file://", "" );
        else if( param.indexOf("file:/") > -1 ) param = Replace( param, "file:/", "" );
        else if( param.indexOf("file:") > -1 ) param = Replace( param, "file:", "" );
        return param;
    }

    /**
     * Unlike RemoveFileSchemeFromURI, "file:/tmp/x" keeps its slash and gives "/tmp/x".
     */
    public static String RemoveFileSchemeFromURI2(String parameter) //file: or file://
    {
        String param = parameter;
        if( param.indexOf("file://") > -1 ) param = Replace( param, "file://", "" );
        else if( param.indexOf("file:") > -1 ) param = Replace( param, "file:", "" );
        return param;
    }

    public static ClassLoader GetClassLoader()
    {
        // Same loader as Util.class.getClassLoader(); the instance is only used to call getClass.
        return new Util().getClass().getClassLoader();
    }

    public static void SaveToFile( InputStream in, File outfile ) throws IOException
    {
        // An existing outfile is overwritten. Both streams are closed, including the
        // caller's in.
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outfile));

        BufferedInputStream itmp = new BufferedInputStream(in);
        try
        {
            byte[] ibuffer = new byte[BUFFER_SIZE];
            for (int iReadBytesCounter; (iReadBytesCounter = itmp.read(ibuffer)) != -1; )
            {
                out.write(ibuffer, 0, iReadBytesCounter);
            }
        }
        finally
        {
            try
            {
                // Closing the output in its own try makes sure the input is still closed even if
                // flushing the output throws.
                out.close();
            }
            finally
            {
                itmp.close();
            }
        }
    }

    public static void SaveToFile( byte[] data, File f ) throws IOException
    {        
        // An existing file is truncated. Closing the buffered stream flushes it and closes fos.
        FileOutputStream fos = new FileOutputStream(f);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        try
        {
            bos.write(data);
        }
        finally
        {
            bos.close();
        }
    }

    /**
     * Returns the childIndex-th (0-based) direct child element with the given local name and
     * namespace, or null if there are fewer matches. A null parentNS matches only children without
     * a namespace. Nodes made by non-namespace DOM methods have a null local name and never match.
     */
    public static Element GetChildElementOf(Element parent, String parentNS, String childName, int childIndex)
    {
        NodeList childList = parent.getChildNodes();
        Element child = null;
        int cLen = childList.getLength();
        int correctCounter = -1;
        for (int i = 0; i < cLen; i ++)
        {
            Node n = childList.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE)
            {
                if ( ( (parentNS != null) && (n.getNamespaceURI() != null) && (parentNS.equals(n.getNamespaceURI())) )
                ||
                ( (parentNS == null) && (n.getNamespaceURI() == null) )
                )
                {
                    if (childName.equals(n.getLocalName()))
                    {
                        correctCounter++;
                        {
                            // A negative childIndex never equals the counter, so the result is
                            // null.
                            if (correctCounter == childIndex) { child = (Element)n; break; }
                        }
                    }
                }
            }
        }
        return child;
    }

    public static void WriteTo( Node node, OutputStream output, boolean printDeclaration ) throws ApiXMLException, IOException
    {        
        try
        {            
            if( printDeclaration )
            {
                // Canonical output has no XML declaration, so it is written here by hand when
                // asked for. getBytes uses the default charset on this ASCII-only text.
                output.write( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes() );
            }

            // InitOrgApacheXml runs before the canonicalizer is requested, on every call.
            InitOrgApacheXml();
            // Writes the subtree as inclusive canonical XML with comments kept.
            output.write(Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS).canonicalizeSubtree(node));

            output.flush();
        }
        catch (IOException e)
        {
            // IOExceptions pass through unchanged; every other Throwable, Errors included, is
            // wrapped in ApiXMLException.
            throw e;
        }
        catch (Throwable cause) {
            throw new ApiXMLException( "Unable to output DOM tree", cause );
        }
    }

    public static void IndentedWriteTo( Node node, OutputStream output, boolean printDeclaration, String encoding ) throws ApiXMLException, IOException
    {
        try
        {
            // A JAXP identity transform with indentation. The output is not canonical: indentation
            // adds whitespace text. Unlike WriteTo, it does not call InitOrgApacheXml.
            TransformerFactory transFactory = TransformerFactory.newInstance();
            Transformer transformer = transFactory.newTransformer();
            if( printDeclaration )
            {
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            }
            else
            {
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            }
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            if(!Empty(encoding))
            {
                // With no encoding given, the transformer's own default encoding applies.
                transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
            }
            transformer.transform(new DOMSource(node), new StreamResult(output));

            output.flush();
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Throwable cause) {
            throw new ApiXMLException( "Unable to output DOM tree", cause );
        }
    }

    /**
     * Null until set. Setting null restores the default handler.
     */
    private static XMLDocumentHandler xmlDocumentHandler;

    public static void SetXMLDocumentHandler(XMLDocumentHandler docHandler)
    {
        xmlDocumentHandler = docHandler;
    }

    public static XMLDocumentHandler GetXMLDocumentHandler()
    {
        if (xmlDocumentHandler != null) return xmlDocumentHandler;
        // A new default handler is created on every call while none is set; it is not cached.
        return new DefaultXMLDocumentHandler();
    }
    
    public static Document ReadDocumentFrom( InputStream input ) throws ParserConfigurationException, SAXException, TransformerException, IOException
    {
        // The org.apache.xml configuration is reset before each parse.
        InitOrgApacheXml();
        return GetXMLDocumentHandler().readDocument(input);
    }

    /**
     * Builds an unattached element whose only content is an xmlns:prefix declaration. XPathAPI
     * resolves prefixes from the declarations on this node. A null or empty prefix throws
     * NullPointerException with the same message; nsUri is not checked.
     */
    public static Element CreateDSctx(Document doc, String prefix, String nsUri)
    {
        if( Util.Empty( prefix ) )
        {
            throw new NullPointerException( "null prefix" );
        }

        Element context = doc.createElementNS(null, "namespaceContext");
        context.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:"+prefix.trim(), nsUri);

        return context;
    }    

    public static Element ReadSignatureElementFrom( InputStream sig ) throws ParserConfigurationException, SAXException, TransformerException, IOException
    {        
        Document doc = Util.ReadDocumentFrom(sig);
        // "//ds:Signature[1]" picks each Signature that is first among its siblings.
        // selectSingleNode returns the first of these in document order, which is the document's
        // first ds:Signature, or null if there is none.
        return (Element)XPathAPI.selectSingleNode( doc, "//ds:Signature[1]", CreateDSctx( doc, "ds", "http://www.w3.org/2000/09/xmldsig#" ) );
    }

    /**
     * Returns the shared instance, so changes to it affect FormatZuluDate. Setting null makes
     * FormatZuluDate throw NullPointerException.
     */
    public static SimpleDateFormat Get_ZULU_DATETIME_FORMATTER()
    {
        return zuluDateTimeFormatter;
    }

    public static void Set_ZULU_DATETIME_FORMATTER(SimpleDateFormat format)
    {
        zuluDateTimeFormatter = format;
    }        
           
    public static String FormatZuluDate(Date d)
    {
        // Builds a fresh formatter each call, copying only the pattern and time zone from the
        // shared one. With the defaults, 11:30 UTC on 2004-11-10 formats as
        // "2004-11-10T11:30:00UTC" and is returned as "2004-11-10T11:30:00Z".
        SimpleDateFormat formatter = new SimpleDateFormat(zuluDateTimeFormatter.toPattern());
        formatter.setTimeZone(zuluDateTimeFormatter.getTimeZone());
        StringBuffer text = new StringBuffer();
        text.append( formatter.format( d, new StringBuffer(), new FieldPosition(0) ) );
        if( text.toString().endsWith( "UTC" ) )
        {
            text.setLength( text.length() - 3 );
            text.append( "Z" );
        }
        return text.toString();
    }

    /**
     * Tries patterns from most to least specific and returns the first success, or null. New
     * SimpleDateFormat instances are lenient, and parse(String) ignores trailing text, so order
     * matters. For example, "2005-04-15T13:13:00.000+0100" fails the ssZ pattern at the dot and is
     * only accepted by the .SSSZ pattern. The last two fallbacks drop the zone and read the time
     * as UTC.
     */
    public static Date ParseZuluDate(String date) 
    {
        Date parsedDate = null;
        SimpleDateFormat formatter = null;

        // try to parse the date, like "2004-11-10T11:30:00UTC"
        try
        {
            if (date.endsWith("UTC"))
            {
                formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sszzz");
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                parsedDate = null;
                parsedDate = formatter.parse(date);
            }
        }
        catch(Exception e)
        {
        }

        // try to parse the date, like "2005-04-15T13:13:00Z"
        if( (parsedDate == null) && (date.endsWith("Z")) )
        {
            try {
                formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                parsedDate = null;
                parsedDate = formatter.parse(date);
             }
            catch(Exception e) {}
        }

        // try to parse the date, like "2005-04-15T13:13:00+0100"
        if( parsedDate == null )
        {
            try {
                formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                parsedDate = null;
                parsedDate = formatter.parse(date);
             }
            catch(Exception e) {}
        }

        // try to parse the date, like "2005-04-15T13:13:00 +0100"
        if( parsedDate == null )
        {
            try {
                formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z");
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                parsedDate = null;
                parsedDate = formatter.parse(date);
             }
            catch(Exception e) {}
        }

        // try to parse the date, like "2005-04-15T13:13:00.000+0100"
        if( parsedDate == null )
        {
            try {
                formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                parsedDate = null;
                parsedDate = formatter.parse(date);
             }
            catch(Exception e) {}
        }

        // try to parse the date, like "2005-04-15T13:13:00.000 +0100"
        if( parsedDate == null )
        {
            try {
                formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS Z");
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                parsedDate = null;
                parsedDate = formatter.parse(date);
             }
            catch(Exception e) {}
        }
 
        if( parsedDate == null )
        {
            try {
                // The sample is 19 characters long. Only the first 19 characters are parsed, so
                // any fraction or offset after them is ignored.
                String shortDate = Substr(date, 1, "2001-01-01T10:00:00".length());
                formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                parsedDate = null;
                parsedDate = formatter.parse(shortDate);
             }
            catch(Exception e) {}
        }
 
        if( parsedDate == null )
        {
            try {
                // Last resort: only the first 10 characters, the date, read as UTC midnight.
                String shortDate = Substr(date, 1, "2001-01-01".length());
                formatter = new SimpleDateFormat("yyyy-MM-dd");
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                parsedDate = null;
                parsedDate = formatter.parse(shortDate);
             }
            catch(Exception e) {}
        }       
 
        return parsedDate;
     }
     
    public static CertificateFactory GetCertificateFactory() throws CertificateException
    {
        return CertificateFactory.getInstance( "X.509" );
    }

    public static Certificate CertificateFromBytes(byte[] data) throws CertificateException
    {        
        return CertificateFromStream(new ByteArrayInputStream(data));
    }
        
    /**
     * Tries the default X.509 factory first, then falls back to the TelviliaCryptoProvider factory
     * after a CertificateException. Only the fallback result is checked for null. A failure to
     * load the provider becomes a CertificateException carrying just its message.
     */
    public static Certificate CertificateFromStream(InputStream is) throws CertificateException
    {
        // The caller's stream is consumed. Marking with Integer.MAX_VALUE lets everything the
        // first attempt read be rewound for the fallback. A BufferedInputStream is wrapped around
        // streams that cannot mark.
        CertificateFactory cf = GetCertificateFactory();
        Certificate cert  = null;
        if (!is.markSupported()) is = new BufferedInputStream(is);
        is.mark(Integer.MAX_VALUE);
        
        try
        {
            cert = cf.generateCertificate(is);            
        }
        catch (CertificateException ce)
        {
            try
            {
                cf = CertificateFactory.getInstance("X.509", GetTelviliaProvider());
                // The reset is inside this try as well, so a failed rewind also turns into a
                // CertificateException carrying only its message.
                is.reset();
            }
            catch (Exception e)
            {
                throw new CertificateException(e.getMessage());
            }
            
            cert = cf.generateCertificate(is);
            CertificateCheckNull(cert);            
        }
        
        return cert;
    }

    public static void CertificateCheckNull(Certificate cert) throws CertificateException
    {        
        if (cert == null) throw new CertificateException("Certificate decoding error: null");
    }

    /**
     * Only a CRLException from the default factory triggers the fallback. Only the fallback result
     * is checked for null.
     */
    public static CRL CRLFromBytes( byte[] data ) throws CRLException, CertificateException
    {
        CertificateFactory cf = GetCertificateFactory();
        CRL crl  = null;
        
        try
        {
            crl = cf.generateCRL(new ByteArrayInputStream(data));
        }
        catch(CRLException ce)
        {
            try
            {
                cf = CertificateFactory.getInstance( "X.509", GetTelviliaProvider());
            }
            catch (Exception e)
            {
                throw new CRLException(e.getMessage());
            }
            
            // If the data reads as PEM text, it is passed on re-encoded through the platform
            // default charset in both directions; otherwise the original bytes are used.
            String cr = new String(data);            
            if (cr.indexOf("BEGIN X509 CRL") > -1) crl = cf.generateCRL(new ByteArrayInputStream(cr.getBytes()));
            else crl = cf.generateCRL(new ByteArrayInputStream(data));            
            
            if (crl == null) throw new CRLException("CRL decoding error");
        }        
        return crl;
    }

    public static CRL CRLFromStream(InputStream is) throws CRLException, CertificateException
    {
        // The whole stream is read into memory first, and the byte version decides the fallback.
        return CRLFromBytes(ToByteArray(is));
    }
    
    /**
     * Same mark and fallback scheme as CertificateFromStream. An empty collection from the first
     * attempt is returned as is; only the fallback result must be non-null and non-empty.
     */
    public static Collection CRLsFromInputStream(InputStream is) throws CRLException, CertificateException
    {       
        CertificateFactory cf = GetCertificateFactory();
        Collection crls  = null;
        if (!is.markSupported()) is = new BufferedInputStream(is);
        is.mark(Integer.MAX_VALUE);
        
        try
        {
            crls = cf.generateCRLs(is);            
        }
        catch (CRLException ce)
        {
            try
            {
                cf = CertificateFactory.getInstance("X.509", GetTelviliaProvider());
                is.reset();
            }
            catch (Exception e)
            {
                throw new CRLException(e.getMessage());
            }
            
            crls = cf.generateCRLs(is);            
            CollectionCheckNull(crls);            
        }
        
        return crls;
    }

    public static void CollectionCheckNull(Collection col) throws CRLException
    {        
        if (col == null) throw new CRLException("CRL decoding error: null collection");
        if (col.isEmpty()) throw new CRLException("CRL decoding error: empty collection");
    }

    public static String CertificateToString( X509Certificate pcert )    
    {
        // pcert must not be null. Its own toString is the fallback if re-decoding with the default
        // factory fails in any way.
        String certstr = pcert.toString();
        try
        {
            CertificateFactory cf = GetCertificateFactory();
            InputStream instream = new ByteArrayInputStream(pcert.getEncoded());
            Certificate cert = cf.generateCertificate(instream);
            certstr = cert.toString();
        }

        catch (Exception e)
        {
        }

        return certstr;
    }

    public static String CertificateDescription( X509Certificate cert )
    {
        // The serial number prints in decimal, as BigInteger's toString does, for example
        // "[X509Certificate: SerialNumber=12345, Subject=CN=A, Issuer=CN=B]".
        StringBuffer sb = new StringBuffer();
        sb.append("[X509Certificate: ");
        sb.append("SerialNumber=");
        sb.append(cert.getSerialNumber());
        sb.append(", ");
        sb.append("Subject=");
        sb.append( cert.getSubjectX500Principal().toString() );
        sb.append(", ");
        sb.append( "Issuer=" );
        sb.append( cert.getIssuerX500Principal().toString() );
        sb.append("]");
        return sb.toString();
    }

    // string form of the CRL as re-parsed by the default X.509 factory
    public static String CRLToString( X509CRL pcrl )
    {
        // Kept as the result if encoding or re-decoding throws, since any Exception is swallowed.
        String crlstr = pcrl.toString();

        try
        {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream bais = new ByteArrayInputStream(pcrl.getEncoded());
            CRL crl = cf.generateCRL(bais);
            crlstr = crl.toString();
        }
        catch(Exception e)
        {
        }

        return crlstr;
    }

    public static String CRLDescription( X509CRL crl )
    {
        StringBuffer sb = new StringBuffer();
        sb.append("[X509CRL: ");
        // The two dates are joined by a comma without a space. A CRL with no next update prints
        // "null" through FormatDate.
        sb.append(FormatDate(crl.getThisUpdate()));
        sb.append(",");
        sb.append(FormatDate(crl.getNextUpdate()));
        sb.append(", ");
        sb.append( crl.getIssuerX500Principal().toString() );
        sb.append("]");
        return sb.toString();
    }
    
    public static X509Certificate CloneCertificate( X509Certificate cert ) throws CertificateException, CertificateEncodingException
    {
        // The copy is a new decode of the DER encoding from the default X.509 factory, so it can
        // be a different implementation class than the original.
        return (X509Certificate)GetCertificateFactory().generateCertificate( new ByteArrayInputStream( cert.getEncoded() ) );
    }

    public static X509Certificate CloneCertificate( X509Certificate cert, Provider p ) throws CertificateException, CertificateEncodingException
    {
        return (X509Certificate)CertificateFactory.getInstance( "X.509", p ).generateCertificate( new ByteArrayInputStream( cert.getEncoded() ) );
    }

    public static X509Certificate CloneCertificate( X509Certificate cert, boolean clone, Provider p ) throws CertificateException, CertificateEncodingException
    {
        // With clone false the same object is returned, and p is ignored.
        if( !clone ) return cert;
        return CloneCertificate( cert, p );
    }

    public static X509CRL CloneCRL( X509CRL crl ) throws CertificateException, CRLException
    {
        return (X509CRL)GetCertificateFactory().generateCRL( new ByteArrayInputStream( crl.getEncoded() ) );
    }

    public static X509CRL CloneCRL( X509CRL crl, Provider p ) throws CertificateException, CRLException
    {
        return (X509CRL)CertificateFactory.getInstance( "X.509", p ).generateCRL( new ByteArrayInputStream( crl.getEncoded() ) );
    }    

    public static X509CRL CloneCRL( X509CRL crl, boolean clone, Provider p ) throws CertificateException, CRLException
    {
        if( !clone ) return crl;
        return CloneCRL( crl, p );
    }    

    public static CertStore CreateCertStore( Collection collection, boolean clone, Provider p ) throws CertificateException, CRLException, InvalidAlgorithmParameterException, NoSuchAlgorithmException
    {
       // Without cloning, the collection is passed as is, and no element type filtering takes
       // place.
       if( !clone )
       {
           return CertStore.getInstance( "Collection", new CollectionCertStoreParameters( collection ) );
       }
       
       Vector vc = new Vector();
       Object o;
       // Only X509Certificate and X509CRL elements are carried over; any other element is dropped.
       // clone is always true at this point, so each element is re-decoded with p.
       for( Iterator it=collection.iterator(); it.hasNext(); )
       {
           o = it.next();
           if( o instanceof X509Certificate )
           {
               vc.addElement( CloneCertificate( (X509Certificate)o, clone, p ) );
           }
           else if( o instanceof X509CRL )
           {
               vc.addElement( CloneCRL( (X509CRL)o, clone, p ) );
           }
       }
       return CertStore.getInstance( "Collection", new CollectionCertStoreParameters( vc ) );
    }

    public static OCSPResponse_ CloneOCSP( OCSPResponse_ ocsp ) throws OCSPEncodeException, OCSPDecodeException
    {
        // Round trip through the encoded form gives an independent object.
        byte[] ocspEnc = ocsp.getEncoded();
        return new OCSPResponse_( ocspEnc );
    }
    
    /**
    * check for certificate policies extensions
    *
    * @param cert 
    * @returns true: Certificate Policies extension found
    * @returns false: no Certificate Policies extension found
    * @throws NullPointerException attempt to de-reference a null X509Certificate object
    */   
    public static boolean ContainsCertificatePoliciesExtension(  X509Certificate cert )
    {
        boolean containsExtension = false;
        String searchedValue = null;
        ArrayList arrExt = null;
        Set exts = null;
        arrExt = new ArrayList();

        // getCriticalExtensionOIDs and getNonCriticalExtensionOIDs return null for a certificate
        // without extensions, hence the null checks.
        exts = cert.getCriticalExtensionOIDs();
            if( exts != null )
        {
                for( Iterator it=exts.iterator(); it.hasNext(); )
            {
                arrExt.add( (String)(it.next()) );
            }
        }

        exts = cert.getNonCriticalExtensionOIDs();
            if( exts != null )
        {
                for( Iterator it=exts.iterator(); it.hasNext(); )
            {
                arrExt.add( (String)(it.next()) );
            }
        }

        String strExt = null;
        searchedValue = "2.5.29.32"; // certificate policies

        for( Iterator it = arrExt.iterator();  it.hasNext(); )
        {
            strExt = (String)(it.next());
            // A prefix test, so any OID string starting with these characters counts as a match.
            if (strExt.startsWith(searchedValue))
            {
                containsExtension = true;
                break;
            }
        }

        return containsExtension;
    }

    /**
    * get certificate policies extensions data in SortedMap
    *
    * @param cert
    * @returns null: no Certificate Policies extension found
    */
    public static SortedMap GetCertificatePoliciesExtensionData(X509Certificate cert)
    {
        return GetCertificatePoliciesExtensionData(cert, (StringBuffer)null);
    }

    /**
    * get certificate policies extensions in SortedMap
    * @param cert   
    * @param debug  for debugging only
    * @returns null: the Certificate does not contain Certificate Polcies Extension
    */
    public static SortedMap GetCertificatePoliciesExtensionData(X509Certificate cert, StringBuffer debug)
    {
        // The extension check comes first so that a null result means the extension is absent.
        if(!ContainsCertificatePoliciesExtension(cert)) return null;

        return hu.telvilia.jce.provider.addendum.Util.GetCertificatePolicies(cert, null, debug);
    }

    public static Vector GetOIDsAndValuesFromX500Principal( X500Principal dirName )
    {
        // The name is passed in its RFC 2253 string form.
        return hu.telvilia.jce.provider.addendum.Util.GetOIDsAndValuesFromDirName( dirName.getName( "RFC2253" ) );
    }

    public static Provider GetTelviliaProvider() throws
        ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        // The provider is looked up by TELVILIA_CRYPTOPROVIDER_NAME, so that constant must equal
        // the name the provider class registers under. On first use the class is loaded by name
        // and added with Security.addProvider, which places it last in preference order. Lookups
        // without an explicit provider therefore still prefer the providers already installed.
        Provider p = null;
        if( Security.getProvider( TELVILIA_CRYPTOPROVIDER_NAME ) == null )
        {            
            // ClassNotFoundException, InstantiationException or IllegalAccessException from
            // loading the class reach the caller unchanged.
            p = (Provider) Class.forName( "hu.telvilia.jce.provider.TelviliaCryptoProvider" ).newInstance();
            Security.addProvider( p );
        }
        else
        {
            p = Security.getProvider( TELVILIA_CRYPTOPROVIDER_NAME );
        }
        return p;
    }    

    public static File CopyFile( File src, File dst ) throws IOException
    {        
        // Its result is ignored, because false also covers a directory that already exists.
        EnsureDirectoryCreation(dst);
        
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream( src ));
        try
        {
        // An existing dst is overwritten. The output is closed before the input, and each close is
        // in its own finally.
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream( dst ));
        try
        {
        byte[] buf = new byte[ BUFFER_SIZE ];
        
        int iReadBytesCounter;
        while ( ( iReadBytesCounter = bis.read( buf )) != -1 )
        {
            bos.write( buf, 0, iReadBytesCounter );
        }
        
        bos.flush();
        }
        finally
        {
            bos.close();
        }
        }
        finally
        {
            bis.close();
        }
        
        return dst;
    }
    
    /**
    * get CRL URIs from certificates's CRL Distribution Points Extension
    * @param cert
    * @param debug
    */
    public static String[] GetCRLDistributionPoints(X509Certificate cert, StringBuffer debug)
    {
        return hu.telvilia.jce.provider.addendum.Util.GetCRLDistributionPoints(cert, debug);        
    }
    
    public static Vector GetCRLDistributionPointsInVector(X509Certificate cert, StringBuffer debug)
    {
        return hu.telvilia.jce.provider.addendum.Util.GetCRLDistributionPointsInVector(cert, debug);
    }
    
    public static Hashtable GetAuthorityInformationAccess(X509Certificate cert, StringBuffer debug)
    {
        return hu.telvilia.jce.provider.addendum.Util.GetAuthorityInformationAccess(cert, debug);
    }
    
    public static String GetOCSPAccessLocation(X509Certificate cert, StringBuffer debug)
    {
        // The OID string is the lookup key in the table built by GetAuthorityInformationAccess.
        // The result is null when the table has no entry for it.
        String hashKey = "1.3.6.1.5.5.7.48.1"; // OCSP access method

        Hashtable accessData = GetAuthorityInformationAccess(cert, debug);
        
        String result = (String) accessData.get(hashKey);
        
        return result;
    }
    
    public static String GetCAIssuerAccessLocation(X509Certificate cert, StringBuffer debug)
    {
        String hashKey = "1.3.6.1.5.5.7.48.2"; // CA issuers access method

        Hashtable accessData = GetAuthorityInformationAccess(cert, debug);
                
        // Same table as GetOCSPAccessLocation, keyed by a different access method OID.
        String result = (String) accessData.get(hashKey);
        
        return result;        
    }

    public static String GetTSAAccessDescription(X509Certificate cert, StringBuffer debug)
    {
        String hashKey = "1.3.6.1.5.5.7.48.3"; // time stamping access method

        Hashtable accessData = GetAuthorityInformationAccess(cert, debug);
                
        // Same table again, keyed by the time-stamping access method OID.
        String result = (String) accessData.get(hashKey);
        
        return result;        
    }
    
    public static Hashtable GetSubjectInformationAccess(X509Certificate cert, StringBuffer debug)
    {
        return hu.telvilia.jce.provider.addendum.Util.GetSubjectInformationAccess(cert, debug);
    }
    
    public static String GetQcCompliance(X509Certificate cert)
    {
        return hu.telvilia.jce.provider.addendum.Util.GetQcCompliance(cert);
    }
    
    public static boolean ContainsQcCompliance(X509Certificate cert)
    {
        boolean result = false;

        // Any non-null value from GetQcCompliance counts as present.
        String dummy = GetQcCompliance(cert);

        if (dummy != null)
        {
            result = true;
        }

        return result;
    }

    /**
     * A NullPointerException, such as one from a null certificate, is turned into an
     * IllegalArgumentException when verifyType is 2 or 3. For example, 2 gives
     * "TimeStampVerifyException: null TS signing certificate". Any other verifyType rethrows the
     * original exception.
     */
    public static boolean ContainsQcCompliance( X509Certificate cert, int verifyType ) throws IllegalArgumentException, NullPointerException
    {
        boolean result = false;
        try
        {
            result = ContainsQcCompliance( cert );
        }
        catch( NullPointerException npe )
        {
            if( 2 == verifyType )
            {
                throw new IllegalArgumentException( "TimeStampVerifyException: null TS signing certificate" );
            }
            else if( 3 == verifyType )
            {
                throw new IllegalArgumentException( "OCSPVerifyException: null OCSP signing certificate" );
            }
            else
            {
                throw npe;
            }        
        }
        return result;
    }
    
    public static Vector GetQcLimitValue(X509Certificate cert)
    {        
        return hu.telvilia.jce.provider.addendum.Util.GetQcLimitValue(cert);
    }
    
    public static BigInteger GetQcRetentionPeriod(X509Certificate cert)
    {
        return hu.telvilia.jce.provider.addendum.Util.GetQcRetentionPeriod(cert);
    }
    
    public static String GetQcSSCD(X509Certificate cert)
    {
        return hu.telvilia.jce.provider.addendum.Util.GetQcSSCD(cert);
    }

    public static BigInteger GetCRLNumber( X509CRL crl )
    {
        return hu.telvilia.jce.provider.addendum.Util.GetCRLNumber( crl );
    }
    
    public static boolean CompareByteArrays( byte buf1[], byte buf2[] )
    {
        // The same reference, including both null, counts as equal. A single null or a length
        // mismatch gives false before any byte is compared.
        if (buf1 == buf2)
        {
            return true;
        }
        
        if (buf1 == null || buf2 == null || buf1.length != buf2.length)
        {
            return false;
        }
        
        for (int i = 0; i < buf1.length; i++)
        {
            if ( buf1[i] != buf2[i] )
            {
                return false;
            }
        }
        return true;
    }    
    
    /**
    * converts an InputStream to byte array
    *
    * @param is The InputStream to convert
    * @return byte array result, null on read error
    */
    public static byte[] ToByteArray(InputStream is)
    {
        // Reads to end of stream in 64 KiB chunks. On an IOException, whatever was read is
        // discarded and null is returned. The stream is left open.
        byte[] result = null;
        ByteArrayOutputStream buffer = null;
        try
        {
            int iBufferedBytesCounter = Util.BUFFER_SIZE;
            byte[] bufferedBytes = new byte[ iBufferedBytesCounter ];

            // reset buffer
            buffer = new ByteArrayOutputStream();
            int cReadBytes = 0;
            // With a 65536-byte buffer, read returns at least one byte or -1, so the loop always
            // makes progress.
            cReadBytes = is.read( bufferedBytes );

            while (cReadBytes != -1)
            {
                // only the bytes actually read are written
                buffer.write( bufferedBytes, 0, cReadBytes );
                cReadBytes = is.read( bufferedBytes );
            }
            result = buffer.toByteArray();
        }
        catch(IOException ie) {}
        return result;
    }
    
    public static String EncodeBase64( String user, String password )
    {
        String userpassbase64 = null;
        StringBuffer userpass = new StringBuffer();
        // StringBuffer.append writes a null user or password as the text "null". The pair is
        // joined as user:password before encoding.
        userpass.append( user );
        userpass.append( ":" );
        userpass.append( password );
        userpassbase64 = UTIL_.EncodeBase64 ( userpass.toString() );
        return userpassbase64;
    }

    public static void InitOrgApacheXml()
    {
        InputStream is = null;

        {            
            try
            {
                boolean configfound = false;
                Util u = new Util();
                is = u.getClass().getClassLoader().getResourceAsStream("resources/xmlsig_config.xml");
                // The application's own resources/xmlsig_config.xml takes priority; the library's
                // bundled config.xml is only looked up when that is missing.
                if (is != null)
                {
                    configfound = true;
                }
                else
                {
                    // falls back to the configuration bundled with the library
                    is = u.getClass().getClassLoader().getResourceAsStream("org/apache/xml/security/resource/config.xml");
                    if (is != null)
                    {
                        configfound = true;
                    }
                }
                // Reached with null when neither resource is found. Any Throwable from the reset
                // is swallowed, so a failure here is silent.
                XasResetter.reset(is);
            }
            catch (Throwable xe)
            {
            }
        }
    }             

    /**
     * Starts from 64 KiB and takes free heap divided by divisor when that is larger, capped at
     * maxBufferSizeLimit. For example, with 100 MiB free and divisor 2, the size is 52428800; with
     * 64 KiB free, it stays 65536. The result is always 65536..268435455. freeMemory is the
     * currently free part of the allocated heap, not the maximum.
     */
    private static int boundedBufferSize(int divisor)
    {
        int size = 0x10000;

        // The int cast fits, because Math.min has already capped the value at the int limit.
        divisor = (int) Math.min(Runtime.getRuntime().freeMemory() / divisor, maxBufferSizeLimit);
        if (divisor > 0x10000) size = divisor;

        if (size == 0) size = 6553;
        if (size > maxBufferSizeLimit) size = maxBufferSizeLimit;

        return size;
    }

    // tries ever smaller buffers until an allocation succeeds
    public static byte[] CreateMaxSizeBuffer()
    {
        byte data[] = null;
        boolean ok = false;

        try
        {
            // Catching Throwable includes OutOfMemoryError, so a failed allocation just moves on
            // to the next, smaller size.
            data = new byte[boundedBufferSize(2)];
            ok = true;
        }
        catch (Throwable x)
        {
        }

        if (!ok)
        {
            try
            {
                // Divisors 3 and then 4 give smaller sizes only when free heap divided by them is
                // still above 64 KiB.
                data = new byte[boundedBufferSize(3)];
                ok = true;
            }
            catch (Throwable x) { }
        }

        if (!ok)
        {
            try
            {
                data = new byte[boundedBufferSize(4)];
                ok = true;
            }
            catch (Throwable x) { }
        }
        
        if (!ok)
        {
            try
            {
                // Fixed fallbacks: 64 MiB, then 16, 4 and 1 MiB.
                data = new byte[67108864];
                ok = true;
            }
            catch (Throwable x)
            {
            }
        }

        if (!ok)
        {
            try
            {
                data = new byte[16777216];
                ok = true;
            }
            catch (Throwable x)
            {
            }
        }

        if (!ok)
        {
            try
            {
                data = new byte[4194304];
                ok = true;
            }
            catch (Throwable x)
            {
            }
        }

        if (!ok)
        {
            try
            {
                data = new byte[1048576];
                ok = true;
            }
            catch (Throwable x)
            {
            }
        }

        if (!ok)
        {
            // The final 64 KiB allocation is not guarded, so an OutOfMemoryError here reaches the
            // caller. A returned array is never shorter than 65536 bytes.
            data = new byte[65536];
            ok = true;
        }

        return data;
    }
        
    /**
     * Same fallback chain, starting from a quarter and then an eighth of free heap.
     */
    public static byte[] CreateMaxSizeBuffer4()
    {
        byte data[] = null;
        boolean ok = false;

        try
        {
            data = new byte[boundedBufferSize(4)];
            ok = true;
        }
        catch (Throwable x)
        {
        }

        if (!ok)
        {
            try
            {
                data = new byte[boundedBufferSize(8)];
                ok = true;
            }
            catch (Throwable x) { }
        }
        
        if (!ok) try { data = new byte[67108864]; ok = true; } catch (Throwable x) { }
        
        if (!ok) try { data = new byte[16777216]; ok = true; } catch (Throwable x) { }

        if (!ok) try { data = new byte[4194304]; ok = true; } catch (Throwable x) { }

        if (!ok) try { data = new byte[1048576]; ok = true; } catch (Throwable x) { }

        if (!ok) { data = new byte[65536]; ok = true; }

        return data;
    }
    
    /**
     * Starts from an eighth of free heap and then goes straight to the fixed sizes.
     */
    public static byte[] CreateMaxSizeBuffer8()
    {
        byte data[] = null;
        boolean ok = false;

        try
        {
            data = new byte[boundedBufferSize(8)];
            ok = true;
        }
        catch (Throwable x)
        {
        }

        if (!ok) try { data = new byte[67108864]; ok = true; } catch (Throwable x) { }

        if (!ok) try { data = new byte[16777216]; ok = true; } catch (Throwable x) { }

        if (!ok) try { data = new byte[4194304]; ok = true; } catch (Throwable x) { }

        if (!ok) try { data = new byte[1048576]; ok = true; } catch (Throwable x) { }

        if (!ok) { data = new byte[65536]; ok = true; }

        return data;
    }           
}
