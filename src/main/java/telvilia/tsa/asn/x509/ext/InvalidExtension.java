package telvilia.tsa.asn.x509.ext;

import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.x509.V3Extension;
import telvilia.tsa.asn.x509.X509Exception;

/**
 * This is the extension class used if an extension could not be initialised.
 *
 */

public class InvalidExtension extends V3Extension {
  Asn1ObjectIdentifier oid;
  String description; 

  /**
   * Constructor
   * 
   * @param oid the oid of the extension
   * @param critical critical flag as to whether implementations should be able
   * to handle this extension
   * @param description a description of the error
   */
  
  public InvalidExtension(Asn1ObjectIdentifier oid, boolean critical, String description){
    this.oid = oid;
    this.Critical = critical;
    this.description = description;
  }

  
  /**
   * Always throws, so an extension that failed to initialise can be displayed but never encoded
   * back to ASN.1.
   */
  public Asn1Type toAsn1Object() throws X509Exception {
    throw new X509Exception("ErrorExtension: - to display erroneous extension");
  }

  /**
   * Ignores its input; oid and description are set only by the constructor.
   */
  public void init(Asn1Type asnobj){}

  /**
   * Generate the hash code of the extension.
   *
   * @return the integer hash code
   */

  public int hashCode(){
    // Depends only on the OID; a null oid makes this throw NullPointerException.
    return oid.hashCode();
  } /* hashCode() */

  /**
   * Return the OID of this object.
   *
   * @return Asnobject - an ASN.1 Object Identifier
   */

  public Asn1ObjectIdentifier getOID(){
    return oid;
  } /* getOID() */
  
  public String toString(){
    StringBuffer s = new StringBuffer();
    s.append("This extension could not be initialized");
    if (description != null)
      s.append("\n" + description);
    return s.toString();
  }
}
