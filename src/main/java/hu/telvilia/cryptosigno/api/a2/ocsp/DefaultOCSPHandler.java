package hu.telvilia.cryptosigno.api.a2.ocsp;

import hu.telvilia.cryptosigno.api.OCSPException;
import hu.telvilia.cryptosigno.api.UnknownCertificateIssuerException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.api.a2.ocsp.impl.client.OCSPRequestGenerator;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPRequest_;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.security.auth.login.LoginException;

/**
 * OCSPHandler for requesting OCSP data from the OCSP server at given ocspUrl.
 */
public abstract class DefaultOCSPHandler extends AbstractOCSPHandler implements OCSPClient
{
	/**
	 * The URI of the OCSP server.
	 */
	protected String OcspURL;

	/**
	 * Certificate to be used for signing the OCSP request.
	 */
	private X509Certificate userCertificate;

	/**
	 * Private key to be used for signing the OCSP request.
	 */
	private PrivateKey userPrivateKey;

	/**
	 * JCA provider to be used for signing the OCSP request.
	 */
	private String signerProvider;

	/**
	 * JCA signature algorithm to be used for OCSP request signing.
	 */
	private String signatureAlgorithm;

	/**
	 * Certificate of the OCSP responder.
	 */
	private X509Certificate responderCertificate;

	/**
	 * The API control used for signing requests and for looking up issuer certificates.
	 */
	private A2ApiControl control;

	/**
	 * The type of the OCSP client: <code>SIGNED_WITH_KEY</code>, <code>SIGNED_WITH_CONTROL</code> or <code>UNSIGNED</code>
	 */
	private int requestType;

	/**
	* Creates OCSPHandler for generating signed OCSP requests with the A2ApiControl.
	*
	* @param OCSPURI URI of the OCSP server
	* @param responderCertificate certificate of the responder
	* @param control the a2api control object
	*/
	public DefaultOCSPHandler(
		String OCSPURI,
		X509Certificate responderCertificate,
		A2ApiControl control)
	throws MalformedURLException, NoSuchAlgorithmException, KeyManagementException, NullPointerException
	{
		// responderCertificate may be null. requestOCSP then requires the response signer to be
		// authorized by the issuer CA.
		if (OCSPURI == null)
		{
			throw new NullPointerException("null ocspurl");
		}

		if (control == null)
		{
			throw new NullPointerException("null control");
		}

		this.OcspURL = new String(OCSPURI);

		// init() runs when only OcspURL is set. An overriding init must not rely on the signing
		// fields, control or responderCertificate.
		this.init();

		this.userCertificate = null;
		this.userPrivateKey = null;
		this.signerProvider = null;
		this.signatureAlgorithm = null;

		this.responderCertificate = responderCertificate;
		this.control = control;

		// Only this mode keeps control, which issuerOfCertificate needs.
		this.requestType = OCSP_CLIENT_TYPE_SIGNED_WITH_CONTROL;
	}

	/**
	 * Creates OCSPHandler for generating signed OCSP requests with the given certificate and the corresponding private key
	 * (which should belong to the given certificate).
	 *
	 * @param OCSPURI URI of the OCSP server
	 * @param responderCertificate certificate of the responder
	 * @param userCertificate the user certificate used for signing the OCSP request with the given key
	 * @param userPrivateKey the private key belonging to the certificate
	 * @param signerProvider the JCA signature provider used for signing OCSP requests
	 * @param signatureAlgorithm the JCA signature algorithm to be used for OCSP request signing
	 */
	public DefaultOCSPHandler(
		String OCSPURI,
		X509Certificate responderCertificate,
		X509Certificate userCertificate,
		PrivateKey userPrivateKey,
		String signerProvider,
		String signatureAlgorithm)
	throws MalformedURLException, NoSuchAlgorithmException, KeyManagementException, NullPointerException
	{
		if (OCSPURI == null)
		{
			throw new NullPointerException("null ocspurl");
		}

		// All four signing parameters are required, while responderCertificate may be null.
		if (userCertificate == null)
		{
			throw new NullPointerException("null usercertificate");
		}

		if (userPrivateKey == null)
		{
			throw new NullPointerException("null userprivatekey");
		}

		if (signatureAlgorithm == null)
		{
			throw new NullPointerException("Signature algorithm must be specified");
		}

		if (signerProvider == null)
		{
			throw new NullPointerException("Provider for generating signature on OCSP request must be specified");
		}

		this.OcspURL = new String(OCSPURI);

		this.init();

		this.userCertificate = userCertificate;
		this.userPrivateKey = userPrivateKey;
		this.signerProvider = signerProvider;
		this.signatureAlgorithm = signatureAlgorithm;

		this.responderCertificate = responderCertificate;
		this.control = null;

		this.requestType = OCSP_CLIENT_TYPE_SIGNED_WITH_KEY;
	}

	/**
	 * Creates OCSPHandler for generating unsigned OCSP requests (without user signing keys).
	 *
	 * @param OCSPURI URI of the OCSP server
	 * @param responderCertificate certificate of the responder
	 */
	public DefaultOCSPHandler(
		String OCSPURI,
		X509Certificate responderCertificate)
	throws MalformedURLException, NoSuchAlgorithmException, KeyManagementException, NullPointerException
	{
		if (OCSPURI == null)
		{
			throw new NullPointerException("null ocspurl");
		}

		this.OcspURL = new String(OCSPURI);

		this.init();

		this.userCertificate = null;
		this.userPrivateKey = null;
		this.signerProvider = null;
		this.signatureAlgorithm = null;

		this.responderCertificate = responderCertificate;
		this.control = null;

		this.requestType = OCSP_CLIENT_TYPE_UNSIGNED;
	}

