/*
 * Models a XAdES time-stamp property element, with its Include references, an optional
 * canonicalization algorithm and the encapsulated token. An instance is either built from values
 * and written with createElement, or read from a DOM element by the parsing constructor. Under the
 * explicit mechanism the data to time-stamp comes from each IncludeType's referenced bytes. Under
 * the implicit mechanism the enclosing ds:Signature is found from the parsed element, and parts
 * chosen by the element's local name are canonicalized and fed in order into one digester stream
 * to give a MessageImprint. The implicit path needs an instance created by parsing, because
 * getBaseURI throws otherwise. setTimeStampBytes and setIdOfEncapsulatedTimeStamp need TheElement,
 * which parsing or createElement sets.
 */
package hu.telvilia.cryptosigno.api.a2.xml.xades;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampUtils;
import hu.telvilia.cryptosigno.api.a2.xas.A2XMLResolverReference;
import hu.telvilia.cryptosigno.api.a2.xas.XASSignature;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureFactory;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.ReferenceResolver;
import hu.telvilia.cryptosigno.api.a2.xml.objects.Digester;
import hu.telvilia.cryptosigno.api.a2.xml.objects.DigesterOutputStream;
import hu.telvilia.cryptosigno.api.a2.xml.objects.MessageImprint;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Base64;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * TimeStampType JAVA class.
 *<pre>
&lt;complexType name="TimeStampType">
  &lt;sequence>
    &lt;element name="Include" type="{http://uri.etsi.org/01903/v1.3.2#}IncludeType" maxOccurs="unbounded" minOccurs="0"/>
    &lt;element ref="{http://www.w3.org/2000/09/xmldsig#}CanonicalizationMethod" minOccurs="0"/>
    &lt;element name="EncapsulatedTimeStamp" type="{http://uri.etsi.org/01903/v1.3.2#}EncapsulatedPKIDataType"/>
  &lt;/sequence>
&lt;/complexType>
 *</pre>
 */
public class TimeStampType extends XMLType
{
	
	/**
	 * Vector of IncludeType objects. The Vector constructors keep the caller's instance itself, so
	 * later changes to it show here. Its entries are written out and digested only under the
	 * explicit mechanism.
	 */
	protected java.util.Vector IncludeTypes; // of IncludeType
	/**
	 * The value constructors set it only through CheckCanonicalizationMethodURI. The parsing
	 * constructor stores the Algorithm attribute as read, and applySettingsFromSignatureContext
	 * overwrites it.
	 */
	protected String CanonicalizationMethod; //null means unset
	/**
	 * Raw time-stamp bytes as given or as decoded from EncapsulatedTimeStamp. setTimeStampBytes
	 * stores its argument here even when only the token part is written to the DOM.
	 */
	protected byte[] TimeStampBytes;
	
	/**
	 * Local name of the element, such as SignatureTimeStamp or ArchiveTimeStamp. It decides
	 * between the explicit and implicit mechanism and which parts the implicit digest covers.
	 */
	protected String BaseLocalName;
	public void setBaseLocalName(String local) {BaseLocalName=local;}
	protected String VerificationInfo;
	public void setVerificationInfo(String info) {VerificationInfo=info;}
	/**
	 * Never returns null: an unset value reads as an empty string.
	 */
	public String getVerificationInfo() {if(VerificationInfo==null) return ""; return VerificationInfo;}
	
	public TimeStampType(IncludeType includetype,byte[] timestampbytes) throws NullPointerException
	{
		this(includetype,null,timestampbytes);
	}
	/**
	 * Both null checks run before any field is set. The canonicalization URI is passed through the
	 * factory check only when one is given.
	 */
	public TimeStampType(IncludeType includetype,String addedcanonicalizationmethod,byte[] timestampbytes) throws NullPointerException
	{
		if(includetype==null) throw new NullPointerException("null includetype");
		if(timestampbytes==null) throw new NullPointerException("null timestampbytes");
		IncludeTypes=new java.util.Vector();
		IncludeTypes.addElement(includetype);
		if(addedcanonicalizationmethod!=null) CanonicalizationMethod=XMLSignatureFactory.CheckCanonicalizationMethodURI(addedcanonicalizationmethod);
		TimeStampBytes=timestampbytes;
	}
	public TimeStampType(java.util.Vector includetypes,byte[] timestampbytes) throws NullPointerException
	{
		this(includetypes,null,timestampbytes);
	}
	/**
	 * The Vector is kept as given and its entries are not checked here. They are cast to
	 * IncludeType only when createElement or the digest methods use them.
	 */
	public TimeStampType(java.util.Vector includetypes,String addedcanonicalizationmethod,byte[] timestampbytes) throws NullPointerException
	{
		if(includetypes==null) throw new NullPointerException("null includetypes");
		if(timestampbytes==null) throw new NullPointerException("null timestampbytes");
		IncludeTypes=includetypes;
		if(addedcanonicalizationmethod!=null) CanonicalizationMethod=XMLSignatureFactory.CheckCanonicalizationMethodURI(addedcanonicalizationmethod);
		TimeStampBytes=timestampbytes;
	}
	
