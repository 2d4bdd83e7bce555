/*
 * Wraps an ASN.1 AlgorithmIdentifier (an object identifier with optional parameters) and maps it
 * to names for lookups in the Java security and crypto APIs. Each constructor that takes a JCE
 * name records an OID-to-JCE-name pair and a JCE-name-to-instance pair in two static tables. The
 * public constants therefore register themselves when the class loads, and Register,
 * GetAlgorithmIdentifier and the two UpdateOID methods read and rewrite the same tables. Instances
 * are built from a decoded ASN.1 value, a DER input stream or an OID, and toAsn1Object turns them
 * back into a SEQUENCE. The get...Instance methods try the JCE name, the OID string and the ASN.1
 * name in turn, and throw NoSuchAlgorithmException only after each attempt has failed.
 */
package telvilia.tsa.asn.common;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;

import telvilia.tsa.asn.Asn1Convertible;
import telvilia.tsa.asn.Asn1InputStream;
import telvilia.tsa.asn.Asn1Null;
import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.DerCodec;
import telvilia.tsa.asn.SequenceType;

public class AlgorithmIdentifier implements Asn1Convertible
{
  /**
   * Maps a JCE name to the instance registered for it. When two constants share a JCE name, the
   * one constructed later replaces the earlier entry. For example, rsa and rsaEncryption both use
   * "RSA", so GetAlgorithmIdentifier("RSA") yields a copy of rsaEncryption.
   */
  protected static Hashtable JCENAME_AND_ALGID = new Hashtable();
  /**
   * Maps an Asn1ObjectIdentifier key to its JCE name and is read by getJCEName, so a match depends
   * on Asn1ObjectIdentifier's equals and hashCode. Both tables must stay above the constants:
   * static fields initialize in text order, and a constant created before the tables exist would
   * call put on a null table.
   */
  protected static Hashtable OID_AND_JCENAME = new Hashtable();
  /**
   * Each constant built with a JCE name is entered into both tables while the class loads.
   * Constants built with only an OID and a name, such as md4 and pbeWithSHAAnd40BitRC4, have no
   * JCE name. getJCEName throws for them, and the lookups fall back to the OID and the ASN.1 name.
   */
  public static AlgorithmIdentifier cms_cast5_wrap = new AlgorithmIdentifier("1.2.840.113533.7.66.15", "CMS-CAST128-Wrap", "CAST128WrapCAST128");
  public static AlgorithmIdentifier cms_idea_wrap = new AlgorithmIdentifier("1.3.6.1.4.1.188.7.1.1.6", "CMS-IDEA-Wrap", "IDEAWrapIDEA");
  public static AlgorithmIdentifier cms_rc2_wrap = new AlgorithmIdentifier("1.2.840.113549.1.9.16.3.7", "CMS-RC2-Wrap", "RC2WrapRC2");
  public static AlgorithmIdentifier cms_3DES_wrap = new AlgorithmIdentifier("1.2.840.113549.1.9.16.3.6", "CMS-3DES-Wrap", "3DESWrap3DES");
  public static AlgorithmIdentifier hMAC_RIPEMD160 = new AlgorithmIdentifier("1.3.6.1.5.5.8.1.4", "hMAC-RIPEMD160", "HMAC/RIPEMD160");
  public static AlgorithmIdentifier hMAC_SHA1 = new AlgorithmIdentifier("1.3.6.1.5.5.8.1.2", "hMAC-SHA1", "HMAC/SHA-1");
  public static AlgorithmIdentifier hMAC_SHA1_ = new AlgorithmIdentifier("1.2.840.113549.2.7", "hMAC-SHA1", "HMAC/SHA-1");
  public static AlgorithmIdentifier hMAC_MD5 = new AlgorithmIdentifier("1.3.6.1.5.5.8.1.1", "hMAC-MD5", "HMAC/MD5");
  public static AlgorithmIdentifier ripeMd128 = new AlgorithmIdentifier("1.3.36.3.2.2", "RipeMd128", "RIPEMD128");
  public static AlgorithmIdentifier ripeMd160 = new AlgorithmIdentifier("1.3.36.3.2.1", "RipeMd160", "RIPEMD160");
  public static AlgorithmIdentifier sha512 = new AlgorithmIdentifier("2.16.840.1.101.3.4.2.3", "SHA512", "SHA512");
  public static AlgorithmIdentifier sha384 = new AlgorithmIdentifier("2.16.840.1.101.3.4.2.2", "SHA384", "SHA384");
  public static AlgorithmIdentifier sha256 = new AlgorithmIdentifier("2.16.840.1.101.3.4.2.1", "SHA256", "SHA256");
  public static AlgorithmIdentifier sha = new AlgorithmIdentifier("1.3.14.3.2.26", "SHA", "SHA1");
  /**
   * Points to the same object as sha, so it adds no table entries and sha1 == sha holds.
   */
  public static AlgorithmIdentifier sha1 = sha;
  public static AlgorithmIdentifier md5 = new AlgorithmIdentifier("1.2.840.113549.2.5", "MD5", "MD5");
  public static AlgorithmIdentifier md4 = new AlgorithmIdentifier("1.2.840.113549.2.4", "MD4");
  public static AlgorithmIdentifier md2 = new AlgorithmIdentifier("1.2.840.113549.2.2", "MD2", "MD2");
  public static AlgorithmIdentifier rc5_CBC = new AlgorithmIdentifier("1.2.840.113549.3.8", "RC5-CBC", "RC5/CBC/PKCS5Padding");
  public static AlgorithmIdentifier cast5_CBC = new AlgorithmIdentifier("1.2.840.113533.7.66.10", "CAST5-CBC", "CAST5/CBC/PKCS5Padding");
  public static AlgorithmIdentifier aes256_CBC = new AlgorithmIdentifier("2.16.840.1.101.3.4.1.42", "AES256-CBC", "Rijndael-256/CBC/PKCS5Padding");
  public static AlgorithmIdentifier aes192_CBC = new AlgorithmIdentifier("2.16.840.1.101.3.4.1.22", "AES192-CBC", "AES-192/CBC/PKCS5Padding");
  public static AlgorithmIdentifier aes128_CBC = new AlgorithmIdentifier("2.16.840.1.101.3.4.1.2", "AES128-CBC", "AES/CBC/PKCS5Padding");
  public static AlgorithmIdentifier idea_CBC = new AlgorithmIdentifier("1.3.6.1.4.1.188.7.1.1.2", "IDEA-CBC", "IDEA/CBC/PKCS5Padding");
  public static AlgorithmIdentifier des_CBC = new AlgorithmIdentifier("1.3.14.3.2.7", "DES-CBC", "DES/CBC/PKCS5Padding");
  public static AlgorithmIdentifier des_EDE3_CBC = new AlgorithmIdentifier("1.2.840.113549.3.7", "DES-EDE3-CBC", "3DES/CBC/PKCS5Padding");
  public static AlgorithmIdentifier rc4 = new AlgorithmIdentifier("1.2.840.113549.3.4", "RC4", "RC4/ECB/NoPadding");
  public static AlgorithmIdentifier rc2_CBC = new AlgorithmIdentifier("1.2.840.113549.3.2", "RC2-CBC", "RC2/CBC/PKCS5Padding");
  public static AlgorithmIdentifier rsa = new AlgorithmIdentifier("2.5.8.1.1", "RSA", "RSA");
  public static AlgorithmIdentifier pbkdf2 = new AlgorithmIdentifier("1.2.840.113549.1.5.12", "PBKDF2", "PBKDF2");
  public static AlgorithmIdentifier pbeWithSHAAnd40BitRC2_CBC = new AlgorithmIdentifier("1.2.840.113549.1.12.1.6", "PbeWithSHAAnd40BitRC2-CBC", "PbeWithSHAAnd40BitRC2_CBC");
  public static AlgorithmIdentifier pbeWithSHAAnd128BitRC2_CBC = new AlgorithmIdentifier("1.2.840.113549.1.12.1.5", "PbeWithSHAAnd128BitRC2-CBC");
  public static AlgorithmIdentifier pbeWithSHAAnd2_KeyTripleDES_CBC = new AlgorithmIdentifier("1.2.840.113549.1.12.1.4", "PbeWithSHAAnd2-KeyTripleDES-CBC");
  public static AlgorithmIdentifier pbeWithSHAAnd3_KeyTripleDES_CBC = new AlgorithmIdentifier("1.2.840.113549.1.12.1.3", "PbeWithSHAAnd3-KeyTripleDES-CBC", "PbeWithSHAAnd3_KeyTripleDES_CBC");
  public static AlgorithmIdentifier pbeWithSHAAnd40BitRC4 = new AlgorithmIdentifier("1.2.840.113549.1.12.1.2", "PbeWithSHAAnd40BitRC4");
  public static AlgorithmIdentifier pbeWithSHAAnd128BitRC4 = new AlgorithmIdentifier("1.2.840.113549.1.12.1.1", "PbeWithSHAAnd128BitRC4");
  public static AlgorithmIdentifier pbeWithMD5AndDES_CBC = new AlgorithmIdentifier("1.2.840.113549.1.5.3", "PbeWithMD5AndDES-CBC", "PbeWithMD5AndDES_CBC");
  public static AlgorithmIdentifier rsaSignatureWithRipemd128 = new AlgorithmIdentifier("1.3.36.3.3.1.3", "rsaSignatureWithRipemd128", "RSA/RIPEMD128");
  public static AlgorithmIdentifier rsaSignatureWithRipemd160 = new AlgorithmIdentifier("1.3.36.3.3.1.2", "rsaSignatureWithRipemd160", "RSA/RIPEMD160");
  /**
   * Passing false makes toAsn1Object() leave out the parameters field, instead of writing NULL,
   * when no parameters are set. Its JCE name "ECDSA" is reused by ecdsa on the next line, which
   * then owns that JCENAME_AND_ALGID entry.
   */
  public static AlgorithmIdentifier ecdsa_With_SHA1 = new AlgorithmIdentifier("1.2.840.10045.4.1", "ecdsaWithSHA1", "ECDSA", false);
  public static AlgorithmIdentifier ecdsa = new AlgorithmIdentifier("1.2.840.10045.2.1", "ECPublicKey", "ECDSA");
  /**
   * Like ecdsa_With_SHA1, the three DSA signature constants turn off the NULL placeholder for
   * missing parameters.
   */
  public static AlgorithmIdentifier dsaWithSHA1 = new AlgorithmIdentifier("1.3.14.3.2.27", "dsaWithSHA1", "SHA-1/DSA", false);
  public static AlgorithmIdentifier dsaWithSHA = new AlgorithmIdentifier("1.2.840.10040.4.3", "dsaWithSHA", "SHA/DSA", false);
  /**
   * Shares the JCE name "SHA-1/DSA" with dsaWithSHA1, so JCENAME_AND_ALGID keeps only this later
   * instance, while OID_AND_JCENAME holds both OIDs.
   */
  public static AlgorithmIdentifier dsa_With_SHA1 = new AlgorithmIdentifier("1.3.14.3.2.13", "dsaWithSHA1", "SHA-1/DSA", false);
  public static AlgorithmIdentifier dsa = new AlgorithmIdentifier("1.2.840.10040.4.1", "DSA", "DSA");
  public static AlgorithmIdentifier dsa_ = new AlgorithmIdentifier("1.3.14.3.2.12", "DSA", "DSA");
  public static AlgorithmIdentifier sha512WithRSAEncryption = new AlgorithmIdentifier("1.2.840.113549.1.1.13", "sha512WithRSAEncryption", "SHA512/RSA");
  public static AlgorithmIdentifier sha384WithRSAEncryption = new AlgorithmIdentifier("1.2.840.113549.1.1.12", "sha384WithRSAEncryption", "SHA384/RSA");
  public static AlgorithmIdentifier sha256WithRSAEncryption = new AlgorithmIdentifier("1.2.840.113549.1.1.11", "sha256WithRSAEncryption", "SHA256/RSA");
  public static AlgorithmIdentifier sha1WithRSAEncryption = new AlgorithmIdentifier("1.2.840.113549.1.1.5", "sha1WithRSAEncryption", "SHA/RSA");
  public static AlgorithmIdentifier md5WithRSAEncryption = new AlgorithmIdentifier("1.2.840.113549.1.1.4", "md5WithRSAEncryption", "MD5/RSA");
  public static AlgorithmIdentifier md4WithRSAEncryption = new AlgorithmIdentifier("1.2.840.113549.1.1.3", "md4WithRSAEncryption");
  public static AlgorithmIdentifier md2WithRSAEncryption = new AlgorithmIdentifier("1.2.840.113549.1.1.2", "md2WithRSAEncryption", "MD2/RSA");
  public static AlgorithmIdentifier rsaEncryption = new AlgorithmIdentifier("1.2.840.113549.1.1.1", "rsaEncryption", "RSA");
  public static AlgorithmIdentifier ssdhKeyAgreement = new AlgorithmIdentifier("1.2.840.113549.1.9.16.3.10", "SSDH Key Agreement", "SSDH");
  public static AlgorithmIdentifier esdh = new AlgorithmIdentifier("1.2.840.10046.2.1", "ESDH", "ESDH");
  public static AlgorithmIdentifier esdhKeyAgreement = new AlgorithmIdentifier("1.2.840.113549.1.9.16.3.5", "ESDH Key Agreement", "ESDH");
  public static AlgorithmIdentifier dhKeyAgreement = new AlgorithmIdentifier("1.2.840.113549.1.3.1", "DH Key Agreement", "DH");



