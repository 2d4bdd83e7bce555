package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.TimeStampDecodeException;
import hu.telvilia.cryptosigno.api.TimeStampRequestException;
import hu.telvilia.cryptosigno.api.TimeStampVerifyException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampUtils;
import hu.telvilia.cryptosigno.api.a2.xas.XASSignature;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignature;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.api.a2.xml.objects.AnyElement;
import hu.telvilia.cryptosigno.api.a2.xml.objects.CommitmentTypeIndication;
import hu.telvilia.cryptosigno.api.a2.xml.objects.DataObjectFormat;
import hu.telvilia.cryptosigno.api.a2.xml.objects.DetachedToBeSignedInfo;
import hu.telvilia.cryptosigno.api.a2.xml.objects.InsideToBeSignedInfo;
import hu.telvilia.cryptosigno.api.a2.xml.objects.Transforms;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CommitmentTypeIndicationType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.DataObjectFormatType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.SignaturePolicyIdentifierType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.TimeStampType;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;
import javax.xml.transform.TransformerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.utils.URI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import telvilia.tsa.asn.tsp.TimeStampResp;

class A2XMLSignature extends XMLSignature
{
    /**
     * Common logger instance. Name of the logger is "hu.telvilia.cryptosigno.api.a2.A2XMLSignature"
     */
    protected static Log log = LogFactory.getLog("hu.telvilia.cryptosigno.api.a2.A2XMLSignature");
    private VerificationReport certificateSource;
    private String c14nAlgorithmURI = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
    private Element signatureElement;
    private XASSignature xasSignature;
    private ArrayList timeStamps;
    private ArrayList acIssuerPkcs;
    private Date signingTime;
    private A2XMLSignatureFactory context;
    private Element signedDataObjectProperties;

