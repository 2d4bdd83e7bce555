/*
 * Holds the extensions of an X.509 structure as undecoded extension-value bytes in two Hashtables
 * keyed by Asn1ObjectIdentifier, one for critical and one for non-critical entries.
 * parseExtensions fills them from a decoded Extensions SEQUENCE and addExtension from V3Extension
 * objects, while toAsn1Object writes them back into a SEQUENCE. Values are decoded only when
 * getExtension looks up the OID, asks a static OID-to-class registry for an instance (falling back
 * to UnknownExtension when Create throws InstantiationException) and lets that object parse the
 * bytes. listExtensions, toString and hasUnsupportedCriticalExtension all go through getExtension,
 * so each of their calls re-parses the stored bytes.
 */
package telvilia.tsa.asn.x509;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import telvilia.tsa.asn.Asn1Boolean;
import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1OctetString;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.DerCodec;
import telvilia.tsa.asn.SequenceType;
import telvilia.tsa.asn.x509.ext.AuthorityInfoAccess;
import telvilia.tsa.asn.x509.ext.AuthorityKeyIdentifierExtension;
import telvilia.tsa.asn.x509.ext.BasicConstraintsExtension;
import telvilia.tsa.asn.x509.ext.CertificateIssuerExtension;
import telvilia.tsa.asn.x509.ext.CertificatePolicies;
import telvilia.tsa.asn.x509.ext.CrlDistributionPoints;
import telvilia.tsa.asn.x509.ext.CrlNumberExtension;
import telvilia.tsa.asn.x509.ext.DeltaCrlIndicatorExtension;
import telvilia.tsa.asn.x509.ext.ExtendedKeyUsageExtension;
import telvilia.tsa.asn.x509.ext.FreshestCrl;
import telvilia.tsa.asn.x509.ext.HoldInstructionCodeExtension;
import telvilia.tsa.asn.x509.ext.InhibitAnyPolicyExtension;
import telvilia.tsa.asn.x509.ext.InvalidExtension;
import telvilia.tsa.asn.x509.ext.InvalidityDate;
import telvilia.tsa.asn.x509.ext.IssuerAltNameExtension;
import telvilia.tsa.asn.x509.ext.IssuingDistributionPointExtension;
import telvilia.tsa.asn.x509.ext.KeyUsage;
import telvilia.tsa.asn.x509.ext.NameConstraintsExtension;
import telvilia.tsa.asn.x509.ext.PolicyConstraintsExtension;
import telvilia.tsa.asn.x509.ext.PolicyMappings;
import telvilia.tsa.asn.x509.ext.PrivateKeyUsagePeriod;
import telvilia.tsa.asn.x509.ext.ReasonCodeExtension;
import telvilia.tsa.asn.x509.ext.SubjectAltNameExtension;
import telvilia.tsa.asn.x509.ext.SubjectDirectoryAttributesExtension;
import telvilia.tsa.asn.x509.ext.SubjectInfoAccess;
import telvilia.tsa.asn.x509.ext.SubjectKeyIdentifier;
import telvilia.tsa.util.InternalErrorException;

public class X509Extensions {
    /**
     * Filled lazily by v3ExtensionClass and used as the key under which every registration and
     * lookup in registry is made.
     */
    static Class CLASS_V3Extension;

    /**
     * The CLASS_ fields cache loaded Class objects; the ones referenced in the static initializer
     * are assigned there, each through the same null check and LoadClass call.
     */
    static Class CLASS_NoCheck;

    static Class CLASS_QCStatements;

    static Class CLASS_BiometricInfo;

    static Class CLASS_NetscapeSSLServerName;

    static Class CLASS_NetscapeRevocationUrl;

    static Class CLASS_NetscapeComment;

    static Class CLASS_NetscapeCertType;

    static Class CLASS_NetscapeCertRenewalUrl;

    static Class CLASS_NetscapeCaRevocationUrl;

    static Class CLASS_NetscapeCaPolicyUrl;

    static Class CLASS_NetscapeBaseUrl;

