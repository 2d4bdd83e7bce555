/*
 * Supplies the shared base for XML signature factories. Subclasses implement creating,
 * parallel-signing, counter-signing and verifying, while the concrete static helpers here do the
 * supporting work. The helpers map caller option values to known constants and compute grace
 * periods. They test revocation against a CRL or OCSP responses, and fetch or resolve
 * certificates, CRLs and OCSP responses from URLs, LDAP, reference attributes, registries, arrays
 * or embedded revocation values. Canonicalization, core validation and XAdES v1.3.2 reference
 * checks go through Apache XML Security. Off-line resources, properties, search directories and
 * the MIME registry are static state shared process-wide.
 */
package hu.telvilia.cryptosigno.api.a2.xml.dsig;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.IntermediateCertRegistry;
import hu.telvilia.cryptosigno.api.InvalidMimeTypeException;
import hu.telvilia.cryptosigno.api.InvalidXMLSignatureException;
import hu.telvilia.cryptosigno.api.OCSPDecodeException;
import hu.telvilia.cryptosigno.api.OtherEECertRegistry;
import hu.telvilia.cryptosigno.api.PersonalEECertRegistry;
import hu.telvilia.cryptosigno.api.TrustAnchorRegistry;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.api.a2.ocsp.OCSPUtils;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.CertificateStatus;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPResponse_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.RevokedInfo_;
import hu.telvilia.cryptosigno.api.a2.policy.SignaturePolicy;
import hu.telvilia.cryptosigno.api.a2.timestamp.HttpInitializer;
import hu.telvilia.cryptosigno.api.a2.xas.A1XMLResolverLocalFilesystem;
import hu.telvilia.cryptosigno.api.a2.xas.A2XMLResolverReference;
import hu.telvilia.cryptosigno.api.a2.xas.XASSignature;
import hu.telvilia.cryptosigno.api.a2.xml.XMLConstants;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.ReferenceResolver;
import hu.telvilia.cryptosigno.api.a2.xml.objects.DataObjectFormat;
import hu.telvilia.cryptosigno.api.a2.xml.objects.DetachedToBeSignedInfo;
import hu.telvilia.cryptosigno.api.a2.xml.objects.InsideToBeSignedInfo;
import hu.telvilia.cryptosigno.api.a2.xml.objects.OfflineResource;
import hu.telvilia.cryptosigno.api.a2.xml.objects.WithDataObjectFormat;
import hu.telvilia.cryptosigno.api.a2.xml.xades.AttributeRevocationValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CertificateValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.RevocationValuesType;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CRLException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.security.auth.login.LoginException;
import javax.xml.transform.TransformerException;

import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.Base64;
import org.apache.xml.security.utils.SignerOutputStream;
import org.apache.xml.security.utils.resolver.ResourceResolver;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**  
 * <p>Abstract base class of factory classes for generating and validating XML Signatures and related objects.</p>
 * These objects are used when validating an XML Signature. Some are also used when creating an XML Signature.<br>
 *
 */
public abstract class XMLSignatureFactory extends XMLUtils
{

/////////////////////////
//////// Fields ////////
///////////////////////

  /**  
   * MIME type for XML.
   */
  public static final String MIME_APP_XML = "text/xml";

  /** Grace period hours for all signature levels */
  public final static int GRACEPERIOD_ENCHANCED = 24;
  /** Grace period hours for qualified signature level */
  public final static int GRACEPERIOD_QUALIFIED = 24;
  /** Grace period minutes for Enhanced signature level (using OCSP revocation checking) */
  public final static int GRACEPERIOD_OCSP = 30;

  /** Static list of off-line resources */
  private static Vector offLineResources = new Vector();

  /** Static properties container for initialization procedures */
  private static Properties properties = new Properties();

  /** Static storage of global search directories for resolving off-line resources */
  private static Vector globalSearchDirectories = new Vector();

  /** Static container for supported MIME types, key = extension */
  private static SortedMap mimeByExtension = new TreeMap();

  /** Static container for supported MIME extensions, key = type */
  private static SortedMap mimeByType = new TreeMap();

  /**
   * Runs once at class load, before any caller can register or look up a MIME type. Each pair
   * passes through RegisterMime, so it gets the same lowercasing and replacement rules as a later
   * caller registration. Because Hashtable enumeration order is unspecified, an extension pair
   * that shares one type is not kept in a fixed way. For mpeg and mpg, both mapping to video/mpeg,
   * the type map keeps whichever was registered last, so MimeTypeByType("video/mpeg") may report
   * either extension.
   */
  static
  {
    // Temporary extension-to-type table used only inside this block; the lasting registry is the
    // pair of sorted maps filled by RegisterMime.
    Hashtable mimes = new Hashtable();

    // Basic MIME types
    mimes.put("au","audio/basic");
    mimes.put("avi","video/x-msvideo");
    mimes.put("bmp","image/bmp");
    mimes.put("body","text/html");
    mimes.put("cer","application/x-x509-ca-cert");
    mimes.put("crl","application/x-pkcs7-crl");
    mimes.put("css","text/css");
    mimes.put("doc","application/msword");
    mimes.put("dtd","text/plain");
    mimes.put("gif","image/gif");
    mimes.put("htm","text/htm");
    mimes.put("html","text/html");
    mimes.put("jar","application/java-archive");
    mimes.put("jpg","image/jpeg");
    mimes.put("mac","image/x-macpaint");
    mimes.put("man","application/x-troff-man");
    mimes.put("mid","audio/x-midi");
    mimes.put("mov","video/quicktime");
    mimes.put("movie","video/x-sgi-movie");
    mimes.put("mp3","audio/x-mpeg");
    mimes.put("mpeg","video/mpeg");
    mimes.put("mpg","video/mpeg");
    mimes.put("pdf","application/pdf");
    mimes.put("pic","image/pict");
    mimes.put("qt","video/quicktime");
    mimes.put("qti","image/x-quicktime");
    mimes.put("rtf","application/rtf");
    mimes.put("rtx","text/richtext");
    mimes.put("smf","audio/x-midi");
    mimes.put("smd","audio/basic");
    mimes.put("tif","image/tiff");
    mimes.put("txt","text/plain");
    mimes.put("xwd","image/x-windowdump");
    mimes.put("wav","audio/x-wav");
    mimes.put("wrl","x-world/x-vrml ");
    mimes.put("xsd","application/xsd");
    mimes.put("xml","text/xml");
    mimes.put("zip","application/zip");

    // Put them in the static maps
    Enumeration keys = mimes.keys();
    // Walks every key of the temporary table, so each listed extension ends up in mimeByExtension
    // and its type in mimeByType.
    while (keys.hasMoreElements())
    {
      String mimeExt = (String)keys.nextElement();
      RegisterMime(mimeExt,(String)mimes.get(mimeExt));
    }
  } // static

  /** Type of signature factory */
  protected String type;

///////////////////////////
//////// Interface ////////
///////////////////////////

  /**  
   * Get the type of this factory.
   * @return String type.
   */
  public String getType()
  {
    // The field is never assigned in this class, so the value returned is whatever a subclass
    // stored, or null if none did.
    return type;
  }

////////////////////////////////
//////// Factory methods ////////
////////////////////////////////

  /**  
   * Create a new xml digital signature document object based on the passed specifications.
   * @param signatureSpecs XMLSignContext
   * @param xmlSigningSubjectURI File
   * @param signingPrivateKey PrivateKey
   * @param signingPublicCertificateChain X509Certificate[]
   * @param signatureProvider Provider
   * @throws ApiXMLException
   * @throws InvalidXMLSignatureException
   * @throws InvalidKeyException
   * @throws MalformedURLException
   * @throws NullPointerException
   * @return Document
   */
  public abstract Document createSignatureDocument(XMLSignContext signatureSpecs,
                                                   File xmlSigningSubjectURI,
                                                   PrivateKey signingPrivateKey,
                                                   X509Certificate[] signingPublicCertificateChain,
                                                   Provider signatureProvider)
                                                   throws InvalidKeyException,
                                                          MalformedURLException,
                                                          BadApiUsageException,
                                                          InvalidMimeTypeException,
                                                          ApiXMLException,
                                                          InvalidXMLSignatureException,
                                                          NullPointerException;

  /**  
   * Create a new xml digital signature document object based on the passed specifications.
   * @param signatureSpecs XMLSignContext
   * @param xmlSigningSubjectURI File
   * @param signingPrivateKey PrivateKey
   * @param signingPublicCertificate X509Certificate
   * @param signatureProvider Provider
   * @throws ApiXMLException
   * @throws InvalidXMLSignatureException
   * @throws InvalidKeyException
   * @throws MalformedURLException
   * @throws NullPointerException
   * @return Document
   */
  public abstract Document createSignatureDocument(XMLSignContext signatureSpecs,
                                                   File xmlSigningSubjectURI,
                                                   PrivateKey signingPrivateKey,
                                                   X509Certificate signingPublicCertificate,
                                                   Provider signatureProvider)
                                                   throws InvalidKeyException,
                                                          MalformedURLException,
                                                          BadApiUsageException,
                                                          InvalidMimeTypeException,
                                                          ApiXMLException,
                                                          InvalidXMLSignatureException,
                                                          CertPathBuilderException,
                                                          CertPathValidatorException,
                                                          NullPointerException;

  /**  
   * Add a parallel signature to the existing multiple signature.
   * @param xmlMultipleSignature XMLMultipleSignature
   * @param xpaths String[]
   * @param signatureSpecs XMLSignContext
   * @param signingPrivateKey PrivateKey
   * @param signingPublicCertificateChain X509Certificate[]
   * @param signatureProvider Provider
   * @throws ApiXMLException
   * @throws InvalidXMLSignatureException
   * @throws InvalidKeyException
   * @throws MalformedURLException
   * @throws NullPointerException
   * @return XMLMultipleSignature
   */
  public abstract XMLMultipleSignature addParallelSignature(XMLMultipleSignature xmlMultipleSignature,
                                                            String[] xpaths,
                                                            XMLSignContext signatureSpecs,
                                                            PrivateKey signingPrivateKey,
                                                            X509Certificate[] signingPublicCertificateChain,
                                                            Provider signatureProvider)
                                                            throws InvalidKeyException,
                                                                   MalformedURLException,
                                                                   BadApiUsageException,
                                                                   InvalidMimeTypeException,
                                                                   ApiXMLException,
                                                                   InvalidXMLSignatureException,
                                                                   NullPointerException;

  /**  
   * Add a parallel signature to the existing multiple signature.
   * @param xmlMultipleSignature XMLMultipleSignature
   * @param xpaths String[]
   * @param signatureSpecs XMLSignContext
   * @param signingPrivateKey PrivateKey
   * @param signingPublicCertificate X509Certificate
   * @param signatureProvider Provider
   * @throws ApiXMLException
   * @throws InvalidXMLSignatureException
   * @throws InvalidKeyException
   * @throws MalformedURLException
   * @throws NullPointerException
   * @return XMLMultipleSignature
   */
  public abstract XMLMultipleSignature addParallelSignature(XMLMultipleSignature xmlMultipleSignature,
                                                            String[] xpaths,
                                                            XMLSignContext signatureSpecs,
                                                            PrivateKey signingPrivateKey,
                                                            X509Certificate signingPublicCertificate,
                                                            Provider signatureProvider)
                                                            throws InvalidKeyException,
                                                                   MalformedURLException,
                                                                   BadApiUsageException,
                                                                   InvalidMimeTypeException,
                                                                   ApiXMLException,
                                                                   InvalidXMLSignatureException,
                                                                   CertPathBuilderException,
                                                                   CertPathValidatorException,
                                                                   NullPointerException;

  /**
   * Add a counter-signature to the existing XAdES signature specified by 'lastSignatureElement'.
   * @param xmlMultipleSignature XMLMultipleSignature
   * @param lastSignatureElement Element
   * @param signatureSpecs XMLSignContext
   * @param signingPrivateKey PrivateKey
   * @param signingPublicCertificateChain X509Certificate[]
   * @param signatureProvider Provider
   * @throws ApiXMLException
   * @throws InvalidXMLSignatureException
   * @throws InvalidKeyException
   * @throws MalformedURLException
   * @throws NullPointerException
   * @return XMLMultipleSignature
   */
  public abstract XMLMultipleSignature addCounterSignature(XMLMultipleSignature xmlMultipleSignature,
                                                           Element lastSignatureElement,
                                                           XMLSignContext signatureSpecs,
                                                           PrivateKey signingPrivateKey,
                                                           X509Certificate[] signingPublicCertificateChain,
                                                           Provider signatureProvider)
                                                           throws InvalidKeyException,
                                                                  MalformedURLException,
                                                                  BadApiUsageException,
                                                                  ApiXMLException,
                                                                  InvalidXMLSignatureException,
                                                                  NullPointerException;

  /**
   * Add a counter-signature to the existing XAdES signature specified by 'lastSignatureElement'.
   * @param xmlMultipleSignature XMLMultipleSignature
   * @param lastSignatureElement Element
   * @param signatureSpecs XMLSignContext
   * @param signingPrivateKey PrivateKey
   * @param signingPublicCertificate X509Certificate
   * @param signatureProvider Provider
   * @throws ApiXMLException
   * @throws InvalidXMLSignatureException
   * @throws InvalidKeyException
   * @throws MalformedURLException
   * @throws NullPointerException
   * @return XMLMultipleSignature
   */
  public abstract XMLMultipleSignature addCounterSignature(XMLMultipleSignature xmlMultipleSignature,
                                                           Element lastSignatureElement,
                                                           XMLSignContext signatureSpecs,
                                                           PrivateKey signingPrivateKey,
                                                           X509Certificate signingPublicCertificate,
                                                           Provider signatureProvider)
                                                           throws InvalidKeyException,
                                                                  MalformedURLException,
                                                                  BadApiUsageException,
                                                                  ApiXMLException,
                                                                  InvalidXMLSignatureException,
                                                                  CertPathBuilderException,
                                                                  CertPathValidatorException,
                                                                  NullPointerException;

  /**
   * Write the signature document to the specified OutputStream.
   * @param signatureSpecs XMLSignContext
   * @param xmlSigningSubjectURI File
   * @param sigDocumentOutputStream OutputStream
   * @param signingPrivateKey PrivateKey
   * @param signingPublicCertificateChain X509Certificate[]
   * @param signatureProvider Provider
   * @throws ApiXMLException
   * @throws InvalidXMLSignatureException
   * @throws InvalidKeyException
   * @throws MalformedURLException
   * @throws IOException
   * @throws NullPointerException
   */
  public void createSignature(XMLSignContext signatureSpecs,
                              File xmlSigningSubjectURI,
                              OutputStream sigDocumentOutputStream,
                              PrivateKey signingPrivateKey,
                              X509Certificate[] signingPublicCertificateChain,
                              Provider signatureProvider)
                              throws InvalidKeyException,
                                     MalformedURLException,
                                     BadApiUsageException,
                                     InvalidMimeTypeException,
                                     ApiXMLException,
                                     InvalidXMLSignatureException,
                                     IOException,
                                     NullPointerException
  {
    // Util.EnsureDirectoryCreation is applied to the subject File before the document is built, so
    // the builder runs only after that step has returned.
    Util.EnsureDirectoryCreation(xmlSigningSubjectURI);
    // Delegates all signing work to the subclass builder for certificate chains. If it throws, the
    // method stops here and nothing is written to the output stream.
    Document document = createSignatureDocument(signatureSpecs,
                                                xmlSigningSubjectURI,
                                                signingPrivateKey,
                                                signingPublicCertificateChain,
                                                signatureProvider);
    // Serializes the finished DOM to the caller's stream; the stream is neither opened nor chosen
    // here, so the caller owns it.
    Util.WriteTo(document, sigDocumentOutputStream,true);
  }

  /**
   * Write the signature document to the specified OutputStream.
   * @param signatureSpecs XMLSignContext
   * @param xmlSigningSubjectURI File
   * @param sigDocumentOutputStream OutputStream
   * @param signingPrivateKey PrivateKey
   * @param signingPublicCertificate X509Certificate
   * @param signatureProvider Provider
   * @throws ApiXMLException
   * @throws InvalidXMLSignatureException
   * @throws InvalidKeyException
   * @throws MalformedURLException
   * @throws IOException
   * @throws NullPointerException
   */
  public void createSignature(XMLSignContext signatureSpecs,
                              File xmlSigningSubjectURI,
                              OutputStream sigDocumentOutputStream,
                              PrivateKey signingPrivateKey,
                              X509Certificate signingPublicCertificate,
                              Provider signatureProvider)
                              throws InvalidKeyException,
                                     MalformedURLException,
                                     BadApiUsageException,
                                     InvalidMimeTypeException,
                                     ApiXMLException,
                                     InvalidXMLSignatureException,
                                     CertPathBuilderException,
                                     CertPathValidatorException,
                                     IOException,
                                     NullPointerException
  {
    // Same sequence as the chain variant, but with one signing certificate. The builder it calls
    // may also raise certificate path building or validation exceptions, which pass straight
    // through to the caller.
    Util.EnsureDirectoryCreation(xmlSigningSubjectURI);
    // The single-certificate builder is abstract; if it fails, the stream below is never written.
    Document document = createSignatureDocument(signatureSpecs,
                                                xmlSigningSubjectURI,
                                                signingPrivateKey,
                                                signingPublicCertificate,
                                                signatureProvider);
    Util.WriteTo(document, sigDocumentOutputStream,true);
  }

////////////////////////////////
//////// Verify methods ////////
////////////////////////////////

  /**
   * Verify an XML signature. After this call you can use the returned
   * XMLSignatureVerificationResult for further processing.
   * @param verifyContext XMLVerifyContext
   * @param signatureDocument File
   * @return XMLSignatureVerificationResult
   */
  public abstract XMLSignatureVerificationResult verifySingleSignature(XMLVerifyContext verifyContext,
                                                                       File signatureDocument);

  /**  
   * Verify an XML signature. After this call you can use the returned
   * XMLSignatureVerificationResult for further processing.
   * @param verifyContext XMLVerifyContext
   * @param signatureDocumentInputStream InputStream
   * @param baseURI String
   * @throws NullPointerException
   * @return XMLSignatureVerificationResult
   */
  public abstract XMLSignatureVerificationResult verifySingleSignature(XMLVerifyContext verifyContext,
                                                                       InputStream signatureDocumentInputStream,
                                                                       String baseURI)
                                                                       throws NullPointerException;

  /**
   * Verify an XML signature given its Public Key.
   * After this call you can use the returned XMLSignatureVerificationResult for further processing.
   * @param verifyContext XMLVerifyContext
   * @param signatureDocument File
   * @param signingPublicKey PublicKey
   * @throws NullPointerException
   * @return XMLSignatureVerificationResult
   */
  public abstract XMLSignatureVerificationResult verifySingleSignature(XMLVerifyContext verifyContext,
                                                                       File signatureDocument,
                                                                       PublicKey signingPublicKey)
                                                                       throws NullPointerException;