  /**
   * Set by every constructor except the no-argument one. equals, hashCode and the lookups
   * dereference it, so they throw NullPointerException while it is null.
   */
  private Asn1ObjectIdentifier algorithm = null;
  /**
   * getAlgorithmParameters, toAsn1Object and toString all treat both null and an ASN.1 NULL as "no
   * parameters".
   */
  private Asn1Type parameters = null;
  /**
   * Decides for toAsn1Object() whether missing parameters are written as NULL (true, the default)
   * or left out (false).
   */
  private boolean nullForMissingParameters;



  /**
   * Every other constructor calls this first, so the default flag of true is in place before their
   * own assignments.
   */
  public AlgorithmIdentifier()
  {
    nullForMissingParameters = true;
  }



  /**
   * Takes an already decoded SEQUENCE; decode sets out what it accepts and how it fails.
   */
  public AlgorithmIdentifier(Asn1Type asn1Object)
    throws CodingException
  {
    this();

    decode(asn1Object);
  }



  /**
   * Does not register in the static tables, so getJCEName succeeds only if they already hold a key
   * equal to this OID.
   */
  public AlgorithmIdentifier(Asn1ObjectIdentifier algorithm)
  {
    this();

    this.algorithm = algorithm;
    this.parameters = null;
  }



  public AlgorithmIdentifier(Asn1ObjectIdentifier algorithm, Asn1Type parameters)
  {
    this();

    this.algorithm = algorithm;
    this.parameters = parameters;
  }