    static Class CLASS_CertificateIssuer;

    static Class CLASS_InvalidityDate;

    static Class CLASS_HoldInstructionCode;

    static Class CLASS_ReasonCode;

    static Class CLASS_IssuingDistributionPoint;

    static Class CLASS_DeltaCRLIndicator;

    static Class CLASS_CRLNumber;

    static Class CLASS_FreshestCRL;

    static Class CLASS_InhibitAnyPolicy;

    static Class CLASS_SubjectInfoAccess;

    static Class CLASS_AuthorityInfoAccess;

    static Class CLASS_SubjectDirectoryAttributes;

    static Class CLASS_SubjectKeyIdentifier;

    static Class CLASS_SubjectAltName;

    static Class CLASS_PrivateKeyUsagePeriod;

    static Class CLASS_PolicyMappings;

    static Class CLASS_PolicyConstraints;

    static Class CLASS_NameConstraints;

    static Class CLASS_KeyUsage;

    static Class CLASS_IssuerAltName;

    static Class CLASS_ExtendedKeyUsage;

    static Class CLASS_CRLDistributionPoints;

    static Class CLASS_CertificatePolicies;

    static Class CLASS_BasicConstraints;

    static Class CLASS_AuthorityKeyIdentifier;

    /**
     * Must stay declared above the static block: static initializers run in textual order, so
     * Register calls there would otherwise find registry still null.
     */
    private static ClassInstantiator registry = new ClassInstantiator();

