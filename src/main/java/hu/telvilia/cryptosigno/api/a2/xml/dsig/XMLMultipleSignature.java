package hu.telvilia.cryptosigno.api.a2.xml.dsig;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/** XMLMultipleSignature implemenation
 *
 * Multiple Signature Syntax Functions: a document holding parallel
 * and counter Signature elements.
 */
public class XMLMultipleSignature {

	protected Document document;
	protected String baseURI;
	protected Element lastAddedSignatureElement;

	/** Constructor to get an existing document.
	 *
	 * @param   document     The document to be signed
	 * @param   baseURI      URI of the original document or null
	 * @throws  NullPointerException			if the document is null
	 */
	public XMLMultipleSignature(Document document, String baseURI) throws
NullPointerException {
		// Chaining to the document constructor sets the default base URI first, so a null or empty
		// baseURI keeps that default instead of leaving the field null.
		this(document);
		if (!Util.Empty(baseURI)) {
			this.baseURI = new String(baseURI);
		}
	}

	/** Constructor to get an existing XML document.
	 *
	 * @param	document	The document to be signed
	 * @throws	NullPointerException	if the document is null
	 */
	public XMLMultipleSignature(Document document) throws
NullPointerException {
		super();

		if (document == null) {
			throw new NullPointerException("null document");
		}

		this.document = document;
		// Instances built from a bare document always get the fixed default URI, so getBaseURI()
		// does not return null for them.
		setDefaultBaseURI();
	}


	/** Creates an XMLMultipleSignature from an XML file.
	 *
	 * @param file		An XML file containing one or more XMLMultipleSignature structures
	 * @exception		NullPointerException		file is null
	 * @exception		ParserConfigurationException when in reading the file
	 * @exception		SAXException when in reading the file
	 * @exception		TransformerException when in reading the file
	 * @exception		IOException when the file does not exist or there is something wrong with its content
	 * @exception		MalformedURLException when the path-name string does not correspond to a URL
	 * @see			#saveToFile(File file)
	 */
	public XMLMultipleSignature(File file) throws
NullPointerException,
		ParserConfigurationException,
		SAXException,
		TransformerException,
		IOException,
		MalformedURLException {
		super();

		if (file == null) {
			throw new NullPointerException("null file");
		}

		// The stream is opened here and always closed in the finally block, even when parsing
		// fails.
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(
				file));
		try {
			this.document = Util.ReadDocumentFrom(bis);
			// The base URI is set only after parsing succeeds, and it is the file's own URL rather
			// than the default.
			this.baseURI = file.toURI().toURL().toString();
		}
		finally {
			bis.close();
		}
	}


	/** Creates an XMLMultipleSignature from an XML in-putstream.
	 * @param inputStream		The stream containing the XML
	 * @param baseURI			URI of the original inputstream or null
	 * @exception		NullPointerException		inputstream is null
	 * @exception		ParserConfigurationException when in reading the document
	 * @exception		SAXException when in reading the document
	 * @exception		TransformerException when in reading the document
	 * @exception		IOException when there is something wrong with its content
	 * @see			#saveToFile(File file)
	 */
	public XMLMultipleSignature(InputStream inputStream, String baseURI) throws
