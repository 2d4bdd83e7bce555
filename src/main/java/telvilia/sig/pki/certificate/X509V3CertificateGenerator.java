/*
 * Builds an X.509 version 3 certificate step by step inside a WrappedCertificate, then signs it
 * with java.security.Signature and converts it to a java.security.cert.X509Certificate. The
 * subject and issuer names, validity dates, public key, serial number and algorithm identifiers
 * are written straight into the wrapped certificate. Key identifier, key usage, basic constraints
 * and Netscape extensions are added at once when their methods are called. Alternative-name
 * strings are only stored, and generateX509Certificate turns them into extensions just before it
 * encodes the to-be-signed part. setSignatureAlgorithm must run before generation, because the
 * stored algorithm name picks the Signature implementation.
 */
package telvilia.sig.pki.certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import telvilia.cert.CERT_;
import telvilia.sig.asn.AsnBoolean;
import telvilia.sig.asn.AsnInteger;
import telvilia.sig.asn.EncodeException;
import telvilia.sig.asn.IA5String;
import telvilia.sig.asn.ObjectIdentifier;
import telvilia.sig.asn.OctetString;
import telvilia.sig.asn.Sequence;
import telvilia.sig.asn.pkcs12.SubjectKeyIdentifier;
import telvilia.sig.asn.x509.Extension;
import telvilia.sig.asn.x509.GeneralNames;
import telvilia.sig.asn.x509.X500Name;
import telvilia.sig.asn.x509.Version;
import telvilia.sig.asn.x509.SubjectPublicKeyInfo;
import telvilia.sig.asn.x509.NetscapeCertType;
import telvilia.sig.asn.x509.CertificateExtensionOids;
import telvilia.sig.asn.x509.KeyUsage2;
import telvilia.sig.der.DERX509Name;
import telvilia.sig.der.DERImplicitTag;
import telvilia.sig.der.DERSequence2;
import telvilia.sig.der.DERIA5String;
import telvilia.sig.der.DERAlgorithmIdentifier;
import telvilia.sig.der.DERTaggedSequence;
import telvilia.sig.der.DERAuthorityKeyIdentifier;
import telvilia.sig.der.DERInputStream2;
import telvilia.sig.der.DEROctetString2;
import telvilia.sig.der.DEROutputStream2;
import telvilia.sig.der.DERName;
import telvilia.sig.pki.AlgorithmMapper;
import telvilia.util.UTIL_;

/**
 *
 * The <code>X509V3CertificateGenerator</code> class is used to generate V3
 * certificates.
 * To use this class you need to follow these steps:
 * <ol type="1">
 * <li>Use the constructor to create an instance of the
 * <code>X509V3CertificateGenerator</code> class.</li>
 * <li>Call the
 * various <code>setXXX()</code> methods to populate the certificate.</li>
 * <li>Call the <code>generateX509Certificate()</code> method to generate the certificate.</li>
 * </ol>
 *
 * <p><pre>
 * X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
 * certGen.setSerialNumber(serialNumber);
 * certGen.setIssuerDN(issuer);
 * certGen.setNotBefore(notBefore);
 * certGen.setNotAfter(notAfter);
 * certGen.setSubjectDN("CN=Test");
 * certGen.setPublicKey(publicKey);
 * certGen.setSignatureAlgorithm(signatureAlgorithm);
 *
 * X509Certificate cert = certGen.generateX509Certificate(privateKey);
 *
 * </pre>
 */
public class X509V3CertificateGenerator
{
    /**
     * Certificate under construction; every setter and extension method writes into it, and reset
     * replaces it with a fresh instance.
     */
    WrappedCertificate wrappedCertificate;
    /**
     * Algorithm name kept exactly as given: it is mapped to an OID for the certificate and passed
     * to Signature.getInstance at signing time, and stays null until setSignatureAlgorithm is
     * called.
     */
    String signatureAlgorithm;

    GeneralNames pendingExtensionA;
    GeneralNames pendingExtensionB;