  /**
   * Also skips registration, the same as the constants that pass no JCE name.
   */
  public AlgorithmIdentifier(String oid, String name)
  {
    this();

    algorithm = new Asn1ObjectIdentifier(oid, name);
  }



  /**
   * Registers this object: the OID maps to jceName, and jceName maps to this instance, replacing
   * any earlier entry with an equal key. Hashtable rejects null keys and values, so a null jceName
   * ends in NullPointerException.
   */
  public AlgorithmIdentifier(String oid, String name, String jceName)
  {
    this();

    algorithm = new Asn1ObjectIdentifier(oid, name);

    OID_AND_JCENAME.put(algorithm, jceName);
    JCENAME_AND_ALGID.put(jceName, this);
  }



  public AlgorithmIdentifier(String oid, String name, String jceName, boolean nullForMissingParameters)
  {
    this(oid, name, jceName);

    // The flag is set after registration, but the table stores this same object, so the registered
    // instance carries the flag too.
    this.nullForMissingParameters = nullForMissingParameters;
  }



  /**
   * Reads DER from a stream: it enters the SEQUENCE contents, reads the OID, then reads at most
   * one parameter object. Anything after that first parameter is left unread.
   */
  public AlgorithmIdentifier(Asn1InputStream input)
    throws IOException
  {
    this();

    Asn1InputStream contents = input.readSequence();

    algorithm = contents.readObjectIdentifier();

    try
    {
      // -1 means the sequence ends here, so no parameters follow
      if (contents.peekTag() == -1)
        return;

      parameters = DerCodec.readObject(contents);
    } catch (CodingException e) {
      // The decoding error's message and cause are dropped; only this fixed message reaches the
      // caller.
      throw new IOException("Error decoding algorithm parameter.");
    }
  }



