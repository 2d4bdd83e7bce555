/*
 * Models the BasicConstraints extension as a CA flag and an optional path length, with -1 meaning
 * the path length is absent. toAsn1Object builds a SEQUENCE that holds a BOOLEAN only when the
 * flag is true and an INTEGER only when the path length is not -1, so default values are left out.
 * init walks the SEQUENCE components and picks up values by tag. hashCode and getOID depend only
 * on the fixed object identifier, so all instances hash alike.
 */
package telvilia.tsa.asn.x509.ext;

import java.math.BigInteger;

import telvilia.tsa.asn.Asn1Boolean;
import telvilia.tsa.asn.Asn1Integer;
import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.SequenceType;
import telvilia.tsa.asn.x509.V3Extension;
import telvilia.tsa.asn.x509.X509Exception;

/**
 * The BasicConstraints certificate extension.
 *
 */
public class BasicConstraintsExtension extends V3Extension {

  public static final Asn1ObjectIdentifier basicConstraintsOid =
      new Asn1ObjectIdentifier("2.5.29.19", "BasicConstraints");
  /**
   * -1 is the sentinel for "not present" that toAsn1Object checks; toString prints only values of
   * 0 or more.
   */
  private int pathLenConstraint = -1;
  private boolean isCa;

  public BasicConstraintsExtension() {
    isCa = false;
  }

  public BasicConstraintsExtension(boolean isCa) {
    this.isCa = isCa;
  }

  public BasicConstraintsExtension(boolean isCa, int pathLenConstraint) {
    this.isCa = isCa;
    this.pathLenConstraint = pathLenConstraint;
  }

  public Asn1Type toAsn1Object() {
    SequenceType s = new SequenceType();

    if (isCa) {
      // A false flag is left out, so new BasicConstraintsExtension(false, 3) encodes as a SEQUENCE
      // holding just INTEGER 3.
      s.addComponent2(new Asn1Boolean(isCa));
    }

    if (pathLenConstraint != -1) {
      s.addComponent2(new Asn1Integer(pathLenConstraint));
    }
    return s;
  }

  public void setPathLenConstraint(int pathLenConstraint) {
    this.pathLenConstraint = pathLenConstraint;
  }

  public void setCa(boolean isCa) {
    this.isCa = isCa;
  }

  public void init(Asn1Type asn1Object) throws X509Exception {
    try {
      // Components are matched by tag, not position, and unknown tags are skipped. A repeated tag
      // overwrites the earlier value. Fields are not reset first, so values absent from the input
      // keep their current ones.
      for (int i = 0; i < asn1Object.getComponentCount2(); i++) {
        Asn1Type component = asn1Object.getComponentAt2(i);
        if (component.matchesTag(Asn1Tag.BOOLEAN)) {
          this.isCa = ( (Boolean) component.getValue()).booleanValue();
        }
        else if (component.matchesTag(Asn1Tag.INTEGER)) {
          // intValue keeps only the low 32 bits of a larger BigInteger.
          this.pathLenConstraint = ( (BigInteger) component.getValue()).intValue();
        }
      }
    }
    catch (Exception ex) {
      throw new X509Exception(ex.toString());
    }
  }

  public int hashCode() {
    return basicConstraintsOid.hashCode();
  }

  public int getPathLenConstraint() {
    return pathLenConstraint;
  }

  public Asn1ObjectIdentifier getOID() {
    return basicConstraintsOid;
  }

  public boolean isCa() {
    return isCa;
  }

  /** Returns a string representation of the BasicConstraints extension. */
  public String toString() {
    StringBuffer buf = new StringBuffer();

    buf.append("CA: ").append(isCa ? "yes" : "no").append("\n");
    if (pathLenConstraint >= 0) {
      buf.append("PathLenConstraint: ");
      buf.append(new Integer(pathLenConstraint).toString() + "\n");
    }

    // Removes the final newline; the CA line is always appended, so the buffer is never empty
    // here.
    buf.setLength(buf.length() - 1);

    return buf.toString();
  }

  private BasicConstraintsExtension(RuntimePermission permission) {
  }

  private static String className(String permissionName) {
    // Builds a throwaway instance through the private constructor, which ignores its argument,
    // only to read the runtime class name.
    return new BasicConstraintsExtension(new RuntimePermission(permissionName)).getClass().getName();
  }

  /** Returns the fully qualified name of this class. */
  public static String ToString() {
    return className("-");
  }
}
