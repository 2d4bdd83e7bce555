/*
 * Builds and reads CMS envelopedData messages held as an ASN.1 ContentInfo tree whose content is
 * an EnvelopedData. To send, a caller sets the plaintext with setData, adds recipient certificates
 * (optionally merging their capabilities), calls encrypt and then encode. encrypt first encrypts
 * the data under a fresh symmetric key chosen from the merged capabilities, then RSA-wraps that
 * key once per recipient. To receive, decode parses bytes into the tree, and decrypt finds the
 * entry matching a certificate's issuer and serial, unwraps the key with the private key and
 * decrypts the content. The instance also serves as a read-only DataSource whose stream is a fresh
 * encoding of the tree.
 */
package telvilia.sig.smime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.activation.DataSource;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

import telvilia.sig.asn.AbstractAsnObject;
import telvilia.sig.asn.AsnInteger;
import telvilia.sig.asn.DecodeException;
import telvilia.sig.asn.EncodeException;
import telvilia.sig.asn.Null;
import telvilia.sig.asn.ObjectIdentifier;
import telvilia.sig.asn.TypeMapper;
import telvilia.sig.asn.pkcs7.PKCS7Oids;
import telvilia.sig.asn.cms.CertificateChoices;
import telvilia.sig.asn.cms.CertificateSet;
import telvilia.sig.asn.cms.CmsOids;
import telvilia.sig.asn.cms.ContentEncryptionAlgorithm;
import telvilia.sig.asn.cms.ContentInfo2;
import telvilia.sig.asn.cms.EnvelopedData;
import telvilia.sig.asn.cms.IssuerAndSerial;
import telvilia.sig.asn.cms.KeyEncryptionAlgorithm;
import telvilia.sig.asn.cms.KeyTransRecipientInfo;
import telvilia.sig.asn.cms.RawOctets;
import telvilia.sig.asn.cms.RecipientInfo;
import telvilia.sig.asn.cms.RecipientInfos;
import telvilia.sig.asn.cms.Rc2Parameters;
import telvilia.sig.asn.cms.SignerIdentifier;
import telvilia.sig.asn.x509.Certificate2;
import telvilia.sig.pki.AlgorithmMapper;
import telvilia.sig.pki.certificate.WrappedCertificate;
import telvilia.util.UTIL_;

/**
 * DataSource view of the message: reads come from the current encoding, writes are refused.
 */
class EnvelopedDataContentInfo implements DataSource
{
   /**
    * Chunk size used when streaming through the cipher streams in decrypt and encryptContent.
    */
   private final static int BUFFER_SIZE = 4096;

   /**
    * Outer ASN.1 tree that encode writes and decode replaces; its content is the envelopedData
    * object below.
    */
   private ContentInfo2 contentInfo=null;
   /**
    * Same object installed as contentInfo's content, so edits made through this field appear in
    * the encoding; set to null when a decoded message is not envelopedData.
    */
   private EnvelopedData envelopedData=null;
   /**
    * Plaintext given to setData; decode resets it to null, and getEncryptionAlgorithm uses null to
    * tell a decoded message from one being built.
    */
   private byte[] data=null;
   /**
    * Preferences merged from recipients; its preferred encryption picks the algorithm and key size
    * in encryptContent.
    */
   private Capabilities capabilities=null;
   /**
    * X509Certificate entries in insertion order, duplicates kept; addRecipientKeys writes one
    * RecipientInfo per entry.
    */
   private Vector recipients=null;
   /**
    * JCE provider name for every Cipher lookup; null means the default provider search.
    */
   private String provider=null;

   /**
    * Holds value of property contentType.
    */
   private String contentType = null;

