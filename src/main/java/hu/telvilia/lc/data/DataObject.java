package hu.telvilia.lc.data;

import hu.telvilia.lc.ApiXMLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML-be írható és XML-ből visszaolvasható adatobjektum
 */
public interface DataObject {

	/**
	 * Az objektum XML reprezentációja a megadott dokumentumban
	 * @throws ApiXMLException Ha nem állítható elő az XML elem
	 */
	public Element createElement(Document xml) throws ApiXMLException;

	/**
	 * Új példány az XML elem adataiból
	 * @throws ApiXMLException Ha nem állítható elő az adatobjektum
	 */
	public DataObject getInstance(Element xmldata, String baseuri) throws ApiXMLException;

}
