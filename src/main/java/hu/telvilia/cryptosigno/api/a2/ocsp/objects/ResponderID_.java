package hu.telvilia.cryptosigno.api.a2.ocsp.objects;

import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.util.encoders.Hex;

/**
 * Wrapper for the ResponderID of an OCSP response: the responder's name (byName) or the SHA-1
 * hash of its public key (byKey).
 */
public class ResponderID_ {

  ResponderID id;

  public ResponderID_(ResponderID id) {
    this.id = id;
  }

  /** ResponderID byName */
  public ResponderID_(X500Principal name) {
    try {
      this.id = new ResponderID(X500Name.getInstance(ASN1Object.fromByteArray(name.getEncoded())));
    } catch (java.io.IOException e) {
      throw new IllegalArgumentException("Unable to encode responder name: " + e);
    }
  }

  /** ResponderID byKey: SHA-1 hash of the subjectPublicKey bits */
  public ResponderID_(PublicKey key) {
    try {
      SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo((ASN1Sequence) ASN1Object.fromByteArray(key.getEncoded()));
      byte[] hash = MessageDigest.getInstance("SHA-1").digest(spki.getPublicKeyData().getBytes());
      this.id = new ResponderID(new DEROctetString(hash));
    } catch (Exception e) {
      throw new IllegalArgumentException("Unable to hash responder key: " + e);
    }
  }

  public ResponderID toASN1Object() {
    return id;
  }

  public boolean isByName() {
    return id.getName() != null;
  }

  /** @return the responder name, or null if the ID is byKey */
  public X500Principal getName() {
    if (id.getName() == null)
      return null;
    try {
      return new X500Principal(id.getName().getEncoded());
    } catch (java.io.IOException e) {
      return null;
    }
  }

  /** @return the key hash, or null if the ID is byName */
  public byte[] getKeyHash() {
    return isByName() ? null : id.getKeyHash();
  }

  /** The name (RFC 2253) or the hexadecimal key hash. */
  public String getString() {
    if (isByName()) {
      X500Principal p = getName();
      return p != null ? p.getName() : id.getName().toString();
    }
    return new String(Hex.encode(id.getKeyHash()));
  }

  public boolean equals(Object o) {
    if (!(o instanceof ResponderID_))
      return false;
    ResponderID_ other = (ResponderID_) o;
    if (isByName() != other.isByName())
      return false;
    if (isByName()) {
      X500Principal a = getName();
      return a != null && a.equals(other.getName());
    }
    return Arrays.equals(getKeyHash(), other.getKeyHash());
  }

  public int hashCode() {
    return isByName() ? (getName() != null ? getName().hashCode() : 0) : Arrays.hashCode(getKeyHash());
  }

  public String toString() {
    return (isByName() ? "byName: " : "byKey: ") + getString();
  }
}
