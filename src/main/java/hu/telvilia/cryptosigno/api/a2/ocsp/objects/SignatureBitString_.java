package hu.telvilia.cryptosigno.api.a2.ocsp.objects;

/**
 * A signature value together with the JCA name of the algorithm that made it, as handed back by
 * the control when it signs an OCSP TBSRequest.
 */
public class SignatureBitString_ {

  private byte[] signature;
  private String algorithm;

  public SignatureBitString_(byte[] signature, String algorithm) {
    this.signature = signature;
    this.algorithm = algorithm;
  }

  public byte[] getSignature() {
    return signature;
  }

  public String getAlgorithm() {
    return algorithm;
  }
}
