/*
 * Shows non-repudiation token XML as a tree. setContent empties the signature elements of an
 * NRToken in place, hands the pruned element to the inherited viewer and then expands the whole
 * tree. The nested renderer labels element nodes through a shared map from local names to
 * translated labels, sums up the NRToken root from its TokenType, Number and Status attributes,
 * and shows text nodes that parse as Zulu dates in formatted form. If rendering fails, it falls
 * back to the plain renderer label after logging the failure or opening an error window.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;

import java.awt.Component;
import java.util.Date;
import java.util.TreeMap;

import javax.swing.JLabel;
import javax.swing.JTree;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;

/**
 * Panel a letagadhatatlansági bizonyítékok (NRToken) megjelenítésére
**/

public class TokenViewerPanel extends NRTokensViewerPanel {

	/**
	 * A naplózó
	**/
	protected static Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.app.common.gui.TokenViewerPanel");

	/**
	 * <b>Konstruktor</b>
	**/
	public TokenViewerPanel(App app) {
		super(app,1,false);
	}

	/**
	 * Returns the token renderer defined below, so nodes get their labels from its translation map
	 * and the NRToken root gets its summary.
	 */
	protected TreeCellRenderer createTreeCellRenderer() {
		return new TokenTreeCellRenderer(App);
	}

	/**
	 * The element must be non-null and have a non-null local name, because the NRToken check
	 * dereferences both. Signature content is removed from the given DOM itself, so the caller's
	 * document loses it as well.
	 */
	public void setContent(Element element) {
		// NRToken esetén az aláírások tartalma nem jelenik meg a fában

		if (element.getLocalName().equals("NRToken")) {
			// Kezdeti aláírás tartalmának törlése
			Element sigelement = element;
			// At each level only the first matching child (index 0) in the token namespace is
			// followed. If any step of SignedTokenProperties, NRSInfo, InitialSignature is
			// missing, the InitialSignature part is skipped and the Signature step below still
			// runs.
			sigelement = XMLUtils.GetChildElementOf(sigelement,"http://www.telvilia.hu/ns/eanr/v1.0.0#","SignedTokenProperties",0);
			if (sigelement != null) {
				sigelement = XMLUtils.GetChildElementOf(sigelement,"http://www.telvilia.hu/ns/eanr/v1.0.0#","NRSInfo",0);
				if (sigelement != null) {
					sigelement = XMLUtils.GetChildElementOf(sigelement,"http://www.telvilia.hu/ns/eanr/v1.0.0#","InitialSignature",0);
					if (sigelement != null) {
						// Removing the first child until none remain empties the element but keeps
						// it, so the tree still shows an InitialSignature node, only without a
						// subtree.
						while (sigelement.hasChildNodes()) {
							sigelement.removeChild(sigelement.getFirstChild());
						}
					}
				}
			}
			// XML aláírás tartalmának törlése
			sigelement = element;
			// Only a direct xmldsig Signature child of the token is emptied; signatures nested
			// deeper keep their content.
			sigelement = XMLUtils.GetChildElementOf(sigelement,"http://www.w3.org/2000/09/xmldsig#","Signature",0);
			if (sigelement != null) {
				while (sigelement.hasChildNodes()) {
					sigelement.removeChild(sigelement.getFirstChild());
				}
			}
		}

		// The pruning above has to run before this call so that the tree is built without the
		// signature subtrees.
		super.setContent(element);

		// Expansion comes after the content is set, so it covers the newly built nodes.
		fullExpandTree();
	}

	/**
	 * A fa csomópontjainak megjelenítője
	**/
	static public class TokenTreeCellRenderer extends TreeCellRenderer {

		/**
		 * One map is shared by all renderer instances and maps a local element or attribute name
		 * to its display label. The first constructor that finds the map empty fills it, so every
		 * label is translated through that first app's assistant.
		 */
		protected static TreeMap MAP = new TreeMap();
		