    /**
     * Subject alternative-name inputs, read only by addSubjectAlternativeNames during generation;
     * a value that UTIL_.Empty reports as empty adds no entry.
     */
    private String subjectDirectoryName = null;
    private String subjectDNSName = null;
    private String subjectEmail = null;
    private String subjectIPAddress = null;
    private String subjectURL = null;

    /**
     * Issuer alternative-name inputs, read only by addIssuerAlternativeNames during generation,
     * with the same empty-value rule as the subject fields.
     */
    private String issuerDirectoryName = null;
    private String issuerDNSName = null;
    private String issuerEmail = null;
    private String issuerIPAddress = null;
    private String issuerURL = null;
    /**
     * Last non-empty comment passed to setNetscapeComment, or null; the extension itself is added
     * at call time, so this field only records the value.
     */
    private String netscapeComment = null;


    /**
     * The <code>X509V3CertificateGenerator</code> could be used to create an
     * instance of the certificate generator.
     */
    public X509V3CertificateGenerator()
    {
        // Starts from an empty certificate, so every field not set afterwards keeps whatever
        // default WrappedCertificate gives it.
        reset();
    }

    /**
     * Drops the certificate and its extensions, but leaves the stored alternative-name strings,
     * signatureAlgorithm and netscapeComment as they were, so those carry into the next
     * certificate built with this instance.
     */
    public void reset()
    {
        wrappedCertificate = new WrappedCertificate();
        pendingExtensionA = null;
        pendingExtensionB = null;
    }

    /**
     * Sets the subject DN for the new certificate.
     *
     * @param subjectDN
     *            the subject DN
     */
    public void setSubjectDN( String subjectDN )
    {
        // copyOf fills the existing subject object in place instead of replacing it, so the
        // certificate keeps its own subject instance.
        wrappedCertificate.getCertificate().getSubject().copyOf( toX509Name( subjectDN ) );
    }


    /**
     * Sets the issuer DN for the new certificate.
     *
     * @param issuerDN
     *            the issuer DN
     */
    public void setIssuerDN( String issuerDN )
    {
        wrappedCertificate.getCertificate().getIssuer().copyOf( toX509Name( issuerDN ) );
    }


    /**
     * Converts a string-based DN into an <code>X500Name</code>.
     */
    private X500Name toX509Name( String distinguishedName ) throws IllegalArgumentException
    {
        return new X500Name( "X509name", distinguishedName );
    }


    /**
     * Sets the start date of the validity period for the new certificate.
     *
     * @param notBefore
     *            the starting date of the certificate validity
     */
    public void setNotBefore( Date notBefore )
    {
        wrappedCertificate.setNotBefore( notBefore );
    }


    /**
     * Sets the end date of the certificate validity period.
     *
     * @param notAfter
     *            the end date of the certificate validity period
     */
    public void setNotAfter( Date notAfter )
    {
        wrappedCertificate.setNotAfter( notAfter );
    }


    /**
     * Sets the public key for the new certificate.
     *
     * @param _key
     *            the <code>PublicKey</code> object
     * @exception IllegalArgumentException
     *                if the key's encoding cannot be decoded
     */
    public void setPublicKey( PublicKey _key ) throws IllegalArgumentException
    {
        try
        {
            // For a key whose encoding format is X.509, getEncoded returns the DER
            // SubjectPublicKeyInfo, which decode parses back into the ASN.1 structure that is then
            // copied into the certificate.
            byte[] key = _key.getEncoded();
            SubjectPublicKeyInfo subjectPublicKeyInfo = new SubjectPublicKeyInfo( "SubjectPublicKeyInfo" );
            subjectPublicKeyInfo.decode( key );
            wrappedCertificate.getCertificate().getSubjectPublicKeyInfo().copyOf( subjectPublicKeyInfo );
        }
        catch ( Exception e )
        {
            // Any failure, including a null key or an encoding that does not parse, becomes this
            // one IllegalArgumentException, and the cause is not attached.
            throw new IllegalArgumentException( "Unable to decode the PublicKey" );
        }
    }


