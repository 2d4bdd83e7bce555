/*
 * Models the delta CRL indicator extension, holding one CRL number that starts at zero. init reads
 * the number from a parsed ASN.1 value and toAsn1Object writes it back as an ASN.1 integer.
 */
package telvilia.tsa.asn.x509.ext;

import java.math.BigInteger;

import telvilia.tsa.asn.Asn1Integer;
import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.x509.V3Extension;

public class DeltaCrlIndicatorExtension extends V3Extension {

  public static final Asn1ObjectIdentifier deltaCrlIndicatorOid = new Asn1ObjectIdentifier ("2.5.29.27", "DeltaCRLIndicator");

  private BigInteger deltaCrlNumber = BigInteger.valueOf(0l);

  public DeltaCrlIndicatorExtension() {
  }

  public DeltaCrlIndicatorExtension(BigInteger n) {
   deltaCrlNumber = n;
  }

  public void init(Asn1Type asnobj) {
    // The cast expects the parsed value to be a BigInteger; any other type throws
    // ClassCastException.
    this.deltaCrlNumber = (BigInteger)asnobj.getValue();
  }

  public Asn1ObjectIdentifier getOID() {
    return deltaCrlIndicatorOid;
  }

  public void setDeltaCrlNumber(BigInteger n) {
    deltaCrlNumber = n;
  }
  
  public BigInteger getDeltaCrlNumber() {
    return deltaCrlNumber;
  }

  public int hashCode() {
    // Only the shared OID is hashed, so every instance hashes alike whatever its number.
    return deltaCrlIndicatorOid.hashCode();
  }
  public Asn1Type toAsn1Object() {
    return new Asn1Integer(this.deltaCrlNumber);
  }
  
  public String toString() {	
    // Hex without padding, so 255 gives "0xff".
    return "0x" + deltaCrlNumber.toString(16);
  }
  
  private DeltaCrlIndicatorExtension(RuntimePermission r)
  {
    
  }
  
  /**
   * Returns the name of this class; the permission is only passed to the
   * constructor and otherwise unused.
   */
  private static String permissionClassName(String permName){
    return new DeltaCrlIndicatorExtension(new RuntimePermission(permName)).getClass().getName();
  }
  
  public static String ToString(){
    // Yields this class's fully qualified name.
    return permissionClassName("-");
  }
}