   /**
    * Starts an empty envelope of version 0 whose inner content type is data and outer type
    * envelopedData; contentType is only stored for getContentType.
    */
   public EnvelopedDataContentInfo(String contentType)
   {
      this.capabilities= new Capabilities();
      this.recipients = new Vector();
      this.contentType = contentType;
      this.envelopedData = new EnvelopedData("envelopedData");
      // Version 0 until setOriginator adds an originator certificate and raises it to 2.
      this.envelopedData.getVersion().setValue(AsnInteger.MakeValue(0));
      this.envelopedData.getEncryptedContentInfo().getContentType().copyOf(CmsOids.DATA);
      this.contentInfo = new ContentInfo2("contentInfo");
      this.contentInfo.getContentType().copyOf(CmsOids.ENVELOPED_DATA);
      this.contentInfo.getContent().setActual(this.envelopedData);
   }

   /**
    * Adds a recipient without touching the merged capabilities, so the content algorithm is
    * unaffected.
    */
   public void addRecipient(X509Certificate cert) { 
       recipients.add(cert); 
   }
   
   public void addRecipient(X509Certificate cert, Capabilities caps) 
   { 
       recipients.add(cert);
       // Each call folds this recipient's capabilities into the shared set consulted at encryption
       // time.
       capabilities.merge(caps);
   }

   public void decode(byte[] bytes) throws DecodeException
   {
      // The develop-mode flag also switches global ASN logging as a side effect; the call resolves
      // to decode(byte[], boolean), which supplies no type mapper.
      this.decode(bytes, MimeUtils.setLogFromDevelop());
   }

   public void decode(byte[] bytes, TypeMapper typeMapper, boolean logging) throws DecodeException
   {
      // Cleared so getEncryptionAlgorithm reads the algorithm from the decoded envelope rather
      // than from capabilities.
      this.data=null;
      // Wraps the caller's mapper, which is null when reached through decode(byte[], boolean).
      AuthAttrTypeMapper authAttrTypeMapper = new AuthAttrTypeMapper(typeMapper);
      this.contentInfo=new ContentInfo2("contentInfo");
      this.contentInfo.setTypeMapper(authAttrTypeMapper);
      // Logging is a static switch on AbstractAsnObject, so it affects every ASN object, not just
      // this tree; the " < " prefix marks decoding, as " > " marks encoding.
      AbstractAsnObject.SetLogEnabled(logging);
      AbstractAsnObject.SetLogPrefix(logging?" < ":" ");
      this.contentInfo.decode(bytes);
      // Any other content type leaves no envelope behind, so no stale EnvelopedData from an
      // earlier message remains in use.
      if(!CmsOids.ENVELOPED_DATA.equals(this.contentInfo.getContentType()))
      {
         this.envelopedData=null;
         throw new DecodeException("contentType of decoded CMS message must be envelopedData");
      }
      else
         this.envelopedData=(EnvelopedData)this.contentInfo.getContent().getActual();
   }

   public void decode(byte[] bytes, boolean logging) throws DecodeException
   {
      this.decode(bytes, null, logging);
   
   }

