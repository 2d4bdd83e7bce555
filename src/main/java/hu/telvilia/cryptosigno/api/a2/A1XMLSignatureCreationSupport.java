/*
 * Builds an XML signature, either enveloped or enveloping, that can carry XAdES qualifying
 * properties, and writes it out. createSignature first checks its inputs and the signer
 * certificate. It then builds a new DOM document and adds references in a fixed order: content,
 * KeyInfo, detached items, inside objects, then SignedProperties. It signs either directly or
 * through a provider-specific Signature, writes the document to the stream and returns it. Element
 * and reference ids come from nextUniqueId, whose per-name counters are reset at the start of each
 * createSignature call, as is signingDate. configureResolvers, with one overload for creation and
 * one for verification parameters, registers offline resources, search directories and resolver
 * properties on a signature.
 */
package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.ApiConstants;
import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.CertificateKeyUsageException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.XMLSignatureCreationSupport;
import hu.telvilia.cryptosigno.api.XMLSignatureVerificationSupport;
import hu.telvilia.cryptosigno.api.a2.xas.A1XMLOfflineResolver;
import hu.telvilia.cryptosigno.api.a2.xas.A1XMLResolverLocalFilesystem;
import hu.telvilia.cryptosigno.api.a2.xas.XASSignature;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.xades.XMLType;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.utils.Base64;
import org.apache.xml.utils.URI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * createSignature resets and then mutates the instance fields idCounters and signingDate, so
 * concurrent calls on one instance would share counters and signing time.
 */
public class A1XMLSignatureCreationSupport extends XMLSignatureCreationSupport
{
  /**
   * Logger used by forwardResolverProperties to trace each forwarded resolver property at debug
   * level.
   */
  static Log logger = LogFactory.getLog( "hu.telvilia.cryptosigno.api.a2.A1XMLSignatureCreationSupport" );

  private static final String canonicalizationUri = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

  /**
   * The control object is cast to the implementation class because createSignature reads its
   * certificateChecker; any other A2ApiControl implementation fails here with a
   * ClassCastException.
   */
  private A2ApiControlImpl apiContext;
  /**
   * Maps an id prefix such as "Reference" or "Object" to the last number handed out for it; only
   * nextUniqueId reads or writes it.
   */
  private TreeMap          idCounters;
  /**
   * Signing time written into SigningTime and into the document comment; buildComment reads it, so
   * it must be set before buildComment runs.
   */
  private Date             signingDate;

  A1XMLSignatureCreationSupport( A2ApiControl basicAPI )
  {
    this.apiContext = (A2ApiControlImpl) basicAPI;
    // Both fields are initialised here so nextUniqueId and buildComment work before any
    // createSignature call; createSignature replaces them again.
    this.idCounters = new TreeMap();

    // Now

    this.signingDate = new Date();
  }