    static {
        // Maps each supported extension OID to its implementing class, whose name comes from that
        // class's static ToString and is loaded through LoadClass; every CLASS_ field is still
        // null at this point, so each ternary loads, and a missing class aborts initialization of
        // X509Extensions with NoClassDefFoundError.
        Register(
            AuthorityKeyIdentifierExtension.authorityKeyIdentifierOid,
                    (CLASS_AuthorityKeyIdentifier == null ? (CLASS_AuthorityKeyIdentifier = LoadClass(AuthorityKeyIdentifierExtension.ToString())) :
                                    CLASS_AuthorityKeyIdentifier));
        Register(
                BasicConstraintsExtension.basicConstraintsOid,
                        (CLASS_BasicConstraints == null ? (CLASS_BasicConstraints =
                                    LoadClass(BasicConstraintsExtension
                                            .ToString())) :
                                            CLASS_BasicConstraints));
        Register(
                        CertificatePolicies.CERTIFICATE_POLICIES_OID,
                                (CLASS_CertificatePolicies == null ? (CLASS_CertificatePolicies =
                                            LoadClass(CertificatePolicies
                                                    .ToString())) :
                                                    CLASS_CertificatePolicies));
        Register(
                        CrlDistributionPoints.CRL_DISTRIBUTION_POINTS_OID,
                                (CLASS_CRLDistributionPoints == null ? (CLASS_CRLDistributionPoints =
                                            LoadClass(CrlDistributionPoints
                                                    .ToString())) :
                                            CLASS_CRLDistributionPoints));
        Register(
                ExtendedKeyUsageExtension.extendedKeyUsageOid,
                        (CLASS_ExtendedKeyUsage == null ? (CLASS_ExtendedKeyUsage =
                                    LoadClass(ExtendedKeyUsageExtension
                                            .ToString())) :
                                            CLASS_ExtendedKeyUsage));
        Register(
                IssuerAltNameExtension.issuerAltNameOid,
                        (CLASS_IssuerAltName == null ? (CLASS_IssuerAltName =
                                    LoadClass(IssuerAltNameExtension.ToString())) :
                                            CLASS_IssuerAltName));
        Register(KeyUsage.OID,
                (CLASS_KeyUsage == null ? (CLASS_KeyUsage =
                            LoadClass(KeyUsage.ToString())) :
                                CLASS_KeyUsage));
        Register(
                NameConstraintsExtension.nameConstraintsOid,
                        (CLASS_NameConstraints == null ? (CLASS_NameConstraints =
                                    LoadClass(NameConstraintsExtension
                                            .ToString())) :
                                            CLASS_NameConstraints));
        Register(
                PolicyConstraintsExtension.policyConstraintsOid,
                        (CLASS_PolicyConstraints == null ? (CLASS_PolicyConstraints =
                                    LoadClass(PolicyConstraintsExtension
                                            .ToString())) :
                                            CLASS_PolicyConstraints));
        Register(
                        PolicyMappings.POLICY_MAPPINGS_OID,
                                (CLASS_PolicyMappings == null ? (CLASS_PolicyMappings =
                                            LoadClass(PolicyMappings
                                                    .ToString())) :
                                                    CLASS_PolicyMappings));
        Register(
                        PrivateKeyUsagePeriod.PRIVATE_KEY_USAGE_PERIOD_OID,
                                (CLASS_PrivateKeyUsagePeriod == null ? (CLASS_PrivateKeyUsagePeriod =
                                            LoadClass(PrivateKeyUsagePeriod
                                                    .ToString())) :
                                                    CLASS_PrivateKeyUsagePeriod));
        Register(
                SubjectAltNameExtension.subjectAltNameOid,
                        (CLASS_SubjectAltName == null ? (CLASS_SubjectAltName =
                                    LoadClass(SubjectAltNameExtension.ToString())) :
                                        CLASS_SubjectAltName));
        Register(
                SubjectKeyIdentifier.SUBJECT_KEY_IDENTIFIER_OID,
                        (CLASS_SubjectKeyIdentifier == null ? (CLASS_SubjectKeyIdentifier =
                                    LoadClass(SubjectKeyIdentifier.ToString())) :
                                            CLASS_SubjectKeyIdentifier));
        Register(
                SubjectDirectoryAttributesExtension.subjectDirectoryAttributesOid,
                        (CLASS_SubjectDirectoryAttributes == null ? (CLASS_SubjectDirectoryAttributes =
                                    LoadClass(SubjectDirectoryAttributesExtension
                                            .ToString())) :
                                            CLASS_SubjectDirectoryAttributes));
        Register(
                        AuthorityInfoAccess.AUTHORITY_INFO_ACCESS_OID,
                                (CLASS_AuthorityInfoAccess == null ? (CLASS_AuthorityInfoAccess =
                                            LoadClass(AuthorityInfoAccess
                                                    .ToString())) :
                                                    CLASS_AuthorityInfoAccess));
        Register(SubjectInfoAccess.SUBJECT_INFO_ACCESS_OID,
                (CLASS_SubjectInfoAccess == null ? (CLASS_SubjectInfoAccess =
                            LoadClass(SubjectInfoAccess.ToString())) :
                                CLASS_SubjectInfoAccess));
        Register(
                InhibitAnyPolicyExtension.inhibitAnyPolicyOid,
                        (CLASS_InhibitAnyPolicy == null ? (CLASS_InhibitAnyPolicy =
                                    LoadClass(InhibitAnyPolicyExtension.ToString())) :
                                            CLASS_InhibitAnyPolicy));
        Register(FreshestCrl.FRESHEST_CRL_OID,
                (CLASS_FreshestCRL == null ? (CLASS_FreshestCRL =
                            LoadClass(FreshestCrl.ToString())) :
                                CLASS_FreshestCRL));
        Register(CrlNumberExtension.crlNumberOid,
                (CLASS_CRLNumber == null ? (CLASS_CRLNumber =
                            LoadClass(CrlNumberExtension.ToString())) :
                                CLASS_CRLNumber));
        Register(
                DeltaCrlIndicatorExtension.deltaCrlIndicatorOid,
                        (CLASS_DeltaCRLIndicator == null ? (CLASS_DeltaCRLIndicator =
                                    LoadClass(DeltaCrlIndicatorExtension
                                            .ToString())) :
                                            CLASS_DeltaCRLIndicator));
        Register(
                IssuingDistributionPointExtension.issuingDistributionPointOid,
                        (CLASS_IssuingDistributionPoint == null ? (CLASS_IssuingDistributionPoint =
                                    LoadClass(IssuingDistributionPointExtension
                                            .ToString())) :
                                            CLASS_IssuingDistributionPoint));
        Register(ReasonCodeExtension.reasonCodeOid,
                (CLASS_ReasonCode == null ? (CLASS_ReasonCode =
                            LoadClass(ReasonCodeExtension.ToString())) :
                                CLASS_ReasonCode));
        Register(
                HoldInstructionCodeExtension.holdInstructionCodeOid,
                        (CLASS_HoldInstructionCode == null ? (CLASS_HoldInstructionCode =
                                    LoadClass(HoldInstructionCodeExtension
                                            .ToString())) :
                                            CLASS_HoldInstructionCode));
        Register(InvalidityDate.INVALIDITY_DATE_OID,
                (CLASS_InvalidityDate == null ? (CLASS_InvalidityDate =
                            LoadClass(InvalidityDate.ToString())) :
                                CLASS_InvalidityDate));
        Register(
                CertificateIssuerExtension.certificateIssuerOid,
                        (CLASS_CertificateIssuer == null ? (CLASS_CertificateIssuer =
                                    LoadClass(CertificateIssuerExtension
                                            .ToString())) :
                                            CLASS_CertificateIssuer));
    }