	public java.util.Vector getIncludeTypes() {return IncludeTypes;}
	public String getCanonicalizationMethod() {return CanonicalizationMethod;} //null means unset
	public byte[] getTimeStampBytes() {return TimeStampBytes;}
	
	/**
	 * READ constructor.
	 * @param element to offer children to walk on
	 * @param signatureuri base URI, also passed to the parsed Include and EncapsulatedTimeStamp children
	 * @throws ApiXMLException
	 */
	public TimeStampType(Element element,String signatureuri) throws ApiXMLException
	{
		// Stored first. getBaseURI returns it, and the implicit digest uses it as the document
		// base URI for the XASSignature.
		BaseURI=signatureuri;
		// The Include and EncapsulatedTimeStamp children are looked up in the namespace returned
		// here. CanonicalizationMethod is looked up in the XML-DSig namespace instead.
		String namespacename=checkXAdESNamespace(element);
		try
		{
			// Results are gathered in locals and copied to the fields only after every child has
			// been parsed.
			Vector includetypes=new Vector();
			String canonicalizmethod=null;
			byte[] timestampbytes=null;
			
			setBaseLocalName(element.getLocalName());
			
			{
				// Every Include child, in document order, becomes an IncludeType. With no Include
				// children the Vector stays empty.
				int childcnt=XMLUtils.ChildCountOf(element,namespacename,"Include");
				for(int a=0;a<childcnt;a++)
				{
					Element include=XMLUtils.GetChildElementOf(element,namespacename,"Include",a);
					includetypes.addElement(new IncludeType(include,signatureuri));
				}
			}
			{
				Element e=XMLUtils.GetChildElementOf(element,"http://www.w3.org/2000/09/xmldsig#","CanonicalizationMethod",0);
				// Only the first ds:CanonicalizationMethod child is read. Without one, the method
				// stays null.
				if(e!=null) canonicalizmethod=e.getAttributeNS(null,"Algorithm");
			}
			{
				Element e=XMLUtils.GetChildElementOf(element,namespacename,"EncapsulatedTimeStamp",0);
				// The decoded token bytes come from EncapsulatedPKIDataType, which is given the
				// same base URI. Any exception other than ApiXMLException is wrapped by the catch
				// below.
				timestampbytes=(new EncapsulatedPKIDataType(e,signatureuri)).getTimeStampBytes();
			}
			IncludeTypes=includetypes;
			CanonicalizationMethod=canonicalizmethod;
			TimeStampBytes=timestampbytes;
		}
		catch(ApiXMLException x) {throw x;}
		catch(Exception x) {throw new ApiXMLException("Unable to parse TimeStampType element",x);}
		// State 1 marks an instance created by parsing. getBaseURI accepts no other state, and
		// through it neither does the implicit digest.
		TheState=1;
		TheElement=element;
	}
	
	/**
	 * Falls back to TimeStamp when setBaseLocalName was never called. A value-built instance is
	 * then implicit under any XAdES version other than 122.
	 */
	public String getBaseLocalName() {if(BaseLocalName==null) return "TimeStamp"; else return BaseLocalName;}
	