  /**
   * Throws NullPointerException for a null argument or an empty chain, and BadApiUsageException
   * for a non-qualified certificate when a qualified signature is requested. Any failure not
   * listed in the signature is wrapped in ApiXMLException. The first chain element is taken as the
   * signer certificate. A null specialProvider means the signing step uses the private key
   * directly.
   */
  @Override
  public final Document createSignature( Parameters params, File targetFile, OutputStream targetOutputStream, PrivateKey signerPrivateKey, X509Certificate[] certificateChain, X509CRL[] referencedCRLs, Provider specialProvider ) throws InvalidKeyException, MalformedURLException, BadApiUsageException,
      ApiXMLException
  {
    // Verify parameters

    if ( params == null )
    {
      throw new NullPointerException( "null parameters" );
    }

    // Check: targetFile

    if ( targetFile == null )
    {
      throw new NullPointerException( "null outputfile" );
    }

    // Check: targetOutputStream

    if ( targetOutputStream == null )
    {
      throw new NullPointerException( "null outputstream" );
    }

    // Check: signerPrivateKey

    if ( signerPrivateKey == null )
    {
      throw new NullPointerException( "null signerprivatekey" );
    }

    // Check: certificateChain

    if ( certificateChain == null )
    {
      throw new NullPointerException( "null certchain" );
    }
    if ( certificateChain.length == 0 )
    {
      // An empty chain is reported with the same exception type as a null one, because index 0 is
      // read right after.
      throw new NullPointerException( "empty certchain" );
    }

    /*
     * If the qualified param is true then check if signer's certificate contains the QcCompliance
     * statement.
     */
    X509Certificate signingCert = certificateChain[ 0 ];
    // Only the signer certificate, chain index 0, is checked; intermediates are not.
    if ( params.isQualified() )
    {
      boolean certIsQualified = Util.ContainsQcCompliance( signingCert );
      if ( !certIsQualified )
      {
        StringBuffer sb = new StringBuffer();
        sb.append( "Certificate is not suitable for qualified electronic signature " );
        sb.append( "in absence of qcStatements extension or id-etsi-qcs-QcCompliance OID.\n" );
        throw new BadApiUsageException( sb.toString() );
      }
    }

    /*
     * If nonRepudiation param is true then check if signer's certificate belongs to a signing
     * certificate that must have exactly one key usage bit set to TRUE which SHALL correspond to the
     * non repudiation bit.
     */
    if ( params.isEnabledCheckOnlyNonRepudiationBitIsSet() )
    {
      try
      {
        // The checker's CertificateKeyUsageException is turned into InvalidKeyException, keeping
        // only its message, so callers see one key-related exception type.
        apiContext.certificateChecker.checkOnlyNonRepudiationBitIsSet( signingCert, ApiConstants.OPER_SIGN );
      }
      catch ( CertificateKeyUsageException e )
      {
        throw new InvalidKeyException( e.getMessage() );
      }
    }

    /*
     * Check detached URIs
     */
    Vector infos = params.getDetachedToBeSignedInfos( );
    // Validating every detached URI here, before any DOM work, means a bad URI fails fast with
    // MalformedURLException and no partial document is produced.
    int infosCount = infos.size( );

    StringBuffer sb;
    for ( int i = 0; i < infosCount; ++i )
    {
      DetachedToBeSignedInfo signInfo = (DetachedToBeSignedInfo) infos.elementAt( i );

      /*
       * Check: infoURI
       */
      String infoURI = signInfo.getReferenceURI( );

      try
      {
        // The URI object is built only to be parsed; a parse failure is the only result used.
        new URI( infoURI );
      }
      catch ( URI.MalformedURIException mue )
      {
        throw new MalformedURLException( "Bad URI: " + infoURI );
      }
    }

    // OK, now we are ready to creating the signature!

    try
    {

      // Initialize the output file

      try
      {
        // A failure to create the parent directories is ignored; output still goes to
        // targetOutputStream.
        Util.EnsureDirectoryCreation( targetFile );
      }
      catch ( IOException ioe )
      {
        // intentionally empty
      }

      boolean countersigning = false;

      // Prepare some auxiliary items

      String actualApplicationName = apiContext.getA2ApiModel( ).getAppName( );
      String actualApplicationVersion = null;

      String signatureAnnotation = null;

      // toURI().toURL() yields the file URL passed to each XASSignature constructor; a
      // MalformedURLException here passes through the catch chain below unchanged.
      String targetUrl = targetFile.toURI( ).toURL( ).toString( );

      // Initialise the counters
      idCounters = new TreeMap( );

      // The signing time of this signature
      signingDate = new Date( );

      Document xmlDoc = Util.GetXMLDocumentHandler( ).newDocument( );

      /*
       * getStandardAuxData("NoDocumentComment") - This provides us to not generate comment on
       * document signing properties/config as opposed to default behaviour.
       */
      boolean hasComment = true;
      // Only a Boolean TRUE stored under this key turns the comment off; a missing value, FALSE or
      // any other object keeps it.
      Object objNoDocumentComment = params.getStandardAuxData( "NoDocumentComment" );
      if ( Boolean.TRUE.equals( objNoDocumentComment ) )
      {
        hasComment = false;
      }
      if ( hasComment )
      {
        // The comment is appended before any element, so it always precedes the root element in
        // the output.
        xmlDoc.appendChild( xmlDoc.createComment( buildComment( params ) ) );
      }

      /*
       * Store the signed text
       */
      String TBSText = "";

      /*
       * The signature method: RSA keys use the requested method (DSA is replaced by RSA), DSA keys
       * always use DSA
       */
      String signatureMethod;

      // If special provider was given as an argument.

      Signature aSignature = null;

      if ( specialProvider != null )
      {
        // The provider-specific Signature is built from the requested method as given in params,
        // before the RSA/DSA adjustment below is applied.
        aSignature = CertUtil.createSignatureForAlgorithm( signingCert.getPublicKey( ), specialProvider, params.getSignatureMethod( ) );
      }

      if ( signingCert.getPublicKey( ) instanceof RSAPublicKey )
      {
        if ( params.getSignatureMethod( ).equals( org.apache.xml.security.signature.XMLSignature.ALGO_ID_SIGNATURE_DSA ) )
        {
          signatureMethod = org.apache.xml.security.signature.XMLSignature.ALGO_ID_SIGNATURE_RSA;
        }
        else
        {
          // Any RSA key with a non-DSA method keeps the caller's choice unchanged.
          signatureMethod = params.getSignatureMethod( );
        }
      }
      else if ( signingCert.getPublicKey( ) instanceof DSAPublicKey )
      {
        signatureMethod = ( org.apache.xml.security.signature.XMLSignature.ALGO_ID_SIGNATURE_DSA );
      }
      else
      {
        // Keys that are neither RSA nor DSA are rejected here, before any signature element is
        // built.
        throw new InvalidKeyException( "Unsupported key algorithm in signer certificate: " + signingCert.getPublicKey( ).getAlgorithm( ) );
      }

      // Verify: we have a good signer private key?

      if ( !signingCert.getPublicKey( ).getAlgorithm( ).equals( signerPrivateKey.getAlgorithm( ) ) )
      {
        sb = new StringBuffer( );
        sb.append( "Private key algorithm is " );
        sb.append( signerPrivateKey.getAlgorithm( ) );
        sb.append( " public key (from certificate) algorithm is " );
        sb.append( signingCert.getPublicKey( ).getAlgorithm( ) );
        sb.append( " !?" );
        throw new InvalidKeyException( sb.toString( ) );
      }

      // Generating the Ids and the target

      sb = new StringBuffer( );
      sb.append( "2.2.1" );
      sb.append( " b" ).append( 140 );
      // apiVersion is also written into the default envelope's ApiVersion attribute; buildComment
      // assembles the same text separately, so the two must be kept in step.
      String apiVersion = sb.toString( );

      sb = new StringBuffer( );
      sb.append( "A2-Acme Signer Interop JAVA API" );
      sb.append( " v" ).append( apiVersion );

      // By default the id is the API name followed by " v" and apiVersion. It becomes the
      // Signature Id and the QualifyingProperties Target, so a caller-supplied value replaces
      // both.
      String idAndTarget = sb.toString( );

      if ( params.getIdAndTarget( ) != null )
      {
        idAndTarget = params.getIdAndTarget( );
      }

      /*
       * Set the TBS text if any
       */
      TBSText = "";
      // An empty or null text leaves TBSText as "", which makes both appendSignedText overloads
      // add nothing.
      if ( !Util.Empty( params.getToBeSignedText( ) ) )
      {
        sb = new StringBuffer( );
        sb.append( params.getToBeSignedText( ) );
        TBSText = sb.toString( );
      }

      /*
       * getStandardAuxData("NoQualifyingProperties") Here is disabled the qualifyingProperties via
       * config
       */
      boolean hasQualifyingProperties = true;
      // As with NoDocumentComment, only Boolean TRUE disables the XAdES container; everything that
      // depends on hasQualifyingProperties below is then skipped.
      Object objNoQualifyingProperties = params.getStandardAuxData( "NoQualifyingProperties" );
      if ( Boolean.TRUE.equals( objNoQualifyingProperties ) )
      {
        hasQualifyingProperties = false;
      }

      /*
       * Create type-specific objects
       */
      ObjectContainer qualifyingPropertiesContainer = null;
      ObjectContainer envelopingObjectContainer = null;
      XASSignature xmlSignature = null;

      if ( hasQualifyingProperties )
      {
        // The container gets its id now, so with qualifying properties on it is always Object_1
        // and enveloping or inside objects start at Object_2.
        qualifyingPropertiesContainer = new ObjectContainer( xmlDoc );
        setContainerId( qualifyingPropertiesContainer, "Object" );
      }

      org.apache.xml.security.transforms.Transforms transforms = null;

      ObjectContainer cs_hack_CAdESCommitmentTypeObjectContainer = null;

      /*
       * Check signature type (1: enveloped)
       */
      if ( params.getType( ) == 1 )
      {
        Element envelopedRootElement = null;

        if ( params.getRootElementForEnveloped( ) == null )
        {
          // The default root is a cs:Envelope element that declares its own prefix and records the
          // API name, version and application name as attributes.
          envelopedRootElement = xmlDoc.createElementNS( "http://www.vendor.example/ns/cs#", "cs:Envelope" );
          envelopedRootElement.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:cs", "http://www.vendor.example/ns/cs#" );
          envelopedRootElement.setAttributeNS( "http://www.vendor.example/ns/cs#", "ApiName", "A2-Acme Signer Interop JAVA API" );
          envelopedRootElement.setAttributeNS( "http://www.vendor.example/ns/cs#", "ApiVersion", apiVersion );
          envelopedRootElement.setAttributeNS( "http://www.vendor.example/ns/cs#", "Application", actualApplicationName );

          xmlDoc.appendChild( envelopedRootElement );

          appendSignedText( TBSText, xmlDoc, envelopedRootElement );
        }
        else
        {
          // The caller's element is deep-cloned and then imported, so the caller's own node is
          // neither moved nor changed by signing.
          Node importedNode = xmlDoc.importNode( params.getRootElementForEnveloped( ).cloneNode( true ), true );
          xmlDoc.appendChild( importedNode );

          envelopedRootElement = (Element) importedNode;

          Node antecedentRootNode = xmlDoc.getFirstChild( );
          // This guards against a second comment: when hasComment is true the comment appended
          // earlier is already the first child, so nothing is inserted again.
          if ( hasComment && antecedentRootNode.getNodeType( ) != Node.COMMENT_NODE )
          {
            xmlDoc.insertBefore( xmlDoc.createComment( buildComment( params ) ), antecedentRootNode );
          }
        }

        // Here we generate our signing element

        xmlSignature = new XASSignature( xmlDoc, targetUrl, signatureMethod, params.getCanonicalizationMethod( ) );
        xmlSignature.setFollowNestedManifests( true );

        // These newline text nodes stay inside the root and are covered by the whole-document
        // reference. Changing them after signing therefore changes the digest.
        envelopedRootElement.appendChild( xmlDoc.createTextNode( "\n" ) );
        envelopedRootElement.appendChild( xmlSignature.getElement( ) );
        envelopedRootElement.appendChild( xmlDoc.createTextNode( "\n" ) );

        transforms = new org.apache.xml.security.transforms.Transforms( xmlDoc );
        transforms.addTransform( org.apache.xml.security.transforms.Transforms.TRANSFORM_ENVELOPED_SIGNATURE );

        // The empty URI references the whole document; the enveloped-signature transform drops the
        // Signature element itself from the digest.
        xmlSignature.addDocument( "",
            transforms, params.getDigestMethod( ), nextUniqueId( "Reference" ), null );

        if ( hasQualifyingProperties )
        {
          // In the enveloped case the XAdES object is appended before its content is built; it is
          // filled in later, before signing, through the same container reference.
          xmlSignature.appendObject( qualifyingPropertiesContainer );
        }
      }
      else
      { // enveloping signature

        xmlSignature = new XASSignature( xmlDoc, targetUrl, signatureMethod, params.getCanonicalizationMethod( ) );
        xmlSignature.setFollowNestedManifests( true );

        // The Signature element becomes the document element, after the optional comment node.
        xmlDoc.appendChild( xmlSignature.getElement( ) );

        transforms = new org.apache.xml.security.transforms.Transforms( xmlDoc );
        transforms.addTransform( org.apache.xml.security.transforms.Transforms.TRANSFORM_C14N_OMIT_COMMENTS );

        if ( hasQualifyingProperties )
        {
          xmlSignature.appendObject( qualifyingPropertiesContainer );
        }

        // Here we generate our enveloping <Object> tag:
        envelopingObjectContainer = new ObjectContainer( xmlDoc );
        setContainerId( envelopingObjectContainer, "Object" );

        boolean envelopedByParameterData = false;

        // getChildNodeListForEnveloping must not return null, because getLength is called on it
        // whenever no single child element is given.
        if ( params.getChildElementForEnveloping( ) != null || params.getChildNodeListForEnveloping( ).getLength( ) > 0 )
        {
          envelopedByParameterData = true;
        }

        if ( envelopedByParameterData == false )
        {
          // Without caller-supplied nodes the enveloped content is the signed text, and only when
          // that text is non-empty.
          appendSignedText( TBSText, xmlDoc, envelopingObjectContainer );
        }
        else
        {
          if ( params.getChildElementForEnveloping( ) != null )
          {
            Node importedNode = xmlDoc.importNode( params.getChildElementForEnveloping( ).cloneNode( true ), true );

            envelopingObjectContainer.getElement( ).appendChild( importedNode );
          }

          if ( params.getChildNodeListForEnveloping( ).getLength( ) > 0 )
          {
            int numberOfNodes = params.getChildNodeListForEnveloping( ).getLength( );

            for ( int i = 0; i < numberOfNodes; ++i )
            {
              // Each node is cloned and imported one by one, so the caller's node list and
              // document stay unchanged.
              Node importedNode = xmlDoc.importNode( params.getChildNodeListForEnveloping( ).item( i ).cloneNode( true ), true );

              envelopingObjectContainer.getElement( ).appendChild( importedNode );
            }
          }
        }

        // An empty enveloping object gets neither a reference nor a place in the signature.
        // Example: no text, no element and an empty node list produce no content reference at all.
        if ( envelopingObjectContainer.getElement( ).getChildNodes( ).getLength( ) > 0 )
        {
          transforms = new org.apache.xml.security.transforms.Transforms( xmlDoc );
          transforms.addTransform( org.apache.xml.security.transforms.Transforms.TRANSFORM_C14N_OMIT_COMMENTS );

          // The reference points at the container id. With qualifying properties on, this is
          // "#Object_2", since Object_1 is the XAdES container.
          xmlSignature.addDocument( "#" + getContainerId( envelopingObjectContainer ), // reference : "#Object_..."
              transforms, // transforms
              params.getDigestMethod( ), // digest method
              nextUniqueId( "Reference" ), // id
              "http://www.w3.org/2000/09/xmldsig#Object" // type

          );

          xmlSignature.appendObject( envelopingObjectContainer );
        }
      }

      /*
       * Set the Resolver property values based on SO Resource and SearchDirectory parameters
       */
      configureResolvers( xmlSignature, params );

      // addKeyInfo creates the KeyInfo that the X509Data and the optional KeyInfo reference below
      // extend.
      xmlSignature.addKeyInfo( signingCert.getPublicKey( ) );

      /*
       * Now we add the KeyInfo data in order to verify the signature
       */
      KeyInfo keyDataExtended = xmlSignature.getKeyInfo( );

      X509Data x509d = new X509Data( xmlDoc );
      boolean createKeyInfo = false;
      // Trace of the levels: 2 adds only the signer certificate; 3 and 4 add subject name,
      // issuer-serial and certificate; 5 also adds chain entries from index 1; 6 also adds the
      // CRLs. Any level below 2 adds no X509Data.
      int detailLevel = params.getDetailLevelKeyInfo( );

      /*
       * Check signer certificate detail level.
       */
      if ( detailLevel >= 3 )
      {
        createKeyInfo = true;
        x509d.addSubjectName( signingCert );
        x509d.addIssuerSerial( signingCert.getIssuerX500Principal( ).getName( ), signingCert.getSerialNumber( ) );
        if ( detailLevel >= 4 )
        {
          //
        }

        x509d.addCertificate( signingCert );
      }
      else if ( detailLevel == 2 )
      {
        createKeyInfo = true;
        x509d.addCertificate( signingCert );
      }

      /*
       * Check whole certificate chain detail level.
       */
      if ( detailLevel >= 5 )
      {
        // Intermediates always get a subject name and issuer-serial, but the certificate itself is
        // embedded only when the certificate checker does not already hold it.
        for ( int i = 1; i < certificateChain.length; i++ )
        {
          createKeyInfo = true;

          X509Certificate intermediateAcert = certificateChain[ i ];
          x509d.addSubjectName( intermediateAcert );
          x509d.addIssuerSerial( intermediateAcert.getIssuerX500Principal( ).getName( ), intermediateAcert.getSerialNumber( ) );
          if ( !apiContext.certificateChecker.containsCertificate( intermediateAcert ) )
          {
            x509d.addCertificate( intermediateAcert );
          }
        }
      }

      /*
       * Check referenced CRLs detail level.
       */
      if ( ( referencedCRLs != null ) && ( detailLevel >= 6 ) )
      {
        // referencedCRLs may be null; each CRL's DER encoding is added, and getEncoded can throw,
        // which the generic catch wraps in ApiXMLException.
        for ( int i = 0; i < referencedCRLs.length; i++ )
        {
          createKeyInfo = true;
          x509d.addCRL( referencedCRLs[ i ].getEncoded( ) );
        }
      }

      /*
       * Finally add x509Data to KeyInfo if necessary.
       */
      if ( createKeyInfo )
      {
        // An X509Data that would be empty is never added, so KeyInfo then keeps only what
        // addKeyInfo put there.
        keyDataExtended.add( x509d );
      }

      /* getStandardAuxData("KeyInfoNotSigned") */
      boolean signedKeyInfo = true;
      Object objKeyInfoNotSigned = params.getStandardAuxData( "KeyInfoNotSigned" );
      if ( Boolean.TRUE.equals( objKeyInfoNotSigned ) )
      {
        signedKeyInfo = false;
      }

      /*
       * Prepare signing 1st step
       */
      if ( signedKeyInfo )
      {
        // KeyInfo gets an id only when it is signed, for example KeyInfo_1, and the reference
        // "#KeyInfo_1" covers its canonicalized content without comments.
        keyDataExtended.setId( nextUniqueId( "KeyInfo" ) );
        transforms = new org.apache.xml.security.transforms.Transforms( xmlDoc );
        transforms.addTransform( org.apache.xml.security.transforms.Transforms.TRANSFORM_C14N_OMIT_COMMENTS );
        xmlSignature.addDocument( "#" + keyDataExtended.getId( ), // refer
            transforms, // transforms
            params.getDigestMethod( ), // digest method
            nextUniqueId( "Reference" ), // id
            null );

      } // signedKeyInfo

      // Detached IDs and URIs
      {

        Vector pvInfos = params.getDetachedToBeSignedInfos( );
        int infosCountNum = pvInfos.size( );
        for ( int i = 0; i < infosCountNum; ++i )
        {
          DetachedToBeSignedInfo pDetachedInfo = (DetachedToBeSignedInfo) pvInfos.elementAt( i );

          Transforms dt_transforms = pDetachedInfo.getTransforms( );

          org.apache.xml.security.transforms.Transforms xts_Transforms = null;
          if ( dt_transforms != null )
          {
            // Each transform entry is cast to String and added in order as an algorithm URI. A
            // null transform list leaves xts_Transforms null, so the reference has no transforms.
            int tfscount = dt_transforms.size( );

            xts_Transforms = new org.apache.xml.security.transforms.Transforms( xmlDoc );
            boolean known = true;

            for ( int jj = 0; jj < tfscount; ++jj )
            {
              known = true;
              xts_Transforms.addTransform( (String) ( dt_transforms.elementAt( jj ) ) );
            }
          }

          String refID = pDetachedInfo.getReferenceID( );

          if ( Util.Empty( refID ) )
          {
            // An empty or null caller id is replaced by the next generated Reference id, sharing
            // the counter with all other references.
            refID = nextUniqueId( "Reference" );
          }
          String algURI = pDetachedInfo.getDigestAlgURI( );
          if ( algURI == null )
          {
            // A null digest URI falls back to SHA-1 here rather than to the digest method in
            // params.
            algURI = org.apache.xml.security.algorithms.MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA1;
          }
          // Reference URI, type and id come from the caller. The URI was already checked before
          // signing began, and it is fetched through the resolvers configured earlier.
          xmlSignature.addDocument( pDetachedInfo.getReferenceURI( ), // uri
              xts_Transforms, // transforms
              algURI, // digestMethodUri
              refID, // id
              pDetachedInfo.getReferenceType( ) // type
          );

        } // for i - detached
      }

      // Inside IDs

      Vector InsideVector = params.getInsideToBeSignedInfos( );
      int infosCountNum = InsideVector.size( );
      for ( int i = 0; i < infosCountNum; ++i )
      {

        // Each inside item becomes its own Object holding base64 text, signed through a reference
        // to that Object.
        InsideToBeSignedInfo pInsideInfo = (InsideToBeSignedInfo) InsideVector.elementAt( i );

        String refID = pInsideInfo.getReferenceID( );

        if ( Util.Empty( refID ) )
        {
          refID = nextUniqueId( "Reference" );
        }

        ObjectContainer nObjectTag = new ObjectContainer( xmlDoc );

        setContainerId( nObjectTag, "Object" );

        if ( !Util.Empty( pInsideInfo.getMimeType( ) ) )
        {
          nObjectTag.setMimeType( pInsideInfo.getMimeType( ) );
        }
        // The data is stored base64-encoded and the reference uses a base64-decode transform, so
        // the digest covers the original bytes and not their encoded text.
        nObjectTag.setEncoding( "http://www.w3.org/2000/09/xmldsig#base64" );

        // getData must return the raw bytes; Base64.encode turns them into the Object's only text
        // child.
        nObjectTag.appendChild( xmlDoc.createTextNode( Base64.encode( pInsideInfo.getData( ) ) ) );

        transforms = new org.apache.xml.security.transforms.Transforms( xmlDoc );
        transforms.addTransform( org.apache.xml.security.transforms.Transforms.TRANSFORM_BASE64_DECODE );

        String algURI = pInsideInfo.getDigestAlgURI( );
        if ( algURI == null )
        {
          algURI = org.apache.xml.security.algorithms.MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA1;
        }
        xmlSignature.addDocument( "#" + getContainerId( nObjectTag ), // refer
            transforms, // transforms
            algURI, // digestMethodUri
            refID, // id
            "http://www.w3.org/2000/09/xmldsig#Object" // type
        );

        // Each Object is appended after its reference is added, following the same order used for
        // the enveloping content.
        xmlSignature.appendObject( nObjectTag );

      } // for i - inside

      boolean signPolicyEnforced = false;

      // Add QualifyingProperties Container

      if ( hasQualifyingProperties )
      {
        // Now we add the QualifyingProperties child to the container
        Element nQualifyingProperties = xmlDoc.createElementNS( "http://uri.etsi.org/01903/v1.2.2#", "QualifyingProperties" );

        XMLUtils.SetNamespaceSpecNS( nQualifyingProperties );

        // Setting the Signature id here ties it to the Target below. Without qualifying properties
        // this method never sets the Signature id.
        xmlSignature.setId( idAndTarget );

        nQualifyingProperties.setAttributeNS( null, "Target", "#" + idAndTarget );

        Element signedProperties = xmlDoc.createElement( "SignedProperties" );

        // The id is derived from the container id, for example "SignedProperties_Object_1", and is
        // reused as the reference URI after "#".
        String signedPropertiesID = "SignedProperties_" + getContainerId( qualifyingPropertiesContainer );

        signedProperties.setAttributeNS( null, "Id", signedPropertiesID );

        Element signedSignatureProperties = xmlDoc.createElement( "SignedSignatureProperties" );
        signedProperties.appendChild( xmlDoc.createTextNode( "\n" ) );
        signedProperties.appendChild( signedSignatureProperties );

        // SigningTime element
        Element sigTime = xmlDoc.createElement( "SigningTime" );

        // The same signingDate feeds the document comment, so both show one instant;
        // FormatZuluDate gives the XAdES time text.
        sigTime.appendChild( xmlDoc.createTextNode( Util.FormatZuluDate( signingDate ) ) );

        signedSignatureProperties.appendChild( xmlDoc.createTextNode( "\n" ) );
        signedSignatureProperties.appendChild( sigTime );

        // Only non-empty address parts become child elements, in a fixed order: City,
        // StateOrProvince, PostalCode, CountryName.
        if ( params.getSignatureProductionPlace( ) != null && !params.getSignatureProductionPlace( ).isEmpty( ) )
        {
          boolean praenotificationNonEmpty = true;

          String plCity = params.getSignatureProductionPlace( ).getCity( );
          String plProvince = params.getSignatureProductionPlace( ).getStateOrProvince( );
          String plPostalCode = params.getSignatureProductionPlace( ).getPostalCode( );
          String plNation = params.getSignatureProductionPlace( ).getCountryName( );

          Element ndSignatureProductionPlace = xmlDoc.createElement( "SignatureProductionPlace" );

          if ( !Util.Empty( plCity ) )
          {
            Element City = xmlDoc.createElement( "City" );
            City.appendChild( xmlDoc.createTextNode( plCity ) );
            ndSignatureProductionPlace.appendChild( City );
          }

          if ( !Util.Empty( plProvince ) )
          {
            Element StateOrProvince = xmlDoc.createElement( "StateOrProvince" );
            StateOrProvince.appendChild( xmlDoc.createTextNode( plProvince ) );
            ndSignatureProductionPlace.appendChild( StateOrProvince );
          }

          if ( !Util.Empty( plPostalCode ) )
          {
            Element PostalCode = xmlDoc.createElement( "PostalCode" );
            PostalCode.appendChild( xmlDoc.createTextNode( plPostalCode ) );
            ndSignatureProductionPlace.appendChild( PostalCode );
          }

          if ( !Util.Empty( plNation ) )
          {
            Element CountryName = xmlDoc.createElement( "CountryName" );
            CountryName.appendChild( xmlDoc.createTextNode( plNation ) );
            ndSignatureProductionPlace.appendChild( CountryName );
          }

          signedSignatureProperties.appendChild( xmlDoc.createTextNode( "\n" ) );
          signedSignatureProperties.appendChild( ndSignatureProductionPlace );
        }

        if ( params.getSignerClaimedRoles( ) != null && !params.getSignerClaimedRoles( ).isEmpty( ) )
        {
          // SignerRole tag

          boolean rolesAvailable = true;

          Element SignerRole = xmlDoc.createElement( "SignerRole" );

          Element ClaimedRoles = xmlDoc.createElement( "ClaimedRoles" );

          // Roles are written one ClaimedRole each, in the order elements() returns them; a null
          // or empty collection omits SignerRole entirely.
          Enumeration claimedRolesView = params.getSignerClaimedRoles( ).elements( );
          while ( claimedRolesView.hasMoreElements( ) )
          {

            String claimedRole = (String) claimedRolesView.nextElement( );

            Element ClaimedRole = xmlDoc.createElement( "ClaimedRole" );

            ClaimedRole.appendChild( xmlDoc.createTextNode( claimedRole ) );

            ClaimedRoles.appendChild( ClaimedRole );
          }

          SignerRole.appendChild( ClaimedRoles );

          signedSignatureProperties.appendChild( xmlDoc.createTextNode( "\n" ) );
          signedSignatureProperties.appendChild( SignerRole );

          signedSignatureProperties.appendChild( xmlDoc.createTextNode( "\n" ) );

        }

        // -------------------------------------------------------------------------------------------------------
        // Now the (empty) SignedDataObjectProperties TAG
        // -------------------------------------------------------------------------------------------------------

        Element signedDataObjectProperties = xmlDoc.createElement( "SignedDataObjectProperties" );
        // SignedDataObjectProperties and UnsignedSignatureProperties are written without children,
        // so the structure is present even though nothing is placed in it.
        signedProperties.appendChild( xmlDoc.createTextNode( "\n" ) );
        signedProperties.appendChild( signedDataObjectProperties );
        signedProperties.appendChild( xmlDoc.createTextNode( "\n" ) );

        // -------------------------------------------------------------------------------------------------------
        // Now the UnsignedSignatureProperties TAG
        // -------------------------------------------------------------------------------------------------------

        Element unsignedProperties = xmlDoc.createElement( "UnsignedProperties" );
        Element nUnsignedSignatureProperties = xmlDoc.createElement( "UnsignedSignatureProperties" );
        unsignedProperties.appendChild( xmlDoc.createTextNode( "\n" ) );
        unsignedProperties.appendChild( nUnsignedSignatureProperties );
        unsignedProperties.appendChild( xmlDoc.createTextNode( "\n" ) );

        // -------------------------------------------------------------------------
        // Appending SignedProperties and UnsignedProperties contains to
        // QualifyingProperties tag
        // -------------------------------------------------------------------------

        nQualifyingProperties.appendChild( xmlDoc.createTextNode( "\n" ) );
        nQualifyingProperties.appendChild( signedProperties );
        nQualifyingProperties.appendChild( xmlDoc.createTextNode( "\n" ) );
        nQualifyingProperties.appendChild( unsignedProperties );
        nQualifyingProperties.appendChild( xmlDoc.createTextNode( "\n" ) );

        // ---------------------------------------------------------------------
        // Appending QualifyingProperties to main container
        // ---------------------------------------------------------------------
        qualifyingPropertiesContainer.appendChild( xmlDoc.createTextNode( "\n" ) );
        // Up to here the container was already appended to the signature but was empty; filling it
        // now, before the SignedProperties reference is added and signing happens, is what gets it
        // digested.
        qualifyingPropertiesContainer.appendChild( nQualifyingProperties );
        qualifyingPropertiesContainer.appendChild( xmlDoc.createTextNode( "\n" ) );

        // ---------------------------------------------------------------------
        // Update signature
        // ---------------------------------------------------------------------

        xmlSignature.addDocument( "#" + signedPropertiesID, // refer
            null, // transforms
            params.getDigestMethod( ), // digest method
            nextUniqueId( "Reference" ), // id
            "http://uri.etsi.org/01903/v1.2.2#SignedProperties" // type
        );

      }

      // Set the private key
      if ( aSignature == null )
      {
        // Sign with the private key directly
        xmlSignature.sign( signerPrivateKey );
      }
      else
      {
        // Sign through the Signature created by the special provider
        xmlSignature.signWith( signerPrivateKey, aSignature );
      }

      // The SignatureValue id is set after signing. SignatureValue lies outside SignedInfo, so the
      // id does not affect any digest but still appears in the written output.
      xmlSignature.setSignatureValueId( nextUniqueId( "SignatureValue" ) );

      // Write the document to the output stream

      Util.WriteTo( xmlDoc, targetOutputStream, true );

      countersigning = true;

      return xmlDoc;
    }
    catch ( InvalidKeyException ike )
    {
      // These three types are rethrown unchanged, so only other exceptions are wrapped.
      throw ike;
    }
    catch ( MalformedURLException mue )
    {
      throw mue;
    }
    catch ( ApiXMLException apie1 )
    {
      throw apie1;
    }
    catch ( Exception e )
    {
      // Any other exception, such as an XML security or IO failure, becomes ApiXMLException with
      // the original as its cause.
      throw new ApiXMLException( e.getMessage( ), e );
    }
  }