  public String getName()
  {
    return algorithm.getName();
  }



  public String getJCEName()
    throws NoSuchAlgorithmException
  {
    // The entry exists only if a registering constructor, Register or an UpdateOID method put one
    // in for an equal OID.
    String jceName = (String)OID_AND_JCENAME.get(algorithm);
    if (jceName == null) {
      throw new NoSuchAlgorithmException(new StringBuffer().append("JCE name not found for: ").append(getName()).toString());
    }
    return jceName;
  }



  /**
   * Returns the JCE name up to its first slash. For example, "AES/CBC/PKCS5Padding" gives "AES",
   * "HMAC/SHA-1" gives "HMAC", and "SHA256", which has no slash, comes back whole. It throws like
   * getJCEName when no name is registered.
   */
  public String getAlgNameOnly()
    throws NoSuchAlgorithmException
  {
    String jceName = getJCEName();
    int indexOf = jceName.indexOf("/");

    if (indexOf == -1)
      return jceName;

    return jceName.substring(0, indexOf);
  }



  /**
   * Uses only the OID, which matches equals. Two instances that differ only in their parameters
   * hash alike and count as the same key in a table.
   */
  public int hashCode()
  {
    return algorithm.hashCode();
  }



  public Asn1Type getParameter()
  {
    return parameters;
  }



  public void setParameter(Asn1Type parameters)
  {
    this.parameters = parameters;
  }



  /**
   * Stores the ASN.1 form of the JCA parameters' default encoding, so toAsn1Object writes them
   * unchanged. Decoding failures are rethrown unchecked, carrying only the exception's text.
   */
  public void setAlgorithmParameters(AlgorithmParameters parameters)
  {
    try
    {
      this.parameters = DerCodec.decodeBytes(parameters.getEncoded());
    } catch (CodingException e) {
      throw new RuntimeException(e.toString());
    } catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
  }



  public AlgorithmParameters getAlgorithmParameters()
    throws NoSuchAlgorithmException
  {
    // Unlike the overloads below, missing parameters give null here instead of an exception.
    if ((parameters == null) || (parameters.matchesTag(Asn1Tag.NULL)))
      return null;

    return getAlgorithmParameters(null, null);
  }



  public AlgorithmParameters getAlgorithmParameters(String algorithmName)
    throws NoSuchAlgorithmException
  {
    return getAlgorithmParameters(algorithmName, null);
  }



  /**
   * Picks where the AlgorithmParameters object comes from, then initializes it from the stored
   * parameters. With no name, createAlgorithmParameters chooses one. With a name, it is used
   * directly, with or without a provider.
   */
  public AlgorithmParameters getAlgorithmParameters(String algorithmName, String provider)
    throws NoSuchAlgorithmException
  {
    Object o = null;
    try
    {
      // Missing or NULL parameters are reported as NoSuchAlgorithmException, so callers cannot
      // tell this case apart from an unknown algorithm by exception type alone.
      if ((parameters == null) || (parameters.matchesTag(Asn1Tag.NULL)))
      {
        throw new NoSuchAlgorithmException("No algorithm parameters");
      }if (algorithmName == null) {
        o = createAlgorithmParameters(provider);
      }
      else if (provider == null) {
        o = AlgorithmParameters.getInstance(algorithmName);
      }
      else {
        o = AlgorithmParameters.getInstance(algorithmName, provider);
      }

      ((AlgorithmParameters)o).init(DerCodec.encodeToBytes(parameters));
      // init received the DER bytes re-encoded from the stored ASN.1 value. If it cannot parse
      // them, the resulting IOException is rethrown below as a RuntimeException.
      return (AlgorithmParameters)o;
    } catch (NoSuchProviderException e) {
      // An unknown provider name is reported as NoSuchAlgorithmException that names the provider.
      throw new NoSuchAlgorithmException(new StringBuffer().append("No such provider: ").append(provider).toString());
    } catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
  }



  private AlgorithmParameters getDefaultAlgorithmParameters()
    throws NoSuchAlgorithmException
  {
    // Shorthand for the provider-less fallback chain.
    return createAlgorithmParameters(null);
  }