    /**
     * <pre>
     * Extensions::    SEQUENCE SIZE (1..MAX) OF Extension
     *
     * Extension::=    SEQUENCE {
     *   id	     OBJECT IDENTIFIER,
     *   critical     BOOLEAN DEFAULT FALSE,
     *   value        OCTET STRING }
     * </pre>
     */
    protected Hashtable NonCriticalExtensionHash;

    /**
     * Both tables map an Asn1ObjectIdentifier to the contents of the extension's value OCTET
     * STRING, i.e. the still-encoded extension body; every lookup relies on Asn1ObjectIdentifier's
     * equals and hashCode.
     */
    protected Hashtable CriticalExtensionHash;

    /**
     * Construct an empty X509Extensions structure.
     */
    public X509Extensions() {
        // Initial capacity of 20 each; the tables grow as needed.
        CriticalExtensionHash = new Hashtable(20);
        NonCriticalExtensionHash = new Hashtable(20);
    }

    /**
     * Create an X509Extensions structure out of an ASN1 object.
     */
    public X509Extensions(Asn1Type extBlock) throws X509Exception {
        // this() runs first so both tables exist before parseExtensions writes into them.
        this();
        parseExtensions(extBlock);
    }

    /**
     * removes an extension. 
     */
    public boolean removeExtension(Asn1ObjectIdentifier aOid) {
        // The critical table is checked first and the method returns as soon as one removal
        // succeeds; since addExtension never clears the other table, an OID stored in both loses
        // only its critical entry per call.
        Object ret = CriticalExtensionHash.remove(aOid);
        if (ret != null) {
            return true;
        }
        ret = NonCriticalExtensionHash.remove(aOid);
        return ret == null ? false : true;
    }

    /**
     * removes all extensions. 
     */
    public void removeAllExtensions() {
        CriticalExtensionHash.clear();
        NonCriticalExtensionHash.clear();
    }