  /**
   * Overload for creation parameters; its body matches the verification overload below line for
   * line. Any change must be made in both.
   */
  static void configureResolvers( XASSignature xmlSignature, Parameters params )
  {
    Vector searchDirs;
    Vector offlineRsrcs;

    {
      // The offline registry is static on A1XMLOfflineResolver, so what is registered here stays
      // in effect for later signatures and verifications.
      offlineRsrcs = GetOffLineResources( );

      int size = offlineRsrcs.size( );

      if ( size > 0 )
      {
        for ( int i = 0; i < size; ++i )
        {
          OfflineResource rso = (OfflineResource) offlineRsrcs.elementAt( i );
          // Each offline resource maps a remote URI to a local file name and a MIME type. A
          // non-empty list is registered without clearing earlier entries first.
          A1XMLOfflineResolver.Register( rso.getRemoteURI( ), rso.getLocalFileName( ), rso.getMimeType( ) );
        } // for i
      }
      else
      {
        // If there is no offline resource specification then clear all local resource definitions

        A1XMLOfflineResolver.ClearAll( );
      }
    }

    {
      searchDirs = params.getSearchDirectories( );

      int size = searchDirs.size( );

      // A filesystem resolver is added only when at least one search directory is given; the
      // directories are added in the caller's order.
      if ( size > 0 )
      {
        A1XMLResolverLocalFilesystem fslr =
            new A1XMLResolverLocalFilesystem( );

        for ( int i = 0; i < size; ++i )
        {
          fslr.addSearchDirectory( (String) searchDirs.elementAt( i ) );
        } // for i

        xmlSignature.addResourceResolver( fslr );
      }
    }

    // Resolver properties are forwarded last, after all resolvers are attached.
    forwardResolverProperties( xmlSignature );

  }