    private boolean checkFormatThreeProfile() throws XMLSecurityException, TransformerException, ApiXMLException
    {
        boolean ok = true;
        XMLVerifyContext vc = getVerifyContext();
        getOwnerDocument();
        boolean formatOk = true;
        StringBuffer errbuf = new StringBuffer();
        String baseuri = xasSignature.getBaseURI();
        /* Format check of the 3rd profile, if it was requested or explored. */
        boolean needToCheck = false;
        if (vc.getFormatType() == 3 || certificateSource.getExploredFormatType() == 3)
        {
            needToCheck = true;
            // 4.1.1
            Element signedInfoElem = XMLUtils.GetChildElementOf(xasSignature.getElement(), "http://www.w3.org/2000/09/xmldsig#", "SignedInfo", 0);
            Element canonMElement = XMLUtils.GetChildElementOf(signedInfoElem, "http://www.w3.org/2000/09/xmldsig#", "CanonicalizationMethod", 0);
            String canonMAlgo = canonMElement.getAttributeNS(null, "Algorithm");
            if (!"http://www.w3.org/TR/2001/REC-xml-c14n-20010315".equals(canonMAlgo))
            {
                errbuf.setLength(0);
                errbuf.append("4.1.1 Invalid CanonicalizationMethod algorithm: ");
                errbuf.append(canonMAlgo);
                errbuf.append(" (should be ");
                errbuf.append("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
                errbuf.append(")");
                certificateSource.appendFormatError("checkMMMFormat_AtVerify_1", 1, errbuf, log);
                formatOk = false;
            }
            // 4.1.2
            canonMElement = XMLUtils.GetChildElementOf(signedInfoElem, "http://www.w3.org/2000/09/xmldsig#", "SignatureMethod", 0);
            canonMAlgo = canonMElement.getAttributeNS(null, "Algorithm");
            if (!"http://www.w3.org/2000/09/xmldsig#rsa-sha1".equals(canonMAlgo) && !"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256".equals(canonMAlgo))
            {
                errbuf.setLength(0);
                errbuf.append("4.1.2 Invalid SignatureMethod algorithm: ");
                errbuf.append(canonMAlgo);
                errbuf.append(" (should be ");
                errbuf.append("http://www.w3.org/2000/09/xmldsig#rsa-sha1");
                errbuf.append(" or ");
                errbuf.append("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
                errbuf.append(")");
                certificateSource.appendFormatError("checkMMMFormat_AtVerify_1", 2, errbuf, log);
                formatOk = false;
            }
            // 4.1.3
            SignedInfo si = xasSignature.getSignedInfo();
            int l = si.getLength();
            /* Kelljen minden hivatkozáshoz azonosítónak lennie! */
            for (int i = 0; i < l; i++)
            {
                if (Util.Empty(si.item(i).getId()))
                {
                    errbuf.setLength(0);
                    errbuf.append("4.1.3 Reference with no Id at position ");
                    errbuf.append(i + 1);
                    certificateSource.appendFormatError("checkMMMFormat_AtVerify_1", 4, errbuf, log);
                    formatOk = false;
                }
            }
            /* Az Uri egy #Id is lehet, vagy a fájlrendszer példánya helyi ill. távoli, az utóbbi '#' nélkül! */
            for (int i = 0; i < l; i++)
            {
                String uri = si.item(i).getURI();
                String uriup = uri.toUpperCase();
                if (uriup.startsWith("FILE:") == true || uriup.startsWith("HTTP:") == true || uriup.startsWith("HTTPS:") == true)
                {
                    /* Nem lehet benne # érték */
                    if (uriup.indexOf("#") > -1)
                    {
                        errbuf.setLength(0);
                        errbuf.append("4.1.3 Invalid Reference ('#'): ");
                        errbuf.append(uri);
                        certificateSource.appendFormatError("checkMMMFormat_AtVerify_1", 5, errbuf, log);
                        formatOk = false;
                    }
                }
                else if (uriup.startsWith("#") == true || uriup.equals("") == true)
                {
                    // nothing
                }
                else
                {
                    errbuf.setLength(0);
                    errbuf.append("4.1.3 Invalid Reference: ");
                    errbuf.append(uri);
                    certificateSource.appendFormatError("checkMMMFormat_AtVerify_1", 6, errbuf, log);
                    formatOk = false;
                }
            }
            // 4.1.3.1
            for (int i = 0; i < l; i++)
            {
                org.apache.xml.security.transforms.Transforms transforms = si.item(i).getTransforms();
                int tl = 0;
                if (transforms != null)
                {
                    tl = transforms.getLength();
                }
                for (int j = 0; j < tl; j++)
                {
                    String transformuri = transforms.item(j).getURI();
                    if (!"http://www.w3.org/TR/2001/REC-xml-c14n-20010315".equals(transformuri) && !"http://www.w3.org/2000/09/xmldsig#base64".equals(transformuri) && !"http://www.w3.org/2000/09/xmldsig#enveloped-signature".equals(transformuri))
                    {
                        errbuf.setLength(0);
                        errbuf.append("4.1.3.1 Invalid transform in Reference: ");
                        errbuf.append(transformuri);
                        certificateSource.appendFormatError("checkMMMFormat_AtVerify_1", 7, errbuf, log);
                        formatOk = false;
                    }
                }
            }
            /* SignaturePolicyIdentifier transforms */
            Element qpelem = XMLUtils.SelectObjectWithQualifyingProperties(xasSignature.getElement());
            if (qpelem != null)
            {
                Element sielem = XMLUtils.SelectSignaturePolicyIdentifierFromObject(qpelem);
                if (sielem != null)
                {
                    SignaturePolicyIdentifierType ispec = new SignaturePolicyIdentifierType(sielem, baseuri);
                    Transforms trs = ispec.getSignaturePolicyIdentifier().getTransforms();
                    int tl = 0;
                    if (trs != null)
                    {
                        tl = trs.size();
                    }
                    for (int i = 0; i < tl; i++)
                    {
                        String transformuri = (String)trs.elementAt(i);
                        if (!"http://www.w3.org/TR/2001/REC-xml-c14n-20010315".equals(transformuri) && !"http://www.w3.org/2000/09/xmldsig#base64".equals(transformuri))
                        {
                            errbuf.setLength(0);
                            errbuf.append("4.1.3.1 Invalid transform in SignaturePolicyIdentifier: ");
                            errbuf.append(transformuri);
                            certificateSource.appendFormatError("checkMMMFormat_AtVerify_1", 8, errbuf, log);
                            formatOk = false;
                        }
                    }
                }
            }
        }
        if (needToCheck && !formatOk)
        {
            certificateSource.setIndex(1);
            /* Ha mégis ETSI, akkor az a másik indexre a hibás. */
            int etsicnt = XMLUtils.AllChildCountWithNamespace(xasSignature.getElement(), "http://uri.etsi.org/01903/v1.3.2#");
            if (etsicnt > 0)
            {
                certificateSource.setIndex(2);
            }
            /* Hibás, ha a bemenetkor kértük is az ellenőrzést */
            if (vc.getFormatType() == 3)
            {
                certificateSource.setStatus("INVALID");
                ok = false;
            }
        }
        return ok;
    }

    private boolean parseSignedInfo() throws XMLSecurityException, TransformerException, ApiXMLException, URISyntaxException, URI.MalformedURIException, MalformedURLException, IOException
    {
        boolean ok = true;
        XMLVerifyContext vc = getVerifyContext();
        Document doc = getOwnerDocument();
        StringBuffer errbuf = new StringBuffer();
        String baseuri = xasSignature.getBaseURI();
        /* Format check of the 1st profile, if it was requested or explored. */
        boolean needToCheck = false;
        if (vc.getFormatType() == 0 || certificateSource.getExploredFormatType() == 0)
        {
            needToCheck = true;
        }
        /* Referenciák feltárása */
        SignedInfo si = xasSignature.getSignedInfo();
        DetachedToBeSignedInfo signedata = null;
        /* Az adat assoc tábla: <Reference @Id, DataObjectFormat> */
        TreeMap formathash = new TreeMap();
        if (signedDataObjectProperties != null)
        {
            int l = XMLUtils.ChildCountOf(signedDataObjectProperties, getC14nAlgorithmUri(), "DataObjectFormat");
            for (int i = 0; i < l; i++)
            {
                Element child = XMLUtils.GetChildElementOf(signedDataObjectProperties, getC14nAlgorithmUri(), "DataObjectFormat", i);
                DataObjectFormatType dotype = new DataObjectFormatType(child, baseuri);
                DataObjectFormat data = dotype.getDataObjectFormat();
                String refid = dotype.getObjectReference();
                formathash.put(Util.Substr(refid, 2), data);
            }
        }
        /* CommitmentTypeIndication objektumok a Reference.Id-val összerendelve */
        TreeMap cIndicationHash = new TreeMap();
        if (signedDataObjectProperties != null)
        {
            int l = XMLUtils.ChildCountOf(signedDataObjectProperties, getC14nAlgorithmUri(), "CommitmentTypeIndication");
            for (int i = 0; i < l; i++)
            {
                Element child = XMLUtils.GetChildElementOf(signedDataObjectProperties, getC14nAlgorithmUri(), "CommitmentTypeIndication", i);
                CommitmentTypeIndicationType citype = new CommitmentTypeIndicationType(child, baseuri);
                /* Ha van alap tartalma, akkor a SignedProperties szinten kell eltárolni */
                if (citype.getCommitmentTypeIndication() != null)
                {
                    certificateSource.setCommitmentType(citype.getCommitmentTypeIndication());
                }
                else
                { /* Ha nincs, akkor a hivatkozott objektumokhoz rendeljük */
                    Vector ctypes = citype.getCommitmentTypeIndications();
                    Vector oreferences = citype.getObjectReferences();
                    int s = ctypes.size();
                    for (int j = 0; j < s; j++)
                    {
                        String objectreference = (String)oreferences.elementAt(j);
                        CommitmentTypeIndication ct = (CommitmentTypeIndication)ctypes.elementAt(j);
                        cIndicationHash.put(Util.Substr(objectreference, 2), ct);
                    }
                }
            }
        }
        /* Detached and embedded signed data, Reference Id -> URI, Reference Id -> referenced object */
        Vector sd_buffer_only = new Vector();
        Vector sd_buffer_only2 = new Vector();
        SortedMap sd_buffer = new TreeMap();
        SortedMap sd_id_map = new TreeMap();
        /* Ciklus a referenciákon. */
        int l = si.getLength();
        for (int i = 0; i < l; i++)
        {
            Object refvalue = null;
            Reference x = si.item(i);
            String refuri = x.getURI().toUpperCase();
            String refuri2 = x.getURI();
            String refid = x.getId();
            String digestalgo = x.getMessageDigestAlgorithm().getAlgorithmURI();
            /* Relative path upwards is also a detached reference */
            boolean backward = false;
            if (refuri.startsWith("..") == true)
            {
                backward = true;
            }
            if (refuri.startsWith("FILE:") == true || refuri.startsWith("HTTP:") == true || refuri.startsWith("HTTPS:") == true || backward == true)
            {
                String path = null;
                boolean isfullpath = true;
                String suri = refuri2;
                if (refuri.startsWith("FILE:") == true)
                {
                    path = Util.ToAccent(Util.Replace(Util.RemoveFileSchemeFromURI2(suri).toString(), "%20", " "));
                    File f = new File(path);
                    isfullpath = f.isAbsolute();
                    suri = f.toURL().toString();
                    if (!isfullpath)
                    {
                        suri = "file:" + path;
                    }
                    errbuf.setLength(0);
                    errbuf.append(" Found reference to file: ");
                    errbuf.append(path);
                    errbuf.append(", isfullpath=" + isfullpath);
                    errbuf.append(", refuri=" + suri);
                    certificateSource.logMessage("parseSignedInfo_AtVerify", 1, errbuf, log);
                }
                /* Transform-ok */
                Transforms trs = new Transforms();
                org.apache.xml.security.transforms.Transforms transforms = x.getTransforms();
                int tl = 0;
                if (transforms != null)
                {
                    tl = transforms.getLength();
                }
                for (int j = 0; j < tl; j++)
                {
                    trs.addTransform(transforms.item(j).getURI());
                }
                /* Szignaturakellék */
                signedata = new DetachedToBeSignedInfo(this, suri, isfullpath, trs, digestalgo, refid);
                /* Esetleges, hozzá tartozó DataObjectFormat. */
                DataObjectFormat format = (DataObjectFormat)formathash.get(refid);
                signedata.setDataObjectFormat(format);
                /* Esetleges, hozzá tartozó commitment type */
                signedata.setCommitmentTypeIndication((CommitmentTypeIndication)cIndicationHash.get(refid));
                sd_buffer_only.addElement(signedata);
                refvalue = signedata;
            }
            else if (x.typeIsReferenceToObject() == false)
            {
                /* Csak a base64 Transform-mal beágyazott adatot vesszük fel. */
                boolean need = false;
                org.apache.xml.security.transforms.Transforms refexs = x.getTransforms();
                int tl = 0;
                if (refexs != null)
                {
                    tl = refexs.getLength();
                }
                for (int j = 0; j < tl; j++)
                {
                    String encuri = refexs.item(j).getURI();
                    if (encuri.equals("http://www.w3.org/2000/09/xmldsig#base64") == true)
                    { // Belül van a fájl
                        need = true;
                        break;
                    }
                }
                if (need)
                {
                    byte[] fdata = x.getContentsAfterTransformation().getBytes();
                    DataObjectFormat format = (DataObjectFormat)formathash.get(refid);
                    String mimetype = null;
                    try
                    {
                        mimetype = format.getMimeType();
                    }
                    catch (NullPointerException brr)
                    {
                        mimetype = null;
                    }
                    InsideToBeSignedInfo infile = new InsideToBeSignedInfo(fdata, mimetype, refid, digestalgo);
                    /* Esetleges, hozzá tartozó DataObjectFormat. */
                    infile.setDataObjectFormat(format);
                    /* Esetleges, hozzá tartozó commitment type */
                    infile.setCommitmentTypeIndication((CommitmentTypeIndication)cIndicationHash.get(refid));
                    try
                    {
                        infile.setFileName(infile.getDataObjectFormat().getDescription());
                    }
                    catch (NullPointerException brr)
                    {   // nem baj
                    }
                    sd_buffer_only2.addElement(infile);
                    refvalue = infile;
                }
            }
            else
            {
                /* Hivatkozás Object elemre */
                int zl = xasSignature.getObjectLength();
                ObjectContainer oc = null;
                /* Ha nincs egyezés, az utolsó Object marad kiválasztva. */
                for (int j = 0; j < zl; j++)
                {
                    oc = xasSignature.getObjectItem(j);
                    if (refuri2.equals("#" + oc.getId()))
                    {
                        break;
                    }
                }
                if (oc != null && oc.getEncoding().equals("http://www.w3.org/2000/09/xmldsig#base64"))
                {
                    byte[] fdata = x.getContentsAfterTransformation().getBytes();
                    InsideToBeSignedInfo infile = new InsideToBeSignedInfo(fdata, oc.getMimeType(), refid, digestalgo);
                    /* Esetleges, hozzá tartozó DataObjectFormat. */
                    DataObjectFormat format = (DataObjectFormat)formathash.get(refid);
                    infile.setDataObjectFormat(format);
                    /* Esetleges, hozzá tartozó commitment type */
                    infile.setCommitmentTypeIndication((CommitmentTypeIndication)cIndicationHash.get(refid));
                    try
                    {
                        infile.setFileName(infile.getDataObjectFormat().getDescription());
                    }
                    catch (NullPointerException brr)
                    {   // nem baj
                    }
                    sd_buffer_only2.addElement(infile);
                    refvalue = infile;
                }
            }
            /* Nem fájl és nem ismert objektum... Lehet, hogy egy SignedProperties vagy más elem referencia. */
            if (refvalue == null && x.getURI().startsWith("#") == true)
            {
                Object refobject = XMLUtils.GetElementById(doc, Util.Substr(x.getURI(), 2));
                if (refobject != null && refobject instanceof Element)
                {
                    Element refobjectelem = (Element)refobject;
                    if (getC14nAlgorithmUri().equals(refobjectelem.getNamespaceURI()) && "SignedProperties".equals(refobjectelem.getLocalName()))
                    {
                        refvalue = refobjectelem;
                    }
                    /* Ha nem a SignedProperties elem, akkor általános elemként adjuk tovább. */
                    if (refvalue == null)
                    { /* Buta objektum, nem derítjük ki, hogy mi van benne. */
                        AnyElement audata = new AnyElement(refobjectelem);
                        Transforms trs = new Transforms();
                        org.apache.xml.security.transforms.Transforms transforms = x.getTransforms();
                        int tl = 0;
                        if (transforms != null)
                        {
                            tl = transforms.getLength();
                        }
                        for (int j = 0; j < tl; j++)
                        {
                            trs.addTransform(transforms.item(j).getURI());
                        }
                        audata.setTransforms(trs);
                        DataObjectFormat format = (DataObjectFormat)formathash.get(refid);
                        audata.setDataObjectFormat(format);
                        audata.setCommitmentTypeIndication((CommitmentTypeIndication)cIndicationHash.get(refid));
                        refvalue = audata;
                    }
                }
            }
            sd_buffer.put(new String(x.getId()), new String(x.getURI()));
            sd_id_map.put(new String(x.getId()), refvalue);
        }
        /* Érték beállítása */
        certificateSource.setErrors(sd_buffer_only);
        certificateSource.setWarnings(sd_buffer_only2);
        certificateSource.setDigestMap(sd_buffer);
        certificateSource.setIdMap(sd_id_map);
        /* Formátum ellenőrzése */
        if (needToCheck && !ok)
        {
            certificateSource.setIndex(1);
            /* Ha mégis ETSI, akkor az a másik indexre a hibás. */
            int etsicnt = XMLUtils.AllChildCountWithNamespace(xasSignature.getElement(), "http://uri.etsi.org/01903/v1.3.2#");
            if (etsicnt > 0)
            {
                certificateSource.setIndex(2);
            }
            /* Hibás, ha a bemenetkor kértük is az ellenőrzést */
            if (vc.getFormatType() == 0)
            {
                certificateSource.setStatus("INVALID");
                ok = false;
            }
        }
        return ok;
    }

    private void parseTimeStampProperties() throws ApiXMLException, BadApiUsageException, IOException, TimeStampRequestException, TimeStampDecodeException, TimeStampVerifyException
    {
        getOwnerDocument();
        String baseURI = xasSignature.getBaseURI();
        StringBuffer ebuffer = new StringBuffer();
        /* nincs aláírás-kellék elem! */
        if (signedDataObjectProperties == null)
        {
            return;
        }
        /* AllDataObjectsTimeStamp elemek; több is lehet belőlük. */
        String AllDataObjectsTimeStampElementName = "AllDataObjectsTimeStamp";
        int l = XMLUtils.ChildCountOf(signedDataObjectProperties, getC14nAlgorithmUri(), AllDataObjectsTimeStampElementName);
        Element elem = null;
        if (l > 0)
        {
            ebuffer.setLength(0);
            ebuffer.append("Found ");
            ebuffer.append(l);
            ebuffer.append(" AllDataObjectsTimeStamp(s).");
            certificateSource.logMessage("parseSignedDataObjectProperties_AtVerify", 1, ebuffer, log);
            TimeStampResp[] resps = new TimeStampResp[l];
            int ti;
            for (ti = 0; ti < l; ti++)
            {
                elem = XMLUtils.GetChildElementOf(signedDataObjectProperties, getC14nAlgorithmUri(), "AllDataObjectsTimeStamp", ti);
                TimeStampType tst = new TimeStampType(elem, baseURI);
                TimeStampResp resp = TimeStampUtils.CreateTimeStampFrom(tst.getTimeStampBytes());
                resps[ti] = resp;
                timeStamps.add(tst);
            }
            certificateSource.setTimeStampResponses(resps);
        }
        /* IndividualDataObjectsTimeStamp */
        String IndividualDataObjectsTimeStampElementName = "IndividualDataObjectsTimeStamp";
        l = XMLUtils.ChildCountOf(signedDataObjectProperties, getC14nAlgorithmUri(), IndividualDataObjectsTimeStampElementName);
        if (l > 0)
        {
            ebuffer.setLength(0);
            ebuffer.append("Found ");
            ebuffer.append(l);
            ebuffer.append(" IndividualDataObjectsTimeStamp(s).");
            certificateSource.logMessage("parseSignedDataObjectProperties_AtVerify", 2, ebuffer, log);
            TimeStampResp[] resps = new TimeStampResp[l];
            int ti;
            for (ti = 0; ti < l; ti++)
            {
                elem = XMLUtils.GetChildElementOf(signedDataObjectProperties, getC14nAlgorithmUri(), "IndividualDataObjectsTimeStamp", ti);
                TimeStampType tst = new TimeStampType(elem, baseURI);
                TimeStampResp resp = TimeStampUtils.CreateTimeStampFrom(tst.getTimeStampBytes());
                resps[ti] = resp;
                timeStamps.add(tst);
            }
            certificateSource.setTimeStampTokens(resps);
        }
    }

}