  /**  
   * Verify an XML signature given its Public Key.
   * After this call you can use the returned XMLSignatureVerificationResult for further processing.
   * @param verifyContext XMLVerifyContext
   * @param document Document
   * @param baseURI String
   * @param signingPublicKey PublicKey
   * @throws NullPointerException
   * @return XMLSignatureVerificationResult
   */
  public abstract XMLSignatureVerificationResult verifySingleSignature(XMLVerifyContext verifyContext,
                                                                       Document document,
                                                                       String baseURI,
                                                                       PublicKey signingPublicKey)
                                                                       throws NullPointerException;


  /**  
   * Verify an XML signature. After this call you can use
   * XMLSignatureVerificationResult for further processing.
   * @param verifyContext XMLVerifyContext
   * @param document Document
   * @param baseURI String
   * @throws NullPointerException
   * @return XMLSignatureVerificationResult
   */
  public XMLSignatureVerificationResult verifySingleSignature(XMLVerifyContext verifyContext,
                                                              Document document,
                                                              String baseURI)
                                                              throws NullPointerException
  {
    // Passes a null public key to the four-argument form, so which key verifies the signature is
    // left entirely to the subclass implementation.
    return verifySingleSignature(verifyContext,document,baseURI,null);
  }

  /**
   * Verifies an XML signature given its root Element. The String baseURI
   * specifies a baseURI for resolving Reference URIs. After
   * this call you can use XMLSignatureVerificationResult for further processing.
   * @param verifyContext XMLVerifyContext
   * @param signatureRootElement Element
   * @param baseURI String
   * @param signingPublicKey PublicKey
   * @throws NullPointerException
   * @return XMLSignatureVerificationResult
   */
  public abstract XMLSignatureVerificationResult verifySignatureElement(XMLVerifyContext verifyContext,
                                                                        Element signatureRootElement,
                                                                        String baseURI,
                                                                        PublicKey signingPublicKey)
                                                                        throws NullPointerException;

  /**
   * Verifies an XML signature given its root Element. The String baseURI
   * specifies a baseURI for resolving Reference URIs. After
   * this call you can use XMLSignatureVerificationResult for further processing.
   * @param verifyContext XMLVerifyContext
   * @param signatureRootElement Element
   * @param baseURI String
   * @throws NullPointerException
   * @return XMLSignatureVerificationResult
   */
  public abstract XMLSignatureVerificationResult verifySignatureElement(XMLVerifyContext verifyContext,
                                                                        Element signatureRootElement,
                                                                        String baseURI)
                                                                        throws NullPointerException;

  /**
   * Verify an top-level Signature element in the context of a multiple signature.
   * @param verifyContext XMLVerifyContext
   * @param multipleSignature XMLMultipleSignature
   * @param signatureRootElement Element
   * @param signingPublicKey PublicKey
   * @throws NullPointerException
   * @return XMLSignatureVerificationResult
   */
  public abstract XMLSignatureVerificationResult verifyMultipleSignatureElement(XMLVerifyContext verifyContext,
                                                                                XMLMultipleSignature multipleSignature,
                                                                                Element signatureRootElement,
                                                                                PublicKey signingPublicKey)
                                                                                throws NullPointerException;

  /**
   * Verify an top-level Signature element in the context of a multiple signature.
   * @param verifyContext XMLVerifyContext
   * @param multipleSignature XMLMultipleSignature
   * @param signatureRootElement Element
   * @throws NullPointerException
   * @return XMLSignatureVerificationResult
   */
  public abstract XMLSignatureVerificationResult verifyMultipleSignatureElement(XMLVerifyContext verifyContext,
                                                                                XMLMultipleSignature multipleSignature,
                                                                                Element signatureRootElement)
                                                                                throws NullPointerException;

  /**
   * Verify the last added top-level signature in multiple signature.
   * @param verifyContext XMLVerifyContext
   * @param multipleSignature XMLMultipleSignature
   * @throws NullPointerException
   * @return XMLSignatureVerificationResult
   */
  public abstract XMLSignatureVerificationResult verifyLastAddedElementInMultipleSignature(XMLVerifyContext verifyContext,
                                                                                           XMLMultipleSignature multipleSignature)
                                                                                           throws NullPointerException;

  /**
   * Verify a multiple signature, collecting the verification results in the given list.
   * @param verifyContext XMLVerifyContext
   * @param multipleSignature XMLMultipleSignature
   * @param verificationResults List
   * @throws NullPointerException
   * @throws ApiXMLException
   * @throws BadApiUsageException
   * @throws TransformerException
   * @return String
   */
  public abstract String verifyMultipleSignature(XMLVerifyContext verifyContext,
                                                 XMLMultipleSignature multipleSignature,
                                                 List verificationResults)
                                                 throws NullPointerException,
                                                        ApiXMLException,
                                                        BadApiUsageException,
                                                        IllegalArgumentException,
                                                        TransformerException;


  /**  
   * Helper static method for multiple signatures where the compilation
   * of results are needed.
   * @param firstPartialResult String
   * @param secondPartialResult String
   * @throws NullPointerException
   * @return String
   */
  public static final String MultipleVerificationResult(String firstPartialResult, String secondPartialResult)
  {
    // Starts from the second result and lets the first override it. Traces: ("INVALID", anything)
    // gives INVALID; ("INCOMPLETE", "VALID") gives INCOMPLETE; ("INCOMPLETE", "INVALID") gives
    // INVALID; ("VALID", "INCOMPLETE") gives INCOMPLETE. The first argument must be non-null
    // because equals is called on it. The second is dereferenced only when the first is
    // INCOMPLETE.
    String finalResult = secondPartialResult;
    if (firstPartialResult.equals("INVALID"))
    {
      // First partial result matters most
      finalResult = "INVALID";
    }
    else if (firstPartialResult.equals("INCOMPLETE"))
    {
      // An INCOMPLETE first result caps a VALID second one, so a combined result is never better
      // than its weakest partial result.
      if (secondPartialResult.equals("VALID"))
      {
        // A valid second result is downgraded to incomplete
        finalResult = "INCOMPLETE";
      }
      else
      {
        finalResult = secondPartialResult;
      }
    }
    else
    {
      // Otherwise the second partial result decides
      finalResult = secondPartialResult;
    }
    // Callers can fold a list of partial results pairwise through this method, passing the running
    // result as the first argument.
    return finalResult;
  }

  /**
   * Null is ignored, and a resource already present by equals is not added twice. The Vector is
   * static, so every factory and thread in the process sees the same list.
   */
  public static void AddOffLineResource(OfflineResource offLineResource)
  {
    if (offLineResource != null && !offLineResources.contains(offLineResource)) offLineResources.addElement(offLineResource);
  }

  /**
   * Get the currently set off line resources for remote references (URI)
   * @return Vector
   */
  public static Vector GetOffLineResources()
  {
    // Returns the shared Vector itself, not a copy, so changes a caller makes to it affect every
    // later lookup of off-line resources.
    return offLineResources;
  }

  /**
   * Remove all off-line resources, see {@link #GetOffLineResources}
   */
  public static void ClearOffLineResources()
  {
    // Empties the shared list for all users in the process, not just for the current factory.
    offLineResources.clear();
  }

  /**
   * Adds a property to use in initialization procedures. This property becomes a System
   * property as well with the same key-value pair.
   * @param key String
   * @param value String
   */
  public static void SetProperty(String key, String value)
  {
    // Kept in the private Properties so that GetProperties and ClearProperties can enumerate
    // exactly what was set through this class.
    properties.setProperty(key,value);
    // Also mirrored into the JVM system properties, so code that reads System.getProperty sees the
    // same value; RemoveProperty undoes both.
    System.setProperty(key,value);
  }

  /**
   * Gets the setting of a property
   * @param key String
   * @return value String
   */
  public static String GetProperty(String key)
  {
    // Reads only the private Properties; a value set directly with System.setProperty is not
    // returned here.
    return properties.getProperty(key);
  }

  /**
   * Gets the currently set up properties for initialization procedures
   * @return value Properties
   */
  public static Properties GetProperties()
  {
    // Returns the live Properties object, so entries added or removed through it bypass the System
    // mirroring done by SetProperty and RemoveProperty.
    return properties;
  }

  /**
   * Removes a property
   * @param key String
   */
  public static void RemoveProperty(String key)
  {
    // A null key is ignored, so the Properties.remove and System.setProperty calls below never
    // receive null.
    if (key == null) return;
    properties.remove(key);
    // The system value is first blanked to an empty string, so the key no longer holds its old
    // value even if the clearing step below is skipped or fails.
    System.setProperty(key,"");
    // Reflection keeps the class free of a direct call to System.clearProperty, which exists only
    // from Java 5 on. When Util.IsJava5 is false, the empty string set above stays in place.
    if (Util.IsJava5())
    {
      try
      {
        Class systemClass = Class.forName("java.lang.System");
        Class classString = Class.forName("java.lang.String");
        Class[] args = {classString};
        Method m = systemClass.getMethod("clearProperty",args);
        // Static method, so the target object is null; the key is passed as the single String
        // argument.
        m.invoke(null,new Object[] {key});
      }
      catch (Exception e)
      {
        // ignored
      }
    }
  }

  public static void ClearProperties()
  {
    // Keys are copied into a separate Vector first, because RemoveProperty changes the Properties
    // while this method would otherwise still be enumerating them.
    Vector keys = new Vector();
    Enumeration propNames = properties.keys();
    while (propNames.hasMoreElements()) keys.addElement((String)propNames.nextElement());
    int nKeys = keys.size();
    // Each key goes through RemoveProperty, so both the private store and the matching system
    // property are cleared.
    for (int i=0;i<nKeys;i++) RemoveProperty((String)keys.elementAt(i));
  }

  /**
   * Add a global search directory that cryptosigno modules uses when searching off-line data
   * @param dirPath String
   */
  public static void AddGlobalSearchDirectory(String dirPath)
  {
    // Null and duplicate directory strings are skipped, and comparison is by String equals, so
    // "dir" and "dir/" count as two entries.
    if (dirPath != null && !globalSearchDirectories.contains(dirPath)) globalSearchDirectories.addElement(dirPath);
  }

  /**
   * Returns the currently set global search directories to use when searching for off-line data
   * @return globalSearchDirectories
   */
  public static Vector GetGlobalSearchDirectories()
  {
    // Returns the shared Vector itself, so callers that modify it change the search directories
    // for everyone.
    return globalSearchDirectories;
  }

  public static void ClearGlobalSearchDirectories()
  {
    // Clears the process-wide list; later off-line lookups that use these directories have none to
    // search.
    globalSearchDirectories.clear();
  }


  /**
   * Selects and returns the signature algorithm URI if it is
   * known, or the RSA-SHA1 signature algorithm URI if it is not.
   *
   * @return signature algorithm that is suitable and recognized by the underlying syntax
   */
  public static String CheckSignatureAlgURI(String signatureAlgURI)
  {
    // Use default that is recognized
    String suitableSignatureAlgURI = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
    // Maps any input to one of five supported URIs, falling back to RSA-SHA1. The literal is the
    // receiver of equals, so a null input is allowed and yields RSA-SHA1. An unlisted URI, for
    // example an ECDSA one, is silently replaced by RSA-SHA1 and does not raise an error.
    if ("http://www.w3.org/2000/09/xmldsig#rsa-sha1".equals(signatureAlgURI))
    {
      suitableSignatureAlgURI = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
    }
    else if ("http://www.w3.org/2000/09/xmldsig#dsa-sha1".equals(signatureAlgURI))
    {
      suitableSignatureAlgURI = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
    }
    else if ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256".equals(signatureAlgURI))
    {
      suitableSignatureAlgURI = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
    }
    else if ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha384".equals(signatureAlgURI))
    {
      suitableSignatureAlgURI = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384";
    }
    else if ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512".equals(signatureAlgURI))
    {
      suitableSignatureAlgURI = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
    }
    return suitableSignatureAlgURI;
  }

  /**
   * Selects and returns the digest algorithm URI if it is
   * known, or the SHA1 digest algorithm URI if it is not.
   *
   * @return digest algorithm that is suitable and recognized by the underlying syntax
   */
  public static String CheckDigestAlgURI(String digestAlgURI)
  {
    // Use default that is recognized
    String suitableDigestAlgURI = "http://www.w3.org/2000/09/xmldsig#sha1";
    // Same pattern for digest methods: SHA-1, SHA-256, SHA-384, SHA-512 and RIPEMD-160 pass
    // through, and null or any other URI becomes SHA-1. GetMessageDigest and Base64EncodedDigestOf
    // rely on this, so an unknown algorithm quietly turns into a SHA-1 digest.
    if ("http://www.w3.org/2000/09/xmldsig#sha1".equals(digestAlgURI))
    {
      suitableDigestAlgURI = "http://www.w3.org/2000/09/xmldsig#sha1";
    }
    else if ("http://www.w3.org/2001/04/xmlenc#sha256".equals(digestAlgURI))
    {
      suitableDigestAlgURI = "http://www.w3.org/2001/04/xmlenc#sha256";
    }
    else if ("http://www.w3.org/2001/04/xmldsig-more#sha384".equals(digestAlgURI))
    {
      suitableDigestAlgURI = "http://www.w3.org/2001/04/xmldsig-more#sha384";
    }
    else if ("http://www.w3.org/2001/04/xmlenc#sha512".equals(digestAlgURI))
    {
      suitableDigestAlgURI = "http://www.w3.org/2001/04/xmlenc#sha512";
    }
    else if ("http://www.w3.org/2001/04/xmlenc#ripemd160".equals(digestAlgURI))
    {
      suitableDigestAlgURI = "http://www.w3.org/2001/04/xmlenc#ripemd160";
    }
    return suitableDigestAlgURI;
  }

  /**
   * Selects and returns the canonicalization method URI if it is
   * known, or the inclusive canonicalization URI without comments if it is not.
   *
   * @return canonicalization method that is suitable and recognized by the underlying syntax
   */
  public static String CheckCanonicalizationMethodURI(String canonicalizationMethodURI)
  {
    // Use default that is recognized
    String suitableCanonicalizationMethodURI = Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS;
    // Recognizes inclusive, exclusive and 1.1 canonicalization, each with and without comments.
    // Null or any other URI falls back to inclusive canonicalization without comments.
    if (Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS.equals(canonicalizationMethodURI))
    {
      suitableCanonicalizationMethodURI = Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS;
    }
    else if (Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS.equals(canonicalizationMethodURI))
    {
      suitableCanonicalizationMethodURI = Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS;
    }
    else if (Canonicalizer.ALGO_ID_C14N_EXCL_WITH_COMMENTS.equals(canonicalizationMethodURI))
    {
      suitableCanonicalizationMethodURI = Canonicalizer.ALGO_ID_C14N_EXCL_WITH_COMMENTS;
    }
    else if (Canonicalizer.ALGO_ID_C14N11_OMIT_COMMENTS.equals(canonicalizationMethodURI))
    {
      suitableCanonicalizationMethodURI = Canonicalizer.ALGO_ID_C14N11_OMIT_COMMENTS;
    }
    else if (Canonicalizer.ALGO_ID_C14N11_WITH_COMMENTS.equals(canonicalizationMethodURI))
    {
      suitableCanonicalizationMethodURI = Canonicalizer.ALGO_ID_C14N11_WITH_COMMENTS;
    }
    return suitableCanonicalizationMethodURI;
  }

  /**
   * Returns the argument when it equals one of the five KeyInfo detail constants, and otherwise
   * the signer-certificate level; it never throws.
   */
  public static int CheckDetailLevelKeyInfo(int detailLevel)
  {
    // Use default
    int suitableDetailLevel = XMLConstants.KEY_INFO_SIGNER_CERTIFICATE;
    if (XMLConstants.KEY_INFO_KEY_VALUE == detailLevel)
    {
      suitableDetailLevel = XMLConstants.KEY_INFO_KEY_VALUE;
    }
    else if (XMLConstants.KEY_INFO_SIGNER_CERT_REF == detailLevel)
    {
      suitableDetailLevel = XMLConstants.KEY_INFO_SIGNER_CERT_REF;
    }
    else if (XMLConstants.KEY_INFO_SIGNER_CERTIFICATE == detailLevel)
    {
      suitableDetailLevel = XMLConstants.KEY_INFO_SIGNER_CERTIFICATE;
    }
    else if (XMLConstants.KEY_INFO_CERT_PATH == detailLevel)
    {
      suitableDetailLevel = XMLConstants.KEY_INFO_CERT_PATH;
    }
    else if (XMLConstants.KEY_INFO_CERT_PATH_AND_CRL == detailLevel)
    {
      suitableDetailLevel = XMLConstants.KEY_INFO_CERT_PATH_AND_CRL;
    }
    return suitableDetailLevel;
  }

  /**
   * Only the two issuer-serial constants are accepted; any other int becomes
   * KEYINFO_INCLUDE_ISSUERSERIAL_NO.
   */
  public static int CheckIncludeLevelKeyInfo(int includeLevel)
  {
    // Use default
    int suitableIncludeLevel = XMLConstants.KEYINFO_INCLUDE_ISSUERSERIAL_NO;
    if (XMLConstants.KEYINFO_INCLUDE_ISSUERSERIAL_NO == includeLevel)
    {
      suitableIncludeLevel = XMLConstants.KEYINFO_INCLUDE_ISSUERSERIAL_NO;
    }
    else if (XMLConstants.KEYINFO_INCLUDE_ISSUERSERIAL_YES == includeLevel)
    {
      suitableIncludeLevel = XMLConstants.KEYINFO_INCLUDE_ISSUERSERIAL_YES;
    }
    return suitableIncludeLevel;
  }

  /**
   * Accepts the enveloped and enveloping types and turns every other int into enveloped, so an
   * unsupported type never reaches the builders as is.
   */
  public static int CheckType(int type)
  {
    // Use default
    int suitableType = XMLConstants.TYPE_ENVELOPED;
    if (XMLConstants.TYPE_ENVELOPED == type)
    {
      suitableType = XMLConstants.TYPE_ENVELOPED;
    }
    else if (XMLConstants.TYPE_ENVELOPING == type)
    {
      suitableType = XMLConstants.TYPE_ENVELOPING;
    }
    return suitableType;
  }

