package telvilia.sig.der;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;

/**
 * X.501 Name ::= SEQUENCE OF RelativeDistinguishedName, each RDN a SET holding one
 * SEQUENCE { type OBJECT IDENTIFIER, value }.
 * Built from text such as "CN=Test, O=Org, C=HU": the text lists the most specific part first, so
 * the RDNs are encoded in reverse order (C, O, CN). Keys are the usual short names or a dotted
 * OID; values are written as PrintableString when they fit it, else UTF8String, and e-mail
 * addresses as IA5String.
 */
public class DERX509Name implements DEREncodable2
{
  private static final Hashtable OIDS = new Hashtable();

  static
  {
    OIDS.put("C", "2.5.4.6");
    OIDS.put("O", "2.5.4.10");
    OIDS.put("OU", "2.5.4.11");
    OIDS.put("T", "2.5.4.12");
    OIDS.put("TITLE", "2.5.4.12");
    OIDS.put("CN", "2.5.4.3");
    OIDS.put("SN", "2.5.4.4");
    OIDS.put("SURNAME", "2.5.4.4");
    OIDS.put("SERIALNUMBER", "2.5.4.5");
    OIDS.put("STREET", "2.5.4.9");
    OIDS.put("L", "2.5.4.7");
    OIDS.put("ST", "2.5.4.8");
    OIDS.put("GIVENNAME", "2.5.4.42");
    OIDS.put("E", "1.2.840.113549.1.9.1");
    OIDS.put("EMAILADDRESS", "1.2.840.113549.1.9.1");
    OIDS.put("DC", "0.9.2342.19200300.100.1.25");
    OIDS.put("UID", "0.9.2342.19200300.100.1.1");
  }

  private DERSequence2 name;

  public static DERX509Name getInstance(Object obj)
  {
    if (obj instanceof DERX509Name)
    {
      return (DERX509Name)obj;
    }
    if (obj instanceof DERSequence2)
    {
      return new DERX509Name((DERSequence2)obj);
    }

    throw new IllegalArgumentException("Invalid X509 name: " + obj);
  }

  public DERX509Name(DERSequence2 name)
  {
    this.name = name;
  }

  public DERX509Name(String dirName)
  {
    Vector parts = split(dirName);
    name = new DERSequence2();
    for (int i = parts.size() - 1; i >= 0; i--)
    {
      String part = (String)parts.elementAt(i);
      int eq = part.indexOf('=');
      if (eq <= 0)
      {
        throw new IllegalArgumentException("badly formatted directory string: " + dirName);
      }
      String key = part.substring(0, eq).trim();
      String value = part.substring(eq + 1).trim();
      String oid = (String)OIDS.get(key.toUpperCase());
      if (oid == null)
      {
        String k = key.toUpperCase().startsWith("OID.") ? key.substring(4) : key;
        if (!k.matches("[0-9]+(\\.[0-9]+)+"))
        {
          throw new IllegalArgumentException("Unknown object id - " + key + " - passed to distinguished name");
        }
        oid = k;
      }

      DERSequence2 typeAndValue = new DERSequence2();
      typeAndValue.addObject(new DERTag(oid));
      typeAndValue.addObject(stringValue(oid, value));
      name.addObject(new DERSet2(typeAndValue));
    }
  }

  /**
   * Splits at the commas that are not escaped with a backslash or inside quotes, and removes the
   * escapes.
   */
  private static Vector split(String dirName)
  {
    Vector parts = new Vector();
    StringBuffer current = new StringBuffer();
    boolean quoted = false;
    for (int i = 0; i < dirName.length(); i++)
    {
      char c = dirName.charAt(i);
      if (c == '\\' && i + 1 < dirName.length())
      {
        current.append(dirName.charAt(++i));
      }
      else if (c == '"')
      {
        quoted = !quoted;
      }
      else if ((c == ',' || c == ';') && !quoted)
      {
        parts.addElement(current.toString());
        current = new StringBuffer();
      }
      else
      {
        current.append(c);
      }
    }
    if (current.toString().trim().length() > 0)
    {
      parts.addElement(current.toString());
    }
    return parts;
  }

  private static DERName stringValue(String oid, String value)
  {
    if (oid.equals("1.2.840.113549.1.9.1") || oid.equals("0.9.2342.19200300.100.1.25"))
    {
      return new DERIA5String(value);
    }
    if (value.matches("[A-Za-z0-9 '()+,\\-./:=?]*"))
    {
      return new DERName(0x13, value.getBytes(StandardCharsets.US_ASCII));
    }
    return new DERName(0x0c, value.getBytes(StandardCharsets.UTF_8));
  }

  public DERName toDERName()
  {
    return name;
  }

  public DERName toDERObject()
  {
    return name;
  }
}