    /**
     * Decodes the key the same way setPublicKey does, derives a SubjectKeyIdentifier from it and
     * adds it as a non-critical extension; the key passed here is not checked against the
     * certificate's own public key.
     */
    public void addSubjectKeyIdentifier( PublicKey _key ) throws IllegalArgumentException
    {
        try
        {
            byte[] key = _key.getEncoded();
            SubjectPublicKeyInfo subjectPublicKeyInfo = new SubjectPublicKeyInfo( "SubjectPublicKeyInfo" );
            subjectPublicKeyInfo.decode( key );

            // The identifier is computed by SubjectKeyIdentifier from the decoded key info, not
            // from the raw encoded bytes.
            SubjectKeyIdentifier subjectKeyIdentifier = new SubjectKeyIdentifier( subjectPublicKeyInfo );

            Extension extension = new Extension( "subjectKeyIdentifier" );
            extension.setCritical( false );
            extension.getExtnId().copyOf( CertificateExtensionOids.subjectKeyIdentifier );
            extension.setExtnValue( subjectKeyIdentifier );
            this.wrappedCertificate.addExtension( extension );
        }
        catch ( Exception e )
        {
            // Unlike setPublicKey, the message keeps the cause's text, so a maintainer can see
            // whether decoding or extension building failed.
            throw new IllegalArgumentException( "Unable to add SubjectKeyIdentifier: " + e );
        }
    }


    /**
     * Builds an authority key identifier from three parts: the key's top-level DER sequence, a
     * directory name given as a DN string, and the tbs number. These are DER-encoded into a byte
     * array, and that array becomes the value of a non-critical extension.
     */
    public void addAuthorityKeyIdentifier( PublicKey _key, String directoryName, BigInteger tbs ) throws IllegalArgumentException
    {
        try
        {
            byte[] key = _key.getEncoded();
            ByteArrayInputStream bin = new ByteArrayInputStream( _key.getEncoded() );
            DERInputStream2 derInputStream = new DERInputStream2( bin );
            Object object = derInputStream.readObject();
            // The cast expects the encoded key to start with a DER SEQUENCE; anything else throws
            // ClassCastException, which the catch below turns into IllegalArgumentException.
            DERSequence2 o = (DERSequence2) object;
            DERAlgorithmIdentifier keyIdentifier = new DERAlgorithmIdentifier( o );

            DERName dirName = new DERX509Name( directoryName ).toDERName();
            // Implicit tag 4 is the directoryName choice of a GeneralName, so the DN is carried as
            // a general name inside the tagged sequence.
            DERImplicitTag name = new DERImplicitTag( dirName, 4 );
            DERSequence2 derSequence2 = new DERSequence2();
            derSequence2.addObject( name );
            DERTaggedSequence derTaggedSequence = new DERTaggedSequence( derSequence2 );
            DERAuthorityKeyIdentifier derauthorityKeyIdentifier = new DERAuthorityKeyIdentifier( keyIdentifier, derTaggedSequence, tbs );
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            DEROutputStream2 derOutputStream = new DEROutputStream2( bOut );
            derOutputStream.writeObject( derauthorityKeyIdentifier );
            // The whole authority key identifier is encoded here to bytes; the extension receives
            // these finished bytes rather than an ASN.1 object.
            byte[] extValue = bOut.toByteArray();

            OctetString octetString = new OctetString( "AuthorityKeyIdentifier" );
            octetString.setValue( extValue );
            Extension aki = new Extension( "AuthorityKeyIdentifier" );
            aki.setCritical( false );
            aki.getExtnId().copyOf( CertificateExtensionOids.authorityKeyIdentifier );
            // Uses copyOf with a prepared OctetString instead of setExtnValue, because the value
            // is already DER-encoded.
            aki.getExtnValue().copyOf( octetString );
            wrappedCertificate.addExtension( aki );
        }
        catch ( Exception e )
        {
            throw new IllegalArgumentException( "Unable to add AuthorityKeyIdentifier: " + e );
        }
    }


    /**
     * Sets the serial number of the new certificate.
     *
     * @param serialNumber
     *            a number identifying the generated certificate
     */
    public void setSerialNumber( BigInteger serialNumber )
    {
        // The serial number is passed on unchanged; its uniqueness or sign is not checked here.
        wrappedCertificate.setSerialNumber( serialNumber );
    }