  /**
   * Tries four names in turn, and any exception moves on to the next: the JCE name up to its first
   * slash, the OID string, the ASN.1 name, then the full JCE name. For aes128_CBC the first try is
   * "AES" and the last is "AES/CBC/PKCS5Padding". When no JCE name is registered, the first and
   * last tries fail inside getJCEName and only the OID and the name are really tried. The final
   * error gives only the ASN.1 name.
   */
  private AlgorithmParameters createAlgorithmParameters(String provider)
    throws NoSuchAlgorithmException
  {
    try
    {
      if (provider == null) {
        return AlgorithmParameters.getInstance(getAlgNameOnly());
      }
      return AlgorithmParameters.getInstance(getAlgNameOnly(), provider);
    }
    catch (Exception e) {
      try {
        if (provider == null) {
          return AlgorithmParameters.getInstance(algorithm.getOID());
        }
        return AlgorithmParameters.getInstance(algorithm.getOID(), provider);
      }
      catch (Exception e1) {
        try {
          if (provider == null) {
            return AlgorithmParameters.getInstance(algorithm.getName());
          }
          return AlgorithmParameters.getInstance(algorithm.getName(), provider);
        }
        catch (Exception e2) {
          try {
            if (provider == null) {
              return AlgorithmParameters.getInstance(getJCEName());
            }
            return AlgorithmParameters.getInstance(getJCEName(), provider);
          }
          catch (Exception e3) {
            throw new NoSuchAlgorithmException(new StringBuffer().append("Unable to create AlgorithmParameters for: ").append(algorithm.getName()).toString());
          }
        }
      }
    }
  }



  public Asn1ObjectIdentifier getAlgorithm() {
    return algorithm;
  }



  /**
   * Compares only the OIDs; parameters and the NULL flag are ignored. Any object that is not an
   * AlgorithmIdentifier, including null, gives false.
   */
  public boolean equals(Object o)
  {
    if (!(o instanceof AlgorithmIdentifier))
      return false;

    return algorithm.equals(((AlgorithmIdentifier)o).algorithm);
  }



  public void setNullForMissingParameters(boolean nullForMissingParameters)
  {
    this.nullForMissingParameters = nullForMissingParameters;
  }



  /**
   * Expects component 0 to be an Asn1ObjectIdentifier. Parameters are taken only when there are
   * exactly two components; otherwise the field keeps its previous value. Any failure, such as a
   * cast error or a missing component, becomes a CodingException with a fixed message.
   */
  public void decode(Asn1Type asn1Object)
    throws CodingException
  {
    try
    {
      algorithm = ((Asn1ObjectIdentifier)asn1Object.getComponentAt2(0));
      if (asn1Object.getComponentCount2() == 2)
        parameters = asn1Object.getComponentAt2(1);
    }
    catch (Exception e) {
      throw new CodingException("Not an ASN.1 AlgorithmIdentifier type");
    }
  }



  public Object clone()
  {
    // Built with the no-argument constructor, so the copy does not register itself in the static
    // tables.
    AlgorithmIdentifier identifier = new AlgorithmIdentifier();

    // The fields are copied by reference, so the copy shares the OID and parameter objects.
    // Assigning a new field value on either side does not affect the other.
    identifier.algorithm = algorithm;
    identifier.parameters = parameters;
    identifier.nullForMissingParameters = nullForMissingParameters;

    return identifier;
  }



  /**
   * Applies the instance's own nullForMissingParameters flag.
   */
  public Asn1Type toAsn1Object()
  {
    return toAsn1Object(nullForMissingParameters);
  }



  /**
   * Builds SEQUENCE { algorithm [, parameters] }. With parameters absent, sha256 (flag true) gives
   * { OID, NULL } and dsaWithSHA (flag false) gives { OID } alone.
   */
  public Asn1Type toAsn1Object(boolean nullParameters)
  {
    SequenceType sequence = new SequenceType();

    sequence.addComponent2(algorithm);

    if ((parameters == null) || (parameters.matchesTag(Asn1Tag.NULL)))
    {
      if (nullParameters)
      {
        // The new NULL is also stored in the field, so getParameter returns it afterwards instead
        // of null. The other readers still treat it as absent.
        parameters = new Asn1Null();
        sequence.addComponent2(parameters);
      }
    } else {
      sequence.addComponent2(parameters);
    }return sequence;
  }



  public String toString()
  {
    StringBuffer buffer = new StringBuffer();

    buffer.append(algorithm.getNameAndOID());
    // When real parameters are present, " with parameter" follows this space, giving two spaces in
    // a row. Otherwise the text ends with the single space.
    buffer.append(" ");

    if ((parameters != null) && (!parameters.matchesTag(Asn1Tag.NULL))) {
      buffer.append(" with parameter");
    }

    return buffer.toString();
  }



  public Object getInstance()
    throws NoSuchAlgorithmException
  {
    return getInstance(null);
  }



