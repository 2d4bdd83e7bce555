package telvilia.tsa.asn;

/**
	Internal interface.
*/
public interface Asn1Convertible {
	/**
		Returns the ASN.1 representation of this object. If the class is
		already an ASN.1 type instance, it returns itself.
		@return reference to ASN.1 representation of the object.
		@throws CodingException if any exception occurs during conversion.
	*/
	public Asn1Type toAsn1Object() throws CodingException;
	/**
		Decodes value of the passed ASN.1 object and sets internal instance.
		@param pdu ASN.1 type value instance.
		@throws CodingException if any exception occurs during conversion.
	*/
	public void decode(Asn1Type pdu) throws CodingException;
}