    /**
     * Sets the signature algorithm used to sign the certificate.
     *
     * @param signatureAlgorithm
     *            the name of the signature algorithm to be used
     * @exception NoSuchAlgorithmException
     *                if the algorithm cannot be mapped to an identifier
     */
    public void setSignatureAlgorithm( String signatureAlgorithm ) throws NoSuchAlgorithmException
    {
        // The name is stored before it is mapped, so if GetAlgorithmId throws, this field already
        // holds the new name while both certificate OIDs keep their previous value.
        this.signatureAlgorithm = new String( signatureAlgorithm );
        ObjectIdentifier algorithmId = AlgorithmMapper.GetAlgorithmId( signatureAlgorithm );
        // Both algorithm identifier fields of the certificate receive the same OID, because X.509
        // requires the outer signature algorithm and the one inside the signed part to match.
        wrappedCertificate.getCertificate().getSignatureAlgorithm().getAlgorithm().copyOf( algorithmId );
        wrappedCertificate.getCertificate().getAlgorithmIdentifier().getAlgorithm().copyOf( algorithmId );
    }


    public void setNetscapeComment( String cert_comment )
    {
        // A null or empty comment clears the field and adds no extension; each non-empty call adds
        // one more extension.
        if ( !UTIL_.Empty( cert_comment ) )
        {
            netscapeComment = new String( cert_comment );
        }
        else
        {
            netscapeComment = null;
        }
        if ( netscapeComment != null )
        {
            IA5String ia5netscapeComment;
            try
            {
                ia5netscapeComment = new IA5String( "netscapeComment" );
                ia5netscapeComment.setValue( netscapeComment );

                // This local Extension shadows the netscapeComment field for the rest of the
                // block, so the field is not touched in here.
                Extension netscapeComment = new Extension( "netscapeComment" );
                netscapeComment.setCritical( false );
                netscapeComment.getExtnId().copyOf( CertificateExtensionOids.netscapeCertComment );
                netscapeComment.setExtnValue( ia5netscapeComment );
                wrappedCertificate.addExtension( netscapeComment );
            }
            catch ( EncodeException e )
            {
                // The checked EncodeException is rethrown as the unchecked
                // InvalidParameterException, so callers do not have to declare it.
                throw new InvalidParameterException( "EncodeException at setNetscapeComment: " + e.getMessage() );
            }

        }
    }


    /**
     * How the boolean array maps to certificate-type bits is decided by NetscapeCertType; the
     * extension is non-critical and is added at once.
     */
    public void setNetscapeCertType( boolean[] _netscapeCertType ) throws InvalidParameterException
    {
        try
        {
            NetscapeCertType netscapeCertType = new NetscapeCertType( _netscapeCertType );
            Extension netscapeCertTypeExtension = new Extension( "netscapeCertType" );
            netscapeCertTypeExtension.setCritical( false );
            netscapeCertTypeExtension.getExtnId().copyOf( CertificateExtensionOids.netscapeCertType );
            netscapeCertTypeExtension.setExtnValue( netscapeCertType );
            wrappedCertificate.addExtension( netscapeCertTypeExtension );
        }
        catch ( EncodeException e )
        {
            throw new InvalidParameterException( "EncodeException at setNetscapeCertType: " + e.getMessage() );
        }
    }


    /**
     * The flags are encoded by KeyUsage2, and the extension is marked critical, so a verifier that
     * cannot process it must reject the certificate.
     */
    public void setKeyUsage( boolean[] _keyUsage ) throws InvalidParameterException
    {
        try
        {
            KeyUsage2 keyUsage = new KeyUsage2( _keyUsage );
            Extension keyUsageExtension = new Extension( "KeyUsage" );
            keyUsageExtension.setCritical( true );
            keyUsageExtension.getExtnId().copyOf( CertificateExtensionOids.keyUsage );
            keyUsageExtension.setExtnValue( keyUsage );
            wrappedCertificate.addExtension( keyUsageExtension );
        }
        catch ( EncodeException e )
        {
            throw new InvalidParameterException( "EncodeException at setKeyUsage: " + e.getMessage() );
        }
    }