   /**
    * Returns the decrypted content for the holder of recipientCert; requires a decoded or
    * encrypted envelope whose recipient entries are key-transport ones, since each is cast to
    * KeyTransRecipientInfo.
    */
   public byte[] decrypt(final X509Certificate recipientCert, PrivateKey key)
     throws SMIMEException, NoSuchAlgorithmException
   {
      RecipientInfo recipientInfo = this.findRecipientInfo(recipientCert);

      // findRecipientInfo returns null when no entry's issuer and serial number equal those of the
      // certificate.
      if(recipientInfo==null)
         throw new SMIMEException("Certificate not in the list of recipients");

      ContentEncryptionAlgorithm contentEncryptionAlgorithm = this.envelopedData.getEncryptedContentInfo().getContentEncryptionAlgorithm();
      byte[] encryptedKey = (byte[])(((KeyTransRecipientInfo)recipientInfo.getActual()).getEncryptedKey().getValue());
      try
      {
         // The JCE name, such as DESede, serves both as the unwrapped key's algorithm and as the
         // prefix of the content transformation.
         String algorithmName=AlgorithmMapper.GetJavaAlgorithm(contentEncryptionAlgorithm.getAlgorithm());
         Cipher keyCipher=this.getCipher("RSA/ECB/PKCS1Padding");
         // RSA with PKCS#1 padding in unwrap mode recovers the symmetric content key wrapped by
         // addRecipientKeys.
         keyCipher.init(Cipher.UNWRAP_MODE, key);
         SecretKey contentKey=(SecretKey)keyCipher.unwrap(encryptedKey, algorithmName, Cipher.SECRET_KEY);

         Cipher contentCipher=this.getCipher(algorithmName+"/CBC/PKCS5Padding");
         AlgorithmParameterSpec paramSpec=null;
         // DES and triple DES carry their parameters as a bare octet string holding the IV.
         if(contentEncryptionAlgorithm.getAlgorithm().equals(CmsOids.DES_EDE3_CBC) || contentEncryptionAlgorithm.getAlgorithm().equals(PKCS7Oids.desCbcOid)) // DES-EDE3 or DES
         {
            byte[] iv=(byte[])contentEncryptionAlgorithm.getParameters().getActual().getValue();
            paramSpec =new IvParameterSpec(iv);
         }
         else if(contentEncryptionAlgorithm.getAlgorithm().equals(CmsOids.RC2_CBC))
         { // rc2
            Rc2Parameters param =(Rc2Parameters)contentEncryptionAlgorithm.getParameters().getActual();
            int rc2Version =((BigInteger)param.getRc2ParameterVersion().getValue()).intValue();
            byte[] iv =(byte[])param.getIv().getValue();
            // RC2 parameter version to effective key bits: 160 gives 40, 120 gives 64, 58 gives
            // 128; getEncryptionAlgorithm and encryptContent use the same table and must stay in
            // step with it.
            switch(rc2Version)
            {
               case 160:
                  paramSpec=new RC2ParameterSpec(40, iv);
                  break;
               case 120:
                  paramSpec =new RC2ParameterSpec(64, iv);
                  break;
               case 58:
                  paramSpec =new RC2ParameterSpec(128, iv);
                  break;
               default:
                  throw new SMIMEException("Unsupported RC2ParameterVersion: "+rc2Version);
            }
         }
         else
         {
            // Any other content algorithm is rejected before the key is used.
            throw new SMIMEException("Supported algorithm only DESede,DES or RC2.");
         }

         long t=System.currentTimeMillis();
         // The IV from the parameters must match the one generated at encryption or the first
         // block decrypts wrongly.
         contentCipher.init(Cipher.DECRYPT_MODE, contentKey, paramSpec);
         ByteArrayInputStream bais=new ByteArrayInputStream((byte[])((this.envelopedData.getEncryptedContentInfo().getEncryptedContent()).getValue()));
         ByteArrayOutputStream baos=new ByteArrayOutputStream();
         // The CipherInputStream strips the PKCS5 padding at end of stream, so the collected bytes
         // are exactly the plaintext.
         CipherInputStream cis=new CipherInputStream(bais, contentCipher);
         int numRead = 0;
         byte[] buf=new byte[BUFFER_SIZE];
         while ((numRead = cis.read(buf)) != -1) 
         {
            baos.write(buf, 0, numRead);
         }
         cis.close();
         t=System.currentTimeMillis()-t;
         return baos.toByteArray();
      }
      catch(IOException ex)
         { throw new SMIMEException("Unable to decrypt", ex); }

      catch(InvalidKeyException ex)
      {
         UTIL_.RunExc(ex);
         throw new SMIMEException("Problem with key", ex);
      }
      catch(NoSuchProviderException ex) { throw new NoSuchAlgorithmException("Unable to find provider: "+this.provider); }
      catch(InvalidAlgorithmParameterException ex) { throw new SMIMEException("Invalid InvalidAlgorithmParameterException", ex); }
      catch(GeneralSecurityException ex)
      {
         // Remaining security failures are sorted by subtype into SMIMEExceptions with specific
         // messages; a wrong private key commonly surfaces as bad padding.
         if(ex instanceof IllegalBlockSizeException)
            throw new SMIMEException("Illegal Block Size", ex);
         else if(ex instanceof NoSuchPaddingException)
            throw new SMIMEException("Unable to handle the padding needed", ex);
         else if(ex instanceof BadPaddingException)
         {
            ex.printStackTrace();
            throw new SMIMEException("Bad padding used", ex);
         }
         else
            throw new SMIMEException(ex);
      }
   }

