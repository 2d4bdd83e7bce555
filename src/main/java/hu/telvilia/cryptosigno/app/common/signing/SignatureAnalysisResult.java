/*
 * Holds everything found while analysing one signature: the signer and signing certificates,
 * validation material, references, signed attributes, time stamps and any exceptions raised on the
 * way. The setters are protected, so an analysing subclass or same-package code fills the object,
 * and callers read it through the public getters. Validation material comes in three parallel
 * groups (unprefixed, AA and TSVD) of certificates, CRLs and OCSP responses; the reference lists
 * come in unprefixed and AA pairs. Each list setter checks every element's type before storing and
 * turns null into an empty list. Null time stamp arrays read back as empty arrays, and a few
 * getters derive combined views such as the earliest signature time stamp, a best-effort signing
 * time and one sequence of complementary time stamps.
 */
package hu.telvilia.cryptosigno.app.common.signing;

import hu.telvilia.cryptosigno.api.TimeStampDecodeException;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPResponse_;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampUtils;
import hu.telvilia.cryptosigno.api.a2.xml.objects.CommitmentTypeIndication;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignaturePolicyIdentifier;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignatureProductionPlace;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignerCertifiedRoles;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignerClaimedRoles;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CRLRefType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CertIDType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.OCSPRefType;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.Vector;

import org.apache.commons.logging.Log;

import telvilia.tsa.asn.tsp.TimeStampResp;

public class SignatureAnalysisResult
{

    /**
     * Filled only through addException in arrival order; an element's index here is the number
     * shown in its log prefix and its position in the getExceptions array.
     */
    protected Vector Exceptions = new Vector();

    /**
     * Starts at 1 from the constructor and keeps that value unless setExploredFormatType replaces
     * it.
     */
    protected int ExploredFormatType;
    protected int Type;

    /**
     * getSignerOrSigningCertificate falls back to SigningCertificate only when this one is null.
     */
    protected X509Certificate SignerCertificate;
    protected X509Certificate SigningCertificate;

    /**
     * Every list field below stays null until its setter runs, so a getter called before that
     * returns null rather than an empty list.
     */
    protected ArrayList CertificateList;
    protected ArrayList AACertificateList;
    protected ArrayList TSVDCertificateList;
    protected ArrayList CRLList;
    protected ArrayList AACRLList;
    protected ArrayList TSVDCRLList;

    protected ArrayList OCSPList;
    protected ArrayList AAOCSPList;
    protected ArrayList TSVDOCSPList;

    /**
     * Reference lists hold CertIDType, CRLRefType or OCSPRefType elements, as checked by their
     * setters.
     */
    protected ArrayList CertRefList;
    protected ArrayList AACertRefList;
    protected ArrayList CRLRefList;
    protected ArrayList AACRLRefList;

    protected ArrayList OCSPRefList;
    protected ArrayList AAOCSPRefList;

    protected String SignedText;
    protected String IdAndTarget;
    protected Date SigningTime;

    protected SignatureProductionPlace SignatureProductionPlace;
    protected SignerClaimedRoles SignerClaimedRoles;
    protected SignerCertifiedRoles SignerCertifiedRoles;
    protected SignaturePolicyIdentifier SignaturePolicyIdentifier;
    protected Vector DetachedToBeSignedInfos;
    protected Vector InsideToBeSignedInfos;
    protected CommitmentTypeIndication CommitmentTypeIndication;

    /**
     * Time stamp arrays may stay null; their getters hide that by returning an empty array.
     */
    protected TimeStampResp[] SignatureTimeStamps;

    protected TimeStampResp[] AllDataObjectsTimeStamps;
    protected TimeStampResp[] IndividualDataObjectsTimeStamps;
    protected TimeStampResp[] SigAndRefsTimeStamps;
    protected TimeStampResp[] RefsOnlyTimeStamps;
    protected TimeStampResp[] ArchiveTimeStamps;

    /**
     * Starts as an empty string rather than null, so getSignatureType returns non-null unless
     * setSignatureType stores null.
     */
    protected String SignatureType = new String();