  /**
   * Tries the object kinds in a fixed order: MessageDigest, Signature, Cipher, KeyAgreement, then
   * KeyFactory. Each kind runs its own name fallbacks, and the first kind that succeeds is
   * returned. Mac, KeyGenerator, KeyPairGenerator and SecretKeyFactory are never tried here. Any
   * exception from one kind, not only NoSuchAlgorithmException, moves on to the next.
   */
  public Object getInstance(String provider)
    throws NoSuchAlgorithmException
  {
    try
    {
      if (provider == null)
        return getMessageDigestInstance();
      return getMessageDigestInstance(provider);
    }
    catch (Exception e)
    {
      try
      {
        if (provider == null)
          return getSignatureInstance();
        return getSignatureInstance(provider);
      }
      catch (Exception e1)
      {
        try
        {
          if (provider == null)
            return getCipherInstance();
          return getCipherInstance(provider);
        }
        catch (Exception e2)
        {
          try
          {
            if (provider == null)
              return getKeyAgreementInstance();
            return getKeyAgreementInstance(provider);
          }
          catch (Exception e3)
          {
            try
            {
              if (provider == null)
                return getKeyFactoryInstance();
              return getKeyFactoryInstance(provider);
            }
            catch (Exception e4)
            {
              // Reached only after all five kinds have failed; the individual causes are
              // discarded.
              throw new NoSuchAlgorithmException(new StringBuffer().append("Crypto object not found for: ").append(algorithm.getName()).toString());
            } } } } }
  }



  public Signature getSignatureInstance()
    throws NoSuchAlgorithmException
  {
    return getSignatureInstance(null);
  }



  /**
   * Tries three names: the full JCE name (such as "SHA256/RSA" for sha256WithRSAEncryption), the
   * OID string, then the ASN.1 name. The getJCEName failure for an unregistered OID is caught like
   * any other and starts the fallbacks.
   */
  public Signature getSignatureInstance(String provider)
    throws NoSuchAlgorithmException
  {
    try
    {
      if (provider == null)
        return Signature.getInstance(getJCEName());
      return Signature.getInstance(getJCEName(), provider);
    }
    catch (Exception e)
    {
      try
      {
        if (provider == null)
          return Signature.getInstance(algorithm.getOID());
        return Signature.getInstance(algorithm.getOID(), provider);
      }
      catch (Exception e1)
      {
        try
        {
          if (provider == null)
            return Signature.getInstance(algorithm.getName());
          return Signature.getInstance(algorithm.getName(), provider);
        }
        catch (Exception e2)
        {
          throw new NoSuchAlgorithmException(new StringBuffer().append("Signature not found for: ").append(algorithm.getName()).toString());
        }
      }
    }
  }



  public SecretKeyFactory getSecretKeyFactoryInstance()
    throws NoSuchAlgorithmException
  {
    return getSecretKeyFactoryInstance(null);
  }



  /**
   * Uses the same four-step order as createAlgorithmParameters, starting with the name before the
   * first slash. For pbkdf2 that first name is the whole "PBKDF2".
   */
  public SecretKeyFactory getSecretKeyFactoryInstance(String provider)
    throws NoSuchAlgorithmException
  {
    try
    {
      if (provider == null) {
        return SecretKeyFactory.getInstance(getAlgNameOnly());
      }
      return SecretKeyFactory.getInstance(getAlgNameOnly(), provider);
    }
    catch (Exception e)
    {
      try
      {
        if (provider == null) {
          return SecretKeyFactory.getInstance(algorithm.getOID());
        }
        return SecretKeyFactory.getInstance(algorithm.getOID(), provider);
      }
      catch (Exception e1)
      {
        try
        {
          if (provider == null) {
            return SecretKeyFactory.getInstance(algorithm.getName());
          }
          return SecretKeyFactory.getInstance(algorithm.getName(), provider);
        }
        catch (Exception e2)
        {
          try
          {
            if (provider == null) {
              return SecretKeyFactory.getInstance(getJCEName());
            }
            return SecretKeyFactory.getInstance(getJCEName(), provider);
          }
          catch (Exception e3)
          {
            throw new NoSuchAlgorithmException(new StringBuffer().append("SecretKeyFactory not found for: ").append(algorithm.getName()).toString());
          }
        }
      }
    }
  }





  public MessageDigest getMessageDigestInstance()
    throws NoSuchAlgorithmException
  {
    return getMessageDigestInstance(null);
  }



  /**
   * Three names are tried in this order: the full JCE name, the OID string, then the ASN.1 name.
   * For sha256 the first name tried is "SHA256"; for md4, which has no JCE name, lookup starts at
   * the OID string.
   */
  public MessageDigest getMessageDigestInstance(String provider)
    throws NoSuchAlgorithmException
  {
    try
    {
      if (provider == null) {
        return MessageDigest.getInstance(getJCEName());
      }
      return MessageDigest.getInstance(getJCEName(), provider);
    }
    catch (Exception e)
    {
      try
      {
        if (provider == null) {
          return MessageDigest.getInstance(algorithm.getOID());
        }
        return MessageDigest.getInstance(algorithm.getOID(), provider);
      }
      catch (Exception e1)
      {
        try
        {
          if (provider == null) {
            return MessageDigest.getInstance(algorithm.getName());
          }
          return MessageDigest.getInstance(algorithm.getName(), provider);
        }
        catch (Exception e2)
        {
          throw new NoSuchAlgorithmException(new StringBuffer().append("MessageDigest not found for: ").append(algorithm.getName()).toString());
        }
      }
    }
  }



  public Mac getMacInstance()
    throws NoSuchAlgorithmException
  {
    return getMacInstance(null);
  }