   public byte[] encode() throws EncodeException
   {
      // Encodes with logging decided by develop mode.
      return this.encode(MimeUtils.setLogFromDevelop());
   }

   public byte[] encode(boolean logging) throws EncodeException
   {
      AbstractAsnObject.SetLogEnabled(logging);
      AbstractAsnObject.SetLogPrefix(logging?" > ":" ");
      // Writes the whole tree as it stands, so for an outgoing message encrypt must have run first
      // or the content and recipient entries are empty.
      return this.contentInfo.encode();
   }

   /**
    * Content is encrypted first because that step creates the key each recipient entry wraps;
    * calling again makes a new key and replaces the content and all recipient entries.
    */
   protected void encrypt() throws SMIMEException
   {
      SecretKey key = this.encryptContent();
      this.addRecipientKeys(key);
   }

   // Returns true if and only if decrypting yields
   // the same original data which was earlier encrypted
   // by the same matching key.
   public boolean check(final X509Certificate recipientCert, PrivateKey key) throws Exception
   {
      // Requires this.data from setData and an envelope encrypted in this instance; a length
      // mismatch yields false, as does the first differing byte.
      boolean same = true;
      byte[] encrBytes=(byte[])((this.envelopedData.getEncryptedContentInfo().getEncryptedContent()).getValue());
      byte[] original=this.data;
      byte[] decrypted=this.decrypt(recipientCert, key);
      if(original.length==decrypted.length)
      {
         for(int i=0;i<original.length;i++)
         {
            if(original[i]!=decrypted[i])
               return false;
         }
      }
      else
         same=false;
      return(same);
   }

   /**
    * Returns a new Cipher for the transformation, from the configured provider when one is set.
    */
   private Cipher getCipher(String algorithm)
          throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException
   {
      if(this.provider!=null)
         return Cipher.getInstance(algorithm, this.provider);
      else
         return Cipher.getInstance(algorithm);
   }
   /**
    * Getter for property contentType.
    * @return Value of property contentType.
    */
   public String getContentType() {
      return this.contentType;
   }
   
   /**
    * With no plaintext held (decoded or never set), derives the algorithm from the envelope;
    * otherwise reports the capabilities' preference that encryptContent will use.
    */
   public Algorithm getEncryptionAlgorithm() throws NoSuchAlgorithmException
   {
      if (this.data == null)
      {
         ContentEncryptionAlgorithm algorithm = this.envelopedData.getEncryptedContentInfo().getContentEncryptionAlgorithm();
         String algorithmName=AlgorithmMapper.GetJavaAlgorithm(algorithm.getAlgorithm());
         int keyLength=0;
         // Fixed sizes: DESede counts 168 key bits and DES 56; any other name is read as RC2, e.g.
         // version 120 gives 64.
         if (algorithmName.equalsIgnoreCase("DESede"))
            keyLength=168;
         else if (algorithmName.equals("DES"))
            keyLength=56;
         else
         { // RC2
            Rc2Parameters p = (Rc2Parameters) algorithm.getParameters().getActual();
            switch (p.getRc2ParameterVersion().getIntValue())
            {
               case 160:
                  keyLength=40;
                  break;
               case 120:
                  keyLength=64;
                  break;
               case 58:
                  keyLength=128;
                  break;
               default:
                  throw new NoSuchAlgorithmException("Illegal rc2Parameter version - "+p.getRc2ParameterVersion().getIntValue());
            }
         }
         return new Algorithm(algorithmName, keyLength);
      }
      else
         return this.capabilities.getPreferredEncryption();
   }