	/**
	 * Creates HttpOCSPClientConnection to send OCSP request and to receive OCSP response.
	 */
	public void init()
	throws MalformedURLException, NoSuchAlgorithmException, KeyManagementException
	{
		// create ClientConnection object
		this.ClientConnection = new HttpOCSPClientConnection(this.OcspURL, this);
	}

	/**
	 * Returns the {@linkplain hu.telvilia.cryptosigno.api.a2.ocsp.OCSPClient OCSPClient} object.
	 */
	public OCSPClient getOCSPClient()
	{
		// The handler is its own OCSPClient, so requestOCSP builds its requests through
		// generateOCSPRequest below.
		return this;
	}

	/**
	 * Generates the OCSPRequest object with the <code>OCSPRequestGenerator</code> for the given certificates.
	 */
	public OCSPRequest_ generateOCSPRequest(X509Certificate[] certs, X509Certificate[] issuercerts)
	throws OCSPException
	{
		OCSPRequestGenerator ocspRequestGenerator = null;

		// requestType is set only by the constructors. Any value other than the two signed types
		// builds an unsigned request.
		if (this.requestType == OCSP_CLIENT_TYPE_SIGNED_WITH_CONTROL)
		{
			 ocspRequestGenerator = new OCSPRequestGenerator(control, certs, issuercerts, this.getResponderCertificate());
		}
		else if (this.requestType == OCSP_CLIENT_TYPE_SIGNED_WITH_KEY)
		{
			 ocspRequestGenerator = new OCSPRequestGenerator(this.userCertificate, this.userPrivateKey, certs, issuercerts,
			 									this.getResponderCertificate(), this.signerProvider, this.signatureAlgorithm);
		}
		else
		{
			 ocspRequestGenerator = new OCSPRequestGenerator(certs, issuercerts, this.getResponderCertificate());
		}

		byte[] requestContent = null;
		try
		{
			// Provider and IO failures share one message. The cause keeps the detail.
			requestContent = ocspRequestGenerator.generate();
		}
		catch(NoSuchProviderException exception)
		{
			throw new OCSPException("Unable to generate OCSP request", exception);
		}
		catch(IOException exception)
		{
			throw new OCSPException("Unable to generate OCSP request", exception);
		}

		// The generated bytes are parsed into the OCSPRequest_ object that requestOCSP sends and
		// verifies.
		return new OCSPRequest_(requestContent);
	}

	/**
	 * Returns the OCSP responder's X509Certificate.
	 */
	public X509Certificate getResponderCertificate()
	{
		return this.responderCertificate;
	}

	/**
	 * Returns the issuer of the certificate passed as argument.
	 * 
	 * @param cert The certificate whose issuer is desired.
	 * @throws UnknownCertificateIssuerException if the issuer cannot be obtained
	 */
	public X509Certificate issuerOfCertificate(X509Certificate cert)
	throws UnknownCertificateIssuerException
	{
		X509Certificate issuer = null;

		// find issuer certificate
		if (this.control == null)
		{
			// control is set only by the control-based constructor. Key-signed and unsigned
			// handlers therefore always fail here, and their callers must pass issuer certificates
			// explicitly.
			throw new UnknownCertificateIssuerException("No A2ApiControl object available");
		}

		try
		{
			issuer = this.control.serviceGetCertificateChecker().issuerOfCertificate(cert);
		}
		catch(LoginException exception)
		{
			// Login failures from the control surface as an unknown issuer.
			throw new UnknownCertificateIssuerException(exception.getMessage(), exception);
		}

		// A null issuer becomes an exception carrying the issuer name and the certificate
		// description, so this method never returns null.
		if (issuer == null)
		{
			StringBuffer buf = new StringBuffer();
			buf.append("Unknown issuer: ");
			buf.append(cert.getIssuerX500Principal().getName());
			buf.append("\n");
			buf.append(Util.CertificateDescription(cert));
			throw new UnknownCertificateIssuerException(buf.toString());
		}

		return issuer;
	}

	/**
	 * Returns the type of OCSP client.
	 * 
	 * @return One of <code>OCSP_CLIENT_TYPE_UNSIGNED</code>, <code>OCSP_CLIENT_TYPE_SIGNED_WITH_KEY</code> or <code>OCSP_CLIENT_TYPE_SIGNED_WITH_CONTROL</code>.
	 */
	public int getType()
	{
		return this.requestType;
	}

	/**
	 * Returns the certificate used to sign the OCSP request.
	 * 
	 * @return The user certificate if the type of client is <code>OCSP_CLIENT_TYPE_SIGNED_WITH_KEY</code>, null otherwise.
	 */
	public X509Certificate getUserCertificate()
	{
		return this.userCertificate;
	}

	/**
	 * Returns short string description of OCSPClient.
	 */
	public String toString()
	{
		StringBuffer s = new StringBuffer();

		s.append("[DefaultOCSPHandler on ");
		s.append(this.OcspURL);
		s.append(" for generating ");
		if (this.requestType == OCSP_CLIENT_TYPE_UNSIGNED)
		{
			s.append("unsigned requests");
		}
		else if (this.requestType == OCSP_CLIENT_TYPE_SIGNED_WITH_KEY)
		{
			s.append("signed requests with given key");
		}
		else
		{
			// This branch covers OCSP_CLIENT_TYPE_SIGNED_WITH_CONTROL.
			s.append("signed requests with the signer key from A2ApiModel");
		}
		s.append("]");

		return s.toString();
	}

}
