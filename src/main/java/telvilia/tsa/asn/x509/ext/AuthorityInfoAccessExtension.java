/*
 * Holds an ordered list of AccessDescription values and converts it to and from ASN.1 for a
 * certificate extension. Descriptions enter through the one-argument constructor or
 * addDescription, or through init, which replaces the list with the decoded elements. toAsn1Object
 * hands the whole Vector to Asn1Tag.encodeVector. The AccessDescription Class object used for
 * decoding is looked up by name on first use and cached in a static field that every instance
 * shares.
 */
package telvilia.tsa.asn.x509.ext;

import java.util.Enumeration;
import java.util.Vector;

import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.common.AccessDescription;
import telvilia.tsa.asn.x509.V3Extension;
import telvilia.tsa.asn.x509.X509Exception;

/**
 * The Authority Information Access certificate extension.
 *
 */
public class AuthorityInfoAccessExtension extends V3Extension {
  /**
   * Stays null until the first init call resolves and stores it, after which later decodes reuse
   * it.
   */
  static Class accessDescriptionClass = null;
  /**
   * Insertion order is kept, so encoding and toString emit descriptions in the order they were
   * added or decoded.
   */
  private Vector descriptions;

  public AuthorityInfoAccessExtension(final AccessDescription description)
      throws IllegalArgumentException {
    // Delegating first creates the Vector before the null check and the add need it.
    this();
    if (description == null) {
      throw new IllegalArgumentException("null AccessDescription");
    }
    this.descriptions.addElement(description);
  }

  public AuthorityInfoAccessExtension() {
    this.descriptions = new Vector();
  }

  public Asn1Type toAsn1Object() throws X509Exception {
    try {
      return Asn1Tag.encodeVector(this.descriptions);
    }
    catch (CodingException ex) {
      throw new X509Exception(ex.toString());
    }
  }

  public void clearDescriptions() {
    this.descriptions.removeAllElements();
  }

  public void init(Asn1Type asn1Type) throws X509Exception {
    // A fresh Vector is assigned before decoding, so earlier contents are discarded even when
    // decoding then fails.
    this.descriptions = new Vector();
    AccessDescription[] descriptions = null;
    try {
      // Resolves the element class by name only while the cached field is null, then decodes the
      // whole value into an array of that type.
      descriptions = (AccessDescription[])
          Asn1Tag.decodeArray(asn1Type,
                         accessDescriptionClass == null ? (
          accessDescriptionClass = classForName(
              "telvilia.tsa.asn.common.AccessDescription")) :
                    accessDescriptionClass);
    }
    catch (CodingException ex) {
      throw new X509Exception(ex.toString());
    }
    catch (Exception ex) {
      // Other exceptions, including a ClassCastException from the array cast, are wrapped too; a
      // NoClassDefFoundError from classForName is an Error, not an Exception, so it is not caught
      // here.
      throw new X509Exception(ex.toString());
    }
    for (int i = 0; i < descriptions.length; i++) {
      this.descriptions.addElement(descriptions[i]);
    }
  }

  public Enumeration getDescriptions() {
    return this.descriptions.elements();
  }

  public void addDescription(final AccessDescription description) throws
      IllegalArgumentException {
    if (description == null) {
      throw new IllegalArgumentException("null AccessDescription");
    }
    this.descriptions.addElement(description);
  }

  /**
   * Turns a missing class into NoClassDefFoundError, which is unchecked, so callers need not
   * declare ClassNotFoundException.
   */
  static Class classForName(final String s) {
    try {
      return Class.forName(s);
    }
    catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();

    Object description = null;

    int size = this.descriptions.size();
    for (int i = 0; i < size; i++) {
      description = this.descriptions.elementAt(i);
      buf.append(description.toString() + "\n");
    }

    if (buf.length() > 0) {
      // Drops the newline after the last description; an empty list yields an empty string.
      buf.setLength(buf.length() - 1);
    }

    return buf.toString();
  }
}