    /**
     * Adds a critical BasicConstraints extension. When isCA is false the sequence stays empty and
     * intPathLen is ignored, which encodes an end-entity certificate because cA defaults to false.
     */
    public void setBasicConstraints( boolean isCA, int intPathLen )
    {

        try
        {
            Sequence basicContraints = new Sequence( "BasicConstraints" );

            if ( isCA )
            {
                AsnBoolean basicContraintsCA = new AsnBoolean( "CA" );
                basicContraintsCA.setValue( new Boolean( isCA ) );
                basicContraints.addComponent( basicContraintsCA );

                AsnInteger basicConstraintsPathlen = new AsnInteger( "Length" );
                // The path length goes through its decimal string into a BigInteger, so any int,
                // negative ones included, is accepted without a range check.
                basicConstraintsPathlen.setValue( new BigInteger( intPathLen + "" ) );
                basicConstraintsPathlen.setOptional( true );
                basicContraints.addComponent( basicConstraintsPathlen );
            }


            // The extension is added whether or not the sequence has components; calling this
            // method twice adds two BasicConstraints extensions.
            Extension basicConstraitsExtension = new Extension( "BasicConstraints" );
            basicConstraitsExtension.setCritical( true );
            basicConstraitsExtension.getExtnId().copyOf( CertificateExtensionOids.basicConstraints );
            basicConstraitsExtension.setExtnValue( basicContraints );
            wrappedCertificate.addExtension( basicConstraitsExtension );
        }
        catch ( EncodeException e )
        {
            throw new InvalidParameterException( "EncodeException at setBasicConstraints: " + e.getMessage() );
        }
    }


    /**
     * This and the setters below only store the string; nothing is parsed or validated until
     * generateX509Certificate builds the alternative-name extensions.
     */
    public void setSubjectDirectoryName( String _name )
    {
        subjectDirectoryName = _name;
    }


    public void setSubjectDNSName( String _name )
    {
        subjectDNSName = _name;
    }


    public void setSubjectEmail( String _name )
    {
        subjectEmail = _name;
    }


    public void setSubjectIPAddress( String _name )
    {
        subjectIPAddress = _name;
    }


    public void setSubjectURL( String _name )
    {
        subjectURL = _name;
    }


    public void setIssuerDirectoryName( String _name )
    {
        issuerDirectoryName = _name;
    }


    public void setIssuerDNSName( String _name )
    {
        issuerDNSName = _name;
    }


    public void setIssuerEmail( String _name )
    {
        issuerEmail = _name;
    }


    public void setIssuerIPAddress( String _name )
    {
        issuerIPAddress = _name;
    }


    public void setIssuerURL( String _name )
    {
        issuerURL = _name;
    }


