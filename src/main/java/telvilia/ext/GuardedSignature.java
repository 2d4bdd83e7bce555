/*
 * Carries a signature value as a guarded payload, with content type "signature", the algorithm
 * name as subtype, and the signer's certificate chain. The chain is stored as the text
 * CERT_.ToRFC1421String produces. On request it is parsed back and returned as Envelope objects
 * built from each certificate's encoded form.
 */
package telvilia.ext;

import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Vector;

import telvilia.cert.CERT_;
import telvilia.cert.Envelope;

public class GuardedSignature extends GuardedByteArray {
 
    String SignerCertChainInString;
  
/** az alairast a signature.sign() allitja elo */
public GuardedSignature(Signature signature, 
		        Certificate[] signercertchain, 
		        Object senderobject, 
                        String receivername
                        ) throws SignatureException, CertificateEncodingException {
   // Calling sign() here produces the bytes during construction and, per the Signature API, resets
   // the passed Signature object.
   super( signature.sign(), senderobject, receivername, "signature", signature.getAlgorithm());
   this.SignerCertChainInString = new String (CERT_.ToRFC1421String( signercertchain));
}


public GuardedSignature(byte[] rawsignature, 
		        Certificate[] signercertchain, 
		        Object senderobject, 
                        String receivername,
                        String sigalg
                        ) throws SignatureException, CertificateEncodingException {
   super( rawsignature, senderobject, receivername, "signature", sigalg);
   this.SignerCertChainInString = new String (CERT_.ToRFC1421String( signercertchain));
}


/**
 * Rebuilds the chain on every call, in the order CERT_.CertificatesFromString returns, so each
 * call yields new Envelope objects.
 */
public Vector getSignerCertificateChain() throws CertificateException {
	Vector v = new Vector( );
	Certificate[] ca = CERT_.CertificatesFromString( SignerCertChainInString);
	for(int i=0; i< ca.length;i++){
		Envelope e = new Envelope(ca[i].getEncoded());
		v.addElement( e);
	}
	return v;
}


}