    /**
     * Parses an extension block and puts the extensions in two hashes.
     * One hash contains the critical extensions, the other the non critical
     * extensions.
     */
    protected void parseExtensions(Asn1Type extBlock) throws X509Exception {
        try {
            Asn1ObjectIdentifier oid;
            boolean critical;
            byte[] value;
            // Each extension
            // Extensions::    SEQUENCE SIZE (1..MAX) OF Extension
            for (int i = 0; i < extBlock.getComponentCount2(); i++) {
                // Reset for every extension so an absent critical field means DEFAULT FALSE
                // instead of carrying over the previous extension's flag.
                critical = false;
                // Extension::=    SEQUENCE {
                Asn1Type oneExtension = extBlock.getComponentAt2(i);
                //   id           OBJECT IDENTIFIER,
                oid =
                    (Asn1ObjectIdentifier) oneExtension
                            .getComponentAt2(0);
                // The component count decides the layout: 3 means [id, critical, value] and 2
                // means [id, value]. The value is read from the last index, so index 2 for [oid,
                // TRUE, octets] and index 1 for [oid, octets].
                int nExtComponents = oneExtension.getComponentCount2();
                //   critical     BOOLEAN DEFAULT FALSE,
                if (nExtComponents == 3) {
                    critical =
                        ((Boolean) oneExtension
                                .getComponentAt2(1)
                                .getValue());
                }
                //   value        OCTET STRING
                value =
                    (byte[]) oneExtension
                            .getComponentAt2(nExtComponents - 1).getValue();
                // A repeated OID in the same block overwrites the earlier entry in that table,
                // since Hashtable.put replaces values; a repeat with the other criticality ends up
                // in both tables.
                if (critical) {
                    CriticalExtensionHash.put(oid, value);
                } else {
                    NonCriticalExtensionHash.put(oid, value);
                }
            }
        } catch (CodingException ce) {
            // Only CodingException is converted, keeping its message but not the exception itself.
            throw new X509Exception(ce.getMessage());
        }
    }

    /**
     * return an Enumeration of V3Extension objects.
     */
    public Enumeration listExtensions() {
        // Critical extensions come first, then non-critical ones; within each group the order is
        // whatever Hashtable key enumeration yields, not the order of the encoded block.
        Vector allExt = new Vector();
        Enumeration critKeyEnum = CriticalExtensionHash.keys();
        while (critKeyEnum.hasMoreElements()) {
            Asn1ObjectIdentifier oid =
                (Asn1ObjectIdentifier) critKeyEnum.nextElement();
            try {
                // Each entry is decoded anew by getExtension; a decoding failure is recorded as an
                // InvalidExtension with the OID, the criticality and the error text, so the
                // listing always has one element per stored entry.
                allExt.addElement(getExtension(oid));
            } catch (X509ExtensionException xee) {
                // include extensions that failed to parse
                allExt.addElement(new InvalidExtension(oid, true, xee
                                                                    .getMessage()));
            }
        }
        Enumeration nonCritKeyEnum = NonCriticalExtensionHash.keys();
        while (nonCritKeyEnum.hasMoreElements()) {
            Asn1ObjectIdentifier oid =
                (Asn1ObjectIdentifier) nonCritKeyEnum.nextElement();
            try {
                allExt.addElement(getExtension(oid));
            } catch (X509ExtensionException xee) {
                // include extensions that failed to parse
                allExt.addElement(new InvalidExtension(oid, false, xee
                                                                     .getMessage()));
            }
        }
        return allExt.elements();
    }

    /**
     * return true if at least one critical extension is not supported.
     */
    public boolean hasUnsupportedCriticalExtension() {
        // get enumeration of critical extensions
        Enumeration critExtNames = CriticalExtensionHash.keys();
        Asn1ObjectIdentifier id;
        // call getExtension on all of them
        while (critExtNames.hasMoreElements()) {
            // Only critical entries are examined; non-critical ones never make this method return
            // true, and an empty critical table yields false.
            id = (Asn1ObjectIdentifier) critExtNames.nextElement();
            try {
                V3Extension ext = getExtension(id);
                // getExtension returns UnknownExtension when Create throws InstantiationException,
                // so such a critical OID counts as unsupported, as does one whose value fails to
                // decode (the catch below).
                if (ext instanceof UnknownExtension) {
                    return true;
                }
            } catch (X509ExtensionException xee) {
                return true;
            }
        }
        return false;
    }

    /**
     * return true if certificate hold any extensions
     */
    public boolean hasExtensions() {
        // True when either table holds at least one entry.
        return !(CriticalExtensionHash.isEmpty() && NonCriticalExtensionHash
                                                                            .isEmpty());
    }