	/**
	 * Create element into the given document, according to set contents.
	 * @param doc document to extend
	 * @return new element
	 * @throws ApiXMLException if the element cannot be created
	 */
	public Element createElement(Document doc) throws ApiXMLException
	{
		// TheElement is cleared first, so a failed build leaves no stale element behind. On
		// success TheState becomes 0, which makes getBaseURI refuse even on an instance that was
		// parsed before.
		TheElement=null;
		Element ret;
		try
		{
			//FIRST create the element itself
			ret=createElementInCorrectNamespace(doc);
			ret.appendChild(doc.createTextNode("\n"));
			//SECOND create the child elements and append them
			if(!isImplicitMechanism())
			{
				// Include children are written only for the explicit mechanism. In implicit mode
				// they are left out even when IncludeTypes has entries.
				int includecnt=IncludeTypes.size();
				for(int a=0;a<includecnt;a++)
				{
					ret.appendChild(((IncludeType)IncludeTypes.elementAt(a)).createElement(doc));
					ret.appendChild(doc.createTextNode("\n"));
				}
			}
			// The CanonicalizationMethod child is created in the XML-DSig namespace. It follows
			// the schema order: after the Include elements and before EncapsulatedTimeStamp.
			if(!Util.Empty(CanonicalizationMethod))
			{
				Element e=CreateElementInNamespace(doc,"http://www.w3.org/2000/09/xmldsig#","CanonicalizationMethod");
				e.setAttributeNS(null,"Algorithm",CanonicalizationMethod);
				ret.appendChild(e);
				ret.appendChild(doc.createTextNode("\n"));
			}
			{
				EncapsulatedPKIDataType x=new EncapsulatedPKIDataType(TimeStampBytes);
				// The child is given this instance's XAdES version before it builds its own
				// element.
				x.setXAdESVersion(getXAdESVersion());
				Element e=x.createElement(doc);
				ret.appendChild(e);
			}
			ret.appendChild(doc.createTextNode("\n"));
		}
		catch(Exception x) {throw new ApiXMLException("Unable to create TimeStampType element",x);}
		//THIRD mark element and return it
		TheState=0; TheElement=ret; return ret;
	}
	public void setIdOfEncapsulatedTimeStamp(String id)
	{
		// Needs TheElement, set by parsing or createElement. The Id goes on the first
		// EncapsulatedTimeStamp child in this object's XAdES namespace.
		Element e=XMLUtils.GetChildElementOf(TheElement,getXAdESNamespace(),"EncapsulatedTimeStamp",0);
		XMLUtils.SetIdOf(e,id);
	}
	protected String BaseURI;
	/**
	 * should be used only if TimeStampType instance was created with parsing.
	 * @return created with
	 * @throws BadApiUsageException
	 */
	public String getBaseURI() throws BadApiUsageException
	{
		// Only state 1, set at the end of the parsing constructor, is accepted. createElement sets
		// state 0, so a call made after it throws here.
		if(TheState!=1)
			throw new BadApiUsageException("Should be used only if the TimeStampType instance created with the parsing constructor");
		return BaseURI;
	}
	
	/**
	 * @param resolvers should contain objects of ResourceResolverSpi or ReferenceResolver
	 * @see TimeStampType#getMessageImprintOfToBeTimeStamped(Digester, List)
	 */
	public byte[] getToBeTimeStamped(List resolvers) throws BadApiUsageException,ApiXMLException,IOException
	{
		// Concatenates each IncludeType's referenced bytes in Include order, using this object's
		// canonicalization method. For example, includes yielding 10 and 20 bytes give a 30-byte
		// result.
		if(isImplicitMechanism()) throw new BadApiUsageException("This method MUST NOT be used on time-stamp with implicit mechanism");
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		Vector v=getIncludeTypes(); int cnt=v.size();
		for(int a=0;a<cnt;a++) out.write(((IncludeType)v.elementAt(a)).getReferencedBytes(getCanonicalizationMethod(),resolvers));
		return out.toByteArray();
	}
	public void setTimeStampBytes(byte[] fc)
	{
		// The field keeps fc exactly as given, while the element may receive only the token part
		// of it.
		TimeStampBytes=fc;
		
		byte[] bytestoput=fc;
		// For the 1.3.2 namespace, fc is parsed as a time-stamp and only its token is encoded. If
		// parsing fails, the catch leaves fc itself to be written.
		if("http://uri.etsi.org/01903/v1.3.2#".equals(getXAdESNamespace()))
		{
			//only the time-stamp token of 'fc' is put into the element
			try
			{
				bytestoput=TimeStampUtils.CreateTimeStampFrom(fc).getTimeStampToken().toByteArray();
			}
			catch(Exception x)
			{
				//at least try with fc
			}
		}
		// Replaces the data of the first child of EncapsulatedTimeStamp whose text is not a single
		// newline. Every child is cast to Text, so the element must hold only text nodes. If every
		// child is a newline, nothing is written.
		NodeList children=XMLUtils.GetChildElementOf(TheElement,getXAdESNamespace(),"EncapsulatedTimeStamp",0).getChildNodes();
		int childcnt=children.getLength();
		for(int a=0;a<childcnt;a++)
		{
			Text t=(Text)children.item(a);
			String data=t.getData();
			if("\n".equals(data)==false)
			{
				t.setData(Base64.encode(bytestoput));
				break;
			}
		}
	}
	