  /**
   * Verification counterpart of the overload above, reading search directories from
   * XMLSignatureVerificationSupport.Parameters.
   */
  static void configureResolvers( XASSignature xmlSignature, XMLSignatureVerificationSupport.Parameters params )
  {
    Vector searchDirs;
    Vector offlineRsrcs;

    {
      offlineRsrcs = GetOffLineResources( );

      int size = offlineRsrcs.size( );

      if ( size > 0 )
      {
        for ( int i = 0; i < size; ++i )
        {
          OfflineResource rso = (OfflineResource) offlineRsrcs.elementAt( i );
          A1XMLOfflineResolver.Register( rso.getRemoteURI( ), rso.getLocalFileName( ), rso.getMimeType( ) );
        } // for i
      }
      else
      {
        // If there is no offline resource specification then clear all local resource definitions

        A1XMLOfflineResolver.ClearAll( );
      }
    }

    {
      searchDirs = params.getSearchDirectories( );

      int size = searchDirs.size( );

      if ( size > 0 )
      {
        A1XMLResolverLocalFilesystem fslr =
            new A1XMLResolverLocalFilesystem( );

        for ( int i = 0; i < size; ++i )
        {
          fslr.addSearchDirectory( (String) searchDirs.elementAt( i ) );
        } // for i

        xmlSignature.addResourceResolver( fslr );
      }
    }

    forwardResolverProperties( xmlSignature );

  }

