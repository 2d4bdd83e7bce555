package telvilia.sig.smime;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.IllegalWriteException;
import javax.mail.MessagingException;
import javax.mail.internet.HeaderTokenizer;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import telvilia.cert.SignaturePlacer;
import telvilia.coll.Properties;
import telvilia.ext.client.AppAssistant;
import telvilia.sql.JDBC;
import telvilia.sql.SqlException;

/**
 * Defines a (detached) multipart/signed MIME type.
 * 
 * Essentially a SignedMultipart is a Multipart containing two BodyParts, the first 
 * containing the signed data, the second containing a detached signature.
 *
 * Once a SignedMultipart has been constructed it is locked. This is to ensure that the 
 * signature corresponds exactly to the content. If you need to change the body of
 * a SignedMultipart, simply construct a new one.
 *
 */
public class SignedMultipart extends MimeMultipart implements SignedContent {

  // locked down after its construction
  private boolean locked = false;

  // the signature part
  private SignedBodyPart signedPart = null;

  /**
   * Construct a multipart/signed from a DataSource
   * 
   * This constructor should be used to re/construct a signed multipart. For example from
   * JavaMail.
   *
   */
  public SignedMultipart(DataSource ds)
    throws MessagingException {

    super(ds);

    // unlocked while initialising
    locked = false;

    // the boundary from the content-type header
    String myBoundary = null;

    // Parse the headers
    HeaderTokenizer ht = new HeaderTokenizer(getContentType(), HeaderTokenizer.MIME);

    for (HeaderTokenizer.Token token = ht.next();
      (token.getType() != HeaderTokenizer.Token.EOF);
      token = ht.next()) {
      String keyword = token.getValue().toLowerCase();
      if (keyword.startsWith("boundary")) {
        // skip the '=' special
        ht.next();
        myBoundary = ht.next().getValue();
      }
    }

    // have we found the boundary?
    if (myBoundary == null)
      throw new MessagingException("No boundary found in content-type header");

    // a full boundary marker
    String partBoundary = "--" + myBoundary;

    // Should have two body parts
    int count = getCount();
    if (count != 2)
      throw new MessagingException(
        "Expected two body parts parts, one for the content, one for the signature. Found "
          + count
          + " body parts");

    try {

      // get the input stream 
      InputStream is = ds.getInputStream();
      try {

      // create a buffered reader
      BufferedReader br = new BufferedReader(new InputStreamReader(is, "ISO-8859-1"));

      // skip everything up to the first boundary

      String line = br.readLine();
      record : while (!line.startsWith(partBoundary)) {
        line = br.readLine();
      } // while

      // collects the raw bytes of the signed content
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      // first line of the signed content
      line = br.readLine();

      String lineTerminator = "\r\n";
      // we optimize this by constructing the bytes of the line terminator once
      byte[] partTerminator = lineTerminator.getBytes("ASCII");

      // read until the next boundary
      byte[] lineBytes = null;
      record : while (true) {
        // get the line as bytes
        lineBytes = line.getBytes("ISO-8859-1");
        // write it out
        baos.write(lineBytes);
        // read the next line
        line = br.readLine();

        // stop at the next boundary
        if (line.startsWith(partBoundary)) {
          break record;
        } else {
          lineBytes = partTerminator;
          // output the line terminator
          baos.write(lineBytes);
        }
      }

      // We should have a pkcs7 signature now

      // get the inner body
      signedPart = (SignedBodyPart) getBodyPart(1).getContent();
      // and hash the bytes it encapsulates
      signedPart.hashBytes(baos.toByteArray());

      // tidy up the parts
      try {
        removeBodyPart(1);
        // replace the part with the parsed SignedBodyPart
        addBodyPart(signedPart);
      } catch (IllegalWriteException e) {
        // not fatal
      } // try

      } finally {
        is.close();
      } // try

    } catch (IOException e) {
      throw new MessagingException("??? " + e);
    } // try

    // lock the SignedMultipart down to be sure - we've made some assumptions
    // during initialization which we want to be able to rely upon
    locked = true;

  } /* init() */

  /**
   * Constructs a multipart/signed signing the given body part.
   * 
   * @param content the body part to be signed
   *
   */
  public SignedMultipart(MimeBodyPart content) throws MessagingException {
    this(content, false);
  } // init()

  /**
   * Constructs a multipart/signed signing the given body part.
   * 
   * @param content the body part to be signed
   * @param isStandard whether to use protocol=application/pkcs7-signature rather than
   * protocol=application/x-pkcs7-signature
   *
   */
  public SignedMultipart(MimeBodyPart content, boolean isStandard)
    throws MessagingException {
    this(isStandard);

    try {
      wrapContent(content, isStandard);
    } catch (IOException ioe) {
      throw new MessagingException(
        "Unable convert multipart to MIMEBodyPart",
        ioe);
    } // try

    // locked down, don't allow changes again
    locked = true;

  } // init()