    /**
     * Both maps are stored as given; this class never reads or sorts their contents itself.
     */
    protected SortedMap AllReferencesStringMap;
    protected SortedMap AllReferencesObjectMap;

    protected String SignatureMethod;

    /**
     * Sets only the format type; every list, array and map field except SignatureType and
     * Exceptions stays null until its setter is called.
     */
    public SignatureAnalysisResult()
    {
        ExploredFormatType = 1;
    }
    
    protected void setExploredFormatType(int formattype)
    {
        ExploredFormatType = formattype;
    }

   public int getExploredFormatType()
   {
       return ExploredFormatType;
   }

    protected void setType(int type)
    {
        Type = type;
    }

   public int getType()
   {
       return Type;
   }

    protected void setSignerCertificate(X509Certificate signercertificate)
    {
        SignerCertificate = signercertificate;
    }

   public X509Certificate getSignerCertificate()
   {
       return SignerCertificate;
   }

    protected void setSigningCertificate(X509Certificate signingcertificate)
    {
        SigningCertificate = signingcertificate;
    }

   public X509Certificate getSigningCertificate()
   {
       return SigningCertificate;
   }

   /**
    * Returns null only when both certificates are unset.
    */
   public X509Certificate getSignerOrSigningCertificate()
   {
       if ( SignerCertificate != null )
       {
           return SignerCertificate;
       }
       else
       {
           return SigningCertificate;
       }
   }

    /**
     * Null becomes a new empty list. Otherwise the caller's list is stored by reference after a
     * type check, so later changes the caller makes to it show through getCertificates. For
     * example, [cert, cert, "x"] throws with position 2, and the field keeps its previous value
     * because the assignment comes after the loop.
     */
    protected void setCertificates(ArrayList certificates) throws IllegalArgumentException
    {
        if ( certificates == null )
        {
            CertificateList = new ArrayList();
            return;
        }
        // This pass only checks types; nothing is copied or converted.
        Iterator it = certificates.iterator();
        Object o;
        int i = 0;
        while ( it.hasNext() )
        {
            o = it.next();
            if ( !(o instanceof X509Certificate) )
            {
                throw new IllegalArgumentException("Not a X.509 certificate at position: " + i);
            }
            i++;
        }
        // Reached only after every element passed, so a failed call never leaves a half-checked
        // list in the field.
        CertificateList = certificates;
     }
     
   public ArrayList getCertificates()
   {
       return CertificateList;
   }

    /**
     * Same null and type rules as setCertificates, applied to the AA certificate list.
     */
    protected void setAACertificates(ArrayList certificates) throws IllegalArgumentException
    {
        if ( certificates == null )
        {
            AACertificateList = new ArrayList();
            return;
        }
        Iterator it = certificates.iterator();
        Object o;
        int i = 0;
        while ( it.hasNext() )
        {
            o = it.next();
            if ( !(o instanceof X509Certificate) )
            {
                throw new IllegalArgumentException("Not a X.509 certificate at position: " + i);
            }
            i++;
        }
        AACertificateList = certificates;
     }
     
   public ArrayList getAACertificates()
   {
       return AACertificateList;
   }

    /**
     * Same null and type rules as setCertificates, applied to the TSVD certificate list.
     */
    protected void setTSVDCertificates(ArrayList certificates) throws IllegalArgumentException
    {
        if ( certificates == null )
        {
            TSVDCertificateList = new ArrayList();
            return;
        }
        Iterator it = certificates.iterator();
        Object o;
        int i = 0;
        while ( it.hasNext() )
        {
            o = it.next();
            if ( !(o instanceof X509Certificate) )
            {
                throw new IllegalArgumentException("Not a X.509 certificate at position: " + i);
            }
            i++;
        }
        TSVDCertificateList = certificates;
     }
     
   public ArrayList getTSVDCertificates()
   {
       return TSVDCertificateList;
   }