    /**
     * Builds the SubjectAltName GeneralNames when at least one subject name field is non-empty.
     * Entries go in a fixed order: all email addresses, then URL, DNS name, IP address and
     * directory name. Each entry is implicitly tagged with its GeneralName choice number, and the
     * encoded result becomes a non-critical extension.
     */
    private void addSubjectAlternativeNames() throws InvalidParameterException
    {
        try
        {
            if ( !UTIL_.Empty( subjectEmail ) || !UTIL_.Empty( subjectURL ) || !UTIL_.Empty( subjectDNSName ) ||
                    !UTIL_.Empty( subjectIPAddress ) || !UTIL_.Empty( subjectDirectoryName ) )
            {
                DERSequence2 derSequence2 = new DERSequence2();
                if ( !UTIL_.Empty( subjectEmail ) )
                {
                    // A single string can yield several addresses; each parsed address becomes its
                    // own rfc822Name entry, in the order ParseEmailAddresses returns them.
                    Vector emails = CERT_.ParseEmailAddresses( subjectEmail );
                    int size = emails.size();
                    for ( int i = 0; i < size; i++ )
                    {
                        String email = (String) emails.elementAt( i );
                        DERIA5String deria5String = new DERIA5String( email );
                        derSequence2.addObject( new DERImplicitTag( deria5String, 1 ) );    // rfc822Name
                    }
                }
                if ( !UTIL_.Empty( subjectURL ) )
                {
                    DERIA5String deria5String = new DERIA5String( subjectURL );
                    derSequence2.addObject( new DERImplicitTag( deria5String, 6 ) );    // uniformResourceIdentifier
                }
                if ( !UTIL_.Empty( subjectDNSName ) )
                {
                    DERIA5String dirString = new DERIA5String( subjectDNSName );
                    derSequence2.addObject( new DERImplicitTag( dirString, 2 ) );    // dNSName
                }
                if ( !UTIL_.Empty( subjectIPAddress ) )
                {
                    // InetAddress.getByName resolves a host name when the string is not a literal
                    // address, so this may do a DNS lookup; getAddress gives 4 bytes for IPv4 or
                    // 16 for IPv6, and those raw bytes are the entry value.
                    InetAddress inetAddress = InetAddress.getByName( subjectIPAddress );
                    byte[] address = inetAddress.getAddress();
                    DEROctetString2 octetString = new DEROctetString2( address );
                    derSequence2.addObject( new DERImplicitTag( octetString, 7 ) );    // iPAddress
                }
                if ( !UTIL_.Empty( subjectDirectoryName ) )
                {
                    DERName dirName = new DERX509Name( subjectDirectoryName ).toDERName();
                    derSequence2.addObject( new DERImplicitTag( dirName, 4 ) );    // directoryName
                }

                ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                DEROutputStream2 derOutputStream = new DEROutputStream2( bOut );
                // The sequence of tagged names is wrapped and written to a byte array, and those
                // bytes become the extension value through an OctetString.
                DERTaggedSequence generalNames = new DERTaggedSequence( derSequence2 );
                derOutputStream.writeObject( generalNames );
                byte[] extValue = bOut.toByteArray();

                OctetString octetString = new OctetString( "GeneralNames" );
                octetString.setValue( extValue );

                Extension san = new Extension( "SubjectAlterNativeName" );
                san.setCritical( false );
                san.getExtnId().copyOf( CertificateExtensionOids.subjectAltName );
                san.getExtnValue().copyOf( octetString );
                wrappedCertificate.addExtension( san );
            }
        }
        catch ( IOException e )
        {
            // UnknownHostException from the address lookup is an IOException, so an unresolvable
            // IP string ends up here as an InvalidParameterException.
            throw new InvalidParameterException( "IOException at createSubjectAlternativeName: " + e.getMessage() );
        }
    }


