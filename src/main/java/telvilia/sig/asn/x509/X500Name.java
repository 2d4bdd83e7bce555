/*
 * Builds a distinguished name from a comma-separated string by splitting it on commas and then on
 * the first equals sign of each part. Keys are trimmed and looked up in the fixed order CN, OU, O,
 * L, ST, C, DC and T. The matches are added in reverse of that order, so country comes before
 * organization and common name. A repeated key keeps only its last value, and unlisted or
 * lowercase keys are dropped. A part without an equals sign raises IllegalArgumentException.
 */
package telvilia.sig.asn.x509;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class X500Name extends RDNSequence
{
	public X500Name()
	{
	}

	public X500Name(String identifier)
	{
		this();
		this.setIdentifier(identifier);
	}

	public X500Name(String identifier, String name) throws IllegalArgumentException
	{
		this(identifier);
		Hashtable d = new Hashtable();
		StringTokenizer st = new StringTokenizer(name);

		while (st.hasMoreTokens())
		{
			// nextToken(",") switches the delimiter to commas for this and every later token, so
			// values may contain spaces, but a value containing a comma is split apart.
			String token = st.nextToken(",").trim();
			int equalsIndex = token.indexOf('=');
			if (equalsIndex == -1)
			{
				throw new IllegalArgumentException("Badly formatted DN: " + name);
			}
			String key = token.substring(0, equalsIndex);
			String value = token.substring(equalsIndex + 1);
			d.put(key.trim(), value.trim());
		}

		Vector id = new Vector();
		if (d.get("CN") != null)
		{
			id.addElement("CN");
		}
		if (d.get("OU") != null)
		{
			id.addElement("OU");
		}
		if (d.get("O") != null)
		{
			id.addElement("O");
		}
		if (d.get("L") != null)
		{
			id.addElement("L");
		}
		if (d.get("ST") != null)
		{
			id.addElement("ST");
		}
		if (d.get("C") != null)
		{
			id.addElement("C");
		}
		if (d.get("DC") != null)
		{
			id.addElement("DC");
		}
		if (d.get("T") != null)
		{
			id.addElement("T");
		}

		// For "CN=Test, O=Org, C=US", the list holds CN, O, C, and the entries are added C first,
		// then O, then CN.
		for (int i = id.size()-1; i >= 0; i--)
		{
			String key = (String)id.elementAt(i);
			this.addEntry(key, (String)d.get(key));
		}
	}
}
