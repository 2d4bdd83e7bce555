/*
 * Loads certificates by alias group and name, by serial number and issuer, or by an arbitrary
 * criteria object, and stores a Vector of them.
 */
package telvilia.cert;

import java.math.BigInteger;
import java.util.Vector;

import telvilia.sql.SqlException;

public interface PKIManager{

	public Vector loadCertificates( String aliasgroup,String aliasname ) throws SqlException,Exception;
	public Vector loadCertificates( BigInteger serialnumber, String issuer ) throws SqlException,Exception;
	public Vector loadCertificates( Object criteria ) throws SqlException,Exception;
	public Vector storeCertificates(Vector certstovector) throws SqlException,Exception;
	
}