		public TokenTreeCellRenderer(App app) {
			super(app);
			// Later instances see a non-empty map and skip the translation calls.
			if (MAP.size() == 0) {
				AppAssistant ass = app.getAssistant();
				MAP.put("SignedTokenProperties",ass.translateIt("bizony\u00edt\u00e9k al\u00e1\u00edrt tulajdons\u00e1gai"));
				MAP.put("Petition",ass.translateIt("k\u00e9relem"));
				MAP.put("Affirmation",ass.translateIt("meger\u0151s\u00edt\u00e9s"));
				MAP.put("Notification",ass.translateIt("\u00e9rtes\u00edt\u00e9s"));
				MAP.put("PolicyIndication",ass.translateIt("szab\u00e1lyzat jelz\u00e9se"));
				MAP.put("PolicyIndication",ass.translateIt("szab\u00e1lyzat jelz\u00e9se"));
				MAP.put("Subject",ass.translateIt("bizony\u00edt\u00e9k alanya"));
				MAP.put("Generator",ass.translateIt("bizony\u00edt\u00e9k l\u00e9trehoz\u00f3ja"));
				MAP.put("Requester",ass.translateIt("letagadhatatlans\u00e1g bizony\u00edt\u00e9k ig\u00e9nyl\u0151je"));
				MAP.put("ProducedAt",ass.translateIt("bizony\u00edt\u00e9k el\u0151\u00e1ll\u00edt\u00e1s\u00e1nak id\u0151pontja"));
				MAP.put("Direction",ass.translateIt("bizony\u00edt\u00e9k ir\u00e1nya"));
				MAP.put("RequestForOnlineReply",ass.translateIt("v\u00e1lasz k\u00e9rt tov\u00e1bb\u00edt\u00e1si m\u00f3dja: onl\u00e1jn"));
				MAP.put("RequestForOfflineReply",ass.translateIt("v\u00e1lasz k\u00e9rt tov\u00e1bb\u00edt\u00e1si m\u00f3dja: ofl\u00e1jn"));
				MAP.put("NRSInfo",ass.translateIt("letagadhatatlans\u00e1g t\u00e1rgya"));
				MAP.put("Messages",ass.translateIt("\u00fczenetek"));
				MAP.put("SearchResult",ass.translateIt("keres\u00e9s eredm\u00e9nye"));
				MAP.put("OtherSignedData",ass.translateIt("tov\u00e1bbi al\u00e1\u00edrt adatok"));
				MAP.put("StoragePetition",ass.translateIt("t\u00e1rol\u00e1si k\u00e9relem"));
				MAP.put("Target",ass.translateIt("adatvagyon azonos\u00edt\u00f3i"));
				MAP.put("RetrievalPetition",ass.translateIt("visszakeres\u00e9si k\u00e9relem"));
				MAP.put("RetrievalTarget",ass.translateIt("visszakeres\u00e9s adatai"));
				MAP.put("LendPetition",ass.translateIt("kik\u00e9r\u00e9si k\u00e9relem"));
				MAP.put("RolloutPetition",ass.translateIt("visszaad\u00e1si k\u00e9relem"));
				MAP.put("RolloutAffirmation",ass.translateIt("visszakap\u00e1s meger\u0151s\u00edt\u00e9se"));
				MAP.put("ValidityPeriodNotification",ass.translateIt("\u00e9rtes\u00edt\u00e9si d\u00e1tum lej\u00e1rati \u00e9rtes\u00edt\u00e9s"));
				MAP.put("Name",ass.translateIt("n\u00e9v"));
				MAP.put("EmailAddress",ass.translateIt("e-mail c\u00edm"));
				MAP.put("EntityCertificate",ass.translateIt("tan\u00fas\u00edtv\u00e1ny"));
				MAP.put("CertID",ass.translateIt("tan\u00fas\u00edtv\u00e1ny azonos\u00edt\u00f3k"));
				MAP.put("EncapsulatedX509Certificate",ass.translateIt("tan\u00fas\u00edtv\u00e1ny BASE64 k\u00f3dol\u00e1ssal"));
				MAP.put("InitialSignature",ass.translateIt("adatgazda \u00e1ltal elhelyezett kezdeti al\u00e1\u00edr\u00e1s"));
				MAP.put("MusterRoll",ass.translateIt("nyilv\u00e1ntart\u00e1si jegyz\u00e9k"));
				MAP.put("RegistryId",ass.translateIt("azonos\u00edt\u00f3k (adatgazd\u00e1n\u00e1l)"));
				MAP.put("RegistryDate",ass.translateIt("nyilv\u00e1ntart\u00e1sba v\u00e9tel id\u0151pontja (adatgazd\u00e1n\u00e1l)"));
				MAP.put("ReceivedAt",ass.translateIt("\u00e9rkez\u00e9s id\u0151pontja"));
				MAP.put("ReceiveMethod",ass.translateIt("\u00e9rkez\u00e9s m\u00f3dja"));
				MAP.put("DeliveryNumber",ass.translateIt("\u00e9rkeztet\u0151 sz\u00e1m vagy adat"));
				MAP.put("OnlineSendIn",ass.translateIt("\u00e9rkez\u00e9s m\u00f3dja: onl\u00e1jn"));
				MAP.put("OfflineSendIn",ass.translateIt("\u00e9rkez\u00e9s m\u00f3dja: ofl\u00e1jn"));
				MAP.put("MusterRollNumber",ass.translateIt("nyilv\u00e1ntart\u00e1si sz\u00e1m"));
				MAP.put("NumberOfAttachments",ass.translateIt("mell\u00e9kletek sz\u00e1ma"));
				MAP.put("Labelling", ass.translateIt("min\u0151s\u00edt\u00e9s"));
				MAP.put("Description", ass.translateIt("le\u00edr\u00e1s"));
				MAP.put("Keywords", ass.translateIt("kulcsszavak"));
				MAP.put("ExpirationDate", ass.translateIt("\u00e9rtes\u00edt\u00e9si d\u00e1tum"));
				MAP.put("AcceptanceDate", ass.translateIt("arch\u00edvumba felv\u00e9tel id\u0151pontja"));
				MAP.put("Organization", ass.translateIt("szervezet"));
				MAP.put("OrganizationUnit", ass.translateIt("szervezeti egys\u00e9g"));
				MAP.put("RegistryNumber", ass.translateIt("iktat\u00f3sz\u00e1m"));
				MAP.put("Protocol", ass.translateIt("protokoll"));
				MAP.put("AgentName", ass.translateIt("szoftver"));
				MAP.put("AgentVersion", ass.translateIt("verzi\u00f3sz\u00e1m"));
				MAP.put("Medium", ass.translateIt("m\u00e9dia"));
				MAP.put("Person", ass.translateIt("szem\u00e9ly"));
				MAP.put("Keyword", ass.translateIt("kulcssz\u00f3"));
				MAP.put("MusterRoll", ass.translateIt("nyilv\u00e1ntart\u00e1si jegyz\u00e9k"));
				MAP.put("Message", ass.translateIt("\u00fczenet"));
				MAP.put("Text", ass.translateIt("sz\u00f6veg"));
				MAP.put("ErrNO", ass.translateIt("hibak\u00f3d"));
				MAP.put("Number", ass.translateIt("sorsz\u00e1m"));
				MAP.put("Type", ass.translateIt("t\u00edpus"));
				MAP.put("Period", ass.translateIt("keres\u00e9si id\u0151szak"));
				MAP.put("RegistryIds", ass.translateIt("keresett azonos\u00edt\u00f3k"));
				MAP.put("FromDateInclusive", ass.translateIt("id\u0151szak kezdete"));
				MAP.put("ToDateInclusive", ass.translateIt("id\u0151szak v\u00e9ge"));
				MAP.put("ExpirationInformations",ass.translateIt("lej\u00e1rati inform\u00e1ci\u00f3k"));
				MAP.put("ExpirationInformation",ass.translateIt("\u00e9rtes\u00edt\u00e9si d\u00e1tum lej\u00e1rati inform\u00e1ci\u00f3"));
				MAP.put("ExpirationDate",ass.translateIt("\u00e9rtes\u00edt\u00e9si d\u00e1tum"));
				MAP.put("PolicyId",ass.translateIt("szab\u00e1lyzat azonos\u00edt\u00f3"));
				MAP.put("Identifier",ass.translateIt("azonos\u00edt\u00f3"));
				MAP.put("Qualifier",ass.translateIt("besorol\u00e1s"));
				MAP.put("CertDigest",ass.translateIt("tan\u00fas\u00edtv\u00e1ny lenyomata"));
				MAP.put("DigestMethod",ass.translateIt("lenyomatk\u00e9pz\u0151"));
				MAP.put("Algorithm",ass.translateIt("algoritmus"));
				MAP.put("DigestValue",ass.translateIt("lenyomat"));
				MAP.put("IssuerSerial",ass.translateIt("kibocs\u00e1t\u00f3 \u00e9s sorozatsz\u00e1m"));
				MAP.put("X509IssuerName",ass.translateIt("kibocs\u00e1t\u00f3"));
				MAP.put("X509SerialNumber",ass.translateIt("sorozatsz\u00e1m"));
				MAP.put("Signature",ass.translateIt("al\u00e1\u00edr\u00e1s"));
			}
		}

