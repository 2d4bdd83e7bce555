package telvilia.tsa.util;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.tsa.asn.x509.X509Crl;
import telvilia.tsa.asn.x509.X509Certificate2;
import telvilia.tsa.init.TSAModel;

/**
 * Collection of miscellaneous utility methods for the TSA project.
 */

public class UTIL
{
  static Log LOGGER = LogFactory.getLog("telvilia.tsa.util.UTIL");

  /**
   * ISO-8859-1 characterset name.
   */
  public static final String     ENCODING_ISO_8859_1 = "ISO-8859-1";
  
  /**
   * Cached CertificateFactory instance for creating X509Certificate instances.
   */
  private static CertificateFactory certificateFactory;
  
  /**
   * Runs once when the class loads. If creation fails, only a fatal log is written and
   * certificateFactory stays null, so every later certificate or CRL conversion fails.
   */
  static 
  {
    try 
    {
      certificateFactory = null;

      // A null or empty provider name selects the default provider lookup for "X.509".
      if (!Empty(TSAModel.CERTIFICATE_FACTORY_PROVIDER))
      {
        // Use provider packages that has been registred with the Security Provider
        certificateFactory = CertificateFactory.getInstance("X.509", TSAModel.CERTIFICATE_FACTORY_PROVIDER);
      }
      else
      {
        // Assume the correct provider is allready configured 
        certificateFactory = CertificateFactory.getInstance("X.509");
      }
    } 
    catch (Exception ex) 
    {
      LOGGER.fatal("Unable to create CertificateFactory", ex);
    }
  }


  /**
   * returns a new array of the same component type that has 'len' number of items.
   * Elements are copied from 'array' up to the smaller of both lengths;
   * remaining slots are null.
   */
  public static Object[] ResizeArray(Object[] array, int len)
  {
    // The new array has the runtime component type of the argument, so callers can cast the result
    // back, e.g. String[] stays String[].
    Object[] newArray = (Object[]) Array.newInstance(array.getClass().getComponentType(), len);

    // Math.min lets the same call grow or shrink, e.g. length 3 to 5 leaves two trailing nulls and
    // length 3 to 2 drops the last element. A negative len throws NegativeArraySizeException.
    System.arraycopy(array, 0, newArray, 0, Math.min(len, array.length));

    return newArray;
  }

  /**
   * creates byte[] with length len.  If byte[] array is shorter than len then it is 
   * padded with zeroes.  If longer than len then it is truncated.
   * @param array The array of elements
   * @param len The length in bytes of the new array
   * @return byte array of length len 
   */
  public static byte[] ResizeArray(byte[] array, int len)
  {
    // Java zero-fills new byte arrays, which is what gives the padding when growing.
    byte[] newArray = new byte[len];

    System.arraycopy(array, 0, newArray, 0, Math.min(len, array.length));

    return newArray;
  }

  /**
   * Reads bytes from <i>inputStream</i> to make up the contens of <i>buffer</i>.
   * There must be as much data available form the inputStream as length of the buffer.
   */
  public static void FillArray(byte[] buffer, InputStream inputStream) throws IOException
  {
    int offset = 0;
    int read = 0;
    // read may return fewer bytes than asked, so the loop keeps going until the buffer is full,
    // e.g. 10 bytes arriving as 4 then 6. An empty buffer returns without reading.
    int toRead = buffer.length;
    while (toRead > 0)
    {
      read = inputStream.read(buffer, offset, toRead);
      // The stream ended before the buffer was full. Bytes already read stay in the buffer.
      if (read < 0)
      {
        throw new EOFException();
      }
      offset += read;
      toRead -= read;
    }
  }

  /**
   * Compares byte array <i>b1</i> with <i>b2</i>.
   * If array lengths and contents are equal true is returned else false.
   */
  public static boolean EqualsBlock(byte[] b1, byte[] b2)
  {
    // Checking the lengths first keeps the ranged compare inside both arrays.
    if (b1.length != b2.length)
    {
      return false;
    }
    return EqualsBlock(b1, 0, b2, 0, b1.length);
  }

