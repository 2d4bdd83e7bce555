/*
 * Represents NameConstraints as two optional GeneralSubtree arrays: the permitted list under
 * context tag 0 and the excluded list under tag 1. init checks that the input is a SEQUENCE of at
 * most two tagged components. It has each tagged content read as a SEQUENCE and decodes it into
 * the array chosen by the tag number. toAsn1Object reverses this, emitting only non-null arrays as
 * tagged values, tag 0 before tag 1. The GeneralSubtree Class is resolved by name on the first
 * decode and cached in a static field.
 */
package telvilia.tsa.asn.x509.ext;

import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.SequenceType;
import telvilia.tsa.asn.TaggedValue;
import telvilia.tsa.asn.common.GeneralSubtree;
import telvilia.tsa.asn.x509.V3Extension;
import telvilia.tsa.asn.x509.X509Exception;

/**
 * The NameConstraints certificate extension.
 *
 */
public class NameConstraintsExtension extends V3Extension {
  public static final Asn1ObjectIdentifier nameConstraintsOid =
      new Asn1ObjectIdentifier("2.5.29.30", "NameConstraints");
  /**
   * Shared by all instances; whichever list is decoded first fills it.
   */
  static Class generalSubtreeClass = null;
  /**
   * Null means the list is absent. init does not clear these fields, so a list missing from the
   * input keeps its earlier value.
   */
  GeneralSubtree[] permittedSubtrees;
  GeneralSubtree[] excludedSubtrees;

  public NameConstraintsExtension() {

  }

  public void init(Asn1Type value) throws X509Exception {
    try {
      // This X509Exception is caught by the catch-all below and rewrapped with its toString text.
      if (!value.matchesTag(Asn1Tag.SEQUENCE)) {
        throw new X509Exception("NameConstraints must be Asn1Sequence");
      }

      int componentCount = value.getComponentCount2();
      if (componentCount > 2) {
        throw new X509Exception(
            "NameConstraints cannot include more than two components");
      }

      for (int i = 0; i < componentCount; i++) {
        // Each component must be a TaggedValue; anything else raises ClassCastException, which is
        // reported as X509Exception.
        TaggedValue tagged = (TaggedValue) value.getComponentAt2(i);

        boolean allowed = false;

        /*
          read the tagged content as a SEQUENCE unless it already
          wraps a single sequence
         */
        if (tagged.getComponentCount2() > 1) {
          // More than one inner component means the content is a bare run of subtrees; allowed
          // records that the retag is done, so the nested check below is skipped.
          tagged.setTaggedType(Asn1Tag.SEQUENCE);
          allowed = true;
        }

        // With at most one inner component, the content is retagged only when the first child of
        // that component is not itself a SEQUENCE.
        if (!allowed &&
            !tagged.getComponentAt2(0).getComponentAt2(0).matchesTag(Asn1Tag.
            SEQUENCE)) {
          tagged.setTaggedType(Asn1Tag.SEQUENCE);
        }

        // Tag numbers other than 0 and 1 fall through and are ignored; a second component with the
        // same tag replaces the array decoded earlier.
        switch (tagged.getTag().getNumber()) {
          case 0:
            permittedSubtrees = (GeneralSubtree[])
                Asn1Tag.decodeArray( (Asn1Type)
                              tagged.getValue(),
                              generalSubtreeClass == null ?
                          (generalSubtreeClass = classForName(
                "telvilia.tsa.asn.common.GeneralSubtree")) :
                generalSubtreeClass);
            break;
          case 1:
            excludedSubtrees = (GeneralSubtree[])
                Asn1Tag.decodeArray( (Asn1Type) tagged.getValue(),
                              generalSubtreeClass == null ?
                          (generalSubtreeClass = classForName(
                "telvilia.tsa.asn.common.GeneralSubtree")) :
                generalSubtreeClass);
            break;
          default:
        }
      }
    }
    catch (Exception ex) {
      throw new X509Exception(ex.toString());
    }
  }

  public GeneralSubtree[] getPermittedSubtrees() {
    return permittedSubtrees;
  }

  public void setPermittedSubtrees(GeneralSubtree[] permittedSubtrees) {
    this.permittedSubtrees = permittedSubtrees;
  }

  public GeneralSubtree[] getExcludedSubtrees() {
    return excludedSubtrees;
  }

  public void setExcludedSubtrees(GeneralSubtree[] excludedSubtrees) {
    this.excludedSubtrees = excludedSubtrees;
  }

  public int hashCode() {
    return nameConstraintsOid.hashCode();
  }

  public Asn1ObjectIdentifier getOID() {
    return nameConstraintsOid;
  }

  public Asn1Type toAsn1Object() throws X509Exception {
    SequenceType result = new SequenceType();
    try {
      if (permittedSubtrees != null) {
        Asn1Type value = Asn1Tag.encodeArray(permittedSubtrees);
        // Tag 0 holds the permitted list and tag 1 the excluded list, matching the numbers init
        // switches on.
        result.addComponent2(new TaggedValue(0, value, true));
      }
      if (excludedSubtrees != null) {
        Asn1Type value = Asn1Tag.encodeArray(excludedSubtrees);
        result.addComponent2(new TaggedValue(1, value, true));
      }
    }
    catch (CodingException ex) {
      throw new X509Exception(ex.toString());
    }
    return result;
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();

    if (permittedSubtrees != null) {
      buf.append("permitted subtrees:\n");
      for (int i = 0; i < permittedSubtrees.length; i++) {
        // Entries are numbered from 1, so index 0 prints as "1: " followed by the subtree.
        buf.append( (i + 1) + ": ");
        buf.append(permittedSubtrees[i]);
        buf.append("\n");
      }
    }

    if (excludedSubtrees != null) {
      buf.append("excluded subtrees:\n");
      for (int i = 0; i < excludedSubtrees.length; i++) {
        buf.append( (i + 1) + ": ");
        buf.append(excludedSubtrees[i]);
        buf.append("\n");
      }
    }

    if (buf.length() > 0) {
      // Drops the final newline; with both arrays null the result is an empty string.
      buf.setLength(buf.length() - 1);
    }
    return buf.toString();
  }

  /**
   * Makes a missing class an unchecked NoClassDefFoundError, so init's Exception handler does not
   * catch it.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  private NameConstraintsExtension(RuntimePermission permission) {
  }

  private static String className(String permissionName) {
    // Constructs a throwaway instance only to read its class name.
    return new NameConstraintsExtension(new RuntimePermission(permissionName)).getClass().getName();
  }

  /** Returns the fully qualified name of this class. */
  public static String ToString() {
    return className("-");
  }
}