    /**
     * Each element must be an X509CRL; the first other object aborts with its zero-based position
     * and leaves CRLList unchanged.
     */
    protected void setCRLs(ArrayList crls)  throws IllegalArgumentException
    {
        if ( crls == null )
        {
            CRLList = new ArrayList();
            return;
        }
        Iterator it = crls.iterator();
        Object o;
        int i = 0;
        while ( it.hasNext() )
        {
            o = it.next();
            if ( !(o instanceof X509CRL) )
            {
                throw new IllegalArgumentException("Not a X.509 CRL at position: " + i);
            }
            i++;
        }
        CRLList = crls;
    }


   public ArrayList getCRLs()
   {
       return CRLList;
   }

    /**
     * Same CRL rules as setCRLs, for the AA list.
     */
    protected void setAACRLs(ArrayList crls) throws IllegalArgumentException
    {
        if ( crls == null )
        {
            AACRLList = new ArrayList();
            return;
        }
        Iterator it = crls.iterator();
        Object o;
        int i = 0;
        while ( it.hasNext() )
        {
            o = it.next();
            if ( !(o instanceof X509CRL) )
            {
                throw new IllegalArgumentException("Not a X.509 CRL at position: " + i);
            }
            i++;
        }
        AACRLList = crls;
    }


   public ArrayList getAACRLs()
   {
       return AACRLList;
   }

    /**
     * Same CRL rules as setCRLs, for the TSVD list.
     */
    protected void setTSVDCRLs(ArrayList crls)  throws IllegalArgumentException
    {
        if ( crls == null )
        {
            TSVDCRLList = new ArrayList();
            return;
        }
        Iterator it = crls.iterator();
        Object o;
        int i = 0;
        while ( it.hasNext() )
        {
            o = it.next();
            if ( !(o instanceof X509CRL) )
            {
                throw new IllegalArgumentException("Not a X.509 CRL at position: " + i);
            }
            i++;
        }
        TSVDCRLList = crls;
    }


   public ArrayList getTSVDCRLs()
   {
       return TSVDCRLList;
   }

    /**
     * Each element must be an OCSPResponse_; null becomes an empty list and a wrong type aborts
     * before the field changes.
     */
    protected void setOCSPResponses(ArrayList ocspresponses) throws IllegalArgumentException
    {
        if ( ocspresponses == null )
        {
            OCSPList = new ArrayList();
            return;
        }
        Iterator it = ocspresponses.iterator();
        Object o;
        int i = 0;
        while ( it.hasNext() )
        {
            o = it.next();
            if ( !(o instanceof OCSPResponse_) )
            {
                throw new IllegalArgumentException("Not an OCSP response at position: " + i);
            }
            i++;
        }
        OCSPList = ocspresponses;
    }

    public ArrayList getOCSPResponses()
    {
        return OCSPList;
    }

    /**
     * Same OCSP response rules as setOCSPResponses, for the AA list.
     */
    protected void setAAOCSPResponses(ArrayList ocspresponses) throws IllegalArgumentException
    {
        if ( ocspresponses == null )
        {
            AAOCSPList = new ArrayList();
            return;
        }
        Iterator it = ocspresponses.iterator();
        Object o;
        int i = 0;
        while ( it.hasNext() )
        {
            o = it.next();
            if ( !(o instanceof OCSPResponse_) )
            {
                throw new IllegalArgumentException("Not an OCSP response at position: " + i);
            }
            i++;
        }
        AAOCSPList = ocspresponses;
    }

    public ArrayList getAAOCSPResponses()
    {
        return AAOCSPList;
    }

    /**
     * Same OCSP response rules as setOCSPResponses, for the TSVD list.
     */
    protected void setTSVDOCSPResponses(ArrayList ocspresponses) throws IllegalArgumentException
    {
        if ( ocspresponses == null )
        {
            TSVDOCSPList = new ArrayList();
            return;
        }
        Iterator it = ocspresponses.iterator();
        Object o;
        int i = 0;
        while ( it.hasNext() )
        {
            o = it.next();
            if ( !(o instanceof OCSPResponse_) )
            {
                throw new IllegalArgumentException("Not an OCSP response at position: " + i);
            }
            i++;
        }
        TSVDOCSPList = ocspresponses;
    }