   public InputStream getInputStream() throws IOException
   {
      // Each call encodes afresh; an EncodeException becomes an IOException carrying only its
      // message.
      try { return new ByteArrayInputStream(this.encode()); }
      catch(EncodeException ex) { throw new IOException("Unable to do ASN encode: "+ex.getMessage()); }
   }

   public String getName()
   {
      return "EnvelopedDataContentInfo";
   }

   /**
    * Converts each originator certificate choice, assumed to hold a Certificate2, to a Java
    * certificate in stored order; the first failed conversion aborts the whole call.
    */
   public Enumeration getOriginatorCertificates() throws SMIMEException
   {
      Vector v=new Vector();
      CertificateSet certSet=this.envelopedData.getOriginatorInfo().getCerts();
      for(int i=0;i<certSet.getComponentCount();i++)
      {
         Certificate2 asnCert=(Certificate2)((CertificateChoices)certSet.getComponentAt(i)).getActual();
         try { v.addElement(WrappedCertificate.AsnToJava(asnCert)); }
         catch(EncodeException ex) { throw new SMIMEException("Unable to convert ASN cert to Java cert", ex); }
         catch(CertificateException ex) { throw new SMIMEException("Unable to convert ASN cert to Java cert", ex); }
      }
      return v.elements();
   }

   public OutputStream getOutputStream()
   {
      // The DataSource is read-only; content enters through setData or decode.
      throw new UnsupportedOperationException("EnvelopedDataContentInfo does not support getOutputStream()");
   }

    /**
     * Getter for property provider.
     * @return Value of property provider.
     */
    public java.lang.String getProvider() {
        return provider;
    }
    
   /**
    * Builds the issuer-and-serial identifier of recipientCert, taking the serial from the Java
    * object and the issuer from its re-decoded DER, then returns the first recipient entry whose
    * rid equals it.
    */
   private RecipientInfo findRecipientInfo(X509Certificate recipientCert)
   {
      IssuerAndSerial recipientAsnCert=new IssuerAndSerial("issuerAndSerialNumber");
      recipientAsnCert.getSerialNumber().setValue(recipientCert.getSerialNumber());
      Certificate2 c2=new Certificate2("asnCert");
      try { c2.decode(recipientCert.getEncoded()); }
      catch(DecodeException ex) { throw new IllegalArgumentException("Invalid ASN cert"); }
      catch(CertificateEncodingException ex) { throw new IllegalArgumentException("Invalid ASN cert"); }
      recipientAsnCert.getIssuer().copyOf(c2.getIssuer());
      int i=-1;
      RecipientInfos recipients=this.envelopedData.getRecipientInfos();
      for(i=0;i<recipients.getComponentCount();i++)
      {
         RecipientInfo info=(RecipientInfo)recipients.getComponentAt(i);
         if(((KeyTransRecipientInfo)info.getActual()).getRid().getActual().equals(recipientAsnCert))
            return info;
      }
      return null;
   }

   /**
    * Wraps each recipient entry in a RecipientInformation in stored order; an envelope with no
    * entries gives an empty enumeration.
    */
   public Enumeration getRecipients() throws SMIMEException
   {
      Vector v = null;
      RecipientInfos recipients=this.envelopedData.getRecipientInfos();
      v=new Vector(recipients.getComponentCount());
      for(int i=0;i<recipients.getComponentCount();i++)
      {
         RecipientInfo info=(RecipientInfo)recipients.getComponentAt(i);
         v.addElement(new RecipientInformation(info));
      }
      return (v).elements();
   }

   public void setData(byte[] data) throws SMIMEException
   {
      // Keeps the array reference as given; it must be set before encrypt, and a non-null value
      // makes getEncryptionAlgorithm use capabilities.
      this.data=data;
   }