  /**
   * Forward the configured properties to the resolvers of the signature's SignedInfo.
   * 
   * @param xmlSignature
   */
  private static void forwardResolverProperties( XASSignature xmlSignature )
  {

    // Properties are set on SignedInfo because the references it holds are resolved from there
    // when digests are computed.
    SignedInfo si = xmlSignature.getSignedInfo( );

    Properties properties = GetProperties( );
    // keys() enumerates only entries stored directly in this Properties object, not any defaults
    // chained to it.
    Enumeration propertyNameEnum = properties.keys( );
    while ( propertyNameEnum.hasMoreElements( ) )
    {
      String property = (String) propertyNameEnum.nextElement( );
      String value = properties.getProperty( property );

      si.setResolverProperty( property, value );

      if ( logger.isDebugEnabled( ) )
      {
        logger.debug( "A1XMLSignatureCreationSupport: forwarding: key=" + property + ", value=" + value );
      }
    } // while

  } // forwardResolverProperties

  /**
   * Form a comment to identify the signature
   */
  private String buildComment( Parameters params )
  {
    StringBuffer sb = new StringBuffer( );

    // Builds a separator line of 79 asterisks that frames the block of signature details.
    char[] starData = new char[ 79 ];
    for ( int i = 0; i < starData.length; ++i )
    {
      starData[ i ] = '*';
    }
    String stars = new String( starData );

    sb = new StringBuffer( );
    sb.append( "\n" );
    // The caller's comment, if any, comes first, followed by a blank line, then the framed
    // Application, API and Date lines.
    if ( params.getComment( ) != null )
    {
      sb.append( params.getComment( ) ).append( "\n" );
    }

    sb.append( "\n" );

    sb.append( stars ).append( "\n" );

    sb.append( "\t" ).append( "Application: " + apiContext.getA2ApiModel( ).getAppName( ) ).append( "\n" );

    StringBuffer apiVersion = new StringBuffer( );
    apiVersion.append( "2.2.1" );
    apiVersion.append( " b" ).append( 140 );
    sb.append( "\t" ).append( "API:         " + "A2-Acme Signer Interop JAVA API" + " v" + apiVersion ).append( "\n" );

    // The date appears twice, once in long local form and once in brackets as Zulu time, both
    // taken from the same signingDate.
    sb.append( "\t" ).append( "Date:        " + Util.FormatDateLong( this.signingDate ) + " [" + Util.FormatZuluDate( signingDate ) + "]" ).append( "\n" );

    sb.append( stars ).append( "\n" );

    return ( sb.toString( ) );
  }

