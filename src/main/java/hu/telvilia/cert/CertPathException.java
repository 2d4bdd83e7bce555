package hu.telvilia.cert;

import hu.telvilia.errors.DetailedException;
import hu.telvilia.errors.ErrorDetail;

import java.security.cert.CertPath;

/**
 * An {@code Exception} that indicates an error with a {@code CertPath}.
 *
 */
public class CertPathException extends DetailedException {

   /**
    * -1 means no position in a path; it stays -1, and certPath stays null, when a constructor
    * without a path is used.
    */
   private int index = -1;
   private CertPath certPath = null;

    /**
     * Constructs an instance of <code>CertPathException</code> with the specified detail message.
     *
     * @param detail the detail message.
     */
    public CertPathException(ErrorDetail detail, Throwable t) {
        super(detail,t);
    }

    /**
     * Constructs an instance of <code>CertPathException</code> with the specified detail message.
     *
     * @param detail the detail message.
     */
    public CertPathException(ErrorDetail detail) {
        super(detail );
    }

    /**
     * Constructs an instance of <code>CertPathException</code> with the specified detail message.
     *
     * @param detail the detail message.
     * @param certPath the certificate chain.
     * @param index the index of the certificate where the failure came.
     */
    public CertPathException(ErrorDetail detail, Throwable t, CertPath certPath, int index) {
        super(detail,t);
         // A path-carrying exception must name a real certificate, so a null path or the -1 marker
         // is rejected before the range check.
         if((certPath==null)||(index==-1)) throw new IllegalArgumentException();
  // Valid indices run from 0 to size-1; for a path of 3 certificates, index 3 throws
  // IndexOutOfBoundsException.
  if((index< -1) || ((certPath!=null) && (index >= certPath.getCertificates().size()))) throw new IndexOutOfBoundsException();
        this.certPath = certPath;
       this.index = index;
    }

    /**
     * Constructs an instance of <code>CertPathException</code> with the specified detail message.
     *
     * @param detail the detail message.
     * @param certPath the certificate chain.
      * @param index the index of the certificate where the failure came.
     */
    public CertPathException(ErrorDetail detail ,  CertPath certPath, int index) {
        super(detail);

         // Same checks as the constructor with a cause; keep the two in step.
         if((certPath==null)||(index==-1)) throw new IllegalArgumentException();
  if((index< -1) || ((certPath!=null) && (index >= certPath.getCertificates().size()))) throw new IndexOutOfBoundsException();
        this.certPath = certPath;
       this.index = index;
    }

/**
 *
 * @return the certificate chain
 */
    public CertPath getCertPath() {
        return certPath;
    }

    /**
     * @return the index
     */
    public int getIndex() {
        return index;
    }
}