  /**
   * Lenient form: any unknown format type becomes FORMAT_TYPE_STANDARD. StrictCheckFormatType
   * below accepts the same four values but rejects the rest.
   */
  public static int CheckFormatType(int formatType)
  {
    // Use default
    int suitableFormatType = XMLConstants.FORMAT_TYPE_STANDARD;
    if (XMLConstants.FORMAT_TYPE_MMM == formatType)
    {
      suitableFormatType = XMLConstants.FORMAT_TYPE_MMM;
    }
    else if (XMLConstants.FORMAT_TYPE_STANDARD == formatType)
    {
      suitableFormatType = XMLConstants.FORMAT_TYPE_STANDARD;
    }
    else if (XMLConstants.FORMAT_TYPE_STANDARD_132 == formatType)
    {
      suitableFormatType = XMLConstants.FORMAT_TYPE_STANDARD_132;
    }
    else if (XMLConstants.FORMAT_TYPE_MMM_20 == formatType)
    {
      suitableFormatType = XMLConstants.FORMAT_TYPE_MMM_20;
    }
    return suitableFormatType;
  }

  /**
   * Accepts the same four format types as CheckFormatType, but an unknown value raises
   * IllegalArgumentException naming it. The initial -1 is always replaced or never returned.
   */
  public static int StrictCheckFormatType(int formatType) throws IllegalArgumentException
  {
    int allowedFormatType = -1;
    if (XMLConstants.FORMAT_TYPE_MMM == formatType)
    {
      allowedFormatType = XMLConstants.FORMAT_TYPE_MMM;
    }
    else if (XMLConstants.FORMAT_TYPE_STANDARD == formatType)
    {
      allowedFormatType = XMLConstants.FORMAT_TYPE_STANDARD;
    }
    else if (XMLConstants.FORMAT_TYPE_STANDARD_132 == formatType)
    {
      allowedFormatType = XMLConstants.FORMAT_TYPE_STANDARD_132;
    }
    else if (XMLConstants.FORMAT_TYPE_MMM_20 == formatType)
    {
      allowedFormatType = XMLConstants.FORMAT_TYPE_MMM_20;
    }
    else
    {
      throw new IllegalArgumentException("Unknown format type: " + formatType);
    }
    return allowedFormatType;
  }

  /**
   * Four timestamp inclusion modes are accepted; any other int becomes SIGNATURETIMESTAMP_NO, so
   * no timestamp is requested.
   */
  public static int CheckIncludeSignatureTimeStamp(int signatureTimeStampInclude)
  {
    // Use default
    int suitableSignatureTimeStampInclude = XMLConstants.SIGNATURETIMESTAMP_NO;
    if (XMLConstants.SIGNATURETIMESTAMP_NO == signatureTimeStampInclude)
    {
      suitableSignatureTimeStampInclude = XMLConstants.SIGNATURETIMESTAMP_NO;
    }
    else if (XMLConstants.SIGNATURETIMESTAMP_AT_SIGN == signatureTimeStampInclude)
    {
      suitableSignatureTimeStampInclude = XMLConstants.SIGNATURETIMESTAMP_AT_SIGN;
    }
    else if (XMLConstants.SIGNATURETIMESTAMP_AT_VERIFY == signatureTimeStampInclude)
    {
      suitableSignatureTimeStampInclude = XMLConstants.SIGNATURETIMESTAMP_AT_VERIFY;
    }
    else if (XMLConstants.SIGNATURETIMESTAMP_ADD_NEW_AT_VERIFY == signatureTimeStampInclude)
    {
      suitableSignatureTimeStampInclude = XMLConstants.SIGNATURETIMESTAMP_ADD_NEW_AT_VERIFY;
    }
    return suitableSignatureTimeStampInclude;
  }

  /**
   * Accepts no, external and inside inclusion of complete certificate references, and maps
   * anything else to COMPLETECERTIFICATEREFS_NO.
   */
  public static int CheckIncludeCompleteCertificateRefs(int completeCertificateRefsInclude)
  {
    // Use default
    int suitableCompleteCertificateRefsInclude = XMLConstants.COMPLETECERTIFICATEREFS_NO;
    if (XMLConstants.COMPLETECERTIFICATEREFS_NO == completeCertificateRefsInclude)
    {
      suitableCompleteCertificateRefsInclude = XMLConstants.COMPLETECERTIFICATEREFS_NO;
    }
    else if (XMLConstants.COMPLETECERTIFICATEREFS_EXTERNAL == completeCertificateRefsInclude)
    {
      suitableCompleteCertificateRefsInclude = XMLConstants.COMPLETECERTIFICATEREFS_EXTERNAL;
    }
    else if (XMLConstants.COMPLETECERTIFICATEREFS_INSIDE == completeCertificateRefsInclude)
    {
      suitableCompleteCertificateRefsInclude = XMLConstants.COMPLETECERTIFICATEREFS_INSIDE;
    }
    return suitableCompleteCertificateRefsInclude;
  }

  /**
   * Same three-way normalization for complete revocation references, with
   * COMPLETEREVOCATIONREFS_NO as the fallback.
   */
  public static int CheckIncludeCompleteRevocationRefs(int completeRevocationRefsInclude)
  {
    // Use default
    int suitableCompleteRevocationRefsInclude = XMLConstants.COMPLETEREVOCATIONREFS_NO;
    if (XMLConstants.COMPLETEREVOCATIONREFS_NO == completeRevocationRefsInclude)
    {
      suitableCompleteRevocationRefsInclude = XMLConstants.COMPLETEREVOCATIONREFS_NO;
    }
    else if (XMLConstants.COMPLETEREVOCATIONREFS_EXTERNAL == completeRevocationRefsInclude)
    {
      suitableCompleteRevocationRefsInclude = XMLConstants.COMPLETEREVOCATIONREFS_EXTERNAL;
    }
    else if (XMLConstants.COMPLETEREVOCATIONREFS_INSIDE == completeRevocationRefsInclude)
    {
      suitableCompleteRevocationRefsInclude = XMLConstants.COMPLETEREVOCATIONREFS_INSIDE;
    }
    return suitableCompleteRevocationRefsInclude;
  }

  /**
   * Two accepted values; any other int becomes CERTIFICATEVALUES_NO.
   */
  public static int CheckIncludeCertificateValues(int certificateValuesInclude)
  {
    // Use default
    int suitableCertificateValuesInclude = XMLConstants.CERTIFICATEVALUES_NO;
    if (XMLConstants.CERTIFICATEVALUES_NO == certificateValuesInclude)
    {
      suitableCertificateValuesInclude = XMLConstants.CERTIFICATEVALUES_NO;
    }
    else if (XMLConstants.CERTIFICATEVALUES_YES == certificateValuesInclude)
    {
      suitableCertificateValuesInclude = XMLConstants.CERTIFICATEVALUES_YES;
    }
    return suitableCertificateValuesInclude;
  }

  /**
   * Two accepted values; any other int becomes REVOCATIONVALUES_NO.
   */
  public static int CheckIncludeRevocationValues(int revocationValuesInclude)
  {
    // Use default
    int suitableRevocationValuesInclude = XMLConstants.REVOCATIONVALUES_NO;
    if (XMLConstants.REVOCATIONVALUES_NO == revocationValuesInclude)
    {
      suitableRevocationValuesInclude = XMLConstants.REVOCATIONVALUES_NO;
    }
    else if (XMLConstants.REVOCATIONVALUES_YES == revocationValuesInclude)
    {
      suitableRevocationValuesInclude = XMLConstants.REVOCATIONVALUES_YES;
    }
    return suitableRevocationValuesInclude;
  }

  /**
   * Accepts no, implicit and explicit DataObjectFormat inclusion, with NO as the fallback.
   * CreateDataObjectFormat tests the raw ints 0 and 1, so normalizing first keeps callers inside
   * the values it expects.
   */
  public static int CheckIncludeDataObjectFormat(int dataObjectFormatInclude)
  {
    // Use default
    int suitableDataObjectFormatInclude = XMLConstants.DATAOBJECTFORMAT_NO;
    if (XMLConstants.DATAOBJECTFORMAT_NO == dataObjectFormatInclude)
    {
      suitableDataObjectFormatInclude = XMLConstants.DATAOBJECTFORMAT_NO;
    }
    else if (XMLConstants.DATAOBJECTFORMAT_IMPLICIT == dataObjectFormatInclude)
    {
      suitableDataObjectFormatInclude = XMLConstants.DATAOBJECTFORMAT_IMPLICIT;
    }
    else if (XMLConstants.DATAOBJECTFORMAT_EXPLICIT == dataObjectFormatInclude)
    {
      suitableDataObjectFormatInclude = XMLConstants.DATAOBJECTFORMAT_EXPLICIT;
    }
    return suitableDataObjectFormatInclude;
  }

  /**
   * Accepts no, all and per-piece commitment type indication; every other int becomes
   * COMMITMENTTYPEINDICATION_NO.
   */
  public static int CheckIncludeCommitmentTypeIndication(int commitmentTypeIndicationInclude)
  {
    // Use default
    int suitableCommitmentTypeIndicationInclude = XMLConstants.COMMITMENTTYPEINDICATION_NO;
    if (XMLConstants.COMMITMENTTYPEINDICATION_NO == commitmentTypeIndicationInclude)
    {
      suitableCommitmentTypeIndicationInclude = XMLConstants.COMMITMENTTYPEINDICATION_NO;
    }
    else if (XMLConstants.COMMITMENTTYPEINDICATION_ALL == commitmentTypeIndicationInclude)
    {
      suitableCommitmentTypeIndicationInclude = XMLConstants.COMMITMENTTYPEINDICATION_ALL;
    }
    else if (XMLConstants.COMMITMENTTYPEINDICATION_PERPIECE == commitmentTypeIndicationInclude)
    {
      suitableCommitmentTypeIndicationInclude = XMLConstants.COMMITMENTTYPEINDICATION_PERPIECE;
    }
    return suitableCommitmentTypeIndicationInclude;
  }

  /**
   * Four complementary timestamp modes are accepted, and every other int becomes
   * COMPLEMENTARYTIMESTAMP_NO.
   */
  public static int CheckIncludeComplementaryTimeStamp(int complementaryTimeStampInclude)
  {
    // Use default
    int suitableComplementaryTimeStampInclude = XMLConstants.COMPLEMENTARYTIMESTAMP_NO;
    if (XMLConstants.COMPLEMENTARYTIMESTAMP_NO == complementaryTimeStampInclude)
    {
      suitableComplementaryTimeStampInclude = XMLConstants.COMPLEMENTARYTIMESTAMP_NO;
    }
    else if (XMLConstants.COMPLEMENTARYTIMESTAMP_SIGANDREFS == complementaryTimeStampInclude)
    {
      suitableComplementaryTimeStampInclude = XMLConstants.COMPLEMENTARYTIMESTAMP_SIGANDREFS;
    }
    else if (XMLConstants.COMPLEMENTARYTIMESTAMP_REFSONLY == complementaryTimeStampInclude)
    {
      suitableComplementaryTimeStampInclude = XMLConstants.COMPLEMENTARYTIMESTAMP_REFSONLY;
    }
    else if (XMLConstants.COMPLEMENTARYTIMESTAMP_ARCHIVE == complementaryTimeStampInclude)
    {
      suitableComplementaryTimeStampInclude = XMLConstants.COMPLEMENTARYTIMESTAMP_ARCHIVE;
    }
    return suitableComplementaryTimeStampInclude;
  }

  /**
   * Chooses between signing certificate elements with and without a URI; unknown values fall back
   * to the with-URI form.
   */
  public static int CheckSigningCertificateElementType(int signingCertificateElementType)
  {
    // Use default
    int suitableSigningCertificateElementType = XMLConstants.SIGNINGCERTIFICATE_WITH_URI;
    if (XMLConstants.SIGNINGCERTIFICATE_WITH_URI == signingCertificateElementType)
    {
      suitableSigningCertificateElementType = XMLConstants.SIGNINGCERTIFICATE_WITH_URI;
    }
    else if (XMLConstants.SIGNINGCERTIFICATE_WITHOUT_URI == signingCertificateElementType)
    {
      suitableSigningCertificateElementType = XMLConstants.SIGNINGCERTIFICATE_WITHOUT_URI;
    }
    return suitableSigningCertificateElementType;
  }

  /**
   * Later assignments override earlier ones, so OCSP beats qualified, which beats the base value.
   * Without a policy: qe=false, ocspe=false gives 1440 minutes; ocspe=true with OCSP checking
   * enabled gives 30. With a policy, its values replace these. A policy with
   * SIGNATURE_TIMESTAMP_NO forces 0, which DetermineEndOfGracePeriod treats as "no grace period".
   * verifyContext must be non-null.
   */
  public static int DetermineGracePeriodInMinutes(XMLVerifyContext verifyContext, boolean qe, boolean ocspe)
  {
    // The hour constants are multiplied by 60 here, while GRACEPERIOD_OCSP is already in minutes,
    // so 24 hours becomes 1440 minutes.
    int gracePeriodInMinutes = GRACEPERIOD_ENCHANCED*60; // All signature KIND has the same base grace period
    if (qe) gracePeriodInMinutes = GRACEPERIOD_QUALIFIED*60;
    // The OCSP period applies only when the caller says OCSP evidence is used and the verify
    // context has OCSP checking enabled; either being false keeps the hour-based value.
    if (ocspe && verifyContext.isOCSPRevocationCheckEnabled()) gracePeriodInMinutes = GRACEPERIOD_OCSP;
    if (verifyContext.getSignaturePolicy() != null)
    {
      // The policy's enhanced and qualified periods are in hours and converted, while its OCSP
      // period on the next lines is used as minutes without conversion.
      gracePeriodInMinutes = verifyContext.getSignaturePolicy().getGracePeriodEnchanced()*60;
      if (qe) gracePeriodInMinutes = verifyContext.getSignaturePolicy().getGracePeriodQualified()*60;
      if (ocspe && verifyContext.isOCSPRevocationCheckEnabled()) gracePeriodInMinutes = verifyContext.getSignaturePolicy().getGracePeriodOCSP();

      // Checked last, so it overrides every value computed above, including the OCSP one.
      if (verifyContext.getSignaturePolicy().getSignatureTimeStampCheckType() == SignaturePolicy.SIGNATURE_TIMESTAMP_NO) gracePeriodInMinutes = 0; // No timestamp check possible
    }
    return gracePeriodInMinutes;
  }

  /**
   * With a grace period of 0, the display timestamp wins when present and the signature timestamp
   * is used otherwise; both null returns null. Otherwise minutes are added to the signature
   * timestamp, or to the display timestamp if there is none. Example: 30 minutes and a signature
   * timestamp of 12:00 gives 12:30. For a non-zero period, at least one date must be non-null.
   */
  public static Date DetermineEndOfGracePeriod(int gracePeriodInMinutes, Date signatureTimeStamp, Date displayTimeStamp)
  {
    // displayTimeStamp returned if there is no timestamp on the current signature
    // displayTimeStamp returned if the grace period is disabled
    Date endOfGracePeriod = signatureTimeStamp;
    // The display timestamp is only a fallback for the base date; a signature timestamp, when
    // present, is what the grace period is counted from.
    if (endOfGracePeriod == null) endOfGracePeriod = displayTimeStamp;

    if (gracePeriodInMinutes == 0)
    {
      // Always the latest timestamp if available
      if (displayTimeStamp != null) return displayTimeStamp;
      if (signatureTimeStamp == null) return displayTimeStamp;
      return signatureTimeStamp;
    }

    // A GregorianCalendar in the default time zone handles minute addition across hour and day
    // boundaries, so 1440 minutes added to 10:00 gives 10:00 the next day.
    Calendar calendar = new GregorianCalendar();
    calendar.setTime(endOfGracePeriod);
    calendar.add(Calendar.MINUTE,gracePeriodInMinutes);
    endOfGracePeriod = calendar.getTime();
    return endOfGracePeriod;
  }

  /**
   * Returns true unless the CRL lists the certificate's serial number with a revocation date
   * strictly before timeInstance. Revoked at 09:00 with a check at 10:00 gives false; revoked at
   * 10:00 or later gives true. The report is appended to checkResult only on the false path, so
   * checkResult may be null when no revocation is expected.
   */
  public static boolean CheckRevocationByCRL(X509Certificate signingCertificate,
                                             X509CRL crl,
                                             Date timeInstance,
                                             Date gracePeriodEnd,
                                             StringBuffer checkResult)
  {
    boolean revocationResult = true; // Optimistic
    StringBuffer buffer = new StringBuffer();
    // The lookup uses only the serial number against this one CRL; the CRL is expected to come
    // from the certificate's issuer.
    X509CRLEntry revokedCertificate = crl.getRevokedCertificate(signingCertificate.getSerialNumber());
    // A revocation at exactly timeInstance does not count, because before is strict.
    if (revokedCertificate != null && revokedCertificate.getRevocationDate().before(timeInstance))
    {
      revocationResult = false; // Signing certificate is already revoked
      buffer.append(Util.CertificateDescription(signingCertificate));
      buffer.append("\n");
      buffer.append("signing certificate is revoked at ");
      buffer.append(Util.FormatDateLong(revokedCertificate.getRevocationDate()));
      buffer.append("\n");
      buffer.append(" on  ");
      buffer.append(Util.CRLDescription(crl));
      checkResult.append(buffer);
    }
    return revocationResult;
  }

  /**
   * Delegates status extraction to OCSPUtils, which also fills the vector with the responses it
   * used. Only a RevokedInfo_ status with a revocation time strictly before timeInstance gives
   * false. A good, unknown or null status gives true, as does a revocation at or after the
   * instant.
   */
  public static boolean CheckRevocationByOCSPResponses(X509Certificate signingCertificate,
                                                       X509Certificate issuerCertificate,
                                                       List ocspResponses,
                                                       Date timeInstance,
                                                       Date gracePeriodEnd,
                                                       StringBuffer checkResult)
  {
    boolean revocationResult = true; // Optimistic
    StringBuffer buffer = new StringBuffer();
    Vector ocspResponsesUsed = new Vector();
    CertificateStatus certificateStatus = OCSPUtils.GetCertStatusFromOCSPResponseList(ocspResponses,
                                                                                      signingCertificate,
                                                                                      issuerCertificate,
                                                                                      ocspResponsesUsed);
    // Any certificate status object that is not a RevokedInfo_ leaves the optimistic true result
    // untouched.
    if (certificateStatus instanceof RevokedInfo_)
    {
      RevokedInfo_ revokedInfo = (RevokedInfo_)certificateStatus;
      // When a revocation is reported, the first response recorded by OCSPUtils is the one quoted
      // in the report text.
      OCSPResponse_ ocspResponseUsed = (OCSPResponse_)ocspResponsesUsed.elementAt(0);
      if (revokedInfo.getRevocationTime().before(timeInstance))
      {
        revocationResult = false; // Signing certificate is already revoked
        buffer.append(Util.CertificateDescription(signingCertificate));
        buffer.append("\n");
        buffer.append("signing certificate is revoked at ");
        buffer.append(Util.FormatDateLong(revokedInfo.getRevocationTime()));
        buffer.append("\n");
        buffer.append(" on  ");
        buffer.append("\n");
        buffer.append(ocspResponseUsed.toString(false));
        checkResult.append(buffer);
      }
    }
    return revocationResult;
  }

