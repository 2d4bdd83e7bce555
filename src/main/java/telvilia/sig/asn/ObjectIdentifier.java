package telvilia.sig.asn;

import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

/**
### telvilia.sig.asn.ObjectIdentifier
A specialization of an <strong>AsnObject</strong> implementing the ASN.1
OBJECT IDENTIFIER type.

*/
public class ObjectIdentifier extends AbstractPrimitiveObject {
  private long[] value = null;
  private long[] defaultValue = null;

  private static int twoOctetLimit = (int) Math.pow(128,2);
  private static int threeOctetLimit = (int) Math.pow(128,3);

  private static int[] octetLimits = {
	1, 128, twoOctetLimit, threeOctetLimit
  };


/**
### public ObjectIdentifier()
  Create an object with no identifier.
 */
  public ObjectIdentifier() {
    setType(OBJECT_IDENTIFIER);
  }


/**
### public ObjectIdentifier(String identifier)
  Create a named object.
  @param identifier the (print) name of the object.
 */
  public ObjectIdentifier(String identifier) {
    this();
    setIdentifier(identifier);
  }

  public boolean equals(Object obj) {
    long[] otherValue;

    if (obj == null) {
      return false;
    }

    if (!(obj instanceof ObjectIdentifier)) {
      return false;
    }

    long[] myValue = (long[]) getValue();
    otherValue = (long[]) ((ObjectIdentifier) obj).getValue();

    if (myValue == null) {
      return otherValue == null;
    }

    if (otherValue == null || myValue.length != otherValue.length) {
      return false;
    }

    for (int i=0; i < otherValue.length; i++) {
      if (myValue[i] != otherValue[i]) {
        return false;
      }
    }

    return true;
  }


/**
### protected void parseValue()
  Convert the BER-encoded value to a <strong>long[]</strong>.
 */
  protected void parseValue() {
    Vector v;
    byte[] contents;
    int i;

    if (decodeTag == null) {
      return;
    }

    if (value != null) {
      return;
    }

    contents = decodeTag.getEncodedContents();
    i = 0;
    v = new Vector();
    i = contents[0] / 40;
    v.addElement(new Integer(i));

    i = contents[0] % 40;
    v.addElement(new Integer(i));

    i = 1;

    while (i < contents.length) {
      int val = 0;
      int length = 1;

      if ((contents[i] & 0x80) != 0) {
        while (((contents[i + length] & 0x80)) != 0) {
          length++;
        }

        length++;
      }

      for (int j = 0; j < length; j++) {
        val += octetLimits[length - j - 1] * (contents[i + j] & 0x7f);
      }

      v.addElement(new Integer(val));
      i += length;
    }

    value = new long[v.size()];

    for (i = 0; i < v.size(); i++) {
      value[i] = ((Integer) v.elementAt(i)).longValue();
    }
  }


protected Class getCopyableClass() {
  return (objectIdentifierClass == null)
    ? (objectIdentifierClass =
       classForName("telvilia.sig.asn.ObjectIdentifier"))
    : objectIdentifierClass;
}


  public Object getDefaultValue() {
    return defaultValue;
  }


/**
### public Object getValue()

  Get the value of the object as a long[].
 */
  public Object getValue() {
    parseValue();
    return value;
  }


public int hashCode() {
  long[] value;

  if ((value = (long[]) getValue()) == null) {
    return super.hashCode();
  }

  long total = value.length;

  for (int i = 0; i < value.length; i++) {
    total += value[i];
  }

  return (int) total;
}


  public boolean isDefaultValue() {
    parseValue();

    if (value == null) {
      return true;
    }

    return Arrays.equals(value, defaultValue);
  }


protected byte[] encodeContents() {
  Vector v = new Vector();
  byte[] buffer = new byte[1];
  int total = 1;

  buffer[0] = (byte) (value[0] * 40 + value[1]);
  v.addElement(buffer);

  for (int i = 2; i < value.length; i++) {
    int val = (int) value[i];
    int len = 1;

    if ((val / octetLimits[3]) > 0) {
      len = 4;
    } else if ((val / octetLimits[2]) > 0) {
      len = 3;
    } else if ((val / octetLimits[1]) > 0) {
      len = 2;
    }

    buffer = new byte[len];

    for (int j = 0; j < len; j++) {
      int x = len - j - 1;
      buffer[j] = (byte) (val / octetLimits[x]);
      val -= buffer[j] * octetLimits[x];
      if (j < (len - 1)) buffer[j] |= 0x80;
    }

    v.addElement(buffer);
    total += len;
  }

  buffer = new byte[total];
  int offset = 0;
      
  for (int x = 0; x < v.size(); x++) {
    byte[] bufx = (byte[]) v.elementAt(x);
    System.arraycopy(bufx,0,buffer,offset,bufx.length);
    offset += bufx.length;
  }

  return buffer;
}


/**
### public long[] makeValue(String string)
  Make an OID value from (a string representation of) an array of long
  numbers. The format is a series of numbers, separated by
  periods.
  @param string an encoded array of long numbers.
  @return an object identifier constructed from 'string'.
 */
  public long[] makeValue(String string) {
    Vector v = new Vector();
    StringTokenizer stringtokenizer = new StringTokenizer(string, ".", false);

    while (stringtokenizer.hasMoreElements()) {
      v.addElement(new Long(stringtokenizer.nextToken()));
    }

    long[] valuex = new long[v.size()];

    for (int i = 0; i < v.size(); i++) {
      valuex[i] = ((Long) v.elementAt(i)).longValue();
    }

    return valuex;
  }


/**
### public void setDefaultValue(Object defaultValue)
  Set the default value of the object. Comparison to the
  default occurs based on the stored numeric value, not the
  text input form.
  @param defaultValue the default value
 */
  public void setDefaultValue(Object defaultValue) {
    this.defaultValue = (long[]) defaultValue;
  }


/**
### public void setValue(ObjectIdentifier append)
  Set the value to that of another object.
  @param append the other object.
 */
  public void setValue(ObjectIdentifier append) {
    setValue((long[]) append.getValue());
  }


/**
### public void setValue(ObjectIdentifier append, String format)
  Set the value to that of another object followed by the numbers
  of a dotted string.
  @param append the other object.
 */
  public void setValue(ObjectIdentifier append, String format) {
    setValue((long[]) arraycat((long[]) append.getValue(), makeValue(format)));
  }


/**
### public void setValue(Object value)
  Set the value of the object.
  @param value the new value.
 */
  public void setValue(Object value) {
    this.value = (long[]) value;
  }


/**
### public void setValue(String value)
  Set the value of the object from a string of numbers separated
  by periods.
  @param value the new value.
 */
  public void setValue(String value) {
    setValue(makeValue(value));
  }


public String toString() {
  getValue();  // make sure buffer is decoded.
  if (value != null) {
    StringBuffer s = new StringBuffer();
    s.append(value[0]);

    for (int i = 1; i < value.length; i++) {
      s.append('.');
      s.append(value[i]);
    }

    return s.toString();
  }

  return null;
}

  static Class objectIdentifierClass;

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
