package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.InvalidMimeTypeException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xas.XasSignature;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLMultipleSignature;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignature;
import hu.telvilia.cryptosigno.api.a2.xml.objects.DataObjectFormat;
import hu.telvilia.cryptosigno.api.a2.xml.objects.DetachedToBeSignedInfo;
import hu.telvilia.cryptosigno.api.a2.xml.objects.Transforms;
import hu.telvilia.cryptosigno.api.a2.xml.xades.AttributeRevocationValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.DataObjectFormatType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.IncludeType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.XMLType;
import java.net.MalformedURLException;
import java.security.PublicKey;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Vector;
import javax.xml.parsers.ParserConfigurationException;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.transforms.TransformationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Builds the signature document: attaches the signature, its references,
// counter-signatures, key info and detached references.
class A2XMLSignature
extends XMLSignature
{
	
	
	/**
	 * Inclusive Canonical XML 1.0 without comments, used by every c14n transform built in this
	 * class.
	 */
	private String c14nAlgorithmURI = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
	private A2XMLSignatureFactory context;
	private XasSignature xasSignature;
	private ObjectContainer documentObjectContainer;
	private ObjectContainer childObject;
	private Transforms transforms;
	private Vector dataObjectFormats;
	private Vector timeStampIncludes;
	private Vector detachedElements;
	private Element referenceElement;
	private Element auxElement;
	private Element rootElement;
	private AttributeRevocationValuesType attributeRevocationValues;
	private XMLMultipleSignature multipleSignature;
	private ArrayList acIssuerPkcs;
	
	
	
	/**
	 * Type 1 produces an enveloped signature: if there is no root element, a new cs:Envelope is
	 * created to hold the signature. Any other type adds the signature plus a document object
	 * container.
	 */
	private void appendSignature(Document doc) throws TransformationException, XMLSignatureException
	{
		XMLSignContext signContext = getSignContext();
		String appName = context.apiControl.getModel().getProperty("APP_NAME");
		//Do not use the DEFAULT value
		if(appName.equalsIgnoreCase("default"))
		{
			appName = "Sample Signer Interop JAVA API";
		}
		
		// Yields "2.2.1 b140".
		StringBuffer versionBuffer = new StringBuffer();
		versionBuffer.append("2.2.1");
		versionBuffer.append(" b");
		versionBuffer.append(140);
		
		StringBuffer APINameBuffer = new StringBuffer();
		APINameBuffer.append("Sample Signer Interop JAVA API");
		APINameBuffer.append(" v");
		APINameBuffer.append(versionBuffer);
		
		
		String signedTxt = "";
		if(!Util.Empty(signContext.getToBeSignedText()))
		{
			StringBuffer signedTxtBuffer = new StringBuffer();
			signedTxtBuffer.append(signContext.getToBeSignedText());
			signedTxt = signedTxtBuffer.toString();
		}
		
		
		// The per-signature fields are rebuilt on each call, so nothing from an earlier signature
		// carries over.
		this.documentObjectContainer = new ObjectContainer(doc);
		setContainerId(documentObjectContainer, "Object");
		
		this.childObject = null;
		this.referenceElement = null;
		this.auxElement = null;
		Element element = null;
		Element parentElement = null;
		
		if(signContext.getRootElement()!=null)
		{
			Element selectedRootElement = signContext.getRootElement().getElement();
			
			// The signature goes into a deep copy imported into doc; apart from the ID stripping
			// below, the caller's root element stays as it was.
			Node tempRootElement = doc.importNode(signContext.getRootElement().getElement().cloneNode(true),true);
			doc.appendChild(tempRootElement);
			element = (Element)tempRootElement;
			
			Element originRoot = signContext.getParentElementForSignature().getElement();
			// Finds the copy of the signature's parent inside the copied tree: first by its ID
			// attributes, then by its invisible ID.
			parentElement = XMLUtils.FindElementByIds(doc,XMLUtils.GetIdsOf(originRoot));
			if(parentElement==null)
			{
				parentElement = XMLUtils.FindElementByInvisibleId(doc, XMLUtils.GetInvisibleId(originRoot));
			}
			
			//Remove temporary IDs
			if(signContext.getRootElement()!=null)
			{
				XMLUtils.RemoveInvisibleId(signContext.getRootElement().getElement());
			}
			
			if(signContext.getParentElement()!=null)
			{ 
				XMLUtils.RemoveInvisibleId(signContext.getParentElement().getElement());
			}
			
			XMLUtils.RemoveInvisibleId(element);
			if(parentElement!=null)
			{
				XMLUtils.RemoveInvisibleId(parentElement);
			}
		}
		
		String idSTR = "";
		if(signContext.getType()==1)
		{
			if(signContext.getRootElement()==null)
			{
				//XML Document to be signed does not exist, so create a new one
				
				//ENVELOPE
				String envelopeNamespace = "http://www.signer.example/ns/cs#";
				String envelopeNSPrefix = "cs";
				String envelopeName = "Envelope";
				//NS
				String CUSTOMNBS = "http://www.signer.example/ns/cs#";

				//Create element
				Element Envelope = doc.createElementNS(envelopeNamespace,envelopeNSPrefix+":"+envelopeName);
				//Create attributes
				Envelope.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:"+envelopeNSPrefix,envelopeNamespace);
				Envelope.setAttributeNS(CUSTOMNBS,"ApiName","Sample Signer Interop JAVA API");
				Envelope.setAttributeNS(CUSTOMNBS,"ApiVersion",versionBuffer.toString());
				Envelope.setAttributeNS(CUSTOMNBS,"Application",appName);
				
				doc.appendChild(Envelope);
				
				if(!Util.Empty(XMLUtils.GetIdOf(Envelope)))
				{
					StringBuffer idSTRBuffer = new StringBuffer();
					idSTRBuffer.append("#");
					idSTRBuffer.append(XMLUtils.GetIdOf(Envelope));
					idSTR = idSTRBuffer.toString();
				}
				
				appendSignedText(signedTxt,Envelope);
				
				parentElement = Envelope;
			}

			// Needs a parent here: either the element found in the copied tree or the new
			// Envelope.
			parentElement.appendChild(doc.createTextNode("\n"));
			parentElement.appendChild(this.xasSignature.getElement());
			parentElement.appendChild(doc.createTextNode("\n"));
			
			org.apache.xml.security.transforms.Transforms transforms = new org.apache.xml.security.transforms.Transforms(doc);  
			
			// The enveloped-signature transform comes first so the digest leaves out this
			// Signature element; the root's own transforms follow it in their given order.
			transforms.addTransform(org.apache.xml.security.transforms.Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
			
			if(signContext.getRootElement()!=null && signContext.getRootElement().getTransforms().size()>0)
			{
				Transforms rootTransforms = signContext.getRootElement().getTransforms();
				int transformsSize = rootTransforms.size();
				for(int x=0;x<transformsSize;x++)
				{
					//No TransformParameters
					transforms.addTransform((String)rootTransforms.elementAt(x));
				}//end for
			}
			
			// An ID on the root element makes the reference point at it, e.g. ID "doc1" gives
			// "#doc1".
			if(signContext.getRootElement()!=null && !Util.Empty(XMLUtils.GetIdOf(signContext.getRootElement().getElement())))
			{
				StringBuffer idSTRBuffer = new StringBuffer();
				idSTRBuffer.append("#");
				idSTRBuffer.append(XMLUtils.GetIdOf(signContext.getRootElement().getElement()));
				idSTR = idSTRBuffer.toString();
			}
			
			// The reference ID is generated before addDocument so that the DataObjectFormat below
			// can point at it, e.g. ID "R1" gives "#R1".
			String referenceID = generateId("Reference");
			
			this.xasSignature.addDocument(idSTR,transforms,signContext.getDigestMethod(),referenceID,null);
			this.xasSignature.appendObject(documentObjectContainer);
			
			// Without a root element the signed data is the new Envelope, so the format defaults
			// to text/xml; otherwise the root's own format replaces it.
			DataObjectFormat dataObjectFormat = new DataObjectFormat("text/xml",(String)null);
			
			if(signContext.getRootElement()!=null)
			{
				dataObjectFormat = signContext.getRootElement().getDataObjectFormat();
			}
			
			StringBuffer dataObjectFormatURIBuffer = new StringBuffer();
			dataObjectFormatURIBuffer.append("#");
			dataObjectFormatURIBuffer.append(referenceID);
			
			DataObjectFormatType dataObjectFormatElement = new DataObjectFormatType(dataObjectFormat,dataObjectFormatURIBuffer.toString());
			dataObjectFormatElement.setXAdESVersion(getXAdESVersion());
			this.dataObjectFormats.addElement(dataObjectFormatElement);
			
			this.referenceElement = XMLUtils.SelectReferenceByIdFromSignature(this.xasSignature.getElement(),referenceID);
		}
		else
		{
			boolean needCSNamespace = true;
			
			// Without a root element the Signature becomes the document element; otherwise it is
			// appended under the parent in the copied tree.
			if(element==null)
			{
				doc.appendChild(this.xasSignature.getElement());
				// Only Boolean.TRUE turns off the cs namespace declaration; null or any other
				// value keeps it.
				if(Boolean.TRUE.equals(signContext.getStandardAuxData("NoCSNamespace")))
				{
					needCSNamespace = false;
				}
				
				if(needCSNamespace == true)
				{
					this.xasSignature.getElement().setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:cs","http://www.signer.example/ns/cs#");
				}
			}
			else
			{
				parentElement.appendChild(doc.createTextNode("\n"));
				parentElement.appendChild(this.xasSignature.getElement());
				parentElement.appendChild(doc.createTextNode("\n"));
				if(Boolean.TRUE.equals(signContext.getStandardAuxData("NoCSNamespace")))
				{
					needCSNamespace = false;
				}
				
				if(needCSNamespace == true)
				{
					element.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:cs","http://www.signer.example/ns/cs#");
				}
			}
			
			//c14n transform
			org.apache.xml.security.transforms.Transforms transforms = new org.apache.xml.security.transforms.Transforms(doc);  
			
			transforms.addTransform(c14nAlgorithmURI);
			
			this.xasSignature.appendObject(this.documentObjectContainer);
		}//end else
		
		// A child object is always created, even when it stays empty; this.transforms is reset
		// here and only gathers the single child element's transforms.
		boolean createChildObject = false;
		if(signContext.getChildElement() != null || signContext.getChildElementsByParent()!=null)
		{
			createChildObject = true;
		}
		
		this.childObject = new ObjectContainer(doc);
		this.transforms = new Transforms();
		
		if(createChildObject==false)
		{
			// Signed text goes into the child object only for type 2. For type 1 it was written
			// into the new Envelope instead, and only when there was no root element.
			if(signContext.getType()==2)
			{
				addSignedTextToContainer(signedTxt,childObject);
			}
		}//end if
		else
		{
			if(signContext.getChildElement() != null)
			{
				Node importedChild = doc.importNode(signContext.getChildElement().getElement().cloneNode(true),true);
				
				this.childObject.getElement().appendChild(doc.createTextNode("\n"));
				this.childObject.getElement().appendChild(importedChild);
				this.childObject.getElement().appendChild(doc.createTextNode("\n"));
				
				Transforms childTransforms = signContext.getChildElement().getTransforms();
				int transformsSize = childTransforms.size();
				for(int x=0;x<transformsSize;x++)
				{
					//No TransformParameters
					this.transforms.addTransform((String)childTransforms.elementAt(x));
				}//end for
			}		
			if(signContext.getChildElementsByParent() != null)
			{
				// Every child node, including text and comment nodes, is copied. The count is
				// taken once; appending to the container does not change this list.
				NodeList tempNodeList = signContext.getChildElementsByParent().getElement().getChildNodes();
				int size = tempNodeList.getLength();
				
				for(int y=0;y<size;y++)
				{
					Node importedChild = doc.importNode(tempNodeList.item(y).cloneNode(true),true);
					this.childObject.getElement().appendChild(importedChild);
				}			
				
			}//end if
		}//end else
	}
	
	
	
	/**
	 * If the document element is a ds:Signature (enveloping), moves a copy into a new
	 * cs:MultipleSignature root so more signatures can sit beside it. Returns true only when
	 * wrapped; otherwise this.multipleSignature is left unchanged.
	 */
	private boolean wrapInMultipleSignature()
	throws ParserConfigurationException, MalformedURLException
	{
		Document doc = this.multipleSignature.getDocument();
		Element rootNode = doc.getDocumentElement();
		boolean envelopingSignature = false;
		
		if("Signature".equals(rootNode.getLocalName()) && "http://www.w3.org/2000/09/xmldsig#".equals(rootNode.getNamespaceURI()))
		{
			//Signature element is at the root of the Document -- Enveloping signature
			
			Document tempDoc = Util.GetXMLDocumentHandler().newDocument();		
			
			Element multipleSignatureElement = XMLType.CreateElementInNamespace(tempDoc,"http://www.signer.example/ns/cs#","MultipleSignature","cs"); 
			
			tempDoc.appendChild(multipleSignatureElement);
			
			multipleSignatureElement.appendChild(tempDoc.createTextNode("\n"));
			multipleSignatureElement.appendChild(tempDoc.importNode(rootNode,true));
			multipleSignatureElement.appendChild(tempDoc.createTextNode("\n"));
			
			this.multipleSignature = new XMLMultipleSignature(tempDoc);
			envelopingSignature = true;
		}//end if
		
		return envelopingSignature;
	}
	
	
	
	/**
	 * Appends the new signature as the last child of the document element and records it as the
	 * last added one. extraReferences may be null, which means no extra references.
	 */
	private void addReferences(String[] extraReferences) throws TransformationException, XMLSignatureException
	{		
		Document doc = this.multipleSignature.getDocument();
		
		XMLSignContext signContext = getSignContext();
		String signedTxt = "";
		
		if(!Util.Empty(signContext.getToBeSignedText()))
		{
			StringBuffer signedTxtBuffer = new StringBuffer();
			signedTxtBuffer.append(signContext.getToBeSignedText());
			signedTxt = signedTxtBuffer.toString();
		}
		
		this.documentObjectContainer = new ObjectContainer(doc);
		setContainerId(documentObjectContainer, "Object");
		this.childObject = null;
		this.referenceElement = null;
		this.auxElement = null;
		Element element = null;
		element = doc.getDocumentElement();
		
		element.appendChild(doc.createTextNode("\n"));
		element.appendChild(doc.createTextNode("\n"));
		element.appendChild(this.xasSignature.getElement());
		element.appendChild(doc.createTextNode("\n"));
		this.multipleSignature.setLastAddedSignatureElement(this.xasSignature.getElement());
		
		//c14n transform
		org.apache.xml.security.transforms.Transforms transforms = new org.apache.xml.security.transforms.Transforms(doc);  
		transforms.addTransform(c14nAlgorithmURI);
			
		this.xasSignature.appendObject(this.documentObjectContainer);
		
		boolean createChildObject = false;
		if(signContext.getChildElement() != null || signContext.getChildElementsByParent()!=null)
		{
			createChildObject = true;
		}
		
		this.childObject = new ObjectContainer(doc);
		
		if(createChildObject==false)
		{
			addSignedTextToContainer(signedTxt,childObject);
		}//end if
		else
		{
			if(signContext.getChildElement() != null)
			{
				Node importedChild = doc.importNode(signContext.getChildElement().getElement().cloneNode(true),true);
				
				this.childObject.getElement().appendChild(doc.createTextNode("\n"));
				this.childObject.getElement().appendChild(importedChild);
				this.childObject.getElement().appendChild(doc.createTextNode("\n"));
			}		
			if(signContext.getChildElementsByParent() != null)
			{
				NodeList tempNodeList = signContext.getChildElementsByParent().getElement().getChildNodes();
				int size = tempNodeList.getLength();
				
				for(int y=0;y<size;y++)
				{
					Node importedChild = doc.importNode(tempNodeList.item(y).cloneNode(true),true);
					this.childObject.getElement().appendChild(importedChild);
				}			
				
			}//end if
		}//end else
		
		//Add any extra references
		int numberOfReferences = 0;
		
		if(extraReferences!=null)
		{
			numberOfReferences = extraReferences.length;			
		}
		
		// One Transforms instance is shared by all extra references; each reference gets its own
		// generated ID.
		org.apache.xml.security.transforms.Transforms refTransforms = new org.apache.xml.security.transforms.Transforms(doc);
		refTransforms.addTransform(c14nAlgorithmURI);
		
		for(int i=0;i<numberOfReferences;i++)
		{
			String rootElementURI = extraReferences[i];
			
			this.xasSignature.addDocument(rootElementURI, refTransforms, signContext.getDigestMethod(), generateId("Reference"),null);
		}//end for					
	}
	
	/**
	 * Counter-signs the signature whose ID matches originRoot. The new signature goes into a
	 * CounterSignature element under that signature's UnsignedSignatureProperties, at the position
	 * that BeforeElementForCounterSignature gives.
	 */
	private void addCounterSignature(Element originRoot) throws TransformationException, XMLSignatureException
	{
		Document doc = this.multipleSignature.getDocument();
		XMLSignContext signContext = getSignContext();
	
		String signedTxt = "";
	
		if(!Util.Empty(signContext.getToBeSignedText()))
		{
			StringBuffer signedTxtBuffer = new StringBuffer();
			signedTxtBuffer.append(signContext.getToBeSignedText());
			signedTxt = signedTxtBuffer.toString();
		}
	
		this.documentObjectContainer = new ObjectContainer(doc);
		setContainerId(documentObjectContainer, "Object");
		this.childObject = null;
		this.referenceElement = null;
		this.auxElement = null;
		Element parentElement = null;
	
		parentElement = XMLUtils.GetElementById(doc, getIdAttribute(originRoot));
		
		Element unsignedSignatureProperties = XMLUtils.AmendSignatureElementWithUnsignedSignaturePropertiesElement(parentElement, getXAdESNamespace());
		Element counterSignatureElement = XMLType.CreateElementInNamespace(doc, getXAdESNamespace(), "CounterSignature");
		
		// Only XAdES 1.2.2 gets a timestamp element inside CounterSignature, and its reference
		// carries no Type. Other versions instead mark the reference with the
		// CountersignedSignature type.
		if("http://uri.etsi.org/01903/v1.2.2#".equals(getXAdESNamespace()))
		{
			appendTimeStampElement(counterSignatureElement, "CounterSignature");
		}
		
		XMLUtils.AppendChildTo(unsignedSignatureProperties, counterSignatureElement, XMLUtils.BeforeElementForCounterSignature(parentElement), true);
		
		counterSignatureElement.appendChild(doc.createTextNode("\n"));
		counterSignatureElement.appendChild(this.xasSignature.getElement());
		counterSignatureElement.appendChild(doc.createTextNode("\n"));
		
		// The counter-signature's reference covers the first SignatureValue of the signature being
		// countersigned, by its ID.
		Element signatureValue = XMLUtils.GetChildElementOf(parentElement, "http://www.w3.org/2000/09/xmldsig#", "SignatureValue",0);
		
		String valueId = getIdAttribute(signatureValue);
		
		//c14n transform
		org.apache.xml.security.transforms.Transforms transforms = new org.apache.xml.security.transforms.Transforms(doc);
		transforms.addTransform(c14nAlgorithmURI);
		
		if("http://uri.etsi.org/01903/v1.2.2#".equals(getXAdESNamespace()))
		{
			this.xasSignature.addDocument("#" + valueId, transforms, signContext.getDigestMethod(), generateId("Reference"), null);
		}
		else
		{
			this.xasSignature.addDocument("#" + valueId, transforms, signContext.getDigestMethod(), generateId("Reference"), "http://uri.etsi.org/01903#CountersignedSignature");
		}
					
		this.multipleSignature.setLastAddedSignatureElement(this.xasSignature.getElement());
		
		//c14n transform
		org.apache.xml.security.transforms.Transforms objTransforms = new org.apache.xml.security.transforms.Transforms(doc);  
		objTransforms.addTransform(c14nAlgorithmURI);
			
		this.xasSignature.appendObject(this.documentObjectContainer);
		
		boolean createChildObject = false;
		if(signContext.getChildElement() != null || signContext.getChildElementsByParent()!=null)
		{
			createChildObject = true;
		}
		
		this.childObject = new ObjectContainer(doc);
		
		if(createChildObject==false)
		{
			addSignedTextToContainer(signedTxt,childObject);
		}//end if
		else
		{
			if(signContext.getChildElement() != null)
			{
				Node importedChild = doc.importNode(signContext.getChildElement().getElement().cloneNode(true),true);
				
				this.childObject.getElement().appendChild(doc.createTextNode("\n"));
				this.childObject.getElement().appendChild(importedChild);
				this.childObject.getElement().appendChild(doc.createTextNode("\n"));
			}		
			if(signContext.getChildElementsByParent() != null)
			{
				NodeList tempNodeList = signContext.getChildElementsByParent().getElement().getChildNodes();
				int size = tempNodeList.getLength();
				
				for(int y=0;y<size;y++)
				{
					Node importedChild = doc.importNode(tempNodeList.item(y).cloneNode(true),true);
					this.childObject.getElement().appendChild(importedChild);
				}			
				
			}//end if
		}//end else
	}
			

	/**
	 * Does nothing for empty text. Adds a newline before SignedText but none after it.
	 */
	private void appendSignedText(String signedTxt, Element parentElement)
	{
		if(Util.Empty(signedTxt))
		{
			return;
		}
		
		Document doc = getOwnerDocument();
		
		//Create a new SignedText element
		Element SignedText = XMLType.CreateElementInNamespace(doc,"http://www.signer.example/ns/cs#","SignedText","cs");
		SignedText.appendChild(doc.createTextNode(signedTxt));
		
		parentElement.appendChild(doc.createTextNode("\n"));
		parentElement.appendChild(SignedText);
	}//end appendSignedText

	
	/**
	 * Does nothing for empty text. Wraps SignedText in newlines on both sides.
	 */
	private void addSignedTextToContainer(String signedTxt,ObjectContainer container)
	{
		if(Util.Empty(signedTxt))
		{
			return;
		}
		
		Document doc = getOwnerDocument();
		
		//Create a new SignedText element
		Element SignedText = XMLType.CreateElementInNamespace(doc,"http://www.signer.example/ns/cs#","SignedText","cs");
		SignedText.appendChild(doc.createTextNode(signedTxt));
		
		container.appendChild(doc.createTextNode("\n"));
		container.appendChild(SignedText);
		container.appendChild(doc.createTextNode("\n"));
	}//end addSignedTextToContainer
	
	
	/**
	 * Detail levels build on each other. At 1 or 2, or with includeKeyValue, the KeyValue is
	 * added. From 2, X509Data is added. From 3, the signer certificate is added. From 4, the rest
	 * of the chain is added. From 5, the CRLs are added. chain must hold at least the signer
	 * certificate at index 0.
	 */
	private void addKeyInfo(X509Certificate[] chain,X509CRL[] crlBag) throws XMLSecurityException, CRLException
	{
		XMLSignContext signContext = getSignContext();
		X509Certificate cert = chain[0];
		PublicKey publicKey = null;
		
		if((signContext.getDetailLevelKeyInfo()==1) || (signContext.getDetailLevelKeyInfo()==2) || signContext.getIncludeKeyValue())
		{
			publicKey = cert.getPublicKey();
			this.xasSignature.addKeyInfo(publicKey);
		}
									
		KeyInfo keyInfo = this.xasSignature.getKeyInfo();
		
		X509Data x509Data = new X509Data(getOwnerDocument());
		boolean x509DataPresent = false;
									
		if(signContext.getDetailLevelKeyInfo()>=2)
		{
			x509DataPresent = true;
			
			// The subject name and issuer/serial of the signer are added with include level 1, or
			// always at detail level exactly 2.
			if((signContext.getIncludeLevelKeyInfo()==1) || (signContext.getDetailLevelKeyInfo() == 2))
			{
				x509Data.addSubjectName(cert);
				x509Data.addIssuerSerial(cert.getIssuerX500Principal().getName(), cert.getSerialNumber());
			}
											
			if(signContext.getDetailLevelKeyInfo()>=3)
			{
				x509Data.addCertificate(cert);
			}//end if			
		}//end if
									
		if(signContext.getDetailLevelKeyInfo()>=4)
		{
			// Index 0 is the signer, handled above. The chain's names appear only with include
			// level 1.
			for(int certIndex=1;certIndex<chain.length;certIndex++)
			{
				x509DataPresent = true;
				X509Certificate chainCert = chain[certIndex];
				if(signContext.getIncludeLevelKeyInfo()==1)
				{
					x509Data.addSubjectName(chainCert);
					
					x509Data.addIssuerSerial(chainCert.getIssuerX500Principal().getName(), chainCert.getSerialNumber());
				}
				
				//Do not add TA certificate to XAdES KeyInfo
				boolean found = context.apiControl.trustAnchorRegistry.contains(chainCert);
				if(!found) 
				{
					//Certificate not found in TA Registry, add it to the KeyInfo
				    x509Data.addCertificate(chainCert);
				}
			}//end for
		}
		
		if(crlBag!=null && signContext.getDetailLevelKeyInfo()>=5)
		{
			for(int certIndex=0;certIndex<crlBag.length;certIndex++)
			{
				x509DataPresent = true;
				x509Data.addCRL(crlBag[certIndex].getEncoded());
			}
		}
		
		// X509Data is attached only when some level put content in it, so a KeyInfo with no X509
		// data gets no empty element.
		if(x509DataPresent)
		{
			keyInfo.add(x509Data);
		}
		
		// Timestamp elements follow for KeyInfo, SignedInfo and SignatureValue, in that order.
		Element keyInfoElement = XMLUtils.SelectKeyInfoFromSignature(this.xasSignature.getElement());	
		appendTimeStampElement(keyInfoElement, "KeyInfo");
		
		Element signedInfoElement = XMLUtils.SelectSignedInfoFromSignature(this.xasSignature.getElement());
		appendTimeStampElement(signedInfoElement, "SignedInfo");
		
		Element signatureValueElement = XMLUtils.SelectSignatureValueFromSignature(this.xasSignature.getElement());	
		appendTimeStampElement(signatureValueElement, "SignatureValue");
	}
	
	
	/**
	 * Adds one Reference per detached item. detachedElements is rebuilt on each call and ends up
	 * in the same order as the references.
	 */
	private void addDetachedReferences() throws TransformationException, XMLSignatureException, InvalidMimeTypeException
	{
		this.detachedElements = new Vector();
		
		XMLSignContext signContext = getSignContext();
		Vector detachedReferences = signContext.getDetachedToBeSignedInfos();
		int refCount = detachedReferences.size();
		
		for(int i=0;i<refCount;i++)
		{
			DetachedToBeSignedInfo detachedRef = (DetachedToBeSignedInfo)detachedReferences.elementAt(i);
			
			//Possible External References are null
			boolean refTransParamSet = false;
			org.apache.xml.security.transforms.Transforms xasTransform = null;
			Transforms drTransforms = detachedRef.getTransforms();
			
			// With no transforms, null is passed, so the reference carries no Transforms element.
			if(drTransforms!=null)
			{	
				int numberOfTransforms = drTransforms.size();
				xasTransform = new org.apache.xml.security.transforms.Transforms(getOwnerDocument());
				
				for(int k=0;k<numberOfTransforms;k++)
				{
					boolean haveThisTransformProperty = true;
					
					if(haveThisTransformProperty)
					{
						xasTransform.addTransform((String)drTransforms.elementAt(k));
					}//end if
				}//end for		
			}//end if
			
			boolean useDetachedReferenceID = true;
			String referenceID = detachedRef.getReferenceID();
			
			// The caller's reference ID is kept only if it is non-empty and no element in the
			// document already has it; otherwise a new ID is generated.
			if(Util.Empty(referenceID))
			{
				//Use default naming scheme
				useDetachedReferenceID = false;
			}
			else
			{
				Element certRef = XMLUtils.GetElementById(getOwnerDocument(),referenceID);
				
				if(certRef!=null)
				{
					//ID already taken, use the default naming scheme
					useDetachedReferenceID = false;
				}
			}
		
			if(useDetachedReferenceID==false)
			{
				referenceID = generateId("Reference");
			}
											
			String hashAlgURI = detachedRef.getDigestAlgURI();
			
			// A null digest URI falls back to the context's digest method.
			if(hashAlgURI==null)
			{
				//Use Default
				hashAlgURI = signContext.getDigestMethod();
			}
			this.xasSignature.addDocument(detachedRef.getReferenceURI(), xasTransform,hashAlgURI, referenceID,null);
			
			//Add optional DataObjectFormat
			DataObjectFormat dataObjectFormat = context.CreateDataObjectFormat(detachedRef,signContext.getIncludeDataObjectFormat());
			
			if(dataObjectFormat!=null)
			{
				StringBuffer dataObjectFormatURIBuffer = new StringBuffer();
				dataObjectFormatURIBuffer.append("#");
				dataObjectFormatURIBuffer.append(referenceID);
							
				DataObjectFormatType dataObjectFormatElement = new DataObjectFormatType(dataObjectFormat,dataObjectFormatURIBuffer.toString());
				dataObjectFormatElement.setXAdESVersion(getXAdESVersion());
				this.dataObjectFormats.addElement(dataObjectFormatElement);																	
			}//end if
			
			// The timestamp include points at the reference by "#" plus its ID and is marked as
			// base64-encoded.
			if(detachedRef.getIncludeInDataObjectsTimeStamp()==true)
			{
				StringBuffer includeBuffer = new StringBuffer();
				includeBuffer.append("#");
				includeBuffer.append(referenceID);
				boolean includeBase64Encoded = true;
				
				IncludeType otherXMLReferenceInclude = new IncludeType(includeBuffer.toString(),includeBase64Encoded);
				otherXMLReferenceInclude.setXAdESVersion(getXAdESVersion());
				this.timeStampIncludes.addElement(otherXMLReferenceInclude);
			}//end if
									
			this.detachedElements.addElement(XMLUtils.SelectReferenceByIdFromSignature(this.xasSignature.getElement(), referenceID));
		}//end for							
	}//end addDetachedReferences

}