	public boolean isImplicitMechanism()
	{
		// XAdES 1.2.2 always uses explicit Include references. In other versions only
		// IndividualDataObjectsTimeStamp does, so a 1.3.2 SignatureTimeStamp or ArchiveTimeStamp
		// is implicit.
		if(getXAdESVersion()==122) return false; //explicit mechanism is the behavior of 1.2.2
		if(getBaseLocalName().equals("IndividualDataObjectsTimeStamp")) return false;
		return true;
	}
	
	protected MessageImprint getMessageImprintOfToBeTimeStamped_explicit(Digester digester,List resolvers) throws BadApiUsageException,ApiXMLException,IOException
	{
		// SHA-1 is used when no digest algorithm is given.
		return getMessageImprintOfToBeTimeStamped_explicit("SHA-1",digester,resolvers);
	}
	protected MessageImprint getMessageImprintOfToBeTimeStamped_explicit(String digestalgorithm,Digester digester,List resolvers) throws BadApiUsageException,ApiXMLException,IOException
	{
		DigesterOutputStream out=null;
		try
		{
			// Each IncludeType streams its referenced, canonicalized bytes into the same digester
			// stream, so the imprint covers their concatenation in Include order. Any exception,
			// BadApiUsageException included, is rethrown as ApiXMLException.
			out=digester.createDigesterOutputStream(digestalgorithm);
			Vector v=getIncludeTypes(); int cnt=v.size();
			for(int a=0;a<cnt;a++) ((IncludeType)v.elementAt(a)).updateDigestWithReferencedBytes(out,getCanonicalizationMethod(),resolvers);
			return new MessageImprint(out);
		}
		catch(Exception x) {throw new ApiXMLException(x.getMessage(),x);}
	}
	
