package hu.telvilia.cryptosigno.api.a2.xml.xades;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.objects.NoticeRef;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A class representing a <code>NoticeReferenceType</code> element in the XAdES namespace
* <p> It encapsulates a NoticeReference XML element. The methods of this object are
* capable of building this object from an XML DOM element or create an XML DOM element
* from this object. 
* <p> This class is built with passing a NoticeRef object as the constructor
* parameter
* <p> <i>XAdES elements contain extra white-spaces. <code>NoticeReferenceType</code> 
* is not an exception here.</i> 
*/
public class NoticeReferenceType extends XMLType {
    protected NoticeRef NoticeRef;

    /** Constructor
    * <br> If ref==null, the constructor throws a NullPointerException
    */
    public NoticeReferenceType(NoticeRef ref) throws NullPointerException {
        if (ref == null) throw new NullPointerException("null noticeref");
        this.NoticeRef = ref;
    }


    /** Returns the NoticeRef object
    */
    public NoticeRef getNoticeRef() {
        return this.NoticeRef;
    }


    /** Constructor
    * @param element Must not be null, otherwise a NullPointerException is thrown
    * @param baseuri Not used (should be null)
    * @throws ApiXMLException If the element contains bad content
    */
    public NoticeReferenceType(Element element, String baseuri) throws ApiXMLException {
        // The namespace URI returned by the check is the one used to find the child elements.
        String XAdESnsURI = this.checkXAdESNamespace(element);
        try {
            NoticeRef noticeref = null;

            Vector v = null;
            String organization = null;
            int nona = -1;

            // Getting XMLdsig/XAdES Elements
            Element xades_Organization = null;
            Element xades_NoticeNumber = null;
            Element xades_NoticeNumbers = null;

            v = new Vector();

            // Getting child elements

            xades_Organization = XMLUtils.GetChildElementOf(element, XAdESnsURI, "Organization", 0);
            // The organization is taken from the first Organization child.
            organization = XMLUtils.GetTextFromIgnoreEmptyLines(xades_Organization);

            // Getting nona

            xades_NoticeNumbers = XMLUtils.GetChildElementOf(element, XAdESnsURI, "NoticeNumbers", 0);

            // Every int child is first collected as text; the numbers are parsed afterwards.
            int nonacount = XMLUtils.ChildCountOf(xades_NoticeNumbers, XAdESnsURI, "int");

            for (int i=0; i<nonacount; i++) {
                xades_NoticeNumber = XMLUtils.GetChildElementOf(xades_NoticeNumbers, XAdESnsURI, "int", i);
                v.addElement(XMLUtils.GetTextFromIgnoreEmptyLines(xades_NoticeNumber));
            }
            // Creating NoticeRef

            String text = (String)v.elementAt(0);
            // At least one number is required: with no int children, elementAt(0) throws, and the
            // caller sees an ApiXMLException. parseInt also rejects text outside the int range,
            // e.g. 2147483648.
            nona = Integer.parseInt(text);

            // The first number goes into the constructor; the rest are added in document order.
            noticeref = new NoticeRef(organization, nona);

            // Adding other noticenumbers

            for (int i=1; i<nonacount; i++) {
                text = (String)v.elementAt(i);
                nona = Integer.parseInt(text);
                noticeref.addNoticeNumber(nona);
            }
            this.NoticeRef = noticeref;
        }
        catch (Exception ex) {
            throw new ApiXMLException("Unable to parse NoticeReferenceType element", ex);
        }
        this.TheState = 1;
        this.TheElement = element;
    }



    /** Returns localname of the element ("NoticeRef")
    */
    public String getBaseLocalName() {
        return "NoticeRef";
    }



    /** Creates a DOM element representing the XAdES "NoticeRef" element
    * <p> This DOM element may be inserted into a XAdES XML document tree.
    * @throws ApiXMLException If any error occurs
    * @param doc The target DOM document
    */
    public Element createElement(Document doc) throws ApiXMLException {
        // Cleared first so that a failed build leaves no element from an earlier call.
        this.TheElement = null;
 
        Element element = null;

        try {
            element = this.createElementInCorrectNamespace(doc);
            // Newline text nodes between the children give the extra white-space the class
            // documentation mentions.
            element.appendChild(doc.createTextNode("\n"));

            // organization
            Element elementorganization = this.CreateElementInNamespace(doc, this.getXAdESNamespace(), "Organization");
            elementorganization.appendChild(doc.createTextNode(this.getNoticeRef().getOrganization()));
            element.appendChild(elementorganization);
            element.appendChild(doc.createTextNode("\n"));
 
            // NoticeNumbers
            Vector vnonas = this.getNoticeRef().getNoticeNumbers();
            int nonasize = vnonas.size();
            String textnona = null;
            Element elementnonas = this.CreateElementInNamespace(doc, this.getXAdESNamespace(), "NoticeNumbers");
            // Newlines go inside NoticeNumbers only when there are two or more numbers. A single
            // number is written inline, as <NoticeNumbers><int>5</int></NoticeNumbers>.
            if (nonasize>1) elementnonas.appendChild(doc.createTextNode("\n"));
            for (int i=0; i<nonasize; i++) {
                textnona = vnonas.elementAt(i).toString();
                Element elementnona = this.CreateElementInNamespace(doc, this.getXAdESNamespace(), "int");
                elementnona.appendChild(doc.createTextNode(textnona));
                elementnonas.appendChild(elementnona);
                if (nonasize>1) elementnonas.appendChild(doc.createTextNode("\n"));
            }
            element.appendChild(elementnonas);
            element.appendChild(doc.createTextNode("\n"));
        }
        catch (Exception ex) {
            throw new ApiXMLException("Unable to create NoticeReferenceType element", ex);
        }
        this.TheState = 0;
        this.TheElement = element;
        return this.TheElement;
    }
}