    public ArrayList getTSVDOCSPResponses()
    {
        return TSVDOCSPList;
    }

    /**
     * IllegalArgumentException is unchecked, so these reference setters can throw it without
     * declaring it; elements must be CertIDType.
     */
    protected void setCertRefList(ArrayList certrefs)
    {
        if ( certrefs == null )
        {
            CertRefList = new ArrayList();
            return;
        }
        Iterator it = certrefs.iterator();
        Object o;
        int i = 0;
        while ( it.hasNext() )
        {
            o = it.next();
            if ( !(o instanceof CertIDType) )
            {
                throw new IllegalArgumentException("Not a CertIDType at position: " + i);
            }
            i++;
        }
        CertRefList = certrefs;
    }

    public ArrayList getCertRefList()
    {
        return CertRefList;
    }

    /**
     * Same rules as setCertRefList, for the AA certificate references.
     */
    protected void setAACertRefList(ArrayList certrefs)
    {
        if ( certrefs == null )
        {
            AACertRefList = new ArrayList();
            return;
        }
        Iterator it = certrefs.iterator();
        Object o;
        int i = 0;
        while ( it.hasNext() )
        {
            o = it.next();
            if ( !(o instanceof CertIDType) )
            {
                throw new IllegalArgumentException("Not a CertIDType at position: " + i);
            }
            i++;
        }
        AACertRefList = certrefs;
    }

    public ArrayList getAACertRefList()
    {
        return AACertRefList;
    }

    /**
     * Elements must be CRLRefType; null becomes an empty list.
     */
    protected void setCRLRefList(ArrayList crlrefs)
    {
        if ( crlrefs == null )
        {
            CRLRefList = new ArrayList();
            return;
        }
        Iterator it = crlrefs.iterator();
        Object o;
        int i = 0;
        while ( it.hasNext() )
        {
            o = it.next();
            if ( !(o instanceof CRLRefType) )
            {
                throw new IllegalArgumentException("Not a CRLRefType at position: " + i);
            }
            i++;
        }
        CRLRefList = crlrefs;
    }

    public ArrayList getCRLRefList()
    {
        return CRLRefList;
    }

    /**
     * Same rules as setCRLRefList, for the AA CRL references.
     */
    protected void setAACRLRefList(ArrayList crlrefs)
    {
        if ( crlrefs == null )
        {
            AACRLRefList = new ArrayList();
            return;
        }
        Iterator it = crlrefs.iterator();
        Object o;
        int i = 0;
        while ( it.hasNext() )
        {
            o = it.next();
            if ( !(o instanceof CRLRefType) )
            {
                throw new IllegalArgumentException("Not a CRLRefType at position: " + i);
            }
            i++;
        }
        AACRLRefList = crlrefs;
    }

    public ArrayList getAACRLRefList()
    {
        return AACRLRefList;
    }

    /**
     * Elements must be OCSPRefType; null becomes an empty list.
     */
    protected void setOCSPRefList(ArrayList ocsprefs)
    {
        if ( ocsprefs == null )
        {
            OCSPRefList = new ArrayList();
            return;
        }
        Iterator it = ocsprefs.iterator();
        Object o;
        int i = 0;
        while ( it.hasNext() )
        {
            o = it.next();
            if ( !(o instanceof OCSPRefType) )
            {
                throw new IllegalArgumentException("Not an OCSPRefType at position: " + i);
            }
            i++;
        }
        OCSPRefList = ocsprefs;
    }

    public ArrayList getOCSPRefList()
    {
        return OCSPRefList;
    }

    /**
     * Same rules as setOCSPRefList, for the AA OCSP references.
     */
    protected void setAAOCSPRefList(ArrayList ocsprefs)
    {
        if ( ocsprefs == null )
        {
            AAOCSPRefList = new ArrayList();
            return;
        }
        Iterator it = ocsprefs.iterator();
        Object o;
        int i = 0;
        while ( it.hasNext() )
        {
            o = it.next();
            if ( !(o instanceof OCSPRefType) )
            {
                throw new IllegalArgumentException("Not an OCSPRefType at position: " + i);
            }
            i++;
        }
        AAOCSPRefList = ocsprefs;
    }