	public MessageImprint getMessageImprintOfToBeTimeStamped(Digester digester,List resolvers) throws BadApiUsageException,ApiXMLException,IOException
	{
		return getMessageImprintOfToBeTimeStamped(digester,resolvers,null);
	}
	public MessageImprint getMessageImprintOfToBeTimeStamped(Digester digester,List resolvers,StringBuffer debuginfo) throws BadApiUsageException,ApiXMLException,IOException
	{
		// SHA-1 is the default digest for every overload that takes no algorithm.
		return getMessageImprintOfToBeTimeStamped("SHA-1",digester,resolvers,debuginfo);
	}
	public MessageImprint getMessageImprintOfToBeTimeStamped(String digestalgorithm,Digester digester,List resolvers) throws BadApiUsageException,ApiXMLException,IOException
	{
		return getMessageImprintOfToBeTimeStamped(digestalgorithm,digester,resolvers,null);
	}
	public MessageImprint getMessageImprintOfToBeTimeStamped(String digestalgorithm,Digester digester,List resolvers,StringBuffer debuginfo) throws BadApiUsageException,ApiXMLException,IOException
	{
		// Explicit instances return here, so debuginfo is never filled for them.
		if(!isImplicitMechanism()) return getMessageImprintOfToBeTimeStamped_explicit(digestalgorithm,digester,resolvers);
		DigesterOutputStream out=null;
		try
		{
			out=digester.createDigesterOutputStream(digestalgorithm);
			
			//here: implicit mechanism
			//1.) first get DS
			Element ds=null;
			{
				// Walks up the ancestors to the nearest ds:Signature. Reaching the top first gives
				// the NullPointerException below, which the final catch wraps into
				// ApiXMLException.
				Node n=getElement();
				for(;;)
				{
					if(n.getParentNode()==null) break;
					n=n.getParentNode();
					if(n.getNodeType()==Node.ELEMENT_NODE)
						if("http://www.w3.org/2000/09/xmldsig#".equals(n.getNamespaceURI()))
							if("Signature".equals(n.getLocalName())) {ds=(Element)n; break;}
				}
				if(ds==null) throw new NullPointerException("ds:Signature parent was not found");
			}
			Document doc=ds.getOwnerDocument();
			//2.) references of the SignedInfo, keyed by their URI; used to skip referenced ds:Object elements
			SortedMap referenced=new TreeMap();
			// Only AllDataObjectsTimeStamp and ArchiveTimeStamp digest the signed data objects, so
			// only they build an XASSignature and read its SignedInfo. For every other kind,
			// signedinforefs and referenced stay empty.
			boolean needsdssignedinfo=false;
			// Throws unless the instance was parsed, so the implicit mechanism works only on
			// parsed time-stamps. The exception reaches the caller through the final catch.
			String docbaseuri=getBaseURI();
			ArrayList signedinforefs=new ArrayList();
			{
				if(getBaseLocalName().equals("AllDataObjectsTimeStamp")) needsdssignedinfo=true;
				if(getBaseLocalName().equals("ArchiveTimeStamp")) needsdssignedinfo=true;
				if(needsdssignedinfo)
				{
					//3a.) resolve ds:SignedInfo
					XASSignature xas=new XASSignature(ds,docbaseuri);
					xas.setDefaultResolvers(false); //only the resolvers given by the caller are used
					// Each entry must be a ResourceResolverSpi, added as is, or a
					// ReferenceResolver, wrapped in A2XMLResolverReference. Any other type stops
					// with a BadApiUsageException naming its index and class. A null list adds no
					// resolvers.
					if(resolvers!=null)
					{
						int rescount=resolvers.size();
						for(int a=0;a<rescount;a++)
						{
							Object oneresolver=resolvers.get(a);
							if(oneresolver instanceof ResourceResolverSpi)
							{
								xas.addResourceResolver((ResourceResolverSpi)oneresolver);
								continue;
							}
							if(oneresolver instanceof ReferenceResolver)
							{
								xas.addResourceResolver(new A2XMLResolverReference((ReferenceResolver)oneresolver));
								continue;
							}
							throw new BadApiUsageException(new StringBuffer().append("Bad object type in 'referenceresolvers' at index ").append(a).append(" ").append(resolvers.get(a).getClass().getName()).toString());
						}
					}
					//3b.) get SignedInfo and its references
					SignedInfo si=xas.getSignedInfo();
					// The SignedInfo references are copied in their SignedInfo order, which is
					// also the order in which their data is digested below.
					Reference[] refs=null;
					{int refcnt=si.getLength(); refs=new Reference[refcnt]; for(int i=0;i<refcnt;i++) refs[i]=si.item(i);}
					for(int i=0;i<refs.length;i++)
					{
						signedinforefs.add(refs[i]);
						if("http://www.w3.org/2000/09/xmldsig#Object".equals(refs[i].getType())) referenced.put(Util.Substr(refs[i].getURI(),2),refs[i]);
						referenced.put(Util.Substr(refs[i].getURI(),2),refs[i]);
					}
				}
			}
			//4.) collect the parts to be time-stamped
			ArrayList elements=new ArrayList(); //of org.w3c.dom.Element
			ArrayList byreference=new ArrayList(); //of Boolean
			ArrayList references=new ArrayList(); //of Reference
			// Inclusive C14N is used when no method is set, both for the elements canonicalized
			// below and in resolveReferenceInput.
			String canonicalizationmethod=getCanonicalizationMethod(); if(Util.Empty(canonicalizationmethod)) canonicalizationmethod="http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
			if(debuginfo!=null)
				{debuginfo.append("\n\t[");debuginfo.append(describeElement(getElement()));debuginfo.append(" implicit mechanism details:");}
			// Numbers the debug entries from 1 in digest order.
			int cntrdbg=1;
			{
				// The local name picks the parts. Each part adds one entry to elements,
				// byreference and references at the same index; the unused side holds null.
				if(getBaseLocalName().equals("SignatureTimeStamp"))
				{
					//simply adds ds:SignatureValue
					Element e=XMLUtils.SelectSignatureValueFromSignature(ds);
					elements.add(e);
					byreference.add(new Boolean(false));
					references.add(null);
					if(debuginfo!=null) {debuginfo.append("\n\t  ");debuginfo.append(cntrdbg++);debuginfo.append(": ");debuginfo.append(describeElement(e));debuginfo.append(",referencedData=false");}
				}
				else if(getBaseLocalName().equals("AllDataObjectsTimeStamp"))
				{
					//simply adds all data objects
					int refcnt=signedinforefs.size();
					for(int a=0;a<refcnt;a++)
					{
						Reference ref=(Reference)signedinforefs.get(a);
						// The SignedProperties reference is left out, so only data objects are
						// covered. With one reference to a document and one to SignedProperties, a
						// single entry is added.
						if(!(XMLUtils.GetRefTypeSignedProperties(getXAdESNamespace()).equals(ref.getType())))
						{
							elements.add(null);
							byreference.add(new Boolean(true));
							references.add(ref);
							if(debuginfo!=null) {debuginfo.append("\n\t  ");debuginfo.append(cntrdbg++);debuginfo.append(": ");debuginfo.append(describeReference(ref));debuginfo.append(",referencedData=true");}
						}
					}
				}
				else if(getBaseLocalName().equals("RefsOnlyTimeStamp"))
				{
					//simply adds all xxxRefs, which are by order BEFORE ME
					Node n=getElement().getPreviousSibling();
					ArrayList before=new ArrayList();
					while(n!=null)
					{
						Node element=n; n=n.getPreviousSibling();
						if(element.getNodeType()==Node.ELEMENT_NODE)
						{
							Element e=(Element)element;
							String localname=e.getLocalName();
							if("CompleteCertificateRefs".equals(localname)
								|| "CompleteRevocationRefs".equals(localname)
								|| "AttributeCertificateRefs".equals(localname)
								|| "AttributeRevocationRefs".equals(localname))
								before.add(e);
						}
					}
					for(int a=before.size()-1;a>=0;a--)
					{
						Element e=(Element)before.get(a);
						elements.add(e);
						byreference.add(new Boolean(false));
						references.add(null);
						if(debuginfo!=null) {debuginfo.append("\n\t  ");debuginfo.append(cntrdbg++);debuginfo.append(": ");debuginfo.append(describeElement(e));debuginfo.append(",referencedData=false");}
					}
				}
				else if(getBaseLocalName().equals("SigAndRefsTimeStamp"))
				{
					//simply adds ds:SignatureValue
					Element e=XMLUtils.SelectSignatureValueFromSignature(ds);
					// A null SignatureValue is still added as an entry, but it is skipped when the
					// data is sent.
					elements.add(e);
					byreference.add(new Boolean(false));
					references.add(null);
					if(debuginfo!=null && e!=null) {debuginfo.append("\n\t  ");debuginfo.append(cntrdbg++);debuginfo.append(": ");debuginfo.append(describeElement(e));debuginfo.append(",referencedData=false");}
					//then adds the time-stamp and xxxRefs elements which are by order BEFORE ME
					Node n=getElement().getPreviousSibling();
					ArrayList before=new ArrayList();
					while(n!=null)
					{
						Node element=n; n=n.getPreviousSibling();
						if(element.getNodeType()==Node.ELEMENT_NODE)
						{
							Element e2=(Element)element;
							String localname=e2.getLocalName();
							// Only siblings before this element count. A SignatureTimeStamp or
							// refs element placed after it is not covered.
							if("SignatureTimeStamp".equals(localname)
								|| "CompleteCertificateRefs".equals(localname)
								|| "CompleteRevocationRefs".equals(localname)
								|| "AttributeCertificateRefs".equals(localname)
								|| "AttributeRevocationRefs".equals(localname))
								before.add(e2);
						}
					}
					for(int a=before.size()-1;a>=0;a--)
					{
						Element e2=(Element)before.get(a);
						elements.add(e2);
						byreference.add(new Boolean(false));
						references.add(null);
						if(debuginfo!=null) {debuginfo.append("\n\t  ");debuginfo.append(cntrdbg++);debuginfo.append(": ");debuginfo.append(describeElement(e2));debuginfo.append(",referencedData=false");}
					}
				}
				else if(getBaseLocalName().equals("ArchiveTimeStamp"))
				{
					//1.) adds all data objects
					int refcnt=signedinforefs.size();
					// Unlike AllDataObjectsTimeStamp, every reference is taken here, the
					// SignedProperties one included.
					for(int a=0;a<refcnt;a++)
					{
						Reference ref=(Reference)signedinforefs.get(a);
						elements.add(null);
						byreference.add(new Boolean(true));
						references.add(ref);
						if(debuginfo!=null) {debuginfo.append("\n\t  ");debuginfo.append(cntrdbg++);debuginfo.append(": ");debuginfo.append(describeReference(ref));debuginfo.append(",referencedData=true");}
					}
					//2.) ds:SignedInfo
					Element e3=XMLUtils.SelectSignedInfoFromSignature(ds);
					elements.add(e3);
					byreference.add(new Boolean(false));
					references.add(null);
					if(debuginfo!=null && e3!=null) {debuginfo.append("\n\t  ");debuginfo.append(cntrdbg++);debuginfo.append(": ");debuginfo.append(describeElement(e3));debuginfo.append(",referencedData=false");}
					//3.) ds:SignatureValue
					Element e=XMLUtils.SelectSignatureValueFromSignature(ds);
					elements.add(e);
					byreference.add(new Boolean(false));
					references.add(null);
					if(debuginfo!=null && e!=null) {debuginfo.append("\n\t  ");debuginfo.append(cntrdbg++);debuginfo.append(": ");debuginfo.append(describeElement(e));debuginfo.append(",referencedData=false");}
					//4.) ds:KeyInfo, could be
					Element e5=XMLUtils.SelectKeyInfoFromSignature(ds);
					elements.add(e5);
					byreference.add(new Boolean(false));
					references.add(null);
					if(debuginfo!=null && e5!=null) {debuginfo.append("\n\t  ");debuginfo.append(cntrdbg++);debuginfo.append(": ");debuginfo.append(describeElement(e5));debuginfo.append(",referencedData=false");}
					//5.) the unsigned properties before me
					{
						//first: build list BEFORE me
						Node n=getElement().getPreviousSibling();
						ArrayList before=new ArrayList();
						while(n!=null)
						{
							Node element=n; n=n.getPreviousSibling();
							if(element.getNodeType()==Node.ELEMENT_NODE)
							{
								Element e6xx=(Element)element;
								String localname=e6xx.getLocalName();
								// Earlier ArchiveTimeStamp siblings are on the list too, so each
								// archive time-stamp covers the ones before it.
								if("SignatureTimeStamp".equals(localname)
									|| "CounterSignature".equals(localname)
									|| "CompleteCertificateRefs".equals(localname)
									|| "CompleteRevocationRefs".equals(localname)
									|| "AttributeCertificateRefs".equals(localname)
									|| "AttributeRevocationRefs".equals(localname)
									|| "SigAndRefsTimeStamp".equals(localname)
									|| "RefsOnlyTimeStamp".equals(localname)
									|| "CertificateValues".equals(localname)
									|| "RevocationValues".equals(localname)
									|| "AttrAuthoritiesCertValues".equals(localname)
									|| "AttributeRevocationValues".equals(localname)
									|| "ArchiveTimeStamp".equals(localname))
									before.add(e6xx);
							}
						}
						//second: add them, in reverse order
						for(int a=before.size()-1;a>=0;a--)
						{
							Element e6xx=(Element)before.get(a);
							elements.add(e6xx);
							byreference.add(new Boolean(false));
							references.add(null);
							if(debuginfo!=null) {debuginfo.append("\n\t  ");debuginfo.append(cntrdbg++);debuginfo.append(": ");debuginfo.append(describeElement(e6xx));debuginfo.append(",referencedData=false");}
						}
					}
					//6.) all objects, except
					//  * which are QualifyingProperties
					//  * which are referenced from ds:SignedInfo
					int objcnt=XMLUtils.ChildCountOf(ds,"http://www.w3.org/2000/09/xmldsig#","Object");
					for(int a=0;a<objcnt;a++)
					{
						boolean good=true;
						Element e7=XMLUtils.GetChildElementOf(ds,"http://www.w3.org/2000/09/xmldsig#","Object",a);
						String objname=XMLUtils.GetIdOf(e7);
						//check if QualifyingProperties
						if(XMLUtils.SelectQualifyingPropertiesFromObject(e7)!=null) good=false;
						//check if referenced
						if(referenced.containsKey(objname)) good=false;
						if(good)
						{
							elements.add(e7);
							byreference.add(new Boolean(false));
							references.add(null);
							if(debuginfo!=null) {debuginfo.append("\n\t  ");debuginfo.append(cntrdbg++);debuginfo.append(": ");debuginfo.append(describeElement(e7));debuginfo.append(",referencedData=false");}
						}
					}
				}
				else
					throw new ApiXMLException(new StringBuffer().append("Implicit mechanism not yet implemented for ").append(getBaseLocalName()).toString());
			}
			//then: actually send the data
			int cnt7=elements.size();
			// Sends the entries in list order into the one digester stream, so the imprint covers
			// all parts concatenated. Changing the order of the steps above changes the digest.
			for(int a=0;a<cnt7;a++)
			{
				boolean byref=((Boolean)byreference.get(a)).booleanValue();
				Element element7=(Element)elements.get(a);
				Reference ref7=(Reference)references.get(a);
				if(byref)
				{
					if(ref7==null) continue;
					//resolved and transformed contents of the reference
					BufferedOutputStream bout=new BufferedOutputStream(out);
					resolveReferenceInput(ref7,canonicalizationmethod,null).updateOutputStream(bout);
					bout.flush();
				}
				else
				{
					if(element7==null) continue;
					// Each element is canonicalized on its own, with a fresh Transforms holding
					// only the chosen method.
					XMLSignatureInput input=new XMLSignatureInput(element7);
					//canonicalize the element
					Transforms unified=new Transforms(doc);
					unified.addTransform(canonicalizationmethod);
					
					byte[] tobesigned=unified.performTransforms(input).getBytes();
					//and send the canonicalized bytes
					byte[] buf=new byte[64*1024]; int byteread=0;
					ByteArrayInputStream bin=new ByteArrayInputStream(tobesigned);
					while((byteread=bin.read(buf))!=-1) out.write(buf,0,byteread);
					out.flush();
				}
			}
			if(debuginfo!=null) {debuginfo.append("\n\t]");}
			return new MessageImprint(out);
		}
		catch(Throwable x)
		{
			// ApiXMLException passes through unchanged. Anything else, Errors and the
			// NullPointerException for a missing ds:Signature included, is wrapped with the
			// time-stamp's local name.
			if(x instanceof ApiXMLException) throw (ApiXMLException)x;
			throw new ApiXMLException("Unable to handle implicit mechanism in "+getBaseLocalName(),x);
		}
	}
	private StringBuffer describeReference(Reference ref)
	{
		StringBuffer ret=new StringBuffer();
		// Used only for debug output. The Type is appended only when it is not empty.
		ret.append("Reference with Id=");ret.append(ref.getId());
		ret.append(" URI=");ret.append(ref.getURI());
		if(!Util.Empty(ref.getType())) {ret.append(" Type=");ret.append(ref.getType());}
		return ret;
	}
	private StringBuffer describeElement(Element e)
	{
		StringBuffer ret=new StringBuffer();
		// The local name gets the prefix XMLUtils gives for the element's namespace, but only when
		// that prefix is not empty.
		if(!Util.Empty(XMLUtils.GetDefaultPrefixForNamespace(e.getNamespaceURI())))
			{ret.append(XMLUtils.GetDefaultPrefixForNamespace(e.getNamespaceURI()));ret.append(":");}
		ret.append(e.getLocalName());
		ret.append(" with Id=");ret.append(XMLUtils.GetIdOf(e));
		return ret;
	}
	