   /**
    * Appends the originator's certificate to originatorInfo; repeated calls add more certificates,
    * and each sets the version to 2.
    */
   public void setOriginator(X509Certificate originatorCert)
                             throws EncodeException, DecodeException
   {
      try
      {
         Certificate2 certificate2 = new Certificate2("certificate");
         certificate2.decode(originatorCert.getEncoded());
         CertificateChoices certChoices = new CertificateChoices("certificateChoice");
         certChoices.setActual(certificate2);
         this.envelopedData.getOriginatorInfo().getCerts().addComponent(certChoices);
         this.envelopedData.getVersion().setValue(AsnInteger.MakeValue(2));
      }
      catch(CertificateEncodingException ex) { throw new EncodeException(ex); }
   }

    /**
     * Setter for property provider.
     * @param provider New value of property provider.
     */
    public void setProvider(java.lang.String provider) {
        this.provider = provider;
    }
    
   /**
    * Writes one key-transport entry per recipient: the content key wrapped under that recipient's
    * RSA public key, identified by issuer and serial so findRecipientInfo can match it later.
    */
   private void addRecipientKeys(SecretKey key) throws SMIMEException
   {
      try
      {
         // Cleared so a repeated encrypt does not accumulate entries wrapping earlier keys.
         this.envelopedData.getRecipientInfos().clearComponents();
         Cipher cipher=this.getCipher("RSA/ECB/PKCS1Padding");
         Iterator it=this.recipients.iterator();
         while(it.hasNext())
         {
            X509Certificate recipient=(X509Certificate)it.next();
            // One Cipher is reused; re-initialising it with each recipient's public key resets it
            // for that wrap.
            cipher.init(Cipher.WRAP_MODE, recipient.getPublicKey());
            // The identifier comes from the ASN form of the certificate, the same form
            // findRecipientInfo compares against.
            Certificate2 c2=WrappedCertificate.JavaToAsn(recipient);
            byte[] encrKey=cipher.wrap(key);
            RecipientInfo info=new RecipientInfo("recipientInfo");
            KeyTransRecipientInfo ktri=info.getKtri();
            info.setActual(ktri);
            ktri.getVersion().setValue(AsnInteger.MakeValue(0));
            ktri.getEncryptedKey().setValue(encrKey);
            SignerIdentifier id=ktri.getRid();
            id.setActual(id.getIssuerAndSerialNumber());
            id.getIssuerAndSerialNumber().getIssuer().copyOf(c2.getIssuer());
            id.getIssuerAndSerialNumber().getSerialNumber().copyOf(c2.getSerialNumber());
            KeyEncryptionAlgorithm keak=ktri.getKeyEncryptionAlgorithm();
            keak.getAlgorithm().copyOf(CmsOids.RSA_ENCRYPTION);
            // The key encryption algorithm is rsaEncryption with an explicit NULL parameter.
            keak.getParameters().setActual(new Null("null"));
            this.envelopedData.getRecipientInfos().addComponent(info);
         }
      }
      catch(NoSuchPaddingException ex) { throw new SMIMEException(ex); }
      catch(NoSuchProviderException ex) { throw new SMIMEException("Unable to find provider: "+this.provider, ex); }
      catch(IllegalBlockSizeException ex) { throw new SMIMEException(ex); }
      catch(InvalidKeyException ex) { throw new SMIMEException(ex); }
      catch(NoSuchAlgorithmException ex) { throw new SMIMEException(ex); }
      catch(CertificateException ex) { throw new SMIMEException(ex); }
      catch(DecodeException ex) { throw new SMIMEException(ex); }
   }