  /**
   * Append the signed text element to the given element, if the text is not empty.
   * 
   * @param theText
   * @param xmlDoc
   * @param env
   */
  private void appendSignedText( String theText, Document xmlDoc, Element env )
  {
    // Empty or null text adds nothing, so no SignedText element and no surrounding newlines
    // appear.
    if ( Util.Empty( theText ) )
    {
      return;

    }

    // The element is created in the cs namespace with prefix "cs" through XMLType. The
    // ObjectContainer overload instead declares the prefix itself, because that element has no cs
    // ancestor to inherit it from.
    Element signedText =
        XMLType.CreateElementInNamespace(
            xmlDoc,
            "http://www.vendor.example/ns/cs#",
            "SignedText",
            "cs" );

    signedText.appendChild( xmlDoc.createTextNode( theText ) );

    env.appendChild( xmlDoc.createTextNode( "\n" ) );
    env.appendChild( signedText );
    env.appendChild( xmlDoc.createTextNode( "\n" ) );
  }

  /**
   * Append the signed text element to the given object container, if the text is not empty.
   * 
   * @param theText
   * @param xmlDoc
   * @param env
   */
  private void appendSignedText( String theText, Document xmlDoc, ObjectContainer env )
  {
    if ( Util.Empty( theText ) )
    {
      return;

    }

    Element signedText = xmlDoc.createElementNS( "http://www.vendor.example/ns/cs#", "cs:SignedText" );

    // The explicit xmlns:cs declaration keeps the prefix bound when the object's content is
    // canonicalized on its own for digesting.
    signedText.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:cs", "http://www.vendor.example/ns/cs#" );

    signedText.appendChild( xmlDoc.createTextNode( theText ) );

    env.appendChild( xmlDoc.createTextNode( "\n" ) );
    env.appendChild( signedText );
    env.appendChild( xmlDoc.createTextNode( "\n" ) );
  }