	public void applySettingsFromSignatureContext(XMLSignatureContext context)
	{
		// Replaces any method set by a constructor or by parsing, without the URI check the
		// constructors apply.
		CanonicalizationMethod=context.getCanonicalizationMethodForTimeStamps();
	}
	
	/**
	 * Resolves the contents of the reference and applies its transforms.
	 * @return resolved input
	 * @throws Exception
	 */
	private XMLSignatureInput resolveReferenceInput(Reference ref,String cannonicalizationmethod,OutputStream digestoutput) throws BadApiUsageException,ApiXMLException,Exception
	{
		// Fetches the reference's contents before transformation, then runs the reference's own
		// transforms on them.
		XMLSignatureInput ic=fetchReferenceContents(ref);
		String cn=cannonicalizationmethod; if(Util.Empty(cn)) cn="http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
		return applyReferenceTransforms(ref,ic,cn,digestoutput);
	}
	private XMLSignatureInput fetchReferenceContents(Reference ref) throws BadApiUsageException,ApiXMLException
	{
		XMLSignatureInput ic=null;
		// Any failure from the library call is wrapped as ApiXMLException.
		try {ic=ref.getContentsBeforeTransformation();}catch(Exception x) {throw new ApiXMLException("Error in getContentsBeforeTransformation",x);}
		return ic;
	}
	private XMLSignatureInput applyReferenceTransforms(Reference ref,XMLSignatureInput ic,String cannonicalizationmethod,OutputStream digestoutput) throws BadApiUsageException,ApiXMLException,Exception
	{
		getBaseURI(); //fails unless the instance was created by parsing
		getElement().getOwnerDocument();
		//Now execute transform
        XMLSignatureInput output=ic; //default if there are no transforms
        try {
        Transforms transforms=ref.getTransforms();
        // With no transforms, the untransformed contents are returned. digestoutput goes to
        // performTransforms, and the one caller in this class passes null.
        if(transforms!=null) output=transforms.performTransforms(ic,digestoutput);
        }catch(Exception x) {throw new ApiXMLException("Unable to apply the transforms of the reference",x);}
        return output;
	}
}