  /**
   * Downloads the whole response body into memory in 4096-byte chunks and parses it as one
   * certificate through Util.CertificateFromBytes. Any URL scheme the JDK supports can be used,
   * and parse errors surface as CertificateException.
   */
  public static X509Certificate LoadCertificateFromURL(String uri) throws MalformedURLException,
                                                                          IOException,
                                                                          CertificateException
  {
    X509Certificate certificate = null;
    URL url = new URL(uri);
    URLConnection urlConn = url.openConnection();
    // Connection settings are applied before the header and input stream calls below, because
    // those calls open the connection and request settings can no longer be changed afterwards.
    HttpInitializer.InitHttpAuth(urlConn);

    // Get the header response information
    String mimeType = urlConn.getHeaderField("Content-Type");

    // HTTP Response Information
    InputStream input = urlConn.getInputStream(); //grab a stream to the url
    int chunkSize = 4096;

    // Copy data to internal byte array
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] chunk = new byte[chunkSize];
    int read, chunks = 0, bytesRead = 0;
    try
    {
      // InputStream.read returns -1 only at end of stream, so the loop copies every byte; a
      // zero-length read just continues.
      while ((read = input.read(chunk)) >= 0)
      {
        output.write(chunk, 0, read);
        bytesRead += read;
      }
    }
    finally
    {
      // Closed in finally so a failed read does not leave the connection's stream open; the read
      // exception still propagates.
      input.close();
    }
    input = null;

    // Read all bytes we received
    byte[] allBytes = output.toByteArray();
    chunk = null;
    output = null;

    // The cast assumes Util.CertificateFromBytes yields an X.509 certificate; other certificate
    // types would fail here with ClassCastException.
    certificate = (X509Certificate)Util.CertificateFromBytes(allBytes);