  /**
   * Set the ID for the container
   * 
   * @param nObjectTag
   * @param name
   */
  private void setContainerId( ObjectContainer nObjectTag, String name )
  {
    // The id comes from the shared per-name counter, so containers are numbered in creation order:
    // Object_1, Object_2 and so on.
    String theId = nextUniqueId( name );
    nObjectTag.setId( theId );
  }

  /**
   * Generating individual IDs with exactly specified format as "name"_"increasing number" in the
   * actual XML signature object (idCounters)
   */
  public String nextUniqueId( String name )
  {
    // A name not yet seen starts from 0, so its first id is name_1. For example, three calls with
    // "Reference" give Reference_1, Reference_2 and Reference_3.
    Integer cnt = (Integer) idCounters.get( name );
    if ( cnt == null )
    {
      cnt = new Integer( 0 );
    }
    int intCnt = cnt.intValue( );
    ++intCnt;
    // The incremented value is stored before the id is built, so the returned number and the
    // stored counter always match.
    idCounters.put( name, new Integer( intCnt ) );
    cnt = (Integer) idCounters.get( name );

    StringBuffer sb = new StringBuffer( );
    sb.append( name ).append( "_" ).append( cnt );

    return sb.toString( );
  }

  /**
   * 
   * @param container
   * @return the Id of the container
   */
  private String getContainerId( ObjectContainer container )
  {
    // Returns the id set by setContainerId; references use it after "#", so the container must
    // have its id before it is referenced.
    return ( container.getId( ) );
  }

}