		public Component getTreeCellRendererComponent(JTree tree,Object value,boolean sel,boolean expanded,boolean leaf,int row,boolean hasFocus) {

			// The parent renderer prepares the component first; the cast below requires that it is
			// a JLabel.
			Component c = super.getTreeCellRendererComponent(tree,value,sel,expanded,leaf,row,hasFocus);

			JLabel label = (JLabel)c;

			StringBuffer sb = new StringBuffer();

			try {
				AppAssistant ass = AppAssistant.GetApp().getAssistant();
				
				// A value that is not an XMLTreeNode throws here and ends in the generic Throwable
				// handler below.
				XMLTreeViewerPanel.XMLTreeNode node = (XMLTreeViewerPanel.XMLTreeNode)value;
				Object userobject = node.getUserObject();

				String tooltip = null;
				JLabel retlabel = null;

				// This is computed for every node; for a user object that is not an Element it is
				// empty and is not used.
				String labeltext = details(userobject);
				// The tooltip comes from the node's own details, passed through TruncateLine, and
				// not from the translated label.
				tooltip = node.details(true);
				tooltip = XMLTreeViewerPanel.TruncateLine(tooltip);
				if (userobject != null && (userobject instanceof Element)) {
					Element element = (Element)userobject;
					String localname = element.getLocalName();

					if (localname.equals("NRToken")) {
						sb.setLength(0);
						String tokentype = null;
						String status = null;
						String number = null;
						NamedNodeMap namednodemap = element.getAttributes();
						int n = namednodemap.getLength();
						// Only the TokenType, Status and Number attributes are read; any other
						// attribute is ignored.
						for (int i = 0; i < n; i++) {
							Node item = namednodemap.item(i);
							if (item instanceof Attr) {
								Attr attr = (Attr)item;

								if (attr.getName().equals("TokenType")) {
									tokentype = attr.getValue();
								}
								else
								if (attr.getName().equals("Status")) {
									status = attr.getValue();
								}
								else
								if (attr.getName().equals("Number")) {
									number = attr.getValue();
								}
							}
						}
						// TokenType must be present. Without it tokentype stays null, this call
						// throws, and the Throwable handler shows an error window. Any value other
						// than the two exact NRO and NRR strings gets the third label. A missing
						// Number or Status is appended as the text null.
						if (tokentype.equals("NRO - non repudiation of origin")) {
							sb.append(ass.translateIt("sz\u00e1rmaz\u00e1s bizony\u00edt\u00e9k"));
						}
						else
						if (tokentype.equals("NRR - non repudiation of receipt")) {
							sb.append(ass.translateIt("k\u00e9zhezv\u00e9teli bizony\u00edt\u00e9k"));
						}
						else {
							sb.append(ass.translateIt("tudom\u00e1sulv\u00e9teli bizony\u00edt\u00e9k"));
						}
						sb.append(" ");
						sb.append(ass.translateIt("sorsz\u00e1m=\""));
						sb.append(number);
						sb.append("\" ");
						sb.append(ass.translateIt("st\u00e1tusz=\""));
						sb.append(status);
						sb.append("\"");

						// The NRToken root gets a separate branch label built by the verifier
						// panel, instead of the reused renderer label.
						retlabel = XMLSigVerifierPanel.CreateBranchNodeLabel(sb.toString());
					}
					else {
						retlabel = label;
						label.setText(labeltext);
						// Both signature element names get the signature icon; these are the two
						// elements whose content setContent empties.
						if (localname.equals("Signature") || localname.equals("InitialSignature")) {
							label.setIcon(XMLTreeViewerPanel.SIGNATURE_ICON);
						}
					}
				}
				else
				if ((userobject instanceof Text)) {
					// For a text node the text is tried as a Zulu date. If ParseZuluDate throws or
					// returns null, the label keeps the text the parent renderer set.
					String s = ((Text)userobject).getData();
					try {
						Date date = Util.ParseZuluDate(s);
						if (date != null) {
							String text = Util.FormatDate(date);
							retlabel = label;
							label.setText(text);
						}
					}
					catch (Exception xx) {
					}
				}
				// This path is taken for text that is not a date and for user objects that are
				// neither Element nor Text. The tooltip is not set here.
				if (retlabel == null) {
					return label;
				}
				retlabel.setToolTipText(tooltip);
				return retlabel;
			}
			catch (OutOfMemoryError err) {
				// sb is cleared because it may hold part of an NRToken summary from the try block.
				// The log message is then rebuilt from the local name and the node.
				sb.setLength(0);
				try {
					if ((value instanceof XMLTreeViewerPanel.XMLTreeNode)) {
						XMLTreeViewerPanel.XMLTreeNode node = (XMLTreeViewerPanel.XMLTreeNode)value;
						Object userobject = node.getUserObject();
						if (userobject != null && (userobject instanceof Element)) {
							Element element = (Element)userobject;
							String localname = element.getLocalName();
							sb.append(localname);
							sb.append(": ");
							sb.append(value);
						}
						else {
							sb.append(value);
						}
					}
					else {
						sb.append(value.getClass().getName());
						sb.append(": ");
						sb.append(value);
					}
				}
				catch (Throwable t) {
					sb.append(value.getClass().getName());
					sb.append(": ");
					sb.append(value);
				}
				LOGGER.error("Out of memory in TokenViewerPanel.TokenTreeCellRenderer.getTreeCellRendererComponent: "+sb,err);
				return label;
			}
			catch (Throwable t) {
				// The message includes the string form of the value. When no assistant is
				// available, nothing is shown and the plain label is returned.
				AppAssistant ass = AppAssistant.GetApp().getAssistant();
				if (ass != null) {
					Object[] args = new Object[] {""+value};
					String message = ass.translateIt("A(z) {0} XML elem megjelen\u00edt\u00e9se nem siker\u00fclt.",args);
					ass.errorWindow(this,null,message,t);
				}
				return label;
			}
		}

