/*
 * Resolves same-document "#id" references for an XML signature. It looks up the target element
 * first by an id in each namespace held in NamespaceList, which starts with the WS-Security
 * utility namespace, and then by a generic id. canResolve reports whether a namespaced match
 * exists; resolveToElement returns the matched element, and resolveToNodeSet turns that element's
 * subtree into a set of nodes without comments. Resolving to a byte array, stream or file always
 * throws ApiXMLException.
 */
package hu.telvilia.cryptosigno.app.common.signing;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.ReferenceResolver;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A custom URI resolver class for SOAP signature
 */
public class SOAPReferenceResolver implements ReferenceResolver {

    private static Log LOGGER = LogFactory
                    .getLog(SOAPReferenceResolver.class);

    /**
     * Namespaces searched for the id attribute. Each entry becomes a key in the map passed to
     * FindElementByIds, and every key maps to the same id. The field is protected, so subclasses
     * can add entries.
     */
    protected List NamespaceList = new ArrayList();

    private static boolean DEBUG = false;

    /**
     * Picks the code canResolve returns for a found element: 5 when true, 4 while it stays false.
     */
    private static boolean RESOLVE_TO_NODESET = false;

    public SOAPReferenceResolver() {
        NamespaceList.add("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
    }

    public boolean canResolveSameDocumentURI() {
        return true;
    }

    /**
     * @see hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.ReferenceResolver#canResolve(org.w3c.dom.Attr, java.lang.String)
     */
    public int canResolve(Attr uriattribute, String baseuri) {
        String urinodevalue = uriattribute.getNodeValue();
        String urinodenamespace = uriattribute.getNamespaceURI();

        // Only fragment URIs such as "#body" are checked; any other value, including an empty one,
        // yields 0.
        if (urinodevalue.startsWith("#")) {
            String idtosearch = urinodevalue.substring(1);
            Iterator it;
            // A TreeMap keyed by namespace, so duplicate namespaces in the list collapse into one
            // entry. For "#body" with the default list, the map holds one entry from the utility
            // namespace to "body".
            SortedMap idmap = new TreeMap();
            String ns;
            for (it = NamespaceList.iterator(); it.hasNext();) {
                ns = (String) it.next();
                idmap.put(ns, idtosearch);
            }
            // Only namespaced ids are tried here. An element reachable only through the generic-id
            // fallback in the resolve methods makes this return 0.
            Element element = hu.telvilia.cryptosigno.api.a2.xml.XMLUtils
                            .FindElementByIds(uriattribute.getOwnerDocument(),
                                            idmap);
            // 5: resolvable to a node set, 4: resolvable to an element, 0: cannot resolve
            if (element != null) {
                if (RESOLVE_TO_NODESET) {
                    return 5;
                } else {
                    return 4;
                }
            } else {
                return 0;
            }
        }
        return 0;
    }
    /**
     * @see hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.ReferenceResolver#resolveToByteArray(org.w3c.dom.Attr, java.lang.String)
     */
    public byte[] resolveToByteArray(Attr URI, String BaseURI)
                    throws ApiXMLException {
        // Callers must use resolveToElement or resolveToNodeSet; the other three resolution forms
        // always fail.
        throw new ApiXMLException("Unsupported method: resolveToByteArray()");
    }
    /**
     * @see hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.ReferenceResolver#resolveToInputStream(org.w3c.dom.Attr, java.lang.String)
     */
    public InputStream resolveToInputStream(Attr URI, String BaseURI)
                    throws ApiXMLException {
        throw new ApiXMLException("Unsupported method: resolveToInputStream()");
    }
    /**
     * @see hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.ReferenceResolver#resolveToFile(org.w3c.dom.Attr, java.lang.String)
     */
    public File resolveToFile(Attr URI, String BaseURI) throws ApiXMLException {
        throw new ApiXMLException("Unsupported method: resolveToFile()");
    }
    /**
     * @see hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.ReferenceResolver#resolveToElement(org.w3c.dom.Attr, java.lang.String)
     */
    public Element resolveToElement(Attr URI, String BaseURI)
                    throws ApiXMLException {

        Set set = null;
        String uriNodeValue = URI.getNodeValue();
        Document doc = URI.getOwnerDocument();

        org.apache.xml.security.utils.XMLUtils.circumventBug2650(doc);

        // Drops the leading "#", so "#body" gives "body". An empty value makes substring throw
        // StringIndexOutOfBoundsException before any lookup.
        String id = uriNodeValue.substring(1);

        // try to find by wsu:ID
        Iterator it;
        SortedMap idmap = new TreeMap();
        String ns;
        for (it = NamespaceList.iterator(); it.hasNext();) {
            ns = (String) it.next();
            idmap.put(ns, id);
        }
        Element selectedElem = hu.telvilia.cryptosigno.api.a2.xml.XMLUtils
                        .FindElementByIds(doc, idmap);

        // The generic id lookup runs only when no namespaced id matched, so a wsu-style id wins
        // when both exist.
        if (selectedElem == null) {
            selectedElem = hu.telvilia.cryptosigno.api.a2.xml.XMLUtils
                            .FindElementById(doc, id, null);
        }
        if (selectedElem != null) {
            return selectedElem;
        } else {
            // Reached only when neither lookup finds the id; no partial result is returned.
            throw new ApiXMLException(
                            "Unable to find element with wsu:Id or generic Id: "
                                            + id);
        }
    }

    /**
     * @see hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.ReferenceResolver#resolveToNodeSet(org.w3c.dom.Attr, java.lang.String)
     */
    public Set resolveToNodeSet(Attr URI, String BaseURI)
                    throws ApiXMLException {

        Set set = null;
        String uriNodeValue = URI.getNodeValue();
        Document doc = URI.getOwnerDocument();

        org.apache.xml.security.utils.XMLUtils.circumventBug2650(doc);

        String id = uriNodeValue.substring(1);

        // try to find by wsu:ID
        Iterator it;
        SortedMap idmap = new TreeMap();
        String ns;
        for (it = NamespaceList.iterator(); it.hasNext();) {
            ns = (String) it.next();
            idmap.put(ns, id);
        }
        Element selectedElem = hu.telvilia.cryptosigno.api.a2.xml.XMLUtils
                        .FindElementByIds(doc, idmap);

        if (selectedElem == null) {
            selectedElem = hu.telvilia.cryptosigno.api.a2.xml.XMLUtils
                            .FindElementById(doc, id, null);
        }

        if (selectedElem != null) {

            // The result is built fresh on each call from the element's current subtree.
            set = dereferenceSameDocumentURI(selectedElem);

            return set;

        } else {

            throw new ApiXMLException(
                            "Unable to find element with wsu:Id or generic Id: "
                                            + id);

        }
    }

    /**
     * @see hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.ReferenceResolver#cloneIt()
     */
    public ReferenceResolver cloneIt() {
        // Builds a new instance rather than copying this one, so namespaces added to NamespaceList
        // after construction are not carried over.
        return new SOAPReferenceResolver();
    }

    /**
     * A null node yields an empty set rather than null.
     */
    private Set dereferenceSameDocumentURI(Node node) {
        Set nodeSet = new HashSet();
        if (node != null) {
            nodeSetMinusCommentNodes(node, nodeSet, null);
        }
        return nodeSet;
    }

    /**
     * Walks the subtree depth first. prevSibling is the preceding child of the same parent, or
     * null for the first child and for the starting node.
     */
    private void nodeSetMinusCommentNodes(Node node, Set nodeSet,
                    Node prevSibling) {
        if (this.DEBUG)
            this.LOGGER.debug("Tag: " + node.getNodeName() + ", '"
                            + node.getNodeValue() + "'");
        switch (node.getNodeType()) {

            case Node.ELEMENT_NODE:
                // Every attribute of an element is added along with the element itself; because
                // the set is a HashSet, the order carries no meaning.
                NamedNodeMap attrs = node.getAttributes();
                if (attrs != null) {
                    for (int i = 0; i < attrs.getLength(); i++) {
                        if (this.DEBUG)
                            this.LOGGER.debug("Attr: "
                                            + attrs.item(i).getNodeName()
                                            + ", '"
                                            + attrs.item(i).getNodeValue()
                                            + "'");
                        nodeSet.add(attrs.item(i));
                    }
                }
                nodeSet.add(node);
                // Tracks the previous child so the text case below can see whether the node before
                // it was also text.
                Node pSibling = null;
                for (Node child = node.getFirstChild(); child != null; child = child
                                .getNextSibling()) {
                    nodeSetMinusCommentNodes(child, nodeSet, pSibling);
                    pSibling = child;
                }
                break;

            // Comments are left out of the set, so they take no part in the referenced content.
            case Node.COMMENT_NODE:
                // do nothing;
                break;

            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                // A text or CDATA node that directly follows another text or CDATA node is
                // skipped. For a run of text "a" then CDATA "b", only "a" enters the set.
                if (prevSibling != null
                                && (prevSibling.getNodeType() == Node.TEXT_NODE || prevSibling
                                                .getNodeType() == Node.CDATA_SECTION_NODE)) {
                    return;
                }
            // Text and CDATA nodes that were not skipped fall through to here and are added, as
            // are processing instructions. Node types with no case, such as entity references, are
            // neither added nor descended into.
            case Node.PROCESSING_INSTRUCTION_NODE:
                nodeSet.add(node);
                break;
        }
        return;
    }
}