  /**
   * Starts with the full JCE name rather than the part before the slash. For hMAC_SHA1 the first
   * name tried is "HMAC/SHA-1".
   */
  public Mac getMacInstance(String provider)
    throws NoSuchAlgorithmException
  {
    try
    {
      if (provider == null) {
        return Mac.getInstance(getJCEName());
      }
      return Mac.getInstance(getJCEName(), provider);
    }
    catch (Exception e)
    {
      try
      {
        if (provider == null) {
          return Mac.getInstance(algorithm.getOID());
        }
        return Mac.getInstance(algorithm.getOID(), provider);
      }
      catch (Exception e1)
      {
        try
        {
          if (provider == null) {
            return Mac.getInstance(algorithm.getName());
          }
          return Mac.getInstance(algorithm.getName(), provider);
        }
        catch (Exception e2)
        {
          throw new NoSuchAlgorithmException(new StringBuffer().append("Mac not found for: ").append(algorithm.getName()).toString());
        }
      }
    }
  }





  public KeyPairGenerator getKeyPairGeneratorInstance()
    throws NoSuchAlgorithmException
  {
    return getKeyPairGeneratorInstance(null);
  }



  /**
   * Tries the full JCE name, then the OID string, then the ASN.1 name, in that order. For dsa the
   * first name tried is "DSA".
   */
  public KeyPairGenerator getKeyPairGeneratorInstance(String provider)
    throws NoSuchAlgorithmException
  {
    try
    {
      if (provider == null) {
        return KeyPairGenerator.getInstance(getJCEName());
      }
      return KeyPairGenerator.getInstance(getJCEName(), provider);
    }
    catch (Exception e)
    {
      try
      {
        if (provider == null) {
          return KeyPairGenerator.getInstance(algorithm.getOID());
        }
        return KeyPairGenerator.getInstance(algorithm.getOID(), provider);
      }
      catch (Exception e1)
      {
        try
        {
          if (provider == null) {
            return KeyPairGenerator.getInstance(algorithm.getName());
          }
          return KeyPairGenerator.getInstance(algorithm.getName(), provider);
        }
        catch (Exception e2)
        {
          throw new NoSuchAlgorithmException(new StringBuffer().append("KeyPairGenerator not found for: ").append(algorithm.getName()).toString());
        }
      }
    }
  }





  public KeyGenerator getKeyGeneratorInstance()
    throws NoSuchAlgorithmException
  {
    return getKeyGeneratorInstance(null);
  }



  /**
   * Starts with the name before the first slash and ends with the full JCE name. For des_EDE3_CBC
   * the first try is "3DES" and the last is "3DES/CBC/PKCS5Padding".
   */
  public KeyGenerator getKeyGeneratorInstance(String provider)
    throws NoSuchAlgorithmException
  {
    try
    {
      if (provider == null) {
        return KeyGenerator.getInstance(getAlgNameOnly());
      }
      return KeyGenerator.getInstance(getAlgNameOnly(), provider);
    }
    catch (Exception e)
    {
      try
      {
        if (provider == null) {
          return KeyGenerator.getInstance(algorithm.getOID());
        }
        return KeyGenerator.getInstance(algorithm.getOID(), provider);
      }
      catch (Exception e1)
      {
        try
        {
          if (provider == null) {
            return KeyGenerator.getInstance(algorithm.getName());
          }
          return KeyGenerator.getInstance(algorithm.getName(), provider);
        }
        catch (Exception e2)
        {
          try
          {
            if (provider == null) {
              return KeyGenerator.getInstance(getJCEName());
            }
            return KeyGenerator.getInstance(getJCEName(), provider);
          }
          catch (Exception e3)
          {
            throw new NoSuchAlgorithmException(new StringBuffer().append("KeyGenerator not found for: ").append(algorithm.getName()).toString());
          }
        }
      }
    }
  }





  public KeyFactory getKeyFactoryInstance()
    throws NoSuchAlgorithmException
  {
    return getKeyFactoryInstance(null);
  }



  /**
   * The fallback order, from first to last, is the full JCE name, the OID string, then the ASN.1
   * name.
   */
  public KeyFactory getKeyFactoryInstance(String provider)
    throws NoSuchAlgorithmException
  {
    try
    {
      if (provider == null) {
        return KeyFactory.getInstance(getJCEName());
      }
      return KeyFactory.getInstance(getJCEName(), provider);
    }
    catch (Exception e)
    {
      try
      {
        if (provider == null) {
          return KeyFactory.getInstance(algorithm.getOID());
        }
        return KeyFactory.getInstance(algorithm.getOID(), provider);
      }
      catch (Exception e1)
      {
        try
        {
          if (provider == null) {
            return KeyFactory.getInstance(algorithm.getName());
          }
          return KeyFactory.getInstance(algorithm.getName(), provider);
        }
        catch (Exception e2)
        {
          throw new NoSuchAlgorithmException(new StringBuffer().append("KeyFactory not found for: ").append(algorithm.getName()).toString());
        }
      }
    }
  }





  public KeyAgreement getKeyAgreementInstance()
    throws NoSuchAlgorithmException
  {
    return getKeyAgreementInstance(null);
  }



