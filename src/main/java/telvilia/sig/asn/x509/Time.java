/*
 * Represents a time as an ASN.1 choice between UTC time and generalized time. Both getters return
 * the fixed alternative objects whether or not that alternative was chosen.
 */
package telvilia.sig.asn.x509;

import telvilia.sig.asn.Choice;
import telvilia.sig.asn.GeneralizedTime;
import telvilia.sig.asn.UTCTime;

/**
* Time ::= CHOICE {
*         utcTime        UTCTime,
*         generalTime    GeneralizedTime }
*/
public class Time extends Choice
{
	private UTCTime UTCTime = null;
	private GeneralizedTime GeneralizedTime = null;

	public Time()
	{
		this.UTCTime = new UTCTime("utcTime");
		this.addComponent(this.UTCTime);

		this.GeneralizedTime = new GeneralizedTime("generalTime");
		this.addComponent(this.GeneralizedTime);
	}

	public Time(String identifier)
	{
		this();
		this.setIdentifier(identifier);
	}

	public GeneralizedTime getGeneralizedTime()
	{
		return this.GeneralizedTime;
	}

	public UTCTime getUtcTime()
	{
		return this.UTCTime;
	}
}