    /**
     * Return the non critical extensions
     * as a Set of OIDs
     */
    public Set getNonCriticalExtensionOIDs() {
        // Builds a fresh set of OID strings from getOID, empty when there are none, so changing it
        // does not affect the tables.
        Set ret = new HashSet();
        Enumeration nonCritKeyEnum = NonCriticalExtensionHash.keys();
        while (nonCritKeyEnum.hasMoreElements()) {
            ret.add(((Asn1ObjectIdentifier) nonCritKeyEnum.nextElement())
                    .getOID());
        }
        return ret;
    }

    /**
     * return the extension value
     * as a DER encoded OCTET STRING.
     */
    public byte[] getExtensionValue(String oid) {
        // A new Asn1ObjectIdentifier built from the string serves as the key, which relies on OIDs
        // comparing by value. The stored bytes are wrapped back into an OCTET STRING and
        // DER-encoded, giving the full extnValue field; null means neither table holds the OID.
        byte[] ret = (byte[]) CriticalExtensionHash.get(new Asn1ObjectIdentifier(oid));
        if (ret != null) {
            return DerCodec.encodeToBytes(new Asn1OctetString(ret));
        }
        ret = (byte[]) NonCriticalExtensionHash.get(new Asn1ObjectIdentifier(oid));
        if (ret != null) {
            return DerCodec.encodeToBytes(new Asn1OctetString(ret));
        }
        // could not find extension
        return null;
    }

    /**
     * Get and parse an extension.
     */
    public V3Extension getExtension(Asn1ObjectIdentifier oid) throws X509ExtensionException {
        // Assumed critical until the critical table misses; null is returned only when neither
        // table holds the OID.
        boolean critical = true;
        byte[] value = (byte[]) CriticalExtensionHash.get(oid);
        if (value == null) {
            value = (byte[]) NonCriticalExtensionHash.get(oid);
            if (value == null) {
                return null;
            }
            critical = false;
        }
        V3Extension ext = null;
        try {
            // Create asks the registry for a new instance of the class registered for this OID;
            // InstantiationException falls back to UnknownExtension, so this path yields an object
            // rather than an error.
            ext = Create(oid);
        } catch (InstantiationException inse) {
            ext = new UnknownExtension(oid);
        }

        // Criticality comes from the table that held the value, not from the extension object's
        // own default.
        ext.setCritical(critical);

        try {
            // Every call decodes the stored bytes into a new object; X509Exception and
            // CodingException are both rethrown as X509ExtensionException with the OID and
            // criticality, which listExtensions and hasUnsupportedCriticalExtension catch.
            Asn1Type tmp = DerCodec.decodeBytes(value);
            ext.init(tmp);
        } catch (X509Exception ce) {
            throw new X509ExtensionException(oid, critical, ce.toString());
        } catch (CodingException ce) {
            throw new X509ExtensionException(oid, critical, ce.toString());
        }
        return ext;
    }

    /**
     * Return the critical extensions for display
     * as a Set of OIDs
     */
    public Set getCriticalExtensionOIDs() {
        Set ret = new HashSet();
        Enumeration critKeyEnum = CriticalExtensionHash.keys();
        while (critKeyEnum.hasMoreElements()) {
            ret.add(((Asn1ObjectIdentifier) critKeyEnum.nextElement())
                    .getOID());
        }
        return ret;
    }

    public int getExtensionCount() {
        // An OID held in both tables counts twice.
        return CriticalExtensionHash.size() + NonCriticalExtensionHash.size();
    }

    public boolean addExtension(V3Extension extension) throws X509Exception {
        // The extension is encoded to DER bytes before storing, so later changes to the
        // V3Extension object are not reflected. Returns true when the chosen table already had an
        // entry for that OID, which is replaced; the other table is left untouched.
        byte[] extValue = DerCodec.encodeToBytes((extension.toAsn1Object()));
        if (extension.isCritical()) {
            return CriticalExtensionHash.put(extension.getOID(), extValue) != null;
        } else {
            return NonCriticalExtensionHash.put(extension.getOID(), extValue) != null;
        }
    }