    return certificate;
  }

  /**
   * Same download-and-parse sequence as LoadCertificateFromURL, but parsed as a CRL. LDAP
   * addresses are handed off before any URL object is created.
   */
  public static X509CRL LoadCRLFromURL(String uri) throws MalformedURLException, IOException, CertificateException, CRLException
  {
    if (uri.startsWith("ldap")) return LoadCRLFromLDAP(uri);

    X509CRL crl = null;
    URL url = new URL(uri);
    URLConnection urlConn = url.openConnection();
    HttpInitializer.InitHttpAuth(urlConn);

    // Get the header response information
    String mimeType = urlConn.getHeaderField("Content-Type");

    // HTTP Response Information
    InputStream input = urlConn.getInputStream(); //grab a stream to the url
    int chunkSize = 4096;

    // Copy data to internal byte array
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] chunk = new byte[chunkSize];
    int read, chunks = 0, bytesRead = 0;
    try
    {
      while ((read = input.read(chunk)) >= 0)
      {
        output.write(chunk, 0, read);
        bytesRead += read;
      }
    }
    finally
    {
      input.close();
    }
    input = null;

    // Read all bytes we received
    byte[] allBytes = output.toByteArray();
    chunk = null;
    output = null;

    crl = (X509CRL)Util.CRLFromBytes(allBytes);

    return crl;
  }

  /**  
   * Loads a CRL from an LDAP address. The certificateRevocationList and
   * authorityRevocationList attributes of the search results are used.
   * @param uri String
   * @throws MalformedURLException
   * @throws IOException
   * @throws CertificateException
   * @throws CRLException
   * @return X509CRL
   */
  public static X509CRL LoadCRLFromLDAP(String uri) throws MalformedURLException, IOException, CertificateException, CRLException
  {
    if (!uri.startsWith("ldap://"))
    {
      throw new MalformedURLException("Invalid LDAP address: " + uri);
    }
    X509CRL crl = null;
    DirContext ctx = null;
    NamingEnumeration results = null;
    try
    {
      String ldapAddress = uri;
      // Equals signs in the whole address are replaced with %3d before the search, as in cn=CA
      // becoming cn%3dCA, so the DN passes through as part of the URL name.
      ldapAddress = Util.Replace(ldapAddress,"=","%3d");
      // With no environment, InitialDirContext reads its settings from system properties and JNDI
      // resource files, and an ldap URL used as the search name is handled by the LDAP URL
      // context.
      ctx = new InitialDirContext();
      SearchControls ctls = new SearchControls();
      // A subtree search with the match-all filter (objectClass=*) returns the named entry and
      // everything below it. The first result holding a matching attribute supplies the CRL.
      ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      results = ctx.search(ldapAddress, "(objectClass=*)", ctls);
      // The outer loop stops at the first result that produced a CRL. The inner loops do not check
      // crl, so within one result the last matching attribute value parsed is the one kept.
      while (results != null && results.hasMoreElements() && crl == null )
      {
        SearchResult si = (SearchResult)results.next();
        Attributes attrs = si.getAttributes();
        if (attrs != null)
        {
          NamingEnumeration ne = attrs.getAll();
          while (ne != null && ne.hasMoreElements())
          {
            Attribute attr = (Attribute) ne.next();
            String attrId = attr.getID();
            Enumeration vals = attr.getAll();
            while (vals!= null && vals.hasMoreElements())
            {
              Object oval = vals.nextElement();
              String stringValue = null;
              byte[] byteValue = null;
              // Both plain and ;binary forms of the certificate and authority revocation list
              // attributes are accepted. Values of all other attributes are skipped without
              // parsing.
              if (attrId.equals("certificateRevocationList")
                  ||  attrId.equals("certificateRevocationList;binary")
                  ||  attrId.equals("authorityRevocationList")
                  ||  attrId.equals("authorityRevocationList;binary")
                  )
              {
                // First of all we load X509CRL into byte array then into X509_CRL
                byte[] crlBytes = byteValue = (byte[]) oval;
                // The cast assumes the directory returned the value as a byte array; a String
                // value would raise ClassCastException, which is not a NamingException and so is
                // not wrapped below.
                crl = (X509CRL)Util.CRLFromBytes(crlBytes);
              }
            }
          }
        }
      }
    }
    catch (NamingException e)
    {
        // Naming errors are rethrown as IOException with the original as cause, so callers handle
        // LDAP and HTTP failures through the same exception type.
        IOException ioe = new IOException("LDAP naming exception");
        ioe.initCause(e);
        throw ioe;
    }
    finally
    {
      // Results and context are closed in separate try blocks, so a failure closing the results
      // still lets the context close; close errors are ignored.
      try
      {
        if (results != null) results.close();
      }
      catch (NamingException e)
      {
        // ignored
      }
      try
      {
        if (ctx != null) ctx.close();
      }
      catch (NamingException e)
      {
        // ignored
      }
    }
    // A null CRL here means nothing matched in a completed search, so the caller sees this
    // IOException.
    if (crl == null)
      {
        throw new IOException("Unable to load CRL from: " + uri);
      }
    return crl;
  }

  /**
   * Same download sequence as LoadCertificateFromURL, but the bytes are decoded by the
   * OCSPResponse_ constructor, whose decoding errors surface as OCSPDecodeException.
   */
  public static OCSPResponse_ LoadOCSPResponseFromURL(String uri) throws MalformedURLException, IOException, OCSPDecodeException
  {
    OCSPResponse_ ocspResponse_ = null;
    URL url = new URL(uri);
    URLConnection urlConn = url.openConnection();
    HttpInitializer.InitHttpAuth(urlConn);

    // Get the header response information
    String mimeType = urlConn.getHeaderField("Content-Type");

    // HTTP Response Information
    InputStream input = urlConn.getInputStream(); //grab a stream to the url
    int chunkSize = 4096;
    // Copy data to internal byte array
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] chunk = new byte[chunkSize];
    int read, chunks = 0, bytesRead = 0;
    try
    {
      while ((read = input.read(chunk)) >= 0)
      {
        output.write(chunk, 0, read);
        bytesRead += read;
      }
    }
    finally
    {
      input.close();
    }
    input = null;

    // Read all bytes we received
    byte[] allBytes = output.toByteArray();
    chunk = null;
    output = null;

    ocspResponse_ = new OCSPResponse_(allBytes);

    return ocspResponse_;
  }

  /**  
   * Helper method to access the resource resolving mechanism of the Apache XML Security library
   * @param itemIdentifier String
   * @param attr Attr
   * @param baseURI String
   * @throws ApiXMLException
   * @return byte[]
   */
  private static byte[] resolveBytes(String itemIdentifier,Attr attr, String baseURI) throws ApiXMLException
  {
    // Produces raw bytes for a reference attribute in three ways, depending on what the Apache
    // resolver returns. A byte array is used directly. An element yields its base64 text, decoded.
    // Anything else is read from its octet stream. Every failure, including a missing text node,
    // is rethrown as ApiXMLException naming the item and the attribute.
    byte[] resolvedItemBytes = null;
    try
    {
      initApacheXml2();

      // The Apache ResourceResolver picks a registered resolver able to handle this attribute's
      // URI relative to baseURI. That is why the library is initialized first.
      ResourceResolver resolver =
          ResourceResolver.getInstance(attr, baseURI);
      XMLSignatureInput signatureInput = resolver.resolve(attr, baseURI);

      if (signatureInput.isByteArray())
      {
        resolvedItemBytes = signatureInput.getBytes();
      }
      else if (signatureInput.isElement())
      {
        // Base64 encoded content of the element
        Node subNode = signatureInput.getSubNode();
        // Only direct TEXT_NODE children are collected; text inside nested elements or CDATA
        // sections is not considered.
        Vector textNodes = new Vector();
        Text textNode = null;
        String certBase64 = null;
        NodeList subNodes = subNode.getChildNodes();
        int subNodeLen = subNodes.getLength();
        for (int i=0;i<subNodeLen;i++)
        {
        Node n = subNodes.item(i);
        if (n.getNodeType() == Node.TEXT_NODE) textNodes.addElement(n);
        }

        // Only the first text node is used
        int tn = textNodes.size();
        // The loop breaks at index 1, so only the first text child is ever examined.
        for (int i=0;i<tn;i++)
        {
        Node n = (Node)textNodes.elementAt(i);
        if (i == 1) break;
        if (n.getNodeType() != Node.TEXT_NODE) continue;
        // A non-blank first text node is used as is. If it is only whitespace, the element's whole
        // text is gathered again while ignoring empty lines, which handles base64 content that
        // starts with a line break.
        if (!XMLUtils.IsEmptyLine(n))
        {
        textNode = (Text)n;
        certBase64 = textNode.getData();
        break;
        }
        else
        {
        // Retrieve text again, ignore empty lines
        certBase64 = XMLUtils.GetTextFromIgnoreEmptyLines(n.getParentNode());
        break;
        }
        }
        // An element with no usable text raises NullPointerException here, which the catch below
        // turns into ApiXMLException.
        if (certBase64 == null) throw new NullPointerException();
        // The decoded bytes are what ResolveCertificate, ResolveCRL and ResolveOCSPResponse parse
        // next.
        resolvedItemBytes = org.apache.xml.security.utils.Base64.decode(certBase64);
      }
      else
      {
        // Read the bytes from attr URI.
        InputStream inputStream = signatureInput.getOctetStream();
        // Copy data to internal byte array
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read, chunks = 0, bytesRead = 0;
        try
        {
          while ((read = inputStream.read(chunk)) >= 0)
          {
            output.write(chunk, 0, read);
            bytesRead += read;
          }
        }
        finally
        {
          inputStream.close();
        }
        // The stream is closed in finally even if a read fails; the collected bytes are returned
        // only after the whole stream is read.
        resolvedItemBytes = output.toByteArray();
      }
    }
    catch (Exception e)
    {
      // The message names the kind of item and the attribute node, and the original exception is
      // kept as cause for diagnosis.
      StringBuffer message = new StringBuffer();
      message.append("Unable to resolve ");
      message.append(itemIdentifier);
      message.append(" from ");
      message.append(attr);
      throw new ApiXMLException(message.toString(),e);
    }
    return resolvedItemBytes;
  }

  /**  
   * Resolves an X.509 certificate based on the Attr URI. The ds:KeyIdentifier
   * Attr must contain a URI which when resolved retreives or contains the raw
   * bytes of an X.509 certificate. Can throw exceptions if the Attr URI contains
   * invalid or null data.
   * @param keyIdentifierAttr Attr
   * @param baseURI String
   * @throws ApiXMLException
   * @throws CertificateException
   * @throws IOException
   * @throws NullPointerException
   * @return X509Certificate
   */
  public static X509Certificate ResolveCertificate(Attr keyIdentifierAttr, String baseURI) throws ApiXMLException, IOException, CertificateException
  {
    // Passing null for the verbose buffer turns off the progress text, and resolution behaves the
    // same.
    return ResolveCertificate(keyIdentifierAttr,baseURI,null);
  }

  /**
   * Resolves the attribute's URI to bytes and parses them as an X.509 certificate. When
   * verboseResult is given, a "--->" line is written before the attempt and a "<---" line only
   * after success. A failure leaves only the opening line in the buffer.
   */
  public static X509Certificate ResolveCertificate(Attr keyIdentifierAttr, String baseURI, StringBuffer verboseResult) throws ApiXMLException, IOException, CertificateException
  {
    StringBuffer sb = new StringBuffer();
    if (verboseResult != null)
    {
      sb.setLength(0);
      sb.append("---> Certificate resolving: ");
      sb.append(keyIdentifierAttr.getNodeValue());
      sb.append("\n");
      verboseResult.append(sb);
    }

    X509Certificate certificate = null;
    // Resolution failures arrive already wrapped as ApiXMLException by resolveBytes and propagate
    // unchanged.
    byte[] resolvedCertificateBytes = resolveBytes("certificate",keyIdentifierAttr,baseURI);

    // Should be X.509 certificate bytes
    certificate = null;
    try
    {
      certificate =
          (X509Certificate) Util.CertificateFromBytes(
                            resolvedCertificateBytes);
    }
    catch (Exception e)
    {
      // X.509 certificate encoding exception
      String message = "Unable to resolve certificate from URI: " + keyIdentifierAttr.getValue() + ", " + e.getClass().getName() + ": " + e.getMessage();
      // Parse failures become CertificateParsingException with the URI and the original
      // exception's class and message. The original is not attached as cause.
      throw new CertificateParsingException(message);
    }

    if (verboseResult != null)
    {
      sb.setLength(0);
      sb.append(Util.CertificateDescription(certificate));
      sb.append("\n");
      sb.append("<--- Certificate successfully resolved from: ");
      sb.append(keyIdentifierAttr.getNodeValue());
      sb.append("\n");
      verboseResult.append(sb);
    }

    return certificate;
  }

  /**
   * First tries an exact issuer name and serial number lookup in four registries in a fixed order:
   * trust anchors, intermediate, other end-entity and personal end-entity. Lookup exceptions are
   * ignored. If all four miss and a digest is given, every certificate in all four registries is
   * hashed and matched by base64 digest. The error message describes the last strategy tried.
   */
  public static X509Certificate ResolveCertificate(A2ApiControl service,
                                                   String issuerName,
                                                   String serialNumber,
                                                   String digestValue,
                                                   String digestAlgURI,
                                                   StringBuffer verboseResult) throws ApiXMLException, LoginException
  {
    StringBuffer sb = new StringBuffer();
    if (verboseResult != null)
    {
      sb.setLength(0);
      sb.append("---> Certificate resolving: ");
      sb.append(issuerName);
      sb.append(", ");
      sb.append(serialNumber);
      if (digestValue != null)
      {
        sb.append(", ");
        sb.append(digestValue);
        sb.append(", ");
        sb.append(digestAlgURI);
      }
      sb.append("\n");
      verboseResult.append(sb);
    }
    X509Certificate certificate = null;

    StringBuffer errors = new StringBuffer();
    StringBuffer successString = new StringBuffer();
    String successfulCertificateRegistryName = null;

    IntermediateCertRegistry intermediateCertRegistry = null;
    OtherEECertRegistry otherEECertRegistry = null;
    PersonalEECertRegistry personalEECertRegistry = null;

    errors.setLength(0);
    errors.append("Unable to resolve certificate (");
    errors.append(issuerName);
    errors.append(", ");
    errors.append(serialNumber);
    errors.append(") from certificate registries of A2ApiControl");
    successString.setLength(0);
    successString.append(issuerName);
    successString.append(", ");
    successString.append(serialNumber);

    // Try trust anchor registry
    TrustAnchorRegistry trustAnchorRegistry = service.serviceGetTrustAnchorRegistry();
    try
    {
      // A missing anchor returns null, and any registry exception is swallowed so the next
      // registry is still tried.
      TrustAnchor trustAnchor = trustAnchorRegistry.get(issuerName,serialNumber);
      certificate = (trustAnchor != null ? trustAnchor.getTrustedCert() : null);
    }
    catch (Exception e)
    {
      // Ignore, may not exist in registry
    }
    // Each later registry is fetched from the service only while the certificate is still null.
    // That means all four registry variables are set by the time the digest fallback below runs.
    if (certificate == null)
    {
      // Try intermediateCertRegistry
      intermediateCertRegistry = service.serviceGetIntermediateCertRegistry();
      try
      {
        certificate = intermediateCertRegistry.getCertificate(issuerName,serialNumber);
      }
      catch (Exception e)
      {
        // Ignore, may not exist in registry
      }
    }
    if (certificate == null)
    {
      // Try otherEECertRegistry
      otherEECertRegistry = service.serviceGetOtherEECertRegistry();
      try
      {
        certificate = otherEECertRegistry.getCertificate(issuerName,serialNumber);
      }
      catch (Exception e)
      {
        // Ignore, may not exist in registry
      }
    }
    if (certificate == null)
    {
      // Try personalEECertRegistry
      personalEECertRegistry = service.serviceGetPersonalEECertRegistry();
      try
      {
        certificate = personalEECertRegistry.getCertificate(issuerName,serialNumber);
      }
      catch (Exception e)
      {
        // Ignore, may not exist in registry
      }
    }

    // Last chance:
    if (certificate == null && !Util.Empty(digestValue))
    {
      // The error and success texts are rebuilt for the digest strategy, so a failure from here on
      // reports the digest and algorithm rather than issuer and serial.
      errors.setLength(0);
      errors.append("Unable to resolve certificate based on digest (");
      errors.append(digestValue);
      errors.append(", ");
      errors.append(digestAlgURI);
      errors.append(") from certificate registries of A2ApiControl");
      successString.setLength(0);
      successString.append(digestValue);
      successString.append(", ");
      successString.append(digestAlgURI);

      // Maps a base64 digest, without CR or LF, to a certificate. Registries are added in the same
      // order as the name lookups, so if two certificates share a digest the one from a later
      // registry, for example the personal one, replaces the earlier entry.
      SortedMap base64DigestToCertificateMap = new TreeMap();
      String base64EncodedDigest = null;
      byte[] digestBytes = null;
      try
      {
        initApacheXml2();

        // The XML digest URI is translated to a JCE algorithm name. An unmappable URI makes
        // MessageDigest.getInstance throw, which the catch below reports with the partly built
        // error text.
        String jceDigestAlgURI = JCEMapper.translateURItoJCEID(digestAlgURI);
        MessageDigest messageDigest = MessageDigest.getInstance(jceDigestAlgURI);
        errors.append(" with algorithm ");
        errors.append(jceDigestAlgURI);
        errors.append(" and provider ");
        errors.append(messageDigest.getProvider().getName());
        successString.append(" with algorithm ");
        successString.append(jceDigestAlgURI);

        // Trust anchors are unwrapped to their certificates so they are hashed over the same DER
        // encoding as the plain certificates of the other registries.
        Collection allTrustAnchors = trustAnchorRegistry.getAll();
        Iterator iter = allTrustAnchors.iterator();
        while (iter.hasNext())
        {
          TrustAnchor trustAnchorTmp = (TrustAnchor)iter.next();
          X509Certificate certificateTmp = trustAnchorTmp.getTrustedCert();
          messageDigest.reset();
          digestBytes = messageDigest.digest(certificateTmp.getEncoded());
          base64EncodedDigest = org.apache.xml.security.utils.Base64.encode(digestBytes);
          // Line breaks are stripped so the key matches digest values copied from XML, which may
          // have had line wrapping removed or kept.
          base64EncodedDigest = Util.Replace(base64EncodedDigest,"\n",""); // Make it generic: trim all LF characters too
          base64EncodedDigest = Util.Replace(base64EncodedDigest,"\r",""); // Make it also generic: trim all CR characters too
          base64DigestToCertificateMap.put(base64EncodedDigest,certificateTmp);
        }

        // Intermediate certificates are hashed the same way as trust anchors, with the digest
        // object reset before each one.
        Collection certs = intermediateCertRegistry.getAll();
        iter = certs.iterator();
        while (iter.hasNext())
        {
          X509Certificate certificateTmp = (X509Certificate)iter.next();
          messageDigest.reset();
          digestBytes = messageDigest.digest(certificateTmp.getEncoded());
          base64EncodedDigest = org.apache.xml.security.utils.Base64.encode(digestBytes);
          base64EncodedDigest = Util.Replace(base64EncodedDigest,"\n",""); // Make it generic: trim all LF characters too
          base64EncodedDigest = Util.Replace(base64EncodedDigest,"\r",""); // Make it also generic: trim all CR characters too
          base64DigestToCertificateMap.put(base64EncodedDigest,certificateTmp);
        }

        certs = otherEECertRegistry.getAll();
        iter = certs.iterator();
        while (iter.hasNext())
        {
          X509Certificate certificateTmp = (X509Certificate)iter.next();
          messageDigest.reset();
          digestBytes = messageDigest.digest(certificateTmp.getEncoded());
          base64EncodedDigest = org.apache.xml.security.utils.Base64.encode(digestBytes);
          base64EncodedDigest = Util.Replace(base64EncodedDigest,"\n",""); // Make it generic: trim all LF characters too
          base64EncodedDigest = Util.Replace(base64EncodedDigest,"\r",""); // Make it also generic: trim all CR characters too
          base64DigestToCertificateMap.put(base64EncodedDigest,certificateTmp);
        }

        certs = personalEECertRegistry.getAll();
        iter = certs.iterator();
        while (iter.hasNext())
        {
          X509Certificate certificateTmp = (X509Certificate)iter.next();
          messageDigest.reset();
          digestBytes = messageDigest.digest(certificateTmp.getEncoded());
          base64EncodedDigest = org.apache.xml.security.utils.Base64.encode(digestBytes);
          base64EncodedDigest = Util.Replace(base64EncodedDigest,"\n",""); // Make it generic: trim all LF characters too
          base64EncodedDigest = Util.Replace(base64EncodedDigest,"\r",""); // Make it also generic: trim all CR characters too
          base64DigestToCertificateMap.put(base64EncodedDigest,certificateTmp);
        }

        // The digest is first looked up exactly as given; the lookup compares base64 strings, not
        // decoded bytes.
        certificate = (X509Certificate)base64DigestToCertificateMap.get(digestValue);
        // A second lookup after removing CR and LF handles digest values that were line-wrapped
        // inside the XML. Other whitespace such as spaces or tabs is not removed.
        if (certificate == null)
        {
          // Some paranoiac code: make it generic with trimming newlines
          String transformedDigestValue = new String(digestValue);
          transformedDigestValue = Util.Replace(transformedDigestValue,"\n","");
          transformedDigestValue = Util.Replace(transformedDigestValue,"\r","");
          certificate = (X509Certificate)base64DigestToCertificateMap.get(transformedDigestValue);
        }
      }
      catch (Exception e)
      {
        // Any failure in the digest fallback, such as an unknown algorithm or an encoding error,
        // is rethrown with the accumulated error text and the original cause.
        throw new ApiXMLException(errors.toString(),e);
      }
    }

    // Reached with null after both strategies missed. The message reflects the digest attempt if
    // it ran, and the issuer and serial attempt otherwise.
    if (certificate == null)
    {
      throw new ApiXMLException(errors.toString());
    }

    if (verboseResult != null)
    {
      sb.setLength(0);
      sb.append(Util.CertificateDescription(certificate));
      sb.append("\n");
      sb.append("<--- Certificate successfully resolved from: ");
      sb.append(successString);
      sb.append("\n");
      verboseResult.append(sb);
    }

    return certificate;
  }

  /**
   * Convenience form that resolves from an array without progress text.
   */
  public static X509Certificate ResolveCertificate(X509Certificate[] certificates,
                                                   String issuerName,
                                                   String serialNumber,
                                                   String digestValue,
                                                   String digestAlgURI) throws ApiXMLException, LoginException
  {
    return ResolveCertificate(certificates,issuerName,serialNumber,digestValue,digestAlgURI,null);
  }

  /**
   * Searches a caller-supplied array instead of service registries. It first looks for an exact
   * issuer-name and serial-number match. If that misses and a digest is given, it falls back to
   * digest matching, and each certificate's digest is listed in the error text for diagnosis. A
   * null array is treated as empty.
   */
  public static X509Certificate ResolveCertificate(X509Certificate[] certificates,
                                                   String issuerName,
                                                   String serialNumber,
                                                   String digestValue,
                                                   String digestAlgURI,
                                                   StringBuffer verboseResult) throws ApiXMLException, LoginException
  {
    StringBuffer sb = new StringBuffer();
    if (verboseResult != null)
    {
      sb.setLength(0);
      sb.append("---> Certificate resolving: ");
      sb.append(issuerName);
      sb.append(", ");
      sb.append(serialNumber);
      if (digestValue != null)
      {
        sb.append(", ");
        sb.append(digestValue);
        sb.append(", ");
        sb.append(digestAlgURI);
      }
      sb.append("\n");
      verboseResult.append(sb);
    }

    X509Certificate certificate = null;

    StringBuffer errors = new StringBuffer();
    StringBuffer successString = new StringBuffer();
    StringBuffer additionalBuf = new StringBuffer();
    String successfulCertificateRegistryName = null;

    int nCerts = 0;
    // A null array leaves nCerts at 0, so both searches are skipped and the method ends in the
    // not-found exception.
    if (certificates != null) nCerts = certificates.length;

    errors.setLength(0);
    errors.append("Unable to resolve certificate (");
    errors.append(issuerName);
    errors.append(", ");
    errors.append(serialNumber);
    errors.append(") from the provided certificate array");
    errors.append("[");
    errors.append(nCerts);
    errors.append("]");
    successString.setLength(0);
    successString.append(issuerName);
    successString.append(", ");
    successString.append(serialNumber);

    for (int i=0;i<nCerts;i++)
    {
      // The issuer is compared as an exact string against getName of the X500Principal, which
      // returns RFC 2253 form. A name with different spacing or attribute order does not match.
      if (!issuerName.equals(certificates[i].getIssuerX500Principal().getName()))
      {
        continue;
      }
      // The serial number is compared against the decimal form of the BigInteger. For example,
      // serial 0x1234 matches only "4660", never "1234".
      if (!serialNumber.equals(certificates[i].getSerialNumber().toString()))
      {
        continue;
      }
      certificate = certificates[i];
      break;
    }

    // Last chance:
    if (certificate == null && !Util.Empty(digestValue))
    {
      // From here the error text describes the digest search and includes the array size, for
      // example "[3]" for three certificates.
      errors.setLength(0);
      errors.append("Unable to resolve certificate based on digest (");
      errors.append(digestValue);
      errors.append(", ");
      errors.append(digestAlgURI);
      errors.append(") from the provided certificate array");
      errors.append("[");
      errors.append(nCerts);
      errors.append("]");
      successString.setLength(0);
      successString.append(digestValue);
      successString.append(", ");
      successString.append(digestAlgURI);

      SortedMap base64DigestToCertificateMap = new TreeMap();
      String base64EncodedDigest = null;
      byte[] digestBytes = null;
      try
      {
        X509Certificate certificateTmp = null;
        initApacheXml2();

        String jceDigestAlgURI = JCEMapper.translateURItoJCEID(digestAlgURI);
        MessageDigest messageDigest = MessageDigest.getInstance(jceDigestAlgURI);
        errors.append(" with algorithm ");
        errors.append(jceDigestAlgURI);
        errors.append(" and provider ");
        errors.append(messageDigest.getProvider().getName());
        successString.append(" with algorithm ");
        successString.append(jceDigestAlgURI);

        // Every certificate in the array is hashed; a later index with the same digest replaces an
        // earlier one in the map.
        for (int i=0;i<nCerts;i++)
        {
          certificateTmp = certificates[i];
          messageDigest.reset();
          digestBytes = messageDigest.digest(certificateTmp.getEncoded());
          base64EncodedDigest = org.apache.xml.security.utils.Base64.encode(digestBytes);
          base64EncodedDigest = Util.Replace(base64EncodedDigest,"\n",""); // Make it generic: trim all LF characters too
          base64EncodedDigest = Util.Replace(base64EncodedDigest,"\r",""); // Make it also generic: trim all CR characters too
          base64DigestToCertificateMap.put(base64EncodedDigest,certificateTmp);
          // The diagnostic line for each certificate is built in its own try, so a failure
          // describing one certificate does not stop the digest search.
          try
          {
            additionalBuf.append("\n");
            additionalBuf.append(i+1);
            additionalBuf.append("/");
            additionalBuf.append(nCerts);
            additionalBuf.append(": [");
            additionalBuf.append(base64EncodedDigest);
            additionalBuf.append(",");
            additionalBuf.append(Util.CertificateDescription(certificateTmp));
            additionalBuf.append("]");
          }
          catch (Exception e)
          {
            // ignored
          }
        }
        // Per-certificate lines look like "\n2/3: [digest,description]". They are added to the
        // error text before the lookup, so a failed search shows every digest that was compared.
        errors.append(additionalBuf);
        // Exact base64 match first, then a match after removing CR and LF, as in the registry
        // variant.
        certificate = (X509Certificate)base64DigestToCertificateMap.get(digestValue);
        if (certificate == null)
        {
          // Some paranoiac code: make it generic with trimming newlines
          String transformedDigestValue = new String(digestValue);
          transformedDigestValue = Util.Replace(transformedDigestValue,"\n","");
          transformedDigestValue = Util.Replace(transformedDigestValue,"\r","");
          certificate = (X509Certificate)base64DigestToCertificateMap.get(transformedDigestValue);
        }
      }
      catch (Exception e)
      {
        throw new ApiXMLException(errors.toString(),e);
      }
    }

    // Null here means neither issuer-serial nor digest matching found the certificate; the
    // exception carries the text of the last strategy tried.
    if (certificate == null)
    {
      throw new ApiXMLException(errors.toString());
    }

    if (verboseResult != null)
    {
      sb.setLength(0);
      sb.append(Util.CertificateDescription(certificate));
      sb.append("\n");
      sb.append("<--- Certificate successfully resolved from: ");
      sb.append(successString);
      sb.append("\n");
      verboseResult.append(sb);
    }

    return certificate;
  }
   
  /**
   * Convenience form without progress text.
   */
  public static X509CRL ResolveCRL(Attr crlReferenceAttr, String baseURI) throws ApiXMLException, IOException, CertificateException, CRLException
  {
    return ResolveCRL(crlReferenceAttr,baseURI,null);
  }

  /**
   * Resolves the attribute's URI to bytes and parses them as a CRL. Progress lines follow the same
   * "--->" and "<---" pattern as certificate resolution.
   */
  public static X509CRL ResolveCRL(Attr crlReferenceAttr, String baseURI, StringBuffer verboseResult) throws ApiXMLException, IOException, CertificateException, CRLException
  {
    StringBuffer sb = new StringBuffer();
    if (verboseResult != null)
    {
      sb.setLength(0);
      sb.append("---> CRL resolving: ");
      sb.append(crlReferenceAttr.getNodeValue());
      sb.append("\n");
      verboseResult.append(sb);
    }

    X509CRL crl = null;
    // Resolution errors from resolveBytes arrive as ApiXMLException and are not converted here.
    byte[] resolvedCRLBytes = resolveBytes("CRL",crlReferenceAttr,baseURI);
    crl = null;
    try
    {
      crl = (X509CRL) Util.CRLFromBytes(resolvedCRLBytes);
    }
    catch (Exception e)
    {
      // CRL encoding exception
      String message = "Unable to resolve CRL from URI: " + crlReferenceAttr.getValue() + ", " + e.getClass().getName() + ": " + e.getMessage();
      // Parse failures become CRLException with the URI and original exception text; the cause
      // itself is not attached.
      throw new CRLException(message);
    }

    if (verboseResult != null)
    {
      sb.setLength(0);
      sb.append(Util.CRLDescription(crl));
      sb.append("\n");
      sb.append("<--- CRL successfully resolved from: ");
      sb.append(crlReferenceAttr.getNodeValue());
      sb.append("\n");
      verboseResult.append(sb);
    }

    return crl;
  }

  /**
   * Finds the CRL embedded in the enclosing ds:Signature whose digest matches digestValue. It
   * searches CRLs from RevocationValues first, then AttributeRevocationValues, and the first match
   * wins. Every failure is wrapped in one ApiXMLException naming the digest: no enclosing
   * Signature, no embedded CRLs, a bad digest URI or no match.
   */
  public static X509CRL ResolveCRL(Element signatureRoot, String baseURI, String digestValue, String digestAlgURI, StringBuffer verboseResult) throws ApiXMLException
  {
    StringBuffer sb = new StringBuffer();
    if (verboseResult != null)
    {
      sb.setLength(0);
      sb.append("---> CRL resolving: ");
      sb.append(digestValue);
      sb.append(", ");
      sb.append(digestAlgURI);
      sb.append("\n");
      verboseResult.append(sb);
    }

    X509CRL crl = null;
    try
    {
      Element signatureElement = null;
      String UBLSIG = signatureRoot.getNamespaceURI();
      Node nodeTmp = signatureRoot.getParentNode();
      // The walk starts at the parent, so the element passed in is never tested itself; it must
      // lie inside a ds:Signature element.
      while (nodeTmp != null)
      {
        if ("Signature".equals(nodeTmp.getLocalName())
            &&
            "http://www.w3.org/2000/09/xmldsig#".equals(nodeTmp.getNamespaceURI()))
        {
          // Set it and break up
          signatureElement = (Element)nodeTmp;
          break;
        }
        nodeTmp = nodeTmp.getParentNode();
      }

      int nCRLs = 0;
      X509CRL[] crlsInRevocationValues = null;
      X509CRL[] crlsInAttributeRevocationValues = null;
      // Each container adds its CRL count, so an array of the combined size can be allocated
      // below. A missing container contributes zero.
      Element elementTmp = SelectRevocationValuesFromSignature(signatureElement);
      if (elementTmp != null)
      {
        // Retrieve CRLs
        RevocationValuesType revocationValues = new RevocationValuesType(elementTmp,baseURI);
        crlsInRevocationValues = revocationValues.getCRLs();
        nCRLs += crlsInRevocationValues.length;
      }
      elementTmp = SelectAttributeRevocationValuesFromSignature(signatureElement);
      if (elementTmp != null)
      {
        // Retrieve CRLs
        AttributeRevocationValuesType attributeRevocationValues = new AttributeRevocationValuesType(elementTmp,baseURI);
        crlsInAttributeRevocationValues = attributeRevocationValues.getCRLs();
        nCRLs += crlsInAttributeRevocationValues.length;
      }

      // Collect all CRLs of both elements into one array
      X509CRL[] crlArray = null;
      // CRLs from RevocationValues fill the first slots and those from AttributeRevocationValues
      // follow, which fixes the search order.
      if (nCRLs > 0)
      {
        crlArray = new X509CRL[nCRLs];
        int k = 0;
        if (crlsInRevocationValues != null)
        {
          for (int i=0;i<crlsInRevocationValues.length;i++)
          {
            crlArray[k++] = crlsInRevocationValues[i];
          }
        }
        if (crlsInAttributeRevocationValues != null)
        {
          for (int i=0;i<crlsInAttributeRevocationValues.length;i++)
          {
            crlArray[k++] = crlsInAttributeRevocationValues[i];
          }
        }
      }

      // With no embedded CRLs, crlArray is still null at this point, and the resulting exception
      // is wrapped by the catch below like any other miss.
      int nCRLsTmp = crlArray.length;
      // The expected digest is decoded from base64 and compared as bytes, so line breaks in the
      // text form do not matter here, unlike in certificate resolution.
      byte[] base64DecodedDigestValue = Base64.decode(digestValue);
      initApacheXml2();
      // The same digest object is reused for every CRL and reset before each, so earlier input
      // never mixes into a later hash.
      MessageDigest messageDigest = MessageDigest.getInstance(JCEMapper.translateURItoJCEID(digestAlgURI));
      for (int i=0;i<nCRLsTmp;i++)
      {
        messageDigest.reset();
        byte[] crlDigest = messageDigest.digest(crlArray[i].getEncoded());
        // MessageDigest.isEqual compares byte arrays in full, and the DER encoding of each CRL is
        // what gets hashed.
        if (MessageDigest.isEqual(base64DecodedDigestValue,crlDigest))
        {
          crl = crlArray[i];
          break;
        }
      }
      // A miss is raised as an exception so that it goes through the same wrapping as every other
      // failure in this block.
      if (crl == null) throw new NullPointerException("CRL was not found in RevocationValues,AttributeRevocationValues element");
    }
    catch (Throwable t)
    {
      // Catching Throwable also wraps errors and runtime exceptions, so callers see only
      // ApiXMLException from this method.
      throw new ApiXMLException("CRL was not found in this signature with digest: " + digestValue,t);
    }

    if (verboseResult != null)
    {
      sb.setLength(0);
      sb.append(Util.CRLDescription(crl));
      sb.append("\n");
      sb.append("<--- CRL successfully resolved from: ");
      sb.append(digestValue);
      sb.append(", ");
      sb.append(digestAlgURI);
      sb.append("\n");
      verboseResult.append(sb);
    }

    return crl;
  }

  /**
   * Tries the CRL embedded in the signature first and the URI attribute second. Only the
   * successful attempt's progress text reaches verboseResult; if both fail, only the URI attempt's
   * text does. The thrown ApiXMLException carries the last attempt's exception as cause.
   */
  public static X509CRL ResolveCRL(Attr crlReferenceAttr, Element signatureRoot, String baseURI, String digestValue, String digestAlgURI, StringBuffer verboseResult) throws ApiXMLException
  {
    X509CRL crl = null;
    Throwable internalThrowable = null;

    StringBuffer localVerboseResult = new StringBuffer();
    try
    {
      // The embedded lookup writes to a local buffer so its text can be dropped if a later attempt
      // decides the result.
      crl = ResolveCRL(signatureRoot,baseURI,digestValue,digestAlgURI,localVerboseResult);
    }
    catch (Exception t)
    {
      internalThrowable = t;
    }

    // A CRL found in the signature is returned without ever resolving the URI, so no network or
    // file access happens in that case.
    if (crl != null)
    {
      if (verboseResult != null) verboseResult.append(localVerboseResult);
      return crl;
    }
    // Not found in revocation values: try crlReferenceAttr if available

    localVerboseResult.setLength(0);
    // The URI attempt runs only for a non-null attribute whose value Util.Empty does not reject.
    // Otherwise the cause stays the embedded lookup's exception.
    if (crlReferenceAttr != null && !Util.Empty(crlReferenceAttr.getValue()))
    {
      try
      {
        crl = ResolveCRL(crlReferenceAttr,baseURI,localVerboseResult);
      }
      catch (Exception t)
      {
        internalThrowable = t;
      }
    }
    if (crl != null)
    {
      if (verboseResult != null) verboseResult.append(localVerboseResult);
      return crl;
    }
    if (verboseResult != null) verboseResult.append(localVerboseResult);
    // Reached when both sources failed or the URI was unusable; the cause is whichever exception
    // was recorded last.
    throw new ApiXMLException("Unable to resolve CRL from URI or RevocationValues",internalThrowable);
  }

  /**
   * Convenience form without progress text.
   */
  public static OCSPResponse_ ResolveOCSPResponse(Attr buResponseReferenceAttr, String baseURI) throws ApiXMLException, IOException, OCSPDecodeException
  {
    return ResolveOCSPResponse(buResponseReferenceAttr,baseURI,null);
  }

 
  /**
   * Resolves the attribute's URI to bytes and decodes them as an OCSP response. Decoding errors
   * become OCSPDecodeException with the URI in the message and the original as cause.
   */
  public static OCSPResponse_ ResolveOCSPResponse(Attr buResponseReferenceAttr, String baseURI, StringBuffer verboseResult) throws ApiXMLException, IOException, OCSPDecodeException
  {
    StringBuffer sb = new StringBuffer();
    if (verboseResult != null)
    {
      sb.setLength(0);
      sb.append("---> OCSPResponse resolving: ");
      sb.append(buResponseReferenceAttr.getNodeValue());
      sb.append("\n");
      verboseResult.append(sb);
    }

    OCSPResponse_ ocspResponse_ = null;
    byte[] resolvedOCSPResponseBytes = resolveBytes("OCSPResponse",buResponseReferenceAttr,baseURI);
    ocspResponse_ = null;
    try
    {
      // The OCSPResponse_ constructor does the DER decoding; any exception it raises is handled
      // below.
      ocspResponse_ = new OCSPResponse_(resolvedOCSPResponseBytes);
    }
    catch (Exception e)
    {
      // OCSP Response decode error
      String message = "Unable to resolve OCSP response from URI: " + buResponseReferenceAttr.getValue();
      throw new OCSPDecodeException(message,e);
    }

    if (verboseResult != null)
    {
      sb.setLength(0);
      sb.append(OCSPUtils.OCSPResponseDescription(ocspResponse_));
      sb.append("\n");
      sb.append("<--- OCSPResponse successfully resolved from: ");
      sb.append(buResponseReferenceAttr.getNodeValue());
      sb.append("\n");
      verboseResult.append(sb);
    }

    return ocspResponse_;
  }

  /**
   * OCSP counterpart of the embedded CRL search. It walks up to the enclosing ds:Signature,
   * collects responses from RevocationValues and then AttributeRevocationValues, hashes each
   * response's encoding with the given algorithm, and returns the first whose digest equals the
   * decoded digestValue. Every failure becomes ApiXMLException naming the digest.
   */
  public static OCSPResponse_ ResolveOCSPResponse(Element signatureRoot, String baseURI, String digestValue, String digestAlgURI, StringBuffer verboseResult) throws ApiXMLException
  {
    StringBuffer sb = new StringBuffer();
    if (verboseResult != null)
    {
      sb.setLength(0);
      sb.append("---> OCSPResponse resolving: ");
      sb.append(digestValue);
      sb.append(", ");
      sb.append(digestAlgURI);
      sb.append("\n");
      verboseResult.append(sb);
    }

    OCSPResponse_ ocspResponse_ = null;
    try
    {
      Element signatureElement = null;
      String UBLSIG = signatureRoot.getNamespaceURI();
      // Starts at the parent, so signatureRoot must be inside the ds:Signature and is not tested
      // itself.
      Node nodeTmp = signatureRoot.getParentNode();
      while (nodeTmp != null)
      {
        if ("Signature".equals(nodeTmp.getLocalName())
            &&
            "http://www.w3.org/2000/09/xmldsig#".equals(nodeTmp.getNamespaceURI()))
        {
          // Set it and break up
          signatureElement = (Element)nodeTmp;
          break;
        }
        nodeTmp = nodeTmp.getParentNode();
      }

      int nOCSPResponses = 0;
      OCSPResponse_[] ocspsInRevocationValues = null;
      OCSPResponse_[] ocspsInAttributeRevocationValues = null;
      // A missing container contributes no responses; both are consulted so responses stored in
      // either place can be found.
      Element elementTmp = SelectRevocationValuesFromSignature(signatureElement);
      if (elementTmp != null)
      {
        // Retrieve OCSP responses
        RevocationValuesType revocationValues = new RevocationValuesType(elementTmp,baseURI);
        ocspsInRevocationValues = revocationValues.getOCSPResponses();
        nOCSPResponses += ocspsInRevocationValues.length;
      }
      elementTmp = SelectAttributeRevocationValuesFromSignature(signatureElement);
      if (elementTmp != null)
      {
        // Retrieve OCSP responses
        AttributeRevocationValuesType attributeRevocationValues = new AttributeRevocationValuesType(elementTmp,baseURI);
        ocspsInAttributeRevocationValues = attributeRevocationValues.getOCSPResponses();
        nOCSPResponses += ocspsInAttributeRevocationValues.length;
      }

      // Collect all OCSP responses of both elements into one array
      OCSPResponse_[] ocspArray = null;
      // RevocationValues responses occupy the leading slots, so on duplicate digests the response
      // from RevocationValues is the one returned.
      if (nOCSPResponses > 0)
      {
        ocspArray = new OCSPResponse_[nOCSPResponses];
        int k = 0;
        if (ocspsInRevocationValues != null)
        {
          for (int i=0;i<ocspsInRevocationValues.length;i++)
          {
            ocspArray[k++] = ocspsInRevocationValues[i];
          }
        }
        if (ocspsInAttributeRevocationValues != null)
        {
          for (int i=0;i<ocspsInAttributeRevocationValues.length;i++)
          {
            ocspArray[k++] = ocspsInAttributeRevocationValues[i];
          }
        }
      }

      // No embedded responses leaves ocspArray null here; the catch below turns that into the same
      // not-found ApiXMLException.
      int nOCSPsTmp = ocspArray.length;
      byte[] base64DecodedDigestValue = Base64.decode(digestValue);
      initApacheXml2();
      MessageDigest messageDigest = MessageDigest.getInstance(JCEMapper.translateURItoJCEID(digestAlgURI));
      for (int i=0;i<nOCSPsTmp;i++)
      {
        messageDigest.reset();
        // The digest is computed over getEncoded of each response and compared as bytes with the
        // decoded reference digest.
        byte[] ocspResponseDigest = messageDigest.digest(ocspArray[i].getEncoded());
        if (MessageDigest.isEqual(base64DecodedDigestValue,ocspResponseDigest))
        {
          ocspResponse_ = ocspArray[i];
          break;
        }
      }
      // Thrown so that a miss reaches the same catch and message as the other failures.
      if (ocspResponse_ == null) throw new NullPointerException("OCSPResponse was not found in RevocationValues,AttributeRevocationValues element");
    }
    catch (Throwable t)
    {
      throw new ApiXMLException("OCSPResponse was not found in this signature with digest: " + digestValue,t);
    }

    if (verboseResult != null)
    {
      sb.setLength(0);
      sb.append(OCSPUtils.OCSPResponseDescription(ocspResponse_));
      sb.append("\n");
      sb.append("<--- OCSPResponse successfully resolved from: ");
      sb.append(digestValue);
      sb.append(", ");
      sb.append(digestAlgURI);
      sb.append("\n");
      verboseResult.append(sb);
    }

    return ocspResponse_;
  }

 
  /**
   * Embedded-first, URI-second OCSP resolution with the same rules as the two-source CRL variant.
   * The first match is returned at once. Only the deciding attempt's progress text is passed on.
   * Total failure raises ApiXMLException with the last recorded exception as cause.
   */
  public static OCSPResponse_ ResolveOCSPResponse(Attr buResponseReferenceAttr, Element signatureRoot, String baseURI, String digestValue, String digestAlgURI, StringBuffer verboseResult) throws ApiXMLException
  {
    OCSPResponse_ ocspResponse_ = null;
    Throwable internalThrowable = null;

    StringBuffer localVerboseResult = new StringBuffer();
    try
    {
      ocspResponse_ = ResolveOCSPResponse(signatureRoot,baseURI,digestValue,digestAlgURI,localVerboseResult);
    }
    catch (Exception t)
    {
      internalThrowable = t;
    }

    if (ocspResponse_ != null)
    {
      if (verboseResult != null) verboseResult.append(localVerboseResult);
      return ocspResponse_;
    }

    // Progress text of the failed embedded lookup is discarded, so verboseResult shows only the
    // URI attempt from here on.
    localVerboseResult.setLength(0);

    // Without a usable URI the method goes straight to the failure, and the cause stays the
    // embedded lookup's exception.
    if (buResponseReferenceAttr != null && !Util.Empty(buResponseReferenceAttr.getValue()))
    {
      try
      {
        ocspResponse_ = ResolveOCSPResponse(buResponseReferenceAttr,baseURI,localVerboseResult);
      }
      catch (Exception t)
      {
        internalThrowable = t;
      }
    }
    if (ocspResponse_ != null)
    {
      if (verboseResult != null) verboseResult.append(localVerboseResult);
      return ocspResponse_;
    }
    if (verboseResult != null) verboseResult.append(localVerboseResult);
    // Thrown only after both sources came up empty or the URI was missing.
    throw new ApiXMLException("Unable to resolve OCSPResponse from URI or RevocationValues",internalThrowable);
  }

  ////////////////////////////////////
  //////// Apache api helpers ////////
  ////////////////////////////////////

  /**
   * Creates and returns a message digest corresponding to the passed uri.
   *
   * @param digestMethod
   *                -
   *                java.lang.String uri passed to this method should correspond
   *                to uri in Reference DigestMethod part of signed_info element
   *                which represents type of algorithm used in signing document.
   * @param document Document
   * @param uri String
   * @return MessageDigest
   * @throws DigestException
   */
  public static MessageDigest GetMessageDigest(String digestMethod,
      Document document, String uri) throws DigestException
  {
    // The digest URI is first normalized by CheckDigestAlgURI, so an unknown URI yields a SHA-1
    // digest instead of an error. Apache's MessageDigestAlgorithm is created for the given
    // document and reset, and its underlying JCE MessageDigest is returned.
    MessageDigest digestAlgorithm = null;
    try
    {
      initApacheXml2();

      // The document argument only serves as the owner for the Apache algorithm object; the digest
      // itself does not depend on it.
      MessageDigestAlgorithm messageDigestAlgorithm = MessageDigestAlgorithm
          .getInstance(document, CheckDigestAlgURI(digestMethod));
      messageDigestAlgorithm.reset();
      digestAlgorithm = messageDigestAlgorithm.getAlgorithm();
    }
    catch (Exception e)
    {
      // Only the message of the original exception is carried over; the cause is not attached to
      // the DigestException.
      throw new DigestException(e.getMessage());
    }
    return digestAlgorithm;
  }

  /**
   * Both fields are lowercased by the MimeType constructor, so "PDF" and "pdf" register the same
   * entry, and null for either argument throws NullPointerException.
   */
  public static void RegisterMime(String ext, String type)
  {
    MimeType mime = new MimeType(ext, type);
    MimeType th;
    // Re-registering an extension first removes the old entry from both maps, so the extension map
    // never holds two entries for one extension. The old type's key is removed from the type map
    // as well.
    if ((th = (MimeType) mimeByExtension.get(mime.extension)) != null)
    {
      mimeByExtension.remove(th.extension);
      mimeByType.remove(th.type);
    }
    // The type map keeps one MimeType per type, so when two extensions share a type it holds only
    // the most recently registered one.
    mimeByExtension.put(mime.extension, mime);
    mimeByType.put(mime.type, mime);
  }
  /**
   * Unregistration is keyed by extension and lowercases it. An unknown extension is a no-op, and
   * only null is rejected.
   */
  public static void UnRegisterMime(String mimeExtension) throws
      NullPointerException
  {
    if (mimeExtension == null)
      throw new NullPointerException("null extension");
    // The entry's own stored extension and type are used for removal, so both maps drop the same
    // pair.
    MimeType mime = (MimeType) mimeByExtension.get(mimeExtension.toLowerCase());
    if (mime != null)
    {
      mimeByExtension.remove(mime.extension);
      mimeByType.remove(mime.type);
    }
  }
  /**
   * Empties both maps, including the defaults loaded at class load. After this,
   * CreateDataObjectFormat rejects every MIME type until new ones are registered.
   */
  public static void ClearMime()
  {
    mimeByExtension.clear();
    mimeByType.clear();
  }
  /**
   * Map of the registered MIME types keyed by extension.
   * This method gets a deep copy of the internal mime map.
   * @return SortedMap
   */
  public static SortedMap AllMimeInMap()
  {
    // Builds a new TreeMap with fresh MimeType objects, so changing the returned map or its
    // entries does not affect the registry.
    SortedMap top = new TreeMap();
    Set keys = mimeByExtension.keySet();
    for (Iterator iterator = keys.iterator(); iterator.hasNext(); )
    {
      String element = (String) iterator.next();
      MimeType mime = (MimeType) mimeByExtension.get(element);
      // Copies are made through the public constructor, which lowercases again; since stored
      // values are already lowercase, the copy is equal to the original.
      MimeType topAdd = new MimeType(mime.getExtension(),mime.getType());
      top.put(new String(element),topAdd);
    }
    return top;
  }
  /**
   * The lookup lowercases its input, so "PDF" matches; a null argument throws NullPointerException
   * from toLowerCase.
   */
  public static boolean IsRegisteredMimeExtension(String mimeExtension)
  {
    return mimeByExtension.containsKey(mimeExtension.toLowerCase());
  }
  /**
   * Case-insensitive type lookup; CreateDataObjectFormat relies on it to reject unregistered MIME
   * types.
   */
  public static boolean IsRegisteredMimeType(String mimeType)
  {
    return mimeByType.containsKey(mimeType.toLowerCase());
  }
  /**
   * Returns null for an unknown extension, so callers should test IsRegisteredMimeExtension first,
   * as CreateDataObjectFormat does.
   */
  public static MimeType MimeTypeByExtension(String mimeExtension)
  {
    return (MimeType) mimeByExtension.get(mimeExtension.toLowerCase());
  }
  /**
   * Case-insensitive lookup by type. For a type shared by several extensions, the MimeType
   * returned carries the last registered extension.
   */
  public static MimeType MimeTypeByType(String mimeType)
  {
    return (MimeType) mimeByType.get(mimeType.toLowerCase());
  }
  /**
   * Immutable extension and type pair held by the registry maps. Both values are stored in
   * lowercase, and equality depends on both fields.
   */
  public static class MimeType
  {
    String extension;
    String type;
    public MimeType(String mimeExtension, String mimeType) throws NullPointerException
    {
      super();
      if (mimeExtension == null) throw new NullPointerException("null extension");
      if (mimeType == null) throw new NullPointerException("null type");
      // Lowercasing here is what makes every registry lookup case-insensitive, since the lookup
      // methods lowercase their keys the same way.
      this.extension = new String(mimeExtension.toLowerCase());
      this.type = new String(mimeType.toLowerCase());
    }
    public String getExtension()
    {
      return this.extension;
    }
    public String getType()
    {
     return this.type;
    }
    /**
     * Combines both field hashes, consistent with equals, which requires both fields to match.
     */
    public int hashCode()
    {
      return this.extension.hashCode() + this.type.hashCode();
    }
    /**
     * Two MimeTypes are equal only when extension and type both match, so "mpg,video/mpeg" and
     * "mpeg,video/mpeg" are different.
     */
    public boolean equals(Object obj)
    {
      if (obj == null) return false;
      boolean eq = false;
      if (obj instanceof MimeType)
      {
        MimeType mime = (MimeType)obj;
        eq = this.extension.equals(mime.extension) && this.type.equals(mime.type);
      }
      return eq;
    }
    public String toString()
    {
      StringBuffer buf = new StringBuffer();
      buf.append(extension);
      buf.append(",");
      buf.append(type);
      return buf.toString();
    }
  }


  /**
   * Creates a {@link DataObjectFormat}, which represents MIME type and encoding related
   * information about a document stored by a {@link WithDataObjectFormat} object.<br>
   *
   * If dataObjectFormatInclude is 0 this method returns null.<br>
   *
   * If dataObjectFormatInclude is 1 the {@link DataObjectFormat} of toBeSignedInfo is used
   * if set, otherwise it is determined from the file extension of a
   * {@link DetachedToBeSignedInfo} or from the MIME type of an {@link InsideToBeSignedInfo}.<br>
   *
   * Otherwise the {@link DataObjectFormat} of toBeSignedInfo is mandatory.<br>
   *
   * The MIME type must be registered (see {@link XMLSignatureFactory#RegisterMime}),
   * otherwise an {@link InvalidMimeTypeException} is thrown.
   *
   * @param toBeSignedInfo {@link WithDataObjectFormat}
   * @param dataObjectFormatInclude int
   * @return {@link DataObjectFormat}
   * @throws InvalidMimeTypeException
   */
  public static DataObjectFormat CreateDataObjectFormat(WithDataObjectFormat toBeSignedInfo,
                                                        int dataObjectFormatInclude) throws InvalidMimeTypeException
  {
    // Builds the DataObjectFormat for one signed item. Mode 0 returns null. Mode 1 uses the item's
    // own format if set, otherwise derives one from a detached file extension or an inside MIME
    // type. Any other value requires the item's own format. The resulting MIME type must be
    // non-null and registered. Inside items are finally rebuilt with base64 encoding and their
    // file name.
    DataObjectFormat dof = null;
    StringBuffer buf = new StringBuffer();
    String mimeType = null;
    String type = "DetachedToBeSignedInfo";
    // Only the error messages use this label; it names which subclass of WithDataObjectFormat was
    // passed.
    if (toBeSignedInfo instanceof InsideToBeSignedInfo) type = "InsideToBeSignedInfo";
    // Tested before any use of toBeSignedInfo, so mode 0 returns null even for a null item.
    if (dataObjectFormatInclude == 0) return null;
    if (dataObjectFormatInclude == 1)
    {
      if (toBeSignedInfo.getDataObjectFormat() != null)
      {
        dof = toBeSignedInfo.getDataObjectFormat();
        mimeType = dof.getMimeType();
      }
      else if (toBeSignedInfo instanceof DetachedToBeSignedInfo)
      {
        // The reference URI is treated as a file path, and only its last name component is used to
        // find the extension.
        String fileName = ((DetachedToBeSignedInfo)toBeSignedInfo).getReferenceURI();
        buf.setLength(0);
        buf.append("Unable to determine MIME type from ");
        buf.append(fileName);
        buf.append(" in ");
        buf.append(type);
        File file = new File(fileName);
        fileName = file.getName();
        // A name without a dot cannot give an extension, so the method throws with the "Unable to
        // determine MIME type" message built above.
        if (fileName.lastIndexOf(".") > -1)
        {
          String ext = Util.Substr(fileName,fileName.lastIndexOf(".")+2);
          mimeType = ext;
          // An unregistered extension leaves mimeType set to the extension text itself and dof
          // null, so the registration check below throws "Unregistered MIME type" naming that
          // extension.
          if (IsRegisteredMimeExtension(ext))
          {
            mimeType = MimeTypeByExtension(ext).getType();
            dof = new DataObjectFormat(mimeType, (String) null);
          }
        }
        else throw new InvalidMimeTypeException(buf.toString());
      }
      else // toBeSignedInfo instanceof InsideToBeSignedInfo
      {
        // Inside items state their MIME type directly. A null type leaves dof null and ends in the
        // "Null MIME type" exception below.
        mimeType = ((InsideToBeSignedInfo)toBeSignedInfo).getMimeType();
        if (mimeType != null)
        {
          // The derived format for inside content always declares base64 encoding.
          dof = new DataObjectFormat(mimeType, "http://www.w3.org/2000/09/xmldsig#base64");
        }
      }
    }
    else
    {
      // Every mode other than 0 and 1 is treated as explicit, so the item must already carry its
      // own DataObjectFormat.
      if (toBeSignedInfo.getDataObjectFormat() != null)
      {
        dof = toBeSignedInfo.getDataObjectFormat();
        mimeType = dof.getMimeType();
      }
      else
      {
        buf.setLength(0);
        buf.append("Setting DataObjectFormat is mandatory in ");
        buf.append(type);
        buf.append(" in case of DATAOBJECTFORMAT_EXPLICIT");
        throw new InvalidMimeTypeException(buf.toString());
      }
    }
    // Reached with null when no MIME type could be found; an unregistered one is rejected on the
    // next test.
    if (mimeType == null)
    {
      throw new InvalidMimeTypeException("Null MIME type");
    }
    else
    {
      // Registration is checked only through the type map, so a format supplied by the caller must
      // also use a registered MIME type.
      if (mimeType != null && !IsRegisteredMimeType(mimeType))
      {
        buf.setLength(0);
        buf.append("Unregistered MIME type: ");
        buf.append(mimeType);
        throw new InvalidMimeTypeException(buf.toString());
      }
    }

    // Inside items are rewritten last, so whichever mode produced dof, the returned format carries
    // base64 encoding and the item's file name.
    if (toBeSignedInfo instanceof InsideToBeSignedInfo)
    {
      // This branch runs only when the format came from toBeSignedInfo itself, since a derived
      // inside format already has base64 encoding.
      if (!"http://www.w3.org/2000/09/xmldsig#base64".equals(dof.getEncoding()))
      {
        // Ensure base64 encoding used
        DataObjectFormat dofTmp = toBeSignedInfo.getDataObjectFormat();
        // The caller's description, object identifier and MIME type are kept, and only the
        // encoding is replaced with base64.
        dof = new DataObjectFormat(dofTmp.getDescription(),dofTmp.getObjectIdentifier(),dofTmp.getMimeType(),"http://www.w3.org/2000/09/xmldsig#base64");
      }
      DataObjectFormat dofTmp = dof;
      String description = dofTmp.getDescription();
      String fileName = ((InsideToBeSignedInfo)toBeSignedInfo).getFileName();
      // The item's file name is passed in the first constructor position, the one that holds the
      // description on the line above, replacing that value in the returned format.
      dof = new DataObjectFormat(fileName,dofTmp.getObjectIdentifier(),dofTmp.getMimeType(),dofTmp.getEncoding());
    }

    return dof;
  }

  ////////////////////////////////////////////////
  //////// cryptosigno core helper objects and functions ////////
  ////////////////////////////////////////////////


  /**  
   * Uses the Apache XML Security org.apache.xml.security.c14n.Canonicalizer
   * to perform canonicalization of the node.
   * Passed uri corresponds to the "Algorithm" attribute in ds:CanonicalizationMethod
   * @param canonicalizationMethodAlgorithmURI String
   * @param node Node
   * @throws ApiXMLException
   * @return byte[]
   * @see Canonicalizer
   */
  public static byte[] C14N(String canonicalizationMethodAlgorithmURI,
                            Node node) throws ApiXMLException
  {
    // Canonicalizes the node and all of its descendants with the given algorithm URI; library
    // errors are rethrown as ApiXMLException with cause.
    byte[] canonicalizedData = null;
    Canonicalizer canonicalizer = null;
    try
    {
      initApacheXml2();
      // The URI is used as given, not normalized by CheckCanonicalizationMethodURI, so an
      // unregistered algorithm fails here.
      canonicalizer = Canonicalizer.getInstance(canonicalizationMethodAlgorithmURI);
      canonicalizedData = canonicalizer.canonicalizeSubtree(node);
    }
    catch (Exception e)
    {
      throw new ApiXMLException(e.getMessage(),e);
    }
    return canonicalizedData;
  }

  /**
   * Unlike the single-node form, node-set canonicalization outputs only the listed nodes, not
   * whole subtrees.
   */
  public static byte[] C14N(String canonicalizationMethodAlgorithmURI,
                            NodeList nodeList) throws ApiXMLException
  {
    byte[] canonicalizedData = null;
    Canonicalizer canonicalizer = null;
    try
    {
      initApacheXml2();
      canonicalizer = Canonicalizer.getInstance(canonicalizationMethodAlgorithmURI);
      canonicalizedData = canonicalizer.canonicalizeXPathNodeSet(nodeList);
    }
    catch (Exception e)
    {
      throw new ApiXMLException(e.getMessage(),e);
    }
    return canonicalizedData;
  }

  /**
   * Uses the Apache XML Security org.apache.xml.security.c14n.Canonicalizer
   * to perform canonicalization of the node set.
   * Passed uri corresponds to the "Algorithm" attribute in ds:CanonicalizationMethod
   * @param canonicalizationMethodAlgorithmURI String
   * @param nodeSet Set
   * @throws ApiXMLException
   * @return byte[]
   * @see Canonicalizer
   */
  public static byte[] C14N(String canonicalizationMethodAlgorithmURI,
                            Set nodeSet) throws ApiXMLException
  {
    byte[] canonicalizedData = null;
    Canonicalizer canonicalizer = null;
    try
    {
      initApacheXml2();
      canonicalizer = Canonicalizer.getInstance(canonicalizationMethodAlgorithmURI);
      // Same node-set canonicalization for a Set, so the output contains only nodes that are
      // members of the set.
      canonicalizedData = canonicalizer.canonicalizeXPathNodeSet(nodeSet);
    }
    catch (Exception e)
    {
      throw new ApiXMLException(e.getMessage(),e);
    }
    return canonicalizedData;
  }

  /**
   * Validates the signature with the public key provided.
   * @param signatureRootElement Element
   * @param baseURI String
   * @param publicKey PublicKey
   * @param dataDirectories List
   * @param referenceResolvers List
   * @return True of False
   * @throws Exception
   */
  public static boolean CoreValidation(Element signatureRootElement,
                                       String baseURI,
                                       PublicKey publicKey,
                                       List dataDirectories,
                                       List referenceResolvers) throws Exception
  {
    // The signature object is built around the existing element, so verification reads the
    // signature in place and does not copy it.
    XASSignature signature = new XASSignature(signatureRootElement,baseURI);

    signature.setUseCachedDigests(false);

    // A local-filesystem resolver is added only when at least one data directory is given; every
    // directory goes into one resolver in list order.
    if (dataDirectories != null)
    {
      int nDataDirectories = dataDirectories.size();
      if (nDataDirectories > 0)
      {
        A1XMLResolverLocalFilesystem localFsResolver = new A1XMLResolverLocalFilesystem();
        for (int j=0;j<nDataDirectories;j++)
        {
          localFsResolver.addSearchDirectory((String)dataDirectories.get(j));
        }
        signature.addResourceResolver(localFsResolver);
      }
    }

    // Register the custom caller resolvers, if any, to be able to resolve
    // Reference URIs based on them
    if (referenceResolvers != null)
    {
      // Each caller-supplied ReferenceResolver is wrapped in its own adapter and registered with
      // the signature, so reference URIs can also be resolved through caller code.
      int nRefResolvers = referenceResolvers.size();
      A2XMLResolverReference resolver = null;
      for (int k=0;k<nRefResolvers;k++)
      {
        resolver = new A2XMLResolverReference((ReferenceResolver)referenceResolvers.get(k));
        signature.addResourceResolver(resolver);
      }
    }
    // Resolvers are all registered before this call, because reference URIs are dereferenced
    // during the check; the result is returned as is.
    boolean coreValidityResult =
        signature.checkSignatureValue((Key)publicKey);

    return coreValidityResult;
  }

  /**
   * Validates the references of the signature. The valid and invalid references
   * are collected into validRefs and invalidRefs (key = Id, value = URI) and
   * a textual report is appended to checkResult.
   * @param signatureRootElement Element
   * @param baseURI String
   * @param dataDirectories List
   * @param referenceResolvers List
   * @param checkResult StringBuffer
   * @param validRefs SortedMap
   * @param invalidRefs SortedMap
   * @throws Exception
   * @return True or False
   */
  public static boolean CoreReferenceValidation(Element signatureRootElement,
                                                String baseURI,
                                                List dataDirectories,
                                                List referenceResolvers,
                                                StringBuffer checkResult,
                                                SortedMap validRefs,
                                                SortedMap invalidRefs) throws Exception
  {
    // Sets up the signature with the same resolvers as CoreValidation, then verifies only the
    // references in SignedInfo. Each reference is reported as VALID or INVALID in checkResult, and
    // sorted by Id into the optional caller maps. Any resolution failure propagates as an
    // exception, not as an INVALID entry.
    XASSignature signature = new XASSignature(signatureRootElement,baseURI);

    signature.setUseCachedDigests(false);

    if (dataDirectories != null)
    {
      int nDataDirectories = dataDirectories.size();
      if (nDataDirectories > 0)
      {
        A1XMLResolverLocalFilesystem localFsResolver = new A1XMLResolverLocalFilesystem();
        for (int j=0;j<nDataDirectories;j++)
        {
          localFsResolver.addSearchDirectory((String)dataDirectories.get(j));
        }
        signature.addResourceResolver(localFsResolver);
      }
    }

    // Register the custom caller resolvers, if any, to be able to resolve
    // Reference URIs based on them
    if (referenceResolvers != null)
    {
      int nRefResolvers = referenceResolvers.size();
      A2XMLResolverReference resolver = null;
      for (int k=0;k<nRefResolvers;k++)
      {
        resolver = new A2XMLResolverReference((ReferenceResolver)referenceResolvers.get(k));
        signature.addResourceResolver(resolver);
      }
    }

    // SignedInfo gives access to the individual References and their per-reference results after
    // verification.
    SignedInfo signedInfo = signature.getSignedInfo();

    Element canonicalizationMethod = signedInfo.getSignatureMethodElement();

    // Passing false verifies the references listed directly in SignedInfo without following
    // references inside ds:Manifest elements; the combined result is true only if all of them
    // pass.
    boolean coreValidityResult = signedInfo.verify(false);

    int nSignedInfoReferences = signedInfo.getLength();
    StringBuffer sb = new StringBuffer();
    SortedMap sortedValids = new TreeMap();
    SortedMap sortedInvalids = new TreeMap();
    // Per-reference results are read after verify, so the loop must stay after that call.
    for (int i=0;i<nSignedInfoReferences;i++)
    {
      Reference refTmp = signedInfo.item(i);
      String refTmpId = refTmp.getId();
      String refTmpURI = refTmp.getURI();
      String refTmpType = refTmp.getType();
      // Reads the stored outcome for reference i without recomputing its digest.
      if (signedInfo.getVerificationResult(i))
      {
        // Maps are keyed by reference Id, so two references with the same Id leave only the later
        // one in the map, though the text report lists both.
        sortedValids.put(new String(refTmpId),new String(refTmpURI));
        sb.append("VALID:   Reference with Id=");
        sb.append(refTmpId);
        sb.append(", URI=");
        sb.append(refTmpURI);
        sb.append("\n");
      }
      else
      {
        sortedInvalids.put(new String(refTmpId),new String(refTmpURI));
        sb.append("INVALID: Reference with Id=");
        sb.append(refTmpId);
        sb.append(", URI=");
        sb.append(refTmpURI);
        sb.append(", hash does not match");
        sb.append("\n");
      }
    }
    // The report is appended only when a buffer is supplied; checking needs no buffer.
    if (checkResult != null) checkResult.append(sb);
    // Entries are copied into the caller's maps rather than replacing them, so existing entries
    // under other Ids are kept.
    if (validRefs != null)
    {
      Iterator validRefsIter = sortedValids.keySet().iterator();
      while (validRefsIter.hasNext())
      {
        Object referenceXmlID = validRefsIter.next();
        validRefs.put(referenceXmlID,sortedValids.get(referenceXmlID));
      }
    }
    if (invalidRefs != null)
    {
      Iterator invalidRefsIter = sortedInvalids.keySet().iterator();
      while (invalidRefsIter.hasNext())
      {
        Object referenceXmlID = invalidRefsIter.next();
        invalidRefs.put(referenceXmlID,sortedInvalids.get(referenceXmlID));
      }
    }
    // Returns the combined outcome from verify; the maps and report only describe which references
    // contributed to it.
    return coreValidityResult;
  }

  /**
   * Verifies the SignatureValue of the signature referenced by signatureRootElement param
   * against the canonicalized SignedInfo element using the given public key.
   * @param signatureRootElement Element
   * @param baseURI String
   * @param publicKey PublicKey
   * @return True on False
   * @throws Exception
   */
  public static boolean CoreSignatureValidation(Element signatureRootElement,
                                                String baseURI,
                                                PublicKey publicKey) throws Exception
  {
    // Checks only the SignatureValue against canonicalized SignedInfo with the given key.
    // Referenced data is not hashed again here; CoreReferenceValidation does that.
    XASSignature signature = new XASSignature(signatureRootElement,baseURI);

    signature.setUseCachedDigests(false);

    // SignedInfo supplies both the SignatureMethod element and the canonical bytes that were
    // signed.
    SignedInfo signedInfo = signature.getSignedInfo();

    // Get signature method element
    Element canonicalizationMethod = signedInfo.getSignatureMethodElement();

    // Create signature given the signature method
    SignatureAlgorithm signatureAlgorithm = new SignatureAlgorithm(canonicalizationMethod,baseURI);

    // Prepare verification with public key
    signatureAlgorithm.initVerify(publicKey);

    // The canonicalized SignedInfo is fed into the signature engine
    SignerOutputStream outputToSignatureEngine = new SignerOutputStream(signatureAlgorithm);

    // The canonicalized SignedInfo is streamed into the verifying signature engine through a
    // buffer, not collected as a byte array.
    BufferedOutputStream bos = new BufferedOutputStream(outputToSignatureEngine);
    // SignedInfo canonicalizes itself with its declared CanonicalizationMethod while writing, so
    // the engine receives exactly the bytes that were signed.
    signedInfo.signInOctectStream(bos);
    // Closing flushes any bytes still in the buffer into the engine; verifying before this would
    // check an incomplete input.
    bos.close();

    // The decoded SignatureValue is compared against the engine state built from the streamed
    // bytes.
    return signatureAlgorithm.verify(signature.getSignatureValue());
  }

  ///////////////////////////////////////////////////////////////////////////
  /// Helper method for canonicalized certificate holding child element
  ///////////////////////////////////////////////////////////////////////////
  public static String Base64EncodedDigestOf(X509Certificate certificate, String digestAlgURI) throws ApiXMLException
  {
    // The URI is normalized first, so an unknown digest method gives a SHA-1 digest instead of an
    // error.
    digestAlgURI = CheckDigestAlgURI(digestAlgURI);
    MessageDigest messageDigest = null;
    byte[] digestBytes = null;
    String base64EncodedDigest = null;
    try
    {
      initApacheXml2();
      messageDigest = MessageDigest.getInstance(JCEMapper.translateURItoJCEID(digestAlgURI));
      messageDigest.reset();
      // Hashes the DER encoding of the certificate, the same input the digest fallbacks of
      // ResolveCertificate use.
      digestBytes = messageDigest.digest(certificate.getEncoded());
      base64EncodedDigest = org.apache.xml.security.utils.Base64.encode(digestBytes);
      // CR and LF are removed so the result has the same form as the digest keys built in
      // ResolveCertificate and can match them.
      base64EncodedDigest = Util.Replace(base64EncodedDigest,"\n",""); // Make it generic: trim all LF characters too
      base64EncodedDigest = Util.Replace(base64EncodedDigest,"\r",""); // Make it also generic: trim all CR characters too
    }
    catch (Exception e)
    {
      throw new ApiXMLException("Unable to create base64 encoded digest of certificate",e);
    }
    return base64EncodedDigest;
  }

  ///////////////////////////////////////////////////////////////////////////
  /// Helper methods for throwing exceptions in case of
  /// missing referenced values (Certificate, CRL, OCSPResponse)
  ///////////////////////////////////////////////////////////////////////////

  /**  
   * For error diagnosis purposes exceptions are thrown here in case of an
   * encapsulated certificate of CertificateValues has no Cert reference in
   * CompleteCertificateRefs. Nothing is checked if either element is missing
   * or is not of XAdES v1.3.2.
   * @param signature Element
   * @param errorBuf StringBuffer
   * @throws ApiXMLException
   * @throws InvalidXMLSignatureException
   */
  public static void Check_XAdES__G_2_2_12(Element signature, StringBuffer errorBuf) throws ApiXMLException, InvalidXMLSignatureException
  {
    // Collects one line per encapsulated certificate that has no Cert reference with a matching
    // digest. If any are found, it appends them to errorBuf and throws
    // InvalidXMLSignatureException. Nothing is checked unless both CertificateValues and
    // CompleteCertificateRefs exist in the v1.3.2 namespace.
    StringBuffer sb = new StringBuffer();

    try
    {
      Element elementTmp;
      // Selecting CertificateValues element
      Element certificateValuesElement = XMLUtils.SelectCertificateValuesFromSignature(signature);
      // No CertificateValues means nothing to cross-check, so the method returns without error.
      if (certificateValuesElement == null) return;
      // A different XAdES namespace also ends the check quietly, so only v1.3.2 signatures are
      // held to this rule.
      if (!"http://uri.etsi.org/01903/v1.3.2#".equals(XMLUtils.GetXAdESNamespace(certificateValuesElement))) return;

      // Selecting CompleteCertificateRefs element
      elementTmp = XMLUtils.SelectCompleteCertificateRefsFromSignature(signature);
      // Without CompleteCertificateRefs in v1.3.2, certificates are not required to have
      // references, and the method returns.
      if (elementTmp == null) return;
      if (!"http://uri.etsi.org/01903/v1.3.2#".equals(XMLUtils.GetXAdESNamespace(elementTmp))) return;

      // Child elements below are looked up in the same XAdES namespace as the values element,
      // which the checks above have fixed to v1.3.2.
      String ns = XMLUtils.GetXAdESNamespace(certificateValuesElement);
      CertificateValuesType certificateValues = new CertificateValuesType(certificateValuesElement,"XMLSignature.xml");

      ArrayList digestMethodAlgorithms = new ArrayList();
      ArrayList digestValues = new ArrayList();

      // A missing CertRefs element gives zero references, so every encapsulated certificate is
      // then reported as unreferenced.
      Element certRefElement = XMLUtils.GetChildElementOf(elementTmp,ns,"CertRefs",0);
      int nCertRefs = 0;
      if (certRefElement != null)
      {
        nCertRefs = XMLUtils.ChildCountOf(certRefElement,ns,"Cert");
      }
      // Each Cert contributes one algorithm and one digest value at the same index in the two
      // lists. A Cert missing its CertDigest or DigestMethod raises an exception that becomes
      // ApiXMLException below.
      for (int i=0;i<nCertRefs;i++)
      {
        Element certElement = XMLUtils.GetChildElementOf(certRefElement,ns,"Cert",i);
        certElement.getAttributeNS(null,"URI");
        Element certDigestElement =
            XMLUtils.GetChildElementOf(certElement,ns,"CertDigest",0);
        Element digestMethodElement =
            XMLUtils.GetChildElementOf(certDigestElement,"http://www.w3.org/2000/09/xmldsig#","DigestMethod",0);
        Element digestValueElement =
            XMLUtils.GetChildElementOf(certDigestElement,"http://www.w3.org/2000/09/xmldsig#","DigestValue",0);
        // Retrieve these for completeness
        Element issuerSerialElement =
            XMLUtils.GetChildElementOf(certElement,ns,"IssuerSerial",0);
        Element x509IssuerNameElement =
            XMLUtils.GetChildElementOf(issuerSerialElement,"http://www.w3.org/2000/09/xmldsig#","X509IssuerName",0);
        Element x509SerialNumberElement =
            XMLUtils.GetChildElementOf(issuerSerialElement,"http://www.w3.org/2000/09/xmldsig#","X509SerialNumber",0);

        // Now retrieve the values of interests
        String digestMethodAlgURI = digestMethodElement.getAttributeNS(null,"Algorithm");
        // Digest text is read while ignoring empty lines, so values split over lines still decode.
        String digestValueBase64 = XMLUtils.GetTextFromIgnoreEmptyLines(digestValueElement);

        // Set them
        digestMethodAlgorithms.add(digestMethodAlgURI);
        digestValues.add(digestValueBase64);
      }
      // A signature with no encapsulated certificates passes, whatever references exist.
      int nCerts = certificateValues.getCertificates().length;
      if (nCerts > 0)
      {
        for (int i=0;i<nCerts;i++)
        {
          boolean certFound = false;
          X509Certificate Xcert = certificateValues.getCertificates()[i];
          int nDigestValues = digestValues.size();
          // Every reference is tried, each with its own algorithm, so a certificate matches if any
          // reference's digest equals its hash under that reference's method.
          for (int j=0;j<nDigestValues;j++)
          {
            String digestAlgURI = (String)digestMethodAlgorithms.get(j);
            byte[] certReferenceDigest =
                Base64.decode((String)digestValues.get(j));
            byte[] xcertDigest =
                java.security.MessageDigest.getInstance(JCEMapper.translateURItoJCEID(digestAlgURI)).digest(Xcert.getEncoded());
            boolean digestEqual =
                MessageDigest.isEqual(certReferenceDigest,xcertDigest);
            // The loop does not stop at a match; any single match marks the certificate found.
            if (digestEqual) certFound = true;
          }
          // An unmatched certificate adds a line like "Cert(Ref) for
          // EncapsulatedX509Certificate[2/3] was not found" followed by its description. The loop
          // continues, so every unmatched certificate is reported.
          if (!certFound)
          {
              sb.append("Cert(Ref) for EncapsulatedX509Certificate[");
              sb.append(i+1);
              sb.append("/");
              sb.append(nCerts);
              sb.append("] was not found");
              sb.append("\n\t");
              sb.append(Util.CertificateDescription(Xcert));
              sb.append("\n");
          }
        } // for

      }
    }
    catch (ApiXMLException ae)
    {
      // ApiXMLException is rethrown as is, so it is not wrapped twice by the generic handler
      // below.
      throw ae;
    }
    catch (Exception e)
    {
      // Any other failure, including a missing child element or an unknown digest algorithm,
      // becomes ApiXMLException, not a check failure.
      throw new ApiXMLException(e);
    }


    // The check fails only if at least one certificate went unmatched; otherwise the method
    // returns normally.
    if (sb.length() > 0)
    {
      // errorBuf gets the report before the leading newline is inserted, so only the exception
      // message begins with a line break.
      if (errorBuf != null) errorBuf.append(sb);
      sb.insert(0,"\n");
      ApiXMLException apiXMLException = new ApiXMLException(sb.toString());
      throw
          new InvalidXMLSignatureException("XAdES v1.3.2, G.2.2.12 check failed!",apiXMLException);
    }
    else
    return;
  }
  
  /** 
   * For error diagnosis purposes exceptions are thrown here in case of an
   * encapsulated CRL or OCSP response of RevocationValues has no CRLRef or
   * OCSPRef in CompleteRevocationRefs. Nothing is checked if either element
   * is missing or is not of XAdES v1.3.2.
   * @param signature Element
   * @param errorBuf StringBuffer
   * @throws ApiXMLException
   * @throws InvalidXMLSignatureException
   */
  public static void Check_XAdES__G_2_2_13(Element signature, StringBuffer errorBuf) throws ApiXMLException, InvalidXMLSignatureException
  {
    // Same consistency rule as the certificate check, applied to revocation data. Each
    // encapsulated CRL needs a CRLRef digest match, and each OCSP response an OCSPRef match. Only
    // RevocationValues is examined, and only when it and CompleteRevocationRefs both use the
    // v1.3.2 namespace. Unmatched items are reported together.
    StringBuffer sb = new StringBuffer();

    try
    {
      Element elementTmp;

      // Selecting RevocationValues element
      Element revocationValuesElement = XMLUtils.SelectRevocationValuesFromSignature(signature);
      // Without RevocationValues there is nothing to cross-check, so the method returns quietly.
      if (revocationValuesElement == null) return;
      if (!"http://uri.etsi.org/01903/v1.3.2#".equals(XMLUtils.GetXAdESNamespace(revocationValuesElement))) return;

      // Selecting CompleteRevocationRefs element
      elementTmp = XMLUtils.SelectCompleteRevocationRefsFromSignature(signature);
      // Missing CompleteRevocationRefs ends the check without error, as with a non-v1.3.2
      // namespace.
      if (elementTmp == null) return;
      if (!"http://uri.etsi.org/01903/v1.3.2#".equals(XMLUtils.GetXAdESNamespace(elementTmp))) return;

      String ns = XMLUtils.GetXAdESNamespace(revocationValuesElement);
      // Only RevocationValues is parsed; CRLs and responses held in AttributeRevocationValues are
      // not checked here.
      RevocationValuesType revocationValues = new RevocationValuesType(revocationValuesElement,"XMLSignature.xml");

      ArrayList crlSeqDigestMethodAlgorithms = new ArrayList();
      ArrayList crlSeqDigestValues = new ArrayList();

      // CRL Refs
      Element crlRefsElement = XMLUtils.GetChildElementOf(elementTmp,ns,"CRLRefs",0);
      // A missing CRLRefs element gives an empty CRL reference list, so every embedded CRL is then
      // reported.
      int nCRLRefs = 0;
      if (crlRefsElement != null)
      {
        nCRLRefs = XMLUtils.ChildCountOf(crlRefsElement,ns,"CRLRef");
      }
      // Each CRLRef supplies one algorithm and digest at matching indexes. A CRLRef without
      // DigestAlgAndValue or CRLIdentifier raises an exception, wrapped below.
      for (int i=0;i<nCRLRefs;i++)
      {
        Element crlRefElement = XMLUtils.GetChildElementOf(crlRefsElement,ns,"CRLRef",i);
        Element digestAlgAndValueElement =
            XMLUtils.GetChildElementOf(crlRefElement,ns,"DigestAlgAndValue",0);
        Element digestMethodElement =
            XMLUtils.GetChildElementOf(digestAlgAndValueElement,"http://www.w3.org/2000/09/xmldsig#","DigestMethod",0);
        Element digestValueElement =
            XMLUtils.GetChildElementOf(digestAlgAndValueElement,"http://www.w3.org/2000/09/xmldsig#","DigestValue",0);
        // Retrieve these for completeness
        Element crlIdentifierElement =
            XMLUtils.GetChildElementOf(crlRefElement,ns,"CRLIdentifier",0);
        Element issuerNameStringElement =
            XMLUtils.GetChildElementOf(crlIdentifierElement,ns,"Issuer",0);
        Element issueTimeStringElement =
            XMLUtils.GetChildElementOf(crlIdentifierElement,ns,"IssueTime",0);
        crlIdentifierElement.getAttributeNS(null,"URI");

        // Now take the values
        String digestMethodAlgorithmURI = digestMethodElement.getAttributeNS(null,"Algorithm");
        String digestValueBase64 = XMLUtils.GetTextFromIgnoreEmptyLines(digestValueElement);

        // Set them
        crlSeqDigestMethodAlgorithms.add(digestMethodAlgorithmURI);
        crlSeqDigestValues.add(digestValueBase64);
      }

      // OCSP Refs
      ArrayList ocspSeqDigestMethodAlgorithms = new ArrayList();
      ArrayList ocspSeqDigestValues = new ArrayList();

      // OCSP references are kept in separate lists, so a CRL can match only a CRLRef and a
      // response only an OCSPRef.
      Element ocspRefsElement = XMLUtils.GetChildElementOf(elementTmp,ns,"OCSPRefs",0);
      int nOCSPRefs = 0;
      if (ocspRefsElement != null)
      {
        nOCSPRefs = XMLUtils.ChildCountOf(ocspRefsElement,ns,"OCSPRef");
      }
      for (int i=0;i<nOCSPRefs;i++)
      {
        Element ocspRefElement = XMLUtils.GetChildElementOf(ocspRefsElement,ns,"OCSPRef",i);

        Element digestAlgAndValueElement =
            XMLUtils.GetChildElementOf(ocspRefElement,ns,"DigestAlgAndValue",0);
        Element digestMethodElement =
            XMLUtils.GetChildElementOf(digestAlgAndValueElement,"http://www.w3.org/2000/09/xmldsig#","DigestMethod",0);
        Element digestValueElement =
            XMLUtils.GetChildElementOf(digestAlgAndValueElement,"http://www.w3.org/2000/09/xmldsig#","DigestValue",0);
        // Retrieve these for completeness
        Element ocspIdentifierElement =
            XMLUtils.GetChildElementOf(ocspRefElement,ns,"OCSPIdentifier",0);
        Element responderIdElement =
            XMLUtils.GetChildElementOf(ocspIdentifierElement,ns,"ResponderID",0);
        Element producedAtStringElement =
            XMLUtils.GetChildElementOf(ocspIdentifierElement,ns,"ProducedAt",0);
        ocspIdentifierElement.getAttributeNS(null,"URI");
        Attr uriAttr = ocspIdentifierElement.getAttributeNodeNS(null,"URI");

        // Now take the values
        String digestMethodAlgorithmURI = digestMethodElement.getAttributeNS(null,"Algorithm");
        String digestValueBase64 = XMLUtils.GetTextFromIgnoreEmptyLines(digestValueElement);

        // Set them
        ocspSeqDigestMethodAlgorithms.add(digestMethodAlgorithmURI);
        ocspSeqDigestValues.add(digestValueBase64);
      }

      // Each embedded CRL is hashed with every CRLRef's algorithm over its DER encoding. A CRL not
      // matched by any reference produces a "CRLRef for EncapsulatedCRLValue[i/n] was not found"
      // line.
      int nCRLs = revocationValues.getCRLs().length;
      if (nCRLs > 0)
      {
        for (int i=0;i<nCRLs;i++)
        {
          boolean certFound = false;
          X509CRL Xcrl = revocationValues.getCRLs()[i];
          // All reference digests are tried without stopping early; one match is enough.
          int nDigestValues = crlSeqDigestValues.size();
          for (int j=0;j<nDigestValues;j++)
          {
            String digestAlgURI = (String)crlSeqDigestMethodAlgorithms.get(j);
            byte[] certReferenceDigest =
                Base64.decode((String)crlSeqDigestValues.get(j));
            byte[] xcrlDigest =
                java.security.MessageDigest.getInstance(JCEMapper.translateURItoJCEID(digestAlgURI)).digest(Xcrl.getEncoded());
            boolean digestEqual =
                MessageDigest.isEqual(certReferenceDigest,xcrlDigest);
            if (digestEqual) certFound = true;
          }
          if (!certFound)
          {
              sb.append("CRLRef for EncapsulatedCRLValue[");
              sb.append(i+1);
              sb.append("/");
              sb.append(nCRLs);
              sb.append("] was not found");
              sb.append("\n\t");
              sb.append(Util.CRLDescription(Xcrl));
              sb.append("\n");
          }
        } // for
      }

      // Responses are checked the same way against OCSPRef digests, so a signature can fail on
      // CRLs, responses or both in one report.
      int nOCSPResponses = revocationValues.getOCSPResponses().length;
      if (nOCSPResponses > 0)
      {
        for (int i=0;i<nOCSPResponses;i++)
        {
          boolean ocspResponseFound = false;
          OCSPResponse_ Xocsp = revocationValues.getOCSPResponses()[i];
          // For example, with two responses and one OCSPRef matching only the first, the report
          // gains a line for EncapsulatedOCSPValue[2/2].
          int nDigestValues = ocspSeqDigestValues.size();
          for (int j=0;j<nDigestValues;j++)
          {
            String digestAlgURI = (String)ocspSeqDigestMethodAlgorithms.get(j);
            byte[] certReferenceDigest =
                Base64.decode((String)ocspSeqDigestValues.get(j));
            byte[] xocspDigest =
                java.security.MessageDigest.getInstance(JCEMapper.translateURItoJCEID(digestAlgURI)).digest(Xocsp.getEncoded());
            boolean digestEqual =
                MessageDigest.isEqual(certReferenceDigest,xocspDigest);
            if (digestEqual) ocspResponseFound = true;
          }
          if (!ocspResponseFound)
          {
              sb.append("OCSPRef for EncapsulatedOCSPValue[");
              sb.append(i+1);
              sb.append("/");
              sb.append(nOCSPResponses);
              sb.append("] was not found");
              sb.append("\n\t");
              sb.append(OCSPUtils.OCSPResponseDescription(Xocsp));
              sb.append("\n");
          }
        } // for
      }
    }
    catch (ApiXMLException ae)
    {
      // Rethrown unchanged to avoid double wrapping.
      throw ae;
    }
    catch (Exception e)
    {
      throw new ApiXMLException(e);
    }


    // Any unmatched CRL or response turns the whole check into an InvalidXMLSignatureException
    // that wraps the collected report.
    if (sb.length() > 0)
    {
      // The caller's buffer receives the report without the leading newline inserted just after.
      if (errorBuf != null) errorBuf.append(sb);
      sb.insert(0,"\n");
      ApiXMLException apiXMLException = new ApiXMLException(sb.toString());
      throw
          new InvalidXMLSignatureException("XAdES v1.3.2, G.2.2.13 check failed!",apiXMLException);
    }
    else
    return;
  }

  /**
   * Called by several helpers here before they use JCEMapper, ResourceResolver, Canonicalizer or
   * MessageDigestAlgorithm. The Apache library needs to be initialized before those lookups can
   * find algorithms and resolvers.
   */
  private static void initApacheXml2()
  {
    Util.InitOrgApacheXml();
  }

}