  /**
   * Compares <i>len</i> bytes in byte array <i>b1</i> at offset <i>offset1</i>
   * with <i>len</i> bytes in byte array <i>b2</i> at offset <i>offset2</i>.
   */
  public static boolean EqualsBlock(byte[] b1, int offset1, byte[] b2, int offset2, int len)
  {
    // The ranges are not checked; one that runs past either array throws
    // ArrayIndexOutOfBoundsException. A len of 0 returns true.
    for (int i = 0; i < len; i++)
    {
      if (b1[offset1 + i] != b2[offset2 + i])
      {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Calculates a hash code from the given data.
   */
  public static int CalculateHashCode(byte[] data) 
  {
    int code = 0;
    for (int i = 0; i < data.length; i++) 
    {
      // Bytes are signed and weighted by their index, so byte 0 never counts. Example: {1,2,3}
      // gives 0+2+6 = 8. Overflow wraps silently.
      code += data[i] * i;
    }
    return code;
  }
  
  /**
   * Decodes byte array into a ASCII String.
   * Non-ASCII bytes in the array will be interpreted as characters too,
   * but their value is undefined.
   */
  public static String ToASCIIString(byte[] data)
  {
    return ToASCIIString(data, 0, data.length);
  }
  
  /**
   * Decodes byte array into a ASCII String.
   * Non-ASCII bytes in the array will be interpreted as characters too,
   * but their value is undefined.
   * 
   * @param data the bytes to be decoded
   * @param offset the index of the first byte to decode
   * @param count the nuber of bytes to decode
   */
  public static String ToASCIIString( byte[] data, int offset, int count)
  {
    try 
    {
      // ISO-8859-1 maps each byte to the char with the same value 0..255, so the String length
      // equals count.
      return new String(data, offset, count, ENCODING_ISO_8859_1);
    } 
    catch (UnsupportedEncodingException ex) 
    {
      // All JVM's must support this encoding
      StringBuffer buf = new StringBuffer();
      buf.append("ASCII (");
      buf.append(ENCODING_ISO_8859_1);
      buf.append(") encoding is not supported ?! ");
      buf.append(ex.toString());
      throw new RuntimeException(buf.toString());
    }
  }
  
  /**
   * Encodes the passed string into a ISO-8859-1 byte array.
   * 
   * @param data the String to encode
   * @return the bytes of the specified String in ISO-8859-1 encoding
   */
  public static byte[] ToASCIIBytes(String data) 
  {
    try 
    {
      // Chars above 0xFF cannot be encoded and are replaced by the charset's replacement byte.
      // Output length equals data.length().
      return data.getBytes(ENCODING_ISO_8859_1);
    } 
    catch (UnsupportedEncodingException ex) 
    {
      // All JVM's must support this encoding
      StringBuffer buf = new StringBuffer();
      buf.append("ASCII (");
      buf.append(ENCODING_ISO_8859_1);
      buf.append(") encoding is not supported ?! ");
      buf.append(ex.toString());
      throw new RuntimeException(buf.toString());
    }
  }

  /**
   * Nibbles from the array are converted to SeperatedHexCharacters using <i>sep</i> to separate the characters.<br>
   * This corresponds to ToString(data, 0, data.length, sep)
   */
  public static String ToString(byte[] data, String sep)
  {
    return ToString(data, 0, data.length, sep);
  }

  /**
   * Nibbles from the array are converted to SeperatedHexCharacters using ':' to separate the characters.<br>
   * This corresponds to ToString(data, 0, data.length, ":")
   */
  public static String ToString(byte[] data)
  {
    return ToString(data, 0, data.length);
  }

  /**
   * Nibbles from the array are converted to SeperatedHexCharacters using ':' to separate the characters.<br>
   * This corresponds to ToString(data, offset, count, ":")
   */
  public static String ToString(byte[] data, int offset, int count)
  {
    return ToString(data, offset, count, ":");
  }

  /**
   * Bytes are converted to HexCharacters using <i>sep</i> to separate the bytes.
   */
  public static String ToString(byte[] data, int offset, int count, String sep)
  {
    // Only this exact null/-1/1 combination returns null. Any other null data throws
    // NullPointerException on the next line.
    if (data == null && offset == -1 && count == 1)
    {
      return null;
    }

    // count is clipped to the bytes left after offset, e.g. length 4, offset 2, count 5 gives 2
    // bytes, "0A:0B".
    if (data.length < offset + count)
    {
      count = data.length - offset;
    }
    // The capacity ignores separators and only sets the initial size.
    StringBuffer res = new StringBuffer(2 * count);
    // The separator goes only between bytes, never leading or trailing.
    boolean first = true;
    for (int i = 0; i < count; i++)
    {
      if (first)
      {
        first = false;
      }
      else
      {
        res.append(sep);
      }
      res.append(ToString(data[offset + i]));
    }
    return res.toString();
  }

  /**
   * Converts a byte to a 2-character HexNumber.
   * E.g. 117->"75", 27->"1B"
   */
  public static String ToString(byte number)
  {
    StringBuffer ret = new StringBuffer(2);
    // Masking before the shift keeps a negative byte's sign bits out, e.g. (byte)0xF5 gives 15,
    // which prints as 'F'.
    int nibble = (number & 0xF0) >> 4;
    // 0x30 is '0' and 0x41 is 'A', so output is uppercase. 27 gives nibbles 1 and 11, which print
    // as "1B".
    ret.append(new Character((char) (nibble <= 9 ? 0x30 + nibble : 0x41 + nibble - 10)));
    nibble = number & 0xF;
    ret.append(new Character((char) (nibble <= 9 ? 0x30 + nibble : 0x41 + nibble - 10)));
    return ret.toString();
  }

  /**
   * Write <i>data</i> to a file named <i>filename</i>.
   */
  public static void SaveToFile(byte[] data, String filename) throws IOException
  {
    File outputFile = new File(filename);
    // Creates the file or truncates an existing one.
    FileOutputStream outputStream = new FileOutputStream(outputFile);

    try
    {
      outputStream.write(data);
    }
    finally
    {
      outputStream.close();
    }
  }

  /**
   * <i>data</i> is expected to be a String containing only "1" and "0".
   * Example "001001" into 
   * {false, false, true, false, false, true}
   */
  public static boolean[] ToBooleanArray(String data)
  {
    boolean[] result = new boolean[data.length()];
    for (int i = 0; i < result.length; i++)
    {
      // Any char other than '1' becomes false.
      result[i] = data.charAt(i) == '1';
    }
    return result;
  }

  /**
   * <i>data</i> that is passed is returned as a String of "10" (ON and OFF)
   * {false, false, true, false, false, true}
   * into, "001001"
   */
  public static String FromBooleanArray(boolean[] data)
  {
    StringBuffer res = new StringBuffer();
    for (int i = 0; i < data.length; i++)
    {
      if (data[i])
      {
        res.append('1');
      }
      else
      {
        res.append('0');
      }
    }
    return res.toString();
  }

  /**
   * Returns vector that contains elements from array. Generated vector must
   * not be used to add new elements, its size allways equals to size of the <i>array</i>.
   *
   * @param array array that containes all elements to return in vector, can not be null
   */
  public static Vector GetVector(Object[] array)
  {
    return new ArrayVector(array);
  }

  /**
   * returns array of objects with contents from <i>v</i> one-dimensional array with
   * Class cls as base class.
   * Example: elements contents from vector <i>v</i> will be copied into array with base class <i>cls</i>
   * to create <i>arr</i>. Compile will be correct for: <pre><code>
   *    Object[] arr = ToArray(v, Object.class); </code></pre>
   * Compiler will fail:<pre><code>
   *    String[] arr = ToArray(v, String.class); </code></pre>
   * but runtime exception will be generated for above if <i>v</i> has any elements which are not Strings:
   * <pre><code>
   *    ArrayStoreException </code></pre>
   * Most flexible way to do this:
   * <pre><code>
   *    Object[] arr = ToArray(v, Object.class); </code></pre>
   * Following lines:
   * <pre><code>
   *    String[] arr = new String[v.size()];
   *    v.copyInto(arr); </code></pre>
   * corresponds to:
   * <pre><code>
   *    String[] arr = (String[]) ToArray(v, String.class); </code></pre>
   *
   * @see #ToArray(Vector)
   */
  public static Object[] ToArray(Vector v, Class cls)
  {
    // A primitive cls makes the cast fail with ClassCastException. copyInto throws
    // ArrayStoreException for an element not assignable to cls.
    Object[] arr = (Object[]) Array.newInstance(cls, v.size());
    v.copyInto(arr);
    return arr;
  }

  /**
   * This is the same as calling ToArray(v, Object.class) with
   * better performance.
   *
   * @see #ToArray(Vector, Class)
   */
  public static Object[] ToArray(Vector v)
  {
    Object[] array = new Object[v.size()];
    v.copyInto(array);
    return array;
  }

  /**
   *
   * Reads to the end of file and returns the content to a byte array.
   */
  public static byte[] ReadFile(String filename) throws IOException
  {
    File f = new File(filename);
    byte[] data = new byte[(int) f.length()];

    FileInputStream fis = new FileInputStream(f);
    try
    {
      fis.read(data);
    }
    finally
    {
      fis.close();
    }

    return data;
  }

  /**
   * Returns true if the string is null or has zero length.
   */
  public static boolean Empty(String value)
  {
    // Null is checked before length() so a null never dereferences.
    if (value == null)
    {
      return true;
    }
    
    if (value.length() == 0)
    {
      return true;
    }
    
    return false;
  }

  /**
   * Creates an X509Certificate from an ASN1 certificate holder.
   */
  public static X509Certificate X509CertificateFrom(X509Certificate2 holder) throws NoSuchAlgorithmException
  {
    X509Certificate result = null;
    try 
    {
      // Any failure, including a null holder, a null factory or a parse error, becomes
      // NoSuchAlgorithmException. Only the message is kept.
      byte[] bytes = holder.getEncoded();

      ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);

      // generate the certificate
      result = (X509Certificate) certificateFactory.generateCertificate(inputStream);
    } 
    catch (Throwable ex) 
    {
      throw new NoSuchAlgorithmException(ex.getMessage());
    }
    return result;
  }

  /**
   * Readable presentation of a X509 certificate.
   * Uses the configured certificate factory.
   */
  public static String CertificateToString(X509Certificate2 holder, boolean verbose) 
  {
    StringBuffer output = new StringBuffer();
    try 
    {
      byte[] bytes = holder.getEncoded();

      ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
    
      // generate the certificate
      X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(inputStream);
      
      if (!verbose)
      {
        // Need a nice (compact) display
        output.append(cert.getType()); 
        output.append(" "); 
        output.append(cert.getVersion()); 
        output.append(" "); 
        output.append(cert.getSigAlgName()); 
        output.append("\n"); 
        output.append("Subject:      "); 
        output.append(cert.getSubjectDN()); 
        output.append("\n"); 
        output.append("Issuer:       "); 
        output.append(cert.getIssuerDN()); 
        output.append("\n"); 
        output.append("SerialNumber: "); 
        output.append(cert.getSerialNumber()); 
        output.append("\n"); 
        output.append("Validity:     "); 
        output.append(cert.getNotBefore()); 
        output.append(" - "); 
        output.append(cert.getNotAfter());             
      }
      else
      {
        // Display full dump (when verbose is true)
        output.append(cert);        
      }
    } 
    catch (Throwable t) 
    { 
      // Parsing failed: fall back to the holder's own debug string
      output.append(holder.toDebugString(verbose));
    }
    
    return output.toString();
  }

  /**
   * Readable presentation of a X509 certificate revocation list (CRL).
   * Uses the configured certificate factory.
   */
  public static String CRLToString(X509Crl holder, boolean verbose) 
  {
    StringBuffer output = new StringBuffer();
    try 
    {
      byte[] bytes = holder.getEncoded();

      ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
    
      // A factory without CRL support, or bytes that are not a CRL, end in the catch below.
      X509CRL crl = (X509CRL)certificateFactory.generateCRL(inputStream);  

      if (!verbose)
      {
        // Need a nice (compact) display
        output.append(crl.getType()); 
        output.append(" "); 
        output.append(crl.getVersion()); 
        output.append(" "); 
        output.append(crl.getSigAlgName()); 
        output.append("\n"); 

        output.append("\n"); 
        output.append("Issuer:       "); 
        output.append(crl.getIssuerDN()); 
        output.append("\n"); 
        output.append("ThisUpdate:   "); 
        output.append(crl.getThisUpdate()); 
        output.append("\n"); 
        output.append("NextUpdate:    "); 
        output.append(crl.getNextUpdate());
      }
      else
      {
        // Display full dump (when verbose is true)
        output.append(crl);        
      }
    } 
    catch (Throwable t) 
    { 
      // Parsing failed: fall back to the holder's own debug string
      output.append(holder.toDebugString(verbose));
    }
    
    return output.toString();
  }

  /**
   * Display what providers are installed with the security package
   */
  public static String ProvidersInfo()
 {
   StringBuffer buf = new StringBuffer();
   try
   {
     buf.append("\r\n");
     buf.append("                                   <<<>>>");
     buf.append("\r\n");
     
     // Display version JVM information
     Properties props = System.getProperties();
     buf.append("Java ");
     buf.append(props.get("java.version"));
     try 
     {                               
       // The cast comes before any append, so a non-String value skips the whole runtime/vendor
       // part.
       String rt = (String)props.get("java.runtime.version");  
       buf.append(" (");
       buf.append(rt);
       buf.append(")");
       buf.append(" ");
       buf.append(props.get("java.vendor"));
     } 
     catch (Exception ex) {}
     buf.append("\r\n");    
     
     buf.append("                                   <<<>>>");
     buf.append("\r\n");
   }
   catch (Exception ex) {}
   // Each section has its own try, so a failure in one still returns the others.
   try
   {
     // All installed security providers
     StringBuffer head = new StringBuffer();
     Provider[] provs  = Security.getProviders();
     int        length = provs.length;
     
     for (int i = 0; i < length; i++)
     {
       // head is reused and cleared on each pass.
       head.setLength(0);
       head.append("  ");
       // Providers are numbered from 1 in the order getProviders returns them, which is preference
       // order.
       head.append(i + 1);
       head.append(": ");
       head.append(provs[i].getName());
       head.append(",");
       head.append(provs[i].getVersion());
       head.append("  (");
       head.append(provs[i].getInfo());
       head.append(")");
       head.append("\r\n");
       buf.append(head);
     }
   }
   catch (Exception ex) {}
   buf.append("                                   <<<>>>");
   buf.append("\r\n");
   
   return buf.toString();
 }

  /**
   * Init Cause exception.
   * <p>
   * <b>initCause</b> is invoked through reflection as
   * <code>target.initCause(cause)</code>.
   * </p>
   * 
   * If unsuccessful, then the messages of both exceptions are written to System.out
   * and their stack traces to System.err.
   */
  public static void InitCause(Throwable thrw, Throwable bythrw)
  {
    try 
    {
      Class cls = thrw.getClass();
      // getClassLoader returns null for bootstrap classes such as java.lang exceptions; then
      // Throwable.class is used directly.
      ClassLoader ldr = cls.getClassLoader();
      Class[] prms = new Class[] {ldr == null ? Throwable.class : ldr.loadClass("java.lang.Throwable")};      
      Object[] args = new Object[] {bythrw};      
      // If a cause is already set, initCause throws. That arrives wrapped in
      // InvocationTargetException and also takes the fallback.
      cls.getMethod("initCause", prms).invoke(thrw, args);      
    } 
    catch (Exception ex) 
    {
      try
      { 
        // Messages go to System.out, but printStackTrace writes to System.err.
        System.out.println(thrw.getClass().getName() + ": " + thrw.getMessage());
        thrw.printStackTrace();
        System.out.println("\nCaused by: ");
        System.out.println(bythrw.getClass().getName() + ": " + bythrw.getMessage());        
        bythrw.printStackTrace();
      }
      catch (Exception e) 
      {
      }
    }
  }

}