    public ArrayList getAAOCSPRefList()
    {
        return AAOCSPRefList;
    }

    protected void setIdAndTarget(String idandtarget)
    {
        IdAndTarget = idandtarget;
    }

    public String getIdAndTarget()
    {
        return IdAndTarget;
    }

    protected void setSignedText(String signedtext)
    {
        SignedText = signedtext;
    }

    public String getSignedText()
    {
        return SignedText;
    }

    protected void setSigningTime(Date signingtime)
    {
        SigningTime = signingtime;
    }

    public Date getSigningTime()
    {
        return SigningTime;
    }

    protected void setSignatureProductionPlace(SignatureProductionPlace signatureproductionplace)
    {
        SignatureProductionPlace = signatureproductionplace;
    }

    public SignatureProductionPlace getSignatureProductionPlace()
    {
        return SignatureProductionPlace;
    }

    protected void setSignerClaimedRoles(SignerClaimedRoles claimedroles)
    {
        SignerClaimedRoles = claimedroles;
    }

    public SignerClaimedRoles getSignerClaimedRoles()
    {
        return SignerClaimedRoles;
    }

    protected void setSignerCertifiedRoles(SignerCertifiedRoles certifiedroles)
    {
        SignerCertifiedRoles = certifiedroles;
    }

    public SignerCertifiedRoles getSignerCertifiedRoles()
    {
        return SignerCertifiedRoles;
    }

  /**
   * Stores the vector as given, with no type check and no null replacement, unlike the list
   * setters.
   */
  protected void setDetachedToBeSignedInfos(Vector detachedtobesignedinfos)
    {
        DetachedToBeSignedInfos = detachedtobesignedinfos;
    }

    public Vector getDetachedToBeSignedInfos()
    {
        return DetachedToBeSignedInfos;
    }

  /**
   * Stores the vector as given, with no type check and no null replacement.
   */
  protected void setInsideToBeSignedInfos(Vector insidetobesignedinfos)
    {
        InsideToBeSignedInfos = insidetobesignedinfos;
    }

    public Vector getInsideToBeSignedInfos()
    {
        return InsideToBeSignedInfos;
    }

    protected void setSignaturePolicyIdentifier(SignaturePolicyIdentifier signaturepolicyidentifier)
    {
        SignaturePolicyIdentifier = signaturepolicyidentifier;
    }

    public SignaturePolicyIdentifier getSignaturePolicyIdentifier()
    {
        return SignaturePolicyIdentifier;
    }

    /**
     * No copy is made and null is accepted; the getter turns null into an empty array.
     */
    protected void setSignatureTimeStamps(TimeStampResp[] signaturetimestamps)
    {
        SignatureTimeStamps = signaturetimestamps;
    }

   /**
    * A null field yields a new empty array on each call, while a set field returns the stored
    * array itself, so changes to its elements reach this object.
    */
   public TimeStampResp[] getSignatureTimeStamps()
   {
       if ( SignatureTimeStamps == null )
       {
           return new TimeStampResp[0];
       }
       else
       {
           return SignatureTimeStamps;
       }
   }

   // Returns the signature time stamp with the earliest stamped time, or null if there is none
   public TimeStampResp getSignatureTimeStamp() throws TimeStampDecodeException
   {
       // The first element is taken without decoding; each later one is compared by decoded
       // stamped time. The comparison is strict, so ties keep the earlier entry. For stamped times
       // 10:00, 09:00, 09:00 the result is the second stamp. A single-element array is returned
       // without any decoding, and any decode failure on a compared stamp propagates as
       // TimeStampDecodeException.
       TimeStampResp signaturetimestamp = null;
       TimeStampResp[] signaturetimestamps = getSignatureTimeStamps();
       for ( int i = 0; i < signaturetimestamps.length; i++ )
       {
            if ( signaturetimestamp == null )
            {
                signaturetimestamp = signaturetimestamps[i];
            }
            else
            {
                if ( TimeStampUtils.GetStampedTime(signaturetimestamps[i]).before((TimeStampUtils.GetStampedTime(signaturetimestamp))) )
                {
                    signaturetimestamp = signaturetimestamps[i];
                }
            }
       }
       return signaturetimestamp;
   }

