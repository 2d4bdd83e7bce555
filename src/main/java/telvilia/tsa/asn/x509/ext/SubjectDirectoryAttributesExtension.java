/*
 * Holds an array of Attribute values for the SubjectDirectoryAttributes extension and requires it
 * to be non-empty on both decode and encode. init decodes the ASN.1 value into an Attribute array,
 * using a Class object resolved by name on first use and cached statically, then rejects an empty
 * result. toAsn1Object refuses a null or empty array before encoding. getAttribute looks up an
 * entry by its type with a linear search.
 */
package telvilia.tsa.asn.x509.ext;

import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.common.Attribute;
import telvilia.tsa.asn.x509.V3Extension;
import telvilia.tsa.asn.x509.X509Exception;

/**
 * The SubjectDirectoryAttributes certificate extension.
 *
 */
public class SubjectDirectoryAttributesExtension extends V3Extension {

  public static final Asn1ObjectIdentifier subjectDirectoryAttributesOid =
      new Asn1ObjectIdentifier("2.5.29.9", "SubjectDirectoryAttributes");
  /**
   * Filled on the first init call and shared by all instances afterwards.
   */
  static Class attributeClass = null;
  /**
   * The constructor and setAttributes accept null or empty arrays; toAsn1Object rejects them
   * later, and toString requires non-null.
   */
  Attribute[] attributes;

  public SubjectDirectoryAttributesExtension() {
  }

  public SubjectDirectoryAttributesExtension(Attribute[] attributes) {
    this.attributes = attributes;
  }

  public void init(Asn1Type obj) throws X509Exception {
    try {
      this.attributes = (Attribute[])
          Asn1Tag.decodeArray(obj,
                         attributeClass == null ? (attributeClass =
          classForName("telvilia.tsa.asn.common.Attribute")) :
                    attributeClass);
    }
    catch (CodingException ex) {
      // Only CodingException is converted here; other exceptions from decoding or the cast pass
      // through unchanged.
      throw new X509Exception(ex.getMessage());
    }
    // A value that decodes to zero attributes is rejected, but the empty array has already been
    // stored in the field by then.
    if (this.attributes == null || this.attributes.length == 0) {
      throw new X509Exception(
          "Invalid SubjectDirectoryAttributes: - no attributes");
    }
  }

  public void setAttributes(Attribute[] attributes) {
    this.attributes = attributes;
  }

  public Attribute[] getAttributes() {
    return attributes;
  }

  /**
   * Returns the first attribute whose type equals oid, or null when none matches or no array is
   * set; a later duplicate of the same type is never returned.
   */
  public Attribute getAttribute(final Asn1ObjectIdentifier oid) {
    if (attributes == null) {
      return null;
    }
    for (int i = 0; i < attributes.length; i++) {
      if (attributes[i].getType().equals(oid)) {
        return attributes[i];
      }
    }
    return null;
  }

  public int hashCode() {
    return subjectDirectoryAttributesOid.hashCode();
  }

  public Asn1ObjectIdentifier getOID() {
    return subjectDirectoryAttributesOid;
  }

  public Asn1Type toAsn1Object() throws X509Exception {
    // Checked before encoding, so an empty attribute SEQUENCE is never produced.
    if (attributes == null || attributes.length == 0) {
      throw new X509Exception(
          "Unable to create SubjectDirectoryAttributes extension without attributes");
    }
    try {
      return Asn1Tag.encodeArray(attributes);
    }
    catch (CodingException ex) {
      throw new X509Exception(ex.toString());
    }
  }

  /**
   * Requires a non-null attributes array. Each attribute's text ends in a newline; the last one
   * is dropped.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();

    for (int i = 0; i < attributes.length; i++) {
      buf.append(attributes[i]);
    }

    if (buf.length() > 0) {
      buf.setLength(buf.length() - 1);
    }

    return buf.toString();
  }

  /**
   * Makes a missing class an unchecked NoClassDefFoundError, which init's CodingException handler
   * does not catch.
   */
  static Class classForName(final String s) {
    try {
      return Class.forName(s);
    }
    catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  private SubjectDirectoryAttributesExtension(RuntimePermission permission) {
  }

  private static String className(String permissionName) {
    // Builds an instance through the private constructor, which ignores its argument, just to read
    // the class name.
    return new SubjectDirectoryAttributesExtension(new RuntimePermission(permissionName)).getClass().getName();
  }

  /** Returns the fully qualified name of this class. */
  public static String ToString() {
    return className("-");
  }
}
