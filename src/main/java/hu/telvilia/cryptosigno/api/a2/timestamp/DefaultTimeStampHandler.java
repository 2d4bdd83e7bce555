package hu.telvilia.cryptosigno.api.a2.timestamp;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xml.objects.DigesterOutputStream;

import java.net.MalformedURLException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import telvilia.tsa.init.TSAModel;
import telvilia.tsa.net.socket.SocketClient;

public class DefaultTimeStampHandler extends AbstractTimeStampHandler
{
	/**
	 * The URL of the TSA service.
	 */
	protected String TsaURL;

	/**
	 * The address of the TSA service.
	 */
	protected String TsaAddress;

	/**
	 * The port used by the TSA service.
	 */
	protected int TsaPort;

	/**
	 * Creates a new DefaultTimeStampHandler object.
	 *
	 * @param tsaurl the url of the TSA service
	 * @throws MalformedURLException if the tsa url is illegal
	 * @throws NoSuchAlgorithmException if the initialization of the client
	 * 		implementation fails.
	 * @throws KeyManagementException if the initialization of the client
	 * 		implementation fails.
	 * @throws NullPointerException if <code>tsaurl</code> is <code>null</code>
	 */
	public DefaultTimeStampHandler(String tsaurl)
	throws MalformedURLException,
		NoSuchAlgorithmException,
		KeyManagementException,
		NullPointerException
	{
		super();

		if (tsaurl == null)
		{
			throw (new NullPointerException("null tsaurl"));
		}

		TsaURL = new String(tsaurl);

		init();
	}

	/**
	 * Creates a new DefaultTimeStampHandler object.
	 *
	 * @param tsaaddress the address of the tsa service
	 * @param tsaport the port used by the service
	 * @throws NullPointerException if <code>tsaaddress</code> is
	 * 		<code>null</code> or <code>tsaport</code> is 0
	 * @throws MalformedURLException if the tsa url is illegal
	 * @throws NoSuchAlgorithmException if the initialization of the client
	 * 		implementation fails.
	 * @throws KeyManagementException if the initialization of the client
	 * 		implementation fails.
	 */
	public DefaultTimeStampHandler(String tsaaddress, int tsaport)
	throws NullPointerException,
		MalformedURLException,
		NoSuchAlgorithmException,
		KeyManagementException
	{
		super();

		if (tsaaddress == null)
		{
			throw (new NullPointerException("null tsaaddress"));

		}
		else if (tsaport == 0)
		{
			throw (new NullPointerException("invalid tsaport"));
		}

		TsaAddress = new String(tsaaddress);
		TsaPort = tsaport;

		init();
	}

	public void init()
		throws MalformedURLException, NoSuchAlgorithmException,
		KeyManagementException
	{
		/* Init TSAModel settings */
		Properties props = new Properties();
		props.setProperty("MESSAGE_DIGEST_ALGORITHM",
			"SHA1");
		props.setProperty("MAX_TIME_OUT",
			"10000");
		props.setProperty("ENABLE_DATA_DUMP",
			"false");
		props.setProperty("DATA_DUMP_PATH",
			".");
		props.setProperty("TIME_DATE_FORMAT",
			"[yyyy.MM.dd HH:mm:ss:SSS zzz]");
		props.setProperty("CERT_REQUEST",
			"true");

		TSAModel.Init(props);

		/* Initialize the client connection: HTTP if a URL is given, socket otherwise */
		if (TsaURL != null)
		{
			ClientConnection = new HttpTimeStampClient(TsaURL, this);
		}
		else
		{
			ClientConnection = new SocketClient(TsaAddress, TsaPort);
		}
	}


	public DigesterOutputStream createDigesterOutputStream(String algorithm)
	throws GeneralSecurityException
	{
		/* The digest algorithm to use */
		String digestAlgorithm = algorithm;

		/* Message digest implementation */
		MessageDigest messageDigest = null;

		/* If a message digest provider is defined */
		if (!Util.Empty(TSAModel.MESSAGE_DIGEST_PROVIDER))
		{
			messageDigest = MessageDigest.getInstance(digestAlgorithm,
				TSAModel.MESSAGE_DIGEST_PROVIDER);
		}
		else
		{
			messageDigest = MessageDigest.getInstance(digestAlgorithm);
		}

		/* Create new digester output stream and return */
		return (new DigesterOutputStream(messageDigest));
	}

	public String toString()
	{
		StringBuffer buff = new StringBuffer();

		buff.append("[DefaultTimeStampHandler: ");

		if (TsaAddress != null)
		{
			buff.append(TsaAddress);
			buff.append(":");
			buff.append(TsaPort);
		}
		else
		{
			buff.append(TsaURL);
		}

		buff.append("]");

		return (buff.toString());
	}
}