    /**
     * Mirrors addSubjectAlternativeNames with the issuer fields, the same entry order and tag
     * numbers, and the IssuerAltName OID.
     */
    private void addIssuerAlternativeNames() throws InvalidParameterException
    {
        try
        {
            if ( !UTIL_.Empty( issuerEmail ) || !UTIL_.Empty( issuerURL ) || !UTIL_.Empty( issuerDNSName ) ||
                    !UTIL_.Empty( issuerIPAddress ) || !UTIL_.Empty( issuerDirectoryName ) )
            {
                DERSequence2 derSequence2 = new DERSequence2();
                if ( !UTIL_.Empty( issuerEmail ) )
                {
                    Vector emails = CERT_.ParseEmailAddresses( issuerEmail );
                    int size = emails.size();
                    for ( int i = 0; i < size; i++ )
                    {
                        String email = (String) emails.elementAt( i );
                        DERIA5String deria5String = new DERIA5String( email );
                        derSequence2.addObject( new DERImplicitTag( deria5String, 1 ) );    // rfc822Name
                    }
                }
                if ( !UTIL_.Empty( issuerURL ) )
                {
                    DERIA5String deria5String = new DERIA5String( issuerURL );
                    derSequence2.addObject( new DERImplicitTag( deria5String, 6 ) );    // uniformResourceIdentifier
                }
                if ( !UTIL_.Empty( issuerDNSName ) )
                {
                    DERIA5String dirString = new DERIA5String( issuerDNSName );
                    derSequence2.addObject( new DERImplicitTag( dirString, 2 ) );    // dNSName
                }
                if ( !UTIL_.Empty( issuerIPAddress ) )
                {
                    // As for the subject, a non-literal string triggers name resolution, and a
                    // failed lookup surfaces as InvalidParameterException from the catch below.
                    InetAddress inetAddress = InetAddress.getByName( issuerIPAddress );
                    byte[] address = inetAddress.getAddress();
                    DEROctetString2 octetString = new DEROctetString2( address );
                    derSequence2.addObject( new DERImplicitTag( octetString, 7 ) );    // iPAddress
                }
                if ( !UTIL_.Empty( issuerDirectoryName ) )
                {
                    DERName dirName = new DERX509Name( issuerDirectoryName ).toDERName();
                    derSequence2.addObject( new DERImplicitTag( dirName, 4 ) );    // directoryName
                }

                ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                DEROutputStream2 derOutputStream = new DEROutputStream2( bOut );
                DERTaggedSequence generalNames = new DERTaggedSequence( derSequence2 );
                derOutputStream.writeObject( generalNames );
                byte[] extValue = bOut.toByteArray();

                OctetString octetString = new OctetString( "GeneralNames" );
                octetString.setValue( extValue );

                Extension ian = new Extension( "IssuerAlterNativeName" );
                ian.setCritical( false );
                ian.getExtnId().copyOf( CertificateExtensionOids.issuerAltName );
                ian.getExtnValue().copyOf( octetString );
                wrappedCertificate.addExtension( ian );
            }
        }
        catch ( IOException e )
        {
            throw new InvalidParameterException( "IOException at createIssuerAlternativeName: " + e.getMessage() );
        }
    }


    /**
     *
     * Generates an X509Certificate with privateKey as a signing key
     *
     * @param privateKey
     *            the signing key
     */
    public X509Certificate generateX509Certificate( PrivateKey privateKey )
            throws NoSuchProviderException, SecurityException,
            SignatureException, InvalidKeyException,
            NoSuchAlgorithmException,
            CertificateException
    {
        // A null provider makes the overload below use the default provider lookup of
        // Signature.getInstance.
        return generateX509Certificate( privateKey, (String) null );
    }


    /**
     *
     * Generates an X509Certificate with privateKey as a signing key
     *
     * @param privateKey
     *            the signing key
     * @param provider
     *            String - name of the provider to be used (optional)
     */
    public X509Certificate generateX509Certificate( PrivateKey privateKey, String provider )
            throws NoSuchProviderException, SecurityException,
            SignatureException, InvalidKeyException,
            NoSuchAlgorithmException,
            CertificateException
    {
        java.security.Signature signer = null;
        X509Certificate certificateAsX509 = null;
        // The Signature is obtained before the certificate is touched, so an unknown algorithm or
        // provider fails without adding any extension.
        if ( provider != null )
        {
            signer = java.security.Signature.getInstance( this.signatureAlgorithm, provider );
        }
        else
        {
            signer = java.security.Signature.getInstance( this.signatureAlgorithm );
        }

        // The version is set to V3 here whatever was set before, since this generator can add
        // extensions.
        this.wrappedCertificate.setVersion( Version.V3 );

        // The alternative names are added just before encoding so they fall inside the signed
        // part; each call to this method adds them again.
        addSubjectAlternativeNames();
        addIssuerAlternativeNames();
        try
        {
            signer.initSign( privateKey );
            // encodeToBeSigned must run after every field and extension is in place, because the
            // signature covers only the bytes produced here.
            signer.update( this.wrappedCertificate.encodeToBeSigned() );
            this.wrappedCertificate.setSignature( signer.sign() );
            // The signature is stored first, so the converted X509Certificate carries both the
            // signed content and its signature.
            certificateAsX509 = WrappedCertificate.AsnToJava( this.wrappedCertificate.getCertificate() );
        }
        catch ( EncodeException e )
        {
            // An encoding failure is reported as SignatureException, and the original exception's
            // message is not kept.
            throw new java.security.SignatureException( "Unable to encode ToBeSigned" );
        }
        return certificateAsX509;
    }


}