   /**
    * Null when there is no signature time stamp. Otherwise the earliest stamp is selected and its
    * time decoded, and decode errors reach the caller.
    */
   public java.util.Date getStampedSigningTime() throws TimeStampDecodeException
   {
       java.util.Date stampedsigningtime = null;
       if ( getSignatureTimeStamp() != null )
       {
            stampedsigningtime = TimeStampUtils.GetStampedTime(getSignatureTimeStamp());
       }
       return stampedsigningtime;
   }

   /**
    * Never throws a decode error. A stamp that cannot be decoded is treated like a missing one, so
    * the result falls back to the signing time and is null only when both are absent.
    */
   public java.util.Date getStampedSigningTimeOrSigningTime()
   {
       java.util.Date stampedsigningtimeorsigningtime = null;
       try
       {
           stampedsigningtimeorsigningtime = getStampedSigningTime();
       }
       catch(TimeStampDecodeException ta2e)
       {
       }
       // Null here means either that there was no signature time stamp or that decoding one failed
       // in the try above.
       if ( stampedsigningtimeorsigningtime == null )
       {
           stampedsigningtimeorsigningtime = getSigningTime();
       }
       return stampedsigningtimeorsigningtime;
   }

    /**
     * Stored as given; null is allowed and read back as an empty array.
     */
    protected void setAllDataObjectsTimeStamps(TimeStampResp[] alldataobjectstimestamps)
    {
        AllDataObjectsTimeStamps = alldataobjectstimestamps;
    }

   public TimeStampResp[] getAllDataObjectsTimeStamps()
   {
       if ( AllDataObjectsTimeStamps == null )
       {
           return new TimeStampResp[0];
       }
       else
       {
           return AllDataObjectsTimeStamps;
       }
   }

    /**
     * Stored as given; null is allowed and read back as an empty array.
     */
    protected void setIndividualDataObjectsTimeStamps(TimeStampResp[] individualdataobjectstimestamps)
    {
        IndividualDataObjectsTimeStamps = individualdataobjectstimestamps;
    }

   public TimeStampResp[] getIndividualDataObjectsTimeStamps()
   {
       if ( IndividualDataObjectsTimeStamps == null )
       {
           return new TimeStampResp[0];
       }
       else
       {
           return IndividualDataObjectsTimeStamps;
       }
   }

    /**
     * Stored as given; these stamps are the first group in the complementary list.
     */
    protected void setSigAndRefsTimeStamps(TimeStampResp[] sigandrefstimestamps)
    {
        SigAndRefsTimeStamps = sigandrefstimestamps;
    }

   public TimeStampResp[] getSigAndRefsTimeStamps()
   {
       if ( SigAndRefsTimeStamps == null )
       {
           return new TimeStampResp[0];
       }
       else
       {
           return SigAndRefsTimeStamps;
       }
   }

    /**
     * Stored as given; these stamps come second in the complementary list.
     */
    protected void setRefsOnlyTimeStamps(TimeStampResp[] refsonlytimestamps)
    {
        RefsOnlyTimeStamps = refsonlytimestamps;
    }

   public TimeStampResp[] getRefsOnlyTimeStamps()
   {
       if ( RefsOnlyTimeStamps == null )
       {
           return new TimeStampResp[0];
       }
       else
       {
           return RefsOnlyTimeStamps;
       }
   }

    /**
     * Stored as given; these stamps come last in the complementary list.
     */
    protected void setArchiveTimeStamps(TimeStampResp[] archivetimestamps)
    {
        ArchiveTimeStamps = archivetimestamps;
    }