   /**
    * Generates the content key from the preferred algorithm, encrypts this.data in CBC mode with
    * PKCS5 padding, stores the ciphertext and records the algorithm identifier and its IV or RC2
    * parameters; returns the key for wrapping.
    */
   private SecretKey encryptContent() throws SMIMEException
   {
      KeyGenerator generator=null;
      SecretKey secret=null;
      Cipher cipher=null;
      Algorithm algorithm = null;
      algorithm = this.capabilities.getPreferredEncryption();
      String algorithmName=algorithm.getName();
      int keySize=algorithm.getKeySize();
      try
      {
         generator=KeyGenerator.getInstance(algorithmName);
         // A DESede request of 168 bits that the generator rejects is retried with 192, the same
         // key counted with parity bits.
         try{ generator.init(keySize); }
         catch(IllegalArgumentException ex)
         {
            if((keySize==168) && (algorithmName.equals("DESede"))) // 3DES case
               generator.init(192); // 24 bytes = with parity bits
         }
         secret=generator.generateKey();
         cipher=this.getCipher(algorithmName+"/CBC/PKCS5Padding");
         // No IV is supplied, so the cipher picks one itself; getIV below reads it back for the
         // parameters.
         cipher.init(Cipher.ENCRYPT_MODE, secret);
         AlgorithmParameterSpec paramSpec=null;

         long t=System.currentTimeMillis();
         ByteArrayInputStream bais=new ByteArrayInputStream(this.data);
         ByteArrayOutputStream baos=new ByteArrayOutputStream();
         CipherOutputStream cos=new CipherOutputStream(baos, cipher);
         int numRead = 0;
         byte[] buf=new byte[BUFFER_SIZE];
         while ((numRead = bais.read(buf)) != -1) 
           cos.write(buf, 0, numRead);
         // Closing the stream emits the final padded block, which must happen before the buffer is
         // read.
         cos.flush();
         cos.close();
         this.envelopedData.getEncryptedContentInfo().getEncryptedContent().setValue(baos.toByteArray());
         t=System.currentTimeMillis()-t;

         ContentEncryptionAlgorithm encrAlgo=this.envelopedData.getEncryptedContentInfo().getContentEncryptionAlgorithm();
         // Maps the JCE name back to its algorithm identifier, the inverse of the lookup in
         // decrypt.
         encrAlgo.getAlgorithm().copyOf(AlgorithmMapper.GetAlgorithmId(algorithmName));
         if(algorithmName.equalsIgnoreCase("RC2"))
         {
            Rc2Parameters param = new Rc2Parameters("rc2cbcParameter");
            param.getIv().setValue(cipher.getIV());
            // Reverse of the RC2 table in decrypt: a 128-bit key is recorded as version 58, 40 as
            // 160, 64 as 120; other sizes are rejected.
            switch(keySize)
            {
               case 40:
                  param.getRc2ParameterVersion().setValue(AsnInteger.MakeValue(160));
                  break;
               case 64:
                  param.getRc2ParameterVersion().setValue(AsnInteger.MakeValue(120));
                  break;
               case 128:
                  param.getRc2ParameterVersion().setValue(AsnInteger.MakeValue(58));
                  break;
               default:
                  throw new SMIMEException(keySize+" is an invalid RC2 key size");
            }
            encrAlgo.getParameters().setActual(param);
         }
         else
         {
            // DES and triple DES store the IV alone, which decrypt reads back as raw octets.
            RawOctets iv = new RawOctets("iv");
            iv.setValue(cipher.getIV());
            encrAlgo.getParameters().setActual(iv);
         }
      }
      catch(IOException ex) { throw new SMIMEException("Unable to encrypt", ex); }
      catch(NoSuchAlgorithmException ex) { throw new SMIMEException("Unable to find needed algorithm", ex); }
      catch(NoSuchPaddingException ex) { throw new SMIMEException(ex); }
      catch(InvalidKeyException ex) { throw new SMIMEException(ex); }
      catch(NoSuchProviderException ex ) { throw new SMIMEException("Unable to find provider: "+this.provider, ex); }
      catch(GeneralSecurityException ex) { throw new SMIMEException(ex); }
      return secret;
   }
}