NullPointerException,
		ParserConfigurationException,
		SAXException,
		TransformerException,
		IOException {

		// As with the document constructor, a null or empty baseURI leaves the default set by the
		// chained constructor.
		this(inputStream);
		if (!Util.Empty(baseURI)) {
			this.baseURI = new String(baseURI);
		}
	}


	/** Creates an XMLMultipleSignature from an XML in-putstream.
	 *
	 * @param inputstream		The stream containing the XML
	 * @exception		NullPointerException		inputstream is null
	 * @exception		ParserConfigurationException when in reading the document
	 * @exception		SAXException when in reading the document
	 * @exception		TransformerException when in reading the document
	 * @exception		IOException when there is something wrong with its content
	 * @see			#saveToFile(File file)
	 */
	public XMLMultipleSignature(InputStream inputstream) throws NullPointerException,
		ParserConfigurationException,
		SAXException,
		TransformerException,
		IOException {
		super();

		if (inputstream == null) {
			throw new NullPointerException("null InputStream");
		}

		// This constructor does not close the caller's stream.
		this.document = Util.ReadDocumentFrom(inputstream);
		setDefaultBaseURI();
	}


	/** Copy constructor.
	 *
	 * @param   original
	 * @exception		NullPointerException					original is null
	 * @exception		ParserConfigurationException			when in reading the file
	 * @exception		SAXException							when in reading the file
	 * @exception		TransformerException					when in reading the file
	 * @exception		MalformedURLException					when in generating the baseURI
	 * @exception		IOException								when in reading the file
	 * @exception		ApiXMLException							when in reading the file
	 */
	public XMLMultipleSignature(XMLMultipleSignature original) throws NullPointerException,
		ParserConfigurationException,
		SAXException,
		TransformerException,
		MalformedURLException,
		IOException,
		ApiXMLException {

		if (original == null) {
			throw new NullPointerException("null multiplesignature");
		}

		// The copy is made by writing the original out and parsing the bytes back in. This gives a
		// separate Document, so later changes to either object do not reach the other.
		ByteArrayOutputStream bOS = new ByteArrayOutputStream();
		Util.WriteTo(original.document, bOS, true);
		this.document = Util.ReadDocumentFrom(new ByteArrayInputStream(bOS.
						  toByteArray()));
		this.baseURI = new String(original.baseURI);

		// The original's last-added element belongs to the original's tree, so it cannot be
		// reused. It is looked up again in the new document by its Id. If no element with that Id
		// is found, the copy has no last-added element and getLastAddedSignatureElement() throws.
		Element originalLastAddedSignatureElement = original.lastAddedSignatureElement;
		if (originalLastAddedSignatureElement != null) {
			String id = XMLUtils.GetIdOf(originalLastAddedSignatureElement);
			Element elementWithSameId = XMLUtils.GetElementById(this.document, id);
			if (elementWithSameId != null) {
				this.setLastAddedSignatureElement(elementWithSameId);
			}
		}
	}

	/**
	 * Sets the default base URI.
	 */
	private void setDefaultBaseURI() {
		// Used whenever no base URI is supplied, so these instances never hold a null base URI.
		this.baseURI = "file:XMLMultipleSignature.xml";
	}


	/** Returns the containing document.
	 *
	 * @return The containing document.
	 */
	public Document getDocument() {
		return document;
	}

	/** Returns the base URI used to create this XMLMultipleSignature.
	 * E.g. it is the URI of the file form which this object is created.
	 * @return The bas URI.
	 */
	public String getBaseURI() {
		return baseURI;
	}

	/** Saves the document to the file file and sets the baseURI to this file.
	 *
	 * @param file			The file name.
	 * @exception		ApiXMLException	When there is a problem with the Xml document.
	 * @exception		IOException	it there is a problem writing the file
	 * @exception		MalformedURLException	it there is a problem converting file to URL
	 * @see		#XMLMultipleSignature(File file)
	 */
	public void saveToFile(File file) throws ApiXMLException, IOException, MalformedURLException {
		// FileOutputStream truncates an existing file before anything is written.
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
		try {
			Util.WriteTo(this.document, bos, true);
			// The base URI moves to the new file only after the write succeeds. If the close in
			// the finally block then fails, the base URI has already been updated.
			this.baseURI = file.toURI().toURL().toString();
		}
		finally {
			bos.close();
		}
	}

	/** Writes the document to an outputstream.
	 *
	 * @param	outputstream	The outputstream to be written to.
	 * @exception		ApiXMLException	When there is a problem with the Xml document.
	 * @exception		IOException	it there is a problem writing the stream
	 */
	public void writeTo(OutputStream outputstream) throws ApiXMLException, IOException {
		// The caller's stream is not closed here.
		Util.WriteTo(this.document, outputstream, true);
	}


	/** Sets the reference to the last Signature element added to the document with a signature operation.
	 * @param signatureElement Element to be referenced
	 */
	public void setLastAddedSignatureElement(Element signatureElement) {
		this.lastAddedSignatureElement = signatureElement;
	}

	/** Returns the reference to the last added Signature element added to the document
	 * with a signature operation.
	 *
	 * @return The reference of the last added Signature element
	 * @exception ApiXMLException   if there is no such element
	 */
	public Element getLastAddedSignatureElement() throws ApiXMLException {
		// Only setLastAddedSignatureElement() and the copy constructor assign this field, so a
		// freshly parsed document has no last-added element.
		if (this.lastAddedSignatureElement == null) {
			throw new ApiXMLException("No new Signature element in this multiple signature document");
		}
		return this.lastAddedSignatureElement;
	}


	/** Locates and returns the first Signature element of this XMLMultipleSignature.
	 *
	 * @return   the first Signature element
	 * @exception   ApiXMLException  if there is no such element
	 * @exception TransformerException if there is a problem when searching for tha elements.
	 */
	public Element getFirstSignatureElement() throws ApiXMLException, TransformerException {
		// create a namespace for ds
		Element nsResolver =
			document.createElementNS((String) null, "namespaceContext");
		// Namespace declarations must use the xmlns namespace. This binds the ds prefix that the
		// XPath below uses to the XML-DSig namespace. The resolver element is never attached to
		// the document.
		nsResolver.setAttributeNS(
			"http://www.w3.org/2000/xmlns/", "xmlns:ds",
			"http://www.w3.org/2000/09/xmldsig#");
		// find the first signature element with XPath
		Element signatureElement = (Element)XPathAPI.selectSingleNode(
										   document,
										   "//ds:Signature[1]", nsResolver);
		// "//ds:Signature[1]" matches every Signature that comes first among its siblings.
		// selectSingleNode returns the first of these in document order, which is the first
		// Signature in the document.
		if (signatureElement == null) {
			throw new ApiXMLException(
				"No Signature element in this document");
		}

		return signatureElement;
	}

	/** Returns an array of parallel Signature element of this XMLMultipleSignature
	 * or empty array if there is no such element.
	 *
	 * @return   an array of Signature elements
	 * @exception   TransformerException   if there is a problem when searching for tha elements.
	 */

	public Element[] getParallelSignatureElements() throws ApiXMLException,
		TransformerException {

		// Passing null selects the whole-document walk, which leaves out Id-less Signatures and
		// those placed directly inside a XAdES CounterSignature.
		Element[] parallelNonCounterSignatures = getParallelSignatureElements(null);

		return parallelNonCounterSignatures;
	}

	/** Returns an array of parallel Signature elements given as the first element of siblings.
	 * The parameter siblings is usually the first Signature element of an XMLMultipleSignature.
	 * If it is null then returns the array of all Signature elements of the document
	 * or empty array if there is no such element.
	 * <p>NOTE: In that case Signature elements directly inside a XAdES CounterSignature element,
	 * and Signature elements without an Id, are excluded.</p>
	 * @param siblings   first of the parllel sibling Signature elements or null
	 * @return   an array of Signature elements
	 */
	public Element[] getParallelSignatureElements(Element siblings) {
		ArrayList nonCounterSignatureElements;
		if (siblings != null) {
			nonCounterSignatureElements = new ArrayList();
			// The walk starts at the given node itself and only moves forward, so preceding
			// siblings are never returned. Siblings that are not ds:Signature are skipped. Unlike
			// the whole-document walk, this branch applies no Id filter and no CounterSignature
			// filter.
			Node currentNode = siblings;
			while (currentNode != null) {
				if ("Signature".equals(
							currentNode.getLocalName())
						&& "http://www.w3.org/2000/09/xmldsig#".equals(currentNode.
												  getNamespaceURI())
					) {
					nonCounterSignatureElements.add((Element)currentNode);
				}
				currentNode = currentNode.getNextSibling();
			}
		}
		else {
			nonCounterSignatureElements = collectSignatureElements(getDocument());
		}

		int size = nonCounterSignatureElements.size();
		Element[] nonCounterSignaturesArray = new Element[size];
		for (int i = 0; i < size; i++) {
			nonCounterSignaturesArray[i] = (Element)
										   nonCounterSignatureElements.get(i);
		}

		return nonCounterSignaturesArray;

	}

	/**
	 * This method collects (non-counter) signature elements of a document.
	 *
	 * @param document
	 *            the document containing (non-counter)signature element(s)
	 *
	 * @return a list of signature elements having an Id
	 */
	private static ArrayList collectSignatureElements(Document document) {
		ArrayList signatureElements = new ArrayList();
		if (document == null) {
			return signatureElements;
		}
		/*
		 * Walk down the whole tree in document order and find all
		 * Signature elements.
		 */
		Node curr = document.getDocumentElement();
		// The walk ends when climbing reaches the document element's parent, the Document node.
		Node parent = curr.getParentNode();
		Node rememberParent = parent;
		Node prev = null;
		while (curr != null) {
			if (curr.getNodeType() == Node.ELEMENT_NODE) {
				Element el = (Element) curr;
				if ("Signature".equals(el.getLocalName())
					&& "http://www.w3.org/2000/09/xmldsig#".equals(el
						.getNamespaceURI())) {
					/*
					 * ignore Signature elements embedded in XAdES counter
					 * Signatures, they belong to the embedding Signature;
					 * only Signature elements with an Id are collected.
					 */
					Node ancestor = el.getParentNode();
					// Only the direct parent is tested. A Signature nested deeper under a
					// CounterSignature is still collected. Both the XAdES 1.3.2 and 1.2.2
					// namespaces count as CounterSignature.
					if (ancestor != null) {
						if (
							(
								!(
									"CounterSignature"
									.equals(ancestor.getLocalName())
									&&
									("http://uri.etsi.org/01903/v1.3.2#".equals(
										 ancestor.getNamespaceURI())
									 ||
									 "http://uri.etsi.org/01903/v1.2.2#".equals(
										 ancestor.getNamespaceURI())
									)
								)
							)
							&&
							!Util.Empty(XMLUtils.GetIdOf(el))
						) {
							signatureElements.add(el);
						}

					}
					else {
						if (!Util.Empty(XMLUtils.GetIdOf(el))) {
							signatureElements.add(el);
						}
					}
				}
			}
			// This is a pre-order walk: first child, else next sibling, else climb to the nearest
			// ancestor that has a next sibling. For <a><b/><c/></a> it visits a, b, c. It then
			// climbs to a and then to the Document, where it stops.
			prev = curr;
			curr = curr.getFirstChild();
			if (curr == null) {
				curr = prev.getNextSibling();
			}
			// climb up until a next sibling is found or the walk is back at the start
			while (curr == null) {
				prev = prev.getParentNode();
				if (prev == rememberParent) {
					break;
				}
				curr = prev.getNextSibling();
			}
		}
		return signatureElements;
	}


	/** Returns an array of counter Signature elements
	 * or empty array if there is no such element.
	 *
	 * @param nonCounterSignatureElement the Signature which may be potentially counter signed
	 * or null if there is no such element.
	 * @return   an array of Signature elements
	 */
	public Element[] getCounterSignatureElements(Element nonCounterSignatureElement) {

		ArrayList counterSignatureElements = new ArrayList();
		// The path followed is Object with QualifyingProperties, then UnsignedSignatureProperties,
		// then the CounterSignature children.
		Element objectWithQualifyingProperties = XMLUtils.SelectObjectWithQualifyingProperties(nonCounterSignatureElement);
		if (objectWithQualifyingProperties != null) {
			Element signaturePropertiesElement = XMLUtils.SelectUnsignedSignaturePropertiesFromObject(objectWithQualifyingProperties);
			if (signaturePropertiesElement != null) {
				// The XAdES namespace is read from the found element, so documents in either
				// supported XAdES version are handled.
				String etsiVersion = XMLUtils.GetXAdESNamespace(signaturePropertiesElement);
				int counterSignatureElementsTotal = XMLUtils.ChildCountOf(signaturePropertiesElement, etsiVersion, "CounterSignature");
				for (int j = 0; j < counterSignatureElementsTotal; j++) {
					Element counterSignatureElement = XMLUtils.GetChildElementOf(signaturePropertiesElement, etsiVersion, "CounterSignature", j);
					Element dsSignatureElement;
					// Only the first ds:Signature (index 0) of each CounterSignature is taken,
					// giving one entry per CounterSignature.
					dsSignatureElement = XMLUtils.GetChildElementOf(counterSignatureElement, "http://www.w3.org/2000/09/xmldsig#", "Signature", 0);
						counterSignatureElements.add(dsSignatureElement);
					}
				}
			}


		int size = counterSignatureElements.size();
		Element[] counterSignaturesArray = new Element[size];
		for (int i = 0; i < size; i++) {
			counterSignaturesArray[i] = (Element)
										counterSignatureElements.get(i);
		}

		return counterSignaturesArray;

	}


	/** Returns a SortMap of all (parallel and counter) Signature Id-s
	 * in the XMLMultipleSignature with key Id-s and keySet sorted by Id-s
	 * and with values associated to it the Signature elemetns.
	 * Note: the parallel Signature elements are those returned by
	 * {@link #getParallelSignatureElements()}.
	 *
	 * @return   a SortedMap of all Signature Ids
	 * @exception   ApiXMLException  if there is no such element
	 * @exception TransformerException if there is a problem when searching for tha elements.
	 */
	public SortedMap exploreSignatureIds() throws ApiXMLException, TransformerException {
		SortedMap sortedSignatureIdsAndCounterSignatures = new TreeMap();
		// Filled in pre-order: each parallel Signature is followed by its whole counter-signature
		// tree.
		Vector signatureElements = new Vector();
		Element[] parallels = getParallelSignatureElements();

		for (int i = 0; i < parallels.length; i++) {
			addSignatureAndCounterSignatures(parallels[i], signatureElements);
		}

		int size = signatureElements.size();
		for (int i = 0; i < size; i++) {
			Element signature = (Element) signatureElements.elementAt(i);
			// The key is the non-namespaced Id attribute. DOM returns "" when it is absent, so
			// several Id-less signatures collapse into one "" entry, and a repeated Id keeps only
			// the last element put. TreeMap sorts keys as strings, so "S10" comes before "S2".
			sortedSignatureIdsAndCounterSignatures.put(signature.getAttributeNS(null, "Id"), signature);
		}

		return sortedSignatureIdsAndCounterSignatures;
	}

	/**
	 * This method adds the given Signature element and its counter-signatures
	 * to the given signatureElements vector.
	 *
	 * @param signatureElement
	 *            a Signature element (instance of {@link Element})
	 * @param signatureElements
	 *            a vector collecting the Signature elements
	 *
	 */
	private void addSignatureAndCounterSignatures(Element signatureElement, Vector signatureElements) {
		// Order example: if S has counter-signatures C1 and C2, and C1 has D1, the vector receives
		// S, C1, D1, C2. Recursion depth grows with counter-signature nesting.
		Element[] counterSignatures = null;
		Element[] counterSignatures2 = null;
		signatureElements.addElement(signatureElement);
		counterSignatures = getCounterSignatureElements(signatureElement);
		int count1 = counterSignatures.length;
		int count2 = 0;
		if (count1 > 0) {
			for (int j = 0; j < count1; j++) {
				Element counterSignature1 = counterSignatures[j];
				counterSignatures2 = getCounterSignatureElements(counterSignature1);
				count2 = counterSignatures2.length;
				signatureElements.addElement(counterSignature1);
				if (count2 > 0) {
					for (int k = 0; k < count2; k++) {
						addSignatureAndCounterSignatures(counterSignatures2[k], signatureElements);
					}
				}
			}
		}
	}



	/** Returns a SortMap of all SignatureValue Id-s
	 * in the XMLMultipleSignature with key Id-s and keySet sorted by Id-s
	 * and with values associated to it the SignatureValue elemetns.
	 * Note: the Signature elements are those explored by {@link #exploreSignatureIds()}.
	 *
	 * @return   a SortedMap of all SignatureValue Ids
	 * @exception   ApiXMLException  if there is no such element
	 * @exception TransformerException if there is a problem when searching for tha elements.
	 */
	public SortedMap exploreSignatureValueIds() throws ApiXMLException, TransformerException {
		SortedMap sortedSignatureIdsAndCounterSignatures = new TreeMap();
		// This map is keyed by Signature Id and holds Signature elements, despite its name.
		SortedMap sortedSignatureIdsAndSignatureValues = exploreSignatureIds();
		Set ids = sortedSignatureIdsAndSignatureValues.keySet();

		for (Iterator it = ids.iterator(); it.hasNext();) {
			Element signature = (Element)sortedSignatureIdsAndSignatureValues.get((String)it.next());
			Element signatureValue = getSignatureValueElement(signature);
			// Keys are SignatureValue Ids. A missing Id becomes "". If two values share an Id, the
			// one reached last wins, which is the one whose Signature Id sorts last.
			sortedSignatureIdsAndCounterSignatures.put(signatureValue.getAttributeNS(null, "Id"), signatureValue);
		}

		return sortedSignatureIdsAndCounterSignatures;
	}



	/** Returns the SignatureValue Element child of the element Signature.
	 *
	 * @param signatureElement   Signature element.
	 * @return   a SignatureValue Element
	 */
	public Element getSignatureValueElement(Element signatureElement) {
		return XMLUtils.SelectSignatureValueFromSignature(signatureElement);
	}

}