   public TimeStampResp[] getArchiveTimeStamps()
   {
       if ( ArchiveTimeStamps == null )
       {
           return new TimeStampResp[0];
       }
       else
       {
           return ArchiveTimeStamps;
       }
   }

   /**
    * Builds a new list on each call by appending SigAndRefs, then RefsOnly, then Archive stamps,
    * keeping each array's order. Signature, all-data-objects and individual-data-objects stamps
    * are not included. With 1, 0 and 2 stamps the list has 3 entries: the SigAndRefs one first,
    * then the two archive ones. Null arrays add nothing because their getters return empty arrays.
    */
   public List getComplementaryTimeStampsInList()
   {
       ArrayList list = new ArrayList();
       TimeStampResp[] timestamps = null;

       timestamps = getSigAndRefsTimeStamps();
       int n = timestamps.length;
       int i;
       for ( i = 0; i < n; i++ )
       {
           list.add(timestamps[i]);
       }

       timestamps = getRefsOnlyTimeStamps();
       n = timestamps.length;
       for ( i = 0; i < n; i++ )
       {
           list.add(timestamps[i]);
       }

       timestamps = getArchiveTimeStamps();
       n = timestamps.length;
       for ( i = 0; i < n; i++ )
       {
           list.add(timestamps[i]);
       }

       return list;
   }

   public TimeStampResp[] getComplementaryTimeStamps()
   {
       List list = getComplementaryTimeStampsInList();
       // The target array already has the list's size, so toArray fills it and returns that same
       // array instead of allocating another.
       TimeStampResp[] alltimestamps = new TimeStampResp[list.size()];
       return (TimeStampResp[]) list.toArray(alltimestamps);
   }

    protected void setCommitmentTypeIndication(CommitmentTypeIndication commitmenttypeindication)
    {
        CommitmentTypeIndication = commitmenttypeindication;
    }

    public CommitmentTypeIndication getCommitmentTypeIndication()
    {
        return CommitmentTypeIndication;
    }

    /**
     * The log prefix uses the size before adding, which equals the index this exception gets in
     * getExceptions. With two already stored, the message reads "[2] info". The exception is
     * recorded even when logger is null, and then nothing is logged.
     */
    protected void addException(String info, Exception exception, Log logger)
    {
        if ( logger != null )
        {
            StringBuffer sb = new StringBuffer();
            sb.append("[");
            sb.append(Exceptions.size());
            sb.append("] ");
            sb.append(info);
            // The StringBuffer is passed as the message object; Log implementations turn it into
            // text themselves.
            logger.debug(sb, exception);
        }
        Exceptions.addElement(exception);
    }

    /**
     * Copies into a new array of the current size, so callers can change the returned array
     * without affecting the stored vector; order matches the order of addException calls.
     */
    public Exception[] getExceptions()
    {
        int n = Exceptions.size();
        Exception[] exceptions = new Exception[n];
        for ( int i = 0; i < n; i++ )
        {
            exceptions[i] = (Exception) Exceptions.elementAt(i);
        }
        return exceptions;
    }

    /**
     * Stored by reference with no check; null is kept as null.
     */
    protected void setAllReferencesStringMap(SortedMap allreferencesmap)
    {
        AllReferencesStringMap = allreferencesmap;
    }

    public SortedMap getAllReferencesStringMap()
    {
        return AllReferencesStringMap;
    }

    protected void setAllReferencesObjectMap(SortedMap allreferencesmap)
    {
        AllReferencesObjectMap = allreferencesmap;
    }

    public SortedMap getAllReferencesObjectMap()
    {
        return AllReferencesObjectMap;
    }

    
    /**
     * Replaces the initial empty string, and null is accepted.
     */
    protected void setSignatureType(String signaturetype)
    {
        SignatureType = signaturetype;
    }

    public String getSignatureType()
    {
        return SignatureType;
    }
    
    
    /**
     * Stored as given, with no check on the method string; it stays null until set.
     */
    protected void setSignatureMethod(String signaturemethod)
    {
        SignatureMethod = signaturemethod;
    }

    public String getSignatureMethod()
    {
        return SignatureMethod;
    }

}
