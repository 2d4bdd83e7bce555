/*
 * Keeps a list of distribution points and codes it as a sequence, one component per point in list
 * order. Entries come from the one-item constructor, addItem or init; clear empties the list and
 * elements enumerates it.
 */
package telvilia.tsa.asn.x509.ext;

import java.util.Enumeration;
import java.util.Vector;

import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.SequenceType;
import telvilia.tsa.asn.common.DistributionPoint;
import telvilia.tsa.asn.x509.V3Extension;
import telvilia.tsa.asn.x509.X509Exception;

public class ObjectListExtension extends V3Extension {

	private Vector items;
	
	public ObjectListExtension() {
		items = new Vector();
	}
	
	public ObjectListExtension(DistributionPoint item) {
		this();
		items.addElement(item);
	}
	
	/**
	 * Appends decoded points to whatever the list already holds rather than replacing it, so call
	 * clear first to reload; any failure, not only a coding error, becomes an X509Exception
	 * carrying the original message.
	 */
	public void init(Asn1Type aValue) throws X509Exception {
		DistributionPoint item = null;
		try {
			int count = aValue.getComponentCount2();
			for (int i=0; i<count; i++) {
				item = new DistributionPoint(aValue.getComponentAt2(i));
				items.addElement(item);
			}
		} catch(Exception e) {
			throw new X509Exception(e.getMessage());
		}
	}
	
	public void clear() {
		items.removeAllElements();
	}
	
	public Enumeration elements() {
		return items.elements();
	}
		
	public void addItem(DistributionPoint item) {
		items.addElement(item);
	}
	
	public Asn1Type toAsn1Object() throws X509Exception {
		try {
			SequenceType aSeq = new SequenceType();
			int count = items.size();
			for (int i=0; i<count; i++)
				aSeq.addComponent2(((DistributionPoint) items.elementAt(i)).getAsn1Object());
			return aSeq;
		} catch (CodingException ce) {
			throw new X509Exception(ce.toString());
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Joins entries with newlines and trims the last one; an empty list yields an empty
		// string.
		for (int i=0, n=items.size(); i<n; i++)
			sb.append(items.elementAt(i).toString() + "\n");
		if (sb.length() > 0)
			sb.setLength(sb.length()-1);
		return sb.toString();
	}
	
}