  /**
   * Tries three names: the full JCE name (for example "DH" for dhKeyAgreement), the OID string,
   * then the ASN.1 name.
   */
  public KeyAgreement getKeyAgreementInstance(String provider)
    throws NoSuchAlgorithmException
  {
    try
    {
      if (provider == null) {
        return KeyAgreement.getInstance(getJCEName());
      }
      return KeyAgreement.getInstance(getJCEName(), provider);
    }
    catch (Exception e)
    {
      try
      {
        if (provider == null) {
          return KeyAgreement.getInstance(algorithm.getOID());
        }
        return KeyAgreement.getInstance(algorithm.getOID(), provider);
      }
      catch (Exception e1)
      {
        try
        {
          if (provider == null) {
            return KeyAgreement.getInstance(algorithm.getName());
          }
          return KeyAgreement.getInstance(algorithm.getName(), provider);
        }
        catch (Exception e2)
        {
          throw new NoSuchAlgorithmException(new StringBuffer().append("KeyAgreement not found for: ").append(algorithm.getName()).toString());
        }
      }
    }
  }





  public Cipher getCipherInstance()
    throws NoSuchAlgorithmException
  {
    return getCipherInstance(null);
  }



  /**
   * Passes the full JCE name as the transformation, such as "DES/CBC/PKCS5Padding" for des_CBC.
   * The name before the slash is not among the names tried.
   */
  public Cipher getCipherInstance(String provider)
    throws NoSuchAlgorithmException
  {
    try
    {
      if (provider == null) {
        return Cipher.getInstance(getJCEName());
      }
      return Cipher.getInstance(getJCEName(), provider);
    }
    catch (Exception e)
    {
      try
      {
        if (provider == null) {
          return Cipher.getInstance(algorithm.getOID());
        }
        return Cipher.getInstance(algorithm.getOID(), provider);
      }
      catch (Exception e1)
      {
        try
        {
          if (provider == null) {
            return Cipher.getInstance(algorithm.getName());
          }
          return Cipher.getInstance(algorithm.getName(), provider);
        }
        catch (Exception e2)
        {
          throw new NoSuchAlgorithmException(new StringBuffer().append("Cipher not found for: ").append(algorithm.getName()).toString());
        }
      }
    }
  }




  /**
   * The new object is discarded; it is created only to register the OID and the name in both
   * tables. A later Register with an equal OID or the same jceName replaces the earlier entries.
   */
  public static void Register(String oid, String name, String jceName)
  {
    new AlgorithmIdentifier(oid, name, jceName);
  }



  /**
   * Returns a copy, so setParameter or setNullForMissingParameters on the result leaves the
   * registered instance unchanged. Unknown names give null, and a null name throws
   * NullPointerException from Hashtable.
   */
  public static AlgorithmIdentifier GetAlgorithmIdentifier(String jceName)
  {
    AlgorithmIdentifier identifier = (AlgorithmIdentifier)JCENAME_AND_ALGID.get(jceName);
    if (identifier == null)
      return null;

    return (AlgorithmIdentifier)identifier.clone();
  }



  /**
   * Moves the identifier's JCE name onto a new OID. The old OID key stays in OID_AND_JCENAME, so
   * both OIDs then map to the same JCE name. The JCE name now maps to the identifier passed in,
   * which may differ from the instance registered before.
   */
  public static boolean UpdateOID(AlgorithmIdentifier identifier, Asn1ObjectIdentifier algorithm)
  {
    try
    {
      String jceName = (String)OID_AND_JCENAME.get(identifier.algorithm);
      // The OID is replaced after the map updates. If the old OID had no JCE name, the null value
      // makes Hashtable.put throw, and false is returned with the old OID kept.

      OID_AND_JCENAME.put(algorithm, jceName);
      JCENAME_AND_ALGID.put(jceName, identifier);
      identifier.algorithm = algorithm;
    } catch (Exception e) {
      return false;
    }

    return true;
  }



  /**
   * Rebuilds the identifier's OID object from its current OID string, name and abbreviation, then
   * registers that new object under jceName. The old OID key and any entry for the previous JCE
   * name stay in the tables.
   */
  public static boolean UpdateOIDbyString(AlgorithmIdentifier identifier, String jceName)
  {
    try
    {
      String oid = identifier.algorithm.getOID();
      String name = identifier.algorithm.getName();
      String abbreviation = identifier.algorithm.getAbbreviation();
      Object o = null;

      // Picks the constructor by which parts equal the OID string. If both the name and the
      // abbreviation equal it, only the OID is passed. If only the name equals it, an empty name
      // with the abbreviation is passed. If only the abbreviation equals it, the OID and name are
      // passed. If neither does, all three are passed.
      if (name.equals(oid))
      {
        if (abbreviation.equals(oid)) {
          o = new Asn1ObjectIdentifier(oid);
        }
        else
        {
          o = new Asn1ObjectIdentifier(oid, "", abbreviation);
        }

      }
      else if (abbreviation.equals(oid)) {
        o = new Asn1ObjectIdentifier(oid, name);
      }
      else {
        o = new Asn1ObjectIdentifier(oid, name, abbreviation);
      }

      // The rebuilt OID replaces the current one before the maps are updated. A null jceName
      // makes the put throw, and false is returned with the rebuilt OID already in
      // place.
      identifier.algorithm = ((Asn1ObjectIdentifier)o);

      // A null name or abbreviation throws NullPointerException earlier, in the equals calls
      // above, before anything changes, so false is returned with the identifier untouched.
      OID_AND_JCENAME.put(o, jceName);
      JCENAME_AND_ALGID.put(jceName, identifier);
    } catch (Exception e) {
      return false;
    }

    return true;
  }
}
