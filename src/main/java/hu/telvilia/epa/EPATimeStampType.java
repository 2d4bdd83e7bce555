package hu.telvilia.epa;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.a2.xml.xades.IncludeType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.TimeStampType;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Az EPA névtérben létrehozott időbélyeg elem, a TimeStampType leszármazottja.
 * 
 */
public class EPATimeStampType extends TimeStampType
{

	/**
	 * EPATimeStampType konstruktora.
	 * 
	 * @param	averifyobject
	 *          az időbélyeggel lefedett hivatkozás.
	 * @param	atimestamptokenbytes
	 *			az időbélyeg token adat tömbje.
	 *
	 * @throws NullPointerException
	 *			ha a paraméterek null értékűek.
	 */
	public EPATimeStampType(IncludeType averifyobject, byte[] atimestamptokenbytes)
	throws NullPointerException
	{
		// All constructors only delegate to TimeStampType. The EPA-specific behaviour is limited
		// to the two overrides below.
		super(averifyobject, atimestamptokenbytes);
	}

	/**
	 * EPATimeStampType konstruktora.
	 * 
	 * @param	averifyobject
	 *          az időbélyeggel lefedett hivatkozás.
	 * @param	acanonicalizationmethoduri 
	 * 				XML kanonizálás módszer URI-t tartalmazó karaktersorozat.
	 * @param	atimestamptokenbytes
	 *			az időbélyeg token adat tömbje.
	 *
	 * @throws NullPointerException 
	 * 				ha a paraméterek null értékűek.
	 */
	public EPATimeStampType(IncludeType averifyobject, String acanonicalizationmethoduri, byte[] atimestamptokenbytes)
	throws NullPointerException
	{
		super(averifyobject, acanonicalizationmethoduri, atimestamptokenbytes);
	}

	/**
	 * EPATimeStampType konstruktora.
	 * 
	 * @param	averificationobjects 
	 * 				az időbélyeggel lefedett hivatkozások.
	 * @param	atimestamptokenbytes 
	 * 				az időbélyeg token adat tömbje.
	 *
	 * @throws NullPointerException 
	 * 				ha a paraméterek null értékűek.
	 */
	public EPATimeStampType(Vector averificationobjects, byte[] atimestamptokenbytes)
	throws NullPointerException
	{
		super(averificationobjects, atimestamptokenbytes);
	}

	/**
	 * EPATimeStampType konstruktora.
	 * 
	 * @param	averificationobjects 
	 * 				az időbélyeggel lefedett hivatkozások.
	 * @param	acanonicalizationmethoduri 
	 * 				XML kanonizálás módszer URI-t tartalmazó karaktersorozat.
	 * @param	atimestamptokenbytes 
	 * 				az időbélyeg token adat tömbje.
	 *
	 * @throws NullPointerException 
	 * 				ha a paraméterek null értékűek.
	 */
	public EPATimeStampType(Vector averificationobjects, String acanonicalizationmethoduri, byte[] atimestamptokenbytes)
	throws NullPointerException
	{
		super(averificationobjects, acanonicalizationmethoduri, atimestamptokenbytes);
	}

	/**
	 * Konstruktor egy meglévő XML elemből.
	 * 
	 * @param 	anode
	 *          az időbélyeget tartalmazó XML elem.
	 * @param 	abaseuri
	 *          a bázis URI.
	 *                
	 * @throws ApiXMLException
	 * 			API szintű egyedi kivétel XML dokumentum műveleteknél.	 
	 */
	public EPATimeStampType(Element anode, String abaseuri)
	throws ApiXMLException
	{
		super(anode, abaseuri);
	}
	
	/**
	 * Konstruktor egy meglévő XML elemből, "XMLSignature.xml" bázis URI-val.
	 * 
	 * @param 	anode
	 *          az időbélyeget tartalmazó XML elem.
	 *                
	 * @throws ApiXMLException
	 * 			API szintű egyedi kivétel XML dokumentum műveleteknél.	 
	 */
	public EPATimeStampType(Element anode)
	throws ApiXMLException
	{
		// When no base is given, the fixed "XMLSignature.xml" is passed on as the base URI.
		super(anode, "XMLSignature.xml");
	}
	
	/**
	 * Visszaadja a komponens névtér URI-ját.
	 * 
	 * @return
	 *          a komponens névtér URI-ját tartalmazó szöveges változó.
	 *                 
	 */
	@Override
	public String getNamespace()
	{
		// This override places the element in the EPA namespace instead of the one TimeStampType
		// uses. createElementInCorrectNamespace relies on it as well.
		return EPAC.EPA_NAMESPACE_SPEC;
	}
	
	/**
	 * Létrehozza az elemet a komponens névterében, "epa" prefixszel.
	 * 
	 * @param 	aw3cdocument
	 *          a W3C szabványú dokumentum objektum.
	 *                
	 * @return a létrehozott Element.
	 * 
	 */
	@Override
	public Element createElementInCorrectNamespace(Document aw3cdocument)
	{
		// The prefix is the literal "epa", not EPAC.EPA_NAMESPACE_PREFIX, so changing that
		// constant does not change elements created here.
		return CreateElementInNamespace(aw3cdocument, getNamespace(), getBaseLocalName(), "epa");
	}
}