    /**
     * Encodes this structure in the normal way
     */
    public Asn1Type toAsn1Object() throws X509Exception {
        byte[] value = null;
        // Output is a SEQUENCE holding one Extension SEQUENCE per stored entry.
        SequenceType X509Extensions = new SequenceType();
        SequenceType extension = null;
        Enumeration keyEnum = CriticalExtensionHash.keys();
        Asn1ObjectIdentifier oid;
        while (keyEnum.hasMoreElements()) {
            extension = new SequenceType();
            // OID
            oid = (Asn1ObjectIdentifier) keyEnum.nextElement();
            extension.addComponent2(oid);
            // Critical
            extension.addComponent2(new Asn1Boolean(true));
            // Extnvalue
            value =
                (byte[]) CriticalExtensionHash.get(oid);
            if (value == null) {
                throw new InternalErrorException("Extension value is null");
            }
            extension.addComponent2(new Asn1OctetString(value));
            X509Extensions.addComponent2(extension);
        }
        // get enumeration of non critical extensions
        extension = null;
        keyEnum = NonCriticalExtensionHash.keys();
        while (keyEnum.hasMoreElements()) {
            extension = new SequenceType();
            // OID
            oid = (Asn1ObjectIdentifier) keyEnum.nextElement();
            extension.addComponent2(oid);
            // Extnvalue
            value =
                (byte[]) NonCriticalExtensionHash.get(oid);
            if (value == null) {
                throw new InternalErrorException("Extension value is null");
            }
            extension.addComponent2(new Asn1OctetString(value));
            X509Extensions.addComponent2(extension);
        }
        // Critical entries come first, then non-critical ones, each in Hashtable enumeration
        // order, so a parse-and-encode round trip may reorder extensions.
        return X509Extensions;
    }

    /**
     * return the X509 final string representation of an X.509 extension block.
     */
    public String toString() {
        StringBuffer ret = new StringBuffer();
        Enumeration extEnum = null;
        V3Extension currExt = null;
        // list the V3Extensions found
        extEnum = listExtensions();
        // Numbering starts at 1 and follows listExtensions' order; e.g. the second listed
        // extension prints as "Extension 2:", its criticality label and name, then the extension
        // object's own toString.
        int extNum = 1;
        while (extEnum.hasMoreElements()) {
            currExt = (V3Extension) extEnum.nextElement();
            ret.append("Extension ");
            ret.append(extNum);
            ret.append(":");
            ret.append("     ");
            // put critical category
            if (currExt.isCritical()) {
                ret.append("critical        ");
            } else {
                ret.append("non critical    ");
            }
            String extName = currExt.getName();
            // A null or whitespace-only name is shown as Unknown Extension.
            if (extName == null || extName.trim().length() == 0) {
                ret.append("Unknown Extension");
            } else {
                ret.append(extName);
            }
            ret.append("\n");
            ret.append(currExt);
            ret.append("\n\n");
            extNum++;
        }
        return ret.toString();
    }

    /**
     * Converts ClassNotFoundException into NoClassDefFoundError so it can be raised from the
     * static initializer.
     */
    static Class LoadClass(String className) {
        Class cls = null;
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnf) {
            throw new NoClassDefFoundError(cnf.getMessage());
        }
    }

    public static void Register(Asn1ObjectIdentifier oid, Class dclass) {
        // Every registration is filed under the V3Extension class together with the OID; Create
        // looks entries up with the same pair.
        registry.register(v3ExtensionClass(), oid, dclass);
    }

    public static V3Extension Create(Asn1ObjectIdentifier oid)
            throws InstantiationException {
        // Any InstantiationException from the registry propagates to the caller; getExtension
        // turns it into an UnknownExtension.
        return (V3Extension) registry.getOrCreate(v3ExtensionClass(), oid,
                                                         false);
    }

    private static Class v3ExtensionClass() {
        // V3Extension.ToString returns V3Extension's own class name, so this loads V3Extension
        // once and caches it; concurrent first calls would each load and store the same Class.
        if (CLASS_V3Extension == null) {
            CLASS_V3Extension = LoadClass(V3Extension.ToString());
        }
        return CLASS_V3Extension;
    }
}