  /**
   * Creates a SignedMultipart from a MimeMultipart
   * 
   * @param mimeMultipart the MimeMultipart to be signed
   *
   */
  public SignedMultipart(MimeMultipart mimeMultipart)
    throws MessagingException {
    this(mimeMultipart, false);
  }

  /**
   * Creates a SignedMultipart from a MimeMultipart
   * 
   * @param mimeMultipart the MimeMultipart to be signed
   * @param isStandard whether to use protocol=application/pkcs7-signature rather than
   * protocol=application/x-pkcs7-signature
   *
   */
  public SignedMultipart(MimeMultipart mimeMultipart, boolean isStandard)
    throws MessagingException {
    this(isStandard);

    // an already signed multipart must be read, not signed again
    if (mimeMultipart
      .getContentType()
      .toLowerCase()
      .startsWith("multipart/signed"))
      throw new MessagingException(
        "Trying to sign a multipart/signed - use SignedMultipart(DataSource ds) to read this multipart");

    try {
      // wrap the multipart in a body part
      MimeBodyPart wrappingBodyPart = new MimeBodyPart();

      wrappingBodyPart.setContent(
        mimeMultipart,
        mimeMultipart.getContentType());

      // sign the wrapping body part
      wrapContent(wrappingBodyPart, isStandard);

    } catch (IOException ioe) {
      throw new MessagingException(
        "Unable convert multipart to MIMEBodyPart",
        ioe);
    } // try

    // locked down, don't allow changes again
    locked = true;
  }

  /** 
   * Sets the multipart/signed subtype for the chosen protocol
   */
  private SignedMultipart(boolean isStandard) throws MessagingException {

    // unlocked
    locked = false;

    // ok, boundary is always automagically filled in
    if (isStandard)
      setSubType("signed; protocol=\"application/pkcs7-signature\"; micalg=sha1");
    else
      setSubType("signed; protocol=\"application/x-pkcs7-signature\"; micalg=sha1");
  }

  /**
   * Overriding JavaMail's content mutator.
   * We don't want anyone tampering with our multiparts
   */
  public void addBodyPart(BodyPart bp) throws IllegalWriteException, MessagingException {
    // check if this is a locked multipart
    if (locked)
      throw new IllegalWriteException("Can't change the content of a SignedMultipart, "
					+ " please construct a new one.");

    // delegate to MimeMultipart
    super.addBodyPart(bp);
  } /* addBodyPart() */

  /**
  * Overriding JavaMail's content mutator.
  * We don't want anyone tampering with our multiparts
  */
  public void addBodyPart(BodyPart bp, int index)
    throws IllegalWriteException , MessagingException {
    // check if this is a locked multipart
    if (locked)
      throw new IllegalWriteException(
        "Can't change the content of a SignedMultipart, "
          + " please construct a new one.");

    // delegate to MimeMultipart
    super.addBodyPart(bp, index);
  } /* addBodyPart() */

  /**
   * Add a certificate to the signature part.
   *
   * @param cert the X509Certificate to be attached
   */
  public void addCertificate(X509Certificate cert)
    throws MessagingException {
    this.signedPart.addCertificate(cert);
  } /* addCertificate() */

  /**
   * Add a Signer with default capabilities
   *
   * @param key the private key of the signer
   * @param signerCert the signing X509Certificate
   * @param provider the provider
   */
  public void addSigner(
    PrivateKey key,
    X509Certificate signerCert,
    String provider)
    throws NoSuchAlgorithmException, MessagingException {
    addSigner(key, signerCert, provider, new Capabilities());
  } /* addSigner() */

  /**
   * Add a signer with the supplied capabilities
   */
  public void addSigner(
    PrivateKey key,
    X509Certificate signerCert,
    String provider,
    Capabilities caps)
    throws NoSuchAlgorithmException, MessagingException {
    addSigner(key, signerCert, provider, caps, true);
  } /* addSigner() */

  /**
   * Add a signer to this Body Part
   * @param	key the private key
   * @param signerCert the public key in the format of an X509Certificate
   * @param provider the provider
   * @param caps the Capabilities to advertise
   * @param isStandard passed on to the signature part
   */
  public void addSigner(
    PrivateKey key,
    X509Certificate signerCert,
    String provider,
    Capabilities caps,
    boolean isStandard)
    throws NoSuchAlgorithmException, MessagingException {
    this.signedPart.addSigner(key, signerCert, provider, caps, isStandard);
  }

  /**
   * Call the server to add a signer to this Body Part
   */
  public Vector addServerSigner(
    String alias,
    Capabilities caps,
    SignaturePlacer sigPlacer,
    JDBC db,
    AppAssistant thisApp, Hashtable htContext)
    throws SqlException {
    return this.signedPart.addServerSigner(
      alias,
      caps,
      sigPlacer,
      db,
      thisApp, htContext);
  }