		/**
		 * SB is a buffer from the parent that this method resets on every call, and its contents
		 * are returned as a new string. Example: a Subject element with Id="a" and Number="3"
		 * gives the mapped Subject label, then a space, the mapped Number label and ="3"; the Id
		 * attribute is dropped.
		 */
		protected String details(Object userobject) {

			SB.setLength(0);

			if (userobject != null && (userobject instanceof Element)) {
				Element element = (Element)userobject;
				String text = element.getLocalName();
				SB.append(translate(text));
				NamedNodeMap namednodemap = element.getAttributes();
				int n = namednodemap.getLength();
				for (int i = 0; i < n; i++) {
					Node item = namednodemap.item(i);
					if (item instanceof Attr) {
						Attr attr = (Attr)item;
						boolean need = true;
						// Id and URI attributes are left out of the label; all other attributes
						// are shown with translated names.
						if (attr.getName().equals("Id")) {
							need = false;
						}
						else
						if (attr.getName().equals("URI")) {
							need = false;
						}
						if (need) {
							SB.append(" ");
							SB.append(translate(attr.getName()));
							SB.append("=");
							SB.append("\"");
							SB.append(attr.getValue());
							SB.append("\"");
						}
					}
				}
			}
			return SB.toString();
		}

		protected String translate(String text) {
			// A name with no entry in the map is shown as is; for example NRToken has no entry and
			// would appear unchanged.
			String retval = (String)MAP.get(text);
			if (retval == null) {
				retval = text;
			}
			return retval;
		}
	}
}
