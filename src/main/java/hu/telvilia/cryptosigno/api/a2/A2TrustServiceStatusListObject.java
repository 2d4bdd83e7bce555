/*
 * Read-only accessors over a trust service status list, exposing its header fields as ints,
 * strings and dates and its signature as a DOM Element.
 */
package hu.telvilia.cryptosigno.api.a2;

import java.util.Date;

import org.w3c.dom.Element;

/**
 * Content wrapper of a TrustServiceStatusList (TSL)
 */
public interface A2TrustServiceStatusListObject {

	public int getTSLVersionIdentifier();
	
	public int getTSLSequenceNumber();
	
	public String getTSLType();
	
	public String getSchemeOperatorNameEnglish();
	
	public String getSchemeOperatoreNameNatLang();
	
	public String getSchemeTerritory();
	
	public int getHistoricalInformationPeriod();
	
	public Date getListIssueDateTime();
	
	public Date getNextUpdate();
	
	public Element getSignatureElement();

}