  /**
   * Add a signer using the first certificate of the chain,
   * with default capabilities.
   *
   */
  public void addSigner(
    PrivateKey key,
    X509Certificate[] chain,
    String provider)
    throws NoSuchAlgorithmException, MessagingException {
    addSigner(key, chain, provider, new Capabilities());
  } /* addSigner() */

  public void addSigner(
    PrivateKey key,
    X509Certificate[] chain,
    String provider,
    Capabilities caps)
    throws NoSuchAlgorithmException, MessagingException {
    // add the first signature where we specify the algorithm
    addSigner(key, chain[0], provider, caps);

    // the rest of the chain is only attached as certificates
    for (int i = 1; i < chain.length; i++)
      addCertificate(chain[i]);
  } /* addSigner() */

  /**
   * Check headers and content are consistent
   */
  public void checkDirty() throws MessagingException {
    // update the headers 
    updateHeaders();
    // update the inner SignedBodyPart
    this.signedPart.checkDirty();
  } /* checkDirty() */

  /**
   * Get the certificates attached to the signature part
   */
  public Enumeration getCertificates() throws SMIMEException {
    return this.signedPart.getCertificates();
  } /* getCertificates() */

  /**
   * Get the first SignerInformation for this SMIMEPart
   */
  public SignerInformation getFirstSigner() throws SMIMEException {
    return this.signedPart.getFirstSigner();
  } /* getFirstSigner() */

  /**
   * Get the Provider used for this SMIMEPart
   */
  public String getProvider() {
    return this.signedPart.getProvider();
  } /* getProvider() */

 /**
  * Get the signers of the signature part
  */
  public Enumeration getSigners() throws SMIMEException {
    return this.signedPart.getSigners();
  } /* getSigners() */

  /** 
   * Whether the signature part is read only
   */
  public boolean isReadOnly() {
    return this.signedPart.isReadOnly();
  } /* isReadOnly() */

  /**
   * Whether the system runs in development mode
   */
  private boolean isDevelopMode() {
    return Properties.isUnderDevelop();
  }

 /**
  * Override javax.mail.Multipart's removeBodyPart(index) to prevent
  * SignedMultiparts being changed
  */
  public void removeBodyPart(int index)
    throws IllegalWriteException, MessagingException {
    // check if this is a locked multipart
    if (locked)
      throw new IllegalWriteException(
        "Can't change the content of a SignedMultipart, "
          + "please construct a new one.");
    // delegate to MimeMultipart
    super.removeBodyPart(index);
  } /* removeBodyPart(index) */

  /**
   * Override javax.mail.Multipart's removeBodyPart(bodyPart) to prevent
   * SignedMultiparts being changed
   * 
   * @return a boolean indicating success or failure
   */
  public boolean removeBodyPart(BodyPart bp)
    throws IllegalWriteException, MessagingException {
    // check if this is a locked multipart
    if (locked)
      throw new IllegalWriteException(
        "Can't change the content of a SignedMultipart, "
          + "please construct a new one.");

    // delegate to MimeMultipart
    return super.removeBodyPart(bp);
  } /* removeBodyPart(body) */

  /**
   * Set the Provider to use to sign this SMIMEPart.
   * @param provider the provider
   */
  public void setProvider(String provider) {
    this.signedPart.setProvider(provider);
  } /* setProvider() */

  /**
   * Create the signature part for the content and add both as the
   * two parts of this multipart.
   * 
   * @param content the content to be wrapped
   * @param isStandard whether to use protocol=application/pkcs7-signature rather than
   * protocol=application/x-pkcs7-signature
   *
   */
  private void wrapContent(MimeBodyPart content, boolean isStandard)
    throws MessagingException, IOException {

    this.signedPart = new SignedBodyPart(content, isStandard, false);

    // content first, signature second
    addBodyPart(content, 0);
    addBodyPart(this.signedPart, 1);
  } /* wrapContent */

  /** 
   * Verify the signature of this signed content
   */
  public boolean verify(X509Certificate cert)
    throws NoSuchAlgorithmException, CertificateException {
    // delegate the signature verification to the signature part
    return this.signedPart.verify(cert);
  } /* verify() */

  /**
   * Verifies the signature against the given certificate
   */
  public void verifySignature(X509Certificate cert)
    throws NoSuchAlgorithmException, CertificateException {
      // delegate the signature verification to the signature part
      this.signedPart.verifySignature(cert);
  } /* verifySignature() */

 /**
  * Check we are up to date and then write out the multipart
  */
  public void writeTo(OutputStream os) throws MessagingException, IOException {
    checkDirty();
    super.writeTo(os);
  } /* writeTo() */

} /* SignedMultipart() */
